/*
 * Finds FRITZ!Box routers by UPnP search, picks one, checks its firmware and TR-064 capabilities,
 * then opens sessions and pins its TLS certificate. connect drives the whole chain: selectBox
 * (discoverBoxes, choose a box, fetch its box info), then checkVersion, then a capability check,
 * then establishConnection (security port, config session, SSO flag, verifyCertificate). Each
 * stage runs only when the previous one gave OK. The stages share selectedUdn, the persisted boxes
 * list, securityPort, configId and the discovered flag. initialize must run first, or
 * getSelectedBox, getHost and getPort report nothing.
 */
package de.zalriza.android.fritzappcam.service.com;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import de.zalriza.android.tr064.JasonBoxinfo;
import de.zalriza.android.tr064.SearchProtocol;
import de.zalriza.android.tr064.Tr064Boxinfo;
import de.zalriza.android.tr064.Tr064Session;
import de.zalriza.android.tr064.boxsearch.BoxInfoHolder;
import de.zalriza.android.tr064.boxsearch.BoxSearch;
import de.zalriza.android.tr064.boxsearch.BoxSearchListener;
import de.zalriza.android.tr064.boxsearch.SearchSettings;
import de.zalriza.android.tr064.security.CertificateFingerprint;
import de.zalriza.android.tr064.security.SecurityPolicy;
import de.zalriza.android.tr064.discovery.UpnpDevice;
import de.zalriza.android.tr064.errors.CertificateChainException;
import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.SoapFaultException;
import de.zalriza.android.tr064.errors.SslException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.f.a.GetSecurityPortAction;
import de.zalriza.android.tr064.f.b.GetAnonymousLoginAction;
import de.zalriza.android.tr064.f.d.GetPhonebookListAction;
import de.zalriza.fundamentals.logger.Logger;

