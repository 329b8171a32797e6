package de.zalriza.android.cipher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.zalriza.android.cipher.util.TextUtil;

/**
 * Cipher wrapper using AES/CBC with a key derived by PBKDF2.
 * <p/>
 * The password for the key derivation is built from the following sources:
 * <ul>
 * <li>caller-provided prefix,</li>
 * <li>telephony device identifier, NOTE: <b> permission {@code android.permission.READ_PHONE_STATE} is required.</b></li>
 * <li>ANDROID_ID, a Secure System Setting assigned to the device by Android (see <a href="http://developer.android.com/reference/android/provider/Settings.Secure.html">ANDROID_ID</a>),</li>
 * </ul>
 * A random salt is used for the key derivation; salt and IV are stored with the encrypted payload.
 */
public class Legacy2CipherWrapper extends CipherWrapper {
	/** Logging tag */
	private static final String TAG = Legacy2CipherWrapper.class.getName();

	/** Secure random is used to generate the salt */
	private static final SecureRandom RANDOM = new SecureRandom();

	// AES/CBC/PKCS7Padding
	/** Current key to be used for encryption */
	private SecretKey key = null;
	/** Salt the current key was derived with */
	private byte[] salt = null;

	/**
	 * Context used to read the device identifiers
	 */
	private Context context = null;

	/**
	 *  Will be used to build the password for encrypting and decrypting
	 */
	private String prefix = null;

	/**
	 * Create a cipher wrapper instance.
	 * <p>The key is derived on first use.
	 *
	 * @param context Context used for the password generation
	 * @param prefix The String the password starts with
	 */
	Legacy2CipherWrapper(@NonNull final Context context, @NonNull final String prefix) {
		super(context, prefix);

		this.context = context;
		this.prefix = prefix;
	}

	@Override
	@NonNull
	public String encryptString(@Nullable final String data) throws CipherException {
		if (TextUtil.isNullOrEmpty(data))
			return "";

		try {
			ensureKey();
			CipherPacket encryptedData = packetFactory.create(CipherPacket.VERSION_LEGACY2);

			// Use a KEY to encrypt
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			encryptedData.setData(cipher.doFinal(data.getBytes("UTF-8")));
			encryptedData.setIv(cipher.getIV());
			encryptedData.setSalt(salt);

			// Encode bytes to base64 to get a string
			return new CipherPayload(getType()).setContent(encryptedData.serialize()).toString();

		} catch (final CipherException ex) {
			Log.e(TAG, "", ex);
			throw ex;

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	@Override
	@NonNull
	public String decryptPayload(@NonNull final CipherPayload payload) throws CipherException {
		if (TextUtil.isNullOrEmpty(payload.getContent()))
			return "";

		try {
			// The stored salt is 32 bytes long
			CipherPacket encryptedData = packetFactory.create(32, payload.decodeContent());
			if (encryptedData.getVersion() != CipherPacket.VERSION_LEGACY2) {
				throw new IllegalArgumentException("Invalid content version");
			}
			byte[] salt = encryptedData.getSalt();
			if (salt == null){
				throw new IllegalArgumentException("Invalid content");
			}
			SecretKey decryptionKey = deriveKey(salt);

			// Use a KEY to decrypt
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, decryptionKey, encryptedData.getIv() == null ? null : new IvParameterSpec(encryptedData.getIv()));
			return new String(cipher.doFinal(encryptedData.getData()), "UTF-8");

		} catch (final CipherException ex) {
			Log.e(TAG, "", ex);
			throw ex;

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	@Override
	@NonNull
	public CipherType getType() {
		return CipherType.LEGACY2;
	}

	@Override
	public boolean isHardwareBacked() {
		return false;
	}

	/**
	 * Derives an AES key from the password using PBKDF2.
	 *
	 * @param salt   The salt to use for the key
	 * @return  The generated SecretKey
	 * @throws CipherException Thrown in case of failures during key generation
	 * @see	CipherException
	 */
	@NonNull
	private SecretKey deriveKey(@NonNull final byte[] salt) throws CipherException {
		try {
			PBEKeySpec keySpec = new PBEKeySpec(buildPassword().toCharArray(), salt, 1000, 256);
			SecretKey secret = SecretKeyFactory.getInstance("PBKDF2withHmacSHA1").generateSecret(keySpec);
			// since encrypting is done using AES, the key needs the appropriate algorithm
			return new SecretKeySpec(secret.getEncoded(), "AES");
		} catch (final NoSuchAlgorithmException | InvalidKeySpecException exc) {
			Log.e(TAG, exc.getMessage(), exc);
			throw new CipherException(exc);
		}

	}

	/**
	 * Generates a new salt
	 *
	 * @return The salt itself
	 */
	@NonNull
	private byte[] generateSalt() {
		byte[] salt = new byte[32];
		RANDOM.nextBytes(salt);
		return salt;
	}

	/**
	 * Creates the encryption key and its random salt on first use.
	 *
	 * @throws CipherException Thrown in case of failures during key generation
	 * @see	CipherException
	 */
	private void ensureKey() throws CipherException {
		if (key == null) {
			byte[] rndSalt = generateSalt();
			this.key = deriveKey(rndSalt);
			this.salt = rndSalt;
		}
	}

	/**
	 * Builds a password string out of the following data:
	 * <ul>
	 * <li>callers prefix,</li>
	 * <li>device id (IMEI or MEID), if available,</li>
	 * <li>ANDROID_ID, if available</li>
	 * </ul>
	 *
	 * @return The concatenated password itself
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	@NonNull
	private String buildPassword() {
		final StringBuilder builder = new StringBuilder(prefix);
		String imei = "";

		// IMEI (GSM/UMTS)
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			try {
				final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				imei = telephonyManager.getDeviceId(); // needs permission android.Manifest.permission.READ_PHONE_STATE
			} catch (SecurityException se) {
			}
		}
		if (!TextUtil.isNullOrEmpty(imei)) {
			builder.append(imei);
		} else {
			Log.w(TAG, "DeviceId not available!");
		}

		// ANDROID_ID
		final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtil.isNullOrEmpty(androidID)) {
			builder.append(androidID);
		}

		return builder.toString();
	}
}
