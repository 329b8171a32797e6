/*
 * Converts NV21 camera frames into packed ARGB int pixels. It uses a native library when that
 * library loaded, and a Java fallback otherwise. A static initializer tries the load once, when
 * the class is initialized, and the flag it sets picks the path for every later conversion. The
 * fallback walks the luma plane two rows at a time and pairs each 2x2 pixel block with one
 * interleaved chroma byte pair. In one-channel mode it copies the luma into grey pixels instead.
 */
package de.zalriza.android.fritzappcam.camera;

import de.zalriza.fundamentals.logger.Logger;

public class ImageProc {

    /**
     * Set only after a successful load; it stays false on failure, so conversions take the Java
     * path.
     */
    private static boolean libraryLoaded;

    static {
        try {
            Logger.info("ImageProc", "loading image processing library...");
            System.loadLibrary("imageproc");
            libraryLoaded = true;
            Logger.info("ImageProc", "image processing library successfully loaded");
        } catch (Exception | UnsatisfiedLinkError e) {
            // The failure is logged rather than rethrown, so class initialization completes and
            // the software fallback stays usable.
            Logger.error("ImageProc", "image processing library could not be loaded!");
        }
    }

    /**
     * Does nothing; calling it triggers the static initializer that loads the native library.
     */
    public static void preload() {
    }

    // This method is used to convert the NV21 image format (in a byte array) into RGB8888 (an
    // int array) for each pixel.
    public static void convertNv21ToRgb(byte[] nv21ImageData, int[] rgb8888ImageData, int width, int height, boolean isOneChannel) {
        if (libraryLoaded) {
            convNV21ToRGB8888(nv21ImageData, rgb8888ImageData, width, height, isOneChannel);
        } else {
            convertNv21ToRgbSoftware(nv21ImageData, rgb8888ImageData, width, height, isOneChannel);
        }
    }

    /**
     * Takes the same arguments as the software path and fills the same output array.
     */
    private native static void convNV21ToRGB8888(final byte[] nv21ImageData, final int[] rgb8888ImageData, final int width, final int height, final boolean isOneChannel);

    /**
     * Each step writes a 2x2 block, so width and height are assumed even. The input needs
     * frameSize luma bytes followed by frameSize/2 chroma bytes, and the output needs frameSize
     * ints.
     */
    private static void convertNv21ToRgbSoftware(final byte[] nv21ImageData, final int[] rgb8888ImageData, final int width, final int height, final boolean isOneChannel) {

        // Luma fills indices 0..frameSize-1 and chroma starts at frameSize. With width 4 and
        // height 2, frameSize is 8, and the first block reads chroma at 8 and 9.
        final int frameSize = width * height;

        // each iteration handles a 2x2 pixel block sharing one chroma pair
        for (int j = 0, uvp = frameSize; j < frameSize; j += 2, uvp += 2) {

            // The 0xff mask turns a signed byte into 0..255, so byte -56 becomes 200.
            final int y1 = 0xff & nv21ImageData[j];
            final int y2 = 0xff & nv21ImageData[j + 1];
            final int y3 = 0xff & nv21ImageData[j + width];
            final int y4 = 0xff & nv21ImageData[j + width + 1];

            if (!isOneChannel) {

                final int u = 0xff & nv21ImageData[uvp];
                final int v = 0xff & nv21ImageData[uvp + 1];

                // Centres chroma on zero. For v=200, v1=72, and the int cast truncates 1.402*72 to
                // redOffset=100.
                final int u1 = u - 128;
                final int v1 = v - 128;
                final int redOffset = (int) (1.402f * v1);
                // Green is the only channel that combines both chroma terms, and it is subtracted
                // from luma.
                final int greenOffset = (int) (v1 * 0.714f + 0.344f * u1);
                final int blueOffset = (int) (u1 * 1.772f);

                // All four pixels of the block share these offsets but add them to their own luma.
                int ruv = y1 + redOffset;
                int guv = y1 - greenOffset;
                int buv = y1 + blueOffset;
                // Clamping is needed because sums leave 0..255: y=250 with redOffset=100 gives 350, which
                // becomes 255.
                if (ruv > 255) ruv = 255;
                else if (ruv < 0) ruv = 0;
                if (guv > 255) guv = 255;
                else if (guv < 0) guv = 0;
                if (buv > 255) buv = 255;
                else if (buv < 0) buv = 0;
                // Alpha is always 0xff, with red in bits 16-23, green in 8-15 and blue in 0-7;
                // r=255, g=0, b=0 packs to 0xffff0000.
                rgb8888ImageData[j] = 0xff000000 | (ruv << 16) | (guv << 8) | buv;

                ruv = y2 + redOffset;
                guv = y2 - greenOffset;
                buv = y2 + blueOffset;
                if (ruv > 255) ruv = 255;
                else if (ruv < 0) ruv = 0;
                if (guv > 255) guv = 255;
                else if (guv < 0) guv = 0;
                if (buv > 255) buv = 255;
                else if (buv < 0) buv = 0;
                rgb8888ImageData[j + 1] = 0xff000000 | (ruv << 16) | (guv << 8) | buv;


                ruv = y3 + redOffset;
                guv = y3 - greenOffset;
                buv = y3 + blueOffset;
                if (ruv > 255) ruv = 255;
                else if (ruv < 0) ruv = 0;
                if (guv > 255) guv = 255;
                else if (guv < 0) guv = 0;
                if (buv > 255) buv = 255;
                else if (buv < 0) buv = 0;
                // j + width is the pixel directly below j in the next row.
                rgb8888ImageData[j + width] = 0xff000000 | (ruv << 16) | (guv << 8) | buv;

                ruv = y4 + redOffset;
                guv = y4 - greenOffset;
                buv = y4 + blueOffset;
                if (ruv > 255) ruv = 255;
                else if (ruv < 0) ruv = 0;
                if (guv > 255) guv = 255;
                else if (guv < 0) guv = 0;
                if (buv > 255) buv = 255;
                else if (buv < 0) buv = 0;
                rgb8888ImageData[j + width + 1] = 0xff000000 | (ruv << 16) | (guv << 8) | buv;
            } else {
                // Chroma is not read here, so uvp advancing has no effect in this mode.
                rgb8888ImageData[j] = 0xff000000 | (y1 << 16) | (y1 << 8) | y1;
                rgb8888ImageData[j + 1] = 0xff000000 | (y2 << 16) | (y2 << 8) | y2;
                rgb8888ImageData[j + width] = 0xff000000 | (y3 << 16) | (y3 << 8) | y3;
                rgb8888ImageData[j + width + 1] = 0xff000000 | (y4 << 16) | (y4 << 8) | y4;
            }
            // at the end of a row, skip the following row, which was already handled
            if ((j != 0) && (((j + 2) % width) == 0))
                j += width;
        }
    }
}
