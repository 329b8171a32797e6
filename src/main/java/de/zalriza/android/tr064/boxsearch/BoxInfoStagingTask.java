/*
 * Loads the box description for the host of one UPnP device, on an executor thread, and stores it
 * in the shared BoxInfoHolder. Storing it makes that holder report itself as enabled. The listener
 * is then told whether the load succeeded.
 */
package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.JasonBoxinfo;
import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.discovery.UpnpDevice;

public class BoxInfoStagingTask extends StagingTask {

	private static final LogTag logTag = LogTag.BoxFinder;

	private BoxInfoHolder box;

	private String host;

	public BoxInfoStagingTask(SearchSettings settings, UpnpDevice device, BoxInfoHolder boxInfo, StagingListener listener) {
		super(settings, listener);

		if (device == null) {
			throw new IllegalArgumentException("Argument device must not be null");
		}
		if (boxInfo == null) {
			throw new IllegalArgumentException("Argument boxInfo must not be null");
		}

		this.box = boxInfo;

		// Only the host is kept, taken from the device location when the task is built, so a
		// device without a location throws here rather than in run().
		this.host = device.getLocation().getHost();
	}

	@Override
	public void run() {

		JasonBoxinfo boxinfo;
		try {
			boxinfo = JasonBoxinfo.load(this.host, this.settings.getTimeout());
			// A null result and any exception both report false without touching the holder, so a
			// new holder keeps a null boxinfo.
			if (boxinfo != null) {
				box.setBoxinfo(boxinfo);
				Tr064Log.log(logTag, host + ": " + boxinfo.toString());
				this.notifyResult(true);
			} else {
				Tr064Log.log(logTag, "staging box: no JasonBoxinfo with " + host);
				this.notifyResult(false);
			}

		} catch (Exception e) {
			Tr064Log.log(logTag, "staging box: no JasonBoxinfo with " + host, e);
			this.notifyResult(false);
		}
	}
}
