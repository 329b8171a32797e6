/*
 * Checks with Robolectric that CipherSharedPreferences moves values stored under an older cipher
 * type to NAKS, and that it opens LEGACY settings without the phone state permission. It also
 * checks that values put after a string set in one editor are still encrypted. Without the
 * AndroidKeyStore provider, it should fall back to NONE and return string set defaults.
 */
package de.zalriza.android.cipher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.Collections;
import java.util.Set;

import de.zalriza.android.cipher.CipherWrapper.CipherType;
import de.zalriza.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CipherSharedPreferencesTest {

    @Before
    public void installKeyStore() {
        // Runs before each test, so a provider removed in one test is back for the next.
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void valuesStoredUnderAnOlderCipherTypeReadBackAfterMigration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE);
        // Encrypts the value as LEGACY2 would, and the type key records which cipher the stored
        // values use.
        CipherWrapper legacy = CipherWrapper.create(context, CipherType.LEGACY2, "FRITZAppCamPrefs");
        stored.edit().putString("CipherSharedPreferencesType", "LEGACY2")
                .putString("FBOX_UDN", legacy.encryptString("uuid:75802409-bccb-40e7")).commit();

        // Constructing the object is what migrates: the stored type and the stored values change
        // here.
        CipherSharedPreferences preferences = new CipherSharedPreferences(context, stored, "FRITZAppCamPrefs");

        assertEquals(CipherType.NAKS, preferences.getCipherType());
        assertEquals("uuid:75802409-bccb-40e7", preferences.getString("FBOX_UDN", null));
        // The stored ciphertext itself is now of type NAKS, not just readable.
        assertEquals(CipherType.NAKS, CipherWrapper.typeOf(stored.getString("FBOX_UDN", null)));
    }

    @Test
    public void settingsStoredUnderTheOldestTypeOpenWithoutThePhoneStatePermission() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE);
        stored.edit().putString("CipherSharedPreferencesType", "LEGACY").commit();
        // Read phone state is denied before opening, so the LEGACY case has to open without it.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);

        assertEquals(CipherType.NAKS, new CipherSharedPreferences(context, stored, "FRITZAppCamPrefs").getCipherType());
    }

    @Test
    public void valuesPutAfterAStringSetAreEncryptedToo() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE);
        CipherSharedPreferences preferences = new CipherSharedPreferences(context, stored, "FRITZAppCamPrefs");

        // A string set is put before the string in the same editor, which is the order under test.
        preferences.edit().putStringSet("hosts", Collections.singleton("127.0.0.1")).putString("FBOX_UDN", "uuid:75802409").commit();

        // The raw store must not hold the plain value.
        assertNotEquals("uuid:75802409", stored.getString("FBOX_UDN", null));
        assertEquals("uuid:75802409", preferences.getString("FBOX_UDN", null));
    }

    @Test
    public void aStringSetNotStoredGivesTheDefaultsOnAPhoneWithoutKeystore() {
        Context context = RuntimeEnvironment.getApplication();
        // Without this provider the preferences pick NONE.
        Security.removeProvider("AndroidKeyStore");
        CipherSharedPreferences preferences = new CipherSharedPreferences(context,
                context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE), "FRITZAppCamPrefs");
        Set<String> defaults = Collections.singleton("127.0.0.1");

        assertEquals(CipherType.NONE, preferences.getCipherType());
        // An absent key returns the given defaults.
        assertEquals(defaults, preferences.getStringSet("hosts", defaults));
    }
}
