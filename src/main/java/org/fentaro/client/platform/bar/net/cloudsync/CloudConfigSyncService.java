/*
 * Copies configuration tables between the local database reached through PIMDBModel and
 * PIMDBConnecter and a remote MySQL-syntax database opened through CloudTunnelManager, with rows
 * tagged by a person id parsed from the license. Uploads read local rows and send them as batched
 * INSERT ... ON DUPLICATE KEY UPDATE upserts, committing every 200 rows. Downloads empty each
 * local table and refill it from one remote person's rows. The full upload and download each run
 * nine steps on their own thread, post progress to a SyncProgressDialog through the Swing event
 * thread, record a success or failure line per step and go on after a failed step. The download
 * also rebuilds the in-memory option hashtable from app_user_config while keeping a fixed list of
 * local keys.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration synchronization service.
 */
public final class CloudConfigSyncService {

    /**
     * Parses the license string on each call, so the loops below read it once per row. A
     * non-numeric or null license makes Integer.valueOf throw NumberFormatException, which the
     * calling step reports as a failure.
     */
    private static int currentPersonId() {
        return Integer.valueOf(BarOption.getLicense());
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CloudConfigSyncService() {
    }

    /**
     * Converts any Throwable from the readiness check, Errors included, into one unchecked
     * IllegalStateException with the original kept as its cause, so every caller handles a single
     * type.
     */
    private static void ensureLocalDbReadyOrThrow() {
        try {
            CloudSyncSupport.ensureLocalDbReady();
        } catch (Throwable t) {
            throw new IllegalStateException("Local DB is not ready (checkDatabase not finished).", t);
        }
    }

    /* =======================
     * Customizations Upload Core
     * ======================= */
    private static int uploadAllCustomizationsCore(Connection remoteConn) throws Exception {
        // Readiness is checked, and then the local and remote schemas are prepared, before any row
        // is read, so the SELECT and the INSERT below find their tables and columns.
        ensureLocalDbReadyOrThrow();
        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCustomizationsSchema();

        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteCustomizationsSchema(remoteConn);
        // Runs after the remote ensurer so the remote table already exists. It then passes the
        // local connection as source and the remote one as target to SchemaSyncUtil, with the
        // remote table name.
        ensureSchemaForUpload(remoteConn, "CUSTOMIZATIONS", "Customizations");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            // KEY and VALUE are double-quoted so the local database treats them as column names
            // and not as SQL keywords.
            rs = localStmt.executeQuery("SELECT ID, \"KEY\", \"VALUE\", TYPE, STATUS FROM CUSTOMIZATIONS");

            // Manual commit lets each block of up to 200 rows be committed together. The setting
            // stays off after this method returns, and each upload core here sets it again and
            // commits explicitly.
            remoteConn.setAutoCommit(false);

            // When a row hits an existing unique key on the remote table, only the four data
            // columns are overwritten. person_id and local_id are not in the update list.
            String insertSql =
                "INSERT INTO Customizations (" +
                " person_id, local_id, `key`, `value`, `type`, `status`" +
                ") VALUES (?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  `key` = VALUES(`key`)," +
                "  `value` = VALUES(`value`)," +
                "  `type` = VALUES(`type`)," +
                "  `status` = VALUES(`status`)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            // Each local row becomes one batched upsert. It carries the current person id plus the
            // local ID, which the remote side stores as local_id.
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("KEY"));
                remotePs.setString(i++, rs.getString("VALUE"));
                remotePs.setInt(i++, rs.getInt("TYPE"));
                remotePs.setInt(i++, rs.getInt("STATUS"));
                remotePs.addBatch();
                count++;

                // Flushes and commits every 200 rows. With 450 local rows, commits happen after
                // rows 200 and 400, and the final flush below sends the last 50.
                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            // Runs even when the batch is empty, for example after exactly 400 rows or with an
            // empty table. This differs from the local inserts in the download, which skip an
            // empty batch.
            remotePs.executeBatch();
            remoteConn.commit();

            // The result counts rows sent, not rows the remote server actually changed.
            return count;

        } finally {
            // Resources are closed in reverse order of use. closeQuietly keeps a close failure
            // from hiding an exception thrown in the try block.
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * CustomizedRule Upload Core
     * ======================= */
    private static int uploadAllCustomizedRulesCore(Connection remoteConn) throws Exception {
        // Same pattern as the customizations upload: readiness check, local schema, remote schema,
        // column alignment, then a full-table upsert.
        ensureLocalDbReadyOrThrow();
        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCustomizedRuleSchema();

        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteCustomizedRuleSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "CUSTOMIZEDRULE", "CustomizedRule");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();

            String selectSql =
                "SELECT ID, RULENAME, CONTENT, ACTION, STATUS, DSPIDX, EXT1, EXT2, MIXMATCH FROM CUSTOMIZEDRULE";
            rs = localStmt.executeQuery(selectSql);

            remoteConn.setAutoCommit(false);

            // The update list covers every data column except the key columns person_id and
            // local_id.
            String insertSql =
                "INSERT INTO CustomizedRule (" +
                " person_id, local_id, `rulename`, `content`, `action`, `status`, `dspidx`, `ext1`, `ext2`, `mixmatch`" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  `rulename` = VALUES(`rulename`)," +
                "  `content` = VALUES(`content`)," +
                "  `action` = VALUES(`action`)," +
                "  `status` = VALUES(`status`)," +
                "  `dspidx` = VALUES(`dspidx`)," +
                "  `ext1` = VALUES(`ext1`)," +
                "  `ext2` = VALUES(`ext2`)," +
                "  `mixmatch` = VALUES(`mixmatch`)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            // Integer columns read with getInt become 0 when the local value is SQL NULL, as JDBC
            // requires. String columns pass NULL through unchanged.
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("RULENAME"));
                remotePs.setString(i++, rs.getString("CONTENT"));
                remotePs.setInt(i++, rs.getInt("ACTION"));
                remotePs.setInt(i++, rs.getInt("STATUS"));
                remotePs.setInt(i++, rs.getInt("DSPIDX"));
                remotePs.setString(i++, rs.getString("EXT1"));
                remotePs.setString(i++, rs.getString("EXT2"));
                remotePs.setString(i++, rs.getString("MIXMATCH"));
                remotePs.addBatch();
                count++;

                // Commits after every 200 rules. For example, 201 rules commit once here and once
                // after the loop.
                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * Employee Upload Core
     * ======================= */
    private static int uploadAllEmployeesCore(Connection remoteConn) throws Exception {
        // Employee upload follows the same sequence as the other cores: readiness, local schema,
        // remote schema, then column alignment.
        ensureLocalDbReadyOrThrow();

        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalEmployeeSchema();
        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteEmployeeSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "EMPLOYEE", "Employee");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();

            // Selects every employee column, including PHOTO as binary and JOINTIME, BIRTHDAY and
            // ANNIVERSARY as timestamps. Deleted rows are included too, since the select has no
            // filter.
            String selectSql =
                "SELECT ID, DELETED, FOLDERID, SUBJECT, CONTENT, FNAME, NAME, NNAME, TITLE, PHONE, ADDRESS, CPHONE, EMAIL, CNUMBER, CTOOL, WEBPAGE, " +
                "SEX, RELATION, CATEGORY, PHOTO, JOINTIME, SALARY, INSURANCE, HOURLY_RATE, SSCNUMBER, CODE, PASSWORD, IDCARD, BIRTHDAY, ANNIVERSARYTYPE, ANNIVERSARY, BANKNUMBER " +
                "FROM EMPLOYEE";
            rs = localStmt.executeQuery(selectSql);

            remoteConn.setAutoCommit(false);

