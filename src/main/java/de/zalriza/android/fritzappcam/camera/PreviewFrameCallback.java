package de.zalriza.android.fritzappcam.camera;

import android.hardware.Camera;

import de.zalriza.android.fritzappcam.Utilities;

/**
 * Receive frame callback and convert the frame into a bitmap.
 */
class PreviewFrameCallback implements Camera.PreviewCallback {

    private ProcessingQueue taskQueue;

    /**
     * Time in ms when the last frame was recorded.
     */
    private long lastFrameTime;

    /**
     * Minimal frame interval in milliseconds.
     */
    private int frameIntervalMs = 100;

    /**
     * needed time for the processing of one frame.
     */
    private int processingTimeMs = 0;

    /**
     * Frame processing is turned on or off.
     */
    private boolean enabled = true;

    private int previewWidth;
    private int previewHeight;

    public PreviewFrameCallback(ProcessingQueue queue) {
        this.taskQueue = queue;
    }

    public void reset() {
    }


    /**
     * Preview that shall be processed with at least the given millisconds between frames.
     *
     * @param ms interval in milliseconds between two processed frames
     */
    public void setFrameInterval(int ms) {
        // A value no larger than the last processing time disables frame skipping.
        this.frameIntervalMs = ms;
    }

    /**
     * Turns frame processing on or off.
     *
     * @param enabled true to turn the camera preview on, false to turn the preview off
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stores the preview size, which shall be received from the camera.
     *
     * @param width  number of columns
     * @param height number of rows
     */
    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    /**
     * Issued for every preview frame.
     */
    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Skipped frames are handed back so the camera still has a buffer for the next frame.
        if (enabled == false) {

            // recycle
            camera.addCallbackBuffer(data);

            return;
        }

        // Skip frames to compensate processing time and avoid to high cpu usage
        int skipIntervalMs = this.frameIntervalMs - this.processingTimeMs;
        long now = Utilities.nowMillis();
        // The interval is shortened by the last processing time. With 100 ms and 30 ms, frames
        // arriving within 70 ms of the last accepted one are dropped.
        if (skipIntervalMs > 0 && now - lastFrameTime < skipIntervalMs) {

            // recycle
            camera.addCallbackBuffer(data);

            return;
        }

        // The data buffer now belongs to the task, which returns it to the camera after the
        // conversion.
        PreviewFrame frame = new PreviewFrame(camera, data, previewWidth, previewHeight);

        Thread task = new Thread(new PreviewProcessingTask(frame, this.taskQueue));
        this.taskQueue.addTask(task);

        // Started here only when it is the sole task; otherwise the running task starts the next
        // one when it finishes.
        if (this.taskQueue.getCountProcessingTasks() == 1) {
            try {
                this.taskQueue.getTask().start();
            } catch (IllegalThreadStateException ex) {
                // ignore this exception
            }
        }

        // Measures only the queuing done in this callback, not the conversion on the worker
        // thread.
        this.processingTimeMs = (int) (Utilities.nowMillis() - now);
        this.lastFrameTime = now;
    }

    /**
     * Polls every 100 ms until the queue is empty. wait needs the monitor, hence the synchronized
     * block, and interrupts do not end the loop.
     */
    public void waitForTasks() {
        while (this.taskQueue.getCountProcessingTasks() > 0) {
            try {
                synchronized (this.taskQueue) {
                    this.taskQueue.wait(100);
                }
            } catch (InterruptedException ex) {

            }
        }
    }
}
