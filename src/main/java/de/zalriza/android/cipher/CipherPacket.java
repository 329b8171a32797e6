package de.zalriza.android.cipher;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.crypto.IllegalBlockSizeException;

/**
 * Holds the 'raw' binary payload for encrypted storage.
 * <p/>
 * The payload consists of the following fields:
 * <ul>
 * <li>version (8 bit)</li>
 * <li>salt (optional, its length is given by the reader)</li>
 * <li>iv length encoded as unsigned little-endian integer (8 bit for versions below 2, 16 bit otherwise)</li>
 * <li>iv (length as defined above)</li>
 * <li>encrypted data (rest of the payload)</li>
 * </ul>
 */
class CipherPacket {
	/** Content version written by the AES based wrappers; uses a 16 bit IV length field */
	static final byte VERSION_LEGACY2 = 2;

	/** The salt to derive the key */
	private byte[] salt = null;

	/** The IV to initialize the cipher */
	private byte[] iv = null;

	/** The actual (encrypted) data */
	private byte[] data = null;

	/** The content version */
	private final byte version;

	/**
	 * Creates a new instance for non-empty payloads.
	 *
	 * @param keyLen Expected length of the salt
	 * @param bytes  Raw payload (the version might be a legacy version)
	 */
	CipherPacket(final int keyLen, @NonNull final byte[] bytes) {
		if (keyLen < 0) {
			throw new IllegalArgumentException("keyLen < 0");
		}
		if (bytes.length == 0) {
			throw new IllegalArgumentException("bytes is empty");
		}

		version = bytes[0];
		if (bytes.length <= (getLengthFieldSize() + keyLen)) {
			throw new IllegalArgumentException("bytes is to small");
		}

		try {
			// Read the salt
			int ofs = readSalt(keyLen, bytes, 1);
			// Read the IV - the length depends on the version
			ofs = readIv(bytes, ofs);

			// Read the encrypted data - the rest
			if (bytes.length <= ofs) {
				throw new IllegalArgumentException("bytes is to small");
			}
			data = new byte[bytes.length - ofs];
			System.arraycopy(bytes, ofs, data, 0, data.length);

		} catch (final IndexOutOfBoundsException exc) {
			throw new IllegalArgumentException("Content is corrupted", exc);
		}
	}

	/**
	 * Creates a new instance for a new (versioned) payload
	 *
	 * @param version Content version of this packet
	 */
	CipherPacket(final byte version) {
		this.version = version;
	}

	/**
	 * Serializes the packet to bytes.
	 *
	 * @return Serialized payload
	 * @throws IllegalBlockSizeException Thrown in case of invalid IV content size
	 * @see IllegalBlockSizeException
	 */
	byte[] serialize() throws IllegalBlockSizeException {
		final int saltLen = salt == null ? 0 : salt.length;
		final int ivLen = iv == null ? 0 : iv.length;
		// Encode the IV length as a unsigned integer based on the version
		final byte[] ivLengthfield = encodeLength(ivLen);

		// Build the payload
		byte[] payload = new byte[1 + saltLen + ivLengthfield.length + ivLen + data.length];
		payload[0] = version;
		int ofs = 1;
		if (saltLen > 0) {
			System.arraycopy(salt, 0, payload, ofs, saltLen);
			ofs += saltLen;
		}
		System.arraycopy(ivLengthfield, 0, payload, ofs, ivLengthfield.length);
		ofs += ivLengthfield.length;
		if (ivLen > 0) {
			System.arraycopy(iv, 0, payload, ofs, ivLen);
			ofs += ivLen;
		}
		System.arraycopy(data, 0, payload, ofs, data.length);

		return payload;
	}

	byte getVersion() {
		return version;
	}

	@Nullable
	byte[] getSalt() {
		return salt;
	}

	void setSalt(@Nullable final byte[] salt) {
		this.salt = salt;
	}

	@Nullable
	byte[] getIv() {
		return iv;
	}

	void setIv(@Nullable final byte[] iv) {
		this.iv = iv;
	}

	byte[] getData() {
		return data;
	}

	void setData(final byte[] data) {
		this.data = data;
	}

	/**
	 * Reads the salt from a given offset
	 *
	 * @param keyLen Expected length of the salt
	 * @param bytes  Raw payload
	 * @param ofs    Start offset to read the salt from
	 * @return Offset behind reading the salt
	 */
	private int readSalt(final int keyLen, @NonNull final byte[] bytes, final int ofs) {
		int ofs2 = ofs;
		if (keyLen > 0) {
			// Use the salt
			salt = new byte[keyLen];
			System.arraycopy(bytes, ofs2, salt, 0, salt.length);
			ofs2 += salt.length;
		}
		return ofs2;
	}

	/**
	 * Reads the IV from a given offset
	 *
	 * @param bytes Raw payload
	 * @param ofs   Start offset to read the IV length from
	 * @return Offset behind reading the IV
	 */
	private int readIv(@NonNull final byte[] bytes, final int ofs) {
		int ivLen;
		int lengthFieldSize = getLengthFieldSize();
		int ofs2 = ofs;

		// Get the length to read from 'ofs'; only use the actual needed bits
		if (lengthFieldSize == 1) {
			ivLen = bytes[ofs2] & 0xFF;
		} else {
			ivLen = (bytes[ofs2] & 0xFF) | ((bytes[ofs2 + 1] & 0xFF) << 8);
		}
		ofs2 += lengthFieldSize;

		if (ivLen > 0) {
			iv = new byte[ivLen];
			System.arraycopy(bytes, ofs2, iv, 0, iv.length);
			ofs2 += iv.length;
		}
		return ofs2;
	}

	/**
	 * Encodes the length of the IV as unsigned integer based on the version
	 *
	 * @param length Length to get the field for
	 * @return The field with the length calculated
	 * @throws IllegalBlockSizeException Thrown in case of invalid length
	 * @see IllegalBlockSizeException
	 */
	private byte[] encodeLength(final int length) throws IllegalBlockSizeException {
		final byte[] lengthField = new byte[getLengthFieldSize()];

		for (int i = 0; i < lengthField.length; ++i) {
			lengthField[i] = 0;
		}

		// Write the IV length into the payload
		if (length > 0) {
			// The IV length (encoded as unsigned integer) has a size of 1 (version < 2) or 2 (version >= 2) bytes.
			int maxVal = lengthField.length == 1? 255: 65535;
			if (length > maxVal) {
				throw new IllegalBlockSizeException("Params must not be larger than " + maxVal + " bytes");
			}
			// - 1 byte:  mask 0x00FF
			// - 2 bytes: mask 0x00FF ...
			lengthField[0] = (byte)(length & 0xFF);
			if (lengthField.length > 1) {
				// ... and 0xFF00
				lengthField[1] = (byte)((length & 0xFF00) >> 8);
			}
		}

		return lengthField;
	}

	/**
	 * Gets the field size of an encoded IV length
	 *
	 * @return Size of the IV length
	 */
	private int getLengthFieldSize() {
		return version < VERSION_LEGACY2 ? 1 : 2;
	}
}
