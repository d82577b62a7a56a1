package org.fentaro.client.platform.bar.dialog.todo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TodoInboxImporter {

    private static final File INBOX_DIR;
    private static final File PROCESSED_DIR;
    private static final File FAILED_DIR;
    private static final DateTimeFormatter SCHEDULE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Three slots per day; a scan is due once the clock has passed a slot that has not yet been
     * claimed for that date.
     */
    private static final LocalTime[] DAILY_SCAN_TIMES = new LocalTime[] { LocalTime.of(9, 35), LocalTime.of(13, 35), LocalTime.of(18, 35) };
    /**
     * Holds keys such as the date string plus "T09:35", one per claimed slot; guarded by the
     * synchronized claimDueScanSlot.
     */
    private static final Set<String> scannedSlots = new HashSet<String>();
    /**
     * Millisecond time of the last scanNow call that passed the 30-second throttle, whether or not
     * a slot was then due.
     */
    private static volatile long lastScanAt = 0L;

    static {
        INBOX_DIR = new File("C:\\AikaPos\\inbox");
        PROCESSED_DIR = new File(INBOX_DIR, "processed");
        FAILED_DIR = new File(INBOX_DIR, "failed");
    }

    private TodoInboxImporter() {
    }

    public static int scanNow() {
        long now = System.currentTimeMillis();
        // Throttles callers to one slot check per 30 seconds; lastScanAt is set before the slot
        // check, so a call with no due slot still starts a new 30-second wait.
        if (now - lastScanAt < 30_000L) return 0;
        lastScanAt = now;
        if (!claimDueScanSlot(LocalDateTime.now())) {
            return 0;
        }
        return importPendingFiles();
    }

    /**
     * Skips both the throttle and the slot bookkeeping, so it imports whatever is in the inbox
     * right now.
     */
    public static int scanOnDemand() {
        return importPendingFiles();
    }

    private static int importPendingFiles() {
        try {
            // Schema work runs before any file is read, so insert and update statements can rely
            // on the VISIBILITY, MIN_USER_TYPE and ASSIGNED_EMPLOYEE_ID columns.
            ensureSchema();
            ensureDirs();
            File[] files = INBOX_DIR.listFiles((dir, name) -> name != null && name.toLowerCase().endsWith(".json"));
            if (files == null || files.length == 0) return 0;
            // Name order makes the import order repeatable, for example "a.json" before "b.json".
            Arrays.sort(files, Comparator.comparing(File::getName));
            int imported = 0;
            for (File file : files) {
                try {
                    imported += importFile(file);
                    moveTo(file, new File(PROCESSED_DIR, file.getName()));
                } catch (Exception ex) {
                    // Any parse or SQL error in one file sends only that file to failed; the loop
                    // goes on with the rest.
                    ErrorUtil.write(ex);
                    moveTo(file, new File(FAILED_DIR, file.getName()));
                }
            }
            return imported;
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            return 0;
        }
    }

    /**
     * Claims every slot already passed today in one call, so a first call at 14:00 marks both
     * 09:35 and 13:35 and runs a single import for the two.
     */
    private static synchronized boolean claimDueScanSlot(LocalDateTime now) {
        boolean due = false;
        LocalDate date = now.toLocalDate();
        for (LocalTime scanTime : DAILY_SCAN_TIMES) {
            LocalDateTime scheduled = LocalDateTime.of(date, scanTime);
            String key = date.toString() + "T" + scanTime.toString();
            if (!now.isBefore(scheduled) && !scannedSlots.contains(key)) {
                scannedSlots.add(key);
                due = true;
            }
        }
        return due;
    }

    /**
     * Missing source defaults to "external" and a blank externalId falls back to the file name. A
     * blank title throws, so the file goes to failed. A blank schedule becomes "ONCE|" plus the
     * current time in yyyy-MM-dd HH:mm form.
     */
    private static int importFile(File file) throws Exception {
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        text = cleanJsonText(text);
        JSONObject json = new JSONObject(text);

        String source = json.optString("source", "external");
        String externalId = json.optString("externalId", "").trim();
        String title = json.optString("title", "").trim();
        String schedule = json.optString("schedule", "").trim();

        if (externalId.length() == 0) externalId = file.getName();
        if (title.length() == 0) {
            throw new IllegalArgumentException("Todo inbox file missing title: " + file.getName());
        }
        if (schedule.length() == 0) {
            schedule = "ONCE|" + LocalDateTime.now().format(SCHEDULE_FORMAT);
        }
        return importTasks(source, externalId, title, json, schedule, file.getName());
    }

    private static String cleanJsonText(String text) {
        if (text == null || text.length() == 0) return "";
        // Drops a leading UTF-8 byte order mark, which the JSON parser would otherwise reject.
        if (text.charAt(0) == '\uFEFF') text = text.substring(1);
        return text.trim();
    }

    /**
     * When body is a non-empty array, each non-blank entry becomes its own task and the title is
     * not used. Otherwise the title and the body string, joined by a blank line, form one task.
     * Attachment tasks are appended after these.
     */
    private static int importTasks(String source, String externalId, String title, JSONObject json, String schedule,
            String fileName) throws SQLException {
        List<String> tasks = new ArrayList<String>();
        JSONArray body = json.optJSONArray("body");
        if (body != null && body.length() > 0) {
            for (int i = 0; i < body.length(); i++) {
                String line = body.optString(i, "").trim();
                if (line.length() > 0) tasks.add(line);
            }
        } else {
            StringBuilder task = new StringBuilder(title);
            String bodyText = json.optString("body", "").trim();
            if (bodyText.length() > 0) task.append("\n\n").append(bodyText);
            tasks.add(task.toString());
        }

        tasks.addAll(buildAttachmentTasks(json.optJSONArray("attachments")));

        int imported = 0;
        for (int i = 0; i < tasks.size(); i++) {
            // Ids follow list position: with externalId "m1", two body lines and one attachment,
            // the rows get "m1", "m1#2" and "m1#3". If body yields no lines, the first attachment
            // task takes the bare id.
            String itemExternalId = i == 0 ? externalId : externalId + "#" + (i + 1);
            if (upsertTask(source, itemExternalId, buildEmailTask(tasks.get(i)), schedule, fileName)) {
                imported++;
            }
        }
        return imported;
    }

    /**
     * Each attachment yields up to three "Attachment <name>: <line>" tasks, or one "Review
     * attachment" task that says whether its text was empty or had no action words. Entries that
     * are not JSON objects are skipped.
     */
    static List<String> buildAttachmentTasks(JSONArray attachments) {
        List<String> tasks = new ArrayList<String>();
        if (attachments == null) return tasks;
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            if (attachment == null) continue;
            // Reads "fileName", then "filename", then falls back to "attachment-N", where N counts
            // from 1 by array position.
            String name = attachment.optString("fileName", attachment.optString("filename", "attachment-" + (i + 1))).trim();
            String text = attachment.optString("extractedText", attachment.optString("text", "")).trim();
            List<String> actionable = findActionableAttachmentLines(text, 3);
            if (actionable.isEmpty()) {
                String reason = text.length() == 0 ? "text could not be extracted" : "no clear action was detected";
                tasks.add("Review attachment " + name + " (" + reason + ")");
            } else {
                for (String line : actionable) {
                    tasks.add("Attachment " + name + ": " + line);
                }
            }
        }
        return tasks;
    }

    static List<String> findActionableAttachmentLines(String text, int limit) {
        List<String> result = new ArrayList<String>();
        if (text == null || limit <= 0) return result;
        // Splits on runs of line breaks or on whitespace after sentence-ending punctuation; the
        // lookbehind keeps the punctuation with its sentence, and a bare CR is first turned into a
        // break.
        String[] lines = text.replace('\r', '\n').split("\\n+|(?<=[.!?。！？])\\s+");
        for (String raw : lines) {
            String line = raw.replaceAll("\\s+", " ").trim();
            if (line.length() == 0 || !ACTIONABLE_ATTACHMENT_PATTERN.matcher(line).find()) continue;
            // Caps a line at 360 characters: 357 kept plus "...".
            if (line.length() > 360) line = line.substring(0, 357) + "...";
            result.add(line);
            if (result.size() >= limit) break;
        }
        return result;
    }

    /**
     * Strips any number of leading "[EMAIL]" tags, in any case and with spaces, then adds exactly
     * one. So "[email] [EMAIL] Pay" becomes "[EMAIL] Pay" and a blank value becomes "[EMAIL]".
     * Because the result is unchanged by a second call, normalizeExistingEmailPrefixes can compare
     * against it.
     */
    private static String buildEmailTask(String taskText) {
        String value = taskText == null ? "" : taskText.trim();
        value = EMAIL_PREFIX_PATTERN.matcher(value).replaceFirst("").trim();
        return value.length() == 0 ? "[EMAIL]" : "[EMAIL] " + value;
    }

    private static boolean upsertTask(String source, String externalId, String task, String schedule, String fileName)
            throws SQLException {
        if (task.length() > 1024) task = task.substring(0, 1021) + "...";
        int existingTodoId = findImportedTodoId(source, externalId);
        if (existingTodoId > 0) {
            // An existing row is rewritten and reopened. No new mapping row is written, because
            // recordImport returns early when alreadyImported is true.
            updateTodo(existingTodoId, task, schedule);
            recordImport(source, externalId, existingTodoId, fileName, true);
            return false;
        }

        int todoId = insertTodo(task, schedule);
        recordImport(source, externalId, todoId, fileName, false);
        return true;
    }

    private static final String EMAIL_TODO_OWNER_PASSWORD = "3";
    /**
     * Matches one or more leading "[EMAIL]" tags, ignoring case and surrounding whitespace.
     */
    private static final Pattern EMAIL_PREFIX_PATTERN =
            Pattern.compile("(?i)^(?:\\s*\\[EMAIL\\]\\s*)+");
    /**
     * English and French words are bounded by \b; the Chinese terms sit outside the group and
     * match anywhere in the line.
     */
    private static final Pattern ACTIONABLE_ATTACHMENT_PATTERN =
            Pattern.compile("(?i)\\b(due|deadline|cut[ -]?off|before|no later than|payment|pay|amount due|order|renew|renewal|reply|respond|confirm|required|must|action required|expire|expires|overdue|échéance|date limite|avant le|paiement|payer|montant dû|commande|renouvel|répondre|confirmer|obligatoire|requis|expire|expiré)\\b|截止|到期|付款|欠款|订货|下单|续期|回复|确认|必须|需要处理");

    /**
     * Runs on every import pass. The CREATE TABLE IF NOT EXISTS statements and the swallowed ALTER
     * errors let repeated runs pass over tables and columns that already exist. The UPDATEs
     * backfill NULL or blank values left by older rows.
     */
    private static void ensureSchema() throws SQLException {
        try (Statement st = PIMDBModel.getConnection().createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS TODO ("
                    + "ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                    + "TASK VARCHAR(1024) NOT NULL,"
                    + "SCHEDULE VARCHAR(255),"
                    + "DONE BOOLEAN DEFAULT FALSE,"
                    + "CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            try {
                // Errors are ignored so an existing DONE_AT column does not stop setup.
                st.execute("ALTER TABLE TODO ADD COLUMN DONE_AT TIMESTAMP");
            } catch (Exception ignored) {
            }
            addTodoColumnIfMissing(st, "ASSIGNED_EMPLOYEE_ID", "INTEGER DEFAULT 0");
            addTodoColumnIfMissing(st, "MIN_USER_TYPE", "INTEGER DEFAULT 0");
            addTodoColumnIfMissing(st, "VISIBILITY", "VARCHAR(20) DEFAULT 'ALL'");
            st.executeUpdate("UPDATE TODO SET VISIBILITY='ALL' WHERE VISIBILITY IS NULL OR TRIM(VISIBILITY)=''");
            st.executeUpdate("UPDATE TODO SET ASSIGNED_EMPLOYEE_ID=0 WHERE ASSIGNED_EMPLOYEE_ID IS NULL");
            st.executeUpdate("UPDATE TODO SET MIN_USER_TYPE=0 WHERE MIN_USER_TYPE IS NULL");

            st.execute("CREATE TABLE IF NOT EXISTS TODO_INBOX_IMPORT ("
                    + "ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                    + "SOURCE VARCHAR(80) NOT NULL,"
                    + "EXTERNAL_ID VARCHAR(255) NOT NULL,"
                    + "TODO_ID INTEGER NOT NULL,"
                    + "FILE_NAME VARCHAR(255),"
                    + "IMPORTED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        }
        normalizeExistingEmailPrefixes();
    }

    private static void addTodoColumnIfMissing(Statement st, String name, String definition) {
        try {
            st.execute("ALTER TABLE TODO ADD COLUMN " + name + " " + definition);
        } catch (Exception ignored) {
        }
    }

    /**
     * IDs and new texts are collected first and written only after the SELECT's statement and
     * result set are closed, so the batch update never runs while that cursor is open.
     */
    private static void normalizeExistingEmailPrefixes() throws SQLException {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ArrayList<String> tasks = new ArrayList<String>();
        String select = "SELECT ID, TASK FROM TODO WHERE UPPER(TRIM(TASK)) LIKE '[EMAIL]%'";
        try (Statement st = PIMDBModel.getConnection().createStatement();
             ResultSet rs = st.executeQuery(select)) {
            while (rs.next()) {
                String original = rs.getString("TASK");
                String normalized = buildEmailTask(original);
                if (original != null && !original.equals(normalized)) {
                    ids.add(rs.getInt("ID"));
                    tasks.add(normalized);
                }
            }
        }

        markEmailTodosPasswordOwnerVisible();
        if (ids.isEmpty()) return;
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
                "UPDATE TODO SET TASK=?, VISIBILITY='EMPLOYEE', MIN_USER_TYPE=0, ASSIGNED_EMPLOYEE_ID=? WHERE ID=?")) {
            int ownerId = emailTodoOwnerEmployeeId();
            for (int i = 0; i < ids.size(); i++) {
                ps.setString(1, tasks.get(i));
                ps.setInt(2, ownerId);
                ps.setInt(3, ids.get(i));
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static void markEmailTodosPasswordOwnerVisible() throws SQLException {
        String sql = "UPDATE TODO SET VISIBILITY='EMPLOYEE', MIN_USER_TYPE=0, ASSIGNED_EMPLOYEE_ID=? "
                + "WHERE UPPER(TRIM(TASK)) LIKE '[EMAIL]%'";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setInt(1, emailTodoOwnerEmployeeId());
            ps.executeUpdate();
        }
    }

    private static int findImportedTodoId(String source, String externalId) throws SQLException {
        // If the same source and id were recorded more than once, the newest record wins; 0 means
        // never imported.
        String sql = "SELECT TODO_ID FROM TODO_INBOX_IMPORT WHERE SOURCE=? AND EXTERNAL_ID=? ORDER BY IMPORTED_AT DESC";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, source);
            ps.setString(2, externalId);
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /**
     * Returns the generated ID, or -1 if the driver returns no key; recordImport then stores that
     * -1.
     */
    private static int insertTodo(String task, String schedule) throws SQLException {
        String sql = "INSERT INTO TODO (TASK, SCHEDULE, DONE, VISIBILITY, MIN_USER_TYPE, ASSIGNED_EMPLOYEE_ID) VALUES (?,?,FALSE,'EMPLOYEE',0,?)";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, task);
            ps.setString(2, schedule);
            ps.setInt(3, emailTodoOwnerEmployeeId());
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        }
        return -1;
    }

    private static void updateTodo(int todoId, String task, String schedule) throws SQLException {
        String sql = "UPDATE TODO SET TASK=?, SCHEDULE=?, DONE=FALSE, DONE_AT=NULL, VISIBILITY='EMPLOYEE', MIN_USER_TYPE=0, ASSIGNED_EMPLOYEE_ID=? WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            ps.setString(2, schedule);
            ps.setInt(3, emailTodoOwnerEmployeeId());
            ps.setInt(4, todoId);
            ps.executeUpdate();
        }
    }

    private static int emailTodoOwnerEmployeeId() {
        int ownerId = TodoUtility.findEmployeeIdByPassword(EMAIL_TODO_OWNER_PASSWORD);
        if (ownerId <= 0) {
            L.e("TodoInboxImporter", "No active employee found for the email Todo owner"
                    + "; imported email Todos will not be visible until that employee exists.", null);
        }
        return ownerId;
    }

    private static void recordImport(String source, String externalId, int todoId, String fileName,
            boolean alreadyImported) throws SQLException {
        // Mapping rows are written only for new inserts; updates leave the existing mapping as it
        // is.
        if (alreadyImported) return;
        String sql = "INSERT INTO TODO_INBOX_IMPORT (SOURCE, EXTERNAL_ID, TODO_ID, FILE_NAME, IMPORTED_AT) VALUES (?,?,?,?,?)";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, source);
            ps.setString(2, externalId);
            ps.setInt(3, todoId);
            ps.setString(4, fileName);
            ps.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
            ps.executeUpdate();
        }
    }

    private static void ensureDirs() throws Exception {
        // forceMkdir also creates missing parent folders, and it does not fail when the folder
        // already exists.
        FileUtils.forceMkdir(INBOX_DIR);
        FileUtils.forceMkdir(PROCESSED_DIR);
        FileUtils.forceMkdir(FAILED_DIR);
    }

    private static void moveTo(File src, File dest) {
        try {
            // On a name clash, the current milliseconds are put in front of the name, for example
            // "1700000000000-a.json", so an earlier file with the same name is kept.
            if (dest.exists()) {
                String baseName = dest.getName();
                dest = new File(dest.getParentFile(), System.currentTimeMillis() + "-" + baseName);
            }
            FileUtils.moveFile(src, dest);
        } catch (Exception ex) {
            L.e("TodoInboxImporter", "Failed to move inbox file: " + src, ex);
        }
    }
}
