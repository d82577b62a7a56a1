/*
 * Stores the number of weeks of stock each category should cover in a CATEGORY column added on
 * demand, and turns weekly sales into a number of units to order.
 */
package org.fentaro.client.platform.bar.model;

public final class CategoryStockPlanSettings {
   public static final int DEFAULT_WEEKS = 3;
   public static final int MAX_WEEKS = 52;

   private CategoryStockPlanSettings() {
   }

   public static void ensureSchema(java.sql.Connection db) throws java.sql.SQLException {
      // NOT NULL with a default, so existing rows get 3 weeks when the column is added.
      try (java.sql.ResultSet columns = db.getMetaData().getColumns(null, null, "CATEGORY", "STOCK_PLAN_WEEKS")) {
         if (columns.next()) return;
      }
      try (java.sql.Statement st = db.createStatement()) {
         st.executeUpdate("ALTER TABLE CATEGORY ADD COLUMN STOCK_PLAN_WEEKS INTEGER DEFAULT "
            + DEFAULT_WEEKS + " NOT NULL");
      }
   }

   /**
    * Out-of-range values such as 0 or 60 fall back to 3.
    */
   public static int normalize(int weeks) {
      return weeks >= 1 && weeks <= MAX_WEEKS ? weeks : DEFAULT_WEEKS;
   }

   public static int load(java.sql.Connection db, String category) throws java.sql.SQLException {
      ensureSchema(db);
      try (java.sql.PreparedStatement ps = db.prepareStatement(
            "SELECT STOCK_PLAN_WEEKS FROM CATEGORY WHERE UPPER(TRIM(LANG1)) = ?")) {
         // Categories match on LANG1, trimmed and case-insensitive; no matching row gives the
         // default.
         ps.setString(1, category == null ? "" : category.trim().toUpperCase(java.util.Locale.ROOT));
         try (java.sql.ResultSet rs = ps.executeQuery()) {
            return rs.next() ? normalize(rs.getInt(1)) : DEFAULT_WEEKS;
         }
      }
   }

   public static int unitsToOrder(int weeklyUnits, int coverageWeeks, int availableUnits, int unitSize) {
      if (weeklyUnits <= 0) return 0;
      long required = (long)weeklyUnits * normalize(coverageWeeks);
      long shortage = Math.max(0L, required - availableUnits);
      // Ceiling division with unitSize below 1 treated as 1: weekly 10, weeks 3, available 7 and
      // unitSize 6 give required 30, shortage 23, and (23 + 5) / 6 = 4.
      long cases = (shortage + Math.max(1, unitSize) - 1L) / Math.max(1, unitSize);
      // Throws ArithmeticException if the result does not fit in an int.
      return java.lang.Math.toIntExact(cases);
   }
}
