package com.ibm.j9.jsse;

import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * SSLSocketFactory which gives client mode SSL sockets of the underlying SSL 
 * implementation, working with the given J9SSLContext.
 * 
 * @see J9JSSEContextSSLV3#engineGetSocketFactory()
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
	/**
	 * Every socket of this factory shares this context, and so its client session table.
	 */
	private final J9SSLContext sslContext;

	// ----- constructors

	/**
	 * @param sslContext		J9SSLContext of the sockets
	 */
	SSLSocketFactory(J9SSLContext sslContext) {
		this.sslContext = sslContext;
	}

	// ----- SSLSocketFactory methods

	/**
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	public String[] getDefaultCipherSuites() {
		return J9SSLSocket.defaultCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	public String[] getSupportedCipherSuites() {
		return J9SSLSocket.supportedCipherSuites();
	}

	/**
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(Socket, String, int, boolean)
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// With autoClose true, closing the SSL socket also closes the wrapped socket.
		return new J9SSLSocket(sslContext, socket, host, port, autoClose);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(String, int)
	 */
	public Socket createSocket(String host, int port) throws IOException {
		// The plain connection is opened first and the SSL socket is layered on it. Passing
		// autoClose true means the socket made here is closed along with the SSL socket.
		return createSocket(new Socket(host, port), host, port, true);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(String, int, InetAddress, int)
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(new Socket(host, port, localAddress, localPort), host, port, true);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port) throws IOException {
		// The SSL layer gets the host name, not the address, so this may cost a reverse lookup.
		return createSocket(new Socket(address, port), address.getHostName(), port, true);
	}

	/**
	 * @see javax.net.SocketFactory#createSocket(InetAddress, int, InetAddress, int)
	 */
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return createSocket(new Socket(address, port, localAddress, localPort), address.getHostName(), port, true);
	}
}
