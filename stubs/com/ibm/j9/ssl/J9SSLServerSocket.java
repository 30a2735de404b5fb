/*
 * Stand-in for the SSL layer beneath the provider, which is not available here.
 * It is itself the listening socket and layers a server mode SunJSSE socket on each 
 * connection that it accepts.
 */
package com.ibm.j9.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * An SSL server socket of the SSL layer.  Its SSL settings are kept in one 
 * SSLParameters, begun from the SunJSSE context's defaults (TLS 1.2), and given 
 * to each accepted socket.
 */
public class J9SSLServerSocket extends SSLServerSocket {
	private final J9SSLContext context;
	private final SSLParameters parameters;
	private boolean clientMode;

	/**
	 * @param context		the J9SSLContext of the accepted sockets
	 * @param port			the port, 0 for any free one
	 * @param backlog		the length of the queue of connections, 0 for the default
	 * @param address		the local address, null for all
	 */
	public J9SSLServerSocket(J9SSLContext context, int port, int backlog, InetAddress address) throws IOException {
		super(port, backlog, address);
		this.context = context;
		this.parameters = context.getSessionContext().getSSLContext(context).getDefaultSSLParameters();
	}

	/**
	 * Accepts a connection and layers an SSL socket with this socket's settings on it.
	 */
	public Socket accept() throws IOException {
		Socket plain = super.accept();
		SSLSocket layered = (SSLSocket) context.getSessionContext().getSSLContext(context).getSocketFactory().createSocket(plain, null, true);
		J9SSLSocket result = new J9SSLSocket(context, layered, null);
		result.setUseClientMode(clientMode);
		result.setSSLParameters(parameters);
		return result;
	}

	// ----- SSL settings

	public String[] getSupportedCipherSuites() {
		return J9SSLSocket.supportedCipherSuites();
	}

	public String[] getSupportedProtocols() {
		return J9SSLSocket.parameters(true).getProtocols();
	}

	public String[] getEnabledCipherSuites() {
		return parameters.getCipherSuites();
	}

	public void setEnabledCipherSuites(String[] suites) {
		parameters.setCipherSuites(suites);
	}

	public String[] getEnabledProtocols() {
		return parameters.getProtocols();
	}

	public void setEnabledProtocols(String[] protocols) {
		parameters.setProtocols(protocols);
	}

	public void setNeedClientAuth(boolean need) {
		parameters.setNeedClientAuth(need);
	}

	public boolean getNeedClientAuth() {
		return parameters.getNeedClientAuth();
	}

	public void setWantClientAuth(boolean want) {
		parameters.setWantClientAuth(want);
	}

	public boolean getWantClientAuth() {
		return parameters.getWantClientAuth();
	}

	public void setUseClientMode(boolean mode) {
		clientMode = mode;
	}

	public boolean getUseClientMode() {
		return clientMode;
	}

	public void setEnableSessionCreation(boolean flag) {
		context.setEnableSessionCreation(flag);
	}

	public boolean getEnableSessionCreation() {
		return context.getSessionCreationEnabled();
	}
}
