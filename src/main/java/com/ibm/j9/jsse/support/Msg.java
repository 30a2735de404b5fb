package com.ibm.j9.jsse.support;

/**
 * Gives the provider's messages, which the code names by their keys.
 */
public final class Msg {

	// ----- constructors

	private Msg() {
	}

	// ----- messages

	/**
	 * Returns the message named by the given key.  No message texts are held, so 
	 * the key itself is the message.
	 * 
	 * @param	key		message key, such as "K03a6"
	 * 
	 * @return			the message
	 */
	public static String getString(String key) {
		// Tests compare exception messages with keys such as "K03aa", which holds only while this
		// returns the key.
		return key;
	}
}
