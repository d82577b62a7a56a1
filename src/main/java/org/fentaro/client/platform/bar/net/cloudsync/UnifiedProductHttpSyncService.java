/*
 * Synchronizes the local PRODUCT table with a remote server through one JSON POST per run. sync
 * reads a stored cursor, collects local rows whose content or version differs from their
 * acknowledgment record, posts them, then applies the products the server returns inside one
 * database transaction. It then records acknowledgments so unchanged rows are not resent, stores
 * the server's next cursor, refreshes the menu on the Swing event thread and publishes a status
 * report. A snapshot of the whole table, taken before the upload, lets the apply step spot
 * products edited locally while the request was in flight; those are skipped and stay pending.
 * When an activation is pending, nothing is uploaded, the server must return its full catalog, and
 * the current table is written to a backup file first.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.bar.net.ServerConnectivity;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A final class with a private constructor, so every entry point is a static method and nothing
 * holds per-instance state.
 */
public final class UnifiedProductHttpSyncService {
    /**
     * Prefix of the storage key; the full key appends the license value, so license "42" uses this
     * prefix followed by "42". The same key names both the cursor row and the acknowledgment rows.
     */
    private static final String CURSOR_KEY = "PRODUCT_HTTP_CURSOR_";
    private UnifiedProductHttpSyncService() { }
    /**
     * Public entry point that allows the server up to 120 seconds to answer.
     */
    public static void sync() throws Exception { sync(120_000); }
    /**
     * Static synchronized, so a sync and a refresh started from different threads run one after
     * the other on the class lock. The step order matters: snapshot before upload, apply before
     * acknowledgment, cursor last.
     */
    private static synchronized void sync(int readTimeoutMillis) throws Exception {
        long started = System.nanoTime();
        // Each timing call logs the time since the previous stage and since the start, and returns
        // the new mark that is passed to the next call.
        long stage = timing("BEGIN reachability", started, started);
        // Returns before any database access, so the cursor and local rows stay exactly as they
        // were.
        if (!canReachServer()) {
            BarFrame.setProductSyncStatus("Product sync skipped: website is unreachable; local products retained.");
            return;
        }
        stage = timing("END reachability; BEGIN schema/cursor", stage, started);
        LocalSchemaEnsurer.ensureLocalProductSchema();
        // readCursor also creates the cursor table and the acknowledgment schema when they are
        // missing, and it returns an empty string when no cursor has been stored yet.
        String cursor = readCursor();
        // The license must parse as an integer; if it does not, NumberFormatException ends the run
        // before anything is posted.
        int personId = Integer.parseInt(BarOption.getLicense());
        System.out.println("[ProductSyncDetail] START thread=" + Thread.currentThread().getName()
                + " cursorKey=" + CURSOR_KEY + personId + " cursorBefore=" + cursor);
        stage = timing("END schema/cursor; BEGIN inventory snapshot", stage, started);
        // Whole-table snapshot taken before the upload; absorbReturned compares each product it is
        // about to overwrite with this copy to detect edits made while the request was running.
        JSONArray inventoryBaseline = readInventoryBaseline();
        stage = timing("END inventory snapshot rows=" + inventoryBaseline.length() + "; BEGIN pending rows", stage, started);
        boolean activationSnapshot = BigBangDesktopActivation.pending();
        // An activation run uploads nothing, so the server's full catalog replaces local data
        // without local rows competing with it.
        JSONArray rows = activationSnapshot ? new JSONArray() : readLocalRows(cursor);
        logProductResults("PENDING", rows);
        stage = timing("END pending rows=" + rows.length(), stage, started);
        BarFrame.setProductSyncStatus("HTTP sync POST: sending " + rows.length() + " local records; cursor="
                + displayWithLocalTime(cursor));

        // Request shape: numeric personId, the cursor as syncTime (empty for activation), and the
        // pending product records.
        JSONObject body = new JSONObject()
                .put("personId", personId)
                .put("syncTime", activationSnapshot ? "" : cursor)
                .put("products", rows);
        if (activationSnapshot) body.put("activationSnapshot", true);
        stage = timing("BEGIN HTTP upload/response/JSON timeoutMs=" + readTimeoutMillis, stage, started);
        JSONObject response = post(body, readTimeoutMillis);
        stage = timing("END HTTP upload/response/JSON", stage, started);
        // A missing ok field counts as a rejection, so any response without an explicit true
        // aborts before the database is touched.
        if (!response.optBoolean("ok", false)) {
            throw new IllegalStateException("Server rejected product sync: " + response);
        }

        JSONArray uploaded = response.optJSONArray("uploaded");
        JSONArray failed = response.optJSONArray("failed");
        JSONArray conflicts = response.optJSONArray("conflicts");
        JSONArray returned = response.optJSONArray("products");
        // When the server sends no nextCursor, the current cursor is reused.
        String nextCursor = response.optString("nextCursor", cursor);
        // Parses only to validate; a malformed cursor throws IllegalArgumentException before the
        // backup or the apply step runs.
        if (activationSnapshot && !nextCursor.trim().isEmpty()) parseTimestamp(nextCursor);
        // In activation mode the server must echo the activation flag and the same personId and
        // must include a products array, or the run stops with nothing written locally.
        if (activationSnapshot && (!response.optBoolean("activationSnapshot", false)
                || response.optLong("personId", -1L) != personId || returned == null))
            throw new IllegalStateException("Server did not return the complete activation catalog");
        System.out.println("[ProductSyncDetail] RESPONSE accepted=" + (uploaded == null ? 0 : uploaded.length())
                + " failed=" + (failed == null ? 0 : failed.length())
                + " conflicts=" + (conflicts == null ? 0 : conflicts.length())
                + " returned=" + (returned == null ? 0 : returned.length())
                + " serverNextCursor=" + nextCursor);
        logProductResults("ACCEPTED", uploaded);
        logProductResults("FAILED", failed);
        logProductResults("CONFLICT", conflicts);
        // Returned rows whose code also appears in failed are dropped, so a product whose upload
        // failed keeps its local edit rather than being overwritten; with failed code "A1", a
        // returned "A1" row is removed.
        JSONArray safeReturned = excludeFailedProducts(returned, failed);
        // Filled by absorbReturned with codes it skipped because they changed locally during the
        // sync.
        Set<String> changedDuringSync = new HashSet<>();
        stage = timing("BEGIN database apply rows=" + safeReturned.length(), stage, started);
        // The backup is written before the apply step so the catalog that existed before
        // activation is on disk even if the apply fails.
        if (activationSnapshot) backupActivationCatalog(personId);
        // The whole-table snapshot serves as the comparison baseline, so concurrent-edit detection
        // covers every product, not just the uploaded ones.
        Set<Integer> returnedIds = absorbReturned(safeReturned, inventoryBaseline, changedDuringSync, CURSOR_KEY + personId);
        stage = timing("END database apply ids=" + returnedIds.size() + "; BEGIN acknowledgments/cursor", stage, started);
        // Products changed locally during the sync are left unacknowledged so they are uploaded again.
        JSONArray unacknowledgedChanges = new JSONArray();
        for (String code : changedDuringSync) unacknowledgedChanges.put(new JSONObject().put("code", code));
        // Reuses the code filter from excludeFailedProducts to remove accepted uploads whose codes
        // appear in changedDuringSync before they are acknowledged.
        acknowledgeAcceptedUploads(rows, excludeFailedProducts(uploaded, unacknowledgedChanges));
        boolean hasFailures = failed != null && failed.length() > 0;
        // An empty server cursor keeps the current one.
        boolean retainCursor = nextCursor.trim().isEmpty();
        // The cursor is written only after the apply and the acknowledgments succeed; an exception
        // earlier leaves the old cursor, so the server resends the same changes next time. Upload
        // failures do not hold the cursor back.
        if (!retainCursor && !nextCursor.trim().isEmpty()) writeCursor(nextCursor);
        // Activation is marked complete only after a clean run; with concurrent edits or failures
        // it stays pending and the next sync repeats the full-catalog download.
        if (activationSnapshot && changedDuringSync.isEmpty() && !hasFailures)
            BigBangDesktopActivation.complete();
        System.out.println("[ProductSyncDetail] CURSOR before=" + cursor + " serverNext=" + nextCursor
                + " persistedAfter=" + readCursor() + " retained=" + retainCursor
                + " uploadFailures=" + (failed == null ? 0 : failed.length())
                + " changedDuringSync=" + changedDuringSync
                + " emptyServerCursor=" + nextCursor.trim().isEmpty());
        stage = timing("END acknowledgments/cursor; BEGIN menu refresh", stage, started);

        boolean menuRefreshed = true;
        // Skips the refresh when no menu panel exists or no product row was inserted or updated.
        if (BarFrame.menuPanel != null && !returnedIds.isEmpty()) {
            java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
            java.util.concurrent.atomic.AtomicBoolean result = new java.util.concurrent.atomic.AtomicBoolean();
            // The refresh runs on the event dispatch thread while this thread waits on the latch
            // for its callback.
            SwingUtilities.invokeLater(() -> {
                // The menu panel may have gone away before this runs on the EDT.
                if (BarFrame.menuPanel == null) {
                    result.set(true);
                    loaded.countDown();
                } else BarFrame.menuPanel.refreshDishesFromDatabase(returnedIds, success -> {
                    result.set(success);
                    loaded.countDown();
                });
            });
            // False when the callback does not arrive within 30 seconds or reports failure; the
            // sync result itself is not affected.
            menuRefreshed = loaded.await(30, TimeUnit.SECONDS) && result.get();
        }
        stage = timing("END menu refresh success=" + menuRefreshed + "; BEGIN diagnostics", stage, started);

        // Later sources overwrite earlier ones for the same code, so names from the local rows win
        // over names from the server copies.
        Map<String, String> names = productNames(returned, rows);
        StringBuilder status = new StringBuilder()
                .append("HTTP sync POST completed\n")
                .append("Sync cursor before: ").append(displayWithLocalTime(cursor)).append('\n')
                .append("Local records sent: ").append(rows.length()).append('\n')
                .append("Products sent: ").append(summarizeRows(rows)).append('\n')
                .append("Server accepted: ").append(uploaded == null ? 0 : uploaded.length()).append('\n')
                .append("Server upload failures: ").append(failed == null ? 0 : failed.length()).append('\n')
                .append(failureSummary(failed, names)).append('\n')
                .append("Server conflicts (server won): ").append(conflicts == null ? 0 : conflicts.length()).append('\n')
                .append("Records returned by sync POST: ").append(returned == null ? 0 : returned.length()).append('\n')
                .append(conflictSummary(conflicts, names)).append('\n')
                .append("Records returned after failure filtering: ").append(safeReturned.length()).append('\n')
                .append("Records actually changed: ").append(returnedIds.size()).append('\n')
                .append("Sync cursor after: ").append(displayWithLocalTime(retainCursor ? cursor : nextCursor));
        if (hasFailures)
            status.append("\nFailed uploads remain pending; successful downloads advance independently.");
        if (!changedDuringSync.isEmpty())
            status.append("\nLocal inventory changed during sync: ").append(changedDuringSync.size())
                    .append("; new local changes preserved and remain pending for the next sync.");
        status.append("\nMenu cache refreshed: ").append(menuRefreshed);
        // Only SQLException is turned into a status line; any other exception from the evidence
        // step propagates after the data and cursor are already committed.
        try { status.append(conflictInventoryEvidence(safeReturned, conflicts)); }
        catch (SQLException evidenceError) {
            status.append("\nConflict inventory verification unavailable: ")
                    .append(evidenceError.getMessage());
        }
        BarFrame.setProductSyncStatus(status.toString());
        // The same multi-line report goes to the status display and to the application log.
        L.i("ProductAutoSync", status.toString());
        timing("END diagnostics; COMPLETE", stage, started);
    }

