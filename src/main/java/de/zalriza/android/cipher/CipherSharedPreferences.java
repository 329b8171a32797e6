/*
 * Wraps a SharedPreferences delegate so that each value is stored as an encrypted string and
 * decrypted on read. On construction it compares the cipher type recorded in the delegate under
 * "CipherSharedPreferencesType" with that of the default cipher, which must first pass a
 * round-trip self-test. On a difference it re-encrypts every stored entry from the old cipher to
 * the new one and records the new type. cipherUnavailable marks the case where a higher-ranked old
 * type can't be recreated, and commitPendingType then wipes the store. The nested editor turns
 * every put into an encrypted putString, with string sets first serialized as JSON.
 */
package de.zalriza.android.cipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wrapping {@link SharedPreferences}, which automatically decrypts and encrypts values through a
 * {@link CipherWrapper}.
 */
public class CipherSharedPreferences implements SharedPreferences {

	/**
	 * Holds only ciphertext plus the plain type entry; key names are never encrypted.
	 */
	@NonNull
	protected final SharedPreferences delegate;

	/**
	 * Null when CipherWrapper.create fails; encrypt and decrypt then pass values through
	 * unchanged.
	 */
	@Nullable
	protected CipherWrapper cipher = null;

	/**
	 * If set, the cipher is currently not available e.g. due to detection of a new
	 * {@link CipherWrapper.CipherType}.<br>
	 * Commit the new {@link CipherWrapper.CipherType} with {@link CipherSharedPreferences#commitPendingType()}.
	 */
	protected boolean cipherUnavailable = false;

	/**
	 * Initializes a new {@link CipherSharedPreferences} instance with the best {@link CipherWrapper}
	 * available on this system (see {@link CipherWrapper#create(Context, String)}.
	 *
	 * @param context the application or activity context
	 * @param delegate the inner {@link SharedPreferences} instance
	 * @param key the key alias
	 */
	public CipherSharedPreferences(@NonNull final Context context, @NonNull final SharedPreferences delegate, @NonNull final String key) {
		this.delegate = delegate;

		// Only logs; construction goes on with the default preferences as delegate.
		if (delegate.equals(PreferenceManager.getDefaultSharedPreferences(context))) {
			Log.e("CipherSharedPreferences", "Bad idea: DefaultSharedPreferences used here.");
		}

		CipherWrapper.CipherType oldCipherType = CipherWrapper.CipherType.NONE;
		try {
			// A missing entry falls back to NONE; an unknown name makes valueOf throw, and the
			// type stays NONE.
			oldCipherType =
					CipherWrapper.CipherType.valueOf(delegate.getString("CipherSharedPreferencesType", CipherWrapper.CipherType.NONE.toString()));
		} catch (Exception e) {
			Log.e("CipherSharedPreferences", "old type", e);
		}

		cipher = CipherWrapper.create(context, key);

		CipherWrapper.CipherType currentCipherType = CipherWrapper.CipherType.NONE;
		// A cipher that fails the round-trip test counts as NONE, so the type comparison below
		// sees a change and triggers migrate.
		if(hasValidCipher() && cipher != null) {
			currentCipherType = cipher.getType();
		}

		// Ordinals follow the enum order NONE, LEGACY, LEGACY2, AKS, NAKS, so equal types need no
		// migration.
		if ((currentCipherType.ordinal() != oldCipherType.ordinal())) {
			// CipherType changed; re-encrypt values or commit to new encrypted values later on
			migrate(context, key, oldCipherType, currentCipherType);
		}
	}

