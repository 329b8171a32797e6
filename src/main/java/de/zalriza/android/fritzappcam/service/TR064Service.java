/*
 * Runs each incoming intent on the IntentService worker thread to discover and connect to a router
 * box over TR-064, using the shared static finder and the user name and password read from
 * encrypted preferences. Depending on the intent action, it clears a box's stored certificate, or
 * registers or removes this device's port-forwarded service entry in the box's dynamic DNS service
 * list. Every outcome is reported back as a package-scoped broadcast carrying the caller's app
 * cookie. handleIntent fills per-request fields (action, udn, port, scheme, configId,
 * usePppConnection, dynUrl) that the helper methods read afterwards, so the helpers are only
 * meaningful once handleIntent has set them. The session id from connect is passed to
 * releaseConfig on every branch that gets a non-zero id.
 */
package de.zalriza.android.fritzappcam.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.android.fritzappcam.service.com.BoxInfo;
import de.zalriza.android.fritzappcam.service.com.BoxInfoList;
import de.zalriza.android.fritzappcam.service.com.ConnectionSettings;
import de.zalriza.android.fritzappcam.service.com.ConnectionStatus;
import de.zalriza.android.fritzappcam.service.com.FBoxInfoSerialization;
import de.zalriza.android.fritzappcam.service.com.FritzBoxFinder;
import de.zalriza.android.cipher.CipherSharedPreferences;
import de.zalriza.android.tr064.SearchProtocol;
import de.zalriza.android.tr064.Tr064Session;
import de.zalriza.android.tr064.f.c.DeleteServiceByIndexAction;
import de.zalriza.android.tr064.f.c.GetInfoAction;
import de.zalriza.android.tr064.f.c.GetNumberOfServicesAction;
import de.zalriza.android.tr064.f.c.GetServiceByIndexAction;
import de.zalriza.android.tr064.f.c.SetServiceByIndexAction;
import de.zalriza.android.tr064.f.e.GetExternalIpAddressAction;
import de.zalriza.android.tr064.f.e.GetGenericPortMappingEntryAction;
import de.zalriza.android.tr064.f.e.GetPortMappingNumberOfEntriesAction;
import de.zalriza.android.tr064.f.f.GetExternalIpAddressPppAction;
import de.zalriza.android.tr064.f.f.GetGenericPortMappingEntryPppAction;
import de.zalriza.android.tr064.f.f.GetPortMappingNumberOfEntriesPppAction;
import de.zalriza.android.tr064.errors.CertificateChainException;
import de.zalriza.android.tr064.errors.ServiceFaultException;
import de.zalriza.android.tr064.errors.SoapFaultException;
import de.zalriza.android.tr064.errors.Tr064Exception;
import de.zalriza.android.tr064.model.DynDnsSettings;
import de.zalriza.android.tr064.model.HostEntry;
import de.zalriza.android.tr064.model.PortMapping;
import de.zalriza.android.tr064.security.CertificateFingerprint;
import de.zalriza.android.tr064.security.FingerprintProvider;
import de.zalriza.fundamentals.logger.Logger;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * IntentService delivers intents one at a time to a single worker, so the instance fields below
 * carry over from one intent to the next for as long as the service instance lives.
 */
public class TR064Service extends IntentService {
  private final static String LOGTAG = "TR064Service";

  /**
   * Describes the service entry this device registers on the box. onCreate builds it once,
   * handleIntent sets scheme and port per request, and the register and delete helpers set its
   * index and enabled flag; matchesService compares box entries against it.
   */
  private HostEntry serviceConfig;

  /**
   * Static, so every service instance and the inner fingerprint provider share one finder;
   * onHandleIntent initializes it before each request and resets it afterwards.
   */
  private static FritzBoxFinder boxManager = new FritzBoxFinder();

  /**
   * Actions broadcast back to the app's receivers; each one shares this prefix.
   */
  public static final String TR064_RECEIVER_PREFIX = "de.zalriza.android.tr064receiver.action";
  public static final String ACTION_FBOX_FOUND = TR064_RECEIVER_PREFIX + ".FBOX_FOUND";
  public static final String ACTION_FBOX_FAILURE_BOX_NOT_FOUND = TR064_RECEIVER_PREFIX + ".FBOX_FAILURE_BOX_NOT_FOUND";
  public static final String ACTION_FBOX_FAILURE_CONNECTION = TR064_RECEIVER_PREFIX + ".FBOX_FAILURE_CONNECTION";
  public static final String ACTION_FBOX_PASSWORD = TR064_RECEIVER_PREFIX + ".FBOX_PASSWORD";
  public static final String ACTION_FBOX_CHOOSE = TR064_RECEIVER_PREFIX + ".FBOX_CHOOSE";
  public static final String ACTION_FBOX_FAILURE_CERTIFICATE = TR064_RECEIVER_PREFIX + ".FBOX_FAILURE_CERTIFICATE";
  public static final String ACTION_FBOX_CERTIFICATE_RESET = TR064_RECEIVER_PREFIX + ".FBOX_CERTIFICATE_RESET";

