package de.zalriza.android.fritzappcam.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import de.zalriza.fundamentals.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video recorder, which can be used with a supplied camera instance.
 */
public class VideoRecorder {

    /**
     * Listens to the result state of the recording.
     */
    public interface RecordingResultListener {

        /**
         * Called on recording failure or success.
         *
         * @param success true -> recording successfully completed
         * @param message error or success description
         */
        void onResult(boolean success, String message);
    }

    /**
     * Listens for the state of the recording.
     */
    public interface RecordingStateListener {

        /**
         * Called when the recording has ended.
         *
         * @param success true -> recording completed successfully, false -> recording failed.
         */
        void onStateChanged(boolean success);
    }

    private final SurfaceHolder surfaceHolder;
    private PreviewFrameCallback previewCallback;
    private MediaRecorder recorder;
    private Camera camera;
    /**
     * One lock serialises start, stop, the stop timer and the error callback around the recorder
     * field.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Timer stopTimer;

    private RecordingStateListener stateListener;
    private RecordingResultListener resultListener;

    /**
     * Recording properties
     */
    private Point videoSize;
    private boolean highQuality;
    private String outputPath;
    private int durationMs;
    private int orientation;


    /**
     * CTOR.
     *
     * @param holder surface that renders the camera preview
     */
    public VideoRecorder(SurfaceHolder holder) {
        this.surfaceHolder = holder;
    }

    /**
     * Stops the recorder.
     */
    public void stop() {
        // Only releases the recorder; the camera is not relocked and no listener is notified.
        lockRecorder();
        releaseRecorder();
        unlock();
    }

    private void unlock() {
        lock.unlock();
    }

    private void lockRecorder() {
        lock.lock();
    }

    /**
     * Callers must hold the lock. MediaRecorder.stop can throw, for example when no data was
     * recorded yet; this is ignored so that reset and release always run. The recording's stop
     * timer is cancelled, so that it cannot stop a later recording.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            if (stopTimer != null) {
                stopTimer.cancel();
            }
            try {
                recorder.stop();
            } catch (Exception ignore) {
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * True from a successful prepare until stop, the timer, the error callback or the failure path
     * clears the recorder.
     */
    public boolean isRecording() {
        return recorder != null;
    }

    /**
     * Sets the camera instance for this recorder,
     *
     * @param camera          camera to use
     * @param previewCallback preview callback to restore after the recording has started
     * @return builder style return
     */
    public VideoRecorder setCamera(Camera camera, PreviewFrameCallback previewCallback) {
        this.camera = camera;
        this.previewCallback = previewCallback;
        return this;
    }

    /**
     * Sets the desired camera orientation.
     *
     * @param degree degree of camera orientation
     * @return builder style return value
     */
    public VideoRecorder setOrientation(int degree) {
        this.orientation = degree;
        return this;
    }

    /**
     * Sets the size of the recorded video.
     *
     * @param width  number of video columns
     * @param height number of video rows
     * @return builder style return value
     */
    public VideoRecorder setVideoSize(int width, int height) {
        this.videoSize = new Point(width, height);
        return this;
    }

    /**
     * Sets the quality of the recorded video.
     *
     * @param isHighQuality high-quality if true, standard quality if false
     * @return builder style return value
     */
    public VideoRecorder setHighQuality(boolean isHighQuality) {
        this.highQuality = isHighQuality;
        return this;
    }

    /**
     * Sets the path where the recorded video shall be stored.
     *
     * @param path file path for the recorded
     * @return builder style return value
     */
    public VideoRecorder setOutputPath(String path) {
        this.outputPath = path;
        return this;
    }

    /**
     * Sets the duration of the recoded video.
     *
     * @param ms duration in milliseconds
     * @return builder style return value
     */
    public VideoRecorder setDurationMs(int ms) {
        this.durationMs = ms;
        return this;
    }

