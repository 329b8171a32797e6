/*
 * Drives the app's settings, help, about and feedback screens through the simulated Phone, which
 * turns text commands into taps, typing, menu choices and back presses and records what the app
 * shows in the static list Phone.printed. Each test calls start to clear the four startup dialogs,
 * then uses step for every further command so the screen has 0.1 s to settle. Results are checked
 * in visible TextViews, in the persisted Settings, in printed lines and, for web access, by
 * opening real sockets. switchOn clears the shared printed list, and exitApp closes every screen
 * and the app so the next test starts from nothing.
 */
package de.zalriza.android.fritzappcam.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.zalriza.android.fritzappcam.FritzAppCam;
import de.zalriza.android.fritzappcam.R;
import de.zalriza.android.fritzappcam.Utilities;
import de.zalriza.android.fritzappcam.camera.CameraControl;
import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.fundamentals.analytics.Analytics;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.phone.Phone;
import de.zalriza.stubs.phone.PhoneCamera;
import de.zalriza.stubs.phone.PhoneMediaRecorder;
import de.zalriza.stubs.router.Router;

import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

// the settings, help, about and feedback screens from the start on the phone stand-in
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class}, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    // Help pages appear in the printed list as this prefix plus the language folder and page name,
    // so HELP + "en/index.html" is the English start page.
    private static final String HELP = "page: file:///android_asset/Help/help/";

    // Built fresh in switchOn for each test.
    private Phone phone;
    // Only the remote access test creates a router, so in every other test this stays null and
    // exitApp skips stopping it.
    private Router router;

    @Before
    public void switchOn() {
        // Phone.printed is static and outlives a test, so leftover lines could otherwise satisfy
        // printed() or waitFor() in the next test.
        Phone.printed.clear();
        // Installed before the Phone is built, so the provider is in place when the app starts.
        AndroidKeyStoreProvider.install();
        phone = new Phone(2, true);
    }

    @After
    public void exitApp() {
        // onDestroy stops the web server: its port is free again
        while (phone.isRunning() && !(phone.current() instanceof FritzAppCam)) {
            // Screens above the main activity are finished one by one, each given 0.2 s to close,
            // until the main activity is on top or the phone has stopped.
            phone.current().finish();
            phone.waitSeconds(0.2);
        }
        // Exiting through the menu and waiting half a second lets the app shut down before the
        // next test starts it again on the same port.
        if (phone.isRunning()) {
            phone.menu("menu_exit");
            phone.waitSeconds(0.5);
        }
        if (router != null) {
            router.stop();
        }
    }

    // permissions, web password, changelog, remote access
    private void start(String remoteAccess) {
        // The taps below answer the startup dialogs in their order; remoteAccess is the last
        // answer, and "Yes" leads on to the router password dialog.
        phone.startApp(FritzAppCam.class.getName());
        for (String answer : new String[] {"OK", "No", "OK", remoteAccess}) {
            // Each dialog gets half a second to appear before its button is tapped, since a tap on
            // a button not yet shown would miss.
            phone.waitSeconds(0.5);
            phone.tap(answer);
        }
        phone.waitSeconds(0.5);
    }

    // Every command is followed by a 0.1 s pause, so the next find or text call sees the screen
    // the command produced.
    private void step(String command) {
        phone.command(command);
        phone.waitSeconds(0.1);
    }

    private String text(String id) {
        // The view is looked up by its id name; a view that is not a TextView makes the cast
        // throw.
        return ((TextView) phone.find(id)).getText().toString();
    }

    private boolean printed(String line) {
        // Matches a whole printed line exactly, unlike waitFor, which matches a line's start.
        return Phone.printed.contains(line);
    }

    // waits up to 15 seconds for a printed line that starts with one of these
    private boolean waitFor(String... starts) {
        // 75 rounds of 0.2 s give the 15 seconds; each round scans a copy of the list, so lines
        // printed while it is being scanned do not disturb the loop.
        for (int i = 0; i < 75; i++) {
            for (String line : new java.util.ArrayList<>(Phone.printed)) {
                for (String start : starts) {
                    if (line.startsWith(start)) {
                        return true;
                    }
                }
            }
            phone.waitSeconds(0.2);
        }
        return false;
    }

    private String last() {
        // Throws when nothing has been printed, so callers use it right after a step that prints.
        return Phone.printed.get(Phone.printed.size() - 1);
    }

    // no screen over the camera: the title bar shows the app's icon, not the back button
    private boolean onCamera() {
        return phone.current().findViewById(R.id.imageBack).getVisibility() == View.GONE;
    }

    private Settings stored() {
        // A new Settings on the current activity each call, so a check sees values saved since an
        // earlier call.
        return new Settings(phone.current());
    }

    private void openSettings() {
        // Settings sit behind a menu reached from the settings image, so opening them takes two
        // commands.
        step("tap imageSettings");
        step("menu menu_settings");
    }

    @Test
    public void overviewShowsTheSettingsAndOpensEachScreen() {
        start("No");
        openSettings();
        // The defaults of a fresh install: plain http on port 8080, no web password, the default
        // camera name, remote access off and no triggers.
        assertEquals("http://127.0.0.1:8080", text("text_addr_local"));
        assertEquals("no", text("text_passwd_exists"));
        assertEquals("My Cam", text("text_camera_name"));
        assertEquals("Remote access inactive", text("textMyfritz"));
        assertEquals("none", text("text_triggers"));
        // Each row pairs a layout on the overview with a view that belongs to the screen it opens;
        // finding that view shows the right screen came up before back returns to the overview.
        String[][] rows = {{"layoutAccess", "field_ws_port"}, {"layoutMyfritz", "checkbox_myfritz"},
                {"layoutCamera", "cam_name"}, {"layoutTrigger", "checkbox_timer_trigger"}};
        for (String[] row : rows) {
            step("tap " + row[0]);
            phone.find(row[1]);
            step("back");
        }
        // One more back leaves the overview itself.
        step("back");
        assertTrue(onCamera());
    }

    @Test
    public void cameraSettingsApplyToTheCameraAndAreStored() {
        start("No");
        openSettings();
        step("tap layoutCamera");
        step("tap button_help_camera_rotation");
        // A help button only prints the page it opens, so the page's path is checked among the
        // printed lines.
        assertTrue(printed(HELP + "en/camera_rotation.html"));
        step("back");
        step("type cam_name Garden");
        step("tap radio_front");
        step("tap cam_keep_ratio");
        step("tap radio_res_high");
        step("tap radio_cam_rot_minus90");
        step("tap radio_ts_off");
        // The frame rate is typed with a decimal comma and is expected back as 12.5.
        step("type cam_edit_fps 12,5");
        step("tap text_save");
        // Saving the choice of the front camera reopens the camera, which prints this line.
        assertTrue(printed("camera: front camera opened"));
        assertEquals("Garden", text("text_camera_name"));
        // The camera object is a private field of the main activity, read by reflection to check
        // the applied values.
        CameraControl camera = ReflectionHelpers.getField(phone.current(), "cameraPreview");
        assertEquals("Garden", camera.getTitle());
        assertEquals(CameraControl.CameraRotation.MINUS90, camera.getCameraRotationOffset());
        assertEquals(12.5f, camera.getFPS(), 0);
        Settings settings = stored();
        assertEquals("Garden", settings.getString("CAM_TITLE", ""));
        // Each default passed to the getters is the opposite of the expected value, so a key that
        // was never written fails the assertion instead of passing.
        assertFalse(settings.getBoolean("CAM_USE_BACK_CAMERA", true));
        assertFalse(settings.getBoolean("CAM_FIT_SCREEN", true));
        assertTrue(settings.getBoolean("CAM_RES_HIGH", false));
        assertEquals("MINUS90", settings.getString("CAM_ROTATION", ""));
        assertFalse(settings.getBoolean("CAM_TIMESTAMP", true));
        // a frame rate that is no number keeps the old one
        step("tap layoutCamera");
        step("type cam_edit_fps fast");
        step("tap text_save");
        assertEquals(12.5f, camera.getFPS(), 0);
        // The rejected input changes neither the running camera nor the stored rate.
        assertEquals(12.5f, stored().getFloat("CAM_FPS", 0), 0);
    }

    @Test
    public void webAccessSettingsAreStoredAndServedAfterARestart() throws Exception {
        start("No");
        openSettings();
        step("tap layoutAccess");
        // The three help buttons of the access screen follow one naming scheme, button_ws_help_
        // plus the page, and each opens access_ plus the page.
        for (String page : new String[] {"security", "password", "port"}) {
            step("tap button_ws_help_" + page);
            assertTrue(printed(HELP + "en/access_" + page + ".html"));
            step("back");
        }
        step("type field_ws_admin_passwd secret");
        step("type field_ws_port 8081");
        step("tap radio_https");
        // Tapping these two rows switches the audio options off, as the stored values checked
        // below show.
        step("tap layoutAudioSupport");
        step("tap layoutAudioCodec");
        step("tap text_save");
        // A dialog is printed as its title, message and buttons in brackets; changing the web
        // server settings brings up this notice.
        assertTrue(printed("dialog: [" + phone.current().getString(R.string.notice) + "] ["
                + phone.current().getString(R.string.ws_change_notice) + "] [OK]"));
        // The overview now shows https and the new port, and "yes" for the password set above.
        assertEquals("https://127.0.0.1:8081", text("text_addr_local"));
        assertEquals("yes", text("text_passwd_exists"));
        Settings settings = stored();
        assertEquals(8081, settings.getInt("WS_PORT", 0));
        assertTrue(settings.getBoolean("WS_SECURE", false));
        assertFalse(settings.getBoolean("WS_AUDIO_SUPPORT", true));
        assertFalse(settings.getBoolean("WS_AUDIO_CODEC", true));
        // After exit and a one-second restart, the server must read the stored port and protocol.
        step("menu menu_exit");
        phone.startApp(FritzAppCam.class.getName());
        phone.waitSeconds(1);
        // Opening a socket throws if nothing listens on 8081, which fails the test.
        new Socket("127.0.0.1", 8081).close();
        try {
            new Socket("127.0.0.1", 8080).close();
            // Thrown inside the try but not a ConnectException, so it escapes the catch and fails
            // the test when 8080 still answers.
            throw new AssertionError("the server still listens on 8080");
        } catch (ConnectException expected) {
            // the new port only
        }
    }

    @Test
    public void remoteAccessSettingsShowTheLinkAndSearchTheRouterAgain() throws Exception {
        router = new Router("127.0.0.1", "secret", "default");
        router.start();
        // Answering "Yes" to remote access makes the app search for a router and ask for its
        // password.
        start("Yes");
        assertTrue(waitFor("dialog: [Router"));
        step("type edit_passwd secret");
        step("tap OK");
        // The wait is up to 15 s because the router dialogue runs in the background and reports by
        // toast.
        assertTrue(waitFor("toast: " + phone.current().getString(R.string.myfritz_opened)));
        openSettings();
        step("tap layoutMyfritz");
        assertTrue(text("text_status").contains(router.getName()));
        step("tap button_myfritz_help");
        assertTrue(printed(HELP + "en/myfritz.html"));
        step("back");
        step("tap button_myfritz_fbox_search_help");
        assertTrue(printed(HELP + "en/myfritz_search.html"));
        step("back");
        String link = text("editText_myfritz_link");
        // Holding the link field copies its text to the clipboard, checked against the text shown.
        step("hold editText_myfritz_link");
        ClipboardManager clipboard = (ClipboardManager) phone.current().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Cleared so that the toasts awaited below must come from the new search and not from the
        // first one.
        Phone.printed.clear();
        step("tap button_search_fbox");
        step("tap Yes");
        assertTrue(waitFor("toast: " + phone.current().getString(R.string.fbox_connect) + " " + router.getName()));
        // Either toast counts: the router may report the remote access entry as new or as already
        // there.
        assertTrue(waitFor("toast: " + phone.current().getString(R.string.myfritz_opened),
                "toast: " + phone.current().getString(R.string.myfritz_already_exists)));
        // switched off, stored, and the overview tells
        step("tap checkbox_myfritz");
        step("tap text_save");
        assertFalse(stored().getBoolean("MYFRITZ_ENABLED", true));
        assertEquals("Remote access inactive", text("textMyfritz"));
    }

    @Test
    public void helpWalksBackThroughTheFollowedPagesThenCloses() {
        start("No");
        // Help, about and feedback are menu entries reached from the settings image, like the
        // settings themselves.
        step("tap imageSettings");
        step("menu menu_help");
        assertTrue(printed(HELP + "en/index.html"));
        // Following links builds a history of index, sensors, index, fritznas.
        step("link sensors.html");
        step("link index.html");
        step("link fritznas.html");
        assertTrue(printed(HELP + "en/fritznas.html"));
        Phone.printed.clear();
        step("back");
        step("back");
        step("back");
        // Three backs walk that history in reverse, printing each page reopened; the fourth back
        // below then leaves help.
        assertEquals(Arrays.asList(HELP + "en/index.html", HELP + "en/sensors.html", HELP + "en/index.html"), Phone.printed);
        step("back");
        assertTrue(onCamera());
        assertTrue(phone.isRunning());
    }

    @Test
    @Config(qualifiers = "de-w360dp-h640dp-xhdpi")
    public void aGermanPhoneShowsTheGermanHelp() {
        start("No");
        step("tap imageSettings");
        step("menu menu_help");
        assertTrue(printed(HELP + "de/index.html"));
        step("link myfritz.html");
        assertTrue(printed(HELP + "de/myfritz.html"));
    }

    @Test
    public void aboutShowsVersionLinksChangelogPrivacyAndLicences() {
        start("No");
        step("tap imageSettings");
        step("menu menu_about");
        assertEquals("Version: " + Utilities.getVersionName(phone.current()), text("textInfoVersion"));
        step("tap layout_copyright");
        assertTrue(printed("system: android.intent.action.VIEW " + phone.current().getString(R.string.avm_link)));
        step("tap layout_changelog");
        // The changelog dialog's title and first entry open the printed line.
        assertTrue(last().startsWith("dialog: [Changelog] [1.2 (2018-09-14)"));
        step("tap OK");
        step("tap layout_privacy");
        assertTrue(last().endsWith("[page file:///android_asset/privacy.html] [OK]"));
        // Unticking the analytics box and confirming opts out, and reopening the privacy dialog
        // shows the box unticked.
        step("tap analytics_checkbox");
        step("tap OK");
        assertTrue(Analytics.isOptedOut());
        step("tap layout_privacy");
        assertFalse(((CheckBox) phone.find("analytics_checkbox")).isChecked());
        step("tap OK");
        step("tap layout_legalnotice");
        for (String licence : new String[] {"nanohttpd", "changelog", "apachecommons"}) {
            // Cleared before each tap so last() is the intent that tap produced.
            Phone.printed.clear();
            step("tap layout_lic_" + licence);
            assertTrue(last().startsWith("system: android.intent.action.VIEW https://"));
        }
        // The first back leaves the legal notice, the second the about screen.
        step("back");
        step("back");
        assertTrue(onCamera());
    }

    @Test
    public void feedbackSendsAnEmailAndShowsTheLog() {
        start("No");
        step("tap imageSettings");
        step("menu menu_feedback");
        assertTrue(printed("phone: CamFeedbackActivity started"));
        step("type feedback_message The picture is dark.");
        step("tap feedback_send");
        // The printed lines are joined so the multi-line intent record can be matched as one text.
        String mail = String.join("\n", Phone.printed);
        assertTrue(mail, mail.contains("system: chooser \"Send\" for android.intent.action.SENDTO mailto:\n"
                + "  android.intent.extra.SUBJECT: AppCam " + Utilities.getVersionName(phone.current())
                + "\n  android.intent.extra.TEXT: The picture is dark.\n"));
        // no router known yet: no line for it
        assertFalse(mail, mail.contains(" ()"));
        step("tap feedback_show_log");
        ListView log = (ListView) phone.find("log_list");
        boolean listed = false;
        for (int i = 0; i < log.getAdapter().getCount(); i++) {
            // The log is scanned entry by entry for the language line the app logs at start.
            listed |= log.getAdapter().getItem(i).toString().endsWith("I/FritzAppCam: language: en");
        }
        assertTrue(listed);
        // Two backs leave the log and the feedback screen, ending on the main activity.
        step("back");
        step("back");
        assertTrue(phone.current() instanceof FritzAppCam);
    }
}
