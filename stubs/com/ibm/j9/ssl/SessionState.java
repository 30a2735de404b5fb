/*
 * Stand-in for the SSL layer beneath the provider, which is not available here.
 * A state keeps its own id and peer host; the rest is handed to the SunJSSE session 
 * bound to it after the handshake.
 */
package com.ibm.j9.ssl;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * An SSL session of the session table.
 */
public class SessionState implements SSLSession {
	final boolean client;
	private String peerHost;
	private byte[] id;
	private SSLSession session;
	private boolean valid = true;

	/**
	 * @param peerHost		host of a client state, null for a server state
	 * @param id			id of a server state, null for a client state
	 */
	SessionState(String peerHost, byte[] id) {
		this.client = (peerHost != null);
		this.peerHost = peerHost;
		this.id = (id == null) ? null : id.clone();
	}

	/**
	 * Binds the SunJSSE session that the handshake made: a client state takes its id, 
	 * a server state its peer host.
	 */
	void bind(SSLSession made) {
		session = made;
		if (id == null) {
			id = made.getId();
		}
		if (peerHost == null) {
			peerHost = made.getPeerHost();
		}
	}

	// ----- SSLSession interface methods

	public byte[] getId() {
		return id.clone();
	}

	public String getPeerHost() {
		return peerHost;
	}

	public boolean isValid() {
		return valid && session.isValid();
	}

	/**
	 * Marks this state invalid, and its SunJSSE session so that it is not resumed.
	 */
	public void invalidate() {
		valid = false;
		session.invalidate();
	}

	public SSLSessionContext getSessionContext() {
		return session.getSessionContext();
	}

	public long getCreationTime() {
		return session.getCreationTime();
	}

	public long getLastAccessedTime() {
		return session.getLastAccessedTime();
	}

	public void putValue(String name, Object value) {
		session.putValue(name, value);
	}

	public Object getValue(String name) {
		return session.getValue(name);
	}

	public void removeValue(String name) {
		session.removeValue(name);
	}

	public String[] getValueNames() {
		return session.getValueNames();
	}

	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		return session.getPeerCertificates();
	}

	public Certificate[] getLocalCertificates() {
		return session.getLocalCertificates();
	}

	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return session.getPeerPrincipal();
	}

	public Principal getLocalPrincipal() {
		return session.getLocalPrincipal();
	}

	public String getCipherSuite() {
		return session.getCipherSuite();
	}

	public String getProtocol() {
		return session.getProtocol();
	}

	public int getPeerPort() {
		return session.getPeerPort();
	}

	public int getPacketBufferSize() {
		return session.getPacketBufferSize();
	}

	public int getApplicationBufferSize() {
		return session.getApplicationBufferSize();
	}
}
