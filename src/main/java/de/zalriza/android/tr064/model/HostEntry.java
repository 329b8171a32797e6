/*
 * Mutable bean describing one host known to the box, filled through setters and dumped by toString
 * for logging. Its nested ForwardingWarning enum converts the IPv4 forwarding status to and from a
 * number by declaration position.
 */
package de.zalriza.android.tr064.model;

/**
 * Informationen ueber einen Host.
 */
public class HostEntry {
	
	/**
	 * Starts at -1 until setIndex is called; every other field starts as an empty string, false or
	 * zero, or as UNKNOWN for the forwarding warning.
	 */
	private long index = -1;
	private String dynDnsLabel = "";
	private boolean enabled = false;
	private String hostName = "";
	private String ipv4Addresses = "";
	private ForwardingWarning ipv4ForwardingWarning = ForwardingWarning.UNKNOWN;
	private String ipv6Addresses = "";
	private String ipv6InterfaceIds = "";
	private String macAddress = "";
	private String name = "";
	private int port = 0;
	private String scheme = "";
	private long status = 0;
	private String type = "";
	private String urlPath = "";
	
	public long getIndex() {
		return index;
	}
	
	public void setIndex(long index) {
		this.index = index;
	}

	public String getDynDnsLabel() {
		return dynDnsLabel;
	}
	
	public void setDynDnsLabel(String dynDnsLabel) {
		this.dynDnsLabel = dynDnsLabel;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getHostName() {
		return hostName;
	}
	
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	public String getIpv4Addresses() {
		return ipv4Addresses;
	}
	
	public void setIpv4Addresses(String ipv4Addresses) {
		this.ipv4Addresses = ipv4Addresses;
	}
	
	public void setIpv4ForwardingWarning(ForwardingWarning ipv4ForwardingWarning) {
		this.ipv4ForwardingWarning = ipv4ForwardingWarning;
	}
	
	public String getIpv6Addresses() {
		return ipv6Addresses;
	}
	
	public void setIpv6Addresses(String ipv6Addresses) {
		this.ipv6Addresses = ipv6Addresses;
	}
	
	public String getIpv6InterfaceIds() {
		return ipv6InterfaceIds;
	}
	
	public void setIpv6InterfaceIds(String ipv6InterfaceIds) {
		this.ipv6InterfaceIds = ipv6InterfaceIds;
	}
	
	public String getMacAddress() {
		return macAddress;
	}
	
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public String getScheme() {
		return scheme;
	}
	
	public void setScheme(String scheme) {
		this.scheme = scheme;
	}
	
	public void setStatus(long status) {
		this.status = status;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getUrlPath() {
		return urlPath;
	}
	
	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}
	
	/**
	 * Constant order carries meaning: parse and toString both use the ordinal, so reordering or
	 * inserting constants changes which number maps to which state.
	 */
	public enum ForwardingWarning {
		UNKNOWN, NOT_NECESSARY_OR_SUCCEEDED, FAILED;
		/**
		 * Maps the decimal text to the constant at that position: 1 gives
		 * NOT_NECESSARY_OR_SUCCEEDED, while 3 or -1 throws an IndexOutOfBoundsException and null
		 * or non-numeric text throws a NumberFormatException.
		 */
		public static ForwardingWarning parse(String val) throws NumberFormatException, IndexOutOfBoundsException {
			return ForwardingWarning.values()[Integer.parseInt(val)];
		}

		/**
		 * Returns the ordinal as text, so parse(w.toString()) gives back w; for example, FAILED
		 * becomes 2.
		 */
		public String toString() {
			return Integer.toString(ordinal());
		}
	}

	/**
	 * To be used in log calls.
	 */
	@Override
	public String toString() {
		// Same layout as the other model classes: one property per line with the platform
		// separator, headed by the full class name plus Object {.
		String nl = System.getProperty("line.separator");
		String classname = this.getClass().getName() + "Object {" + nl;

		String str = classname;
		str += " Index: " + index + nl;
		str += " DynDNSLabel: " + dynDnsLabel + nl;
		str += " Enabled: " + enabled + nl;
		str += " HostName: " + hostName + nl;
		str += " IPv4Addresses: " + ipv4Addresses + nl;
		// Prints the warning through the enum's toString, so it shows as a digit, such as 0 for
		// UNKNOWN, rather than as a name.
		str += " IPv4ForwardingWarning: " + ipv4ForwardingWarning + nl;
		str += " IPv6Addresses: " + ipv6Addresses + nl;
		str += " IPv6InterfaceIDs: " + ipv6InterfaceIds + nl;
		str += " MACAddress: " + macAddress + nl;
		str += " Name: " + name + nl;
		str += " Port: " + port + nl;
		str += " Scheme: " + scheme + nl;
		str += " Status: " + status + nl;
		str += " Type: " + type + nl;
		str += " URL Path: " + urlPath + nl;

		str += "}";

		return str;
	}
	
}
