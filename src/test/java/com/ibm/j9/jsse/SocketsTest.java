/*
 * Makes real loopback connections between J9JSSE client and server sockets, with contexts built by
 * TestStores and its echo server. The tests cover exchanging lines, each factory overload, a
 * server the client does not trust, client authentication, and session resumption with the session
 * creation flag. Echo threads are daemons, and each test closes its server sockets, which ends
 * their accept loops.
 */
package com.ibm.j9.jsse;

import static com.ibm.j9.jsse.TestStores.context;
import static com.ibm.j9.jsse.TestStores.echo;
import static com.ibm.j9.jsse.TestStores.echoServer;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.j9.ssl.J9HandshakeException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SocketsTest {

	@BeforeAll
	static void install() {
		TestStores.install();
	}

	/**
	 * The host name is passed through, so the same client context can reach servers under
	 * different names, as the resumption test does.
	 */
	private static SSLSocket connect(SSLContext context, String host, SSLServerSocket server) throws IOException {
		return (SSLSocket) context.getSocketFactory().createSocket(host, server.getLocalPort());
	}

	@Test
	void clientAndServerExchangeLines() throws Exception {
		// The server presents its key; the client context has no key store and gets the default
		// key manager.
		SSLServerSocket server = echoServer(context("server.p12", "truststore.p12"));
		try (SSLSocket socket = connect(context(null, "truststore.p12"), "localhost", server)) {
			for (String line : new String[] { "one", "two", "three" }) {
				assertEquals(line, echo(socket, line));
			}
			SSLSession session = socket.getSession();
			assertEquals("TLSv1.2", session.getProtocol());
			assertNotNull(session.getCipherSuite());
			// The first peer certificate is the server's own, not the CA's.
			assertEquals(TestStores.certificate("server.p12", "server"), session.getPeerCertificates()[0]);
		}
		server.close();
	}

	@Test
	void everyFactoryFormConnects() throws Exception {
		SSLServerSocketFactory servers = context("server.p12", "truststore.p12").getServerSocketFactory();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Each server binds its own free port: by port, by port and backlog, and by port, backlog
		// and address.
		List<java.net.ServerSocket> listening = List.of(servers.createServerSocket(0), servers.createServerSocket(0, 5), servers.createServerSocket(0, 5, loopback));
		listening.forEach(TestStores::serve);
		int[] ports = listening.stream().mapToInt(java.net.ServerSocket::getLocalPort).toArray();

		SSLSocketFactory clients = context(null, "truststore.p12").getSocketFactory();
		// Sockets 0 and 3 share ports[0], and sockets 1 and 4 share ports[1]; an echo loop serves
		// one connection at a time, so each socket is closed after its echo to let the next queued
		// socket on that port be served. The last form wraps a plain socket that is already
		// connected, and autoClose true makes closing the SSL socket close it as well.
		List<Socket> sockets = List.of(clients.createSocket("localhost", ports[0]),
				clients.createSocket("localhost", ports[1], loopback, 0),
				clients.createSocket(loopback, ports[2]),
				clients.createSocket(loopback, ports[0], loopback, 0),
				clients.createSocket(new Socket(loopback, ports[1]), "localhost", ports[1], true));
		for (Socket socket : sockets) {
			assertEquals("ping", echo(socket, "ping"));
			socket.close();
		}
		for (java.net.ServerSocket server : listening) {
			server.close();
		}
	}

	@Test
	void untrustedServerFailsTheHandshake() throws Exception {
		SSLServerSocket server = echoServer(context("stranger.p12", "truststore.p12"));
		try (SSLSocket socket = connect(context(null, "truststore.p12"), "localhost", server)) {
			// The stranger's certificate does not chain to the client's trust store, so the
			// handshake fails.
			assertThrows(SSLHandshakeException.class, socket::startHandshake);
		}
		server.close();
	}

	@Test
	void clientAuthenticationSendsAndChecksTheClientsKey() throws Exception {
		SSLServerSocket server = echoServer(context("server.p12", "truststore.p12"));
		// The setting goes into the server's parameters and applies to connections accepted after
		// this call.
		server.setNeedClientAuth(true);
		try (SSLSocket socket = connect(context("client.p12", "truststore.p12"), "localhost", server)) {
			assertEquals("hello", echo(socket, "hello"));
			assertEquals(TestStores.certificate("client.p12", "client"), socket.getSession().getLocalCertificates()[0]);
		}
		// no key, and a key that the server's trust manager refuses
		for (String keyStore : new String[] { null, "expired.p12" }) {
			// With no key, or with an expired one, the server refuses the handshake; the handshake
			// runs on the first read or write, so the failure shows up as an IOException from
			// echo.
			try (SSLSocket socket = connect(context(keyStore, "truststore.p12"), "localhost", server)) {
				assertThrows(IOException.class, () -> echo(socket, "hello"));
			}
		}
		server.close();
	}

	@Test
	void sessionsAreResumedAndOnlyResumedWhenCreationIsDisabled() throws Exception {
		// The server context is kept so that its server session context can be inspected
		// afterwards.
		SSLContext serverContext = context("server.p12", "truststore.p12");
		SSLServerSocket server = echoServer(serverContext);
		SSLContext client = context(null, "truststore.p12");
		byte[][] ids = new byte[2][];
		for (int i = 0; i < 2; i++) {
			// The client context caches the first session, and the second connection to the same
			// host and server resumes it, so both ids are equal.
			try (SSLSocket socket = connect(client, "localhost", server)) {
				assertEquals("hello", echo(socket, "hello"));
				ids[i] = socket.getSession().getId();
			}
		}
		assertArrayEquals(ids[0], ids[1]);
		// Each side's session table holds exactly the one resumed session.
		assertArrayEquals(new byte[][] { ids[0] }, Collections.list(client.getClientSessionContext().getIds()).toArray());
		assertArrayEquals(new byte[][] { ids[0] }, Collections.list(serverContext.getServerSessionContext().getIds()).toArray());
		assertArrayEquals(ids[0], serverContext.getServerSessionContext().getSession(ids[0]).getId());

		// A separate context gives this server its own session table, with no session shared with
		// the first server.
		SSLServerSocket other = echoServer(context("server.p12", "truststore.p12"));
		try (SSLSocket resumed = connect(client, "localhost", server); SSLSocket fresh = connect(client, "127.0.0.1", other)) {
			resumed.setEnableSessionCreation(false);
			assertEquals("again", echo(resumed, "again"));
			// The resumed session is the very object cached in the client's table.
			assertSame(client.getClientSessionContext().getSession(ids[0]), resumed.getSession());
			// fresh uses the same client context but another server and another host name, so it
			// has no session to resume; once creation is disabled on resumed, its handshake is
			// refused with the key "K03b1".
			J9HandshakeException refused = assertThrows(J9HandshakeException.class, fresh::startHandshake);
			assertEquals("K03b1", refused.getMessage());
		}

		// a server that may not make sessions refuses a new client
		server.setEnableSessionCreation(false);
		// A new client context has nothing cached, so the server cannot resume and is not allowed
		// to create a session; the client sees the connection end, and echo returns null instead
		// of throwing.
		try (SSLSocket socket = connect(context(null, "truststore.p12"), "localhost", server)) {
			assertNull(echo(socket, "hello"));
		}
		server.close();
		other.close();
	}
}
