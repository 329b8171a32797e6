/*
 * The UpnpDevice subtype that the SSDP answer parser creates for the gateway device type. Its
 * description starts as null and is volatile, so one thread can set it while others read it.
 */
package de.zalriza.android.tr064.discovery;

import de.zalriza.android.tr064.Tr064Boxinfo;

import java.net.URL;

/**
 * A router's TR-064 device, with its description once staged.
 */
public class Tr064Device extends UpnpDevice {

	private volatile Tr064Boxinfo tr064Boxinfo;

	public Tr064Device(URL location, String urn, String udn, String server) {
		super(location, urn, udn, server);
	}

	public Tr064Boxinfo getTr064Boxinfo() {
		return tr064Boxinfo;
	}

	public void setTr064Boxinfo(Tr064Boxinfo tr064Boxinfo) {
		this.tr064Boxinfo = tr064Boxinfo;
	}
}
