/*
 * Builds sales, tax and profit figures for a list of bills and renders them as fixed-width text
 * blocks, each appended as one string to a caller-supplied list. Data moves from preloadBills,
 * which reads bill headers and redirects dependent bills to the bill whose lines they reuse,
 * through preloadLinesByBills, which joins order lines to products, into a ReportData snapshot.
 * aggregateAll then fills that snapshot with subtotals, taxes, fees, refunds, per-line profit and
 * missing-cost entries. The push methods and profit calculators read the snapshot afterwards.
 * aggregateAll must run after both preloads, because it reads bills and linesByBill and writes the
 * profitCents that the category and product tables later sum. buildReportData is a separate path
 * that reads each bill's ordered dishes instead.
 */
package org.fentaro.client.platform.bar.print;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.model.Category;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class ReportUtil {

    /**
     * Commission fraction applied to the line total of LOTO lines in aggregateAll, in place of a
     * cost-based profit; a 10000-cent line yields 590 cents of profit.
     */
    private static final double LOTO_COMMISSION_RATE = 0.059;
    /**
     * Commission fraction for INSTANT lines, so a 2500-cent line yields 200 cents of profit,
     * whatever the product COST is.
     */
    private static final double INSTANT_COMMISSION_RATE = 0.08;

    /**
     * Compares the trimmed text with LOTO in any letter case, so " loto " matches while "LOTO-" or
     * "LOTO 6/49" do not; null never matches.
     */
    private static boolean isLotoSaleCategory(String category) {
        if (category == null) {
            return false;
        }
        String u = category.trim().toUpperCase();
        return "LOTO".equals(u);
    }

    /**
     * Same exact-word test as the LOTO check, for INSTANT; null yields false.
     */
    private static boolean isInstantSaleCategory(String category) {
        if (category == null) {
            return false;
        }
        String u = category.trim().toUpperCase();
        return "INSTANT".equals(u);
    }

    /**
     * Snapshot container for preloaded bills/lines and their aggregates.
     */
    static final class ReportData {
        // Preloaded
        final Map<Integer, BillRow> bills = new HashMap<>();
        /**
         * Keyed by the current bill id, not the output bill id, so a dependent bill gets its own
         * copies of the lines it reuses.
         */
        final Map<Integer, List<LineRow>> linesByBill = new HashMap<>();

        // Aggregates
        final Map<String, long[]> minusCategoryCashOut = new LinkedHashMap<>(); // cat -> [qty, totalCents]
        /**
         * Running totals over every bill once aggregateAll has run; subTotalCents also absorbs
         * discounts, service fees, the small rounding reconcile and refund net amounts.
         */
        long subTotalCents = 0;
        long gstCents = 0;
        long qstCents = 0;
        /**
         * Summed from BarUtil for each non-minus line; the overview prints them apart and adds
         * them into the expected cashflow.
         */
        long bottleFeeCents = 0;
        long clearFeeCents = 0;
        /**
         * Incremented once per BillRow in aggregateAll, including bills that have no lines.
         */
        int salesCount = 0;

        // Refund summary (negative bills)
        long refundNetCents = 0;
        /**
         * Filled only for bills whose status is negative; the status magnitude is taken as the
         * refund total in cents and split into net and tax parts.
         */
        long refundGstCents = 0;
        long refundQstCents = 0;
        int refundCount = 0;

        /**
         * Hold only non-zero line profits, keyed by the raw product name (null becomes empty) and
         * by the normalized category.
         */
        final Map<String, Long> profitByProduct = new HashMap<>();
        final Map<String, Long> profitByCategory = new HashMap<>();
        long totalProfitCents = 0;

        // Sales amount by category (cents)
        final Map<String, Long> salesByCategory = new HashMap<>();
        // Sales amount by product (cents)
        final Map<String, Long> salesByProduct = new HashMap<>();

        // Service type sales: [saleCount, totalCents]
        public final Map<String, long[]> serviceTypeSales = new HashMap<>();

        // Products missing COST
        final Map<String, MissingCostItem> missingCost = new LinkedHashMap<>();

        /**
         * One entry per product code, or per name when the code is empty, whose COST was null or
         * not positive; qty and totalCents accumulate across all lines and bills.
         */
        static final class MissingCostItem {
            String code, name, category;
            long qty;
            long totalCents;
        }
    }

    /**
     * Returns one BillRow per bill id found in the bill table. Totals come from the Bill objects
     * because the query does not select them; the other header fields come from the database. A
     * second pass points dependent bills at a reference bill and copies that bill's seating
     * fields.
     */
    public static Map<Integer, BillRow> preloadBills(List<Bill> bills) throws SQLException {
        Map<Integer, BillRow> map = new HashMap<>(Math.max(16, bills.size() * 2));
        Map<Integer, Integer> totalByBillId = new HashMap<>(Math.max(16, bills.size() * 2));
        for (Bill b : bills) {
            if (b == null) continue;
            // Bill totals are floats in currency units, rounded to cents, so 12.34 becomes 1234.
            totalByBillId.put(b.getId(), Math.round(b.getTotal() * 100f));
        }

        String inIds = bills.stream().map(b -> String.valueOf(b.getId())).collect(Collectors.joining(","));
        // An empty bill list returns an empty map without running a query.
        if (inIds.isEmpty()) return map;

        String sql = "SELECT id, tableID, billIndex, openTime, discount, serviceFee, status, comment FROM bill WHERE id IN (" + inIds + ")";
        try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql)) {
            while (rs.next()) {
                BillRow br = new BillRow();
                br.id = rs.getInt("id");
                br.outputBillId = br.id;
                br.tableName = rs.getString("tableID");
                br.customerIndex = rs.getString("billIndex");
                br.openTime = rs.getString("openTime");
                br.totalCents = totalByBillId.getOrDefault(br.id, 0);
                br.discount = rs.getInt("discount");
                br.serviceFee = rs.getInt("serviceFee");
                br.status = rs.getInt("status");
                br.comment = rs.getString("comment");
                if (br.comment != null) {
                    // Tags in the comment override the discount and serviceFee columns, and the
                    // last occurrence of each tag wins. The number starts right after the tag (11
                    // characters for #SERVICEFEE, 9 for #DISCBILL) and ends at the next '@', so
                    // "#SERVICEFEE250@" gives 250. A tag with no later '@' or with non-digit text
                    // throws, and the exception reaches the caller.
                    int pSF = br.comment.lastIndexOf("#SERVICEFEE");
                    int pDB = br.comment.lastIndexOf("#DISCBILL");
                    if (pSF > -1) {
                        br.serviceFee = Integer.parseInt(br.comment.substring(pSF + 11, br.comment.indexOf("@", pSF)));
                    }
                    if (pDB > -1) {
                        br.discount = Integer.parseInt(br.comment.substring(pDB + 9, br.comment.indexOf("@", pDB)));
                    }
                }
                map.put(br.id, br);
            }
        }

        // A bill is dependent when its comment names a reference bill. A bill with status 60 or
        // higher and no such reference is also dependent when a status 5 bill shares its table,
        // customer index and open time. Dependents keep their own id, but outputBillId now names
        // the reference, which preloadLinesByBills uses to fetch lines.
        Map<Integer, List<BillRow>> dependentRowsByOutputBillId = new HashMap<>();
        Map<String, Integer> printedSourceBillIds = loadPrintedSourceBillIds(map.values());
        for (BillRow br : map.values()) {
            int refBillId = parseRefBillId(br.comment);
            // The database lookup runs only when no reference was parsed from the comment; -1
            // marks that no match was found.
            if (refBillId <= 0 && br.status >= 60) {
                Integer printedBillId = printedSourceBillIds.get(sourceBillKey(br));
                refBillId = printedBillId == null ? -1 : printedBillId;
            }
            // A reference equal to the bill's own id is ignored, so that bill keeps reading its
            // own lines.
            if (refBillId > 0 && refBillId != br.id) {
                br.outputBillId = refBillId;
                dependentRowsByOutputBillId.computeIfAbsent(refBillId, k -> new ArrayList<>()).add(br);
            }
        }

        // Dependents take the reference bill's table, customer index and open time. If the
        // reference id is missing from the table, they keep their own values.
        if (!dependentRowsByOutputBillId.isEmpty()) {
            String refIds = dependentRowsByOutputBillId.keySet().stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            String refSql = "SELECT id, tableID, billIndex, openTime FROM bill WHERE id IN (" + refIds + ")";
            try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(refSql)) {
                while (rs.next()) {
                    int refId = rs.getInt("id");
                    List<BillRow> dependents = dependentRowsByOutputBillId.get(refId);
                    if (dependents == null) continue;

                    String refTable = rs.getString("tableID");
                    String refCustomerIndex = rs.getString("billIndex");
                    String refOpenTime = rs.getString("openTime");
                    for (BillRow br : dependents) {
                        br.tableName = refTable;
                        br.customerIndex = refCustomerIndex;
                        br.openTime = refOpenTime;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Returns, for each table/customer/open-time key of the status 60+ rows, the highest id among
     * status 5 bills with that key. Rows with any blank key field are left out. The query filters
     * by open time only, in chunks of 1000 distinct values, and the full key is matched in memory.
     */
    private static Map<String, Integer> loadPrintedSourceBillIds(Collection<BillRow> billRows) throws SQLException {
        Map<String, String[]> keyParts = new LinkedHashMap<>();
        for (BillRow br : billRows) {
            if (br == null || br.status < 60) continue;
            String tableName = safeTrim(br.tableName);
            String customerIndex = safeTrim(br.customerIndex);
            String openTime = safeTrim(br.openTime);
            if (tableName.length() == 0 || customerIndex.length() == 0 || openTime.length() == 0) continue;
            keyParts.put(sourceBillKey(tableName, customerIndex, openTime), new String[]{tableName, customerIndex, openTime});
        }

        Map<String, Integer> result = new HashMap<>();
        if (keyParts.isEmpty()) return result;

        List<String> openTimes = new ArrayList<>();
        Set<String> uniqueOpenTimes = new LinkedHashSet<>();
        for (String[] p : keyParts.values()) {
            // Distinct open times keep first-seen order; several keys can share one open time and
            // still need only one IN entry.
            uniqueOpenTimes.add(p[2]);
        }
        openTimes.addAll(uniqueOpenTimes);

        int chunkSize = 1000;
        for (int i = 0; i < openTimes.size(); i += chunkSize) {
            int end = Math.min(openTimes.size(), i + chunkSize);
            StringBuilder sql = new StringBuilder()
                    .append("select id, tableID, billIndex, openTime from bill where status = ")
                    .append(5)
                    .append(" and openTime in (");
            for (int j = i; j < end; j++) {
                if (j > i) sql.append(',');
                // Each value is trimmed and has its quotes doubled before quoting, so a'b becomes
                // 'a''b'.
                sql.append('\'').append(sqlEscape(openTimes.get(j))).append('\'');
            }
            sql.append(") order by id desc");

            try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString())) {
                while (rs.next()) {
                    String key = sourceBillKey(
                            rs.getString("tableID"),
                            rs.getString("billIndex"),
                            rs.getString("openTime"));
                    // Rows arrive in descending id order and only the first match per key is
                    // stored, so the highest id wins; rows for keys that were not requested are
                    // skipped.
                    if (keyParts.containsKey(key) && !result.containsKey(key)) {
                        result.put(key, rs.getInt("id"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * A null row yields an empty key, which cannot equal a real key because real keys always hold
     * two separators.
     */
    private static String sourceBillKey(BillRow br) {
        if (br == null) return "";
        return sourceBillKey(br.tableName, br.customerIndex, br.openTime);
    }

    /**
     * Trimmed parts are joined with a separator character, so ("A","12","t") and ("A1","2","t")
     * produce different keys; null parts count as empty.
     */
    private static String sourceBillKey(String tableName, String customerIndex, String openTime) {
        return safeTrim(tableName) + "\u001f" + safeTrim(customerIndex) + "\u001f" + safeTrim(openTime);
    }

    private static String safeTrim(String value) {
        return value == null ? "" : value.trim();
    }

    private static String sqlEscape(String value) {
        return safeTrim(value).replace("'", "''");
    }

    /**
     * Single-bill form of the printed-source lookup. It returns the highest id among status 5
     * bills that match all three trimmed fields, or -1 when a field is blank or nothing matches.
     * SQL errors are rethrown unchecked.
     */
    private static int findPrintedSourceBillId(BillRow billRow) {
        if (billRow == null) {
            return -1;
        }
        String tableName = billRow.tableName == null ? "" : billRow.tableName.trim();
        String customerIndex = billRow.customerIndex == null ? "" : billRow.customerIndex.trim();
        String openTime = billRow.openTime == null ? "" : billRow.openTime.trim();
        if (tableName.isEmpty() || customerIndex.isEmpty() || openTime.isEmpty()) {
            return -1;
        }
        StringBuilder sql = new StringBuilder()
                .append("select id from bill where status = ")
                .append(5)
                .append(" and tableID = '").append(tableName.replace("'", "''")).append("'")
                .append(" and billIndex = '").append(customerIndex.replace("'", "''")).append("'")
                .append(" and openTime = '").append(openTime.replace("'", "''")).append("'")
                .append(" order by id desc");
        try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString())) {
            if (rs.next()) {
                return rs.getInt("id");
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return -1;
    }

    // Sales by product/category and by service type, from the ordered dishes of each bill
    public static ReportData buildReportData(List<Bill> bills) throws SQLException {
        ReportData ctx = new ReportData();

        for (Bill bill : bills) {
            List<Dish> rows = BillPanel.loadOrderedDishesHeadless("", bill.getCustomerIndex(), bill.getTableID(), bill.getOpenTime());
            long billSumCents = 0;
            for (Dish d : rows) {
                int qty = d.getNum();
                // On a negative-status bill, positive quantities are flipped, so 3 x 500
                // contributes -1500 cents; quantities already negative are left as they are.
                if (bill.getStatus() < 0 && qty > 0) qty = -qty;
                long lineCents = (long) d.getPrice() * qty;
                billSumCents += lineCents;

                // The product key is the dish name in the login language with HTML removed; a null
                // result becomes an empty key so merge does not fail.
                String prodName = NetUtil.trimContentFromHTML(d.getLanguage(LoginDlg.USERLANG));
                if (prodName == null) prodName = "";
                ctx.salesByProduct.merge(prodName, lineCents, Long::sum);

                String cat = d.getCATEGORY();
                // A missing or empty category becomes Uncategorized before HTML is stripped, so
                // such dishes share one bucket.
                if (cat == null || cat.isEmpty()) cat = "Uncategorized";
                cat = NetUtil.trimContentFromHTML(cat);
                ctx.salesByCategory.merge(cat, lineCents, Long::sum);
            }

            String svc = classifyServiceType(bill);
            // Each bill adds one to the count of its service type and adds its dish sum, even when
            // it has no dishes.
            long[] arr = ctx.serviceTypeSales.computeIfAbsent(svc, k -> new long[2]);
            arr[0] += 1;
            arr[1] += billSumCents;
        }
        return ctx;
    }
    /**
     * Runs the full preload and aggregate pipeline over all bills at once; a null or empty list
     * returns 0 without touching the database.
     */
    public static long calculateEstimatedProfitCents(List<Bill> bills) throws SQLException {
        if (bills == null || bills.isEmpty()) return 0L;
        ReportData ctx = new ReportData();
        Map<Integer, BillRow> billRows = preloadBills(bills);
        ctx.bills.putAll(billRows);
        ctx.linesByBill.putAll(preloadLinesByBills(billRows.values()));
        aggregateAll(ctx);
        return ctx.totalProfitCents;
    }

    public static Map<Integer, Long> calculateEstimatedProfitCentsByBill(List<Bill> bills) throws SQLException {
        return calculateEstimatedProfitCentsByBill(bills, null);
    }

    /**
     * Preloads bills in chunks of 5000 into one shared ReportData and aggregates once at the end.
     * Progress scales loading to 0–80: for 12000 bills it reports 33, 67 and 80, then 90 after
     * aggregation and 100 when done.
     */
    public static Map<Integer, Long> calculateEstimatedProfitCentsByBill(List<Bill> bills, IntConsumer progressPercent) throws SQLException {
        Map<Integer, Long> result = new HashMap<>();
        if (bills == null || bills.isEmpty()) return result;

        int chunkSize = 5000;
        ReportData ctx = new ReportData();

        for (int start = 0; start < bills.size(); start += chunkSize) {
            int end = Math.min(bills.size(), start + chunkSize);
            // subList is a view over the caller's list; the caller's list must stay unchanged
            // until the loop finishes.
            List<Bill> chunk = bills.subList(start, end);
            Map<Integer, BillRow> billRows = preloadBills(chunk);
            ctx.bills.putAll(billRows);
            ctx.linesByBill.putAll(preloadLinesByBills(billRows.values()));

            if (progressPercent != null) {
                progressPercent.accept((int) Math.round(end * 80.0 / bills.size()));
            }
        }

        aggregateAll(ctx);
        if (progressPercent != null) progressPercent.accept(90);

        // A bill's profit is the sum of the profitCents that aggregateAll set on its lines. Bills
        // with no lines, or only minus-category lines, get 0. Keys are current bill ids, so a
        // dependent bill shows the profit of the lines it reuses.
        for (Integer billId : ctx.bills.keySet()) {
            long profit = 0;
            List<LineRow> lines = ctx.linesByBill.get(billId);
            if (lines != null) {
                for (LineRow line : lines) {
                    profit += line.profitCents;
                }
            }
            result.put(billId, profit);
        }

        if (progressPercent != null) progressPercent.accept(100);
        return result;
    }

    /**
     * Appends one block: a centered title, the total profit and up to ten missing-COST products in
     * first-seen order with an overflow count. Any exception from loading or aggregation becomes
     * an "unavailable" line, so a block is always added.
     */
    public static void pushProfitSummary(ArrayList<String> strAryFR, List<Bill> bills, int width) {
        StringBuilder content = new StringBuilder();
        String title = "Profit Summary";
        // Centering pad is half the spare width, rounded down: width 32 with the 14-character
        // title gives 9 spaces; a width narrower than the title gives none.
        String pad = BarUtil.generateString(Math.max(0, (width - title.length()) / 2), " ");
        content.append("\n").append(pad).append(title).append("\n");
        content.append(BarUtil.getSeperatorLine(0, width)).append("\n");

        try {
            ReportData ctx = new ReportData();
            Map<Integer, BillRow> billRows = preloadBills(bills);
            ctx.bills.putAll(billRows);
            Map<Integer, List<LineRow>> lineRows = preloadLinesByBills(billRows.values());
            ctx.linesByBill.putAll(lineRows);
            aggregateAll(ctx);

            // Total profit
            String profitStr = BarUtil.formatMoney(ctx.totalProfitCents / 100.0);
            content.append("Total Profit")
                    .append(BarUtil.generateString(Math.max(1, width - "Total Profit".length() - profitStr.length()), " "))
                    .append(profitStr).append("\n");

            // Items missing COST
            if (!ctx.missingCost.isEmpty()) {
                content.append(BarUtil.getSeperatorLine(1, width)).append("\n");
                content.append("Products missing COST (").append(ctx.missingCost.size())
                        .append(")\n");
                int shown = 0;
                final int limit = 10;
                for (ReportData.MissingCostItem item : ctx.missingCost.values()) {
                    // shown is checked before it is incremented, so items 1 to 10 print and the
                    // eleventh iteration breaks.
                    if (shown++ >= limit) break;
                    String name = (item.name != null && !item.name.trim().isEmpty())
                            ? item.name.trim()
                            : (item.code != null ? item.code : "UNKNOWN");
                    // A name longer than width-4 is cut to width-7 characters plus "...", ending
                    // at width-4; at width 32 a 40-character name becomes 25 characters plus the
                    // dots.
                    if (name.length() > width - 4) {
                        name = name.substring(0, Math.max(0, width - 7)) + "...";
                    }
                    String right = BarUtil.formatMoney(item.totalCents / 100.0);
                    String left = " - " + name;
                    content.append(left)
                            .append(BarUtil.generateString(Math.max(1, width - left.length() - right.length()), " "))
                            .append(right).append("\n");
                }
                // With 13 missing products, ten are listed and then "3 more".
                if (ctx.missingCost.size() > limit) {
                    content.append("   ... ").append(ctx.missingCost.size() - limit).append(" more\n");
                }
                content.append(">> Set COST to include them in profit.\n");
            }

            content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        } catch (Exception ex) {
            content.append("Profit Summary unavailable: ").append(ex.getMessage()).append("\n");
        }

        strAryFR.add(content.toString());
    }

    /**
     * Builds and aggregates its own ReportData from the bills, then regroups each line by
     * normalized category into sales, quantity and line profit. Lines in categories ending with
     * '-' are tallied apart and kept out of the table and the totals.
     */
    public static void pushSalesProfitByCategory(ArrayList<String> strAryFR, List<Bill> bills, int width) {
        StringBuilder content = new StringBuilder();
        String title = "Sales & Profit by Category";
        String pad = BarUtil.generateString(Math.max(0, (width - title.length()) / 2), " ");
        content.append("\n").append(pad).append(title).append("\n");
        content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        content.append(String.format("%-16s %10s %6s %10s\n", "Category", "Sales", "Qty", "Profit"));
        content.append(BarUtil.getSeperatorLine(1, width)).append("\n");

        try {
            ReportData ctx = new ReportData();
            Map<Integer, BillRow> billRows = preloadBills(bills);
            ctx.bills.putAll(billRows);
            ctx.linesByBill.putAll(preloadLinesByBills(billRows.values()));
            aggregateAll(ctx);

            // Category -> sales, qty, profit
            Map<String, long[]> summary = new HashMap<>();
            Map<String, long[]> cashOut = new HashMap<>();
            for (BillRow br : ctx.bills.values()) {
                List<LineRow> lines = ctx.linesByBill.getOrDefault(br.id, Collections.emptyList());
                for (LineRow ln : lines) {
                    String cat = normCategory(ln.category);
                    if (shouldSkipForProfit(cat)) {
                        long[] arr = cashOut.computeIfAbsent(cat, k -> new long[2]);
                        arr[0] += ln.totalPrice;
                        arr[1] += ln.qty;
                        continue;
                    }
                    long[] arr = summary.computeIfAbsent(cat, k -> new long[3]);
                    arr[0] += ln.totalPrice;
                    arr[1] += ln.qty;
                    arr[2] += ln.profitCents;
                }
            }

            // Sort by profit descending
            List<Map.Entry<String, long[]>> sorted = new ArrayList<>(summary.entrySet());
            // Categories are ordered by profit, highest first; ties keep HashMap iteration order,
            // which is not fixed.
            sorted.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));

            long totalSales = 0, totalQty = 0, totalProfit = 0;
            for (Map.Entry<String, long[]> e : sorted) {
                String cat = e.getKey();
                long[] v = e.getValue();
                totalSales += v[0];
                totalQty += v[1];
                totalProfit += v[2];

                String showCat = cat;
                // Names are cut to 15 characters so the 16-wide left-aligned column always leaves
                // a space before Sales.
                if (showCat.length() > 15) showCat = showCat.substring(0, 15);

                // Quantity is cast to int for the %d column; sums beyond int range would wrap.
                content.append(String.format("%-16s %10s %6d %10s\n",
                        showCat,
                        BarUtil.formatMoney(v[0] / 100.0),
                        (int) v[1],
                        BarUtil.formatMoney(v[2] / 100.0)));
            }
            content.append(BarUtil.getSeperatorLine(1, width)).append("\n");
            content.append(String.format("%-16s %10s %6d %10s\n",
                    "TOTAL",
                    BarUtil.formatMoney(totalSales / 100.0),
                    (int) totalQty,
                    BarUtil.formatMoney(totalProfit / 100.0)));

            content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        } catch (Exception ex) {
            content.append("Category summary unavailable: ").append(ex.getMessage()).append("\n");
        }

        strAryFR.add(content.toString());


    }

    /**
     * Prints the same table from a caller's ReportData instead of loading one. A null ctx prints
     * the header and a zero TOTAL row. The ctx must already have passed through aggregateAll, or
     * every profit column reads 0.
     */
    public static void pushSalesProfitByCategory(ArrayList<String> strAryFR, int width, ReportData ctx) {
        StringBuilder content = new StringBuilder();
        String title = "Sales & Profit by Category";
        String pad = BarUtil.generateString(Math.max(0, (width - title.length()) / 2), " ");
        content.append("\n").append(pad).append(title).append("\n");
        content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        content.append(String.format("%-16s %10s %6s %10s\n", "Category", "Sales", "Qty", "Profit"));
        content.append(BarUtil.getSeperatorLine(1, width)).append("\n");

        try {
            // Category -> sales, qty, profit
            Map<String, long[]> summary = new HashMap<>();
            Map<String, long[]> cashOut = new HashMap<>();

            if (ctx != null) {
                for (BillRow br : ctx.bills.values()) {
                    List<LineRow> lines = ctx.linesByBill.getOrDefault(br.id, Collections.emptyList());
                    for (LineRow ln : lines) {
                        String cat = normCategory(ln.category);

                        if (shouldSkipForProfit(cat)) {
                            long[] arr = cashOut.computeIfAbsent(cat, k -> new long[2]);
                            arr[0] += ln.totalPrice;
                            arr[1] += ln.qty;
                            continue;
                        }

                        long[] arr = summary.computeIfAbsent(cat, k -> new long[3]);
                        arr[0] += ln.totalPrice;
                        arr[1] += ln.qty;
                        arr[2] += ln.profitCents;
                    }
                }
            }

            // Sort by profit descending
            List<Map.Entry<String, long[]>> sorted = new ArrayList<>(summary.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));

            long totalSales = 0, totalQty = 0, totalProfit = 0;
            for (Map.Entry<String, long[]> e : sorted) {
                String cat = e.getKey();
                long[] v = e.getValue();
                totalSales += v[0];
                totalQty += v[1];
                totalProfit += v[2];

                String showCat = cat;
                if (showCat.length() > 15) showCat = showCat.substring(0, 15);

                content.append(String.format("%-16s %10s %6d %10s\n",
                        showCat,
                        BarUtil.formatMoney(v[0] / 100.0),
                        (int) v[1],
                        BarUtil.formatMoney(v[2] / 100.0)));
            }
            content.append(BarUtil.getSeperatorLine(1, width)).append("\n");
            content.append(String.format("%-16s %10s %6d %10s\n",
                    "TOTAL",
                    BarUtil.formatMoney(totalSales / 100.0),
                    (int) totalQty,
                    BarUtil.formatMoney(totalProfit / 100.0)));

            content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        } catch (Exception ex) {
            content.append("Category summary unavailable: ").append(ex.getMessage()).append("\n");
        }

        strAryFR.add(content.toString());


    }

    /**
     * Aggregates its own ReportData, then sums sales, quantity and profit per trimmed product
     * name, leaving out minus-category lines. Output is either one list sorted by profit or, when
     * BarOption asks for it, groups per category with subtotals; both end with the same TOTAL row.
     */
    public static void pushSalesProfitByProduct(ArrayList<String> strAryFR, List<Bill> bills, int width) {
        StringBuilder content = new StringBuilder();
        String title = "Sales & Profit by Product";
        String pad = BarUtil.generateString(Math.max(0, (width - title.length()) / 2), " ");
        content.append("\n").append(pad).append(title).append("\n");
        content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        int gapCount = 3;
        int salesCol = 8;
        int qtyCol = 4;
        int profitCol = 6;
        // The product column takes whatever the numeric columns leave: width 48 gives 48-21 = 27.
        // Width 32 gives 11, below 16, so the fallback applies and rows become 45 characters wide
        // regardless of width.
        int productCol = width - (salesCol + qtyCol + profitCol + gapCount);
        if (productCol < 16) {
            // Fallback for narrow widths: fixed product column, wider numeric columns.
            productCol = 16;
            salesCol = 10;
            qtyCol = 6;
            profitCol = 10;
        }

        // Header and row formats share column widths; only the quantity changes from %s to %d.
        String headerFmt = "%-" + productCol + "s %" + salesCol + "s %" + qtyCol + "s %" + profitCol + "s\n";
        String rowFmt = "%-" + productCol + "s %" + salesCol + "s %" + qtyCol + "d %" + profitCol + "s\n";

        content.append(String.format(headerFmt, "Product", "Sales", "Qty", "Profit"));
        content.append(BarUtil.getSeperatorLine(1, width)).append("\n");

        try {
            ReportData ctx = new ReportData();
            Map<Integer, BillRow> billRows = preloadBills(bills);
            ctx.bills.putAll(billRows);
            ctx.linesByBill.putAll(preloadLinesByBills(billRows.values()));
            aggregateAll(ctx);

            // Product -> sales, qty, profit
            Map<String, long[]> summary = new HashMap<>();
            Map<String, String> productCategory = new HashMap<>();
            for (BillRow br : ctx.bills.values()) {
                List<LineRow> lines = ctx.linesByBill.getOrDefault(br.id, Collections.emptyList());
                for (LineRow ln : lines) {
                    String cat = normCategory(ln.category);
                    if (shouldSkipForProfit(cat)) {
                        continue;
                    }
                    String prodKey = ln.name;
                    // Blank names and the literal text "null", in any case, merge under UNKNOWN.
                    if (prodKey == null || prodKey.trim().isEmpty() || "null".equalsIgnoreCase(prodKey.trim())) {
                        prodKey = "UNKNOWN";
                    } else {
                        prodKey = prodKey.trim();
                    }
                    long[] arr = summary.computeIfAbsent(prodKey, k -> new long[3]);
                    arr[0] += ln.totalPrice;
                    arr[1] += ln.qty;
                    arr[2] += ln.profitCents;
                    // A product's grouping category is the first category seen for it; later lines
                    // of the same name in other categories still add to that one row.
                    productCategory.putIfAbsent(prodKey, cat == null || cat.trim().isEmpty() ? "Uncategorized" : cat.trim());
                }
            }

            // Sort by profit descending
            List<Map.Entry<String, long[]>> sorted = new ArrayList<>(summary.entrySet());
            sorted.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));

            // Grand totals are taken before the layout is chosen, so the TOTAL row is the same in
            // both layouts.
            long totalSales = 0, totalQty = 0, totalProfit = 0;
            for (Map.Entry<String, long[]> e : sorted) {
                long[] v = e.getValue();
                totalSales += v[0];
                totalQty += v[1];
                totalProfit += v[2];
            }

            // Categories are ordered by total profit, highest first, with ties broken by name
            // ignoring case; within a group, products are ordered by profit and followed by a
            // Subtotal row.
            if (BarOption.isGroupProductSaleByCategoryInReport()) {
                Map<String, List<Map.Entry<String, long[]>>> byCategory = new HashMap<>();
                Map<String, long[]> categoryTotals = new HashMap<>();
                for (Map.Entry<String, long[]> e : sorted) {
                    String cat = productCategory.get(e.getKey());
                    if (cat == null || cat.trim().isEmpty()) {
                        cat = "Uncategorized";
                    }
                    byCategory.computeIfAbsent(cat, k -> new ArrayList<>()).add(e);
                    long[] cv = categoryTotals.computeIfAbsent(cat, k -> new long[3]);
                    long[] v = e.getValue();
                    cv[0] += v[0];
                    cv[1] += v[1];
                    cv[2] += v[2];
                }

                List<String> categories = new ArrayList<>(byCategory.keySet());
                categories.sort((a, b) -> {
                    long ap = categoryTotals.get(a)[2];
                    long bp = categoryTotals.get(b)[2];
                    int byProfit = Long.compare(bp, ap);
                    if (byProfit != 0) return byProfit;
                    return a.compareToIgnoreCase(b);
                });

                for (String cat : categories) {
                    String showCat = cat == null ? "" : cat.trim();
                    // Category names longer than width are cut to width-3 characters plus "...";
                    // below width 4 they are cut without dots.
                    if (showCat.length() > width) {
                        showCat = width >= 4 ? showCat.substring(0, width - 3) + "..." : showCat.substring(0, width);
                    }
                    content.append(formatProductCategoryHeader(showCat, width)).append("\n");

                    List<Map.Entry<String, long[]>> products = byCategory.get(cat);
                    products.sort((a, b) -> Long.compare(b.getValue()[2], a.getValue()[2]));
                    for (Map.Entry<String, long[]> e : products) {
                        appendProductSummaryRow(content, rowFmt, productCol, e.getKey(), e.getValue());
                    }

                    long[] cv = categoryTotals.get(cat);
                    content.append(String.format(rowFmt,
                            "Subtotal",
                            BarUtil.formatMoney(cv[0] / 100.0),
                            (int) cv[1],
                            BarUtil.formatMoney(cv[2] / 100.0)));
                }
            } else {
                for (Map.Entry<String, long[]> e : sorted) {
                    appendProductSummaryRow(content, rowFmt, productCol, e.getKey(), e.getValue());
                }
            }
            content.append(BarUtil.getSeperatorLine(1, width)).append("\n");
            content.append(String.format(rowFmt,
                    "TOTAL",
                    BarUtil.formatMoney(totalSales / 100.0),
                    (int) totalQty,
                    BarUtil.formatMoney(totalProfit / 100.0)));

            content.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        } catch (Exception ex) {
            content.append("Product summary unavailable: ").append(ex.getMessage()).append("\n");
        }

        strAryFR.add(content.toString());
    }

    /**
     * Fits the product name to productCol before formatting: with productCol 16, a 20-character
     * name becomes its first 13 characters plus "...". Below 4, it is cut without dots.
     */
    private static void appendProductSummaryRow(StringBuilder content, String rowFmt, int productCol, String product, long[] v) {
        String showProd = product;
        if (showProd == null) showProd = "";
        showProd = showProd.trim();
        if (showProd.length() > productCol) {
            if (productCol >= 4) {
                showProd = showProd.substring(0, productCol - 3) + "...";
            } else {
                showProd = showProd.substring(0, productCol);
            }
        }

        content.append(String.format(rowFmt,
                showProd,
                BarUtil.formatMoney(v[0] / 100.0),
                (int) v[1],
                BarUtil.formatMoney(v[2] / 100.0)));
    }

    /**
     * Centers the category between dashes: at width 32, " Drinks " is 8 characters, leaving 24
     * dashes split 12 and 12. An odd remainder puts the extra dash on the right.
     */
    private static String formatProductCategoryHeader(String category, int width) {
        String text = category == null ? "" : category.trim();
        if (text.isEmpty()) {
            text = "Uncategorized";
        }
        // Capping the text at width-4 leaves room for the two spaces and at least one dash per
        // side; width 3 or less still keeps one character.
        int maxText = Math.max(1, width - 4);
        if (text.length() > maxText) {
            text = maxText >= 4 ? text.substring(0, maxText - 3) + "..." : text.substring(0, maxText);
        }

        String middle = " " + text + " ";
        int dashCount = Math.max(0, width - middle.length());
        int left = dashCount / 2;
        int right = dashCount - left;
        return BarUtil.generateString(left, "-") + middle + BarUtil.generateString(right, "-");
    }

    // ====================== Item resolving ======================

    private static double resolveDefaultProfitRateFromCategory(String categoryKey, Map<String, Category> categoryByKey, double defaultRate) {
        if (categoryKey == null) return defaultRate;
        Category cat = categoryByKey.get(categoryKey.trim());
        if (cat == null) return defaultRate;
        String rateStr = cat.getProfit();
        if (rateStr == null || rateStr.length() < 1) return defaultRate;

        Double parsed = parseRate(rateStr);
        if (parsed == null) return defaultRate;

        // Clamp to [0,1]
        if (parsed < 0d) parsed = 0d;
        if (parsed > 1d) parsed = 1d;
        return parsed;
    }

    /**
     * Parse a rate string into a fraction (0~1).
     * Rules: supports "4%", "4", "0.04", "4.5", "4,5". If ">=1", it is treated as a percentage.
     */
    private static Double parseRate(String raw) {
        // Returns a fraction or null when the text is not a number. "4%" gives 0.04, "4,5" gives
        // 0.045, ".5" stays 0.5, and "1" gives 0.01, because any plain value of 1 or more is read
        // as a percent. Results above 1, such as "150%", are left for the caller to clamp.
        if (raw == null) return null;
        String s = raw.trim();
        s = s.replace(',', '.');

        boolean hasPercent = s.endsWith("%");
        if (hasPercent) s = s.substring(0, s.length() - 1).trim();

        // Handle cases like ".04"
        if (s.startsWith(".")) s = "0" + s;

        double v;
        try {
            v = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }

        if (hasPercent) {
            // 4% → 0.04
            v /= 100f;
        } else {
            // Values >= 1 are treated as percentages (e.g. "5" → 5%)
            if (v >= 1.0) v /= 100f;
        }
        return v;
    }

    /**
     * Index categories by their normalized name at language index 1.
     */
    private static Map<String, Category> loadCategoriesIndexedByKey() {
        // Keys come from each category's name at language index 1; two categories with the same
        // normalized name leave the later one in the map.
        Map<String, Category> map = new HashMap<>();
        for (Category cat : PrintService.allCategory) {
            map.put(normalizeKey(cat.getLanguage(1)), cat);
        }
        return map;
    }

    /**
     * Normalize key: uppercase + trim (does not convert accents; at least stable).
     */
    private static String normalizeKey(String s) {
        return s == null ? "" : s.trim().toUpperCase();
    }

    /**
     * Reads the first run of digits after "#ref to:". "#ref to: 123abc" gives 123, and "#ref to: x
     * 45" gives 45 because leading non-digits are skipped. No digits, or a number too large for
     * int, gives -1.
     */
    private static int parseRefBillId(String comment) {
        if (comment == null) return -1;
        int refPos = comment.indexOf("#ref to:");
        if (refPos < 0) return -1;
        String refText = comment.substring(refPos + "#ref to:".length()).trim();
        if (refText.isEmpty()) return -1;
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < refText.length(); i++) {
            char ch = refText.charAt(i);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            } else if (digits.length() > 0) {
                break;
            }
        }
        if (digits.length() == 0) return -1;
        try {
            return Integer.parseInt(digits.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * An empty table id means General. A first character found in the platform character set means
     * Platform; any other character, or any error while checking, means In-Store.
     */
    private static String classifyServiceType(Bill bill) {
        String table = bill.getTableID();
        if (table == null || table.isEmpty()) return "General";
        try {
            String first = table.substring(0, 1);
            if (!BarOption.getPlatformCharacters().contains(first)) return "In-Store";
            return "Platform";
        } catch (Throwable ignored) {
            return "In-Store";
        }
    }

    // ====================== Data models ======================

    static final class BillRow {
        /**
         * id is the bill itself, and outputBillId is the bill whose order lines are loaded for it;
         * the two are equal unless preloadBills found a reference.
         */
        int id;
        int outputBillId;
        String tableName, customerIndex, openTime;
        /**
         * totalCents is the rounded Bill total used to reconcile rounding in aggregateAll; a
         * negative status is read there as a refund amount in cents.
         */
        int totalCents, discount, serviceFee, status;
        String comment;
    }

    static final class LineRow {
        int billId;
        String code, name, category;
        int qty;
        int totalPrice;       // cents
        int gstFlag, qstFlag; // FOLDERID / QST (non-zero applies)
        int cost;             // cents
        /**
         * True when the product COST column was SQL NULL or not positive; profit then comes from
         * the category default rate.
         */
        boolean costMissing;
        /**
         * Set by aggregateAll; 0 for minus-category lines and for missing-cost lines whose
         * category has no positive default rate.
         */
        long profitCents;
    }

    /**
     * A category whose trimmed name ends with '-' marks a cash-out line; aggregateAll keeps it out
     * of sales, taxes and profit.
     */
    private static boolean isMinusCategory(String category) {
        return category != null && category.trim().endsWith("-");
    }

    /**
     * Accumulates [qty, cents] per normalized category; the LinkedHashMap keeps first-seen order
     * for the overview listing.
     */
    private static void addMinusCategory(ReportData ctx, LineRow ln) {
        String cat = normCategory(ln.category);
        long[] sums = ctx.minusCategoryCashOut.computeIfAbsent(cat, k -> new long[2]); // [qty, totalCents]
        sums[0] += ln.qty;
        sums[1] += ln.totalPrice; // cents
    }

    // ====== Preloaders ======

    /**
     * 批量读取订单行
     */
    public static Map<Integer, List<LineRow>> preloadLinesByBills(Collection<BillRow> billRows) throws SQLException {
        Map<Integer, List<LineRow>> map = new HashMap<>();
        if (billRows.isEmpty()) return map;

        Map<Integer, List<Integer>> currentBillIdsByOutputBillId = new HashMap<>();
        for (BillRow br : billRows) {
            // Several current bills can share an output bill, for example a printed copy and the
            // bill it refers to.
            currentBillIdsByOutputBillId.computeIfAbsent(br.outputBillId, k -> new ArrayList<>()).add(br.id);
        }
        String inIds = currentBillIdsByOutputBillId.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
        // Lines with zero amount and lines whose DELETED value is 100 or more are excluded; a NULL
        // DELETED counts as kept.
        String sql = new StringBuilder()
                .append("SELECT o.FOLDERID as billId, o.AMOUNT, o.TOTALPRICE, o.DELETED, ")
                .append("       p.CODE, p.MNEMONIC, p.SUBJECT, p.CATEGORY, p.FOLDERID, p.QST, p.COST ")
                .append("FROM OUTPUT o JOIN PRODUCT p ON o.PRODUCTID=p.ID ")
                .append("WHERE o.FOLDERID IN (").append(inIds).append(") ")
                .append("AND o.AMOUNT <> 0 AND (o.DELETED IS NULL OR o.DELETED < ").append(100).append(")")
                .toString();
        try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql)) {
            while (rs.next()) {
                int outputBillId = rs.getInt("billId");
                List<Integer> currentBillIds = currentBillIdsByOutputBillId.get(outputBillId);
                if (currentBillIds == null || currentBillIds.isEmpty()) continue;
                for (Integer currentBillId : currentBillIds) {
                    LineRow ln = new LineRow();
                    ln.billId = currentBillId;
                    ln.qty = rs.getInt("AMOUNT");
                    ln.totalPrice = rs.getInt("TOTALPRICE");
                    ln.code = rs.getString("CODE");
                    ln.name = rs.getString("MNEMONIC");
                    ln.category = rs.getString("CATEGORY");

                    // The product's FOLDERID and QST columns act as per-product tax multipliers;
                    // in practice, 0 exempts the line from that tax.
                    ln.gstFlag = rs.getInt("FOLDERID");
                    ln.qstFlag = rs.getInt("QST");

                    int c = rs.getInt("COST");
                    ln.cost = c;
                    // wasNull must follow getInt("COST") directly, so it reports on that column
                    // and not on a later read.
                    ln.costMissing = rs.wasNull() || c <= 0;

                    map.computeIfAbsent(ln.billId, k -> new ArrayList<>()).add(ln);
                }
            }
        } catch (Exception e) {
            // Every failure, SQL errors included, is rethrown unchecked, so callers see a
            // RuntimeException rather than SQLException from this step.
            throw new RuntimeException(e);
        }
        return map;
    }

    /**
     * 聚合一次：累计 sales/tax/profit、缺 COST 列表、负类目现金流、分组汇总
     */
    public static void aggregateAll(ReportData ctx) {

        float gstRate = BarOption.getGST();
        float qstRate = BarOption.getQST();

        // The category index is built once per call and reused for every missing-cost line.
        Map<String, Category> categoryByKey = loadCategoriesIndexedByKey();

        for (BillRow br : ctx.bills.values()) {
            ctx.salesCount++;
            long sub = 0, gst = 0, qst = 0;

            List<LineRow> lines = ctx.linesByBill.getOrDefault(br.id, Collections.emptyList());
            for (LineRow ln : lines) {
                String cat = normCategory(ln.category); // non-empty
                // Minus-category lines only feed the cash-out map; they add nothing to sub, GST,
                // QST, fees or profit.
                if (isMinusCategory(cat)) {
                    addMinusCategory(ctx, ln);
                    // 负类不计收益，不改变税基
                    ln.profitCents = 0L;
                    continue;
                }

                int total = ln.totalPrice; // cents

                // --- Taxes ---
                float g = total * (ln.gstFlag * gstRate / 100f);
                float q = total * (ln.qstFlag * qstRate / 100f);
                gst += Math.round(g);
                qst += Math.round(q);
                sub += total;

                // Bottle/clear flat fees: reported separately, excluded from profit.
                int bottleFee = BarUtil.calculateBottleFeeCents(ln.category, ln.name, ln.qty);
                int clearFee = BarUtil.calculateClearFeeCents(ln.category, ln.name, ln.qty);
                ctx.bottleFeeCents += bottleFee;
                ctx.clearFeeCents += clearFee;
                if (BarOption.isClearFeeTaxable() && clearFee != 0) {
                    gst += Math.round(clearFee * (ln.gstFlag * gstRate / 100f));
                    qst += Math.round(clearFee * (ln.qstFlag * qstRate / 100f));
                }

                // --- Profit (cents) ---
                long profit;
                // Profit rule order: LOTO commission, INSTANT commission, unit cost, then the
                // category default rate; the commission categories ignore COST entirely.
                if (isLotoSaleCategory(cat)) {
                    profit = Math.round(total * LOTO_COMMISSION_RATE);
                } else if (isInstantSaleCategory(cat)) {
                    profit = Math.round(total * INSTANT_COMMISSION_RATE);
                } else if (!ln.costMissing) {
                    // Total minus cost times quantity: 1200 cents for 3 units at cost 300 gives
                    // 300. The long casts keep cost times qty from overflowing int.
                    profit = (long) total - ((long) ln.cost * ln.qty);
                } else {
                    addMissingCost(ctx, ln, total);
                    // The category is upper-cased to match keys from normalizeKey; it was trimmed
                    // already by normCategory.
                    double rate = resolveDefaultProfitRateFromCategory(cat.toUpperCase(), categoryByKey, 0);
                    profit = rate > 0 ? Math.round(total * rate) : 0;
                }
                ln.profitCents = profit;
                // Zero profits are skipped, so profitByProduct and profitByCategory list only
                // entries with non-zero profit.
                if (profit != 0) {
                    String prodName = ln.name == null ? "" : ln.name;
                    ctx.profitByProduct.merge(prodName, profit, Long::sum);
                    ctx.profitByCategory.merge(cat, profit, Long::sum);
                    ctx.totalProfitCents += profit;
                }
                // Sales maps take every non-minus line, whether or not it earned profit, keyed by
                // normalized category and raw name.
                ctx.salesByCategory.merge(cat, (long) total, Long::sum);
                String prodKey = ln.name == null ? "" : ln.name;
                ctx.salesByProduct.merge(prodKey, (long) total, Long::sum);
            }

            // bill-level adj
            sub -= br.discount;
            sub += br.serviceFee;
            if (BarOption.isDiscountAffectTax()) {
                gst -= Math.round(br.discount * gstRate / 100f);
                qst -= Math.round(br.discount * qstRate / 100f);
            }
            if (BarOption.isServiceFeeAffectTax()) {
                gst += Math.round(br.serviceFee * gstRate / 100f);
                qst += Math.round(br.serviceFee * qstRate / 100f);
            }

            // bill-level reconcile: keep small rounding diffs aligned to bill.total
            long computedGross = sub + gst + qst;
            long grossDelta = (long) br.totalCents - computedGross;
            if (br.totalCents != 0 && Math.abs(grossDelta) <= 2) {
                sub += grossDelta;
            }

            ctx.subTotalCents += sub;
            ctx.gstCents += gst;
            ctx.qstCents += qst;

            // Refund proration (negative bill, bill-level)
            if (br.status < 0) {
                int refundTotalCents = -br.status;
                ctx.refundCount++;

                float refundNet = 100f * refundTotalCents / (gstRate + qstRate + 100f);
                float rGST = refundNet * gstRate / 100f;
                float rQST = refundNet * qstRate / 100f;

                ctx.refundNetCents += Math.round(refundNet);
                ctx.refundGstCents += Math.round(rGST);
                ctx.refundQstCents += Math.round(rQST);

                // 把退款加到总计聚合
                ctx.subTotalCents += Math.round(refundNet);
                ctx.gstCents += Math.round(rGST);
                ctx.qstCents += Math.round(rQST);
            }
        }
    }

    /**
     * 总览（现金流 + 营业 + 调平 + 负类）基于内存聚合
     */
    public static void pushOverviewSummaryForReport(ArrayList<String> out, List<Bill> bills, int width, ReportData ctx) {
        final String SEP = BarUtil.getSeperatorLine(0, width);
        final String SPACE_CACHE = BarUtil.generateString(Math.max(width, 64), " ");
        // Padding is sliced from one prepared space string and capped at its length, max(width,
        // 64), so very wide gaps are shortened.
        final IntFunction<String> pad = n -> {
            int k = Math.max(0, Math.min(SPACE_CACHE.length(), n));
            return SPACE_CACHE.substring(0, k);
        };

        StringBuilder sb = new StringBuilder(1024);

        // 现金流基本盘（bills 级）
        long cashGross = 0;
        long cashbackOut = 0;
        long cashNet;
        long cardTotal = 0;
        long otherTotal = 0;
        int count = 0;

        for (Bill b : bills) {
            count++;
            String otherType = b.getOtherReceived();
            boolean paidFromOther = (otherType != null && otherType.length() > 0);

            cardTotal += b.getDebitReceived();
            cardTotal += b.getVisaReceived();
            cardTotal += b.getMasterReceived();

            long cashReceived = b.getCashReceived();
            long cb = b.getCashback();
            // When a bill names another payment type, its cash received counts under Other and its
            // cashback is ignored; only plain cash bills feed cash and cashback.
            if (paidFromOther) {
                otherTotal += cashReceived;
            } else {
                cashGross += cashReceived;
                cashbackOut += cb;
            }
        }
        // The absolute value is taken, so cashback stored as negative numbers still reduces net
        // cash.
        cashNet = cashGross - Math.abs(cashbackOut);
        long totalReceived = cashNet + cardTotal + otherTotal;

        long netSales = (ctx == null) ? 0 : ctx.subTotalCents;
        long gst = (ctx == null) ? 0 : ctx.gstCents;
        long qst = (ctx == null) ? 0 : ctx.qstCents;

        // 负类目现金流出
        long cashOutTotal = 0;
        if (ctx != null && ctx.minusCategoryCashOut != null) {
            // Sums the cents column of each [qty, cents] entry.
            for (long[] v : ctx.minusCategoryCashOut.values()) cashOutTotal += v[1];
        }

        // ---------- Overview ----------
        sb.append("\n").append(SEP).append("\n");
        sb.append("Sales Count: ").append(count).append("\n");

        // Cashflow box
        String sReceived = BarUtil.formatMoney(totalReceived / 100.0);
        sb.append("Total Received")
                .append(pad.apply(Math.max(1, width - "Total Received".length() - sReceived.length())))
                .append(sReceived).append("\n");

        String sCash = BarUtil.formatMoney(cashNet / 100.0);
        sb.append("  Cash")
                .append(pad.apply(Math.max(1, width - "  Cash".length() - sCash.length())))
                .append(sCash).append("\n");

        String sCard = BarUtil.formatMoney(cardTotal / 100.0);
        sb.append("  Bank")
                .append(pad.apply(Math.max(1, width - "  Bank".length() - sCard.length())))
                .append(sCard).append("\n");

        if (otherTotal != 0L) {
            String sOther = BarUtil.formatMoney(otherTotal / 100.0);
            sb.append("  Other Total")
                    .append(pad.apply(Math.max(1, width - "  Other Total".length() - sOther.length())))
                    .append(sOther).append("\n");
        }

        // Profit (accrual estimate)
        String sProfit = BarUtil.formatMoney((ctx == null ? 0 : ctx.totalProfitCents) / 100.0);
        String profitLabel = "Estimated Profit:";
        sb.append(profitLabel)
                .append(pad.apply(Math.max(1, width - profitLabel.length() - sProfit.length())))
                .append(sProfit).append("\n");

        // Operating revenue (accrual)
        sb.append(SEP).append("\n");
        String sNet = BarUtil.formatMoney(netSales / 100.0);
        String productTotalLabel = "Product Price Total (before tax)";
        sb.append(productTotalLabel)
                .append(pad.apply(Math.max(1, width - productTotalLabel.length() - sNet.length())))
                .append(sNet).append("\n");

        String sGst = BarUtil.formatMoney(gst / 100.0);
        sb.append("GST")
                .append(pad.apply(Math.max(1, width - "GST".length() - sGst.length())))
                .append(sGst).append("\n");

        String sQst = BarUtil.formatMoney(qst / 100.0);
        sb.append("QST")
                .append(pad.apply(Math.max(1, width - "QST".length() - sQst.length())))
                .append(sQst).append("\n");

        if (ctx != null && ctx.bottleFeeCents != 0L) {
            String sBottle = BarUtil.formatMoney(ctx.bottleFeeCents / 100.0);
            sb.append("Bottle Fee")
                    .append(pad.apply(Math.max(1, width - "Bottle Fee".length() - sBottle.length())))
                    .append(sBottle).append("\n");
        }

        if (ctx != null && ctx.clearFeeCents != 0L) {
            String sClear = BarUtil.formatMoney(ctx.clearFeeCents / 100.0);
            sb.append("Clear Fee")
                    .append(pad.apply(Math.max(1, width - "Clear Fee".length() - sClear.length())))
                    .append(sClear).append("\n");
        }

        // Negative categories
        if (ctx != null && ctx.minusCategoryCashOut != null && !ctx.minusCategoryCashOut.isEmpty()) {
            sb.append(SEP).append("\n");
            String sOut = BarUtil.formatMoney(cashOutTotal / 100.0);
            String cashflowAdjustLabel = "Cashflow Adjustments";
            sb.append(cashflowAdjustLabel)
                    .append(pad.apply(Math.max(1, width - cashflowAdjustLabel.length() - sOut.length())))
                    .append(sOut).append("\n");
            for (Map.Entry<String, long[]> e : ctx.minusCategoryCashOut.entrySet()) {
                String cat = e.getKey();
                long qty = e.getValue()[0];
                long amt = e.getValue()[1];
                String right = BarUtil.formatMoney(amt / 100.0);
                String left = "  " + cat + " (" + qty + ")";
                // Labels that would leave no gap before the amount are cut to width minus amount
                // length minus 4, plus "...".
                if (left.length() > width - right.length() - 1) {
                    left = left.substring(0, Math.max(0, width - right.length() - 4)) + "...";
                }
                sb.append(left)
                        .append(pad.apply(Math.max(1, width - left.length() - right.length())))
                        .append(right).append("\n");
            }
        }

        // --- 调平检查 ---
        sb.append(SEP).append("\n");
        // Expected cashflow is pre-tax sales plus both taxes, both fees and the cash-out
        // categories, compared with the payments actually received.
        long expectedCashflow = netSales + gst + qst
                + (ctx == null ? 0 : ctx.bottleFeeCents)
                + (ctx == null ? 0 : ctx.clearFeeCents)
                + cashOutTotal; // 负类为现金流出
        long diff = totalReceived - expectedCashflow;

        String sExpected = BarUtil.formatMoney(expectedCashflow / 100.0);
        sb.append("Expected Cashflow")
                .append(pad.apply(Math.max(1, width - "Expected Cashflow".length() - sExpected.length())))
                .append(sExpected).append("\n");

        String sDiff = BarUtil.formatMoney(diff / 100.0);
        sb.append("Reconciliation Diff")
                .append(pad.apply(Math.max(1, width - "Reconciliation Diff".length() - sDiff.length())))
                .append(sDiff).append("\n");

        // Differences up to 5000 cents either way report OK; a received total 6000 cents short
        // reports CHECK.
        long tol = 5000; // ±50.00
        String status = (Math.abs(diff) <= tol) ? "OK (within ±50.00)" : "CHECK (over ±50.00)";
        sb.append("Status: ").append(status).append("\n");

        out.add(sb.toString());
    }

// ====================== Missing COST & helpers ======================

    private static void addMissingCost(ReportData ctx, LineRow ln, int lineTotal) {
        // Entries are keyed by product code, or by name when the code is empty or null, so one
        // product with no code and another with the same name share an entry.
        String key = (ln.code != null && !ln.code.isEmpty()) ? ln.code : (ln.name == null ? "" : ln.name);
        ReportData.MissingCostItem m = ctx.missingCost.get(key);
        if (m == null) {
            m = new ReportData.MissingCostItem();
            m.code = ln.code;
            m.name = ln.name;
            m.category = (ln.category != null && !ln.category.isEmpty()) ? ln.category : "Uncategorized";
            ctx.missingCost.put(key, m);
        }
        m.qty += ln.qty;
        m.totalCents += lineTotal;
    }

    /**
     * Same trailing-dash test as isMinusCategory; null is never skipped.
     */
    private static boolean shouldSkipCategory(String category) {
        if (category == null) return false;
        String c = category.trim();
        return c.endsWith("-");
    }

    /**
     * Trims the category and maps null or blank to Uncategorized, so every aggregation key is
     * non-empty.
     */
    private static String normCategory(String category) {
        return (category == null || category.trim().isEmpty()) ? "Uncategorized" : category.trim();
    }

    /**
     * The report tables use this to drop the same trailing-dash lines that aggregateAll sets to
     * zero profit; null is never skipped.
     */
    private static boolean shouldSkipForProfit(String category) {
        if (category == null) return false;
        return category.trim().endsWith("-");
    }
}
