/*
 * The start of the phone stand-in: runs the app on Robolectric as a phone would (see Phone and
 * PhoneSession). Arguments: "boot" (the phone has just been switched on: BOOT_COMPLETED instead of
 * the launcher), "nocamera", "nowifi", "fresh" (forget the stored settings and pictures).
 */
package de.zalriza.stubs.phone;

import java.util.Arrays;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class PhoneMain {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		for (String arg : args)
			System.setProperty("phone." + arg, "true");
		if (!Arrays.asList(args).contains("fresh"))
			System.setProperty("phone.keep", "true");
		Result result = new JUnitCore().run(PhoneSession.class);
		for (Failure failure : result.getFailures())
			System.out.println("phone: crashed: " + failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
