/*
 * Copies one account's bill and output rows from a remote database into the local one, pairing
 * each remote record with a local row and saving that pairing so later runs update instead of
 * duplicating. download reads a per-kind watermark (highest remote id, latest last_modified) and
 * the ids of earlier skipped records, fetches the matching remote rows and hands each to apply.
 * apply resolves the local target row, the parent bill and the product, then inserts, updates or
 * leaves the row alone. A record that cannot be resolved raises Unresolved and is kept in
 * SALES_DOWNLOAD_SKIPPED with its JSON for retry, while any other failure rolls back the whole
 * run. download needs the bookkeeping tables that ensureSchema creates, and outputs whose bill is
 * not mapped yet are skipped until a later run maps it.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Bound to one local connection and account id for its lifetime; statements, column types and
 * product ids are cached on the instance, so close must be called to release the statements, and
 * neither connection is closed here.
 */
final class SalesDownloadStore implements AutoCloseable {

    /**
     * Starting modification watermark for a kind with no saved state, and the LAST_MODIFIED stored
     * for rows whose source value is null.
     */
    static final Timestamp BASELINE = Timestamp.valueOf("1900-01-01 00:00:00");

    /**
     * Counts for one run: each fetched record adds to exactly one of updated, unchanged or
     * skipped, and categorySales also counts outputs whose product id is negative.
     */
    static final class Result {

        int updated;
        int unchanged;
        int skipped;
        int categorySales;
        /**
         * Skip messages shown in the summary, capped at eight by download.
         */
        final List<String> examples = new ArrayList<String>();

        /**
         * The category and skip sections are appended only when their counts are non-zero; for
         * example 3 updated, 0 unchanged, 1 skipped adds the retry note and that one example.
         */
        String summary(String label) {
            String result = label + " download completed: " + updated + " updated, "
                    + unchanged + " unchanged, " + skipped + " skipped.";
            result += categorySales == 0 ? "" : "\nCategory sales without a product: " + categorySales;
            result += skipped == 0 ? "" : "\nSkipped records are saved locally for retry.\n"
                    + String.join("\n", examples);
            return result;
        }
    }

    /**
     * Record-level failure: download catches it, stores the record as skipped and carries on,
     * whereas any other exception aborts and rolls back the run.
     */
    static final class Unresolved extends Exception {

        Unresolved(String message) {
            super(message);
        }
    }

    /**
     * download switches this connection's auto-commit and expects no outer transaction on it.
     */
    final Connection local;
    final int person;
    /**
     * Prepared statements on local keyed by SQL text, reused across calls and released only by
     * close.
     */
    final Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

    /**
     * Upper-cased column name to JDBC type per local table, read once from metadata and kept for
     * the instance's lifetime.
     */
    final Map<String, LinkedHashMap<String, Integer>> columns =
            new HashMap<String, LinkedHashMap<String, Integer>>();
    /**
     * Barcode to local product id; cleared at the start of each download so products added between
     * runs are seen, and failed lookups are never cached.
     */
    final Map<String, Integer> productIds = new HashMap<String, Integer>();

    /**
     * Rejects non-positive account ids before touching the connection, then sets serializable
     * isolation for the reads that choose and check local rows inside the run's transaction.
     */
    SalesDownloadStore(Connection local, int person) throws SQLException {
        if (person <= 0) {
            throw new SQLException("Invalid sales download account");
        }
        this.local = local;
        this.person = person;
        local.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    }

