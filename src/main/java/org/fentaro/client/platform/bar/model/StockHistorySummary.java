/*
 * Builds a three-column table of what a set of bills contains, with one row per product holding
 * the total quantity, a display name and the total price. Sale rows are read in product order,
 * some deleted rows are skipped, and the rest are summed per product in an insertion-ordered map.
 * Each total is then turned into a quantity string and a two-decimal amount.
 */
package org.fentaro.client.platform.bar.model;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class StockHistorySummary {
    private StockHistorySummary() {}

    /**
     * The language value picks the name column: 0 for code, 1 for mnemonic and 2 for subject.
     */
    public static Object[][] load(Connection connection, Set<Integer> billIds, int language) throws SQLException {
        // An empty set returns early, which also keeps the query from ending up with an empty IN
        // list.
        if (billIds.isEmpty()) return new Object[0][3];
        // One placeholder per bill id, so three ids give "?,?,?", bound in the set's iteration
        // order below.
        String placeholders = String.join(",", Collections.nCopies(billIds.size(), "?"));
        String sql = "select p.id, p.code, p.mnemonic, p.subject, o.amount, o.totalprice, o.deleted, o.arrearage, b.createtime "
                + "from output o join product p on p.id=o.productid join bill b on b.id=o.folderid "
                + "where o.folderid in (" + placeholders + ") and o.amount<>0 "
                + "and (o.deleted is null or o.deleted<1000) order by p.index, p.id, o.id";
        Map<Integer, Entry> entries = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int parameter = 1;
            for (Integer billId : billIds) statement.setInt(parameter++, billId);
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Timestamp created = rs.getTimestamp(9);
                    int deleted = rs.getInt(7);
                    // A row marked 100 is skipped when column 8 is below the bill's creation time
                    // in epoch seconds; getInt turns a NULL deleted into 0, so such rows are kept.
                    if (deleted == 100 && created != null && rs.getLong(8) < created.getTime() / 1000L) continue;
                    int productId = rs.getInt(1);
                    Entry entry = entries.get(productId);
                    if (entry == null) {
                        String code = rs.getString(2), mnemonic = rs.getString(3), subject = rs.getString(4), name = code;
                        if (language == 1) name = mnemonic;
                        else if (language == 2) name = subject;
                        if (name == null || name.trim().isEmpty() || "null".equalsIgnoreCase(name)) {
                            name = code;
                            // A purely numeric code is a poor label; prefer the
                            // other language column when it has text.
                            if (code != null && code.trim().matches("\\d+") && language != 0) {
                                String fallback = rs.getString(language == 1 ? 4 : 3);
                                if (fallback != null && !fallback.trim().isEmpty()) name = fallback;
                            }
                        }
                        // The label falls back to "#" plus the id only when even the code is null.
                        entry = new Entry(name == null ? "#" + productId : name);
                        entries.put(productId, entry);
                    }
                    // Amount packs units, packs and cases into decimal digit groups.
                    long quantity = rs.getLong(5);
                    // For 2030005 this gives 5 units, 3 packs and 2 cases; Java's remainder keeps
                    // the sign, so negative amounts lower all three groups.
                    entry.units += quantity % 10000;
                    entry.packs += (quantity % 1000000) / 10000;
                    entry.cases += quantity / 1000000;
                    entry.cents += rs.getLong(6);
                }
            }
        }
        Object[][] rows = new Object[entries.size()][3];
        int row = 0;
        for (Entry entry : entries.values()) {
            String quantity = String.valueOf(entry.units);
            // Zero groups at the high end are dropped: 5 units alone gives "5x", 5 units with 3
            // packs "5/3x", and with 2 cases "5/3/2x".
            if (entry.packs != 0 || entry.cases != 0) quantity += "/" + entry.packs;
            if (entry.cases != 0) quantity += "/" + entry.cases;
            // The summed cents become a decimal with scale 2, so 1250 becomes 12.50.
            rows[row++] = new Object[] {quantity + "x", entry.name, BigDecimal.valueOf(entry.cents, 2)};
        }
        return rows;
    }

    /**
     * Running totals for one product; the name is fixed from the first row seen.
     */
    private static final class Entry {
        final String name;
        long units, packs, cases, cents;
        Entry(String name) { this.name = name; }
    }
}
