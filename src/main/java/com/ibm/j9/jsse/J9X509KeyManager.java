package com.ibm.j9.jsse;

import com.ibm.oti.security.provider.X500Principal;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509KeyManager;

/**
 * Implementation of the X509KeyManager interface.
 * 
 * @see X509KeyManager
 */
public class J9X509KeyManager 
implements X509KeyManager { 

	/**
	 * The caller's password array is kept by reference. Clearing it afterwards makes every later
	 * getPrivateKey return null.
	 */
	private KeyStore keyStore;
	private char[] keyStorePassword;
	
	// ----- constructors
	
	/**
	 * 
	 * @param keyStore			valid KeyStore object
	 * @param storePassword		password used to decrypt PrivateKey objects inside KeyStore	
	 * 
	 * @see KeyStore
	 */
	J9X509KeyManager(KeyStore keyStore, char[] storePassword) {
		this.keyStore = keyStore;
		this.keyStorePassword = storePassword;
	}
	
	// ----- X509KeyManager interface methods
	
	/**
	 * Returns an array of certificate chain aliases when given an encryption 
	 * algorithm name and an optional array of trusted issuers.  Only those 
	 * key entries whose certificate chain matches the algorithm name and, if 
	 * given, the issuer list will be returned.
	 * 
	 * @param	keyAlgorithmName		Name of the encryption algorithm used by the certificate chain we 
	 * 										are looking for.
	 * @param	trustedIssuers			Array of acceptable trusted certificate issuers.
	 * 
	 * @return									Array of certificate chain aliases, null if none 
	 * 												match or the KeyStore cannot be read.
	 * 
	 * @see Principal
	 * @see KeyStore
	 */
	public String[] getClientAliases(String keyAlgorithmName, Principal[] trustedIssuers) {
		// Unlike getServerAliases, no RSA/DSA name filter applies. A null algorithm name matches
		// no entry, so the result is null.
		Vector candidateAliases = null;
		try {
			candidateAliases = getCandidateAliases(keyStore, keyAlgorithmName, trustedIssuers);

		} catch (KeyStoreException e) {
			return null;			
		}
		
		int resultSize = candidateAliases.size();

		// An empty match list becomes null rather than an empty array, and chooseClientAlias
		// depends on that to move to the next algorithm.
		if (resultSize != 0) {
			String[] result = new String[resultSize];

			candidateAliases.toArray(result);
			
			return result;			
		}

		return null;
	}
    

	/**
	 * Aliases keep the KeyStore's enumeration order, which decides the alias the choose methods
	 * return.
	 */
	private static Vector getCandidateAliases(KeyStore keyStore, String keyAlgorithmName, Principal[] trustedIssuers) throws KeyStoreException {
		Vector candidateAliases = new Vector();

		Enumeration aliases = keyStore.aliases();
		
		while (aliases.hasMoreElements()) {
			String alias = (String)aliases.nextElement();
			
			if (isEntryCandidate(alias, keyStore, keyAlgorithmName, trustedIssuers)) {
				candidateAliases.add(alias);
			}
		}		
		
		return candidateAliases;
	}
	
	/**
	 * Accepts a key entry whose first certificate's key algorithm equals keyAlgorithmName. When
	 * issuers are given, the chain must also reach a certificate whose subject or issuer is
	 * trusted.
	 */
	private static boolean isEntryCandidate(String alias, KeyStore keyStore, String keyAlgorithmName, Principal[] trustedIssuers) throws KeyStoreException {		
		if (keyStore.isKeyEntry(alias)) {
			X500Principal	certSubject = null;
			X500Principal	certIssuer = null;
			X500Principal[]	x500TrustedIssuers = null;
			
			// cache the issuers only once
			if (trustedIssuers != null) {
				// Trusted principals are rebuilt from their names, so both sides of each equals
				// below are X500Principal objects built from name strings.
				x500TrustedIssuers = new X500Principal[trustedIssuers.length];

				for (int i = 0; i != trustedIssuers.length; i++) {
					x500TrustedIssuers[i] = new X500Principal(trustedIssuers[i].getName());
				}
			}
			
			Certificate[] certs = keyStore.getCertificateChain(alias);
				
			// a secret key entry has no certificate chain
			for (int j = 0; certs != null && j != certs.length; j++) {
				// Non-X509 elements are skipped and take no part in the link check.
				if (certs[j] instanceof X509Certificate) {
					X509Certificate x509Cert = (X509Certificate)certs[j];

					// the entry's key is that of the first certificate
					if (certs[0].getPublicKey().getAlgorithm().equals(keyAlgorithmName)) {
						if (trustedIssuers == null) {
							return true;

						} else {
							certSubject = new X500Principal(x509Cert.getSubjectDN().getName());
							
							// the chain must be linked: each subject is the previous issuer
							if (certIssuer != null) {
								// A broken link rejects the entry even if a later certificate
								// would have matched.
								if (!certSubject.equals(certIssuer)) {
									return false;
								}
							}								

							certIssuer = new X500Principal(x509Cert.getIssuerDN().getName());

							for (int i = 0; i != x500TrustedIssuers.length; i++) {
								if (x500TrustedIssuers[i].equals(certIssuer) ||
									x500TrustedIssuers[i].equals(certSubject)) {

									return true;
								}
							}							
						}
					}					
				}				
			}
		}
			
		return false;	
	}
	
	private static Vector buildTrustedIssuerList(Principal[] trustedIssuers) {
		if (trustedIssuers == null) {
			return null;			
		}

		Vector result = new Vector(trustedIssuers.length);
				
		for (int i = 0; i < trustedIssuers.length; i++) {
			result.add(trustedIssuers[i].getName());
		}
		
		return result;
	}
	
	
	/**
	 * Returns an alias of a certificate chain when given an array of acceptable encryption 
	 * algorithm names and an optional array of trusted issuers.  The algorithm names are 
	 * tried in order and the first alias matching one of them and, if given, the issuer 
	 * list is returned.  If no matching alias can be found, "null" is returned.
	 * 
	 * Note that the "socket" parameter is not used in this implementation.
	 * 
	 * @param	keyAlgorithmNames		Array of acceptable names of the encryption algorithm used 
	 * 										by the certificate chain we are looking for.
	 * @param	trustedIssuers			Array of acceptable trusted certificate issuers.
	 * 
	 * @return							alias to the corresponding certificate chain matching the 
	 * 										given key algorithm and a certificate issuers list.
	 * 
	 * @see String
	 * @see Principal
	 * @see Socket
	 */
	public String chooseClientAlias(String[] keyAlgorithmNames, Principal[] trustedIssuers, Socket socket) {
		// Algorithm names are tried in order, so a match for an earlier name wins over any later
		// one.
		if (keyAlgorithmNames == null) {
			return null;
		}
		
		for (int i = 0; i < keyAlgorithmNames.length; i++) {
			String[] aliases = getClientAliases(keyAlgorithmNames[i], trustedIssuers);
			
			if (aliases != null) {
				// First alias in KeyStore enumeration order.
				return aliases[0];
			}
		}
		
		return null;
	}


	/**
	 * Exact, case-sensitive match on "RSA" or "DSA" only.
	 */
	private boolean isValidAlgorithmName(String name) {
		if (name.equals("RSA") ||
			name.equals("DSA")) {
			
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns an array of certificate chain aliases when given an encryption 
	 * algorithm name and an optional array of trusted issuers.  Only those 
	 * key entries whose certificate chain matches the algorithm name and, if 
	 * given, the issuer list will be returned.
	 * 
	 * @param	keyAlgorithmName		Name of the encryption algorithm used by the certificate chain we 
	 * 										are looking for.  If no trusted issuers are given, the 
	 * 										name must be either RSA or DSA or null is returned.
	 * @param	trustedIssuers			Array of acceptable trusted certificate issuers.
	 * 
	 * @return									Array of certificate chain aliases, null if none 
	 * 												match or the KeyStore cannot be read.
	 * 
	 * @see Principal
	 * @see KeyStore
	 */
	public String[] getServerAliases(String keyAlgorithmName, Principal[] trustedIssuers) {
		if (keyAlgorithmName == null) {
			return null;
			
		} else if ((trustedIssuers == null) && (!isValidAlgorithmName(keyAlgorithmName))) {
			return null;
		}
		
		Vector candidateAliases = null;
		try {
			candidateAliases = getCandidateAliases(keyStore, keyAlgorithmName, trustedIssuers);

		} catch (KeyStoreException e) {
			return null;			
		}
		
		int resultSize = candidateAliases.size();

		// As in getClientAliases, an empty match list gives null, which chooseServerAlias passes
		// on.
		if (resultSize != 0) {
			String[] result = new String[resultSize];

			candidateAliases.toArray(result);
			
			return result;			
		}

		return null;
	}
    
	/**
	 * Returns an alias of a certificate chain when given an encryption algorithm name 
	 * and an optional array of trusted issuers.  The first alias returned by 
	 * getServerAliases is chosen.  If no matching alias can be found, "null" is returned.
	 * 
	 * Note that the "socket" parameter is not used in this implementation.
	 * 
	 * @param	keyAlgorithmName		Name of the encryption algorithm used 
	 * 										by the certificate chain we are looking for.
	 * @param	trustedIssuers			Array of acceptable trusted certificate issuers.
	 * 
	 * @return							alias to the corresponding certificate chain matching the 
	 * 										given key algorithm and a certificate issuers list.
	 * 
	 * @see String
	 * @see Principal
	 * @see Socket
	 */
	public String chooseServerAlias(String keyAlgorithmName, Principal[] trustedIssuers, Socket socket) {
		String[] aliases = getServerAliases(keyAlgorithmName, trustedIssuers);
		
		if (aliases != null) {
			return aliases[0];
		}

		return null;
	}
    


	/**
	 * Return the X509Certificate chain associated with the given alias.  Returns 
	 * "null" if no matching entry is found in the KeyStore or if the alias does not 
	 * correspond to a "key" entry.
	 * 
	 * @param		certChainAlias				certificate chain alias
	 * 
	 * @return									X509Certificate chain, see note above.
	 * 
	 * @see KeyStore
	 * @see X509Certificate
	 */
	public X509Certificate[] getCertificateChain(String certChainAlias) {
		if (certChainAlias == null) {
			return null;
		}

		try {
			Certificate[] certChain = keyStore.getCertificateChain(certChainAlias);
			
			// A null chain from the KeyStore means a missing alias or a non-key entry.
			if (certChain != null) {
				X509Certificate[] result = new X509Certificate[certChain.length];
					
				for (int i = 0; i < certChain.length; i++) {
					result[i] = (X509Certificate)certChain[i];
				}
					
				return result;
			}

		} catch (KeyStoreException e) {
		}

		// KeyStore failures fall through to the same null as a missing alias.
		return null;		
	}

	/**
	 * Returns the key associated with the given alias, using the KeyStore 
	 * password to recover it. "null" if no matching entry is found in the KeyStore or if 
	 * the alias does not correspond to a "key" entry.
	 * 
	 * @param		keyAlias		key alias
	 * 
	 * @return						PrivateKey associated with given alias, see note above.
	 * 
	 * @see KeyStore
	 * @see PrivateKey
	 */
	public PrivateKey getPrivateKey(String keyAlias) {
		if (keyAlias == null) {
			return null;			
		}
		
		try {
			// All recovery failures, a wrong password among them, give null, the same as a missing
			// alias or a non-private key.
			Key result = keyStore.getKey(keyAlias, keyStorePassword);
			
			if (result instanceof PrivateKey) {
				return (PrivateKey)result;				
			}
			
			return null;
			
		} catch (KeyStoreException e) {
			return null;
			
		} catch (NoSuchAlgorithmException e) {
			return null;
			
		} catch (UnrecoverableKeyException e) {
			return null;
		}		
	}
}
