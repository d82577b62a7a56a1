/*
 * Adds to a target database table any columns that the same-named table on a source connection has
 * and the target lacks, by running ALTER TABLE ... ADD COLUMN on the target. The entry method
 * finds each side's real table spelling and reads both column lists through JDBC DatabaseMetaData
 * into maps keyed by upper-cased column name. For each source column absent from the target it
 * builds DDL from the column's type, size, scale, nullability and default. Type names are adjusted
 * by the target's product name, and NOT NULL columns with no default get a placeholder default
 * chosen by type.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class SchemaSyncUtil {

    /**
     * Only static helpers are offered, so the private constructor keeps the class from being
     * instantiated.
     */
    private SchemaSyncUtil() {}

    /**
     * Ensure targetConn has all columns that sourceConn's tableName has.
     * - Add missing columns (case-insensitive) into target.
     * - Never drop columns.
     *
     * tableName can be "users" / "USERS" / "Users".
     */
    public static void ensureTargetHasAllSourceColumns(Connection sourceConn, Connection targetConn, String tableName)
            throws SQLException {
        if (sourceConn == null) throw new SQLException("sourceConn is null");
        if (targetConn == null) throw new SQLException("targetConn is null");
        if (tableName == null || tableName.trim().isEmpty()) throw new SQLException("tableName is empty");

        // The trimmed name is resolved separately on each connection, so a request of "users" can
        // match "Users" on the source and "USERS" on the target.
        String requested = tableName.trim();

        // Resolve actual table names on each side (handles case differences + basic existence)
        String resolvedSourceTable = resolveExistingTableName(sourceConn, requested);
        if (resolvedSourceTable == null) {
            throw new SQLException("Source table not found: " + requested);
        }
        String resolvedTargetTable = resolveExistingTableName(targetConn, requested);
        if (resolvedTargetTable == null) {
            throw new SQLException("Target table not found: " + requested);
        }

        // Read source/target columns via DatabaseMetaData
        Map<String, ColumnDef> sourceCols = readColumnsByMeta(sourceConn, resolvedSourceTable);
        // Both maps use upper-cased names as keys, so a source column "Email" is found in the
        // target even when the target reports it as "email".
        Map<String, ColumnDef> targetCols = readColumnsByMeta(targetConn, resolvedTargetTable);

        // If we can't read metadata for some reason, do nothing (safe)
        if (sourceCols.isEmpty() || targetCols.isEmpty()) return;

        // One Statement is reused for every ALTER and is closed in the finally block, even when an
        // error propagates.
        Statement st = null;
        try {
            st = targetConn.createStatement();

            // The LinkedHashMap keeps the order in which metadata reported the source columns, so
            // missing columns are added in that order.
            for (ColumnDef c : sourceCols.values()) {
                // The LAST_MODIFIED technical column is never added
                if ("LAST_MODIFIED".equalsIgnoreCase(c.name)) continue;

                if (!targetCols.containsKey(c.name)) {
                    String ddl = buildAddColumnDDL(resolvedTargetTable, c, targetConn);
                    // Each column is added by its own statement; columns added before a later
                    // failure are not removed by this method.
                    try {
                        st.executeUpdate(ddl);
                    } catch (SQLException ex) {
                        // If column already exists (race or different case), ignore.
                        if (isAlreadyExists(ex)) continue;
                        // Any other error ends the loop, and the remaining missing columns are not
                        // attempted.
                        throw ex;
                    }
                }
            }

        } finally {
            closeQuietly(st);
        }
    }

    // -------------------- helpers --------------------

    private static String resolveExistingTableName(Connection conn, String requested) throws SQLException {
        // Returns the table name as the database spells it. It tries the request as given,
        // upper-cased, lower-cased and capitalized, so "users" tries "users", "USERS", "users" and
        // "Users". Returns null when neither these nor a full scan match.
        DatabaseMetaData md = conn.getMetaData();
        String catalog = safe(conn.getCatalog());
        String req = requested.trim();

        // Common variants
        String[] candidates = new String[] { req, req.toUpperCase(Locale.ROOT), req.toLowerCase(Locale.ROOT), capitalize(req) };

        // The first candidate that getTables reports is returned as that candidate string.
        for (String c : candidates) {
            if (tableExists(md, catalog, c)) return c;
        }

        // Last resort: scan tables and match ignore-case
        ResultSet rs = null;
        try {
            // As a fallback, every TABLE in the catalog is listed, and the first name equal to the
            // request ignoring case is returned.
            rs = md.getTables(catalogOrNull(catalog), null, "%", new String[] { "TABLE" });
            while (rs.next()) {
                String tn = rs.getString("TABLE_NAME");
                if (tn != null && tn.equalsIgnoreCase(req)) return tn;
            }
        } finally {
            closeQuietly(rs);
        }
        return null;
    }

    /**
     * True when getTables returns at least one row. Only the "TABLE" type is asked for, so a view
     * with the name does not count.
     */
    private static boolean tableExists(DatabaseMetaData md, String catalog, String tableName) throws SQLException {
        ResultSet rs = null;
        try {
            rs = md.getTables(catalogOrNull(catalog), null, tableName, new String[] { "TABLE" });
            return rs.next();
        } finally {
            closeQuietly(rs);
        }
    }

    /**
     * Maps each upper-cased, trimmed column name to its definition, in metadata order. The map is
     * empty when no columns are reported.
     */
    private static Map<String, ColumnDef> readColumnsByMeta(Connection conn, String resolvedTableName) throws SQLException {
        Map<String, ColumnDef> map = new LinkedHashMap<String, ColumnDef>();
        DatabaseMetaData md = conn.getMetaData();
        String catalog = safe(conn.getCatalog());

        ResultSet rs = null;
        try {
            // Use resolved table name exactly as DB has
            rs = md.getColumns(catalogOrNull(catalog), null, resolvedTableName, "%");
            while (rs.next()) {
                ColumnDef c = new ColumnDef();
                // Names are stored upper-cased, so the generated DDL always uses the upper-case
                // column name.
                c.name = safeUpper(rs.getString("COLUMN_NAME"));
                c.typeName = safeUpper(rs.getString("TYPE_NAME"));
                // getInt gives 0 for a SQL NULL, and normalizeTypeForTarget treats 0 as "no size
                // given".
                c.size = rs.getInt("COLUMN_SIZE");
                c.scale = rs.getInt("DECIMAL_DIGITS");
                int nullable = rs.getInt("NULLABLE");
                // Only columnNoNulls makes a column NOT NULL; columnNullableUnknown counts as
                // nullable.
                c.nullable = (nullable != DatabaseMetaData.columnNoNulls);
                c.defaultValue = rs.getString("COLUMN_DEF"); // may be null
                // Rows with a blank name are skipped, and a later row with the same upper-cased
                // name replaces the earlier one.
                if (c.name != null && !c.name.isEmpty()) map.put(c.name, c);
            }
        } finally {
            closeQuietly(rs);
        }
        return map;
    }

    /**
     * Builds the ADD COLUMN statement. For example, a non-nullable NAME VARCHAR of size 40 with no
     * default gives "ALTER TABLE USERS ADD COLUMN NAME VARCHAR(40) DEFAULT '' NOT NULL".
     */
    private static String buildAddColumnDDL(String tableNameResolvedCase, ColumnDef c, Connection targetConn) throws SQLException {
        String db = safeUpper(targetConn.getMetaData().getDatabaseProductName());
        String typeExpr = normalizeTypeForTarget(c, targetConn);

        // Build default clause (best-effort)
        String defaultExpr = null;
        if (c.defaultValue != null && c.defaultValue.trim().length() > 0) {
            defaultExpr = c.defaultValue.trim();

            // Quote the default when the type is textual and it isn't already quoted
            String t = typeExpr.toUpperCase(Locale.ROOT);
            // On textual types an unquoted default is wrapped in quotes with inner quotes doubled,
            // so O'Brien becomes 'O''Brien'. Defaults already in quotes, and defaults on other
            // types, are used verbatim.
            if ((t.contains("CHAR") || t.contains("TEXT") || t.startsWith("ENUM")) && !(defaultExpr.startsWith("'") && defaultExpr.endsWith("'"))) {
                defaultExpr = "'" + defaultExpr.replace("'", "''") + "'";
            }
        } else if (!c.nullable) {
            // NOT NULL requires default or table empty; add safe default by type
            defaultExpr = guessDefaultExpr(typeExpr, db);
        }

        StringBuilder sb = new StringBuilder();
        // The table and column names are appended without identifier quoting.
        sb.append("ALTER TABLE ").append(tableNameResolvedCase)
          .append(" ADD COLUMN ").append(c.name).append(" ").append(typeExpr);

        if (defaultExpr != null && !defaultExpr.isEmpty()) {
            sb.append(" DEFAULT ").append(defaultExpr);
        }

        if (!c.nullable) {
            sb.append(" NOT NULL");
        }
        return sb.toString();
    }

    /**
     * Returns the type clause for the target. HSQL mappings return a bare type with no size. Other
     * types get size or precision only where listed below.
     */
    private static String normalizeTypeForTarget(ColumnDef c, Connection targetConn) throws SQLException {
        String db = safeUpper(targetConn.getMetaData().getDatabaseProductName());
        // A missing type name falls back to VARCHAR, which then becomes VARCHAR(255).
        String t = c.typeName == null ? "VARCHAR" : c.typeName;

        // HSQL-specific normalization (lightweight)
        if (db.contains("HSQL")) {
            // Prevent weird/unsupported names
            if ("DATETIME".equals(t)) return "TIMESTAMP";
            if ("TEXT".equals(t) || "MEDIUMTEXT".equals(t) || "LONGTEXT".equals(t)) return "LONGVARCHAR";
            if ("BLOB".equals(t) || "MEDIUMBLOB".equals(t) || "LONGBLOB".equals(t)) return "LONGVARBINARY";
        }

        // Add sizes/precision where needed
        if ("DECIMAL".equals(t) || "NUMERIC".equals(t)) {
            // DECIMAL of size 10 and scale 2 gives DECIMAL(10,2); with size 0 it gives
            // DECIMAL(18,0).
            int p = c.size > 0 ? c.size : 18;
            int s = c.scale > 0 ? c.scale : 0;
            return t + "(" + p + "," + s + ")";
        }

        if ("VARCHAR".equals(t) || "CHAR".equals(t) || "CHARACTER".equals(t)) {
            int len = c.size > 0 ? c.size : 255;
            // CHARACTER is written as CHAR, so CHARACTER of size 3 becomes CHAR(3).
            return ("CHARACTER".equals(t) ? "CHAR" : t) + "(" + len + ")";
        }

        if ("VARBINARY".equals(t) || "BINARY".equals(t)) {
            int len = c.size > 0 ? c.size : 255;
            return t + "(" + len + ")";
        }

        // Any other type is returned as read, upper-cased and without size.
        return t;
    }

    /**
     * Picks a placeholder default by matching prefixes of the type clause. Anything unmatched gets
     * an empty string literal.
     */
    private static String guessDefaultExpr(String typeExpr, String dbProductUpper) {
        String t = typeExpr == null ? "" : typeExpr.toUpperCase(Locale.ROOT);

        if (t.startsWith("INT") || t.startsWith("INTEGER") || t.startsWith("BIGINT") || t.startsWith("SMALLINT") || t.startsWith("TINYINT")
                || t.startsWith("DECIMAL") || t.startsWith("NUMERIC") || t.startsWith("DOUBLE") || t.startsWith("REAL") || t.startsWith("FLOAT")) {
            return "0";
        }
        if (t.startsWith("BIT") || t.startsWith("BOOLEAN")) {
            return "FALSE";
        }
        if (t.startsWith("TIMESTAMP")) {
            return "TIMESTAMP '1900-01-01 00:00:00'";
        }
        if (t.startsWith("DATE")) {
            return "DATE '1900-01-01'";
        }
        // This test must stay after the TIMESTAMP test, because "TIMESTAMP" also starts with
        // "TIME".
        if (t.startsWith("TIME")) {
            return "TIME '00:00:00'";
        }
        // default string-like
        return "''";
    }

    /**
     * Matches the lower-cased error message against phrases of an existing-column error. A null
     * message becomes "", so it never matches.
     */
    private static boolean isAlreadyExists(SQLException e) {
        String msg = safeLower(e.getMessage());
        if (msg.contains("duplicate") && msg.contains("column")) return true;
        if (msg.contains("already exists")) return true;
        if (msg.contains("exists") && msg.contains("column")) return true;
        return false;
    }

    /**
     * A blank catalog becomes null, which JDBC metadata calls treat as "do not narrow by catalog".
     */
    private static String catalogOrNull(String catalog) {
        return (catalog == null || catalog.trim().isEmpty()) ? null : catalog;
    }

    private static String safe(String s) { return s; }
    private static String safeUpper(String s) { return s == null ? null : s.trim().toUpperCase(Locale.ROOT); }
    private static String safeLower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }

    /**
     * "uSERS" becomes "Users": the first character is upper-cased and the rest lower-cased.
     */
    private static String capitalize(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    /**
     * Close errors are swallowed so they cannot hide the result or the exception from the try
     * block.
     */
    private static void closeQuietly(AutoCloseable c) {
        try { if (c != null) c.close(); } catch (Exception ignored) {}
    }

    // -------------------- model --------------------

    private static final class ColumnDef {
        String name;
        String typeName;
        /**
         * Comes from COLUMN_SIZE; it is 0 when unreported.
         */
        int size;
        int scale;
        boolean nullable;
        /**
         * Raw COLUMN_DEF text, which may be null.
         */
        String defaultValue;
    }
}
