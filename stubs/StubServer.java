/*
 * Stand-in for the app's servers, which can't be had here: the sign-in server (LoginServlet and
 * RegisterServlet under /artApp/) and the update server (the files of stubs/Download under
 * /Download/). It keeps the users registered through it for as long as it runs.
 *
 * Run from the project's root:  java stubs/StubServer.java [port]   (port 8080 unless given)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
	// username -> password as the app sends it (DES, in hex)
	private static final Map<String, String> users = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path download = Path.of("stubs", "Download");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/artApp/LoginServlet", exchange -> {
			Map<String, String> form = readForm(exchange);
			String password = users.get(form.getOrDefault("username", ""));
			// 1=登录成功，2=不存在该用户，3=用户名密码错误
			String reply = password == null ? "2" : password.equals(form.get("password")) ? "1" : "3";
			send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/artApp/RegisterServlet", exchange -> {
			Map<String, String> form = readForm(exchange);
			// 1=注册成功，2=用户已存在
			String reply = users.putIfAbsent(form.getOrDefault("username", ""),
					form.getOrDefault("password", "")) == null ? "1" : "2";
			send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/Download/", exchange -> {
			Path file = download.resolve(exchange.getRequestURI().getPath()
					.substring("/Download/".length())).normalize();
			if (file.startsWith(download) && Files.isRegularFile(file)) {
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.start();
		System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
	}

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
