package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSessionContext;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class represents the SSLContext SPI to be used to obtain an 
 * SSL Context for the SSLv3 protocol.
 */
public class J9JSSEContextSSLV3 extends SSLContextSpi {
	/**
	 * Set only as the last step of engineInit, so a failed init leaves the socket factories
	 * refusing and the session-context getters returning null.
	 */
	private boolean initialised = false;
	private J9SSLContext sslContext;
	/**
	 * One session table backs both the server and client views, so both roles share the same
	 * sessions. engineInit reuses it, so cached sessions survive a second init.
	 */
	private J9SSLSessionContext sessionContextImpl = new J9SSLSessionContext();
	private J9JSSESessionContext serverSessionContext = new J9JSSESessionContext(sessionContextImpl);
	private J9JSSESessionContext clientSessionContext = new J9JSSESessionContext(sessionContextImpl);

	/**
	 * Initialises the J9JSSEContextSSLV3 instance.  The key managers and trust managers are 
	 * parsed to find a key manager and trust manager appropriate for our use.  The key and 
	 * trust managers are then passed to the J9JSSESSLContext instance which will be used by 
	 * the underlying SSL implementation.
	 * 
	 * @param	keyManagers		array of key managers
	 * @param	trustManagers	array of trust managers
	 * @param	secureRandom	source of randomness for this context
	 * 
	 * @exception	KeyManagementException		Likely causes of exceptions are noted in 
	 * 												the helper functions list below.
	 */
       protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom secureRandom) throws KeyManagementException {
		// A null argument is replaced by a default. A non-null array, even an empty one, must hold
		// an X509 element, or KeyManagementException is thrown.
		X509KeyManager km = null;
		
		// find/make/validate a keymanager
		if (keyManagers == null) {
			// The default key manager comes from the platform default KeyManagerFactory algorithm.
			km = getDefaultKeyManager();
		} else {
			km = findValidKeyManager(keyManagers);
		}
		
		X509TrustManager tm = null;

		// find/make/validate a trust manager
		if (trustManagers == null) {
			// The default trust manager comes from the "IBMJ9X509" factory that J9JSSEProvider
			// registers.
			tm = getDefaultTrustManager();
		} else {
			tm = findValidTrustManager(trustManagers);
		}
		
		SecureRandom randomSource = null;

		// find/set the RNG to be used
		if (secureRandom == null) {
			randomSource = new SecureRandom();				
		} else {
			randomSource = secureRandom;			
		}	
		
		// Every init builds a new J9JSSESSLContext, so its session-creation flag returns to true
		// while the session table carries over.
		sslContext = new J9JSSESSLContext(km, tm, randomSource, sessionContextImpl);
		
		initialised = true;
	}
	
	/**
	 * @see javax.net.ssl.SSLContextSpi#engineGetSocketFactory()
	 */
	protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory() {
		// Before init the factories throw, while the session-context getters below return null
		// instead.
		if (!initialised) {
			throw new IllegalStateException();
		} else {
			return new SSLSocketFactory(sslContext);			
		}
	}

	/**
	 * @see javax.net.ssl.SSLContextSpi#engineGetServerSocketFactory()
	 */
	protected javax.net.ssl.SSLServerSocketFactory engineGetServerSocketFactory() {
		if (!initialised) {
			throw new IllegalStateException();
		} else {
			return new SSLServerSocketFactory(sslContext);
		}
	}

	/**
	 * SSLEngine is not supported.
	 * 
	 * @exception	UnsupportedOperationException	always
	 */
	protected javax.net.ssl.SSLEngine engineCreateSSLEngine() {
		// Only socket factories are offered by this context.
		throw new UnsupportedOperationException();
	}

	/**
	 * SSLEngine is not supported.
	 * 
	 * @exception	UnsupportedOperationException	always
	 */
	protected javax.net.ssl.SSLEngine engineCreateSSLEngine(String host, int port) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see javax.net.ssl.SSLContextSpi#engineGetServerSessionContext()
	 */
	protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext() {
		// Returns null rather than throwing before init. Both session contexts wrap the same
		// table.
		if (!initialised) {
			return null;
		} else {
			return serverSessionContext;
		}
	}

	/**
	 * @see javax.net.ssl.SSLContextSpi#engineGetClientSessionContext()
	 */
	protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext() {
		if (!initialised) {
			return null;
		} else {
			return clientSessionContext;			
		}
	}

	
	// ----- helpers
	
	/**
	 * Creates a new default TrustManager and returns the default trust manager.
	 * 
	 * @return				the default trust manager
	 * 
	 * @see javax.net.ssl.TrustManagerFactory#getTrustManagers()
	 * 
	 * @exception	KeyManagementException		NoSuchAlgorithmException
	 * 												Thrown when we are unable to create a TrustManagerFactory
	 * 												with IBMJ9X509 as the algorithm name.
	 * 
	 * @exception	KeyManagementException		KeyStoreException
	 * 												Thrown when the TrustManagers cannot be loaded from the 
	 * 												default TrustManagerFactory.
	 */
	private static X509TrustManager getDefaultTrustManager() throws KeyManagementException {
		X509TrustManager tm = null;
		
		// create a default/default trust manager
		try {			
			// Looked up by name among installed providers, so this depends on J9JSSEProvider,
			// which registers that name.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("IBMJ9X509");
			// A null KeyStore asks the factory for its own default trust material.
			tmf.init((KeyStore)null);		
			TrustManager[] candidates = tmf.getTrustManagers();
			// Only the first manager from the factory is used, taken as the X509 one.
			tm = (X509TrustManager)candidates[0];
		
		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagementException(Msg.getString("K03a6"));
			
		} catch (KeyStoreException e) {
			throw new KeyManagementException(Msg.getString("K03a7"));		
		}
		
		return tm;
	}
	
	
	/**
	 * Creates a new default KeyManager and returns the default key manager.
	 * 
	 * @return				the default key manager
	 * 
	 * @see javax.net.ssl.KeyManagerFactory#getKeyManagers()
	 * 
	 * @exception	KeyManagementException		NoSuchAlgorithmException
	 * 												Thrown when we are unable to create a KeyManagerFactory
	 * 												with the default algorithm name.
	 * 
	 * @exception	KeyManagementException		KeyStoreException
	 * 												Thrown when the KeyManagers cannot be loaded from the 
	 * 												default KeyManagerFactory.
	 * 
	 * @exception	KeyManagementException		UnrecoverableKeyException
	 * 												Thrown when the KeyManagers cannot be loaded from the 
	 * 												default KeyManagerFactory. 
	 * 
	 */
	private static X509KeyManager getDefaultKeyManager() throws KeyManagementException {
		X509KeyManager km = null;
		
		// create a default/default key manager
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// Null KeyStore and null password ask the factory for its default key material.
			kmf.init(null,null);
											
			KeyManager[] candidates = kmf.getKeyManagers();	
			km = (X509KeyManager)candidates[0];
		
		} catch (KeyStoreException e) {
			// KeyStore and unrecoverable-key failures both map to the same message the trust
			// manager uses for KeyStore failures.
			throw new KeyManagementException(Msg.getString("K03a7"));

		} catch (UnrecoverableKeyException e) {
			throw new KeyManagementException(Msg.getString("K03a7"));
		
		} catch (NoSuchAlgorithmException e) {
			throw new KeyManagementException(Msg.getString("K03a8"));
			
		}
		
		return km;
	}
	

	/**
	 * Find an X509TrustManager element in the TrustManager array 
	 * provided.
	 * 
	 * @param 		trustManagers 		array of trust managers
	 * 
	 * @return						first X509TrustManager element in the array.
	 * 
	 * @see X509TrustManager
	 * 
	 * @exception 		KeyManagementException
	 * 													Thrown when no X509TrustManager is found in the array.
	 */
	private static X509TrustManager findValidTrustManager(TrustManager[] trustManagers) throws KeyManagementException {		
		// The first X509 match wins, so array order sets priority. Later X509 elements are
		// ignored.
		for (int i = 0; i < trustManagers.length; i++) {
			if (trustManagers[i] instanceof X509TrustManager) {
				return (X509TrustManager)trustManagers[i];				
			}
		}
		
		throw new KeyManagementException(Msg.getString("K03a9"));
	}

	/**
	 * Find an X509KeyManager element in the KeyManager array 
	 * provided.
	 * 
	 * @param 		keyManagers 		array of key managers
	 * 
	 * @return						first X509KeyManager element in the array.
	 * 
	 * @see X509KeyManager
	 * 
	 * @exception 		KeyManagementException
	 * 													Thrown when no X509KeyManager is found in the array.
	 */
	private static X509KeyManager findValidKeyManager(KeyManager[] keyManagers) throws KeyManagementException {		
		for (int i = 0; i < keyManagers.length; i++) {			
			if (keyManagers[i] instanceof X509KeyManager) {
				return (X509KeyManager)keyManagers[i];				
			}
		}
		
		throw new KeyManagementException(Msg.getString("K03aa"));
	}

}
