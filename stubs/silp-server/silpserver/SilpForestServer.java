/*
 * Each POST is parsed into its operation name and argN values, and arg0 to arg2 are checked
 * against the account before dispatch by path suffix and operation; any exception while handling
 * becomes a fault. Forestries must be added with addForestry before a client asks for them. Each
 * startServiceCpp call zips the files of the listed forestries' folders, in list order, into a new
 * in-memory project whose path ends in the count of projects already built, so repeated calls get
 * distinct paths; GET serves from that map and gives 404 for unknown paths. Only the first value
 * of a repeated argument counts, except arg7, whose values all name forestries.
 */
package silpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Stand-in of the SILP forest-data server (not the real one, which can't be had): an HTTP server on
 * 127.0.0.1 taking the SOAP 1.1 calls of MLasForestryService. It holds one account (user, password,
 * database name) and the forestries of that database, each with a folder of project files
 * (shapefiles, SILP.db). getForestryCpp (at .../mLAS_Forestry/MLasForestry) answers the forestries
 * as "code,name" items; startServiceCpp (at .../mLAS_Start/MLasStart) zips the files of the
 * chosen forestries into a project and answers its URL, which a GET then downloads. A wrong
 * account, an unknown forestry, a bad year range or a malformed request gets a SOAP fault.
 */
public class SilpForestServer implements HttpHandler {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	private final HttpServer server;
	private final String user;
	private final String password;
	private final String dbName;
	private final Map<String, String> forestryNames = new LinkedHashMap<String, String>();
	private final Map<String, File> forestryFiles = new LinkedHashMap<String, File>();
	private final Map<String, byte[]> projects = new LinkedHashMap<String, byte[]>();

	public SilpForestServer(int port, String user, String password, String dbName) throws IOException {
		this.user = user;
		this.password = password;
		this.dbName = dbName;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** Adds a forestry of the account's database, whose project files are those of the folder. */
	public void addForestry(String code, String name, File projectFiles) {
		forestryNames.put(code, name);
		forestryFiles.put(code, projectFiles);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod())) {
				byte[] project = projects.get(path);
				send(exchange, project == null ? 404 : 200, "application/zip", project == null ? new byte[0] : project);
				return;
			}
			Map<String, List<String>> args = new LinkedHashMap<String, List<String>>();
			String method = parse(exchange.getRequestBody(), args);
			if (!user.equals(arg(args, "arg0")) || !password.equals(arg(args, "arg1")) || !dbName.equals(arg(args, "arg2"))) {
				fault(exchange, "Access denied");
			} else if (path.endsWith("/mLAS_Forestry/MLasForestry") && "getForestryCpp".equals(method)) {
				List<String> items = new ArrayList<String>();
				for (Map.Entry<String, String> forestry : forestryNames.entrySet()) {
					items.add(forestry.getKey() + "," + forestry.getValue());
				}
				answer(exchange, method, items);
			} else if (path.endsWith("/mLAS_Start/MLasStart") && "startServiceCpp".equals(method)) {
				startService(exchange, method, args);
			} else {
				fault(exchange, "Unknown operation " + method + " at " + path);
			}
		} catch (Exception e) {
			fault(exchange, "Bad request: " + e);
		}
	}

	private void startService(HttpExchange exchange, String method, Map<String, List<String>> args) throws Exception {
		int from = Integer.parseInt(arg(args, "arg3"));
		int to = Integer.parseInt(arg(args, "arg4"));
		List<String> forestries = args.get("arg7");
		if (from > to || forestries == null || !"1".equals(arg(args, "arg8"))) {
			fault(exchange, "Invalid project parameters");
			return;
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		for (String code : forestries) {
			File dir = forestryFiles.get(code);
			if (dir == null) {
				fault(exchange, "Unknown forestry " + code);
				return;
			}
			for (File file : dir.listFiles()) {
				out.putNextEntry(new ZipEntry(file.getName()));
				InputStream in = new FileInputStream(file);
				out.write(readAll(in));
				in.close();
				out.closeEntry();
			}
		}
		out.close();
		String projectPath = "/projects/" + dbName + "_" + from + "_" + to + "_" + projects.size() + ".zip";
		projects.put(projectPath, zip.toByteArray());
		List<String> link = new ArrayList<String>();
		link.add("http://127.0.0.1:" + getPort() + projectPath);
		answer(exchange, method, link);
	}

	/** Reads the body's operation element: returns its name and collects its argN children. */
	private static String parse(InputStream in, Map<String, List<String>> args) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xml = factory.newPullParser();
		xml.setInput(new java.io.ByteArrayInputStream(readAll(in)), "UTF-8");
		while (!(xml.next() == XmlPullParser.START_TAG && ENV.equals(xml.getNamespace()) && "Body".equals(xml.getName()))) {
			if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new IOException("no SOAP body");
			}
		}
		xml.nextTag();
		String method = xml.getName();
		while (xml.nextTag() == XmlPullParser.START_TAG) {
			String name = xml.getName();
			if (!args.containsKey(name)) {
				args.put(name, new ArrayList<String>());
			}
			args.get(name).add(xml.nextText());
		}
		return method;
	}

	private static String arg(Map<String, List<String>> args, String name) {
		List<String> values = args.get(name);
		return values == null ? null : values.get(0);
	}

	private static void answer(HttpExchange exchange, String method, List<String> items) throws IOException {
		StringBuilder body = new StringBuilder("<ns2:" + method + "Response xmlns:ns2=\"http://soap.vendor.example/\">");
		for (String item : items) {
			body.append("<return>").append(escape(item)).append("</return>");
		}
		body.append("</ns2:" + method + "Response>");
		send(exchange, 200, "text/xml;charset=utf-8", envelope(body.toString()));
	}

	private static void fault(HttpExchange exchange, String message) throws IOException {
		send(exchange, 500, "text/xml;charset=utf-8", envelope("<S:Fault><faultcode>S:Server</faultcode><faultstring>"
				+ escape(message) + "</faultstring></S:Fault>"));
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"" + ENV + "\"><S:Body>" + body
				+ "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) != -1;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
