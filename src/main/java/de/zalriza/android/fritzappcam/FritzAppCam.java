/*
 * Runs the main screen of a camera app that serves its preview through an embedded web server and
 * asks a TR-064 service to find the local box and open remote access. Startup is a chain of posted
 * steps, and each step is abandoned once destroyed is set: permissions, settings, version notices,
 * a Wi-Fi check, a remote-access prompt, then startCamera. startCamera opens the camera, starts
 * the server, takes wake and Wi-Fi locks and configures triggers. Settings screens are pushed on a
 * ViewStack over the preview, and their callbacks update fields, prefs and CameraAppComponents.
 * Tr064Receiver turns the service's broadcasts into address, subtitle and view updates.
 */
package de.zalriza.android.fritzappcam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.android.fritzappcam.camera.CameraControl.CameraFacing;
import de.zalriza.android.fritzappcam.camera.CameraControl.CameraRotation;
import de.zalriza.android.fritzappcam.camera.CameraControl.ResolutionPreset;
import de.zalriza.android.fritzappcam.storage.ResourceContainer;
import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.android.fritzappcam.gui.BlackViewBuilder;
import de.zalriza.android.fritzappcam.gui.CamFeedbackActivity;
import de.zalriza.android.fritzappcam.gui.CameraSettingsViewBuilder;
import de.zalriza.android.fritzappcam.gui.ChangelogDialog;
import de.zalriza.android.fritzappcam.gui.DialogCallback;
import de.zalriza.android.fritzappcam.gui.FBoxChooserDialog;
import de.zalriza.android.fritzappcam.gui.HelpViewer;
import de.zalriza.android.fritzappcam.gui.InfoView;
import de.zalriza.android.fritzappcam.gui.MonitoringDialogLauncher;
import de.zalriza.android.fritzappcam.gui.MyFritzSettingsView;
import de.zalriza.android.fritzappcam.gui.PasswordDialog;
import de.zalriza.android.fritzappcam.gui.PopupDialog;
import de.zalriza.android.fritzappcam.gui.SettingsViewBuilder;
import de.zalriza.android.fritzappcam.gui.TwoButtonDialog;
import de.zalriza.android.fritzappcam.gui.ViewStack;
import de.zalriza.android.fritzappcam.gui.ViewStack.ViewRemovalGuard;
import de.zalriza.android.fritzappcam.gui.WebServerSettingsView;
import de.zalriza.android.fritzappcam.mail.EventReporter;
import de.zalriza.android.fritzappcam.mail.MailSender;
import de.zalriza.android.fritzappcam.service.FRITZAppCamBroadcastReceiver;
import de.zalriza.android.fritzappcam.service.FRITZAppCamService;
import de.zalriza.android.fritzappcam.service.TR064Service;
import de.zalriza.android.fritzappcam.service.com.ConnectionStatus;
import de.zalriza.android.fritzappcam.webserver.WebServer;
import de.zalriza.fundamentals.analytics.Analytics;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.utils.BuildInfo;
import de.zalriza.fundamentals.utils.ContextProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only the task root survives: a second instance finishes at once in onCreate, and an intent
 * carrying TERMINATE_APP, delivered through onNewIntent, closes the running one.
 */
public class FritzAppCam extends Activity
{
	//---------------- variables --------------------

	private boolean destroyed;
	/**
	 * Created in checkPermissions, it receives the permission results forwarded by
	 * onRequestPermissionsResult; onDestroy detaches and clears it so late callbacks do not reach
	 * a dead activity.
	 */
	private PermissionHelper permissionHelper;

	/**
	 * The plain fields hold the web server settings as last edited, and the active_ copies hold
	 * what the running server and the TR-064 requests use. getWebUrl, getAddressList and
	 * sendTr064Action read only the active_ values, so edits reach them after loadPreferences runs
	 * on the next start, or when the first-start callback copies them over.
	 */
	private boolean	web_secure = true, web_audio = true, active_web_secure = true, active_web_audio = true;
	/**
	 * Trigger switches loaded from TRG_* keys; startCamera and showTriggerSettings hand them to
	 * the trigger handler of CameraAppComponents.
	 */
	private boolean audioTrigger = false, timerTrigger = false, motionTrigger = false;
	/**
	 * Acquired in startCamera as a screen-dim lock, so the screen stays dimly on and the CPU keeps
	 * running while the camera streams; released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	/**
	 * webport is the port as edited; active_webport is the one reported to the service and shown
	 * in URLs. createWebServerView maps an entered 0 to 8080.
	 */
	private int	webport = 8080, active_webport = 8080;
	/**
	 * audioLevel and motionLevel are percentages that reach the trigger handler divided by 100, so
	 * 50 becomes 0.5f. timerPeriod is forced to at least 1 when edited.
	 */
	private int	timerPeriod = 10, timerBegin = 0, audioLevel = 50, motionLevel = 50;

	/**
	 * Null until startWebServer gets through the constructor, and null again after stopWebServer;
	 * FBOX_FOUND passes the box name to it only when it exists.
	 */
	private WebServer webServer;
	/**
	 * Loaded once in initAfterPermissions with the language and asset folder, handed to every
	 * WebServer instance, and shut down in onDestroy.
	 */
	private ResourceContainer webResources;
	private WifiManager.WifiLock wifiLock;
	private TextView subtitleText;
	/**
	 * Frame that holds the camera container, the startup splash, the settings button and the
	 * ViewStack views. In a FrameLayout, later children draw above earlier ones, and the
	 * remove-then-add pairs below depend on that.
	 */
	private FrameLayout previewFrame;
	private RelativeLayout cameraSettingsButton;

	/**
	 * Set when the service reports remote access opened; every sendTr064Action clears it until the
	 * next reply.
	 */
	private boolean myFritzOpened;
	/**
	 * User setting stored as MYFRITZ_ENABLED. fboxSearchEnabled copies it at load time and decides
	 * whether this run talks to the service at all, so a change made in the settings view takes
	 * effect on the next start.
	 */
	private boolean myFritzEnabled = true;
	/**
	 * True when the box already had an enabled or disabled remote-access entry not named after
	 * this app; onDestroy then leaves it open instead of sending CLOSE_MYFRITZ.
	 */
	private boolean myFritzExists;
	private boolean fboxSearchEnabled = true;
	/**
	 * Lets FBOX_FOUND show its connect toast only on the first report after each request.
	 */
	private boolean fboxConnected;

	/**
	 * Registered for the twelve service actions only when fboxSearchEnabled is true and the camera
	 * opened.
	 */
	private Tr064Receiver broadcastReceiver;

	private ViewStack viewStack;

	/**
	 * Version stored under APP_VERSION, which is written only near the end of a successful
	 * startCamera. While it differs from the installed version, the password and remote-access
	 * prompts appear again on every launch.
	 */
	private String appVersion = "";
	/**
	 * Version whose changelog was last shown; stored under CL_VERSION before the dialog opens, so
	 * each version's changelog appears once.
	 */
	private String clVersion = "";

	/**
	 * A fresh random UUID per onCreate, sent with every service request; Tr064Receiver drops any
	 * broadcast whose cookie differs, so replies addressed to another instance never change this
	 * one.
	 */
	private String appCookie = "";										// app instance cookie
	/**
	 * Host name or IP used in the local URL; when empty, getLocalIp asks the network interfaces
	 * instead.
	 */
	private String localAddress = "";
	/**
	 * External IP reported by the box; cleared when the reported value is shorter than two
	 * characters, and an empty value leaves the WAN line out of address lists.
	 */
	private String wanAddress = "";
	/**
	 * Subtitle that showTemporaryText restores after its delay.
	 */
	private String defaultSubtitle = "";
	private String myFritzUrl = "";
	/**
	 * Status or error text shown in the remote-access settings view, set by the failure and
	 * already-exists branches of Tr064Receiver.
	 */
	private String myFritzStatus = "";
	/**
	 * Identifier of the chosen box, persisted as FBOX_UDN, sent with requests only when non-empty
	 * and cleared by resetFboxSearch.
	 */
	private String fboxUdn = "";
	/**
	 * Action of the most recent service request; the box chooser and password dialogs resend it
	 * after the user answers.
	 */
	private String lastAction = "";
	private String portOccupiedBy;
	/**
	 * Always either de or en; it selects web resources, help page paths and the default camera
	 * title.
	 */
	private String language = "de";
	private String fboxName = "";
	private String fboxOsVersion = "";

	/**
	 * Stored under the key WS_AMIN_PW; createWebServerView keeps the result of Utilities.md5 of
	 * the entered text here, and an empty string means no password.
	 */
	private String webAdminPassword = "";
	private String webUserPassword = "";

	/**
	 * Mail settings for trigger actions and the restart report; the server defaults to
	 * MailSender.getDefaultServer.
	 */
	private String emailAddress = "", emailPassword = "", emailServer = "";
	/**
	 * FTP target for trigger uploads, passed as one set to the trigger handler.
	 */
	private String ftpServer = "", ftpDirectory = "", ftpUser = "", ftpPassword = "";

	/**
	 * Replaced by CAM_USE_BACK_CAMERA in loadPreferences and corrected in startCamera when the
	 * wanted camera is not available.
	 */
	private boolean useBackCamera = true;								// always start with the primary camera
	/**
	 * Set from the START_AFTER_REBOOT extra; startCamera then mails a restart report.
	 */
	private boolean startAfterReboot = false;
	/**
	 * Set when the splash fade ends; onConfigurationChanged ignores changes before then because
	 * startCamera lays out the camera itself.
	 */
	private boolean startupAnimationDone;

	/**
	 * Inflated once by layoutCamera and moved into each new container, so its zoom and visitor
	 * widgets keep their references.
	 */
	private View settingsOverlay;										// camera settings overlay
	/**
	 * Last reported visitor count, kept so the overlay can show it whenever it opens.
	 */
	private int visitorCount;

	private TextView titleText;
	private ImageView appIconView;
	private ImageView backButton;
	private ImageView shareButton;
	private LinearLayout titleLayout;
	private LinearLayout titleRightLayout;
	private LinearLayout subtitleLayout;

	/**
	 * Null while zoom is unsupported or the container is being rebuilt; the preview touch listener
	 * then skips pinch handling.
	 */
	private ScaleGestureDetector scaleDetector;
	private RelativeLayout cameraContainer;								// a container for the camera and the settings overlay
	private SeekBar zoomSeekBar;
	private TextView visitorCountText;
	/**
	 * The pause notification, its delete intent request code, and the cancels in onResume and
	 * onDestroy all share this id.
	 */
	private int notificationId = 3737;
	private Settings prefs;
	/**
	 * Guards startWebServer against a second start; stopWebServer clears it.
	 */
	private boolean webServerStarted;
	private boolean flashlightEnabled;

	/**
	 * Non-null only while a help view exists; back navigation destroys it once the page has no
	 * more history.
	 */
	private HelpViewer helpPage;
	private EventReporter eventReporter;

