package com.rendaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the app's server, which can't be had here: it serves /api/categories on
 * localhost and keeps the categories in memory, empty at start.
 */
public class StubServer {

	private final List<JSONObject> categories = new ArrayList<>();
	private int nextId = 1;

	public static HttpServer start(int port) throws IOException {
		final StubServer stub = new StubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/categories", exchange -> {
			try {
				stub.handle(exchange);
			} catch (Exception e) {
				stub.send(exchange, 400, fail(e.getMessage()));
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		start(port);
		System.out.println("Stub server on http://localhost:" + port + "/api/categories");
	}

	private synchronized void handle(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api/categories") && method.equals("GET")) {
			send(exchange, 200, new JSONObject().put("status", true).put("data", new JSONArray(categories)));
		} else if (path.equals("/api/categories") && method.equals("POST")) {
			JSONObject body = new JSONObject(read(exchange.getRequestBody()));
			String name = body.optString("name").trim();
			String type = body.optString("type");
			if (name.isEmpty()) {
				send(exchange, 400, fail("Category name is required"));
			} else if (!type.equals("expense") && !type.equals("income")) {
				send(exchange, 400, fail("Type must be expense or income"));
			} else if (find("name", name) != null) {
				send(exchange, 400, fail("Category already exists"));
			} else {
				JSONObject category = new JSONObject().put("id", nextId++).put("name", name).put("type", type)
					.put("icon", body.optString("icon")).put("color", body.optString("color"));
				categories.add(category);
				send(exchange, 200, new JSONObject().put("status", true).put("message", "Category added").put("data", category));
			}
		} else if (path.startsWith("/api/categories/") && method.equals("DELETE")) {
			JSONObject category = find("id", path.substring("/api/categories/".length()));
			if (category != null) {
				categories.remove(category);
				send(exchange, 200, new JSONObject().put("status", true).put("message", "Category deleted"));
			} else {
				send(exchange, 404, fail("Category not found"));
			}
		} else {
			send(exchange, 404, fail("Not found"));
		}
	}

	/** The category whose field, read as text, is the value; null when there is none. */
	private JSONObject find(String field, String value) {
		for (JSONObject category : categories) {
			if (category.optString(field).equals(value)) {
				return category;
			}
		}
		return null;
	}

	private static JSONObject fail(String message) {
		try {
			return new JSONObject().put("status", false).put("message", message);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private void send(HttpExchange exchange, int code, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
