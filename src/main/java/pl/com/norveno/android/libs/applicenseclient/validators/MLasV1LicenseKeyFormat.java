package pl.com.norveno.android.libs.applicenseclient.validators;

import java.util.Locale;

/**
 * Licence key of 16 hex digits, stored as four groups of four upper case digits: XXXX-XXXX-XXXX-XXXX.
 * A typed key may use either case and leave out the dashes or put spaces between the groups.
 */
public class MLasV1LicenseKeyFormat implements LicenseKeyFormat {

	private static final int GROUP_LENGTH = 4;
	private static final String KEY_DIGITS_PATTERN = "[0-9a-fA-F]{16}";

	@Override
	public boolean validateLicenseKey(String licenseKey) {
		// Spaces and dashes are dropped first. For example, "0123 4567-89ab CDEF" passes, while 15
		// or 17 digits fail.
		return licenseKey != null && licenseKey.replaceAll("[\\s-]", "").matches(KEY_DIGITS_PATTERN);
	}

	@Override
	public String formatLicenseKey(String licenseKey) {
		if (licenseKey == null) {
			return "";
		}
		// only the hex digits are kept, so the stored key always converts to bytes
		String digits = licenseKey.replaceAll("[^0-9a-fA-F]", "").toUpperCase(Locale.ENGLISH);
		StringBuilder keyBuilder = new StringBuilder();
		for (int i = 0; i < digits.length(); i++) {
			// Puts a dash before every fourth digit, so 16 digits give 4 groups in 19 characters.
			// Other lengths are grouped as they come, e.g. 6 digits give XXXX-XX.
			if (i > 0 && i % GROUP_LENGTH == 0) {
				keyBuilder.append('-');
			}
			keyBuilder.append(digits.charAt(i));
		}
		return keyBuilder.toString();
	}
}
