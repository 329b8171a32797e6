/*
 * Mutable bean for one port forwarding entry on the box, holding the remote host, external and
 * internal ports, protocol, internal client, enabled flag, description and lease duration. Each
 * field starts as empty, false or zero and is set one by one; toString renders all of them for log
 * messages.
 */
package de.zalriza.android.tr064.model;

/**
 * Ein PortMapping ist eine Portfreigabe/Portweiterleitung.
 * 
 */
public class PortMapping {

	private String remoteHost = "";
	private int externalPort = 0;
	private String protocol = "";
	private int internalPort = 0;
	private String internalClient = "";
	private boolean enabled = false;
	private String description = "";
	/**
	 * The lease duration is held as a long and printed exactly as given, with no unit conversion.
	 */
	private long leaseDuration = 0;

	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public int getExternalPort() {
		return externalPort;
	}

	public void setExternalPort(int externalPort) {
		this.externalPort = externalPort;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setInternalPort(int internalPort) {
		this.internalPort = internalPort;
	}

	public String getInternalClient() {
		return internalClient;
	}

	public void setInternalClient(String internalClient) {
		this.internalClient = internalClient;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setLeaseDuration(long leaseDuration) {
		this.leaseDuration = leaseDuration;
	}

	/**
	 * Returns the object's properties as a String.
	 * This is intended to be used in log messages.
	 */
	@Override
	public String toString() {
		// Builds one line per property with the platform line separator, starting with the full
		// class name followed directly by Object {, e.g.
		// de.zalriza.android.tr064.model.PortMappingObject {, and ends with a closing brace
		// without a trailing separator.
		String nl = System.getProperty("line.separator");
		String classname = this.getClass().getName() + "Object {" + nl;

		String str = classname;
		str += " Remote Host: " + remoteHost + nl;
		str += " External Port: " + externalPort + nl;
		str += " Protocol: " + protocol + nl;
		str += " Internal Port: " + internalPort + nl;
		str += " Internal Client: " + internalClient + nl;
		str += " Enabled: " + enabled + nl;
		str += " Description: " + description + nl;
		str += " Lease Duration: " + leaseDuration + nl;

		str += "}";

		return str;
	}
}
