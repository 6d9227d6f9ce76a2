package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Backend replacement (a stand-in for the app's server, which we do not have): a small HTTP server
 * on this machine. It answers POST users/create, users/show, apps/create and apps/destroy with the
 * JSON that the app's Request and Response classes write and read, and keeps the users and their
 * apps in memory. Start it on its own with the port of the app's backend_url setting (8765).
 */
public class Backend implements HttpHandler {
	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, ArrayNode> apps = new HashMap<String, ArrayNode>();
	private final HttpServer server;

	public Backend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
	}

	public void stop() {
		server.stop(0);
	}

	/** The apps stored for an account, or null for an unknown one. */
	public synchronized ArrayNode apps(String email) {
		return apps.get(email);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		JsonNode request = mapper.readTree(exchange.getRequestBody());
		ObjectNode response = mapper.createObjectNode();
		try {
			response.put("status", 0).set("message", answer(exchange.getRequestURI().getPath(), request));
		} catch(IllegalArgumentException e) {
			response.put("status", 1).put("error", e.getMessage());
		}
		byte[] body = mapper.writeValueAsBytes(response);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized ObjectNode answer(String path, JsonNode request) {
		String email = request.path("user").path("email").asText();
		String password = request.path("user").path("password").asText();
		if(path.equals("/users/create")) {
			if(passwords.containsKey(email)) {
				throw new IllegalArgumentException("an account for " + email + " exists");
			}
			passwords.put(email, password);
			apps.put(email, mapper.createArrayNode());
		} else if(!passwords.containsKey(email)) {
			throw new IllegalArgumentException("unknown account " + email);
		} else if(!passwords.get(email).equals(password)) {
			throw new IllegalArgumentException("wrong password");
		}
		ArrayNode stored = apps.get(email);
		// apps/destroy removes the sent apps, apps/create adds them; both match by package name
		for(JsonNode app : request.path("apps")) {
			String packageName = app.path("packageName").asText();
			for(Iterator<JsonNode> it = stored.iterator(); it.hasNext(); ) {
				if(it.next().path("packageName").asText().equals(packageName)) {
					it.remove();
				}
			}
			if(path.equals("/apps/create")) {
				stored.add(app);
			}
		}
		ObjectNode user = mapper.createObjectNode().put("email", email);
		user.set("apps", stored.deepCopy());
		return user;
	}
}
