/*
 * Stands in for the product sync server (www.sync-server.example) that
 * UnifiedProductHttpSyncService and BigBangDesktopActivation talk to.
 *
 *   java -cp <org.json jar> stubs/sync/SyncServerStandIn.java [port] [state.json]
 *
 * Listens on 127.0.0.1 (port 0 picks a free one; the first line printed names it). Point the POS at
 * it with serverHost=http://127.0.0.1:<port>/ in PIMConfig.ini.
 *   HEAD /                               any status: the POS's reachability probe
 *   POST /products/mobileSync/products   keeps the products each account sends, by barcode; an upload
 *        older than the kept version is a conflict (the server copy wins and is sent back); returns
 *        the products changed since the request's syncTime cursor and a new cursor
 *   POST /products/mobileSync/activate   the licence check: ALWAYS refused (HTTP 403)
 * With a state file, the kept products survive a restart.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServerStandIn {
    /** Per account (personId), per barcode: {"data": product, "version": ISO, "changedAt": ISO}. */
    private static JSONObject accounts = new JSONObject();
    private static Path stateFile;
    private static Instant lastChange = Instant.EPOCH;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        if (args.length > 1) {
            stateFile = Paths.get(args[1]);
            if (Files.isRegularFile(stateFile)) accounts = new JSONObject(Files.readString(stateFile));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", SyncServerStandIn::handle);
        server.start();
        System.out.println("SyncServerStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if ("HEAD".equals(method)) {
                ex.sendResponseHeaders(200, -1);
            } else if (!"POST".equals(method)) {
                send(ex, 405, new JSONObject().put("error", "Use POST"));
            } else if (path.equals("/products/mobileSync/activate")) {
                JSONObject request = new JSONObject(body(ex));
                System.out.println("activation refused for licence " + request.optString("licence"));
                send(ex, 403, new JSONObject().put("activationVerified", false).put("error", "Activation is refused by this stand-in"));
            } else if (path.equals("/products/mobileSync/products")) {
                JSONObject response;
                try {
                    response = sync(new JSONObject(body(ex)));
                } catch (RuntimeException bad) {
                    send(ex, 400, new JSONObject().put("ok", false).put("error", String.valueOf(bad.getMessage())));
                    return;
                }
                send(ex, 200, response);
            } else {
                send(ex, 404, new JSONObject().put("error", "Unknown endpoint " + path));
            }
        } catch (Exception failure) {
            failure.printStackTrace();
            send(ex, 500, new JSONObject().put("error", String.valueOf(failure)));
        } finally {
            ex.close();
        }
    }

    private static synchronized JSONObject sync(JSONObject request) throws IOException {
        String person = String.valueOf(request.getInt("personId"));
        String syncTime = request.optString("syncTime", "").trim();
        boolean snapshot = request.optBoolean("activationSnapshot", false);
        Instant since = syncTime.isEmpty() ? Instant.EPOCH : parse(syncTime);
        if (!accounts.has(person)) accounts.put(person, new JSONObject());
        JSONObject kept = accounts.getJSONObject(person);
        JSONArray uploaded = new JSONArray(), failed = new JSONArray(), conflicts = new JSONArray(), products = new JSONArray();
        Set<String> accepted = new HashSet<>(), conflicting = new HashSet<>();
        JSONArray sent = request.optJSONArray("products");
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject row = sent.getJSONObject(i);
            JSONObject data = row.optJSONObject("data");
            String code = data == null ? row.optString("code", "").trim() : data.optString("code", row.optString("code", "")).trim();
            if (data == null || code.isEmpty()) {
                failed.put(new JSONObject().put("code", code).put("error", data == null ? "Product has no data" : "Product has no barcode"));
                continue;
            }
            Instant version;
            try {
                version = data.optString("last_modified", "").trim().isEmpty() ? Instant.EPOCH : parse(data.getString("last_modified"));
            } catch (RuntimeException badTime) {
                failed.put(new JSONObject().put("code", code).put("error", "Invalid last_modified " + data.opt("last_modified")));
                continue;
            }
            JSONObject current = kept.optJSONObject(code);
            if (current != null && parse(current.getString("version")).isAfter(version)) {
                conflicts.put(new JSONObject().put("code", code).put("comparison", "server_newer")
                        .put("client_last_modified", version.toString()).put("server_last_modified", current.getString("version")));
                conflicting.add(code);
                continue;
            }
            JSONObject product = new JSONObject(data.toString()).put("code", code).put("last_modified", version.toString());
            kept.put(code, new JSONObject().put("data", product).put("version", version.toString()).put("changedAt", nextChange().toString()));
            accepted.add(code);
            uploaded.put(new JSONObject().put("local_id", row.opt("local_id")).put("code", code));
        }
        // Changes since the cursor, without the ones this request just sent; the server copy of a conflict always goes back.
        for (String code : new TreeSet<>(kept.keySet())) {
            JSONObject entry = kept.getJSONObject(code);
            boolean changed = parse(entry.getString("changedAt")).isAfter(since) && !accepted.contains(code);
            if (snapshot || changed || conflicting.contains(code)) products.put(entry.getJSONObject("data"));
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        if (now.isAfter(lastChange)) lastChange = now;
        Instant cursor = lastChange;
        if (stateFile != null && !accepted.isEmpty()) Files.writeString(stateFile, accounts.toString());
        System.out.println("sync person=" + person + " since=" + (syncTime.isEmpty() ? "<start>" : syncTime) + " received=" + (sent == null ? 0 : sent.length())
                + " accepted=" + accepted.size() + " conflicts=" + conflicts.length() + " failed=" + failed.length() + " returned=" + products.length() + " nextCursor=" + cursor);
        JSONObject response = new JSONObject().put("ok", true).put("personId", Integer.parseInt(person)).put("uploaded", uploaded)
                .put("failed", failed).put("conflicts", conflicts).put("products", products).put("nextCursor", cursor.toString());
        return snapshot ? response.put("activationSnapshot", true) : response;
    }

    /** A change time later than every earlier change and cursor, so no cursor given out can skip it. */
    private static Instant nextChange() {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastChange = now.isAfter(lastChange) ? now : lastChange.plusMillis(1);
        return lastChange;
    }

    /** An ISO instant, or "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-ddTHH:mm:ss" read as UTC. */
    private static Instant parse(String text) {
        try {
            return Instant.parse(text.trim());
        } catch (RuntimeException notInstant) {
            return LocalDateTime.parse(text.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
