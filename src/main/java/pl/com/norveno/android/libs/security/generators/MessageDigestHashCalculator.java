/*
 * Hashes a byte array with a MessageDigest algorithm chosen by name, optionally preceded by salt.
 * Each calculateHash call gets a new MessageDigest instance, feeds it the salt first when a
 * SaltGenerator is set, then the input, and returns the digest.
 */
package pl.com.norveno.android.libs.security.generators;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Jest wrapperem dla MessageDigest. Umożliwia zaszumienie i obliczenie skrótu - bezpiecznego kryptograficznie.
 */
public class MessageDigestHashCalculator implements HashCalculator{

	public static final String SHA_256_ALGORITHM = "SHA-256";
	public static final String SHA_1_ALGORITHM = "SHA-1";
	public static final String MD5_ALGORITHM = "MD5";
	
	private final String hashAlgorithm;
	private final SaltGenerator saltGenerator;
	
	public MessageDigestHashCalculator(String hashAlgorithm) {
		this(hashAlgorithm, null);
	}
	
	public MessageDigestHashCalculator(String hashAlgorithm, SaltGenerator saltGenerator) {
		if(hashAlgorithm==null || hashAlgorithm.length()==0) {
			throw new IllegalArgumentException("Hash algorithm cannot be an empty string.");
		}
		this.hashAlgorithm = hashAlgorithm;
		this.saltGenerator = saltGenerator; 
	}
	
	@Override
	public byte[] calculateHash(byte[] inputBytes) {
		if(inputBytes == null) {
			throw new IllegalArgumentException("Input data cannot be a null reference.");
		}
		
		MessageDigest md = null;
		try {
			// An unknown algorithm name fails only here, at hashing time, as
			// IllegalStateException, not in the constructor.
			md = MessageDigest.getInstance(hashAlgorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new IllegalStateException(String.format("No hash algorithm as '%s'", hashAlgorithm), e);
		}
		
		// The digest covers salt followed by input, so the same salt is needed to reproduce a
		// hash.
		if(saltGenerator != null) {
			byte[] salt = saltGenerator.generateSalt();
			md.update(salt);
		}
		
		md.update(inputBytes);
		
		return md.digest();
	}

}
