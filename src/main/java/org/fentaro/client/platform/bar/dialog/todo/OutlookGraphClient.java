/*
 * Drives mailbox work through the Graph REST API over java.net.http: findMessage scores recent
 * Inbox messages against the words of a task, and process prints the message's printable
 * attachments and then marks it read and moves it to a folder chosen from its sender. Every
 * request goes through send, which fetches a token lazily on first use; the access token is then
 * cached in this object, and any refresh token returned is written back to the settings. Failures
 * reach the caller as IllegalStateException or IOException with messages meant for the user.
 */
package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.standard.JobName;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microsoft Graph mail calls of the e-mail to-do tasks, the same steps as the PowerShell script of
 * OutlookEmailLocator: find the message matching a task, open it, mark it read, or print its
 * attachments and move it to the folder of its sender. Signs in with the device code flow and
 * keeps the refresh token in the settings.
 */
final class OutlookGraphClient {
    /**
     * offline_access is the scope that makes the sign-in service return a refresh token, which
     * token() stores.
     */
    private static final String SCOPE = "offline_access User.Read Mail.ReadWrite";
    /**
     * Task words: at least three characters, starting with a letter or digit, then letters, digits
     * and . _ @ ' ’ -; "ACME-Ltd invoice" gives "ACME-Ltd" and "invoice".
     */
    private static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}._@'’-]{2,}");
    /**
     * Compared with tokens after lowercasing, so entries must be lowercase.
     */
    private static final Set<String> STOP_WORDS = Set.of("email", "attachment", "attached", "confirm", "check",
            "record", "records", "task", "完成", "确认", "附件", "对账", "归档");
    /**
     * Matched against the lowercased text from the last dot on. Word and Excel types count as
     * printable here, but print() refuses them, so such an attachment makes process stop without
     * moving the message.
     */
    private static final List<String> PRINTABLE = List.of(".pdf", ".doc", ".docx", ".xls", ".xlsx", ".txt", ".csv",
            ".jpg", ".jpeg", ".png", ".tif", ".tiff");

    private final OutlookGraphSettings settings;
    /**
     * The 15-second limit covers connecting only; each request also has its own 60-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build();
    /**
     * Set by token() on first use and reused by every later request of this client.
     */
    private String accessToken;

    OutlookGraphClient(OutlookGraphSettings settings) {
        this.settings = settings;
    }

    /**
     * The best-scoring message of the Inbox and its subfolders, newest first, at most 750 per
     * folder and none older than 180 days: per task word 6 in the subject, 4 in the sender, 8 in
     * an attachment name. A tie between two messages is refused.
     */
    JSONObject findMessage(String task) throws Exception {
        // A word repeated in the task is scored once.
        Set<String> tokens = new LinkedHashSet<>();
        // A leading "[EMAIL]" tag, in any case, is dropped before words are taken.
        Matcher m = TOKEN.matcher(task.replaceFirst("(?i)^\\s*\\[EMAIL\\]\\s*", ""));
        while (m.find()) {
            String token = m.group().toLowerCase(Locale.ROOT);
            if (!STOP_WORDS.contains(token)) tokens.add(token);
        }
        String notFound = "No matching email was found in " + settings.mailbox + ". Try searching the mailbox with words from the task.";
        // A task with no usable words fails before any request is sent.
        if (tokens.isEmpty()) throw new IllegalStateException(notFound);
        List<JSONObject> folders = new ArrayList<>();
        // The Inbox itself comes first, then all its subfolders, depth first.
        collectFolders(get("/me/mailFolders/inbox"), folders);
        OffsetDateTime cutoff = OffsetDateTime.now().minusDays(180);
        JSONObject best = null;
        int bestScore = 0;
        boolean tie = false;
        for (JSONObject folder : folders) {
            // Pages of 50, only the fields scored or returned, and attachment names without their
            // content.
            String url = "/me/mailFolders/" + enc(folder.getString("id")) + "/messages?$orderby=receivedDateTime%20desc&$top=50"
                    + "&$select=id,subject,from,receivedDateTime,isRead,webLink&$expand=attachments($select=name)";
            int seen = 0;
            pages:
            while (url != null) {
                JSONObject page = get(url);
                JSONArray items = page.optJSONArray("value");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // The counter is per folder; since messages come newest first, the first one
                    // past 750 or older than the cutoff ends the whole folder, remaining pages
                    // included.
                    if (++seen > 750 || OffsetDateTime.parse(item.getString("receivedDateTime")).isBefore(cutoff)) break pages;
                    String subject = item.optString("subject", "").toLowerCase(Locale.ROOT);
                    JSONObject address = emailAddress(item);
                    String sender = (address.optString("name", "") + " " + address.optString("address", "")).toLowerCase(Locale.ROOT);
                    StringBuilder attachments = new StringBuilder();
                    JSONArray files = item.optJSONArray("attachments");
                    for (int j = 0; files != null && j < files.length(); j++)
                        attachments.append(' ').append(files.getJSONObject(j).optString("name", "").toLowerCase(Locale.ROOT));
                    int score = 0;
                    for (String token : tokens) {
                        if (subject.contains(token)) score += 6;
                        if (sender.contains(token)) score += 4;
                        if (attachments.indexOf(token) >= 0) score += 8;
                    }
                    // A strictly higher score clears any earlier tie; an equal positive score from
                    // a different message sets it, while the same message met again does not.
                    if (score > bestScore) {
                        best = item;
                        bestScore = score;
                        tie = false;
                    } else if (score > 0 && score == bestScore && !item.getString("id").equals(best.getString("id"))) {
                        tie = true;
                    }
                }
                // The next link is a full URL, which send uses as it is; no link ends the folder.
                url = page.optString("@odata.nextLink", null);
            }
        }
        // bestScore starts at 0 and only a higher score is kept, so messages matching no word are
        // never chosen.
        if (best == null) throw new IllegalStateException(notFound);
        if (tie) throw new IllegalStateException("More than one email in " + settings.mailbox
                + " matched this task. Open the mailbox and process it manually to avoid changing the wrong email.");
        return best;
    }

    /** Shows the message in the web browser. */
    void open(JSONObject message) throws Exception {
        // The link is put into the error text so the user can open the message by hand.
        String link = message.optString("webLink", "");
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            throw new IllegalStateException("No web browser is available on this computer to show the matching email: " + link);
        Desktop.getDesktop().browse(new URI(link));
    }

    void markRead(JSONObject message) throws Exception {
        // The PATCH body names only isRead, so no other property of the message changes.
        send("PATCH", "/me/messages/" + enc(message.getString("id")), new JSONObject().put("isRead", true));
    }

    /**
     * Prints the printable attachments on the settings' printer, then marks the message read and
     * moves it to the folder named like its sender or sender domain. Nothing is moved when a print
     * fails or no folder matches.
     */
    String process(JSONObject message) throws Exception {
        String id = message.getString("id");
        int printable = 0;
        int printed = 0;
        // Attachments without a dot in their name are skipped and not counted.
        for (JSONObject attachment : list("/me/messages/" + enc(id) + "/attachments")) {
            String name = attachment.optString("name", "");
            int dot = name.lastIndexOf('.');
            if (dot < 0 || !PRINTABLE.contains(name.substring(dot).toLowerCase(Locale.ROOT))) continue;
            printable++;
            if (print(name, Base64.getDecoder().decode(attachment.optString("contentBytes", "")))) printed++;
        }
        // One failed print stops the whole step: the message is neither marked read nor moved.
        if (printed < printable) throw new IllegalStateException("At least one attachment could not be printed on "
                + settings.printer + ". The email was not moved.");
        // The destination is looked up only after printing, so attachments may already be printed
        // when no folder matches.
        JSONObject destination = findDestination(emailAddress(message));
        if (destination == null) throw new IllegalStateException(
                "The matching email was found, but no mail folder matching its sender or supplier was found.");
        // Marked read before the move; if the move fails, the message stays read in its current
        // folder.
        markRead(message);
        send("POST", "/me/messages/" + enc(id) + "/move", new JSONObject().put("destinationId", destination.getString("id")));
        return "Moved to " + destination.optString("displayName") + "; printed " + printed + " attachment(s) on " + settings.printer;
    }

    /**
     * Sends the bytes to the first print service whose name equals the trimmed printer setting,
     * ignoring case, and lets it detect the format. False when no service has that name or the
     * print job throws.
     */
    private boolean print(String name, byte[] content) {
        // Word and Excel files need their application to render them; raw bytes would print as garbage.
        if (name.toLowerCase(Locale.ROOT).matches(".*\\.(docx?|xlsx?)$")) return false;
        try {
            for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
                if (!service.getName().equalsIgnoreCase(settings.printer.trim())) continue;
                service.createPrintJob().print(new SimpleDoc(content, DocFlavor.BYTE_ARRAY.AUTOSENSE, null),
                        new HashPrintRequestAttributeSet(new JobName(name, null)));
                return true;
            }
        } catch (Exception e) {
            ErrorUtil.write(e);
        }
        return false;
    }

    /** The folder whose name equals (100) or contains or is part of (shorter length) the sender name or domain. */
    private JSONObject findDestination(JSONObject sender) throws Exception {
        Set<String> wanted = new LinkedHashSet<>();
        Matcher domain = Pattern.compile("@([^.]+)").matcher(sender.optString("address", ""));
        for (String value : new String[] { sender.optString("name", ""), domain.find() ? domain.group(1) : "" }) {
            String normalized = normalizeName(value);
            if (normalized.length() >= 3) wanted.add(normalized);
        }
        List<JSONObject> folders = new ArrayList<>();
        // Unlike findMessage, every top-level folder of the mailbox is searched, with all its
        // subfolders.
        for (JSONObject top : list("/me/mailFolders?$top=100")) collectFolders(top, folders);
        JSONObject destination = null;
        int destinationScore = 0;
        for (JSONObject folder : folders) {
            String n = normalizeName(folder.optString("displayName", ""));
            for (String w : wanted) {
                // "Acme Ltd" normalizes to "acmeltd"; against "acme" it scores min(7, 4) = 4,
                // while a folder named "ACME" scores 100. A folder with an empty name scores 0 and
                // is never chosen, and a later folder must score strictly higher to replace the
                // current one.
                int score = n.equals(w) ? 100 : n.contains(w) || w.contains(n) ? Math.min(n.length(), w.length()) : 0;
                if (score > destinationScore) {
                    destination = folder;
                    destinationScore = score;
                }
            }
        }
        return destination;
    }

    private static String normalizeName(String value) {
        // Drops everything but letters and digits, then lowercases: "ACME Ltd." becomes "acmeltd".
        return value.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.ROOT);
    }

    /**
     * Never null: a message without a sender gives an empty object, so callers' optString calls
     * return their defaults.
     */
    private static JSONObject emailAddress(JSONObject message) {
        JSONObject from = message.optJSONObject("from");
        JSONObject address = from == null ? null : from.optJSONObject("emailAddress");
        return address == null ? new JSONObject() : address;
    }

    /** The folder and all folders below it. */
    private void collectFolders(JSONObject folder, List<JSONObject> into) throws Exception {
        // Recursion depth equals the folder nesting depth; one list request is made per folder.
        into.add(folder);
        for (JSONObject child : list("/me/mailFolders/" + enc(folder.getString("id")) + "/childFolders?$top=100"))
            collectFolders(child, into);
    }

    /** Every item of a Graph collection, following its next-page links. */
    private List<JSONObject> list(String url) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        while (url != null) {
            JSONObject page = get(url);
            JSONArray values = page.optJSONArray("value");
            for (int i = 0; values != null && i < values.length(); i++) items.add(values.getJSONObject(i));
            // Stops when a page carries no next link.
            url = page.optString("@odata.nextLink", null);
        }
        return items;
    }

    private JSONObject get(String url) throws Exception {
        return send("GET", url, null);
    }

    private JSONObject send(String method, String path, JSONObject body) throws Exception {
        // Full URLs such as next links are used as given; other paths are appended to the Graph
        // address with trailing slashes removed.
        String url = path.startsWith("http") ? path : settings.graphUrl.replaceAll("/+$", "") + path;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Authorization", "Bearer " + token()).header("Accept", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()));
        // The content type is set only when there is a body to describe.
        if (body != null) request.header("Content-Type", "application/json");
        HttpResponse<String> response = exchange(request.build());
        JSONObject json = parse(response);
        // Any answer outside 2xx fails, with the service's error message, or else its error code,
        // when the body has one.
        if (response.statusCode() / 100 != 2) {
            JSONObject error = json == null ? null : json.optJSONObject("error");
            throw new IllegalStateException("Microsoft Graph refused the request (HTTP " + response.statusCode() + ")"
                    + (error == null ? "." : ": " + error.optString("message", error.optString("code"))));
        }
        // A successful answer without a JSON body becomes an empty object, so callers can still
        // use opt methods.
        return json == null ? new JSONObject() : json;
    }

    /** A valid access token: from the stored refresh token, else by a new device code sign-in. */
    private String token() throws Exception {
        if (accessToken != null) return accessToken;
        JSONObject token = null;
        if (!settings.refreshToken.isEmpty()) {
            // postForm returns error answers as JSON instead of throwing, so a refused refresh is
            // seen through the "error" key.
            token = postForm("/token", "grant_type", "refresh_token", "refresh_token", settings.refreshToken, "scope", SCOPE);
            // An expired or revoked refresh token means signing in again.
            if (token.has("error")) token = null;
        }
        if (token == null) token = signInWithDeviceCode();
        accessToken = token.getString("access_token");
        // The old refresh token is kept when the answer brings no new one; the settings are saved
        // on every new token.
        settings.refreshToken = token.optString("refresh_token", settings.refreshToken);
        settings.save();
        return accessToken;
    }

    /**
     * Shows the code the user enters on the sign-in page, waits until the sign-in is done, and
     * refuses an account other than the settings' mailbox.
     */
    private JSONObject signInWithDeviceCode() throws Exception {
        JSONObject code = postForm("/devicecode", "scope", SCOPE);
        if (code.has("error")) throw new IllegalStateException("Microsoft sign-in failed: " + code.optString("error_description", code.getString("error")));
        String text = code.optString("message", "Open " + code.optString("verification_uri") + " and enter the code " + code.optString("user_code") + ".");
        // The array lets the event thread hand the dialog back. This method must run off the event
        // dispatch thread: there, the queued prompt would only appear after polling had ended.
        final JDialog[] prompt = new JDialog[1];
        SwingUtilities.invokeLater(() -> {
            prompt[0] = new JOptionPane(text, JOptionPane.INFORMATION_MESSAGE).createDialog("Microsoft sign-in for " + settings.mailbox);
            prompt[0].setModal(false);
            prompt[0].setVisible(true);
        });
        try {
            // The code's lifetime in seconds from the service, 900 when not given.
            long deadline = System.currentTimeMillis() + code.optLong("expires_in", 900) * 1000;
            // Wait at least one second between polls.
            long interval = Math.max(1, code.optLong("interval", 5)) * 1000;
            while (System.currentTimeMillis() < deadline) {
                Thread.sleep(interval);
                JSONObject token = postForm("/token", "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                        "device_code", code.getString("device_code"));
                if (!token.has("error")) {
                    // Set for a moment so the /me request below can use it, then cleared so a
                    // rejected account's token is not left cached.
                    accessToken = token.getString("access_token");
                    JSONObject me = get("/me");
                    String account = me.optString("mail", me.optString("userPrincipalName", ""));
                    accessToken = null;
                    if (!account.equalsIgnoreCase(settings.mailbox.trim()))
                        throw new IllegalStateException("Signed in as " + account + ", but Email Settings name the mailbox "
                                + settings.mailbox + ". Sign in with " + settings.mailbox + ".");
                    return token;
                }
                String error = token.getString("error");
                // Each slow_down adds five seconds to the wait; authorization_pending keeps
                // polling; any other error ends the sign-in.
                if ("slow_down".equals(error)) interval += 5000;
                else if (!"authorization_pending".equals(error))
                    throw new IllegalStateException("Microsoft sign-in failed: " + token.optString("error_description", error));
            }
            throw new IllegalStateException("Microsoft sign-in timed out. Try the email action again.");
        } finally {
            // Runs on every outcome, so the prompt also closes on failure or timeout.
            SwingUtilities.invokeLater(() -> {
                if (prompt[0] != null) prompt[0].dispose();
            });
        }
    }

    /** POSTs a form with the client id to the sign-in service; its errors come back as JSON with "error". */
    private JSONObject postForm(String endpoint, String... pairs) throws Exception {
        // Arguments after the endpoint alternate name and value: postForm("/devicecode", "scope",
        // SCOPE) sends client_id=...&scope=offline_access%20User.Read%20Mail.ReadWrite.
        StringBuilder form = new StringBuilder("client_id=").append(enc(settings.clientId.trim()));
        for (int i = 0; i < pairs.length; i += 2) form.append('&').append(pairs[i]).append('=').append(enc(pairs[i + 1]));
        // The endpoint is appended to the tenant's v2.0 path, for example
        // .../{tenant}/oauth2/v2.0/token.
        String url = settings.loginUrl.replaceAll("/+$", "") + "/" + enc(settings.tenant.trim()) + "/oauth2/v2.0" + endpoint;
        HttpResponse<String> response = exchange(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())).build());
        JSONObject json = parse(response);
        // Only answers that are not JSON fail here; JSON error answers go back to the caller.
        if (json == null) throw new IllegalStateException("The Microsoft sign-in service answered HTTP " + response.statusCode() + " at " + url + ".");
        return json;
    }

    private HttpResponse<String> exchange(HttpRequest request) throws IOException, InterruptedException {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            // The message names the host that could not be reached; the original exception is kept
            // as the cause.
            throw new IOException("Cannot reach " + request.uri().getScheme() + "://" + request.uri().getAuthority() + " ("
                    + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ").", e);
        }
    }

    /** The JSON body, or null when there is none or it is not JSON. */
    private static JSONObject parse(HttpResponse<String> response) {
        try {
            // An unreadable body is treated like an empty one.
            return response.body().isBlank() ? null : new JSONObject(response.body());
        } catch (Exception notJson) {
            return null;
        }
    }

    private static String enc(String value) {
        // The form encoder turns spaces into "+", which is replaced so the value also fits in URL
        // paths; a literal "+" is already encoded as %2B and stays unaffected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