    /**
     * Creates the mapping, watermark and skip tables if absent, plus an index for source-id
     * lookups and one on BILL serving the OPENTIME and CREATETIME search in existingBill. The
     * unique key on LOCAL_ID keeps two remote records from sharing one local row.
     */
    static void ensureSchema(Connection local) throws SQLException {
        try (Statement command = local.createStatement()) {
            command.executeUpdate("CREATE TABLE IF NOT EXISTS SALES_DOWNLOAD_MAP ("
                    + "PERSON_ID INTEGER NOT NULL, KIND VARCHAR(10) NOT NULL, "
                    + "REMOTE_ID BIGINT NOT NULL, SOURCE_LOCAL_ID INTEGER NOT NULL, "
                    + "LOCAL_ID INTEGER NOT NULL, OPEN_TIME VARCHAR(255), "
                    + "CREATED_TIME VARCHAR(255), LOCAL_HASH VARCHAR(64), "
                    + "PRIMARY KEY(PERSON_ID,KIND,REMOTE_ID), "
                    + "UNIQUE(PERSON_ID,KIND,LOCAL_ID))");
            command.executeUpdate("CREATE TABLE IF NOT EXISTS SALES_DOWNLOAD_STATE ("
                    + "PERSON_ID INTEGER NOT NULL, KIND VARCHAR(10) NOT NULL, "
                    + "MAX_ID BIGINT NOT NULL, MAX_MOD TIMESTAMP NOT NULL, "
                    + "PRIMARY KEY(PERSON_ID,KIND))");
            command.executeUpdate("CREATE TABLE IF NOT EXISTS SALES_DOWNLOAD_SKIPPED ("
                    + "PERSON_ID INTEGER NOT NULL, KIND VARCHAR(10) NOT NULL, "
                    + "REMOTE_ID BIGINT NOT NULL, SOURCE_LOCAL_ID INTEGER, "
                    + "REASON VARCHAR(512), SOURCE_JSON CLOB, "
                    + "ATTEMPTED_AT TIMESTAMP NOT NULL, PRIMARY KEY(PERSON_ID,KIND,REMOTE_ID))");
        }
        ensureIndex(local, "SALES_DOWNLOAD_MAP", "IDX_SALES_DOWNLOAD_SOURCE",
                "PERSON_ID,KIND,SOURCE_LOCAL_ID");
        ensureIndex(local, "BILL", "IDX_SALES_DOWNLOAD_BILL_IDENTITY", "OPENTIME,CREATETIME");
    }

    /**
     * Creates the index only when table metadata lists no index of that name, compared without
     * case, so repeated calls do nothing.
     */
    private static void ensureIndex(Connection local, String table, String name, String columns)
            throws SQLException {
        try (ResultSet indexes = local.getMetaData().getIndexInfo(null, null, table, false, false)) {
            while (indexes.next()) {
                if (name.equalsIgnoreCase(indexes.getString("INDEX_NAME"))) {
                    return;
                }
            }
        }
        try (Statement command = local.createStatement()) {
            command.executeUpdate("CREATE INDEX " + name + " ON " + table + "(" + columns + ")");
        }
    }

