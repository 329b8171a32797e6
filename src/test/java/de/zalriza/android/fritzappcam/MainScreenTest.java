/*
 * Drives the main screen through Phone, which runs the activity with the camera and media recorder
 * shadowed and records dialogs, toasts and device actions as text lines in Phone.printed. The
 * helper printed matches those lines by prefix. Each test installs the keystore provider and
 * clears the lines first, and shuts its phone down afterwards. start builds a phone with a given
 * number of cameras and Wi-Fi state. startAndAnswer taps through the four first-start dialogs. get
 * sends raw HTTP/1.0 to the app's web server on port 8080, and subtitle reads the address the
 * screen shows.
 */
package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.phone.Phone;
import de.zalriza.stubs.phone.PhoneCamera;
import de.zalriza.stubs.phone.PhoneMediaRecorder;
import de.zalriza.stubs.phone.PhoneSession;

import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The main screen's jobs, run as the phone stand-in runs the app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class})
public class MainScreenTest {
    private Phone phone;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        // printed is static and would keep lines from the previous test, which could satisfy a
        // later prefix check by mistake.
        Phone.printed.clear();
    }

    @After
    public void tearDown() {
        // phone is still null if a test failed before start ran, so there is nothing to shut down.
        if (phone != null)
            phone.shutdown();
    }

    private FritzAppCam start(int cameras, boolean wifi) {
        phone = new Phone(cameras, wifi);
        FritzAppCam app = (FritzAppCam) phone.startApp(PhoneSession.APP);
        // The half-second wait gives the start time to reach its first dialog before the caller
        // taps.
        phone.waitSeconds(0.5);
        return app;
    }

    /** A first start, answering the notices the quick way: the preview runs afterwards. */
    private FritzAppCam startAndAnswer() {
        FritzAppCam app = start(2, true);
        phone.tap("OK");
        phone.tap("No");
        phone.tap("OK");
        phone.tap("No");
        phone.waitSeconds(0.5);
        return app;
    }

    private static boolean printed(String start) {
        // Holding the list's lock keeps lines that the app adds meanwhile from disturbing the
        // stream.
        synchronized (Phone.printed) {
            return Phone.printed.stream().anyMatch(line -> line.startsWith(start));
        }
    }

    /** A browser's request for the start page; the answer's head. */
    private static String get(String headers) throws java.io.IOException {
        try (Socket browser = new Socket("127.0.0.1", 8080)) {
            // The request line, the caller's headers and an empty line end an HTTP/1.0 request.
            // readAllBytes then reads until the server closes the connection.
            browser.getOutputStream().write(("GET / HTTP/1.0\r\n" + headers + "\r\n").getBytes());
            return new String(browser.getInputStream().readAllBytes());
        }
    }

    private static String subtitle(FritzAppCam app) {
        return ((TextView) app.findViewById(R.id.textSubtitle)).getText().toString();
    }

    @Test
    public void firstStartAsksThenShowsThePreviewAndSecondStartGoesStraightThere() throws Exception {
        FritzAppCam app = start(2, true);
        // Dialog lines read "dialog: [title] [message", so one prefix checks both the title and
        // the start of the text.
        assertTrue(printed("dialog: [Notice] [The camera needs access"));
        phone.tap("OK");
        assertTrue(printed("system: permissions granted: android.permission.CAMERA"));
        assertTrue(printed("dialog: [Changelog]"));
        phone.tap("OK");
        phone.tap("Yes"); // set a web password: the web access screen opens
        phone.find("field_ws_admin_passwd");
        phone.back(); // going back goes on with the start
        phone.tap("No"); // remote access
        phone.waitSeconds(1);
        // With remote access declined, the subtitle keeps the local web address.
        assertEquals("http://127.0.0.1:8080", subtitle(app));
        assertTrue(printed("camera: back camera opened"));
        // An empty header string sends only the request line; the start page answers with a 303
        // redirect.
        assertTrue(get("").startsWith("HTTP/1.1 303"));

        phone.menu("menu_exit");
        // Clearing here lets the checks below see only the second start's lines.
        Phone.printed.clear();
        app = start(2, true);
        phone.waitSeconds(1);
        // No dialog of any kind may appear once the first start's answers are stored.
        assertFalse(printed("dialog:"));
        assertEquals("http://127.0.0.1:8080", subtitle(app));
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsDenied() {
        FritzAppCam app = start(2, true);
        app.onRequestPermissionsResult(1, new String[0], new int[0]); // the system's empty answer
        phone.tick();
        // The empty answer leads to the not-granted notice, and the changelog that follows a
        // granted request never shows.
        assertTrue(printed("dialog: [Notice] [These permissions were not granted"));
        assertFalse(printed("dialog: [Changelog]"));
    }

    @Test
    public void cameraOverlayControlsTheCamera() throws Exception {
        FritzAppCam app = startAndAnswer();
        phone.tap("btnCameraSettings");
        // The seek bar sets zoom 5, which the camera reports below as "camera: zoom 5".
        phone.type("seekBarZoom", "5");
        phone.pinch(true);
        phone.tap("preview");
        phone.tap("btnLight");
        phone.tick();
        assertTrue(printed("camera: zoom 5"));
        assertTrue(printed("camera: focusing"));
        assertTrue(printed("camera: torch on"));
        phone.tap("btnLight");
        phone.tick();
        assertTrue(printed("camera: torch off"));

        // The regular expression keeps only the Set-Cookie value of the redirect; (?s) lets .* run
        // across lines. Without that header, replaceAll returns the whole answer unchanged.
        String cookie = get("").replaceAll("(?s).*Set-Cookie: ([^\r\n]*).*", "$1");
        get("Cookie: " + cookie + "\r\n"); // a browser that follows the redirect with its cookie
        TextView visitors = app.findViewById(R.id.textViewVisitors);
        // Up to 30 polls of 0.2 seconds allow six seconds, a little more than one counting
        // interval.
        for (int i = 0; i < 30 && !visitors.getText().toString().equals("1"); i++)
            phone.waitSeconds(0.2); // the visitors are counted every five seconds
        assertEquals("1", visitors.getText().toString());

        phone.tap("btnCameraSwitch");
        phone.waitSeconds(0.5);
        assertTrue(printed("camera: front camera opened"));

        phone.tap("btnScreensaver");
        phone.waitSeconds(0.3);
        // The screensaver hides the title bar, and a tap on the preview brings it back.
        assertFalse(app.findViewById(R.id.layoutTitle).isShown());
        phone.tap("preview");
        phone.waitSeconds(0.3);
        assertTrue(app.findViewById(R.id.layoutTitle).isShown());
        phone.tap("btnClose");
    }

    @Test
    public void shareOffersTheAddresses() {
        startAndAnswer();
        phone.tap("imageShare");
        phone.tick();
        assertTrue(printed("system: chooser"));
        // The chooser's lines must carry the local address being shared.
        assertTrue(Phone.printed.stream().anyMatch(line -> line.contains("http://127.0.0.1:8080")));
    }

    @Test
    public void exitEndsTheAppAndReleasesCameraAndServer() {
        startAndAnswer();
        phone.menu("menu_exit");
        assertFalse(phone.isRunning());
        assertNull(PhoneCamera.current);
        // The connection must fail. If it succeeds, the AssertionError passes through the catch,
        // which only takes IOException.
        try (Socket server = new Socket("127.0.0.1", 8080)) {
            throw new AssertionError("the web server still runs");
        } catch (java.io.IOException expected) {
            // the port is free again
        }
    }

    @Test
    public void pausingShowsTheNotificationAndDismissingItEndsTheApp() {
        startAndAnswer();
        phone.home();
        // Going home leaves exactly one notification, and opening the app removes it.
        assertEquals(1, phone.notifications().size());
        phone.open();
        assertTrue(phone.notifications().isEmpty());
        phone.home();
        phone.dismissNotification();
        phone.waitSeconds(0.3);
        assertFalse(phone.isRunning());
    }

    @Test
    public void bootStartsTheAppAgainAfterAReboot() {
        startAndAnswer();
        // The first start must have stored StartOnReboot as true in the BCReceiver preferences
        // before the boot broadcast is sent.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("BCReceiver", 0).getBoolean("StartOnReboot", false));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        phone.shutdown();
        Phone.printed.clear();
        // Moving the clock 31 seconds lets the alarm set up by the boot broadcast come due after
        // the phone was shut down.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        phone.tick();
        assertTrue(printed("system: alarm fires"));
        // The activity started by the alarm carries START_AFTER_REBOOT in its intent.
        assertTrue(phone.current().getIntent().getBooleanExtra("START_AFTER_REBOOT", false));
    }

    @Test
    public void withoutACameraTheAppSaysSoAndEnds() {
        // With zero cameras, the first OK answers the permission notice and the second answers the
        // no-camera notice, after which the app ends.
        start(0, true);
        phone.tap("OK");
        assertTrue(printed("dialog: [Notice] [This device has no camera."));
        phone.tap("OK");
        phone.tick();
        assertFalse(phone.isRunning());
    }
}
