/*
 * Sums product sales quantities from OUTPUT rows into time buckets (year, month, Monday-anchored
 * week or day) spanning the last `back` periods up to today, for one product or for every product
 * of a category. Both quantity loaders compute the same start date, read rows filtered by the
 * status of the joined BILL, turn each TIME text into a date with parseOutputTimeToDate, map it to
 * a key with bucketKey, and pass the sums to fillAndSort. fillAndSort emits every bucket in the
 * range, so each series has the same keys. Database errors are logged, never thrown, and callers
 * get whatever was collected before the failure.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Lightweight DAO for chart aggregation (qty per time bucket).
 * Supports: by category / single product.
 */
public class WeeklySalesDAO {

    /**
     * Bucket size for aggregation; every switch in this class handles DAY through its default
     * branch.
     */
    public enum Granularity {
        YEAR, MONTH, WEEK, DAY
    }

    /**
     * One chart bucket; key and label are the same text in every bucket fillAndSort builds.
     */
    public static class Point {
        public final String key;   // sortable: YYYY, YYYY-MM, or YYYY-MM-DD (week or day bucket)
        public final String label; // display label
        public final int qty;      // total qty in this bucket

        public Point(String key, String label, int qty) {
            this.key = key;
            this.label = label;
            this.qty = qty;
        }
    }

    /**
     * Quantities of one product over the requested range; points is never null, a null argument
     * becomes an empty list.
     */
    public static class Series {
        public final int productId;
        public final String productName;
        public final List<Point> points;

        public Series(int productId, String productName, List<Point> points) {
            this.productId = productId;
            this.productName = productName;
            this.points = points == null ? Collections.emptyList() : points;
        }
    }

    /**
     * Product entry for selection lists; a null name is shown as "#" followed by the id.
     */
    public static class ProductChoice {
        public final int productId;
        public final String productName;

        public ProductChoice(int productId, String productName) {
            this.productId = productId;
            this.productName = productName == null ? ("#" + productId) : productName;
        }
    }

