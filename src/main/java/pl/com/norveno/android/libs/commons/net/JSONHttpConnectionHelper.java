package pl.com.norveno.android.libs.commons.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONHttpConnectionHelper {

    public static URL prepareServiceUrl(String serviceUrl) {
        try {
            return new URL(serviceUrl);
        } catch (MalformedURLException ex) {
            // Wraps the checked exception so that callers need not declare MalformedURLException.
            throw new IllegalStateException("MalformedURLException: " + ex.getMessage(), ex);
        }
    }

    /**
     * Odczytuje odpowiedź z serwera i JSONuje.
     *
     * @param serviceConnection połączenie z serwerem
     * @return odpowiedź jako obiekt JSON
     * @throws IOException błąd odczytu
     */
    public static JSONObject receiveJSONResponse(URLConnection serviceConnection) throws IOException, JSONException {
    	final String response = receiveStringResponse(serviceConnection);
    	// receiveStringResponse always returns a non-null string, so an empty body reaches new
    	// JSONObject and throws JSONException.
    	return (response == null) ? null : new JSONObject(response);
    }

    /**
     * Odczytuje odpowiedź z serwera nie przetwarza jej.
     *
     * @param serviceConnection połączenie z serwerem
     * @return odpowiedź jako tekst (UTF-8)
     * @throws IOException błąd odczytu
     */
    public static String receiveStringResponse(URLConnection serviceConnection) throws IOException {
        final StringBuilder strBuilder = new StringBuilder();
        // The body is always decoded as UTF-8, whatever charset the response header declares.
        final BufferedReader inReader = new BufferedReader(new InputStreamReader(
                serviceConnection.getInputStream(), Charset.forName("UTF-8")));
        try {
            while (true) {
                String decodedString = inReader.readLine();
                if (decodedString == null) {
                    break;
                }
                // Lines are joined with "\n" only between them, so the original line endings and
                // any trailing newline are lost.
                if (strBuilder.length() > 0) {
                    strBuilder.append("\n");
                }
                strBuilder.append(decodedString);
            }
        } finally {
            inReader.close();
        }        
        return strBuilder.toString();
    }

    /**
     * Wysyła obiekt JSON do serwera (UTF-8).
     *
     * @param serviceConnection połączenie z serwerem
     * @param request żądanie do wysłania
     * @throws IOException błąd zapisu
     */
    public static void sendJSONRequest(URLConnection serviceConnection, JSONObject request) throws IOException {
        // Closing the writer closes the connection's output stream, so the whole request must be
        // written in this single call.
        final OutputStreamWriter outWriter = new OutputStreamWriter(serviceConnection.getOutputStream(), Charset.forName("UTF-8"));
        try {
            outWriter.write(request.toString());
        } finally {
            outWriter.close();
        }        
    }
}
