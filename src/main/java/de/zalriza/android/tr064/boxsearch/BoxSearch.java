package de.zalriza.android.tr064.boxsearch;

import android.content.Context;

import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;
import de.zalriza.android.tr064.boxsearch.BoxSearchListener.BoxEvent;
import de.zalriza.android.tr064.boxsearch.StagingTask.StagingListener;
import de.zalriza.android.tr064.cache.ContextSetup;
import de.zalriza.android.tr064.discovery.Tr064Device;
import de.zalriza.android.tr064.discovery.UpnpDevice;
import de.zalriza.android.tr064.discovery.UpnpDeviceDiscovery;
import de.zalriza.android.tr064.discovery.UpnpDeviceDiscoveryListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Search interface for identifying boxes and accessing device information.
 */
public class BoxSearch implements UpnpDeviceDiscoveryListener {

	/**
	 * Shared by every BoxSearch log line; all staging tasks use the same tag.
	 */
	private static final LogTag logTag = LogTag.BoxFinder;

	private static BoxSearch instance = new BoxSearch();

	private final LinkedList<BoxSearchListener> listeners = new LinkedList<BoxSearchListener>();
	private Context context = null;
	private SearchSettings settings = null;

	/**
	 * Boxes that are done discovering and staging.
	 */
	private final BoxList boxes = new BoxList();

	/**
	 * Devices in staging.
	 */
	private final ArrayList<UpnpDevice> pendingDevices = new ArrayList<UpnpDevice>();

	/**
	 * Boxes in staging.
	 */
	private final BoxList stagingBoxes = new BoxList();

	/**
	 * Ready to publish, some devices are still staging.
	 */
	private final BoxList readyBoxes = new BoxList();

	/**
	 * Boxes who failed staging.
	 */
	private final BoxList failedBoxes = new BoxList();

	/**
	 * Created lazily by getExecutor() and dropped by stop(); the next staging after a stop gets a
	 * fresh pool.
	 */
	private ExecutorService executor = null;

	/**
	 * Flag to remember a "done" event. Once staging has finished the flag is
	 * cleared and the "done" event is sent.
	 */
	private boolean waitingForStaging = false;

	public boolean isInitialized() {
		return context != null;
	}

	public void setSettings(SearchSettings settings) {

		// Settings are read by staging tasks already queued, so they may not change while devices
		// or boxes are staging or discovery runs.
		if (isSearching()) {
			throw new IllegalStateException(
					"Don't set parameters on running searches!");
		}

		// A null argument falls back to the defaults, so after this call settings is never null;
		// search() and staging need init() to have run first.
		if (settings == null)
			settings = DefaultSearchSettings.create();
		this.settings = settings;
	}

	/**
	 * Add a BoxSearchListener (if it is not already in the list). You need to
	 * pay attention to lifecycle of objects since BoxSearch will hold hard
	 * references to listeners.
	 *
	 * @param listener
	 *            BoxSearchListener instance. Must not be null.
	 */
	public void addListener(BoxSearchListener listener) {
		if (listener == null) {
			throw new NullPointerException("Argument listener must not be null");
		}

		synchronized (this.listeners) {
			if (!this.listeners.contains(listener))
				this.listeners.add(listener);
		}
	}

	/**
	 * Remove the given BoxSearchListener from the list. If not in the list the
	 * listener is just ignored.
	 *
	 * @param listener
	 *            BoxSearchListener instance. Must not be null.
	 */
	public void removeListener(BoxSearchListener listener) {
		if (listener == null) {
			throw new NullPointerException("Argument listener must not be null");
		}

		synchronized (this.listeners) {
			if (this.listeners.contains(listener))
				this.listeners.remove(listener);
		}
	}

	/**
	 * Checks if actively search for UPnP devices. This is not thread-safe, so
	 * if you have a {@link BoxSearchListener} registered you cannot depend on
	 * this value to be correct!
	 *
	 * @return true if actively searching.
	 */
	public boolean isSearching() {

		// This lock guards all five staging collections and waitingForStaging; every other method
		// uses the same monitor.
		synchronized (this.boxes) {
			if (!pendingDevices.isEmpty() || !stagingBoxes.isEmpty() || !readyBoxes.isEmpty()) {
				return true;
			}
		}

		return UpnpDeviceDiscovery.getInstance(this.context).isSearching();
	}

