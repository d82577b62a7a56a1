/*
 * Runs ensureColumn before migrateLegacy in ensureLocal, because the migration query reads PROFIT
 * and fails if the column is missing. Only LANG3 values that look like a number or percentage are
 * moved, and the rest stay in LANG3.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Adds the PROFIT column and moves legacy numeric profit values out of LANG3. */
public final class CategoryProfitSchema {
   private CategoryProfitSchema() {}

   public static synchronized void ensureLocal() throws SQLException {
      ensureColumn(PIMDBModel.getConnection(), "CATEGORY");
      migrateLegacy(PIMDBModel.getConnection(), BarOption.isDepanneur());
   }

   public static void ensureColumn(Connection conn, String table) throws SQLException {
      boolean found = false;
      // Every column is scanned and compared case-insensitively, so any spelling of PROFIT counts
      // as present.
      try (ResultSet columns = conn.getMetaData().getColumns(conn.getCatalog(), null, table, null)) {
         while (columns.next()) if ("PROFIT".equalsIgnoreCase(columns.getString("COLUMN_NAME"))) found = true;
      }
      if (!found) {
         try (Statement st = conn.createStatement()) {
            st.executeUpdate("ALTER TABLE " + table + " ADD COLUMN PROFIT VARCHAR(255)");
         }
      }
   }

   public static void migrateLegacy(Connection conn, boolean depanneur) throws SQLException {
      if (!depanneur) return;
      boolean hasSyncStatus = false;
      // CLOUD_SYNC_STATUS is reset to 0 in the update only when that column exists.
      try (ResultSet columns = conn.getMetaData().getColumns(conn.getCatalog(), null, "CATEGORY", "CLOUD_SYNC_STATUS")) {
         hasSyncStatus = columns.next();
      }
      // Picks rows with no PROFIT yet or with PROFIT still equal to LANG3; the update repeats that
      // condition, so a row changed after the read is left alone.
      try (PreparedStatement read = conn.prepareStatement("SELECT ID, LANG3 FROM CATEGORY WHERE DSP_INDEX >= 0 AND (PROFIT IS NULL OR TRIM(LANG3) = TRIM(PROFIT))");
           ResultSet rs = read.executeQuery();
           PreparedStatement update = conn.prepareStatement("UPDATE CATEGORY SET PROFIT = COALESCE(PROFIT, ?), LANG3 = ''"
                   + (hasSyncStatus ? ", CLOUD_SYNC_STATUS = 0" : "") + " WHERE ID = ? AND (PROFIT IS NULL OR TRIM(LANG3) = TRIM(PROFIT))")) {
         while (rs.next()) {
            String value = rs.getString("LANG3");
            // Accepts values such as "12", "12.5", "12,5", ".5", "+3%" or "-2 %"; text such as
            // "abc" stays in LANG3.
            if (value != null && value.trim().matches("[+-]?(?:[0-9]+(?:[.,][0-9]*)?|[.,][0-9]+)\\s*%?")) {
               // COALESCE keeps an existing PROFIT and only clears LANG3 when both already match.
               update.setString(1, value); update.setInt(2, rs.getInt("ID")); update.executeUpdate();
            }
         }
      }
   }
}
