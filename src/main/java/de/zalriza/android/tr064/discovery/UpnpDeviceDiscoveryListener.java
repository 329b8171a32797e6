/*
 * Receives discovery events; UpnpDeviceDiscovery calls these methods on its search thread.
 */
package de.zalriza.android.tr064.discovery;

public interface UpnpDeviceDiscoveryListener {

	void onDeviceFound(UpnpDevice device);

	void onDeviceLost(UpnpDevice device);

	void onSearchDone();
}