	/**
	 * Initialize BoxSearch instance. Initialization is done once.
	 */
	public void init(Context context, SearchSettings settings) {

		if (context == null) {
			throw new IllegalArgumentException(
					"Argument context must not be null.");
		}
		if (this.context != null) {
			throw new IllegalStateException("Object already initialized.");
		}

		// The application context is kept so the long-lived instance does not hold on to an
		// Activity.
		this.context = context.getApplicationContext();
		// Runs after context is set because setSettings() asks discovery whether it is searching.
		this.setSettings(settings);

		// setup context for use with Tr064Services
		ContextSetup.getInstance().setup(this.context, false);

		// and pass context to UPnP discovery
		UpnpDeviceDiscovery.getInstance(context);
	}

	/**
	 * Initiate a search for boxes.
	 *
	 * @param types
	 *            device types to search for
	 * @param hosts
	 *            additional hosts to contact; the default hosts of the
	 *            settings are added to them.
	 */
	public boolean search(List<String> types, List<String> hosts) {

		// add ourselves as listener
		UpnpDeviceDiscovery discovery = UpnpDeviceDiscovery.getInstance(context);
		// Registered on every search; stop() unregisters it.
		discovery.addListener(this);

		String[] defaultHosts = this.settings.getHosts();
		// Caller hosts come first, then defaults, in a new list so the caller's list is untouched.
		// Example: hosts [a] and defaults [b] give [a, b]; duplicates are kept.
		if (defaultHosts != null && defaultHosts.length > 0) {

			ArrayList<String> finalHosts = null;

			if (hosts != null) {
				finalHosts = new ArrayList<String>(hosts);
			} else {
				finalHosts = new ArrayList<String>();
			}

			for (String h : defaultHosts) {
				finalHosts.add(h);
			}

			return discovery.search(types, finalHosts, this.settings.getTimeout());

		} else {

			// Without defaults the caller's list is passed on as is, including null.
			return discovery.search(types, hosts, this.settings.getTimeout());
		}
	}

	/**
	 * Stop discovery and remove all current information.
	 */
	public boolean stop() {
		UpnpDeviceDiscovery discovery = UpnpDeviceDiscovery.getInstance(context);

		discovery.removeListener(this);

		// remove everything we know
		synchronized (this.boxes) {

			// After clearing, late staging results find nothing to remove, so they publish
			// nothing.
			this.boxes.clear();
			this.pendingDevices.clear();
			this.stagingBoxes.clear();
			this.readyBoxes.clear();
			this.failedBoxes.clear();
			this.waitingForStaging = false;

			if (this.executor != null) {
				// shutdown() lets running tasks finish; their results are discarded as above.
				this.executor.shutdown();
				this.executor = null;
			}

			this.pendingDevices.clear();
		}

		return discovery.stop();
	}

	private ExecutorService getExecutor() {
		if (this.executor == null) {
			// At most four staging requests run at once; the rest queue. Callers hold the boxes
			// lock, which keeps the lazy creation single.
			this.executor = Executors.newFixedThreadPool(4);
		}
		return this.executor;
	}

	/**
	 * Notify all listeners, it seems necessary to create a local copy of the
	 * listener list to prevent problems with modifying listeners during event
	 * propagation.
	 */
	private void notifyListeners(ListenerAction action) {
		// Events can arrive on executor worker threads as well as the discovery thread; listeners
		// run outside the lock.
		BoxSearchListener[] copy = null;
		synchronized (this.listeners) {
			copy = this.listeners.toArray(new BoxSearchListener[this.listeners
					.size()]);
		}

		for (BoxSearchListener l : copy) {
			action.apply(l);
		}
	}

	@Override
	public void onDeviceFound(final UpnpDevice device) {
		Tr064Log.log(logTag, "onDeviceFound()");

		// publish the basic event (i.e. we found a box device)
		if (!stageDevice(device)) {
			this.notifyListeners(new ListenerAction() {
				@Override
				public void apply(BoxSearchListener listener) {
					listener.onDeviceFound(device);
				}
			});

			// box already known?
			URL location = device.getLocation();
			if (location != null) {
				final BoxInfoHolder box;
				synchronized (boxes) {
					box = boxes.findByHost(location.getHost());
				}
				if (box != null) {
					// box already finished staging, notify listeners
					this.notifyListeners(new ListenerAction() {
						@Override
						public void apply(BoxSearchListener listener) {
							listener.onBoxEvent(BoxEvent.BOX_DEVICE_FOUND, box, device);
						}
					});
				}
			}
		}

		// stage the box (if enabled and base devices is staged)
		this.stageBox(device);
	}

