/*
 * Runs SSDP searches on a background thread, one at a time per shared instance. Each answer is
 * parsed into an UpnpDevice or a Tr064Device and passed to the listeners if its type was asked
 * for. The searching flag and the current socket are guarded by the instance lock, which lets stop
 * close the socket from another thread.
 */
package de.zalriza.android.tr064.discovery;

import android.content.Context;

import de.zalriza.android.tr064.Tr064Log;
import de.zalriza.android.tr064.Tr064Log.LogTag;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SSDP search: sends an M-SEARCH for each device type asked to the multicast group and to each
 * host of the list on UDP 1900, reports each answering device once per search and ends every
 * search with onSearchDone after the timeout.
 */
public class UpnpDeviceDiscovery {

	private static final LogTag logTag = LogTag.BoxFinder;

	private static final int SSDP_PORT = 1900;

	private static final String TR064_DEVICE = "urn:dslforum-org:device:InternetGatewayDevice:1";

	private static UpnpDeviceDiscovery instance = null;

	/**
	 * The list is copy-on-write, so listeners can be added or removed while the search thread
	 * iterates over them.
	 */
	private final List<UpnpDeviceDiscoveryListener> listeners = new CopyOnWriteArrayList<UpnpDeviceDiscoveryListener>();

	private boolean searching = false;

	/**
	 * The running search's socket; stop() closes it.
	 */
	private DatagramSocket socket = null;

	public static synchronized UpnpDeviceDiscovery getInstance(Context context) {
		if (instance == null) {
			instance = new UpnpDeviceDiscovery();
		}
		return instance;
	}

	/**
	 * A listener that is already registered is not added again, so each listener is called once
	 * per event.
	 */
	public void addListener(UpnpDeviceDiscoveryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(UpnpDeviceDiscoveryListener listener) {
		listeners.remove(listener);
	}

	public synchronized boolean isSearching() {
		return searching;
	}

	/**
	 * Starts a search in the background; false while another one runs.
	 */
	public synchronized boolean search(final List<String> types, final List<String> hosts, final int timeout) {
		// The flag is set under the lock before the thread starts, so a second call made right
		// away already sees it and returns false.
		if (searching) {
			return false;
		}
		searching = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				runSearch(types, hosts, timeout);
			}
		}, "SSDP search").start();
		return true;
	}

	/**
	 * Ends a running search early; its end is still reported.
	 */
	public synchronized boolean stop() {
		// Without a running search this does nothing. Closing the socket makes the blocked receive
		// throw, which ends runSearch through its IOException path, and its finally still reports
		// onSearchDone.
		if (socket != null) {
			socket.close();
		}
		return true;
	}

	private void runSearch(List<String> types, List<String> hosts, int timeout) {
		Set<UpnpDevice> found = new HashSet<UpnpDevice>();
		// try-with-resources closes the socket on every exit. The found set is local, so a device
		// is reported at most once per search but can be reported again in the next one.
		try (DatagramSocket searchSocket = new DatagramSocket()) {
			synchronized (this) {
				socket = searchSocket;
			}
			List<String> targets = new ArrayList<String>();
			// The group can be replaced through the tr064.ssdpGroup system property, but the HOST
			// header below always names the standard group.
			targets.add(System.getProperty("tr064.ssdpGroup", "239.255.255.250"));
			if (hosts != null) {
				targets.addAll(hosts);
			}
			for (String type : types) {
				byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
						+ type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
				for (String target : targets) {
					try {
						// A send failure for one target is only logged, so the other targets and
						// types are still tried.
						searchSocket.send(new DatagramPacket(request, request.length, InetAddress.getByName(target), SSDP_PORT));
					} catch (IOException e) {
						Tr064Log.warn(logTag, "SSDP: cannot search at " + target, e);
					}
				}
			}

			// An answer longer than 4096 bytes is cut to that size.
			byte[] buffer = new byte[4096];
			// The timeout counts from the end of sending, and each receive waits only for the time
			// that is left. For example, with 3000 ms and an answer after 1200 ms, the next wait
			// is about 1800 ms. A timeout of zero or less skips receiving entirely.
			long end = System.currentTimeMillis() + timeout;
			for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
				searchSocket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				try {
					searchSocket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				UpnpDevice device = parseAnswer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII));
				// Devices whose ST is not one of the requested types are dropped. found.add keeps
				// out repeats, using the type-and-location equality of UpnpDevice.
				if (device != null && types.contains(device.getUrn()) && found.add(device)) {
					Tr064Log.log(logTag, "SSDP: found " + device);
					for (UpnpDeviceDiscoveryListener listener : listeners) {
						listener.onDeviceFound(device);
					}
				}
			}
		} catch (IOException e) {
			Tr064Log.log(logTag, "SSDP: search ended: " + e.getMessage());
		} finally {
			synchronized (this) {
				socket = null;
				searching = false;
			}
			// Listeners are told after the flags are cleared, so a listener can start a new search
			// from onSearchDone.
			for (UpnpDeviceDiscoveryListener listener : listeners) {
				listener.onSearchDone();
			}
		}
	}

	/**
	 * The device of an SSDP answer, from LOCATION, ST, USN and SERVER; null without LOCATION or
	 * ST. The UDN is the USN up to "::".
	 */
	private static UpnpDevice parseAnswer(String answer) {
		Map<String, String> headers = new HashMap<String, String>();
		// Header names are uppercased with Locale.US, so case does not matter and the result does
		// not depend on the default locale. The status line has no colon and is skipped.
		for (String line : answer.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toUpperCase(Locale.US), line.substring(colon + 1).trim());
			}
		}
		String location = headers.get("LOCATION");
		String urn = headers.get("ST");
		String usn = headers.get("USN");
		// Only an answer that starts with HTTP/1.1 200 counts; any other datagram arriving on the
		// socket is dropped here.
		if (location == null || urn == null || !answer.startsWith("HTTP/1.1 200")) {
			return null;
		}
		// For example, a USN of uuid:abc::urn:x gives the UDN uuid:abc. A USN without :: is taken
		// whole, and a missing USN gives an empty UDN.
		String udn = usn == null ? "" : usn.split("::")[0];
		try {
			URL url = new URL(location);
			// Only the gateway device type gets the Tr064Device subtype.
			return TR064_DEVICE.equals(urn) ? new Tr064Device(url, urn, udn, headers.get("SERVER"))
					: new UpnpDevice(url, urn, udn, headers.get("SERVER"));
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
