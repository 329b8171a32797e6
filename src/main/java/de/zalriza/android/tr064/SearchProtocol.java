package de.zalriza.android.tr064;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * A set of TR-064 capabilities: what a search asks for, or what a router's service list offers.
 */
public class SearchProtocol {

	public enum Capability {
		HTTPS, SSO, WLAN_CONF, WAN_PPP_CONNECTION, MY_FRITZ_SERVICES
	}

	public static final SearchProtocol NONE = new SearchProtocol();

	public static final SearchProtocol DEFAULT = new SearchProtocol(Capability.values());

	private final EnumSet<Capability> capabilities = EnumSet.noneOf(Capability.class);

	public SearchProtocol(Capability... capabilities) {
		this.capabilities.addAll(Arrays.asList(capabilities));
	}

	public void addCapability(Capability capability) {
		capabilities.add(capability);
	}

	public boolean supports(Capability capability) {
		return capabilities.contains(capability);
	}

	/**
	 * True when every capability of required is in this set.
	 */
	public boolean supports(SearchProtocol required) {
		return capabilities.containsAll(required.capabilities);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SearchProtocol && capabilities.equals(((SearchProtocol) other).capabilities);
	}

	@Override
	public int hashCode() {
		return capabilities.hashCode();
	}

	@Override
	public String toString() {
		return capabilities.toString();
	}
}
