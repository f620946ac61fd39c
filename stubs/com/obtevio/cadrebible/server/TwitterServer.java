/*
 * Stand-in for Twitter's server, written for this project (the real service cannot be used). It
 * answers the OAuth 1.0a token exchange in the form twitter4j reads (signatures are not checked),
 * sends the sign-in page straight back to the app's callback with a verifier, and keeps the
 * statuses posted to statuses/update.json.
 */
package com.obtevio.cadrebible.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP server on 127.0.0.1 with twitter4j's paths under one base URL: oauth/request_token,
 * oauth/authenticate (or authorize), oauth/access_token and 1.1/statuses/update.json.
 */
public class TwitterServer implements HttpHandler {

	private final HttpServer server;
	private final List<String> statuses = new CopyOnWriteArrayList<String>();
	private volatile String callback = "oauth://reader.example";

	private TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static TwitterServer start(int port) throws IOException {
		return new TwitterServer(port);
	}

	/** The URL to store in the TwitterServerUrl setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** The statuses posted, oldest first. */
	public List<String> statuses() {
		return statuses;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("/oauth/request_token")) {
			Matcher m = Pattern.compile("oauth_callback=\"([^\"]*)\"").matcher(auth == null ? "" : auth);
			if (m.find()) {
				callback = URLDecoder.decode(m.group(1), "UTF-8");
			}
			send(ex, 200, "text/plain", "oauth_token=request-token&oauth_token_secret=request-secret&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			ex.getResponseHeaders().set("Location", callback + "?oauth_token=request-token&oauth_verifier=stand-in-verifier");
			send(ex, 302, "text/plain", "");
		} else if (path.equals("/oauth/access_token")) {
			send(ex, 200, "text/plain", "oauth_token=1-access-token&oauth_token_secret=access-secret&user_id=1&screen_name=standin");
		} else if (path.equals("/1.1/statuses/update.json")) {
			String status = null;
			for (String pair : body.split("&")) {
				if (pair.startsWith("status=")) {
					status = URLDecoder.decode(pair.substring(7), "UTF-8");
				}
			}
			statuses.add(status);
			String text = status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
			send(ex, 200, "application/json", "{\"created_at\":\"Mon Jan 01 12:00:00 +0000 2024\",\"id\":"
					+ statuses.size() + ",\"id_str\":\"" + statuses.size() + "\",\"text\":\"" + text
					+ "\",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"Stand-in\",\"screen_name\":\"standin\","
					+ "\"created_at\":\"Mon Jan 01 12:00:00 +0000 2024\"}}");
		} else {
			send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist\"}]}");
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
