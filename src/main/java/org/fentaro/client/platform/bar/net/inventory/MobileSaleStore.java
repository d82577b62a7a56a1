/*
 * Books a mobile sale as one BILL row plus one OUTPUT row per item, deducts each item's quantity
 * from a chosen PRODUCT stock column, and stores a receipt keyed by the sale ID so a repeated
 * submission is answered without booking twice. submit calls ensureSchema first, validates the
 * command and checks for an earlier receipt. It then runs every insert and stock update in one
 * transaction that either commits with the receipt or rolls back entirely. The connection's
 * auto-commit flag is the shared state: submit requires it on entry, turns it off while booking
 * and restores it afterwards.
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

public final class MobileSaleStore {
    private MobileSaleStore() {}

    /**
     * Creates MOBILE_SALE_RECEIPT only when the metadata lookup finds no table of that name, so
     * calling it before every submit does nothing after the first time.
     */
    public static void ensureSchema(Connection db) throws SQLException {
        try (ResultSet rs = db.getMetaData().getTables(null, null, "MOBILE_SALE_RECEIPT", new String[]{"TABLE"})) {
            if (rs.next()) return;
        }
        try (Statement st = db.createStatement()) {
            st.executeUpdate("CREATE TABLE MOBILE_SALE_RECEIPT (SALE_ID VARCHAR(64) PRIMARY KEY, BILL_ID INTEGER NOT NULL, PAYLOAD VARCHAR(16777216) NOT NULL, SAVED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
        }
    }

    public static JSONObject submit(Connection db, JSONObject command, int employeeId) throws Exception {
        ensureSchema(db);
        // saleId falls back to externalOrderId, then to an empty string, so a missing ID fails the
        // 8 to 64 character check below, a range that also fits the SALE_ID column.
        String saleId = command.optString("saleId",
                command.optString("externalOrderId", "")).trim();
        JSONArray rows = command.optJSONArray("items");
        if (saleId.length() < 8 || saleId.length() > 64 || rows == null || rows.length() == 0 || rows.length() > 2000)
            throw new IllegalArgumentException("Invalid mobile sale");
        // A connection already out of auto-commit mode is treated as holding another open
        // transaction, so the caller gets BusyException instead of having this work mixed into it.
        if (!db.getAutoCommit()) throw new InventoryCommandServer.BusyException("Database is busy; retry");
        // The whole serialized command is the stored fingerprint, and a replay must serialize to
        // the same string to be accepted.
        String payload = command.toString();
        // A resubmitted sale with identical contents returns the stored result instead of booking it again
        try (PreparedStatement ps = db.prepareStatement("SELECT BILL_ID,PAYLOAD FROM MOBILE_SALE_RECEIPT WHERE SALE_ID=?")) {
            ps.setString(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    if (!payload.equals(rs.getString(2)))
                        throw new IllegalArgumentException("Sale ID already submitted with different contents");
                    return new JSONObject().put("saleId", saleId).put("billId", rs.getInt(1)).put("replayed", true);
                }
            }
        }
        // From here every write belongs to one transaction; the catch rolls it back and the
        // finally restores auto-commit so the next caller's busy check passes.
        db.setAutoCommit(false);
        try {
            String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            int calculatedTotal = 0, totalQty = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                int qty = row.optInt("quantity", 0);
                if (qty <= 0) throw new IllegalArgumentException("Invalid sale quantity at item " + i);
                // Each row's amount prefers totalCents, then subtotal, then unitPrice times
                // quantity; quantity 3 and unitPrice 250 with neither total given adds 750.
                calculatedTotal += row.optInt("totalCents", row.optInt("subtotal", row.optInt("unitPrice", 0) * qty));
                totalQty += qty;
            }
            // A command-level totalCents wins over the row sum, so the bill total need not equal
            // the sum of the row amounts.
            int total = command.has("totalCents") ? command.getInt("totalCents") : calculatedTotal;
            int billId;
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO BILL(CREATETIME,OPENTIME,TABLEID,BILLINDEX,CUSTOMERID,STATUS,TOTAL,DISCOUNT,SERVICEFEE,COMMENT,PLAN_NOTE,EMPLOYEEID,LAST_MODIFIED,CLOUD_SYNC_STATUS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,0)", Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, now); ps.setString(2, now); ps.setString(3, "MOBILE_SALE");
                // saleId is at least 8 characters here, so the index always carries its first 8.
                ps.setString(4, "MOBILE-" + saleId.substring(0, Math.min(8, saleId.length())));
                ps.setInt(5, command.optInt("customerId", 0)); ps.setInt(6, 60);
                ps.setInt(7, total); ps.setInt(8, command.optInt("discountCents", 0));
                ps.setInt(9, command.optInt("serviceFeeCents", 0)); ps.setString(10, "MOBILE_SALE:" + saleId);
                ps.setString(11, command.optString("note", "")); ps.setInt(12, employeeId); ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (!keys.next()) throw new SQLException("Could not obtain mobile sale BILL ID");
                    billId = keys.getInt(1);
                }
            }
            try (PreparedStatement output = db.prepareStatement("INSERT INTO OUTPUT(SUBJECT,CONTACTID,PRODUCTID,AMOUNT,TOTALPRICE,DISCOUNT,CONTENT,EMPLOYEEID,TIME,CATEGORY,FOLDERID,DELETED,LAST_MODIFIED,CLOUD_SYNC_STATUS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,CURRENT_TIMESTAMP,0)");
                 PreparedStatement s1 = db.prepareStatement("UPDATE PRODUCT SET STOCK1=STOCK1-?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND STOCK1>=?");
                 PreparedStatement s2 = db.prepareStatement("UPDATE PRODUCT SET STOCK2=STOCK2-?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND STOCK2>=?");
                 PreparedStatement s3 = db.prepareStatement("UPDATE PRODUCT SET STOCK3=STOCK3-?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND STOCK3>=?")) {
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    String productCode = row.optString("productCode", "").trim();
                    if (productCode.length() == 0) throw new IllegalArgumentException("Missing productCode at item " + i);
                    int productId;
                    try (PreparedStatement find = db.prepareStatement("SELECT ID FROM PRODUCT WHERE CODE=?")) {
                        find.setString(1, productCode);
                        try (ResultSet rs = find.executeQuery()) {
                            if (!rs.next()) throw new IllegalArgumentException("Product not found: " + productCode);
                            productId = rs.getInt(1);
                            if (rs.next()) throw new IllegalArgumentException("Duplicate product code: " + productCode);
                        }
                    }
                    int qty = row.getInt("quantity"), subtotal = row.optInt("totalCents", row.optInt("subtotal", row.optInt("unitPrice", 0) * qty));
                    // stockField stock2 or stock3, in any letter case, selects that column; any
                    // other value, or none, deducts from STOCK1.
                    PreparedStatement st = "stock2".equalsIgnoreCase(row.optString("stockField")) ? s2 : ("stock3".equalsIgnoreCase(row.optString("stockField")) ? s3 : s1);
                    // The quantity is bound both as the amount removed and as the minimum stock
                    // required: with STOCK1 at 5, quantity 3 leaves 2, while quantity 6 matches no
                    // row, and the BusyException rolls back the bill and every earlier deduction.
                    st.setInt(1, qty); st.setInt(2, productId); st.setInt(3, qty);
                    // The update only matches when enough stock is left
                    if (st.executeUpdate() != 1)
                        throw new InventoryCommandServer.BusyException("Insufficient or changed stock for product " + productId);
                    output.setString(1, row.optString("name", row.optString("subject", "")));
                    output.setNull(2, Types.INTEGER); output.setInt(3, productId); output.setInt(4, qty);
                    output.setInt(5, subtotal); output.setInt(6, row.optInt("discountCents", 0));
                    output.setString(7, "MOBILE_SALE:" + saleId); output.setInt(8, employeeId);
                    output.setString(9, now); output.setString(10, row.optString("category", ""));
                    output.setInt(11, billId); output.setInt(12, 60); output.addBatch();
                }
                // OUTPUT rows are queued per item and sent in one batch only after every product
                // has been found and its stock deducted.
                output.executeBatch();
            }
            // The receipt is written inside the same transaction, so it exists only if the booking
            // commits; a concurrent submit with the same ID fails on the SALE_ID primary key here
            // and rolls back its own booking.
            try (PreparedStatement receipt = db.prepareStatement("INSERT INTO MOBILE_SALE_RECEIPT(SALE_ID,BILL_ID,PAYLOAD) VALUES(?,?,?)")) {
                receipt.setString(1, saleId); receipt.setInt(2, billId); receipt.setString(3, payload); receipt.executeUpdate();
            }
            db.commit();
            return new JSONObject().put("saleId", saleId).put("billId", billId).put("rows", rows.length())
                    .put("quantity", totalQty).put("totalCents", total);
        } catch (Exception ex) {
            db.rollback(); throw ex;
        } finally { db.setAutoCommit(true); }
    }
}