import org.apache.http.client.HttpResponseException;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class FritzBoxFinder {
	/**
	 * Initialized once by initialize; until then getSelectedBox returns null even when a UDN is
	 * selected.
	 */
	protected BoxSearch upnpDiscovery = new BoxSearch();
	/**
	 * Loaded from and saved to storage through a Context; the discovery listener replaces entries
	 * by UDN.
	 */
	protected BoxInfoList boxes = new BoxInfoList();
	/**
	 * Set by checkVersion to the loaded info when the firmware check passes, and to null
	 * otherwise.
	 */
	protected JasonBoxinfo boxInfo;

	/**
	 * An empty UDN means no box is selected, which makes selectBox force a fresh discovery.
	 */
	protected String selectedUdn = "";
	protected ConnectionStatus state = ConnectionStatus.FRITZBOX_MISSING;
	/**
	 * One-shot hint: every selectBox call clears it, whether or not a box was found.
	 */
	protected String hostOverride = "";
	/**
	 * Filled from GetSecurityPortAction during establishConnection; it is 0 before that and after
	 * resetState.
	 */
	protected int securityPort = 0;
	protected boolean ssoAvailable = true;

	/**
	 * Makes discoverBoxes search only once until rediscover is requested or resetState clears it.
	 */
	protected boolean discovered = false;

	/**
	 * Handle of the second session opened in establishConnection, used for the anonymous-login and
	 * phonebook calls.
	 */
	protected int configId = 0;
	/**
	 * Comma-separated list from the system property, for example "a,b" gives two hosts; without
	 * the property it holds one address. These hosts go to the search settings, not to
	 * collectHosts.
	 */
	protected static final String[] defaultAddresses = System.getProperty("tr064.defaultHosts", "192.168.178.1").split(",");

	/**
	 * What this client can use; it is passed both to the box search and to the box-info download.
	 */
	protected SearchProtocol availableCapabilities = new SearchProtocol();
	/**
	 * A box must support every one of these; SSO is offered in availableCapabilities but is not
	 * required.
	 */
	protected SearchProtocol requiredCapabilities;

    public FritzBoxFinder() {
        availableCapabilities.addCapability(SearchProtocol.Capability.HTTPS);
        availableCapabilities.addCapability(SearchProtocol.Capability.SSO);
        availableCapabilities.addCapability(SearchProtocol.Capability.WLAN_CONF);
        availableCapabilities.addCapability(SearchProtocol.Capability.WAN_PPP_CONNECTION);
        availableCapabilities.addCapability(SearchProtocol.Capability.MY_FRITZ_SERVICES);

        requiredCapabilities = new SearchProtocol();
        requiredCapabilities.addCapability(SearchProtocol.Capability.HTTPS);
        requiredCapabilities.addCapability(SearchProtocol.Capability.WLAN_CONF);
        requiredCapabilities.addCapability(SearchProtocol.Capability.WAN_PPP_CONNECTION);
        requiredCapabilities.addCapability(SearchProtocol.Capability.MY_FRITZ_SERVICES);
    }

    /**
     * A second call does nothing once the search is initialized, so the stored list is loaded only
     * once.
     */
    public void initialize(final Context context) {
        if (!upnpDiscovery.isInitialized()) {

            boxes.load(context);

            upnpDiscovery.init(context.getApplicationContext(), new SearchSettings() {
                @Override
                public String[] getHosts() {
                    return defaultAddresses;
                }

                @Override
                public SearchProtocol getSearchProtocol() {
                    return availableCapabilities;
                }

                @Override
                public boolean isStagingEnabled() {
                    return true;
                }

                @Override
                public int getTimeout() {
                    return 1500;
                }
            });
        }
    }

    /**
     * Unlike resetState, this also empties the box list.
     */
    public void reset() {
        resetState();
        boxes.clear();
    }

    public BoxInfoList getBoxes() {
		return boxes;
	}

    public int getConfigId() {
        return configId;
    }

    public BoxInfo getSelectedBox() {
        return selectedUdn.length() > 0 && upnpDiscovery.isInitialized() ? boxes.findBox(selectedUdn, true) : null;
    }

    /**
     * Saves only when initialize has run.
     */
    public void unbind(final Context context) {
        if (upnpDiscovery.isInitialized()) {
            boxes.save(context.getApplicationContext());
        }
    }

	public String getHost() {
		BoxInfo box = getSelectedBox();
        return box == null ? "" : box.getLocation().getHost();
    }

    public int getPort() {
        BoxInfo box = getSelectedBox();
        return box != null ? box.getLocation().getPort() : 0;
    }

    public int getSecurityPort() {
        return securityPort;
    }

    public boolean isSsoAvailable() {
        return ssoAvailable;
    }

    /**
     * Returns null when no box is selected or its box info has not been fetched.
     */
    public SearchProtocol getBoxCapabilities() {
        BoxInfo box = getSelectedBox();
        if (box != null) {
            Tr064Boxinfo info = box.getBoxInfo();
            if (info != null) {
                return info.getProtocol();
            }
        }
        return null;
    }

    /**
     * Consumed by the next selectBox, which tries this name before the selected UDN.
     */
    public void setHostOverride(String hostOverride) {
        this.hostOverride = hostOverride;
    }

    /**
     * The result object also carries a cause or capabilities set on it by the stages.
     */
    public ConnectionStatus connect(Context context, boolean rediscover, ConnectionSettings connection) {
        ConnectionStatus result;

        if (!selectBox(context, rediscover)) {
            result = ConnectionStatus.FRITZBOX_MISSING;
        } else {
            result = checkVersion();
        }

        if (result == ConnectionStatus.OK) {
            SearchProtocol caps = getBoxCapabilities();
            // The capabilities are attached to the OK constant before it is checked, even when a
            // later check replaces the result.
            result.setCaps(caps);

            // No box info gives FRITZBOX_MISSING, the NONE protocol gives FRITZBOX_NOTR064, and
            // lacking any required capability gives FRITZBOX_VERSION.
            if (caps == null) {
                result = ConnectionStatus.FRITZBOX_MISSING;
            } else if (caps.equals(SearchProtocol.NONE)) {
                result = ConnectionStatus.FRITZBOX_NOTR064;
            } else if (!caps.supports(requiredCapabilities)) {
                Log.d("FritzBoxFinder", "Requested capabilities failed. Available: " + caps);
                Log.d("FritzBoxFinder", "Mandatory capabilities are: " + requiredCapabilities.toString());
                result = ConnectionStatus.FRITZBOX_VERSION;
            } else {
                result = establishConnection(context, connection);
            }
        }

        state = result;

        // Password and OK results keep the selection and port; every other result clears them
        // through resetState.
        switch (result) {
            case FRITZBOX_PASSWORD:
            case OK:
                break;

            case CERTIFICATE_ERROR:
                // A certificate error keeps the state only when its cause carries a certificate
                // chain; otherwise control falls through to the reset.
                if (CertificateChainException.getChain(result.getCause()) != null)
                    break;

            default:
                resetState();
                break;
        }

        return result;
    }

    /**
     * Preference order: the override name, then the selected UDN if that box has a server and
     * auto-connects, then the most recently used box, then the only active box when none is
     * usable.
     */
    protected boolean selectBox(final Context context, boolean rediscover) {
        // Discovery is forced when nothing is selected; otherwise it runs again only on request or
        // after resetState.
        discoverBoxes(TextUtils.isEmpty(selectedUdn) | rediscover);
        boxes.save(context);

        // find the box to use
        BoxInfo box = null;
        // With no active boxes, box stays null and the method returns false.
        if (boxes.countActiveBoxes() > 0) {
            // did the user select one explicitly?
            if (!TextUtils.isEmpty(hostOverride)) {
                box = boxes.findBox(hostOverride, true);
            }

            // did discovery already run and has a box UDN?
            else if (!TextUtils.isEmpty(selectedUdn)) {
                box = boxes.findBox(selectedUdn, true);
                if (box != null) {
                    // keep only boxes with a server that can auto connect
                    if (!box.hasServer() || !box.isAutoConnect()) {
                        box = null;
                    }
                }
            }

            // try to connect to the most recently used box
            if (box == null) {
                box = boxes.getMostRecentBox();
            }

            // if no usable box exists but exactly one active box, use that one
            if (box == null && !boxes.hasUsableBox()) {
                final String[] boxNames = boxes.getActiveBoxNames();
                if (boxNames.length == 1) {
                    final String boxName = boxNames[0];
                    box = boxes.findBox(boxName, true);
                }
            }
        }

        // fetch box info resource, if not already downloaded
        if (box != null && box.getBoxInfo() == null) {
            try {
                Tr064Boxinfo info = Tr064Boxinfo.fromUri(box.getLocation().toURI(), 2500, availableCapabilities);
                box.setBoxInfo(info);
            } catch (Exception e) {
                e.printStackTrace();
                box = null;
            }
        }

        // remove temporary override
        hostOverride = "";

        if (box != null) {
            // select the box
            selectedUdn = box.getUdn();
            // Records the box as used in the persisted list.
            boxes.markBoxUsed(context, box);
            return true;
        }

        selectedUdn = "";
        return false;
    }

    /**
     * Starts from FRITZBOX_MISSING and becomes OK only when the box's JSON info loads and passes
     * the version check. A load or comparison failure keeps FRITZBOX_MISSING with the exception
     * set as cause. If no box matches selectedUdn, boxInfo is left as it was.
     */
    protected ConnectionStatus checkVersion() {
        ConnectionStatus result;

        JasonBoxinfo updatedBoxInfo = null;

        result = ConnectionStatus.FRITZBOX_MISSING;
        BoxInfo box = boxes.findBox(selectedUdn, true);
        if (box != null) {
            String hostname = box.getLocation().getHost();

            // An empty host skips the download, so the result stays FRITZBOX_MISSING.
            if (hostname.length() > 0) {
                try {
                    updatedBoxInfo = JasonBoxinfo.load(hostname, 4000);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setCause(e);
                }
            }

            if (updatedBoxInfo != null) {
                try {
                    // A negative result from compareVersion(4, 86) is treated as too old firmware
                    // and clears the loaded info.
                    int version = updatedBoxInfo.compareVersion(4, 86);
                    if (version < 0) {
                        Log.d("FritzBoxFinder", "FRITZ!Box firmware too old: " + updatedBoxInfo.getFirmware());
                        result = ConnectionStatus.FRITZBOX_VERSION;
                        updatedBoxInfo = null;
                    } else {
                        result = ConnectionStatus.OK;
                    }
                } catch (Exception e) {
                    Log.w("FritzBoxFinder", "Invalid FRITZ!Box firmware version", e);
                    result.setCause(e);
                    updatedBoxInfo = null;
                }
            }

            boxInfo = updatedBoxInfo;
        }

        return result;
    }

    /**
     * Returns FRITZBOX_MISSING only when an unexpected exception occurs; every other path either
     * returns OK or maps the error to a status.
     */
    protected ConnectionStatus establishConnection(final Context context, final ConnectionSettings connection) {
        ConnectionStatus result = ConnectionStatus.FRITZBOX_MISSING;

        try {
            try {
                // query the security port
                int session = Tr064Session.open(connection);
                // A session handle of 0 means the box offered no TR-064 session.
                if (session == 0) {
                    result = ConnectionStatus.FRITZBOX_NOTR064;
                    return result;
                }

                GetSecurityPortAction service = new GetSecurityPortAction(session);

                try {
                    securityPort = service.getSecurityPort();
                } finally {
                    // The first session is closed even when the port query throws.
                    Tr064Session.close(session);
                }

                // This second session stays open, and its handle is what the later calls use.
                configId = Tr064Session.open(connection);

            } catch (IllegalArgumentException e) {
                result = ConnectionStatus.FRITZBOX_NOTR064;
                return result;
            }

            SearchProtocol caps = getBoxCapabilities();

            // check if sso is available
            if (caps == null || !caps.supports(SearchProtocol.Capability.SSO)) {
                ssoAvailable = true;
            } else {
                ssoAvailable = new GetAnonymousLoginAction(configId).getAnonymousLoginEnabled();
            }

            verifyCertificate(context, connection);

            result = ConnectionStatus.OK;

        } catch (SoapFaultException e) {
            if ("606".equals(e.getSoapErrorCode())) {
                result = ConnectionStatus.FRITZBOX_PASSWORD;
            } else {
                result = ConnectionStatus.FRITZBOX_NOTR064;

                BoxInfo box = boxes.findBox(selectedUdn, false);
                if (box != null) {
                    box.setBoxInfo(null);
                }
            }

            result.setCause(e);
            e.printStackTrace();
        } catch (Tr064Exception e) {
            result = ConnectionStatus.FRITZBOX_NOTR064;
            result.setCause(e);

            BoxInfo box = boxes.findBox(selectedUdn, false);
            if (box != null) {
                box.setBoxInfo(null);
            }

            e.printStackTrace();
        } catch (SslException e) {
            // Certificate problems get their own status, which connect can keep when a chain is
            // attached.
            if (SslException.hasCertificateError(e)) {
                result = ConnectionStatus.CERTIFICATE_ERROR;
            } else {
                result = ConnectionStatus.SSL_ERROR;
            }

            result.setCause(e);
            e.printStackTrace();
        } catch (ServiceFaultException e) {
            result = ConnectionStatus.FRITZBOX_NOTR064;
            result.setCause(e);

            BoxInfo box = boxes.findBox(selectedUdn, false);
            if (box != null) {
                box.setBoxInfo(null);
            }

            // The exact class is compared, so a subclass of HttpResponseException does not count;
            // only HTTP 401 becomes a password error.
            if (e.getCause() != null && HttpResponseException.class.equals(e.getCause().getClass())) {
                HttpResponseException badResponse = (HttpResponseException) e.getCause();
                if (badResponse.getStatusCode() == 401) {
                    result  = ConnectionStatus.FRITZBOX_PASSWORD;
                    result.setCause(badResponse);
                } else {
                    e.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
        } catch (Exception e) {
            result.setCause(e);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Needs a selected box in the list. With pinning enabled, a first call that succeeds returns
     * at once. On an SSL failure with no stored certificate, the first certificate of the chain is
     * pinned and saved, and the call at the end is tried again. An already pinned box, or a
     * failure without a chain, rethrows. With pinning disabled, only the final call is made.
     */
    private void verifyCertificate(final Context context, final ConnectionSettings connection) throws Tr064Exception, ServiceFaultException, IOException {
        final BoxInfo box = boxes.findBox(selectedUdn, false);
        if (box == null) {
            throw new IllegalStateException();
        }

        // certificate pinning enabled?
        SecurityPolicy securityPolicy = connection.getSecurityPolicy();
        if (securityPolicy.isCheckEnabled()) {
            try {
                // log the pinned certificate, if available
                try {
                    // Logging errors are swallowed so they cannot stop the connection check.
                    X509Certificate cert = (X509Certificate) boxes.getCertificates().getCertificate(selectedUdn);
                    if (cert != null) {
                        CertificateFingerprint fingerprint = new CertificateFingerprint(cert, CertificateFingerprint.Algorithm.SHA1);
                        Log.d("FritzBoxFinder", "Pinned certificate of this Box: SHA-1: \"" + fingerprint.getFingerprint() + "\"");
                    }
                } catch (Exception ignored) {
                }

                // issue the first call
                new GetPhonebookListAction(configId).getPhonebookList();
                return;
            } catch (SslException e) {
                // has a certificate already been learned for this box?
                if (boxes.hasCertificate(box)) {
                    // the certificate still mismatches -> re-throw the issue
                    throw e;
                }
                // extract the certificate chain
                X509Certificate[] chain = CertificateChainException.getChain(e);
                if (chain == null || chain.length == 0) {
                    throw e;
                }
                // remember the first certificate of the chain
                // as the box's certificate for pinning
                boxes.setCertificate(box, chain[0]);
                // save the new certificate
                boxes.save(context);
            }
        }

        // This is the retry after a certificate was learned, or the only call when pinning is off.
        new GetPhonebookListAction(configId).getPhonebookList();
    }

    /**
     * Leaves the box list, configId and ssoAvailable untouched.
     */
    public void resetState() {
		selectedUdn = "";
		hostOverride = "";
        securityPort = 0;
        boxInfo = null;
        discovered = false;
    }

    /**
	 * Collects the hosts to search: the given addresses, the hosts of all known boxes
	 * and the host of the override box, if any.
	 */
	private synchronized ArrayList<String> collectHosts(String[] addresses) {
        // Addresses and known hosts are deduplicated with contains, so each appears once.
        ArrayList<String> result = new ArrayList<String>();

        // add the given addresses
        if (addresses != null) {
            for (String address : addresses) {
                if (!result.contains(address))
                    result.add(address);
            }
        }

        // add all boxes already in the list
        for (BoxInfo box : boxes) {
            URL location = box.getLocation();
            if (location != null && !result.contains(location.getHost()))
                result.add(location.getHost());
        }

        // The override host is appended without the contains check used above.
        if (!TextUtils.isEmpty(hostOverride)) {
            BoxInfo box = boxes.findBox(hostOverride, true);
            if (box != null) {
                result.add(box.getLocation().getHost());
            }
        }

        return result;
    }

    /**
	 * Runs a discovery for the default device type, unless one already ran.
	 */
	private BoxInfoList discoverBoxes(boolean rediscover) {
        // An earlier search result is reused unless a new search is forced.
        if (discovered && !rediscover) {
            return boxes;
        }

        // discover default device types (fritzbox with tr064 services)
        ArrayList<String> deviceTypes = new ArrayList<String>();
        deviceTypes.add("urn:dslforum-org:device:InternetGatewayDevice:1");

        // Set before searching, so an interrupted search still counts as done.
        discovered = true;

        // No permits at first, so acquire blocks until onSearchDone releases one.
        final Semaphore completionLock = new Semaphore(0);

        BoxSearchListener listener;

        try {
            listener = new BoxSearchListener() {
                @Override
                public void onBoxReady(BoxInfoHolder box) {
                    // the box found replaces its entry stored at an earlier start
                    BoxInfo found = new BoxInfo(box);
                    // Removes the stored entry with the same UDN before adding the fresh one, so
                    // each UDN has one entry.
                    boxes.remove(boxes.findBox(found.getUdn(), false));
                    boxes.add(found);
                    Logger.log("FritzBoxFinder" ,"box found: " + box.getFriendlyName());
                }

                @Override
                public void onBoxEvent(BoxEvent type, BoxInfoHolder box, UpnpDevice device) {
                }

                @Override
                public void onBoxRemoved(BoxInfoHolder box) {
                }

                @Override
                public void onDeviceFound(UpnpDevice device) {
                }

                @Override
                public void onDeviceLost(UpnpDevice device) {
                }

                // wakeup the caller
                @Override
                public void onSearchDone() {
                    completionLock.release();
                }
            };
            // The listener is registered before the search starts, so the completion callback
            // cannot be missed.
            upnpDiscovery.addListener(listener);

            // With null addresses, only known box hosts and the override box's host are searched.
            upnpDiscovery.search(deviceTypes, collectHosts(null));

            // wait for discovery to complete
            completionLock.acquire();

            upnpDiscovery.stop();
            upnpDiscovery.removeListener(listener);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns the shared list, which holds any boxes found even if the wait was interrupted.
        return boxes;

    }
}
