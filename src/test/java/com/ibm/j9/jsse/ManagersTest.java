/*
 * Checks the J9JSSE key and trust managers over the test keystores that TestStores loads, and the
 * rules of SSLContext.init. Each helper gets a factory by name, initialises it and takes its first
 * manager, so every test works through the public factory API rather than building managers
 * directly. The tests cover which chains the trust manager accepts or refuses, the default trust
 * store chosen by system properties, key aliases filtered by key algorithm and issuer, and the
 * manager arrays a context accepts.
 */
package com.ibm.j9.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ManagersTest {

	@BeforeAll
	static void install() {
		TestStores.install();
	}

	/**
	 * A null store makes the factory load the store named by the javax.net.ssl.trustStore
	 * properties, which the default store test relies on.
	 */
	private static X509TrustManager trustManager(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX", "J9JSSE");
		factory.init(store);
		return (X509TrustManager) factory.getTrustManagers()[0];
	}

	/**
	 * Every test store uses TestStores.PASSWORD both for the store and for its keys.
	 */
	private static X509KeyManager keyManager(String store) throws Exception {
		KeyManagerFactory factory = KeyManagerFactory.getInstance("IBMJ9X509", "J9JSSE");
		factory.init(TestStores.load(store), TestStores.PASSWORD);
		return (X509KeyManager) factory.getKeyManagers()[0];
	}

	/**
	 * The chain is read through a key manager, so it is exactly what the key manager would present
	 * in a handshake.
	 */
	private static X509Certificate[] chain(String store, String alias) throws Exception {
		return keyManager(store).getCertificateChain(alias);
	}

	@Test
	void trustManagerAcceptsChainsToItsStoreAndListsItsIssuers() throws Exception {
		X509TrustManager manager = trustManager(TestStores.load("truststore.p12"));
		X509Certificate[] server = chain("server.p12", "server");
		// No exception means the chain is accepted for auth type "RSA".
		manager.checkServerTrusted(server, "RSA");
		manager.checkClientTrusted(chain("client.p12", "client"), "RSA");
		// without the CA itself: signed by a certificate of the store
		manager.checkServerTrusted(new X509Certificate[] { server[0] }, "RSA");
		// The trust store holds the single "ca" certificate, so that is the only accepted issuer.
		assertArrayEquals(new X509Certificate[] { TestStores.certificate("truststore.p12", "ca") }, manager.getAcceptedIssuers());
	}

	@Test
	void trustManagerRefusesStrangersExpiredAndBadlySignedChains() throws Exception {
		X509TrustManager manager = trustManager(TestStores.load("truststore.p12"));
		X509Certificate stranger = TestStores.certificate("stranger.p12", "stranger");
		X509Certificate ca = TestStores.certificate("truststore.p12", "ca");
		// A lone certificate with no link to the store is refused.
		assertThrows(CertificateException.class, () -> manager.checkServerTrusted(new X509Certificate[] { stranger }, "RSA"));
		assertThrows(CertificateException.class, () -> manager.checkServerTrusted(chain("expired.p12", "expired"), "RSA"));
		// Putting the trusted CA after the stranger in the chain does not make the stranger
		// trusted.
		assertThrows(CertificateException.class, () -> manager.checkClientTrusted(new X509Certificate[] { stranger, ca }, "RSA"));
		// An empty chain and an empty auth type are argument errors, not certificate errors.
		assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(new X509Certificate[0], "RSA"));
		assertThrows(IllegalArgumentException.class, () -> manager.checkServerTrusted(chain("server.p12", "server"), ""));
	}

	@Test
	void defaultTrustStoreIsTheOneThePropertiesName() throws Exception {
		try {
			// The properties are read only when the factory is initialised, so they are set before
			// trustManager(null) is called.
			System.setProperty("javax.net.ssl.trustStore", TestStores.path("truststore.p12"));
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			assertArrayEquals(new X509Certificate[] { TestStores.certificate("truststore.p12", "ca") }, trustManager(null).getAcceptedIssuers());

			// A missing file makes the default store fail to load, and the failure reaches the
			// caller as a KeyStoreException.
			System.setProperty("javax.net.ssl.trustStore", TestStores.path("missing.p12"));
			assertThrows(KeyStoreException.class, () -> trustManager(null));
		} finally {
			// Cleared in finally so that tests run later do not inherit these properties.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStoreType");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void keyManagerGivesAliasesChainsAndKeys() throws Exception {
		X509KeyManager server = keyManager("server.p12");
		// Null issuers apply no issuer filter, so the store's only RSA key is found.
		assertArrayEquals(new String[] { "server" }, server.getServerAliases("RSA", null));
		assertEquals("server", server.chooseServerAlias("RSA", null, null));
		// The chain holds two certificates: the server's own and the CA's.
		assertEquals(2, server.getCertificateChain("server").length);
		assertTrue(server.getPrivateKey("server") instanceof RSAPrivateKey);

		Principal[] issuers = { new X500Principal("CN=Test CA,O=J9 Test") };
		// The alias is found when RSA appears among the key types and the issuer list names the
		// test CA.
		assertEquals("client", keyManager("client.p12").chooseClientAlias(new String[] { "EC", "RSA" }, issuers, null));
		// beside a secret key, which has no chain
		assertArrayEquals(new String[] { "dsa" }, keyManager("mixed.p12").getServerAliases("DSA", null));
	}

	@Test
	void keyManagerFindsNoKeyOfAnotherAlgorithmOrIssuer() throws Exception {
		X509KeyManager manager = keyManager("client.p12");
		// When nothing matches, the result is null rather than an empty array.
		assertNull(manager.getServerAliases("EC", null));
		assertNull(manager.chooseServerAlias("EC", null, null));
		// The RSA key matches but its issuer does not, so no alias is chosen.
		assertNull(manager.chooseClientAlias(new String[] { "RSA" }, new Principal[] { new X500Principal("CN=Other CA") }, null));
		// an EC key whose CA has an RSA key
		assertNull(keyManager("mixed.p12").getClientAliases("RSA", null));
	}

	@Test
	void contextTakesDefaultManagersAndRefusesArraysWithoutX509Managers() throws Exception {
		SSLContext context = SSLContext.getInstance("TLS", "J9JSSE");
		// Asking for a socket factory before init fails.
		assertThrows(IllegalStateException.class, context::getSocketFactory);
		// An array holding no X509KeyManager is refused, and the exception's message is the key
		// "K03aa".
		KeyManagementException noKey = assertThrows(KeyManagementException.class, () -> context.init(new KeyManager[] { new KeyManager() { } }, null, null));
		assertEquals("K03aa", noKey.getMessage());
		KeyManagementException noTrust = assertThrows(KeyManagementException.class, () -> context.init(null, new TrustManager[] { new TrustManager() { } }, null));
		assertEquals("K03a9", noTrust.getMessage());
		// Null arrays are accepted and make the context use default managers.
		context.init(null, null, null);
		assertTrue(context.getSocketFactory() instanceof SSLSocketFactory);
	}
}
