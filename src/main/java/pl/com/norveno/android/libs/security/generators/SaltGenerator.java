package pl.com.norveno.android.libs.security.generators;

/**
 * Generator salt-a np. na potrzeby utworzenia szumu dla jednocześnie bezpiecznych kluczy kryptograficznych albo hashów.
 */
public interface SaltGenerator {

	/**
	 * MessageDigestHashCalculator feeds these bytes ahead of the input on every hash.
	 */
	byte[] generateSalt();
}
