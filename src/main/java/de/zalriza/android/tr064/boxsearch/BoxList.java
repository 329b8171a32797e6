package de.zalriza.android.tr064.boxsearch;

import de.zalriza.android.tr064.discovery.UpnpDevice;
import de.zalriza.android.tr064.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * We use this class to improve code readability. Don't instantiate LinkedList
 * with BoxInfoHolder objects, use this instead!
 */
public class BoxList extends LinkedList<BoxInfoHolder> {

	public BoxList() {
		super();
	}
	
	/**
	 * Clear the list of boxes.
	 */
	@Override
	public synchronized void clear() {
		// Only some methods are synchronized; add, remove and contains are not, so BoxSearch
		// guards them with its own lock.
		super.clear();
	}

	/**
	 * Get the first item where BoxInfoHolder.getHost() matches or null if there
	 * is no such item. Note that the argument must not be empty (as understood
	 * by StringUtil.isEmpty()) - this situation will return null.
	 *
	 * @param host
	 *            hostname or IP as returned by URL.getHost().
	 * @return BoxInfoHolder instance for a host name.
	 */
	public synchronized BoxInfoHolder findByHost(String host) {
		
		// An empty host returns null, so boxes without a location are never found.
		if (!StringUtil.isEmpty(host)) {
			Iterator<BoxInfoHolder> i = this.iterator();
			BoxInfoHolder b;
			while (i.hasNext()) {
				b = i.next();
				// Linear scan; the first match wins.
				if (host.equals(b.getHost())) {
					return b;
				}
			}
		}

		return null;
	}

	/**
	 * Add a UpnpDevice and create a new BoxInfoHolder, ie. we do not test if
	 * device is already known.
	 *
	 * @param device
	 *            UpnpDevice instance, must not be null.
	 * @return BoxInfoHolder instance created or in case of error null.
	 */
	public synchronized BoxInfoHolder addDevice(UpnpDevice device) {
		
		BoxInfoHolder result = null;
		
		if (device != null) {
			// Always a new holder, even for a known host; callers check findByHost() first.
			result = new BoxInfoHolder();
			result.addDevice(device);
			this.add(result);
		}

		return result;
	}
}
