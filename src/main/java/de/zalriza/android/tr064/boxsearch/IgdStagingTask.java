package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.IgdDeviceinfo;
import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.discovery.IgdDevice;
import de.zalriza.android.tr064.util.StringUtil;

public class IgdStagingTask extends StagingTask {

	private static final LogTag logCategory = LogTag.BoxFinder;

	private IgdDevice device;
	
	/**
	 * Creates an IGD staging task with settings.
	 * @param settings the staging settings.
	 * @param device the device to be staged.
	 * @param listener the listener method, called by IgdStagingTasks notifyResult()
	 */
	public IgdStagingTask(SearchSettings settings, IgdDevice device, StagingListener listener) {
		super(settings, listener);
		// This check can only come after super(), which must be the first statement. Because of
		// it, run() can use device without a null test.
		if (device == null) throw new IllegalArgumentException("Argument device must not be null");
		this.device = device;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Any exception, including a malformed location URI, is logged and reported as false. The
		// listener therefore hears exactly once per run.
		try {
			// get igddeviceinfo
			IgdDeviceinfo igddeviceinfo = IgdDeviceinfo.createInstance(device.getLocation().toURI(), settings.getTimeout());
			device.setIgdDeviceinfo(igddeviceinfo);
			// potentially repair udn
			if (StringUtil.isEmpty(device.getUdn())) device.updateUdn(igddeviceinfo.getUdn());
			notifyResult(true);
		}
		catch (Exception e) {
			Tr064Log.warn(logCategory, "staging IGD device: no IgdDeviceinfo"
					+ " with " + device.getLocation(), e);
			notifyResult(false);
		}
	}

}
