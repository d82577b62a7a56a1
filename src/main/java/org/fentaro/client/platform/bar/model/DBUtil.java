/*
 * Reads and writes point-of-sale data through PIMDBModel: bill and output rows, Product rows
 * mapped into Dish objects, and the contact linked to a category. Some helpers build SQL text for
 * a Statement. Others open their own Connection with prepared statements, and most turn failures
 * into a log entry plus false, null or an empty list. The class also extends Thread for a file
 * sync. syncDbOntoServer sets three instance fields and starts the thread. run then posts the
 * local database file, Base64-encoded, to a server, or writes the decoded body it gets back to
 * that same file.
 */
package org.fentaro.client.platform.bar.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Extends Thread so the server sync can run away from the caller's thread. The static helpers use
 * no instance state; only run reads the three instance fields.
 */
public class DBUtil extends Thread {

    /**
     * Reports whether any output row for this bill's table, open time and bill index falls inside
     * a time window. A row counts if its numeric arrearage seconds fall in the window, or if its
     * category text falls in the window while deleted is null or below 60. Returns false when the
     * bill can't be read, or when the final query fails or finds nothing.
     */
    public static boolean isThereItemAddOrRemoved(int billID, boolean isPreviousBill) {

        StringBuilder sql = new StringBuilder("select * from bill where id = " + billID);
        String tid;
        String opentime;
        int index;
        String creatTime;
        long createTimeSeconds;
        try {
            Statement st = PIMDBModel.getReadOnlyStatement();
            ResultSet rs = st.executeQuery(sql.toString());
            // The result of next is not checked. When no bill has this id, the column reads throw,
            // and the catch below logs the exception and returns false.
            rs.next();
            tid = rs.getString("tableId");
            opentime = rs.getString("opentime");
            index = rs.getInt("billIndex");
            creatTime = rs.getString("createTime");
            // Kept in two forms because the output query compares epoch seconds against arrearage
            // and the formatted text against category.
            createTimeSeconds = BarUtil.df.parse(creatTime).getTime() / 1000;
        } catch (Exception exp) {
            ErrorUtil.write(exp);
            return false;
        }
        // These defaults stand when no earlier bill is found. A previousSeconds of 0 opens the
        // numeric window at the epoch, so every matching row up to createTime counts.
        String strPreviousTradeTimeInString = "1970-01-011 00:00:00";
        long previousSeconds = 0;
        // For a previous bill the window moves forward: it runs from the bill's own createTime up
        // to now. For example, a bill created at 10:00 and checked at 10:30 looks at rows in
        // (10:00, 10:30].
        if (isPreviousBill) {
            strPreviousTradeTimeInString = creatTime;
            previousSeconds = createTimeSeconds;
            creatTime = BarUtil.df.format(new Date());
            createTimeSeconds = System.currentTimeMillis() / 1000;

        } else {
            // Takes the createTime of the nearest earlier bill, meaning the highest id below
            // billID, with the same table, open time and index. That time becomes the lower bound,
            // so each bill only sees rows added since the one before it.
            sql = new StringBuilder("SELECT createTime FROM bill WHERE tableId = '")
                    .append(tid).append("' AND openTime = '").append(opentime)
                    .append("' AND billIndex = ").append(index).append(" AND id < ")
                    .append(billID).append(" ORDER BY id DESC LIMIT 1;");
            try {
                Statement st = PIMDBModel.getReadOnlyStatement();
                ResultSet rs = st.executeQuery(sql.toString());
                // When no earlier bill exists, next returns false and the read throws. The empty
                // catch then keeps the defaults set above.
                rs.next();
                strPreviousTradeTimeInString = rs.getString("createTime");
                Date dateTime = BarUtil.df.parse(strPreviousTradeTimeInString);
                previousSeconds = dateTime.getTime() / 1000;
            } catch (Exception exp) {
            }
        }

        // Maps the bill onto output columns: subject holds the table id, time the open time and
        // CONTACTID the bill index. Both window tests exclude the lower bound and include the
        // upper bound, so a row stamped exactly at the earlier bill's time belongs to that earlier
        // bill. The category test compares text, so it relies on both bounds and the stored values
        // sharing BarUtil.df's format.
        sql = new StringBuilder("SELECT * FROM output WHERE subject = '").append(tid)
                .append("' AND time = '").append(opentime).append("' AND CONTACTID = ")
                .append(index).append(" AND ((arrearage > ").append(previousSeconds)
                .append(" AND arrearage <= ").append(createTimeSeconds).append(")")
                .append(" OR (category > '").append(strPreviousTradeTimeInString)
                .append("' AND category <= '").append(creatTime)
                .append("' AND (deleted is null OR deleted < 60)))");

        try {
            Statement st = PIMDBModel.getReadOnlyStatement();
            ResultSet rs = st.executeQuery(sql.toString());
            // afterLast followed by relative(-1) moves to the last row, and getRow then gives its
            // number. That number is 0 for an empty result, so any positive value means at least
            // one row matched. These moves need a scrollable result set, and any exception here
            // yields false.
            rs.afterLast();
            rs.relative(-1);
            int tmpPos = rs.getRow();
            return !(tmpPos <= 0);

        } catch (Exception exp) {
            return false;
        }
    }

