/*
 * Assigns a local PRODUCT id to each downloaded row and returns them in row order. A row keeps a
 * positive local_id unless an earlier row already took it. Otherwise it reuses the id of a local
 * product with the same trimmed code, if that id is still free. Any remaining rows get new ids
 * above both the local maximum and every valid local_id, and the row set cursor is reset before
 * returning.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sql.rowset.CachedRowSet;

final class FullProductDownloadIds {
    private FullProductDownloadIds() {}

    static List<Integer> resolve(Connection local, CachedRowSet products) throws SQLException {
        Set<Integer> reserved = new HashSet<>();
        List<Integer> ids = new ArrayList<>();
        long next = 1;
        try (Statement st = local.createStatement();
                ResultSet rs = st.executeQuery("SELECT MAX(ID) FROM PRODUCT")) {
            // On an empty table MAX(ID) is SQL NULL, which getInt reads as 0, so next stays 1.
            if (rs.next()) {
                next = Math.max(next, rs.getInt(1) + 1L);
            }
        }
        products.beforeFirst();
        while (products.next()) {
            int id = products.getInt("local_id");
            boolean valid = !products.wasNull() && id > 0;
            // A repeated local_id leaves null for the later row, e.g. two rows with 7 give 7 then
            // null, but every valid id still raises next past it.
            ids.add(valid && reserved.add(id) ? id : null);
            if (valid) {
                next = Math.max(next, id + 1L);
            }
        }
        try (PreparedStatement lookup = local.prepareStatement("SELECT ID FROM PRODUCT WHERE CODE=?")) {
            products.beforeFirst();
            int row = 0;
            while (products.next()) {
                if (ids.get(row) == null) {
                    String code = products.getString("code");
                    if (code != null && !code.trim().isEmpty()) {
                        lookup.setString(1, code.trim());
                        try (ResultSet match = lookup.executeQuery()) {
                            if (match.next()) {
                                int id = match.getInt(1);
                                if (id > 0 && reserved.add(id)) {
                                    ids.set(row, id);
                                }
                            }
                        }
                    }
                }
                row++;
            }
        }
        for (int row = 0; row < ids.size(); row++) {
            if (ids.get(row) == null) {
                // Allocation stops with SQLException rather than wrapping the int cast past
                // Integer.MAX_VALUE.
                if (next > Integer.MAX_VALUE) {
                    throw new SQLException("No unused local product ID available");
                }
                ids.set(row, (int) next++);
            }
        }
        products.beforeFirst();
        return ids;
    }
}