	@Override
	public void onDeviceLost(final UpnpDevice device) {
		Tr064Log.log(logTag, "onDeviceLost()");

		BoxInfoHolder box = null;
		BoxInfoHolder readyBox = null;
		boolean boxRemoved = false;
		final boolean pending;

		synchronized (this.boxes) {

			URL location = device.getLocation();
			if (location != null) {
				BoxInfoHolder found = this.boxes.findByHost(location.getHost());

				if (found == null) {
					found = this.readyBoxes.findByHost(location.getHost());
					BoxList list = this.readyBoxes;

					if (found == null) {
						found = this.stagingBoxes.findByHost(location.getHost());
						list = this.stagingBoxes;
					}

					if (found != null) {
						found.removeDevice(device);
						if (found.deviceCount() == 0) {
							list.remove(found);
						} else if (list == this.readyBoxes) {
							// the lost device may be the last one the box waited for
							readyBox = found;
						}
					}
				} else {
					found.removeDevice(device);
					if (found.deviceCount() == 0) {
						boxRemoved = true;
						this.boxes.remove(found);
					}
					box = found;
				}
			}

			// devices still in staging have not been published yet
			pending = this.pendingDevices.remove(device);
		}

		if (!pending) {
			this.notifyListeners(new ListenerAction() {
				@Override
				public void apply(BoxSearchListener listener) {
					listener.onDeviceLost(device);
				}
			});
		}

		// notify on box
		if (box != null) {
			final BoxInfoHolder lostBox = box;
			final boolean removed = boxRemoved;
			this.notifyListeners(new ListenerAction() {
				@Override
				public void apply(BoxSearchListener listener) {
					if (removed) {
						listener.onBoxRemoved(lostBox);
					} else {
						listener.onBoxEvent(BoxEvent.BOX_DEVICE_LOST, lostBox, device);
					}
				}
			});
		}

		if (readyBox != null) {
			this.onBoxReady(readyBox);
		}
	}

	@Override
	public void onSearchDone() {
		this.checkSearchDone(false);
	}

	/**
	 * The done event goes out once, when discovery has finished and no device or box is staging.
	 * Example: discovery ends with two pending devices, the flag is set, and the second staging
	 * result publishes done.
	 */
	private void checkSearchDone(boolean fromStaging) {

		synchronized (this.boxes) {

			// still running?
			if (!this.pendingDevices.isEmpty()
					|| !this.stagingBoxes.isEmpty()
					|| !this.readyBoxes.isEmpty()) {

				// Only the discovery callback sets the flag.
				if (!fromStaging) {
					// waiting for running staging jobs, set a flag to publish the done event later
					this.waitingForStaging = true;
				}

				if (waitingForStaging) {
					Tr064Log.log(logTag, "onSearchDone: waiting for staging ("
							+ this.pendingDevices.size() + " devices, "
							+ this.stagingBoxes.size() + " boxes, "
							+ this.readyBoxes.size() + " ready)");
				}

				return;
			}

			// from staging the done event is only published if discovery
			// has already reported it
			if (fromStaging && !this.waitingForStaging) {
				return;
			}

			// Cleared under the lock so two staging callbacks finishing together cannot both
			// publish done.
			this.waitingForStaging = false;
		}

		Tr064Log.log(logTag, "onSearchDone: done");

		this.notifyListeners(new ListenerAction() {
			@Override
			public void apply(BoxSearchListener listener) {
				listener.onSearchDone();
			}
		});
	}

	/**
	 * Moves a box from readyBoxes to boxes only once none of its devices is pending; otherwise the
	 * last device's onDeviceStaged() or onDeviceLost() calls this again.
	 */
	private void onBoxReady(final BoxInfoHolder box) {

		synchronized (this.boxes) {

			// still running?
			if (!this.readyBoxes.contains(box)) {
				Tr064Log.log(logTag, "stagingBox:  not ready: " + box);
				return;
			}

			// check for still staging devices from this box
			for (UpnpDevice device : this.pendingDevices) {
				if (box.containsDevice(device)) {
					Tr064Log.log(logTag,
							"stagingBox:  still waiting for staging of "
									+ device);
					return;
				}
			}

			Tr064Log.log(logTag, "stagingBox:  found box " + box.getHost());

			// get box to ready list
			this.readyBoxes.remove(box);
			this.boxes.add(box);
		}

		this.notifyListeners(new ListenerAction() {
			@Override
			public void apply(BoxSearchListener listener) {
				listener.onBoxReady(box);
			}
		});

		// fire optional done event now
		this.checkSearchDone(true);
	}

