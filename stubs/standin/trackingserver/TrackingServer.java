// Stand-in for the tracking server that com.dralatec.traceback reports to, listening on loopback.
package standin.trackingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * POST /reports: keeps the request body (the SDK's reports as JSON) in {@link #received} and answers 200.
 * GET /NAME: answers the file NAME.json of the data directory (e.g. adactions.json), or 404.
 */
public final class TrackingServer {
	private final File dataDir;
	private final HttpServer server;
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private TrackingServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
	}

	/** Starts a server on a free loopback port, answering GETs from dataDir. */
	public static TrackingServer start(File dataDir) throws IOException {
		TrackingServer s = new TrackingServer(dataDir);
		s.server.start();
		return s;
	}

	/** The base address, ending in "/" (the SDK reads it from the system property traceback.server). */
	public String url() {
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
	}

	public void stop() {
		this.server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		int status = 200;
		if (exchange.getRequestMethod().equals("POST") && path.equals("/reports")) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0; ) {
				buf.write(chunk, 0, n);
			}
			this.received.add(buf.toString("UTF-8"));
			body = "{}".getBytes("UTF-8");
		} else {
			File file = new File(this.dataDir, path.substring(1) + ".json");
			if (path.contains("..") || !file.isFile()) {
				status = 404;
				body = "{\"error\":\"not found\"}".getBytes("UTF-8");
			} else {
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
