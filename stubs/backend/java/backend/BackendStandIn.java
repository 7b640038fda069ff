/*
 * Stand-in for the SDK's back end, written for this project. It is not the real service: one
 * small HTTP server on 127.0.0.1 that serves mediation instructions from data files, records the
 * events, reward callbacks and auction requests it is sent, answers auctions with prices from its
 * data, and plays the video ads service with view tokens it makes and checks.
 *
 * Run alone:  java backend.BackendStandIn [port=8089] [dataDir=stubs/backend/data]
 * In a test:  BackendStandIn b = BackendStandIn.start(0, dir); ... b.baseUrl() ... b.stop();
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStandIn {
    private static final Gson GSON = new Gson();
    private static final Pattern INSTRUCTIONS = Pattern.compile("/instructions/([A-Za-z0-9_-]+)");
    private static final Pattern START_VIEW = Pattern.compile("/ivas/public/v1/placements/([^/]+)/view");
    private static final Pattern END_VIEW = Pattern.compile("/ivas/public/v1/views/([^/]+)/(complete|cancel|error)");
    /*
     * VIEWS_ANY_METHOD: the view calls are POSTs without a body; the JDK's HttpURLConnection (the one
     * Robolectric runs) sends those as GET unless a body is written, so the view paths take any method.
     */
    /** Data files that are not instructions, never served under /instructions/. */
    private static final Set<String> NOT_INSTRUCTIONS = Set.of("auction-prices", "ivas");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File dataDir;
    private final Map<String, List<JsonObject>> received = new ConcurrentHashMap<>();
    private final Map<String, String> viewTokens = new ConcurrentHashMap<>(); // view token -> placement id
    private final AtomicInteger bidCounter = new AtomicInteger();

    private BackendStandIn(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static BackendStandIn start(int port, File dataDir) {
        try {
            BackendStandIn b = new BackendStandIn(port, dataDir);
            b.server.start();
            return b;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The request bodies recorded so far under "events", "reward", "auction" or "views". */
    public List<JsonObject> received(String kind) {
        List<JsonObject> list = received.get(kind);
        if (list == null) {
            return new ArrayList<>();
        }
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        BackendStandIn b = start(port, dir);
        System.out.println("Back-end stand-in listening on " + b.baseUrl() + " (data: " + dir.getAbsolutePath() + ")");
    }

    // ---- dispatch

    /** An answer: a status and a JSON body, or no body when body is null (204). */
    private record Reply(int status, String body) {
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder note = new StringBuilder();
        Reply reply;
        try {
            reply = dispatch(method, path, ex.getRequestURI().getRawQuery(), body,
                    ex.getRequestHeaders().getFirst("sessionToken"), note);
        } catch (UncheckedIOException e) { // a data file that cannot be read
            reply = new Reply(500, message(e.getCause().toString()));
        } catch (RuntimeException e) { // bad JSON in a request or a data file
            reply = new Reply(400, message(e.getClass().getSimpleName() + ": " + e.getMessage()));
        }
        // Printed before answering, so the line is out before the caller sees the answer.
        System.out.println("backend: " + method + " " + ex.getRequestURI() + " -> " + reply.status() + note);
        if (reply.body() == null) {
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.status(), bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private Reply dispatch(String method, String path, String query, String body, String sessionToken, StringBuilder note) {
        Matcher m;
        if ((m = INSTRUCTIONS.matcher(path)).matches() && method.equals("GET")) {
            return instructions(m.group(1));
        } else if (path.startsWith("/ivas/")) {
            JsonObject ivas = readJson("ivas.json");
            if (sessionToken == null || !ivas.getAsJsonArray("sessionTokens").contains(GSON.toJsonTree(sessionToken))) {
                return new Reply(401, message("invalid session token"));
            } else if (path.equals("/ivas/public/v1/placements") && method.equals("GET")) {
                return new Reply(200, placements(ivas.getAsJsonObject("placements"), query).toString());
            } else if ((m = START_VIEW.matcher(path)).matches()) { // any method: see VIEWS_ANY_METHOD
                String token = UUID.randomUUID().toString();
                viewTokens.put(token, m.group(1));
                note.append(record("views", view(token, "view", m.group(1))));
                JsonObject answer = new JsonObject();
                answer.addProperty("viewToken", token);
                return new Reply(200, answer.toString());
            } else if ((m = END_VIEW.matcher(path)).matches()) {
                String placementId = viewTokens.remove(m.group(1)); // a view ends once
                if (placementId == null) {
                    return new Reply(404, message("unknown view"));
                }
                note.append(record("views", view(m.group(1), m.group(2), placementId)));
                return new Reply(204, null);
            }
        } else if (method.equals("POST") && (path.equals("/events") || path.equals("/reward"))) {
            JsonElement json = JsonParser.parseString(body);
            // A JSON array is tolerated as a batch, one record per element.
            for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : List.of(json)) {
                note.append(record(path.substring(1), e.getAsJsonObject()));
            }
            return new Reply(200, "{}");
        } else if (method.equals("POST") && path.equals("/auction")) {
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            note.append(record("auction", request));
            return new Reply(200, auction(request).toString());
        }
        return new Reply(404, message("not found"));
    }

    // ---- endpoints

    private Reply instructions(String productId) {
        File file = new File(dataDir, productId + ".json");
        if (NOT_INSTRUCTIONS.contains(productId) || !file.isFile()) {
            return new Reply(404, message("no instructions for " + productId));
        }
        return new Reply(200, readText(file).replace("{base}", baseUrl()));
    }

    /** The placements whose type is one of the query's "types" values; all of them when it has none. */
    private static JsonObject placements(JsonObject all, String query) {
        List<String> types = new ArrayList<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("types=")) {
                types.add(URLDecoder.decode(param.substring("types=".length()), StandardCharsets.UTF_8));
            }
        }
        if (types.isEmpty()) {
            return all;
        }
        JsonArray kept = new JsonArray();
        for (JsonElement placement : all.getAsJsonArray("placements")) {
            if (types.contains(string(placement.getAsJsonObject(), "type"))) {
                kept.add(placement);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("placements", kept);
        return answer;
    }

    /** One bid per bidder with a non-empty token; the price from auction-prices.json. */
    private JsonObject auction(JsonObject request) {
        JsonObject prices = readJson("auction-prices.json");
        JsonArray bids = new JsonArray();
        JsonArray bidders = request.has("bidders") && request.get("bidders").isJsonArray()
                ? request.getAsJsonArray("bidders") : new JsonArray();
        for (JsonElement e : bidders) {
            JsonObject bidder = e.getAsJsonObject();
            String unitId = string(bidder, "unitId");
            String token = string(bidder, "token");
            if (unitId == null || token == null || token.isEmpty()) {
                continue;
            }
            JsonElement price = prices.has(unitId) ? prices.get(unitId) : prices.get("default");
            JsonObject bid = new JsonObject();
            bid.addProperty("unitId", unitId);
            bid.addProperty("price", price == null ? 0.0 : price.getAsDouble());
            bid.addProperty("payload", "bid-" + unitId + "-" + bidCounter.incrementAndGet());
            bids.add(bid);
        }
        JsonObject answer = new JsonObject();
        answer.add("bids", bids);
        return answer;
    }

    // ---- helpers

    private String record(String kind, JsonObject body) {
        List<JsonObject> list = received.computeIfAbsent(kind, k -> Collections.synchronizedList(new ArrayList<>()));
        list.add(body);
        return " " + kind + " " + body;
    }

    private static JsonObject view(String token, String action, String placementId) {
        JsonObject o = new JsonObject();
        o.addProperty("action", action);
        o.addProperty("viewToken", token);
        o.addProperty("placementId", placementId);
        return o;
    }

    private JsonObject readJson(String name) {
        return JsonParser.parseString(readText(new File(dataDir, name))).getAsJsonObject();
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o.toString();
    }
}
