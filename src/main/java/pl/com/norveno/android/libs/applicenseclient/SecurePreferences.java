package pl.com.norveno.android.libs.applicenseclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.com.norveno.android.libs.security.utils.HexStringByteConverter;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * SharedPreferences whose values are kept AES encrypted with the given key (a random IV is
 * stored before each value). Every value is stored as a string, so numbers are parsed on read.
 * With encryptKeys the key names are stored as their HMAC, so they do not collide with the plain
 * preferences kept under the same file name.
 */
public class SecurePreferences {

	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String KEY_MAC_ALGORITHM = "HmacSHA256";
	/**
	 * The AES block size. The IV takes the first 16 bytes of every stored value.
	 */
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final SecretKeySpec secretKey;
	private final boolean encryptKeys;
	/**
	 * One generator supplies a fresh IV for every write.
	 */
	private final SecureRandom random = new SecureRandom();

	public SecurePreferences(Context context, String name, byte[] key, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// The key must have an AES length (16, 24 or 32 bytes). Otherwise cipher init fails:
		// encrypt turns that into IllegalStateException, and getString returns the default.
		this.secretKey = new SecretKeySpec(key, "AES");
		this.encryptKeys = encryptKeys;
	}

	/**
	 * A null value removes the entry.
	 */
	public void putString(String key, String value) {
		if (value == null) {
			// Removes the entry under the same stored key, hashed or not, that a put would use.
			preferences.edit().remove(storedKey(key)).commit();
		} else {
			// commit() writes synchronously, so the value is on disk when this returns.
			preferences.edit().putString(storedKey(key), encrypt(value)).commit();
		}
	}

	public void putLong(String key, long value) {
		putString(key, String.valueOf(value));
	}

	public void putInt(String key, int value) {
		putString(key, String.valueOf(value));
	}

	/**
	 * A value that cannot be decrypted (e.g. written under another key) counts as absent.
	 */
	public String getString(String key, String defaultValue) {
		String stored = preferences.getString(storedKey(key), null);
		if (stored == null) {
			return defaultValue;
		}
		try {
			// The stored form is Base64 of the IV followed by the ciphertext. For example, a
			// 5-byte value pads to 16 bytes, giving 16 + 16 = 32 bytes and 44 Base64 characters.
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return StringByteConverter.fromBytes(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH));
		} catch (GeneralSecurityException e) {
			return defaultValue;
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	public long getLong(String key, long defaultValue) {
		String value = getString(key, null);
		// A stored value that is not a number throws NumberFormatException, which is not caught
		// here.
		return (value != null ? Long.parseLong(value) : defaultValue);
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(StringByteConverter.toBytes(value));
			// The IV goes first so that getString can read it back from bytes 0 to 15.
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Value cannot be encrypted", e);
		}
	}

	private String storedKey(String key) {
		if (!encryptKeys) {
			return key;
		}
		try {
			// HMAC is deterministic, so the same name always maps to the same hex key and can be
			// found again.
			Mac mac = Mac.getInstance(KEY_MAC_ALGORITHM);
			// The AES key doubles as the MAC key.
			mac.init(secretKey);
			return HexStringByteConverter.fromBytes(mac.doFinal(StringByteConverter.toBytes(key)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Key name cannot be encrypted", e);
		}
	}
}
