/*
 * Lists the possible outcomes of registering a license; the cancelled-license outcome is marked
 * deprecated.
 */
package pl.com.norveno.android.libs.applicenseclient.interfaces;

public enum AppLicenseRegisterResult {

	SUCCESS,
	UNKNOWN_ERROR,
	UNKNOWN_APP_CODE_VERSION,
	UNKNOWN_LICENSE_KEY,
	@Deprecated
	LICENSE_WAS_CANCELLED,
	LICENSE_WAS_LINKED_TO_OTHER_MACHINE,
	LICENSE_WAS_EXPIRED,
	WRONG_DATETIME,
	LICENSE_WAS_UPGRADED;
		
}
