package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend. The app names its servers by many host names; the hosts file stubs/server/hosts
 * (-Djdk.net.hosts.file) points them all here: HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443 (key store and the
 * app's trust store: stubs/server/stubserver.p12, password "stubserver"), socket.io over TLS on 127.0.0.2:443 (same
 * key store). Requests are matched by path, case-insensitively, on both schemes, GET and POST alike; other paths are
 * served from stubs/server/www. Every API answer is HTTP 200 with {"code": int, "message": "...", "data": ...}. Data
 * is in memory ({@link Store}).
 *
 * Adding an area: write one class XxxApi implements Api in this package; its register(server) calls
 * server.route("/path", req -> reply(1, "...", data)) for each endpoint (socket.io events: server.io.add...Listener)
 * and does the work on STORE or on its own fields. Then add new XxxApi() to APIS below.
 *
 * Tests call startOnce() (once per JVM; tests share the server and each makes its own users). Run alone (as root):
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 */
public class StubServer {

	static final Api[] APIS = { new AccountApi(), new GrowApi(), new CommentApi(), new NewsApi(), new PartnerApi(),
			new SecretApi(), new LibraryApi() };

	public static final Store STORE = new Store();
	static final String DIR = "stubs/server";
	private static final char[] PASSWORD = "stubserver".toCharArray();
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static StubServer running;

	public final SocketIOServer io;
	/** Concurrent: a route may add routes while others are answered (an uploaded image gets its own path). */
	private final Map<String, Api.Route> routes = new ConcurrentHashMap<>();

	private StubServer() throws Exception {
		Configuration config = new Configuration();
		config.setHostname("127.0.0.2");
		config.setPort(443);
		config.setKeyStore(new FileInputStream(DIR + "/stubserver.p12"));
		config.setKeyStoreFormat("PKCS12");
		config.setKeyStorePassword(new String(PASSWORD));
		config.setSSLProtocol("TLS");
		config.getSocketConfig().setReuseAddress(true);
		io = new SocketIOServer(config);
	}

	public static synchronized void startOnce() {
		if (running == null) {
			try {
				StubServer server = new StubServer();
				for (Api api : APIS) {
					api.register(server);
				}
				server.start();
				running = server;
			} catch (Exception e) {
				throw new IllegalStateException("backend stand-in did not start (ports 80/443 need root)", e);
			}
		}
	}

	public static void main(String[] args) {
		startOnce();
		System.out.println("backend stand-in: http://127.0.0.1:80, https://127.0.0.1:443, socket.io https://127.0.0.2:443");
	}

	/** The last SMS code the stand-in sent to this mobile (what the user reads on his phone), or null. */
	public static String smsCode(String mobile) {
		synchronized (STORE) {
			return STORE.smsCodes.get(mobile);
		}
	}

	public void route(String path, Api.Route route) {
		routes.put(path.toLowerCase(), route);
	}

	public static Map<String, Object> reply(int code, String message, Object data) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("code", code);
		body.put("message", message);
		body.put("data", data);
		return body;
	}

	private void start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DIR + "/stubserver.p12")) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		io.start();
	}

	private void handle(HttpExchange exchange) {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Api.Route route = routes.get(path.toLowerCase());
			File file = new File(DIR + "/www", path);
			int status = 200;
			String type = "application/json; charset=utf-8";
			byte[] out;
			if (route != null) {
				Request req = new Request(path, exchange.getRequestURI().getRawQuery(),
						exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
				Object body;
				synchronized (STORE) {
					body = route.answer(req);
				}
				if (body instanceof byte[]) { // a file (e.g. an uploaded image) typed by the path's extension, else a page
					type = URLConnection.guessContentTypeFromName(path);
					type = type == null ? "text/html; charset=utf-8" : type;
					out = (byte[]) body;
				} else {
					out = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
				}
			} else if (file.isFile()) {
				// a page path without an extension (e.g. /info/cooperate/meetingshow) is an HTML page
				type = URLConnection.guessContentTypeFromName(file.getName().contains(".") ? file.getName() : file.getName() + ".html");
				type = type == null ? "application/octet-stream" : type.startsWith("text/") ? type + "; charset=utf-8" : type;
				out = Files.readAllBytes(file.toPath());
			} else {
				status = 404;
				out = GSON.toJson(reply(-1, "no such path: " + path, null)).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
