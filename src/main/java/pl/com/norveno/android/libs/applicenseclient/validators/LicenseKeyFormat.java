package pl.com.norveno.android.libs.applicenseclient.validators;

/**
 * Format of the licence keys of an app: checks a key typed by the user and brings a key to the
 * stored form.
 */
public interface LicenseKeyFormat {

	/**
	 * Checks the key as the user typed it, before formatLicenseKey brings it to stored form.
	 */
	boolean validateLicenseKey(String licenseKey);

	/**
	 * @return the key in its stored form: hex digits and '-' only; "" for a null or empty key
	 */
	String formatLicenseKey(String licenseKey);
}
