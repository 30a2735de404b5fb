/*
 * Stand-in for the platform's own X.509 certificate class, which is not available here.
 * It is made from DER bytes by the JDK's CertificateFactory "X.509" and hands every 
 * method on to that certificate.
 */
package com.ibm.oti.security.provider;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate read from its DER encoding.
 */
public class X509Certificate extends java.security.cert.X509Certificate {
	private static final long serialVersionUID = 1L;

	private final java.security.cert.X509Certificate certificate;

	/**
	 * @param encoded		DER encoding of the certificate
	 * 
	 * @exception	CertificateException	if the bytes are not a certificate
	 */
	public X509Certificate(byte[] encoded) throws CertificateException {
		certificate = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
	}

	// ----- handed on to the certificate

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
		certificate.checkValidity(date);
	}

	public int getVersion() {
		return certificate.getVersion();
	}

	public BigInteger getSerialNumber() {
		return certificate.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return certificate.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return certificate.getSubjectDN();
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException {
		return certificate.getTBSCertificate();
	}

	public byte[] getSignature() {
		return certificate.getSignature();
	}

	public String getSigAlgName() {
		return certificate.getSigAlgName();
	}

	public String getSigAlgOID() {
		return certificate.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return certificate.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return certificate.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return certificate.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return certificate.getKeyUsage();
	}

	public int getBasicConstraints() {
		return certificate.getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException {
		return certificate.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		certificate.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
		certificate.verify(key, sigProvider);
	}

	public String toString() {
		return certificate.toString();
	}

	public PublicKey getPublicKey() {
		return certificate.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return certificate.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return certificate.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return certificate.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return certificate.getExtensionValue(oid);
	}
}
