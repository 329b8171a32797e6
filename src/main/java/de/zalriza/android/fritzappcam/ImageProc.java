/*
 * Converts camera frames from NV21 (a full-resolution luma plane followed by interleaved chroma
 * byte pairs, one pair per 2x2 pixel block) into packed ARGB ints. Class initialization tries once
 * to load the native "imageproc" library and records success in libraryLoaded. convertNV21ToRgb()
 * then routes each call either to the native convNV21ToRGB8888() or to the Java fallback. Calling
 * the empty init() forces that initialization at a chosen time instead of on the first conversion.
 */
package de.zalriza.android.fritzappcam;

import de.zalriza.fundamentals.logger.Logger;

public class ImageProc {

    /**
     * Set only by the static initializer; while it is false, every conversion uses the Java path.
     */
    private static boolean libraryLoaded = false;

    /**
     * The body is empty; calling it only triggers the static block below if the class isn't
     * initialized yet.
     */
    public static void init() { }

    static {
        // UnsatisfiedLinkError, thrown when the library is missing, is an Error rather than an
        // Exception, so the catch names it explicitly; on failure libraryLoaded stays false.
        try {
            Logger.info("ImageProc", "loading image processing library...");
            // load our image processing library
            System.loadLibrary("imageproc");
            libraryLoaded = true;
            Logger.info("ImageProc", "image processing library successfully loaded");
        } catch (Exception | UnsatisfiedLinkError e) {
            Logger.error("ImageProc", "image processing library could not be loaded!");
        }
    }

    public static void convertNV21ToRgb(byte[] nv21Pixels, int[] rgbPixels, int width, int height, boolean grayscale) {
        // Calling the native method without its library loaded would throw UnsatisfiedLinkError,
        // hence this check.
        if (libraryLoaded) {
            convNV21ToRGB8888(nv21Pixels, rgbPixels, width, height, grayscale);
        } else {
            convertNV21ToRgbSoftware(nv21Pixels, rgbPixels, width, height, grayscale);
        }
    }

    /**
     * Converts the YUV pixels in NV21 format to RGB8888 format, handling one 2x2 block of pixels per step.
     * If grayscale is set, only the luminance values are used.
     */
    private static void convertNV21ToRgbSoftware(byte[] nv21Pixels, int[] rgbPixels, int width, int height, boolean grayscale) {
        int y1, y2, y3, y4, v, u;
        // Luma fills the first width*height bytes, so the chroma pairs start right after it; width
        // and height are taken as even so every 2x2 block stays inside the frame.
        int frameSize = width * height;
        int uvIdx = frameSize;

        for (int i = 0; i < frameSize; i += 2) {
            // the four luminance values of the 2x2 block:
            y1 = nv21Pixels[i] & 0xff;
            y2 = nv21Pixels[i + 1] & 0xff;
            y3 = nv21Pixels[width + i] & 0xff;
            y4 = nv21Pixels[width + i + 1] & 0xff;

            if (!grayscale) {
                v = nv21Pixels[uvIdx] & 0xff;
                u = nv21Pixels[uvIdx + 1] & 0xff;

                // Centers both chroma bytes on zero, so a byte of 128 adds no color shift.
                v = v - 128;
                u = u - 128;

                // One chroma pair serves all four pixels of the block, so these offsets are
                // computed once. Example: v=200, u=100 gives v=72, u=-28 and greenOffset=(int)4.776=4.
                int redOffset = u;
                int greenOffset = (int) (u * 0.714F + 0.344F * v);
                int blueOffset = v;

                int r = y1 + redOffset;
                int g = y1 - greenOffset;
                int b = y1 + blueOffset;

                // Clamping keeps each channel within 0..255 so it fits its 8 bits; for example,
                // y1=250 with redOffset=72 gives 322, which is stored as 255.
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }

                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }

                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                // Opaque alpha goes in the top byte, followed by red, green and blue at one byte
                // each.
                int pixel1 = 0xff000000 | (r << 16) | (g << 8) | b;

                r = y2 + redOffset;
                g = y2 - greenOffset;
                b = y2 + blueOffset;
                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }

                int pixel2 = 0xff000000 | (r << 16) | (g << 8) | b;

                r = y3 + redOffset;
                g = y3 - greenOffset;
                b = y3 + blueOffset;

                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                int pixel3 = 0xff000000 | (r << 16) | (g << 8) | b;

                r = y4 + redOffset;
                g = y4 - greenOffset;
                b = y4 + blueOffset;

                if (r > 255) {
                    r = 255;
                } else if (r < 0) {
                    r = 0;
                }
                if (g > 255) {
                    g = 255;
                } else if (g < 0) {
                    g = 0;
                }
                if (b > 255) {
                    b = 255;
                } else if (b < 0) {
                    b = 0;
                }
                int pixel4 = 0xff000000 | (r << 16) | (g << 8) | b;

                rgbPixels[i] = pixel1;
                rgbPixels[i + 1] = pixel2;
                rgbPixels[width + i] = pixel3;
                rgbPixels[width + i + 1] = pixel4;
            } else {
                // Grayscale copies the luma value into all three channels and never reads the
                // chroma bytes.
                rgbPixels[i] = 0xff000000 | (y1 << 16) | (y1 << 8) | y1;
                rgbPixels[i + 1] = 0xff000000 | (y2 << 16) | (y2 << 8) | y2;
                rgbPixels[width + i] = 0xff000000 | (y3 << 16) | (y3 << 8) | y3;
                rgbPixels[width + i + 1] = 0xff000000 | (y4 << 16) | (y4 << 8) | y4;
            }

            // at the end of a line skip the next one, it was handled together with this one
            if (i != 0 && (i + 2) % width == 0) {
                // Trace with width 4: after i=2, (2+2)%4 is 0, so i becomes 6, and the loop step
                // makes it 8, the start of the third row.
                i += width;
            }
            // Each 2x2 block has one chroma pair, so the chroma index advances two bytes per
            // block.
            uvIdx += 2;
        }
    }

    /**
     * Implemented in the imageproc library and called only when libraryLoaded is true.
     */
    private static native void convNV21ToRGB8888(byte[] nv21Pixels, int[] rgbPixels, int width, int height, boolean grayscale);

}
