package com.ibm.j9.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory SPI which gives J9X509KeyManager instances over a KeyStore.
 * 
 * @see J9X509KeyManager
 */
public final class X509KeyManagerFactory extends KeyManagerFactorySpi {
	/**
	 * Stays null until engineInit runs.
	 */
	private KeyStore keyStore;
	private char[] password;

	// ----- KeyManagerFactorySpi methods

	/**
	 * Initialises this factory with the given KeyStore and the password of its keys.  
	 * A null KeyStore means an empty store of the default type.
	 * 
	 * @param	ks				KeyStore of keys, or null
	 * @param	password		password of the keys
	 * 
	 * @exception	KeyStoreException		if the empty store cannot be made
	 */
	protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException {
		// A null store becomes an empty one. load(null, null) is needed because a KeyStore that
		// has never been loaded throws KeyStoreException. The resulting key manager has no
		// aliases.
		if (ks == null) {
			ks = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				ks.load(null, null);
			} catch (Exception e) {
				throw new KeyStoreException(e);
			}
		}
		keyStore = ks;
		// The array is kept as given, not copied.
		this.password = password;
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
	 * Returns one J9X509KeyManager over the KeyStore of this factory.
	 * 
	 * @return		the key managers
	 */
	protected KeyManager[] engineGetKeyManagers() {
		// Each call makes a new manager, but all of them read the same store.
		return new KeyManager[] { new J9X509KeyManager(keyStore, password) };
	}
}
