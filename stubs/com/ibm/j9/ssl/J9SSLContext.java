/*
 * Stand-in for the SSL layer beneath the provider, which is not available here: 
 * what the layer asks of the provider's context.
 */
package com.ibm.j9.ssl;

import com.ibm.oti.security.provider.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;

/**
 * The context that the SSL layer's sockets work with: credentials, trust, random 
 * bytes, the session table and whether new sessions may be made.
 */
public interface J9SSLContext {

	SessionState createSession(String hostName) throws J9HandshakeException;

	SessionState createSession(byte[] sessionID) throws J9HandshakeException;

	void getRandomBytes(byte[] bytes);

	void checkServerTrusted(X509Certificate[] certChain) throws CertificateException;

	void checkClientTrusted(X509Certificate[] certChain) throws CertificateException;

	void addSession(SessionState session);

	void removeSession(SessionState session);

	SessionState getSession(String hostName);

	SessionState getSession(byte[] sessionID);

	J9SSLSessionContext getSessionContext();

	boolean getSessionCreationEnabled();

	void setEnableSessionCreation(boolean flag);

	String chooseClientAlias(String[] keyAlgorithmNames, Principal[] principals);

	String chooseServerAlias(String keyAlgorithmName, Principal[] principals);

	java.security.cert.X509Certificate[] getCertificateChain(String certChainAlias);

	RSAPrivateCrtKey getPrivateKey(String keyAlias);

	java.security.cert.X509Certificate[] getAcceptedIssuers();
}
