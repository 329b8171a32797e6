/*
 * Part of the phone stand-in: the camera's test picture, drawn into NV21 preview frames. Colour
 * bars with a small dot that wanders slowly (too little to count as motion); while something moves,
 * a large block slides across the picture; with the torch on the picture is brighter.
 */
package de.zalriza.stubs.phone;

final class TestPicture {
	private static final int[][] BARS = {
			{230, 230, 230}, {230, 230, 40}, {40, 220, 220}, {40, 200, 40},
			{210, 40, 210}, {210, 40, 40}, {40, 40, 210}, {60, 60, 60}};

	private TestPicture() {
	}

	static void nv21(byte[] frame, int width, int height, int count, boolean moving, boolean torch) {
		int[] rgb = new int[width * height];
		int dotX = (count * 2) % Math.max(1, width - 8), dotY = height / 2;
		int blockSize = height * 2 / 3, blockX = (count * width / 8) % Math.max(1, width);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int[] c = BARS[x * BARS.length / width];
				int r = c[0], g = c[1], b = c[2];
				if (x >= dotX && x < dotX + 8 && y >= dotY && y < dotY + 8) {
					r = 250; g = 120; b = 0;
				}
				if (moving && x >= blockX && x < blockX + blockSize && y >= height / 6 && y < height / 6 + blockSize) {
					r = 255 - r; g = 255 - g; b = 255 - b;
				}
				if (!torch) {
					r = r * 3 / 4; g = g * 3 / 4; b = b * 3 / 4;
				}
				rgb[y * width + x] = (r << 16) | (g << 8) | b;
			}
		}
		for (int i = 0; i < width * height; i++) {
			int r = rgb[i] >> 16 & 0xff, g = rgb[i] >> 8 & 0xff, b = rgb[i] & 0xff;
			frame[i] = (byte)clamp((int)(0.299 * r + 0.587 * g + 0.114 * b));
		}
		int uv = width * height;
		for (int y = 0; y < height; y += 2) {
			for (int x = 0; x < width; x += 2) {
				int p = rgb[y * width + x];
				int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
				frame[uv++] = (byte)clamp((int)(0.5 * r - 0.419 * g - 0.081 * b + 128));
				frame[uv++] = (byte)clamp((int)(-0.169 * r - 0.331 * g + 0.5 * b + 128));
			}
		}
	}

	/** The frame as the screen shows it. */
	static android.graphics.Bitmap bitmap(byte[] nv21, int width, int height) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int luma = nv21[y * width + x] & 0xff;
				int uv = width * height + (y / 2) * width + (x / 2) * 2;
				int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
				pixels[y * width + x] = 0xff000000 | clamp((int)(luma + 1.402 * v)) << 16
						| clamp((int)(luma - 0.344 * u - 0.714 * v)) << 8 | clamp((int)(luma + 1.772 * u));
			}
		}
		return android.graphics.Bitmap.createBitmap(pixels, width, height, android.graphics.Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
