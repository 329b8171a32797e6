package de.zalriza.android.fritzappcam.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Motion detection uses the ratio of changed pixels in the picture to
 * fire an event. A pixel counts as changed, if its red value is at least 25
 * and differs from the last recorded value by more than 10%.
 */
public class MotionDetector {

    /**
     * Listener for motion events...!
     */
    public interface MotionListener {

        /**
         * Ratio lies between 0 and 1 and is reported only when it exceeds the threshold.
         */
        void onMotionChanged(float ratio);
    }

    /**
     * Red values of the sampled pixels of the last frame.
     */
    private int[] redValues;

    /**
     * Threshold for modification ratio to fire an event (ratio of 1.0 means:
     * 100% of all pixels have changed).
     */
    private float threshold = 0.5f;

    /**
     * Resolution of the image, which was used to compure the red value array.
     */
    private int bufferWidth;

    /**
     * Resolution of the image, which was used to compure the red value array.
     */
    private int bufferHeight;

    /**
     * Use only n-th pixel to skip pixels during processing.
     */
    private int sampleStep;

    /**
     * Listeners are called in insertion order on the thread that calls detectMotion; addListener
     * keeps out duplicates.
     */
    private List<MotionListener> listeners = new ArrayList<MotionListener>();

    /**
     * sampleStep must be at least 1; with 0 the sampling loops never advance.
     */
    public MotionDetector(int sampleStep) {
        this.sampleStep = sampleStep;
    }

    /**
     * Resets this motion detector.
     */
    public void reset() {
        // After a reset the next frame only refills the buffer and fires no event.
        redValues = null;
        bufferHeight = 0;
        bufferWidth = 0;
    }

    /**
     * Sets the threshold for firing a motion event.
     *
     * @param threshold percenatge; 1.0 = 100%
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Returns the threshold for firing a motion event.
     *
     * @return the current threshold
     */
    public float getThreshold() {
        return this.threshold;
    }

    /**
     * Adds a new listener instance.
     *
     * @param listener listener instance, which shall be added
     * @return true, if the listener could be added, false otherwise (eg already added)
     */
    public boolean addListener(MotionListener listener) {
        if (listeners.contains(listener) == false) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    /**
     * Removes an already added listener.
     *
     * @param listener listener, which shall be removed
     * @return true, if the listener could be removed, false otherwise (eg never added)
     */
    public boolean removeListener(MotionListener listener) {
        if (listeners.contains(listener) == true) {
            listeners.remove(listener);
            return true;
        }
        return false;
    }

    /**
     * Clears all listeners.
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * Returns the number of added listeners.
     *
     * @return the number of added listeners.
     */
    public int getListenerCount() {
        return listeners.size();
    }

    /**
     * Motion detection; will fire only one event per bitmap. This means
     * the created event reeks the "proportion" of changed pixels but does
     * not represent a change event per pixel... ;)
     *
     * @param frame  camera frame as bitmao
     * @param width  preview width (may differ to the bitmap width!)
     * @param height preview height (may differ to the bitmap height!)
     */
    public void detectMotion(Bitmap frame, int width, int height) {
        // if the red value buffer had to be (re)created, only fill it;
        // otherwise perform the motion detection
        if (ensureBufferSize(width, height) == false) {
            // The first frame after a size change never fires; it only records the reference
            // values.
            float ratio = computeChangeRatio(frame, width, height);
            if (ratio > 0) {

                // check the threshold
                if (ratio > this.threshold) {
                    // Fires only when the ratio is strictly above the threshold (0.5 by default).
                    for (MotionListener listener : listeners) {
                        listener.onMotionChanged(ratio);
                    }
                }
            }
        } else {
            // init the RGB values
            fillBuffer(frame, width, height);
            // no motion detected
        }

    }

    /**
     * Computes the ratio of changed pixels in the picture.
     *
     * @param frame  bitmap to process
     * @param height height of the frame (bitmap may differ!)
     * @param width  width of the frame (bitmap may differ!)
     * @return ratio of changed pixels
     */
    private float computeChangeRatio(Bitmap frame, int width, int height) {

        long count = 0;
        int index = 0;

        // Columns form the outer loop and rows the inner loop, so buffer indexes are column-major.
        // fillBuffer must walk in the same order, or values are compared against the wrong pixels.
        for (int x = 0; x < width; ) {
            for (int y = 0; y < height; ) {
                // getPixel throws IllegalArgumentException for coordinates outside the bitmap, so
                // width and height must not exceed the bitmap size.
                int red = Color.red(frame.getPixel(x, y));
                // The previous value is read before it is overwritten, so the buffer always holds
                // the latest frame, dark pixels included.
                int last = this.redValues[index];
                this.redValues[index] = red;
                index++;

                // has this pixel changed in comparison to the last time
                if (red >= 25) {
                    int dif = last - red;

                    // more than 10% changed?
                    if (dif * dif * 100 > last * last) {
                        // dif² * 100 > last² means |dif| > last / 10 without a division. With last
                        // 100, red 89 gives 12100 > 10000 and counts; red 91 gives 8100 and does
                        // not.
                        count++;
                    }
                }

                // sample step
                y += this.sampleStep;
            }

            // sampling for efficiency
            x += this.sampleStep;
        }
        // The divisor counts every sampled pixel, including those below 25 red, and is 0 only for
        // an empty width or height.
        if (index > 0)
            return (float) count / index;
        else
            return 0;
    }

    /**
     * Fills the RGB values for future processing.
     *
     * @param frame  bitmap from the camera preview
     * @param height height of the frame (bitmap may differ!)
     * @param width  width of the frame (bitmap may differ!)
     */
    private void fillBuffer(Bitmap frame, int width, int height) {

        int index = 0;

        // downscaling
        for (int x = 0; x < width; ) {
            for (int y = 0; y < height; ) {
                int red = Color.red(frame.getPixel(x, y));

                this.redValues[index] = red;
                index++;

                // sample step
                y += this.sampleStep;
            }

            // sampling for efficiency
            x += this.sampleStep;
        }
    }

    /**
     * Checks if the buffer size was initialized to enough bytes to hold
     * the required number of bytes for the current frame buffer.
     *
     * @param width  width of the frame buffer where data is stored in
     * @param height height of the frame buffer where data is stored in
     * @return true, if the buffer had to be (re)created, false if it already fits
     */
    private boolean ensureBufferSize(int width, int height) {

        // Also true on the very first call, when there is no buffer yet.
        if (redValues == null || width != bufferWidth || height != bufferHeight) {
            // Sample positions per axis are ceil(n / step), matching the loops; 640x480 with step
            // 3 gives 214 * 160 = 34240 entries.
            redValues = new int[(int) Math.ceil((float) width / this.sampleStep) * (int) Math.ceil((float) height / this.sampleStep)];
            bufferWidth = width;
            bufferHeight = height;
            return true;
        }
        return false;
    }
}
