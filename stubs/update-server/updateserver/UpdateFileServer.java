package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in of the server that publishes the update file (not the real one, which can't be had):
 * an HTTP server on 127.0.0.1 that answers GET at the given path with the current content of the
 * given update file (the XML list of published versions that UpdateCheck reads), or 404 while
 * that file does not exist. The versions it offers are whatever that file holds.
 */
public class UpdateFileServer implements HttpHandler {

	private final HttpServer server;
	private final File updateFile;

	/**
	 * Starts listening on 127.0.0.1 at the given port, serving updateFile at path.
	 */
	public UpdateFileServer(int port, String path, File updateFile) throws IOException {
		this.updateFile = updateFile;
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
			if (!"GET".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
			} else if (!updateFile.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(updateFile.toPath());
				exchange.getResponseHeaders().set("Content-Type", "text/xml");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		} finally {
			exchange.close();
		}
	}
}
