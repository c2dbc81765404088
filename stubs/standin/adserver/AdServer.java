// Stand-in for the mediation ad server that com.galtalin.base.ads talks to, listening on loopback.
package standin.adserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.LoopbackServer;

/**
 * Answers from a data file (JSON) that lists the known apps by package, the init answer, and the
 * ad units, each with its format, size, networks and tracker paths:
 *   POST /init  the data's "init" object;
 *   POST /ad    the unit of the request's "format": its serverConfig, its trackers (as adConfig,
 *               each path made a full URL on this server) and its networks; 204 with no body when
 *               the app has no unit of that format;
 *   GET /track/...  a tracker hit, answered 200.
 * A request from an app not in "apps", or to any other path, gets 404. Every request's path and
 * query is kept in requests.
 */
public final class AdServer extends LoopbackServer {

    private final File dataFile;

    private AdServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
    }

    /** Starts a server on a free loopback port, answering from dataFile. */
    public static AdServer start(File dataFile) throws IOException {
        AdServer s = new AdServer(dataFile);
        s.listen();
        return s;
    }

    /** The base address, with no "/" at its end. */
    public String url() {
        return address();
    }

    /** The kept requests whose path starts with prefix. */
    public List<String> requestsTo(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.startsWith(prefix)) found.add(r);
            }
        }
        return found;
    }

    @Override
    protected void answer(HttpExchange exchange, String path) throws IOException {
        try {
            answerJson(exchange, path);
        } catch (JSONException e) {
            send(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private void answerJson(HttpExchange exchange, String path) throws IOException, JSONException {
        if (path.startsWith("/track/")) {
            send(exchange, 200, null);
            return;
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), "UTF-8"));
        boolean post = "POST".equals(exchange.getRequestMethod());
        JSONObject request = post ? new JSONObject(read(exchange.getRequestBody())) : null;
        if (request == null || !contains(data.optJSONArray("apps"), request.optString("packageId"))) {
            send(exchange, 404, "{\"error\":\"unknown app or path\"}");
        } else if (path.equals("/init")) {
            send(exchange, 200, data.getJSONObject("init").toString());
        } else if (path.equals("/ad")) {
            JSONObject unit = unitOf(data.optJSONArray("units"), request.optString("format"));
            send(exchange, unit == null ? 204 : 200, unit == null ? null : adAnswer(request, unit).toString());
        } else {
            send(exchange, 404, "{\"error\":\"unknown app or path\"}");
        }
    }

    private JSONObject adAnswer(JSONObject request, JSONObject unit) throws JSONException {
        JSONObject serverConfig = new JSONObject()
                .put("packageId", request.optString("packageId"))
                .put("appContext", request.optString("appContext"))
                .put("adType", unit.getString("format"))
                .put("adSize", unit.optJSONObject("size"));
        JSONObject adConfig = new JSONObject();
        JSONObject trackers = unit.optJSONObject("trackers");
        if (trackers != null) {
            for (java.util.Iterator<String> it = trackers.keys(); it.hasNext(); ) {
                String kind = it.next();
                JSONArray paths = trackers.getJSONArray(kind);
                JSONArray urls = new JSONArray();
                for (int i = 0; i < paths.length(); i++) {
                    urls.put(url() + paths.getString(i));
                }
                adConfig.put(kind, urls);
            }
        }
        return new JSONObject()
                .put("serverConfig", serverConfig)
                .put("adConfig", adConfig)
                .put("networks", unit.optJSONArray("networks"));
    }

    private static JSONObject unitOf(JSONArray units, String format) {
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            if (unit != null && format.equals(unit.optString("format"))) return unit;
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) return true;
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body == null ? new byte[0] : body.getBytes("UTF-8"));
    }
}
