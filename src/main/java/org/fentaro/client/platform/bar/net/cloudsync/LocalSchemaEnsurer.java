/*
 * Brings the local database tables used by cloud sync to the expected shape by adding missing
 * columns and creating missing tables, each checked first against INFORMATION_SCHEMA so repeated
 * runs change nothing. Each public entry point borrows a Statement from PIMDBModel only to reach
 * its Connection, then runs its checks on that connection. ensureColumnExists and
 * ensureLocalTableExists do the check-then-change work. The product path also moves a legacy STOCK
 * column into STOCK1 once STOCK1 to STOCK3 exist. Product failures and category profit failures
 * are rethrown as IllegalStateException; every other failure is only logged.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public final class LocalSchemaEnsurer {
    private LocalSchemaEnsurer() {}

    /**
     * Runs the product migration on the shared connection, logging any failure and then rethrowing
     * it unchecked, so callers of this entry point must be ready for a runtime exception.
     */
    public static void ensureLocalProductSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            // Only the Connection is needed, and under JDBC closing a Statement leaves its
            // Connection open; setting stmt to null keeps the finally block from closing it a
            // second time.
            stmt.close();
            stmt = null;
            ensureLocalProductSchema(conn);
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 PRODUCT 表结构时出错", e);
            throw new IllegalStateException("Could not prepare the local product schema", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * Order matters: STOCK1, STOCK2 and STOCK3 must exist before initializeStockBreakdown runs,
     * because its UPDATE reads and writes them. Each NOT NULL column carries a DEFAULT so that
     * rows already in the table receive a value when the column is added.
     */
    static void ensureLocalProductSchema(Connection conn) throws SQLException {
        ensureColumnExists(conn, "PRODUCT", "QST", "ALTER TABLE PRODUCT ADD COLUMN QST INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "STOCK1_SHORTAGE", "ALTER TABLE PRODUCT ADD COLUMN STOCK1_SHORTAGE INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "COVERDAYS", "ALTER TABLE PRODUCT ADD COLUMN COVERDAYS NUMERIC(6,1) DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "WEEKLY_SALES_QTY", "ALTER TABLE PRODUCT ADD COLUMN WEEKLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "MONTHLY_SALES_QTY", "ALTER TABLE PRODUCT ADD COLUMN MONTHLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "STOCK1", "ALTER TABLE PRODUCT ADD COLUMN STOCK1 INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "STOCK2", "ALTER TABLE PRODUCT ADD COLUMN STOCK2 INTEGER DEFAULT 0 NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "STOCK3", "ALTER TABLE PRODUCT ADD COLUMN STOCK3 INTEGER DEFAULT 0 NOT NULL");
        initializeStockBreakdown(conn);
        // CASE_QTY has no default and allows NULL, so existing rows get NULL here rather than 0.
        ensureColumnExists(conn, "PRODUCT", "CASE_QTY", "ALTER TABLE PRODUCT ADD COLUMN CASE_QTY INTEGER");
        // Existing rows get the fixed 1900-01-01 timestamp as their LAST_MODIFIED value.
        ensureColumnExists(conn, "PRODUCT", "LAST_MODIFIED", "ALTER TABLE PRODUCT ADD COLUMN LAST_MODIFIED TIMESTAMP DEFAULT TIMESTAMP '1900-01-01 00:00:00' NOT NULL");
        ensureColumnExists(conn, "PRODUCT", "CLOUD_SYNC_STATUS", "ALTER TABLE PRODUCT ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
    }

    /**
     * The category profit step runs first and its SQLException is rethrown unchecked. Failures in
     * the later steps are only logged, so this method can return normally with those steps
     * unfinished.
     */
    public static void ensureLocalCategorySchema() {
        try {
            CategoryProfitSchema.ensureLocal();
        } catch (SQLException ex) {
            throw new IllegalStateException("Cannot migrate category profit", ex);
        }
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            // Passes the same connection on, so these changes share the connection used by the
            // column check below.
            CategoryStockPlanSettings.ensureSchema(conn);
            ensureColumnExists(conn, "CATEGORY", "CLOUD_SYNC_STATUS", "ALTER TABLE CATEGORY ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 CATEGORY 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public static void ensureLocalCustomizationsSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            // The CREATE statement already includes CLOUD_SYNC_STATUS, so the column check on the
            // next line only alters a CUSTOMIZATIONS table that existed before without that
            // column.
            ensureLocalTableExists(conn, "CUSTOMIZATIONS", "CREATE TABLE CUSTOMIZATIONS ( ID INTEGER, KEY VARCHAR(255), VALUE VARCHAR(4096), TYPE INTEGER, STATUS INTEGER, CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
            ensureColumnExists(conn, "CUSTOMIZATIONS", "CLOUD_SYNC_STATUS", "ALTER TABLE CUSTOMIZATIONS ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 CUSTOMIZATIONS 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public static void ensureLocalCustomizedRuleSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            // As with CUSTOMIZATIONS, a freshly created table already has CLOUD_SYNC_STATUS, and
            // the following check only changes an older table.
            ensureLocalTableExists(conn, "CUSTOMIZEDRULE", "CREATE TABLE CUSTOMIZEDRULE ( ID INTEGER, RULENAME VARCHAR(255), CONTENT VARCHAR(4096), ACTION INTEGER, STATUS INTEGER, DSPIDX INTEGER, EXT1 VARCHAR(255), EXT2 VARCHAR(255), MIXMATCH VARCHAR(255), CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
            ensureColumnExists(conn, "CUSTOMIZEDRULE", "CLOUD_SYNC_STATUS", "ALTER TABLE CUSTOMIZEDRULE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 CUSTOMIZEDRULE 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    /**
     * Only adds columns and never creates EMPLOYEE; if that table is absent, the ALTER fails and
     * the error is logged without being rethrown.
     */
    public static void ensureLocalEmployeeSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            ensureColumnExists(conn, "EMPLOYEE", "CLOUD_SYNC_STATUS", "ALTER TABLE EMPLOYEE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
            // HOURLY_RATE has a default but no NOT NULL, so later inserts may still store NULL
            // explicitly.
            ensureColumnExists(conn, "EMPLOYEE", "HOURLY_RATE", "ALTER TABLE EMPLOYEE ADD COLUMN HOURLY_RATE INTEGER DEFAULT 0");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 EMPLOYEE 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public static void ensureLocalSystemInfoSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            ensureLocalTableExists(conn, "SYSTEMINFO", "CREATE TABLE SYSTEMINFO ( ID INTEGER, VERSION VARCHAR(255))");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 SYSTEMINFO 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public static void ensureLocalTodoSchema() {
        Statement stmt = null;
        Connection conn = null;
        try {
            stmt = PIMDBModel.getStatement();
            conn = stmt.getConnection();
            stmt.close();
            stmt = null;
            ensureLocalTableExists(conn, "TODO", "CREATE TABLE TODO ( ID INTEGER, TASK VARCHAR(1024), SCHEDULE VARCHAR(255), DONE BOOLEAN, CREATED_AT TIMESTAMP, DELETED BOOLEAN, DONE_AT TIMESTAMP)");
        } catch (Exception e) {
            L.e("CloudProductSync", "确保本地 TODO 表结构时出错", e);
        } finally {
            closeQuietly(stmt);
        }
    }

    public static void ensureLocalTableExists(Connection conn, String tableName, String createSql) throws SQLException {
        String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                if (count == 0) {
                    L.i("CloudProductSync", "Local table not found: " + tableName + ", creating...");
                    try (Statement st = conn.createStatement()) {
                        st.executeUpdate(createSql);
                    }
                }
            }
        }
    }

    /**
     * Same check-then-change pattern as ensureLocalTableExists, but keyed on table and column. For
     * example, ("product", "qst") matches a stored PRODUCT.QST, and the ALTER runs only when the
     * count is 0. Any SQLException from the check or the ALTER goes to the caller.
     */
    public static void ensureColumnExists(Connection conn, String tableName, String columnName, String alterSql) throws SQLException {
        String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName.toUpperCase());
            ps.setString(2, columnName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                if (count == 0) {
                    L.i("CloudProductSync", "Column " + columnName + " not found in " + tableName + ", altering...");
                    try (Statement alterStmt = conn.createStatement()) {
                        alterStmt.executeUpdate(alterSql);
                    }
                }
            }
        }
    }

    // Moves a legacy STOCK value into STOCK1 and drops the old column.
    private static void initializeStockBreakdown(Connection conn) {
        Statement st = null;
        try {
            // A missing STOCK column means there is nothing to migrate, so later runs return here
            // and the method is idempotent.
            if (!columnExists(conn, "PRODUCT", "STOCK")) {
                return;
            }
            st = conn.createStatement();
            // Copies STOCK only into rows whose breakdown is entirely zero or NULL. For example,
            // STOCK=5 with STOCK1 to STOCK3 all 0 gives STOCK1=5, while a row with STOCK2=3 keeps
            // its breakdown unchanged.
            st.executeUpdate("UPDATE PRODUCT SET STOCK1 = COALESCE(STOCK, 0) WHERE COALESCE(STOCK1, 0) = 0 AND COALESCE(STOCK2, 0) = 0 AND COALESCE(STOCK3, 0) = 0 AND COALESCE(STOCK, 0) <> 0");
            // Runs only after the UPDATE succeeds. If the UPDATE throws, STOCK survives and the
            // next run tries the copy again.
            st.executeUpdate("ALTER TABLE PRODUCT DROP COLUMN STOCK");
        } catch (Exception e) {
            // Logged rather than rethrown, so the product method goes on to add CASE_QTY and the
            // later columns even when this migration fails.
            L.e("CloudProductSync", "Failed to initialize PRODUCT stock breakdown.", e);
        } finally {
            closeQuietly(st);
        }
    }

    /**
     * Same case-insensitive INFORMATION_SCHEMA lookup as ensureColumnExists, but it only reports
     * the result. An empty result set counts as false.
     */
    private static boolean columnExists(Connection conn, String tableName, String columnName) throws SQLException {
        String checkSql = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = ? AND UPPER(COLUMN_NAME) = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName.toUpperCase());
            ps.setString(2, columnName.toUpperCase());
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * Skips null, which covers statements already closed and set to null. Close errors are
     * swallowed so that a finally block never replaces the exception already being handled.
     */
    private static void closeQuietly(AutoCloseable c) {
        if (c != null) { try { c.close(); } catch (Exception ignored) { } }
    }
}
