package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.discovery.UpnpDevice;

/**
 * Events of a BoxSearch: devices as discovery reports them, boxes once staged, and the end of the
 * search.
 */
public interface BoxSearchListener {

	enum BoxEvent {
		BOX_DEVICE_FOUND, BOX_DEVICE_LOST
	}

	/**
	 * A box has been staged and is ready to use.
	 */
	void onBoxReady(BoxInfoHolder box);

	/**
	 * The last device of a ready box was lost.
	 */
	void onBoxRemoved(BoxInfoHolder box);

	/**
	 * A device of an already ready box was found or lost.
	 */
	void onBoxEvent(BoxEvent event, BoxInfoHolder box, UpnpDevice device);

	void onDeviceFound(UpnpDevice device);

	void onDeviceLost(UpnpDevice device);

	void onSearchDone();
}