	private void migrate(@NonNull final Context context,
	                     @NonNull final String key,
	                     @NonNull final CipherWrapper.CipherType oldCipherType,
	                     @NonNull final CipherWrapper.CipherType currentCipherType) {
		CipherWrapper oldCipher = null;
		try {
			// On an SDK that doesn't support the old type, checkSdkSupport throws
			// IllegalArgumentException, caught here, leaving oldCipher null.
			oldCipher = CipherWrapper.create(context, oldCipherType, key);
		} catch (IllegalArgumentException e) {
			Log.e("CipherSharedPreferences", "Couldn't create old cipher: " + oldCipherType.toString(), e);
		}

		// Example: data stored as NAKS (ordinal 4) read on an SDK below M gets LEGACY2 (ordinal
		// 2); NAKS can't be created there, so 2 < 4 with a null oldCipher sets the flag.
		if (currentCipherType.ordinal() < oldCipherType.ordinal() && oldCipher == null) {
			cipherUnavailable = true;
			Log.e("CipherSharedPreferences", oldCipherType.toString() + " used, but now only " + currentCipherType.toString() + " available. " +
					"Will not decrypt data.");
		}

		changeCipherType(oldCipher);
	}

	/**
	 * encrypt returns its input on failure, so a result equal to the plaintext shows a failed
	 * encryption, and a matching decrypt shows a working round trip.
	 */
	private boolean hasValidCipher() {
		if (cipher != null) {
			// Test if we see the same content after encrypting+decrypting now
			final String testString = "Example Vendor Inc.";
			final String encrypted = encrypt(testString);
			return !testString.equals(encrypted) && testString.equals(decrypt(encrypted));
		}
		return false;
	}

	/**
	 * @return the current {@link de.zalriza.android.cipher.CipherWrapper.CipherType}
	 */
	public CipherWrapper.CipherType getCipherType() {
		return cipher == null ? CipherWrapper.CipherType.NONE : cipher.getType();
	}

	/**
	 * Commits a pending {@link de.zalriza.android.cipher.CipherWrapper.CipherType}.<br>
	 * Deletes all entries, but marks the current type as used element within the {@link SharedPreferences}.
	 *
	 * @return {@code this}
	 */
	public CipherSharedPreferences commitPendingType() {
		// Does nothing unless migrate set the flag.
		if (cipherUnavailable) {
			// The raw delegate editor keeps the type entry plain, as the constructor reads it.
			final SharedPreferences.Editor editor = delegate.edit();
			// Clears every entry, then writes only the type, so the next constructor finds a
			// matching type and skips migration.
			editor.clear();

			if (cipher == null) {
				editor.putString("CipherSharedPreferencesType", CipherWrapper.CipherType.NONE.toString());
			} else {
				editor.putString("CipherSharedPreferencesType", cipher.getType().toString());
			}

			// Synchronous commit, so the cleared store is on disk before the flag is reset.
			editor.commit();
			cipherUnavailable = false;
		}

		return this;
	}

	private void changeCipherType(final CipherWrapper oldCipher) {
		Log.i("CipherSharedPreferences",
				"changeCipherType: " + (oldCipher != null ? oldCipher.getType().toString() : "null") + "->" + getCipherType().toString()
		);

		final SharedPreferences.Editor editor = delegate.edit();

		// Reads from the delegate and writes through a separate editor, so the map being iterated
		// is not changed during the loop.
		for (Map.Entry<String, ?> entry : delegate.getAll().entrySet()) {
			// Don't reencrypt CipherSharedPreferencesType entry
			if (!"CipherSharedPreferencesType".contentEquals(entry.getKey())) {
				reencryptEntry(editor, entry, oldCipher);
			}
		}

		if (cipher != null) {
			editor.putString("CipherSharedPreferencesType", cipher.getType().toString());
		}

		// Written asynchronously, together with the new type entry.
		editor.apply();
	}

	/**
	 * Non-string values are stored from then on as their toString text, as a string entry.
	 */
	private void reencryptEntry(SharedPreferences.Editor editor, Map.Entry<String, ?> entry, CipherWrapper oldCipher) {
		String value = entry.getValue().toString();

		if (oldCipher != null) {
			try {
				// If decryption fails, the stored text is kept and is encrypted again below.
				value = oldCipher.decryptString(value);
			} catch (CipherWrapper.CipherException e) {
				Log.e("CipherSharedPreferences", "", e);
			}
		}

		if (cipher != null) {
			try {
				value = cipher.encryptString(value);
			} catch (CipherWrapper.CipherException e) {
				Log.e("CipherSharedPreferences", "", e);
			}
		}

		// Every migrated entry becomes a string, which is what the typed getters expect.
		editor.putString(entry.getKey(), value);
	}

