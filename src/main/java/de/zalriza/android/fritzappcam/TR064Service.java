/*
 * Runs as an IntentService that handles one intent at a time: it connects to a router over TR-064
 * through a shared static BoxConnector and answers the caller with broadcast intents that carry
 * the caller's app cookie. onHandleIntent loads the connector, and processIntent copies the intent
 * extras into instance fields, moves old stored credentials, connects, and then branches on the
 * ConnectionResult and the action. The branches reset a stored certificate, report certificate,
 * password or version problems, let the user pick among several boxes, or open or close a MyFritz
 * service entry for the local web server port. openMyFritz and closeMyFritz change the box's
 * service list through loadServices, addMyFritzService, deleteMyFritzService and matchesService,
 * which share serviceInfo, configId, scheme and wsPort as set earlier in processIntent. Each
 * return path after a config id has been obtained hands it back through releaseConfig.
 */
package de.zalriza.android.fritzappcam;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.zalriza.android.fritzappcam.fritzbox.BoxConnector;
import de.zalriza.android.fritzappcam.fritzbox.BoxCredentials;
import de.zalriza.android.fritzappcam.fritzbox.BoxInfo;
import de.zalriza.android.fritzappcam.fritzbox.BoxList;
import de.zalriza.android.fritzappcam.fritzbox.ConnectionResult;
import de.zalriza.android.preferences.PreferencesWrapper;
import de.zalriza.android.tr064.ConfigRegistry;
import de.zalriza.android.tr064.Tr064Version;
import de.zalriza.android.tr064.actions.myfritz.AddService;
import de.zalriza.android.tr064.actions.myfritz.DeleteService;
import de.zalriza.android.tr064.actions.myfritz.GetMyFritzInfo;
import de.zalriza.android.tr064.actions.myfritz.GetService;
import de.zalriza.android.tr064.actions.myfritz.GetServiceCount;
import de.zalriza.android.tr064.errors.BaseException;
import de.zalriza.android.tr064.errors.CertificateErrors;
import de.zalriza.android.tr064.errors.RequestException;
import de.zalriza.android.tr064.errors.SoapException;
import de.zalriza.android.tr064.model.MyFritzInfo;
import de.zalriza.android.tr064.model.MyFritzService;
import de.zalriza.android.tr064.model.PortMapping;
import de.zalriza.android.tr064.security.Fingerprint;
import de.zalriza.android.tr064.security.FingerprintStore;
import de.zalriza.fundamentals.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Socket;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class TR064Service extends IntentService {
	/**
	 * Prefix of the intent actions this service accepts; the three TR064SERVICE_ACTION constants
	 * are built from it.
	 */
	private static final String INTENT_PREFIX = "de.zalriza.android.tr064service.action.";

	/**
	 * Prefix of every broadcast action this service sends back to receivers.
	 */
	private static final String INTENT_PREFIX_RECEIVER = "de.zalriza.android.tr064receiver.action.";

	// broadcast receiver parameter
	private static final String TR064RECEIVER_PARAM_APPCOOKIE = "PARAM_APP_COOKIE";
	/**
	 * Despite the key name, both callers of broadcastBoxFound fill this with this device's local
	 * address as seen toward the box, taken from getVisibleIp.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_HOSTNAME = "PARAM_FBOX_HOSTNAME";
	private static final String TR064RECEIVER_PARAM_FBOX_DISPLAYNAME = "PARAM_FBOX_DISPLAYNAME";
	/**
	 * Both calls to broadcastBoxFound pass null for this extra.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_OSVERSION = "PARAM_FBOX_OSVERSION";
	private static final String TR064RECEIVER_PARAM_FBOX_WAN_IP = "PARAM_FBOX_WAN_IP";
	private static final String TR064RECEIVER_PARAM_FBOX_UDN = "PARAM_FBOX_UDN";
	/**
	 * Holds the fingerprint value of the first certificate in the rejected chain, or the literal
	 * INVALID_FINGERPRINT when it could not be computed.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_FINGERPRINT = "PARAM_FBOX_FINGERPRINT";
	/**
	 * Echoes the action that met the certificate error, so the receiver can repeat the same
	 * request.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_CURRENT_ACTION = "PARAM_FBOX_CURRENT_ACTION";
	/**
	 * Carries an ArrayList of FBoxInfoSerialization entries, one per MyFritz-enabled box, built in
	 * handleFoundBoxes.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_BOXES = "PARAM_FBOX_BOXES";
	private static final String TR064RECEIVER_PARAM_FAILURE_REASON = "PARAM_FAILURE_REASON";
	/**
	 * Boolean taken from connector.isAnonymousLogin() when a password is requested.
	 */
	private static final String TR064RECEIVER_PARAM_FBOX_ANONYM_LOGIN = "PARAM_FBOX_ANONYM_LOGIN";

	// broadcast actions
	private static final String TR064RECEIVER_ACTION_FBOX_PASSWORD = INTENT_PREFIX_RECEIVER
			+ "FBOX_PASSWORD";
	/**
	 * Sent by broadcastBoxFound from processIntent before the MyFritz checks, and from
	 * handleFoundBoxes when exactly one box exists.
	 */
	private static final String TR064RECEIVER_ACTION_FBOX_FOUND = INTENT_PREFIX_RECEIVER
			+ "FBOX_FOUND";
	private static final String TR064RECEIVER_ACTION_FBOX_FAILURE_CONNECTION = INTENT_PREFIX_RECEIVER
			+ "FBOX_FAILURE_CONNECTION";
	private static final String TR064RECEIVER_ACTION_FBOX_FAILURE_CERTIFICATE = INTENT_PREFIX_RECEIVER
			+ "FBOX_FAILURE_CERTIFICATE";
	private static final String TR064RECEIVER_ACTION_FBOX_CERTIFICATE_RESET = INTENT_PREFIX_RECEIVER
			+ "FBOX_CERTIFICATE_RESET";
	private static final String TR064RECEIVER_ACTION_FBOX_CHOOSE = INTENT_PREFIX_RECEIVER
			+ "FBOX_CHOOSE";
	private static final String TR064RECEIVER_ACTION_FBOX_FAILURE_BOX_NOT_FOUND = INTENT_PREFIX_RECEIVER
			+ "FBOX_FAILURE_BOX_NOT_FOUND";
	/**
	 * All MyFritz results go through broadcastMyFritzAction, so every one of them carries the same
	 * dyn URL, service and port extras.
	 */
	private static final String TR064RECEIVER_ACTION_MYFRITZ_FAILURE_NOT_ENABLED = INTENT_PREFIX_RECEIVER
			+ "MYFRITZ_FAILURE_NOT_ENABLED";
	private static final String TR064RECEIVER_ACTION_MYFRITZ_FAILURE_NOT_REGISTERED = INTENT_PREFIX_RECEIVER
			+ "MYFRITZ_FAILURE_NOT_REGISTERED";
	private static final String TR064RECEIVER_ACTION_MYFRITZ_FAILURE_OPEN = INTENT_PREFIX_RECEIVER
			+ "MYFRITZ_FAILURE_OPEN";

	/**
	 * Sent only when openMyFritz ends with success still true.
	 */
	private static final String TR064RECEIVER_ACTION_MYFRITZ_OPENED = INTENT_PREFIX_RECEIVER
			+ "MYFRITZ_OPENED";
	/**
	 * Sent after every close attempt, whatever the delete returned.
	 */
	private static final String TR064RECEIVER_ACTION_MYFRITZ_CLOSED = INTENT_PREFIX_RECEIVER
			+ "MYFRITZ_CLOSED";

	// service parameter
	private static final String TR064SERVICE_PARAM_APPCOOKIE = "PARAM_APP_COOKIE";
	/**
	 * A non-empty UDN pins the connector to that box and skips the multi-box check in
	 * processIntent.
	 */
	private static final String TR064SERVICE_PARAM_FBOX_UDN = "FBOX_UDN";
	/**
	 * When true, the whole stored box list is cleared and saved before connecting.
	 */
	private static final String TR064SERVICE_PARAM_FBOX_UDN_RESET = "FBOX_UDN_RESET";
	/**
	 * Absent means 0; restartWithUdn sends the current value plus one, and handleFoundBoxes stops
	 * restarting once it reaches 5.
	 */
	private static final String TR064SERVICE_PARAM_RETRY_COUNT = "RETRY_COUNT";
	/**
	 * Port of the local web server; it defaults to 8080 when absent and is what the MyFritz entry
	 * and the port-conflict checks use.
	 */
	private static final String TR064SERVICE_PARAM_WS_PORT = "WS_PORT";
	private static final String TR064SERVICE_PARAM_WS_SECURE = "WS_SECURE";

	// service actions
	private static final String TR064SERVICE_ACTION_OPEN_MYFRITZ = INTENT_PREFIX
			+ "OPEN_MYFRITZ";
	/**
	 * Deletes the matching MyFritz entry, then broadcasts MYFRITZ_CLOSED.
	 */
	private static final String TR064SERVICE_ACTION_CLOSE_MYFRITZ = INTENT_PREFIX
			+ "CLOSE_MYFRITZ";
	/**
	 * Clears the stored certificate of the box named by the UDN extra; without a UDN the request
	 * is only logged and dropped.
	 */
	private static final String TR064SERVICE_ACTION_RESET_FBOX_CERT = INTENT_PREFIX
			+ "ACTION_RESET_FBOX_CERT";

	/**
	 * Static, so one connector lives for the whole process and is reached from
	 * CertificateKeySource through the class name. It is created lazily in onHandleIntent and
	 * reloaded at the start of every intent.
	 */
	private static BoxConnector connector;
	/**
	 * Template of the entry this app registers in the box's MyFritz list. onCreate fixes its name,
	 * path, type and address, processIntent sets scheme and port per intent, and the add and
	 * delete paths overwrite its index and enabled flag.
	 */
	private MyFritzService serviceInfo;
	/**
	 * Set to true only in addMyFritzService, when a matching entry with the same scheme already
	 * exists; it is sent with every MyFritz broadcast.
	 */
	private boolean serviceExists;
	/**
	 * processIntent declares locals with this name that hide the field there; this field is set
	 * only from an existing matching entry in addMyFritzService and is what broadcastMyFritzAction
	 * sends.
	 */
	private boolean serviceEnabled;
	/**
	 * Reset to false for every intent and set to true when the altconnection GetExternalIpAddress
	 * call returns a non-empty address; findServiceName then reads port mappings through the
	 * altconnection action family instead of the connection family.
	 */
	private boolean altProtocol;

	/**
	 * FingerprintStore handed to BoxCredentials. It keeps in memory the fingerprint set on it, and
	 * it derives the trusted fingerprint from the certificate that the connector's BoxList key
	 * store holds under the current box's UDN.
	 */
	class CertificateKeySource implements FingerprintStore {
		private Fingerprint certificateKey;

		@Override
		public boolean isEnabled() {
			// Always reports enabled, so the store is never skipped.
			return true;
		}

		@Override
		public Fingerprint getFingerprint() {
			return certificateKey;
		}

		@Override
		public void setFingerprint(Fingerprint certificateKey) {
			this.certificateKey = certificateKey;
		}

		@Override
		public Fingerprint getTrustedFingerprint() {
			// Stays null when there is no current box, no stored certificate, a certificate
			// without a public key, or a key store or encoding error; those errors are swallowed,
			// so any of these cases reads as having no trusted fingerprint.
			Fingerprint certificateKey = null;
			BoxInfo fbox = TR064Service.connector
					.getCurrentBox();
			try {
				if (fbox != null && connector.getBoxes().hasCertificate(fbox)) {
					Certificate cert = TR064Service.connector.getBoxes().getKeyStore()
							.getCertificate(fbox.getUdn());
					if (cert != null && cert.getPublicKey() != null) {
						// The trusted value is built from the stored certificate's public key with
						// SHA1.
						certificateKey = new Fingerprint(cert
								.getPublicKey(),
										Fingerprint.Algorithm.SHA1);
					}
				}
			} catch (KeyStoreException | CertificateEncodingException e) {
			}

			return certificateKey;
		}
	}

	public TR064Service() {
		// Names the worker thread that IntentService uses to run onHandleIntent.
		super("FRITZ!Box-TR064Service");
	}

	/**
	 * Holds the DynDNS name from GetMyFritzInfo while the intent is processed; openMyFritz
	 * replaces it with the full service URL, or with an empty string.
	 */
	private String dynUrl = "";
	/**
	 * A value of 0 means no configuration; releaseConfig logs an error instead of releasing 0, and
	 * processIntent treats 0 after connect as setup failure.
	 */
	private int configId = 0;
	/**
	 * Taken from the extras with getInt, so it is 0 when the key is absent.
	 */
	private int retryCount;
	private String action = "";
	private String udn = "";
	private String appCookie = "";
	private int wsPort = 0;
	/**
	 * This and the neighbouring per-intent fields are assigned only when the intent has extras;
	 * otherwise they keep the values they already held.
	 */
	private boolean useSecure = true;
	private String scheme = "";
	/**
	 * Sent as the service name in MyFritz broadcasts; it is replaced by the template's name only
	 * when a matching entry is reused.
	 */
	private String serviceName = "FRITZ!App Cam";
	/**
	 * When non-empty, matchesService identifies this app's entry by host name and port alone; when
	 * empty, it uses name, port and description.
	 */
	private String hostName = "";
	/**
	 * Set to a mapping description by processIntent, to an entry name or ??? by addMyFritzService,
	 * or to a single space for one SOAP error code; addMyFritzService resets it to null first.
	 */
	private String portOccupiedBy;

	@Override
	public void onCreate() {
		super.onCreate();

		// The name, path, service type and address set here stay for the service's lifetime;
		// scheme and port are set again for every intent in processIntent.
		serviceInfo = new MyFritzService();
		serviceInfo.setName("FRITZ!App Cam");
		serviceInfo.setPath("/");
		serviceInfo.setServiceType("servicetype_app_camera");

		// fall back to the alternative address if none was found
		String ip = NetworkUtils.getIpAddress(getApplicationContext());
		if ("0.0.0.0".equalsIgnoreCase(ip))
			ip = NetworkUtils.getFallbackIpAddress(getApplicationContext());

		serviceInfo.setIpAddress(ip);
		// The empty strings keep matchesService's null checks passing for the description. In
		// processIntent, an empty description means any non-empty port-mapping description counts
		// as another owner: for example, owner Camera gives "".equals("Camera") false, so the port
		// is reported occupied.
		serviceInfo.setDeviceName("");
		serviceInfo.setDescription("");
		serviceInfo.setDeviceId("");
		serviceInfo.setSubdomain("");

		// An empty host name switches matchesService to comparing name, port and description.
		hostName = NetworkUtils.getHostName(getApplicationContext());
	}

	@Override
	public void onHandleIntent(Intent intent) {
		try {
			// Created once per process; CertificateKeySource reads the same static instance.
			if (connector == null) {
				connector = new BoxConnector();
			}

			// Loads the connector's state for this intent; close runs after processIntent returns
			// normally.
			connector.load(this);

			processIntent(intent);

			connector.close();
		} catch (Throwable e) {
			Logger.warn("TR064Service",
					"TR064 service encountered an error: " + e.getMessage());
			Log.e("", "", e);
		}
	}

	private void processIntent(Intent intent) throws Throwable {

			// The action may be null; every comparison is written as constant.equals(action), so a
			// null action matches none of the branches.
			action = intent.getAction();
			boolean resetFboxUdn = false;
			// Missing keys give: UDN and cookie as empty strings, port 8080, secure true, retry
			// count 0, no reset.
			if (null != intent.getExtras()) {
				udn = intent.getExtras().getString(
						TR064SERVICE_PARAM_FBOX_UDN);
				if (udn == null) {
					udn = "";
				}
				resetFboxUdn = intent.getExtras().getBoolean(
						TR064SERVICE_PARAM_FBOX_UDN_RESET, false);
				appCookie = intent.getExtras().getString(
						TR064SERVICE_PARAM_APPCOOKIE);
				if (appCookie == null) {
					appCookie = "";
				}
				wsPort = intent.getExtras().getInt(
						TR064SERVICE_PARAM_WS_PORT, 8080);
				useSecure = intent.getExtras().getBoolean(
						TR064SERVICE_PARAM_WS_SECURE, true);
				scheme = useSecure ? "https://" : "http://";
				retryCount = intent.getExtras().getInt(
						TR064SERVICE_PARAM_RETRY_COUNT);
			}

			// Clears and saves the empty list, then reloads it, so that connect starts from the
			// stored empty state and not from boxes held in memory.
			if (resetFboxUdn) {
				connector.getBoxes().clear();
				connector.save(this);
				connector.load(this);
			}
			SharedPreferences prefs = getApplicationContext()
					.getSharedPreferences("FRITZAppCamPrefs",
							Context.MODE_PRIVATE);
			// From here on, all preference reads and writes go through PreferencesWrapper.
			prefs = new PreferencesWrapper(getApplicationContext(),prefs, "FRITZAppCamPrefs");

			// check if there is a credential file, 'migrate' credentials
			SharedPreferences creds = getApplicationContext()
					.getSharedPreferences("FRITZ!BoxCredentials",
							Context.MODE_PRIVATE);

			// Migration runs only while the old credentials file still has entries. User name and
			// password are copied with both key and value run through PreferenceCodec.encode, then
			// the old file is emptied and deleted, so the next intent skips this block.
			if (creds.getAll().size() > 0) {
				String fbuser = creds.getString("Username", null);
				String fbpw = creds.getString("Password", null);
				if (null != fbuser) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(
							PreferenceCodec.encode("FBOX_UNAME"),
							PreferenceCodec.encode(fbuser));
					edit.commit();
				}
				if (null != fbpw) {
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString(
							PreferenceCodec.encode("FBOX_PW"),
							PreferenceCodec.encode(fbpw));
					edit.commit();
				}

				// delete the old credentials file
				creds.edit().clear().commit();
				// Builds the path of the old preferences XML under the app data directory's
				// shared_prefs folder; a failed delete is only logged.
				String path = getApplicationContext().getFilesDir()
						.getParent();
				path += "/shared_prefs/FRITZ!BoxCredentials.xml";
				try {
					new File(path).delete();
				} catch (Exception e1) {
					Logger.debug("TR064Service",
							"problem deleting pref file " + path + ", reason: "
									+ e1.getMessage());
				}
			}

			// any credentials in the app?
			String fbuser = PreferenceCodec
					.decode(prefs.getString(
							PreferenceCodec.encode("FBOX_UNAME"),
							PreferenceCodec.encode("")));
			// The default is the encoded empty string, so a missing key is decoded the same way as
			// a stored value.
			String fbpw = PreferenceCodec
					.decode(prefs.getString(
							PreferenceCodec.encode("FBOX_PW"),
							PreferenceCodec.encode("")));

			// Scheme and port must be set on the template before any add, delete or match, because
			// matchesService compares the template's port.
			serviceInfo.setScheme(scheme);
			serviceInfo.setPort(wsPort);

			// Cleared so that a DynDNS name from an earlier intent is not broadcast with this one.
			this.dynUrl = "";

			// A new store for each intent, so a fingerprint set during one connection attempt does
			// not carry over to the next.
			CertificateKeySource certificateKeySource = new CertificateKeySource();

			BoxCredentials credentials = new BoxCredentials(
					connector, certificateKeySource);
			credentials.setUsername(fbuser);
			credentials.setPassword(fbpw);

			// With an empty UDN the connector chooses the box itself.
			if (udn.length() > 0) {
				connector.setUdn(udn);
			}

			ConnectionResult conRes = connector.connect(this,
					true, credentials);
			// No config id exists yet, so this path returns without releasing anything;
			// handleFoundBoxes gets an empty WAN IP.
			if (conRes == ConnectionResult.FRITZBOX_MISSING) {
				Logger.debug("TR064Service", "no box candidate found");
				handleFoundBoxes(connector.getBoxes(), "");
				return;
			}

			// A zero id means TR-064 could not be set up even though a box was found.
			configId = connector.getConfigId();
			if (configId == 0) {
				broadcastBoxNotFound();
				Logger.error("TR064Service", "could not setup tr064");
				return;
			}

			Logger.debug("TR064Service", "Connection result: " + conRes);

			altProtocol = false;

			// Checked before the certificate and password results, so a reset request is handled
			// whatever those results are. Every exit releases the config id and returns without
			// going further.
			if (TR064SERVICE_ACTION_RESET_FBOX_CERT.equals(this.action)) {
				BoxList fboxlist = connector.getBoxes();

				if (udn.length() == 0) {
					Logger.debug("TR064Service", "missing udn, ignore the request");
					releaseConfig(configId);
					return;
				}

				if (fboxlist.isEmpty()) {
					Logger.debug("TR064Service", "no boxes found, ignore the request");
					releaseConfig(configId);
					return;
				}
				BoxInfo resetbox = fboxlist.findByUdn(udn, true);
				if (null != resetbox) {
					Logger.debug("TR064Service", "box udn: " + udn);
					// Clearing the stored certificate makes getTrustedFingerprint return null for
					// this box on the next connection.
					fboxlist.setCertificate(resetbox, null);
					broadcastCertificateReset(udn);
					releaseConfig(configId);
					return;
				} else {
					Logger.debug("TR064Service",
							"could not find udn: " + udn);
					releaseConfig(configId);
					return;
				}

			} else if (conRes == ConnectionResult.CERTIFICATE_ERROR) {
				// With a known box and an extractable chain, the receiver gets the UDN, a SHA1
				// fingerprint of chain element 0, and the current action. If either is missing, a
				// generic connection failure is sent with the result's string form and an empty
				// WAN IP.
				BoxInfo fboxInfo = connector.getCurrentBox();
				String fingerPrint = "INVALID_FINGERPRINT";
				X509Certificate[] certificateChain = CertificateErrors
						.extractChain(conRes.getError());
				if (null != fboxInfo && certificateChain != null) {
					String udnResult = fboxInfo.getUdn();
					try {
						Fingerprint fp = new Fingerprint(
								certificateChain[0],
										Fingerprint.Algorithm.SHA1);
						fingerPrint = fp.getValue();
					} catch (CertificateEncodingException e1) {
						Logger.error("TR064Service",
								"could not create certificate finger print!");
					}
					broadcastCertificateFailure(udnResult, fingerPrint, action);
				} else {
					broadcastConnectionFailure(conRes.toString(), "");
				}
				releaseConfig(configId);
				return;
			}
			else if (conRes == ConnectionResult.FRITZBOX_PASSWORD) {
				// A null current box is reported as box not found; otherwise the receiver is asked
				// for a password, together with the anonymous-login flag and the display name.
				BoxInfo fboxInfo = connector.getCurrentBox();
				if (fboxInfo == null) {
					broadcastBoxNotFound();
				} else {
					broadcastPasswordRequest(connector.isAnonymousLogin(),
							fboxInfo.getDisplayName());
				}
				releaseConfig(configId);
				return;
			}

			// WAN-IP
			String wanip = "";

			// The WAN IP is fetched only for the open action. The altconnection variant is tried
			// first, and a non-empty answer also sets altProtocol. The connection variant is tried
			// only when the first gave an empty string, and each failure is only logged.
			if (TR064SERVICE_ACTION_OPEN_MYFRITZ.equals(action)) {

				// get the external visible WAN IP
				try {
					wanip = new de.zalriza.android.tr064.actions.altconnection.GetExternalIpAddress(
							configId).execute();

					if (wanip.length() > 0) {
						altProtocol = true;
					}
				} catch (BaseException e) {
					Log.e("", "", e);
				} catch (IOException e) {
					Log.e("", "", e);
				} catch (Exception e){
					Log.e("", "", e);
				}
				// fall back to the other connection type
				if (wanip.length() == 0) {

					try {
						wanip = new de.zalriza.android.tr064.actions.connection.GetExternalIpAddress(
								configId).execute();
					} catch (BaseException e) {
						Log.e("", "", e);
					} catch (IOException e) {
						Log.e("", "", e);
					} catch (Exception e){
						Log.e("", "", e);
					}
				}
			}

			// These locals hide the fields of the same name; they decide the NOT_REGISTERED and
			// NOT_ENABLED branches below. If GetMyFritzInfo fails, both stay false, so an open
			// request then reports not registered.
			boolean serviceEnabled = false;
			boolean serviceRegistered = false;

			try {
				GetMyFritzInfo myFritzReader = new GetMyFritzInfo(
						configId);

				MyFritzInfo myFritzInfo = myFritzReader.execute();

				serviceRegistered = myFritzInfo.isRegistered();
				serviceEnabled = myFritzInfo.isEnabled();
				// The DynDNS name is kept only when the box is both registered and enabled;
				// otherwise dynUrl stays empty.
				if (serviceEnabled && serviceRegistered) {
					this.dynUrl = myFritzInfo.getDynDnsName();
				}
			} catch (RequestException e) {
				Log.e("", "", e);
			} catch (BaseException e) {
				Log.e("", "", e);
			} catch (IOException e) {
				Log.e("", "", e);
			} catch (Exception e){
				Log.e("", "", e);
			}

			// Makes sure the broadcasts below never get a null WAN IP.
			if (wanip == null) {
				wanip = "";
			}

			// Any result other than OK ends with a failure broadcast, and the config id is still
			// released after this if.
			if (conRes != ConnectionResult.OK) {
				if (conRes == ConnectionResult.FRITZBOX_PASSWORD) {
					BoxInfo fboxInfo = connector.getCurrentBox();
					if (fboxInfo == null) {
						broadcastBoxNotFound();
					} else {
						broadcastPasswordRequest(connector.isAnonymousLogin(),
								fboxInfo.getDisplayName());
					}
				} else {
					broadcastConnectionFailure(conRes.toString(), wanip);
				}
			} else {

				// multiple boxes are not supported during request by
				// udn)
				if (udn.length() == 0) {

					// Runs only when no UDN was given. For example, three boxes of which two are
					// MyFritz-enabled give nrBoxes 2, so handleFoundBoxes filters them and asks
					// the receiver to choose; one enabled box goes on with the current box.
					BoxList boxes = connector
							.getBoxes();
					// go through list of boxes, if more than one box with
					// MyFRITZ! is enabled then switch to the truly chosen one
					int nrBoxes = 0;
					for (BoxInfo fboxInfo : boxes) {
						if (fboxInfo.isMyFritzEnabled()) {
							++nrBoxes;
						}
					}
					if (nrBoxes > 1) {
						handleFoundBoxes(boxes, wanip);
						releaseConfig(configId);
						return;
					}
				}

				// Boxes whose TR-064 version lacks MyFritz service support get a FRITZBOX_VERSION
				// connection failure instead.
				if (conRes.getTr064Version()
						.supports(Tr064Version.Feature.MY_FRITZ_SERVICES)) {
					BoxInfo fboxInfo = connector.getCurrentBox();
					if (fboxInfo == null) {
						broadcastBoxNotFound();
						releaseConfig(configId);
						return;
					} else {
						if (TR064SERVICE_ACTION_OPEN_MYFRITZ.equals(action)) {
							// Box found is broadcast before the registration checks, so the
							// receiver gets it first and then one MyFritz result.
							String hostIp = getVisibleIp(fboxInfo);
							broadcastBoxFound(fboxInfo.getDisplayName(), null, hostIp, wanip);
							// The template's address is replaced only when a local address was
							// found; otherwise the address from onCreate stays.
							if (hostIp.length() > 0) {
								serviceInfo.setIpAddress(hostIp);
							}

							// Not registered is checked before not enabled, so a box that is
							// neither reports only not registered.
							if (!serviceRegistered) {

								broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_FAILURE_NOT_REGISTERED);
							} else if (!serviceEnabled) {
								broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_FAILURE_NOT_ENABLED);
							} else {
								String portOwner;
								// Checks the router's port mappings, not the MyFritz list, for
								// wsPort. The port counts as taken only when the owner's
								// description differs from the template's description, which is
								// empty from onCreate.
								if ((portOwner = findServiceName(this.wsPort)) != null
										&& ! serviceInfo.getDescription().equals(
												portOwner)) {
									portOccupiedBy = portOwner;
									Logger.debug("TR064Service",
											"port is occupied by service: "
													+ portOwner);
									broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_FAILURE_OPEN);
									releaseConfig(configId);
									return;

								}

								openMyFritz();
							}
						} else if (TR064SERVICE_ACTION_CLOSE_MYFRITZ
								.equals(action)) {
							closeMyFritz();
						}
					}
				} else {
					broadcastConnectionFailure(
							ConnectionResult.FRITZBOX_VERSION
									.toString(),
									wanip);
				}
			}
			// Resetting to 0 after release stops a later release on this instance from passing a
			// stale id.
			releaseConfig(configId);
			configId = 0;

	}

	private static void releaseConfig(int configId) {
		// Takes the id as a parameter and not from the field, so the callers pass the value that
		// is current on their path.
		if (configId == 0)
			Logger.error("TR064Service", "cannot release config id, invalid config id detected!");
		else
			ConfigRegistry.release(configId);
	}

	/**
	 * lookup the service name of the first encountered service with matching
	 * port
	 * 
	 * @param port
	 *            the port to look for
	 * @return service name, or null if not found
	 */
	private String findServiceName(int port) {
		// Returns null when the count is 0 or could not be read. The action family follows
		// altProtocol, so mappings are read through the same kind of connection that returned the
		// WAN IP.
		String result = null;
		int totalServices = 0;

		if (altProtocol) {
			de.zalriza.android.tr064.actions.altconnection.GetPortMappingCount serviceCount;

			serviceCount = new de.zalriza.android.tr064.actions.altconnection.GetPortMappingCount(
					configId);

			try {

				totalServices = serviceCount.execute();
			} catch (Exception e) {
				Log.e("", "", e);
			}

		} else {
			de.zalriza.android.tr064.actions.connection.GetPortMappingCount serviceCount;

			serviceCount = new de.zalriza.android.tr064.actions.connection.GetPortMappingCount(
					configId);

			try {

				totalServices = serviceCount.execute();
			} catch (Exception e) {
				Log.e("", "", e);
			}
		}
		if (totalServices != 0) {
			// A mapping that fails to load is logged and skipped, so one unreadable index does not
			// stop the scan. For example, with count 3 and the mapping at index 1 on port 8080,
			// the scan returns index 1's description and stops.
			for (int i = 0; i < totalServices; ++i) {

				if (altProtocol) {
					de.zalriza.android.tr064.actions.altconnection.GetPortMapping serviceReader = new de.zalriza.android.tr064.actions.altconnection.GetPortMapping(
							configId, i);
					try {
						PortMapping service = serviceReader
								.execute();
						if (service.getPort() == port) {
							result = service.getDescription();
							break;
						}
					} catch (Exception e) {
						Log.e("", "", e);
					}
				} else {

					de.zalriza.android.tr064.actions.connection.GetPortMapping serviceReader = new de.zalriza.android.tr064.actions.connection.GetPortMapping(
							configId, i);
					try {
						PortMapping service = serviceReader
								.execute();
						if (service.getPort() == port) {
							result = service.getDescription();
							break;
						}
					} catch (Exception e) {
						Log.e("", "", e);
					}
				}
				}
		}
		return result;
	}

	private static String getVisibleIp(BoxInfo fboxInfo) {
		String hostIp = "";
		try {
			// Opens a TCP connection to the box's host on port 80 and reads the local address the
			// system picked for it, which is the address the box sees for this device. Any
			// failure, such as a refused connection or an unknown host, is logged and gives an
			// empty string.
			Socket s = new Socket(fboxInfo.getLocation().getHost(), 80);
			hostIp = s.getLocalAddress().getHostAddress();
			s.close();

			if (Inet4Address.getByName(hostIp) == null) {
				hostIp = "";
			}
		} catch (Exception e) {
			Logger.warn("TR064Service", "cannot get visible ip: "
					+ e.getMessage());
		}
		return hostIp;
	}

	private void restartWithUdn(String udn) {
		// Queues a new intent for this same service with the current action, cookie, port and
		// scheme; IntentService runs it after the current one finishes.
		Intent restartIntent = new Intent(this, TR064Service.class);
		restartIntent.setAction(action);

		restartIntent.putExtra(TR064SERVICE_PARAM_APPCOOKIE, appCookie);
		restartIntent.putExtra(TR064SERVICE_PARAM_FBOX_UDN, udn);
		// For example, a retry count of 2 becomes 3. The UDN reset flag is not copied, so the
		// restarted run keeps the stored box list.
		restartIntent.putExtra(TR064SERVICE_PARAM_RETRY_COUNT, retryCount + 1);
		restartIntent.putExtra(TR064SERVICE_PARAM_WS_PORT, wsPort);
		restartIntent.putExtra(TR064SERVICE_PARAM_WS_SECURE, useSecure);

		startService(restartIntent);
	}

	/**
	 * The parameter hides the action field; it is the broadcast action to send. The extra keys
	 * here are literal strings, not class constants, and portOccupiedBy may be null.
	 */
	private void broadcastMyFritzAction(String action) {
		Intent responseintent = new Intent();

		responseintent.setAction(action);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra("PARAM_MYFRITZ_DYN_URL", this.dynUrl);
		responseintent.putExtra("PARAM_MYFRITZ_SERVICE_EXISTS",
				this.serviceExists);
		responseintent.putExtra("PARAM_MYFRITZ_SERVICE_NAME",
				this.serviceName);
		responseintent.putExtra("PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY",
				this.portOccupiedBy);
		responseintent.putExtra("PARAM_MYFRITZ_SERVICE_IS_ENABLED",
				this.serviceEnabled);

		sendBroadcast(responseintent);
	}

	/**
	 * The anonymous-login flag lets the receiver know whether to ask for a user name along with
	 * the password.
	 */
	private void broadcastPasswordRequest(boolean anonymLogin,
			String fboxDisplayName) {
		Intent responseintent = new Intent();
		responseintent.setAction(TR064RECEIVER_ACTION_FBOX_PASSWORD);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_DISPLAYNAME,
				fboxDisplayName);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_ANONYM_LOGIN,
				anonymLogin);
		sendBroadcast(responseintent);
	}

	/**
	 * The hostName parameter is filled by callers with this device's visible address from
	 * getVisibleIp.
	 */
	private void broadcastBoxFound(String displayName, String osVersion,
			String hostName, String wanIp) {
		Intent responseintent = new Intent();
		responseintent.setAction(TR064RECEIVER_ACTION_FBOX_FOUND);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_HOSTNAME,
				hostName);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_DISPLAYNAME,
				displayName);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_OSVERSION,
				osVersion);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_WAN_IP, wanIp);
		sendBroadcast(responseintent);
	}

	/**
	 * The reason is the string form of a ConnectionResult; the WAN IP may be empty.
	 */
	private void broadcastConnectionFailure(String reason, String wanIp) {
		Intent responseintent = new Intent();
		responseintent
				.setAction(TR064RECEIVER_ACTION_FBOX_FAILURE_CONNECTION);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra(
				TR064RECEIVER_PARAM_FAILURE_REASON,
				reason);
		responseintent.putExtra(
				TR064RECEIVER_PARAM_FBOX_WAN_IP,
				wanIp);
		sendBroadcast(responseintent);
	}

	/**
	 * Carries only the app cookie.
	 */
	private void broadcastBoxNotFound() {
		Intent responseintent = new Intent();
		responseintent.setAction(TR064RECEIVER_ACTION_FBOX_FAILURE_BOX_NOT_FOUND);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		sendBroadcast(responseintent);
	}

	/**
	 * Each entry holds a box's display name, UDN and location host.
	 */
	private void broadcastBoxChoice(ArrayList<FBoxInfoSerialization> boxes) {
		Intent responseintent = new Intent();
		responseintent.setAction(TR064RECEIVER_ACTION_FBOX_CHOOSE);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				appCookie);
		responseintent.putExtra(
				TR064RECEIVER_PARAM_FBOX_BOXES, boxes);

		sendBroadcast(responseintent);
	}

	/**
	 * The action parameter hides the action field; processIntent passes the field's value.
	 */
	private void broadcastCertificateFailure(String udn, String fingerprint,
			String action) {
		Intent responseintent = new Intent();
		responseintent
				.setAction(TR064RECEIVER_ACTION_FBOX_FAILURE_CERTIFICATE);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_UDN, udn);
		responseintent.putExtra(
				TR064RECEIVER_PARAM_FBOX_FINGERPRINT, fingerprint);
		responseintent.putExtra(
				TR064RECEIVER_PARAM_FBOX_CURRENT_ACTION, action);

		sendBroadcast(responseintent);
	}

	/**
	 * Sent only after the stored certificate of the box with this UDN has been cleared.
	 */
	private void broadcastCertificateReset(String udn) {
		Intent responseintent = new Intent();
		responseintent.setAction(TR064RECEIVER_ACTION_FBOX_CERTIFICATE_RESET);
		responseintent.addCategory(Intent.CATEGORY_DEFAULT);
		responseintent.putExtra(TR064RECEIVER_PARAM_APPCOOKIE,
				this.appCookie);
		responseintent.putExtra(TR064RECEIVER_PARAM_FBOX_UDN, udn);

		sendBroadcast(responseintent);
	}

	private void handleFoundBoxes(BoxList boxes,
			String wanIp) {
		// With no box, box not found is broadcast. With exactly one box, it is reported as found
		// if a local address can be found toward it, whatever its MyFritz state. With more boxes,
		// only the MyFritz-enabled ones are considered.
		if (boxes.isEmpty()) {
			broadcastBoxNotFound();
		} else if (boxes.size() == 1) {
			BoxInfo fboxInfo = boxes.get(0);
			String hostIp = getVisibleIp(fboxInfo);
			if (hostIp.length() == 0) {
				broadcastBoxNotFound();
			} else {
				broadcastBoxFound(fboxInfo.getDisplayName(),
						null, hostIp, wanIp);
			}
		} else {
			BoxList myFRITZBoxes = new BoxList();
			for (BoxInfo fbox : boxes) {
				if (fbox.isMyFritzEnabled()) {
					myFRITZBoxes.add(fbox);
				}
			}

			// A single enabled box restarts the service pinned to its UDN, and the restarted run
			// sends the result, so nothing is broadcast here.
			if (myFRITZBoxes.size() == 1) {
				// this one will restart us
				restartWithUdn(myFRITZBoxes.get(0).getUdn());
			} else {
				// there are more than one, if none use MyFRITZ! then we ignore
				// the stuff, we will scan once again
				ArrayList<FBoxInfoSerialization> boxList = new ArrayList<FBoxInfoSerialization>();
				for (BoxInfo fbox : myFRITZBoxes) {
					boxList.add(new FBoxInfoSerialization(fbox.getDisplayName(), fbox
							.getUdn(), fbox.getLocation().getHost()));
				}

				// With several boxes and none enabled, a rescan is queued while retryCount is 0 to
				// 4; the restarted intent carries retryCount plus one, so at most five rescans run
				// before box not found is sent.
				if (boxList.isEmpty() && retryCount < 5) {
					restartWithUdn("");
				} else if (boxList.isEmpty()) {
					Logger.debug("TR064Service",
							"max count of retries reached, giving up finding any FRITZ!Box");
					broadcastBoxNotFound();
				} else {
					// Two or more enabled boxes go to the receiver to choose from.
					broadcastBoxChoice(boxList);
				}
			}
		}
	}

	private void openMyFritz() {
		boolean success = false;

		String tmp = this.dynUrl;
		this.dynUrl = "";


			try {
				// A failed add broadcasts FAILURE_OPEN and returns at once, so only one broadcast
				// is sent.
				success = addMyFritzService();
				if (!success) {
					broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_FAILURE_OPEN);
					return;
				}
				// get the registered name
				List<MyFritzService> allServices = loadServices();
				// The loop variable hides the serviceInfo field. The list is read again from the
				// box to get the subdomain it assigned; if no entry matches, success stays true
				// while dynUrl stays empty.
				for (MyFritzService serviceInfo : allServices) {
					if (matchesService(serviceInfo)) {

						this.dynUrl = serviceInfo.getScheme()
								+ serviceInfo.getSubdomain() + "." + tmp
								+ ":" + serviceInfo.getPort();
						break;
					}
				}
			} catch (RequestException e) {
				// A RequestException or IOException after a successful add leaves success true, so
				// OPENED is still broadcast; only the BaseException branch turns the result into
				// FAILURE_OPEN.
				Logger.warn(
						"TR064Service",
						"problem occured while opening MyFRITZ! registry (e): "
								+ e.getMessage());
			} catch (BaseException e) {
				Logger.warn(
						"TR064Service",
						"problem occured while opening MyFRITZ! registry (be): "
								+ e.getMessage());
				success = false;
			} catch (IOException e) {
				Logger.warn(
						"TR064Service",
						"problem occured while opening MyFRITZ! registry (ioe): "
								+ e.getMessage());
			}

		if (success) {
			broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_OPENED);
		} else {
			broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_FAILURE_OPEN);
		}

	}

	private void closeMyFritz() {

			try {
				// The delete result is ignored, and exceptions are only logged, so CLOSED is
				// broadcast after every attempt.
				deleteMyFritzService();
			} catch (RequestException e) {
				Logger.warn(
						"TR064Service",
						"problem occured while closing MyFRITZ! registry: "
								+ e.getMessage());
			} catch (BaseException e) {
				Logger.warn(
						"TR064Service",
						"problem occured while closing MyFRITZ! registry: "
								+ e.getMessage());
			} catch (IOException e) {
				Logger.warn(
						"TR064Service",
						"problem occured while closing MyFRITZ! registry: "
								+ e.getMessage());
			}

		broadcastMyFritzAction(TR064RECEIVER_ACTION_MYFRITZ_CLOSED);

	}

	private List<MyFritzService> loadServices()
			throws BaseException, IOException {
		// Reads the count, then loads each index from 0 to count minus 1; for example, a count of
		// 2 loads indexes 0 and 1. Any failure propagates to the caller, and configId must be a
		// live id.
		GetServiceCount numServices = new GetServiceCount(
				configId);

		List<MyFritzService> allServices = new ArrayList<MyFritzService>();

		long serviceCount = numServices.execute();
		for (int servicePos = 0; servicePos < serviceCount; ++servicePos) {
			allServices.add(new GetService(configId,
					servicePos).execute());
		}

		return allServices;
	}

	private boolean addMyFritzService() throws BaseException, IOException {
		boolean success = false;
		// Cleared so that a value from an earlier run does not reach the next broadcast.
		this.portOccupiedBy = null;
		// The current box is dereferenced without a null check; processIntent calls openMyFritz
		// only after confirming it is non-null.
		BoxInfo fboxInfo = connector
				.getCurrentBox();

		final Tr064Version fboxTr064Version = fboxInfo.getDescription().getTr064Version();

		if (fboxTr064Version.supports(Tr064Version.Feature.MY_FRITZ_SERVICES)) {

			List<MyFritzService> services = loadServices();
			// The loop variable is the box's entry, while this.serviceInfo is the template. The
			// scan stops at whichever comes first in list order: an entry matching this app, or a
			// different entry already on wsPort.
			for (MyFritzService serviceInfo : services) {
				if (this.matchesService(serviceInfo)) {
					// great - the registry already exists
					this.serviceEnabled = serviceInfo.isEnabled();

					if (!serviceInfo.getScheme()
							.equalsIgnoreCase(this.scheme)) {
						// bad - the scheme differs - re-create the service
						Logger.debug("TR064Service", "MyFritz! registry exists, "
								+ "but the scheme does not match re-creating the registration"
								+ " with scheme: " + this.scheme);
						// try delete the mysfritz registry and re-register
						// using correct scheme
						DeleteService delService = new DeleteService(
								this.configId, serviceInfo.getIndex());
						// An entry whose scheme differs from the current scheme is deleted and
						// then added again; if the delete fails, nothing is added.
						success = delService.execute();
						if (!success) {
							Logger.debug("TR064Service",
									"** could not delete the MyFritz! registry");
							return false;
						}
						// After the delete the list holds one entry fewer, so size minus 1 is the
						// next free index; for example, 4 entries before the delete give index 3.
						this.serviceInfo.setIndex((long)(services.size() - 1));
						this.serviceInfo.setEnabled(true);
						AddService addService = new AddService(
								this.configId, this.serviceInfo);
						try {
							success = addService.execute();
							if (success) {
								Logger.debug("TR064Service",
										"  successfully re-created the service with proper scheme: "
												+ this.scheme);

							}
						} catch (Exception e) {
							Logger.logException(
									"TR064Service",
									"  could not adapt the existing service scheme, reason: ",
									e);
							success = false;
						}

						return success;

					} else {
						// The existing entry is reused by copying its index onto the template;
						// nothing is written to the box.
						this.serviceInfo.setIndex(serviceInfo.getIndex());
						this.serviceExists = true;
						this.serviceName = this.serviceInfo.getName();
						success = true;
						return success;
					}
				} else {
					// check if the new port is already occupied
					if (serviceInfo.getPort() == this.wsPort) {
						// Another entry owns the port, so nothing is added; its name, or ??? when
						// it has none, is left for the broadcast.
						this.portOccupiedBy = serviceInfo.getName() != null ? serviceInfo
								.getName() : "???";
						return false;
					}
				}
			}

			// great, register the service

			serviceInfo.setIndex((long) services.size());
			// No match and no port conflict means the entry is appended at index size; for
			// example, 2 existing entries give index 2.
			serviceInfo.setEnabled(true);
			AddService addService = new AddService(configId,
					serviceInfo);

			try {
				success = addService.execute();
			} catch (SoapException se) {
				// The SOAP error code is parsed as a number, and a non-numeric code leaves 0. Code
				// 718 sets portOccupiedBy to a single space, so the broadcast carries a non-null
				// value.
				String soErrorCode = se.getErrorCode();
				Logger.debug("TR064Service",
						"soap error occured during MyFRITZ registry: "
								+ soErrorCode);
				if (soErrorCode != null) {
					long errorCode = 0;
					try {
						errorCode = Long.parseLong(soErrorCode);
					} catch (Exception e) {
					}
					if (errorCode == 718) {
						portOccupiedBy = " ";
					}
				}
				success = false;
			} catch (Exception e) {
				Logger.debug("TR064Service",
						"could not add myfritz service, reason: "
								+ e.getMessage());
				success = false;
			}

		} else {
			Logger.debug("TR064Service", "addService: no MyFRITZ support");
		}

		// Returns false when the box lacks MyFritz service support or when the add fails.
		return success;
	}

	private boolean deleteMyFritzService() throws BaseException, IOException {
		boolean success = false;

		BoxInfo fboxInfo = connector
				.getCurrentBox();

		// As in addMyFritzService, the current box must be non-null here.
		final Tr064Version fboxTr064Version = fboxInfo.getDescription().getTr064Version();
		if (fboxTr064Version.supports(Tr064Version.Feature.MY_FRITZ_SERVICES)) {
			boolean matched = false;
			List<MyFritzService> services = loadServices();
			// Only the first matching entry is deleted; its index is copied onto the template
			// before the delete is built.
			for (MyFritzService serviceInfo : services) {
				if (this.matchesService(serviceInfo)) {
					this.serviceInfo.setIndex(serviceInfo.getIndex());
					matched = true;
					break;
				}
			}
			if (matched) {
				DeleteService delService = new DeleteService(
						this.configId, this.serviceInfo.getIndex());

				// The template is marked disabled before the delete runs, even if the delete then
				// fails.
				this.serviceInfo.setEnabled(false);
				success = delService.execute();
			} else {
				Logger.debug("TR064Service",
						"deleteService: Cannot find the service to be deleted.");
			}
		} else {
			Logger.debug("TR064Service",
					"deleteService: Box has no support for this action.");
		}
		// Returns false when there is no support, no match, or the delete reports failure.
		return success;
	}

	private boolean matchesService(MyFritzService serverService) {
		boolean matches = false;
		// With a host name, the match is case-insensitive on host plus equal port: for example,
		// host cam and entry host CAM on the same port match whatever their names. Without one,
		// both names and both descriptions must be non-null and equal, and the ports equal.
		if (hostName.length() > 0) {
			matches = hostName.equalsIgnoreCase(serverService.getHostName())
					&& this.serviceInfo.getPort() == serverService.getPort();
		} else {
			// otherwise compare name, port and description
			matches = this.serviceInfo.getName() != null
					&& serverService.getName() != null
					&& this.serviceInfo.getDescription() != null
					&& serverService.getDescription() != null
					&& this.serviceInfo.getName().equals(
							serverService.getName())
							&& this.serviceInfo.getPort() == serverService.getPort()
							&& this.serviceInfo.getDescription().equals(
									serverService.getDescription());
		}
		return matches;
	}

}
