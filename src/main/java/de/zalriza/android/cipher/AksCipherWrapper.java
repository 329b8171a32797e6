/*
 * Encrypts and decrypts strings with a fresh AES-256 key for each message in CBC mode, and wraps
 * that key with the public key of an RSA key pair kept in the AndroidKeyStore under the given
 * alias. The constructor loads the store and creates the key pair on first use, from a
 * KeyPairGeneratorSpec built by reflection. It then caches the private-key entry in keyEntry,
 * which both encryptString and decryptPayload read. Encryption serializes a version 1 packet
 * holding a random IV, the ciphertext and the RSA-wrapped key into a CipherPayload string.
 * Decryption parses the packet, rejects any other version, unwraps the AES key with the private
 * key and decrypts.
 */
package de.zalriza.android.cipher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import de.zalriza.android.cipher.util.TextUtil;

/**
 * A {@link CipherWrapper} implementation using a key which is wrapped by a ASN1-encoded asymmetrically keypair/certificate,
 * That keypair/certificate is bound to the current application and stored in Android's KeyStore
 * (used AndroidKeyStore).
 * <p>
 * Note that you can't use this under API 18.
 */
@SuppressLint({ "InlinedApi", "NewApi", "findsecbugs:CIPHER_INTEGRITY" })
public class AksCipherWrapper extends CipherWrapper {
	private static final String TAG = AksCipherWrapper.class.getName();

	// Shared by every instance; it seeds the AES key generator and fills each IV.
	private static final SecureRandom random = new SecureRandom();

	// Set once in the constructor and never reassigned, so both cipher methods can rely on it
	// being non-null after construction.
	private KeyStore.PrivateKeyEntry keyEntry;

