package com.ibm.j9.jsse;

import com.ibm.j9.ssl.J9SSLSessionContext;

import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * SSLSessionContext which is a view of the session table of the underlying 
 * SSL implementation.
 * 
 * @see J9SSLSessionContext
 */
public class J9JSSESessionContext implements SSLSessionContext {
	/**
	 * This class holds no state of its own: every call, including the setters, acts directly on
	 * this table, so a change here is seen by every socket sharing it.
	 */
	private final J9SSLSessionContext sessionTable;

	// ----- constructors

	/**
	 * @param sessionTable		the session table to show
	 */
	J9JSSESessionContext(J9SSLSessionContext sessionTable) {
		this.sessionTable = sessionTable;
	}

	// ----- SSLSessionContext interface methods

	/**
	 * @see SSLSessionContext#getSession(byte[])
	 */
	public SSLSession getSession(byte[] sessionId) {
		// ManagersTest and SocketsTest expect this to give the same session object a socket
		// reports, not a copy.
		return sessionTable.getSession(sessionId);
	}

	/**
	 * @see SSLSessionContext#getIds()
	 */
	public Enumeration<byte[]> getIds() {
		return sessionTable.getIds();
	}

	/**
	 * @see SSLSessionContext#setSessionTimeout(int)
	 */
	public void setSessionTimeout(int seconds) {
		sessionTable.setSessionTimeout(seconds);
	}

	/**
	 * @see SSLSessionContext#getSessionTimeout()
	 */
	public int getSessionTimeout() {
		return sessionTable.getSessionTimeout();
	}

	/**
	 * @see SSLSessionContext#setSessionCacheSize(int)
	 */
	public void setSessionCacheSize(int size) {
		sessionTable.setSessionCacheSize(size);
	}

	/**
	 * @see SSLSessionContext#getSessionCacheSize()
	 */
	public int getSessionCacheSize() {
		return sessionTable.getSessionCacheSize();
	}
}
