package de.zalriza.android.cipher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import de.zalriza.android.cipher.util.TextUtil;

/**
 * Cipher wrapper using password-based encryption (PBEWithMD5AndDES) with a fixed salt.
 * <p/>
 * The class uses a key derived from the following sources:
 * <ul>
 * <li>a fixed class-specific string and the caller-provided prefix,</li>
 * <li>telephony device identifier, NOTE: <b>permission {@code android.permission.READ_PHONE_STATE} is required.</b></li>
 * <li>ANDROID_ID, a Secure System Setting assigned to the device by Android (see <a href="http://developer.android.com/reference/android/provider/Settings.Secure.html">ANDROID_ID</a>),</li>
 * </ul>
 * The encrypted content is stored as a hex string.
 */
public class LegacyCipherWrapper extends CipherWrapper {
	/** Logging tag */
	private static final String TAG = LegacyCipherWrapper.class.getName();

	/** Hex digits used to build a string */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	/** Defines what {@link SecretKeyFactory} and {@link Cipher} algorithm is being used */
	private static String ALGORITHM = "PBEWithMD5AndDES";
	/** Defines what salt is being used */
	private static String SALT = "FB6948DD681E9381";

	/** SecretKey generated out of a password */
	private SecretKey key = null;

	/**
	 * Create a cipher wrapper instance.
	 * <p>Authentication using a password String. The cipher wrapper uses an implementation
	 * of PBE (Password-Based Encryption)
	 * <br/>The salt is predefined.
	 *
	 * @param context Some initialization (e.g., in this case password generation), for which a context is needed
	 * @param prefix The String to include in the password
	 * @throws CipherException Thrown in case of initialization errors
	 */
	LegacyCipherWrapper(@NonNull final Context context, @NonNull final String prefix) throws CipherException {
		super(context, prefix);

		try {
			final char[] password = buildPassword(context, prefix).toCharArray();
			key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password));

		} catch (final NoSuchAlgorithmException | InvalidKeySpecException | SecurityException exc) {
			Log.e(TAG, exc.getMessage(), exc);
			throw new CipherException(exc);
		}
	}

	/**
	 * Builds a password string out of the following data:
	 * <ul>
	 * <li>fixed class-specific string,</li>
	 * <li>callers prefix,</li>
	 * <li>device id (IMEI or MEID), if available,</li>
	 * <li>ANDROID_ID, if available</li>
	 * </ul>
	 *
	 * @param context Used to fetch different settings
	 * @param prefix The String to include in the password
	 * @return The concatenated password itself
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	@NonNull
	private String buildPassword(@NonNull final Context context, @NonNull final String prefix) {
		final StringBuilder builder = new StringBuilder("de.zalriza.android.security.CipherWrapperLegacy");
		builder.append(prefix);

		// IMEI (GSM/UMTS)
		final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			final String imei = telephonyManager.getDeviceId(); // needs permission android.Manifest.permission.READ_PHONE_STATE
			if (!TextUtil.isNullOrEmpty(imei))
				builder.append(imei);
		}

		// ANDROID_ID
		final String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtil.isNullOrEmpty(androidID))
			builder.append(androidID);

		return builder.toString();
	}

	@Override
	@NonNull
	public CipherType getType() {
		return CipherType.LEGACY;
	}

	@Override
	public boolean isHardwareBacked() {
		return false;
	}

	@Override
	@NonNull
	public String encryptString(@Nullable final String data) throws CipherException {
		if (TextUtil.isNullOrEmpty(data))
			return "";

		try {
			// Use a KEY to encrypt
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(SALT.getBytes("UTF-8"), 42);
			cipher.init(Cipher.ENCRYPT_MODE, key, pbeParamSpec);
			// Encode bytes as hex to get a string
			return new CipherPayload(getType()).setContent(toHex(cipher.doFinal(data.getBytes("UTF-8")))).toString();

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
			// Use a KEY to decrypt
			final Cipher cipher = Cipher.getInstance(ALGORITHM);
			final PBEParameterSpec pbeParamSpec = new PBEParameterSpec(SALT.getBytes("UTF-8"), 42);
			cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
			return new String(cipher.doFinal(fromHex(payload.getContent())), "UTF-8");

		} catch (final Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

	/**
	 * Converts an array of bytes into a string of hex values.
	 * @param bytes Array of bytes to convert
	 * @return String with the hex-version of 'bytes'
	 */
	@NonNull
	private static String toHex(final byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return "";

		final char[] buf = new char[2 * bytes.length];
		int bytesLen = bytes.length;
		for (int i = 0, j = 0; i < bytesLen; i++) {
			buf[j++] = HEX_DIGITS[(bytes[i] & 0xf0) >>> 4];
			buf[j++] = HEX_DIGITS[bytes[i] & 0x0f];
		}

		return new String(buf);
	}

	/**
	 * Converts a hexadecimal string representation of an array of bytes back
	 * into that array.
	 * <p>
	 * Requires: The hexadecimal String must have an even length; all of its
	 * characters must be numeric (per the 'digit' method), and thus in the range
	 * 0-9, a-f, or A-F.
	 *
	 * @param str String representation of hexadecimal; may be null
	 * @return array of bytes; has a length of zero if {@code null} or an empty string is input
	 * @throws UnsupportedEncodingException Thrown in case of odd length or invalid encoding
	 */
	@NonNull
	private static byte[] fromHex(@Nullable final String str) throws UnsupportedEncodingException {
		if (str == null || str.length() == 0)
			return new byte[0];

		final int len = str.length();

		if (len % 2 != 0)
			throw new UnsupportedEncodingException("Must have even number of characters.");

		final byte[] bytes = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
			bytes[i / 2] = (byte) (((hexValue(str.charAt(i)) << 4) | hexValue(str.charAt(i + 1))) & 0xFF);

		return bytes;
	}

	/**
	 * Converts a hexadecimal digit character into an integer value.
	 * <p>
	 * Requires: The character must be one of '0', '1', '2', '3', '4', '5', '6',
	 * '7', '8', '9', 'a', 'A', 'b', 'B', 'c', 'C', 'd', 'D', 'e', 'E', 'f', or
	 * 'F'.
	 *
	 * @param ch the input hexadecimal digit
	 * @return the digit's value as an integer
	 * @throws UnsupportedEncodingException Thrown in case of invalid hexadecimal character
	 */
	private static int hexValue(final char ch) throws UnsupportedEncodingException {
		final int i = Character.digit(ch, 16);
		if (i == -1)
			throw new UnsupportedEncodingException("Illegal hexadecimal character " + ch);

		return i;
	}
}
