package de.zalriza.android.fritzappcam.camera;

/**
 * Converts one NV21 preview frame to RGB, hands the pixels to the queue, returns the camera
 * buffer, then starts the next queued task.
 */
public class PreviewProcessingTask implements Runnable {

    private int[] pixels;

    private int width;

    private int height;

    private final PreviewFrame frameBuffer;

    private final ProcessingQueue processingQueue;


    /**
     * CTOR.
     *
     * @param previewFrame received frame which shall be processed
     * @param queue        queue which receives the processed frame
     */
    public PreviewProcessingTask(PreviewFrame previewFrame, ProcessingQueue queue) {
        this.frameBuffer = previewFrame;
        this.processingQueue = queue;
    }

    /**
     * Converts the camera frame into a bitmap buffer and passes it to the
     * processing queue.
     */
    @Override
    public void run() {
        // The next task is fetched before converting but started only after this frame was
        // delivered and its buffer recycled, so queued tasks run one after another.
        Thread task = this.processingQueue.getTask();
        int[] result = convertFrame(
                this.frameBuffer.getData(),
                this.frameBuffer.getWidth(),
                this.frameBuffer.getHeight(),
                false
        );
        this.processingQueue.onFrameProcessed(result);

        // recycle
        this.frameBuffer.getCamera().addCallbackBuffer(this.frameBuffer.getData());

        // Null means nothing is waiting. A thread that was already started raises
        // IllegalThreadStateException, which is ignored here.
        if (task != null) {
            try {
                task.start();
            } catch (IllegalThreadStateException ex) {
                // ignore this exception
            }
        }
    }

    /**
     * Converts the supplied frame into a bitmap buffer, which can be drawn
     * on the canvas.
     *
     * @param data            raw frame
     * @param previewWidth    frame width
     * @param previewHeight   frame height
     * @param grayscale     true to convert the luminance only, into grey pixels
     * @return converted pixel buffer
     */
    private int[] convertFrame(byte[] data, int previewWidth, int previewHeight, boolean grayscale) {

        // init bitmap buffer; in case the preview size changes during
        // runtime...
        if (this.width != previewWidth || this.height != previewHeight) {
            // Reallocated only when the size changes, with one int per pixel; 640x480 gives 307200
            // ints.
            this.width = previewWidth;
            this.height = previewHeight;
            pixels = new int[previewWidth * previewHeight];
        }

        ImageProc.convertNv21ToRgb(data, pixels, previewWidth, previewHeight, grayscale);

        return pixels;
    }

}
