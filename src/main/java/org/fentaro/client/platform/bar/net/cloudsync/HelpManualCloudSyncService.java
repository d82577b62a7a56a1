/*
 * Copies help manual JSON files for three languages between local disk and a MySQL table reached
 * through CloudTunnelManager. Upload reads each language file found locally and upserts it under
 * the current license. Download fetches each language's row for that license, falls back to the
 * template license, and writes it over the local file. Both paths open a tunnel context, create
 * the table if missing, then loop over LANGS. The async wrappers run them on a background thread
 * and report on the Swing event thread.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;

public final class HelpManualCloudSyncService {
    private static final String TAG = "HelpManualCloudSyncService";
    /**
     * Serves both as the license used when none is configured and as the fallback source for
     * downloads.
     */
    private static final String TEMPLATE_LICENSE = "10096";
    /**
     * Each entry maps to manual/help/<lang>.json; the order sets the batch order and the order of
     * entries in the download summary.
     */
    private static final String[] LANGS = new String[] { "en", "fr", "zh" };

    private HelpManualCloudSyncService() {
    }

    /**
     * Keeps the database round trip off the UI thread; success shows the uploaded count, and any
     * exception is logged and shown as an error dialog.
     */
    public static void uploadHelpManualsAsync(final Component parent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int count = uploadHelpManuals();
                    showInfo(parent, "Uploaded help manual files: " + count);
                } catch (Exception e) {
                    ErrorUtil.write(e);
                    showError(parent, "Upload help manual failed: " + e.getMessage());
                }
            }
        }, "help-manual-upload").start();
    }

    /**
     * Same pattern as the upload wrapper; the dialog appends the per-language source summary to
     * the count.
     */
    public static void downloadHelpManualsAsync(final Component parent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadResult result = downloadHelpManuals();
                    showInfo(parent, "Downloaded help manual files: " + result.downloadedCount + " (" + result.sourceSummary + ")");
                } catch (Exception e) {
                    ErrorUtil.write(e);
                    showError(parent, "Download help manual failed: " + e.getMessage());
                }
            }
        }, "help-manual-download").start();
    }

    /**
     * The returned count is the number of rows batched; languages with no local file are skipped,
     * so with no files it returns 0 after an empty batch.
     */
    public static int uploadHelpManuals() throws Exception {
        String license = currentLicense();
        int uploaded = 0;
        // The inner finally closes the statement before this block closes the tunnel context.
        try (CloudTunnelManager.RemoteContext ctx = CloudTunnelManager.open()) {
            Connection conn = ctx.getConnection();
            // Creating the table first keeps the INSERT from failing on a fresh database.
            ensureSchema(conn);
            PreparedStatement ps = null;
            try {
                // Because (license, lang) is the primary key, a second upload replaces the row's
                // content instead of adding a row.
                ps = conn.prepareStatement(
                    "INSERT INTO app_help_manual(license, lang, content, changed_by) VALUES(?,?,?,?) " +
                    "ON DUPLICATE KEY UPDATE content=VALUES(content), changed_by=VALUES(changed_by), updated_at=CURRENT_TIMESTAMP"
                );
                for (int i = 0; i < LANGS.length; i++) {
                    String lang = LANGS[i];
                    File file = findHelpManualFile(lang);
                    if (file == null || !file.isFile()) {
                        continue;
                    }
                    String content = readUtf8File(file);
                    ps.setString(1, license);
                    ps.setString(2, lang);
                    ps.setString(3, content);
                    // changed_by records the license itself.
                    ps.setString(4, license);
                    ps.addBatch();
                    uploaded++;
                }
                // Rows are sent only here; if this throws, the exception propagates and the count
                // is not returned.
                ps.executeBatch();
            } finally {
                closeQuietly(ps);
            }
        }
        L.i(TAG, "Uploaded help manual count=" + uploaded + ", license=" + license);
        return uploaded;
    }

    /**
     * Example: license "A" has only en, the template has fr, and no zh exists anywhere. en is
     * written from A and fr from the template, while zh is skipped. The count is 2 and the summary
     * is "en:A, fr:" plus the template license.
     */
    public static DownloadResult downloadHelpManuals() throws Exception {
        String license = currentLicense();
        DownloadResult result = new DownloadResult();
        try (CloudTunnelManager.RemoteContext ctx = CloudTunnelManager.open()) {
            Connection conn = ctx.getConnection();
            ensureSchema(conn);
            for (int i = 0; i < LANGS.length; i++) {
                String lang = LANGS[i];
                RemoteHelpFile remote = fetchRemoteHelp(conn, license, lang);
                // Fall back to the template license's manual when none exists for this license
                if (remote == null && !TEMPLATE_LICENSE.equals(license)) {
                    remote = fetchRemoteHelp(conn, TEMPLATE_LICENSE, lang);
                }
                if (remote == null) {
                    continue;
                }
                // Overwrites the existing local file wherever it was found, otherwise creates it
                // under user.dir.
                File target = getHelpManualFileForSave(lang);
                writeUtf8File(target, remote.content);
                result.downloadedCount++;
                // The separator goes only between entries, never before the first.
                if (result.sourceSummary.length() > 0) {
                    result.sourceSummary += ", ";
                }
                result.sourceSummary += lang + ":" + remote.license;
            }
        }
        // Leaves downloadedCount at 0 and gives the dialog a readable reason.
        if (result.sourceSummary.length() == 0) {
            result.sourceSummary = "no remote help manual found";
        }
        L.i(TAG, "Downloaded help manual count=" + result.downloadedCount + ", license=" + license + ", sources=" + result.sourceSummary);
        return result;
    }

    /**
     * Returns null when no row matches. The returned license is the one read from the row, so the
     * summary shows which license actually supplied the content.
     */
    private static RemoteHelpFile fetchRemoteHelp(Connection conn, String license, String lang) throws Exception {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = conn.prepareStatement(
                "SELECT license, content FROM app_help_manual WHERE license=? AND lang=? ORDER BY updated_at DESC LIMIT 1"
            );
            ps.setString(1, license);
            ps.setString(2, lang);
            rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return new RemoteHelpFile(rs.getString("license"), rs.getString("content"));
        } finally {
            // The result set is closed before its statement.
            closeQuietly(rs);
            closeQuietly(ps);
        }
    }

    /**
     * Safe to call on every sync thanks to IF NOT EXISTS. updated_at refreshes itself on each
     * change, which the download query orders by.
     */
    private static void ensureSchema(Connection conn) throws Exception {
        Statement st = null;
        try {
            st = conn.createStatement();
            st.execute(
                "CREATE TABLE IF NOT EXISTS app_help_manual (" +
                " license VARCHAR(128) NOT NULL," +
                " lang VARCHAR(16) NOT NULL," +
                " content MEDIUMTEXT NOT NULL," +
                " changed_by VARCHAR(128)," +
                " updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP," +
                " PRIMARY KEY (license, lang)" +
                ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
            );
        } finally {
            closeQuietly(st);
        }
    }

    /**
     * Trims the configured value, so "  X " becomes "X"; null or blank yields TEMPLATE_LICENSE.
     */
    private static String currentLicense() {
        String license = BarOption.getLicense();
        if (license == null || license.trim().isEmpty()) {
            return TEMPLATE_LICENSE;
        }
        return license.trim();
    }

    /**
     * Roots are tried in order and the first regular file wins, so the user.dir copy beats one
     * found two levels up; returns null if none exists.
     */
    private static File findHelpManualFile(String lang) {
        String relativePath = "manual/help/" + lang + ".json";
        String[] roots = new String[] {
            System.getProperty("user.dir"),
            ".",
            "..",
            "../.."
        };
        for (int i = 0; i < roots.length; i++) {
            String root = roots[i];
            // System.getProperty can return null, so blank roots are skipped rather than building
            // a bogus path.
            if (root == null || root.trim().isEmpty()) {
                continue;
            }
            File candidate = new File(root, relativePath);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return null;
    }

    private static File getHelpManualFileForSave(String lang) {
        File file = findHelpManualFile(lang);
        if (file != null) {
            return file;
        }
        // Default save location used only when no existing copy was found.
        return new File(new File(System.getProperty("user.dir"), "manual/help"), lang + ".json");
    }

    /**
     * Appends '\n' after every line, so CRLF endings become LF and a file without a trailing
     * newline gains one; an empty file reads as "".
     */
    private static String readUtf8File(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return sb.toString();
    }

    private static void writeUtf8File(File file, String text) throws Exception {
        File parent = file.getParentFile();
        // If directory creation fails, opening the output stream below throws instead.
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            // Truncates any existing file; null content produces an empty file.
            writer.write(text == null ? "" : text);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Callers run on worker threads, so the dialog is posted to the event dispatch thread.
     */
    private static void showInfo(final Component parent, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(parent, message);
            }
        });
    }

    private static void showError(final Component parent, final String message) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(parent, message, "Help Manual Sync", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    /**
     * Swallows close errors so they don't replace the exception or result of the main work.
     */
    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pairs the content with the license that actually matched, which may be the template.
     */
    private static final class RemoteHelpFile {
        final String license;
        final String content;

        RemoteHelpFile(String license, String content) {
            this.license = license;
            this.content = content;
        }
    }

    /**
     * Mutable result filled in place by downloadHelpManuals; sourceSummary starts empty so the
     * separator logic can test its length.
     */
    public static final class DownloadResult {
        public int downloadedCount;
        public String sourceSummary = "";
    }
}