    /**
     * Sets one integer column of one output row. fieldName goes into the SQL text as given, so it
     * must be an existing column name. Failures are logged and the caller is not told.
     */
    public static void updateOutput(int outputID, String fieldName, int value) {
        StringBuilder sb = new StringBuilder("update output set ");
        sb.append(fieldName).append(" = ");
        sb.append(value);
        sb.append(" where id = ").append(outputID);
        try {
            Statement st = PIMDBModel.getStatement();
            st.executeUpdate(sb.toString());
        } catch (Exception e) {
            ErrorUtil.write(e);
        }

    }

    /**
     * Integer twin of the string overload below, for bill rows. It is used here to store the
     * printed status.
     */
    public static void updateBill(int billID, String fieldName, int value) {
        StringBuilder sb = new StringBuilder("update bill set ");
        sb.append(fieldName).append(" = ");
        sb.append(value);
        sb.append(" where id = ").append(billID);
        try {
            Statement st = PIMDBModel.getStatement();
            st.executeUpdate(sb.toString());
        } catch (Exception e) {
            ErrorUtil.write(e);
        }

    }

    /**
     * String version for bill rows. The value is written between quotes; the existing note
     * describes how apostrophes inside it are escaped.
     */
    public static void updateBill(int billID, String fieldName, String value) {
        StringBuilder sb = new StringBuilder("update bill set ");
        sb.append(fieldName).append(" = ");
        // single quotes are doubled so the value stays inside the SQL literal
        sb.append("'" + (value == null ? null : value.replace("'", "''")) + "'");
        sb.append(" where id = ").append(billID);
        try {
            Statement st = PIMDBModel.getStatement();
            st.executeUpdate(sb.toString());
        } catch (Exception e) {
            ErrorUtil.write(e);
        }

    }