	/* terminate this instance on request */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent.getBooleanExtra("TERMINATE_APP", false))
		{
			Logger.info("FritzAppCam", "terminate request received, the app shuts down now...");
			finish();
		}
	}

	/* called on create */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// register the application context
		ContextProvider.init(getAppContext());

		// hide the window title, the app uses its own title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// remember whether the app was started after a reboot...
		Intent startIntent = getIntent();
		// The extra is only remembered here; the report is sent once startCamera has set up the
		// trigger handler and mail settings.
		if (startIntent.getBooleanExtra("START_AFTER_REBOOT", false))
			startAfterReboot = true;

		// close this instance if it's not the root activity...
		if (!isTaskRoot())
		{
			// A duplicate launch returns before logger, layout and startup chain, leaving the
			// running instance untouched.
			finish();
			return;
		}

		// always set up the logger and the analytics utility first
		Logger.init(this);
		Analytics.init(this, "UA-XXXXXXXX-X", false);

		// determine language
		String lang = Locale.getDefault().getLanguage();
		// A longer language code is cut to its first two letters, then anything but de in any case
		// maps to en, so a French locale runs in English.
		if (lang.length() > 2)
			lang = lang.substring(0, 2);
		language = lang.equalsIgnoreCase("de")  ?  "de"  :  "en";

		Logger.info("FritzAppCam", "android api: " + Utilities.getSdkVersion());
		Logger.info("FritzAppCam", "language: " + language);

		// initialize the gui...
		setContentView(R.layout.main);

		// ensure we have a black background for full-screen mode (e.g. screensaver)
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);

		previewFrame = (FrameLayout)findViewById(R.id.preview);
		// Sub-screens are pushed into the preview frame through this stack, above the camera
		// container.
		viewStack = new ViewStack(previewFrame);

		titleLayout = (LinearLayout)findViewById(R.id.layoutTitle);
		subtitleText = (TextView)findViewById(R.id.textSubtitle);
		subtitleLayout = (LinearLayout)findViewById(R.id.layoutSubTitle);
		titleText = (TextView)findViewById(R.id.textTitle);
		appIconView = (ImageView)findViewById(R.id.imageAppIcon);
		backButton = (ImageView)findViewById(R.id.imageBack);
		shareButton = (ImageView)findViewById(R.id.imageShare);
		titleRightLayout = (LinearLayout)findViewById(R.id.layoutTitleRight);

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				shareAddress();
			}
		});

		// An empty title puts the bar into main-screen mode, while the subtitle stays hidden until
		// the splash fade ends.
		setTopTitle("");
		setSubtitleVisible(false);

		appCookie = UUID.randomUUID().toString();
		destroyed = false;

		// delay the creation so that the gui can settle...
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				checkPermissions();
			}
		}, 200);
	}

	/** check the available permissions... */
	private void checkPermissions()
	{
		// The call is posted from onCreate, so it can arrive after onDestroy; the flag keeps it
		// from building a helper for a finished activity.
		if (!destroyed)
		{
			permissionHelper = new PermissionHelper( this);
			// Granting continues startup in initAfterPermissions; a denial finishes the activity.
			permissionHelper.setSuccessCallback(new Runnable()
			{
				@Override
				public void run()
				{
					initAfterPermissions();
				}
			}).setDeniedCallback(new Runnable()
			{
				@Override
				public void run()
				{
					finish();
				}
			}).checkPermissions();
		}
	}

	/**
	 * Second startup step: loads settings, checks for a camera, loads web assets, then either
	 * prompts for a web password or moves on to checkWifi; the changelog check runs beside that
	 * chain.
	 */
	private void initAfterPermissions()
	{
		if (destroyed)
			return;

		// load the preferences object or create one, then fill our variables with the stored values
		prefs = new Settings(this);
		// Every later step reads fields filled here, so it must come first.
		loadPreferences();

		// With no camera only a popup is shown and the app finishes when it is dismissed; assets,
		// server and locks are never touched.
		if (CameraControl.getNumberOfCameras() == 0)
		{
			Analytics.trackEvent(getString(R.string.category_error), getString(R.string.action_error_cam_not_exists));
			(new PopupDialog(this)).showPopup(new DialogCallback()
			{
				@Override
				public void onDialogResult(int eventType, List<String> dialogResult)
				{
					FritzAppCam.this.finish();
				}
			}, getString(R.string.notice), getString(R.string.no_camera), getString(R.string.button_ok), 0);
			return;
		}

		// create the resource container for the webserver
		try
		{
			webResources = new ResourceContainer();
			webResources.configure(language.equalsIgnoreCase("de") ? ResourceContainer.Language.DE : ResourceContainer.Language.EN, null);
			webResources.addPathMapping(File.separator + CameraControl.getGalleryDirPath(), CameraControl.getGalleryPath());
			webResources.load(getAssets(), "WebServer");
			Logger.info("FritzAppCam", "html resource loading completed");
		}
		catch (Exception e)
		{
			// A failure is only logged, and startup continues with whatever the resource container
			// managed to load.
			Logger.error("FritzAppCam", "problem setting up the assets: " + e.getMessage());
		}

		// show a change log and inform about potential security issues...
		if (!Utilities.getAppVersion(this).equals(appVersion))
		{
			// Only a missing admin password triggers the question; with a password stored, startup
			// goes straight on.
			if (webAdminPassword.length() == 0)
			{
				// ask the user to set up a web server password...
				TwoButtonDialog passiveDialog = new TwoButtonDialog(this);
				passiveDialog.showTwoButtonDialog(new DialogCallback()
				{
					@Override
					public void onDialogResult(int eventType, List<String> dialogResult)
					{
						// Result 5 continues to checkWifi without configuring; every other result
						// opens the web server settings as a sub-view.
						if (eventType == 5)
						{
							new Handler().postDelayed(new Runnable()
							{
								public void run()
								{
									checkWifi();
								}
							}, 200);
						}
						else
						{
							// first start - no password configured - show the web server settings as a sub view...
							setTopTitle(getString(R.string.menu_webserver));
							View wsView = createWebServerView(false, new DialogCallback()
							{
								@Override
								public void onDialogResult(int result, List<String> param1)
								{
									// A committed edit is also copied into the active_ fields,
									// since the server has not started yet and will start with
									// these values; prefs are written again on top of what
									// createWebServerView already saved.
									if (result == 1)
									{
										active_web_secure = web_secure;
										active_webport = webport;
										active_web_audio = web_audio;

										prefs.putBoolean("WS_SECURE", web_secure);
										prefs.putInt("WS_PORT", webport);
										prefs.putString("WS_AMIN_PW", webAdminPassword);
										prefs.putString("WS_USER_PW", webUserPassword);
										prefs.putBoolean("WS_AUDIO_SUPPORT", web_audio);
										prefs.putBoolean("WS_AUDIO_CODEC", webAudioCodec);
									}
								}

							});
							// Closing the pushed view resumes startup through its guard, which
							// returns true after posting checkWifi; if no view could be built,
							// startup resumes at once.
							if (wsView != null)
								viewStack.push(wsView, getString(R.string.menu_webserver), new ViewRemovalGuard()
								{
									@Override
									public boolean canRemove(View view)
									{
										new Handler().postDelayed(new Runnable()
										{
											public void run()
											{
												setTopTitle("");
												checkWifi();
											}
										}, 200);
										return true;
									}
								});
							else
							{
								setTopTitle("");
								checkWifi();
							}
						}
					}
				}, getString(R.string.notice), getString(R.string.app_start_notice), getString(R.string.button_no), getString(R.string.button_yes));
			}
			else
				checkWifi();
		}
		else
		{
			// proceed with the camera setup
			new Handler().postDelayed(new Runnable()
			{
				public void run()
				{
					checkWifi();
				}
			}, 100);
		}

		// Runs independently of the chain above, so the changelog can appear beside the startup
		// prompts.
		if (!Utilities.getAppVersion(this).equals(clVersion))
		{
			prefs.putString("CL_VERSION", Utilities.getAppVersion(this));
			new ChangelogDialog(this).showChangelog();
		}
	}

	/**
	 * Third step: without a Wi-Fi address the user may close the app or continue; both paths that
	 * go on reach checkMyFritz.
	 */
	private void checkWifi()
	{
		if (destroyed)
			return;

		// check for wifi...
		String ipAddr = Utilities.getWifiIpAddress(this);
		if (ipAddr.equals("0.0.0.0"))
		{
			Analytics.trackEvent(getString(R.string.category_error), getString(R.string.action_error_no_wifi));

			TwoButtonDialog passiveDialog = new TwoButtonDialog(this);
			passiveDialog.showTwoButtonDialog(new DialogCallback()
			{
				@Override
				public void onDialogResult(int eventType, List<String> dialogResult)
				{
					// Result 6 closes the app; any other result continues without Wi-Fi after a
					// short delay.
					if (eventType == 6)
						FritzAppCam.this.finish();
					else
					{
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								checkMyFritz();
							}
						}, 100);
					}
				}

			}, getString(R.string.notice), getString(R.string.fbox_no_wifi), getString(R.string.button_yes), getString(R.string.button_no_close_app));
		}
		else
			checkMyFritz();
	}

	/**
	 * Fourth step: after an install or update, the user decides whether remote access and the box
	 * search are used; otherwise the stored choice stands.
	 */
	private void checkMyFritz()
	{
		if (destroyed)
			return;

		// if a new version is installed, ask whether MyFRITZ!Net should be enabled
		if (!Utilities.getAppVersion(this).equals(appVersion))
		{
			TwoButtonDialog enableDialog = new TwoButtonDialog(this);
			enableDialog.showTwoButtonDialog(new DialogCallback()
			{
				@Override
				public void onDialogResult(int eventType, List<String> dialogResult)
				{
					// Result 5 turns both flags off, any other result turns both on; only
					// MYFRITZ_ENABLED is stored, and fboxSearchEnabled is derived from it on the
					// next load.
					if (eventType == 5)
						myFritzEnabled = fboxSearchEnabled = false;
					else
						myFritzEnabled = fboxSearchEnabled = true;

					Analytics.trackEvent(getString(R.string.category_settings_myfritz), getString(myFritzEnabled ? R.string.action_settings_myfritz_init_on : R.string.action_settings_myfritz_init_off));

					prefs.putBoolean("MYFRITZ_ENABLED", myFritzEnabled);

					// delay the creation so that the gui can settle...
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							FritzAppCam.this.startCamera();
						}
					}, 200);
				}

			}, getString(R.string.notice), getString(R.string.app_start_myfritz), getString(R.string.button_no), getString(R.string.button_yes));
		}
		else
			startCamera();
	}

	/**
	 * Final startup step: picks a camera, builds the preview and components, starts the web
	 * server, opens the camera, then starts the box search, takes locks, applies stored triggers
	 * and fades out the splash.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void startCamera()
	{
		if (destroyed)
			return;

		/* create the camera preview:
		 *      - use the back camera (id 0) if it is wanted and available, otherwise the front camera (id 1)
		 */
		CameraFacing available = availableCameras = CameraControl.getAvailableCameras();
		int cameraId = 0;

		// Trace with two cameras and availability FRONT: wanting the back camera gives id 1 and
		// flips useBackCamera to false, and the second block keeps id 1. With one camera the id
		// stays 0 and no correction is stored.
		if (CameraControl.getNumberOfCameras() > 1)
		{
			if (useBackCamera) {
				if (available == CameraFacing.BACK || available == CameraFacing.FRONT_AND_BACK)
					cameraId = 0;
				else {
					cameraId = 1;
					useBackCamera = false;
					prefs.putBoolean("CAM_USE_BACK_CAMERA", useBackCamera);
				}
			}

			if (!useBackCamera) {
				if (available == CameraFacing.FRONT || available == CameraFacing.FRONT_AND_BACK)
					cameraId = 1;
				else {
					cameraId = 0;
					useBackCamera = true;
					prefs.putBoolean("CAM_USE_BACK_CAMERA", useBackCamera);
				}
			}
		}

		// Preset, title, rotation offset, FPS and timestamp processing all come from
		// loadPreferences.
		cameraPreview = new CameraControl(this, highResolution ? ResolutionPreset.HIGH : ResolutionPreset.LOW, cameraId);
		cameraPreview.setTitle(cameraTitle);
		cameraPreview.setCameraRotationOffset(cameraRotation);
		cameraPreview.setFPS(cameraFps);
		cameraPreview.setImageProcessingEnabled(cameraTimestamp);

		// create the app components
		appComponents = new CameraAppComponents(this, cameraPreview);

		// button to open the camera settings overlay...
		cameraSettingsButton = (RelativeLayout)findViewById(R.id.btnCameraSettings);
		cameraSettingsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSettingsOverlay(true);
			}
		});

		Logger.info("FritzAppCam", "gallery path: " + CameraControl.getGalleryPath());

		if (destroyed)
			return;

		// set the touch handler to focus when the user touches the preview or to set the zoom
		previewFrame.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				// ACTION_DOWN starts an autofocus; every event also goes to the scale detector
				// when one exists, and returning true keeps the rest of the gesture coming.
				if (event.getAction() == MotionEvent.ACTION_DOWN && cameraPreview != null)
					cameraPreview.triggerAutoFocus();

				if (scaleDetector != null)
					scaleDetector.onTouchEvent(event);

				return true;
			}
		});

		// The server starts before the camera opens, so a port error popup can appear even when
		// the camera then fails.
		startWebServer();

		// open the camera; if there is a problem accessing the camera display an error message
		if (!cameraPreview.openCamera())
		{
			// On failure the app finishes after the popup; locks, receiver, triggers and
			// APP_VERSION are never set up.
			Analytics.trackEvent(getString(R.string.category_error), getString(R.string.action_error_cam_cannot_access));
			(new PopupDialog(this)).showPopup(new DialogCallback()
			{
				@Override
				public void onDialogResult(int eventType, List<String> dialogResult)
				{
					FritzAppCam.this.finish();
				}
			}, getString(R.string.notice), getString(R.string.error_camera), getString(R.string.button_ok), 0);
			return;
		}

		if (fboxSearchEnabled)
		{
			// start the detection of the fritz!box
			broadcastReceiver = new Tr064Receiver(this);
			registerTr064Actions();
			sendTr064Action("de.zalriza.android.tr064service.action.OPEN_MYFRITZ", false, fboxUdn);
			setSubtitle(getString(R.string.fbox_search));
		}
		else
		{
			// Without the search, the local address is resolved once and the URL shown right away.
			localAddress = getLocalIp();
			setSubtitle(getWebUrl());
		}

		// set a wake lock to keep the screen (dimmed) and the CPU on...
		PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "FRITZApp:CamWakeLock");
		wakeLock.acquire();

		// set a wifi lock to keep the wifi enabled...
		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "FRITZApp:CamWifiLock");
		// The Wi-Fi lock is acquired only when createWifiLock returned one; onDestroy releases
		// whichever locks exist.
		if (wifiLock != null)
			wifiLock.acquire();

		// Writing the version only here, after a successful open, is what ends the first-start
		// prompts for this version.
		prefs.putString("APP_VERSION", Utilities.getAppVersion(this));

		// update camera rotation
		updateCameraOrientation(getResources().getConfiguration());

		// set up triggers...
		if (audioTrigger)
			appComponents.getTriggerHandler().setAudioTrigger(true, (float)audioLevel / 100.0f);
		// Stored percentages become fractions for the handler, e.g. motionLevel 50 is passed as
		// 0.5f.
		if (motionTrigger)
			appComponents.getTriggerHandler().setMotionTrigger(true, (float)motionLevel / 100.0f);
		if (timerTrigger)
			appComponents.getTriggerHandler().setTimerTrigger(true, timerPeriod, timerBegin);

		// The flashlight and every action switch are applied even when no trigger is enabled, so
		// enabling a trigger later needs no other setup.
		appComponents.getTriggerHandler().setFlashlight(flashlightEnabled);

		// set up trigger actions...
		appComponents.getTriggerHandler().setStoreImageDevice(trigger_action_store_img_device_enable);
		appComponents.getTriggerHandler().setStoreVideoDevice(trigger_action_store_video_device_enable);

		appComponents.getTriggerHandler().setStoreImageFtp(trigger_action_store_img_ftp_enable);
		appComponents.getTriggerHandler().setStoreVideoFtp(trigger_action_store_video_ftp_enable);

		appComponents.getTriggerHandler().setEmailImage(trigger_action_email_img_enable);
		appComponents.getTriggerHandler().setEmailVideo(trigger_email_video_enable);

		appComponents.getTriggerHandler().setVideoDuration(videoDuration);

		// email server and credentials
		appComponents.getTriggerHandler().setEmailServer(emailServer);
		appComponents.getTriggerHandler().setEmailCredentials(emailAddress, emailPassword);

		// ftp server credentials
		appComponents.getTriggerHandler().setFtpSettings(ftpServer, ftpDirectory, ftpUser, ftpPassword);

		// apply audio codec
		appComponents.getAudioSampler().setCompression( webAudioCodec);

		// enable the settings button
		showSettingsButton();

		// fade out the splash screen
		fadeOutStartup();

		/* set the 'auto start' flag, so that triggers are started when the app is restarted after a reboot */
		FRITZAppCamBroadcastReceiver.setAutoStartOnBoot(this, true);

		// after a reboot, send a restart report so that the user knows the app is running again...
		if (startAfterReboot)
			sendRestartReport();

		Analytics.trackScreen(getString(R.string.screen_name_main));
	}

	/**
	 * Posts to the UI thread so receivers and handlers can call it. A view that is not a TextView
	 * throws ClassCastException, which is swallowed, and a null view is skipped.
	 */
	private void setViewText(final View view, final String text)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					TextView textView = (TextView)view;
					if (textView != null)
						textView.setText(text);
				}
				catch (Exception e)
				{

				}
			}
		});
	}

	/**
	 * Fades the splash out over 500 ms, then removes it and moves the settings button above
	 * everything.
	 */
	private void fadeOutStartup()
	{
		final RelativeLayout startupLayout = (RelativeLayout)findViewById(R.id.layout_startup);
		// Removing and re-adding moves the splash to the last child, so it draws above the camera
		// container that layoutCamera has already added.
		previewFrame.removeView(startupLayout);
		previewFrame.addView(startupLayout);

		final AnimationSet animation = new AnimationSet(false);
		Animation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setInterpolator(new AccelerateInterpolator());
		fadeOutAnim.setStartOffset(0);
		fadeOutAnim.setDuration(500);
		fadeOutAnim.setRepeatCount(0);
		animation.addAnimation(fadeOutAnim);

		animation.setAnimationListener(new AnimationListener()
		{
			@Override
			public void onAnimationRepeat(Animation anim)
			{
			}

			@Override
			public void onAnimationStart(Animation anim)
			{
			}

			@Override
			public void onAnimationEnd(Animation anim)
			{
				// startupAnimationDone is set only now, so configuration changes are handled from
				// this point on; the subtitle is revealed at the same moment.
				previewFrame.removeView(startupLayout);
				startupAnimationDone = true;

				// place the settings button above everything...
				previewFrame.removeView(cameraSettingsButton);
				previewFrame.addView(cameraSettingsButton);

				setSubtitleVisible(true);
			}
		});

		startupLayout.startAnimation(animation);
	}

	/* show the settings button panel */
	private void showSettingsButton()
	{
		ImageView imgSettings = (ImageView)findViewById(R.id.imageSettings);
		imgSettings.setVisibility(View.VISIBLE);
		imgSettings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showPopupMenu(v);
			}
		});
	}

	/* show the camera settings overlay with animation */
	private void toggleSettingsOverlay(boolean show)
	{
		// Does nothing before layoutCamera has inflated the overlay.
		if (settingsOverlay != null)
		{
			float curAlpha = settingsOverlay.getAlpha();
			if (show)
			{
				if (curAlpha >= 0 || settingsOverlay.getVisibility() != View.VISIBLE)
				{
					// The button stays hidden while the overlay is open; layoutCamera checks that
					// visibility to decide whether to reopen the overlay after a rebuild.
					cameraSettingsButton.setVisibility(View.INVISIBLE);
					settingsOverlay.setVisibility(View.VISIBLE);
					// Called after making the overlay visible, because setVisitorCount only writes
					// the text while the overlay is not GONE.
					setVisitorCount(visitorCount);

					final AnimationSet animation = new AnimationSet(false);
					// Fades from the view's current alpha to 1 over 300 ms.
					Animation fadeInAnim = new AlphaAnimation(curAlpha > -1 ? curAlpha : 0, 1);
					fadeInAnim.setInterpolator(new AccelerateInterpolator());
					fadeInAnim.setStartOffset(0);
					fadeInAnim.setDuration(300);
					fadeInAnim.setRepeatCount(0);
					animation.addAnimation(fadeInAnim);
					settingsOverlay.startAnimation(animation);
				}
			}
			else
			{
				// Hiding animates only a visible overlay; it becomes GONE and the button returns
				// when the 100 ms fade ends, not at once.
				if (settingsOverlay.getVisibility() == View.VISIBLE)
				{
					final AnimationSet animation = new AnimationSet(false);
					Animation fadeOutAnim = new AlphaAnimation(curAlpha > -1 ? curAlpha : 1, 0);
					fadeOutAnim.setInterpolator(new AccelerateInterpolator());
					fadeOutAnim.setStartOffset(10);
					fadeOutAnim.setDuration(100);
					fadeOutAnim.setRepeatCount(0);
					animation.addAnimation(fadeOutAnim);

					animation.setAnimationListener(new AnimationListener()
					{
						@Override
						public void onAnimationRepeat(Animation anim)
						{
						}

						@Override
						public void onAnimationStart(Animation anim)
						{
						}

						@Override
						public void onAnimationEnd(Animation anim)
						{
							if (settingsOverlay != null)
								settingsOverlay.setVisibility(View.GONE);
							if (cameraSettingsButton != null)
								cameraSettingsButton.setVisibility(View.VISIBLE);
						}
					});

					settingsOverlay.startAnimation(animation);
				}
			}
		}
	}

	/* layout the camera into the container - fit to screen as defined in the settings */
	private void layoutCamera(boolean fitToscreen)
	{
		if (cameraPreview == null)
			return;

		if (cameraContainer != null)
		{
			// Detaches preview and overlay from the old container and drops the detector; a new
			// detector is made below only when zoom is supported.
			cameraContainer.removeAllViews();
			previewFrame.removeView(cameraContainer);
			scaleDetector = null;
		}
		else
		{
			cameraContainer = new RelativeLayout(this);
		}

		RelativeLayout.LayoutParams params;
		if (!fitToscreen)
			params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		else
		{
			Rect visibleSize = new Rect();
			cameraPreview.getWindowVisibleDisplayFrame(visibleSize);
			Point resolution = cameraPreview.getResolutionSize();

			// Any rotation offset turns the picture by 90 degrees, so the preview's width and
			// height swap.
			if (cameraRotation !=CameraControl.CameraRotation.NONE)
			{
				// flip width and height...
				int tmp = resolution.x;
				resolution.x = resolution.y;
				resolution.y = tmp;
			}

			// find the scaling factor to fit the screen
			float screenVisibleHeight = visibleSize.bottom - visibleSize.top;
			// Example: visible height 1000 and a 640x480 preview with an offset become 480x640,
			// scale 1000/640 = 1.5625, width 750; without an offset, scale is 1000/480 and width
			// about 1333.
			float scale = screenVisibleHeight / (float)resolution.y;

			params = new RelativeLayout.LayoutParams((int)((float)resolution.x * scale), LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cameraContainer.setGravity(Gravity.CENTER);
		}

		cameraContainer.addView(cameraPreview, params);

		if (settingsOverlay == null)
		{
			settingsOverlay = getLayoutInflater().inflate(R.layout.settingsoverlay, null);
			settingsOverlay.setVisibility(View.GONE);

			zoomSeekBar = (SeekBar)settingsOverlay.findViewById(R.id.seekBarZoom);
			visitorCountText = (TextView)settingsOverlay.findViewById(R.id.textViewVisitors);
		}

		// zoomLevel is kept across rebuilds and camera switches and reapplied here.
		if (cameraPreview.getMaxZoom() > 0)
		{
			Logger.info("FritzAppCam", "zooming is supported: " + cameraPreview.getMaxZoom());

			final TextView percentText = (TextView)settingsOverlay.findViewById(R.id.textViewPercent);
			// Percent is integer math: zoomLevel 15 with max zoom 60 shows 25%.
			percentText.setText((zoomLevel * 100 / cameraPreview.getMaxZoom()) + "%");

			zoomSeekBar.setEnabled(true);
			zoomSeekBar.setMax(cameraPreview.getMaxZoom());
			zoomSeekBar.setProgress(zoomLevel);
			cameraPreview.setZoom(zoomLevel);

			zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					if (cameraPreview != null)
						cameraPreview.triggerAutoFocus();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only touches on the bar change the zoom; progress set from code during a
					// pinch comes in with fromUser false and is not applied twice.
					if (fromUser)
					{
						zoomLevel = progress;
						if (cameraPreview != null)
						{
							cameraPreview.setZoom(zoomLevel);
							int val = cameraPreview.getMaxZoom() > 0 ? zoomLevel * 100 / cameraPreview.getMaxZoom() : 0;
							percentText.setText(val + "%");
						}
					}
				}
			});

			scaleDetector = new ScaleGestureDetector(this, new SimpleOnScaleGestureListener()
			{
				@Override
				public void onScaleEnd(ScaleGestureDetector detector)
				{
					if (cameraPreview != null)
					{
						cameraPreview.setZoom(zoomLevel);
						cameraPreview.triggerAutoFocus();
					}
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector)
				{
					return true;
				}

				@Override
				public boolean onScale(ScaleGestureDetector detector)
				{
					boolean consume = true;
					if (cameraPreview == null)
						consume = true;
					else
					{
						float scaleFactor = detector.getScaleFactor();
						// The factor is turned into a signed step size capped at 1; spreading
						// fingers (factor 1.1) gives -0.1, pinching (0.9) gives 0.1.
						scaleFactor = Math.max(-1, Math.min(1.0f - scaleFactor, 1.0f));
						// With max zoom 60, a factor of 1.1 gives 60 * 0.8 * -0.1 = -4.8.
						float scaleForce = cameraPreview.getMaxZoom() * 0.8f * scaleFactor;

						// Steps under 2 are reported as unconsumed, and the detector then keeps
						// accumulating movement until a larger step is handled.
						if (Math.abs(scaleForce) < 2.0)
							consume = false;
						else
						{
							// Compound assignment narrows back to int: 15 minus -4.8 becomes 19;
							// pinching by 4.8 gives 10.
							zoomLevel -= scaleForce;

							// Clamped to 0..max zoom before it reaches the camera and the bar.
							zoomLevel = Math.max(0, Math.min(zoomLevel, cameraPreview.getMaxZoom()));

							cameraPreview.setZoom(zoomLevel);

							int val = cameraPreview.getMaxZoom() > 0 ? zoomLevel * 100 / cameraPreview.getMaxZoom() : 0;
							percentText.setText(val + "%");

							zoomSeekBar.setProgress(zoomLevel);
						}
					}

					return consume;
				}
			});
		}
		else
		{
			/* no zooming available - reset and disable the zoom seekbar */
			Logger.info("FritzAppCam", "no zooming available");
			// Without zoom the bar is reset and disabled; no detector exists, so pinches are
			// ignored.
			zoomSeekBar.setProgress(0);
			zoomSeekBar.setEnabled(false);
		}

		// The overlay is added after the preview, so it draws above it at the bottom of the
		// container.
		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		overlayParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cameraContainer.addView(settingsOverlay, overlayParams);

		// set up the button actions
		LinearLayout btnLight = (LinearLayout)settingsOverlay.findViewById(R.id.btnLight);
		btnLight.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (cameraPreview != null)
					cameraPreview.setTorchEnabled(!cameraPreview.isTorchOn());
			}
		});

		LinearLayout btnCameraSwitch = (LinearLayout)settingsOverlay.findViewById(R.id.btnCameraSwitch);
		// With fewer than two cameras the switch button stays disabled and gets no listener.
		if (CameraControl.getNumberOfCameras() < 2)
			btnCameraSwitch.setEnabled(false);
		else
		{
			btnCameraSwitch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (cameraPreview != null)
						switchCamera();
				}
			});
		}

		LinearLayout btnScreensaver = (LinearLayout)settingsOverlay.findViewById(R.id.btnScreensaver);
		btnScreensaver.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showScreensaver();
			}
		});


		TextView btnClose = (TextView)settingsOverlay.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleSettingsOverlay(false);
			}
		});

		// The container is added last, above the splash's earlier position; the button re-add
		// below keeps the button on top.
		previewFrame.addView(cameraContainer);

		// we always need the settings button on top
		previewFrame.removeView(cameraSettingsButton);
		previewFrame.addView(cameraSettingsButton);

		// show the settings overlay if the settings button is not visible
		if (cameraSettingsButton.getVisibility() != View.VISIBLE)
		{
			// Reset to GONE first so toggleSettingsOverlay fades it in again inside the new
			// container.
			settingsOverlay.setVisibility(View.GONE);
			toggleSettingsOverlay(true);
		}

		viewStack.redraw();
	}

	/* show a view and set the display name/title */
	public void showView(View v, String name, ViewRemovalGuard guard)
	{
		// Ignored before onCreate builds the stack and after onDestroy clears it; a null name
		// leaves the title as it is.
		if (viewStack != null)
		{
			viewStack.push(v, name, guard);
			if (name != null)
				setTopTitle(name);
		}
	}

	/* hide the top sub view */
	public void popView()
	{
		// The keyboard is hidden before popping, since the focused field may belong to the removed
		// view.
		if (viewStack != null)
		{
			// close the keyboard if it's open...
			InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			View focview = this.getCurrentFocus();
			if (imm != null && focview != null)
				imm.hideSoftInputFromWindow(focview.getWindowToken(),0);

			// remove the top view from the stack
			viewStack.pop();

			// display the name string for the top view on the stack
			String curtitle = viewStack.topName();
			if (curtitle != null)
				setTopTitle(curtitle);
			// Back at the main screen: reset the title bar and show the subtitle again.
			if (viewStack.size() == 0)
			{
				setTopTitle("");
				setSubtitleVisible(true);
			}
		}
	}

	/* save the current state */
	@Override
	public void onSaveInstanceState(Bundle b)
	{
		// Nothing extra is saved; settings live in prefs and are reloaded on every start.
		super.onSaveInstanceState(b);
	}

	/* handle the back key */
	@Override
	public void onBackPressed()
	{
		// check if the help page is open and if a back navigation in the web page is possible - otherwise close the page
		if (helpPage != null && viewStack.isTop(helpPage.getView()))
		{
			// goBack returning false means the page has no history; the help view is then popped
			// and its viewer destroyed, so the next showHelp builds a fresh one.
			if (!helpPage.goBack())
			{
				viewStack.pop();
				helpPage.destroy();
				helpPage = null;
			}

			// display the name string for the new top view on the stack
			String curtitle = viewStack.topName();
			if (curtitle != null)
				setTopTitle(curtitle);
			if (viewStack.size() == 0)
			{
				setTopTitle("");
				setSubtitleVisible(true);
				Analytics.trackScreen(getString(R.string.screen_name_main));
			}
		}
		else
		{
			// Other sub-views are popped one per back press; only with an empty stack does the
			// default handling close the activity.
			if (viewStack.size() > 0)
			{
				viewStack.pop();

				// display the name string for the new top view on the stack
				String curtitle = viewStack.topName();
				if (curtitle != null)
					setTopTitle(curtitle);

				if (viewStack.size() == 0)
				{
					setTopTitle("");
					setSubtitleVisible(true);
					Analytics.trackScreen(getString(R.string.screen_name_main));
				}
			}
			else
				super.onBackPressed();					// close the activity
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A result that arrives after onDestroy has nowhere to go and is dropped.
		if (permissionHelper != null)
			permissionHelper.onRequestPermissionsResult(requestCode, grantResults);
	}

	/**
	 * Null until startCamera builds it and after onDestroy releases it.
	 */
	public CameraAppComponents getAppComponents()
	{
		return appComponents;
	}

	/**
	 * Unlike popView, this leaves the keyboard alone and does not check that the stack is
	 * non-empty.
	 */
	public void closeTopView()
	{
		viewStack.pop();
		if (viewStack.size() == 0)
		{
			setSubtitleVisible(true);
			setTopTitle("");
		}
		else
		{
			String curtitle = viewStack.topName();
			if (curtitle != null)
				setTopTitle(curtitle);
		}
	}

	public void setVisitorCount(int count)
	{
		// The count is always stored; the text changes only once the overlay exists and is not
		// GONE, and toggleSettingsOverlay writes the stored count when it opens.
		visitorCount = count;
		if (visitorCountText != null && settingsOverlay.getVisibility() != View.GONE)
			visitorCountText.setText("" + visitorCount);
	}

	public void closeScreensaver()
	{
		// Pops the top view only while screensaverView is set; the system UI listener and the menu
		// handler call this to leave the black screen.
		if (screensaverView != null)
		{
			viewStack.pop();
			if (viewStack.size() == 0)
			{
				setSubtitleVisible(true);
				setTopTitle("");
			}
			else
			{
				String curtitle = viewStack.topName();
				if (curtitle != null)
					setTopTitle(curtitle);
			}
		}
	}

	public void refreshSettingsView()
	{
		// Rebuilds only while the settings screen is on the stack and swaps the new view into its
		// place; service broadcasts and every settings callback call this to keep it current.
		if (viewStack.contains(settingsView))
		{
			// Stays empty without a WAN address, so the settings view gets no external URL.
			String wan_url = wanAddress.length() > 0 ?  wanAddress + ":" + active_webport : "";

			View view = new SettingsViewBuilder(this).buildSettingsView(myFritzEnabled, myFritzUrl, fboxName,
					getLocalIp() + ":" + webport, wan_url,
					web_secure, webAdminPassword.length() > 0 || webUserPassword.length() > 0, active_web_audio,
					cameraTitle, cameraPreview.getResolution(),
					timerTrigger, audioTrigger, motionTrigger,
					trigger_action_store_img_device_enable, trigger_action_store_video_device_enable,
					trigger_action_store_img_ftp_enable, trigger_action_store_video_ftp_enable,
					trigger_action_email_img_enable, trigger_email_video_enable);

			viewStack.replaceView(settingsView, view);
			settingsView = view;
		}
	}

	/**
	 * What a fired trigger does: store images or video on the device or FTP, or mail them; loaded
	 * from TRG_ACT_* keys and changed in showTriggerSettings.
	 */
	private boolean trigger_action_store_img_device_enable, trigger_action_store_video_device_enable, trigger_action_store_img_ftp_enable, trigger_action_store_video_ftp_enable;
	private boolean trigger_action_email_img_enable, trigger_email_video_enable;
	/**
	 * Recording length handed to the trigger handler; defaults to 10 and is at least 1 after
	 * editing.
	 */
	private int videoDuration;

	/* after a reboot, send a restart report by email */
	private void sendRestartReport()
	{
		// email the boot message
		if (emailAddress.length() > 0 && emailServer.length() > 0)
		{
			// Sent only when both address and server are set; the configured address is passed in
			// both of the first two positions.
			EventReporter evr = new EventReporter(appComponents);
			evr.sendRestartReport(emailAddress, emailAddress, emailPassword, emailServer);
		}
	}

	/* shows a temporary subtitle */
	public void showTemporaryText(final String text, final int delay)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Does nothing before startCamera. The subtitle returns to defaultSubtitle after
				// delay ms, so a setSubtitle call in the meantime is the text that comes back.
				if (appComponents == null)
					return;

				setViewText(subtitleText, text);

				// restore the subtitle after the delay
				new Handler().postDelayed(new Runnable()
				{
					public void run()
					{
						try
						{
							if (appComponents != null)
								setViewText(subtitleText, defaultSubtitle);
						}
						catch (Exception e)
						{

						}
					}
				}, delay);
			}
		});
	}

	/* set a new subtitle */
	public void setSubtitle(String subtitle)
	{
		// Stored even when the text view is gone, so the latest subtitle is what showTemporaryText
		// restores.
		defaultSubtitle = subtitle;
		if (subtitleText != null)
			setViewText(subtitleText, subtitle);
	}

	/* enable or disable full screen */
	private void setFullscreen(boolean enable)
	{
		int visibility = getWindow().getDecorView().getSystemUiVisibility();

		// Enabling adds hide-navigation and fullscreen to the current flags; disabling writes the
		// current flags back unchanged.
		if (enable)
		{
			visibility = visibility | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			visibility = visibility | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		getWindow().getDecorView().setSystemUiVisibility(visibility);
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
		{
			@Override
			public void onSystemUiVisibilityChange(int visibility)
			{
				// The system clears SYSTEM_UI_FLAG_HIDE_NAVIGATION on user interaction, so any
				// touch on the black screen closes the screensaver.
				if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
					closeScreensaver();
			}
		});

		// onCreate requests no title, so the action bar is normally null and only the null check
		// runs.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (enable)
				actionBar.hide();
			else
				actionBar.show();
		}
	}

	/* show or hide the title bar */
	public void setTitleVisible(final boolean visibility)
	{
		if (titleLayout != null)
		{
			// May be called from any thread; the change is posted to the UI thread.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (titleLayout != null)
						titleLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/* show or hide the subtitle bar */
	public void setSubtitleVisible(final boolean visibility)
	{
		if (subtitleLayout != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (subtitleLayout != null)
						subtitleLayout.setVisibility(visibility ? View.VISIBLE : View.GONE);
				}
			});
		}
	}

	/* display the top title in the title bar */
	public void setTopTitle(final String title)
	{
		if (titleText != null)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// An empty title means main screen: app name, app icon and the right-side
					// layout shown, back button hidden; any other title does the opposite.
					if (title.length() == 0)
					{
						titleText.setText(getString(R.string.app_name));

						appIconView.setVisibility(View.VISIBLE);
						backButton.setVisibility(View.GONE);

						titleRightLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						titleText.setText(title);

						appIconView.setVisibility(View.GONE);
						backButton.setVisibility(View.VISIBLE);

						titleRightLayout.setVisibility(View.GONE);
					}
				}
			});
		}
	}


	/* return the preview resolution */
	public Point getPreviewResolution()
	{
		// A Point of 0,0 before the camera exists or after onDestroy.
		return cameraPreview != null ? cameraPreview.getResolutionSize() : new Point();
	}

	/* called when pausing - put up a notification */
	@Override
	@SuppressLint("NewApi")
	public void onPause()
	{
		super.onPause();

		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is shown while in background but not finishing; tapping it relaunches
		// through the launcher entry, and dismissing it fires the delete intent at
		// FRITZAppCamBroadcastReceiver.
		if (notificationManager != null && !isFinishing())
		{

			// create a notification builder
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "FRITZAppCam");

			// set up the builder
			builder.setContentTitle(getString(R.string.desktop_name));
			builder.setContentText(getString(R.string.notification_text));
			builder.setSmallIcon(R.drawable.ic_stat_notify_cam_on);
			builder.setAutoCancel(false);

			// tell the broadcast receiver that the notification was dismissed
			Intent deleteIntent = new Intent(this, FRITZAppCamBroadcastReceiver.class);
			deleteIntent.putExtra("NOTIFICATION_DISMISS", true);

			builder.setDeleteIntent(PendingIntent.getBroadcast(getApplicationContext(), notificationId, deleteIntent, 0));

			// ...and the regular actions
			Intent intent = new Intent(this, FritzAppCam.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			// From Oreo on a notification needs its channel; creating a channel that already
			// exists with the same id has no effect, so this runs on every pause.
			if (BuildInfo.isOreoOrLater())
			{
				NotificationChannel notificationChannel = new NotificationChannel("FRITZAppCam", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(notificationChannel);
			}

			// fire the notification
			notificationManager.notify(notificationId, builder.build());
		}

		// FRITZAppCamService runs only for the background period from Oreo on; onResume and
		// onDestroy stop it.
		if (BuildInfo.isOreoOrLater())
		{
			Intent svcIntent = new Intent(this, FRITZAppCamService.class);
			startService(svcIntent);
		}
	}

	/* called after resuming - cancels the notification */
	@Override
	public void onResume()
	{
		super.onResume();

		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(notificationId);

		// Called on every version; with no service running, stopService has no effect.
		Intent svcIntent = new Intent(this, FRITZAppCamService.class);
		stopService(svcIntent);
	}

	/* called on close - stop the camera, network and other background services */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Set first so posted startup steps that run later return without doing anything.
		destroyed = true;
		if (permissionHelper != null)
			permissionHelper.detach();

		/* disable the 'auto start' flag, so that triggers are NOT started when the app is restarted after a reboot */
		FRITZAppCamBroadcastReceiver.setAutoStartOnBoot(this, false);

		Logger.info("FritzAppCam", "starting to shutdown the app...");

		// cancel the notification on exit...
		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
			notificationManager.cancel(notificationId);

		// stop the background service...
		Intent svcIntent = new Intent(this, FRITZAppCamService.class);
		stopService(svcIntent);

		stopWebServer();

		if (eventReporter != null)
			eventReporter.clearUncaughtHandler();

		if (wakeLock != null)
			wakeLock.release();

		if (wifiLock != null)
			wifiLock.release();

		// Remote access is closed only if this run opened it and it was not an existing entry of
		// another service.
		if (myFritzOpened && !myFritzExists)
			sendTr064Action("de.zalriza.android.tr064service.action.CLOSE_MYFRITZ", false, fboxUdn);

		// Matches the registration condition in startCamera; unregisterTr064Receiver also checks
		// for a null receiver, e.g. when the camera never opened.
		if (fboxSearchEnabled)
			unregisterTr064Receiver();

		if (zoomSeekBar != null)
			zoomSeekBar.setOnSeekBarChangeListener(null);

		if (cameraContainer != null)
		{
			cameraContainer.removeAllViews();
			previewFrame.removeView(cameraContainer);
		}

		if (helpPage != null)
		{
			helpPage.destroy();
			helpPage = null;
		}

		if (gyroscopeListener != null)
			gyroscopeListener.stopListening();

		if (cameraPreview != null)
			cameraPreview.shutdown();

		if (webResources != null)
			webResources.shutdown();

		if (viewStack != null)
			viewStack.destroy();

		if (appComponents != null)
			appComponents.release();

		// References are dropped so later callbacks find null and the views and components can be
		// collected.
		eventReporter = null;
		appComponents = null;
		gyroscopeListener = null;
		cameraPreview = null;
		viewStack = null;
		cameraPreview = null;
		subtitleText = null;
		zoomSeekBar = null;
		previewFrame = null;
		cameraContainer = null;
		webResources = null;
		wakeLock = null;
		wifiLock = null;
		webServer = null;
		prefs = null;
		cameraSettingsButton = null;
		permissionHelper = null;

		Logger.info("FritzAppCam", "app shutdown completed");
	}

	/* load preferences and set defaults */
	private void loadPreferences()
	{
		// Fills all settings fields from prefs with defaults, then derives the active_ copies and
		// fboxSearchEnabled from them.
		appVersion = prefs.getString("APP_VERSION", "");
		clVersion = prefs.getString("CL_VERSION", "");

		// webserver...
		web_secure = prefs.getBoolean("WS_SECURE", false);
		// The key is spelled WS_AMIN_PW in every read and write here; renaming it in one place
		// would lose stored passwords.
		webAdminPassword = prefs.getString("WS_AMIN_PW", "");
		webUserPassword = prefs.getString("WS_USER_PW", "");
		webport = prefs.getInt("WS_PORT", 8080);
		web_audio = prefs.getBoolean("WS_AUDIO_SUPPORT", true);
		webAudioCodec = prefs.getBoolean("WS_AUDIO_CODEC", true);

		// camera...
		String defaultTitle = language.equalsIgnoreCase("de") ? "Meine Kamera" : "My Cam";
		cameraTitle = prefs.getString("CAM_TITLE", defaultTitle);
		useBackCamera = prefs.getBoolean("CAM_USE_BACK_CAMERA", true);
		cameraFitScreen = prefs.getBoolean("CAM_FIT_SCREEN", true);
		highResolution = prefs.getBoolean("CAM_RES_HIGH", false);

		String orientation = prefs.getString("CAM_ROTATION", CameraRotation.NONE.toString());
		// A stored name that matches none of the three leaves cameraRotation at its field default
		// NONE.
		if (orientation.equalsIgnoreCase(CameraRotation.NONE.toString()))
			cameraRotation = CameraRotation.NONE;
		else if (orientation.equalsIgnoreCase(CameraRotation.PLUS90.toString()))
			cameraRotation = CameraRotation.PLUS90;
		else if (orientation.equalsIgnoreCase(CameraRotation.MINUS90.toString()))
			cameraRotation = CameraRotation.MINUS90;

		cameraFps = prefs.getFloat("CAM_FPS", 4.0f);
		cameraTimestamp = prefs.getBoolean("CAM_TIMESTAMP", true);

		// fbox connection...
		myFritzEnabled = prefs.getBoolean("MYFRITZ_ENABLED", true);
		fboxUdn = prefs.getString("FBOX_UDN", "");

		// triggers...
		timerTrigger = prefs.getBoolean("TRG_TIMER_ENABLE", false);
		timerPeriod = prefs.getInt("TRG_TIMER_PERIOD", 10);
		timerBegin = prefs.getInt("TRG_TIMER_BEGIN", 0);
		audioTrigger = prefs.getBoolean("TRG_AUDIO_ENABLE", false);
		audioLevel = prefs.getInt("TRG_AUDIO_LEVEL", 50);
		motionTrigger = prefs.getBoolean("TRG_IMAGEMOTION_ENABLE", false);
		motionLevel = prefs.getInt("TRG_IMAGEMOTION_LEVEL", 50);

		// actions...
		trigger_action_store_img_device_enable = prefs.getBoolean("TRG_ACT_STORE_IMG_DEVICE_ENABLE", false);
		trigger_action_store_video_device_enable = prefs.getBoolean("TRG_ACT_STORE_VIDEO_DEVICE_ENABLE", false);
		trigger_action_store_img_ftp_enable = prefs.getBoolean("TRG_ACT_STORE_IMG_FTP_ENABLE", false);
		trigger_action_store_video_ftp_enable = prefs.getBoolean("TRG_ACT_STORE_VIDEO_FTP_ENABLE", false);

		videoDuration = prefs.getInt("TRG_ACT_VIDEO_RECORDING_DURATION", 10);
		trigger_action_email_img_enable = prefs.getBoolean("TRG_ACT_EMAIL_IMG_ENABLE", false);
		trigger_email_video_enable = prefs.getBoolean("TRG_ACT_EMAIL_VIDEO_ENABLE", false);
		emailAddress = prefs.getString("TRG_ACT_EMAIL_ADDR", "");
		emailPassword = prefs.getString("TRG_ACT_EMAIL_PW", "");
		emailServer = prefs.getString("TRG_ACT_EMAIL_SRV", MailSender.getDefaultServer());

		ftpServer = prefs.getString("TRG_ACT_FTP_SRV", "192.168.178.1");
		ftpDirectory = prefs.getString("TRG_ACT_FTP_DIR", "/");
		ftpUser = prefs.getString("TRG_ACT_FTP_UN", "ftpuser");
		ftpPassword = prefs.getString("TRG_ACT_FTP_PW", "");

		flashlightEnabled = prefs.getBoolean("TRG_FLASHLIGHT", false);

		// set up the variables for the active webserver...
		active_web_secure = web_secure;
		active_webport = webport;
		active_web_audio = web_audio;

		fboxSearchEnabled = myFritzEnabled;

		// always set camera to fit screen
		cameraFitScreen = true;

	}

	// update the camera orientation and re-layout
	@Override
	public synchronized void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Before the splash has faded, startCamera has already laid out the camera for the current
		// configuration.
		if (startupAnimationDone)
			updateCameraOrientation(newConfig);

	}

	// update the camera orientation and re-layout
	private synchronized void updateCameraOrientation(final Configuration newConfig)
	{

		// Posted to the UI thread; rotation and display size are read when it runs, and
		// layoutCamera runs even without a preview, where it returns at once.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (cameraPreview != null)
				{
					Display display = getWindowManager().getDefaultDisplay();
					int rotation = display.getRotation();
					int width = display.getWidth();
					int height = display.getHeight();
					cameraPreview.updatePictureRotation(newConfig.orientation, rotation, width, height);
				}

				// layout the camera/container
				layoutCamera(cameraFitScreen);
			}
		});
	}


	/* return the address where to access the local web server */
	public String getWebUrl()
	{
		String url = "http" + (active_web_secure ? "s" : "") + "://";
		url += localAddress + ":" + active_webport;
		return url;
	}

	/* return the complete address list */
	public String getAddressList()
	{
		String address;
		String url = "http" + (active_web_secure ? "s" : "") + "://";

		// One line per known address, each ending in a newline: remote-access URL, then WAN, then
		// local; an empty string when none is known.
		address = myFritzUrl.length() > 0 ?  myFritzUrl + "  (" + getString(R.string.address_extern) + ")\n" : "";
		// WAN and local lines share the http or https prefix and the active port.
		address += wanAddress.length() > 0 ?  url + wanAddress + ":" + active_webport + "  (" + getString(R.string.address_extern) + ")\n" : "";
		address += localAddress.length() > 0 ? url + localAddress + ":" + active_webport + "  (" + getString(R.string.address_local) + ")\n" : "";

		return address;
	}

	private String getShareText()
	{
		String addresses = getAddressList();
		if (addresses.length() != 0)
		{
			// {camname} becomes the camera title in parentheses with a leading space, and the
			// address lines follow the first line.
			String text = getString(R.string.url_share_text).replace("{camname}", " (" + cameraTitle + ")");
			text += "\n";

			return text + addresses;

		}

		return addresses;
	}

	/* triggers a system share dialog */
	private void shareAddress()
	{
		Analytics.trackEvent(getString(R.string.category_actions), getString(R.string.action_share));
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");

		String text = getShareText();
		// With no address known, the chooser is not opened at all.
		if (text.length()  != 0)
		{
			share.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			share.putExtra(android.content.Intent.EXTRA_TEXT, text);
			share.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(Intent.createChooser(share, getString(R.string.url_share_description)));
		}
	}

	/* send a request to the TR-064 service */
	private void sendTr064Action(String action, boolean resetUdn, String udn)
	{
		// Remembered so the box chooser and password dialogs can resend the same request.
		lastAction = action;

		Intent intent = new Intent(this, TR064Service.class);
		intent.setAction(action);
		if (resetUdn)
			intent.putExtra("FBOX_UDN_RESET", true);
		if (udn.length() > 0)
			intent.putExtra("FBOX_UDN", udn);
		// Every request carries the cookie, which the receiver compares before acting on a reply.
		intent.putExtra("PARAM_APP_COOKIE", appCookie);
		intent.putExtra("WS_PORT", active_webport);
		intent.putExtra("WS_SECURE", active_web_secure);
		startService(intent);

		// Both flags reset so the next MYFRITZ_OPENED and FBOX_FOUND start fresh, e.g. the connect
		// toast shows again.
		myFritzOpened = false;
		fboxConnected = false;
	}

	private void registerTr064Action(Tr064Receiver receiver, String action)
	{
		// One filter per action, all pointing at the same receiver.
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(receiver, filter);
	}

	/* register the receiver for all TR-064 service events */
	private void registerTr064Actions()
	{
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.MYFRITZ_OPENED");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.MYFRITZ_CLOSED");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_OPEN");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_NOT_ENABLED");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_NOT_REGISTERED");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_FOUND");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_FAILURE_CONNECTION");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_FAILURE_BOX_NOT_FOUND");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_PASSWORD");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_CHOOSE");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_FAILURE_CERTIFICATE");
		registerTr064Action(broadcastReceiver, "de.zalriza.android.tr064receiver.action.FBOX_CERTIFICATE_RESET");
	}

	private void unregisterTr064Receiver()
	{
		if (broadcastReceiver != null)
		{
			unregisterReceiver(broadcastReceiver);
			// release has an empty body, so unregistering is the only effect.
			broadcastReceiver.release();
		}
	}

	/**
	 * Static with a weak reference, so a registered receiver does not keep a finished activity
	 * alive; it writes the activity's private fields directly.
	 */
	public static class Tr064Receiver extends BroadcastReceiver
	{
		/**
		 * Action interrupted by a certificate change, replayed once FBOX_CERTIFICATE_RESET
		 * arrives.
		 */
		private String currentAction = "";
		private WeakReference<FritzAppCam> activityRef;

		public Tr064Receiver(FritzAppCam activity)
		{
			activityRef = new WeakReference<FritzAppCam>(activity);
		}

		public void release()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final FritzAppCam app = activityRef.get();
			// After the activity is collected, broadcasts are dropped.
			if (app == null)
				return;

			String action = intent.getAction();
			// A missing or foreign cookie stops processing, so replies to another instance change
			// nothing here.
			String recvMyCookie = intent.getStringExtra("PARAM_APP_COOKIE");
			if (recvMyCookie == null)
				Logger.error("FritzAppCam", "missing app cookie, ignoring the intent event!");
			else
				if (!recvMyCookie.equals(app.appCookie))
					Logger.info("FritzAppCam", "app cookie mismatch, ignoring the event");
				else
				{
					// Each branch may set a message; a non-empty one is shown as a long toast at
					// the end.
					String toastString = "";

					if ("de.zalriza.android.tr064receiver.action.MYFRITZ_OPENED".equals(action))
					{
						app.myFritzOpened = true;
						app.myFritzUrl = intent.getStringExtra("PARAM_MYFRITZ_DYN_URL");

						// Without extras the service counts as absent and enabled.
						boolean serviceExists = intent.getBooleanExtra("PARAM_MYFRITZ_SERVICE_EXISTS", false);
						boolean serviceEnabled = intent.getBooleanExtra("PARAM_MYFRITZ_SERVICE_IS_ENABLED", true);

						if (serviceExists)
						{
							// An existing but disabled entry gets a popup instead of a toast and
							// leaves its text in myFritzStatus.
							if (!serviceEnabled)
							{
								Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_myfritz_not_active));
								(new PopupDialog(app)).showPopup(null, app.getString(R.string.notice), app.getString(R.string.myfritz_exists_and_disabled), app.getString(R.string.button_ok), 0);
								toastString = "";
								app.myFritzStatus = app.getString(R.string.myfritz_exists_and_disabled);
							}
							else
							{
								toastString = context.getResources().getString(R.string.myfritz_already_exists);
								app.myFritzStatus = app.getString(R.string.myfritz_already_exists);
							}
						}
						else
						{
							toastString = context.getResources().getString(R.string.myfritz_opened);
						}

						app.myFritzExists = serviceExists;

						// the existing service is our own registration?
						String mfName = intent.getStringExtra("PARAM_MYFRITZ_SERVICE_NAME");
						// An enabled entry named after this app is treated as this app's own, so
						// onDestroy closes it again.
						if (mfName != null && serviceEnabled && mfName.equalsIgnoreCase("FRITZ!App Cam"))
							app.myFritzExists = false;

						// refresh the setting view
						app.refreshSettingsView();

						// refresh the MyFRITZ!Net view
						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.MYFRITZ_CLOSED".equals(action))
					{
						// The closed toast appears only if this run had seen remote access open;
						// sendTr064Action clears that flag on each request.
						if (app.myFritzOpened)
							toastString = context.getResources().getString(R.string.myfritz_closed);
					}
					else
					if ("de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_NOT_ENABLED".equals(action))
					{
						toastString = context.getResources().getString(R.string.myfritz_not_enabled);
						app.myFritzStatus = app.getString(R.string.myfritz_not_enabled);
						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_NOT_REGISTERED".equals(action))
					{
						Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_myfritz_not_configured));
						toastString = context.getResources().getString(R.string.myfritz_not_setup);
						app.myFritzStatus = app.getString(R.string.myfritz_not_setup);
						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.MYFRITZ_FAILURE_OPEN".equals(action))
					{
						app.portOccupiedBy = intent.getStringExtra("PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY");
						// With a port owner reported, the popup text also becomes the status;
						// otherwise a generic failure toast and status are used.
						if (app.portOccupiedBy != null)
						{
							Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_myfritz_cannot_register));
							Logger.info("FritzAppCam", "MyFRITZ!-Port occupied by service: " + (app.portOccupiedBy != null ? app.portOccupiedBy : "no"));

							String popupString = app.getString(R.string.myfritz_port_occupied);

							(new PopupDialog(app)).showPopup(null, app.getString(R.string.notice), popupString, app.getString(R.string.button_ok), 0);

							// this info message appears in the MyFRITZ!Net view...
							app.myFritzStatus = popupString;
						}
						else
						{
							toastString = app.getString(R.string.myfritz_failure_open);
							app.myFritzStatus = app.getString(R.string.myfritz_failure_open);
						}

						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_FOUND".equals(action))
					{
						app.localAddress = intent.getStringExtra("PARAM_FBOX_HOSTNAME");
						app.fboxName = intent.getStringExtra("PARAM_FBOX_DISPLAYNAME");
						app.fboxOsVersion = intent.getStringExtra("PARAM_FBOX_OSVERSION");
						app.wanAddress = intent.getStringExtra("PARAM_FBOX_WAN_IP");

						// Values shorter than two characters are discarded, so the WAN line stays
						// out of address lists.
						if (app.wanAddress.length() < 2)
							app.wanAddress = "";

						// the host name from the fbox can be a dns name, an IP address or empty;
						// if it is empty or an IP address, use the local IP address instead

						boolean stringIsIP = false;
						if (app.localAddress.length() != 0)
						{
							// Matches four dot-separated parts from 0 to 255 without leading
							// zeros; a part like 01 fails because no alternative allows it.
							final Pattern IP_ADDRESS = Pattern.compile(
									"^(25[0-5]|2[0-4]\\d|\\d|[1-9]\\d|1\\d\\d)"
									+ "(\\.(25[0-5]|2[0-4]\\d|\\d|[1-9]\\d|1\\d\\d)){3}$");
							Matcher matcher = IP_ADDRESS.matcher(app.localAddress);
							stringIsIP = matcher.matches();
						}

						// Only a DNS name from the box is kept; an empty name or a bare IP is
						// replaced by the device's own address.
						if (app.localAddress.length() == 0 || stringIsIP)
							app.localAddress = app.getLocalIp();

						if (!app.fboxConnected)
							toastString = app.getString(R.string.fbox_connect) + " " + app.fboxName;

						app.fboxConnected = true;
						// The subtitle switches from the search text to the web URL once the box
						// is found.
						app.setSubtitle(app.getWebUrl());

						if (app.webServer != null)
							app.webServer.setFboxName(app.fboxName);

						// refresh the setting view
						app.refreshSettingsView();
						// refresh the MyFRITZ!Net view
						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_FAILURE_BOX_NOT_FOUND".equals(action))
					{
						Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_no_fbox));

						app.localAddress = app.getLocalIp();
						app.setSubtitle(app.getWebUrl());
						toastString = app.getString(R.string.fbox_not_found);

						app.refreshMyFritzView();
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_FAILURE_CONNECTION".equals(action))
					{
						app.wanAddress = intent.getStringExtra("PARAM_FBOX_WAN_IP");
						String reason = intent.getStringExtra("PARAM_FAILURE_REASON");            // one of the ConnectionStatus values
						// The reason is compared with ConnectionStatus names; each branch falls
						// back to the local address, and only the last shows the raw reason text.
						if (reason.contentEquals(ConnectionStatus.WLAN_DISCONNECT.toString()) || reason.contentEquals(ConnectionStatus.WLAN_OFF.toString()))
						{
							app.localAddress = app.getLocalIp();
							app.setSubtitle(app.getWebUrl());
						}
						else
						if (reason.contentEquals(ConnectionStatus.FRITZBOX_VERSION.toString()))
						{
							app.localAddress = app.getLocalIp();
							app.setSubtitle(app.getWebUrl());

							(new PopupDialog(app)).showPopup(null, app.getString(R.string.notice), app.getString(R.string.fbox_version_mismatch), app.getString(R.string.button_ok), 8000);
						}
						else
						if (reason.contentEquals(ConnectionStatus.FRITZBOX_NOTR064.toString()))
						{
							Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_no_fbox));

							app.localAddress = app.getLocalIp();
							app.setSubtitle(app.getWebUrl());

							(new PopupDialog(app)).showPopup(null, "", app.getString(R.string.fbox_cannot_connect), app.getString(R.string.button_ok), 0);
						}
						else
						{
							Analytics.trackEvent(app.getString(R.string.category_error), app.getString(R.string.action_error_no_fbox));

							app.localAddress = app.getLocalIp();
							app.setSubtitle(app.getWebUrl());
							String popupString = app.getString(R.string.fbox_conn_problem) + ": " + reason;

							(new PopupDialog(app)).showPopup(null, "", popupString, app.getString(R.string.button_ok), 0);
						}
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_CHOOSE".equals(action))
					{
						ArrayList boxList = intent.getParcelableArrayListExtra("PARAM_FBOX_BOXES");
						(new FBoxChooserDialog(app)).showChooser(new DialogCallback()
						{
							@Override
							public void onDialogResult(int eventType, List<String> dialogResult)
							{
								// A non-negative result is a selection: its UDN is stored and the
								// last request is sent again for that box; dismissal falls back to
								// the local URL.
								if (eventType >= 0)
								{
									String udn = dialogResult.get(0);

									app.fboxUdn = udn;
									app.prefs.putString("FBOX_UDN", app.fboxUdn);

									// udn ok, now start over with the selected fbox
									app.sendTr064Action(app.lastAction, false, app.fboxUdn);
								}
								else
								{
									// dismissed
									app.localAddress = app.getLocalIp();
									app.setSubtitle(app.getWebUrl());
								}
							}
						}, boxList);
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_PASSWORD".endsWith(action))
					{
						String boxname = intent.getStringExtra("PARAM_FBOX_DISPLAYNAME");
						boolean anonymousEnabled = intent.getBooleanExtra("PARAM_FBOX_ANONYM_LOGIN", false);

						(new PasswordDialog(app)).showPasswordDialog(new DialogCallback()
						{
							@Override
							public void onDialogResult(int eventType, List<String> dialogResult)
							{
								// Result 1 stores the entered name and password under FBOX_UNAME
								// and FBOX_PW and resends the last request; any other result falls
								// back to the local URL.
								if (eventType == 1)
								{
									// use the result
									String username = dialogResult.get(0);             // user name (may be zero length)
									String password = dialogResult.get(1);             // user password
									app.prefs.putString("FBOX_UNAME", username);
									app.prefs.putString("FBOX_PW", password);

									app.sendTr064Action(app.lastAction, false,  app.fboxUdn);
								}
								else
								{
									// dismissed
									app.localAddress = app.getLocalIp();
									app.setSubtitle(app.getWebUrl());
								}
							}
						}, anonymousEnabled, app.getString(R.string.fritzbox) + ": " + boxname);
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_FAILURE_CERTIFICATE".equals(action))
					{
						final String udn = intent.getStringExtra("PARAM_FBOX_UDN");
						String fingerprint = intent.getStringExtra("PARAM_FBOX_FINGERPRINT");
						currentAction = intent.getStringExtra("PARAM_FBOX_CURRENT_ACTION");
						// Without both UDN and fingerprint no dialog is shown and currentAction
						// keeps the interrupted action.
						if (udn != null && fingerprint != null)
						{
							String msg = app.getString(R.string.certificate_changed);
							// The fingerprint replaces %s in the message.
							msg = msg.replace("%s", fingerprint);

							(new TwoButtonDialog(app)).showTwoButtonDialog(new DialogCallback()
							{
								@Override
								public void onDialogResult(int eventType, List<String> dialogResult)
								{
									// Result 6 refuses the new certificate and drops the
									// interrupted action; any other result asks the service to
									// reset the stored certificate for that UDN.
									if (eventType == 6)
									{
										// the user does not want to accept the new fingerprint...
										currentAction = "";
										app.localAddress = app.getLocalIp();
										app.setSubtitle(app.getWebUrl());
									}
									else
									{
										// start over and reset the certificate
										new Handler().postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												app.sendTr064Action("de.zalriza.android.tr064service.action.ACTION_RESET_FBOX_CERT", false,  udn);
											}
										}, 100);
									}

								}
							}, app.getString(R.string.certificate_changed_title),
									msg,
									app.getString(R.string.certificate_positive),
									app.getString(R.string.button_cancel));
						}
					}
					else
					if ("de.zalriza.android.tr064receiver.action.FBOX_CERTIFICATE_RESET".equals(action))
					{
						final String udn = intent.getStringExtra("PARAM_FBOX_UDN");

						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// The interrupted action is replayed for the same box and then
								// forgotten.
								app.sendTr064Action(currentAction, false, udn);
								currentAction = "";
							}
						}, 100);
					}
					else
					{
						Logger.info("FritzAppCam", "*** service broadcast received: " + action);
					}

					// An empty toastString means the branch showed a popup or nothing.
					if (toastString.length() > 0)
						Toast.makeText(context, toastString, Toast.LENGTH_LONG).show();
				}
		}
	}

	/* return the application context */
	public Context getAppContext()
	{
		return getApplicationContext();
	}

	/* return the current local IP address */
	public String getLocalIp()
	{
		String ip;
		// A known localAddress, from the box or set earlier, wins; otherwise the Wi-Fi address is
		// used, and with none it falls back to Utilities.getLocalIpAddress.
		if (localAddress.length() > 0)
			ip = localAddress;
		else
		{
			ip = Utilities.getWifiIpAddress(getAppContext());
			if (ip.equalsIgnoreCase("0.0.0.0"))
			{
				// if we are not on wifi, grab the local address
				ip = Utilities.getLocalIpAddress(getAppContext());
			}
		}
		return ip;
	}

	// start the web server once; show an error popup if the port cannot be used
	private void startWebServer()
	{
		if (webServerStarted)
			return;

		// Set before the attempt, so a failed start is not retried until stopWebServer clears the
		// flag.
		webServerStarted = true;
		try
		{
			Logger.info("FritzAppCam", "start web server");
			// Uses the current web_secure and webport values, which match the active_ copies at
			// startup.
			webServer = new WebServer(web_secure, webport, webResources, appComponents);
			webServer.setCredentials(webAdminPassword, webUserPassword);
			webServer.setAudioEnabled(web_audio);
			webServer.setVersion(Utilities.getVersionCode(this), Utilities.getVersionName(this));
		}
		catch (IOException e)
		{
			Logger.error("FritzAppCam", e.getMessage());

			Analytics.trackEvent(getString(R.string.category_error), getString(R.string.action_error_access_port));
			(new PopupDialog(this)).showPopup(new DialogCallback()
			{
				@Override
				public void onDialogResult(int eventType, List<String> dialogResult)
				{
					// After the port error, the web server settings open with the restart notice
					// enabled, so a new port can be chosen.
					FritzAppCam.this.showWebServerSettings(true, null);
				}
			}, "", getString(R.string.ws_invalid_port) + "\n" + e.getMessage(), getString(R.string.button_ok), 0);
		}
	}

	// stop the webserver
	private void stopWebServer()
	{
		// Cleared even without a server, allowing a later startWebServer to try again.
		webServerStarted = false;

		if (webServer != null)
		{
			Logger.info("FritzAppCam", "stop web server");
			webServer.stop();
			webServer = null;
		}
	}

	/* switch camera */
	private void switchCamera()
	{
		if (cameraPreview != null)
		{
			// if we have front and back camera, switch the camera and re-layout
			if (availableCameras == CameraControl.CameraFacing.FRONT_AND_BACK)
			{
				// Only with both cameras available does it flip and store the choice and rebuild
				// the layout; otherwise only the rotation update below runs.
				useBackCamera = !useBackCamera;
				prefs.putBoolean("CAM_USE_BACK_CAMERA", useBackCamera);
				cameraPreview.switchCamera(useBackCamera ? CameraFacing.BACK : CameraFacing.FRONT);

				layoutCamera(cameraFitScreen);
			}

			// update the picture rotation...
			runOnUiThread(new Runnable()
			{
				// The picture rotation is refreshed on the UI thread from the current
				// configuration and display.
				@Override
				public void run()
				{
					if (cameraPreview != null)
					{
						Display display = getWindowManager().getDefaultDisplay();
						int rotation = display.getRotation();
						int width = display.getWidth();
						int height = display.getHeight();
						cameraPreview.updatePictureRotation(getResources().getConfiguration().orientation, rotation, width, height);
					}
				}
			});
		}
	}

	/* show a black screensaver view */
	private void showScreensaver()
	{
		// Does nothing before startCamera.
		if (appComponents == null)
			return;

		Analytics.trackEvent(getString(R.string.category_actions), getString(R.string.action_screensaver));
		setTitleVisible(false);
		setSubtitleVisible(false);
		setFullscreen(true);

		// show a black view
		screensaverView = new BlackViewBuilder(this).createBlackView();

		// The guard leaves fullscreen, shows the title again and clears screensaverView, then
		// returns true.
		viewStack.push(screensaverView, getString(R.string.menu_screensaver), new ViewRemovalGuard()
		{
			@Override
			public boolean canRemove(View view)
			{
				setFullscreen(false);
				setTitleVisible(true);
				screensaverView = null;
				return true;
			}
		});
	}

	/* display the help pages */
	public void showHelp(final String page)
	{
		// A second call brings the existing help view to the top without loading the requested
		// page.
		if (helpPage == null)
		{
			helpPage = new HelpViewer();
			final View view = helpPage.createView(this);

			// Example: page index with language en loads /help/en/index.html.
			String filename = page.toLowerCase() + ".html";
			String title = getString(R.string.menu_help);
			viewStack.push(view, title, null);
			setTopTitle(title);
			helpPage.loadPage("/help/" + language + "/" + filename, null);
		}
		else
			viewStack.moveToTop(helpPage.getView());

		// Only the listed page names are tracked; other names load without an event.
		if (page.equals("index"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_main));
		else
		if (page.equals("sensors"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_mgm));
		else
		if (page.equals("sensors_trigger"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_mgm_trigger));
		else
		if (page.equals("sensors_action"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_mgm_storage));
		else
		if (page.equals("fritznas"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_mgm_fritznas));
		else
		if (page.equals("myfritz"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_myfritz));
		else
		if (page.equals("myfritz_search"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_fbox_search));
		else
		if (page.equals("camera_rotation"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_cam_rotation));
		else
		if (page.equals("access_security"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_access_security));
		else
		if (page.equals("access_port"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_access_port));
		else
		if (page.equals("access_password"))
			Analytics.trackEvent(getString(R.string.category_help), getString(R.string.action_help_access_pw));
	}

	/**
	 * Settings is removed while its screen is open, and help and settings while help is on top.
	 */
	private void hideMenuItems(Menu menu)
	{
		if (viewStack.contains(settingsView))
			menu.removeItem(R.id.menu_settings);

		if (helpPage != null && viewStack.isTop(helpPage.getView()))
		{
			menu.removeItem(R.id.menu_help);
			menu.removeItem(R.id.menu_settings);
		}
	}

	protected void showPopupMenu(View view)
	{
		PopupMenu popupMenu = new PopupMenu(this, view);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Popup menu picks go through the same handler as the options menu.
				return FritzAppCam.this.onOptionsItemSelected(item);
			}
		});
		popupMenu.getMenuInflater().inflate(R.menu.mainmenu, popupMenu.getMenu());
		hideMenuItems(popupMenu.getMenu());
		popupMenu.show();
	}

	/* create the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without inflating; onPrepareOptionsMenu rebuilds the menu each time it
		// opens.
		return true;
	}

	/* customize the options menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// Cleared and inflated again each time, so hideMenuItems sees the current stack.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		hideMenuItems(menu);
		return true;
	}

	/**
	 * References to pushed sub-views; the refresh methods use them to find the view on the stack,
	 * and screensaverView and aboutView being non-null means those screens are open.
	 */
	private View settingsView, myFritzView, screensaverView, aboutView;

	/* handle the menu item actions */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item == null)
			return true;

		// An open screensaver or about view is closed before any menu action runs.
		if (screensaverView != null)
			closeScreensaver();

		if (aboutView != null)
			closeTopView();

		switch (item.getItemId())
		{
			case R.id.menu_settings:
			{
				// Nothing happens before the camera exists, since the view needs its resolution.
				if (cameraPreview == null)
					break;

				Analytics.trackScreen(getString(R.string.screen_name_settings));
				setSubtitleVisible(false);
				setTopTitle(getString(R.string.menu_settings));

				String wan_url = wanAddress.length() > 0 ?  wanAddress + ":" + active_webport : "";

				View view = new SettingsViewBuilder(this).buildSettingsView(myFritzEnabled, myFritzUrl, fboxName,
						getLocalIp() + ":" + webport, wan_url,
						web_secure, webAdminPassword.length() > 0 || webUserPassword.length() > 0, active_web_audio,
						cameraTitle, cameraPreview.getResolution(),
						timerTrigger, audioTrigger, motionTrigger,
						trigger_action_store_img_device_enable, trigger_action_store_video_device_enable,
						trigger_action_store_img_ftp_enable, trigger_action_store_video_ftp_enable,
						trigger_action_email_img_enable, trigger_email_video_enable);

				// An open settings screen is replaced in place; otherwise the new one is pushed.
				if (viewStack != null)
					if (!viewStack.replaceView(settingsView, view))
						viewStack.push(view, getString(R.string.menu_settings), null);

				settingsView = view;
				break;
			}

			case R.id.menu_help:
			{
				setSubtitleVisible(false);
				showHelp("index");

				break;
			}

			case R.id.menu_about:
			{
				Analytics.trackScreen(getString(R.string.screen_name_about));

				setTopTitle(getString(R.string.menu_about));
				setSubtitleVisible(false);

				// aboutView is cleared by its guard, so the next menu action knows it is gone.
				aboutView = new InfoView(this).buildView(viewStack);
				viewStack.push(aboutView, getString(R.string.menu_about), new ViewRemovalGuard()
				{
					@Override
					public boolean canRemove(View view)
					{
						aboutView = null;
						return true;
					}
				});

				break;
			}

			case R.id.menu_feedback:
			{
				// The box name and OS version reported by FBOX_FOUND go to the feedback screen and
				// are empty before a box is found.
				Intent intent = new Intent(this, CamFeedbackActivity.class);
				intent.putExtra("EXTRA_BOX_NAME", fboxName);
				intent.putExtra("EXTRA_BOX_OS", fboxOsVersion);
				startActivity(intent);

				break;
			}

			case R.id.menu_exit:
			{
				finish();
				break;
			}

			default:
			{
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}

	public void resetFboxSearch()
	{
		// Forgets the chosen box and its addresses, stores the empty UDN and starts a new search
		// with the reset flag set.
		subtitleText.setText(getString(R.string.fbox_search));

		myFritzUrl = "";
		myFritzStatus = "";
		fboxUdn = "";
		fboxName = "";
		wanAddress = "";

		prefs.putString("FBOX_UDN", fboxUdn);
		sendTr064Action("de.zalriza.android.tr064service.action.OPEN_MYFRITZ", true, "");
	}

	/**
	 * cameraFitScreen is stored but forced to true in every loadPreferences.
	 */
	private boolean cameraFitScreen = true, highResolution = false;
	private CameraRotation cameraRotation = CameraRotation.NONE;
	private String cameraTitle = "";
	private boolean cameraTimestamp = true;
	private float cameraFps = 4.0f;
	/**
	 * Compression switch for the audio sampler, stored as WS_AUDIO_CODEC.
	 */
	private boolean webAudioCodec = false;
	/**
	 * Filled in startCamera; switchCamera and the camera settings act on the front/back choice
	 * only when this is FRONT_AND_BACK.
	 */
	private CameraFacing availableCameras = CameraFacing.NONE;
	/**
	 * Zoom step in 0..max zoom, shared by the seek bar and the pinch gesture.
	 */
	private int zoomLevel = 0;
	private CameraAppComponents appComponents;
	private CameraControl cameraPreview;

	private GyroscopeListener gyroscopeListener;

	public void showCameraSettings()
	{
		// Values before editing, so only real changes cause a relayout, a stored change or an
		// analytics event.
		final boolean cameraFitScreenBefore = cameraFitScreen;
		final boolean hiResBefore = highResolution;
		final CameraRotation rotationBefore = cameraRotation;
		final float fpsBefore = cameraFps;
		final boolean timestampBefore = cameraTimestamp;
		final boolean useBackCameraBefore = useBackCamera;

		DialogCallback dialogCallback = new DialogCallback()
		{
			@Override
			public void onDialogResult(int eventType, List<String> dialogResult)
			{
				if (eventType == 1)
				{
					// Results by position: 0 title, 1 back camera, 2 fit, 3 high resolution, 4
					// rotation, 5 timestamp, 6 FPS.
					cameraTitle = dialogResult.get(0);
					prefs.putString("CAM_TITLE", cameraTitle);
					cameraPreview.setTitle(cameraTitle);

					// The back-camera answer is read and stored only when both cameras exist.
					if (availableCameras == CameraControl.CameraFacing.FRONT_AND_BACK)
					{
						String back = dialogResult.get(1);
						useBackCamera = back.equals("true");
						prefs.putBoolean("CAM_USE_BACK_CAMERA", useBackCamera);
						cameraPreview.switchCamera(useBackCamera ? CameraFacing.BACK : CameraFacing.FRONT);
					}

					if (useBackCameraBefore != useBackCamera)
					{
						Analytics.trackEvent(getString(R.string.category_settings_camera), getString(useBackCamera ? R.string.action_settings_camera_back : R.string.action_settings_camera_front));
					}

					String param = dialogResult.get(2);
					cameraFitScreen = param.equalsIgnoreCase("true");
					if (cameraFitScreenBefore != cameraFitScreen)
					{
						prefs.putBoolean("CAM_FIT_SCREEN", cameraFitScreen);
						// The container is rebuilt only when the fit setting really changed.
						layoutCamera(cameraFitScreen);
					}

					String res = dialogResult.get(3);
					highResolution = res.equalsIgnoreCase("true");
					if (hiResBefore != highResolution)
					{
						// A resolution change needs a relayout, since fit-to-screen sizing depends
						// on it.
						cameraPreview.setResolution(highResolution ? ResolutionPreset.HIGH : ResolutionPreset.LOW);
						layoutCamera(cameraFitScreen);
						Analytics.trackEvent(getString(R.string.category_settings_camera), getString(highResolution ? R.string.action_settings_camera_res_high : R.string.action_settings_camera_res_low));
					}
					prefs.putBoolean("CAM_RES_HIGH", highResolution);

					String rotation = dialogResult.get(4);
					// Rotation 0, 1 and 2 map to NONE, PLUS90 and MINUS90; any other value keeps
					// the previous rotation.
					if (rotation.equalsIgnoreCase("0"))
						cameraRotation = CameraRotation.NONE;
					else
						if (rotation.equalsIgnoreCase("1"))
							cameraRotation = CameraRotation.PLUS90;
						else
							if (rotation.equalsIgnoreCase("2"))
								cameraRotation = CameraRotation.MINUS90;

					if (cameraRotation != rotationBefore)
					{
						prefs.putString("CAM_ROTATION", cameraRotation.toString());
						cameraPreview.setCameraRotationOffset(cameraRotation);
						// Applies the new offset through the full orientation update, which also
						// rebuilds the layout.
						updateCameraOrientation(getResources().getConfiguration());

						Analytics.trackLabeledEvent(getString(R.string.category_settings_camera), getString(R.string.action_settings_camera_rotation), cameraRotation.name());
					}

					String timestamp = dialogResult.get(5);
					cameraTimestamp = timestamp.equalsIgnoreCase("true");
					prefs.putBoolean("CAM_TIMESTAMP", cameraTimestamp);
					cameraPreview.setImageProcessingEnabled(cameraTimestamp);
					if (timestampBefore != cameraTimestamp)
					{
						Analytics.trackEvent(getString(R.string.category_settings_camera), getString(cameraTimestamp ? R.string.action_settings_camera_timestamp_on : R.string.action_settings_camera_timestamp_off));
					}

					String fps = dialogResult.get(6);

					try
					{
						// Text that does not parse as a float keeps the previous FPS, which is
						// then stored again.
						cameraFps = Float.valueOf(fps);
					}
					catch (NumberFormatException e)
					{
						Logger.error("FritzAppCam", "could not get FPS");
					}

					prefs.putFloat("CAM_FPS", cameraFps);
					cameraPreview.setFPS(cameraFps);

					// Compared with a tolerance because the values are floats.
					if (Math.abs(fpsBefore - cameraFps) > 1e-05f)
						Analytics.trackLabeledEvent(getString(R.string.category_settings_camera), getString(R.string.action_settings_camera_fps), "" + cameraFps);

					refreshSettingsView();
				}
			}
		};

		View camSettings = new CameraSettingsViewBuilder(this).buildEditView(dialogCallback, cameraTitle,
				availableCameras, useBackCamera, cameraFitScreen, highResolution, cameraRotation, cameraTimestamp, cameraFps);

		if (camSettings != null)
			viewStack.push(camSettings, getString(R.string.menu_camera), null);
	}

	public void refreshMyFritzView()
	{
		// if the MyFRITZ!Net config page is open, the content needs to be updated...
		if (viewStack.contains(myFritzView))
			showMyFritzSettings();
	}

	public void showMyFritzSettings()
	{
		final boolean myFritzEnabledBefore = myFritzEnabled;

		DialogCallback callback = new DialogCallback()
		{
			@Override
			public void onDialogResult(int eventType, List<String> dialogResult)
			{
				if (eventType == 1)
				{
					String enabled = dialogResult.get(0);
					myFritzEnabled = enabled.equalsIgnoreCase("true");

					prefs.putBoolean("MYFRITZ_ENABLED", myFritzEnabled);

					// The enabled flag is stored now, but this run's search follows
					// fboxSearchEnabled, so a change brings a notice instead of restarting the
					// search.
					if (myFritzEnabledBefore != myFritzEnabled)
					{
						Analytics.trackEvent(getString(R.string.category_settings_myfritz), getString(myFritzEnabled ? R.string.action_settings_myfritz_on : R.string.action_settings_myfritz_off));

						(new PopupDialog(FritzAppCam.this)).showPopup(null, getString(R.string.notice), getString(R.string.ws_change_notice), getString(R.string.button_ok), 3000);
					}

					refreshSettingsView();
				}
			}
		};

		MyFritzSettingsView myFritzSettingsView = new MyFritzSettingsView(this);
		View myFritzSettings = myFritzSettingsView.createView(callback, myFritzEnabled, fboxSearchEnabled, fboxName, myFritzUrl, myFritzStatus);

		if (myFritzSettings != null)
		{
			// An open remote-access view is replaced in place; otherwise the new one is pushed.
			if (!viewStack.replaceView(myFritzView, myFritzSettings))
				viewStack.push(myFritzSettings, getString(R.string.menu_myfritz), null);

			myFritzView = myFritzSettings;
		}
	}

	public void showTriggerSettings()
	{
		// store previous values...
		final boolean timerTriggerBefore = timerTrigger;
		final int timerPeriodBefore = timerPeriod;
		final int timerBeginBefore = timerBegin;
		final boolean audioTriggerBefore = audioTrigger;
		final int audioTriggerLevelBefore = audioLevel;
		final boolean motionTriggerBefore = motionTrigger;
		final int motionTriggerLevelBefore = motionLevel;

		DialogCallback dialogCallback = new DialogCallback()
		{
			@Override
			public void onDialogResult(int eventType, List<String> dialogResult)
			{
				if (eventType == 1)
				{
					// Results by position: 0-1 timer and period, 2-3 audio, 4-5 motion, 6-11
					// action switches, 12 video duration, 13-15 mail, 16-19 FTP, 20 flashlight, 21
					// timer begin.
					timerTrigger = dialogResult.get(0).equals("true");

					int tmpInt = 0;
					try
					{
						tmpInt = Integer.valueOf(dialogResult.get(1));
					}
					catch (NumberFormatException e)
					{

					}

					// Unparsable or small values end up at least 1: both x and 0 give a period of
					// 1.
					timerPeriod = tmpInt < 1 ? 1 : tmpInt;

					tmpInt = 0;
					try
					{
						tmpInt = Integer.valueOf(dialogResult.get(21));
					}
					catch (NumberFormatException e)
					{

					}

					timerBegin = tmpInt;
					audioTrigger = dialogResult.get(2).equals("true");

					tmpInt = 0;
					try
					{
						tmpInt = Integer.valueOf(dialogResult.get(3));
					}
					catch (NumberFormatException e)
					{

					}

					// An unparsable level becomes 0.
					audioLevel = tmpInt;
					motionTrigger = dialogResult.get(4).equals("true");

					tmpInt = 0;
					try
					{
						tmpInt = Integer.valueOf(dialogResult.get(5));
					}
					catch (NumberFormatException e)
					{

					}

					motionLevel = tmpInt;

					// Timer settings go to prefs and the handler only if one of the three changed.
					if (timerPeriod != timerPeriodBefore || timerTrigger != timerTriggerBefore || timerBeginBefore != timerBegin)
					{
						prefs.putBoolean("TRG_TIMER_ENABLE", timerTrigger);
						prefs.putInt("TRG_TIMER_PERIOD", timerPeriod);
						prefs.putInt("TRG_TIMER_BEGIN", timerBegin);
						appComponents.getTriggerHandler().setTimerTrigger(timerTrigger, timerPeriod, timerBegin);

						if (timerTrigger != timerTriggerBefore && timerTrigger)
							Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_trig_timer));

						if (timerPeriod != timerPeriodBefore)
							Analytics.trackLabeledEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_video_period), "" + timerPeriod);
					}

					if (audioLevel != audioTriggerLevelBefore || audioTrigger != audioTriggerBefore)
					{
						prefs.putBoolean("TRG_AUDIO_ENABLE", audioTrigger);
						prefs.putInt("TRG_AUDIO_LEVEL", audioLevel);
						appComponents.getTriggerHandler().setAudioTrigger(audioTrigger, (float)audioLevel / 100.0f);
					}

					if (motionLevel != motionTriggerLevelBefore || motionTrigger != motionTriggerBefore)
					{
						prefs.putBoolean("TRG_IMAGEMOTION_ENABLE", motionTrigger);
						prefs.putInt("TRG_IMAGEMOTION_LEVEL", motionLevel);
						appComponents.getTriggerHandler().setMotionTrigger(motionTrigger, (float)motionLevel / 100.0f);
					}

					// Analytics compares with the old value before the field is overwritten.
					if (trigger_action_store_img_device_enable != dialogResult.get(6).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_img_gallery));
					if (trigger_action_store_video_device_enable != dialogResult.get(7).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_video_gallery));

					trigger_action_store_img_device_enable = dialogResult.get(6).equals("true");
					trigger_action_store_video_device_enable = dialogResult.get(7).equals("true");

					prefs.putBoolean("TRG_ACT_STORE_IMG_DEVICE_ENABLE", trigger_action_store_img_device_enable);
					prefs.putBoolean("TRG_ACT_STORE_VIDEO_DEVICE_ENABLE", trigger_action_store_video_device_enable);

					if (trigger_action_store_img_ftp_enable != dialogResult.get(8).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_img_ftp));
					if (trigger_action_store_video_ftp_enable != dialogResult.get(9).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_video_ftp));

					trigger_action_store_img_ftp_enable = dialogResult.get(8).equals("true");
					trigger_action_store_video_ftp_enable = dialogResult.get(9).equals("true");

					prefs.putBoolean("TRG_ACT_STORE_IMG_FTP_ENABLE", trigger_action_store_img_ftp_enable);
					prefs.putBoolean("TRG_ACT_STORE_VIDEO_FTP_ENABLE", trigger_action_store_video_ftp_enable);

					if (trigger_action_email_img_enable != dialogResult.get(10).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_img_email));
					if (trigger_email_video_enable != dialogResult.get(11).equals("true"))
						Analytics.trackEvent(getString(R.string.category_settings_mgm), getString(R.string.action_settings_mgm_store_video_email));

					trigger_action_email_img_enable = dialogResult.get(10).equals("true");
					trigger_email_video_enable = dialogResult.get(11).equals("true");

					prefs.putBoolean("TRG_ACT_EMAIL_IMG_ENABLE", trigger_action_email_img_enable);
					prefs.putBoolean("TRG_ACT_EMAIL_VIDEO_ENABLE", trigger_email_video_enable);

					tmpInt = 0;
					try
					{
						tmpInt = Integer.valueOf(dialogResult.get(12));
					}
					catch (NumberFormatException e)
					{

					}

					// Same floor as the period: unparsable or 0 becomes 1.
					videoDuration = tmpInt < 1 ? 1 : tmpInt;
					prefs.putInt("TRG_ACT_VIDEO_RECORDING_DURATION", videoDuration);

					// Mail and FTP fields are stored and applied on every confirm, changed or not.
					emailAddress = dialogResult.get(13);
					emailPassword = dialogResult.get(14);
					emailServer = dialogResult.get(15);

					prefs.putString("TRG_ACT_EMAIL_ADDR", emailAddress);
					prefs.putString("TRG_ACT_EMAIL_PW", emailPassword);
					prefs.putString("TRG_ACT_EMAIL_SRV", emailServer);

					ftpServer = dialogResult.get(16);
					ftpDirectory = dialogResult.get(17);
					ftpUser = dialogResult.get(18);
					ftpPassword = dialogResult.get(19);

					prefs.putString("TRG_ACT_FTP_SRV", ftpServer);
					prefs.putString("TRG_ACT_FTP_DIR", ftpDirectory);
					prefs.putString("TRG_ACT_FTP_UN", ftpUser);
					prefs.putString("TRG_ACT_FTP_PW", ftpPassword);

					flashlightEnabled = dialogResult.get(20).equals("true");
					prefs.putBoolean("TRG_FLASHLIGHT", flashlightEnabled);
					appComponents.getTriggerHandler().setFlashlight(flashlightEnabled);

					// update the trigger handler state
					appComponents.getTriggerHandler().setStoreImageDevice(trigger_action_store_img_device_enable);
					appComponents.getTriggerHandler().setStoreVideoDevice(trigger_action_store_video_device_enable);

					appComponents.getTriggerHandler().setStoreImageFtp(trigger_action_store_img_ftp_enable);
					appComponents.getTriggerHandler().setStoreVideoFtp(trigger_action_store_video_ftp_enable);

					appComponents.getTriggerHandler().setEmailImage(trigger_action_email_img_enable);
					appComponents.getTriggerHandler().setEmailVideo(trigger_email_video_enable);

					appComponents.getTriggerHandler().setVideoDuration(videoDuration);

					// email credentials and server
					appComponents.getTriggerHandler().setEmailCredentials(emailAddress, emailPassword);
					appComponents.getTriggerHandler().setEmailServer(emailServer);

					// ftp server credentials
					appComponents.getTriggerHandler().setFtpSettings(ftpServer, ftpDirectory, ftpUser, ftpPassword);

					// refresh the view
					refreshSettingsView();
				}
			}
		};

		MonitoringDialogLauncher launcher = new MonitoringDialogLauncher(this);
		launcher.showMonitoringDialog(dialogCallback, timerTrigger, timerPeriod, timerBegin,
				motionTrigger, (float)motionLevel / 100.0f,
				audioTrigger, (float)audioLevel / 100.0f,
				trigger_action_store_img_device_enable, trigger_action_store_video_device_enable,
				trigger_action_store_img_ftp_enable, trigger_action_store_video_ftp_enable,
				trigger_action_email_img_enable, trigger_email_video_enable,
				videoDuration, emailAddress, emailPassword, emailServer,
				ftpServer, ftpDirectory, ftpUser, ftpPassword,
				flashlightEnabled);

		// The notice appears once the dialog is launched, whenever the handler reports both
		// suspended and limited.
		if (appComponents.getTriggerHandler().isTriggerSuspended() && appComponents.getTriggerHandler().isTriggerLimited())
		{
			(new PopupDialog(FritzAppCam.this)).showPopup(null, getString(R.string.notice), getString(R.string.trigger_action_temporarily_disabled_notice), getString(R.string.button_ok), 3000);
		}
	}

	/* show the web server configuration view, optionally with a restart notice */
	public void showWebServerSettings(boolean displayRestartWarning, DialogCallback onDismissCallback)
	{
		// Pushed without a guard; a null view pushes nothing.
		View wsView = createWebServerView(displayRestartWarning, onDismissCallback);
		if (wsView != null)
			viewStack.push(wsView, getString(R.string.menu_webserver), null);
	}

	/* create the web server view */
	protected View createWebServerView(final boolean displayRestartWarning, final DialogCallback onDismissCallback)
	{
		// Values before editing, for the restart notice and analytics.
		final boolean methodBefore = web_secure;
		final boolean audioBefore = web_audio;
		final int portBefore = webport;
		final String passwordBefore = webAdminPassword;

		final FritzAppCam owner = this;
		DialogCallback dialogCallback = new DialogCallback()
		{
			@Override
			public void onDialogResult(int eventType, List<String> dialogResult)
			{
				if (eventType == 1)
				{
					try
					{
						// Text that is not a number keeps the previous port.
						webport = Integer.valueOf(dialogResult.get(0));
					}
					catch (Exception e)
					{
						Logger.info("FritzAppCam","invalid number entered for port!");
					}

					if (webport == 0)
						webport = 8080;

					String pw = dialogResult.get(1);         // password
					if (pw == null)
						webAdminPassword = passwordBefore;          // cancel button was pressed
					else
					{
						// An empty entry clears the password, and anything else is stored as its
						// md5, so the view later gets the stored value back.
						if (pw.length() > 0)
							webAdminPassword = Utilities.md5(pw);
						else
							webAdminPassword = "";                // reset
					}

					web_secure = dialogResult.get(2).equals("true");
					web_audio = dialogResult.get(3).equals("true");
					webAudioCodec = dialogResult.get(4).equals("true");
					// The codec change reaches the audio sampler at once, unlike port, security
					// and audio support.
					if (appComponents != null && appComponents.getAudioSampler() != null)
						appComponents.getAudioSampler().setCompression( webAudioCodec);

					prefs.putBoolean("WS_SECURE", web_secure);
					prefs.putInt("WS_PORT", webport);
					prefs.putString("WS_AMIN_PW", webAdminPassword);
					prefs.putString("WS_USER_PW", webUserPassword);
					prefs.putBoolean("WS_AUDIO_SUPPORT", web_audio);
					prefs.putBoolean("WS_AUDIO_CODEC", webAudioCodec);

					// The restart notice shows only when asked for and when security, port, admin
					// password or audio support changed.
					if (displayRestartWarning)
					{
						if (   methodBefore != web_secure
								|| portBefore != webport
								|| !passwordBefore.equals(webAdminPassword)
								|| audioBefore != web_audio)
						{
							(new PopupDialog(owner)).showPopup(null, getString(R.string.notice), getString(R.string.ws_change_notice), getString(R.string.button_ok), 3000);
						}
					}

					if (methodBefore != web_secure)
						Analytics.trackEvent(getString(R.string.category_settings_access), getString(web_secure ? R.string.action_settings_access_https : R.string.action_settings_access_http));

					int stringId = -1;
					if (!passwordBefore.equals(webAdminPassword))
					{
						// Only setting a password where none was, or clearing one, is tracked;
						// changing one password for another is not.
						if (passwordBefore.length() == 0 && webAdminPassword.length() > 0)
							stringId = R.string.action_settings_access_pw_set;
						else
						if (passwordBefore.length() > 0 && webAdminPassword.length() == 0)
							stringId = R.string.action_settings_access_pw_unset;
					}

					if (stringId > -1)
						Analytics.trackEvent(getString(R.string.category_settings_access), getString(stringId));

					if (portBefore != webport)
						Analytics.trackEvent(getString(R.string.category_settings_access), getString(R.string.action_settings_access_port));

					if (audioBefore != web_audio)
						Analytics.trackEvent(getString(R.string.category_settings_access), getString(web_audio ? R.string.action_settings_access_audio_on : R.string.action_settings_access_audio_off));

					refreshSettingsView();
				}

				// Called for every result, confirm or not, with a null list; the first-start flow
				// uses it to commit the active_ values.
				if (onDismissCallback != null)
					onDismissCallback.onDialogResult(eventType, null);
			}
		};

		WebServerSettingsView wsSettingsView = new WebServerSettingsView(this);
		// The view is filled from the current fields, so it shows the stored password value rather
		// than what was typed.
		return wsSettingsView.createView(dialogCallback, webport, webAdminPassword, web_secure, web_audio, webAudioCodec);
	}
}
