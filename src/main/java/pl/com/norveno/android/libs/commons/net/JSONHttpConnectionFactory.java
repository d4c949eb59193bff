package pl.com.norveno.android.libs.commons.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates HttpURLConnections set up to exchange JSON, using the timeouts configured on this
 * factory instance.
 */
public final class JSONHttpConnectionFactory {

    /** Domyślna wartość (w milisekundach) dla <code>connectTimeout</code> */
    public static final int CONNECT_TIMEOUT_DEFAULT = 5000;

    /** Domyślna wartość (w milisekundach) dla <code>connectionReadTimeout</code> */
    public static final int CONNECTION_READ_TIMEOUT_DEFAULT = 10000;

    /**
     * A value of 0 means no read timeout at all.
     */
    private int connectionReadTimeout = CONNECTION_READ_TIMEOUT_DEFAULT;

    private int connectTimeout = CONNECT_TIMEOUT_DEFAULT;

    private static final String JSON_CONTENT_TYPE = "application/json";

    private static final String JSON_CONTENT_TYPE_WITH_CHARSET = JSON_CONTENT_TYPE + ";charset=UTF-8";

    public int getConnectionReadTimeout() {
        return connectionReadTimeout;
    }

    /**
     * <p>Ustawia czas oczekiwania na ciąg danych. Zmiana po nawiązaniu połączania nie ma wpływu.
     * Wartość 0 powoduje oczekiwanie nieskończone.</p>
     *
     * @param connectionReadTimeout Czas oczekiwania na ciąg danych (w milisekundach).
     *
     * @see <code>URLConnection.setReadTimeout(int)</code>
     */
    public void setConnectionReadTimeout(int connectionReadTimeout) {
        // The new value applies only to connections prepared after this call.
        this.connectionReadTimeout = connectionReadTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * <p>Ustawia czas oczekiwania na nawiązanie połączenia. Zmiana po nawiązaniu połączania nie ma wpływu.
     * Wartość 0 powoduje oczekiwanie nieskończone.</p>
     *
     * @param connectTimeout Czas oczekiwania na nawiązanie połączenia (w milisekundach).
     *
     * @see <code>URLConnection.setConnectTimeout(int)</code>
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public HttpURLConnection prepareServiceConnection(String serviceUrl) throws IOException {
        // A malformed URL arrives as IllegalStateException from prepareServiceUrl, not as
        // IOException.
        return prepareServiceConnection(JSONHttpConnectionHelper.prepareServiceUrl(serviceUrl));
    }

    public HttpURLConnection prepareServiceConnection(URL serviceUrl) throws IOException {
        // The cast throws ClassCastException for a URL whose connection is not HTTP, for example a
        // file: URL.
        final HttpURLConnection serviceConnection = (HttpURLConnection) serviceUrl.openConnection();
        // Output is enabled so a JSON body can be written; with HttpURLConnection this makes the
        // default method POST.
        serviceConnection.setDoOutput(true);
        serviceConnection.setConnectTimeout(this.connectTimeout);
        serviceConnection.setReadTimeout(this.connectionReadTimeout);
        serviceConnection.setRequestProperty("Accept", JSON_CONTENT_TYPE);
        serviceConnection.setRequestProperty("Content-Type", JSON_CONTENT_TYPE_WITH_CHARSET);
        return serviceConnection;
    }
}
