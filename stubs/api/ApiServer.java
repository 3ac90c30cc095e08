/*
 * Stand-in for the doctor service's API server (api.service.example), which can't be had here:
 * the two calls that the app makes, on 127.0.0.1. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort setting, so requests come with the absolute URL as their target.
 *
 *   java stubs/api/ApiServer.java PORT [SALT]
 *
 * ClientLogin/getToken checks that token is the MD5 of udid + SALT (default: the app's sign-in
 * salt) and issues a new token; v2/Push/bindRegistrationId checks X-Token-Header against the issued
 * tokens and records the binding. Every request, and what was done with it, is printed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

	private static final Set<String> tokens = new HashSet<String>();
	private static final Map<String, Map<String, String>> bindings = new HashMap<String, Map<String, String>>();
	private static String salt = "YOUR_TOKEN_SALT";

	public static void main(String[] args) throws IOException {
		if (args.length > 1) {
			salt = args[1];
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ApiServer::handle);
		server.start();
		System.out.println("API stand-in listening on 127.0.0.1:" + args[0]);
	}

	private static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form);
		if (path.endsWith("/index.php/v2/ClientLogin/getToken")) {
			String udid = form.get("udid");
			if (udid == null || !md5(udid + salt).equals(form.get("token"))) {
				answer(exchange, 200, "{\"status\":401,\"msg\":\"token invalid\"}", "refused sign-in of udid " + udid);
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.add(token);
			answer(exchange, 200, "{\"status\":200,\"token\":\"" + token + "\"}", "issued token " + token + " to udid " + udid);
		} else if (path.endsWith("/index.php/v2/Push/bindRegistrationId")) {
			String token = exchange.getRequestHeaders().getFirst("X-Token-Header");
			if (!tokens.contains(token)) {
				answer(exchange, 200, "{\"status\":401,\"msg\":\"token invalid\"}", "refused binding with token " + token);
				return;
			}
			bindings.put(form.get("user_id"), form);
			answer(exchange, 200, "{\"status\":200}", "bound user " + form.get("user_id") + ": registration_id "
					+ form.get("registration_id") + ", device_token " + form.get("device_token") + ", type " + form.get("type"));
		} else {
			answer(exchange, 404, "{\"status\":404}", "not found");
		}
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(HttpExchange exchange, int code, String json, String what) throws IOException {
		System.out.println("  -> " + what);
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
