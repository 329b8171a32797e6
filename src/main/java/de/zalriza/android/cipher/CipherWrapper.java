package de.zalriza.android.cipher;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import de.zalriza.android.cipher.util.TextUtil;

/**
 * Base class for an encrypter class, which encrypts a string and returns a base64String and another class,
 * which decrypts such base64Strings.
 */
public abstract class CipherWrapper {
	/**
	 * @return the default cipher type for current Android platform
	 */
	@NonNull
	public static CipherType getDefaultType() {
        // Below API 23 the default is LEGACY2, because NAKS needs API 23 (see checkSdkSupport).
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? CipherType.LEGACY2 : CipherType.NAKS;
	}

	@NonNull
	public static CipherType typeOf(@Nullable final String base64String) {
		// The type is read from the payload itself. Null or empty text counts as NONE.
		return TextUtil.isNullOrEmpty(base64String) ? CipherType.NONE : (new CipherPayload(base64String).getType());
	}

	@Nullable
	public static CipherWrapper create(@NonNull Context context, @NonNull String alias) {
		return create(context, getDefaultType(), alias);
	}

	/**
	 * Creates a new cipher wrapper for a supplied type.
	 *
	 * @param type the cipher type
	 * @return a new cipher wrapper; {@code null} if creating wasn't possible.
	 * @throws IllegalArgumentException if {@code type} isn't supported
	 */
	@Nullable
	public static CipherWrapper create(@NonNull Context context, @NonNull CipherType type, @NonNull String alias) {
		// Throws IllegalArgumentException for AKS or NAKS on too old an SDK, before any wrapper is
		// built.
		checkSdkSupport(type);

		try {
			// A failing constructor yields null here, but NONE makes type.create return null and
			// ends in the exception below.
			final CipherWrapper wrapper = type.create(context, alias);
			if (wrapper != null) {
				return wrapper;
			}
		} catch (IllegalArgumentException | CipherException e) {
			// unsupported cipher type
            Log.e(TAG, "Casting to a CipherWrapper variant failed.", e);
			return null;
		}

		// Reached only for NONE; migrate catches this for an old type of NONE.
		throw new IllegalArgumentException("Argument type not supported");
	}

	/**
	 * Decrypts a payload of a given {@link CipherType}; creates a new {@link CipherWrapper} for every invocation.
	 *
	 * @see #encrypt(Context, String, String)
	 *
	 * @return the decrypted content; utf8-encoded
	 */
	public static String decrypt(@NonNull Context context, @NonNull String alias, @Nullable String data, CipherType type) throws CipherException {
		// Null or empty data maps to "" without building a wrapper.
		if (TextUtil.isNullOrEmpty(data)) {
			return "";
		}

		try {
			final CipherPayload payload = new CipherPayload(data, type);

			// The wrapper is chosen by payload.getType(), so the SDK check applies to that type.
			checkSdkSupport(payload.getType());
			final CipherWrapper wrapper = payload.getType().create(context, alias);

			if (wrapper != null) {
				return wrapper.decryptPayload(payload);
			} else {
				throw new CipherException("Casting to a CipherWrapper variant failed.");
			}
		} catch (CipherException e) {
			Log.e(TAG, "", e);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new CipherException(e);
		}
	}

	/**
	 * Encrypts with the default {@link CipherType} as selected by {@link CipherWrapper#getDefaultType()}; probably
	 * another instance is created than for {@link #decrypt(Context, String, String, CipherType)}.
	 *
	 * @return the encrypted content as base64String; utf8-encoded
	 */
	public static String encrypt(@NonNull Context context, @NonNull String alias, @Nullable String data) throws CipherException {
		if (TextUtil.isNullOrEmpty(data)) {
			return "";
		}

		try {
			final CipherWrapper wrapper = create(context, alias);
			if(wrapper != null) {
				return wrapper.encryptString(data);
			} else {
				throw new CipherException("Casting to a CipherWrapper variant failed.");
			}
		} catch (CipherException e) {
			Log.e(TAG, "", e);
			throw e;
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new CipherException(e);
		}
	}

