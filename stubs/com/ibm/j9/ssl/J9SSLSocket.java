/*
 * Stand-in for the SSL layer beneath the provider, which is not available here.
 * The wire protocol is handed to a SunJSSE socket layered on the plain connection; 
 * the sessions that its handshakes make are recorded through the J9SSLContext.
 */
package com.ibm.j9.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

/**
 * An SSL socket of the SSL layer.
 */
public class J9SSLSocket extends SSLSocket {
	private final J9SSLContext context;
	private final SSLSocket socket;
	private final String host;
	private SessionState session;

	/**
	 * A client mode socket layered on a connected socket.
	 * 
	 * @param context		the J9SSLContext of the socket
	 * @param plain			the connected socket
	 * @param host			the server's host name, which names its client session
	 * @param port			the server's port
	 * @param autoClose		whether closing this socket closes the plain one
	 */
	public J9SSLSocket(J9SSLContext context, Socket plain, String host, int port, boolean autoClose) throws IOException {
		this(context, (SSLSocket) context.getSessionContext().getSSLContext(context).getSocketFactory().createSocket(plain, host, port, autoClose), host);
	}

	J9SSLSocket(J9SSLContext context, SSLSocket socket, String host) {
		this.context = context;
		this.socket = socket;
		this.host = host;
	}

	// ----- cipher suites for the factories

	public static String[] defaultCipherSuites() {
		return parameters(false).getCipherSuites();
	}

	public static String[] supportedCipherSuites() {
		return parameters(true).getCipherSuites();
	}

	static SSLParameters parameters(boolean supported) {
		try {
			SSLContext sslContext = SSLContext.getInstance(J9SSLSessionContext.PROTOCOL, J9SSLSessionContext.PROVIDER);
			sslContext.init(new KeyManager[0], new TrustManager[0], null);
			return supported ? sslContext.getSupportedSSLParameters() : sslContext.getDefaultSSLParameters();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ----- handshake and session

	/**
	 * Runs the SunJSSE handshake, then records its session: a known state with the 
	 * same id is resumed, else a new state is made (refused when session creation is 
	 * disabled) and stored in place of the host's old one.
	 */
	public synchronized void startHandshake() throws IOException {
		socket.startHandshake();
		SSLSession made = socket.getSession();
		boolean client = socket.getUseClientMode();
		SessionState known = client ? context.getSession(host) : context.getSession(made.getId());
		if ((known != null) && Arrays.equals(known.getId(), made.getId())) {
			session = known;
			return;
		}
		SessionState created;
		try {
			created = client ? context.createSession(host) : context.createSession(made.getId());
		} catch (J9HandshakeException e) {
			socket.close();
			throw e;
		}
		if (known != null) {
			context.removeSession(known);
		}
		created.bind(made);
		context.addSession(created);
		session = created;
	}

	private synchronized void handshake() throws IOException {
		if (session == null) {
			startHandshake();
		}
	}

	/**
	 * @return the session state; on a failed handshake, SunJSSE's invalid session
	 */
	public SSLSession getSession() {
		try {
			handshake();
		} catch (IOException e) {
			return socket.getSession();
		}
		return session;
	}

	public void setEnableSessionCreation(boolean flag) {
		context.setEnableSessionCreation(flag);
	}

	public boolean getEnableSessionCreation() {
		return context.getSessionCreationEnabled();
	}

	// ----- SSL settings, handed on

	public String[] getSupportedCipherSuites() {
		return socket.getSupportedCipherSuites();
	}

	public String[] getEnabledCipherSuites() {
		return socket.getEnabledCipherSuites();
	}

	public void setEnabledCipherSuites(String[] suites) {
		socket.setEnabledCipherSuites(suites);
	}

	public String[] getSupportedProtocols() {
		return socket.getSupportedProtocols();
	}

	public String[] getEnabledProtocols() {
		return socket.getEnabledProtocols();
	}

	public void setEnabledProtocols(String[] protocols) {
		socket.setEnabledProtocols(protocols);
	}

	public SSLParameters getSSLParameters() {
		return socket.getSSLParameters();
	}

	public void setSSLParameters(SSLParameters parameters) {
		socket.setSSLParameters(parameters);
	}

	public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
		socket.addHandshakeCompletedListener(listener);
	}

	public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
		socket.removeHandshakeCompletedListener(listener);
	}

	public void setUseClientMode(boolean mode) {
		socket.setUseClientMode(mode);
	}

	public boolean getUseClientMode() {
		return socket.getUseClientMode();
	}

	public void setNeedClientAuth(boolean need) {
		socket.setNeedClientAuth(need);
	}

	public boolean getNeedClientAuth() {
		return socket.getNeedClientAuth();
	}

	public void setWantClientAuth(boolean want) {
		socket.setWantClientAuth(want);
	}

	public boolean getWantClientAuth() {
		return socket.getWantClientAuth();
	}

	// ----- socket basics, handed on

	public InputStream getInputStream() throws IOException {
		handshake();
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		handshake();
		return socket.getOutputStream();
	}

	public void close() throws IOException {
		socket.close();
	}

	public boolean isClosed() {
		return socket.isClosed();
	}

	public boolean isConnected() {
		return socket.isConnected();
	}

	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	public int getPort() {
		return socket.getPort();
	}

	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}
}
