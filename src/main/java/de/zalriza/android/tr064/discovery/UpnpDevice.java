package de.zalriza.android.tr064.discovery;

import de.zalriza.android.tr064.util.StringUtil;

import java.net.URL;

/**
 * A device that answered the SSDP search: its description URL, device type (URN), UDN and server
 * string. Two devices are equal for the same type and description URL; the UDN may be learned
 * later.
 */
public class UpnpDevice {

	private final URL location;
	private final String urn;
	private final String server;
	private volatile String udn;

	public UpnpDevice(URL location, String urn, String udn, String server) {
		this.location = location;
		this.urn = urn;
		this.udn = udn;
		this.server = server;
	}

	public URL getLocation() {
		return location;
	}

	public String getUrn() {
		return urn;
	}

	public String getServer() {
		return server;
	}

	public String getUdn() {
		return udn;
	}

	public boolean hasUdn() {
		return !StringUtil.isEmpty(udn);
	}

	public void updateUdn(String udn) {
		this.udn = udn;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof UpnpDevice)) {
			return false;
		}
		UpnpDevice device = (UpnpDevice) other;
		return String.valueOf(urn).equals(String.valueOf(device.urn)) && String.valueOf(location).equals(String.valueOf(device.location));
	}

	@Override
	public int hashCode() {
		return String.valueOf(urn).hashCode() * 31 + String.valueOf(location).hashCode();
	}

	@Override
	public String toString() {
		return urn + " at " + location + " (" + udn + ")";
	}
}
