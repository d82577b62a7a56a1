/*
 * Pulls product rows changed on the cloud server since the newest local LAST_MODIFIED and writes
 * them into the local PRODUCT table, returning how many rows were written. download first prepares
 * the local database and schema, then opens a remote context that closes when the method ends. It
 * resolves the person ID from the license, counts the matching remote rows, and streams them in
 * last_modified order. Each remote row is matched to a local row by local_id or, lacking one, by
 * normalised code, and is inserted or updated only when it is newer. All local writes share one
 * transaction, committed at the end or rolled back on any failure.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;

/**
 * Incremental cloud server to local POS download for licensed product catalog rows.
 */
public final class ProductIncrementalDownloadService {

    private ProductIncrementalDownloadService() {
    }

    /**
     * Returns the number of local rows inserted or updated, not the number scanned. Exceptions
     * propagate to the caller; those raised inside the write phase first roll back local changes.
     */
    public static int download() throws Exception {
        System.out.println("[ProductSync] CONNECTING local-db");
        BarFrame.setProductSyncStatus("Products: connecting to cloud server (download to local POS)...");
        // Both local preparation steps run before the remote context is opened, so a local failure
        // aborts without contacting the server.
        CloudSyncSupport.ensureLocalDbReady();
        LocalSchemaEnsurer.ensureLocalProductSchema();
        try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
            Connection remote = ctx.getConnection();
            System.out.println("[ProductSync] CONNECTED remote-db");
            BarFrame.setProductSyncStatus("Products: comparing cloud server with local POS...");

            // The license must parse as an int, or NumberFormatException ends the download before
            // any local change.
            int personId = CloudSyncSupport.resolveConfigDownloadPersonId(remote, Integer.parseInt(BarOption.getLicense()));
            System.out.println("[ProductSync] PERSON_ID=" + personId);

            Connection local = PIMDBConnecter.instance.getConnection();
            // Saved so the finally block can restore the connection's original auto-commit mode
            // once the transaction ends.
            boolean autoCommit = local.getAutoCommit();
            int localRowsBefore;
            int remoteRows = 0;
            int changed = 0;
            int localOnlyRemoteRows = 0;
            // This floor is used when the local table is empty or every LAST_MODIFIED is null. In
            // that case the first run pulls every remote row for the person whose last_modified is
            // set.
            Timestamp localLastModified = Timestamp.valueOf("1900-01-01 00:00:00");
            try (Statement st = local.createStatement();
                 ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PRODUCT")) {
                // Only logged; an empty result gives 0.
                localRowsBefore = rs.next() ? rs.getInt(1) : 0;
            }
            try (Statement st = local.createStatement();
                 ResultSet rs = st.executeQuery("SELECT MAX(LAST_MODIFIED) FROM PRODUCT")) {
                if (rs.next() && rs.getTimestamp(1) != null) {
                    localLastModified = rs.getTimestamp(1);
                }
            }
            System.out.println("[ProductSync] COUNTS localBefore=" + localRowsBefore);

            // Incremental pull must start from the latest locally-known cloud modification.
            // Use >= so one row at exactly the same second is re-checked.
            System.out.println("[ProductSync] INCREMENTAL_SINCE=" + localLastModified);

            // With auto-commit off, every DELETE, INSERT and UPDATE below belongs to one
            // transaction.
            local.setAutoCommit(false);
            String incrementalWhere = " AND last_modified >= ?";
            int totalRemoteRows = 0;
            // This count only drives the progress bar and status text; the rows themselves are
            // fetched by a separate query.
            try (PreparedStatement countRemote = remote.prepareStatement(
                    "SELECT COUNT(*) FROM Product WHERE person_id=?" + incrementalWhere)) {
                countRemote.setInt(1, personId);
                countRemote.setTimestamp(2, localLastModified);
                try (ResultSet countResult = countRemote.executeQuery()) {
                    if (countResult.next()) {
                        totalRemoteRows = countResult.getInt(1);
                    }
                }
            }
            BarFrame.setProductSyncProgress(0, totalRemoteRows);
            BarFrame.setProductSyncStatus("Products: incremental download cloud server -> local POS: 0 / "
                    + totalRemoteRows + " scanned (0 records updated)");
            try {
                // Ascending last_modified order means the newest rows are written last, and
                // local_id breaks ties so the order is repeatable.
                try (PreparedStatement q = remote.prepareStatement(
                        "SELECT * FROM Product WHERE person_id=?" + incrementalWhere
                        + " ORDER BY last_modified ASC, local_id ASC")) {
                    q.setInt(1, personId);
                    q.setTimestamp(2, localLastModified);
                    try (ResultSet rm = q.executeQuery()) {
                        ResultSetMetaData m = rm.getMetaData();
                        Set<String> localColumns = new HashSet<>();
                        // Local column names are upper-cased so the membership test below ignores
                        // case against the remote names.
                        try (ResultSet cols = local.getMetaData().getColumns(null, null, "PRODUCT", null)) {
                            while (cols.next()) localColumns.add(cols.getString("COLUMN_NAME").toUpperCase());
                        }
                        // Built once from the remote metadata and reused for every row, so all
                        // writes use the same column list. Example: remote columns id, person_id,
                        // local_id, code, name, stock, last_modified against a local PRODUCT with
                        // CODE, NAME, STOCK, LAST_MODIFIED give cols = code, name, last_modified.
                        List<String> cols = new ArrayList<>();
                        for (int i = 1; i <= m.getColumnCount(); i++) {
                            String c = m.getColumnName(i);
                            // Copy only columns that exist locally; ID, PERSON_ID, LOCAL_ID and STOCK are not copied as data.
                            if (!"ID".equalsIgnoreCase(c) && !"PERSON_ID".equalsIgnoreCase(c)
                                    && !"LOCAL_ID".equalsIgnoreCase(c) && localColumns.contains(c.toUpperCase()) && !"STOCK".equalsIgnoreCase(c)) cols.add(c);
                        }
                        while (rm.next()) {
                            remoteRows++;
                            BarFrame.setProductSyncProgress(remoteRows, totalRemoteRows);
                            // local_id is read as a Number so any numeric column type works; a
                            // null local_id makes the lookup below match by code instead.
                            Number localIdValue = (Number) rm.getObject("local_id");
                            Integer id = localIdValue == null ? null : localIdValue.intValue();
                            Timestamp remoteTime = rm.getTimestamp("last_modified");
                            // A null remote time becomes the floor, which is not after any later
                            // local time. Such a row is therefore written only when the local row
                            // is missing or has no LAST_MODIFIED.
                            if (remoteTime == null) {
                                remoteTime = Timestamp.valueOf("1900-01-01 00:00:00");
                            }
                            boolean localExists = false;
                            Timestamp localTime = null;
                            String remoteCodeForMatch = rm.getString("code");
                            // Code matching trims and upper-cases both sides, so " ab1 " matches
                            // "AB1". A null code matches no row under SQL null comparison, so such
                            // a remote row is inserted.
                            String findSql = id != null
                                    ? "SELECT ID,LAST_MODIFIED FROM PRODUCT WHERE ID=?"
                                    : "SELECT ID,LAST_MODIFIED FROM PRODUCT WHERE UPPER(TRIM(CODE))=UPPER(TRIM(?))";
                            try (PreparedStatement find = local.prepareStatement(findSql)) {
                                if (id != null) {
                                    find.setInt(1, id);
                                } else {
                                    find.setString(1, remoteCodeForMatch);
                                }
                                try (ResultSet recordRs = find.executeQuery()) {
                                    if (recordRs.next()) {
                                        localExists = true;
                                        // When the match was by code, id takes the local ID so the
                                        // UPDATE targets that row.
                                        id = recordRs.getInt(1);
                                        localTime = recordRs.getTimestamp(2);
                                    }
                                }
                            }
                            // Counts remote rows that have no local counterpart; the value is only
                            // logged.
                            if (!localExists) localOnlyRemoteRows++;
                            // Rows whose remote time is not strictly later than the local time are
                            // skipped. Because the remote query uses >=, rows at exactly the local
                            // maximum are fetched again and dropped here. A local row whose
                            // LAST_MODIFIED is null is always overwritten.
                            if (localTime != null && remoteTime != null && !remoteTime.after(localTime)) continue;
                            BarFrame.setProductSyncStatus("Products: incremental download cloud server -> local POS: "
                                    + remoteRows + " / " + totalRemoteRows + " scanned (" + changed + " records updated)");
                            // ID goes first so an insert can carry the cloud local_id as the local
                            // key.
                            StringBuilder names = new StringBuilder("ID");
                            StringBuilder marks = new StringBuilder("?");
                            for (String c : cols) {
                                names.append(",").append(c);
                                marks.append(",?");
                            }
                            String sql;
                            if (localExists) {
                                StringBuilder set = new StringBuilder();
                                for (String c : cols) {
                                    if (set.length() > 0) set.append(",");
                                    set.append(c).append("=?");
                                }
                                sql = "UPDATE PRODUCT SET " + set + " WHERE ID=?";
                            } else {
                                String remoteCode = rm.getString("code");
                                // Before a row is inserted under the cloud's local_id, other local
                                // rows with the same normalised code but a different ID are
                                // deleted. This leaves that code on a single row. The step is
                                // skipped for blank codes.
                                if (id != null && remoteCode != null && remoteCode.trim().length() > 0) {
                                        try (PreparedStatement removeCodeConflict = local.prepareStatement(
                                                "DELETE FROM PRODUCT WHERE UPPER(TRIM(CODE))=UPPER(TRIM(?)) AND ID<>?")) {
                                            removeCodeConflict.setString(1, remoteCode);
                                            removeCodeConflict.setInt(2, id);
                                            int removed = removeCodeConflict.executeUpdate();
                                            if (removed > 0) {
                                                System.out.println("[ProductSync] CODE_CONFLICT code=" + remoteCode + " removed=" + removed);
                                            }
                                        }
                                    }
                                // With no local_id, the insert omits ID entirely and lists only
                                // the copied columns.
                                if (id == null) {
                                    names = new StringBuilder();
                                    marks = new StringBuilder();
                                    for (String c : cols) {
                                        if (names.length() > 0) {
                                            names.append(",");
                                            marks.append(",");
                                        }
                                        names.append(c);
                                        marks.append("?");
                                    }
                                }
                                sql = "INSERT INTO PRODUCT (" + names + ") VALUES (" + marks + ")";
                            }
                            // Parameters must follow the order used to build the SQL. An update
                            // binds the columns and then the WHERE ID; an insert binds ID first
                            // when it is present.
                            try (PreparedStatement put = local.prepareStatement(sql)) {
                                int n = 1;
                                if (localExists) {
                                    for (String c : cols) {
                                        Object value = rm.getObject(c);
                                        // A null remote LAST_MODIFIED is replaced with the floor
                                        // so the local row keeps a non-null timestamp for later
                                        // MAX and after comparisons.
                                        if ("LAST_MODIFIED".equalsIgnoreCase(c) && value == null) {
                                            value = Timestamp.valueOf("1900-01-01 00:00:00");
                                        }
                                        put.setObject(n++, value);
                                    }
                                    put.setInt(n++, id);
                                } else {
                                    if (id != null) put.setInt(n++, id);
                                    for (String c : cols) {
                                        Object value = rm.getObject(c);
                                        if ("LAST_MODIFIED".equalsIgnoreCase(c) && value == null) {
                                            value = Timestamp.valueOf("1900-01-01 00:00:00");
                                        }
                                        put.setObject(n++, value);
                                    }
                                }
                                put.executeUpdate();
                            }
                            // Counts only rows actually written; this is the method's return
                            // value.
                            changed++;
                            BarFrame.setProductSyncStatus("Products: incremental download cloud server -> local POS: "
                                    + remoteRows + " / " + totalRemoteRows + " scanned (" + changed + " records updated)");
                            System.out.println("[ProductSync] RECORD_CHANGED id=" + id + " operation=" + (localExists ? "UPDATE" : "INSERT"));
                        }
                    }
                }
                local.commit();
                System.out.println("[ProductSync] COMMIT changed=" + changed);
                System.out.println("[ProductSync] COUNTS remote=" + remoteRows + " remoteOnly=" + localOnlyRemoteRows + " changed=" + changed);
            } catch (Throwable failure) {
                // Rollback errors are swallowed so the original failure is rethrown rather than
                // masked.
                try { local.rollback(); } catch (Throwable ignored) {}
                throw failure;
            } finally {
                // Runs on both success and failure, so the connection always leaves with its
                // original auto-commit mode.
                local.setAutoCommit(autoCommit);
            }

            L.i("ProductIncrementalDownload", "Compared server Product records; changed=" + changed);
            // Forces the progress bar to full after a successful run.
            BarFrame.setProductSyncProgress(totalRemoteRows, totalRemoteRows);
            BarFrame.setProductSyncStatus("Products: incremental cloud server -> local POS complete; " + changed + " product records updated");
            return changed;
        }
    }
}
