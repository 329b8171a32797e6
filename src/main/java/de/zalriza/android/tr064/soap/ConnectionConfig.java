package de.zalriza.android.tr064.soap;

import de.zalriza.android.tr064.security.SecurityPolicy;

/**
 * Where and how the TR-064 actions reach a router.
 */
public interface ConnectionConfig {

	String getHost();

	/**
	 * The HTTPS security port when useSecurePort is set, else the port of the description.
	 */
	int getPort(boolean useSecurePort);

	String getConfigName();

	String getPassword();

	boolean isAnonymousAllowed();

	boolean isLocalOnly();

	boolean isReadOnly();

	SecurityPolicy getSecurityPolicy();
}
