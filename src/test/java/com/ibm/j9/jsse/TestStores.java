package com.ibm.j9.jsse;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The test keystores (PKCS12, password "changeit", made with keytool), contexts 
 * over them and an echo server.
 */
final class TestStores {
	/**
	 * Every test store uses this one password, both for the store and for its key entries.
	 */
	static final char[] PASSWORD = "changeit".toCharArray();

	/** Installs the provider, as a caller does. */
	static void install() {
		// The check makes repeated installs from several test classes harmless.
		if (Security.getProvider("J9JSSE") == null) {
			Security.addProvider(new J9JSSEProvider());
		}
	}

	static String path(String name) {
		// The path is relative to the working directory, so tests must run from the project root.
		return "src/test/resources/" + name;
	}

	static KeyStore load(String name) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path(name))) {
			store.load(in, PASSWORD);
		}
		return store;
	}

	static X509Certificate certificate(String store, String alias) throws Exception {
		return (X509Certificate) load(store).getCertificate(alias);
	}

	/** A "TLS" context of J9JSSE; a null key store gives the default key manager. */
	static SSLContext context(String keyStore, String trustStore) throws Exception {
		KeyManager[] keyManagers = null;
		if (keyStore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("IBMJ9X509", "J9JSSE");
			kmf.init(load(keyStore), PASSWORD);
			keyManagers = kmf.getKeyManagers();
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509", "J9JSSE");
		tmf.init(load(trustStore));
		SSLContext context = SSLContext.getInstance("TLS", "J9JSSE");
		context.init(keyManagers, tmf.getTrustManagers(), null);
		return context;
	}

	/** A server socket of the context that echoes the lines of each connection in turn. */
	static SSLServerSocket echoServer(SSLContext context) throws IOException {
		// Port 0 takes any free port; callers read it with getLocalPort.
		SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
		serve(server);
		return server;
	}

	static void serve(java.net.ServerSocket server) {
		Thread thread = new Thread(() -> {
			// Connections are served one at a time, so a second client on the same server waits
			// until the first has closed.
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					for (String line; (line = in.readLine()) != null;) {
						out.println(line);
					}
				} catch (IOException e) {
					// a refused handshake, or the server closed
				}
			}
		});
		// The thread is a daemon so one blocked in accept cannot keep the JVM alive after the
		// tests.
		thread.setDaemon(true);
		thread.start();
	}

	static String echo(Socket socket, String line) throws IOException {
		new PrintWriter(socket.getOutputStream(), true).println(line);
		// A new reader is made on each call. Its read-ahead is discarded, which is harmless only
		// while one line is outstanding per round trip.
		return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
	}
}