	private static void checkSdkSupport(@NonNull final CipherType type) {
		if (type == CipherType.AKS) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				throw new IllegalArgumentException("Type.AKS needs SDK >= JELLY_BEAN_MR2 (API 18+)");
			}
		} else if (type == CipherType.NAKS) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				throw new IllegalArgumentException("Type.NAKS needs SDK >= M (API 23+)");
			}
		}
	}

	private static final String TAG = CipherWrapper.class.getName();

	protected CipherPacketFactory packetFactory = DefaultCipherPacketFactory.getInstance();

	CipherWrapper(@NonNull Context context, @NonNull String alias) {
		if (context == null) {
			throw new IllegalArgumentException("Argument context must not be null.");
		}
		if (TextUtil.isNullOrEmpty(alias)) {
			throw new IllegalArgumentException("Argument alias must not be null or empty.");
		}
	}

	/**
	 * Encrypts an UTF-8 string.
	 *
	 * @param plaintext the input string
	 * @return the encrypted content as base64String; utf8-encoded
	 */
	@NonNull
	public abstract String encryptString(@Nullable String plaintext) throws CipherException;

	/**
	 * @return default implementation checking for invalid UTF-8 sequences in the input.
	 * Note that it's impossible to throw an exception when having invalid UTF-8 sequences in the input
	 * instead of just replacing them because the invalid data has already been replaced at the
	 * time when {@link #encryptString(String)} is called.
	 */
	public static boolean isUtf8Safe(@Nullable String src) {
		if (TextUtil.isNullOrEmpty(src)) {
			return true;
		}

		try {
			// Round trip through UTF-8 bytes. Unpaired surrogates get replaced on encoding, so
			// such strings compare unequal and yield false.
			return new String(src.getBytes("UTF-8"), "UTF-8").equals(src);
		} catch (UnsupportedEncodingException e) {
			return false;
		}
	}

	/**
	 * Decrypts the strings.
	 *
	 * @param payload the {@link CipherPayload} container
	 * @return the decrypted output string; utf8-encoded
	 */
	@NonNull
	protected abstract String decryptPayload(@NonNull CipherPayload payload) throws CipherException;

	/**
	 * Decrypts a base64String.
	 *
	 * @param base64string the encrypted input
	 * @return the decrypted output string; utf8-encoded
	 */
	@NonNull
	public String decryptString(@Nullable String base64string) throws CipherException {
		// Empty input decrypts to "" without a type check.
		if (TextUtil.isNullOrEmpty(base64string)) {
			return "";
		}

		final CipherPayload input = new CipherPayload(base64string, getType());

		// A payload marked for another type is rejected before any decryption with this wrapper's
		// key.
		if (input.getType() != getType()) {
			throw new CipherException("Invalid content type");
		}

		return decryptPayload(input);
	}

	@NonNull
	public abstract CipherType getType();

	public abstract boolean isHardwareBacked();

	/**
	 * Sets a {@link CipherPacketFactory} for this instance.
	 */
	public void setPacketFactory(@NonNull final CipherPacketFactory factory) {
		packetFactory = factory;
	}

	public static class CipherException extends Exception {
		public CipherException(@Nullable Exception cause) {
			super(rootMessage(cause), cause);
		}

		public CipherException(@NonNull String detailMessage) {
			super(TextUtil.isNullOrEmpty(detailMessage) ? null : detailMessage);
		}

		/**
		 * Gets the message of the {@code throwable} or the innermost cause if it's available,
		 * else the class name of {@code throwable}.
		 */
		private static String rootMessage(@Nullable Exception throwable) {
			String message = null;

			// The outermost non-empty message wins. For example, an empty outer message with a
			// cause message "bad padding" gives "bad padding".
			for (Throwable t = throwable; t != null; t = t.getCause()) {
				message = t.getMessage();
				if (!TextUtil.isNullOrEmpty(message)) {
					break;
				}
			}

			// Falls back to the class name, so any non-null cause gives a non-null message.
			if (TextUtil.isNullOrEmpty(message) && throwable != null) {
				message = throwable.getClass().getName();
			}

			return message;
		}
	}

	/**
	 * Declaration order matters because migrate compares ordinals to detect a downgrade. Names are
	 * stored through toString and read back with valueOf, so renaming a constant breaks stored
	 * type entries.
	 */
	public enum CipherType {
		/**
		 * no encryption at all.
		 */
		NONE,

		LEGACY,

		LEGACY2,

		/**
		 * AndroidKeyStore key implementation.
		 */
		AKS,

		/**
		 * New Android KeyStore implementation.
		 */
		NAKS;

		/**
		 * Returns null for NONE. IllegalArgumentException from a constructor is turned into
		 * CipherException.
		 */
		public CipherWrapper create(@NonNull Context ctx, @NonNull String alias) throws CipherException {
			try {
				switch (this) {
					case LEGACY:
						return new LegacyCipherWrapper(ctx, alias);
					case LEGACY2:
						return new Legacy2CipherWrapper(ctx, alias);
					case AKS:
						return new AksCipherWrapper(ctx, alias);
					case NAKS:
						return new NaksCipherWrapper(ctx, alias);
					case NONE:
					default:
						return null;
				}
			} catch (CipherException ex) {
				Log.e(CipherWrapper.TAG, ex.getMessage(), ex);
				throw ex;
			} catch (IllegalArgumentException ex) {
				Log.e(CipherWrapper.TAG, ex.getMessage(), ex);
				throw new CipherException(ex);
			}
		}
	}
}
