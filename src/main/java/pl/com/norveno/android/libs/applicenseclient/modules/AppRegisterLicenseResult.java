package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Result of a registration request: every answer of the licence server (same names as
 * AppLicenseRegisterResult) plus the failures detected on the client side.
 */
public enum AppRegisterLicenseResult {

	/**
	 * The names follow the server's answers, so keep them in step with AppLicenseRegisterResult.
	 */
	SUCCESS,
	UNKNOWN_ERROR,
	UNKNOWN_APP_CODE_VERSION,
	UNKNOWN_LICENSE_KEY,
	LICENSE_WAS_CANCELLED,
	LICENSE_WAS_LINKED_TO_OTHER_MACHINE,
	LICENSE_WAS_EXPIRED,
	WRONG_DATETIME,
	LICENSE_WAS_UPGRADED,
	SERVICE_CONNECTION_ERROR,
	UNLOCKING_KEY_DOES_NOT_MATCH,
	SSL_CONNECTION_CANNOT_BE_ESTABLISHED;

}
