/*
 * Checks that every algorithm name J9JSSE registers for SSLContext, TrustManagerFactory and
 * KeyManagerFactory resolves to this provider and yields its own manager classes.
 */
package com.ibm.j9.jsse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProviderTest {

	@BeforeAll
	static void install() {
		TestStores.install();
	}

	@Test
	void servesContextsAndManagerFactoriesUnderEveryName() throws Exception {
		for (String name : new String[] { "SSLv3", "SSL", "TLS", "TLSv1" }) {
			assertTrue(SSLContext.getInstance(name, "J9JSSE").getProvider() instanceof J9JSSEProvider, name);
		}
		for (String name : new String[] { "PKIX", "X509", "IBMJ9X509" }) {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(name, "J9JSSE");
			// An explicit store keeps the test independent of the default trust store files.
			factory.init(TestStores.load("truststore.p12"));
			assertTrue(factory.getTrustManagers()[0] instanceof J9X509TrustManager, name);
		}
		for (String name : new String[] { "IBMJ9X509", "X509" }) {
			KeyManagerFactory factory = KeyManagerFactory.getInstance(name, "J9JSSE");
			// A null key store gives the key manager an empty store of the default type.
			factory.init(null, null);
			assertTrue(factory.getKeyManagers()[0] instanceof J9X509KeyManager, name);
		}
	}
}
