package de.zalriza.android.fritzappcam.camera;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectorTest {

    /** A row of pixels with these red values. */
    private static Bitmap frame(int... reds) {
        int[] pixels = new int[reds.length];
        for (int i = 0; i < reds.length; i++)
            pixels[i] = Color.rgb(reds[i], 0, 0);
        return Bitmap.createBitmap(pixels, reds.length, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void firesOnlyWhenTheShareOfChangedPixelsIsAboveTheThreshold() {
        MotionDetector detector = new MotionDetector(1);
        List<Float> events = new ArrayList<>();
        detector.addListener(events::add);
        detector.detectMotion(frame(200, 200, 200, 200), 4, 1); // the first frame is the reference
        detector.detectMotion(frame(100, 100, 200, 200), 4, 1); // half changed: not above 0.5
        detector.detectMotion(frame(200, 200, 100, 200), 4, 1); // three quarters
        detector.detectMotion(frame(190, 190, 95, 200), 4, 1); // changes of 10 % or less
        detector.detectMotion(frame(10, 10, 10, 10), 4, 1); // dark pixels do not count
        detector.setThreshold(0.2f);
        detector.detectMotion(frame(10, 10, 10, 100), 4, 1); // a quarter
        assertEquals(List.of(0.75f, 0.25f), events);
    }
}
