package de.zalriza.android.fritzappcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.phone.Phone;
import de.zalriza.stubs.phone.PhoneCamera;
import de.zalriza.stubs.phone.PhoneMediaRecorder;
import de.zalriza.stubs.router.Router;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The router link from the start, on the phone stand-in with stand-in routers in-process. The
 * search asks 127.0.0.1 and the SSDP group; a second router's host is set as the group.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PhoneCamera.class, PhoneMediaRecorder.class})
public class RouterLinkTest {
    // This local address is what the subtitle shows whenever no router link is made.
    private static final String WEB = "http://127.0.0.1:8080";

    // The password dialog's title starts with "Router: ", so this prefix matches it for any
    // router.
    private static final String PASSWORD = "dialog: [Router: ";

    // The chooser lists each router found as "[Router <host>]", which the tests tap by that label.
    private static final String CHOOSER = "dialog: [Choose your router";

    // Routers are tracked here so they are stopped even when a test fails halfway.
    private final List<Router> routers = new ArrayList<>();
    private Phone phone;

    @Before
    public void switchOn() {
        AndroidKeyStoreProvider.install();
        phone = new Phone(2, true);
    }

    @After
    public void switchOff() {
        // A test that already exited the app must not send menu_exit again.
        if (phone.isRunning()) {
            phone.menu("menu_exit");
        }
        // the app's service leaves the routers before they stop
        waitUntil(() -> routers.stream().allMatch(router -> router.getServices().isEmpty()));
        routers.forEach(Router::stop);
        System.setProperty("tr064.ssdpGroup", "127.0.0.1");
    }

    // certificate names the certificate the router serves: "default" or "other" in these tests.
    private Router router(String host, String password, String certificate) throws Exception {
        Router router = new Router(host, password, certificate);
        router.start();
        routers.add(router);
        return router;
    }

    private void startApp() {
        // Clearing before each start means waitFor only matches lines from this start.
        Phone.printed.clear();
        phone.startApp(FritzAppCam.class.getName());
    }

    // the first start: permissions, web password, changelog, remote access on
    private void start() {
        startApp();
        for (String answer : new String[] {"OK", "No", "OK", "Yes"}) {
            phone.waitSeconds(0.5);
            phone.tap(answer);
        }
    }

