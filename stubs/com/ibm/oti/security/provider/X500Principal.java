/*
 * Stand-in for the platform's own X.500 name class, which is not available here.
 * Parsing and comparing are handed to javax.security.auth.x500.X500Principal.
 */
package com.ibm.oti.security.provider;

import java.security.Principal;

/**
 * A distinguished name, equal to another when the two names are equal.
 */
public final class X500Principal implements Principal {
	private final javax.security.auth.x500.X500Principal name;

	/**
	 * @param name		distinguished name, in RFC 1779 or RFC 2253 form
	 */
	public X500Principal(String name) {
		this.name = new javax.security.auth.x500.X500Principal(name);
	}

	public String getName() {
		return name.getName();
	}

	public boolean equals(Object other) {
		return (other instanceof X500Principal) && name.equals(((X500Principal) other).name);
	}

	public int hashCode() {
		return name.hashCode();
	}

	public String toString() {
		return name.toString();
	}
}
