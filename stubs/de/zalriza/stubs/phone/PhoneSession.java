/*
 * Part of the phone stand-in: one session of the phone on Robolectric, from switching it on (or
 * tapping the app's icon) to switching it off; the user's commands come from standard input.
 */
package de.zalriza.stubs.phone;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.zalriza.stubs.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {
	public static final String APP = "de.zalriza.android.fritzappcam.FritzAppCam";

	@Test
	public void run() throws InterruptedException, IOException {
		File data = new File(System.getProperty("phone.data", "target/phone-data"));
		File keys = new File(data, "keystore.properties");
		AndroidKeyStoreProvider.install();
		if (Boolean.getBoolean("phone.keep"))
			AndroidKeyStoreProvider.load(keys);
		Phone phone = new Phone(Boolean.getBoolean("phone.nocamera") ? 0 : 2, !Boolean.getBoolean("phone.nowifi"));
		if (Boolean.getBoolean("phone.keep"))
			phone.restore(data);
		// Only BOOT_COMPLETED is sent, by the app's own context and only to its own package; on a
		// real Android phone from API 24 on, the system first sends LOCKED_BOOT_COMPLETED and
		// delivers both broadcasts to every app that registered for them.
		if (Boolean.getBoolean("phone.boot")) {
			Phone.say("phone: switched on");
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName()));
		} else
			phone.startApp(APP);

		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				String line;
				while ((line = in.readLine()) != null)
					lines.add(line);
			} catch (IOException e) {
				// end of input
			}
			lines.add("quit");
		}, "phone-input");
		reader.setDaemon(true);
		reader.start();

		boolean wasRunning = phone.isRunning();
		while (true) {
			String line = lines.poll(20, TimeUnit.MILLISECONDS);
			if (line != null) {
				Phone.say("> " + line);
				if (!phone.command(line))
					break;
			}
			phone.tick();
			if (wasRunning && !phone.isRunning())
				Phone.say("phone: the app has ended");
			wasRunning = phone.isRunning();
		}
		phone.save(data);
		AndroidKeyStoreProvider.save(keys);
		Phone.say("phone: switched off");
	}
}