	AksCipherWrapper(@NonNull Context context, @NonNull String alias) throws CipherException {
        super(context, alias);
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, here without a load parameter, before
            // containsAlias or getEntry may be called.
            keyStore.load(null);

            // createKeyPair, if not already done, into previously loaded KeyStore
            if (!keyStore.containsAlias(alias)) {
                // Stores the new pair under the alias as a side effect, so the getEntry call below
                // also finds a pair created just now.
                createKeyPair(context, alias);
            }

            final KeyStore.Entry entry = keyStore.getEntry(alias, null);
            // Any other entry kind under the alias, or none, ends as a NoSuchElementException,
            // which the catch below wraps into a CipherException.
            if (entry instanceof KeyStore.PrivateKeyEntry == false) {
                throw new NoSuchElementException();
            }
            keyEntry = (KeyStore.PrivateKeyEntry) entry;
        } catch (CipherException ex) {
            Log.e(TAG, "", ex);
            throw ex;
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
            throw new CipherException(ex);
        }
    }

	@NonNull
	@Override
	public CipherType getType() {
		return CipherType.AKS;
	}

	@Override
	public boolean isHardwareBacked() {
		return false;
	}

	// The self-signed certificate is valid from now until the same moment 100 years later.
	private void createKeyPair(@NonNull Context context, @NonNull String alias) throws CipherException {
		final GregorianCalendar start = new GregorianCalendar();
		final GregorianCalendar end = new GregorianCalendar();
		end.add(Calendar.YEAR, 100);

		final AlgorithmParameterSpec spec = buildKeyPairSpec(context, alias, start, end);

		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			generator.initialize(spec);
			// The returned pair is discarded; the generator has already written it into the
			// keystore under the spec's alias.
			generator.generateKeyPair();
		} catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.e(TAG, e.getMessage(), e);
			throw new CipherException(e);
		}
	}

	// Finds the nested Builder class by its simple name, builds it with the context, then sets
	// alias, subject "CN=<alias>", serial number 1 and the validity dates before calling build.
	@Nullable
	private AlgorithmParameterSpec buildKeyPairSpec(@NonNull final Context ctx, @NonNull final String alias, @NonNull final Calendar start, @NonNull final Calendar end) throws CipherException {
		try {
			final Class<?> kpgSpecCls = Class.forName("android.security.KeyPairGeneratorSpec");

			Class<?> builderCls = null;
			for (final Class<?> cls : kpgSpecCls.getDeclaredClasses()) {
				if ("Builder".equals(cls.getSimpleName())) {
					builderCls = cls;
					break;
				}
			}

			if (builderCls == null) {
				throw new ClassNotFoundException("Didn't find class \"android.security.KeyPairGeneratorSpec.Builder\"");
			}

			Object builder = builderCls.getDeclaredConstructor(android.content.Context.class).newInstance(ctx);

			builderCls.getMethod("setAlias", String.class).invoke(builder, alias);

			builderCls.getMethod("setSubject", javax.security.auth.x500.X500Principal.class)
					.invoke(builder, new X500Principal("CN=" + alias));
			builderCls.getMethod("setSerialNumber", java.math.BigInteger.class)
					.invoke(builder, BigInteger.ONE);
			builderCls.getMethod("setStartDate", java.util.Date.class).invoke(builder, start.getTime());
			builderCls.getMethod("setEndDate", java.util.Date.class).invoke(builder, end.getTime());

			try {
				// A Builder without setKeySize is only logged, and the spec is built with the
				// builder's own default size.
				builderCls.getMethod("setKeySize", int.class).invoke(builder, 2048);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return (AlgorithmParameterSpec) builderCls.getMethod("build").invoke(builder);
		} catch (NoSuchMethodException ex) {
            Log.e(TAG, ex.getMessage(), ex);
			throw new CipherException(ex);
		} catch (InvocationTargetException ex) {
            Log.e(TAG, ex.getMessage(), ex);
			throw new CipherException(ex);
		} catch (InstantiationException ex) {
            Log.e(TAG, ex.getMessage(), ex);
			throw new CipherException(ex);
		} catch (IllegalAccessException ex) {
            Log.e(TAG, ex.getMessage(), ex);
			throw new CipherException(ex);
		} catch (ClassNotFoundException ex) {
            Log.e(TAG, ex.getMessage(), ex);
			throw new CipherException(ex);
		}
    }

	@Override
	@NonNull
	public String encryptString(String plaintext) throws CipherException {
		// Null or empty input yields "" without touching the keystore, and decryptPayload maps
		// empty content back to "".
		if (TextUtil.isNullOrEmpty(plaintext)) {
			return "";
		}

		try {
			// create new (random) symmetrical key for this message
			final KeyGenerator generator = KeyGenerator.getInstance("AES");
			// A new 256-bit key per call means no two messages share an AES key, even with the
			// same alias.
			generator.init(256, random);
			final SecretKey secretKey = generator.generateKey();

			// use version 1 for the payload
			CipherPacket packet = packetFactory.create((byte) 1);

			// insert IV and generate data chunk
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV length follows the cipher's block size, 16 bytes for AES, and the array is
			// then filled in place with random bytes.
			packet.setIv(new byte[cipher.getBlockSize()]);
			random.nextBytes(packet.getIv());
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(packet.getIv()));
			byte[] data = cipher.doFinal(plaintext.getBytes("UTF-8"));
			packet.setData(data);

			// encrypt symmetrical key for target public
			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Wrapping uses the certificate's public key, so only the matching private key in
			// keyEntry can unwrap it.
			rsa.init(Cipher.WRAP_MODE, keyEntry.getCertificate().getPublicKey());
			// The RSA-wrapped AES key travels in the packet's salt field, which decryptPayload
			// reads back for unwrapping.
			packet.setSalt(rsa.wrap(secretKey));

			return new CipherPayload(getType()).setContent(packet.serialize()).toString();
		} catch (Exception e) {
			Log.e(TAG, "", e);
			throw new CipherException(e);
		}
	}

	@Override
	@NonNull
	public String decryptPayload(@NonNull final CipherPayload payload) throws CipherException {
		if (TextUtil.isNullOrEmpty(payload.getContent())) {
			return "";
		}

		try {
			// resolve payload
			final CipherPacket packet = packetFactory.create(256, payload.decodeContent());

			// Only version 1, the one encryptString writes, is accepted; anything else is wrapped
			// into a CipherException below.
			if (packet.getVersion() != 1) {
				throw new IllegalArgumentException("Invalid content version");
			}

			// decrypt symmetric key
			final Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.UNWRAP_MODE, keyEntry.getPrivateKey());
			// The unwrapped bytes are rebuilt as an AES secret key, matching the key type that
			// encryptString wrapped.
			final SecretKey symmetricKey = (SecretKey) rsa.unwrap(packet.getSalt(), "AES", Cipher.SECRET_KEY);

			// decrypt the message
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// The IV stored with the packet must be reused, or the first decrypted block comes out
			// wrong.
			cipher.init(Cipher.DECRYPT_MODE, symmetricKey, new IvParameterSpec(packet.getIv()));
			return new String(cipher.doFinal(packet.getData()), "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
			throw new CipherException(ex);
		}
	}

}
