/*
 * Captures mono 16-bit microphone audio at 44100 Hz on a background thread and halves the rate by
 * averaging sample pairs. The result goes to registered SampleSinks, either as 16-bit
 * little-endian PCM or as one μ-law byte per sample from MuLawEncoder. Each buffer also yields a
 * smoothed peak level, and ThresholdListeners are called with it while it exceeds the threshold.
 * Adding and removing callbacks is posted to a Handler on the thread that created the sampler;
 * adding starts recording, and removing the last callback stops it. The recording flag, the
 * stopped flag and the recorder's monitor coordinate stopRecording with the thread.
 */
package de.zalriza.android.fritzappcam.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.zalriza.fundamentals.logger.Logger;

public class AudioSampler {

    public interface SampleSink {
        void onSamples(ByteArrayOutputStream stream);
    }

    public interface ThresholdListener {
        void onLevel(float level);
    }

    private static final int SAMPLE_RATE = 44100;

    private AudioRecord recorder;
    /**
     * Bound to the Looper of the constructing thread, so the sampler must be created on a thread
     * with a Looper; every posted list change, and any start or stop it triggers, runs there.
     */
    private Handler handler = new Handler();
    /**
     * The thread polls recording as its loop condition; it sets stopped once it has released the
     * recorder, and stopRecording waits for that.
     */
    private volatile boolean recording;
    private volatile boolean stopped = false;
    /**
     * level is a smoothed squared amplitude. The scale 1.0737418E9 is 2^30, the square of a
     * full-scale sample 32768, so level / 2^30 lies in 0..1; the default threshold equals that
     * full scale.
     */
    private int level;
    private int threshold = 0x40000000;
    private boolean compressed;

    private List<SampleSink> sampleSinks = new ArrayList<>();
    private List<ThresholdListener> thresholdListeners = new ArrayList<>();

    public void clearAllCallbacks() {
        removeAllSampleSinks();
        removeAllThresholdListeners();
    }

