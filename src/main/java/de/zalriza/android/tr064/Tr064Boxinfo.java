/*
 * Loads a router's TR-064 device description through XmlUtil and keeps its friendly name, model
 * name, UDN and a SearchProtocol of the capabilities it found. fromUri is the only way to fill an
 * instance, and it fails when the document has no UDN. Each serviceType element is matched against
 * the table of known service types, and a capability is kept only if the caller's wanted set
 * contains it.
 */
package de.zalriza.android.tr064;

import de.zalriza.android.tr064.util.XmlUtil;

import java.io.IOException;
import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The parsed TR-064 device description of a router: names, UDN and the capabilities its service
 * list offers.
 */
public class Tr064Boxinfo {

	/**
	 * The service type that shows each capability.
	 */
	private static final Object[][] serviceCapabilities = {
		{ "urn:dslforum-org:service:DeviceInfo:1", SearchProtocol.Capability.HTTPS },
		{ "urn:dslforum-org:service:LANConfigSecurity:1", SearchProtocol.Capability.SSO },
		{ "urn:dslforum-org:service:WLANConfiguration:1", SearchProtocol.Capability.WLAN_CONF },
		{ "urn:dslforum-org:service:WANPPPConnection:1", SearchProtocol.Capability.WAN_PPP_CONNECTION },
		{ "urn:dslforum-org:service:X_AVM-DE_MyFritz:1", SearchProtocol.Capability.MY_FRITZ_SERVICES },
	};

	/**
	 * friendlyName and modelName may stay null when the description lacks them; only udn is
	 * checked.
	 */
	private String friendlyName;
	private String modelName;
	private String udn;
	private SearchProtocol protocol = new SearchProtocol();

	/**
	 * Fetches the description at uri; of the capabilities its services offer only those in
	 * wanted are kept.
	 */
	public static Tr064Boxinfo fromUri(URI uri, int timeout, SearchProtocol wanted) throws IOException {
		Document description = XmlUtil.load(uri, timeout);
		Tr064Boxinfo info = new Tr064Boxinfo();
		info.friendlyName = XmlUtil.findText(description, "friendlyName");
		info.modelName = XmlUtil.findText(description, "modelName");
		info.udn = XmlUtil.findText(description, "UDN");
		if (info.udn == null) {
			throw new IOException("no TR-064 description at " + uri);
		}
		// Service types are looked up in any namespace and at any depth, so nested service lists
		// count too. A service type that is listed twice adds its capability only once, because
		// the set ignores duplicates.
		NodeList serviceTypes = description.getElementsByTagNameNS("*", "serviceType");
		for (int i = 0; i < serviceTypes.getLength(); i++) {
			String serviceType = XmlUtil.getText(serviceTypes.item(i));
			for (Object[] entry : serviceCapabilities) {
				SearchProtocol.Capability capability = (SearchProtocol.Capability) entry[1];
				if (entry[0].equals(serviceType) && wanted.supports(capability)) {
					info.protocol.addCapability(capability);
				}
			}
		}
		return info;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getModelName() {
		return modelName;
	}

	public String getUdn() {
		return udn;
	}

	public SearchProtocol getProtocol() {
		return protocol;
	}
}