    /**
     * Accepts only BILL or OUTPUT and a connection in auto-commit mode, then runs the batch in one
     * local transaction: rows, mappings, skip entries and the new watermark commit or roll back
     * together.
     */
    Result download(Connection remote, String kind) throws Exception {
        if (!"BILL".equals(kind) && !"OUTPUT".equals(kind)) {
            throw new IllegalArgumentException(kind);
        }
        if (!local.getAutoCommit()) {
            throw new SQLException("Sales download requires an independent connection");
        }
        productIds.clear();
        // Defaults when no state row exists, id 0 and the baseline time, so the first run fetches
        // every remote row for the account.
        long max = 0L;
        Timestamp modified = BASELINE;
        PreparedStatement check = prepare(
                "SELECT MAX_ID,MAX_MOD FROM SALES_DOWNLOAD_STATE WHERE PERSON_ID=? AND KIND=?");
        check.setInt(1, person);
        check.setString(2, kind);
        try (ResultSet state = check.executeQuery()) {
            if (state.next()) {
                max = state.getLong(1);
                modified = state.getTimestamp(2);
            }
        }
        List<Long> skippedIds = new ArrayList<Long>();
        PreparedStatement skippedQuery = prepare("SELECT REMOTE_ID FROM SALES_DOWNLOAD_SKIPPED "
                + "WHERE PERSON_ID=? AND KIND=? ORDER BY ATTEMPTED_AT,REMOTE_ID");
        skippedQuery.setInt(1, person);
        skippedQuery.setString(2, kind);
        // Only the 1000 oldest skip entries are retried per run, one bind parameter each; a record
        // that fails again gets a fresh ATTEMPTED_AT and moves to the back, so the rest get their
        // turn later.
        skippedQuery.setMaxRows(1000);
        try (ResultSet skipped = skippedQuery.executeQuery()) {
            while (skipped.next()) {
                skippedIds.add(skipped.getLong(1));
            }
        }
        String table = "BILL".equals(kind) ? "Bill" : "Output";
        // A remote row is fetched if newer by id, modified at or after the saved time, or listed
        // as skipped; the inclusive >= re-reads rows sharing the saved timestamp, which apply
        // counts unchanged when nothing differs.
        StringBuilder query = new StringBuilder("SELECT * FROM " + table
                + " WHERE person_id=? AND (id>? OR last_modified>=?");
        if (!skippedIds.isEmpty()) {
            query.append(" OR id IN (");
            for (int i = 0; i < skippedIds.size(); i++) {
                if (i > 0) {
                    query.append(',');
                }
                query.append('?');
            }
            query.append(')');
        }
        // Bills are applied in creation order and outputs in id order.
        query.append(") ORDER BY ").append("BILL".equals(kind) ? "createtime,id" : "id");
        long sourceMaximum;
        // Highest source local id for the account, used by allocate to place new local ids above
        // it; an empty table reads as 0 because getLong returns 0 for SQL NULL, and negative
        // maxima are clamped to 0.
        try (PreparedStatement command = remote.prepareStatement(
                "SELECT MAX(local_id) FROM " + table + " WHERE person_id=?")) {
            command.setInt(1, person);
            try (ResultSet found = command.executeQuery()) {
                found.next();
                sourceMaximum = Math.max(0L, found.getLong(1));
            }
        }
        Result result = new Result();
        // Auto-commit goes off only after the setup reads, and the finally block restores it
        // whether the run commits or rolls back.
        local.setAutoCommit(false);
        try (PreparedStatement command = remote.prepareStatement(query.toString())) {
            command.setInt(1, person);
            command.setLong(2, max);
            command.setTimestamp(3, modified);
            // Skipped ids bind from parameter 4 onward, matching the placeholders appended above.
            for (int i = 0; i < skippedIds.size(); i++) {
                command.setLong(4 + i, skippedIds.get(i));
            }
            try (ResultSet rows = command.executeQuery()) {
                while (rows.next()) {
                    Map<String, Object> source = read(rows);
                    long remoteId = ((Number) source.get("ID")).longValue();
                    Timestamp rowModified = rows.getTimestamp("last_modified");
                    // The watermark advances past every fetched row, skipped ones included; those
                    // stay reachable through the skip list rather than the id and time filters.
                    max = Math.max(max, remoteId);
                    if (rowModified != null && rowModified.after(modified)) {
                        modified = rowModified;
                    }
                    // Success clears any earlier skip entry for the record and Unresolved replaces
                    // it, so each remote id has at most one entry.
                    try {
                        apply(kind, source, sourceMaximum, result);
                        removeSkip(kind, remoteId);
                    } catch (Unresolved failure) {
                        saveSkip(kind, remoteId, source, failure.getMessage());
                        result.skipped++;
                        if (result.examples.size() < 8) {
                            result.examples.add("Source record " + remoteId + ": " + failure.getMessage());
                        }
                    }
                }
            }
            // The watermark is replaced inside the same transaction, so a failed run keeps the old
            // one.
            PreparedStatement delete = prepare(
                    "DELETE FROM SALES_DOWNLOAD_STATE WHERE PERSON_ID=? AND KIND=?");
            delete.setInt(1, person);
            delete.setString(2, kind);
            delete.executeUpdate();
            PreparedStatement insert = prepare("INSERT INTO SALES_DOWNLOAD_STATE VALUES(?,?,?,?)");
            insert.setInt(1, person);
            insert.setString(2, kind);
            insert.setLong(3, max);
            insert.setTimestamp(4, modified);
            insert.executeUpdate();
            local.commit();
            return result;
        } catch (Exception failure) {
            local.rollback();
            throw failure;
        } finally {
            local.setAutoCommit(true);
        }
    }

