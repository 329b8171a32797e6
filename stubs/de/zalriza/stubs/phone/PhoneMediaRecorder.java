/*
 * Stand-in for the phone's video recorder (a Robolectric shadow of android.media.MediaRecorder):
 * while it records, it writes its output file (an MP4 file type box followed by the recording's
 * length), so that the app finds the video it asked for.
 */
package de.zalriza.stubs.phone;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class PhoneMediaRecorder extends ShadowMediaRecorder {
	private long startedAt;

	@Implementation
	protected void start() {
		super.start();
		startedAt = System.currentTimeMillis();
		write(0);
		Phone.say("recorder: recording to " + getOutputPath());
	}

	@Implementation
	protected void stop() {
		super.stop();
		write(System.currentTimeMillis() - startedAt);
		Phone.say("recorder: stopped");
	}

	private void write(long millis) {
		if (getOutputPath() == null)
			return;
		ByteBuffer box = ByteBuffer.allocate(40);
		box.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
				.put("isommp41".getBytes(StandardCharsets.US_ASCII));
		box.putInt(16).put("free".getBytes(StandardCharsets.US_ASCII)).putLong(millis);
		try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
			out.write(box.array());
		} catch (IOException e) {
			Phone.say("recorder: cannot write " + getOutputPath() + ": " + e.getMessage());
		}
	}
}
