package org.fentaro.client.platform.bar.net.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.todo.TodoDialog;
import org.fentaro.shared.inventory.MovingPlan;
import org.json.JSONArray;
import org.json.JSONObject;

/** The phone's moving plan: the products with their moving facts and recent sales, and the saved drafts whose done rows move cases from STOCK3 to STOCK1. */
public final class MobileMovingStore {
    /** Takes the units moved into a product's sales stock (Cmd_OpenDrawer::applyMovedBottlesToShortage). */
    public interface MovedUnits {
        /**
         * Called inside submit's transaction, on the same connection, right after that row's
         * PRODUCT update succeeds, so whatever it writes commits or rolls back with the move.
         */
        void apply(Connection db, int productId, int units) throws SQLException;
    }

    private MobileMovingStore() {}

    public static void ensureSchema(Connection db) throws SQLException {
        try (Statement st = db.createStatement()) {
            // PAYLOAD holds the whole submitted command as JSON, and SAVED_AT orders the drafts so
            // that inputs can pick the newest.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS MOBILE_MOVING_DRAFT (DRAFT_ID VARCHAR(36) PRIMARY KEY, PAYLOAD VARCHAR(16777216) NOT NULL, SAVED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
            // One row per group moved within a draft, so a done row saved again is not moved twice.
            st.executeUpdate("CREATE TABLE IF NOT EXISTS MOBILE_MOVING_DONE (DRAFT_ID VARCHAR(36) NOT NULL, GRP VARCHAR(1024) NOT NULL, PRODUCT_ID INTEGER NOT NULL, UNITS INTEGER NOT NULL, BILL_ID INTEGER NOT NULL, PRIMARY KEY (DRAFT_ID, GRP))");
        }
    }

    /**
     * The document MovingPlan works on: every active product (as StockProductStore lists it) with
     * "moving" facts and, when it sold in the last seven days, "movingSales" by date; the time it
     * was read; and the last saved draft, if any.
     */
    public static JSONObject inputs(Connection db) throws Exception {
        // The empty query takes StockProductStore's full list, and each product object in it is
        // extended in place.
        JSONArray products = StockProductStore.search(db, "").getJSONArray("products");
        Map<Integer, JSONObject> sales = recentSales(db);
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            product.put("moving", TodoDialog.movingProductFacts(product));
            JSONObject sold = sales.get(product.getInt("id"));
            // A product with no sales in the window gets no movingSales key at all, not an empty
            // object.
            if (sold != null) product.put("movingSales", sold);
        }
        JSONObject document = new JSONObject().put("products", products)
                .put("capturedAt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // The draft table may not exist yet on a fresh database, so it is created before it is
        // read.
        ensureSchema(db);
        try (Statement st = db.createStatement();
             ResultSet rs = st.executeQuery("SELECT PAYLOAD FROM MOBILE_MOVING_DRAFT ORDER BY SAVED_AT DESC FETCH FIRST 1 ROWS ONLY")) {
            // Only the most recently saved draft is returned, and the "draft" key is left out when
            // none is stored.
            if (rs.next()) document.put("draft", new JSONObject(rs.getString(1)));
        }
        return document;
    }

    /**
     * Units sold per product and day ("yyyy-MM-dd"), over the seven days ending now, counted the
     * way the desktop moving review counts them: plan and refund bills and deleted lines left out.
     */
    private static Map<Integer, JSONObject> recentSales(Connection db) throws SQLException {
        Map<Integer, JSONObject> result = new HashMap<>();
        // Times are compared as "yyyy-MM-dd HH:mm:ss" strings. Bills with a null status count;
        // status 100 and above and 51, 52, 61 and 62 are left out, as are lines with DELETED of
        // 1000 or more.
        try (PreparedStatement ps = db.prepareStatement("SELECT o.PRODUCTID, o.TIME, o.AMOUNT FROM OUTPUT o, BILL b WHERE o.FOLDERID = b.ID"
                + " AND o.TIME >= ? AND o.TIME <= ? AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62)))"
                + " AND (o.DELETED IS NULL OR o.DELETED < ?) AND o.AMOUNT <> 0")) {
            // The window starts at midnight six days ago, so it covers seven calendar dates. On
            // the 10th at 15:00, for example, it runs from the 4th at 00:00 to now.
            ps.setString(1, LocalDate.now().minusDays(6) + " 00:00:00");
            ps.setString(2, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            ps.setInt(3, 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // AMOUNT is decoded with BarUtil.extractRealQty. Rows whose result is not
                    // positive, and rows whose time does not start with a date, are skipped.
                    int qty = BarUtil.extractRealQty(rs.getInt(3));
                    String time = rs.getString(2);
                    if (qty <= 0 || time == null || !time.matches("\\d{4}-\\d{2}-\\d{2}.*")) continue;
                    JSONObject days = result.computeIfAbsent(rs.getInt(1), id -> new JSONObject());
                    String day = time.substring(0, 10);
                    // optLong gives 0 the first time a day is seen, so sales of 3 and 2 units on
                    // the same day add up to 5.
                    days.put(day, days.optLong(day) + qty);
                }
            }
        }
        return result;
    }