  /**
   * Extra keys placed on the outgoing broadcasts.
   */
  public static final String PARAM_FBOX_DISPLAYNAME = "PARAM_FBOX_DISPLAYNAME";
  public static final String PARAM_FBOX_HOSTNAME = "PARAM_FBOX_HOSTNAME";
  public static final String PARAM_FBOX_OSVERSION = "PARAM_FBOX_OSVERSION";
  public static final String PARAM_FBOX_WAN_IP = "PARAM_FBOX_WAN_IP";
  public static final String PARAM_FBOX_BOXES = "PARAM_FBOX_BOXES";
  public static final String PARAM_FBOX_UDN = "PARAM_FBOX_UDN";
  public static final String PARAM_FBOX_FINGERPRINT = "PARAM_FBOX_FINGERPRINT";
  public static final String PARAM_FBOX_CURRENT_ACTION = "PARAM_FBOX_CURRENT_ACTION";
  public static final String PARAM_FAILURE_REASON = "PARAM_FAILURE_REASON";
  public static final String PARAM_FBOX_ANONYM_LOGIN="PARAM_FBOX_ANONYM_LOGIN";

  public static final String PARAM_APP_COOKIE = "PARAM_APP_COOKIE";
  public static final String PARAM_MYFRITZ_DYN_URL = "PARAM_MYFRITZ_DYN_URL";
  public static final String PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY = "PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY";
  public static final String PARAM_MYFRITZ_SERVICE_NAME = "PARAM_MYFRITZ_SERVICE_NAME";
  public static final String PARAM_MYFRITZ_SERVICE_EXISTS = "PARAM_MYFRITZ_SERVICE_EXISTS";
  public static final String PARAM_MYFRITZ_SERVICE_IS_ENABLED = "PARAM_MYFRITZ_SERVICE_IS_ENABLED";
  public static final String ACTION_MYFRITZ_OPENED = TR064_RECEIVER_PREFIX + ".MYFRITZ_OPENED";
  public static final String ACTION_MYFRITZ_CLOSED = TR064_RECEIVER_PREFIX + ".MYFRITZ_CLOSED";
  public static final String ACTION_MYFRITZ_FAILURE_OPEN = TR064_RECEIVER_PREFIX + ".MYFRITZ_FAILURE_OPEN";
  public static final String ACTION_MYFRITZ_FAILURE_NOT_REGISTERED = TR064_RECEIVER_PREFIX + ".MYFRITZ_FAILURE_NOT_REGISTERED";
  public static final String ACTION_MYFRITZ_FAILURE_NOT_ENABLED = TR064_RECEIVER_PREFIX + ".MYFRITZ_FAILURE_NOT_ENABLED";
  public static final String ACTION_MYFRITZ_DO_REGISTER = TR064_RECEIVER_PREFIX + ".MYFRITZ_DO_REGISTER";

  /**
   * An incoming action string written out in full, separate from the prefix constant below;
   * handleIntent compares the intent action against it.
   */
  public static final String ACTION_RESET_FBOX_CERTIFICATE = "de.zalriza.android.tr064service.action.ACTION_RESET_FBOX_CERT";

  /**
   * Incoming actions this service handles; any other action still connects but only reports
   * box-level results.
   */
  private final static String TR064_SERVICE_PREFIX = "de.zalriza.android.tr064service.action";
  public static final String ACTION_OPEN_MYFRITZ = TR064_SERVICE_PREFIX + ".OPEN_MYFRITZ";
  public static final String ACTION_CLOSE_MYFRITZ = TR064_SERVICE_PREFIX + ".CLOSE_MYFRITZ";

  /**
   * Extra keys handleIntent reads from the request and restartWithUdn writes when re-queuing, so
   * the two methods must use the same keys.
   */
  private static final String FBOX_UDN = "FBOX_UDN";
  private static final String FBOX_UDN_RESET = "FBOX_UDN_RESET";
  private static final String WS_QUERY_PORT = "WS_PORT";
  private static final String WS_QUERY_SECURE = "WS_SECURE";
  private static final String RETRY_COUNT = "RETRY_COUNT";

  /**
   * Fingerprint source for the TR-064 connection; checking is always on, and the stored value
   * comes from the certificate saved for the currently selected box.
   */
  class CertificateFingerprintProvider implements FingerprintProvider {

    private CertificateFingerprint fingerprint;

    @Override
    public boolean isCheckEnabled() {
      return true;
    }

    @Override
    public CertificateFingerprint getFingerprint() {
      return fingerprint;
    }

    @Override
    public void setFingerprint(CertificateFingerprint fingerprint) {
      this.fingerprint = fingerprint;
    }

    @Override
    public CertificateFingerprint getStoredFingerprint() {
      // Stays null when there is no selected box, no stored certificate, or a keystore or encoding
      // error; those exceptions are swallowed, so a caller cannot tell an error apart from
      // "nothing stored".
      CertificateFingerprint fingerprint = null;
      BoxInfo box = boxManager.getSelectedBox();
      try {
        if (box != null && boxManager.getBoxes().hasCertificate(box)) {
          Certificate certificate = boxManager.getBoxes().getCertificates().getCertificate(box.getUdn());
          if (certificate != null && certificate.getPublicKey() != null) {
            // The SHA1 fingerprint is taken over the stored certificate's public key.
            fingerprint = new CertificateFingerprint(certificate.getPublicKey(), CertificateFingerprint.Algorithm.SHA1);
          }
        }
      } catch (KeyStoreException kse) {
        // ignore
      } catch (CertificateEncodingException cee) {
        // ignore
      }

      return fingerprint;
    }
  }

  public TR064Service() {
    // The string names the IntentService worker thread.
    super("FRITZ!Box-TR064Service");
  }

  /**
   * Outcome details for the service registration, sent with every broadcastAction call.
   */
  private boolean myFritzServiceExists;
  private String portOccupant;
  private boolean myFritzServiceEnabled;
  private String serviceName = "FRITZ!App Cam";