    /**
     * Returns one product's quantities, one Point per bucket from the start period through today's
     * period, oldest first, with zero in buckets without sales.
     */
    public static List<Point> loadQty(int productId, Granularity g, int back) {
        // Zero or negative back is raised to 1, so the result always has at least two buckets: the
        // current one and the one before.
        back = Math.max(1, back);

        LocalDate today = LocalDate.now();
        LocalDate startDate;

        // The start is the first day of the earliest bucket: with back 2, YEAR starts on January 1
        // two years ago, MONTH on the 1st two months ago, WEEK on the Monday two weeks before this
        // week's Monday, DAY two days ago.
        switch (g) {
            case YEAR:
                startDate = LocalDate.of(today.getYear() - back, 1, 1);
                break;
            case MONTH:
                startDate = today.withDayOfMonth(1).minusMonths(back);
                break;
            case WEEK:
                startDate = weekStartMonday(today).minusWeeks(back);
                break;
            default:
                startDate = today.minusDays(back);
                break;
        }

        // TIME is bound as text in the same "yyyy-MM-dd HH:mm:ss" shape that parseOutputTimeToDate
        // tries first, starting at midnight of the start date.
        String fromStr = startDate.toString() + " 00:00:00";

        // BILL is left-joined so outputs with no matching bill (STATUS IS NULL) are kept; rows
        // whose bill status falls outside the accepted range are excluded.
        String sql =
                "SELECT o.TIME, o.AMOUNT " +
                        "FROM OUTPUT o " +
                        "LEFT JOIN BILL b ON o.FOLDERID = b.ID " +
                        "WHERE o.PRODUCTID = ? " +
                        "  AND o.TIME >= ? " +
                        "  AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) " +
                        "ORDER BY o.TIME ASC";

        Map<String, Integer> map = new HashMap<>();

        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setInt(1, productId);
            ps.setString(2, fromStr);

            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String timeStr = rs.getString(1);
                    int amt = rs.getInt(2);

                    LocalDate d = parseOutputTimeToDate(timeStr);
                    // Rows whose TIME matches none of the accepted formats are skipped, not
                    // counted.
                    if (d == null) continue;

                    String bucket = bucketKey(d, g);
                    // Several rows in one bucket add up; with WEEK, sales on Tuesday and Sunday of
                    // the same week both land on that week's Monday key.
                    map.put(bucket, map.getOrDefault(bucket, 0) + amt);
                }
            }

        } catch (Exception e) {
            // On failure the buckets summed so far are still returned through fillAndSort, so the
            // caller sees a zero-filled chart rather than an error.
            L.e("WeeklySalesDAO", "loadQty failed", e);
        }

        // Keys outside the filled range are dropped here, which only happens if bucketKey and
        // fillAndSort stop agreeing on formats.
        return fillAndSort(map, g, back, today);
    }

    public static List<Series> loadCategoryQty(String category, Granularity g, int back) {
        // No product filter: every non-deleted product of the category is considered.
        return loadCategoryQty(category, null, g, back);
    }

    public static List<Series> loadCategoryQty(String category, Collection<Integer> productIds, Granularity g, int back) {
        back = Math.max(1, back);
        // A null or blank category returns an empty list without opening a connection.
        if (category == null || category.trim().isEmpty()) {
            return Collections.emptyList();
        }

        // This start-date switch must match the one in loadQty and the ranges in fillAndSort, or
        // the first bucket will be partly filled or missing.
        LocalDate today = LocalDate.now();
        LocalDate startDate;
        switch (g) {
            case YEAR:
                startDate = LocalDate.of(today.getYear() - back, 1, 1);
                break;
            case MONTH:
                startDate = today.withDayOfMonth(1).minusMonths(back);
                break;
            case WEEK:
                startDate = weekStartMonday(today).minusWeeks(back);
                break;
            default:
                startDate = today.minusDays(back);
                break;
        }

        // The TIME condition sits in the OUTPUT join, not in WHERE, so products without sales in
        // range still produce one row with null output columns; the "o.ID IS NULL" branch keeps
        // those rows past the bill-status filter.
        StringBuilder sql = new StringBuilder(
                "SELECT p.ID, p.SUBJECT, o.TIME, o.AMOUNT " +
                "FROM PRODUCT p " +
                "LEFT JOIN OUTPUT o ON o.PRODUCTID = p.ID AND o.TIME >= ? " +
                "LEFT JOIN BILL b ON o.FOLDERID = b.ID " +
                "WHERE UPPER(TRIM(p.CATEGORY)) = UPPER(TRIM(?)) " +
                "  AND (p.DELETED IS NULL OR p.DELETED != -1) " +
                "  AND (o.ID IS NULL OR b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) ");
        // An empty list after sanitizing, including one where every given id was invalid, means no
        // IN clause and so all products of the category.
        List<Integer> ids = sanitizeProductIds(productIds);
        if (!ids.isEmpty()) {
            sql.append(" AND p.ID IN (");
            for (int i = 0; i < ids.size(); i++) {
                if (i > 0) sql.append(",");
                sql.append("?");
            }
            sql.append(") ");
        }
        sql.append("ORDER BY p.SUBJECT ASC, o.TIME ASC");

        Map<Integer, String> names = new LinkedHashMap<>();
        Map<Integer, Map<String, Integer>> values = new LinkedHashMap<>();
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            int param = 1;
            // Parameters are bound in the order their placeholders appear in the SQL text: start
            // time in the join, then category, then each product id.
            ps.setString(param++, startDate.toString() + " 00:00:00");
            ps.setString(param++, category.trim());
            for (Integer id : ids) {
                ps.setInt(param++, id);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int productId = rs.getInt("ID");
                    String productName = rs.getString("SUBJECT");
                    // Names are recorded for every row, including sales-free ones; LinkedHashMap
                    // keeps the SUBJECT order from ORDER BY, which becomes the order of the
                    // returned series.
                    names.put(productId, productName == null ? ("#" + productId) : productName);

                    String timeStr = rs.getString("TIME");
                    // A null TIME is the product-only row from the left join.
                    if (timeStr == null) continue;

                    LocalDate d = parseOutputTimeToDate(timeStr);
                    if (d == null) continue;

                    String bucket = bucketKey(d, g);
                    Map<String, Integer> productValues = values.get(productId);
                    if (productValues == null) {
                        productValues = new HashMap<>();
                        values.put(productId, productValues);
                    }
                    productValues.put(bucket, productValues.getOrDefault(bucket, 0) + rs.getInt("AMOUNT"));
                }
            }
        } catch (Exception e) {
            L.e("WeeklySalesDAO", "loadCategoryQty failed", e);
        }

        // Each product gets a zero-filled series, and products whose buckets are all zero are left
        // out, so a category with no sales in range yields an empty list.
        List<Series> out = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : names.entrySet()) {
            List<Point> points = fillAndSort(values.getOrDefault(entry.getKey(), Collections.emptyMap()), g, back, today);
            if (hasAnyQty(points)) {
                out.add(new Series(entry.getKey(), entry.getValue(), points));
            }
        }
        return out;
    }

    /**
     * Lists non-deleted products of a category, sorted by name, using the same trimmed,
     * case-insensitive category match as loadCategoryQty.
     */
    public static List<ProductChoice> loadCategoryProducts(String category) {
        if (category == null || category.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<ProductChoice> out = new ArrayList<>();
        String sql =
                "SELECT ID, SUBJECT FROM PRODUCT " +
                "WHERE UPPER(TRIM(CATEGORY)) = UPPER(TRIM(?)) " +
                "  AND (DELETED IS NULL OR DELETED != -1) " +
                "ORDER BY SUBJECT ASC";
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, category.trim());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new ProductChoice(rs.getInt("ID"), rs.getString("SUBJECT")));
                }
            }
        } catch (Exception e) {
            L.e("WeeklySalesDAO", "loadCategoryProducts failed", e);
        }
        return out;
    }

    /**
     * Drops null and non-positive ids and repeated ids, keeping first-seen order; [3, null, 3, -1,
     * 5] becomes [3, 5].
     */
    private static List<Integer> sanitizeProductIds(Collection<Integer> productIds) {
        if (productIds == null || productIds.isEmpty()) return Collections.emptyList();
        List<Integer> out = new ArrayList<>();
        for (Integer id : productIds) {
            if (id == null || id <= 0) continue;
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /**
     * Any non-zero bucket counts, negative sums included.
     */
    private static boolean hasAnyQty(List<Point> points) {
        if (points == null) return false;
        for (Point p : points) {
            if (p != null && p.qty != 0) return true;
        }
        return false;
    }

    /**
     * Fill missing buckets with 0 so line is continuous.
     */
    private static List<Point> fillAndSort(Map<String, Integer> map, Granularity g, int back, LocalDate today) {
        // Builds buckets from the start period to today's period inclusive, so back periods plus
        // one: with back 3, MONTH gives the current month and the three before it, four points.
        List<Point> out = new ArrayList<>();

        switch (g) {
            case YEAR: {
                int y0 = today.getYear() - back;
                int y1 = today.getYear();
                for (int y = y0; y <= y1; y++) {
                    String key = String.format("%04d", y);
                    int q = map.getOrDefault(key, 0);
                    out.add(new Point(key, key, q));
                }
                break;
            }
            case MONTH: {
                YearMonth end = YearMonth.from(today.withDayOfMonth(1));
                YearMonth start = end.minusMonths(back);
                for (YearMonth ym = start; !ym.isAfter(end); ym = ym.plusMonths(1)) {
                    String key = ym.toString();
                    int q = map.getOrDefault(key, 0);
                    out.add(new Point(key, key, q));
                }
                break;
            }
            case WEEK: {
                LocalDate endWs = weekStartMonday(today);
                LocalDate startWs = endWs.minusWeeks(back);

                for (LocalDate ws = startWs; !ws.isAfter(endWs); ws = ws.plusWeeks(1)) {
                    // Keys are Monday dates, matching what bucketKey produces for any day of that
                    // week.
                    String key = ws.toString(); // week anchor date (Monday)
                    String label = ws.toString();
                    int q = map.getOrDefault(key, 0);
                    out.add(new Point(key, label, q));
                }
                break;
            }
            default: {
                LocalDate start = today.minusDays(back);
                for (LocalDate d = start; !d.isAfter(today); d = d.plusDays(1)) {
                    String key = d.toString();
                    int q = map.getOrDefault(key, 0);
                    out.add(new Point(key, key, q));
                }
                break;
            }
        }

        return out;
    }

    /**
     * Keys produced here must equal those fillAndSort looks up, e.g. "0999" for year 999 thanks to
     * the zero padding, or the sums never reach the chart.
     */
    private static String bucketKey(LocalDate d, Granularity g) {
        switch (g) {
            case YEAR:
                return String.format("%04d", d.getYear());
            case MONTH:
                return YearMonth.from(d).toString(); // yyyy-MM
            case WEEK:
                return weekStartMonday(d).toString(); // yyyy-MM-dd (Monday)
            default:
                return d.toString();
        }
    }

    /**
     * getValue runs from 1 for Monday to 7 for Sunday, so delta is the number of days since
     * Monday: Sunday gives 6 and steps back to the Monday before.
     */
    private static LocalDate weekStartMonday(LocalDate d) {
        DayOfWeek dow = d.getDayOfWeek(); // Monday=1..Sunday=7
        int delta = dow.getValue() - DayOfWeek.MONDAY.getValue(); // Mon=0..Sun=6
        return d.minusDays(delta < 0 ? 6 : delta);
    }

    /**
     * Formatters are immutable and shared by all calls.
     */
    private static final DateTimeFormatter FMT_1 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FMT_2 = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Tries to parse OUTPUT.TIME into LocalDate.
     * Supports:
     * "yyyy-MM-dd HH:mm:ss"
     * "yyyy-MM-dd HH:mm"
     * "yyyy-MM-dd"
     * ISO local date-time
     */
    private static LocalDate parseOutputTimeToDate(String s) {
        // Formats are tried in order and the first one that parses the whole trimmed string wins;
        // null, blank or unmatched input returns null, and both loaders skip such rows.
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;

        try {
            return LocalDateTime.parse(s, FMT_1).toLocalDate();
        } catch (DateTimeParseException ignored) {
        }

        try {
            return LocalDateTime.parse(s, FMT_2).toLocalDate();
        } catch (DateTimeParseException ignored) {
        }

        try {
            return LocalDate.parse(s, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException ignored) {
        }

        try {
            return LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toLocalDate();
        } catch (DateTimeParseException ignored) {
        }

        return null;
    }
}