    /**
     * Saves a draft sent as MovingPlan.command output. Each row newly marked done moves its units
     * from STOCK3 to STOCK1 and passes them to moved; its "expected" version must still match the
     * group, else nothing is done and BusyException asks for a refresh. The moves are written as a
     * completed stock-move plan (BILL status 61, PLAN_NOTE STOCK_MOVE:3_TO_1).
     */
    public static JSONObject submit(Connection db, JSONObject command, MovedUnits moved, int employeeId) throws Exception {
        ensureSchema(db);
        String draftId = command.getString("draftId");
        JSONArray rows = command.getJSONArray("rows");
        // Invalid input is rejected before anything is read or written: the draft ID must be 36
        // hex digits or hyphens, there may be at most 2000 rows, and the action must be "submit".
        if (!draftId.matches("[0-9a-fA-F-]{36}") || rows.length() > 2000 || !"submit".equals(command.optString("action")))
            throw new IllegalArgumentException("Invalid moving plan");
        // With auto-commit off, the connection is already inside a transaction, so submit refuses
        // rather than joining it.
        if (!db.getAutoCommit()) throw new InventoryCommandServer.BusyException("Database is busy; retry");
        Set<String> done = new HashSet<>();
        // Groups already recorded for this draft are collected so that submitting the same draft
        // again skips them.
        try (PreparedStatement ps = db.prepareStatement("SELECT GRP FROM MOBILE_MOVING_DONE WHERE DRAFT_ID=?")) {
            ps.setString(1, draftId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) done.add(rs.getString(1));
            }
        }
        // Groups are built from freshly read inputs, so the version check compares against the
        // stock as it stands now.
        Map<String, List<JSONObject>> groups = MovingPlan.groups(inputs(db));
        List<JSONObject> moves = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String group = row.getString("group");
            if (!"done".equals(row.getString("state")) || done.contains(group)) continue;
            if (!MovingPlan.version(groups.get(group)).equals(row.optString("expected")))
                throw new InventoryCommandServer.BusyException("Stock changed for " + row.optString("name", group) + "; refresh the moving plan");
            if (row.getInt("units") <= 0) throw new IllegalArgumentException("Invalid moving quantity for " + row.optString("name", group));
            moves.add(row);
        }
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // The bill, the stock updates, the lines, the done records and the draft commit together.
        // If any row fails, even after earlier rows have moved, everything rolls back.
        db.setAutoCommit(false);
        try {
            int billId = 0, units = 0;
            // When no new row is done, only the draft is saved and the result has no billId.
            if (!moves.isEmpty()) {
                // The plan bill gets TABLEID and COMMENT "MOBILE_MOVING" and BILLINDEX "MOBILE-"
                // followed by the first 8 characters of the draft ID.
                try (PreparedStatement bill = db.prepareStatement("INSERT INTO BILL(CREATETIME,OPENTIME,TABLEID,BILLINDEX,CUSTOMERID,STATUS,TOTAL,DISCOUNT,SERVICEFEE,COMMENT,PLAN_NOTE,EMPLOYEEID) VALUES(?,?,?,?,0,61,0,0,0,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                    bill.setString(1, now); bill.setString(2, now); bill.setString(3, "MOBILE_MOVING");
                    bill.setString(4, "MOBILE-" + draftId.substring(0, 8)); bill.setString(5, "MOBILE_MOVING");
                    bill.setString(6, "STOCK_MOVE:3_TO_1"); bill.setInt(7, employeeId); bill.executeUpdate();
                    try (ResultSet keys = bill.getGeneratedKeys()) {
                        if (!keys.next()) throw new SQLException("Could not obtain moving plan ID");
                        billId = keys.getInt(1);
                    }
                }
                // STOCK1 rises and STOCK3 falls by the same number of units, with null stocks
                // counted as 0. For example, moving 24 units from a STOCK3 of 30 leaves 6.
                // Products with DELETED of 1000 or more do not match.
                try (PreparedStatement move = db.prepareStatement("UPDATE PRODUCT SET STOCK1=COALESCE(STOCK1,0)+?, STOCK3=COALESCE(STOCK3,0)-?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND (DELETED IS NULL OR DELETED < 1000) AND COALESCE(STOCK3,0)>=?");
                     PreparedStatement output = db.prepareStatement("INSERT INTO OUTPUT(SUBJECT,CONTACTID,PRODUCTID,AMOUNT,TOTALPRICE,DISCOUNT,CONTENT,EMPLOYEEID,TIME,CATEGORY,FOLDERID,DELETED) VALUES(?,?,?,?,0,0,?,?,?,?,?,61)");
                     PreparedStatement record = db.prepareStatement("INSERT INTO MOBILE_MOVING_DONE(DRAFT_ID,GRP,PRODUCT_ID,UNITS,BILL_ID) VALUES(?,?,?,?,?)")) {
                    for (JSONObject row : moves) {
                        int productId = row.getInt("productId"), count = row.getInt("units");
                        move.setInt(1, count); move.setInt(2, count); move.setInt(3, productId); move.setInt(4, count);
                        // The update only matches while the basement stock still holds the units
                        if (move.executeUpdate() != 1)
                            throw new InventoryCommandServer.BusyException("Not enough basement stock for " + row.optString("name") + "; refresh the moving plan");
                        moved.apply(db, productId, count);
                        String category = "";
                        // The category comes from the group's product with the same ID, and stays
                        // "" when none matches.
                        for (JSONObject product : groups.get(row.getString("group")))
                            if (product.getInt("id") == productId) category = product.optString("category");
                        output.setString(1, row.optString("name")); output.setNull(2, Types.INTEGER); output.setInt(3, productId);
                        // AMOUNT takes the row's "cases" and falls back to its units when that key
                        // is absent; each line carries DELETED 61, the same value as the bill's
                        // status.
                        output.setInt(4, row.optInt("cases", count)); output.setString(5, "MOBILE_MOVING"); output.setInt(6, employeeId);
                        output.setString(7, now); output.setString(8, category); output.setInt(9, billId); output.executeUpdate();
                        // This done record, keyed by draft and group, is what keeps the row from
                        // moving again on a later submit.
                        record.setString(1, draftId); record.setString(2, row.getString("group")); record.setInt(3, productId);
                        record.setInt(4, count); record.setInt(5, billId); record.executeUpdate();
                        units += count;
                    }
                }
            }
            // The MERGE inserts the draft or replaces its payload and refreshes SAVED_AT, which
            // makes it the draft inputs returns next. It runs even when nothing moved.
            try (PreparedStatement save = db.prepareStatement("MERGE INTO MOBILE_MOVING_DRAFT D USING (VALUES (CAST(? AS VARCHAR(36)), CAST(? AS VARCHAR(16777216)))) V(DRAFT_ID,PAYLOAD) ON (D.DRAFT_ID=V.DRAFT_ID) WHEN MATCHED THEN UPDATE SET D.PAYLOAD=V.PAYLOAD, D.SAVED_AT=CURRENT_TIMESTAMP WHEN NOT MATCHED THEN INSERT (DRAFT_ID,PAYLOAD,SAVED_AT) VALUES (V.DRAFT_ID,V.PAYLOAD,CURRENT_TIMESTAMP)")) {
                save.setString(1, draftId); save.setString(2, command.toString()); save.executeUpdate();
            }
            db.commit();
            // "rows" counts every row sent, "moved" only the rows applied in this call, and
            // "units" their total.
            JSONObject result = new JSONObject().put("draftId", draftId).put("rows", rows.length()).put("moved", moves.size()).put("units", units);
            return billId > 0 ? result.put("billId", billId) : result;
        } catch (Exception ex) {
            // The rollback runs on every failure before the exception is rethrown, and finally
            // restores auto-commit for the caller in both outcomes.
            db.rollback(); throw ex;
        } finally { db.setAutoCommit(true); }
    }
}
