// Stand-in for the gateway server, which is not available here: a small loopback HTTP server for
// POST /api/v1/gateway/detections and /api/v1/gateway/heartbeat. It checks the
// x-beldero-gateway-token header against the token it was given and records what it receives.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayServer implements AutoCloseable {
    public static final String DETECTIONS = "/api/v1/gateway/detections";
    public static final String HEARTBEAT = "/api/v1/gateway/heartbeat";

    private final HttpServer server;
    private final String token;
    private final List<Request> requests = new ArrayList<>();
    private final Set<String> detectionIds = new HashSet<>();
    private volatile boolean unavailable;

    /** Starts on a free loopback port and accepts only this token. */
    public GatewayServer(String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(DETECTIONS, this::handle);
        server.createContext(HEARTBEAT, this::handle);
        server.start();
    }

    /** The detection endpoint to configure in the app. */
    public String detectionEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + DETECTIONS;
    }

    /** While set, every request is answered 503, as during maintenance. */
    public void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** One POST as it arrived, with the status it was answered. */
    public static final class Request {
        public final String path;
        public final String token;
        public final JSONObject body;
        public final int status;

        Request(String path, String token, JSONObject body, int status) {
            this.path = path;
            this.token = token;
            this.body = body;
            this.status = status;
        }
    }

    /** The requests to this path, in arrival order. */
    public synchronized List<Request> requests(String path) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.equals(path)) matching.add(request);
        }
        return matching;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body;
            try (InputStream input = exchange.getRequestBody()) {
                body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            String path = exchange.getRequestURI().getPath();
            String token = exchange.getRequestHeaders().getFirst("x-beldero-gateway-token");
            JSONObject json;
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = null;
            }
            int status;
            synchronized (this) {
                status = answer(exchange.getRequestMethod(), path, token, json);
                requests.add(new Request(path, token, json, status));
            }
            exchange.sendResponseHeaders(status, -1);
        }
    }

    private int answer(String method, String path, String token, JSONObject json) {
        if (!"POST".equals(method)) return 405;
        if (!path.equals(DETECTIONS) && !path.equals(HEARTBEAT)) return 404;
        if (unavailable) return 503;
        if (!this.token.equals(token)) return 401;
        if (json == null) return 400;
        if (path.equals(HEARTBEAT)) {
            return json.has("status") ? 204 : 400;
        }
        String id = json.optString("externalDetectionId", "");
        if (id.isEmpty() || !json.has("amountMinor") || !json.has("currency") || !json.has("provider")) return 400;
        // A detection posted again is accepted without counting as new.
        return detectionIds.add(id) ? 201 : 200;
    }
}