  /**
   * Echoed in every broadcast so the receiver can match a reply to the request that produced it.
   */
  private String appCookie = "";
  private String action = "";
  private String udn = "";
  private int retryCount;
  /**
   * Defaults used until an intent with extras overrides them; scheme stays empty if no intent has
   * carried extras yet.
   */
  private boolean secure = true;
  private String scheme = "";
  private int port = 0;

  /**
   * Builds the service entry once per service instance, taking the IPv4 address from Wi-Fi.
   * handleIntent may later replace that address with the one the box actually sees.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    serviceConfig = new HostEntry();
    serviceConfig.setName("FRITZ!App Cam");
    serviceConfig.setUrlPath("/");
    serviceConfig.setType("servicetype_app_camera");
    String wifiIpAddress = Utilities.getWifiIpAddress(getApplicationContext());
    if ("0.0.0.0".equalsIgnoreCase(wifiIpAddress)) {
      wifiIpAddress = Utilities.getLocalIpAddress(getApplicationContext());
    }
    serviceConfig.setIpv4Addresses(wifiIpAddress);
    serviceConfig.setIpv6Addresses("");
    serviceConfig.setIpv6InterfaceIds("");
    serviceConfig.setMacAddress("");
    serviceConfig.setHostName("");

    // A non-empty MAC address switches matchesService to matching by MAC address and port.
    localMacAddress = Utilities.getWifiMacAddress(getApplicationContext());
  }

  /**
   * Throwable is caught so a failing request is logged instead of ending the process. If
   * handleIntent throws, the catch runs in place of boxManager.reset(), and the finder keeps the
   * state handleIntent left it in.
   */
  @Override
  public void onHandleIntent(Intent intent) {
    try {
      boxManager.initialize(this);

      handleIntent(intent);

      boxManager.reset();
    } catch (Throwable t) {
      Logger.warning(LOGTAG, "TR064 service encountered an error: " + t.getMessage());
      Log.e("", "", t);
    }
  }

  /**
   * Reads the request, connects, and then picks exactly one outcome: box choice, certificate
   * reset, certificate failure, password prompt, service open or close, or a connection failure.
   * Each outcome sends at least one broadcast.
   */
  private void handleIntent(Intent intent) {
    action = intent.getAction();
    boolean reset = false;
    // Fields are overwritten only when extras exist; an intent without extras reuses the udn,
    // port, scheme and retry count left by the previous intent.
    if (intent.getExtras() != null) {
      udn = intent.getExtras().getString(FBOX_UDN);
      if (udn == null) udn = "";

      reset = intent.getExtras().getBoolean(FBOX_UDN_RESET, false);

      appCookie = intent.getExtras().getString(PARAM_APP_COOKIE);
      if (appCookie == null)
        appCookie = "";

      // The port defaults to 8080. It is both the service port written into serviceConfig and the
      // external port searched for among the box's port mappings.
      port = intent.getExtras().getInt(WS_QUERY_PORT, 8080);

      secure = intent.getExtras().getBoolean(WS_QUERY_SECURE, true);
      // The scheme is later compared case-insensitively with the scheme of an existing
      // registration, and a mismatch forces that registration to be re-created.
      scheme = secure ? "https://" : "http://";

      // The retry count limits how many times selectBoxes re-queues a new search; restartWithUdn
      // increments it.
      retryCount = intent.getExtras().getInt(RETRY_COUNT, 0);
    }

    // A reset clears the known boxes and unbinds and re-initializes the finder, so discovery
    // starts from nothing.
    if (reset) {
      boxManager.getBoxes().clear();
      boxManager.unbind(this);
      boxManager.initialize(this);
    }

    // The plain preferences file is wrapped by the cipher wrapper, and both keys and values go
    // through Settings encoding, so reads must use the same encode and decode pair as the code
    // that stored them.
    SharedPreferences prefs = getApplicationContext().getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE);
    prefs = new CipherSharedPreferences(getApplicationContext(), prefs, "FRITZAppCamPrefs");
    String user = Settings.decode(prefs.getString(Settings.encode("FBOX_UNAME"), Settings.encode("")));
    String password = Settings.decode(prefs.getString(Settings.encode("FBOX_PW"), Settings.encode("")));

    serviceConfig.setScheme(scheme);
    serviceConfig.setPort(port);

    // Cleared per request so a dynamic DNS name from an earlier intent is not broadcast with this
    // one.
    dynUrl = "";

    // A new provider per request; it reads the finder's selected box only when the connection asks
    // for the stored fingerprint.
    CertificateFingerprintProvider certificateFingerprint = new CertificateFingerprintProvider();

    ConnectionSettings connectionSettings = new ConnectionSettings(TR064Service.boxManager, certificateFingerprint);
    connectionSettings.setConfigName(user);
    connectionSettings.setPassword(password);

    // A requested UDN pins the connection to that box instead of letting the finder choose one.
    if (udn.length() > 0) {
      boxManager.setHostOverride(udn);
    }

    ConnectionStatus status = boxManager.connect(this, true, connectionSettings);

