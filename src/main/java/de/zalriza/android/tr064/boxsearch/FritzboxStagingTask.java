/*
 * Fetches device information from the location of one device, attaches it to that device and
 * reports success or failure to the staging listener.
 */
package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.FritzboxDeviceinfo;
import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.discovery.FritzboxDevice;
import de.zalriza.android.tr064.util.StringUtil;

public class FritzboxStagingTask extends StagingTask {

	private static final LogTag logTag = LogTag.BoxFinder;

	private FritzboxDevice device;

	public FritzboxStagingTask(SearchSettings settings, FritzboxDevice device, StagingListener listener) {

		super(settings, listener);

		if (device == null) {
			throw new IllegalArgumentException("Argument device must not be null");
		}

		this.device = device;

	}

	@Override
	public void run() {

		try {
			FritzboxDeviceinfo fritzboxDeviceinfo = FritzboxDeviceinfo.load(device.getLocation().toURI(), this.settings.getTimeout());
			device.setFritzboxDeviceinfo(fritzboxDeviceinfo);
			// The UDN from the loaded information is taken only when the device has none yet, so a
			// UDN already known from discovery is kept.
			if (StringUtil.isEmpty(this.device.getUdn())) {
				this.device.updateUdn(fritzboxDeviceinfo.getUdn());
			}
			this.notifyResult(true);
		} catch (Exception e) {
			Tr064Log.warn(logTag, "staging fritzbox device: no FritzboxDeviceinfo with " + this.device.getLocation(), e);
			this.notifyResult(false);
		}
	}
}
