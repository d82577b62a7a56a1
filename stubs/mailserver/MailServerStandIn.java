/*
 * Stands in for Microsoft Graph (the mail endpoints under /v1.0/me that the To-do list's
 * OutlookGraphClient calls) and for the Microsoft identity platform sign-in
 * (/{tenant}/oauth2/v2.0/devicecode and /token), which a shop computer reaches on the internet.
 * It holds the mail folders and messages of one mailbox, loaded from a JSON file, in memory.
 * Sign-in is a plain stand-in: any client id gets a device code that is approved at once, and
 * the token endpoint issues tokens for it; Graph calls need one of those tokens.
 *
 * Start (org.json from the build's Maven repository):
 *   java -cp ~/.m2/repository/org/json/json/20250517/json-20250517.jar \
 *        stubs/mailserver/MailServerStandIn.java stubs/mailserver/mailbox.json [port, default 8025]
 * Then point the settings at it: in <pim.dir>/OutlookGraph.properties
 *   loginUrl=http\://127.0.0.1\:8025   graphUrl=http\://127.0.0.1\:8025/v1.0
 *
 * Mailbox file: {"mailbox": "...", "folders": [{"id", "displayName", "parentFolderId"?}],
 * "messages": [{"id", "folder", "subject", "from": {"name", "address"}, "daysAgo" or
 * "receivedDateTime", "isRead", "attachments": [{"name", "text" or "file" (beside the JSON)}]}]}.
 * Every request and every change is logged on standard output.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class MailServerStandIn {
    static String mailbox;
    static final Map<String, JSONObject> folders = new LinkedHashMap<>();
    static final Map<String, JSONObject> messages = new LinkedHashMap<>();
    static final Map<String, List<byte[]>> contents = new HashMap<>();
    static final Set<String> deviceCodes = new HashSet<>(), refreshTokens = new HashSet<>(), accessTokens = new HashSet<>();
    static String base;

    public static void main(String[] args) throws Exception {
        File file = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8025;
        base = "http://127.0.0.1:" + port;
        JSONObject box = new JSONObject(Files.readString(file.toPath()));
        mailbox = box.getString("mailbox");
        for (Object o : box.getJSONArray("folders")) {
            JSONObject f = (JSONObject) o;
            folders.put(f.getString("id"), new JSONObject().put("id", f.getString("id")).put("displayName", f.getString("displayName"))
                    .put("parentFolderId", f.optString("parentFolderId", "root")));
        }
        for (Object o : box.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            String id = m.getString("id");
            String received = m.has("receivedDateTime") ? m.getString("receivedDateTime")
                    : OffsetDateTime.now(ZoneOffset.UTC).minusDays(m.optInt("daysAgo", 0)).withNano(0).toString();
            JSONArray names = new JSONArray();
            List<byte[]> bytes = new ArrayList<>();
            for (Object a : m.optJSONArray("attachments") == null ? new JSONArray() : m.getJSONArray("attachments")) {
                JSONObject at = (JSONObject) a;
                names.put(new JSONObject().put("id", id + "-a" + names.length()).put("name", at.getString("name")));
                bytes.add(at.has("file") ? Files.readAllBytes(new File(file.getParentFile(), at.getString("file")).toPath())
                        : at.optString("text", "").getBytes(StandardCharsets.UTF_8));
            }
            JSONObject from = m.getJSONObject("from");
            messages.put(id, new JSONObject().put("id", id).put("subject", m.getString("subject"))
                    .put("from", new JSONObject().put("emailAddress", new JSONObject().put("name", from.optString("name")).put("address", from.optString("address"))))
                    .put("receivedDateTime", received).put("isRead", m.optBoolean("isRead", false))
                    .put("parentFolderId", m.getString("folder")).put("hasAttachments", names.length() > 0)
                    .put("webLink", base + "/owa/" + id).put("attachments", names));
            contents.put(id, bytes);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MailServerStandIn::handle);
        server.start();
        System.out.println("Mail stand-in for " + mailbox + " on " + base + " (" + folders.size() + " folders, " + messages.size() + " messages)");
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(method + " " + ex.getRequestURI());
            String[] p = path.split("/");
            if (path.endsWith("/oauth2/v2.0/devicecode") && method.equals("POST")) {
                Map<String, String> form = params(body);
                if (form.getOrDefault("client_id", "").isEmpty()) {
                    send(ex, 400, new JSONObject().put("error", "invalid_request").put("error_description", "The request must contain a client_id."));
                    return;
                }
                String code = UUID.randomUUID().toString();
                deviceCodes.add(code);
                String userCode = code.substring(0, 8).toUpperCase();
                send(ex, 200, new JSONObject().put("device_code", code).put("user_code", userCode)
                        .put("verification_uri", base + "/devicelogin").put("expires_in", 900).put("interval", 1)
                        .put("message", "To sign in, open " + base + "/devicelogin and enter the code " + userCode
                                + " (sign-in stand-in: approved at once)."));
            } else if (path.endsWith("/oauth2/v2.0/token") && method.equals("POST")) {
                Map<String, String> form = params(body);
                String grant = form.getOrDefault("grant_type", "");
                // The client_id is not checked here, and a device code is exchanged at once; the
                // Microsoft identity platform checks the client and answers authorization_pending
                // until the user has signed in.
                boolean ok = grant.endsWith("device_code") ? deviceCodes.remove(form.get("device_code"))
                        : grant.equals("refresh_token") && refreshTokens.remove(form.get("refresh_token"));
                if (!ok) {
                    send(ex, 400, new JSONObject().put("error", "invalid_grant").put("error_description", "The code or refresh token is not valid."));
                    return;
                }
                String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
                accessTokens.add(access);
                refreshTokens.add(refresh);
                System.out.println("  issued a token (" + grant + ")");
                send(ex, 200, new JSONObject().put("token_type", "Bearer").put("access_token", access).put("refresh_token", refresh)
                        .put("expires_in", 3600).put("scope", form.getOrDefault("scope", "")));
            } else if (p.length > 2 && p[1].equals("owa") && messages.containsKey(p[2])) {
                JSONObject m = messages.get(p[2]);
                byte[] html = ("<html><body><h3>" + m.getString("subject") + "</h3><p>From " + m.getJSONObject("from").getJSONObject("emailAddress").optString("name")
                        + ", received " + m.getString("receivedDateTime") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, html.length);
                ex.getResponseBody().write(html);
                ex.close();
            } else if (path.startsWith("/v1.0/me")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // An access token stays valid for as long as the process runs, although the token
                // reply gives expires_in 3600; Graph rejects an expired token with 401.
                if (auth == null || !accessTokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                    send(ex, 401, error("InvalidAuthenticationToken", "Access token is empty or invalid."));
                    return;
                }
                graph(ex, method, p, query, body);
            } else {
                send(ex, 404, error("NotFound", "No such endpoint: " + method + " " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, error("InternalServerError", String.valueOf(e)));
        }
    }

    /** The /v1.0/me endpoints; p is the path split at '/', p[3] the first segment after "me". */
    static void graph(HttpExchange ex, String method, String[] p, Map<String, String> query, String body) throws IOException {
        String what = p.length > 3 ? p[3] : "";
        if (what.isEmpty()) {
            send(ex, 200, new JSONObject().put("mail", mailbox).put("userPrincipalName", mailbox).put("displayName", mailbox));
        } else if (what.equals("mailFolders") && p.length == 4) {
            send(ex, 200, page(children("root"), query, null));
        } else if (what.equals("mailFolders")) {
            // Only folder ids from the mailbox file are found here, while Graph also accepts
            // well-known folder names such as inbox.
            JSONObject folder = folders.get(p[4]);
            if (folder == null) { send(ex, 404, error("ErrorItemNotFound", "The specified folder was not found in the store.")); return; }
            String id = folder.getString("id");
            if (p.length == 5) send(ex, 200, folder);
            else if (p[5].equals("childFolders")) send(ex, 200, page(children(id), query, null));
            else if (p[5].equals("messages")) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject m : messages.values()) if (m.getString("parentFolderId").equals(id)) list.add(m);
                // Messages in a folder always come newest first, and $filter, $select and $orderby
                // are ignored; Graph applies all three.
                list.sort((a, b) -> b.getString("receivedDateTime").compareTo(a.getString("receivedDateTime")));
                send(ex, 200, page(list, query, "/v1.0/me/mailFolders/" + id + "/messages"));
            } else send(ex, 404, error("NotFound", "No such endpoint."));
        } else if (what.equals("messages") && p.length > 4 && messages.containsKey(p[4])) {
            JSONObject m = messages.get(p[4]);
            String id = m.getString("id");
            if (p.length == 5 && method.equals("PATCH")) {
                JSONObject change = new JSONObject(body);
                // Only isRead is changed, while a Graph PATCH also updates the message's other
                // writable properties.
                if (change.has("isRead")) m.put("isRead", change.getBoolean("isRead"));
                System.out.println("  " + id + " \"" + m.getString("subject") + "\": isRead=" + m.getBoolean("isRead"));
                send(ex, 200, plain(m));
            } else if (p.length == 5) {
                send(ex, 200, plain(m));
            } else if (p[5].equals("attachments")) {
                JSONArray values = new JSONArray();
                JSONArray names = m.getJSONArray("attachments");
                for (int i = 0; i < names.length(); i++) {
                    byte[] bytes = contents.get(id).get(i);
                    // Each attachment gets id, name, size and contentBytes but no contentType,
                    // which Graph's fileAttachment also returns.
                    values.put(new JSONObject(names.getJSONObject(i).toMap()).put("@odata.type", "#microsoft.graph.fileAttachment")
                            .put("size", bytes.length).put("contentBytes", Base64.getEncoder().encodeToString(bytes)));
                }
                send(ex, 200, new JSONObject().put("value", values));
            } else if (p[5].equals("move") && method.equals("POST")) {
                String to = new JSONObject(body).optString("destinationId");
                if (!folders.containsKey(to)) { send(ex, 400, error("ErrorInvalidIdMalformed", "The destination folder does not exist.")); return; }
                // The message keeps its id after the move, whereas Graph answers a move with the
                // message under a new id.
                m.put("parentFolderId", to);
                System.out.println("  " + id + " \"" + m.getString("subject") + "\": moved to " + folders.get(to).getString("displayName"));
                send(ex, 201, plain(m));
            } else send(ex, 404, error("NotFound", "No such endpoint."));
        } else {
            send(ex, 404, error("ErrorItemNotFound", "The specified object was not found in the store."));
        }
    }

    static List<JSONObject> children(String parent) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : folders.values()) if (f.getString("parentFolderId").equals(parent)) list.add(f);
        return list;
    }

    /** One page ($top, $skip) with a next link; messages list attachment names only with $expand. */
    static JSONObject page(List<JSONObject> items, Map<String, String> query, String path) {
        int top = Integer.parseInt(query.getOrDefault("$top", "10")), skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        JSONArray values = new JSONArray();
        for (int i = skip; i < Math.min(items.size(), skip + top); i++)
            values.put(query.containsKey("$expand") || path == null ? items.get(i) : plain(items.get(i)));
        JSONObject page = new JSONObject().put("value", values);
        // Folder lists, where path is null, never get an @odata.nextLink, so they end after $top
        // entries; Graph pages mailFolders as well.
        if (path != null && skip + top < items.size()) {
            StringBuilder next = new StringBuilder(base + path + "?$skip=" + (skip + top));
            query.forEach((k, v) -> { if (!k.equals("$skip")) next.append('&').append(k).append('=').append(v.replace(" ", "%20")); });
            page.put("@odata.nextLink", next.toString());
        }
        return page;
    }

    static JSONObject plain(JSONObject message) {
        JSONObject copy = new JSONObject(message.toMap());
        copy.remove("attachments");
        return copy;
    }

    static JSONObject error(String code, String message) {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
