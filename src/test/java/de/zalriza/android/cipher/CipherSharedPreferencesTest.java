package de.zalriza.android.cipher;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.zalriza.android.cipher.CipherWrapper.CipherType;
import de.zalriza.stubs.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CipherSharedPreferencesTest {

    @Before
    public void installKeyStore() {
        AndroidKeyStoreProvider.install();
    }

    @Test
    public void valuesStoredUnderAnOlderCipherTypeReadBackAfterMigration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences stored = context.getSharedPreferences("FRITZAppCamPrefs", Context.MODE_PRIVATE);
        CipherWrapper legacy = CipherWrapper.create(context, CipherType.LEGACY2, "FRITZAppCamPrefs");
        stored.edit().putString("CipherSharedPreferencesType", "LEGACY2")
                .putString("FBOX_UDN", legacy.encryptString("uuid:75802409-bccb-40e7")).commit();

        CipherSharedPreferences preferences = new CipherSharedPreferences(context, stored, "FRITZAppCamPrefs");

        assertEquals(CipherType.NAKS, preferences.getCipherType());
        assertEquals("uuid:75802409-bccb-40e7", preferences.getString("FBOX_UDN", null));
        assertEquals(CipherType.NAKS, CipherWrapper.typeOf(stored.getString("FBOX_UDN", null)));
    }
}
