package de.zalriza.android.cipher;

import android.support.annotation.NonNull;
import android.util.Base64;

import de.zalriza.android.cipher.CipherWrapper.CipherType;

/**
 * Holds the stored form of an encrypted value.
 * <p/>
 * The stored string starts with the cipher type followed by the content:
 * {@code <cipher-type>:<content>}
 * <p/>
 * Values without a known cipher type prefix are treated as content of a given legacy type.
 */
class CipherPayload {
	/**
	 * Type of the currently used cipher
	 */
	private CipherType type = CipherType.NONE;

	/**
	 * Content, either encrypted as raw string or base64 encoded
	 */
	private String content = null;

	/**
	 * Creates a new instance of CipherPayload that is to be modified later.
	 *
	 * @param type Type of the cipher being used
	 */
	CipherPayload(@NonNull final CipherType type) {
		this.type = type;
	}

	/**
	 * Creates a new instance of CipherPayload initialized with the given content.
	 *
	 * @param content Content to parse
	 */
	CipherPayload(@NonNull final String content) {
		this(content, CipherType.NONE);
	}

	/**
	 * Creates a new instance of CipherPayload initialized with the given content.
	 * <p>If the content does not contain any information about the type of cipher being used,
	 * the passed value for {@code legacyType} will be used.</p>
	 *
	 * @param content Content to parse
	 * @param legacyType Type to use if the content has no type prefix
	 */
	CipherPayload(@NonNull final String content, final CipherType legacyType) {
		final int colonIdx = content.indexOf(":");
		if (colonIdx > 0) {
			try {
				// New format
				type = CipherType.valueOf(content.substring(0, colonIdx));
				this.content = content.substring(colonIdx + 1);
				return;

			} catch (final IllegalArgumentException exc) {
				// fall-through
			}
		}
		
		// Handle as legacy format
		type = legacyType;
		this.content = content;
	}

	CipherType getType() {
		return type;
	}

	/**
	 * @return The raw content
	 */
	String getContent() {
		return content;
	}

	/**
	 * @return The base64 decoded content
	 */
	byte[] decodeContent() {
		return Base64.decode(content, Base64.DEFAULT);
	}

	CipherPayload setContent(@NonNull final String data) {
		this.content = data;
		return this;
	}

	CipherPayload setContent(@NonNull final byte[] data) {
		this.content = Base64.encodeToString(data, Base64.DEFAULT);
		return this;
	}

	/**
	 * @return The content including the cipher type, allowing to use the content as regular preference value
	 */
	@Override
	public String toString() {
		if (type == CipherType.NONE) {
			throw new IllegalStateException("No content type");
		}
		return type.toString() + ":" + (content == null ? "" : content);
	}
}
