/*
 * A single shared factory that hands both creation paths straight to the CipherPacket
 * constructors: a version for a packet to encrypt, or a salt length and raw bytes for a packet to
 * decrypt.
 */
package de.zalriza.android.cipher;

import android.support.annotation.NonNull;

/**
 * Basic factory for {@link CipherPacket}s.
 */
public class DefaultCipherPacketFactory implements CipherPacketFactory {
	private static DefaultCipherPacketFactory INSTANCE = new DefaultCipherPacketFactory();

	private DefaultCipherPacketFactory() {}

	public static DefaultCipherPacketFactory getInstance() {
		return INSTANCE;
	}

	@Override
	public CipherPacket create(byte version) {
		return new CipherPacket(version);
	}

	@Override
	public CipherPacket create(int keyLen, @NonNull byte[] bytes) {
		return new CipherPacket(keyLen, bytes);
	}
}