	/**
	 * @return a new {@link CipherSharedPreferencesEditor}
	 */
	public CipherSharedPreferencesEditor createEditor() {
		return new CipherSharedPreferencesEditor(this);
	}

	@Override
	public SharedPreferences.Editor edit() {
		return createEditor();
	}

	@Override
	public Map<String, ?> getAll() {
		// All values come back as strings; the type entry is passed through without decryption.
		final Map<String, String> ret = new HashMap<>();
		for (Map.Entry<String, ?> entry : delegate.getAll().entrySet()) {
			String value = entry.getValue().toString();

			if (!"CipherSharedPreferencesType".contentEquals(entry.getKey()) && cipher != null) {
				try {
					// A failed decryption leaves the stored text in the result rather than
					// dropping the entry.
					value = cipher.decryptString(value);
				} catch (CipherWrapper.CipherException e) {
					Log.e("CipherSharedPreferences", "", e);
				}
			}
			ret.put(entry.getKey(), value);
		}

		return ret;
	}

	@Override
	public boolean getBoolean(final String key, final boolean defValue) {
		// Values of all types are stored as encrypted strings, so each typed getter reads a string
		// and parses the decrypted text.
		final String stored = delegate.getString(key, null);
		// Any text other than "true", ignoring case, parses to false, including ciphertext left
		// over from a failed decryption.
		return stored != null ? Boolean.parseBoolean(decrypt(stored)) : defValue;
	}

	@Override
	public float getFloat(final String key, final float defValue) {
		final String stored = delegate.getString(key, null);
		return stored != null ? Float.parseFloat(decrypt(stored)) : defValue;
	}

	@Override
	public int getInt(final String key, final int defValue) {
		final String stored = delegate.getString(key, null);
		// If decryption fails, the ciphertext reaches parseInt, which throws
		// NumberFormatException; getFloat and getLong behave the same way.
		return stored != null ? Integer.parseInt(decrypt(stored)) : defValue;
	}

	@Override
	public long getLong(final String key, final long defValue) {
		final String stored = delegate.getString(key, null);
		return stored != null ? Long.parseLong(decrypt(stored)) : defValue;
	}

	@Override
	public String getString(final String key, final String defValue) {
		final String stored = delegate.getString(key, null);
		return stored != null ? decrypt(stored) : defValue;

	}

	@Override
	public Set<String> getStringSet(final String key, final Set<String> defValues) {
		final String stored = delegate.getString(key, null);
		if (stored == null) {
			return defValues;
		}
		final String input = decrypt(stored);

		// The defaults are returned when the JSON doesn't parse, lacks "StringSet" (get throws
		// JSONException) or holds a non-array there.
		Set<String> ret = defValues;

		try {
			final JSONObject obj = new JSONObject(input);
			final Object stringSet = obj.get("StringSet");

			if (stringSet instanceof JSONArray) {
				final JSONArray jsonArray = (JSONArray) stringSet;
				final int count = jsonArray.length();

				final Set<String> resStringSet = new LinkedHashSet<>(count);

				for (int i = 0; i < count; i++) {
					// Elements are cast to String, matching what putStringSet writes.
					resStringSet.add((String) jsonArray.get(i));
				}

				ret = resStringSet;
			}
		} catch (JSONException e) {
			Log.e("CipherSharedPreferences", "", e);
		}

		return ret;
	}

	@Override
	public boolean contains(final String key) {
		// Works on the plain key, since keys are stored unencrypted.
		return delegate.contains(key);
	}

	@Override
	public void registerOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// Listeners get the plain keys from the delegate; the values they read there stay
		// encrypted.
		delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * On failure the plaintext is returned and would be stored unencrypted.
	 */
	protected String encrypt(final String plaintext) {
		String ret = plaintext;

		if (cipher != null) {
			try {
				ret = cipher.encryptString(plaintext);
			} catch (CipherWrapper.CipherException e) {
				Log.e("CipherSharedPreferences", "Failed to encrypt preference '" + getCipherType().toString() + "'.", e);
			}
		}

		return ret;
	}

