package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.security.generators.MessageDigestHashCalculator;
import pl.com.norveno.android.libs.security.utils.StringByteConverter;

/**
 * Keeps the machine key, once calculated, in an AES encrypted file of the app's private storage,
 * so the key stays the same while the device identifiers it was made of change. The file holds
 * a random IV followed by the encrypted key; the cipher key is derived from the package name.
 */
public class AppLicenseSafeFileHelper {

	private static final String SAFE_FILE_NAME = "applicenseclient.safe";
	private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final File safeFile;
	private final SecretKeySpec secretKey;

	public AppLicenseSafeFileHelper(Context context) throws GeneralSecurityException, IOException {
		File dir = context.getFilesDir();
		// mkdirs runs only when the directory is missing. A null directory or a failed mkdirs
		// stops construction.
		if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
			throw new IOException("No private files directory");
		}
		safeFile = new File(dir, SAFE_FILE_NAME);
		// The key depends only on the package name, so every start of the app derives the same key
		// and can read the file.
		byte[] keyBytes = new MessageDigestHashCalculator(MessageDigestHashCalculator.SHA_256_ALGORITHM)
				.calculateHash(StringByteConverter.toBytes(context.getPackageName()));
		secretKey = new SecretKeySpec(keyBytes, "AES");
		// fails here rather than at the first use when the cipher is not available
		Cipher.getInstance(CIPHER_TRANSFORMATION);
	}

	/**
	 * @return the stored machine key, or null when none is stored or the file cannot be decrypted
	 */
	public byte[] getDeviceId() throws IOException {
		if (!safeFile.exists()) {
			return null;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(safeFile);
		try {
			StreamHelper.copyStream(in, content);
		} finally {
			in.close();
		}
		byte[] data = content.toByteArray();
		// A file no longer than the IV holds no ciphertext, so it counts as nothing stored.
		if (data.length <= IV_LENGTH) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			// A wrong key or damaged data count as no stored key rather than as an error.
			return null;
		}
	}

	public void updateDeviceId(byte[] deviceId) throws IOException {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every write, so the same id gives different file contents each time.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted;
		try {
			Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			encrypted = cipher.doFinal(deviceId);
		} catch (GeneralSecurityException e) {
			throw new IOException("Device id cannot be encrypted", e);
		}
		// FileOutputStream truncates the file, so the previous key is replaced, not appended to.
		OutputStream out = new FileOutputStream(safeFile);
		try {
			// This order must match getDeviceId: the 16-byte IV first, then the ciphertext.
			out.write(iv);
			out.write(encrypted);
		} finally {
			out.close();
		}
	}
}