    /**
     * Resolves the local row from, in order, the saved mapping, a matching existing bill, or an
     * unclaimed output at the source id. It refuses rows edited locally since their last download
     * and unmapped rows the incoming values would alter, then records the mapping with a hash of
     * the stored row.
     */
    private void apply(String kind, Map<String, Object> source, long sourceMaximum, Result result)
            throws Exception {
        if (!(source.get("LOCAL_ID") instanceof Number)) {
            throw new Unresolved("Missing source local ID");
        }
        int sourceLocalId = ((Number) source.get("LOCAL_ID")).intValue();
        if (sourceLocalId < 0) {
            throw new Unresolved("Invalid source local ID");
        }
        long remoteId = ((Number) source.get("ID")).longValue();
        // A mapping whose local row has since been deleted is not recreated; the record is skipped
        // instead.
        Map<String, Object> map = mapping(kind, remoteId);
        Map<String, Object> current = map == null ? null
                : byId(kind, ((Number) map.get("LOCAL_ID")).intValue());
        if (map != null && current == null) {
            throw new Unresolved("Previously downloaded local record was removed");
        }

        // Copies only columns the local table has, so extra remote columns are dropped and the
        // remote ID never overwrites the local one.
        Map<String, Object> next = new LinkedHashMap<String, Object>();
        for (String column : types(kind).keySet()) {
            if (!"ID".equals(column) && source.containsKey(column)) {
                next.put(column, source.get(column));
            }
        }
        if (next.get("LAST_MODIFIED") == null) {
            next.put("LAST_MODIFIED", BASELINE);
        }
        // Every written row gets CLOUD_SYNC_STATUS 1; fingerprint ignores this column and
        // LAST_MODIFIED, so these alone never count as a change.
        next.put("CLOUD_SYNC_STATUS", 1);

        if ("BILL".equals(kind)) {
            // OPENTIME and CREATETIME identify the bill for matching and are saved in the mapping
            // for billFor, so bills lacking them are skipped.
            if (source.get("OPENTIME") == null || source.get("CREATETIME") == null) {
                throw new Unresolved("Missing bill identity times");
            }
            if (current == null) {
                current = existingBill(source);
            }
        } else {
            // FOLDERID arrives as the source bill's local id and is replaced with the mapped local
            // bill id before any comparison, so identity checks use local values.
            int targetBillId = billFor(source);
            next.put("FOLDERID", targetBillId);
            if (current == null) {
                // An unmapped output may already exist under the source id; it is reused only if
                // its nine identity columns match and no other remote record maps to it.
                Map<String, Object> candidate = byId("OUTPUT", sourceLocalId);
                if (candidate != null && outputIdentity(candidate, next)
                        && !claimed("OUTPUT", sourceLocalId)) {
                    current = candidate;
                }
            }

            Object rawProductId = source.get("PRODUCTID");
            if (!(rawProductId instanceof Number)) {
                throw new Unresolved("Missing source product ID");
            }
            int sourceProductId = ((Number) rawProductId).intValue();
            String sourceBarcode = text(source.get("PRODUCT_BARCODE"));
            // Negative product ids are kept as they are with their barcode and need no product
            // lookup; these are what categorySales counts.
            if (sourceProductId < 0) {
                next.put("PRODUCTID", sourceProductId);
                next.put("PRODUCT_BARCODE", source.get("PRODUCT_BARCODE"));
            } else {
                // The existing row's barcode counts only while its identity still matches.
                // Example: source barcode empty and current one present, the current one is used;
                // both present and different, the record is skipped.
                String currentBarcode = current != null && outputIdentity(current, next)
                        ? text(current.get("PRODUCT_BARCODE")) : "";
                if (sourceBarcode.isEmpty() && !currentBarcode.isEmpty()) {
                    sourceBarcode = currentBarcode;
                }
                if (sourceBarcode == null || sourceBarcode.isEmpty()) {
                    throw new Unresolved("No verified barcode for source product " + sourceProductId);
                }
                if (!currentBarcode.isEmpty() && !currentBarcode.equals(sourceBarcode)) {
                    throw new Unresolved("Incoming barcode conflicts with existing sale history");
                }
                // The source product id is never stored; the local id is resolved through the
                // barcode.
                next.put("PRODUCTID", productId(sourceBarcode));
                next.put("PRODUCT_BARCODE", sourceBarcode);
            }
        }

        // The stored hash no longer matches the local row, so it was edited after the last
        // download; the local edit is kept and the record skipped.
        if (current != null && map != null && map.get("LOCAL_HASH") != null
                && !map.get("LOCAL_HASH").equals(fingerprint(current))) {
            throw new Unresolved("Local sale changed since its previous download; retained locally");
        }
        // A row found by matching rather than by mapping is adopted only if the incoming values
        // change none of its fingerprinted columns.
        if (current != null && map == null) {
            Map<String, Object> candidate = new LinkedHashMap<String, Object>(current);
            candidate.putAll(next);
            if (!fingerprint(current).equals(fingerprint(candidate))) {
                throw new Unresolved("Existing local sale differs; retained locally");
            }
        }

        // New rows get an id from allocate; adopted or mapped rows keep their own.
        int localId = current == null ? allocate(kind, sourceLocalId, sourceMaximum)
                : ((Number) current.get("ID")).intValue();
        // Change is judged by the fingerprint of the merged row, so a record differing only in
        // LAST_MODIFIED or CLOUD_SYNC_STATUS counts as unchanged and is not written.
        boolean changed = current == null;
        if (current != null) {
            Map<String, Object> candidate = new LinkedHashMap<String, Object>(current);
            candidate.putAll(next);
            changed = !fingerprint(current).equals(fingerprint(candidate));
        }
        if (changed) {
            write(kind, localId, next, current != null);
            result.updated++;
        } else {
            result.unchanged++;
        }
        // Re-reads the row so the saved hash reflects the values as the database returns them
        // rather than those sent; the next run compares against it.
        Map<String, Object> saved = byId(kind, localId);
        saveMap(kind, remoteId, sourceLocalId, localId, source, fingerprint(saved));
        if ("OUTPUT".equals(kind) && ((Number) next.get("PRODUCTID")).intValue() < 0) {
            result.categorySales++;
        }
    }

