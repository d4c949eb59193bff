/*
 * Holds one fixed salt, copied at construction, and returns that same array from each generateSalt
 * call until clean zeroes it and drops the reference.
 */
package pl.com.norveno.android.libs.security.generators;

import java.util.Arrays;

/**
 * Prosta implementacja generatora - zwraca zawsze ten sam ustawiony szum.
 */
public class SimpleSaltGenerator implements SaltGenerator{

	private byte[] salt;
	
	public SimpleSaltGenerator(byte[] salt) {
		if(salt==null) {
			throw new IllegalArgumentException("Salt cannot be a null reference");
		}
		this.salt = salt.clone();
	}
	
	@Override
	public byte[] generateSalt() {
		return salt;
	}

	public void clean() {
		byte[] saltTemp = salt;
		salt = null;
		if(saltTemp != null) {
			Arrays.fill(saltTemp, (byte) 0);
		}
	}
	
}
