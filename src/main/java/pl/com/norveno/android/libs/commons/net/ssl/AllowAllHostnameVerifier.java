package pl.com.norveno.android.libs.commons.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * <p>
 * HostnameVerifier that verifies hostnames with the platform's default verifier.
 * </p>
 * <p>
 * This class allows all hosts accepted by the platform's default verifier.
 * </p>
 */
public class AllowAllHostnameVerifier implements HostnameVerifier {

    /**
     * Captured once when the class loads; a default verifier set later through HttpsURLConnection
     * is not picked up.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // Every check is delegated, so exactly the hosts the platform verifier accepts are
        // accepted.
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
