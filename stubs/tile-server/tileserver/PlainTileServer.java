package tileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in of the map tile servers named by the meta database (not the real servers, which can't
 * be had): an HTTP server on 127.0.0.1 that answers the requests of the tile providers with plain
 * generated PNG images, one solid colour per service:
 * <ul>
 * <li>{@code /osm/<z>/<x>/<y>.png} (OSMProvider): a 256 px tile, light green;</li>
 * <li>{@code /wms?...&WIDTH=<w>&HEIGHT=<h>&BBOX=...} (WMSProvider GetMap): an image of the asked
 * size, light yellow;</li>
 * <li>{@code /ars?service=<layer>&cs=<crs>&fileIDX=L<l>X<x>Y<y>.<ext>} (ARSProvider): a 256 px
 * tile, light brown.</li>
 * </ul>
 * Any other path, or a request lacking its parameters, gets HTTP 404. It counts the tiles served.
 */
public class PlainTileServer implements HttpHandler {

	public static final int OSM_COLOR = 0xC8E6B4;
	public static final int WMS_COLOR = 0xF0E68C;
	public static final int ARS_COLOR = 0xD2B48C;
	private static final int TILE_SIZE = 256;

	private final HttpServer server;
	private volatile int served = 0;

	/** Starts listening on 127.0.0.1 at the given port (8090 in the meta database). */
	public PlainTileServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getServedCount() {
		return served;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		Map<String, String> query = parseQuery(uri.getRawQuery());
		byte[] png = null;
		if (path.matches("/osm/\\d+/-?\\d+/-?\\d+\\.png")) {
			png = solidPng(TILE_SIZE, TILE_SIZE, OSM_COLOR);
		} else if (path.equals("/wms") && query.containsKey("WIDTH") && query.containsKey("HEIGHT")
				&& query.containsKey("BBOX")) {
			png = solidPng(Integer.parseInt(query.get("WIDTH")), Integer.parseInt(query.get("HEIGHT")), WMS_COLOR);
		} else if (path.equals("/ars") && query.containsKey("service")
				&& query.containsKey("fileIDX") && query.get("fileIDX").matches("L\\d+X-?\\d+Y-?\\d+\\.\\w+")) {
			png = solidPng(TILE_SIZE, TILE_SIZE, ARS_COLOR);
		}
		if (png == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		served++;
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.length);
		OutputStream out = exchange.getResponseBody();
		out.write(png);
		out.close();
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> result = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return result;
	}

	/** A PNG image (8-bit RGB) of one colour. */
	static byte[] solidPng(int width, int height, int rgb) throws IOException {
		byte[] row = new byte[1 + width * 3];
		for (int x = 0; x < width; x++) {
			row[1 + x * 3] = (byte) (rgb >> 16);
			row[2 + x * 3] = (byte) (rgb >> 8);
			row[3 + x * 3] = (byte) rgb;
		}
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(row);
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!deflater.finished()) {
			idat.write(buf, 0, deflater.deflate(buf));
		}
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(ihdr);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", ihdr.toByteArray());
		chunk(png, "IDAT", idat.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
