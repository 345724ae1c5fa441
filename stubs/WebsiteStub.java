// Stand-in for the maker's website (Common.website), for local runs and tests.
// Serves the three resources the program calls: server/check (new-version check),
// server/dyndns (dynamic DNS publish and lookup) and CalraDex.jar (new-version download).
// Start from the project root: java stubs/WebsiteStub.java PORT LATEST_VERSION JAR
// and run the program with: --website http://127.0.0.1:PORT
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebsiteStub {
	static final Map<String, String> dyn = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: java stubs/WebsiteStub.java PORT LATEST_VERSION JAR");
			System.exit(1);
		}
		String latest = args[1];
		File jar = new File(args[2]);
		versionToInt(latest);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/server/check", ex -> {
			String v = query(ex).get("version");
			if (v == null || !v.matches("\\d+\\.\\d{1,3}"))
				send(ex, 400, ("error: bad version " + v).getBytes(StandardCharsets.UTF_8));
			else if (versionToInt(latest) > versionToInt(v))
				send(ex, 200, ("1|" + latest + "|Version " + latest + " can be downloaded").getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "0".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/server/dyndns", ex -> {
			Map<String, String> q = query(ex);
			String id = q.get("id"), res;
			if (id == null || id.isEmpty()) {
				res = "error: no id";
			} else if (q.containsKey("get")) {
				res = dyn.containsKey(id) ? "found=" + dyn.get(id) : "error: " + id + " not found";
			} else {
				String fixed = q.get("fixed");
				dyn.put(id, fixed != null ? fixed : ex.getRemoteAddress().getAddress().getHostAddress());
				res = "ok " + id + "=" + dyn.get(id);
			}
			send(ex, 200, res.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/CalraDex.jar", ex -> {
			if (jar.isFile())
				send(ex, 200, Files.readAllBytes(jar.toPath()));
			else
				send(ex, 404, "no jar".getBytes(StandardCharsets.UTF_8));
		});
		server.start();
		System.out.println("WebsiteStub listening on http://127.0.0.1:" + server.getAddress().getPort() + " latest " + latest + " jar " + jar);
	}

	// as calradex.Common.versionToInt: "1.8" < "1.10"
	static int versionToInt(String v) {
		String[] t = v.trim().split("\\.");
		if (t.length != 2 || t[1].length() > 3)
			throw new IllegalArgumentException("Bad version " + v);
		return Integer.parseInt(t[0]) * 1000 + Integer.parseInt(t[1]);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String p : q.split("&")) {
				int i = p.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	static void send(HttpExchange ex, int status, byte[] body) throws java.io.IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
