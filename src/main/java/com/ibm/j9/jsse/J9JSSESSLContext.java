package com.ibm.j9.jsse;

import com.ibm.j9.jsse.support.Msg;
import com.ibm.j9.ssl.J9HandshakeException;
import com.ibm.j9.ssl.J9SSLContext;
import com.ibm.j9.ssl.J9SSLSessionContext;
import com.ibm.j9.ssl.SessionState;
import com.ibm.oti.security.provider.X509Certificate;

import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * This class is used by the underlying SSL implementation to obtain 
 * SSL Context objects.  It provides session handling, random bytes, 
 * trust checks and access to certificate chains and private keys.
 */
public class J9JSSESSLContext 
implements J9SSLContext {

	/**
	 * All collaborators are fixed at construction. keyManager is null for a trust-only context.
	 */
	private final X509TrustManager trustManager;
	private final X509KeyManager keyManager;
	private final SecureRandom randomSource;
	private final J9SSLSessionContext sessionTable;
	/**
	 * Held per instance and starts true. It is not part of the shared session table, so other
	 * contexts on the same table keep their own setting.
	 */
	private boolean sessionCreationAllowed = true;
	
	// ----- J9SSLContext Interface methods
	
	/**
	 * Method used by the underlying SSL implementation to obtain a 
	 * new session for the specified peer.  
	 * First, the J9SSLContext's sessionCreationAllowed value is examined 
	 * to determine if session creation is allowed.  A new session is 
	 * returned if session creation is allowed.
	 * 
	 * @param	hostName			hostname of the peer for which we 
	 * 								wish to obtain a session
	 * 
	 * @return						SessionState representing the new 
	 * 								session.
	 * 
	 * @exception	J9HandshakeException	if session creation is not allowed.
	 * 
	 * @see J9SSLContext
	 * @see J9SSLSessionContext
	 * @see SessionState
	 */
	public SessionState createSession(String hostName) 
	throws J9HandshakeException {
		// When creation is disabled, existing sessions can still be found through getSession. Only
		// new ones are refused.
		if (getSessionCreationEnabled()) {
			return sessionTable.createSession(hostName);
		} else {
			throw new J9HandshakeException(Msg.getString("K03b1"));
		}
	}

	/**
	 * Method used by the underlying SSL implementation to obtain a 
	 * new session with the specified session identifier.  
	 * First, the J9SSLContext's sessionCreationAllowed value is 
	 * examined to determine if session creation is allowed.  A new 
	 * session is returned if session creation is allowed.
	 * 
	 * @param	sessionID			byte array containing the session 
	 * 								identifier of the session to obtain.
	 * 
	 * @return						SessionState representing the new 
	 * 								session.
	 * 
	 * @exception	J9HandshakeException	if session creation is not allowed.
	 * 
	 * @see SessionState
	 * @see J9SSLSessionContext
	 * @see J9SSLContext
	 */
	public SessionState createSession(byte[] sessionID) 
	throws J9HandshakeException {
		if (getSessionCreationEnabled()) {
			return sessionTable.createSession(sessionID);
		} else {
			throw new J9HandshakeException(Msg.getString("K03b1"));
		}
	}
	
	// ----- constructors
	
	/**
	 * Constructor which expects:
	 * 
	 * @param manager			X509TrustManager object
	 * @param random			source of randomness
	 * @param sessionTable		J9SSLSessionContext for this object
	 * 
	 * @see X509TrustManager
	 * @see J9SSLSessionContext
	 */
	J9JSSESSLContext(X509TrustManager manager, SecureRandom random, J9SSLSessionContext sessionTable) {
		// Trust-only context. The choose methods return null here, and the alias getters return
		// null for a null alias, so no key material is offered.
		this.keyManager = null;
		this.trustManager = manager;
		this.randomSource = random;
		this.sessionTable = sessionTable;
	}

	/**
	 * Constructor which expects:
	 * 
	 * @param keyManager		X509KeyManager object
	 * @param manager			X509TrustManager object
	 * @param random			source of randomness
	 * @param sessionTable		J9SSLSessionContext for this object
	 * 
	 * @see X509KeyManager
	 * @see X509TrustManager
	 * @see J9SSLSessionContext
	 */
	J9JSSESSLContext(X509KeyManager keyManager, X509TrustManager manager, SecureRandom random, J9SSLSessionContext sessionTable) {
		this.keyManager = keyManager;
		this.trustManager = manager;
		this.randomSource = random;
		this.sessionTable = sessionTable;
	}
	
	// ----- various methods provided by this class to each new SSLEngine instance

	/**
	 * Fill the specified random byte array with bytes obtained from the 
	 * RNG provided for this J9SSLContext.
	 * 
	 * @param	bytes		byte array requiring bytes
	 * 
	 */
	public void getRandomBytes(byte[] bytes) {
		// Fills the whole array from the context's RNG. A zero-length array gets nothing.
		randomSource.nextBytes(bytes);
	}
	

	/**
	 * Verify that this J9SSLContext instance trusts the server identified in 
	 * by the certChain given its public key algorithm.
	 * 
	 * @param certChain				certificate chain and public key algorithm.
	 * 
	 * @exception	CertificateException	if the server is not trusted.
	 * 
	 * @see X509Certificate
	 * @see X509TrustManager
	 */
	public void checkServerTrusted(X509Certificate[] certChain) throws CertificateException {
		// The chain must hold at least one certificate, because element 0 is read before the trust
		// manager's own checks. The authentication type passed on is that certificate's public-key
		// algorithm name.
		trustManager.checkServerTrusted(certChain, certChain[0].getPublicKey().getAlgorithm());
	}

	/**
	 * Verify that this J9SSLContext instance trusts the client identified in 
	 * by the certChain given its public key algorithm.
	 * 
	 * @param certChain				certificate chain and public key algorithm.
	 * 
	 * @exception	CertificateException	if the client is not trusted.
	 * 
	 * @see X509Certificate
	 * @see X509TrustManager
	 */
	public void checkClientTrusted(X509Certificate[] certChain) throws CertificateException {
		// As for the server check: element 0 supplies the algorithm name, so an empty chain fails
		// here.
		trustManager.checkClientTrusted(certChain, certChain[0].getPublicKey().getAlgorithm());
	}
	
	/**
	 * Method responsible for adding the specified SessionState to the SessionTable.
	 * 
	 * @param	session			SessionState to be added
	 * 
	 * @see SessionState
	 * @see J9SSLContext
	 */
	public void addSession(SessionState session) {
		// The table may be shared with other contexts and with both session roles, so a session
		// added here becomes visible to all of them.
		sessionTable.addSession(session);

	}

	/**
	 * Method responsible for removing the specified SessionState from the SessionTable.
	 * 
	 * @param	session			session to be removed
	 * 
	 * @see SessionState
	 * @see J9SSLContext
	 */
	public void removeSession(SessionState session) {
		sessionTable.removeSession(session);
	}
	
	/**
	 * Method responsible for obtaining a SessionState from the SessionTable based 
	 * on the specified hostname.
	 * 
	 * @param	hostName		hostname used as session cache identifier
	 * 
	 * @return					SessionState for specified hostname, null if none
	 * 
	 * @see SessionState
	 * @see J9SSLContext
	 */
	public SessionState getSession(String hostName) {
		return sessionTable.getSession(hostName);
		
	}

	/**
	 * Method responsible for obtaining a SessionState from the SessionTable based 
	 * on the specified session identifier.
	 * 
	 * @param	sessionID			session identifier array
	 * 
	 * @return					SessionState for specified session identifier, null if none
	 * 
	 * @see SessionState
	 * @see J9SSLContext
	 */
	public SessionState getSession(byte[] sessionID) {
		return sessionTable.getSession(sessionID);		
	}

    /**
     * Return the session context backing this object.
     * 
     * @return the session table
     * 
     * @see J9SSLContext
     * @see J9SSLSessionContext
     */
    public J9SSLSessionContext getSessionContext() {
		return sessionTable;
    }

	
    /**
     * If true, new connections may start new sessions, or may rejoin old sessions.  
     * If false, only rejoin old sessions are allowed. 
     *
     * @see J9SSLContext#setEnableSessionCreation(boolean)
     */
    public boolean getSessionCreationEnabled() {
    	return sessionCreationAllowed;    	
    }


    /**
     * Controls whether new connections may cause creation of new SSL
     * sessions.
     * 
     * @param flag Indicates whether session creation is allowed.
     * 
     * @see J9SSLContext#getSessionCreationEnabled()
     */
    public void setEnableSessionCreation(boolean flag) {
    	sessionCreationAllowed = flag;
    }

	/**
	 * Method to select a client certificate chain alias to be used for 
	 * authentication to the SSL server.
	 * 
	 * @param	keyAlgorithmNames			acceptable public key algorithms
	 * @param	principals					principal names
	 * 
	 * @return								a client certificate chain alias to be used for 
	 * 											authentication to the SSL server
	 * 
	 * @see Principal
	 */
	public String chooseClientAlias(String[] keyAlgorithmNames, Principal[] principals) {
		if (keyManager == null) {
			return null;
		}
		// The socket argument is null, so the key manager chooses without any connection details.
		return keyManager.chooseClientAlias(keyAlgorithmNames, principals, null);
	}

	/**
	 * Method to select a server certificate chain alias to be used for 
	 * authentication to the SSL client.
	 * 
	 * @param	keyAlgorithmName			acceptable public key algorithm
	 * @param	principals					acceptable principals
	 * 
	 * @return								a server certificate chain alias to be used for 
	 * 											authentication to the SSL client
	 * 
	 * @see Principal
	 */
	public String chooseServerAlias(String keyAlgorithmName, Principal[] principals) {
		if (keyManager == null) {
			return null;
		}
		// Returns null, not an exception, when there is no key manager, so callers treat "no
		// alias" and "no key material" alike.
		return keyManager.chooseServerAlias(keyAlgorithmName, principals, null);
	}

	
	/**
	 * Method to obtain certificate chain associated with an alias.
	 * 
	 * @param	certChainAlias			certificate chain alias
	 * 
	 * @return							certificate chain associated with the alias
	 */
	public java.security.cert.X509Certificate[] getCertificateChain(String certChainAlias) {
		// A null alias from the choose methods stops here without touching the key manager.
		if (certChainAlias == null) {
			return null;
		}
		return keyManager.getCertificateChain(certChainAlias);
	}
	
	
	/**
	 * Method responsible for returning the private key associated 
	 * with the specified keyAlias.
	 * 
	 * @param		keyAlias			alias of key requested
	 * 
	 * @return							private key associated with given keyAlias, 
	 * 										null if it is not an RSAPrivateCrtKey
	 * 
	 * @see RSAPrivateCrtKey
	 */ 
	public RSAPrivateCrtKey getPrivateKey(String keyAlias) {
		if (keyAlias == null) {
			return null;
		}

		Object result = keyManager.getPrivateKey(keyAlias);
		
		// Keys of any other type, including RSA keys without CRT fields, give null, the same
		// result as a missing alias.
		if (result instanceof RSAPrivateCrtKey) {
			return (RSAPrivateCrtKey)result;			
		}
		
		return null;
	}

	/**
	 * Method to return certificates of CAs accepted by the trust manager.
	 * 
	 * @return						certificates of CAs accepted
	 */
       public java.security.cert.X509Certificate[] getAcceptedIssuers() {
    	   return trustManager.getAcceptedIssuers();
       }

}
