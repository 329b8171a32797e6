package de.zalriza.android.cipher;

import android.support.annotation.NonNull;

/**
 * Factory interface to create {@link CipherPacket}s.
 */
public interface CipherPacketFactory {
	/**
	 * Creates a new instance using the specified version.
	 * <p>
	 *     NOTE: This is used in the encryption process only.
	 * </p>
	 *
	 * @param version Content version of this packet
	 * @return Instance ready to fill and serialized.
	 */
	CipherPacket create(byte version);

	/**
	 * Creates a new instance that is initialized with the specified binary data.
	 * <p>
	 *     NOTE: This is used in the decryption process only.
	 * </p>
	 *
	 * @param keyLen Expected length of the salt
	 * @param bytes  Raw payload (the version might be a legacy version)
	 * @return A instance that is used to obtain the required attributes and the encrypted data.
	 * @see #create(byte)
	 */
	CipherPacket create(int keyLen, @NonNull byte[] bytes);
}
