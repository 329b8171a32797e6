/*
 * Contract for queuing processing threads, handing them out and receiving converted pixel buffers.
 */
package de.zalriza.android.fritzappcam.camera;

public  interface ProcessingQueue {
    void addTask(Thread task);
    void onFrameProcessed(int[] bitmapBuffer);

    Thread getTask();

    int getCountProcessingTasks();
}