    /**
     * Returns the single local product whose CODE equals the barcode; zero or several matches make
     * the record unresolved.
     */
    private int productId(String barcode) throws SQLException, Unresolved {
        if (productIds.containsKey(barcode)) {
            return productIds.get(barcode);
        }
        PreparedStatement query = prepare("SELECT ID FROM PRODUCT WHERE CODE=?");
        query.setString(1, barcode);
        try (ResultSet rows = query.executeQuery()) {
            if (!rows.next()) {
                throw new Unresolved("Product not downloaded for barcode " + barcode);
            }
            int id = rows.getInt(1);
            if (rows.next()) {
                throw new Unresolved("Ambiguous product barcode " + barcode);
            }
            productIds.put(barcode, id);
            return id;
        }
    }

    /**
     * Looks for an unmapped local bill equal to the source bill: first at the source's own local
     * id comparing five columns, then by OPENTIME and CREATETIME plus the other three. Returns
     * null when none match, which lets apply insert a new bill, and fails when two unclaimed bills
     * match.
     */
    private Map<String, Object> existingBill(Map<String, Object> source) throws SQLException, Unresolved {
        int sourceLocalId = ((Number) source.get("LOCAL_ID")).intValue();
        Map<String, Object> sameId = byId("BILL", sourceLocalId);
        if (sameId != null && !claimed("BILL", sourceLocalId)
                && same(sameId, source, "OPENTIME", "CREATETIME", "TABLEID", "BILLINDEX", "OWNERTERMINAL")) {
            return sameId;
        }
        PreparedStatement query = prepare("SELECT * FROM BILL WHERE OPENTIME=? AND CREATETIME=?");
        query.setObject(1, source.get("OPENTIME"));
        query.setObject(2, source.get("CREATETIME"));
        Map<String, Object> match = null;
        try (ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                Map<String, Object> candidate = read(rows);
                if (same(candidate, source, "TABLEID", "BILLINDEX", "OWNERTERMINAL")
                        && !claimed("BILL", ((Number) candidate.get("ID")).intValue())) {
                    if (match != null) {
                        throw new Unresolved("Ambiguous existing bill identity");
                    }
                    match = candidate;
                }
            }
        }
        return match;
    }

    /**
     * Resolves an output's source bill id through mappings whose local bill still exists. A single
     * mapping wins; otherwise those whose saved open time text equals the output's TIME are kept,
     * and a single one wins. With exactly two, sorted by created-time text, the first wins when
     * CATEGORY parsed as a timestamp lies at or after its open time and before the second's
     * created time; every other case is unresolved.
     */
    private int billFor(Map<String, Object> output) throws SQLException, Unresolved {
        PreparedStatement query = prepare("SELECT M.LOCAL_ID,M.OPEN_TIME,M.CREATED_TIME "
                + "FROM SALES_DOWNLOAD_MAP M JOIN BILL B ON B.ID=M.LOCAL_ID "
                + "WHERE M.PERSON_ID=? AND M.KIND='BILL' AND M.SOURCE_LOCAL_ID=?");
        query.setInt(1, person);
        query.setObject(2, output.get("FOLDERID"));
        List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> sameTime = new ArrayList<Map<String, Object>>();
        try (ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                Map<String, Object> row = read(rows);
                all.add(row);
                // Compared as trimmed text, so TIME and OPEN_TIME match only when written the same
                // way.
                if (Objects.equals(text(output.get("TIME")), text(rows.getString("OPEN_TIME")))) {
                    sameTime.add(row);
                }
            }
        }
        if (all.size() == 1) {
            return ((Number) all.get(0).get("LOCAL_ID")).intValue();
        }
        if (sameTime.size() == 1) {
            return ((Number) sameTime.get(0).get("LOCAL_ID")).intValue();
        }
        if (sameTime.size() == 2) {
            sameTime.sort(Comparator.comparing(row -> text(row.get("CREATED_TIME"))));
            try {
                // Timestamp.valueOf throws IllegalArgumentException for text outside its format,
                // including the empty text of a null value.
                LocalDateTime line = Timestamp.valueOf(text(output.get("CATEGORY"))).toLocalDateTime();
                LocalDateTime start = Timestamp.valueOf(text(sameTime.get(0).get("OPEN_TIME")))
                        .toLocalDateTime();
                LocalDateTime end = Timestamp.valueOf(text(sameTime.get(1).get("CREATED_TIME")))
                        .toLocalDateTime();
                if (!line.isBefore(start) && line.isBefore(end)) {
                    return ((Number) sameTime.get(0).get("LOCAL_ID")).intValue();
                }
            } catch (IllegalArgumentException ignored) {
                // Unparseable times leave the bill unresolved.
            }
        }
        throw new Unresolved("No unique downloaded bill for source bill " + output.get("FOLDERID"));
    }

    /**
     * Two output rows count as the same sale when these nine columns agree canonically.
     */
    private static boolean outputIdentity(Map<String, Object> left, Map<String, Object> right) {
        return same(left, right,
                "FOLDERID", "TIME", "CATEGORY", "SUBJECT", "CONTACTID", "EMPLOYEEID",
                "AMOUNT", "TOTALPRICE", "DISCOUNT");
    }

    /**
     * A missing column and a null value compare equal, and numbers compare by value, so 2.50
     * matches 2.5.
     */
    private static boolean same(Map<String, Object> left, Map<String, Object> right, String... columns) {
        for (String column : columns) {
            if (!Objects.equals(canonical(left.get(column)), canonical(right.get(column)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when some remote record of this account and kind already maps to the local id, so that
     * row must not be adopted or reused.
     */
    private boolean claimed(String kind, int localId) throws SQLException {
        PreparedStatement query = prepare("SELECT 1 FROM SALES_DOWNLOAD_MAP "
                + "WHERE PERSON_ID=? AND KIND=? AND LOCAL_ID=?");
        query.setInt(1, person);
        query.setString(2, kind);
        query.setInt(3, localId);
        try (ResultSet rows = query.executeQuery()) {
            return rows.next();
        }
    }

    /**
     * The source id is kept when no local row and no mapping uses it. Otherwise the next id is
     * above both maxima and every mapped local id; for example, sourceMaximum 120 and local
     * MAX(ID) 95 give 121.
     */
    private int allocate(String kind, int preferred, long sourceMaximum) throws SQLException {
        if (byId(kind, preferred) == null && !claimed(kind, preferred)) {
            return preferred;
        }
        long next;
        try (Statement query = local.createStatement();
             ResultSet rows = query.executeQuery("SELECT MAX(ID) FROM " + kind)) {
            rows.next();
            // MAX(ID) of an empty table reads as 0, so the first new id there is sourceMaximum
            // plus one.
            next = Math.max(sourceMaximum, rows.getLong(1)) + 1L;
        }
        // Mapped ids count too, covering mapped rows deleted since, whose ids stay reserved by the
        // unique LOCAL_ID key while the mapping exists.
        PreparedStatement mapped = prepare("SELECT MAX(LOCAL_ID) FROM SALES_DOWNLOAD_MAP "
                + "WHERE PERSON_ID=? AND KIND=?");
        mapped.setInt(1, person);
        mapped.setString(2, kind);
        try (ResultSet rows = mapped.executeQuery()) {
            rows.next();
            next = Math.max(next, rows.getLong(1) + 1L);
        }
        // Fails instead of wrapping into negative ids once the next id passes the int range.
        if (next > Integer.MAX_VALUE) {
            throw new SQLException("No free local sales ID");
        }
        return (int) next;
    }

    /**
     * Returns the saved mapping row for a remote record, or null the first time the record is
     * seen.
     */
    private Map<String, Object> mapping(String kind, long remoteId) throws SQLException {
        PreparedStatement query = prepare("SELECT * FROM SALES_DOWNLOAD_MAP "
                + "WHERE PERSON_ID=? AND KIND=? AND REMOTE_ID=?");
        query.setInt(1, person);
        query.setString(2, kind);
        query.setLong(3, remoteId);
        try (ResultSet rows = query.executeQuery()) {
            return rows.next() ? read(rows) : null;
        }
    }

    /**
     * Replaces the mapping by delete then insert within the run's transaction; OPEN_TIME and
     * CREATED_TIME come from the source row and are what billFor matches output times against.
     */
    private void saveMap(String kind, long remoteId, int sourceLocalId, int localId,
                         Map<String, Object> source, String localHash) throws SQLException {
        PreparedStatement delete = prepare("DELETE FROM SALES_DOWNLOAD_MAP "
                + "WHERE PERSON_ID=? AND KIND=? AND REMOTE_ID=?");
        delete.setInt(1, person);
        delete.setString(2, kind);
        delete.setLong(3, remoteId);
        delete.executeUpdate();
        PreparedStatement insert = prepare("INSERT INTO SALES_DOWNLOAD_MAP VALUES(?,?,?,?,?,?,?,?)");
        insert.setInt(1, person);
        insert.setString(2, kind);
        insert.setLong(3, remoteId);
        insert.setInt(4, sourceLocalId);
        insert.setInt(5, localId);
        insert.setObject(6, source.get("OPENTIME"));
        insert.setObject(7, source.get("CREATETIME"));
        insert.setString(8, localHash);
        insert.executeUpdate();
    }

    private void removeSkip(String kind, long remoteId) throws SQLException {
        PreparedStatement delete = prepare("DELETE FROM SALES_DOWNLOAD_SKIPPED "
                + "WHERE PERSON_ID=? AND KIND=? AND REMOTE_ID=?");
        delete.setInt(1, person);
        delete.setString(2, kind);
        delete.setLong(3, remoteId);
        delete.executeUpdate();
    }

    /**
     * Stores the full source row as JSON, the reason cut to the 512-character column, and the
     * attempt time that sets its place in the retry order.
     */
    private void saveSkip(String kind, long remoteId, Map<String, Object> source, String reason)
            throws SQLException {
        removeSkip(kind, remoteId);
        PreparedStatement insert = prepare("INSERT INTO SALES_DOWNLOAD_SKIPPED VALUES(?,?,?,?,?,?,?)");
        insert.setInt(1, person);
        insert.setString(2, kind);
        insert.setLong(3, remoteId);
        insert.setObject(4, source.get("LOCAL_ID"));
        insert.setString(5, reason.length() > 512 ? reason.substring(0, 512) : reason);
        insert.setString(6, new JSONObject(source).toString());
        insert.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
        insert.executeUpdate();
    }

    /**
     * Reads names and JDBC types from local metadata the first time a table is requested; names
     * are upper-cased to match the keys built by read.
     */
    private LinkedHashMap<String, Integer> types(String table) throws SQLException {
        if (!columns.containsKey(table)) {
            LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();
            try (ResultSet found = local.getMetaData().getColumns(null, null, table, null)) {
                while (found.next()) {
                    result.put(found.getString("COLUMN_NAME").toUpperCase(Locale.ROOT),
                            found.getInt("DATA_TYPE"));
                }
            }
            columns.put(table, result);
        }
        return columns.get(table);
    }

    /**
     * Builds UPDATE with col=? pairs and WHERE ID=?, or INSERT with ID as the last column, binding
     * values in the map's key order and the id last. Nulls bind with the column's JDBC type from
     * types, and anything but exactly one affected row aborts the run.
     */
    private void write(String table, int id, Map<String, Object> values, boolean update) throws SQLException {
        StringJoiner names = new StringJoiner(",");
        StringJoiner marks = new StringJoiner(",");
        for (String name : values.keySet()) {
            names.add(update ? name + "=?" : name);
            marks.add("?");
        }
        String sql = update ? "UPDATE " + table + " SET " + names + " WHERE ID=?"
                : "INSERT INTO " + table + "(" + names + ",ID) VALUES(" + marks + ",?)";
        PreparedStatement command = prepare(sql);
        int index = 1;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() == null) {
                command.setNull(index++, types(table).get(entry.getKey()));
            } else {
                command.setObject(index++, entry.getValue());
            }
        }
        command.setInt(index, id);
        if (command.executeUpdate() != 1) {
            throw new SQLException("Sales row write failed");
        }
    }

    /**
     * Reads one row by ID from the named table, or null when none exists.
     */
    private Map<String, Object> byId(String table, int id) throws SQLException {
        PreparedStatement query = prepare("SELECT * FROM " + table + " WHERE ID=?");
        query.setInt(1, id);
        try (ResultSet rows = query.executeQuery()) {
            return rows.next() ? read(rows) : null;
        }
    }

    /**
     * Statements are shared per SQL text, so callers must set every parameter before each use;
     * only statements on local are cached here.
     */
    private PreparedStatement prepare(String sql) throws SQLException {
        PreparedStatement command = statements.get(sql);
        if (command == null) {
            command = local.prepareStatement(sql);
            statements.put(sql, command);
        }
        return command;
    }

    /**
     * Keys by upper-cased column label so lookups such as ID or LOCAL_ID work whatever case the
     * driver reports; used for remote and local rows alike.
     */
    static Map<String, Object> read(ResultSet rows) throws SQLException {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        ResultSetMetaData metadata = rows.getMetaData();
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            row.put(metadata.getColumnLabel(i).toUpperCase(Locale.ROOT), rows.getObject(i));
        }
        return row;
    }

    /**
     * Null becomes empty text so comparisons and parsing never see null.
     */
    private static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /**
     * Normalizes values so equal data held in different Java types compares equal: numbers go
     * through BigDecimal without trailing zeros, so Integer 5, Long 5 and 5.00 all give 5, and
     * timestamps go through LocalDateTime.
     */
    private static String canonical(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Timestamp) {
            return ((Timestamp) value).toLocalDateTime().toString();
        }
        return value.toString();
    }

    /**
     * SHA-256 over the columns in name order, leaving out ID, LAST_MODIFIED and CLOUD_SYNC_STATUS,
     * so rows with the same content hash alike whatever their id or sync fields; the Base64 result
     * is 44 characters and fits LOCAL_HASH.
     */
    private static String fingerprint(Map<String, Object> row) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String column : new TreeSet<String>(row.keySet())) {
                if (column.equals("ID") || column.equals("LAST_MODIFIED")
                        || column.equals("CLOUD_SYNC_STATUS")) {
                    continue;
                }
                String value = canonical(row.get(column));
                byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
                // Each value is framed by a zero byte and a four-byte big-endian length, -1 for
                // null, so null differs from empty text and value boundaries are unambiguous; for
                // ab the frame is 0,0,0,0,2.
                int length = value == null ? -1 : bytes.length;
                digest.update(column.getBytes(StandardCharsets.UTF_8));
                digest.update(new byte[]{
                        0, (byte) (length >>> 24), (byte) (length >>> 16),
                        (byte) (length >>> 8), (byte) length});
                digest.update(bytes);
            }
            return Base64.getEncoder().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    @Override
    public void close() throws SQLException {
        SQLException failure = null;
        for (PreparedStatement command : statements.values()) {
            try {
                command.close();
            } catch (SQLException exception) {
                failure = exception;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