	/**
	 * On failure the ciphertext is returned unchanged.
	 */
	protected String decrypt(final String ciphertext) {
		String ret = ciphertext;

		if (cipher != null) {
			try {
				ret = cipher.decryptString(ciphertext);
			} catch (CipherWrapper.CipherException e) {
				Log.e("CipherSharedPreferences", "Failed to decrypt preference '" + getCipherType().toString() + "'.", e);
			}
		}

		return ret;
	}

	public static class CipherSharedPreferencesEditor implements SharedPreferences.Editor {

		private final CipherSharedPreferences owner;
		private final SharedPreferences.Editor editor;

		public CipherSharedPreferencesEditor(CipherSharedPreferences owner) {
			this.owner = owner;
			// One delegate editor per instance collects all changes; nothing is written before
			// apply or commit.
			editor = owner.delegate.edit();
		}

		public CipherSharedPreferencesEditor putEncryptedBoolean(final String key, final boolean value) {
			// Example: true is stored as the encryption of the text "true", and getBoolean parses
			// it back.
			editor.putString(key, owner.encrypt(Boolean.toString(value)));
			return this;
		}

		public CipherSharedPreferencesEditor putEncryptedFloat(final String key, final float value) {
			editor.putString(key, owner.encrypt(Float.toString(value)));
			return this;
		}

		public CipherSharedPreferencesEditor putEncryptedInt(final String key, final int value) {
			editor.putString(key, owner.encrypt(Integer.toString(value)));
			return this;
		}

		public CipherSharedPreferencesEditor putEncryptedLong(final String key, final long value) {
			editor.putString(key, owner.encrypt(Long.toString(value)));
			return this;
		}

		public CipherSharedPreferencesEditor putEncryptedString(final String key, final String value) {
			editor.putString(key, owner.encrypt(value));
			return this;
		}

		@Override
		public void apply() {
			editor.apply();
		}

		@SuppressWarnings("deprecation")
		@Override
		public CipherSharedPreferencesEditor clear() {
			// Clears all entries of the delegate, including the type entry.
			return clearEntries();
		}

		public CipherSharedPreferencesEditor clearEntries() {
			editor.clear();
			return this;
		}

		@Override
		public boolean commit() {
			return editor.commit();
		}

		@Override
		public CipherSharedPreferencesEditor remove(final String key) {
			return removeEntry(key);
		}

		public CipherSharedPreferencesEditor removeEntry(final String key) {
			editor.remove(key);
			return this;
		}

		@SuppressWarnings("deprecation")
		@Override
		public SharedPreferences.Editor putBoolean(final String key, final boolean value) {
			// The standard put methods route to the encrypted variants, so no value reaches the
			// delegate in plain form.
			return putEncryptedBoolean(key, value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public SharedPreferences.Editor putFloat(final String key, final float value) {
			return putEncryptedFloat(key, value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public SharedPreferences.Editor putInt(final String key, final int value) {
			return putEncryptedInt(key, value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public SharedPreferences.Editor putLong(final String key, final long value) {
			return putEncryptedLong(key, value);
		}

		@SuppressWarnings("deprecation")
		@Override
		public SharedPreferences.Editor putString(final String key, final String value) {
			return putEncryptedString(key, value);
		}

		@Override
		public SharedPreferences.Editor putStringSet(final String key, final Set<String> values) {
			// Example: {"a","b"} becomes {"StringSet":["a","b"]}, which is encrypted and stored as
			// a single string.
			final JSONObject obj = new JSONObject();

			try {

				final JSONArray jsonArray = new JSONArray();

				for (final String s: values) {
					jsonArray.put(s);
				}

				obj.put("StringSet", jsonArray);
			} catch (JSONException e) {
				Log.e("CipherSharedPreferences", "", e);
			}

			// If building the JSON fails, the object written may lack "StringSet", and
			// getStringSet then returns its defaults.
			editor.putString(key, owner.encrypt(obj.toString()));
			return this;
		}
	}
}
