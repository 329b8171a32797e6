package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.Tr064Boxinfo;
import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.discovery.Tr064Device;
import de.zalriza.android.tr064.util.StringUtil;

public class Tr064StagingTask extends StagingTask {

	private static final LogTag logCategory = LogTag.BoxFinder;

	private Tr064Device device;

	/**
	 * Creates a TR-064 staging task with settings.
	 * @param settings the staging settings
	 * @param device the device to be staged
	 * @param listener the listener method, called by Tr064StagingTasks notifyResult()
	 */
	public Tr064StagingTask(SearchSettings settings, Tr064Device device, StagingListener listener) {
		super(settings, listener); // sets settings and registers listener
		// This check can only come after super(). It guarantees that run() and the warning in its
		// catch block never see a null device.
		if (device == null) throw new IllegalArgumentException("Argument device must not be null");
		this.device = device;
	}

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public void run() {
		// Any exception, including a bad URI or a failed request, is logged and turned into
		// onResult(false). The timeout and search protocol come from the shared settings.
		try {
			// get tr064boxinfo
			Tr064Boxinfo boxinfo = Tr064Boxinfo.fromUri(
			    device.getLocation().toURI()
			  , settings.getTimeout()
			  , settings.getSearchProtocol());
			device.setTr064Boxinfo(boxinfo);
			// potentially repair udn
			if (StringUtil.isEmpty(device.getUdn())) device.updateUdn(boxinfo.getUdn());
			notifyResult(true);
		}
		catch (Exception e) {
			Tr064Log.warn(logCategory, "staging TR-064 device: no Tr064Boxinfo"
					+ " with " + device.getLocation(), e);
			notifyResult(false);
		}
	}
}
