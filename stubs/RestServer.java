/*
 * Stand-in for the caller's REST server, so that JsonAccess and the example have something to talk
 * to on this machine. It keeps JSON objects in memory, per collection named by the first path
 * segment, and answers on 127.0.0.1 only:
 *   GET /{c}, GET /{c}/count, GET /{c}/{id}, POST /{c}, POST /{c}/findBy, POST /{c}/getBy,
 *   PUT /{c}/{id}, DELETE /{c}/{id}.
 * Start: java -cp "target/dependency/*" stubs/RestServer.java [port]
 */
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestServer {

	static final Gson gson = new Gson();
	static final Map<String, List<JsonObject>> collections = new HashMap<>();
	static final Map<String, Long> lastIds = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				synchronized (collections) {
					handle(exchange);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("REST stand-in on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/+");
		String method = exchange.getRequestMethod();
		List<JsonObject> items = collections.computeIfAbsent(parts[0], name -> new ArrayList<>());
		if (parts.length == 1 && method.equals("GET")) {
			send(exchange, 200, gson.toJsonTree(items));
		} else if (parts.length == 1 && method.equals("POST")) {
			JsonObject item = read(exchange);
			long id = lastIds.merge(parts[0], 1L, Long::sum);
			item.addProperty("id", id);
			items.add(item);
			send(exchange, 201, item);
		} else if (parts.length == 2 && method.equals("GET") && parts[1].equals("count")) {
			send(exchange, 200, new JsonPrimitive(items.size()));
		} else if (parts.length == 2 && method.equals("POST") && parts[1].matches("findBy|getBy")) {
			JsonObject query = read(exchange);
			JsonArray found = new JsonArray();
			for (JsonObject item : items) {
				if (query.entrySet().stream().allMatch(field -> field.getValue().equals(item.get(field.getKey())))) {
					found.add(item);
				}
			}
			if (parts[1].equals("findBy")) {
				send(exchange, 200, found);
			} else if (found.size() == 0) {
				send(exchange, 404, null);
			} else {
				send(exchange, 200, found.get(0));
			}
		} else if (parts.length == 2 && parts[1].matches("\\d+")) {
			int index = 0;
			while (index < items.size() && !items.get(index).get("id").getAsString().equals(parts[1])) {
				index++;
			}
			if (index == items.size()) {
				send(exchange, 404, null);
			} else if (method.equals("GET")) {
				send(exchange, 200, items.get(index));
			} else if (method.equals("PUT")) {
				JsonObject replacement = read(exchange);
				replacement.add("id", items.get(index).get("id"));
				items.set(index, replacement);
				send(exchange, 200, replacement);
			} else if (method.equals("DELETE")) {
				items.remove(index);
				send(exchange, 204, null);
			} else {
				send(exchange, 404, null);
			}
		} else {
			send(exchange, 404, null);
		}
	}

	static JsonObject read(HttpExchange exchange) throws IOException {
		JsonObject object = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
		return object == null ? new JsonObject() : object;
	}

	static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
		byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
