/*
 * Stand-in for the platform's own certificate chain verifier, which is not available here.
 */
package com.ibm.oti.security.provider;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Verifies certificate chains against the certificates of a KeyStore.
 */
public final class CertificateVerifierSecurity {

	private CertificateVerifierSecurity() {
	}

	/**
	 * Verifies that every certificate of the chain is valid at the given date, that 
	 * each is signed by the next one, and that the chain is trusted: one of its 
	 * certificates is in the KeyStore, or the last one is signed by a certificate 
	 * of the KeyStore whose subject is its issuer.
	 * 
	 * @param	keyStore		KeyStore of trusted certificates
	 * @param	chain			certificate chain, the entity's certificate first
	 * @param	date			date at which the certificates must be valid
	 * 
	 * @exception	CertificateException	if the chain is not valid or not trusted
	 */
	public static void verifyCertificateChain(KeyStore keyStore, X509Certificate[] chain, Date date) throws CertificateException {
		try {
			boolean trusted = false;
			for (int i = 0; i < chain.length; i++) {
				chain[i].checkValidity(date);
				if (i + 1 < chain.length) {
					chain[i].verify(chain[i + 1].getPublicKey());
				}
				trusted |= keyStore.getCertificateAlias(chain[i]) != null;
			}

			X509Certificate last = chain[chain.length - 1];
			for (Enumeration<String> aliases = keyStore.aliases(); !trusted && aliases.hasMoreElements();) {
				Certificate candidate = keyStore.getCertificate(aliases.nextElement());
				trusted = (candidate instanceof X509Certificate) && signs((X509Certificate) candidate, last);
			}
			if (!trusted) {
				throw new CertificateException("untrusted certificate chain");
			}
		} catch (CertificateException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}

	private static boolean signs(X509Certificate issuer, X509Certificate certificate) {
		if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
			return false;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (GeneralSecurityException e) {
			return false;
		}
	}
}
