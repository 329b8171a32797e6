/*
 * Stamps the current date and time as text near the bottom-left corner of a bitmap, drawing with a
 * bold, semi-transparent red paint that is built on first use and then reused.
 */
package de.zalriza.android.fritzappcam.camera;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple overlay to draw the current date/time onto a camera frame bitmap.
 */
public class TimestampOverlay {

    /**
     * SimpleDateFormat is not thread-safe, so drawTimestamp calls on one instance must not
     * overlap.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy - HH:mm:ss");
    private Paint overlayPaint;
    private ActivityManager activityManager;
    private ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

    public TimestampOverlay(Context context) {
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public void release() {
        activityManager = null;
        memoryInfo = null;
    }

    /**
     * Draws the timestamp text into the supplied bitmap buffer.
     *
     * @param bitmap target frame buffer
     */
    public void drawTimestamp(Bitmap bitmap) {
        // Text starts 10 px from the left with its baseline 10 px above the bottom edge; the
        // canvas draws straight into the bitmap, which must be mutable.
        new Canvas(bitmap).drawText(
                dateFormat.format(new Date()),
                10,
                bitmap.getHeight() - 10,
                getPaint()
        );
    }

    /**
     * Lazily creates the overlay paint object.
     */
    private Paint getPaint() {
        if (overlayPaint == null) {
            overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Alpha 180 of 255 leaves the text about 70% opaque.
            overlayPaint.setColor(Color.argb(180, 200, 0, 0));
            overlayPaint.setTextSize(15);
            overlayPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            overlayPaint.setShadowLayer(1, 0.2f, 1, Color.LTGRAY);
        }
        return overlayPaint;
    }
}