    // Resolve the primary SRP recipient email for a category.
    public static String getSrpEmailByCategory(String category) {
        // A null or blank category skips the database entirely. Lookups use the trimmed name, so "
        // Drinks " and "Drinks" match the same rows.
        if (category == null) {
            return null;
        }

        category = category.trim();
        if (category.isEmpty()) {
            return null;
        }

        // Runs before any query in this method.
        LegacyContactMigrationSupport.ensureSrpContactsMigrated();

        // First source: the contact linked through CATEGORY.CONTACT_ID, with the category matched
        // on LANG1. Only the first row is used. A row with a blank email returns null at once
        // without trying the later sources. No row, or any exception, moves on to the next query.
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT e.EMAIL " +
                             "FROM CATEGORY c " +
                             "JOIN CONTACT e ON e.ID = c.CONTACT_ID " +
                             "WHERE c.LANG1 = ?"
             )) {
            ps.setString(1, category);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String email = rs.getString(1);
                    return (email == null || email.trim().isEmpty()) ? null : email.trim();
                }
            }
        } catch (Exception ignore) {
            // Fall back to the legacy category email columns.
        }

        // Second source: the older SRPEMAIL column, matched on NAME instead of LANG1. Exceptions,
        // such as one from a column the schema lacks, are swallowed so the third spelling can
        // still be tried.
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT SRPEMAIL FROM CATEGORY WHERE NAME = ?")) {
            ps.setString(1, category);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String email = rs.getString(1);
                    return (email == null || email.trim().isEmpty()) ? null : email.trim();
                }
            }
        } catch (Exception ignore) {
        }

        // Third source: the SRP_EMAIL spelling. The loop returns on its first row, so at most one
        // row is read.
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT SRP_EMAIL FROM CATEGORY WHERE NAME = ?")) {
            ps.setString(1, category);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String email = rs.getString(1);
                    return (email == null || email.trim().isEmpty()) ? null : email.trim();
                }
            }
        } catch (Exception ignore) {
        }

        return null;
    }

    /**
     * Inside one transaction, stores the email on the contact linked to the category, matched on
     * LANG1. If the category has no link, or the linked contact row isn't updated, it creates a
     * contact and links it. Returns false for blank input, an unknown category or any failure; a
     * failure is rolled back and logged. The connection's previous auto-commit mode is restored in
     * the finally block.
     */
    public static boolean updateCategoryContactEmail(String category, String email) {
        if (category == null || category.trim().isEmpty() || email == null || email.trim().isEmpty()) {
            return false;
        }

        LegacyContactMigrationSupport.ensureSrpContactsMigrated();

        Connection conn = null;
        boolean oldAutoCommit = true;
        try {
            conn = PIMDBModel.getConnection();
            // Saved before auto-commit is turned off, so the finally block can put the connection
            // back in its previous mode.
            oldAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(false);

            int contactId = 0;
            try (PreparedStatement ps = conn.prepareStatement("SELECT CONTACT_ID FROM CATEGORY WHERE LANG1 = ?")) {
                ps.setString(1, category.trim());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        contactId = rs.getInt(1);
                        // getInt reads SQL NULL as 0, and wasNull makes that case explicit. A
                        // contactId of 0 from here on means "no linked contact".
                        if (rs.wasNull()) {
                            contactId = 0;
                        }
                    } else {
                        // Unknown category: nothing has been written yet, so the rollback only
                        // ends the transaction before false is returned.
                        conn.rollback();
                        return false;
                    }
                }
            }

            if (contactId > 0) {
                try (PreparedStatement ps = conn.prepareStatement("UPDATE CONTACT SET EMAIL = ? WHERE ID = ?")) {
                    ps.setString(1, email.trim());
                    ps.setInt(2, contactId);
                    if (ps.executeUpdate() != 1) {
                        contactId   = 0;   // trigger fallback insert below
                    }
                }
            }

            if (contactId <= 0) {
                // The new contact gets folder 104, category SRP, and a name built from the
                // category; for example "Drinks" becomes "Drinks Contact" in both SUBJECT and
                // NNAME. Its generated key becomes the link. If no key comes back, the exception
                // rolls back the whole transaction.
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT INTO CONTACT (DELETED, FOLDERID, SUBJECT, NNAME, EMAIL, CATEGORY) " +
                                "VALUES (false, 104, ?, ?, ?, 'SRP')",
                        Statement.RETURN_GENERATED_KEYS)) {
                    String contactName = category.trim() + " Contact";
                    ps.setString(1, contactName);
                    ps.setString(2, contactName);
                    ps.setString(3, email.trim());
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        if (keys.next()) {
                            contactId = keys.getInt(1);
                        } else {
                            throw new SQLException("Unable to create the category contact.");
                        }
                    }
                }

                // Exactly one category row must take the new link. Any other count throws, which
                // rolls back the contact insert too, so no unlinked contact is left behind.
                try (PreparedStatement ps = conn.prepareStatement("UPDATE CATEGORY SET CONTACT_ID = ? WHERE LANG1 = ?")) {
                    ps.setInt(1, contactId);
                    ps.setString(2, category.trim());
                    if (ps.executeUpdate() != 1) {
                        throw new SQLException("Unable to link the category contact.");
                    }
                }
            }

            // Nothing is visible to others until this commit, after every step has succeeded.
            conn.commit();
            return true;
        } catch (Exception e) {
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (Exception ignore) {
                }
            }
            ErrorUtil.write(e);
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.setAutoCommit(oldAutoCommit);
                } catch (Exception ignore) {
                }
            }
        }
    }


    /**
     * Writes the panel's total, discount, service fee and comment to its bill row. Status is
     * written only when it is non-zero, and createTime only when it is non-null. Total is stored
     * in cents, discount is rounded to a whole number, and the service fee keeps its float value.
     * A total text that won't parse is logged through L.e, and nothing is written.
     */
    public static void updatePriceAndCreateTimeInBillRecord(BillPanel billPanel, int status, String createTime) {

        try {
            float total = Float.parseFloat(billPanel.valTotlePrice.getText());
            float discount = billPanel.discount;
            float serviceF = billPanel.serviceFee;
            // Stock-in plan statuses force the signs: total and service fee become negative and
            // discount becomes positive. For example, a total of 12.5 becomes -12.5 and is stored
            // as -1250.
            if (status == DBConsts.STOCKIN_PLAN || status == DBConsts.STOCKIN_PLAN_COMPLETED) {
                if (total > 0) {
                    total = -total;
                }
                if (discount < 0) {
                    discount = -discount;
                }
                if (serviceF > 0) {
                    serviceF = -serviceF;
                }
            }

            String comment = billPanel.getComment();
            // Math.round(total * 100f) turns a displayed "12.34" into 1234 before it is written.
            StringBuilder sql = new StringBuilder("UPDATE bill SET ")
                    .append("total = ").append(Math.round(total * 100f))
                    .append(", discount = ").append(Math.round(discount))
                    .append(", serviceFee = ").append(serviceF)
                    .append(", comment = '").append(comment == null ? null : comment.replace("'", "''")).append("'");
            if (status != 0) {
                sql.append(", status = ").append(status);
            }
            if (createTime != null) {
                sql.append(", createTime = '").append(createTime).append("'");
            }

            sql.append(" WHERE id = ").append(billPanel.getBillID());
            Statement st = PIMDBModel.getStatement();
            st.executeUpdate(sql.toString());
        } catch (Exception e) {
            L.e("DBUtil", "Exception in updating bill info", e);
        }
    }

    /**
     * Same update as above, but with no sign handling, status or createTime, and here discount is
     * written unrounded. The total is parsed before the try, so a non-numeric total text reaches
     * the caller as a NumberFormatException instead of being logged.
     */
    public static void upateBillInfoIntoDB(BillPanel billPanel) {

        String comment = billPanel.getComment();
        StringBuilder sql = new StringBuilder("update bill set ");
        sql.append("total = ").append(Math.round(Float.valueOf(billPanel.valTotlePrice.getText()) * 100f));
        sql.append(", discount = ").append(billPanel.discount);
        sql.append(", serviceFee = ").append(billPanel.serviceFee);
        sql.append(", comment = '").append(comment == null ? null : comment.replace("'", "''")).append("'");
        sql.append(" where id = ");
        sql.append(billPanel.getBillID());

        try {
            Statement st = PIMDBModel.getStatement();
            st.executeUpdate(sql.toString());
        } catch (Exception e) {
            L.e("BillPane", "Excepioint in updateing bill info:" + sql, e);
        }

    }


    /**
     * Removes temporary markers from the comment, then saves the comment and marks the bill
     * printed in both the database and the panel. Each marker runs from its tag through the next
     * '@'. For example, "x#SERVICEFEE5@y" becomes "xy". Only the last SERVICEFEE and the last
     * TRANSACTION_ONLY marker are removed, but every DISCBILL marker is. comment must not be null.
     */
    public static void cleanTemporalInfoInComment(BillPanel billPanel, String comment) {

        int pServiceFee = comment.lastIndexOf("#SERVICEFEE");
        if (pServiceFee > -1) {
            int end = comment.indexOf("@", pServiceFee);
            comment = comment.substring(0, pServiceFee) + comment.substring(end + 1);
        }

        int pDiscBill = comment.lastIndexOf("#DISCBILL");
        // every bill discount entered since the last print goes (Cmd_DiscBill adds one each time);
        // the last one is in the DISCOUNT column now
        while (pDiscBill > -1) {
            int end = comment.indexOf("@", pDiscBill);
            comment = comment.substring(0, pDiscBill) + comment.substring(end + 1);
            // Searched again after each cut, because removing text shifts the positions of any
            // earlier markers.
            pDiscBill = comment.lastIndexOf("#DISCBILL");
        }

        int pTransacOnly = comment.lastIndexOf("#TRANSACTION_ONLY@");
        if (pTransacOnly > -1) {
            int end = comment.indexOf("@", pTransacOnly);
            comment = comment.substring(0, pTransacOnly) + comment.substring(end + 1);
        }

        // Two separate updates with no transaction between them: the comment is stored first, then
        // the printed status.
        updateBill(billPanel.getBillID(), "comment", comment);
        updateBill(billPanel.getBillID(), "status", DBConsts.BILL_PRINTED);
        billPanel.setStatus(DBConsts.BILL_PRINTED);

    }

    /**
     * Matches the trimmed barcode against trimmed CODE values, skips rows whose DELETED is -1, and
     * takes the lowest ID. It then loads that row through the sales loader, which applies no
     * DELETED filter. Returns null for a blank barcode, no match, or an SQL error, which is
     * logged.
     */
    public static Dish findFirstProductByBarcode(String barcode) {
        if (barcode == null || barcode.trim().length() == 0) {
            return null;
        }

        String sql =
                "SELECT ID FROM Product " +
                        "WHERE TRIM(CODE) = ? " +
                        "AND (DELETED IS NULL OR DELETED != -1) " +
                        "ORDER BY ID";

        // Each call opens its own connection, and try-with-resources closes the statement and the
        // connection on every exit.
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setString(1, barcode.trim());

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    int prodCode = rs.getInt(1);
                    return loadProductByCodeForSales(prodCode);
                }
            }

            return null;

        } catch (SQLException e) {
            org.fentaro.client.platform.casutil.ErrorUtil.write(e);
        }
        return null;
    }

    /**
     * Sales lookup by product ID that ignores DELETED. SQL errors are logged and turned into null.
     */
    public static Dish loadProductByCodeForSales(int prodCode) {
        try {
            return loadProductById(prodCode, false);
        } catch (SQLException e) {
            org.fentaro.client.platform.casutil.ErrorUtil.write(e);
        }
        return null;
    }

    /**
     * Accepts only rows whose DELETED is null or below 1000. Unlike the sales loader, it passes
     * SQLException to the caller.
     */
    public static Dish loadActiveProductById(int productId) throws SQLException {
        return loadProductById(productId, true);
    }

    /**
     * Maps one Product row into a Dish, or returns null when no row matches. STOCK is the sum of
     * the three stock columns with NULL counted as 0; for example, 5, NULL and 2 give 7. The row
     * ID fills both id and output id. CONTENT fills both modification and prompt price, and
     * FOLDERID fills the GST field.
     */
    private static Dish loadProductById(int prodCode, boolean activeOnly) throws SQLException {
        String sql =
                "SELECT CATEGORY, COST, \"INDEX\", FOLDERID, ID, CODE, MNEMONIC, SUBJECT, CONTENT, " +
                        "PRICE, BRAND, UNIT, PRODUCAREA, QST, " +
                        "(COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, " +
                        "STOCK1, STOCK2, STOCK3, WEEKLY_SALES_QTY, MONTHLY_SALES_QTY, CASE_QTY " +
                        "FROM Product WHERE ID = ?" +
                        (activeOnly ? " AND (DELETED IS NULL OR DELETED < 1000)" : "");

        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, prodCode);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    Dish p = new Dish();
                    p.setCATEGORY(rs.getString("CATEGORY"));
                    p.setCost(rs.getInt("COST"));
                    p.setDspIndex(rs.getInt("INDEX"));
                    p.setGst(rs.getInt("FOLDERID"));
                    p.setId(rs.getInt("ID"));
                    p.setLanguage(0, rs.getString("CODE"));
                    p.setLanguage(1, rs.getString("MNEMONIC"));
                    p.setLanguage(2, rs.getString("SUBJECT"));
                    p.setModification(rs.getString("CONTENT"));
                    p.setOutputID(rs.getInt("ID"));
                    p.setPrice(rs.getInt("PRICE"));
                    p.setPrinter(rs.getString("BRAND"));
                    p.setPrompMenu(rs.getString("UNIT"));
                    p.setPrompModify(rs.getString("PRODUCAREA"));
                    p.setPrompPrice(rs.getString("CONTENT"));
                    p.setQst(rs.getInt("QST"));
                    p.setStock(rs.getInt("STOCK"));
                    p.setStock1(rs.getInt("STOCK1"));
                    p.setStock2(rs.getInt("STOCK2"));
                    p.setStock3(rs.getInt("STOCK3"));
                    p.setWeeklySalesQTY(rs.getInt("WEEKLY_SALES_QTY"));
                    p.setMonthlySalesQTY(rs.getInt("MONTHLY_SALES_QTY"));
                    // getObject keeps a NULL CASE_QTY as null rather than turning it into 0 the
                    // way getInt would.
                    p.setCaseQty((Integer) rs.getObject("CASE_QTY"));
                    return p;
                }
            }

            return null;
        }
    }

    /**
     * Finds active products whose code ends in the given digits, newest ID first, with the same
     * field mapping as loadProductById minus the sales and case quantities. For example, "05 55"
     * is reduced to "0555". A non-positive limit becomes 50. Blank input, or input with no digits,
     * returns an empty immutable list. On an SQL error it logs and returns the rows collected
     * before the error.
     */
    public static List<Dish> findProductsByBarcodeLastN_HSQL(String digitsTail, int limit) {
        if (digitsTail == null) digitsTail = "";
        digitsTail = digitsTail.trim();
        if (digitsTail.isEmpty()) return Collections.emptyList();
        if (limit <= 0) limit = 50;

        // 只保留数字，避免混入空格/字母
        digitsTail = digitsTail.replaceAll("[^0-9]", "");
        if (digitsTail.isEmpty()) return Collections.emptyList();

        /**
         * 关键点：
         * 1) TRIM(CODE)：去掉 CODE 前后的空格
         * 2) LIKE pattern1：以 digitsTail 结尾
         * 3) LIKE pattern2：以 digitsTail 加 1 个任意字符结尾
         * 4) ORDER BY ID DESC：ID 大的优先
         * 5) setMaxRows(limit)：限制返回数量
         */
        String sql =
                "SELECT CATEGORY, COST, \"INDEX\", FOLDERID, ID, CODE, MNEMONIC, SUBJECT, CONTENT, " +
                        "       PRICE, BRAND, UNIT, PRODUCAREA, QST, " +
                        "       (COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, " +
                        "       STOCK1, STOCK2, STOCK3 " +
                        "FROM PRODUCT " +
                        "WHERE (DELETED IS NULL OR DELETED < 1000) " +
                        "  AND (TRIM(CODE) LIKE ? OR TRIM(CODE) LIKE ?) " +
                        "ORDER BY ID DESC";

        List<Dish> list = new ArrayList<>();

        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            // pattern1: %0555  -> 命中 COKE00555
            ps.setString(1, "%" + digitsTail);
            // pattern2: %0555_ -> 命中 COKE005550
            ps.setString(2, "%" + digitsTail + "_");
            ps.setMaxRows(limit);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Dish p = new Dish();
                    p.setCATEGORY(rs.getString("CATEGORY"));
                    p.setCost(rs.getInt("COST"));
                    p.setDspIndex(rs.getInt("INDEX"));
                    p.setGst(rs.getInt("FOLDERID"));
                    p.setId(rs.getInt("ID"));
                    p.setLanguage(0, rs.getString("CODE"));
                    p.setLanguage(1, rs.getString("MNEMONIC"));
                    p.setLanguage(2, rs.getString("SUBJECT"));
                    p.setModification(rs.getString("CONTENT"));
                    p.setOutputID(rs.getInt("ID"));
                    p.setPrice(rs.getInt("PRICE"));
                    p.setPrinter(rs.getString("BRAND"));
                    p.setPrompMenu(rs.getString("UNIT"));
                    p.setPrompModify(rs.getString("PRODUCAREA"));
                    p.setPrompPrice(rs.getString("CONTENT"));
                    p.setQst(rs.getInt("QST"));
                    p.setStock(rs.getInt("STOCK"));
                    p.setStock1(rs.getInt("STOCK1"));
                    p.setStock2(rs.getInt("STOCK2"));
                    p.setStock3(rs.getInt("STOCK3"));
                    list.add(p);
                }
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        return list;
    }

    // 默认最多取50条
    public static List<Dish> findProductsByBarcodeLastN_HSQL(String digitsTail) {
        // Same search with the default cap of 50 rows.
        return findProductsByBarcodeLastN_HSQL(digitsTail, 50);
    }


    /**
     * The local database file that an upload reads. writeDBByte builds the same path separately,
     * so both must change together.
     */
    private static File file = new File("C:\\AikaPos\\.Storm070111");

    /**
     * Each call starts a new thread. A blank license or store name leaves that field unset instead
     * of storing the empty text. The caller returns at once and only learns the outcome through
     * the dialogs shown in run.
     */
    public static void syncDbOntoServer(String license, String storeName, boolean isUpload) {
        DBUtil syncDB = new DBUtil();
        if (license != null && license.length() > 0)
            syncDB.license = license;
        if (storeName != null && storeName.length() > 0)
            syncDB.storName = storeName;
        syncDB.isUpload = isUpload;
        syncDB.start();
    }

    /**
     * These three fields are set before start and only read afterwards, inside run.
     */
    private String license;
    private String storName;
    private boolean isUpload;

    /**
     * Sends one POST. Its path picks upload or download, the filepath parameter is license and
     * store name joined together, and submitDate carries the current time only on upload. On a 200
     * response, a body longer than 10 characters is treated as a Base64 database file and written
     * over the local file; a shorter body is taken as an upload acknowledgement. Any exception
     * ends in a single failure dialog.
     */
    @Override
    public void run() {
        // The thread was created without a Runnable, so this call does nothing.
        super.run();
        HttpURLConnection urlCon = null;
        URL url = null;

        try {
            StringBuilder sb = new StringBuilder("http://203.0.113.10/");
            if (isUpload)
                sb.append("uploadDb?filepath=");
            else
                sb.append("downloadDb?filepath=");

            sb.append(license + storName);

            sb.append("&submitDate=");
            sb.append(isUpload ? BarUtil.df.format(new Date()) : "");

            url = new URL(sb.toString());
            urlCon = (HttpURLConnection) url.openConnection();
            // Both connecting and reading give up after 30 seconds, and the resulting exception
            // ends in the failure dialog.
            urlCon.setConnectTimeout(30000);
            urlCon.setUseCaches(false);
            urlCon.setInstanceFollowRedirects(true);
            urlCon.setReadTimeout(30000);
            urlCon.setDoInput(true);
            // Needed so a request body can be written, even for a download.
            urlCon.setDoOutput(true);
            urlCon.setRequestMethod("POST");
            urlCon.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            urlCon.connect();

            // A download sends this fixed text as its body in place of file content.
            String encodedStr = "downloading";
            if (isUpload) {
                InputStream inStr = new FileInputStream(file);
                // The whole file is read into memory and encoded as a single Base64 string.
                byte[] content = toByteArray(file);
                encodedStr = Base64.getEncoder().encodeToString(content);
            }

            OutputStream out = urlCon.getOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));

            bw.write(encodedStr);
            bw.flush();
            out.close();
            bw.close();

            if (urlCon.getResponseCode() == 200) {
                {
                    InputStream is = urlCon.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    String line = null;
                    StringBuffer buffer = new StringBuffer();
                    // The response lines are joined with their line breaks dropped, which the
                    // Base64 decoder requires because it rejects line separators.
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }

                    is.close();
                    reader.close();

                    // The length decides what the body means. For example, a 2-character reply
                    // counts as the upload acknowledgement, while a long Base64 body replaces the
                    // local file.
                    if (buffer.length() > 10) {
                        String readedStr = buffer.toString();
                        byte[] readedBytes = Base64.getDecoder().decode(readedStr);
                        // The decoded bytes replace the whole local file. A decoding or writing
                        // error falls to the catch below.
                        writeDBByte(readedBytes);

                        JOptionPane.showMessageDialog(BarFrame.instance, "menu in this device has been refreshed successfully.");

                    } else {

                        JOptionPane.showMessageDialog(BarFrame.instance, "Menu is saved onto server successfully.");

                    }
                }
            }

        } catch (Exception dbcorrupException) {
            // Any failure, from connecting through decoding and writing, ends here with this same
            // message.
            JOptionPane.showMessageDialog(BarFrame.instance, "Menu download met exception.");

            return;
        } finally {
            // 关闭连接
            urlCon.disconnect();
        }

    }

    /**
     * Maps the file read-only, loads it, and copies it into an array sized by the channel. The int
     * cast means a file must be under 2 GB. An empty file gives an empty array. I/O errors are
     * printed and rethrown, and the channel is closed in finally.
     */
    public static byte[] toByteArray(File filename) throws IOException {

        FileChannel fc = null;
        try {
            fc = new RandomAccessFile(filename, "r").getChannel();
            MappedByteBuffer byteBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                    fc.size()).load();
            System.out.println(byteBuffer.isLoaded());
            byte[] result = new byte[(int) fc.size()];
            // Zero bytes remain for an empty file, so the copy is skipped and the array stays
            // empty.
            if (byteBuffer.remaining() > 0) {
                byteBuffer.get(result, 0, byteBuffer.remaining());
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                fc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the parent folders if needed, then replaces the file's contents completely.
     * FileOutputStream without append truncates the file first. Errors are only printed, so the
     * caller can't tell whether the write succeeded.
     */
    public static void writeDBByte(byte[] datas) {
        File file = new File("C:\\AikaPos\\.Storm070111");
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();

        try {
            // Returns false when the file already exists, which is fine here: opening the stream
            // below creates or truncates the file either way.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            OutputStream outputStream = new FileOutputStream(file);
            outputStream.write(datas);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
