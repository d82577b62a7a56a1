/*
 * Holds which product each quick-item slot points to and how it is entered, in the POS_QUICK_ITEM
 * table, and reads the PRODUCT and CATEGORY tables to choose products. The caller loads the slot
 * map, picks products through search or product, edits Binding objects and passes the whole map
 * back to save. Save rewrites every slot in one transaction and can create a product and category
 * for bindings with a negative product id. All methods share one connection and switch its
 * auto-commit mode only inside save.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class QuickItemStore {
    private final Connection connection;

    /**
     * Creates the slot table on first use, so a new database needs no setup step; the slot name is
     * the primary key, so each slot holds at most one binding.
     */
    public QuickItemStore(Connection connection) throws SQLException {
        this.connection = connection;
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS POS_QUICK_ITEM (SLOT VARCHAR(60) PRIMARY KEY, PRODUCT_ID INTEGER, INPUT_MODE VARCHAR(12), USE_DEFAULT BOOLEAN)");
        }
    }

    /**
     * Settings for one slot; a negative productId makes save create a new product from name,
     * category, price, gst and qst, and those fields are used only for that.
     */
    public static final class Binding {
        public int productId;
        public String mode = "AMOUNT";
        public boolean useDefault;
        public String name;
        public String category;
        public int price;
        public int gst;
        public int qst;

        public Binding copy() {
            Binding copy = new Binding();
            copy.productId = productId;
            copy.mode = mode;
            copy.useDefault = useDefault;
            copy.name = name;
            copy.category = category;
            copy.price = price;
            copy.gst = gst;
            copy.qst = qst;
            return copy;
        }
    }

    /**
     * Only productId, mode and useDefault are filled in; the product fields stay at their
     * defaults, and a NULL PRODUCT_ID reads as 0. The query has no ORDER BY, so the map keeps
     * whatever row order the database returns.
     */
    public Map<String, Binding> load() throws SQLException {
        Map<String, Binding> result = new LinkedHashMap<>();
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT * FROM POS_QUICK_ITEM")) {
            while (rs.next()) {
                Binding binding = new Binding();
                binding.productId = rs.getInt("PRODUCT_ID");
                binding.mode = rs.getString("INPUT_MODE");
                binding.useDefault = rs.getBoolean("USE_DEFAULT");
                result.put(rs.getString("SLOT"), binding);
            }
        }
        return result;
    }

    /**
     * Rows with a negative DSP_INDEX are left out, and the rest follow display order.
     */
    public List<String> categories() throws SQLException {
        List<String> result = new ArrayList<>();
        try (Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery("SELECT LANG1 FROM CATEGORY WHERE DSP_INDEX >= 0 ORDER BY DSP_INDEX")) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }

    public List<Dish> search(String query) throws SQLException {
        List<Dish> result = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM PRODUCT WHERE (DELETED IS NULL OR (DELETED <> -1 AND DELETED < 1000)) AND (UPPER(SUBJECT) LIKE ? OR UPPER(CODE) LIKE ?) ORDER BY SUBJECT")) {
            statement.setMaxRows(100);
            // The upper-cased query is wrapped for a contains match, so "cola" becomes "%COLA%"
            // and matches either the name or the code.
            statement.setString(1, "%" + query.toUpperCase(Locale.ROOT) + "%");
            statement.setString(2, "%" + query.toUpperCase(Locale.ROOT) + "%");
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    result.add(read(rs));
                }
            }
        }
        return result;
    }

    /**
     * Returns null when the id is absent or the row is filtered out by the DELETED test; save
     * relies on that null to reject a stale product.
     */
    public Dish product(int id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM PRODUCT WHERE ID=? AND (DELETED IS NULL OR (DELETED <> -1 AND DELETED < 1000))")) {
            statement.setInt(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    /**
     * Language slot 0 gets the code, and slots 1 and 2 both get the name.
     */
    private Dish read(ResultSet rs) throws SQLException {
        Dish dish = new Dish();
        dish.setId(rs.getInt("ID"));
        dish.setLanguage(0, rs.getString("CODE"));
        dish.setLanguage(1, rs.getString("SUBJECT"));
        dish.setLanguage(2, rs.getString("SUBJECT"));
        dish.setCATEGORY(rs.getString("CATEGORY"));
        dish.setPrice(rs.getInt("PRICE"));
        // The gst value is read from FOLDERID, the same column createProduct writes the binding's
        // gst into.
        dish.setGst(rs.getInt("FOLDERID"));
        dish.setQst(rs.getInt("QST"));
        dish.setCost(rs.getInt("COST"));
        dish.setStockBreakdown(rs.getInt("STOCK1"), rs.getInt("STOCK2"), rs.getInt("STOCK3"));
        return dish;
    }

    public void save(Map<String, Binding> bindings) throws SQLException {
        // Refuses to run inside a transaction the caller already opened, because the commit,
        // rollback and auto-commit reset below would end that transaction.
        if (!connection.getAutoCommit()) throw new SQLException("Another database operation is in progress.");
        connection.setAutoCommit(false);
        try {
            try (Statement statement = connection.createStatement()) {
                // Clearing every row first removes slots absent from the map; since this runs in
                // the same transaction, a later failure brings the old rows back.
                statement.executeUpdate("DELETE FROM POS_QUICK_ITEM");
            }
            for (Map.Entry<String, Binding> entry : bindings.entrySet()) {
                Binding binding = entry.getValue();
                int id = binding.productId;
                if (id < 0) id = createProduct(binding);
                // An id of 0 skips the existence check and is stored as 0.
                if (id > 0 && product(id) == null) throw new SQLException("The selected product no longer exists. Choose another product.");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO POS_QUICK_ITEM VALUES(?,?,?,?)")) {
                    insert.setString(1, entry.getKey());
                    insert.setInt(2, id);
                    insert.setString(3, binding.mode);
                    insert.setBoolean(4, binding.useDefault);
                    insert.executeUpdate();
                }
            }
            connection.commit();
        } catch (SQLException | RuntimeException ex) {
            // A failure at any step, including inside createProduct, undoes the delete, the
            // inserts and any product or category already created.
            connection.rollback();
            throw ex;
        } finally {
            // Restored on every path, so later calls on the shared connection commit each
            // statement again.
            connection.setAutoCommit(true);
        }
    }

    /**
     * Creates a product for a binding and returns its generated id. It throws, and so makes save
     * roll back, when the name or category is blank, when a live product has the same name
     * ignoring case, or when the category already exists.
     */
    private int createProduct(Binding binding) throws SQLException {
        if (binding.name == null || binding.name.trim().isEmpty() || binding.category == null || binding.category.trim().isEmpty()) throw new SQLException("Product name and category are required.");
        String subject = binding.name.trim(), category = subject;
        try (PreparedStatement exists = connection.prepareStatement("SELECT ID FROM PRODUCT WHERE UPPER(SUBJECT)=UPPER(?) AND (DELETED IS NULL OR (DELETED <> -1 AND DELETED < 1000))")) {
            exists.setString(1, subject);
            try (ResultSet rs = exists.executeQuery()) {
                if (rs.next()) throw new SQLException("Product '" + subject + "' already exists. Use Choose existing product.");
            }
        }
        try (PreparedStatement find = connection.prepareStatement("SELECT LANG1 FROM CATEGORY WHERE UPPER(LANG1)=UPPER(?)")) {
            find.setString(1, category);
            try (ResultSet rs = find.executeQuery()) {
                if (rs.next()) throw new SQLException("Category '" + subject + "' already exists. Choose a different name to keep this income separate.");
                // The new category goes after the current highest DSP_INDEX, or gets 1 on an empty
                // table, so it shows last in categories().
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO CATEGORY(LANG1,LANG2,LANG3,CONTACT_ID,DSP_INDEX) VALUES(?, '0', ?, 0, (SELECT COALESCE(MAX(DSP_INDEX),0)+1 FROM CATEGORY))")) {
                    insert.setString(1, category);
                    insert.setString(2, category);
                    insert.executeUpdate();
                }
            }
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO PRODUCT(CODE,MNEMONIC,SUBJECT,CATEGORY,PRICE,FOLDERID,QST,COST,BRAND,INDEX,CONTENT,UNIT,PRODUCAREA,STOCK1,STOCK2,STOCK3,DELETED,LAST_MODIFIED) VALUES(?,?,?,?,?,?,?,0,'',0,'false','false','false',0,0,0,0,CURRENT_TIMESTAMP(0))", Statement.RETURN_GENERATED_KEYS)) {
            // A random UUID gives each created product its own code, for example "QI-" followed by
            // 36 characters.
            insert.setString(1, "QI-" + UUID.randomUUID().toString());
            insert.setString(2, subject);
            insert.setString(3, subject);
            insert.setString(4, category);
            insert.setInt(5, binding.price);
            insert.setInt(6, binding.gst);
            insert.setInt(7, binding.qst);
            insert.executeUpdate();
            try (ResultSet keys = insert.getGeneratedKeys()) {
                if (keys.next()) return keys.getInt(1);
            }
        }
        // Reached only when the driver returns no generated key.
        throw new SQLException("Could not create product.");
    }
}
