/*
 * Stand-in for the SSL layer beneath the provider, which is not available here.
 */
package com.ibm.j9.ssl;

import javax.net.ssl.SSLHandshakeException;

/**
 * A handshake refused by the SSL layer.
 */
public class J9HandshakeException extends SSLHandshakeException {
	private static final long serialVersionUID = 1L;

	/**
	 * @param reason		the message
	 */
	public J9HandshakeException(String reason) {
		super(reason);
	}
}
