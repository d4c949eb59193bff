package pl.com.norveno.android.libs.commons.net.ssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * <p>
 * AllowAllX509TrustManager implements javax.net.ssl.X509TrustManager and
 * allows all certificates accepted by the platform's default trust manager.
 * </p>
 */
public class AllowAllX509TrustManager implements X509TrustManager {

    private static final String TAG = AllowAllX509TrustManager.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Looked up once per instance; the constructor throws IllegalStateException if no platform
     * X509 manager is available.
     */
    private final X509TrustManager platformTrustManager = findPlatformTrustManager();

    private static X509TrustManager findPlatformTrustManager() {
        try {
            final TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager returned by the factory is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Default trust manager unavailable: " + ex.getMessage(), ex);
        }
        throw new IllegalStateException("Default X509TrustManager not found.");
    }

    /**
     * Validates the client certificate chain with the platform's default trust manager.
     *
     * @param certs    X509Certificate[] The peer certificate chain.
     * @param authType String The authentication type based on the client
     *                 certificate.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType)
            throws CertificateException {
        platformTrustManager.checkClientTrusted(certs, authType);
    }

    /**
     * Validates the server certificate chain with the platform's default trust manager.
     *
     * @param certs    X509Certificate[] The peer certificate chain.
     * @param authType String The authentication type based on the server
     *                 certificate.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        // An untrusted chain throws CertificateException from the platform manager and is not
        // swallowed here.
        platformTrustManager.checkServerTrusted(certs, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }

    /**
     * Formats the chain as "[n]={cert,cert}"; a null chain gives "null".
     */
    private static String chainToString(X509Certificate[] chain) {
        if (chain == null) {
            return "null";
        } else {
            final StringBuilder strBld = new StringBuilder();
            for (X509Certificate cert : chain) {
                if (strBld.length() > 0) {
                    strBld.append(',');
                }
                strBld.append(cert.toString());
            }
            strBld.insert(0, String.format("[%d]={", chain.length));
            strBld.append('}');
            return strBld.toString();
        }
    }
}
