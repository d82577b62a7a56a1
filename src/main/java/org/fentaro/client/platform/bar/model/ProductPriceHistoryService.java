/*
 * Keeps a per-product audit trail of price and cost changes in a PRODUCT_PRICE_HISTORY table,
 * reached through the connection from PIMDBModel. Every read and write path runs ensureSchema
 * first. On first use it creates the table and its (product, changed-at) index, then caches that
 * success in a static flag so later calls skip the metadata lookups. Callers either pass
 * before-and-after ProductSnapshots to recordIfChanged, or pass old and new cost to
 * recordCostChange. Both lead into record, which stamps the row with the logged-in user id and the
 * current time. Errors are logged through L.e and swallowed, so reads yield null or an empty list
 * and writes do nothing; only statements and result sets are closed here.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class ProductPriceHistoryService
{
    /**
     * Values for the CHANGE_TYPE column, which callers pass in as changeType; that column holds at
     * most 64 characters.
     */
    public static final String TYPE_PRODUCT_CREATE = "PRODUCT_CREATE";
    public static final String TYPE_PRODUCT_EDIT = "PRODUCT_EDIT";
    public static final String TYPE_STOCK_IN_COST_UPDATE = "STOCK_IN_COST_UPDATE";

    // Set once the history table and its index are known to exist.
    private static boolean schemaChecked;

    /**
     * Immutable copy of one product's identity, price and cost at a moment, built by
     * getProductSnapshot; name is MNEMONIC, or SUBJECT when MNEMONIC is blank.
     */
    public static final class ProductSnapshot
    {
        public final int productId;
        public final String code;
        public final String name;
        public final int price;
        public final int cost;

        public ProductSnapshot(int productId,
                               String code,
                               String name,
                               int price,
                               int cost)
        {
            this.productId = productId;
            this.code = code;
            this.name = name;
            this.price = price;
            this.cost = cost;
        }
    }

    /**
     * One stored audit row as returned by loadHistory. changedAt is the text written through
     * BarUtil.df at insert time, and employeeId is whatever LoginDlg.USERID held then. The
     * constructor is package-private, so rows are built only inside this package.
     */
    public static final class HistoryRow
    {
        public final String changedAt;
        public final String changeType;
        public final int oldPrice;
        public final int newPrice;
        public final int oldCost;
        public final int newCost;
        public final int employeeId;
        public final String note;

        HistoryRow(String changedAt,
                   String changeType,
                   int oldPrice,
                   int newPrice,
                   int oldCost,
                   int newCost,
                   int employeeId,
                   String note)
        {
            this.changedAt = changedAt;
            this.changeType = changeType;
            this.oldPrice = oldPrice;
            this.newPrice = newPrice;
            this.oldCost = oldCost;
            this.newCost = newCost;
            this.employeeId = employeeId;
            this.note = note;
        }
    }

    /**
     * The flag is set only after both checks pass. If any step throws, it stays false and the next
     * call retries the whole check.
     */
    public static void ensureSchema()
    {
        if (schemaChecked)
            return;

        Connection conn = null;
        Statement st = null;

        try
        {
            conn = PIMDBModel.getConnection();
            st = conn.createStatement();

            // tableExists upper-cases the name before the metadata lookup, which matches how the
            // unquoted name in the CREATE statement is stored.
            if (!tableExists(conn, "PRODUCT_PRICE_HISTORY"))
            {
                // ID is an identity column, so keys grow with each insert; loadHistory relies on
                // that order. CHANGED_AT is plain text, not a timestamp type.
                st.executeUpdate("CREATE TABLE PRODUCT_PRICE_HISTORY (" +
                        "ID INTEGER NOT NULL IDENTITY, " +
                        "PRODUCT_ID INTEGER, " +
                        "PRODUCT_CODE VARCHAR(255), " +
                        "PRODUCT_NAME VARCHAR(255), " +
                        "OLD_PRICE INTEGER, " +
                        "NEW_PRICE INTEGER, " +
                        "OLD_COST INTEGER, " +
                        "NEW_COST INTEGER, " +
                        "CHANGE_TYPE VARCHAR(64), " +
                        "EMPLOYEE_ID INTEGER, " +
                        "CHANGED_AT VARCHAR(255), " +
                        "NOTE VARCHAR(1024), " +
                        "CONSTRAINT SYS_PK_PPH PRIMARY KEY (ID))");
            }

            if (!indexExists(conn, "PRODUCT_PRICE_HISTORY", "IDX_PRODUCT_PRICE_HISTORY_PRODUCT"))
            {
                st.executeUpdate("CREATE INDEX IDX_PRODUCT_PRICE_HISTORY_PRODUCT " +
                        "ON PRODUCT_PRICE_HISTORY (PRODUCT_ID, CHANGED_AT)");
            }

            // Reached only when the table and index both exist or were just created.
            schemaChecked = true;
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "ensureSchema",
                exp);
        } finally
        {
            try { if (st != null) st.close(); } catch (Exception ignore) {}
        }
    }

    public static ProductSnapshot getProductSnapshot(int productId)
    {
        ensureSchema();

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            conn = PIMDBModel.getConnection();
            ps = conn.prepareStatement("SELECT CODE, MNEMONIC, SUBJECT, PRICE, COST FROM PRODUCT WHERE ID = ?");
            ps.setInt(1, productId);

            rs = ps.executeQuery();

            if (rs.next())
            {
                String name = rs.getString("MNEMONIC");

                // A null, empty or all-whitespace MNEMONIC falls back to SUBJECT, which may itself
                // be null.
                if ((name == null) || (name.trim().length() == 0))
                    name = rs.getString("SUBJECT");

                return new ProductSnapshot(productId,
                                           rs.getString("CODE"),
                                           name,
                                           rs.getInt("PRICE"),
                                           rs.getInt("COST"));
            }
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "getProductSnapshot",
                exp);
        } finally
        {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
            try { if (ps != null) ps.close(); } catch (Exception ignore) {}
        }

        // Null means the product id matched no row or the query failed; callers below treat both
        // the same way.
        return null;
    }

    /**
     * Writes a row only when price or cost differ. A null oldValue, as on product creation, counts
     * as price 0 and cost 0. For example, a new product with price 500 and cost 300 gives a row
     * 0→500 and 0→300, while a new product priced 0 with cost 0 records nothing.
     */
    public static void recordIfChanged(ProductSnapshot oldValue,
                                       ProductSnapshot newValue,
                                       String changeType,
                                       String note)
    {
        if (newValue == null)
            return;

        int oldPrice = (oldValue == null) ? 0 : oldValue.price;
        int oldCost = (oldValue == null) ? 0 : oldValue.cost;

        // Only price and cost are compared, so a change to code or name alone writes no row.
        if ((oldPrice == newValue.price) && (oldCost == newValue.cost))
            return;

        record(newValue.productId,
               newValue.code,
               newValue.name,
               oldPrice,
               newValue.price,
               oldCost,
               newValue.cost,
               changeType,
               note);
    }

    /**
     * Records a cost-only change. The current price goes into both old and new price, and there is
     * no equality check, so equal costs still write a row. Example: a snapshot price of 1200 with
     * cost 400→450 stores 1200/1200 and 400/450. If the product is missing, code is "" and price
     * is 0.
     */
    public static void recordCostChange(int productId,
                                        String productName,
                                        int oldCost,
                                        int newCost,
                                        String changeType,
                                        String note)
    {
        ProductSnapshot snapshot = getProductSnapshot(productId);
        String code = (snapshot == null) ? "" : snapshot.code;
        String name = productName;

        // The caller's name wins unless it is blank and a snapshot was found.
        if (((name == null) || (name.trim().length() == 0)) && (snapshot != null))
            name = snapshot.name;

        int price = (snapshot == null) ? 0 : snapshot.price;

        record(productId,
               code,
               name,
               price,
               price,
               oldCost,
               newCost,
               changeType,
               note);
    }

    /**
     * Returns rows newest first and never returns null; an unknown product or a failed query gives
     * an empty list. Sorting by the identity ID follows insertion order whatever text format
     * CHANGED_AT uses.
     */
    public static List<HistoryRow> loadHistory(int productId)
    {
        ensureSchema();

        ArrayList<HistoryRow> rows = new ArrayList<HistoryRow>();
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            conn = PIMDBModel.getConnection();
            ps = conn.prepareStatement("SELECT CHANGED_AT, CHANGE_TYPE, OLD_PRICE, NEW_PRICE, " +
                    "OLD_COST, NEW_COST, EMPLOYEE_ID, NOTE FROM PRODUCT_PRICE_HISTORY WHERE PRODUCT_ID = ? " +
                    "ORDER BY ID DESC");
            ps.setInt(1, productId);

            rs = ps.executeQuery();

            while (rs.next())
            {
                rows.add(new HistoryRow(rs.getString("CHANGED_AT"),
                                        rs.getString("CHANGE_TYPE"),
                                        rs.getInt("OLD_PRICE"),
                                        rs.getInt("NEW_PRICE"),
                                        rs.getInt("OLD_COST"),
                                        rs.getInt("NEW_COST"),
                                        rs.getInt("EMPLOYEE_ID"),
                                        rs.getString("NOTE")));
            }
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "loadHistory",
                exp);
        } finally
        {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
            try { if (ps != null) ps.close(); } catch (Exception ignore) {}
        }

        return rows;
    }

    /**
     * Inserts exactly one row. The employee id and timestamp are taken when the insert runs, not
     * supplied by the caller, so they record who wrote the row and when.
     */
    private static void record(int productId,
                               String code,
                               String name,
                               int oldPrice,
                               int newPrice,
                               int oldCost,
                               int newCost,
                               String changeType,
                               String note)
    {
        ensureSchema();

        Connection conn = null;
        PreparedStatement ps = null;

        try
        {
            conn = PIMDBModel.getConnection();
            ps = conn.prepareStatement("INSERT INTO PRODUCT_PRICE_HISTORY " +
                    "(PRODUCT_ID, PRODUCT_CODE, PRODUCT_NAME, OLD_PRICE, NEW_PRICE, " +
                    "OLD_COST, NEW_COST, CHANGE_TYPE, EMPLOYEE_ID, CHANGED_AT, NOTE) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

            ps.setInt(1, productId);
            ps.setString(2, code);
            ps.setString(3, name);
            ps.setInt(4, oldPrice);
            ps.setInt(5, newPrice);
            ps.setInt(6, oldCost);
            ps.setInt(7, newCost);
            ps.setString(8, changeType);
            ps.setInt(9, LoginDlg.USERID);
            // The BarUtil.df format decides how CHANGED_AT strings sort within the (PRODUCT_ID,
            // CHANGED_AT) index.
            ps.setString(10, BarUtil.df.format(new Date()));
            ps.setString(11, note);
            ps.executeUpdate();
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "record",
                exp);
        } finally
        {
            try { if (ps != null) ps.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Any row returned by getTables means the table exists. The name is a JDBC pattern, in which
     * each underscore matches any single character. On an exception this returns false, so
     * ensureSchema then tries CREATE TABLE; if the table is already there, that failure is logged
     * and the flag stays unset.
     */
    private static boolean tableExists(Connection conn, String tableName)
    {
        ResultSet rs = null;

        try
        {
            DatabaseMetaData meta = conn.getMetaData();
            rs = meta.getTables(null,
                                null,
                                tableName.toUpperCase(),
                                new String[] { "TABLE" });

            return rs.next();
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "tableExists",
                exp);
        } finally
        {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
        }

        return false;
    }

    /**
     * With unique set to false, getIndexInfo lists every index on the table. Rows with a null
     * INDEX_NAME, such as table statistics rows, are skipped, and names are compared
     * case-insensitively. Returns false when there is no match or the lookup throws.
     */
    private static boolean indexExists(Connection conn, String tableName, String indexName)
    {
        ResultSet rs = null;

        try
        {
            DatabaseMetaData meta = conn.getMetaData();
            rs = meta.getIndexInfo(null, null, tableName.toUpperCase(), false, false);

            while (rs.next())
            {
                String existing = rs.getString("INDEX_NAME");

                if ((existing != null) && indexName.equalsIgnoreCase(existing))
                    return true;
            }
        }
        catch (Exception exp)
        {
            L.e("ProductPriceHistory",
                "indexExists",
                exp);
        } finally
        {
            try { if (rs != null) rs.close(); } catch (Exception ignore) {}
        }

        return false;
    }
}
