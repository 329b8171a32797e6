package de.zalriza.android.tr064.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;

/**
 * A digest over a public key or over a whole certificate.
 */
public class CertificateFingerprint {

	public enum Algorithm {
		SHA1("SHA-1");

		private final String digestName;

		Algorithm(String digestName) {
			this.digestName = digestName;
		}
	}

	private final byte[] digest;

	/**
	 * Over the key's encoded form; a key without one throws.
	 */
	public CertificateFingerprint(PublicKey key, Algorithm algorithm) throws CertificateEncodingException {
		this(key.getEncoded(), algorithm);
	}

	/**
	 * Over the certificate's encoded form.
	 */
	public CertificateFingerprint(Certificate certificate, Algorithm algorithm) throws CertificateEncodingException {
		this(certificate.getEncoded(), algorithm);
	}

	private CertificateFingerprint(byte[] encoded, Algorithm algorithm) throws CertificateEncodingException {
		if (encoded == null) {
			throw new CertificateEncodingException("no encoded form");
		}
		try {
			digest = MessageDigest.getInstance(algorithm.digestName).digest(encoded);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lower case hex digits without separators.
	 */
	public String toHexString() {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Upper case hex pairs separated by colons, as certificate viewers show it.
	 */
	public String getFingerprint() {
		return toHexString().toUpperCase().replaceAll("(..)(?!$)", "$1:");
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CertificateFingerprint && Arrays.equals(digest, ((CertificateFingerprint) other).digest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}
}
