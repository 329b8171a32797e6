package de.zalriza.android.fritzappcam.service.com;

import java.io.Serializable;

/**
 * A router offered for choice in the FBOX_CHOOSE broadcast: display name, UDN and host.
 */
public class FBoxInfoSerialization implements Serializable {

	private static final long serialVersionUID = 4121871938102345537L;

	private final String displayName;
	private final String udn;
	private final String host;

	public FBoxInfoSerialization(String displayName, String udn, String host) {
		this.displayName = displayName;
		this.udn = udn;
		this.host = host;
	}

	public String getName() {
		return displayName;
	}

	public String getIdentifier() {
		return udn;
	}

	public String getIpAddress() {
		return host;
	}
}