	/**
	 * The device is published whether or not staging succeeded; success is only logged.
	 */
	private void onDeviceStaged(final UpnpDevice device, final boolean success) {

		BoxInfoHolder readyBox = null;
		BoxInfoHolder box = null;
		final boolean publishDevice;

		synchronized (this.boxes) {
			// False when stop() or onDeviceLost() removed the device meanwhile; nothing is
			// published then.
			publishDevice = this.pendingDevices.remove(device);

			if (publishDevice) {
				URL location = device.getLocation();
				if (location != null) {
					readyBox = this.readyBoxes.findByHost(location.getHost());
					if (readyBox == null) {
						box = this.boxes.findByHost(location.getHost());
					}
				}
			}
		}

		if (publishDevice) {
			// Box staging runs again with the staged device; for a known host addDevice() swaps in
			// the device by equality.
			this.stageBox(device);

			Tr064Log.log(logTag,
					"stagingDevice:  done staging "
							+ device.getClass().getSimpleName()
							+ ", success == " + success);

			this.notifyListeners(new ListenerAction() {
				@Override
				public void apply(BoxSearchListener listener) {
					listener.onDeviceFound(device);
				}
			});

			if (box != null) {
				// there is already a ready box (second event)
				final BoxInfoHolder knownBox = box;
				this.notifyListeners(new ListenerAction() {
					@Override
					public void apply(BoxSearchListener listener) {
						listener.onBoxEvent(BoxEvent.BOX_DEVICE_FOUND, knownBox,
								device);
					}
				});
			} else if (readyBox != null) {
				// this finished the last needed device for this box
				this.onBoxReady(readyBox);
			}
		}

		// fire optional done event now
		this.checkSearchDone(true);
	}

	private void stageBox(final UpnpDevice device) {

		final URL location = device.getLocation();

		// With staging disabled or without a location no box is tracked, so no box events are
		// sent.
		if (!this.settings.isStagingEnabled() || location == null) {
			return;
		}

		final String host = location.getHost();

		BoxInfoHolder box;

		synchronized (this.boxes) {

			// find a box if this host is already known
			box = this.boxes.findByHost(host);

			if (box == null) {
				box = this.readyBoxes.findByHost(host);
			}

			if (box == null) {
				box = this.stagingBoxes.findByHost(host);
			}

			if (box == null) {
				box = this.stagingBoxes.findByHost(host);

				if (box == null) {
					box = this.failedBoxes.findByHost(host);
				}
			}

			// A known host, including one whose box staging failed, only gets the device added; no
			// new task is started until stop() clears the lists.
			if (box != null) {
				Tr064Log.log(logTag, "stagingBox: update known host with " + device);
				// this method will replace already known devices (considering the UDN)
				box.addDevice(device);
			} else {
				// new box in staging
				final BoxInfoHolder newBox = this.stagingBoxes
						.addDevice(device);

				StagingListener listener = new StagingListener() {

					@Override
					public void onResult(boolean success) {

						boolean ready = false;
						synchronized (boxes) {

							// False if stop() or onDeviceLost() dropped the box; the result is
							// then ignored.
							if (stagingBoxes.remove(newBox)) {
								Tr064Log.log(logTag,
										"stagingBox:  done checking for box, success == "
												+ success);
								if (success) {
									readyBoxes.add(newBox);
									ready = true;
								} else {
									failedBoxes.add(newBox);
								}
							}
						}

						if (ready) {
							onBoxReady(newBox);
						} else {
							// A failed box can still be the last thing holding back the done
							// event.
							checkSearchDone(true);
						}
					}
				};

				Tr064Log.log(logTag, "stagingBox: with " + device);

				this.getExecutor().submit(
						new BoxInfoStagingTask(this.settings, device, newBox,
								listener));
			}
		}
	}

	/**
	 * Returns true if a staging task was queued and the found event is deferred. TR-064 devices are
	 * staged; the search asks for no other kind.
	 */
	private boolean stageDevice(UpnpDevice device) {

		StagingTask task = null;

		// create the staging task matching the device type
		if (Tr064Device.class.isAssignableFrom(device.getClass())) {
			task = new Tr064StagingTask(this.settings, (Tr064Device) device, null);
		} else {
			// generic device, nothing to stage
			return false;
		}

		synchronized (this.boxes) {

			Tr064Log.log(logTag, "stagingDevice: " + device);

			// Added before submitting, under the same lock, so the result callback's remove()
			// finds it unless stop() intervened.
			this.pendingDevices.add(device);

			this.getExecutor().submit(task.setListener(new StagingListener() {
				@Override
				public void onResult(boolean success) {
					// pending list is cleared and event published
					onDeviceStaged(device, success);
				}
			}));
		}

		return true;
	}

	// HELPERS

	private interface ListenerAction {
		void apply(BoxSearchListener listener);
	}
}
