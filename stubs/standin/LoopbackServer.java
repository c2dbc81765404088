// Shared part of the server stand-ins under stubs/standin: an HTTP server on a free loopback port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps every request's path and query in requests, then lets the stand-in answer it. */
public abstract class LoopbackServer {
	private final HttpServer server;
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	protected LoopbackServer() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getRawPath();
				String query = exchange.getRequestURI().getRawQuery();
				requests.add(query == null ? path : path + "?" + query);
				answer(exchange, path);
			}
		});
	}

	/** Answers a request to the (raw) path. */
	protected abstract void answer(HttpExchange exchange, String path) throws IOException;

	protected final void listen() {
		this.server.start();
	}

	/** The base address, with no "/" at its end. */
	protected final String address() {
		return "http://127.0.0.1:" + this.server.getAddress().getPort();
	}

	public final void stop() {
		this.server.stop(0);
	}

	protected static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/** Sends the body, or no body when it is empty. */
	protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
