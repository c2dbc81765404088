// Stand-in for the tracking server that com.dralatec.traceback reports to, listening on loopback.
package standin.trackingserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.LoopbackServer;

/**
 * POST /reports: keeps the request body (the SDK's reports as JSON) in {@link #received} and answers 200.
 * GET /NAME: answers the file NAME.json of the data directory (e.g. adactions.json), or 404.
 */
public final class TrackingServer extends LoopbackServer {
	private final File dataDir;
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private TrackingServer(File dataDir) throws IOException {
		this.dataDir = dataDir;
	}

	/** Starts a server on a free loopback port, answering GETs from dataDir. */
	public static TrackingServer start(File dataDir) throws IOException {
		TrackingServer s = new TrackingServer(dataDir);
		s.listen();
		return s;
	}

	/** The base address, ending in "/" (the SDK reads it from the system property traceback.server). */
	public String url() {
		return address() + "/";
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws IOException {
		byte[] body;
		int status = 200;
		if (exchange.getRequestMethod().equals("POST") && path.equals("/reports")) {
			this.received.add(read(exchange.getRequestBody()));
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
		send(exchange, status, "application/json", body);
	}
}
