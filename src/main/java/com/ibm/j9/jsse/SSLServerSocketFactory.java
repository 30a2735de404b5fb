package com.ibm.j9.jsse;

import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLServerSocket;
import com.ibm.j9.ssl.J9SSLSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * SSLServerSocketFactory which gives SSL server sockets of the underlying SSL 
 * implementation, working with the given J9SSLContext.
 * 
 * @see J9JSSEContextSSLV3#engineGetServerSocketFactory()
 */
public class SSLServerSocketFactory extends javax.net.ssl.SSLServerSocketFactory {
	/**
	 * Every server socket of this factory shares this context, and so its session table and its
	 * session creation flag.
	 */
	private final J9SSLContext sslContext;

	// ----- constructors

	/**
	 * @param sslContext		J9SSLContext of the sockets
	 */
	SSLServerSocketFactory(J9SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	// ----- SSLServerSocketFactory methods

	/**
	 * @see javax.net.ssl.SSLServerSocketFactory#getDefaultCipherSuites()
	 */
	public String[] getDefaultCipherSuites() {
		// The server and client factories report the same static suite lists.
		return J9SSLSocket.defaultCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLServerSocketFactory#getSupportedCipherSuites()
	 */
	public String[] getSupportedCipherSuites() {
		return J9SSLSocket.supportedCipherSuites();
	}

	/**
	 * @see javax.net.ServerSocketFactory#createServerSocket(int)
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		// Backlog 0 asks for the default queue length, and a null address listens on all local
		// addresses.
		return new J9SSLServerSocket(sslContext, port, 0, null);
	}

	/**
	 * @see javax.net.ServerSocketFactory#createServerSocket(int, int)
	 */
	public ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new J9SSLServerSocket(sslContext, port, backlog, null);
	}

	/**
	 * @see javax.net.ServerSocketFactory#createServerSocket(int, int, InetAddress)
	 */
	public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
		return new J9SSLServerSocket(sslContext, port, backlog, address);
	}
}
