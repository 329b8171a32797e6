/*
 * Turns three kinds of trigger events into capture actions: a periodic timer, an audio level
 * crossing reported by AudioSampler, and camera motion reported by MotionDetector. The actions are
 * still images, a timed video, or both, which can be stored on the device, uploaded by FTP and
 * mailed. The setters fill the option fields, and the set*Trigger methods then register this
 * object as a listener or schedule a Timer. Each event passes the enabled flag and, for audio and
 * motion, a 5 second gap before runTriggerAction. That method does all camera, torch, recording,
 * upload and mail work on a new thread per event, reads the option fields at that moment, and
 * deletes video files afterwards unless storeVideoDevice is set. Mail results return through
 * onResult, and sendLock makes mail sends run one at a time.
 */
package de.zalriza.android.fritzappcam;

import de.zalriza.android.fritzappcam.audio.AudioSampler;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.android.fritzappcam.camera.MotionDetector;
import de.zalriza.android.fritzappcam.camera.VideoRecorder;
import de.zalriza.android.fritzappcam.mail.MailSender;
import de.zalriza.android.fritzappcam.mail.SendResultListener;
import de.zalriza.fundamentals.logger.Logger;
import de.zalriza.fundamentals.ui.ToastHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the three callback interfaces so that a single instance can listen for audio
 * thresholds, motion changes and mail results; most option fields are package-private and are read
 * by the worker threads it starts at each trigger.
 */
public class TriggerHandler implements AudioSampler.ThresholdListener, SendResultListener, MotionDetector.MotionListener {

    /**
     * Set by setTimerTrigger and checked again inside every timer tick, so a tick that fires after
     * deactivation does nothing.
     */
    private boolean timerActive;
    /**
     * Mirrors whether this object is registered with the AudioSampler; setAudioTrigger compares
     * against it so it registers or unregisters only on a real change.
     */
    private boolean audioActive;
    /**
     * Same role as audioActive, for the camera's motion listener and motion detection.
     */
    private boolean motionActive;

    /**
     * Master gate: onLevel, onMotionChanged and runTriggerAction do nothing while it is false; it
     * starts true.
     */
    private boolean enabled;
    /**
     * Action switches; runTriggerAction derives needImages and needVideo from them, and
     * isAnyActionEnabled reports whether any of them is set.
     */
    boolean storeImageDevice, storeVideoDevice, storeImageFtp, storeVideoFtp;
    /**
     * When set, a trigger turns the torch on for the capture, but only if it is not on already.
     */
    boolean flashEnabled;
    boolean emailImage, emailVideo;

    /**
     * These start empty; an empty ftpHost makes both image and video FTP uploads skip.
     */
    String ftpHost, ftpUser, ftpPassword, ftpPath;

    /**
     * A fresh Timer, with its own background thread, is created on each activation of the timer
     * trigger and cancelled on the next change or on deactivation.
     */
    private Timer timer;
    private TimerTask timerTask;
    /**
     * The address serves as recipient, sender and login name in buildEmail; an empty address or
     * smtpHost suppresses image mails.
     */
    String emailAddress, emailPassword, smtpHost;
    /**
     * Stays 0 until setSmtpServer or a valid setEmailServer call sets it.
     */
    int smtpPort;
    /**
     * Video length in seconds, 10 by default; it is passed to startRecording in milliseconds and
     * also decides which side turns the torch off.
     */
    int recordSeconds;

    CameraAppComponents appContext;
    /**
     * Receives the threshold and the listener registration from setAudioTrigger.
     */
    private AudioSampler audioSampler;
    /**
     * Wall-clock milliseconds of the last accepted audio and motion event; each one feeds the 5
     * second gap in its own callback and in isTriggerLimited.
     */
    private long lastAudioTrigger, lastMotionTrigger;
    /**
     * Monitor held around each MailSender.send call, for image and video mails alike, so those
     * calls run one at a time across worker threads.
     */
    Object sendLock;

