/*
 * Adds a barcode column and an insert trigger to the local OUTPUT table, and resolves downloaded
 * sale lines to local product IDs by barcode. The checks let the schema setup be called
 * repeatedly.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Keeps the product barcode on each local OUTPUT row and maps downloaded sales to local product IDs by barcode. */
public final class OutputBarcodeSupport {
    private OutputBarcodeSupport() {}

    /**
     * Adds the column only when metadata does not report it, and creates the trigger only when
     * INFORMATION_SCHEMA lists none by that name.
     */
    public static void ensureLocalSchema(Connection db) throws SQLException {
        boolean hasColumn;
        try (ResultSet columns = db.getMetaData()
                .getColumns(null, null, "OUTPUT", "PRODUCT_BARCODE")) {
            hasColumn = columns.next();
        }
        if (!hasColumn) {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate("ALTER TABLE OUTPUT ADD COLUMN PRODUCT_BARCODE VARCHAR(255)");
            }
        }

        boolean hasTrigger;
        try (Statement statement = db.createStatement();
             ResultSet trigger = statement.executeQuery(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TRIGGERS "
                             + "WHERE TRIGGER_NAME='OUTPUT_CAPTURE_BARCODE'")) {
            trigger.next();
            hasTrigger = trigger.getInt(1) > 0;
        }
        if (!hasTrigger) {
            try (Statement statement = db.createStatement()) {
                // Fills in the barcode from PRODUCT when an OUTPUT row is inserted without one.
                statement.executeUpdate(
                        "CREATE TRIGGER OUTPUT_CAPTURE_BARCODE "
                                + "BEFORE INSERT ON OUTPUT "
                                + "REFERENCING NEW ROW AS N FOR EACH ROW "
                                + "WHEN (N.PRODUCT_BARCODE IS NULL AND N.PRODUCTID>=0) "
                                + "SET N.PRODUCT_BARCODE=(SELECT CODE FROM PRODUCT WHERE ID=N.PRODUCTID)");
            }
        }
    }

    /**
     * Blank barcodes are allowed only for negative IDs, which are returned unchanged, so -1 stays
     * -1. Otherwise the trimmed barcode must match exactly one PRODUCT row. No match means
     * products are missing locally, and two or more matches are rejected as ambiguous.
     */
    static int localProductId(Connection db, String barcode, int legacyId) throws SQLException {
        if (barcode == null || barcode.trim().isEmpty()) {
            if (legacyId < 0) return legacyId;
            throw new SQLException("Downloaded sale has no product barcode; refusing a foreign product ID: " + legacyId);
        }
        try (PreparedStatement query = db.prepareStatement("SELECT ID FROM PRODUCT WHERE CODE=?")) {
            query.setString(1, barcode.trim());
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) {
                    throw new SQLException("Download products before sales: barcode " + barcode);
                }
                int id = result.getInt(1);
                if (result.next()) {
                    throw new SQLException("Ambiguous product barcode: " + barcode);
                }
                return id;
            }
        }
    }
}
