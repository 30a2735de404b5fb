package com.ibm.j9.jsse;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

/**
 * This provider defines the implementation classes for the JSSE objects.
 */
public final class J9JSSEProvider 
extends Provider {
	private static final long serialVersionUID = -732360240825245226L;
	
	private static final String PROVIDER_NAME = "J9JSSE";
	private static final double VERSION = 1.0;
	private static final String INFO = "J9 JSSE Provider";

	// ----- Constructors
	
	/**
	 * Default constructor for the J9JSSEProvider class.  Registers the JSSE implementation 
	 * classes.
	 * 
	 * @see #registerServices()
	 */
	public J9JSSEProvider() {
		// "J9JSSE" is the name callers pass to getInstance to select this provider.
		super(PROVIDER_NAME, VERSION, INFO);
		registerServices();
	}
	
	
	// ----- helpers
	
	/**
	 * Registers the JSSE implementation classes and algorithm aliases.
	 */	
	private void registerServices() {
		// Under a SecurityManager, Provider.put can need a permission the caller lacks, so
		// registration runs with this class's own privileges.
		AccessController.doPrivileged( new PrivilegedAction() {
			public Object run() {
				// TrustManagerFactory
				put("TrustManagerFactory.PKIX","com.ibm.j9.jsse.X509TrustManagerFactory");
				put("TrustManagerFactory.X509","com.ibm.j9.jsse.X509TrustManagerFactory");
				// J9JSSEContextSSLV3 uses this name to build its default trust manager.
				put("TrustManagerFactory.IBMJ9X509","com.ibm.j9.jsse.X509TrustManagerFactory");
				
				// KeyManagerFactory
				put("KeyManagerFactory.IBMJ9X509","com.ibm.j9.jsse.X509KeyManagerFactory");
				put("KeyManagerFactory.X509","com.ibm.j9.jsse.X509KeyManagerFactory");

				// SSLContext
				put("SSLContext.SSLv3", "com.ibm.j9.jsse.J9JSSEContextSSLV3");
				// The SSL, TLS and TLSv1 names all resolve to the one SSLv3 context class.
				put("Alg.Alias.SSLContext.SSL", "SSLv3");
				put("Alg.Alias.SSLContext.TLS", "SSLv3");
				put("Alg.Alias.SSLContext.TLSv1", "SSLv3");
					
				return null;
			}
		} );
	}

}