            // The insert names 33 columns, person_id and local_id first. The placeholder list and
            // the setter sequence below must stay in the same order, or values land in the wrong
            // columns.
            String insertSql =
                "INSERT INTO Employee (" +
                " person_id, local_id, deleted, folderid, subject, content, fname, name, nname, " +
                " title, phone, address, cphone, email, cnumber, ctool, webpage, " +
                " sex, relation, category, photo, jointime, salary, insurance, hourly_rate, " +
                " sscnumber, code, password, idcard, birthday, anniversarytype, " +
                " anniversary, banknumber" +
                ") VALUES (" +
                " ?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                ") ON DUPLICATE KEY UPDATE" +
                "  deleted = VALUES(deleted)," +
                "  folderid = VALUES(folderid)," +
                "  subject = VALUES(subject)," +
                "  content = VALUES(content)," +
                "  fname = VALUES(fname)," +
                "  name = VALUES(name)," +
                "  nname = VALUES(nname)," +
                "  title = VALUES(title)," +
                "  phone = VALUES(phone)," +
                "  address = VALUES(address)," +
                "  cphone = VALUES(cphone)," +
                "  email = VALUES(email)," +
                "  cnumber = VALUES(cnumber)," +
                "  ctool = VALUES(ctool)," +
                "  webpage = VALUES(webpage)," +
                "  sex = VALUES(sex)," +
                "  relation = VALUES(relation)," +
                "  category = VALUES(category)," +
                "  photo = VALUES(photo)," +
                "  jointime = VALUES(jointime)," +
                "  salary = VALUES(salary)," +
                "  insurance = VALUES(insurance)," +
                "  hourly_rate = VALUES(hourly_rate)," +
                "  sscnumber = VALUES(sscnumber)," +
                "  code = VALUES(code)," +
                "  password = VALUES(password)," +
                "  idcard = VALUES(idcard)," +
                "  birthday = VALUES(birthday)," +
                "  anniversarytype = VALUES(anniversarytype)," +
                "  anniversary = VALUES(anniversary)," +
                "  banknumber = VALUES(banknumber)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            // Numeric columns such as DELETED, SEX, SALARY and HOURLY_RATE go through getInt, so a
            // local NULL is uploaded as 0.
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setInt(i++, rs.getInt("DELETED"));
                remotePs.setInt(i++, rs.getInt("FOLDERID"));
                remotePs.setString(i++, rs.getString("SUBJECT"));
                remotePs.setString(i++, rs.getString("CONTENT"));
                remotePs.setString(i++, rs.getString("FNAME"));
                remotePs.setString(i++, rs.getString("NAME"));
                remotePs.setString(i++, rs.getString("NNAME"));
                remotePs.setString(i++, rs.getString("TITLE"));
                remotePs.setString(i++, rs.getString("PHONE"));
                remotePs.setString(i++, rs.getString("ADDRESS"));
                remotePs.setString(i++, rs.getString("CPHONE"));
                remotePs.setString(i++, rs.getString("EMAIL"));
                remotePs.setString(i++, rs.getString("CNUMBER"));
                remotePs.setString(i++, rs.getString("CTOOL"));
                remotePs.setString(i++, rs.getString("WEBPAGE"));
                remotePs.setInt(i++, rs.getInt("SEX"));
                remotePs.setString(i++, rs.getString("RELATION"));
                remotePs.setString(i++, rs.getString("CATEGORY"));
                // PHOTO is copied as raw bytes. A NULL photo stays NULL on the remote side.
                remotePs.setBytes(i++, rs.getBytes("PHOTO"));
                // Timestamps pass through as read. A NULL date stays NULL, unlike the product
                // upload, which rewrites early dates.
                remotePs.setTimestamp(i++, rs.getTimestamp("JOINTIME"));
                remotePs.setInt(i++, rs.getInt("SALARY"));
                remotePs.setInt(i++, rs.getInt("INSURANCE"));
                remotePs.setInt(i++, rs.getInt("HOURLY_RATE"));
                remotePs.setString(i++, rs.getString("SSCNUMBER"));
                remotePs.setString(i++, rs.getString("CODE"));
                remotePs.setString(i++, rs.getString("PASSWORD"));
                remotePs.setString(i++, rs.getString("IDCARD"));
                remotePs.setTimestamp(i++, rs.getTimestamp("BIRTHDAY"));
                remotePs.setString(i++, rs.getString("ANNIVERSARYTYPE"));
                remotePs.setTimestamp(i++, rs.getTimestamp("ANNIVERSARY"));
                remotePs.setString(i++, rs.getString("BANKNUMBER"));
                remotePs.addBatch();
                count++;

                // Same 200-row commit cadence as the other uploads, which limits how much a
                // mid-upload failure rolls back.
                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * Hardware Upload Core
     * ======================= */
    private static int uploadAllHardwaresCore(Connection remoteConn) throws Exception {
        // Hardware rows are all sent each time, in the same sequence as the other full-table
        // uploads.
        ensureLocalDbReadyOrThrow();
        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalHardwareSchema();

        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteHardwareSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "HARDWARE", "Hardware");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            // CATEGORY here is read as an integer column, unlike the product and employee category
            // columns, which are strings.
            rs = localStmt.executeQuery("SELECT ID, NAME, CATEGORY, LANGTYPE, IP, STYLE, STATUS FROM HARDWARE");

            remoteConn.setAutoCommit(false);

            // The remote columns are backquoted, as MySQL allows.
            String insertSql =
                "INSERT INTO Hardware (" +
                " person_id, local_id, `name`, `category`, `langtype`, `ip`, `style`, `status`" +
                ") VALUES (?,?,?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  `name` = VALUES(`name`)," +
                "  `category` = VALUES(`category`)," +
                "  `langtype` = VALUES(`langtype`)," +
                "  `ip` = VALUES(`ip`)," +
                "  `style` = VALUES(`style`)," +
                "  `status` = VALUES(`status`)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            while (rs.next()) {
                int i = 1;
                // person_id comes from the license on each row, so every hardware row is stored
                // under the current person.
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("NAME"));
                remotePs.setInt(i++, rs.getInt("CATEGORY"));
                remotePs.setInt(i++, rs.getInt("LANGTYPE"));
                remotePs.setString(i++, rs.getString("IP"));
                remotePs.setInt(i++, rs.getInt("STYLE"));
                remotePs.setInt(i++, rs.getInt("STATUS"));
                remotePs.addBatch();
                count++;

                // The final partial batch is flushed after the loop. 199 rows are therefore sent
                // in one batch.
                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * Lightweight schema sync: ensure target table has all columns from source
     * ======================= */
    private static void ensureSchemaForUpload(Connection remoteConn, String localTableUpper, String remoteTableUpper) throws SQLException {
        // Borrows the local connection from a read-only statement. The remote table is the target,
        // so the remote side gains any column the local table has. Only the statement is closed;
        // the connection is left open.
        try (Statement st = PIMDBModel.getReadOnlyStatement()) {
            Connection localConn = st.getConnection();
            SchemaSyncUtil.ensureTargetHasAllSourceColumns(localConn, remoteConn, remoteTableUpper);
        }
    }

    /**
     * The reverse of ensureSchemaForUpload: the remote connection is the source and the local
     * table the target. A writable statement supplies the local connection because that table may
     * be altered.
     */
    private static void ensureSchemaForDownload(Connection remoteConn, String localTableUpper, String remoteTableUpper) throws SQLException {
        try (Statement st = PIMDBModel.getStatement()) {
            Connection localConn = st.getConnection();
            SchemaSyncUtil.ensureTargetHasAllSourceColumns(remoteConn, localConn, localTableUpper);
        }
    }

    /* =======================
     * Download All Configuration (Activation Initial + UI Re-sync)
     * ======================= */
    public static void downloadAllConfigOnceDialog(Component parent) {
        // UI entry point. It returns at once and drops the future, because the worker reports
        // results in its own message dialog.
        startConfigDownload(parent, false);
    }

    /**
     * Blocking entry point used for activation. No dialog is shown, PRODUCT is skipped, a backup
     * of the local tables is taken first, and the template person's data is downloaded.
     */
    public static void downloadInitialConfiguration() throws Exception {
        // get() below blocks until the worker thread ends, which would freeze Swing if it were
        // called on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Initial config must run on a worker");
        }
        try {
            // Waits for every step to finish. The future fails if any step recorded a failure, not
            // only on a global error.
            startConfigDownload(null, true).get();
        } catch (ExecutionException ex) {
            // The cause is the IllegalStateException built from the failure text, so the message
            // lists each failed step on its own line.
            throw new IllegalStateException(
                    "Initial configuration download failed: " + ex.getCause().getMessage(),
                    ex.getCause());
        } 
    }

    /**
     * Starts one worker thread and returns a future. The future completes normally only when no
     * step appended to the failure buffer; otherwise it completes exceptionally with that text.
     */
    private static CompletableFuture<Void> startConfigDownload(Component parent, boolean activationInitialization) {
        final CompletableFuture<Void> completion = new CompletableFuture<>();
        final int totalSteps = 9; // PRODUCT, CATEGORY, CUSTOMIZATIONS, CUSTOMIZEDRULE, EMPLOYEE, HARDWARE, SYSTEMINFO, TODO, APP_USER_CONFIG
        // A one-element array lets the dialog created on the event thread be seen by the worker
        // lambda, which polls it until it is set.
        final SyncProgressDialog[] dlgRef = new SyncProgressDialog[1];

        // The progress dialog exists only for the interactive path. During activation every UI
        // call below is skipped.
        if (!activationInitialization) {
            javax.swing.SwingUtilities.invokeLater(() -> {
                dlgRef[0] = new SyncProgressDialog(parent, "Downloading from server...", totalSteps);
                dlgRef[0].showDialog();
                dlgRef[0].updateProgress(0, "Starting...");
            });
        }

        // The worker owns both connections and runs all nine steps in order. A failure in one step
        // is recorded and the next step still runs.
        new Thread(() -> {
            final StringBuilder ok = new StringBuilder(256);
            final StringBuilder fail = new StringBuilder(256);
            // An array holds the flag because lambdas, including the final message dialog, can
            // only capture effectively final variables.
            final boolean[] hasFail = {false};

            Connection localConn = null;
            // Tracks completed steps (0..totalSteps). After finishing step i, set progress to (i).
            final java.util.concurrent.atomic.AtomicInteger step = new java.util.concurrent.atomic.AtomicInteger(0);

            // Shows the number of the step about to run without advancing the counter. finishStep
            // advances it afterwards. With two steps done, the dialog shows step 3.
            java.util.function.Consumer<String> beginStep = (title) -> {
                // Next step is (step+1) in [1..totalSteps]
                final int nextStep = step.get() + 1;
                if (!activationInitialization) {
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        if (dlgRef[0] != null) dlgRef[0].updateProgress(nextStep, title);
                    });
                }
            };
            Runnable finishStep = () -> step.incrementAndGet(); // mark one step completed

            try {
                // Wait in this background thread until the dialog object is ready.
                if (!activationInitialization) {
                    // Polls every 10 ms until the event thread has created the dialog. Any
                    // Throwable from sleep is swallowed, so the loop ends only when dlgRef[0] is
                    // set.
                    while (dlgRef[0] == null) {
                        try { Thread.sleep(10); } catch (Throwable ignore) {}
                    }
                }
                // A database that is not ready throws here, before any table is touched, and is
                // reported as a GLOBAL failure.
                ensureLocalDbReadyOrThrow();

                // Every local delete and insert below uses this connection. It is not closed by
                // this method.
                localConn = org.fentaro.client.platform.pimmodel.PIMDBConnecter.instance.getConnection();
                // One tunnel context serves all nine steps and is closed when this block exits,
                // whether normally or by exception.
                try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                // downloadPersonId, chosen just below, decides whose remote rows fill every table
                // except EMPLOYEE and APP_USER_CONFIG, which choose their own source.
                Connection remoteConn = ctx.getConnection();
                // Activation always downloads from the template person.
                final int downloadPersonId = activationInitialization
                        ? 10093
                        : CloudSyncSupport.resolveConfigDownloadPersonId(remoteConn, currentPersonId());
                // During activation the current local tables and PIMConfig.ini are backed up
                // first. If the backup throws, the outer catch records a GLOBAL failure and no
                // step runs.
                if (activationInitialization) backupInitialConfiguration(localConn);

                // 1) PRODUCT
                if (!activationInitialization) {
                // PRODUCT runs only outside activation. During activation the else branch just
                // calls finishStep, so the later step numbers stay the same.
                beginStep.accept("Downloading PRODUCT...");
                try {
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalProductSchema();
                    // PRODUCT is both the local target name and the remote name here.
                    ensureSchemaForDownload(remoteConn, "PRODUCT", "PRODUCT");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        // Buffer all remote products so the local IDs can be resolved before inserting.
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, folderid, subject, content, code, unit, price, producarea, brand, category, mnemonic, cost, qst, `index`, stock, stock1, stock2, stock3, deleted, coverdays, weekly_sales_qty, monthly_sales_qty, last_modified " +
                            "FROM Product WHERE person_id = ? ORDER BY local_id ASC");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();
                        // Copies the whole remote result into memory, so the remote cursor can be
                        // closed and the rows handed to FullProductDownloadIds.resolve before the
                        // insert loop reads them. The loop relies on the cached set's cursor
                        // sitting before the first row when resolve returns.
                        CachedRowSet downloaded = RowSetProvider.newFactory().createCachedRowSet();
                        try {
                            downloaded.populate(rs);
                        } finally {
                            // The live remote result set is closed as soon as it has been copied,
                            // even if populate fails.
                            rs.close();
                        }
                        // rs now refers to the cached copy, so the finally block closes that copy
                        // and not the already closed remote set.
                        rs = downloaded;
                        // productIds is indexed by row position in the cached set. productRow also
                        // counts rows skipped as duplicates, so the index stays aligned. With rows
                        // A, B and C where B repeats A's code, C still uses productIds.get(2).
                        final List<Integer> productIds = FullProductDownloadIds.resolve(localConn, downloaded);
                        int productRow = -1;

                        // Keep PRODUCT fully aligned with remote Product.
                        st = localConn.createStatement();
                        // Every local product is removed before the remote rows are inserted, so
                        // PRODUCT mirrors the remote list and not a merge.
                        st.executeUpdate("DELETE FROM PRODUCT");
                        // The statement is closed and nulled at once, so the finally block does
                        // not close it a second time.
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        // The remote stock column is selected but not written locally. The upload
                        // derives it again from STOCK1 + STOCK2 + STOCK3.
                        ins = localConn.prepareStatement(
                            "INSERT INTO PRODUCT (" +
                            " ID, FOLDERID, SUBJECT, CONTENT, CODE, UNIT, PRICE, PRODUCAREA, BRAND, CATEGORY, MNEMONIC, COST, QST, INDEX, " +
                            " STOCK1, STOCK2, STOCK3, DELETED, COVERDAYS, WEEKLY_SALES_QTY, MONTHLY_SALES_QTY, LAST_MODIFIED" +
                            ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                        int n = 0;
                        int skippedDuplicateCode = 0;
                        final java.util.Set<String> seenCodes = new java.util.HashSet<>();
                        while (rs.next()) {
                            productRow++;
                            String code = rs.getString("code");
                            // Codes are compared trimmed and in upper case. " ab1" and "AB1 " both
                            // become "AB1", so only the first, lowest local_id row is kept.
                            String normalizedCode = normalizeProductCodeForUniqueCheck(code);
                            // Blank or null codes normalize to an empty string and are not
                            // deduplicated, so any number of code-less products are inserted.
                            if (normalizedCode.length() > 0 && !seenCodes.add(normalizedCode)) {
                                skippedDuplicateCode++;
                                continue;
                            }

                            int x = 1;
                            // The local ID comes from the resolved list and not from the remote
                            // local_id column.
                            ins.setInt(x++, productIds.get(productRow));
                            ins.setInt(x++, rs.getInt("folderid"));
                            ins.setString(x++, rs.getString("subject"));
                            ins.setString(x++, rs.getString("content"));
                            ins.setString(x++, code);
                            ins.setString(x++, rs.getString("unit"));
                            ins.setInt(x++, rs.getInt("price"));
                            ins.setString(x++, rs.getString("producarea"));
                            ins.setString(x++, rs.getString("brand"));
                            ins.setString(x++, rs.getString("category"));
                            ins.setString(x++, rs.getString("mnemonic"));
                            ins.setInt(x++, rs.getInt("cost"));
                            ins.setInt(x++, rs.getInt("qst"));
                            ins.setInt(x++, rs.getInt("index"));
                            ins.setInt(x++, rs.getInt("stock1"));
                            ins.setInt(x++, rs.getInt("stock2"));
                            ins.setInt(x++, rs.getInt("stock3"));
                            ins.setInt(x++, rs.getInt("deleted"));
                            java.math.BigDecimal bd = rs.getBigDecimal("coverdays");
                            // A NULL coverdays is stored as zero, keeping local rows non-null for
                            // that column.
                            ins.setBigDecimal(x++, (bd == null ? java.math.BigDecimal.ZERO : bd));
                            ins.setInt(x++, rs.getInt("weekly_sales_qty"));
                            ins.setInt(x++, rs.getInt("monthly_sales_qty"));
                            // The upload sends NULL for the 1900 default; LAST_MODIFIED is NOT NULL locally.
                            ins.setTimestamp(x++, rs.getTimestamp("last_modified") == null ? Timestamp.valueOf("1900-01-01 00:00:00") : rs.getTimestamp("last_modified"));
                            ins.addBatch();
                            n++;
                            // Flushes the local batch every 200 rows to limit memory use. No
                            // commit is issued here.
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        // With 400 rows the last flush happened inside the loop and none is
                        // needed. With 0 rows nothing is executed.
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        // n counts inserted rows only, so duplicates reported as skipped are not
                        // included in the total.
                        ok.append("PRODUCT download completed, total ").append(n).append(" records");
                        if (skippedDuplicateCode > 0) {
                            ok.append(", skipped duplicate code ").append(skippedDuplicateCode);
                        }
                        ok.append(".\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    // A blank exception message is replaced by the exception's toString, so the
                    // failure line always names at least the exception class.
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("PRODUCT: ").append(m).append("\n");
                } finally {
                    // The step is counted whether it succeeded or failed, so the next progress
                    // number stays correct.
                    finishStep.run();
                }
                } else finishStep.run();

                // 2) CATEGORY
                beginStep.accept("Downloading CATEGORY...");
                try {
                    // Unlike the other download steps, CATEGORY also prepares the remote schema
                    // before reading, because it selects every column with SELECT *.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCategorySchema();
                    CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteCategorySchema(remoteConn);
                    ensureSchemaForDownload(remoteConn, "CATEGORY", "CATEGORY");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT * FROM Category WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM CATEGORY");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO CATEGORY (ID, LANG1, LANG2, LANG3, DSP_INDEX, STOCK_PLAN_WEEKS, PROFIT) VALUES (?,?,?,?,?,?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            // The remote local_id becomes the local primary key ID, so category
                            // IDs match those the upload sent.
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("lang1"));
                            ins.setString(x++, rs.getString("lang2"));
                            ins.setString(x++, rs.getString("lang3"));
                            ins.setInt(x++, rs.getInt("dsp_index"));
                            // Defaults to 3 weeks when the remote table has no stock_plan_weeks
                            // column. When it exists, its value goes through
                            // CategoryStockPlanSettings.normalize, the same call the category
                            // upload uses.
                            int plannedWeeks = 3;
                            // The metadata is scanned once per row. The loop stops at the first
                            // column label matching case-insensitively.
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                                if ("stock_plan_weeks".equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                                    plannedWeeks = CategoryStockPlanSettings.normalize(rs.getInt(i));
                                    break;
                                }
                            }
                            ins.setInt(x++, plannedWeeks);
                            ins.setString(x++, rs.getString("profit"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        // Marks every downloaded category as synced so the incremental category
                        // upload does not send them back. If this update throws,
                        // CategoryProfitSchema.ensureLocal is skipped too, and either error is
                        // ignored.
                        try (Statement updateStatement = localConn.createStatement()) {
                            updateStatement.executeUpdate("UPDATE CATEGORY SET CLOUD_SYNC_STATUS = 1");
                            CategoryProfitSchema.ensureLocal();
                        } catch (Throwable ignore) {}

                        // The CATEGORY success line has no row count, unlike PRODUCT and EMPLOYEE.
                        ok.append("CATEGORY download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("CATEGORY: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 3) CUSTOMIZATIONS
                beginStep.accept("Downloading CUSTOMIZATIONS...");
                try {
                    // Only the local schema is prepared here. Missing remote columns appear as a
                    // failed query and are reported as a CUSTOMIZATIONS failure.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCustomizationsSchema();
                    ensureSchemaForDownload(remoteConn, "CUSTOMIZATIONS", "CUSTOMIZATIONS");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, `key`, `value`, type, status FROM Customizations WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM CUSTOMIZATIONS");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO CUSTOMIZATIONS (ID, \"KEY\", \"VALUE\", TYPE, STATUS) VALUES (?,?,?,?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            // The remote local_id is reused as the local ID, so IDs match between
                            // the two databases.
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("key"));
                            ins.setString(x++, rs.getString("value"));
                            ins.setInt(x++, rs.getInt("type"));
                            ins.setInt(x++, rs.getInt("status"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        // The insert runs without a commit; the local connection's own commit mode
                        // decides when it becomes durable.
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        ok.append("CUSTOMIZATIONS download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("CUSTOMIZATIONS: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 4) CUSTOMIZEDRULE
                beginStep.accept("Downloading CUSTOMIZEDRULE...");
                try {
                    // Same replace-all pattern as CUSTOMIZATIONS: the local table is emptied and
                    // refilled from the remote rows of downloadPersonId.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCustomizedRuleSchema();
                    ensureSchemaForDownload(remoteConn, "CUSTOMIZEDRULE", "CUSTOMIZEDRULE");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, rulename, content, action, status, dspidx, ext1, ext2, mixmatch FROM CustomizedRule WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM CUSTOMIZEDRULE");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO CUSTOMIZEDRULE (ID, RULENAME, CONTENT, ACTION, STATUS, DSPIDX, EXT1, EXT2, MIXMATCH) VALUES (?,?,?,?,?,?,?,?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            // The rule's remote local_id becomes its local ID, and the other
                            // columns are copied one for one.
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("rulename"));
                            ins.setString(x++, rs.getString("content"));
                            ins.setInt(x++, rs.getInt("action"));
                            ins.setInt(x++, rs.getInt("status"));
                            ins.setInt(x++, rs.getInt("dspidx"));
                            ins.setString(x++, rs.getString("ext1"));
                            ins.setString(x++, rs.getString("ext2"));
                            ins.setString(x++, rs.getString("mixmatch"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch
                        
                        // Marks all rules as synced after the refill. Any error from this update
                        // is ignored and does not fail the step.
                        try (Statement updateStatement = localConn.createStatement()) {
                        	updateStatement.executeUpdate("UPDATE CUSTOMIZEDRULE SET CLOUD_SYNC_STATUS = 1");
                        } catch (Throwable ignore) {}

                        ok.append("CUSTOMIZEDRULE download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("CUSTOMIZEDRULE: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 5) EMPLOYEE (hourly_rate fallback on download)
                beginStep.accept("Downloading EMPLOYEE...");
                try {
                    // EMPLOYEE ignores downloadPersonId. It uses the current person's rows, or the
                    // template person's when the current person has none.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalEmployeeSchema();
                    ensureSchemaForDownload(remoteConn, "EMPLOYEE", "EMPLOYEE");

                    int myPersonId = currentPersonId();
                    // The template id is the same one used by activation and by the
                    // APP_USER_CONFIG fallback.
                    final int TEMPLATE_PERSON_ID = 10093; // template person used for EMPLOYEE fallback.

                    PreparedStatement cntPs = null;
                    ResultSet cntRs = null;
                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        // 1) Check if current person has employee rows.
                        cntPs = remoteConn.prepareStatement(
                            "SELECT COUNT(*) AS CNT FROM Employee WHERE person_id = ?");
                        // Counts the current person's employees first so the local table is only
                        // replaced once a source with rows is known.
                        cntPs.setInt(1, myPersonId);
                        cntRs = cntPs.executeQuery();

                        int myCnt = 0;
                        // With no result row the count stays 0, which leads to the template check
                        // below.
                        if (cntRs.next()) myCnt = cntRs.getInt("CNT");
                        // The count result is closed and nulled at once so the prepared statement
                        // can be reused for the template count.
                        CloudSyncSupport.closeQuietly(cntRs);
                        cntRs = null;

                        // 2) Decide source person_id for download.
                        int srcPersonId = myPersonId;
                        int srcCnt = myCnt;
                        boolean usedTemplate = false;

                        // The template is consulted only when the current person has no rows.
                        // srcPersonId switches to the template even if the template count is also
                        // 0, but then nothing is replaced.
                        if (srcCnt <= 0) {
                            cntPs.setInt(1, TEMPLATE_PERSON_ID);
                            cntRs = cntPs.executeQuery();
                            if (cntRs.next()) srcCnt = cntRs.getInt("CNT");
                            CloudSyncSupport.closeQuietly(cntRs);
                            cntRs = null;

                            srcPersonId = TEMPLATE_PERSON_ID;
                            usedTemplate = true;
                        }

                        // 3) Only replace local EMPLOYEE table after we know source has data.
			            if (srcCnt > 0) {
			                // The hourly_rate term comes from employeeHourlyRateExpression, so a
			                // remote table without that column still yields a value under the same
			                // label.
			                String selectSql =
			                    "SELECT local_id, deleted, folderid, subject, content, fname, name, nname, title, phone, address, cphone, email, cnumber, ctool, webpage, " +
			                    "sex, relation, category, photo, jointime, salary, insurance, " + employeeHourlyRateExpression(remoteConn) + ", " +
			                    "sscnumber, code, password, idcard, birthday, anniversarytype, anniversary, banknumber " +
			                    "FROM Employee WHERE person_id = ? ORDER BY local_id ASC";

			                remotePs = remoteConn.prepareStatement(selectSql);
			                // Reads the chosen source person's rows, ordered by local_id, which
			                // sets the local insert order.
			                remotePs.setInt(1, srcPersonId);
			                rs = remotePs.executeQuery();

			                st = localConn.createStatement();
			                // Unlike the other tables, EMPLOYEE is deleted only after a source
			                // with rows has been found, so a person with no remote employees keeps
			                // the local list.
			                st.executeUpdate("DELETE FROM EMPLOYEE");
			                CloudSyncSupport.closeQuietly(st);
			                st = null;

			                // 32 columns are inserted. This is the upload's 33 minus person_id,
			                // with the remote local_id becoming ID.
			                ins = localConn.prepareStatement(
			                    "INSERT INTO EMPLOYEE (" +
			                    " ID, DELETED, FOLDERID, SUBJECT, CONTENT, FNAME, NAME, NNAME, " +
			                    " TITLE, PHONE, ADDRESS, CPHONE, EMAIL, CNUMBER, CTOOL, WEBPAGE, " +
			                    " SEX, RELATION, CATEGORY, PHOTO, JOINTIME, SALARY, INSURANCE, HOURLY_RATE, " +
			                    " SSCNUMBER, CODE, PASSWORD, IDCARD, BIRTHDAY, ANNIVERSARYTYPE, " +
			                    " ANNIVERSARY, BANKNUMBER" +
			                    ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                            int n = 0;
                            while (rs.next()) {
                                int x = 1;
                                ins.setInt(x++, rs.getInt("local_id"));
                                // deleted is read and written as a boolean here, while the upload
                                // sends it with setInt.
                                ins.setBoolean(x++, rs.getBoolean("deleted"));
                                ins.setInt(x++, rs.getInt("folderid"));
                                ins.setString(x++, rs.getString("subject"));
                                ins.setString(x++, rs.getString("content"));
                                ins.setString(x++, rs.getString("fname"));
                                ins.setString(x++, rs.getString("name"));
                                ins.setString(x++, rs.getString("nname"));
                                ins.setString(x++, rs.getString("title"));
                                ins.setString(x++, rs.getString("phone"));
                                ins.setString(x++, rs.getString("address"));
                                ins.setString(x++, rs.getString("cphone"));
                                ins.setString(x++, rs.getString("email"));
                                ins.setString(x++, rs.getString("cnumber"));
                                ins.setString(x++, rs.getString("ctool"));
                                ins.setString(x++, rs.getString("webpage"));
                                ins.setInt(x++, rs.getInt("sex"));
                                ins.setString(x++, rs.getString("relation"));
                                ins.setString(x++, rs.getString("category"));
                                ins.setBytes(x++, rs.getBytes("photo"));
                                ins.setTimestamp(x++, rs.getTimestamp("jointime"));
                                ins.setInt(x++, rs.getInt("salary"));
                                ins.setInt(x++, rs.getInt("insurance"));
                                // Receives 0 when the remote table lacks hourly_rate, through the
                                // constant the select expression supplies.
                                ins.setInt(x++, rs.getInt("hourly_rate"));
                                ins.setString(x++, rs.getString("sscnumber"));
                                ins.setString(x++, rs.getString("code"));
                                ins.setString(x++, rs.getString("password"));
                                ins.setString(x++, rs.getString("idcard"));
                                ins.setTimestamp(x++, rs.getTimestamp("birthday"));
                                ins.setString(x++, rs.getString("anniversarytype"));
                                ins.setTimestamp(x++, rs.getTimestamp("anniversary"));
                                ins.setString(x++, rs.getString("banknumber"));
                                ins.addBatch();
                                n++;
                                if (n % 200 == 0) ins.executeBatch();
                            }
                            if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                            // The summary names the source person and says whether the template
                            // fallback was used.
                            ok.append("EMPLOYEE download completed from person_id=")
                              .append(srcPersonId)
                              .append(usedTemplate ? " (template fallback)" : " (current person)")
                              .append(", total ")
                              .append(n)
                              .append(" records.\n");
                        } else {
                            // Reached when both counts are zero. The success buffer notes that the
                            // local table was left as it was, and no failure is recorded.
                            ok.append("EMPLOYEE download skipped, no remote records for current person or template person_id=")
                              .append(TEMPLATE_PERSON_ID)
                              .append(". Local EMPLOYEE kept unchanged.\n");
                        }

                    } finally {
                        CloudSyncSupport.closeQuietly(cntRs);
                        CloudSyncSupport.closeQuietly(cntPs);
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("EMPLOYEE: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 6) HARDWARE
                beginStep.accept("Downloading HARDWARE...");
                try {
                    // Hardware follows the replace-all pattern using downloadPersonId.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalHardwareSchema();
                    ensureSchemaForDownload(remoteConn, "HARDWARE", "HARDWARE");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, name, category, langtype, ip, style, status FROM Hardware WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM HARDWARE");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO HARDWARE (ID, NAME, CATEGORY, LANGTYPE, IP, STYLE, STATUS) VALUES (?,?,?,?,?,?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            // The remote local_id becomes the local ID, matching the upload, which
                            // sends ID as local_id.
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("name"));
                            ins.setInt(x++, rs.getInt("category"));
                            ins.setInt(x++, rs.getInt("langtype"));
                            ins.setString(x++, rs.getString("ip"));
                            ins.setInt(x++, rs.getInt("style"));
                            ins.setInt(x++, rs.getInt("status"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        ok.append("HARDWARE download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("HARDWARE: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 7) SYSTEMINFO
                beginStep.accept("Downloading SYSTEMINFO...");
                try {
                    // SYSTEMINFO uses the same replace-all pattern. Only ID and VERSION are
                    // copied.
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalSystemInfoSchema();
                    ensureSchemaForDownload(remoteConn, "SYSTEMINFO", "SYSTEMINFO");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, version FROM SystemInfo WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM SYSTEMINFO");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO SYSTEMINFO (ID, VERSION) VALUES (?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            // The remote local_id is reused as the local ID.
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("version"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        ok.append("SYSTEMINFO download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("SYSTEMINFO: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 8) TODO
                beginStep.accept("Downloading TODO...");
                try {
                    CloudSyncSupport.LocalSchemaEnsurer.ensureLocalTodoSchema();
                    ensureSchemaForDownload(remoteConn, "TODO", "TODO");

                    PreparedStatement remotePs = null;
                    ResultSet rs = null;
                    Statement st = null;
                    PreparedStatement ins = null;
                    try {
                        remotePs = remoteConn.prepareStatement(
                            "SELECT local_id, task, schedule, done, created_at, deleted, done_at FROM Todo WHERE person_id = ?");
                        remotePs.setInt(1, downloadPersonId);
                        rs = remotePs.executeQuery();

                        st = localConn.createStatement();
                        st.executeUpdate("DELETE FROM TODO");
                        CloudSyncSupport.closeQuietly(st);
                        st = null;

                        ins = localConn.prepareStatement(
                            "INSERT INTO TODO (ID, TASK, SCHEDULE, DONE, CREATED_AT, DELETED, DONE_AT) VALUES (?,?,?,?,?,?,?)");

                        int n = 0;
                        while (rs.next()) {
                            int x = 1;
                            ins.setInt(x++, rs.getInt("local_id"));
                            ins.setString(x++, rs.getString("task"));
                            ins.setString(x++, rs.getString("schedule"));
                            ins.setInt(x++, rs.getInt("done"));
                            // created_at and done_at stay NULL when the remote values are NULL.
                            ins.setTimestamp(x++, rs.getTimestamp("created_at"));
                            ins.setInt(x++, rs.getInt("deleted"));
                            ins.setTimestamp(x++, rs.getTimestamp("done_at"));
                            ins.addBatch();
                            n++;
                            if (n % 200 == 0) ins.executeBatch();
                        }
                        if (n % 200 != 0) ins.executeBatch(); // HSQLDB refuses an empty batch

                        ok.append("TODO download completed.\n");
                    } finally {
                        CloudSyncSupport.closeQuietly(rs);
                        CloudSyncSupport.closeQuietly(remotePs);
                        CloudSyncSupport.closeQuietly(ins);
                        CloudSyncSupport.closeQuietly(st);
                    }
                } catch (Throwable ex) {
                    hasFail[0] = true;
                    String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                    fail.append("TODO: ").append(m).append("\n");
                } finally {
                    finishStep.run();
                }

                // 9) APP_USER_CONFIG (current license, template 10093 as fallback)
                beginStep.accept("Downloading APP_USER_CONFIG...");
                try {
                    // storeId currently unused in download flow, leave a default.
                    String storeId = "default";
                    try {
                        // getShopName may throw. Any failure leaves storeId at its default.
                        String sn = BarOption.getShopName();
                        if (sn != null && !sn.trim().isEmpty()) storeId = sn.trim();
                    } catch (Throwable ignoreStore) {
                        // ignore
                    }

                    // License source:
                    //   1) Always try current shop/user license first.
                    //   2) If app_user_config has no rows for current license, fallback to template 10093.
                    String myLicense = String.valueOf(currentPersonId());
                    String TEMPLATE_LICENSE = "10093";
                    // Uses the current license when app_user_config has any row for it, otherwise
                    // the template license.
                    String downloadLicense = CloudConfigSyncService.resolveAppUserConfigLicense(remoteConn, myLicense, TEMPLATE_LICENSE);
                    // Fetches all key and value pairs for the chosen license. Blank keys are
                    // dropped, and null values become empty strings.
                    Map<String, String> remote = fetchRemoteAppUserConfig(remoteConn, downloadLicense);

                    // Activation must not run with an empty template. Outside activation an empty
                    // result is passed on, and the apply method skips it.
                    if (activationInitialization && remote.isEmpty()) {
                        throw new IllegalStateException("The configuration template is empty");
                    }
                    final String remoteKeySummary = summarizeConfigKeys(remote);
                    // Replaces the runtime option table and saves it. Errors come back as a
                    // message string instead of an exception.
                    final String applyResultSummary = applyRemoteConfigToRuntimeAndSave(remote);
                    // Failure is detected by the exact message prefix that
                    // applyRemoteConfigToRuntimeAndSave returns, so the two strings must stay
                    // identical.
                    if (activationInitialization && applyResultSummary.startsWith("APP_USER_CONFIG apply failed:")) {
                        throw new IllegalStateException(applyResultSummary);
                    }
                    L.i("CloudConfigSync", "APP_USER_CONFIG downloaded from license=" + downloadLicense + ", total=" + remote.size() + ", keys=" + remoteKeySummary);
                    L.i("CloudConfigSync", applyResultSummary);
                } catch (Exception t) {
                    hasFail[0] = true;
                    fail.append("APP_USER_CONFIG download failed: ").append(String.valueOf(t)).append("\n");
                    L.e("CloudConfigSync", "APP_USER_CONFIG download failed", t);
                }
                // Runs outside the try, so the step counts as finished after a caught failure as
                // well.
                finishStep.run();
                }

            } catch (Throwable ex) {
                // Catches failures outside the per-step blocks, such as an unready database, a
                // failed tunnel, the backup or the person lookup. Steps not yet reached are then
                // not run at all.
                hasFail[0] = true;
                String m = (ex.getMessage() == null || ex.getMessage().trim().isEmpty()) ? String.valueOf(ex) : ex.getMessage();
                fail.append("GLOBAL: ").append(m).append("\n");
            } finally {
                // The dialog is closed on the event thread, after any progress updates already
                // queued there.
                if (!activationInitialization) {
                javax.swing.SwingUtilities.invokeLater(() -> {
                    if (dlgRef[0] != null) dlgRef[0].closeDialog();
                });
                }

                // Success lines come first and failure lines after them. During activation this
                // text is built but not shown.
                StringBuilder msg = new StringBuilder(512);
                msg.append("Config sync result:\n\n");
                if (ok.length() > 0) msg.append(ok).append("\n");
                if (fail.length() > 0) msg.append("Failures:\n").append(fail);

                // The interactive path shows a warning when any step failed and an information
                // message otherwise.
                if (!activationInitialization) {
                    javax.swing.SwingUtilities.invokeLater(() ->
                        javax.swing.JOptionPane.showMessageDialog(
                            parent,
                            msg.toString(),
                            hasFail[0] ? "Download Finished (with errors)" : "Download Completed",
                            hasFail[0] ? javax.swing.JOptionPane.WARNING_MESSAGE : javax.swing.JOptionPane.INFORMATION_MESSAGE
                        )
                    );
                }

                // The future carries the failure text. downloadInitialConfiguration turns it back
                // into an exception for its caller.
                if (hasFail[0]) {
                    completion.completeExceptionally(new IllegalStateException(fail.toString()));
                } else {
                    completion.complete(null);
                }
            }
        }, "DownloadAllConfigWithProgressThread").start();
        return completion;
    }

    /**
     * Writes a JSON snapshot of the local configuration tables, keyed by table name, under
     * backups/activation-config relative to the working directory. PRODUCT is not in the list
     * because activation does not replace it.
     */
    private static void backupInitialConfiguration(Connection local) throws Exception {
        Path directory = Paths.get("backups", "activation-config");
        Files.createDirectories(directory);
        // createTempFile adds a unique part between prefix and suffix, so repeated activations of
        // the same person do not overwrite each other.
        Path file = Files.createTempFile(directory, "config-" + currentPersonId() + '-', ".json");
        JSONObject tables = new JSONObject();
        for (String table : new String[] { "CATEGORY", "CUSTOMIZATIONS", "CUSTOMIZEDRULE", "EMPLOYEE", "HARDWARE", "SYSTEMINFO", "TODO" }) {
            // Tables are looked up by exact upper-case name. A table that does not exist is
            // skipped, and no key is written for it.
            try (ResultSet found = local.getMetaData().getTables(null, null, table, new String[] {"TABLE"})) {
                if (!found.next()) continue;
            }
            JSONArray rows = new JSONArray();
            try (Statement st = local.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
                java.sql.ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        // JSON keys are the column labels. SQL NULL becomes JSONObject.NULL, so
                        // the key is still written.
                        row.put(md.getColumnLabel(c), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
            }
            tables.put(table, rows);
        }
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            out.write(tables.toString().getBytes(StandardCharsets.UTF_8));
            // Forces the file contents to disk before the tables are replaced.
            out.getFD().sync();
        }
        Path config = Paths.get(CASUtility.getPIMDirPath(), "PIMConfig.ini");
        // PIMConfig.ini is copied beside the JSON with ".ini" added to the full name.
        // "config-7-123.json" gives "config-7-123.json.ini". A missing ini is skipped.
        if (Files.exists(config)) Files.copy(config, file.resolveSibling(file.getFileName().toString() + ".ini"));
    }

    /**
     * Probes the remote Employee columns with a query that returns no rows. It returns either the
     * bare column name or a constant aliased as hourly_rate, so getInt("hourly_rate") works in
     * both cases.
     */
    static String employeeHourlyRateExpression(Connection remote) throws SQLException {
        try (Statement st = remote.createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM Employee WHERE 1=0")) {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            // Labels are compared case-insensitively, so HOURLY_RATE and hourly_rate both count as
            // present.
            for (int c = 1; c <= md.getColumnCount(); c++) if ("hourly_rate".equalsIgnoreCase(md.getColumnLabel(c))) return "hourly_rate";
        }
        return "0 AS hourly_rate";
    }

    /**
     * A null or blank license goes straight to the fallback. Otherwise a one-row probe decides,
     * and the trimmed license is returned when any row exists.
     */
    private static String resolveAppUserConfigLicense(Connection remoteConn, String myLicense, String fallbackLicense) throws SQLException {
        if (myLicense == null || myLicense.trim().isEmpty()) return fallbackLicense;

        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = remoteConn.prepareStatement("SELECT 1 FROM app_user_config WHERE license = ? LIMIT 1");
            ps.setString(1, myLicense.trim());
            rs = ps.executeQuery();
            return rs.next() ? myLicense.trim() : fallbackLicense;
        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(ps);
        }
    }

    /**
     * Returns a summary string in every case: a skip message for a null or empty map, a success
     * line with the hash size before and after, or a failure line carrying the caught exception.
     */
    private static String applyRemoteConfigToRuntimeAndSave(Map<String, String> remoteConfig) {
        if (remoteConfig == null || remoteConfig.isEmpty()) {
            return "APP_USER_CONFIG apply skipped: no remote entries, local hash/PIMConfig.ini unchanged.";
        }
        try {
            java.util.Hashtable hash = CustOpts.custOps.hash;
            int oldSize;
            int newSize;
            boolean depanneurThemeApplied = false;
            // Product check and merge run under the hashtable's monitor, so other code locking the
            // same table sees the old or the new options, never a half-built set.
            synchronized (hash) {
                oldSize = hash.size();
                // The theme depends on the local PRODUCT table at this moment. Outside activation
                // that is the product list just downloaded in step 1.
                depanneurThemeApplied = hasLocalProducts();
                mergeRemoteConfiguration(hash, remoteConfig, depanneurThemeApplied);
                newSize = hash.size();
            }
            // Saves after the lock is released. A save failure is reported by the catch below,
            // while the in-memory merge stays in place.
            CustOpts.custOps.saveData();
            return "APP_USER_CONFIG applied to local hash ("
                    + oldSize + " -> " + newSize + " entries)"
                    + (depanneurThemeApplied ? ", depanneur theme overrides applied" : "")
                    + " and saved to "
                    + CASUtility.getPIMDirPath().concat("PIMConfig.ini");
        } catch (Exception t) {
            L.e("CloudConfigSyncService", "Failed to apply remote config and save.", t);
            return "APP_USER_CONFIG apply failed: " + String.valueOf(t);
        }
    }

    /**
     * Rebuilds the table from the remote map. Protected local keys are copied first, the table is
     * cleared and filled, then those keys are put back. Local {License:A, x:1} with remote
     * {License:B, y:2} gives {License:A, y:2}.
     */
    static void mergeRemoteConfiguration(Hashtable hash, Map<String, String> remoteConfig, boolean applyTheme) {
        Map<String, Object> preserved = snapshotProtectedLocalConfig(hash);
        hash.clear();
        // Hashtable rejects null keys and values. The fetch step supplies only non-blank keys, and
        // it turns null values into empty strings.
        hash.putAll(remoteConfig);
        restoreProtectedLocalConfig(hash, preserved);
        // The theme is applied last, so its keys replace whatever remote values they had.
        if (applyTheme) applyDepanneurTheme(hash);
    }

    private static Map<String, Object> snapshotProtectedLocalConfig(Hashtable hash) {
        LinkedHashMap<String, Object> preserved = new LinkedHashMap<>();
        // Only keys present locally are kept. A protected key that exists only in the remote map
        // keeps the remote value after the merge.
        String[] protectedKeys = {
                "bigbangAccountId", "bigbangConfigInitialized", "bigbangSnapshotPending",
                "alan", "limitation", "cola", "leeyo", "jingqi", "ningmeng", "aika",
                "mandatoryAuthorizationCode", "billingNumber", "activatedTimes", "deviceid",
                "certificateSerialNumberSRS", "certificateSerialNumberWebSRM", "idSev", "idVers",
                "dbHost", "dbport", "serverHost", "serverIp",
                "License", "BillHeadInfo", "ActivateTimeLeft", "LastSuccessStr",
                "sshHost", "sshPort", "sshUser", "sshPassword", "mysqlUser", "mysqlPassword"
        };
        // Insertion order follows the array, so keys are restored in this order.
        for (String key : protectedKeys) if (hash.containsKey(key)) preserved.put(key, hash.get(key));
        return preserved;
    }

    private static void restoreProtectedLocalConfig(Hashtable hash, Map<String, Object> preservedLocalKeys) {
        // With no protected key present, the merged table is exactly the remote map.
        if (preservedLocalKeys == null || preservedLocalKeys.isEmpty()) return;
        for (Map.Entry<String, Object> entry : preservedLocalKeys.entrySet()) {
            hash.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Reports whether any product has a DELETED value other than -1. NULL counts as 0, so such
     * rows qualify.
     */
    private static boolean hasLocalProducts() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            ensureLocalDbReadyOrThrow();
            stmt = PIMDBModel.getReadOnlyStatement();
            rs = stmt.executeQuery("SELECT 1 FROM PRODUCT WHERE COALESCE(DELETED,0) <> -1 FETCH FIRST 1 ROWS ONLY");
            return rs.next();
        } catch (Exception t) {
            L.e("CloudConfigSyncService", "Failed to determine local PRODUCT existence.", t);
            return false;
        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(stmt);
        }
    }

    /**
     * Writes sixteen fixed appearance keys into the table, replacing any values already there.
     */
    private static void applyDepanneurTheme(java.util.Hashtable hash) {
        hash.put("background_app", "f7f1e8");
        hash.put("background_menu", "8c7154");
        hash.put("foreground_menu", "f9f3ea");

        hash.put("background_leftbar", "a3835f");
        hash.put("foreground_leftbar", "fff7ec");

        hash.put("background_subpage", "f3eadc");
        hash.put("foreground_app", "4f3f31");

        hash.put("background_footArea", "8a6d50");
        hash.put("foreground_footArea", "f8f0e6");
        hash.put("background_foot", "f2e7d7");

        hash.put("background_operator", "a88354");
        hash.put("foreground_operator", "fff8ee");
        hash.put("hover_background_operator", "8e6b43");
        hash.put("color_operator", "fff8ee");
        hash.put("link_mouseover", "e7c48f");
        hash.put("moneyColor", "8aa63c");
    }

    /* =======================
     * Upload All Configuration (UI Sync)
     * ======================= */
    public static void uploadAllConfigOnceDialog(Component parent) {
        // Nine steps, matching the order of the blocks below. The last step is USER_CONFIG.
        final int totalSteps = 9;
        final SyncProgressDialog[] dlgRef = new SyncProgressDialog[1];

        // The dialog is built on the event thread. The worker below waits until it exists.
        javax.swing.SwingUtilities.invokeLater(() -> {
            dlgRef[0] = new SyncProgressDialog(parent, "Uploading to server...", totalSteps);
            dlgRef[0].showDialog();
        });

        // One worker runs all upload steps with a single remote connection and collects success
        // and failure text for the final message.
        new Thread(() -> {
            final StringBuilder ok = new StringBuilder(256);
            final StringBuilder fail = new StringBuilder(256);
            final boolean[] hasFail = {false};

            try {
                // Wait in this background thread until the dialog object is ready.
                while (dlgRef[0] == null) {
                    // Polls every 20 ms. Only InterruptedException is swallowed, so the loop
                    // continues until the dialog reference is set.
                    try { Thread.sleep(20); } catch (InterruptedException ignore) {}
                }

                final java.util.concurrent.atomic.AtomicInteger step = new java.util.concurrent.atomic.AtomicInteger(0);
                // No null check is needed here, because the wait above guarantees the dialog
                // reference is set.
                java.util.function.Consumer<String> beginStep = (title) -> {
                    final int nextStep = step.get() + 1; // 1..9
                    javax.swing.SwingUtilities.invokeLater(() -> dlgRef[0].updateProgress(nextStep, title));
                };

                // If the database is not ready, the whole upload aborts before any remote
                // connection is opened.
                ensureLocalDbReadyOrThrow();

                try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                Connection remoteConn = ctx.getConnection();
                // A null connection aborts all steps at once, through the outer catch.
                if (remoteConn == null) {
                    throw new IllegalStateException("Remote connection is null.");
                }

                // 1) PRODUCT
                beginStep.accept("Uploading PRODUCT...");
                try {
                    // Uploads only products whose CLOUD_SYNC_STATUS is 0, then marks them synced.
                    uploadAllProductsCore(remoteConn);
                    ok.append("PRODUCT upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    // Only the exception message is kept here. A null message appears as the text
                    // "null", while the full stack goes to the log.
                    fail.append("PRODUCT upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "PRODUCT upload failed", ex);
                }
                // The counter advances after each step, whatever its outcome, so the next
                // beginStep shows the next number.
                step.incrementAndGet();

                // 2) CATEGORY
                beginStep.accept("Uploading CATEGORY...");
                try {
                    // Uploads only unsynced categories, then marks them synced.
                    uploadAllCategoriesCore(remoteConn);
                    ok.append("CATEGORY upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("CATEGORY upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "CATEGORY upload failed", ex);
                }
                step.incrementAndGet();

                // 3) CUSTOMIZATIONS
                beginStep.accept("Uploading CUSTOMIZATIONS...");
                try {
                    uploadAllCustomizationsCore(remoteConn);
                    ok.append("CUSTOMIZATIONS upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("CUSTOMIZATIONS upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "CUSTOMIZATIONS upload failed", ex);
                }
                step.incrementAndGet();

                // 4) CUSTOMIZEDRULE
                beginStep.accept("Uploading CUSTOMIZEDRULE...");
                try {
                    uploadAllCustomizedRulesCore(remoteConn);
                    ok.append("CUSTOMIZEDRULE upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("CUSTOMIZEDRULE upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "CUSTOMIZEDRULE upload failed", ex);
                }
                step.incrementAndGet();

                // 5) EMPLOYEE
                beginStep.accept("Uploading EMPLOYEE...");
                try {
                    uploadAllEmployeesCore(remoteConn);
                    ok.append("EMPLOYEE upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("EMPLOYEE upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "EMPLOYEE upload failed", ex);
                }
                step.incrementAndGet();

                // 6) HARDWARE
                beginStep.accept("Uploading HARDWARE...");
                try {
                    uploadAllHardwaresCore(remoteConn);
                    ok.append("HARDWARE upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("HARDWARE upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "HARDWARE upload failed", ex);
                }
                step.incrementAndGet();

                // 7) SYSTEMINFO
                beginStep.accept("Uploading SYSTEMINFO...");
                try {
                    uploadSystemInfoCore(remoteConn);
                    ok.append("SYSTEMINFO upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("SYSTEMINFO upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "SYSTEMINFO upload failed", ex);
                }
                step.incrementAndGet();

                // 8) TODO
                beginStep.accept("Uploading TODO...");
                try {
                    uploadTodosCore(remoteConn);
                    ok.append("TODO upload completed.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("TODO upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "TODO upload failed", ex);
                }
                step.incrementAndGet();

                // 9) USER_CONFIG
                beginStep.accept("Uploading USER_CONFIG...");
                try {
                    // The option upload is handed to CustOptsUploader. Its return value is shown
                    // as the number of entries.
                    int c = CustOptsUploader.uploadCurrentUserConfig(parent);
                    ok.append("USER_CONFIG upload completed, total ").append(c).append(" entries.\n");
                } catch (Exception ex) {
                    hasFail[0] = true;
                    fail.append("USER_CONFIG upload failed: ").append(ex.getMessage()).append("\n");
                    L.e("CloudUpload", "USER_CONFIG upload failed", ex);
                }
                step.incrementAndGet();
                }

            } catch (Exception ex) {
                hasFail[0] = true;
                fail.append("Upload aborted: ").append(ex.getMessage()).append("\n");
                L.e("CloudUpload", "Upload aborted", ex);
            } finally {
                // The dialog is closed even after an abort, through a task queued on the event
                // thread.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    if (dlgRef[0] != null) dlgRef[0].closeDialog();
                });
            }

            // Success lines come first, then a blank line and the failures, if any.
            String message = (ok.length() == 0 ? "" : ok.toString())
                    + (fail.length() == 0 ? "" : "\n" + fail.toString());

            // Unlike the download, which shows a warning, a failed upload shows an error icon. An
            // empty message is replaced with a fixed notice.
            javax.swing.SwingUtilities.invokeLater(() ->
                javax.swing.JOptionPane.showMessageDialog(
                    parent,
                    message.isEmpty() ? "No upload tasks executed." : message,
                    hasFail[0] ? "Upload Finished (with errors)" : "Upload Completed",
                    hasFail[0] ? javax.swing.JOptionPane.ERROR_MESSAGE : javax.swing.JOptionPane.INFORMATION_MESSAGE
                )
            );
        }, "CloudUploadAllConfigWithProgressThread").start();
    }

    /* =======================
     * Silent Product Upload (Flush)
     * ======================= */
    public static void uploadProductsSilently() throws Exception {
        // Uploads changed products and then changed categories with no dialog, reporting through
        // the BarFrame status text. Any exception reaches the caller, and a product failure means
        // categories are not attempted.
        ensureLocalDbReadyOrThrow();

        try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
            int productCount = uploadAllProductsCore(ctx.getConnection());
            int categoryCount = uploadAllCategoriesCore(ctx.getConnection());
            BarFrame.setProductSyncStatus("Product upload completed: "
                    + productCount + " changed product(s), "
                    + categoryCount + " changed categor(y/ies)");
        }
    }

    /* =======================
     * PRODUCT Upload Core
     * ======================= */
    private static int uploadAllProductsCore(Connection remoteConn) throws Exception {
        // Incremental product upload. It sends only rows flagged CLOUD_SYNC_STATUS = 0, first
        // adopting remote rows that have no local_id by code. Remote rows are overwritten only by
        // data at least as new, and every local row is then flagged as synced.
        ensureLocalDbReadyOrThrow();

        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalProductSchema();
        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteProductSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "PRODUCT", "PRODUCT");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        PreparedStatement reconcile = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            // SUM returns NULL on an empty table, and getInt then gives 0. With 120 products, 7 of
            // them pending, the status reads "0/7 changed (120 total)".
            try (ResultSet counts = localStmt.executeQuery(
                    "SELECT COUNT(*), SUM(CASE WHEN CLOUD_SYNC_STATUS = 0 THEN 1 ELSE 0 END) FROM PRODUCT")) {
                if (counts.next()) {
                    int total = counts.getInt(1);
                    int pending = counts.getInt(2);
                    BarFrame.setProductSyncStatus("Uploading products: 0/" + pending + " changed (" + total + " total)");
                }
            }
            String selectSql =
            		"SELECT ID, FOLDERID, SUBJECT, CONTENT, CODE, UNIT, PRICE, PRODUCAREA, BRAND, CATEGORY, MNEMONIC, COST, QST, INDEX, " +
            			        "(COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, " +
            			        "STOCK1, STOCK2, STOCK3, " +
            		            "DELETED, COVERDAYS, WEEKLY_SALES_QTY, MONTHLY_SALES_QTY, LAST_MODIFIED " +
            		            "FROM PRODUCT WHERE CLOUD_SYNC_STATUS = 0";

            rs = localStmt.executeQuery(selectSql);

            remoteConn.setAutoCommit(false);

            // Each column changes only when the incoming last_modified is at least the stored one.
            // MySQL applies the assignments left to right, so last_modified must stay the final
            // assignment, or the later comparisons would see the new time.
            String insertSql =
                "INSERT INTO Product (" +
                " person_id, local_id, folderid, subject, content, code, unit, price, producarea, brand, category, mnemonic, cost, qst, `index`, " +
                " stock, stock1, stock2, stock3, deleted, coverdays, weekly_sales_qty, monthly_sales_qty, last_modified" +
                ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  folderid = IF(VALUES(last_modified) >= last_modified, VALUES(folderid), folderid)," +
                "  subject = IF(VALUES(last_modified) >= last_modified, VALUES(subject), subject)," +
                "  content = IF(VALUES(last_modified) >= last_modified, VALUES(content), content)," +
                "  code = IF(VALUES(last_modified) >= last_modified, VALUES(code), code)," +
                "  unit = IF(VALUES(last_modified) >= last_modified, VALUES(unit), unit)," +
                "  price = IF(VALUES(last_modified) >= last_modified, VALUES(price), price)," +
                "  producarea = IF(VALUES(last_modified) >= last_modified, VALUES(producarea), producarea)," +
                "  brand = IF(VALUES(last_modified) >= last_modified, VALUES(brand), brand)," +
                "  category = IF(VALUES(last_modified) >= last_modified, VALUES(category), category)," +
                "  mnemonic = IF(VALUES(last_modified) >= last_modified, VALUES(mnemonic), mnemonic)," +
                "  cost = IF(VALUES(last_modified) >= last_modified, VALUES(cost), cost)," +
                "  qst = IF(VALUES(last_modified) >= last_modified, VALUES(qst), qst)," +
                "  `index` = IF(VALUES(last_modified) >= last_modified, VALUES(`index`), `index`)," +
                "  stock = IF(VALUES(last_modified) >= last_modified, VALUES(stock), stock)," +
                "  stock1 = IF(VALUES(last_modified) >= last_modified, VALUES(stock1), stock1)," +
                "  stock2 = IF(VALUES(last_modified) >= last_modified, VALUES(stock2), stock2)," +
                "  stock3 = IF(VALUES(last_modified) >= last_modified, VALUES(stock3), stock3)," +
                "  deleted = IF(VALUES(last_modified) >= last_modified, VALUES(deleted), deleted)," +
                "  coverdays = IF(VALUES(last_modified) >= last_modified, VALUES(coverdays), coverdays)," +
                "  weekly_sales_qty = IF(VALUES(last_modified) >= last_modified, VALUES(weekly_sales_qty), weekly_sales_qty)," +
                "  monthly_sales_qty = IF(VALUES(last_modified) >= last_modified, VALUES(monthly_sales_qty), monthly_sales_qty)," +
                "  last_modified = IF(VALUES(last_modified) >= last_modified, VALUES(last_modified), last_modified)";

            remotePs = remoteConn.prepareStatement(insertSql);
            // Remote rows of this person that have no local_id yet are adopted by matching code,
            // so the upload updates them instead of adding a new product.
            reconcile = remoteConn.prepareStatement(
                    "UPDATE Product SET local_id=? WHERE person_id=? AND local_id IS NULL AND code=?");

            int count = 0;
            while (rs.next()) {
                int i = 1;
                // The person id is parsed once per row and used for both the adoption and the
                // upsert.
                int personId = currentPersonId();
                int localId = rs.getInt("ID");
                reconcile.setInt(1, localId);
                reconcile.setInt(2, personId);
                reconcile.setString(3, rs.getString("CODE"));
                reconcile.executeUpdate();
                remotePs.setInt(i++, personId);
                remotePs.setInt(i++, localId);
                remotePs.setInt(i++, rs.getInt("FOLDERID"));
                remotePs.setString(i++, rs.getString("SUBJECT"));
                remotePs.setString(i++, rs.getString("CONTENT"));
                remotePs.setString(i++, rs.getString("CODE"));
                remotePs.setString(i++, rs.getString("UNIT"));
                // Price, cost, stock and sales values are sent as BigDecimal, keeping any fraction
                // the local columns hold.
                remotePs.setBigDecimal(i++, rs.getBigDecimal("PRICE"));
                remotePs.setString(i++, rs.getString("PRODUCAREA"));
                remotePs.setString(i++, rs.getString("BRAND"));
                remotePs.setString(i++, rs.getString("CATEGORY"));
                remotePs.setString(i++, rs.getString("MNEMONIC"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("COST"));
                remotePs.setInt(i++, rs.getInt("QST"));
                remotePs.setInt(i++, rs.getInt("INDEX"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("STOCK"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("STOCK1"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("STOCK2"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("STOCK3"));
                remotePs.setInt(i++, rs.getInt("DELETED"));
                // A NULL coverdays is sent as zero, matching the download, which also turns NULL
                // into zero.
                remotePs.setBigDecimal(i++, java.util.Objects.requireNonNullElse(rs.getBigDecimal("COVERDAYS"), java.math.BigDecimal.ZERO));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("WEEKLY_SALES_QTY"));
                remotePs.setBigDecimal(i++, rs.getBigDecimal("MONTHLY_SALES_QTY"));
                // Times before 1970 are sent as NULL, which by the rule above leaves an existing
                // remote row unchanged.
                remotePs.setTimestamp(i++, normalizeProductUploadTimestamp(rs.getTimestamp("LAST_MODIFIED")));

                remotePs.addBatch();
                count++;
                // Status text is updated on the first row and then every 25th: rows 1, 25, 50 and
                // so on.
                if (count == 1 || count % 25 == 0) {
                    BarFrame.setProductSyncStatus("Uploading products: " + count + " changed product(s) ...");
                }
                // Commits every 200 rows. The adoption updates run on the same connection and are
                // committed with the next commit.
                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            // Closed before the final commit. The finally block closes it again quietly.
            reconcile.close();
            remoteConn.commit();

            try {
                try (Statement st = PIMDBModel.getStatement()) {
                    // Marks every local product as synced, not only the rows selected above. A
                    // failure here is only logged, and rows left at 0 are sent again on the next
                    // upload.
                    st.executeUpdate("UPDATE PRODUCT SET CLOUD_SYNC_STATUS = 1");
                }
            } catch (Exception ex) {
                L.e("CloudProductSync", "Failed to update PRODUCT.CLOUD_SYNC_STATUS (can be ignored)", ex);
            }

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(reconcile);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /**
     * Maps null and any time before 1970-01-01 00:00 to null, and passes later times through. The
     * bound comes from Timestamp.valueOf, so it is read in the JVM's default time zone.
     */
    private static Timestamp normalizeProductUploadTimestamp(Timestamp value) {
        if (value == null) {
            return null;
        }

        final Timestamp minimum = Timestamp.valueOf("1970-01-01 00:00:00");

        // Example: the download's 1900-01-01 default is earlier than the bound, so it is uploaded
        // as NULL.
        if (value.before(minimum)) {
            return null;
        }

        return value;
    }

    /* =======================
     * CATEGORY Upload Core
     * ======================= */
    private static int uploadAllCategoriesCore(Connection remoteConn) throws Exception {
        // Incremental category upload. It sends rows with CLOUD_SYNC_STATUS = 0, normalizing the
        // stock plan weeks, and then flags all categories as synced.
        ensureLocalDbReadyOrThrow();

        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalCategorySchema();
        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteCategorySchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "CATEGORY", "CATEGORY");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            // Upload only category rows that are newly created or modified locally.
            rs = localStmt.executeQuery("SELECT ID, LANG1, LANG2, LANG3, DSP_INDEX, STOCK_PLAN_WEEKS, PROFIT FROM CATEGORY WHERE CLOUD_SYNC_STATUS = 0");

            remoteConn.setAutoCommit(false);

            String insertSql =
                "INSERT INTO Category (" +
                " person_id, local_id, lang1, lang2, lang3, dsp_index, stock_plan_weeks, profit" +
                ") VALUES (?,?,?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  lang1 = VALUES(lang1)," +
                "  lang2 = VALUES(lang2)," +
                "  lang3 = VALUES(lang3)," +
                "  profit = VALUES(profit)," +
                "  dsp_index = VALUES(dsp_index)," +
                "  stock_plan_weeks = VALUES(stock_plan_weeks)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("LANG1"));
                remotePs.setString(i++, rs.getString("LANG2"));
                remotePs.setString(i++, rs.getString("LANG3"));
                remotePs.setInt(i++, rs.getInt("DSP_INDEX"));
                // Weeks go through the same CategoryStockPlanSettings.normalize call the download
                // uses, so both directions store normalized values.
                remotePs.setInt(i++, CategoryStockPlanSettings.normalize(rs.getInt("STOCK_PLAN_WEEKS")));
                remotePs.setString(i++, rs.getString("PROFIT"));
                remotePs.addBatch();
                count++;

                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            // A failure to set the flag is only logged, and those categories are sent again next
            // time.
            try {
                try (Statement st = PIMDBModel.getStatement()) {
                    st.executeUpdate("UPDATE CATEGORY SET CLOUD_SYNC_STATUS = 1");
                }
            } catch (Exception ex) {
                L.e("CloudProductSync", "Failed to update CATEGORY.CLOUD_SYNC_STATUS (can be ignored)", ex);
            }

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * SYSTEMINFO Upload Core
     * ======================= */
    private static int uploadSystemInfoCore(Connection remoteConn) throws Exception {
        // Sends every SYSTEMINFO row on each call, keyed by person id and local ID.
        ensureLocalDbReadyOrThrow();

        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalSystemInfoSchema();
        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteSystemInfoSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "SYSTEMINFO", "SystemInfo");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            rs = localStmt.executeQuery("SELECT ID, VERSION FROM SYSTEMINFO");

            remoteConn.setAutoCommit(false);

            // Only version changes when a row already exists.
            String insertSql =
                "INSERT INTO SystemInfo (" +
                " person_id, local_id, version" +
                ") VALUES (?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  version = VALUES(version)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("VERSION"));
                remotePs.addBatch();
                count++;

                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * TODO Upload Core
     * ======================= */
    private static int uploadTodosCore(Connection remoteConn) throws Exception {
        ensureLocalDbReadyOrThrow();

        CloudSyncSupport.LocalSchemaEnsurer.ensureLocalTodoSchema();
        CloudSyncSupport.RemoteSchemaEnsurer.ensureRemoteTodoSchema(remoteConn);
        ensureSchemaForUpload(remoteConn, "TODO", "Todo");

        Statement localStmt = null;
        PreparedStatement remotePs = null;
        ResultSet rs = null;

        try {
            localStmt = PIMDBModel.getReadOnlyStatement();
            rs = localStmt.executeQuery("SELECT ID, TASK, SCHEDULE, DONE, CREATED_AT, DELETED FROM TODO");

            remoteConn.setAutoCommit(false);

            // On a key conflict all five data columns, created_at included, are overwritten.
            String insertSql =
                "INSERT INTO Todo (" +
                " person_id, local_id, task, schedule, done, created_at, deleted" +
                ") VALUES (?,?,?,?,?,?,?)" +
                " ON DUPLICATE KEY UPDATE" +
                "  task = VALUES(task)," +
                "  schedule = VALUES(schedule)," +
                "  done = VALUES(done)," +
                "  created_at = VALUES(created_at)," +
                "  deleted = VALUES(deleted)";

            remotePs = remoteConn.prepareStatement(insertSql);

            int count = 0;
            while (rs.next()) {
                int i = 1;
                remotePs.setInt(i++, currentPersonId());
                remotePs.setInt(i++, rs.getInt("ID"));
                remotePs.setString(i++, rs.getString("TASK"));
                remotePs.setString(i++, rs.getString("SCHEDULE"));
                remotePs.setInt(i++, rs.getInt("DONE"));
                remotePs.setTimestamp(i++, rs.getTimestamp("CREATED_AT"));
                remotePs.setInt(i++, rs.getInt("DELETED"));
                remotePs.addBatch();
                count++;

                if (count % 200 == 0) {
                    remotePs.executeBatch();
                    remoteConn.commit();
                }
            }
            remotePs.executeBatch();
            remoteConn.commit();

            return count;

        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(remotePs);
            CloudSyncSupport.closeQuietly(localStmt);
        }
    }

    /* =======================
     * Helpers
     * ======================= */
    private static Map<String, String> fetchRemoteAppUserConfig(Connection remoteConn, String license) throws SQLException {
        // Builds a key-to-value map for one license. When duplicate keys occur, the later row
        // wins. Keys are stored as read and not trimmed.
        final Map<String, String> map = new HashMap<String, String>();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = remoteConn.prepareStatement("SELECT cfg_key, cfg_value FROM app_user_config WHERE license = ?");
            ps.setString(1, license);
            rs = ps.executeQuery();
            while (rs.next()) {
                String k = rs.getString(1);
                String v = rs.getString(2);
                // Blank keys are skipped, and null values become empty strings, because the map
                // later feeds a Hashtable, which rejects nulls.
                if (k == null || k.trim().length() == 0) continue;
                map.put(k, v == null ? "" : v);
            }
            return map;
        } finally {
            CloudSyncSupport.closeQuietly(rs);
            CloudSyncSupport.closeQuietly(ps);
        }
    }

    /**
     * Returns the keys sorted and joined with ", " for the log line: {b, a} gives "a, b". An empty
     * or null map gives "(none)".
     */
    private static String summarizeConfigKeys(Map<String, String> remoteConfig) {
        if (remoteConfig == null || remoteConfig.isEmpty()) {
            return "(none)";
        }
        List<String> keys = new ArrayList<String>(remoteConfig.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(keys.get(i));
        }
        return sb.toString();
    }

    /**
     * null becomes an empty string, and any other code is trimmed and upper-cased, so "  x1 " and
     * "X1" compare equal.
     */
    private static String normalizeProductCodeForUniqueCheck(String code) {
        return code == null ? "" : code.trim().toUpperCase();
    }

    /**
     * Replaces the whole option table with the given map and saves it. Unlike
     * applyRemoteConfigToRuntimeAndSave, no protected local keys are kept and no theme is applied.
     * Failures are logged and not returned.
     */
    private static void applyAppUserConfigToRuntimeAndSave(Map<String, String> configKv) {
        if (configKv == null || configKv.isEmpty()) {
            return;
        }
        try {
            java.util.Hashtable hash = CustOpts.custOps.hash;
            // Clearing and refilling happen under the hashtable's monitor, so readers holding the
            // same lock do not see a half-empty table.
            synchronized (hash) {
                hash.clear();
                hash.putAll(configKv);
            }
            CustOpts.custOps.saveData();
        } catch (Exception t) {
            L.e("CloudConfigSync", "Failed to apply APP_USER_CONFIG.", t);
        }
    }
}