    /**
     * Dumps every PRODUCT column with its database label, plus personId and the current cursor, to
     * a JSON file under backups/activation relative to the working directory.
     */
    private static void backupActivationCatalog(int personId) throws Exception {
        JSONArray products = new JSONArray();
        try (Connection db = openSyncConnection(); Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM PRODUCT ORDER BY ID")) {
            ResultSetMetaData columns = rs.getMetaData();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int c = 1; c <= columns.getColumnCount(); c++) {
                    Object value = rs.getObject(c);
                    // Null columns are stored as JSON null so each backed-up row keeps every
                    // column key.
                    row.put(columns.getColumnLabel(c), value == null ? JSONObject.NULL : value);
                }
                products.put(row);
            }
        }
        Path dir = Paths.get("backups", "activation");
        Files.createDirectories(dir);
        // createTempFile adds a unique part to the name, so repeated activations for the same
        // personId do not overwrite earlier backups.
        Path file = Files.createTempFile(dir, "catalog-" + personId + '-', ".json");
        byte[] bytes = new JSONObject().put("personId", personId).put("cursor", readCursor())
                .put("products", products).toString().getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(bytes);
            // Forces the bytes to the storage device before returning, so the backup is durable
            // before the apply step starts changing rows.
            out.getFD().sync();
        }
    }

    /**
     * Accepts both wrapped records with a data object and flat records; a null array or non-object
     * entries are skipped rather than failing the run.
     */
    private static void logProductResults(String label, JSONArray records) {
        if (records == null) return;
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.optJSONObject(i);
            if (row == null) continue;
            JSONObject data = row.optJSONObject("data");
            if (data == null) data = row;
            System.out.println("[ProductSyncDetail] " + label
                    + " id=" + row.opt("local_id")
                    + " code=" + data.optString("code", row.optString("code", ""))
                    + " name=" + productName(data)
                    + " modified=" + data.opt("last_modified")
                    + " serverModified=" + row.opt("server_last_modified")
                    + " clientModified=" + row.opt("client_last_modified")
                    + " comparison=" + row.opt("comparison")
                    + " error=" + row.opt("error"));
        }
    }

    /**
     * Example: previous at 1,000,000,000 ns and now at 1,250,000,000 ns logs stageMs=250; totalMs
     * uses the run's start the same way.
     */
    private static long timing(String phase, long previous, long started) {
        long now = System.nanoTime();
        System.out.println("[ProductSyncTiming] " + phase
                + " stageMs=" + TimeUnit.NANOSECONDS.toMillis(now - previous)
                + " totalMs=" + TimeUnit.NANOSECONDS.toMillis(now - started));
        return now;
    }

    /**
     * Reports, for conflicted products, the stock values the server sent next to the stock values
     * now stored locally, after the apply step has committed.
     */
    private static String conflictInventoryEvidence(JSONArray returned, JSONArray conflicts)
            throws Exception {
        if (conflicts == null || conflicts.length() == 0) return "";
        Set<String> codes = new HashSet<>();
        // Only the first 10 conflicts are examined, taking barcode first and falling back to code.
        for (int i = 0; i < Math.min(10, conflicts.length()); i++) {
            JSONObject row = conflicts.getJSONObject(i);
            codes.add(row.optString("barcode", row.optString("code", "")));
        }
        StringBuilder result = new StringBuilder("\nConflict inventory (shortage/stock1/stock2/stock3):");
        try (Connection db = openSyncConnection();
             PreparedStatement find = db.prepareStatement("SELECT STOCK1_SHORTAGE,STOCK1,STOCK2,STOCK3 FROM PRODUCT WHERE CODE=?")) {
            // Walks the filtered returned rows rather than the conflicts, so a conflicted product
            // that was filtered out because its upload failed is not listed.
            for (int i = 0; i < returned.length(); i++) {
                JSONObject row = returned.getJSONObject(i);
                JSONObject data = row.optJSONObject("data");
                if (data == null) data = row;
                String code = data.optString("code", row.optString("code", ""));
                if (!codes.contains(code)) continue;
                result.append("\n- product=").append(productName(data))
                        .append("; received=").append(data.opt("stock1_shortage"))
                        .append('/').append(data.opt("stock1")).append('/').append(data.opt("stock2"))
                        .append('/').append(data.opt("stock3"));
                find.setString(1, code);
                try (ResultSet rs = find.executeQuery()) {
                    // getInt reads SQL NULL as 0, so a missing stock value prints as 0.
                    if (rs.next()) result.append("; local=").append(rs.getInt(1)).append('/')
                            .append(rs.getInt(2)).append('/').append(rs.getInt(3)).append('/')
                            .append(rs.getInt(4));
                    else result.append("; local=missing");
                }
            }
        }
        return result.toString();
    }

    public static void refresh() throws Exception {
        // Same sync with a shorter read timeout.
        sync(15_000);
    }

    /**
     * Codes are compared after trimming. A null returned array yields an empty array, and each
     * returned entry must be a JSON object or getJSONObject throws.
     */
    static JSONArray excludeFailedProducts(JSONArray returned, JSONArray failed) {
        Set<String> codes = new HashSet<>();
        if (failed != null) for (int i = 0; i < failed.length(); i++) {
            JSONObject failure = failed.optJSONObject(i);
            // A failure entry without a code adds an empty string, which also excludes returned
            // rows whose code is blank.
            if (failure != null) codes.add(failure.optString("code", "").trim());
        }
        JSONArray safe = new JSONArray();
        if (returned != null) for (int i = 0; i < returned.length(); i++) {
            JSONObject row = returned.getJSONObject(i);
            JSONObject data = row.optJSONObject("data");
            if (data == null) data = row;
            if (!codes.contains(data.optString("code", row.optString("code", "")).trim())) safe.put(row);
        }
        return safe;
    }

    /**
     * With no name map, every failed product is shown as "Unnamed product".
     */
    static String failureSummary(JSONArray failed) {
        return failureSummary(failed, Collections.emptyMap());
    }

    /**
     * Names are looked up by the failure's code exactly as sent, without trimming.
     */
    static String failureSummary(JSONArray failed, Map<String, String> names) {
        StringBuilder text = new StringBuilder("Upload failure details:");
        // Empty or missing failures yield the single line "Upload failure details: none".
        if (failed == null || failed.length() == 0) return text.append(" none").toString();
        for (int i = 0; i < failed.length(); i++) {
            JSONObject row = failed.optJSONObject(i);
            if (row == null) continue;
            text.append("\n- product=").append(names.getOrDefault(row.optString("code", ""), "Unnamed product"))
                    .append(", error=").append(row.optString("error", "unknown"));
        }
        return text.toString();
    }

    /**
     * Reads through the shared read-only statement, before the upload, so later comparisons see
     * the table as it was when rows were chosen for sending.
     */
    private static JSONArray readInventoryBaseline() throws Exception {
        JSONArray rows = new JSONArray();
        try (Statement st = PIMDBModel.getReadOnlyStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM PRODUCT")) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                JSONObject data = new JSONObject();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    // Keys are lower-cased and timestamps become UTC strings with second
                    // precision, matching the format parseTimestamp reads back in
                    // changedSinceSnapshot.
                    data.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT),
                            value instanceof Timestamp ? formatTimestamp((Timestamp) value)
                                    : (value == null ? JSONObject.NULL : value));
                }
                // Uses the same local_id/data wrapper as the upload rows, so absorbReturned can
                // read both shapes the same way.
                rows.put(new JSONObject().put("local_id", rs.getInt("ID")).put("data", data));
            }
        }
        return rows;
    }

    private static JSONArray readLocalRows(String cursor) throws Exception {
        try (Statement st = PIMDBModel.getReadOnlyStatement()) {
            // Borrows the connection behind the shared statement; only the statement is closed by
            // the try block.
            Connection db = st.getConnection();
            return readLocalRows(db, cursor, CURSOR_KEY + BarOption.getLicense());
        }
    }

    /**
     * Selects every product joined to its acknowledgment row for this key, oldest LAST_MODIFIED
     * first and then by ID, and keeps only rows that need uploading.
     */
    static JSONArray readLocalRows(Connection db, String cursor, String key)
            throws Exception {
        JSONArray result = new JSONArray();
        String sql = "SELECT P.*, A.LAST_MODIFIED AS SYNC_ACK_VERSION, A.CONTENT_HASH AS SYNC_ACK_HASH FROM PRODUCT P LEFT JOIN PRODUCT_HTTP_ACK A ON A.MKEY=? AND A.PRODUCT_ID=P.ID ORDER BY P.LAST_MODIFIED ASC, P.ID ASC";
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    String fingerprint = productFingerprint(rs);
                    // A row is skipped only when both the acknowledged version and the content
                    // hash match, so either a timestamp change or an edit that left the timestamp
                    // untouched makes it pending again. With no acknowledgment row, the null hash
                    // never matches.
                    if (Objects.equals(rs.getTimestamp("SYNC_ACK_VERSION"),
                            rs.getTimestamp("LAST_MODIFIED"))
                            && fingerprint.equals(rs.getString("SYNC_ACK_HASH"))) continue;
                    JSONObject data = new JSONObject();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        String name = md.getColumnLabel(i).toLowerCase(Locale.ROOT);
                        // The joined acknowledgment columns are internal and are kept out of the
                        // payload.
                        if (name.startsWith("sync_ack_")) continue;
                        Object value = rs.getObject(i);
                        if (value instanceof Timestamp) value = formatTimestamp((Timestamp) value);
                        // Null columns are left out of the upload data, unlike in the baseline
                        // snapshot.
                        if (value != null) data.put(name, value);
                    }
                    // STOCK1_SHORTAGE is sent unchanged as monque, labelled with the format marker
                    // "signed".
                    data.put("monque", rs.getInt("STOCK1_SHORTAGE"));
                    data.put("monque_format", "signed");
                    // getInt reads NULL as 0, so stocks of 2, NULL and 5 send a total of 7.
                    data.put("stock", rs.getInt("STOCK1") + rs.getInt("STOCK2") + rs.getInt("STOCK3"));
                    // fingerprint and expected_last_modified travel with each row so
                    // acknowledgeAcceptedUploads can later tell whether the row changed after it
                    // was sent.
                    result.put(new JSONObject()
                            .put("local_id", rs.getInt("ID"))
                            .put("fingerprint", fingerprint)
                            .put("code", rs.getString("CODE"))
                            .put("expected_last_modified", data.optString("last_modified", ""))
                            .put("data", data));
                }
            }
        }
        return result;
    }

    /**
     * A blank host or the literal text "null" falls back to the built-in default before
     * validation.
     */
    private static String serverBase() {
        String host = BarOption.getServerHost();
        if (host == null || host.trim().isEmpty() || "null".equalsIgnoreCase(host.trim())) {
            host = "https://www.sync-server.example/";
        }
        return NetUtil.validateURL(host);
    }

    private static boolean canReachServer() {
        // Probes again a server that was unreachable (at most every 30 s), so Sync can retry.
        ServerConnectivity.checkIfDue(serverBase());
        return ServerConnectivity.canSync(serverBase());
    }

    private static JSONObject post(JSONObject body) throws Exception {
        return post(body, 120_000);
    }

    /**
     * Applies the same host defaulting as serverBase, but also logs when the default is used and
     * rejects an empty result.
     */
    private static JSONObject post(JSONObject body, int readTimeoutMillis) throws Exception {
        String configuredHost = BarOption.getServerHost();
        if (configuredHost == null || configuredHost.trim().isEmpty()
                || "null".equalsIgnoreCase(configuredHost.trim())) {
            configuredHost = "https://www.sync-server.example/";
            L.i("ProductAutoSync", "serverHost is empty; using default https://www.sync-server.example/");
        }
        String base = NetUtil.validateURL(configuredHost);
        if (base == null || base.trim().isEmpty())
            throw new IllegalStateException("Server host is empty after defaulting");

        String endpoint = base + "products/mobileSync/products";

        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        // Five seconds to connect; the read limit comes from the caller, 120 s for sync and 15 s
        // for refresh.
        c.setConnectTimeout(5_000);
        c.setReadTimeout(readTimeoutMillis);
        // Redirects are not followed, so a 3xx status falls into the non-2xx branch below and
        // raises an error.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 13; JustPrint/1.0)");

        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // A write failure is reported to ServerConnectivity and rethrown after the connection is
        // dropped.
        try (OutputStream out = c.getOutputStream()) {
            out.write(bytes);
        } catch (IOException error) {
            ServerConnectivity.failed(endpoint, error);
            c.disconnect();
            throw error;
        }

        int code;
        try {
            // Any status code, including errors, counts as a response for connectivity tracking;
            // only an IOException marks the endpoint as failed.
            code = c.getResponseCode();
            ServerConnectivity.responded(endpoint);
        } catch (IOException error) {
            ServerConnectivity.failed(endpoint, error);
            c.disconnect();
            throw error;
        }

        String text;
        // Non-2xx bodies come from the error stream, which may be null; read then returns an empty
        // string.
        try (InputStream input = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream()) {
            text = read(input);
        } finally {
            c.disconnect();
        }

        if (code < 200 || code >= 300) {
            // The error message carries at most 300 characters of the body, with whitespace
            // collapsed.
            throw new IllegalStateException("HTTP " + code + " from " + endpoint + ": " + shorten(text));
        }

        try {
            // A 2xx body that is not a JSON object is reported with the status and a shortened
            // body, keeping the parse error as the cause.
            return new JSONObject(text);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "HTTP " + code + " from " + endpoint + " returned non-JSON: " + shorten(text),
                    e
            );
        }
    }

    /**
     * An empty list returns at once without opening a connection. The logged URL is cut at the
     * first "?" or ";" so connection parameters are not printed.
     */
    private static Set<Integer> absorbReturned(JSONArray rows, JSONArray sent,
            Set<String> changedDuringSync, String ackKey) throws Exception {
        if (rows.length() == 0) return Collections.emptySet();
        try (Connection db = openSyncConnection()) {
            String url = db.getMetaData().getURL();
            System.out.println("[ProductSyncDetail] APPLY database=" + url.split("[?;]", 2)[0]);
            return absorbReturned(db, rows, sent, changedDuringSync, ackKey);
        }
    }

    /**
     * Without a baseline, concurrent-edit detection is off and every returned product is applied.
     */
    static Set<Integer> absorbReturned(Connection db, JSONArray rows) throws Exception {
        return absorbReturned(db, rows, null, new HashSet<>());
    }

    /**
     * A null acknowledgment key means applied rows get no acknowledgment records.
     */
    static Set<Integer> absorbReturned(Connection db, JSONArray rows, JSONArray sent,
            Set<String> changedDuringSync) throws Exception {
        return absorbReturned(db, rows, sent, changedDuringSync, null);
    }

    /**
     * Applies returned products in one transaction with auto-commit off; the caller's auto-commit
     * setting is restored in the finally block. Returns the IDs actually inserted or updated.
     */
    static Set<Integer> absorbReturned(Connection db, JSONArray rows, JSONArray sent,
            Set<String> changedDuringSync, String ackKey) throws Exception {
        // Baseline entries are keyed by the code exactly as it was stored, surrounding whitespace
        // included.
        Map<String, JSONObject> baseline = new HashMap<>();
        if (sent != null) for (int i = 0; i < sent.length(); i++) {
            JSONObject data = sent.getJSONObject(i).optJSONObject("data");
            if (data != null) baseline.put(data.optString("code", ""), data);
        }
        Set<Integer> changedIds = new HashSet<>();
        Map<String,PreparedStatement> batches=new LinkedHashMap<>();
        Map<String,List<Integer>> batchIds=new LinkedHashMap<>();
        Map<Integer,String> codes=new HashMap<>();
        Map<Integer,Timestamp> acknowledged=new HashMap<>();
        boolean autoCommit=db.getAutoCommit();db.setAutoCommit(false);
        try (PreparedStatement nativeLookup=db.prepareStatement("SELECT * FROM PRODUCT WHERE CODE=?")) {
            Map<String,Map<String,Object>> existing=new HashMap<>();
            Map<String,Map<String,Object>> trimmedExisting=new HashMap<>();
            Set<String> ambiguousTrimmedCodes=new HashSet<>();
            try(Statement st=db.createStatement();
                ResultSet rs=st.executeQuery("SELECT * FROM PRODUCT FOR UPDATE")) {
                ResultSetMetaData md=rs.getMetaData();
                while(rs.next()){
                    Map<String,Object> record=new HashMap<>();
                    for(int i=1;i<=md.getColumnCount();i++)
                        record.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT),rs.getObject(i));
                    String storedCode=rs.getString("CODE");
                    existing.put(storedCode,record);
                    // Stored codes may carry surrounding whitespace; also index them by trimmed code
                    // without rewriting the stored value.
                    if(storedCode!=null){
                        String trimmedCode=storedCode.trim();
                        // Two stored codes that trim to the same text, such as "A1" and "A1 ",
                        // make that trimmed code ambiguous, and it is then never matched through
                        // the trimmed index.
                        if(trimmedExisting.put(trimmedCode,record)!=null)
                            ambiguousTrimmedCodes.add(trimmedCode);
                    }
                }
            }
            Set<String> seen=new HashSet<>();
            Set<Integer> resolvedIds=new HashSet<>();
            int unchanged=0;
            List<JSONObject> ordered=new ArrayList<>();
            for(int i=0;i<rows.length();i++) ordered.add(rows.getJSONObject(i));
            // Apply the newest server version of each barcode first; older duplicates are skipped.
            ordered.sort((left,right)->serverProductVersion(right).compareTo(serverProductVersion(left)));
            for(JSONObject row:ordered){
                JSONObject data=row.optJSONObject("data");if(data==null)data=row;
                String code=data.optString("code",row.optString("code","")).trim();
                // A blank code aborts the whole transaction, so no returned product is applied.
                if(code.isEmpty())throw new IllegalArgumentException("Returned product has no barcode");
                if(!seen.add(code))continue;
                // The trimmed code is written back into the data, so inserted and updated rows
                // store the code without surrounding whitespace.
                data.put("code",code);
                Map<String,Object> current=existing.get(code);
                // Exact stored code first, then the trimmed index unless that code is ambiguous.
                if(current==null&&!ambiguousTrimmedCodes.contains(code)) current=trimmedExisting.get(code);
                // Fall back to a direct lookup by code when the snapshot has no match.
                if(current==null){
                    current=findProductByCode(nativeLookup,code);
                    if(current!=null){
                        existing.put(code,current);
                        System.out.println("[ProductSyncDetail] BARCODE database match incoming=["
                                +code+"] stored=["+current.get("CODE")+"] id="+current.get("ID"));
                    }
                }
                // When two different incoming codes resolve to the same stored row, only the first
                // one applied in version order changes it.
                if(current!=null&&!resolvedIds.add(((Number)current.get("ID")).intValue()))continue;
                // Existing products are matched to the baseline by their stored code, because the
                // baseline is keyed that way; new products use the incoming code.
                JSONObject original=baseline.get(current==null?code:String.valueOf(current.get("CODE")));
                // Compare against this product's own snapshot taken before the upload.
                if(current!=null&&original!=null&&changedSinceSnapshot(current,original)){
                    changedDuringSync.add(code);
                    continue;
                }
                LinkedHashMap<String,Object> values=productValues(data);
                // The server's version becomes LAST_MODIFIED; a missing value stores 1900-01-01.
                Timestamp version=parseTimestamp(data.optString("last_modified",""));
                values.put("LAST_MODIFIED",version);
                if(current==null){
                    int id;
                    try{
                        id=insertProduct(db,values);
                    }catch(SQLException failure){
                        // Rethrown with the code and product name while keeping the original
                        // SQLState, vendor code and cause.
                        throw new SQLException("Cannot insert downloaded product code=["+code
                                +"] name="+productName(data)+": "+failure.getMessage(),
                                failure.getSQLState(),failure.getErrorCode(),failure);
                    }
                    // Re-reads the inserted row so the code map reflects the stored record,
                    // defaults included.
                    existing.put(code,findProductByCode(nativeLookup,code));
                    resolvedIds.add(id);changedIds.add(id);codes.put(id,code);
                    // New rows are acknowledged at the server version they were inserted with.
                    acknowledged.put(id,version);
                }
                else{int id=((Number)current.get("ID")).intValue();codes.put(id,code);boolean same=true;
                    // Only columns present in the incoming data are compared; numbers are compared
                    // by value, so 2.50 equals 2.5.
                    for(Map.Entry<String,Object> value:values.entrySet()) if(!sameValue(current.get(value.getKey()),value.getValue())){same=false;break;}
                    // No write is needed; the row is acknowledged at its stored version so it is
                    // not uploaded again.
                    if(same){unchanged++;acknowledged.put(id,(Timestamp)current.get("LAST_MODIFIED"));}
                    else{StringBuilder sql=new StringBuilder("UPDATE PRODUCT SET ");
                        for(String column:values.keySet()) {
                            if (sql.length()>"UPDATE PRODUCT SET ".length()) sql.append(',');
                            sql.append(column).append("=?");
                        }
                        // Optimistic guard: the update matches only if LAST_MODIFIED and the four
                        // stock values still equal the locked snapshot, with NULL compared as 0.
                        // Otherwise the update touches 0 rows.
                        sql.append(" WHERE ID=? AND LAST_MODIFIED=? AND COALESCE(STOCK1,0)=? AND COALESCE(STOCK2,0)=? AND COALESCE(STOCK3,0)=? AND COALESCE(STOCK1_SHORTAGE,0)=?");
                        String key=sql.toString();
                        PreparedStatement ps=batches.get(key);
                        // Statements are grouped by SQL text, so rows updating the same column set
                        // share one prepared batch.
                        if(ps==null){ps=db.prepareStatement(key);batches.put(key,ps);batchIds.put(key,new ArrayList<>());}
                        int parameter=1;
                        // Parameters follow the LinkedHashMap order, which is the same order used
                        // to build the SET clause.
                        for(Object value:values.values()) ps.setObject(parameter++,value);
                        ps.setInt(parameter++,id);
                        ps.setObject(parameter++,current.get("LAST_MODIFIED"));
                        for(String stock:new String[]{"STOCK1","STOCK2","STOCK3","STOCK1_SHORTAGE"})
                            ps.setInt(parameter++,current.get(stock)==null?0:((Number)current.get(stock)).intValue());
                        // The acknowledgment is recorded before execution and withdrawn below if
                        // the guarded update matches nothing.
                        ps.addBatch();batchIds.get(key).add(Integer.valueOf(id));acknowledged.put(id,version);}}
            }
            for(Map.Entry<String,PreparedStatement> batch:batches.entrySet()){
                // Update counts line up with the IDs in batchIds, both in addBatch order.
                int[] counts=batch.getValue().executeBatch();List<Integer> ids=batchIds.get(batch.getKey());
                for(int i=0;i<counts.length;i++){int id=ids.get(i).intValue();
                    // No row matched, so the row changed between the snapshot and the update; its
                    // code is marked as a concurrent change and its acknowledgment dropped.
                    if(counts[i]==0){changedDuringSync.add(codes.get(id));acknowledged.remove(Integer.valueOf(id));}
                    else if(counts[i]==Statement.EXECUTE_FAILED) throw new SQLException("Product update batch failed: "+id);
                    // Any other count, including SUCCESS_NO_INFO, is treated as an applied update.
                    else changedIds.add(id);}
            }
            // Record the versions of applied and unchanged rows so they are not uploaded again.
            if(ackKey!=null) saveAcknowledgedVersions(db,ackKey,acknowledged);
            // Products and acknowledgments commit together, so a failure leaves neither.
            db.commit();
            System.out.println("[ProductSyncDetail] APPLY changed="+changedIds.size()+" unchanged="+unchanged
                    +" concurrentChanges="+changedDuringSync.size()+" acknowledged="+acknowledged.size());
        }catch(Exception e){
            // A rollback failure is attached as a suppressed exception rather than hiding the
            // original one.
            try{db.rollback();}catch(SQLException rollback){e.addSuppressed(rollback);}
            throw e;
        }finally{
            for(PreparedStatement ps:batches.values())try{ps.close();}catch(SQLException ignored){}
            // Auto-commit is restored only on a connection that is still open.
            if(!db.isClosed())db.setAutoCommit(autoCommit);
        }
        return changedIds;
    }

    /**
     * Reads last_modified from the nested data object or from the row itself; blank values give
     * the 1900-01-01 fallback.
     */
    private static Timestamp serverProductVersion(JSONObject row) {
        JSONObject data = row.optJSONObject("data");
        if (data == null) data = row;
        return parseTimestamp(data.optString("last_modified", ""));
    }

    /**
     * Reuses the caller's prepared statement and maps only the first matching row, with
     * upper-cased keys like the snapshot map.
     */
    private static Map<String,Object> findProductByCode(PreparedStatement lookup,String code)
            throws SQLException {
        lookup.setString(1,code);
        try(ResultSet rs=lookup.executeQuery()){
            if(!rs.next()) return null;
            Map<String,Object> record=new HashMap<>();
            ResultSetMetaData md=rs.getMetaData();
            for(int i=1;i<=md.getColumnCount();i++)
                record.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT),rs.getObject(i));
            return record;
        }
    }

    /**
     * Detects a local edit by comparing current column values with the pre-upload snapshot, then
     * by comparing versions.
     */
    private static boolean changedSinceSnapshot(Map<String,Object> current, JSONObject original){
        // Any synchronized column that differs from the snapshot counts as a local change.
        for(String field:original.keySet()){
            String column=field.toUpperCase(Locale.ROOT);
            // Only synchronized columns present in both records are compared; a JSON null in the
            // snapshot is compared as null.
            if(synchronizedColumn(column)&&current.containsKey(column)
                    &&!sameValue(current.get(column),original.isNull(field)?null:original.opt(field)))return true;
        }
        // Otherwise a LAST_MODIFIED newer than the snapshot counts as a local change.
        Timestamp version=(Timestamp)current.get("LAST_MODIFIED");
        // The current version is truncated to seconds because the snapshot was formatted without
        // milliseconds. Current 10:00:05.700 against a snapshot of 10:00:05 is not newer; a NULL
        // current version never counts as newer.
        return version!=null&&version.toInstant().truncatedTo(ChronoUnit.SECONDS)
                .isAfter(parseTimestamp(original.optString("last_modified","")).toInstant());
    }

    /**
     * Synchronized columns are those listed in SYNC_FIELDS plus STOCK1_SHORTAGE; LAST_MODIFIED is
     * not one of them.
     */
    private static boolean synchronizedColumn(String column){
        if("STOCK1_SHORTAGE".equals(column))return true;
        for(String[] field:SYNC_FIELDS) if(field[1].equals(column))return true;
        return false;
    }

    private static boolean sameValue(Object left,Object right){
        // Compares through BigDecimal of the text form, so Integer 5, Long 5 and 5.0 are all
        // equal. Other types fall back to equals, so a Timestamp never equals a string.
        if(left instanceof Number&&right instanceof Number)
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()))==0;
        return Objects.equals(left,right);
    }
    /**
     * An empty map writes nothing. Fingerprints are read on the same connection inside the open
     * transaction, so they reflect values just written.
     */
    private static void saveAcknowledgedVersions(Connection db,String key,Map<Integer,Timestamp> versions)throws SQLException{
        if(versions.isEmpty())return;
        Map<Integer,String> fingerprints=new HashMap<>();
        // Scans the whole table and keeps rows whose ID is being acknowledged; an ID not found
        // gets a null hash.
        try(Statement st=db.createStatement();ResultSet rs=st.executeQuery("SELECT * FROM PRODUCT")){
            while(rs.next()) if(versions.containsKey(rs.getInt("ID")))
                fingerprints.put(rs.getInt("ID"),productFingerprint(rs));
        }
        // Upsert all acknowledgments in one batch.
        String sql="MERGE INTO PRODUCT_HTTP_ACK A USING (VALUES (CAST(? AS VARCHAR(128)), CAST(? AS INTEGER), CAST(? AS TIMESTAMP),CAST(? AS VARCHAR(64)))) V(MKEY,PRODUCT_ID,LAST_MODIFIED,CONTENT_HASH) ON (A.MKEY=V.MKEY AND A.PRODUCT_ID=V.PRODUCT_ID) WHEN MATCHED THEN UPDATE SET A.LAST_MODIFIED=V.LAST_MODIFIED,A.CONTENT_HASH=V.CONTENT_HASH WHEN NOT MATCHED THEN INSERT (MKEY,PRODUCT_ID,LAST_MODIFIED,CONTENT_HASH) VALUES (V.MKEY,V.PRODUCT_ID,V.LAST_MODIFIED,V.CONTENT_HASH)";
        // The casts give the VALUES row fixed column types so the MERGE can compare and insert
        // them.
        try(PreparedStatement ps=db.prepareStatement(sql)){
            for(Map.Entry<Integer,Timestamp> version:versions.entrySet()){
                ps.setString(1,key);ps.setInt(2,version.getKey());ps.setTimestamp(3,version.getValue());ps.setString(4,fingerprints.get(version.getKey()));ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static Connection openSyncConnection() throws SQLException {
        // A connection of its own, independent of the shared application connection.
        return PIMDBConnecter.instance.openIndependentConnection();
    }

    /**
     * Hashes only content columns, the SYNC_FIELDS columns plus STOCK1_SHORTAGE and not
     * LAST_MODIFIED, so a version change alone does not alter the fingerprint.
     */
    private static String productFingerprint(ResultSet row) throws SQLException {
        // TreeMap sorts keys, so the JSON text, and therefore the hash, does not depend on column
        // order in the result set.
        Map<String,String> values=new TreeMap<>();
        ResultSetMetaData md=row.getMetaData();
        Set<String> fields=new HashSet<>();
        for(String[] field:SYNC_FIELDS) fields.add(field[1]);
        fields.add("STOCK1_SHORTAGE");
        for(int i=1;i<=md.getColumnCount();i++){
            String name=md.getColumnLabel(i).toUpperCase(Locale.ROOT);
            if(fields.contains(name)){
                Object value=row.getObject(i);
                // Numbers are normalized with stripTrailingZeros, so 2.50 and 2.5 give the same
                // fingerprint.
                values.put(name,value==null?null:(value instanceof Number?
                        new BigDecimal(value.toString()).stripTrailingZeros().toPlainString():value.toString()));
            }
        }
        try{
            byte[] hash=MessageDigest.getInstance("SHA-256").digest(
                    new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex=new StringBuilder();
            // Two lowercase hex digits per byte, high nibble first: byte 0x3F becomes "3f". 32
            // bytes give 64 characters, matching CONTENT_HASH VARCHAR(64).
            for(byte hashByte:hash) hex.append(Character.forDigit((hashByte&0xff)>>>4,16))
                    .append(Character.forDigit(hashByte&0xf,16));
            return hex.toString();
        }catch(NoSuchAlgorithmException impossible){throw new IllegalStateException(impossible);}
    }

    /**
     * Pairs of JSON key and PRODUCT column; the order here sets the column order of generated SET
     * and INSERT lists.
     */
    private static final String[][] SYNC_FIELDS = {
            {"code","CODE"},{"subject","SUBJECT"},{"content","CONTENT"},{"price","PRICE"},{"cost","COST"},
            {"folderid","FOLDERID"},{"unit","UNIT"},{"producarea","PRODUCAREA"},{"brand","BRAND"},
            {"category","CATEGORY"},{"mnemonic","MNEMONIC"},{"qst","QST"},{"index","INDEX"},
            {"stock1","STOCK1"},{"stock2","STOCK2"},{"stock3","STOCK3"},{"deleted","DELETED"},
            {"coverdays","COVERDAYS"},{"weekly_sales_qty","WEEKLY_SALES_QTY"},{"monthly_sales_qty","MONTHLY_SALES_QTY"}
    };

    private static LinkedHashMap<String,Object> productValues(JSONObject data) {
        LinkedHashMap<String,Object> values = new LinkedHashMap<>();
        // Absent or JSON-null keys are left out, so an incoming null does not clear the local
        // column.
        for (String[] field: SYNC_FIELDS) if (data.has(field[0]) && !data.isNull(field[0])) values.put(field[1], data.get(field[0]));
        // stock1_shortage takes precedence; otherwise monque is negated, so monque 3 stores -3.
        if (data.has("stock1_shortage") && !data.isNull("stock1_shortage")) values.put("STOCK1_SHORTAGE", data.getInt("stock1_shortage"));
        else if (data.has("monque") && !data.isNull("monque")) values.put("STOCK1_SHORTAGE", -data.getInt("monque"));
        return values;
    }

    private static void updateProduct(Connection db, int id, LinkedHashMap<String,Object> values)
            throws SQLException {
        StringBuilder sql=new StringBuilder("UPDATE PRODUCT SET ");
        for(String column:values.keySet()) {
            if(sql.length()>"UPDATE PRODUCT SET ".length()) sql.append(", ");
            sql.append(column).append("=?");
        }
        sql.append(" WHERE ID=?");
        try(PreparedStatement ps=db.prepareStatement(sql.toString())) {
            int index=1;for(Object value:values.values()) ps.setObject(index++,value);
            ps.setInt(index,id);ps.executeUpdate();
        }
    }

    /**
     * Column and placeholder lists are built from the same map in the same order; the generated ID
     * is required, otherwise SQLException.
     */
    private static int insertProduct(Connection db, LinkedHashMap<String,Object> values)
            throws SQLException {
        StringBuilder columns=new StringBuilder(),holders=new StringBuilder();
        for(String column:values.keySet()){if(columns.length()>0){columns.append(", ");holders.append(", ");}
            columns.append(column);holders.append("?");}
        try(PreparedStatement ps=db.prepareStatement("INSERT INTO PRODUCT ("+columns+") VALUES ("+holders+")", Statement.RETURN_GENERATED_KEYS)) {
            int index=1;for(Object value:values.values()) ps.setObject(index++,value);
            ps.executeUpdate();
            try(ResultSet keys=ps.getGeneratedKeys()) {
                if(!keys.next()) throw new SQLException("No local ID generated for downloaded product");
                return keys.getInt(1);
            }
        }
    }

    /**
     * Builds the key from the license and runs on a separate connection that is closed afterwards.
     */
    private static void acknowledgeAcceptedUploads(JSONArray sent, JSONArray uploaded)
            throws Exception {
        // Uses its own connection rather than the shared one.
        try(Connection syncDb=openSyncConnection();Statement st=syncDb.createStatement()){
            acknowledgeAcceptedUploads(st.getConnection(), CURSOR_KEY+BarOption.getLicense(), sent, uploaded);
        }
    }
    /**
     * Acknowledges each sent row the server accepted, but only if the row still matches what was
     * sent.
     */
    static void acknowledgeAcceptedUploads(Connection db,String key,JSONArray sent,JSONArray uploaded)
            throws Exception {
        // Nothing to acknowledge when nothing was sent or nothing was accepted.
        if(sent==null||uploaded==null||uploaded.length()==0){System.out.println("[ProductSyncDetail] ACK no accepted uploads to acknowledge");return;}
        Set<Integer> acceptedIds=new HashSet<>();Map<Integer,Timestamp> mergedVersions=new HashMap<>();
        for(int i=0;i<uploaded.length();i++){JSONObject row=uploaded.optJSONObject(i);
            if(row!=null&&row.has("local_id")){int id=row.optInt("local_id",0);acceptedIds.add(id);
                // When the server merged inventory, its last_modified replaces the version that
                // was sent.
                if(row.optBoolean("inventory_merged",false)&&row.has("last_modified"))
                    mergedVersions.put(id,parseTimestamp(row.getString("last_modified")));}
        }
        if(acceptedIds.isEmpty()){System.out.println("[ProductSyncDetail] ACK accepted response has no local_id");return;}
        try(PreparedStatement find=db.prepareStatement("SELECT * FROM PRODUCT WHERE ID=?");
            PreparedStatement update=db.prepareStatement("UPDATE PRODUCT_HTTP_ACK SET LAST_MODIFIED=?,CONTENT_HASH=? WHERE MKEY=? AND PRODUCT_ID=?");
            PreparedStatement insert=db.prepareStatement("INSERT INTO PRODUCT_HTTP_ACK (MKEY,PRODUCT_ID,LAST_MODIFIED,CONTENT_HASH) VALUES (?,?,?,?)")) {
            for(int i=0;i<sent.length();i++){
                JSONObject row=sent.optJSONObject(i);if(row==null)continue;
                // Rows are matched to acceptances by local_id; sent rows without a matching
                // acceptance are skipped.
                int id=row.optInt("local_id",0);if(!acceptedIds.contains(id))continue;
                JSONObject data=row.optJSONObject("data");if(data==null)continue;
                Timestamp sentVersion=parseTimestamp(data.optString("last_modified",""));
                if(mergedVersions.containsKey(id))sentVersion=mergedVersions.get(id);
                find.setInt(1,id);
                Timestamp currentVersion;
                String fingerprint;
                try(ResultSet current=find.executeQuery()){
                    if(!current.next()){System.out.println("[ProductSyncDetail] ACK skipped missing product id="+id);continue;}
                    currentVersion=current.getTimestamp("LAST_MODIFIED");
                    fingerprint=productFingerprint(current);
                    // For non-merged rows, a fingerprint that differs from the one sent means the
                    // product was edited after upload, so it stays pending.
                    if(row.has("fingerprint")&&!mergedVersions.containsKey(id)&&!row.getString("fingerprint").equals(fingerprint)){System.out.println("[ProductSyncDetail] ACK skipped concurrent content change id="+id);continue;}
                    // Versions are compared at second precision: a stored 10:00:05.400 matches a
                    // sent 10:00:05.
                    if(currentVersion==null||!currentVersion.toInstant()
                            .truncatedTo(ChronoUnit.SECONDS).equals(sentVersion.toInstant())){
                        System.out.println("[ProductSyncDetail] ACK skipped version mismatch id="+id
                                +" sent="+sentVersion+" current="+currentVersion);continue;}
                }
                // The current version and hash are stored, so readLocalRows skips the row until
                // either changes.
                update.setTimestamp(1,currentVersion);update.setString(2,fingerprint);
                update.setString(3,key);update.setInt(4,id);
                // Upsert by update then insert when no row matched.
                if(update.executeUpdate()==0){insert.setString(1,key);insert.setInt(2,id);insert.setTimestamp(3,currentVersion);insert.setString(4,fingerprint);insert.executeUpdate();}
                System.out.println("[ProductSyncDetail] ACK saved id="+id+" version="+currentVersion);
            }
        }
    }

    /**
     * First non-blank of mnemonic, subject and name, with line breaks turned into spaces so it
     * fits on one status line.
     */
    static String productName(JSONObject data) {
        for(String key:new String[]{"mnemonic","subject","name"}){String name=data.optString(key,"").trim();
            if(!name.isEmpty())return name.replace('\n',' ').replace('\r',' ');}
        return "Unnamed product";
    }

    /**
     * Keyed by the untrimmed code; unnamed products are left out so callers fall back to their own
     * default.
     */
    static Map<String,String> productNames(JSONArray... sources){
        Map<String,String> names=new HashMap<>();
        for(JSONArray source:sources){if(source==null)continue;for(int i=0;i<source.length();i++){
            JSONObject row=source.optJSONObject(i);if(row==null)continue;
            JSONObject data=row.optJSONObject("data");if(data==null)data=row;
            String name=productName(data);if(!"Unnamed product".equals(name))
                names.put(data.optString("code",row.optString("code","")),name);}}
        return names;
    }

    private static String summarizeRows(JSONArray rows) {
        if (rows == null || rows.length() == 0) return "<none>";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            JSONObject data = row.optJSONObject("data");
            if (data == null) data = row;
            if (i > 0) out.append(", ");
            out.append(productName(data));
        }
        return out.toString();
    }

    /**
     * Creates the cursor table and acknowledgment schema on demand; returns an empty string when
     * this license has no stored cursor.
     */
    private static String readCursor() throws Exception {
        try(Connection syncDb=openSyncConnection();Statement st=syncDb.createStatement();) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS CLOUDSYNC_HTTP_CURSOR (MKEY VARCHAR(128) PRIMARY KEY, MVALUE VARCHAR(64))");
            ensureAckSchema(syncDb);
            try (PreparedStatement ps = st.getConnection().prepareStatement("SELECT MVALUE FROM CLOUDSYNC_HTTP_CURSOR WHERE MKEY=?")) {
                ps.setString(1, CURSOR_KEY + BarOption.getLicense());
                try (ResultSet rs = ps.executeQuery()) { return rs.next() ? rs.getString(1) : ""; }
            }
        }
    }

    /**
     * Creates the acknowledgment table and adds CONTENT_HASH to older tables that lack it.
     */
    synchronized static void ensureAckSchema(Connection db)throws SQLException{
        try(Statement st=db.createStatement()){
            st.executeUpdate("CREATE TABLE IF NOT EXISTS PRODUCT_HTTP_ACK (MKEY VARCHAR(128) NOT NULL, PRODUCT_ID INTEGER NOT NULL, LAST_MODIFIED TIMESTAMP NOT NULL, CONTENT_HASH VARCHAR(64), PRIMARY KEY (MKEY, PRODUCT_ID))");
            try(ResultSet columns=db.getMetaData().getColumns(null,null,"PRODUCT_HTTP_ACK","CONTENT_HASH")){if(columns.next())return;}
            try{st.executeUpdate("ALTER TABLE PRODUCT_HTTP_ACK ADD COLUMN CONTENT_HASH VARCHAR(64)");}
            catch(SQLException race){try(ResultSet columns=db.getMetaData().getColumns(null,null,"PRODUCT_HTTP_ACK","CONTENT_HASH")){if(!columns.next())throw race;}}
        }
    }

    /**
     * Update then insert, so the first cursor for a license creates its row.
     */
    private static void writeCursor(String value) throws Exception {
        try(Connection syncDb=openSyncConnection();Statement st=syncDb.createStatement();) {
            st.executeUpdate("CREATE TABLE IF NOT EXISTS CLOUDSYNC_HTTP_CURSOR (MKEY VARCHAR(128) PRIMARY KEY, MVALUE VARCHAR(64))");
            Connection connection = st.getConnection();
            String key = CURSOR_KEY + BarOption.getLicense();
            int updated;
            try (PreparedStatement ps = connection.prepareStatement("UPDATE CLOUDSYNC_HTTP_CURSOR SET MVALUE=? WHERE MKEY=?")) {
                ps.setString(1, value);
                ps.setString(2, key);
                updated = ps.executeUpdate();
            }
            if (updated == 0) {
                try (PreparedStatement ps1 = connection.prepareStatement("INSERT INTO CLOUDSYNC_HTTP_CURSOR (MKEY,MVALUE) VALUES (?,?)")) {
                    ps1.setString(1, key);
                    ps1.setString(2, value);
                    ps1.executeUpdate();
                }
            }
        }
    }

    /**
     * Lists at most 10 conflicts, looking up names by code before barcode and showing both
     * timestamps in local time.
     */
    private static String conflictSummary(JSONArray conflicts, Map<String,String> names) {
        if (conflicts == null || conflicts.length() == 0) return "Conflicts: 0";
        StringBuilder summary = new StringBuilder("Conflicts: ").append(conflicts.length()).append(" (first 10):");
        for (int i = 0; i < conflicts.length() && i < 10; i++) {
            JSONObject conflict = conflicts.optJSONObject(i);
            if (conflict == null) continue;
            summary.append("\n- comparison=").append(conflict.optString("comparison", "unknown"))
                    .append(", product=").append(names.getOrDefault(conflict.optString("code", conflict.optString("barcode", "")), "Unnamed product"))
                    .append(", client=").append(displayWithLocalTime(conflict.optString("client_last_modified", "<empty>")))
                    .append(", server=").append(displayWithLocalTime(conflict.optString("server_last_modified", "<empty>")));
        }
        return summary.toString();
    }

    /**
     * Reads to end of stream and decodes as UTF-8; a null stream gives an empty string.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int count;
        while ((count = in.read(chunk)) >= 0) buffer.write(chunk, 0, count);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * UTC with second precision and a literal Z; milliseconds are dropped.
     */
    private static String formatTimestamp(Timestamp timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(timestamp);
    }

    /**
     * Blank input gives 1900-01-01 00:00:00, read in the JVM's default time zone by
     * Timestamp.valueOf. ISO instants are tried first; otherwise a local date-time, with a space
     * allowed between date and time, is read as UTC. Both are truncated to seconds.
     */
    private static Timestamp parseTimestamp(String s) {
        if (s == null || s.trim().isEmpty()) return Timestamp.valueOf("1900-01-01 00:00:00");
        try {
            return Timestamp.from(Instant.parse(s.trim()).truncatedTo(ChronoUnit.SECONDS));
        } catch (Exception ignored) {
            try {
                return Timestamp.from(LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid product sync timestamp: " + s, e);
            }
        }
    }

    private static String display(String s) { return s == null || s.trim().isEmpty() ? "<empty>" : s; }
    /**
     * Shows a parseable timestamp in the system time zone with zone name and offset; anything
     * unparseable is shown as received.
     */
    private static String displayWithLocalTime(String s) {
        if (s == null || s.trim().isEmpty()) return "<empty>";
        try {
            DateTimeFormatter local = DateTimeFormatter
                    .ofPattern("yyyy-MM-dd HH:mm:ss z (XXX)", Locale.ROOT)
                    .withZone(ZoneId.systemDefault());
            return local.format(parseTimestamp(s).toInstant());
        } catch (Exception ignored) { return display(s); }
    }
    /**
     * Collapses whitespace runs to single spaces and caps the text at 300 characters plus "...".
     */
    private static String shorten(String s) {
        if (s == null) return "<empty>";
        s = s.replaceAll("\\s+", " ").trim();
        return s.length() > 300 ? s.substring(0, 300) + "..." : s;
    }
}
