/*
 * Builds and shows the monitoring settings screen. The launcher packs the caller's current
 * settings into a runnable and posts it to the activity's UI thread, where the layout is inflated,
 * every widget is filled in and its listeners are wired. While the screen is open, background
 * threads feed live audio level and image motion readings into progress bars. The mail and FTP
 * buttons run a test send or a directory browse using the typed values. On save, the widget values
 * go to the callback as an ordered list of strings, and the view's removal guard stops the
 * monitors and sets camera motion detection.
 */
package de.zalriza.android.fritzappcam.gui;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.audio.AudioSampler;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.android.fritzappcam.camera.MotionDetector;
import de.zalriza.android.fritzappcam.mail.MailSender;
import de.zalriza.android.fritzappcam.mail.SendResultListener;
import de.zalriza.fundamentals.analytics.Analytics;
import de.zalriza.fundamentals.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * implements the monitoring settings dialog.
 * 
 */
public class MonitoringDialogLauncher {

	/**
	 * Activity that supplies the UI thread, layout inflater, strings, app components and view
	 * stack for each dialog this launcher creates.
	 */
	private FritzAppCam activity;
	
	/**
	 * creates a new dialog launcher.
	 * 
	 * @param activity app UI activity.
	 */
	public MonitoringDialogLauncher(FritzAppCam activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * shows the monitoring dialog.
	 * 
	 * @param callback result callback.
	 * @param timerEnabled if true, the timer-based action triggering is enabled.
	 * @param timerMin timer interval.
	 * @param timerBeginMinutes time of day to begin timer trigger (minutes since midnight).
	 * @param imageMotionEnabled if true, image motion detection is enabled.
	 * @param imageMotionStrength image motion detection strength [0..1].
	 * @param audioEnabled if true, audio motion detection is enabled.
	 * @param audioStrength audio motion detection strength [0..1]
	 * @param actionSaveImageToGallery if true, save image to gallery
	 * @param actionSaveVideoToGallery if true, save video to gallery
	 * @param actionSaveImageToFTP if true, save image to ftp
	 * @param actionSaveVideoToFTP if true, save video to ftp
	 * @param actionSendEmailImage if true, send image by e-mail
	 * @param actionSendEmailVideo if true, send video by e-mail
	 * @param videoDurationSeconds video duration [seconds].
	 * @param email e-mail address
	 * @param password password for e-mail address
	 * @param server e-mail server (<host>:<port>)
	 * @param ftpServer ftp server
	 * @param ftpDirectory ftp directory
	 * @param ftpUsername ftp login username
	 * @param ftpPassword ftp login password
	 * @param flashEnabled if true, camera flash is enabled
	 */
	public void showMonitoringDialog(DialogCallback callback, boolean timerEnabled, int timerMin, int timerBeginMinutes, boolean imageMotionEnabled, float imageMotionStrength, boolean audioEnabled, float audioStrength, boolean actionSaveImageToGallery,
			boolean actionSaveVideoToGallery, boolean actionSaveImageToFTP, boolean actionSaveVideoToFTP, boolean actionSendEmailImage,
			boolean actionSendEmailVideo, int videoDurationSeconds, String email, String password, String server, String ftpServer,
			String ftpDirectory, String ftpUsername, String ftpPassword, boolean flashEnabled) {
		// The runnable takes its own copy of each primitive and each string reference here, so the
		// caller reassigning its variables afterwards does not reach a dialog that is already
		// queued.
		MonitoringSettingsDialog dialog = new MonitoringSettingsDialog(callback, timerEnabled, timerMin, timerBeginMinutes, imageMotionEnabled, imageMotionStrength, audioEnabled, audioStrength,
				actionSaveImageToGallery, actionSaveVideoToGallery, actionSaveImageToFTP, actionSaveVideoToFTP, actionSendEmailImage, 
				actionSendEmailVideo, videoDurationSeconds, email, password, server, ftpServer, ftpDirectory, ftpUsername, ftpPassword, flashEnabled);
		// The view must be built on the UI thread. runOnUiThread runs the dialog at once when
		// already on that thread; otherwise it queues it and returns before the view exists.
		this.activity.runOnUiThread(dialog);
	}
	
	/**
	 * implements the settings dialog runner.
	 * 
	 */
	private class MonitoringSettingsDialog implements Runnable {

		/**
		 * Working copy of the passed settings. run() seeds the widgets from these fields, and the
		 * save handler and removal guard fall back on them for values the user did not change.
		 */
		private boolean timerEnabled;
		private int timerPeriod;
		private int timerBeginMinutes;
		private boolean audioEnabled;
		private float audioThreshold;
		private boolean imageMotionEnabled;
		private float imageMotionThreshold;
		private boolean actionSaveImageToGallery;
		private boolean actionSaveVideoToGallery;
		private boolean actionSaveImageToFTP;
		private boolean actionSaveVideoToFTP;
		private boolean actionSendEmailImage;
		private boolean actionSendEmailVideo;
		private int videoDurationSeconds;
		/**
		 * saveClicked tells the removal guard whether to apply the widget values to the camera or
		 * restore the opening ones. pwChanged and ftpPwChanged tell whether a password field holds
		 * typed text or only the placeholder.
		 */
		private boolean saveClicked;
		private boolean pwChanged;
		private boolean ftpPwChanged;
		
		/**
		 * The thread is stopped only through the volatile flag: the UI thread writes it, and the
		 * sampler thread reads it after each 500 ms sleep.
		 */
		private Thread audioThread;
		private volatile boolean audioRunning;
		
		/**
		 * Same scheme as audio, but the loop here wakes every 200 ms, because it also decays the
		 * displayed level.
		 */
		private Thread imageMotionThread;
		private volatile boolean imageMotionRunning;
		
		/**
		 * Out parameter for parseServerUrl. Callers create it with an empty host and port 0, and
		 * it is filled only when parsing succeeds.
		 */
		private class ServerAddress {
			public String host = "";
			public int port = 0;
			public ServerAddress(String host, int port) {
				this.host = host;
				this.port = port;
			}
		}
		
		/**
		 * run() calls length() on email, password and ftpPassword, so the strings passed in must
		 * not be null.
		 */
		private String email = "";
		private String password = "";
		private String server = "";
		private String ftpServer = "";
		private String ftpDirectory = "";
		private String ftpUsername = "";
		private String ftpPassword = "";
		private boolean flashEnabled;		
		
		/**
		 * When null, run() still shows the view but attaches no handlers to the save and cancel
		 * buttons.
		 */
		private DialogCallback listener;
		
		/**
		 * creates a new dialog instance with the given settings.
		 * 
		 * @param callback result callback.
		 * @param timerEnabled if true, the timer-based action triggering is enabled.
		 * @param timerMin timer interval.
		 * @param timerBeginMinutes time of day to begin timer trigger (minutes since midnight).
		 * @param imageMotionEnabled if true, image motion detection is enabled.
		 * @param imageMotionStrength image motion detection strength [0..1].
		 * @param audioEnabled if true, audio motion detection is enabled.
		 * @param audioStrength audio motion detection strength [0..1]
		 * @param actionSaveImageToGallery if true, save image to gallery
		 * @param actionSaveVideoToGallery if true, save video to gallery
		 * @param actionSaveImageToFTP if true, save image to ftp
		 * @param actionSaveVideoToFTP if true, save video to ftp
		 * @param actionSendEmailImage if true, send image by e-mail
		 * @param actionSendEmailVideo if true, send video by e-mail
		 * @param videoDurationSeconds video duration [seconds].
		 * @param email e-mail address
		 * @param password password for e-mail address
		 * @param server e-mail server (<host>:<port>)
		 * @param ftpServer ftp server
		 * @param ftpDirectory ftp directory
		 * @param ftpUsername ftp login username
		 * @param ftpPassword ftp login password
		 * @param flashEnabled if true, camera flash is enabled
		 */
		public MonitoringSettingsDialog(DialogCallback callback, boolean timerEnabled, int timerMin, int timerBeginMinutes, boolean imageMotionEnabled, float imageMotionStrength, boolean audioEnabled, float audioStrength, boolean actionSaveImageToGallery,
				boolean actionSaveVideoToGallery, boolean actionSaveImageToFTP, boolean actionSaveVideoToFTP, boolean actionSendEmailImage,
				boolean actionSendEmailVideo, int videoDurationSeconds, String email, String password, String server, String ftpServer,
				String ftpDirectory, String ftpUsername, String ftpPassword, boolean flashEnabled) {
			super();
			// Only stores values; no widget is touched until run() executes on the UI thread.
			this.listener = callback;
			this.timerEnabled = timerEnabled;
			this.timerPeriod = timerMin;
			this.timerBeginMinutes = timerBeginMinutes;
			this.imageMotionEnabled = imageMotionEnabled;
			this.imageMotionThreshold = imageMotionStrength;
			this.audioEnabled = audioEnabled;
			this.audioThreshold = audioStrength;
			this.flashEnabled = flashEnabled;
				
			this.actionSaveImageToGallery = actionSaveImageToGallery;
			this.actionSaveVideoToGallery = actionSaveVideoToGallery;
			this.actionSaveImageToFTP = actionSaveImageToFTP;
			this.actionSaveVideoToFTP = actionSaveVideoToFTP;
			this.actionSendEmailImage = actionSendEmailImage;
			this.actionSendEmailVideo = actionSendEmailVideo;
			this.videoDurationSeconds = videoDurationSeconds;
			this.email = email;
			this.password = password;
			this.server = server;
			this.ftpServer = ftpServer;
			this.ftpDirectory = ftpDirectory;
			this.ftpUsername = ftpUsername;
			this.ftpPassword = ftpPassword;
			// Starts false, so a close by any path other than the save button restores the motion
			// detection settings the dialog was opened with.
			this.saveClicked = false;
		}
		
		/**
		 * tries to parse the given server URL into address (host:port).
		 * 
		 * on failure, displays a popup.
		 * 
		 * @param serverUrl url to parse
		 * @param address newly created server address. valid only on success.
		 * @return true on parsing success, false on error.
		 */
		private boolean parseServerUrl(String serverUrl, ServerAddress address) {
			
			boolean success = false;
			
			// Splits on every colon and uses only the first two tokens. "mailhost:587" gives host
			// mailhost and port 587, "mailhost:587:x" gives the same, and "mailhost" alone yields
			// one token and fails.
			String[] tokens = serverUrl.split(":");
			if (tokens.length < 2) {
				Logger.error("ViewSettingsMonitoring", "invalid server URL " + serverUrl);
				PopupDialog dialog = new PopupDialog(activity);
				dialog.showPopup(null,
						activity.getString(R.string.notice),
						activity.getString(R.string.trigger_action_email_invalid_server),
						activity.getString(R.string.button_ok), 5000L);				
			} else {
				int port = 0;
				// A non-numeric port leaves port at 0, so it falls into the same error branch as
				// an explicit port 0 and shows the same popup.
				try {
					port = Integer.valueOf(tokens[1]);
				} catch (NumberFormatException e) {
				}
				if (0 == port) {
					Logger.error("ViewSettingsMonitoring", "invalid port number in server URL " + serverUrl);
					PopupDialog dialog = new PopupDialog(activity);
					dialog.showPopup(null,
							activity.getString(R.string.notice),
							activity.getString(R.string.trigger_action_email_invalid_server),
							activity.getString(R.string.button_ok), 5000L);
				} else {
					// The address is written only here, so on failure the caller's object keeps
					// the values it was created with.
					address.host = tokens[0];
					address.port = port;
					success = true;
				}
			}
			
			return success;
		}

		/**
		 * starts or stops the audio motion level monitoring.
		 * 
		 * @param enable if true, starts monitoring, otherwise stops.
		 * @param audioPower power bar to display the audio level.
		 */
		private void setAudioMonitoring(boolean enable, final ProgressBar audioPower) {
			// Acts only on a change of state, so a repeated start does not spawn a second sampler
			// thread and a stop while already stopped does nothing.
			if (enable != audioRunning) {
				audioRunning = enable;
				if (!enable) {
					// Stopping only clears the flag and drops the reference. The thread notices
					// after its current sleep of up to 500 ms, unregisters its sink and ends on
					// its own, without a join.
					audioThread = null;
				} else {
					audioThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							// The sink is added on this background thread and removed on the same
							// thread after the loop, so it stays attached exactly while the flag
							// is true.
							AudioSampler sampler = activity.getAppComponents()
									.getAudioSampler();
							LevelSink sink = new LevelSink();
							sampler.addSampleSink(sink);
		
							// The loop only waits; level readings reach the bar through the sink
							// callback, not from this thread.
							while(audioRunning) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
							}
							sampler.removeSampleSink(sink);								
						}
						
						class LevelSink implements AudioSampler.SampleSink {

							@Override
							public void onSamples(ByteArrayOutputStream data) {
								// The sample data itself is ignored. The current level is read
								// from the sampler and scaled by 100 with truncation, so a level
								// of 0.42 sets progress 42.
								float power = activity.getAppComponents().getAudioSampler().getLevel();
								audioPower.setProgress((int)(100.0f * power));
							}
						}
					});
					audioThread.start();
				}
			}
		}
		
		/**
		 * starts or stops the image motion detection monitoring.
		 * 
		 * @param enable if true, starts monitoring, otherwise stops.
		 * @param imageMotionPower power bar to display the image motion level.
		 */
		private void setImageMotionMonitoring(boolean enable, final ProgressBar imageMotionPower) {
			// Same state-change guard as the audio monitor, so a second start while running spawns
			// no extra camera thread.
			if (enable != imageMotionRunning) {
				imageMotionRunning = enable;
				if (!enable) {
					imageMotionThread = null;
				} else {
					imageMotionThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							CameraControl camera = activity.getAppComponents()
									.getCamera();
							ImageMotionListener listener = new ImageMotionListener();
							
							// Detection is switched on here with threshold 0.0 instead of the
							// stored threshold. The imageMotion checkbox handler and the removal
							// guard later set the camera back.
							camera.setMotionDetection(true, 0.0f);
		
							camera.addMotionListener(listener);
		
							while(imageMotionRunning) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
								}
								// Decays the bar by 10 percent every 200 ms between motion events,
								// with truncation: 50 becomes 45, then 40, then 36, and a value of
								// 1 drops to 0. A reading therefore fades unless new motion
								// refreshes it.
								int currentPower = (int)(0.9f * imageMotionPower.getProgress());
								imageMotionPower.setProgress(currentPower);
							}
							camera.removeMotionListener(listener);								
						}
						
						class ImageMotionListener implements MotionDetector.MotionListener {

							@Override
							public void onMotionChanged(float intensity) {
								// Intensity is scaled by 100 and truncated, so 0.257 sets the bar
								// to 25. The decay loop then lowers it until the next event.
								int intens = (int)(100.0f * intensity);
								imageMotionPower.setProgress(intens);
							}
						}
					});
					imageMotionThread.start();
				}
			}
		}			

		/**
		 * Builds the whole screen in one pass on the UI thread. Any exception during setup is
		 * caught at the end and only logged, and the view is then not shown.
		 */
		@Override
		public void run() {
			try {
				// inflate the dialog
				final View liveViewContainer = activity.getLayoutInflater().inflate(R.layout.edittriggers, null);
				
				setupHelpButtons(liveViewContainer);
				
				final CheckBox timerCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_timer_trigger);
				final RelativeLayout layoutTimerTriggerOptions = (RelativeLayout)liveViewContainer.findViewById(R.id.layoutTimerTrigger);
				timerCheckbox.setChecked(timerEnabled);
				
				final EditText editTimerPeriod = (EditText)liveViewContainer.findViewById(R.id.edit_timer_period);
				// Numeric settings are shown as plain text. The save handler hands back whatever
				// text is there without parsing or range checks.
				editTimerPeriod.setText("" + timerPeriod);
				
				// Must run before the save handler is wired, because that handler parses the start
				// time back from this button's label.
				final Button timerButton = setupTimerButton(liveViewContainer);				
				
				final CheckBox audioCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_audio_trigger);
				final LinearLayout layoutAudioTriggerOptions = (LinearLayout)liveViewContainer.findViewById(R.id.layoutAudioThreshold);
				audioCheckbox.setChecked(audioEnabled);
				final SeekBar audioThresholdSlider = (SeekBar)liveViewContainer.findViewById(R.id.seekbar_audio_threshold);
				// Stored strengths in [0..1] appear on the sliders as whole percents, truncated,
				// so 0.5 shows as 50. Save returns the percent, not the fraction.
				audioThresholdSlider.setProgress((int)(audioThreshold * 100.0));
				final ProgressBar audioPowerDisplay = (ProgressBar)liveViewContainer.findViewById(R.id.progressbar_audio_power);
				
				final CheckBox imageMotionCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_imagemotion_trigger);
				final LinearLayout layoutImageMotionTriggerOptions = (LinearLayout)liveViewContainer.findViewById(R.id.layoutImgMoThreshold);
				imageMotionCheckbox.setChecked(imageMotionEnabled);
				final SeekBar imageMotionThresholdSlider = (SeekBar)liveViewContainer.findViewById(R.id.seekbar_imagemotion_threshold);
				imageMotionThresholdSlider.setProgress((int)(imageMotionThreshold * 100.0));
				final ProgressBar imageMotionPowerDisplay = (ProgressBar)liveViewContainer.findViewById(R.id.progressbar_imagemotion_strength);
							
				final CheckBox flashCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_cam_light);
				flashCheckbox.setChecked(flashEnabled);
				
				final CheckBox imageGalleryCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_gallery_image);
				imageGalleryCheckbox.setChecked(actionSaveImageToGallery);
				
				final CheckBox videoGalleryCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_gallery_video);
				videoGalleryCheckbox.setChecked(actionSaveVideoToGallery);
				
				final CheckBox ftpImageCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_ftp_image);
				ftpImageCheckbox.setChecked(actionSaveImageToFTP);
				
				final CheckBox ftpVideoCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_ftp_video);
				ftpVideoCheckbox.setChecked(actionSaveVideoToFTP);
				
				final CheckBox mailImageCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_notify_mail_image);
				mailImageCheckbox.setChecked(actionSendEmailImage);
				
				final CheckBox mailVideoCheckbox = (CheckBox)liveViewContainer.findViewById(R.id.checkbox_action_notify_mail_video);
				mailVideoCheckbox.setChecked(actionSendEmailVideo);
							
				final EditText videoDurationEdit = (EditText)liveViewContainer.findViewById(R.id.edit_video_record_duration);
				videoDurationEdit.setText("" + this.videoDurationSeconds);				
				
				final LinearLayout layoutFtpSettings =  (LinearLayout)liveViewContainer.findViewById(R.id.layoutFTP);
				// The FTP, mail and video detail sections always start collapsed, whatever the
				// settings; their header rows below toggle them.
				layoutFtpSettings.setVisibility(View.GONE);
				
				final LinearLayout layoutMailSettings =  (LinearLayout)liveViewContainer.findViewById(R.id.layoutEMail);
				layoutMailSettings.setVisibility(View.GONE);
				
				final RelativeLayout layoutVideoSettings =  (RelativeLayout)liveViewContainer.findViewById(R.id.layoutVideo);
				layoutVideoSettings.setVisibility(View.GONE);				
				
				final EditText ftpServerEdit = (EditText)liveViewContainer.findViewById(R.id.edit_ftp_srver);
				ftpServerEdit.setText(ftpServer);				
				
				final EditText ftpDirectoryEdit = (EditText)liveViewContainer.findViewById(R.id.edit_ftp_directory);
				ftpDirectoryEdit.setText(ftpDirectory);				
				
				final EditText ftpUsernameEdit = (EditText)liveViewContainer.findViewById(R.id.edit_ftp_username);
				ftpUsernameEdit.setText(ftpUsername);				
				
				final EditText ftpPasswordEdit = (EditText)liveViewContainer.findViewById(R.id.edit_ftp_pw);
				// A non-empty stored FTP password is never put into the field. Three spaces stand
				// in for it, so the user can see that one is set.
				if (ftpPassword.length() > 0) {
					ftpPasswordEdit.setText("   ");
				}
				// The first touch clears the placeholder and marks the password as changed. From
				// then on, the field text replaces the stored password at save, even if it is
				// empty. Returning false lets the field handle the touch normally.
				ftpPasswordEdit.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						ftpPasswordEdit.setText("");
						ftpPwChanged = true;
						return false;
					}
				});
				// Any key event on the field also marks it changed, which covers input that
				// arrives without a touch.
				ftpPasswordEdit.setOnKeyListener(new OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						ftpPwChanged = true;
						return false;
					}
				});
				
				// Starts an FTP directory browse with the typed server, user, password and
				// directory.
				final Button ftpTestButton = (Button)liveViewContainer.findViewById(R.id.text_myfritz_enable);
				ftpTestButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Only the server is required here; the username, directory and password
						// may be empty.
						if ((0 == ftpServerEdit.getText().length())) {
							Analytics.trackEvent(activity.getString(R.string.category_error), activity.getString(R.string.action_error_fritznas_no_login));
							PopupDialog dialog = new PopupDialog(activity);
							dialog.showPopup(null,
									activity.getString(R.string.notice),
									activity.getString(R.string.trigger_action_ftp_invalid_inputs),
									activity.getString(R.string.button_ok), 5000L);
						} else {
							String password;
							// Uses the stored password unless the field was touched or typed into,
							// because otherwise the field holds only the placeholder.
							if (ftpPwChanged) {
								password = ftpPasswordEdit.getText().toString();
							} else {
								password = ftpPassword;
							}
							FtpDirectoryBrowser browser = new FtpDirectoryBrowser(activity, ftpServerEdit.getText().toString(), ftpUsernameEdit.getText().toString(), password, ftpDirectoryEdit.getText().toString());
							// The button stays disabled until the browser reports back, which
							// blocks a second browse while one is running.
							ftpTestButton.setEnabled(false);
							browser.browse(new FtpDirectoryBrowser.BrowserCallback() {
								
								@Override
								public void onResult(final boolean success, final String selectedDirectory) {
									// The result may arrive off the UI thread, so the button and
									// field are updated through runOnUiThread. On failure, only
									// the button is re-enabled and the typed directory is kept.
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											ftpTestButton.setEnabled(true);
											if (success) {
												ftpDirectoryEdit.setText(selectedDirectory);
											}
										}
									});								
								}
							});
						}
					}
				});
				
				final EditText emailEdit = (EditText)liveViewContainer.findViewById(R.id.edit_email);
				emailEdit.setText(email);
				final EditText pwEdit = (EditText)liveViewContainer.findViewById(R.id.edit_email_pw);
				// Same placeholder and change tracking as the FTP password field, with pwChanged
				// as the flag.
				if (password.length() > 0) {
					pwEdit.setText("   ");
				}
				pwEdit.setOnTouchListener(new OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						pwEdit.setText("");
						pwChanged = true;
						return false;
					}
				});
				pwEdit.setOnKeyListener(new OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						pwChanged = true;
						return false;
					}
				});
				
				final EditText serverEdit = (EditText)liveViewContainer.findViewById(R.id.edit_email_server);
				serverEdit.setText(server);
				
				// Option sections for disabled triggers start hidden. Enabled audio and image
				// triggers start their live monitors here directly, because the checkbox listeners
				// are attached later and so do not fire for the initial setChecked calls.
				if (!timerEnabled) {
					layoutTimerTriggerOptions.setVisibility(View.GONE);
				}
				if (!audioEnabled) {
					layoutAudioTriggerOptions.setVisibility(View.GONE);
				} else {
					setAudioMonitoring(true, audioPowerDisplay);
				}
				if (!imageMotionEnabled) {
					layoutImageMotionTriggerOptions.setVisibility(View.GONE);
				} else {
					setImageMotionMonitoring(true, imageMotionPowerDisplay);
				}
				
				timerCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layoutTimerTriggerOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});
				((RelativeLayout)liveViewContainer.findViewById(R.id.layoutTimer)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping anywhere on the row flips the checkbox, which fires its change
						// listener and shows or hides the timer options.
						boolean currentlyChecked = timerCheckbox.isChecked();
						timerCheckbox.setChecked(!currentlyChecked);
					}
				});
				((RelativeLayout)liveViewContainer.findViewById(R.id.layoutAudio)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Same row toggle for audio; the checkbox listener also starts or stops
						// the live level monitor.
						boolean currentlyChecked = audioCheckbox.isChecked();
						audioCheckbox.setChecked(!currentlyChecked);
						
					}
				});
				((RelativeLayout)liveViewContainer.findViewById(R.id.layoutImageMotion)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean currentlyChecked = imageMotionCheckbox.isChecked();
						imageMotionCheckbox.setChecked(!currentlyChecked);
					}
				});
				((LinearLayout)liveViewContainer.findViewById(R.id.layoutVideoSettings)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A header tap toggles the section between VISIBLE and GONE. The video
						// section does not scroll, unlike FTP and mail.
						boolean currentlyVisible = (layoutVideoSettings.getVisibility() == View.VISIBLE);
						if (currentlyVisible) {
							layoutVideoSettings.setVisibility(View.GONE);
						} else {
							layoutVideoSettings.setVisibility(View.VISIBLE);
						}
					}
				});
				final ScrollView scrollview = (ScrollView)liveViewContainer.findViewById(R.id.scrollview);
				((LinearLayout)liveViewContainer.findViewById(R.id.layoutFTPSettings)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean currentlyVisible = (layoutFtpSettings.getVisibility() == View.VISIBLE);
						if (currentlyVisible) {
							layoutFtpSettings.setVisibility(View.GONE);
						} else {
							layoutFtpSettings.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the layout pass that the
							// visibility change causes, letting it reach the new bottom of the
							// expanded section.
							scrollview.post(new Runnable() { 
								    public void run() { 
								    	scrollview.fullScroll(ScrollView.FOCUS_DOWN); 
								    } 
								}); 							
						}
					}
				});
				((LinearLayout)liveViewContainer.findViewById(R.id.layoutMail)).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						boolean currentlyVisible = (layoutMailSettings.getVisibility() == View.VISIBLE);
						if (currentlyVisible) {
							layoutMailSettings.setVisibility(View.GONE);
						} else {
							layoutMailSettings.setVisibility(View.VISIBLE);
							scrollview.post(new Runnable() { 
							    public void run() { 
							    	scrollview.fullScroll(ScrollView.FOCUS_DOWN); 
							    } 
							}); 														
						}
					}
				});
				
				// An empty address is pre-filled with only a domain suffix. The mail test treats
				// that exact text, in any case, as not filled in.
				if (0 == email.length()) {
					emailEdit.setText("@gmail.com");
				}
				
				final Button mailTestButton = (Button)liveViewContainer.findViewById(R.id.button_mail_test);
				mailTestButton.setOnClickListener(new OnClickListener() {
		 			
		 			public void onClick(View arg0) {
	
		 				// A test needs a non-empty address that is more than the pre-filled
		 				// suffix, plus a non-empty server. The password may be empty.
		 				if ((0 == emailEdit.getText().length()) || emailEdit.getText().toString().equalsIgnoreCase("@gmail.com") || (0 == serverEdit.getText().length())) {
		 					Analytics.trackEvent(activity.getString(R.string.category_error), activity.getString(R.string.action_error_email_cannot_send));
		 					PopupDialog dialog = new PopupDialog(activity);
		 					dialog.showPopup(null,
		 							activity.getString(R.string.notice),
		 							activity.getString(R.string.trigger_action_email_invalid_inputs),
		 							activity.getString(R.string.button_ok), 5000L);
		 				} else {
		 					Logger.info("ViewSettingsMonitoring", "sending test e-mail...");
		 					
		 					MailSender sender = new MailSender(activity.getAppComponents());
	
		 					// The typed address is the recipient, the sender and the login name,
		 					// so the test mail is sent from that address to itself.
		 					sender.setRecipients(emailEdit.getText().toString());
		 					sender.setSubject(activity.getString(R.string.trigger_action_email_body_header_test));
		 					sender.setSender(emailEdit.getText().toString());
		 					String text = activity.getString(R.string.trigger_action_email_body_comment) + "\n\n";
		 					// The camera title is appended in parentheses only when non-empty. The
		 					// device line then reads maker-model (Garden) for a camera titled
		 					// Garden, or just maker-model otherwise.
		 					String camName = (activity.getAppComponents().getCamera().getRawTitle().length() > 0) ? " (" + activity.getAppComponents().getCamera().getRawTitle() + ")" : "";
		 					text += activity.getString(R.string.trigger_action_email_body_device) + ": " + Utilities.getDeviceManufacturer() + "-" + Utilities.getDeviceModel() + camName + "\n\n";
		 					text += activity.getAddressList() + "\n";
		 					sender.setBody(text);
		 					String username = emailEdit.getText().toString();
		 					String pw;
		 					// Same password rule as the FTP browse: typed text only after the
		 					// field was touched or typed into, otherwise the stored password.
		 					if (pwChanged) {
		 						pw = pwEdit.getText().toString();
		 					} else {
		 						pw = password;
		 					}
		 					// Both values pass through Utilities.base64Encode before reaching the
		 					// sender.
		 					sender.setCredentials(Utilities.base64Encode(username, true), Utilities.base64Encode(pw, true));
	
		 					// The server is parsed after the sender is set up but before anything
		 					// is sent. On failure nothing is sent and the button stays enabled.
		 					ServerAddress address = new ServerAddress("", 0);
		 					String serverUrl = serverEdit.getText().toString();
		 					if (!parseServerUrl(serverUrl, address)) {								
		 						Analytics.trackEvent(activity.getString(R.string.category_error), activity.getString(R.string.action_error_email_cannot_send));
		 						PopupDialog dialog = new PopupDialog(activity);
		 						dialog.showPopup(null,
		 								activity.getString(R.string.notice),
		 								activity.getString(R.string.trigger_action_email_invalid_server),
		 								activity.getString(R.string.button_ok), 5000L);			
		 					} else {
		 						// The progress dialog is indeterminate and not cancelable, so it
		 						// stays until the result listener dismisses it.
		 						final ProgressDialog progress = ProgressDialog.show(activity, "", activity.getString(R.string.trigger_action_email_send_attempt), true, false);
		 						sender.addListener(new SendResultListener() {
	
		 							@Override
		 							public void onResult(boolean success, final String message) {
		 	 							// The listener may run off the UI thread, so re-enabling
		 	 							// the button and dismissing the progress dialog are posted
		 	 							// to the UI thread. The popup and log call follow on the
		 	 							// listener's own thread.
		 	 							activity.runOnUiThread(new Runnable() {
		
		 									@Override
		 									public void run() {
		 										mailTestButton.setEnabled(true);
		 										progress.dismiss();
		 									}
		 								});
	
		 	 							String text = null;
		 								if (success) {
		 									text = activity.getString(R.string.trigger_action_email_send_success);
		 								} else {
		 									Analytics.trackEvent(activity.getString(R.string.category_error), activity.getString(R.string.action_error_email_cannot_send));
		 									text = activity.getString(R.string.trigger_action_email_send_fail);
		 								}
	
		 								PopupDialog dialog = new PopupDialog(activity);
		 								dialog.showPopup(null,
		 										activity.getString(R.string.notice),
		 										text,
		 										activity.getString(R.string.button_ok), 5000L);
	
		 	 		 					Logger.info("ViewSettingsMonitoring", "e-mail sending result: " + text);
		 							}});
	
		 						// The button is disabled before sending starts, and only the
		 						// result listener enables it again, so at most one test send runs
		 						// at a time.
		 						mailTestButton.setEnabled(false);
		 						sender.send(address.host, address.port);		
		 					}
		 				}
		 			}
		
		 		});				
				
				// Besides showing or hiding the options, this keeps the live audio monitor in step
				// with the box.
				audioCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layoutAudioTriggerOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						setAudioMonitoring(isChecked, audioPowerDisplay);
					}
				});
				
				imageMotionCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layoutImageMotionTriggerOptions.setVisibility(isChecked ? View.VISIBLE : View.GONE);
						setImageMotionMonitoring(isChecked, imageMotionPowerDisplay);
						// Monitoring had switched camera detection on. If the trigger was also off
						// when the dialog opened, unchecking at once sets the camera back to off
						// with the stored threshold, instead of waiting for the dialog to close.
						if (!isChecked && !imageMotionEnabled) {
							activity.getAppComponents().getCamera().setMotionDetection(imageMotionEnabled, imageMotionThreshold);
						}
					}
				});
				
							
				// show the view
				activity.showView(liveViewContainer, activity.getString(R.string.menu_trigger), new ViewStack.ViewRemovalGuard() {
					
					@Override
					public boolean canRemove(View view) {
						// Undoes what the dialog changed when it closes: stops both level
						// monitors and resets camera motion detection. It always returns true,
						// so the view can always be removed.
						// A null bar is fine here, because the stop path never touches it.
						setAudioMonitoring(false, null);
						setImageMotionMonitoring(false, null);
						
						// After save, the camera gets the checkbox state and the slider percent
						// turned back into a fraction, so 35 gives 0.35. After cancel or any other
						// close, it gets the values the dialog was opened with.
						activity.getAppComponents().getCamera().setMotionDetection(saveClicked ? imageMotionCheckbox.isChecked() : imageMotionEnabled, saveClicked ? (imageMotionThresholdSlider.getProgress() / 100.0f) : imageMotionThreshold);
						
						return true;
					}
				});
				
				TextView saveButton = (TextView)liveViewContainer.findViewById(R.id.text_save);
				TextView cancelButton = (TextView)liveViewContainer.findViewById(R.id.text_cancel);
				
				// install handlers
				if (null != listener) {
					saveButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {							
							// The list order is the contract with the callback: timer on, period
							// text, audio on, audio percent, image motion on, image percent, then
							// the six actions (gallery image, gallery video, FTP image, FTP video,
							// mail image, mail video), video duration text, e-mail, mail password,
							// mail server, FTP server, directory, user, FTP password, flash, and
							// timer start in minutes. That is 22 entries, all as strings.
							List<String> args = new ArrayList<String>();
							args.add(timerCheckbox.isChecked() ? "true" : "false");
							args.add(editTimerPeriod.getText().toString());
							args.add(audioCheckbox.isChecked() ? "true" : "false");
							args.add("" + audioThresholdSlider.getProgress());
							args.add(imageMotionCheckbox.isChecked() ? "true" : "false");
							args.add("" + imageMotionThresholdSlider.getProgress());
							args.add(imageGalleryCheckbox.isChecked() ? "true" : "false");
							args.add(videoGalleryCheckbox.isChecked() ? "true" : "false");
							args.add(ftpImageCheckbox.isChecked() ? "true" : "false");
							args.add(ftpVideoCheckbox.isChecked() ? "true" : "false");
							args.add(mailImageCheckbox.isChecked() ? "true" : "false");
							args.add(mailVideoCheckbox.isChecked() ? "true" : "false");
							args.add(videoDurationEdit.getText().toString());
							args.add(emailEdit.getText().toString());
							// Each password is the typed text only if its field was touched or
							// typed into. Otherwise the stored value goes back unchanged, so the
							// placeholder spaces are never returned.
							if (pwChanged) {
								args.add(pwEdit.getText().toString());
							} else {
								args.add(password);
							}
							args.add(serverEdit.getText().toString());
							args.add(ftpServerEdit.getText().toString());
							args.add(ftpDirectoryEdit.getText().toString());
							args.add(ftpUsernameEdit.getText().toString());
							if (ftpPwChanged) {
								args.add(ftpPasswordEdit.getText().toString());
							} else {
								args.add(ftpPassword);
							}
							args.add(flashCheckbox.isChecked() ? "true" : "false ");
							// The timer start is parsed back from the button label rather than
							// read from timerBeginMinutes, so "07:30" gives 450.
							args.add("" + parseTime(timerButton.getText().toString()));
							// Set before popView because the removal guard reads it to decide
							// whether to apply the new image motion values.
							saveClicked = true;
							activity.popView();
							// Code 1 means save and carries the argument list; the view has
							// already been popped when the callback runs.
							listener.onDialogResult(1, args);
						}
					});
					
					cancelButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							activity.popView();
							// Code 2 means cancel and passes no list. saveClicked stays false, so
							// the guard restores the opening motion settings.
							listener.onDialogResult(2, null);
						}
					});					
				}
			} catch(Exception e) {
				// Only the exception message is logged, and the callback is never invoked in this
				// case.
				Logger.error("ViewSettingsMonitoring", "could not create monitoring settings dialog, reason: " + e.getMessage());
			}
		}
		
		/**
		 * sets up the timer button dialog and setter.
		 * 
		 * @param parent view dialog's view.
		 * @return button instance for further UI callbacks.
		 */
		private Button setupTimerButton(View parent) {
			
			// A negative start means none is set, so the current local time of day is used, for
			// example 14:05 gives 845. This writes the field, so later picker sessions start from
			// it.
			if (timerBeginMinutes < 0) {
				Calendar c = Calendar.getInstance();
				int hours = c.get(Calendar.HOUR_OF_DAY);
				int minutes = c.get(Calendar.MINUTE);
				timerBeginMinutes = hours * 60 + minutes;
			}
			String timeString = formatTime(timerBeginMinutes);
			
			final Button timerButton = (Button)parent.findViewById(R.id.btn_timer_begin);
			timerButton.setText(timeString);
			timerButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picker opens at the current start time in 24-hour mode. A chosen time
					// overwrites both the field and the button label, and save reads only the
					// label.
					TimePickerDialog picker = new TimePickerDialog(activity, TimePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new OnTimeSetListener() {
						
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							timerBeginMinutes = hourOfDay * 60 + minute;
							timerButton.setText(formatTime(timerBeginMinutes));
						}
					}, timerBeginMinutes / 60, timerBeginMinutes % 60, true);
					picker.show();
				}
			});
			
			return timerButton;
		}
		
		/**
		 * formats the given minutes as time string.
		 * 
		 * @param minutes minutes to format.
		 * @return formatted string (HH:MM).
		 */
		private String formatTime(int minutes) {
			// Splits the minutes into hours and a remainder, each padded to two digits: 450 gives
			// "07:30" and 5 gives "00:05". Nothing wraps, so 1440 or more shows an hour of 24 or
			// higher.
			String time = String.format("%02d", minutes / 60);
			time += ":" + String.format("%02d", minutes % 60);
			return time;
		}

		/**
		 * parses the given time string into minutes.
		 * 
		 * @param text text to parse (HH:MM).
		 * @return number of minutes.
		 */
		private int parseTime(String text) {
			int hours = 0;
			int minutes = 0;
			
			// Needs at least two colon-separated fields, otherwise it returns 0; extra fields are
			// ignored. For example, "07:30" gives 7 hours plus 30 minutes, which is 450.
			String[] fields = text.split(":");
			if (fields.length >= 2) {
				try {
					// If the hours parse but the minutes do not, the hours are kept and the
					// minutes stay 0, so "07:xx" gives 420. If the hours fail, both stay 0 and the
					// result is 0.
					hours = Integer.valueOf(fields[0]);
					minutes = Integer.valueOf(fields[1]);
				} catch (NumberFormatException e) {					
				}
				minutes += hours * 60;
			}
			
			return minutes;
		}

		/**
		 * settings up the help button handlers.
		 * @param parent dialog's view.
		 */
		private void setupHelpButtons(View parent) {
			
			// Each help button opens the activity's help for one fixed topic key; these four
			// buttons must exist in the inflated layout, or the setup in run() fails into its
			// catch.
			Button sensorsHelpButton = (Button)parent.findViewById(R.id.button_help_sensors);
			Button sensorsActionHelpButton = (Button)parent.findViewById(R.id.button_help_sensors_action);
			Button sensorsTriggerHelpButton = (Button)parent.findViewById(R.id.button_help_sensors_trigger);
			Button fritzNasHelpButton = (Button)parent.findViewById(R.id.button_help_fritznas);
			
			sensorsHelpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.showHelp("sensors");
				}
			});
			sensorsActionHelpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.showHelp("sensors_action");
				}
			});
			sensorsTriggerHelpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.showHelp("sensors_trigger");
				}
			});			
			fritzNasHelpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.showHelp("fritznas");
				}
			});			
		}
	}
}
