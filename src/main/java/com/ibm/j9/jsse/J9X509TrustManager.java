package com.ibm.j9.jsse;

import com.ibm.oti.security.provider.CertificateVerifierSecurity;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager which verifies certificate chains against a KeyStore.
 * 
 * @see X509TrustManager
 */
public final class J9X509TrustManager implements X509TrustManager {
	/**
	 * All trust decisions read this KeyStore on each call, so later changes to it take effect at
	 * once.
	 */
	private final KeyStore keyStore;
	
	// ----- constructors
	
	/**
	 * Constructor for the J9X509TrustManager class.
	 * 
	 * @param ks		valid KeyStore object
	 * 
	 * @see KeyStore
	 * @see X509TrustManager
	 */
	public J9X509TrustManager(KeyStore ks) {
		keyStore = ks;		
	}
	
    
	// ----- X509TrustManager interface methods
	
	/**
	 * Given the args and the KeyStore, determine if the client is trusted.  If the 
	 * certificate chain is verified against the KeyStore, this method will 
	 * return.  If it is determined that the certificate should not be trusted, an exception 
	 * will be thrown.
	 * 
	 * @param	certificates			certificate chain.
	 * @param 	authenticationType		authentication type being used.
	 * 
	 * @exception	IllegalArgumentException			If the given args do not pass null or length checks.
	 * @exception	CertificateException				If the given certificates cannot be verified.
	 * 
	 * @see X509Certificate
	 * @see CertificateException
	 */
    public void checkClientTrusted(X509Certificate[] certificates, String authenticationType) throws CertificateException {
    	checkTrusted(certificates, authenticationType);    	
    }

	
	/**
	 * Given the args and the KeyStore, determine if the server is trusted.  If the 
	 * certificate chain is verified against the KeyStore, this method will 
	 * return.  If it is determined that the certificate should not be trusted, an exception 
	 * will be thrown.
	 * 
	 * @param	certificates			certificate chain.
	 * @param 	authenticationType		authentication type being used.
	 * 
	 * @exception	IllegalArgumentException			If the given args do not pass null or length checks.
	 * @exception	CertificateException				If the given certificates cannot be verified.
	 * 
	 * @see X509Certificate
	 * @see CertificateException
	 */
    public void checkServerTrusted(X509Certificate[] certificates, String authenticationType) throws CertificateException {
		checkTrusted(certificates, authenticationType);    	
    }
	
    
	// ----- Trust Manager-specific methods
	
	/**
	 * Given the args, check if the entity should be trusted.
	 * 
	 * @param	certificates			certificate chain
	 * @param 	authenticationType		authentication type being used
	 * 
	 * @see X509Certificate
	 */
	private void checkTrusted(X509Certificate[] certificates, String authenticationType) throws CertificateException {
		// Missing or empty arguments raise the unchecked IllegalArgumentException, not
		// CertificateException. The authentication type is checked only for presence and is not
		// otherwise used.
		if ((certificates == null) || 
			(certificates.length == 0) ||
			(authenticationType == null ) ||
			(authenticationType.length() == 0)) {
			
			throw new IllegalArgumentException();
		}
		
		// Validity is judged against the current time at each call.
		CertificateVerifierSecurity.verifyCertificateChain(keyStore, certificates, new Date());
	}

	
	/**
	 * Return the trusted certificate entries of the keyStore and the last 
	 * certificate of each certificate chain entry.
	 * 
	 * @return		the accepted issuer certificates in the given keyStore
	 * 
	 * @see KeyStore
	 * @see X509Certificate
	 * 
	 */
    public X509Certificate[] getAcceptedIssuers() {
    	Vector result = null;
    	
    	try {
            result = new Vector(keyStore.size());
            
            Enumeration aliases = keyStore.aliases();
            
            while (aliases.hasMoreElements()) {
            	String alias = (String)aliases.nextElement();
                    
            	// Trusted-certificate entries contribute their certificate. Key entries contribute
            	// the last element of their chain, the one furthest from the entry's own
            	// certificate.
            	if (keyStore.isCertificateEntry(alias)) {
                    result.add(keyStore.getCertificate(alias));
                    
                } else {
                	Certificate[] certs = keyStore.getCertificateChain(alias);
                        
                	if ((certs != null) && (certs.length > 0)) {
                		result.add(certs[certs.length-1]);
                    }
                }
            }
            
        } catch (KeyStoreException e) {
        	// An unreadable KeyStore gives null rather than an empty array.
        	return null;
        }
 
        // A key entry whose last chain element is not an X509Certificate would make this array
        // store fail.
        return (X509Certificate[])result.toArray(new X509Certificate[result.size()]);	
	}

}
