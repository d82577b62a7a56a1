package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Sales sync with the cloud MySQL through the SSH tunnel: uploads this terminal's recent BILL and
 * OUTPUT rows to the remote Bill and Output tables, and downloads the account's rows back through
 * SalesDownloadStore.
 */
public final class SalesSyncService {
    private static final String TAG = "SalesSyncService";

    /**
     * Bills opened (and lines of bills opened) in this many past days are recent. They are sent
     * again on every upload, so a bill paid or voided after an earlier upload reaches the server;
     * an unchanged row leaves the remote last_modified as it was.
     */
    static final int RECENT_DAYS = 30;

    /** One worker runs the calls in order, so bills are handled before their outputs. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "sales-sync");
        t.setDaemon(true);
        return t;
    });

    private SalesSyncService() {}

    public static void uploadRecentBills(Component parent) {
        WORKER.execute(() -> run(parent, "Bill upload", () -> {
            try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                return "Bill upload completed: " + upload(ctx.getConnection(), "BILL") + " record(s) sent.";
            }
        }));
    }

    public static void uploadRecentOutputs(Component parent) {
        WORKER.execute(() -> run(parent, "Output upload", () -> {
            try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                return "Output upload completed: " + upload(ctx.getConnection(), "OUTPUT") + " record(s) sent.";
            }
        }));
    }

    public static void downloadRecentBills(Component parent) {
        WORKER.execute(() -> run(parent, "Bill download", () -> {
            try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                return download(ctx.getConnection(), "BILL").summary("Bill");
            }
        }));
    }

    public static void downloadRecentOutputs(Component parent) {
        WORKER.execute(() -> run(parent, "Output download", () -> {
            try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
                return download(ctx.getConnection(), "OUTPUT").summary("Output");
            }
        }));
    }

    public static void showSalesUploadDisabled(Component parent) {
        show(parent, "Sales upload is off (option uploadsales): bills and outputs were not uploaded.",
                "Sales Upload", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showSalesDownloadDisabled(Component parent) {
        show(parent, "Sales download is off (option downloadsales): bills and outputs were not downloaded.",
                "Sales Download", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Upserts the recent local rows of this terminal (CLOUD_SYNC_STATUS 0; downloaded rows carry
     * 1) under person_id = licence and local_id = local ID. Every local column but ID,
     * LAST_MODIFIED and CLOUD_SYNC_STATUS is sent; the remote last_modified is the server's own.
     * Returns the number of rows sent.
     */
    static int upload(Connection remote, String kind) throws Exception {
        int person = Integer.parseInt(BarOption.getLicense().trim());
        ensureRemoteSchema(remote, kind);
        String cutoff = LocalDateTime.now().minusDays(RECENT_DAYS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String sql = "BILL".equals(kind)
                ? "SELECT * FROM BILL WHERE COALESCE(CLOUD_SYNC_STATUS,0)=0 AND OPENTIME>=? ORDER BY ID"
                : "SELECT * FROM OUTPUT WHERE COALESCE(CLOUD_SYNC_STATUS,0)=0 AND TIME>=? ORDER BY ID";
        int count = 0;
        try (Statement st = PIMDBModel.getReadOnlyStatement();
             PreparedStatement query = st.getConnection().prepareStatement(sql)) {
            query.setString(1, cutoff);
            try (ResultSet rs = query.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Integer> sent = new ArrayList<>();
                StringBuilder names = new StringBuilder("person_id,local_id");
                StringBuilder marks = new StringBuilder("?,?");
                StringBuilder updates = new StringBuilder();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String name = md.getColumnLabel(c).toUpperCase();
                    if (name.equals("ID") || name.equals("LAST_MODIFIED") || name.equals("CLOUD_SYNC_STATUS")) continue;
                    sent.add(c);
                    names.append(",`").append(name).append('`');
                    marks.append(",?");
                    updates.append(updates.length() == 0 ? "" : ",").append('`').append(name).append("`=VALUES(`").append(name).append("`)");
                }
                String table = "BILL".equals(kind) ? "Bill" : "Output";
                remote.setAutoCommit(false);
                try (PreparedStatement upsert = remote.prepareStatement("INSERT INTO " + table + " (" + names
                        + ") VALUES (" + marks + ") ON DUPLICATE KEY UPDATE " + updates)) {
                    while (rs.next()) {
                        upsert.setInt(1, person);
                        upsert.setInt(2, rs.getInt("ID"));
                        for (int i = 0; i < sent.size(); i++) upsert.setObject(3 + i, rs.getObject(sent.get(i)));
                        upsert.addBatch();
                        if (++count % 200 == 0) {
                            upsert.executeBatch();
                            remote.commit();
                        }
                    }
                    upsert.executeBatch();
                    remote.commit();
                }
            }
        }
        L.i(TAG, kind + " upload sent " + count + " row(s), person=" + person);
        return count;
    }

    /** Downloads the account's remote rows of this kind into the local DB on an independent connection. */
    static SalesDownloadStore.Result download(Connection remote, String kind) throws Exception {
        int person = Integer.parseInt(BarOption.getLicense().trim());
        ensureRemoteSchema(remote, kind);
        try (Connection local = PIMDBConnecter.instance.openIndependentConnection()) {
            SalesDownloadStore.ensureSchema(local);
            try (SalesDownloadStore store = new SalesDownloadStore(local, person)) {
                SalesDownloadStore.Result result = store.download(remote, kind);
                L.i(TAG, result.summary(kind));
                return result;
            }
        }
    }

    /**
     * Makes the remote table with its key columns and a server-kept last_modified, then adds every
     * local column it lacks. PLAN_NOTE is made here as MEDIUMTEXT, since MySQL has no
     * VARCHAR(16777216).
     */
    private static void ensureRemoteSchema(Connection remote, String kind) throws Exception {
        String table = "BILL".equals(kind) ? "Bill" : "Output";
        RemoteSchemaEnsurer.ensureRemoteTableExists(remote, table, "CREATE TABLE IF NOT EXISTS " + table + " ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + ("BILL".equals(kind) ? " PLAN_NOTE MEDIUMTEXT," : "")
                + " last_modified TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_" + kind.toLowerCase() + "_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        try (Statement st = PIMDBModel.getReadOnlyStatement()) {
            SchemaSyncUtil.ensureTargetHasAllSourceColumns(st.getConnection(), remote, kind);
        }
    }

    private interface Step {
        String call() throws Exception;
    }

    private static void run(Component parent, String what, Step step) {
        try {
            show(parent, step.call(), "Sales Sync", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            L.e(TAG, what + " failed", ex);
            show(parent, what + " failed: " + ex.getMessage(), "Sales Sync", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void show(Component parent, String message, String title, int type) {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, message, title, type));
    }
}
