/*
 * Stand-in for the SSL layer beneath the provider, which is not available here.
 * The wire protocol is handed to the JDK's TLS (SunJSSE): the table keeps the one 
 * SunJSSE context of its J9SSLContext, so that sessions can be resumed.
 */
package com.ibm.j9.ssl;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The session table: states are kept by their id, client states by their host too.
 */
public class J9SSLSessionContext {
	static final String PROTOCOL = "TLSv1.2";
	static final String PROVIDER = "SunJSSE";

	private final Map<ByteBuffer, SessionState> sessionsById = new LinkedHashMap<>();
	private final Map<String, SessionState> sessionsByHost = new HashMap<>();
	private int sessionTimeout;
	private int sessionCacheSize;
	private SSLContext sslContext;
	private J9SSLContext sslContextOwner;

	// ----- sessions

	/**
	 * @return a new client state for the host, not yet stored
	 */
	public SessionState createSession(String hostName) {
		return new SessionState(hostName, null);
	}

	/**
	 * @return a new server state with the id, not yet stored
	 */
	public SessionState createSession(byte[] sessionID) {
		return new SessionState(null, sessionID);
	}

	/**
	 * Stores the state; beyond the cache size, the oldest state is dropped.
	 */
	public synchronized void addSession(SessionState session) {
		sessionsById.put(ByteBuffer.wrap(session.getId()), session);
		if (session.client) {
			sessionsByHost.put(session.getPeerHost(), session);
		}
		while ((sessionCacheSize > 0) && (sessionsById.size() > sessionCacheSize)) {
			removeSession(sessionsById.values().iterator().next());
		}
	}

	public synchronized void removeSession(SessionState session) {
		sessionsById.remove(ByteBuffer.wrap(session.getId()), session);
		sessionsByHost.remove(session.getPeerHost(), session);
	}

	/**
	 * @return the valid client state for the host, null if none
	 */
	public synchronized SessionState getSession(String hostName) {
		return usable(sessionsByHost.get(hostName));
	}

	/**
	 * @return the valid state with the id, null if none
	 */
	public synchronized SessionState getSession(byte[] sessionID) {
		return usable(sessionsById.get(ByteBuffer.wrap(sessionID)));
	}

	/**
	 * @return the ids of the valid states
	 */
	public synchronized Enumeration<byte[]> getIds() {
		List<byte[]> ids = new ArrayList<>();
		for (SessionState session : sessionsById.values()) {
			if (usable(session) != null) {
				ids.add(session.getId());
			}
		}
		return Collections.enumeration(ids);
	}

	/**
	 * @param seconds		lifetime of a session, 0 for no limit
	 */
	public synchronized void setSessionTimeout(int seconds) {
		sessionTimeout = seconds;
	}

	public synchronized int getSessionTimeout() {
		return sessionTimeout;
	}

	/**
	 * @param size		number of sessions kept, 0 for no limit
	 */
	public synchronized void setSessionCacheSize(int size) {
		sessionCacheSize = size;
	}

	public synchronized int getSessionCacheSize() {
		return sessionCacheSize;
	}

	private SessionState usable(SessionState session) {
		if ((session == null) || !session.isValid()) {
			return null;
		}
		if ((sessionTimeout > 0) && (System.currentTimeMillis() - session.getCreationTime() > sessionTimeout * 1000L)) {
			return null;
		}
		return session;
	}

	// ----- the SunJSSE context

	/**
	 * Returns the SunJSSE context of this table, made on first use with managers and 
	 * random bytes that call the given J9SSLContext, and made again for another one.
	 */
	synchronized SSLContext getSSLContext(final J9SSLContext context) throws IOException {
		if (sslContextOwner == context) {
			return sslContext;
		}
		X509KeyManager keyManager = new X509KeyManager() {
			public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
				return context.chooseClientAlias(keyTypes, issuers);
			}

			public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
				return context.chooseServerAlias(keyType, issuers);
			}

			public X509Certificate[] getCertificateChain(String alias) {
				return context.getCertificateChain(alias);
			}

			public PrivateKey getPrivateKey(String alias) {
				return context.getPrivateKey(alias);
			}

			public String[] getClientAliases(String keyType, Principal[] issuers) {
				return null;
			}

			public String[] getServerAliases(String keyType, Principal[] issuers) {
				return null;
			}
		};
		X509TrustManager trustManager = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				context.checkClientTrusted(wrap(chain));
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				context.checkServerTrusted(wrap(chain));
			}

			public X509Certificate[] getAcceptedIssuers() {
				return context.getAcceptedIssuers();
			}
		};
		SecureRandom random = new SecureRandom() {
			private static final long serialVersionUID = 1L;

			public void nextBytes(byte[] bytes) {
				context.getRandomBytes(bytes);
			}
		};
		try {
			SSLContext created = SSLContext.getInstance(PROTOCOL, PROVIDER);
			created.init(new KeyManager[] { keyManager }, new TrustManager[] { trustManager }, random);
			sslContext = created;
			sslContextOwner = context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		return sslContext;
	}

	private static com.ibm.oti.security.provider.X509Certificate[] wrap(X509Certificate[] chain) throws CertificateException {
		com.ibm.oti.security.provider.X509Certificate[] result = new com.ibm.oti.security.provider.X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			result[i] = new com.ibm.oti.security.provider.X509Certificate(chain[i].getEncoded());
		}
		return result;
	}
}
