/*
 * Holds a single compile-time boolean constant, which is set to false.
 */
package pl.com.norveno.android.libs.applicenseclient.commons;

public class AppLicenseClientConstants {

	public static final boolean DEBUG_MODE = false;	
}
