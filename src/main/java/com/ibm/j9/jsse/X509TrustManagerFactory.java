package com.ibm.j9.jsse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * TrustManagerFactory SPI which gives J9X509TrustManager instances over a KeyStore.
 * 
 * @see J9X509TrustManager
 */
public final class X509TrustManagerFactory extends TrustManagerFactorySpi {
	private KeyStore keyStore;

	// ----- TrustManagerFactorySpi methods

	/**
	 * Initialises this factory with the given KeyStore.  A null KeyStore means the 
	 * store named by the javax.net.ssl.trustStore property (of the type 
	 * javax.net.ssl.trustStoreType, opened with javax.net.ssl.trustStorePassword), 
	 * else the cacerts file of the running Java.
	 * 
	 * @param	ks		KeyStore of trusted certificates, or null
	 * 
	 * @exception	KeyStoreException		if the default store cannot be loaded
	 */
	protected void engineInit(KeyStore ks) throws KeyStoreException {
		// The properties are read on every init, so changing them affects only later inits;
		// ManagersTest relies on this.
		if (ks == null) {
			ks = loadDefaultKeyStore();
		}
		keyStore = ks;
	}

	/**
	 * ManagerFactoryParameters are not supported.
	 * 
	 * @param	spec	ignored
	 * 
	 * @exception	InvalidAlgorithmParameterException	always
	 */
	protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException();
	}

	/**
	 * Returns one J9X509TrustManager over the KeyStore of this factory.
	 * 
	 * @return		the trust managers
	 */
	protected TrustManager[] engineGetTrustManagers() {
		return new TrustManager[] { new J9X509TrustManager(keyStore) };
	}

	// ----- helpers

	private static KeyStore loadDefaultKeyStore() throws KeyStoreException {
		// When the property is unset, the running Java's own cacerts file is used.
		String fileName = System.getProperty("javax.net.ssl.trustStore");
		if (fileName == null) {
			fileName = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toString();
		}
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		// The store type defaults to KeyStore's default type, not PKCS12.
		KeyStore result = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));

		try (InputStream in = new FileInputStream(fileName)) {
			// With a null password, KeyStore.load skips the integrity check but still reads the
			// certificates.
			result.load(in, (password == null) ? null : password.toCharArray());
		} catch (Exception e) {
			// A missing file, a wrong type or a wrong password all surface as KeyStoreException.
			throw new KeyStoreException(e);
		}
		return result;
	}
}
