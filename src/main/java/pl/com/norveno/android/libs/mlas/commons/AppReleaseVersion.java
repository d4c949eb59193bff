/*
 * Immutable pair of a release code and its full name; toString returns only the code.
 */
package pl.com.norveno.android.libs.mlas.commons;

public final class AppReleaseVersion {

    public final String code;
    public final String fullName;
    
    public AppReleaseVersion(String code, String fullName) {
        this.code = code;
        this.fullName = fullName;
    }
    
    @Override
    public String toString() {
        return this.code;
    }
}
