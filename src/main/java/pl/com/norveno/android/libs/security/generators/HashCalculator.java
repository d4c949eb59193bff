package pl.com.norveno.android.libs.security.generators;

/**
 * Calculates secure (cryptographic) hash.
 */
public interface HashCalculator {
	/**
	 * MessageDigestHashCalculator rejects null input with IllegalArgumentException.
	 */
	byte[] calculateHash(byte[] inputBytes);
}
