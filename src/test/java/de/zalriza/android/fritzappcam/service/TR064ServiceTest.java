package de.zalriza.android.fritzappcam.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import de.zalriza.android.fritzappcam.service.com.FBoxInfoSerialization;
import de.zalriza.android.fritzappcam.service.com.FritzBoxFinder;
import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.router.Router;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The router link as the activity drives it, against the stand-in router on 127.0.0.1. The search
 * asks 127.0.0.1 and the SSDP group, which the tests with a router on 127.0.0.2 point there. The
 * certificate test alone connects to 127.0.0.2, since learned certificates live on in the
 * service's static finder.
 */
@RunWith(RobolectricTestRunner.class)
public class TR064ServiceTest {

    static {
        System.setProperty("tr064.defaultHosts", "127.0.0.1");
    }

    private final List<Router> routers = new ArrayList<>();

    private Application application;

    @Before
    public void setUp() throws Exception {
        System.setProperty("tr064.ssdpGroup", "127.0.0.1");
        AndroidKeyStoreProvider.install();
        application = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        new Settings(application).putString("FBOX_PW", "secret");
    }

    @After
    public void stopRouters() {
        for (Router router : routers) {
            router.stop();
        }
    }

    private Router startRouter(String host, String certificate) throws Exception {
        Router router = new Router(host, "secret", certificate);
        router.start();
        routers.add(router);
        return router;
    }

    /** Sends an intent as the activity's sendTr064Action does; returns the broadcasts it brings. */
    private List<Intent> send(String action, String udn) {
        Intent intent = new Intent(application, TR064Service.class);
        intent.setAction(action);
        if (udn.length() > 0) {
            intent.putExtra("FBOX_UDN", udn);
        }
        intent.putExtra("PARAM_APP_COOKIE", "cookie");
        intent.putExtra("WS_PORT", 8080);
        intent.putExtra("WS_SECURE", false);
        shadowOf(application).clearBroadcastIntents();
        Robolectric.buildService(TR064Service.class, intent).create().get().onHandleIntent(intent);
        return new ArrayList<>(shadowOf(application).getBroadcastIntents());
    }

    private static Intent find(List<Intent> broadcasts, String answer) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals("de.zalriza.android.tr064receiver.action." + answer)) {
                return broadcast;
            }
            actions.add(broadcast.getAction());
        }
        throw new AssertionError("no " + answer + " among " + actions);
    }

    @Test
    public void openReportsTheRouterAndRegistersTheCamera() throws Exception {
        Router router = startRouter("127.0.0.1", "default");
        List<Intent> broadcasts = send(TR064Service.ACTION_OPEN_MYFRITZ, "");

        Intent found = find(broadcasts, "FBOX_FOUND");
        assertEquals("Router 127.0.0.1", found.getStringExtra("PARAM_FBOX_DISPLAYNAME"));
        assertEquals(Router.WAN_ADDRESS, found.getStringExtra("PARAM_FBOX_WAN_IP"));
        Intent opened = find(broadcasts, "MYFRITZ_OPENED");
        assertTrue(broadcasts.indexOf(found) < broadcasts.indexOf(opened));
        assertEquals("http://service0." + Router.DYNDNS_NAME + ":8080", opened.getStringExtra("PARAM_MYFRITZ_DYN_URL"));
        Map<String, String> service = router.getServices().get(0);
        assertEquals("8080", service.get("NewPort"));
        assertEquals("127.0.0.1", service.get("NewIPv4Address"));
    }

    @Test
    public void closeRemovesTheCamerasEntry() throws Exception {
        Router router = startRouter("127.0.0.1", "default");
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "MYFRITZ_OPENED");

        find(send(TR064Service.ACTION_CLOSE_MYFRITZ, ""), "MYFRITZ_CLOSED");
        assertTrue(router.getServices().isEmpty());
    }

    @Test
    public void wrongPasswordAsksForThePassword() throws Exception {
        startRouter("127.0.0.1", "default");
        new Settings(application).putString("FBOX_PW", "wrong");

        Intent ask = find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "FBOX_PASSWORD");
        assertNotNull(ask.getStringExtra("PARAM_FBOX_DISPLAYNAME"));
    }

    @Test
    public void twoRoutersAreOfferedForChoice() throws Exception {
        startRouter("127.0.0.1", "default");
        startRouter("127.0.0.2", "default");
        System.setProperty("tr064.ssdpGroup", "127.0.0.2");

        ArrayList<?> boxes = find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "FBOX_CHOOSE").getParcelableArrayListExtra("PARAM_FBOX_BOXES");
        Set<String> names = new HashSet<>();
        for (Object box : boxes) {
            names.add(((FBoxInfoSerialization) box).getName() + " at " + ((FBoxInfoSerialization) box).getIpAddress());
        }
        assertEquals(Set.of("Router 127.0.0.1 at 127.0.0.1", "Router 127.0.0.2 at 127.0.0.2"), names);
    }

    @Test
    public void changedCertificateIsReportedAndAcceptedAfterAReset() throws Exception {
        Router router = startRouter("127.0.0.2", "default");
        System.setProperty("tr064.ssdpGroup", "127.0.0.2");
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "MYFRITZ_OPENED");
        router.stop();
        routers.remove(router);
        router = startRouter("127.0.0.2", "other");

        Intent failure = find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "FBOX_FAILURE_CERTIFICATE");
        assertEquals(router.getUdn(), failure.getStringExtra("PARAM_FBOX_UDN"));
        assertNotNull(failure.getStringExtra("PARAM_FBOX_FINGERPRINT"));
        find(send(TR064Service.ACTION_RESET_FBOX_CERTIFICATE, router.getUdn()), "FBOX_CERTIFICATE_RESET");
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, router.getUdn()), "MYFRITZ_OPENED");
    }

    @Test
    public void routerStoredAtAnEarlierStartIsFoundAgainByItsUdn() throws Exception {
        Router router = startRouter("127.0.0.1", "default");
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "MYFRITZ_OPENED");
        // a new process: the finder loads the routers stored before
        ReflectionHelpers.setStaticField(TR064Service.class, "boxManager", new FritzBoxFinder());

        find(send(TR064Service.ACTION_OPEN_MYFRITZ, router.getUdn()), "MYFRITZ_OPENED");
    }

    @Test
    public void noRouterIsReported() {
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "FBOX_FAILURE_BOX_NOT_FOUND");
    }

    @Test
    public void portTakenByAnotherClientFailsWithTheOccupant() throws Exception {
        Router router = startRouter("127.0.0.1", "default");
        router.addPortMapping(8080, "127.0.0.9", "another camera");

        Intent failure = find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "MYFRITZ_FAILURE_OPEN");
        assertEquals("127.0.0.9", failure.getStringExtra("PARAM_MYFRITZ_SERVICE_PORT_OCCUPIED_BY"));
        assertTrue(router.getServices().isEmpty());
    }
}