    // No candidate box was found, so discovery results go to selectBoxes; no session id is read or
    // released on this path.
    if (status == ConnectionStatus.FRITZBOX_MISSING) {
      Logger.info(LOGTAG, "no box candidate found");
      selectBoxes(boxManager.getBoxes(), "");
    } else {
      // A config id of 0 means no TR-064 session exists; releaseConfig refuses 0, so this branch
      // does not release anything.
      configId = boxManager.getConfigId();
      if (configId == 0) {
        broadcastBoxNotFound();
        Logger.error(LOGTAG, "could not setup tr064");
      } else {
        Logger.info(LOGTAG, "Connection result: " + status);
        // Cleared per request; only the WAN IP lookup for an open request sets it, and it selects
        // the PPP variants of the port mapping queries.
        usePppConnection = false;

        // Certificate reset needs both a UDN and a non-empty box list. The matching box's stored
        // certificate is set to null, which makes getStoredFingerprint return null on later
        // connections. Every sub-branch releases the session.
        if (ACTION_RESET_FBOX_CERTIFICATE.equals(action)) {
          BoxInfoList foundBoxes = boxManager.getBoxes();
          if (udn.length() == 0) {
            // we need a UDN to identify the box...
            Logger.info(LOGTAG, "missing udn, ignore the request");
            releaseConfig(configId);
          } else if (foundBoxes.isEmpty()) {
            // the list of boxes is empty, we cannot reset any certificate...
            Logger.info(LOGTAG, "no boxes found, ignore the request");
            releaseConfig(configId);
          } else {
            BoxInfo foundBox = foundBoxes.findBox(udn, true);
            if (foundBox != null) {
              Logger.info(LOGTAG, "box udn: " + udn);
              foundBoxes.setCertificate(foundBox, null);
              broadcastCertificateReset(udn);
              releaseConfig(configId);
            } else {
              Logger.info(LOGTAG, "could not find udn: " + udn);
              releaseConfig(configId);
            }
          }
        } else if (status == ConnectionStatus.CERTIFICATE_ERROR) {
          // The certificate presented by the box did not match. The UDN and the SHA1 hex of the
          // leaf certificate chain[0] are broadcast so the app can show them. When no box is
          // selected or no chain is attached, this falls back to a generic connection failure.
          BoxInfo selectedBox = boxManager.getSelectedBox();

          X509Certificate[] chain = CertificateChainException.getChain(status.getCause());

          // This local variable shadows the field udn, so the request's UDN field is left
          // unchanged here.
          String udn = "";

          // This marker string is sent when the leaf certificate cannot be encoded into a
          // fingerprint.
          String fingerprint = "INVALID_FINGERPRINT";

          if (selectedBox != null && chain != null) {
            udn = selectedBox.getUdn();
            try {
              CertificateFingerprint certFingerprint = new CertificateFingerprint(chain[0], CertificateFingerprint.Algorithm.SHA1);
              fingerprint = certFingerprint.toHexString();
            } catch (CertificateEncodingException cee) {
              Logger.error(LOGTAG, "could not create certificate finger print!");
            }
            // The current action goes with the failure so a receiver can repeat the same request
            // after the user has dealt with the certificate.
            broadcastCertificateFailure(udn, fingerprint, action);
          } else {
            broadcastConnectionFailure(status.toString(), "");
          }

          releaseConfig(configId);
        } else if (status == ConnectionStatus.FRITZBOX_PASSWORD) {
          BoxInfo selectedBox = boxManager.getSelectedBox();
          if (selectedBox == null) {
            broadcastBoxNotFound();
          } else {
            broadcastPasswordRequired(boxManager.isSsoAvailable(), selectedBox.getDisplayName());
          }

          releaseConfig(configId);
        } else {
          // Remaining statuses, including OK: collect the WAN IP and dynamic DNS state, then
          // decide what to do.
          String wanIp = "";
          // The WAN IP is only fetched for open requests. The PPP query is tried first, and a
          // non-empty answer marks the connection as PPP for the later port mapping lookup;
          // otherwise the IP connection query is tried.
          if (ACTION_OPEN_MYFRITZ.equals(action)) {
            // get wan ip, if any
            try {
              GetExternalIpAddressPppAction extIpCommandNew = new GetExternalIpAddressPppAction(configId);
              wanIp = extIpCommandNew.getExternalIpAddress();
              if (wanIp.length() > 0) {
                usePppConnection = true;
              }
            } catch (Exception e) {
              Log.e("", "", e);
            }
            if (wanIp.length() == 0) {
              try {
                GetExternalIpAddressAction extIpCommand = new GetExternalIpAddressAction(configId);
                wanIp = extIpCommand.getExternalIpAddress();
              } catch (ServiceFaultException sfe) {
                Log.e("", "", sfe);
              } catch (IOException ioe) {
                Log.e("", "", ioe);
              } catch (Exception e) {
                Log.e("", "", e);
              }
            }
          }

          // If GetInfo fails, both flags stay false, so an open request then reports
          // not-registered. dynUrl receives the DNS name only when registration and dynamic DNS
          // are both on.
          boolean registered = false;
          boolean dynDnsEnabled = false;
          try {
            GetInfoAction getInfoAction = new GetInfoAction(configId);
            DynDnsSettings info = getInfoAction.getInfo();
            registered = info.isRegistered();
            dynDnsEnabled = info.isEnabled();
            if (dynDnsEnabled && registered) {
              dynUrl = info.getDynDnsName();
            }
          } catch (Exception e) {
            Log.e("", "", e);
          }

          // Normalized so broadcasts never carry a null WAN IP.
          if (wanIp == null) {
            wanIp = "";
          }

          if (status == ConnectionStatus.OK) {
            // With no UDN requested and more than one discovered box running a server, the user
            // must choose. The session is released before the early return because the release at
            // the end of this branch is skipped.
            if (udn.length() == 0) {
              // check if there is more than one box
              BoxInfoList foundBoxes = boxManager.getBoxes();
              int count = 0;
              for (BoxInfo b : foundBoxes) {
                if (b.hasServer()) {
                  count++;
                }
              }
              if (count > 1) {
                selectBoxes(foundBoxes, "");
                releaseConfig(configId);
                return;
              }
            }

            // Boxes without this capability are reported as a version failure instead of being
            // given registration requests.
            if (status.getCaps().supports(SearchProtocol.Capability.MY_FRITZ_SERVICES)) {
              BoxInfo selectedBox = boxManager.getSelectedBox();
              if (selectedBox == null) {
                broadcastBoxNotFound();
                releaseConfig(configId);
                return;
              }

              if (ACTION_OPEN_MYFRITZ.equals(action)) {
                // The local address used to reach the box replaces the Wi-Fi address in the entry,
                // so the registration and the port-occupant comparison use the interface the box
                // actually sees.
                String localIp = getVisibleIp(selectedBox);

                // The box-found broadcast is sent before the registration outcome, so receivers
                // get both for one open request.
                broadcastBoxFound(selectedBox.getDisplayName(), null, localIp, wanIp);
                if (localIp.length() > 0) {
                  serviceConfig.setIpv4Addresses(localIp);
                }

                // Checks run in order: registered, then enabled, then whether the port is free.
                // Only the last step touches the registry.
                if (!registered) {
                  broadcastAction(ACTION_MYFRITZ_FAILURE_NOT_REGISTERED);
                } else if (!dynDnsEnabled) {
                  broadcastAction(ACTION_MYFRITZ_FAILURE_NOT_ENABLED);
                } else {
                  String portOccupier = findPortMappingClient(port);
                  if (portOccupier != null && !serviceConfig.getIpv4Addresses().equals(portOccupier)) {
                    portOccupant = portOccupier;
                    Logger.info(LOGTAG, "port is occupied by service: " + portOccupier);
                    broadcastAction(ACTION_MYFRITZ_FAILURE_OPEN);
                    // This return skips the release at the end of the branch, so the session is
                    // released here.
                    releaseConfig(configId);
                    return;
                  } else {
                    openMyFritz();
                  }
                }
              } else if (ACTION_CLOSE_MYFRITZ.equals(action)) {
                closeMyFritz();
              }
            } else {
              broadcastConnectionFailure(ConnectionStatus.FRITZBOX_VERSION.toString(), wanIp);
            }
          } else if (status == ConnectionStatus.FRITZBOX_PASSWORD) {
            BoxInfo selectedBox = boxManager.getSelectedBox();
            if (selectedBox == null) {
              broadcastBoxNotFound();
            } else {
              broadcastPasswordRequired(boxManager.isSsoAvailable(), selectedBox.getDisplayName());
            }
          } else {
            broadcastConnectionFailure(status.toString(), wanIp);
          }

          // The id is zeroed after release so later calls in this instance do not reuse a closed
          // session.
          releaseConfig(configId);
          configId = 0;
        }
      }
    }
  }

  /**
   * TR-064 session handle from connect, passed to every action object; 0 means no open session.
   */
  private int configId = 0;

  /**
   * Closes the TR-064 session for the given id; an id of 0 is only logged.
   */
  private static void releaseConfig(int config) {
    if (config == 0) {
      Logger.error(LOGTAG, "cannot release config id, invalid config id detected!");
    } else {
      Tr064Session.close(config);
    }
  }

  /**
   * Returns the internal client of the first port mapping whose external port equals the given
   * port. It returns null when there are no mappings, when the count query fails (count stays 0),
   * or when nothing matches. Entries that fail to load are skipped. For example, with 3 entries
   * where index 1 maps external 8080, the address from entry 1 is returned and entry 2 is never
   * read.
   */
  private String findPortMappingClient(int port) {
    int count = 0;
    // Chooses the PPP or IP connection variant from the flag set during the WAN IP lookup; the
    // same choice is repeated per entry below.
    if (usePppConnection) {
      GetPortMappingNumberOfEntriesPppAction getPortMappingNumberOfEntriesAction = new GetPortMappingNumberOfEntriesPppAction(configId);
      try {
        count = getPortMappingNumberOfEntriesAction.getPortMappingNumberOfEntries();
      } catch (Exception e) {
        Log.e("", "", e);
      }
    } else {
      GetPortMappingNumberOfEntriesAction getPortMappingNumberOfEntriesAction = new GetPortMappingNumberOfEntriesAction(configId);
      try {
        count = getPortMappingNumberOfEntriesAction.getPortMappingNumberOfEntries();
      } catch (Exception e) {
        Log.e("", "", e);
      }
    }

    if (count == 0) {
      return null;
    }

    for (int i = 0; i < count; i++) {
      if (usePppConnection) {
        GetGenericPortMappingEntryPppAction getGenericPortMappingEntryAction = new GetGenericPortMappingEntryPppAction(configId, i);
        try {
          PortMapping portMapping = getGenericPortMappingEntryAction.getGenericPortMappingEntry();
          if (portMapping.getExternalPort() == port) {
            return portMapping.getInternalClient();
          }
        } catch (Exception e) {
          Log.e("", "", e);
        }
      } else {
        GetGenericPortMappingEntryAction getGenericPortMappingEntryAction = new GetGenericPortMappingEntryAction(configId, i);
        try {
          PortMapping portMapping = getGenericPortMappingEntryAction.getGenericPortMappingEntry();
          if (portMapping.getExternalPort() == port) {
            return portMapping.getInternalClient();
          }
        } catch (Exception e) {
          Log.e("", "", e);
        }
      }
    }
    return null;
  }

  /**
   * Opens a TCP connection to the box's host on port 80 and reads the socket's local address,
   * which is the address the operating system routes through to reach the box. It returns an empty
   * string on any failure, and the finally block closes the socket.
   */
  private static String getVisibleIp(BoxInfo selectedBox) {
    String localIp = "";

    Socket socket = null;
    try {
      socket = new Socket(selectedBox.getLocation().getHost(), 80);
      localIp = socket.getLocalAddress().getHostAddress();
      InetAddress addr = Inet4Address.getByName(localIp);
      if (addr == null) {
        localIp = "";
      }
    } catch (Exception e) {
      Logger.warning(LOGTAG, "cannot get visible ip: " + e.getMessage());
    } finally {
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException io) {
          // ignore
        }
      }
    }
    return localIp;
  }

  /**
   * Re-queues the same action with a chosen UDN and a retry count one higher, keeping the port and
   * secure flag. The reset flag is not copied, so a restart never clears the box list again.
   */
  private void restartWithUdn(String boxUdn) {
    Intent restartIntent = new Intent(this, TR064Service.class);
    restartIntent.setAction(action);
    restartIntent.putExtra(PARAM_APP_COOKIE, appCookie);
    restartIntent.putExtra(FBOX_UDN, boxUdn);
    restartIntent.putExtra(RETRY_COUNT, retryCount + 1);
    restartIntent.putExtra(WS_QUERY_PORT, port);
    restartIntent.putExtra(WS_QUERY_SECURE, secure);
    startService(restartIntent);
  }

  /**
   * Sends a registry outcome with the current dynamic DNS URL, the service name and flags, and the
   * port occupant. setPackage limits delivery to this app's receivers.
   */
  private void broadcastAction(String action) {
    Intent ncintent = new Intent();
    ncintent.setAction(action);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_MYFRITZ_DYN_URL, dynUrl);
    ncintent.putExtra(TR064Service.PARAM_MYFRITZ_SERVICE_EXISTS, myFritzServiceExists);
    ncintent.putExtra(TR064Service.PARAM_MYFRITZ_SERVICE_NAME, serviceName);
    ncintent.putExtra(TR064Service.PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY, portOccupant);
    ncintent.putExtra(TR064Service.PARAM_MYFRITZ_SERVICE_IS_ENABLED, myFritzServiceEnabled);

    sendBroadcast(ncintent);
  }

  /**
   * Asks the app for credentials, naming the box by its display name.
   */
  private void broadcastPasswordRequired(boolean anonymLogin, String displayname) {
    Intent intent = new Intent();
    intent.setAction(TR064Service.ACTION_FBOX_PASSWORD);
    intent.setPackage(getPackageName());
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    intent.putExtra(TR064Service.PARAM_FBOX_DISPLAYNAME, displayname);
    intent.putExtra(TR064Service.PARAM_FBOX_ANONYM_LOGIN, anonymLogin);
    sendBroadcast(intent);
  }

  /**
   * Both callers pass null for the OS version; the local IP travels under the host name key.
   */
  private void broadcastBoxFound(String name, String osversion, String ip, String wanip) {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_FOUND);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_FBOX_HOSTNAME, ip);
    ncintent.putExtra(TR064Service.PARAM_FBOX_DISPLAYNAME, name);
    ncintent.putExtra(TR064Service.PARAM_FBOX_OSVERSION, osversion);
    ncintent.putExtra(TR064Service.PARAM_FBOX_WAN_IP, wanip);

    sendBroadcast(ncintent);
  }

  /**
   * The reason is a ConnectionStatus name, so receivers compare it against those names.
   */
  private void broadcastConnectionFailure(String reason, String wanip) {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_FAILURE_CONNECTION);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_FAILURE_REASON, reason);
    ncintent.putExtra(TR064Service.PARAM_FBOX_WAN_IP, wanip);

    sendBroadcast(ncintent);
  }

  private void broadcastBoxNotFound() {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_FAILURE_BOX_NOT_FOUND);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    sendBroadcast(ncintent);
  }

  /**
   * Offers the user a list of configured boxes with their display names, UDNs and hosts.
   */
  private void broadcastBoxChoice(ArrayList<FBoxInfoSerialization> foundBoxes) {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_CHOOSE);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_FBOX_BOXES, foundBoxes);
    sendBroadcast(ncintent);
  }

  /**
   * Carries the rejected box's UDN, the fingerprint to show, and the action to repeat after the
   * certificate is handled.
   */
  private void broadcastCertificateFailure(String udn, String fingerprint, String currentAction) {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_FAILURE_CERTIFICATE);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_FBOX_UDN, udn);
    ncintent.putExtra(TR064Service.PARAM_FBOX_FINGERPRINT, fingerprint);
    ncintent.putExtra(TR064Service.PARAM_FBOX_CURRENT_ACTION, currentAction);
    sendBroadcast(ncintent);
  }

  /**
   * Confirms that the stored certificate for this UDN was cleared.
   */
  private void broadcastCertificateReset(String udn) {
    Intent ncintent = new Intent();
    ncintent.setAction(TR064Service.ACTION_FBOX_CERTIFICATE_RESET);
    ncintent.setPackage(getPackageName());
    ncintent.addCategory(Intent.CATEGORY_DEFAULT);
    ncintent.putExtra(TR064Service.PARAM_APP_COOKIE, appCookie);
    ncintent.putExtra(TR064Service.PARAM_FBOX_UDN, udn);
    sendBroadcast(ncintent);
  }

  /**
   * Empty list: report not found. One box: report it if a local route to it exists. Several boxes:
   * keep those with a server; exactly one is re-queued by UDN, several are offered as a choice,
   * and none triggers a new search. The single-box case does not check for a server.
   */
  private void selectBoxes(BoxInfoList boxes, String wanip) {
    if (boxes.isEmpty()) {
      broadcastBoxNotFound();
    } else if (boxes.size() == 1) {
      BoxInfo foundBox = boxes.get(0);
      String localip = getVisibleIp(foundBox);
      if (localip.length() == 0) {
        broadcastBoxNotFound();
      } else {
        broadcastBoxFound(foundBox.getDisplayName(), null, localip, wanip);
      }
    } else {
      BoxInfoList configuredBoxes = new BoxInfoList();
      for (BoxInfo box : boxes) {
        if (box.hasServer()) {
          configuredBoxes.add(box);
        }
      }
      if (configuredBoxes.size() == 1) {
        restartWithUdn(configuredBoxes.get(0).getUdn());
      } else {
        ArrayList<FBoxInfoSerialization> foundBoxes = new ArrayList<FBoxInfoSerialization>();
        for (BoxInfo configuredBox : configuredBoxes) {
          foundBoxes.add(new FBoxInfoSerialization(configuredBox.getDisplayName(), configuredBox.getUdn(), configuredBox.getLocation().getHost()));
        }
        if (foundBoxes.isEmpty()) {
          // retryCount starts at 0 and each restart adds one, so at most five new searches are
          // queued before not-found is reported.
          if (retryCount < 5) {
            // no box with a server found, restart the search
            restartWithUdn("");
          } else {
            Logger.info(LOGTAG, "max count of retries reached, giving up finding any FRITZ!Box");
            broadcastBoxNotFound();
          }
        } else {
          broadcastBoxChoice(foundBoxes);
        }
      }
    }
  }

  /**
   * Holds the dynamic DNS domain from GetInfo until openMyFritz replaces it with the full service
   * URL, or leaves it empty on failure.
   */
  private String dynUrl = "";

  private void openMyFritz() {
    String local = "" + dynUrl;
    dynUrl = "";
    boolean myfritzopen = false;
    try {
      myfritzopen = registerMyFritzService();
      if (!myfritzopen) {
        broadcastAction(ACTION_MYFRITZ_FAILURE_OPEN);
        return;
      }

      List<HostEntry> services = getServices();
      for (HostEntry e : services) {
        if (matchesService(e)) {
          dynUrl = e.getScheme() + e.getDynDnsLabel() + "." + local + ":" + e.getPort();
          break;
        }
      }
    } catch (Tr064Exception e) {
      // A Tr064Exception keeps the registration result, so OPENED can still be sent with an empty
      // URL; a service fault below forces the failure broadcast instead.
      Logger.warning(LOGTAG, "problem occured while opening MyFRITZ! registry (e): " + e.getMessage());
    } catch (ServiceFaultException be) {
      Logger.warning(LOGTAG, "problem occured while opening MyFRITZ! registry (be): " + be.getMessage());
      myfritzopen = false;
    } catch (IOException ioe) {
      Logger.warning(LOGTAG, "problem occured while opening MyFRITZ! registry (ioe): " + ioe.getMessage());
    }

    if (myfritzopen) {
      broadcastAction(ACTION_MYFRITZ_OPENED);
    } else {
      broadcastAction(ACTION_MYFRITZ_FAILURE_OPEN);
    }
  }

  /**
   * Deletion errors and a false result from the delete are only logged; CLOSED is broadcast in
   * every case.
   */
  private void closeMyFritz() {
    try {
      deleteMyFritzService();
    } catch (ServiceFaultException e) {
      Logger.warning(LOGTAG, "problem occurred while closing MyFRITZ! registry: " + e.getMessage());
    } catch (IOException e) {
      Logger.warning(LOGTAG, "problem occurred while closing MyFRITZ! registry: " + e.getMessage());
    }
    broadcastAction(ACTION_MYFRITZ_CLOSED);
  }

  /**
   * Reads the service count, then each entry by index from 0 to count minus 1. An IOException from
   * any call propagates, so the caller never receives a partial list.
   */
  private List<HostEntry> getServices() throws IOException {
    List<HostEntry> res = new ArrayList<HostEntry>();
    GetNumberOfServicesAction getNumberOfServicesAction = new GetNumberOfServicesAction(configId);
    long numberOfServices = getNumberOfServicesAction.getNumberOfServices();
    for (int i = 0; i < numberOfServices; i++) {
      GetServiceByIndexAction getServiceByIndexAction = new GetServiceByIndexAction(configId, i);
      HostEntry hostEntry = getServiceByIndexAction.getServiceByIndex();
      res.add(hostEntry);
    }
    return res;
  }

  /**
   * Scans the existing entries in order and returns on the first matching entry or the first other
   * entry using the same port. If no entry triggers a return, this device's entry is appended at
   * the end. The caller has already checked for a selected box, which this method needs to be
   * non-null.
   */
  private boolean registerMyFritzService() throws IOException {
    // Cleared so an occupant from an earlier request is not reported again.
    portOccupant = null;
    if (boxManager.getSelectedBox().getBoxInfo().getProtocol().supports(SearchProtocol.Capability.MY_FRITZ_SERVICES)) {
      List<HostEntry> currentServices = getServices();
      for (HostEntry service : currentServices) {
        if (matchesService(service)) {
          myFritzServiceEnabled = service.isEnabled();

          // A registration with a different scheme is deleted and written again; if the delete
          // fails, the method returns false without writing.
          if (!service.getScheme().equalsIgnoreCase(scheme)) {
            // scheme differs: delete the registration and create it again
            Logger.info(LOGTAG, "MyFritz! registry exists, but the scheme does not match re-creating the registration with scheme: " + scheme);
            DeleteServiceByIndexAction deleteServiceByIndexAction = new DeleteServiceByIndexAction(configId, service.getIndex());
            boolean deleted = deleteServiceByIndexAction.delete();
            if (!deleted) {
              Logger.info(LOGTAG, "** could not delete the MyFritz! registry");
              return false;
            } else {
              // After the delete the list is one shorter, so size minus 1 is the new end: with 4
              // entries, deleting ours leaves 3, and the new entry goes at index 3.
              serviceConfig.setIndex(currentServices.size() - 1);
              serviceConfig.setEnabled(true);
              SetServiceByIndexAction setServiceIndexCommand = new SetServiceByIndexAction(configId, serviceConfig);
              try {
                boolean added = setServiceIndexCommand.setServiceByIndex();
                if (added) {
                  Logger.info(LOGTAG, "  successfully re-created the service with proper scheme: " + scheme);
                  return true;
                }
              } catch (Exception e) {
                Logger.exception(LOGTAG, "  could not adapt the existing service scheme, reason: ", e);
              }
              return false;
            }
          } else {
            // The matching entry is reused as it is; its index is kept for later operations and
            // the flags reported to the app are updated.
            serviceConfig.setIndex(service.getIndex());
            myFritzServiceExists = true;
            serviceName = serviceConfig.getName();
            return true;
          }
        } else {
          // port already used by another service
          if (service.getPort() == port) {
            // Another service already holds this port; "???" stands in when it has no name.
            portOccupant = service.getName() != null ? service.getName() : "???";
            return false;
          }
        }
      }
      // No matching entry was found, so the new entry takes the next free index, which equals the
      // current count.
      serviceConfig.setIndex(currentServices.size());
      serviceConfig.setEnabled(true);
      SetServiceByIndexAction setServiceIndexCommand = new SetServiceByIndexAction(configId, serviceConfig);
      try {
        return setServiceIndexCommand.setServiceByIndex();
      } catch (SoapFaultException be) {
        String soapErrorCode = be.getSoapErrorCode();
        Logger.info(LOGTAG, "soap error occured during MyFRITZ registry: " + soapErrorCode);
        // A code that does not parse as a number stays 0 and is ignored; only 718 sets the
        // occupant to a single space, so receivers see a non-null occupant without a name.
        if (soapErrorCode != null) {
          long res = 0;
          try {
            res = Long.parseLong(soapErrorCode);
          } catch (Exception e) {
            // ignore
          }
          if (res == 718) {
            portOccupant = " ";
          }
        }
        return false;
      } catch (Exception e) {
        Logger.info(LOGTAG, "could not add myfritz service, reason: " + e.getMessage());
        return false;
      }
    } else {
      Logger.info(LOGTAG, "addService: no MyFRITZ support");
    }
    return false;
  }

  /**
   * Deletes the first entry that matches this device. It returns false when the box lacks the
   * capability, when no entry matches, or when the delete itself reports failure.
   */
  private boolean deleteMyFritzService() throws IOException {
    BoxInfo selectedBox = boxManager.getSelectedBox();
    if (selectedBox.getBoxInfo().getProtocol().supports(SearchProtocol.Capability.MY_FRITZ_SERVICES)) {
      List<HostEntry> currentServices = getServices();
      boolean found = false;
      for (HostEntry service : currentServices) {
        if (matchesService(service)) {
          serviceConfig.setIndex(service.getIndex());
          found = true;
          break;
        }
      }
      if (found) {
        // Also marks the local entry as disabled, so later use of serviceConfig in this instance
        // sees it disabled.
        serviceConfig.setEnabled(false);
        DeleteServiceByIndexAction deleteServiceByIndexAction = new DeleteServiceByIndexAction(configId, serviceConfig.getIndex());
        return deleteServiceByIndexAction.delete();
      } else {
        Logger.info(LOGTAG, "deleteService: Cannot find the service to be deleted.");
      }
    } else {
      Logger.info(LOGTAG, "deleteService: Box has no support for this action.");
    }
    return false;
  }

  /**
   * Filled in onCreate; a non-empty value selects MAC-based matching.
   */
  private String localMacAddress = "";

  /**
   * With a known MAC address, an entry matches on a case-insensitive MAC comparison plus an equal
   * port. Without one, name, port and IPv4 string must all be equal, and any null name or address
   * means no match. For example, an entry with the same MAC and port 8081 does not match a
   * serviceConfig on port 8080.
   */
  private boolean matchesService(HostEntry service) {
    if (localMacAddress.length() > 0) {
      return localMacAddress.equalsIgnoreCase(service.getMacAddress()) && serviceConfig.getPort() == service.getPort();
    } else if (serviceConfig.getName() != null && service.getName() != null) {
      if (serviceConfig.getIpv4Addresses() != null && service.getIpv4Addresses() != null) {
        return serviceConfig.getName().equals(service.getName()) && serviceConfig.getPort() == service.getPort() && serviceConfig.getIpv4Addresses().equals(service.getIpv4Addresses());
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Set only during the open request's WAN IP lookup; it selects the PPP port mapping actions in
   * findPortMappingClient.
   */
  private boolean usePppConnection;
}
