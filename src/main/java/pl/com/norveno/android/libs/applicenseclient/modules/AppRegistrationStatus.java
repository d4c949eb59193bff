package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Registration status of the app on this device, as evaluated by AppLicenseRegistrationModule.
 */
public enum AppRegistrationStatus {

	/**
	 * Ordinals follow declaration order, so reordering changes each value's ordinal().
	 */
	UNKNOWN,
	APP_WAS_REGISTERED,
	APP_WAS_NOT_REGISTERED,
	NO_LICENSE_KEY,
	LICENSE_WAS_UPGRADED,
	UNLOCKING_KEY_IS_NOT_VALID,
	APP_LICENSE_WAS_EXPIRED,
	DEVICE_TIME_WAS_SET_BACK,
	WRONG_DATETIME;

}
