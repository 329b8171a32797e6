package de.zalriza.android.cipher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

import de.zalriza.android.cipher.util.TextUtil;

/**
 * This class implements AES encryption using a secret key from Android Keystore (NAKS).
 */
@TargetApi(Build.VERSION_CODES.M)
public class NaksCipherWrapper extends CipherWrapper {
	/** Logging tag */
	private static final String TAG = NaksCipherWrapper.class.getName();

	/** The secret key entry loaded from the Android keystore */
	private KeyStore.SecretKeyEntry keyEntry;

	/** Key information obtained from the system keystore */
	private KeyInfo keyInfo = null;

	/**
	 * Create a cipher wrapper instance.
	 * <p>Loads the secret key from the Android keystore and creates it if it does not exist yet.
	 *
	 * @param context Context passed to the base wrapper
	 * @param alias Alias of the secret key in the Android keystore
	 * @throws CipherException Thrown in case of initialization errors
	 */
	NaksCipherWrapper(@NonNull final Context context, @NonNull final String alias) throws CipherException {
		super(context, alias);

		// Load key -> create if required
		try {
			final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			if (!keyStore.containsAlias(alias)) {
				createKey(alias);
			}

			final KeyStore.Entry entry = keyStore.getEntry(alias, null);
			if (!(entry instanceof KeyStore.SecretKeyEntry))
				throw new NoSuchElementException();

			this.keyEntry = (KeyStore.SecretKeyEntry) entry;

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	@Override
	@NonNull
	public CipherType getType() {
		return CipherType.NAKS;
	}

	@Override
	public boolean isHardwareBacked() {
		final KeyInfo ki = getKeyInfo();
		return (ki != null) && ki.isInsideSecureHardware();
	}

	@Override
	@NonNull
	public String encryptString(final String data) throws CipherException {
		if (TextUtil.isNullOrEmpty(data))
			return "";

		try {
			// The generated secret key must of course be used for this
			final CipherPacket encryptedData = packetFactory.create(CipherPacket.VERSION_LEGACY2);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyEntry.getSecretKey());
			encryptedData.setData(cipher.doFinal(data.getBytes("UTF-8")));
			encryptedData.setIv(cipher.getIV());
			return new CipherPayload(getType()).setContent(encryptedData.serialize()).toString();

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	@Override
	@NonNull
	protected String decryptPayload(@NonNull final CipherPayload payload) throws CipherException {
		if (TextUtil.isNullOrEmpty(payload.getContent()))
			return "";

		try {
			// The generated secret key must of course be used for this; no salt is stored
			final CipherPacket encryptedData = packetFactory.create(0, payload.decodeContent());
			if (encryptedData.getVersion() != CipherPacket.VERSION_LEGACY2) {
				throw new IllegalArgumentException("Invalid content version");
			}
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			byte[] iv = encryptedData.getIv();
			final IvParameterSpec ivSpec = iv == null? null: new IvParameterSpec(encryptedData.getIv());
			cipher.init(Cipher.DECRYPT_MODE, keyEntry.getSecretKey(), ivSpec);
			return new String(cipher.doFinal(encryptedData.getData()), "UTF-8");

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	/**
	 * Creates a new AES secret key in the Android keystore.
	 *
	 * @param alias Alias of the secret key
	 * @throws NoSuchAlgorithmException Thrown if AES is not available
	 * @throws NoSuchProviderException Thrown if the provider for the algorithm cannot be found
	 * @throws InvalidAlgorithmParameterException Thrown if the KeyGenParameterSpec is not valid
	 */
	private void createKey(@NonNull final String alias) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
		final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setKeySize(256)
				.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
				.setUserAuthenticationRequired(false)
				.build());
		keyGenerator.generateKey();
	}

	private KeyInfo getKeyInfo() {
		if (keyInfo == null) {
			try {
				final SecretKeyFactory factory = SecretKeyFactory.getInstance("AES");
				keyInfo = (KeyInfo) factory.getKeySpec(
						keyEntry.getSecretKey(),
						KeyInfo.class);

			} catch (final InvalidKeySpecException | NoSuchAlgorithmException exc) {
				Log.w(TAG, "Failed to get key information", exc);
			}
		}
		return keyInfo;
	}
}
