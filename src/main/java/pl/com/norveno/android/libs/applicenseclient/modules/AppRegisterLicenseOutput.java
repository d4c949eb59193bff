package pl.com.norveno.android.libs.applicenseclient.modules;

/**
 * Outcome of AppLicenseRegistrationModule.registerLicense(): the result and, for a failure, the
 * exception that caused it (null otherwise).
 */
public class AppRegisterLicenseOutput {

	public final AppRegisterLicenseResult result;
	/**
	 * Null when the object is built with the one-argument constructor.
	 */
	public final Throwable exception;

	public AppRegisterLicenseOutput(AppRegisterLicenseResult result) {
		this(result, null);
	}

	public AppRegisterLicenseOutput(AppRegisterLicenseResult result, Throwable exception) {
		this.result = result;
		this.exception = exception;
	}
}
