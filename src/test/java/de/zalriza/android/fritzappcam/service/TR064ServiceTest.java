package de.zalriza.android.fritzappcam.service;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import de.zalriza.android.fritzappcam.service.com.BoxInfoList;
import de.zalriza.android.fritzappcam.service.com.FritzBoxFinder;
import de.zalriza.android.fritzappcam.storage.Settings;
import de.zalriza.stubs.AndroidKeyStoreProvider;
import de.zalriza.stubs.router.Router;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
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
 * The router link as the activity drives it, against the stand-in router on 127.0.0.1 (the search
 * asks 127.0.0.1 and the SSDP group).
 */
@RunWith(RobolectricTestRunner.class)
public class TR064ServiceTest {

    static {
        // Set when this class is loaded, before any test runs.
        System.setProperty("tr064.defaultHosts", "127.0.0.1");
    }

    private final Router router = new Router("127.0.0.1", "secret", "default");

    private Application application;

    @Before
    public void setUp() throws Exception {
        // The search's SSDP group is set to loopback as well, so the search reaches the local
        // router.
        System.setProperty("tr064.ssdpGroup", "127.0.0.1");
        AndroidKeyStoreProvider.install();
        application = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The stored password matches the router's, so the service can log in without asking.
        new Settings(application).putString("FBOX_PW", "secret");
        router.start();
    }

    @After
    public void stopRouter() {
        router.stop();
    }

    /** Sends an intent as the activity's sendTr064Action does; returns the broadcasts it brings. */
    private List<Intent> send(String action, String udn) {
        Intent intent = new Intent(application, TR064Service.class);
        intent.setAction(action);
        // An empty udn means no particular router is named, so the extra is left out.
        if (udn.length() > 0) {
            intent.putExtra("FBOX_UDN", udn);
        }
        intent.putExtra("PARAM_APP_COOKIE", "cookie");
        intent.putExtra("WS_PORT", 8080);
        intent.putExtra("WS_SECURE", false);
        // Cleared so the list returned holds only the broadcasts of this call.
        shadowOf(application).clearBroadcastIntents();
        // onHandleIntent is called directly on this thread, so its broadcasts are recorded by the
        // time it returns.
        Robolectric.buildService(TR064Service.class, intent).create().get().onHandleIntent(intent);
        return new ArrayList<>(shadowOf(application).getBroadcastIntents());
    }

    private static Intent find(List<Intent> broadcasts, String answer) {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            // The answer is matched against the full action name of the broadcast.
            if (broadcast.getAction().equals("de.zalriza.android.tr064receiver.action." + answer)) {
                return broadcast;
            }
            actions.add(broadcast.getAction());
        }
        // Lists every action that was sent, to show what came instead.
        throw new AssertionError("no " + answer + " among " + actions);
    }

    /**
     * The one branch the app's tests (RouterLinkTest) cannot reach: a new process whose finder
     * loads the router stored before, and the search's onBoxReady replacing that stored entry.
     */
    @Test
    public void routerFoundAgainReplacesTheEntryANewProcessLoadedFromStorage() throws Exception {
        // The first open names no router: the service searches, and the router it finds is stored.
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, ""), "MYFRITZ_OPENED");
        // a new process: the finder loads the routers stored before
        ReflectionHelpers.setStaticField(TR064Service.class, "boxManager", new FritzBoxFinder());

        // This time the router is named by its udn, so it is taken from the entry the new finder
        // loaded.
        find(send(TR064Service.ACTION_OPEN_MYFRITZ, router.getUdn()), "MYFRITZ_OPENED");
    }

    /** Ten routers used before, then this one: the least recently used of the ten is dropped. */
    @Test
    public void eleventhRouterUsedDropsTheLeastRecentlyUsedOne() throws Exception {
        JSONArray used = new JSONArray();
        for (int i = 1; i <= 10; i++) {
            // All ten point to the same description address; "mru" runs from 1 to 10, so
            // uuid:used1 has the lowest and is the least recently used.
            used.put(new JSONObject().put("udn", "uuid:used" + i).put("loc", "http://127.0.0.1:49000/desc.xml").put("mru", i));
        }
        // commit writes at once, so the finder created next loads all ten.
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("boxes", used.toString()).commit();
        ReflectionHelpers.setStaticField(TR064Service.class, "boxManager", new FritzBoxFinder());

        find(send(TR064Service.ACTION_OPEN_MYFRITZ, router.getUdn()), "MYFRITZ_OPENED");
        BoxInfoList stored = new BoxInfoList();
        stored.load(application);
        // After the eleventh router is used, the entry with mru 1 is gone and the one with mru 10
        // is kept.
        assertNull(stored.findBox("uuid:used1", false));
        assertNotNull(stored.findBox("uuid:used10", false));
    }
}
