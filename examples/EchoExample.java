/*
 * Runs both ends of one TLS connection in a single process over the J9JSSE provider: one PKCS12
 * keystore feeds both the key and the trust managers of a single context, a background thread
 * accepts one loopback connection and writes back every line it reads, and the main thread sends
 * each argument after the first two and prints the reply. Closing the client socket ends the echo
 * loop, which lets join return.
 */
import com.ibm.j9.jsse.J9JSSEProvider;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Sends each LINE through an SSL connection of the J9JSSE provider to an echo server 
 * of the same provider, and prints each echoed line and the session's cipher suite.
 * 
 * Usage: java -cp target/classes examples/EchoExample.java KEYSTORE PASSWORD LINE...
 */
public class EchoExample {
	public static void main(String[] args) throws Exception {
		// Must come before the getInstance calls that name "J9JSSE", which fail while the provider
		// is not registered.
		Security.addProvider(new J9JSSEProvider());

		char[] password = args[1].toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("IBMJ9X509", "J9JSSE");
		kmf.init(keyStore, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509", "J9JSSE");
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS", "J9JSSE");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		// Port 0 takes any free port, read back later through getLocalPort; a backlog of 1 is
		// enough for the single client.
		ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(() -> {
			try (Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				// readLine returns null once the client closes its socket, which ends the loop and
				// the thread.
				for (String line; (line = in.readLine()) != null;) {
					out.println(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		});
		echo.start();

		try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket("localhost", server.getLocalPort())) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			for (int i = 2; i < args.length; i++) {
				out.println(args[i]);
				System.out.println("echo: " + in.readLine());
			}
			// With no LINE arguments no data has been sent, and getSession then runs the handshake
			// itself.
			System.out.println("cipher suite: " + socket.getSession().getCipherSuite());
		}
		echo.join();
		server.close();
	}
}
