/*
 * Checks that values of four types written through one Settings object read back through a second
 * object built on the same context, and that the shared preferences underneath record the keystore
 * cipher type.
 */
package de.zalriza.android.fritzappcam.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zalriza.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void installKeyStore() {
        // Runs before any Settings object is built, so the cipher behind it finds the keystore
        // provider.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void storedSettingsReadBackInANewSettingsObject() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = new Settings(context);
        settings.putBoolean("WS_SECURE", true);
        settings.putInt("WS_PORT", 8443);
        settings.putString("WS_USER_PW", "garden gate");
        settings.putFloat("CAM_FPS", 2.5f);

        // A second object on the same context must read back what the first wrote, so the values
        // cannot come only from the first object.
        Settings reread = new Settings(context);
        assertTrue(reread.getBoolean("WS_SECURE", false));
        assertEquals(8443, reread.getInt("WS_PORT", 0));
        assertEquals("garden gate", reread.getString("WS_USER_PW", ""));
        // A delta of 0 demands exact equality, which holds because 2.5f is exactly representable.
        assertEquals(2.5f, reread.getFloat("CAM_FPS", 0f), 0f);
        // beneath, the values went through the keystore cipher
        assertEquals("NAKS", context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE)
                .getString("CipherSharedPreferencesType", null));
    }
}
