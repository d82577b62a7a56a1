/*
 * Records a mobile stocking plan as one BILL row with one OUTPUT row per entry, and stores a
 * receipt keyed by the draft ID so resubmitting the same draft returns the earlier bill. submit
 * creates the receipt table on demand, validates the input and answers replays before opening a
 * transaction. It then writes the bill, the entries and the receipt together, committing all of
 * them or rolling all of them back. Product IDs are taken from the rows as given, and no stock
 * column is changed here.
 */
package org.fentaro.client.platform.bar.net.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobileStockingStore {
    private MobileStockingStore() {}

    /**
     * Skips creation when the metadata lookup already finds MOBILE_STOCKING_RECEIPT, so it can run
     * before every submit.
     */
    public static void ensureSchema(Connection db) throws SQLException {
        try (ResultSet found = db.getMetaData().getTables(
                null, null, "MOBILE_STOCKING_RECEIPT", new String[]{"TABLE"})) {
            if (found.next()) return;
        }
        try (Statement statement = db.createStatement()) {
            statement.executeUpdate("CREATE TABLE MOBILE_STOCKING_RECEIPT ("
                    + "DRAFT_ID VARCHAR(36) PRIMARY KEY, BILL_ID INTEGER NOT NULL, "
                    + "PAYLOAD VARCHAR(16777216) NOT NULL)");
        }
    }

    public static JSONObject submit(Connection db, JSONObject data, int employeeId) throws Exception {
        ensureSchema(db);
        // getString and getJSONArray throw when draftId or rows is missing, before any transaction
        // is opened.
        String draftId = data.getString("draftId");
        JSONArray rows = data.getJSONArray("rows");
        // draftId must be exactly 36 hex digits or hyphens, matching the DRAFT_ID column width,
        // which also keeps the 8-character substring for BILLINDEX below in range.
        if (!draftId.matches("[0-9a-fA-F-]{36}") || rows.length() == 0 || rows.length() > 2000)
            throw new IllegalArgumentException("Invalid stocking plan");
        // A connection already inside a manual transaction is refused instead of being joined.
        if (!db.getAutoCommit()) throw new InventoryCommandServer.BusyException("Database is busy; retry");
        String payload = data.toString();
        // A resubmitted draft with identical contents returns the stored result instead of booking it again
        try (PreparedStatement query = db.prepareStatement(
                "SELECT BILL_ID,PAYLOAD FROM MOBILE_STOCKING_RECEIPT WHERE DRAFT_ID=?")) {
            query.setString(1, draftId);
            try (ResultSet result = query.executeQuery()) {
                // A stored receipt with the same serialized data is a replay and returns its bill,
                // while the same ID with other data is rejected.
                if (result.next()) {
                    if (!payload.equals(result.getString(2)))
                        throw new IllegalArgumentException("Draft ID already submitted with different contents");
                    return new JSONObject().put("draftId", draftId)
                            .put("billId", result.getInt(1)).put("replayed", true);
                }
            }
        }
        // Bill, entries and receipt share one transaction, and the finally restores auto-commit
        // whatever the outcome.
        db.setAutoCommit(false);
        try {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            int billId;
            try (PreparedStatement bill = db.prepareStatement(
                    "INSERT INTO BILL(CREATETIME,OPENTIME,TABLEID,BILLINDEX,CUSTOMERID,STATUS,"
                    + "TOTAL,DISCOUNT,SERVICEFEE,COMMENT,PLAN_NOTE,EMPLOYEEID) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", Statement.RETURN_GENERATED_KEYS)) {
                bill.setString(1, now);
                bill.setString(2, now);
                bill.setString(3, "MOBILE_STOCKING");
                bill.setString(4, "MOBILE-" + draftId.substring(0, 8));
                bill.setInt(5, 0);
                bill.setInt(6, 51);
                // The bill total is the plan's own totalCents, defaulting to 0; row amounts are
                // never summed into it.
                bill.setInt(7, data.optInt("totalCents", 0));
                bill.setInt(8, 0);
                bill.setInt(9, 0);
                bill.setString(10, "MOBILE_STOCKING");
                bill.setString(11, data.optString("note", ""));
                bill.setInt(12, employeeId);
                bill.executeUpdate();
                try (ResultSet keys = bill.getGeneratedKeys()) {
                    if (!keys.next()) throw new SQLException("Could not obtain stocking plan ID");
                    billId = keys.getInt(1);
                }
            }
            try (PreparedStatement output = db.prepareStatement(
                    "INSERT INTO OUTPUT(SUBJECT,CONTACTID,PRODUCTID,AMOUNT,TOTALPRICE,DISCOUNT,"
                    + "CONTENT,EMPLOYEEID,TIME,CATEGORY,FOLDERID,DELETED) "
                    + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?)")) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    int quantity = row.getInt("quantity");
                    // Quantity is checked inside the transaction, so a bad row at any position
                    // rolls back the bill that was already inserted.
                    if (quantity <= 0) throw new IllegalArgumentException("Invalid stocking quantity");
                    output.setString(1, row.optString("name", ""));
                    output.setNull(2, Types.INTEGER);
                    // productId is used as given, and a missing one throws, which rolls back the
                    // whole plan.
                    output.setInt(3, row.getInt("productId"));
                    output.setInt(4, quantity);
                    output.setInt(5, row.optInt("totalCents", 0));
                    output.setInt(6, 0);
                    output.setString(7, "MOBILE_STOCKING");
                    output.setInt(8, employeeId);
                    output.setString(9, now);
                    output.setString(10, row.optString("category", ""));
                    output.setInt(11, billId);
                    output.setNull(12, Types.INTEGER);
                    output.addBatch();
                }
                // Entries reach the database in one batch after all rows have been bound.
                output.executeBatch();
            }
            try (PreparedStatement receipt = db.prepareStatement(
                    "INSERT INTO MOBILE_STOCKING_RECEIPT(DRAFT_ID,BILL_ID,PAYLOAD) VALUES(?,?,?)")) {
                // Written last in the same transaction, so a receipt exists only for committed
                // plans; a concurrent submit of the same draft fails on the DRAFT_ID primary key
                // and rolls back.
                receipt.setString(1, draftId);
                receipt.setInt(2, billId);
                receipt.setString(3, payload);
                receipt.executeUpdate();
            }
            db.commit();
            return new JSONObject().put("draftId", draftId)
                    .put("billId", billId).put("rows", rows.length());
        } catch (Exception error) {
            db.rollback();
            throw error;
        } finally {
            db.setAutoCommit(true);
        }
    }
}