    public TriggerHandler(CameraAppComponents context, AudioSampler audioRecorder) {

        // Both timestamps start at construction time, so audio and motion events are ignored, and
        // isTriggerLimited returns true, for the first 5 seconds.
        lastAudioTrigger = 
            lastMotionTrigger = new Date().getTime();
        enabled = true;
        ftpHost = "";
        ftpUser = "";
        ftpPassword = "";
        ftpPath = "";
        
        recordSeconds = 10;
        emailAddress = "";
        emailPassword = "";
        smtpHost = "";
        smtpPort = 0;
        sendLock = new Object();

        appContext = context;
        audioSampler = audioRecorder;
    }

    /**
     * Deactivates all three triggers. The audio and motion calls unregister the listeners only if
     * they were active, and the timer call cancels any scheduled timer. The enabled flag and all
     * option fields are left as they are.
     */
    public void shutdown() {
        Logger.debug("TriggerHandler", "shutting down the trigger handler");
        setAudioTrigger(false, 0f);
        setTimerTrigger(false, 0, 0);
        setMotionTrigger(false, 0);
    }

    public void setTimerTrigger(boolean active, int periodMinutes, int startMinute) {

        // Stored first, so an already scheduled task sees the new value on its next tick.
        timerActive = active;

        if (active) {
            
            // Reactivating replaces any earlier schedule; cancelling the old Timer ends its
            // thread, so at most one timer runs.
            if (timer != null) {
                timer.cancel();
            }

            if (timerTask != null) {
                timerTask.cancel();
            }

            // A period of zero or less is refused; the earlier timer is already cancelled at this
            // point, so no timer runs until a later call with a positive period.
            if (periodMinutes <= 0) {
                Logger.error("TriggerHandler", "cannot setup the trigger timer with a period less than or equal zero!");
            } else {
                timer = new Timer();
                timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        // Runs on the Timer thread; it shows a 3 second banner and requests one
                        // frame, instead of the five that audio and motion events request.
                        if (timerActive) {
                            appContext.getAppCam().showTemporaryText(
                                    appContext.getAppCam().getString(R.string.title_trigger) + ": " +
                                            appContext.getAppCam().getString(R.string.trigger_timer),
                                    3000);
                            runTriggerAction(appContext.getAppCam().getString(R.string.trigger_timer), 1);
                        }
                    }
                };

                // The first run waits until the next occurrence of startMinute within the day,
                // then repeats every periodMinutes; the long literal keeps the product from int
                // overflow, so 15 minutes becomes 900000 ms.
                timer.schedule(timerTask, delayUntilMinute(startMinute), periodMinutes * 60000L);
            }

        } else {
            
            // Deactivation cancels both objects and drops them, so a later activation starts
            // fresh.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
        }
    }

    // milliseconds from now until the given minute of the day, wrapping to the next day
    private long delayUntilMinute(int startMinute) {
        
        Calendar now = Calendar.getInstance();
        // Seconds since local midnight at minute precision; the current second is added in the
        // next step.
        int nowSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60;
        long targetSeconds = startMinute * 60L;

        // Example: at 10:30:15 with startMinute 660 (11:00) this is 39600 - 37815 = 1785 s; with
        // startMinute 630 the delta is -15 and wraps to 86385 s, which is the next day.
        long delta = targetSeconds - (nowSeconds + now.get(Calendar.SECOND));
        if (delta < 0) {
            delta += 24 * 3600;
        }

        return delta * 1000;
    }

    public void setAudioTrigger(boolean active, float threshold) {

        // The sampler is untouched when the state does not change, so repeated calls neither add
        // the listener twice nor change the threshold.
        if (active != audioActive) {

            if (active) {
                
                // The threshold is set before the listener is added, so the first callbacks
                // already use the new level; on deactivation the listener is removed first.
                audioSampler.setThreshold(threshold);
                audioSampler.addThresholdListener(this);

            } else {
                
                audioSampler.removeThresholdListener(this);
                audioSampler.setThreshold(threshold);
            }
        }

        audioActive = active;
    }

    public void setMotionTrigger(boolean active, float threshold) {

        // Works like setAudioTrigger: the camera is touched only on a change, detection is
        // configured before the listener is added, and the listener is removed before detection is
        // switched off.
        if (active != motionActive) {

            if (active) {

                appContext.getCamera().setMotionDetection(active, threshold);
                appContext.getCamera().addMotionListener(this);

            } else {
                appContext.getCamera().removeMotionListener(this);
                appContext.getCamera().setMotionDetection(active, threshold);
            }
        }

        motionActive = active;
    }

    public void setFlashlight(boolean enable) {
        flashEnabled = enable;
    }

    public void setVideoDuration(int seconds) {
        recordSeconds = seconds;
    }

    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Simply the inverse of enabled.
     */
    public boolean isTriggerSuspended() {
        return !enabled;
    }

    // true while the audio or the motion trigger is within its 5 second limit
    public boolean isTriggerLimited() {
        // Example: with an audio event at t, a check at t+4999 ms gives true, while at t+5000 the
        // audio part is false.
        long now = new Date().getTime();
        return now - lastAudioTrigger < 5000 || now - lastMotionTrigger < 5000;
    }

    public void setEmailImage(boolean enable) {
        emailImage = enable;
    }

    public void setEmailVideo(boolean enable) {
        emailVideo = enable;
    }
    
    public void setStoreImageDevice(boolean enable) {
        storeImageDevice = enable;
    }

    public void setStoreVideoDevice(boolean enable) {
        storeVideoDevice = enable;
    }

    public void setStoreImageFtp(boolean enable) {
        storeImageFtp = enable;
    }

    public void setStoreVideoFtp(boolean enable) {
        storeVideoFtp = enable;
    }

    /**
     * True if any of the three trigger sources is active, whatever the enabled flag says.
     */
    public boolean isAnyTriggerActive() {
        return motionActive || audioActive || timerActive;
    }

    public boolean isAnyActionEnabled() {

        // Matches the needImages || needVideo test that runTriggerAction applies before it starts
        // a worker.
        return storeImageDevice || storeVideoDevice || storeImageFtp || storeVideoFtp || emailImage || emailVideo;
    }

    @Override
    public void onLevel(float newLevel) {

        // While disabled, events are dropped and no timestamp changes.
        if (enabled) {
            
            Date now = new Date();
            // Events less than 5000 ms after the last accepted one are dropped; the timestamp is
            // updated before the appCam null check, so an event dropped for a missing appCam still
            // restarts the 5 second window.
            if (now.getTime() - lastAudioTrigger >= 5000) {
                
                // limit the touch of the trigger handler to intervals of 5 seconds ...
                lastAudioTrigger = now.getTime();

                FritzAppCam appCam = appContext.getAppCam();

                if (appCam != null) {
                    appCam.showTemporaryText(
                            appCam.getString(R.string.title_trigger) + ": " +
                                    appCam.getString(R.string.trigger_audio),
                            3000);
                    // Five frames are requested here, unlike the single frame of a timer tick.
                    runTriggerAction(appCam.getString(R.string.trigger_audio), 5);

                    Logger.debug("TriggerHandler", "audio power: " + newLevel);
                }
            }
        }
    }

    @Override
    public void onMotionChanged(float newLevel) {

        // Same gate as onLevel, but with its own timestamp, so audio and motion events do not
        // block each other.
        if (enabled) {
            
            Date now = new Date();
            if (now.getTime() - lastMotionTrigger >= 5000) {
                
                // limit the touch of the trigger handler to intervals of 5 seconds ...
                lastMotionTrigger = now.getTime();

                // Shows a 3 second banner and requests five frames, with the motion text as the
                // reason.
                appContext.getAppCam().showTemporaryText(
                        appContext.getAppCam().getString(R.string.title_trigger) + ": " +
                                appContext.getAppCam().getString(R.string.trigger_imagemotion),
                        3000);
                runTriggerAction(appContext.getAppCam().getString(R.string.trigger_imagemotion), 5);
            }
        }
    }

    /**
     * Stored as given; buildEmail base64-encodes both values before handing them to MailSender.
     */
    public void setEmailCredentials(String address, String password) {
        emailAddress = address;
        emailPassword = password;
    }

    public void setSmtpServer(String server, int port) {
        smtpHost = server;
        smtpPort = port;
    }

    /**
     * Expects "host:port", so "mailhost:587" gives host "mailhost" and port 587. Text without a
     * colon, a non-numeric port or port 0 only logs a warning and keeps the earlier server; parts
     * after a second colon are ignored.
     */
    public void setEmailServer(String serverPort) {

        String[] serverParts = serverPort.split(":");

        if (serverParts.length < 2) {
            
            Logger.warning("TriggerHandler", "invalid e-mail server URL ");
            
        } else {
            
            int port = 0;
            try {
                port = Integer.valueOf(serverParts[1]);
            } catch (NumberFormatException e) {
                // an unparsable port is reported below as port 0
            }

            if (port == 0) {

                Logger.warning("TriggerHandler", "invalid port number in e-mail server URL ");

            } else {

                setSmtpServer(serverParts[0], port);
            }
        }

    }

    /**
     * Parameters come in the order host, path, user, password, while ftpUpload receives them as
     * host, user, password, path.
     */
    public void setFtpSettings(String host, String path, String user, String password) {

        ftpHost = host;
        ftpUser = user;
        ftpPassword = password;
        ftpPath = path;
    }

    @Override
    public void onResult(boolean ok, String message) {

        // Receives every mail result, from image mails directly and from the video mail listener;
        // only failures give feedback, and the toast is posted through runOnUiThread once both
        // appContext and appCam are non-null.
        if (!ok && appContext != null && appContext.getAppCam() != null) {

            // if we have an error, show that as a toast message on the user interface

            appContext.getAppCam().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastHelper.show(R.string.trigger_action_email_send_fail);
                }
            });
        }
    }

    /**
     * frameCount is the number of images wanted when no video is needed. If enabled is off or no
     * action is configured, nothing starts. Otherwise each call starts its own thread, so the
     * calling callback or timer thread returns at once, and several workers can overlap when
     * triggers fire close together.
     */
    private void runTriggerAction(final String reason, final int frameCount) {
        
        boolean needVideo = emailVideo || storeVideoDevice || storeVideoFtp;
        boolean needImages = emailImage || storeImageDevice || storeImageFtp;
        
        if (enabled && (needImages || needVideo)) {

            new Thread(new Runnable() {

                // Gives the date in yyyy-MM-dd form for every FTP upload; each call uses its own
                // formatter, so no SimpleDateFormat is shared between threads.
                private String formatDate() {
                    Date dateNow = new Date();
                    SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                    return dateformat.format(dateNow);
                }
                
                // Builds a mail but does not send it. The body holds a comment line, the trigger
                // reason, the device manufacturer and model, the camera's raw title in parentheses
                // when it is non-empty, and the app's address list. The subject names the camera
                // title, the trigger and the storage kind. The caller adds attachments and a
                // listener and calls send.
                private MailSender buildEmail(String trigger, String storage) {
                    
                    MailSender m = new MailSender(appContext);

                    String body = appContext.getAppCam().getString(R.string.trigger_action_email_body_comment) + "\n\n";
                    body += appContext.getAppCam().getString(R.string.trigger_action_email_body_reason) + ": " + reason + "\n\n";

                    String model = 
                        (appContext.getCamera().getRawTitle().length() > 0? 
                                    " (" + appContext.getCamera().getRawTitle() + ")" : "");
                    
                    body += appContext.getAppCam().getString(R.string.trigger_action_email_body_device)
                                + ": " + Utilities.getDeviceManufacturer()
                                + "-" + Utilities.getDeviceModel() 
                                + model + "\n\n";
                    
                    body += appContext.getAppCam().getAddressList() + "\n";

                    String subject = appContext.getAppCam().getString(R.string.trigger_action_email_body_header)
                                     + " (" + appContext.getCamera().getTitle() + ", " + trigger + ", " + storage + ")";
                    
                    m.setRecipients(emailAddress);
                    m.setSubject(subject);
                    m.setSender(emailAddress);
                    m.setBody(body);
                    // Both login values pass through Utilities.base64Encode with the flag true
                    // before MailSender gets them.
                    m.setCredentials(Utilities.base64Encode(emailAddress, true), 
                                    Utilities.base64Encode(emailPassword, true));
                    
                    return m;
                }
                
                // Reads the whole video at filepath into memory, attaches it and sends it, and
                // keepFile decides whether the file is deleted afterwards. It is called from the
                // recording callback, either directly or from the FTP callback, so it runs on
                // whatever thread those callbacks use.
                private void sendVideoEmail(final String trigger, final String filename, 
                                            final String filepath, 
                                            final boolean keepFile) {

                    // we have a video that we want to send by e-mail, read it from the storage
                    FileInputStream fis = null;
                    MailSender mail = null;

                    try {

                        fis = new FileInputStream(filepath);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        
                        // Copies 1 KB chunks until read returns -1; the whole file ends up in
                        // baos, so memory use grows with the video length.
                        byte[] buffer = new byte[1024];
                        int nRead;
                        while ((nRead = fis.read(buffer)) != -1) {
                            baos.write(buffer, 0, nRead);
                        }

                        mail = buildEmail(trigger, appContext.getAppCam().getString(R.string.trigger_storage_cat_video));                        
                        mail.addAttachment(filename, "application/octet-stream", baos.toByteArray());
                        
                        baos.close();

                    } catch (Exception e) {
                        Logger.error("TriggerHandler", "could not send out e-mail with video, reason: " + e.getMessage());
                        if (!keepFile) {
                            new File(filepath).delete();
                        }
                        return;
                    } catch (OutOfMemoryError e) {
                        // OutOfMemoryError is an Error, not an Exception, so it needs its own
                        // catch; as with read failures, it removes an unkept file and skips the
                        // mail.
                        Logger.error("TriggerHandler", "could not send out e-mail with video (OOM), reason: " + e.getMessage());
                        if (!keepFile) {
                            new File(filepath).delete();
                        }
                        return;
                    } finally {
                        // The stream is closed on every path, including the early returns above.
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                                // closing failures are not relevant here
                            }
                        }
                    }

                    // if we got a proper e-mail, send it out now
                    if (mail != null) {
                        try {
                            // Holding sendLock keeps this send from running at the same time as
                            // another video or image mail send.
                            synchronized (sendLock) {
                                    mail.addListener(new SendResultListener() {
                                    @Override
                                    public void onResult(boolean ok, String message) {
                                        if (appContext != null) {
                                            // Forwards the outcome to the handler's onResult,
                                            // which shows a toast on failure, then removes the
                                            // file if it is not kept.
                                            appContext.getTriggerHandler().onResult(ok, message);
                                            if (!keepFile) {
                                                Logger.debug("TriggerHandler", "e-mail sending done, deleting the video file: " + filepath);
                                                new File(filepath).delete();
                                            }
                                        }
                                    }
                                });

                                mail.send(smtpHost, smtpPort);
                            }
                        } catch (OutOfMemoryError e) {
                            Logger.warning("TriggerHandler", "vid: could not send notification e-mail, reason (out of memory): " + e.getMessage());
                        } catch (Exception e) {
                            Logger.warning("TriggerHandler", "vid: could not send notification e-mail, reason: " + e.getMessage());
                        } finally {
                            // This finally block also removes an unkept file once send returns or
                            // throws.
                            if (!keepFile) {
                                new File(filepath).delete();
                            }
                        }
                    }
                }
                
                @Override
                public void run() {
                    try {
                        
                        // Capture state and frame rate are saved so the image branch can restore
                        // them when it ends.
                        boolean prevCap = appContext.getCamera().isCaptureEnabled();
                        float prevFps = appContext.getCamera().getFPS();
                        
                        if (needImages) {
                            // prepare for grabbing frames, if needed
                            Logger.debug("TriggerHandler", "starting the image grabber ...");
                            // Images need live frames, so capture is forced on at 20 fps.
                            appContext.getCamera().setCaptureEnabled(true);
                            appContext.getCamera().setFPS(20.0F);
                            
                            // The thread polls every 50 ms, for at most 5 seconds, until the camera
                            // delivers a first frame, and ignores interrupts.
                            int waits = 100;
                            while (appContext.getCamera().getFrame() == null && waits-- > 0) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    // keep waiting for the first frame
                                }
                            }                
                            Logger.debug("TriggerHandler", " image grabber started");
                        }
                        
                        // Run length in seconds, e.g. frameCount 5 with images gives 5*500/1000 = 2;
                        // with a video of recordSeconds 10 the max is 10. When that max equals
                        // recordSeconds, the recording callback (or a failed start) turns the torch
                        // off, not the image branch.
                        int runSeconds = needImages? ((frameCount * 500) / 1000) : 0;
                        runSeconds = Math.max(runSeconds, (needVideo? recordSeconds : 0));
                        boolean videoIsLongest = runSeconds == recordSeconds;
                        // The current torch state is read so that a torch that was already on is
                        // neither switched on nor later switched off by this run.
                        boolean prevFlash = appContext.getCamera().isTorchOn();

                        // doFlash records that this run owns the torch; only runs with doFlash
                        // true turn it off again.
                        boolean doFlash = flashEnabled && !prevFlash;

                        // if flash is needed (either for the images or the video) then
                        // turn it on and wait a little

                        if ((needImages || needVideo) && doFlash) {
                            Logger.debug("TriggerHandler", "turning on flash light");
                            // Gives one second of light before any capture starts.
                            appContext.getCamera().setTorchEnabled(true);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        
                        // No new video starts while the camera is already recording, for example
                        // from an earlier trigger; images are still taken below.
                        if (needVideo && !appContext.getCamera().isRecording()) {
                            
                            // The action switches are copied now, so option changes during the
                            // recording do not alter this video's upload, mail or deletion.
                            boolean keepFile = storeVideoDevice;
                            boolean sendViaFtp = storeVideoFtp;
                            boolean sendViaEmail = emailVideo;
                            
                            final boolean f_keepFile = keepFile, f_videoIsLongest = videoIsLongest, f_doFlash = doFlash; 

                            // create a filename for our video
                            String fileNameAddString = (reason.length() > 0? "-" + reason.charAt(0) : "");
                            // The first character of the reason, if there is one, becomes a
                            // filename tag, e.g. "-A" for a reason starting with A.
                            final String filename = appContext.getCamera().createVideoName(fileNameAddString);
                            // Full path in the camera gallery directory; the same path is read
                            // back for FTP and mail and then deleted unless the file is kept.
                            final String filepath = CameraControl.getGalleryPath() + File.separator + filename;
                            final AudioSampler as = appContext.getAudioSampler();
                            // Sampler listening is paused for the recording and resumed in the
                            // result callback, or right away if the start fails.
                            boolean backupListen = as.isRecording();

                            if (backupListen) {
                                as.stopRecording();
                            }

                            // Runs once recording ends: it resumes audio, turns the torch off when
                            // the video owns it, shows a toast on failure, and on success runs the
                            // FTP upload and/or mail chain.
                            VideoRecorder.RecordingResultListener resultListener = new VideoRecorder.RecordingResultListener() {

                                @Override
                                public void onResult(boolean success, String message) {
                                    // if the camera microphone was recording then we continue it here
                                    if (backupListen) {
                                            as.startRecording();
                                    }

                                    // if we have turned on the flash light, turn it off now
                                    if (f_doFlash && f_videoIsLongest) {
                                        Logger.debug("TriggerHandler", "turning off flash light");
                                        appContext.getAppCam().runOnUiThread(new Runnable() {
                                            public void run() {
                                                appContext.getCamera().setTorchEnabled(false);
                                            }
                                        });
                                    }

                                    if (!success) {

                                        // if the recording stopped with an error, show the error
                                        if (appContext != null) {
                                            // only show a message if we have a least some context
                                            appContext.getAppCam().runOnUiThread(new Runnable() {
                                                public void run() {
                                                    ToastHelper.showFormatted(R.string.error_video_recording);
                                                }
                                            });
                                        }

                                    } else {

                                        // With FTP requested and a host set, the mail or the
                                        // delete happens inside the FTP callback whatever the
                                        // upload result was; without a host, it falls through to
                                        // mail only.
                                        if (sendViaFtp) {
                                            
                                            if (ftpHost.length() > 0) {
                                                // upload the video via ftp, if requested
                                                FileInputStream is;
                                                try {

                                                    is = new FileInputStream(filepath);
                                                    String date = formatDate();
                                                    
                                                    Utilities.ftpUpload(ftpHost, ftpUser, ftpPassword, ftpPath, date, filename, is, new Utilities.FtpResultsCallback() {                                                        
                                                        @Override
                                                        public void onResult(boolean result, Utilities.FtpResultsCallback.FtpStatus status, String details) {
                                                            Logger.debug("TriggerHandler", "ftp upload result: " + result + 
                                                                    ", status: " + status.name() + ", reason: " + details);


                                                            if (!sendViaEmail) {
                                                                // if there's no need to keep the video then we'll remove it here
                                                                if (!f_keepFile) {
                                                                    Logger.debug("TriggerHandler", "ftp upload done, deleting the video file: " + filepath);
                                                                    new File(filepath).delete();
                                                                }
                                                            } else {
                                                                // must send the video via e-mail
                                                                sendVideoEmail(reason, filename, filepath, f_keepFile);
                                                            }
                                                        }
                                                    });
                                                } catch (FileNotFoundException e) {
                                                    Logger.error("TriggerHandler", "could not upload video to ftp, reason: " + e.getMessage());
                                                }
                                            } else {
                                                if (sendViaEmail) {
                                                    sendVideoEmail(reason, filename, filepath, keepFile);
                                                }
                                            }

                                        } else {
                                            // Without FTP the video goes only to mail; if mail is
                                            // not wanted either, the file stays, since needVideo
                                            // was then set by storeVideoDevice alone.
                                            if (sendViaEmail) {
                                                sendVideoEmail(reason, filename, filepath, keepFile);
                                            }
                                        }
                                    }
                                }
                            };

                            // The duration is given in milliseconds, so 10 s becomes 10000; a
                            // false return means recording did not start.
                            if (!appContext.getCamera().startRecording(filepath, (recordSeconds * 1000), resultListener)) {
                                if (backupListen) {
                                    // if the recording failed here we continue with the listen
                                    as.startRecording();
                                }
                                // the result callback may not come then, so the torch is turned off here
                                if (doFlash && videoIsLongest) {
                                    appContext.getAppCam().runOnUiThread(new Runnable() {
                                        public void run() {
                                            appContext.getCamera().setTorchEnabled(false);
                                        }
                                    });
                                }
                            }
                        }

                        
                        // The image part runs after the recording has been started, so images and
                        // video are captured at the same time.
                        if (needImages)  {
                            
                            MailSender mail = null;

                            // okay, lets send a notification e-mail

                            if (emailImage) {

                                // Image mails need both an address and an SMTP host; otherwise
                                // images are still stored or uploaded, and only the mail is
                                // skipped.
                                if (emailAddress.length() == 0 || smtpHost.length() == 0) {
                                    Logger.error("TriggerHandler", "cannot send e-mail, missing proper e-mail setup");
                                } else {
                                    mail = buildEmail(reason, appContext.getAppCam().getString(R.string.trigger_storage_cat_images));                                    
                                }

                            }

                            // a video already covers the trigger, so a single image is enough then
                            int remaining = needVideo ? 1 : frameCount;
                            // At most 10 attempts of 500 ms each, so the loop ends after about 5 s
                            // even if frames stay null; a null frame uses up an attempt but not an
                            // image.
                            int tries = 10;

                            while (remaining > 0 && tries > 0) {

                                tries--;

                                // Names end in the reason's first letter and an index of
                                // frameCount - remaining, so frameCount 5 gives -0 to -4, while a
                                // run with video takes a single image numbered -4.
                                String reasonSuffix = (reason.length() > 0? "-" + reason.charAt(0) : "") + "-" + (frameCount - remaining);
                                String fileName = appContext.getCamera().createPictureName(reasonSuffix);
                                byte[] imageData;

                                // With device storage, takeSnapshot receives the file name and its
                                // returned data is reused for mail and FTP; otherwise the current
                                // frame is used without saving it.
                                if (storeImageDevice) {
                                    imageData = appContext.getCamera().takeSnapshot(fileName);
                                } else {
                                    imageData = appContext.getCamera().getFrame();
                                }

                                if (imageData != null) {
                                    remaining --;

                                    // attach the image to the notification e-mail
                                    if (mail != null) {
                                        // Attachments accumulate, so one mail carries every image
                                        // taken in this run.
                                        mail.addAttachment(fileName, "application/octet-stream", imageData);
                                    }

                                    // upload the snapshot via ftp, if requested
                                    if (storeImageFtp  && ftpHost.length() > 0) {
                                        InputStream is;
                                        is = new ByteArrayInputStream(imageData);
                                        String date = formatDate();
                                        // The upload result is only logged; the image data comes
                                        // from memory, and no file is involved.
                                        Utilities.ftpUpload(ftpHost, ftpUser, ftpPassword, ftpPath, date, fileName, is, new Utilities.FtpResultsCallback() {                                                        
                                            @Override
                                            public void onResult(boolean result, Utilities.FtpResultsCallback.FtpStatus status, String reason) {
                                                Logger.debug("TriggerHandler", "ftp upload result: " + result + 
                                                        ", status: " + status.name() + ", reason: " + reason);
                                            }
                                        });
                                    }

                                }

                                try {
                                    // The 500 ms pause follows every attempt, including the last
                                    // one.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                }
                            }

                            if (doFlash && !videoIsLongest) {
                                // turn off the flash light again if we turned it on
                                // and no video is still using it
                                Logger.debug("TriggerHandler", "turning off flash light");
                                appContext.getAppCam().runOnUiThread(new Runnable() {
                                    public void run() {
                                        appContext.getCamera().setTorchEnabled(false);
                                    }
                                });
                            }

                            // Restores the capture state saved at the start; only the image branch
                            // does this, because only it changed that state.
                            appContext.getCamera().setCaptureEnabled(prevCap);
                            appContext.getCamera().setFPS(prevFps);

                            // if we got a proper e-mail, send it out now
                            if (mail != null) {
                                try {
                                	synchronized (sendLock) {
	                                    // The handler itself listens, so a failed send reaches
	                                    // onResult and shows a toast.
	                                    mail.addListener(appContext.getTriggerHandler());
	                                    mail.send(smtpHost, smtpPort);
                                	}
                                } catch (OutOfMemoryError e) {
                                    Logger.warning("TriggerHandler", "could not send notification e-mail, reason (out of memory): " + e.getMessage());
                                } catch (Exception e) {
                                    Logger.warning("TriggerHandler", "could not send notification e-mail, reason: " + e.getMessage());
                                }
                            }
                        }

                    } catch (Exception e) {
                        // Any exception in the worker ends it with a warning and is not rethrown.
                        Logger.warning("TriggerHandler", "could not notify on trigger, reason: " + e.getMessage());
                    }
                }
            }).start();
        }
    }
}