    public boolean addSampleSink(final SampleSink sink) {
        // The duplicate check sees the list as it is now, not additions still queued on the
        // handler; true means the addition was queued, not yet applied.
        if (sampleSinks.contains(sink)) {
            Logger.error("AudioSampler", "the sample sink callback already exists, cannot add!");
            return false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (sampleSinks) {
                    sampleSinks.add(sink);
                }

                // Does nothing if recording is already running.
                startRecording();
            }
        }, 1);

        return true;
    }

    public boolean removeSampleSink(final SampleSink sink) {
        if (!sampleSinks.contains(sink)) {
            Logger.error("AudioSampler", "the sample sink callback does not exist, cannot remove!");
            return false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (sampleSinks) {
                    sampleSinks.remove(sink);
                }

                // Recording stops only when neither sinks nor threshold listeners remain;
                // stopRecording then blocks this handler thread until the recording thread ends.
                if (sampleSinks.isEmpty() && thresholdListeners.isEmpty()) {
                    // stop again
                    stopRecording();
                }
            }
        }, 1);

        return true;
    }

    public void removeAllSampleSinks() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (sampleSinks) {
                    sampleSinks.clear();
                }

                if (thresholdListeners.isEmpty()) {
                    // stop again
                    stopRecording();
                }
            }
        }, 1);
    }

    public boolean addThresholdListener(final ThresholdListener callback) {
        if (thresholdListeners.contains(callback)) {
            Logger.error("AudioSampler", "the threshold monitoring callback already exists, cannot add!");
            return false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (thresholdListeners) {
                    thresholdListeners.add(callback);
                }

                startRecording();
            }
        }, 1);

        return true;
    }

    public boolean removeThresholdListener(final ThresholdListener callback) {
        if (!thresholdListeners.contains(callback)) {
            Logger.error("AudioSampler", "the threshold monitoring callback does not exist, cannot remove!");
            return false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (thresholdListeners) {
                    thresholdListeners.remove(callback);
                }

                if (sampleSinks.isEmpty() && thresholdListeners.isEmpty()) {
                    // stop again
                    stopRecording();
                }
            }
        }, 1);

        return true;
    }

    public void removeAllThresholdListeners() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (thresholdListeners) {
                    thresholdListeners.clear();
                }

                if (sampleSinks.isEmpty()) {
                    // stop again
                    stopRecording();
                }
            }
        }, 1);
    }

    public void setThreshold(float newThreshold) {
        // Values above 1 are clamped to 1 and scaled to the squared-amplitude range: 0.25 gives
        // 268435456, the square of amplitude 16384, half of full scale.
        threshold = (int) (1.0737418E9F * (newThreshold > 1f ? 1f : newThreshold));
    }

    public float getLevel() {
        // Normalises the smoothed level to 0..1 by dividing by 2^30.
        return level / 1.0737418E9F;
    }

    public boolean isRecording() {
        return recording;
    }

    public void setCompression(boolean yesno) {
        Logger.debug("AudioSampler", "use audio compression: " + yesno);
        compressed = yesno;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void startRecording() {
        // A call while recording does nothing.
        if (recording)
            return;

        recording = true;
        stopped = false;

        Logger.debug("AudioSampler", "starting the audio grabbing thread");
        new RecordingThread().start();
    }

    public void stopRecording() {
        recording = false;
        if (recorder != null) {
            // Waits on the recorder's monitor in 5-second slices until the thread sets stopped,
            // and the thread's final notifyAll ends a wait early. If no recorder was ever created,
            // nothing is waited for and the call returns at once.
            synchronized (recorder) {
                try {
                    while (!stopped) {
                        recorder.wait(5000);
                    }
                } catch (InterruptedException ex) {
                    Logger.error("AudioSampler", "sampler could not be stopped: " + ex.getMessage());
                }
            }
        }
    }

    private class RecordingThread extends Thread {

        private MuLawEncoder encoder;

        @Override
        public void run() {

            encoder = new MuLawEncoder();
            encoder.buildTable();

            // Each read asks for one second of samples, and AudioRecord gets a 44100-byte internal
            // buffer.
            short[] buffer = new short[SAMPLE_RATE];
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE);
                recorder.startRecording();
            } catch (Exception ex) {
                Logger.error("AudioSampler", "problem occurred while creating the audio recorder, reason: " + ex.getMessage());
                // If the recorder cannot be created or started, both flags are reset so that a
                // later startRecording can try again.
                if (recorder != null)
                    recorder.release();
                recording = false;
                stopped = true;
                return;
            }

            while (recording) {
                int numberShortsRead = recorder.read(buffer, 0, buffer.length);

                // A negative count is an error code from AudioRecord. The thread then ends without
                // notifyAll, so a waiting stopRecording returns only when its 5-second wait runs
                // out and finds stopped set.
                if (numberShortsRead < 0) {
                    Logger.warn("AudioSampler", "problem occurred while grabbing audio samples: " + numberShortsRead);
                    recorder.release();
                    recording = false;
                    stopped = true;
                    return;
                }

                if (numberShortsRead == 0)
                    continue;

                int maxLevel = 0;

                // Taken once per buffer: with no sinks, only the level is computed and nothing is
                // encoded.
                final boolean isPublishing = !sampleSinks.isEmpty();

                for (int i = 0; i < numberShortsRead; i++) {
                    final short shortSample = buffer[i];
                    // A short squared is at most 32768 squared, 2^30, which fits in an int.
                    int sampleLevel = shortSample * shortSample;

                    if (maxLevel < sampleLevel)
                        maxLevel = sampleLevel;

                    // only push sampled data, if someone is listening
                    if (!isPublishing)
                        continue;

                    final int mixedSample;

                    // average two neighbouring samples, halving the sample rate
                    if (i % 2 == 0) {
                        // A weight of 0.5 gives the plain mean, e.g. 1000 and 3000 become 2000, so
                        // the output carries 22050 samples per second.
                        float weight = 1.0F - 0.5F;

                        mixedSample = (int) (shortSample * weight + buffer[i + 1] * (1.0F - weight));

                        if (compressed) {
                            // Compressed output is one μ-law byte per mixed sample, 22050 bytes
                            // per second; mixed values stay within the short range that the lookup
                            // table covers.
                            int enc = encoder.lookup(mixedSample);
                            byteStream.write(enc);
                        } else {
                            // Uncompressed output is little-endian: 2000 (0x07D0) is written as
                            // 0xD0 then 0x07, 44100 bytes per second.
                            byteStream.write(mixedSample & 0xff);
                            byteStream.write(mixedSample >> 8 & 0xff);
                        }
                    }
                }

                // very simple soft level filtering...
                level = (int) (0.9F * maxLevel + 0.1F * level);

                // Sinks are called on the recording thread with one shared stream that is reset
                // right after, so they must consume or copy its bytes inside onSamples; the lock
                // keeps handler-side list changes out during the loop.
                synchronized (sampleSinks) {
                    for (SampleSink sink : sampleSinks) {
                        sink.onSamples(byteStream);
                    }

                    byteStream.reset();
                }

                // level weighs this buffer's peak by 0.9 and the previous level by 0.1: a peak of
                // 2^28 after a level of 0 gives about 241591910, 0.225 normalised. Listeners are
                // called on every buffer while the level stays above the threshold.
                if (level > threshold) {
                    final float realLevel = level / 1.0737418E9F;

                    synchronized (thresholdListeners) {
                        for (ThresholdListener listener : thresholdListeners) {
                            listener.onLevel(realLevel);
                        }
                    }
                }
            } // next sample buffer

            // finish audio sampling thread
            try {
                byteStream.close();
            } catch (IOException ignore) {
            }

            Logger.debug("AudioSampler", "stopped the audio grabbing thread");
            // The recorder is released and stopped is set before the notify, so a woken
            // stopRecording sees stopped and leaves its loop.
            recorder.release();
            encoder.clearTable();
            stopped = true;

            // wake up stopRecording(), which waits for the thread to finish
            synchronized (recorder) {
                recorder.notifyAll();
            }
        }


    }

}
