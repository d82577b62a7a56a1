/*
 * Creates missing sync tables and columns on a remote MySQL-style database by querying
 * information_schema for the connection's current schema (DATABASE()) and running DDL only when
 * nothing is found. Each public ensure method builds a CREATE TABLE statement and hands it to
 * ensureRemoteTableExists. Product and Employee then add columns that older tables may lack
 * through ensureRemoteColumnExists. Product also forces local_id to be nullable, consulting
 * isRemoteColumnNullable when that ALTER fails. No state is kept between calls: every method works
 * only through the caller's connection and passes SQLException back to it.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.casutil.L;

/**
 * Helpers that make sure the remote (MySQL/MariaDB) sync tables and columns exist, creating or
 * altering them when missing. Each table carries an AUTO_INCREMENT {@code id} primary key and a
 * unique {@code (person_id, local_id)} key.
 */
public final class RemoteSchemaEnsurer {
    /**
     * Private constructor so the class is used only through its static methods.
     */
    private RemoteSchemaEnsurer() {}

    /**
     * Counts matching rows in information_schema.tables and executes createSql verbatim only when
     * the count is zero. The table's existence is the only thing checked, so an existing table
     * with a different layout is left untouched. tableName is bound as a parameter while createSql
     * is run as given, so callers must make both name the same table. Because every createSql here
     * uses IF NOT EXISTS, a table that appears between the check and the create does not make the
     * statement fail.
     */
    public static void ensureRemoteTableExists(Connection conn, String tableName, String createSql) throws SQLException {
        String checkSql = "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                // Starts at zero so that a result with no row is treated the same as a missing
                // table.
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                if (count == 0) {
                    // Logged under the CloudProductSync tag only when a create is about to run, so
                    // existing tables produce no log line.
                    L.i("CloudProductSync", "Remote table not found: " + tableName + ", creating...");
                    try (Statement st = conn.createStatement()) {
                        st.executeUpdate(createSql);
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The table must exist before the column checks run, since those checks
     * and ALTERs target it. On a freshly created table all four checked columns are already
     * present, so none of the ALTERs fire. Repeated calls change nothing once the columns exist,
     * except the unconditional MODIFY below.
     */
    public static void ensureRemoteProductSchema(Connection conn) throws SQLException {
        String createSql = "CREATE TABLE IF NOT EXISTS Product ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NULL,"
                + " folderid INT,"
                + " subject VARCHAR(255),"
                + " content TEXT,"
                + " code VARCHAR(255),"
                + " unit VARCHAR(64),"
                + " price INT,"
                + " producarea VARCHAR(255),"
                + " brand VARCHAR(255),"
                + " category VARCHAR(255),"
                + " mnemonic VARCHAR(255),"
                + " cost INT,"
                + " qst INT,"
                + " `index` INT,"
                + " stock INT,"
                + " stock1 INT,"
                + " stock2 INT,"
                + " stock3 INT,"
                + " deleted TINYINT,"
                + " coverdays DECIMAL(6,1),"
                + " weekly_sales_qty INT,"
                + " monthly_sales_qty INT,"
                + " last_modified TIMESTAMP NULL,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_product_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Runs first so that the following information_schema.columns lookups find the Product
        // table.
        ensureRemoteTableExists(conn, "Product", createSql);
        ensureRemoteColumnExists(conn, "Product", "stock1", "ALTER TABLE Product ADD COLUMN stock1 INT DEFAULT 0");
        ensureRemoteColumnExists(conn, "Product", "stock2", "ALTER TABLE Product ADD COLUMN stock2 INT DEFAULT 0");
        ensureRemoteColumnExists(conn, "Product", "stock3", "ALTER TABLE Product ADD COLUMN stock3 INT DEFAULT 0");
        ensureRemoteColumnExists(conn, "Product", "last_modified", "ALTER TABLE Product ADD COLUMN last_modified TIMESTAMP NULL");
        // Make sure local_id can be NULL. The createSql above is only used on first creation, so
        // force the alter in case the column was declared NOT NULL.
        try (Statement st = conn.createStatement()) {
            // Issued on every call, with no prior check of the column's current nullability.
            st.executeUpdate("ALTER TABLE Product MODIFY local_id INT NULL");
        } catch (SQLException ex) {
            // ignore only if the column is already nullable; otherwise the failure reaches the caller
            if (!isRemoteColumnNullable(conn, "Product", "local_id")) {
                // Rethrows the original ALTER failure whenever the column is not reported
                // nullable. This includes the case where local_id or the table is missing, because
                // isRemoteColumnNullable then returns false. If that lookup itself throws, its
                // exception replaces this one.
                throw ex;
            }
            // Reached only when information_schema reports local_id as nullable, so the failure is
            // logged and swallowed.
            L.i("CloudProductSync", "Product.local_id already nullable or ALTER was not required: " + ex.getMessage());
        }
    }

    /**
     * Returns true when information_schema reports columnName in tableName of the current schema
     * as nullable.
     */
    private static boolean isRemoteColumnNullable(Connection conn, String tableName, String columnName) throws SQLException {
        // information_schema.columns reports is_nullable as YES or NO for each column.
        String checkSql = "SELECT is_nullable FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = ? AND column_name = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing column or table yields no row and therefore false; the YES comparison
                // ignores case.
                return rs.next() && "YES".equalsIgnoreCase(rs.getString(1));
            }
        }
    }

    /**
     * Same count-then-act pattern as ensureRemoteTableExists, but run against
     * information_schema.columns with both the table and column names bound. alterSql runs
     * verbatim only when the count is zero. An existing column is never compared against the type
     * in alterSql.
     */
    private static void ensureRemoteColumnExists(Connection conn, String tableName, String columnName, String alterSql) throws SQLException {
        String checkSql = "SELECT COUNT(*) FROM information_schema.columns WHERE table_schema = DATABASE() AND table_name = ? AND column_name = ?";
        try (PreparedStatement ps = conn.prepareStatement(checkSql)) {
            ps.setString(1, tableName);
            ps.setString(2, columnName);
            try (ResultSet rs = ps.executeQuery()) {
                int count = 0;
                if (rs.next()) {
                    count = rs.getInt(1);
                }
                // A count of zero means the column is absent from this table in the current
                // schema, so the ALTER is needed.
                if (count == 0) {
                    try (Statement st = conn.createStatement()) {
                        st.executeUpdate(alterSql);
                    }
                }
            }
        }
    }

    /**
     * Unlike Product, Category declares local_id NOT NULL, and no later step here relaxes it.
     */
    public static void ensureRemoteCategorySchema(Connection conn) throws SQLException {
        // Key columns NOT NULL, payload columns nullable; the profit column is ensured separately.
        String createSql = "CREATE TABLE IF NOT EXISTS Category ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " lang1 VARCHAR(255),"
                + " lang2 VARCHAR(255),"
                + " lang3 VARCHAR(255),"
                + " dsp_index INT,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_category_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Creates the table before the profit-column step, so Category exists when
        // CategoryProfitSchema.ensureColumn is called.
        ensureRemoteTableExists(conn, "Category", createSql);
        // Receives the table name as a string, so it must match the name used in createSql.
        CategoryProfitSchema.ensureColumn(conn, "Category");
    }

    /**
     * The unique (person_id, local_id) key means one row per local record for each person. A
     * second insert with the same pair is rejected by the database.
     */
    public static void ensureRemoteCustomizationsSchema(Connection conn) throws SQLException {
        // Key columns NOT NULL, payload columns nullable. `key` is a reserved word in some
        // dialects, hence backticks.
        String createSql = "CREATE TABLE IF NOT EXISTS Customizations ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " `key` VARCHAR(255),"
                + " `value` VARCHAR(4096),"
                + " type INT,"
                + " status INT,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_customizations_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Only the table's existence is ensured; an older Customizations table keeps whatever
        // columns it already has.
        ensureRemoteTableExists(conn, "Customizations", createSql);
    }

    /**
     * Rule payload columns are nullable, and content is capped at 4096 characters by the column
     * definition.
     */
    public static void ensureRemoteCustomizedRuleSchema(Connection conn) throws SQLException {
        String createSql = "CREATE TABLE IF NOT EXISTS CustomizedRule ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " rulename VARCHAR(255),"
                + " content VARCHAR(4096),"
                + " action INT,"
                + " status INT,"
                + " dspidx INT,"
                + " ext1 VARCHAR(255),"
                + " ext2 VARCHAR(255),"
                + " mixmatch VARCHAR(255),"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_customizedrule_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // No column checks follow, so columns added to this CREATE later would reach only newly
        // created tables.
        ensureRemoteTableExists(conn, "CustomizedRule", createSql);
    }

    /**
     * Employee stores a photo as LONGBLOB, and several date-like fields use DATETIME rather than
     * TIMESTAMP.
     */
    public static void ensureRemoteEmployeeSchema(Connection conn) throws SQLException {
        String createSql = "CREATE TABLE IF NOT EXISTS Employee ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " deleted TINYINT,"
                + " folderid INT,"
                + " subject VARCHAR(255),"
                + " content TEXT,"
                + " fname VARCHAR(255),"
                + " name VARCHAR(255),"
                + " nname VARCHAR(255),"
                + " title VARCHAR(255),"
                + " phone VARCHAR(255),"
                + " address VARCHAR(512),"
                + " cphone VARCHAR(255),"
                + " email VARCHAR(255),"
                + " cnumber VARCHAR(255),"
                + " ctool VARCHAR(255),"
                + " webpage VARCHAR(255),"
                + " sex TINYINT,"
                + " relation VARCHAR(255),"
                + " category VARCHAR(255),"
                + " photo LONGBLOB,"
                + " jointime DATETIME,"
                + " salary INT,"
                + " insurance INT,"
                + " hourly_rate INT DEFAULT 0,"
                + " sscnumber VARCHAR(255),"
                + " code VARCHAR(255),"
                + " password VARCHAR(255),"
                + " idcard VARCHAR(255),"
                + " birthday DATETIME,"
                + " anniversarytype VARCHAR(255),"
                + " anniversary DATETIME,"
                + " banknumber VARCHAR(255),"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_employee_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Must precede the hourly_rate check, which looks the column up in this table.
        ensureRemoteTableExists(conn, "Employee", createSql);
        // Defensive: add the hourly-rate column to tables created before it existed (base CREATE only
        // covers fresh tables).
        ensureRemoteColumnExists(conn, "Employee", "hourly_rate", "ALTER TABLE Employee ADD COLUMN hourly_rate INT DEFAULT 0");
    }

    /**
     * Hardware keeps category, langtype, style and status as plain INT columns with no default.
     */
    public static void ensureRemoteHardwareSchema(Connection conn) throws SQLException {
        // Key columns NOT NULL, payload columns nullable.
        String createSql = "CREATE TABLE IF NOT EXISTS Hardware ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " name VARCHAR(255),"
                + " category INT,"
                + " langtype INT,"
                + " ip VARCHAR(255),"
                + " style INT,"
                + " status INT,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_hardware_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Existence check only; an older Hardware table keeps its current columns.
        ensureRemoteTableExists(conn, "Hardware", createSql);
    }

    /**
     * SystemInfo holds a single payload column, version, keyed per person and local id like every
     * other table here.
     */
    public static void ensureRemoteSystemInfoSchema(Connection conn) throws SQLException {
        // Key columns NOT NULL, payload columns nullable.
        String createSql = "CREATE TABLE IF NOT EXISTS SystemInfo ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " version VARCHAR(255),"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_systeminfo_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Creates the table only when information_schema finds no SystemInfo in the current
        // schema.
        ensureRemoteTableExists(conn, "SystemInfo", createSql);
    }

    public static void ensureRemoteTodoSchema(Connection conn) throws SQLException {
        // Key columns NOT NULL, payload columns nullable.
        String createSql = "CREATE TABLE IF NOT EXISTS Todo ("
                + " id BIGINT NOT NULL AUTO_INCREMENT,"
                + " person_id INT NOT NULL,"
                + " local_id INT NOT NULL,"
                + " task VARCHAR(1024),"
                + " schedule VARCHAR(255),"
                + " done TINYINT,"
                + " created_at DATETIME,"
                + " deleted TINYINT,"
                + " done_at DATETIME,"
                + " PRIMARY KEY (id),"
                + " UNIQUE KEY uk_todo_person_local (person_id, local_id)"
                + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4";
        // Existence check only, like the other single-step schema methods.
        ensureRemoteTableExists(conn, "Todo", createSql);
    }
}
