package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.JasonBoxinfo;
import de.zalriza.android.tr064.Tr064Boxinfo;
import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.discovery.Tr064Device;
import de.zalriza.android.tr064.discovery.UpnpDevice;
import de.zalriza.android.tr064.util.StringUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * All devices found on one host. Methods lock on the holder itself.
 */
public class BoxInfoHolder implements Cloneable {

	private static final LogTag logTag = LogTag.BoxFinder;

	/**
	 * UPnP devices on this box. Note that this should be considered
	 * thread-safe.
	 */
	protected ArrayList<UpnpDevice> devices = new ArrayList<UpnpDevice>();

	/**
	 * Description and information for this box. This may by null.
	 */
	protected JasonBoxinfo boxinfo = null;

	// CONSTRUCTOR
	/**
	 * Create a new instance.
	 */
	public BoxInfoHolder() {
	}

	// OBJECT

	@Override
	public synchronized Object clone() {

		BoxInfoHolder result = new BoxInfoHolder();
		// New list, same device objects; only boxinfo is cloned.
		result.devices.addAll(this.devices);
		if (this.boxinfo != null) {
			result.boxinfo = (JasonBoxinfo) this.boxinfo.clone();
		}
		return result;
	}

	// METHODS

	public synchronized int deviceCount() {
		return this.devices.size();
	}

	public synchronized List<UpnpDevice> getDevices() {
		return new ArrayList<UpnpDevice>(this.devices);
	}

	public synchronized void addDevice(UpnpDevice device) {

		if (device == null) {
			throw new IllegalArgumentException("Argument device must not be null." );
		}

		Iterator<UpnpDevice> it = this.devices.iterator();
		UpnpDevice d;

		// see if it's already known
		while ( it.hasNext() ) {
			d = it.next();
			// Identity is checked first, so re-adding the same instance keeps its position.
			if ( d == device) {
				// same object
				return;
			} else {
				// An equal device is replaced and the new one moves to the end; a UDN known only
				// on the old one is carried over.
				if (device.equals(d)) {
					// equal device found, replace the old one with the new one

					if (!device.hasUdn() && d.hasUdn()) {
						// take over the known UDN
						device.updateUdn(d.getUdn());
					}

					it.remove();
					break;
				}
			}
		}

		this.devices.add(device);
	}

	public synchronized boolean removeDevice(UpnpDevice device) {
		return this.devices.remove(device);
	}

	public boolean hasIgd() {
		UpnpDevice[] gateways = getDevicesByUrn("urn:dslforum-org:device:InternetGatewayDevice:1");
		return gateways != null;
	}

	public synchronized Tr064Boxinfo getTr064Boxinfo() {

		Tr064Boxinfo info = null;
		UpnpDevice[] gateways = getDevicesByUrn("urn:dslforum-org:device:InternetGatewayDevice:1");

		if (gateways != null) {

			if (gateways.length > 1) {
				Tr064Log.warn(logTag,
						"getTr064Boxinfo: this box (" + this.getHost() + ") has more than one TR-064 device");
			}

			// Only the first TR-064 gateway is used.
			info = ((Tr064Device)gateways[0]).getTr064Boxinfo();
		}

		return info;
	}

	/**
	 * A box is enabled once its box information is loaded, as staging does.
	 */
	public boolean isEnabled() {
		return this.boxinfo != null;
	}

	public void setBoxinfo(JasonBoxinfo boxinfo) {
		this.boxinfo = boxinfo;
	}

	/**
	 * Find all devices with that have the same URN.
	 * @param urn URN defined in the root device
	 * @return returns devices or null in case there are none
	 */
	public synchronized UpnpDevice[] getDevicesByUrn(String urn) {
		ArrayList<UpnpDevice> list = new ArrayList<UpnpDevice>();
		for (UpnpDevice d : this.devices) {
			if (urn.equals(d.getUrn())) {
				list.add(d);
			}
		}
		return list.isEmpty() ? null : list.toArray(new UpnpDevice[list.size()]);
	}

	public synchronized boolean containsDevice(UpnpDevice device) {
		for (UpnpDevice d : this.devices) {
			if (d.equals(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Order: TR-064 friendly name, then model name, then the parsed server header, then the UDN,
	 * else "".
	 */
	public String getFriendlyName() {

		String server = null;
		String udn = null;
		String box = "";

		Tr064Boxinfo boxinfo = this.getTr064Boxinfo();
		if (boxinfo != null) {
			box = boxinfo.getFriendlyName();
			if (StringUtil.isEmpty(box)) {
				box = boxinfo.getModelName();
			}
			if (!StringUtil.isEmpty(box)) {
				return box;
			}
		}

		// Lock held only while scanning; getTr064Boxinfo() above takes it by itself.
		synchronized (this) {

			// fall back to the server string of the first device that has one, and the first UDN
			for (UpnpDevice d : devices) {
				if (StringUtil.isEmpty(udn)) {
					udn = d.getUdn();
				}
				server = d.getServer();
				if (server != null) {
					break;
				}
			}
		}

		if (!StringUtil.isEmpty(server)) {

			try {

				// the model name follows " AVM " after the UPnP token, up to the last blank
				final String pattern1 = "upnp/";
				final String pattern2 = " AVM ";
				// Example: "Linux UPnP/1.0 AVM Model X 1.0" gives "Model X".
				int start = server.toLowerCase(Locale.US).indexOf(pattern1);
				if (start >= 0) {
					start = server.indexOf(pattern2, start);
					if (start > 0) {
						start += pattern2.length();
						int after = server.lastIndexOf(' ');
						if (after > start) {
							box = server.substring(start, after).trim();
						} else {
							// Without a blank after the marker the whole tail is used.
							box = server.substring(start).trim();
						}
					}
				} else if ( server.startsWith("AVM ") ) {
					// Example: "AVM Model X" gives "Model X".
					box = server.substring("AVM".length()).trim();
				}
			} catch (Exception ex) {
				Tr064Log.log(logTag, "no friendly name from server info", ex);
				box = "";
			}
		}

		if (StringUtil.isEmpty(box) && !StringUtil.isEmpty(udn)) {
			box = udn;
		}

		return box;
	}

	/**
	 * Host of the first device with a location, "" if none; findByHost() never matches "".
	 */
	public synchronized String getHost() {
		for (UpnpDevice d : devices) {
			URL location = d.getLocation();
			if (location != null) {
				return location.getHost();
			}
		}
		return "";
	}
}
