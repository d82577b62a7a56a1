/*
 * Builds the date-range filter and the newest-first ordering for queries on the bill table's
 * creation time.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.sql.Timestamp;

public final class SalesHistoryTime {
    public static final String COLUMN = "createTime";
    public static final String ORDER_BY = "bill.createTime DESC, bill.id DESC";

    private SalesHistoryTime() {
    }

    public static String range(String start, String end) {
        // Timestamp.valueOf throws IllegalArgumentException unless the text has yyyy-mm-dd
        // hh:mm:ss form, so only such values are quoted into the clause.
        Timestamp.valueOf(start);
        Timestamp.valueOf(end);
        return "bill." + COLUMN + " >= '" + start + "' AND bill." + COLUMN + " <= '" + end + "' ";
    }
}
