/*
 * Holds the release version registered once for the whole process in a static field.
 * registerVersion must run before getVersion, which throws IllegalStateException until then. A
 * null argument or a second registration is rejected with IllegalArgumentException.
 * isVersionRegistered compares the registered code with a given one and returns false when nothing
 * is registered.
 */
package pl.com.norveno.android.libs.mlas.commons;

import pl.com.norveno.android.libs.commons.lang.StringUtils;

public final class AppRelease {

    private static AppReleaseVersion version = null;
    
    public static AppReleaseVersion getVersion() {
        if (version == null) {
            throw new IllegalStateException("Release version was not registered!");
        }
        
        return version;
    }
    
    public static boolean isVersionRegistered(String versionCode) {
        return wasVersionRegistered() ? StringUtils.equals(getVersion().code, versionCode, true) : false;
    }
    
    public static synchronized void registerVersion(AppReleaseVersion appVersion) {
        if (appVersion == null) {
            throw new IllegalArgumentException("App version cannot be a null value");
        }
        if (version != null) {
            throw new IllegalArgumentException("App version cannot be registered twice");
        }
        
        version = appVersion;
    }
    
    public static boolean wasVersionRegistered() {
        return version != null;
    }
}