    private void step(String command) {
        // Commands are text, such as "tap <id or label>", "type <id> <text>" or "menu <id>"; each
        // is followed by 0.2 seconds for the app to react.
        phone.command(command);
        phone.waitSeconds(0.2);
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String text(String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    private String storedRouter() {
        return new Settings(RuntimeEnvironment.getApplication()).getString("FBOX_UDN", "");
    }

    // waits up to 20 seconds; false if the condition did not come true
    private boolean waitUntil(BooleanSupplier condition) {
        // 100 rounds of 0.2 seconds make the 20 seconds. The final check also counts a condition
        // that came true during the last wait.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            phone.waitSeconds(0.2);
        }
        return condition.getAsBoolean();
    }

    private boolean waitFor(String start) {
        // The lines are copied first, so the stream does not walk the list while app threads add
        // to it.
        return waitUntil(() -> new ArrayList<>(Phone.printed).stream().anyMatch(line -> line.startsWith(start)));
    }

    private boolean opened() {
        // The toast text comes from the app's resources, so the check follows whichever strings
        // are loaded.
        return waitFor("toast: " + string(R.string.myfritz_opened));
    }

    private void openRemoteAccessScreen() {
        step("menu menu_settings");
        step("tap layoutMyfritz");
    }

    private void searchAgain() {
        // Clearing first keeps the dialog from the earlier search from satisfying waitFor.
        Phone.printed.clear();
        step("tap button_search_fbox");
        // Yes confirms the search that the button asks about.
        step("tap Yes");
    }

    private void exitAndWait(Router router) {
        step("menu menu_exit");
        // Waiting until the router holds no service makes sure the app has removed its port
        // mapping before the next start or stop.
        assertTrue(waitUntil(() -> router.getServices().isEmpty()));
    }

    @Test
    public void foundRouterShowsItsNameAddressAndLink() throws Exception {
        Router router = router("127.0.0.1", "", "default");
        start();
        assertTrue(opened());
        // contains needs the exact line: the connect text, a space and the router's name.
        assertTrue(Phone.printed.contains("toast: " + string(R.string.fbox_connect) + " " + router.getName()));
        assertEquals(WEB, text("textSubtitle"));
        // The router's first service maps the web server's port 8080.
        assertEquals("8080", router.getServices().get(0).get("NewPort"));
        step("menu menu_settings");
        // The external address joins the router's WAN address with port 8080.
        assertEquals("http://" + Router.WAN_ADDRESS + ":8080", text("text_addr_external"));
        step("tap layoutMyfritz");
        assertTrue(text("text_status").contains(router.getName()));
        // The remote link uses the router's DynDNS name behind a "service0." prefix.
        assertEquals("http://service0." + Router.DYNDNS_NAME + ":8080", text("editText_myfritz_link"));
    }

    @Test
    public void passwordIsAskedAgainWhenWrongAndCancelLeavesTheLocalAddress() throws Exception {
        router("127.0.0.1", "secret", "default");
        start();
        assertTrue(waitFor(PASSWORD));
        // Cancel on the password dialog gives up the link and leaves the local address.
        step("tap Cancel");
        assertEquals(WEB, text("textSubtitle"));
        openRemoteAccessScreen();
        searchAgain();
        assertTrue(waitFor(PASSWORD));
        // Cleared so the dialog shown after the wrong password is a new line, not the one already
        // seen.
        Phone.printed.clear();
        step("type edit_passwd wrong");
        step("tap OK");
        assertTrue(waitFor(PASSWORD));
        step("type edit_passwd secret");
        step("tap OK");
        assertTrue(opened());
    }

    @Test
    public void chosenRouterIsStoredAndUsedAtTheNextStart() throws Exception {
        router("127.0.0.1", "", "default");
        Router second = router("127.0.0.2", "", "default");
        System.setProperty("tr064.ssdpGroup", "127.0.0.2");
        start();
        assertTrue(waitFor(CHOOSER));
        assertTrue(Phone.printed.stream().anyMatch(line -> line.startsWith(CHOOSER) && line.contains("[Router 127.0.0.1]") && line.contains("[Router 127.0.0.2]")));
        step("tap Router 127.0.0.2");
        assertTrue(opened());
        // The choice is stored as the router's UDN under FBOX_UDN.
        assertEquals(second.getUdn(), storedRouter());
        exitAndWait(second);
        startApp();
        assertTrue(opened());
        assertTrue(Phone.printed.contains("toast: " + string(R.string.fbox_connect) + " " + second.getName()));
        // With the UDN stored, the next start links to that router without showing the chooser.
        assertFalse(Phone.printed.stream().anyMatch(line -> line.startsWith(CHOOSER)));
    }

    @Test
    public void changedCertificateShowsItsFingerprintAndIsRefusedOrAccepted() throws Exception {
        // a host of its own: the certificates learned live on in the service's static finder
        System.setProperty("tr064.ssdpGroup", "127.0.0.3");
        Router router = router("127.0.0.3", "", "default");
        start();
        assertTrue(opened());
        exitAndWait(router);
        // The same host now serves the "other" certificate, unlike the one the app learned at the
        // first start.
        router.stop();
        routers.remove(router);
        router("127.0.0.3", "", "other");
        // The first pass refuses the changed certificate and exits; the second accepts it, after
        // which the link must open.
        for (String answer : new String[] {"Cancel", "Accept"}) {
            startApp();
            assertTrue(waitFor("dialog: [" + string(R.string.certificate_changed_title) + "]"));
            // SHA-1 of the certificate in other.p12
            assertTrue(Phone.printed.stream().anyMatch(line -> line.contains("f1f8b229a98878d1e280271e9901f8e90dcebf1f")));
            step("tap " + answer);
            if (answer.equals("Cancel")) {
                assertEquals(WEB, text("textSubtitle"));
                step("menu menu_exit");
            }
        }
        assertTrue(opened());
    }

    @Test
    public void remoteAccessSetUpBadlyOnTheRouterIsReported() throws Exception {
        Router router = router("127.0.0.1", "", "default");
        // The three setups give three reports: not enabled, not set up, and, with both flags on,
        // port 8080 already taken by another host.
        router.setRemoteAccess(false, true);
        start();
        assertTrue(waitFor("toast: " + string(R.string.myfritz_not_enabled)));
        openRemoteAccessScreen();
        assertTrue(text("text_status").endsWith(string(R.string.myfritz_not_enabled)));
        router.setRemoteAccess(true, false);
        searchAgain();
        assertTrue(waitFor("toast: " + string(R.string.myfritz_not_setup)));
        assertTrue(text("text_status").endsWith(string(R.string.myfritz_not_setup)));
        router.setRemoteAccess(true, true);
        router.addPortMapping(8080, "127.0.0.9", "another camera");
        searchAgain();
        assertTrue(waitFor("dialog: [" + string(R.string.notice) + "] [" + string(R.string.myfritz_port_occupied) + "]"));
        assertTrue(text("text_status").endsWith(string(R.string.myfritz_port_occupied)));
    }

    @Test
    public void noRouterLeavesTheLocalAddress() {
        start();
        assertTrue(waitFor("toast: " + string(R.string.fbox_not_found)));
        assertEquals(WEB, text("textSubtitle"));
    }

    @Test
    public void searchAgainForgetsTheChosenRouterAndExitRemovesTheService() throws Exception {
        router("127.0.0.1", "", "default");
        Router second = router("127.0.0.2", "", "default");
        System.setProperty("tr064.ssdpGroup", "127.0.0.2");
        // Storing the second router's UDN before the start picks it without the chooser.
        new Settings(RuntimeEnvironment.getApplication()).putString("FBOX_UDN", second.getUdn());
        start();
        assertTrue(opened());
        // Linking adds exactly one port mapping on the chosen router.
        assertEquals(1, second.getServices().size());
        openRemoteAccessScreen();
        searchAgain();
        assertTrue(waitFor(CHOOSER));
        // Searching again clears the stored UDN even before a router is chosen.
        assertEquals("", storedRouter());
        step("tap Router 127.0.0.2");
        // Choosing the same router again finds its mapping still there and reports that it already
        // exists.
        assertTrue(waitFor("toast: " + string(R.string.myfritz_already_exists)));
        exitAndWait(second);
    }
}
