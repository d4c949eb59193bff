package licenceserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in of the licence server (not the real one, which can't be had): an HTTP server on
 * 127.0.0.1 that takes the JSON registration requests of AppLicenseRegistrationModule and
 * refuses every one of them. It issues no licence keys, demo keys or unlocking keys, so every
 * key, including the empty key of a demo request, is unknown to it: a well-formed request gets
 * HTTP 200 {"registrationResult":"UNKNOWN_LICENSE_KEY"}; a request that is not a POST of a JSON
 * object with the module's fields gets HTTP 400.
 */
public class RefusingLicenceServer implements HttpHandler {

	private static final String[] REQUEST_FIELDS = {"appCode", "appVersion", "licenseKey", "machineKey",
			"appPackageVersionName", "deviceDateTime", "androidVersion", "deviceName"};

	private final HttpServer server;

	/**
	 * Starts listening on 127.0.0.1 at the given port, answering the given path.
	 */
	public RefusingLicenceServer(int port, String path) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext(path, this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			JSONObject request = "POST".equals(exchange.getRequestMethod()) ? readRequest(exchange) : null;
			if (request == null) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			JSONObject response = new JSONObject();
			response.put("registrationResult", "UNKNOWN_LICENSE_KEY");
			byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** @return the request, or null when it is no JSON object holding all request fields */
	private static JSONObject readRequest(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			content.write(buffer, 0, n);
		}
		try {
			JSONObject request = new JSONObject(new String(content.toByteArray(), StandardCharsets.UTF_8));
			for (String field : REQUEST_FIELDS) {
				if (!request.has(field)) {
					return null;
				}
			}
			return request;
		} catch (JSONException e) {
			return null;
		}
	}
}