    /**
     * Registers the result listener for video recordings.
     *
     * @param listener listener to register
     * @return builder style return value
     */
    public VideoRecorder setResultListener(RecordingResultListener listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * Registers the state listener for video recordings.
     *
     * @param listener listener to register
     * @return builder style return value
     */
    public VideoRecorder setStateListener(RecordingStateListener listener) {
        this.stateListener = listener;
        return this;
    }

    /**
     * Starts the recoding.
     *
     * @return true, if no error occurred and the recording was started successfully, false otherwise
     * @throws Exception if invalid parameters were configured on this recorder
     */
    public boolean start() throws Exception {
        // The lock is released on every path: explicitly when validation fails, otherwise in
        // finally.
        lockRecorder();

        // validation
        try {
            // Configuration errors propagate to the caller; recording errors are reported through
            // the listeners and return false.
            validateSetup();
        } catch (Exception ex) {
            unlock();
            throw ex;
        }
        try {

            // start to record
            startRecording();
        } catch (Exception ex) {
            // Runs while the lock is still held, including its 2 s sleep, so a concurrent stop
            // waits.
            handleFailure(ex);
            return false;
        } finally {
            unlock();
        }
        return true;
    }

    /**
     * Validates all settings on this recorder.
     *
     * @throws Exception if settings are invalid
     */
    private void validateSetup() throws Exception {
        String message = null;
        // A second start fails while a recording is in progress.
        if (this.recorder != null) {
            message = "Recorder is busy";
        } else if (this.camera == null || this.previewCallback == null) {
            message = "Invalid camera setup";
        } else if (this.videoSize == null || videoSize.x == 0 || videoSize.y == 0) {
            message = "Invalid dimensions";
        } else if (durationMs <= 0) {
            message = "Invalid duration";
        } else if (outputPath == null) {
            message = "Invalid file name";
        }
        if (message != null) {
            throw new Exception(message);
        }
    }

    /**
     * Starts the recording by configuring the media recorder object.
     */
    private void startRecording() throws IOException {
        // The preview callback is removed and the camera unlocked before MediaRecorder.setCamera,
        // as the camera API requires when handing the camera to the recorder.
        this.camera.setPreviewCallbackWithBuffer(null);
        this.camera.unlock();

        // 1. configure capturing media recorder
        prepareRecorder();

        // 2. stop after some seconds
        scheduleStop();

        // The stop timer is already running, so the recorded length is a little shorter than
        // durationMs.
        this.recorder.start();
        // Restores frame processing while the recording runs.
        this.camera.setPreviewCallbackWithBuffer(previewCallback);
    }

    /**
     * Handles an exception when the recording started.
     *
     * @param ex cause of the failure
     */
    private void handleFailure(Exception ex) {
        Logger.warn("VideoRecorder", "could not record video, reason: " + ex.getMessage());
        notifyResult(false, "video recording failed, reason: " + ex.getMessage());
        releaseRecorder();

        // Wait some seconds
        try {
            // Waits before deleting the output file.
            Thread.sleep(2000);
        } catch (Exception inner) {
        }

        // Delete the video, probably it is not valid...
        (new File(outputPath)).delete();

        try {
            // Relocking gives the camera back to the app. If it fails, the state listener is not
            // called and the failure is only logged.
            this.camera.lock();
            notifyState(false);
        } catch (Exception inner) {
            Logger.warn("VideoRecorder", "could not lock the camera, reason: " + inner.getMessage());
        }
    }

    /**
     * Notifies the currently registered result listener.
     *
     * @param success success state
     * @param message result description
     */
    private void notifyResult(boolean success, String message) {
        if (resultListener != null) {
            resultListener.onResult(success, message);
        }
    }

    /**
     * Stops the recording after the configured time interval.
     */
    private void scheduleStop() {
        // A new Timer per recording runs the stop task once after durationMs. If the recorder is
        // already gone, the task does nothing.
        stopTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Logger.info("VideoRecorder", " stop recording");
                lockRecorder();
                if (recorder != null) {
                    // The recorder is released before the camera is relocked, because the recorder
                    // holds the camera until then. Listeners are called after the lock is
                    // released.
                    releaseRecorder();
                    camera.lock();
                    unlock();
                    notifyState(true);
                    notifyResult(true, "video successfully recorded: " + outputPath);
                } else {
                    unlock();
                }
            }
        };
        Logger.info("VideoRecorder", "start recording to: " + outputPath);
        // durationMs was checked to be positive in validateSetup.
        stopTimer.schedule(task, durationMs);
    }

    /**
     * Initializes a new media recorder.
     *
     * @throws IOException if the recorder could not be prepared
     */
    private void prepareRecorder() throws IOException {
        // MediaRecorder requires this order: camera and sources, then output format, then
        // encoders, output file and size, then prepare.
        this.recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setOrientationHint(orientation);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(outputPath);
        recorder.setVideoSize(videoSize.x, videoSize.y);
        Logger.info("VideoRecorder", "set video size to: " + videoSize.x + "x" + videoSize.y);
        // 1024 * 1024 = 1048576 bit/s; high quality uses 4194304 bit/s.
        int bitrate = 1024 * 1024;
        if (highQuality) {
            bitrate = bitrate * 4;
        }

        Logger.info("VideoRecorder", "using video encoding bitrate: " + bitrate);
        recorder.setVideoEncodingBitRate(bitrate);

        recorder.setPreviewDisplay(this.surfaceHolder.getSurface());
        recorder.prepare();
        // Registered after prepare, so it covers errors that occur during recording.
        setErrorListener();
    }

    /**
     * Registers the error listener to keep an eye on possible errors
     * during recording a video.
     */
    private void setErrorListener() {
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                // Runs the same release, relock and unlock sequence as the stop timer, but reports
                // a failure; the output file is kept.
                Logger.info("VideoRecorder", " error occurred during recording: " + what);
                lockRecorder();
                releaseRecorder();
                camera.lock();
                unlock();
                notifyState(false);
                notifyResult(false, "video recording failed" +
                        " (" + what + ", " + extra + "): " + outputPath);
            }
        });
    }

    /**
     * Notifies the currently registered state listener.
     *
     * @param success true -> recording completed successfully, false -> recording failed.
     */
    private void notifyState(boolean success) {
        if (stateListener != null) {
            stateListener.onStateChanged(success);
        }
    }

}
