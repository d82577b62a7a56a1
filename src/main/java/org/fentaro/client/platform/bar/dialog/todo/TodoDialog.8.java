package org.fentaro.client.platform.bar.dialog.todo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;

public class TodoDialog extends JDialog {
    private static class StockPlanRow {
        final Dish dish;
        final int lastWeekQty;
        int lastSevenDaysQty;
        int weekly;

        /**
         * Negative quantities are clamped to 0 so folding and comparisons never see them.
         */
        StockPlanRow(Dish dish, int weekly, int lastWeekQty, int lastSevenDaysQty) {
            this.dish = dish;
            this.weekly = Math.max(0, weekly);
            this.lastWeekQty = Math.max(0, lastWeekQty);
            this.lastSevenDaysQty = Math.max(0, lastSevenDaysQty);
        }
    }

    private static class TobaccoPackInfo {
        final String baseNameKey;
        final int multiplier;

        TobaccoPackInfo(String baseNameKey, int multiplier) {
            this.baseNameKey = baseNameKey;
            this.multiplier = multiplier;
        }
    }

    private static class AlcoholPackInfo {
        final String baseNameKey;
        final int packQty;
        final boolean explicitPackSuffix;

        AlcoholPackInfo(String baseNameKey, int packQty, boolean explicitPackSuffix) {
            this.baseNameKey = baseNameKey;
            // packQty is at least 1, so callers may multiply or divide by it safely.
            this.packQty = Math.max(1, packQty);
            this.explicitPackSuffix = explicitPackSuffix;
        }
    }

    private void normalizeBeerMovingDisplayName(Dish dish) {
        if (dish == null) {
            return;
        }
        String currentName = buildProductMatchName(dish);
        // Group 3 is the can count and group 4 the volume. The display name swaps them. For
        // example, "LAGER 5.0 % 24 X 355 ML CANS" becomes "LAGER 5c 355x24".
        Matcher supplierName = Pattern.compile("(?i)^\\s*(.*?)\\s+(\\d+(?:\\.0+)?)\\s*(?:PERCENT|%)\\s+(\\d+)\\s*[X\\u00D7*]\\s*(\\d+)\\s*M+L\\s+CANS?\\s*$")
                .matcher(currentName);
        if (!supplierName.matches()) {
            return;
        }
        // Strips only an all-zero fraction, so "5.0" becomes "5" while "5.5" is kept.
        String alcohol = supplierName.group(2).replaceFirst("\\.0+$", "");
        String displayName = supplierName.group(1).trim() + " " + alcohol + "c " + supplierName.group(4) + "x" + supplierName.group(3);
        // Both name slots are overwritten, so later matching by name sees the new form. Names that
        // do not fit the pattern are left alone.
        dish.setLanguage(1, displayName);
        dish.setLanguage(2, displayName);
    }

    /**
     * Adds variants into the caller's map, reusing groups already present. Rows are read in
     * category and name order, and the map keeps insertion order, so that order settles ties
     * later. On an SQL error the map keeps whatever rows were added before it.
     */
    private void loadBeerMovingStockVariants(Map<String, MovingGroup> groupsByName) {
        if (groupsByName == null) {
            return;
        }

        String sql = "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, "
                + "p.CONTENT, p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, "
                + "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, "
                + "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, "
                + "COALESCE(p.STOCK1_SHORTAGE, 0) AS STOCK1_SHORTAGE "
                + "FROM PRODUCT p WHERE (p.DELETED IS NULL OR p.DELETED < ?) "
                + "ORDER BY p.CATEGORY, UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE))), p.ID";

        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // Only rows whose DELETED is null or below 1000 are read.
            ps.setInt(1, 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String category = rs.getString("CATEGORY");
                    if (!isAlcoholCategory(category)) {
                        continue;
                    }
                    Dish dish = buildDishFromProductRow(rs);
                    AlcoholPackInfo packInfo = getAlcoholPackInfo(dish);
                    MovingGroup group = groupsByName.get(packInfo.baseNameKey);
                    int shortage = rs.getInt("STOCK1_SHORTAGE");
                    if (group == null) {
                        group = new MovingGroup(packInfo.baseNameKey);
                        groupsByName.put(packInfo.baseNameKey, group);
                    }
                    group.addVariant(dish, shortage);
                }
            }
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    /**
     * Picks the variant with the lowest priority that has positive STOCK3 and at least one full
     * case. Ties keep the first variant in insertion order, since only a strictly lower priority
     * replaces it. Returns null when nothing qualifies.
     */
    private Dish chooseBeerMovingDish(MovingGroup group) {
        if (group == null || group.variantsById.isEmpty()) {
            return null;
        }
        Dish best = null;
        int bestPriority = Integer.MAX_VALUE;
        for (Dish dish : group.variantsById.values()) {
            if (dish == null || dish.getStock3() <= 0 || getBeerMovingAvailableCases(dish) <= 0) {
                continue;
            }
            int priority = getBeerMovingPriority(dish);
            if (priority == Integer.MAX_VALUE) {
                continue;
            }
            if (best == null || priority < bestPriority) {
                best = dish;
                bestPriority = priority;
            }
        }
        return best;
    }

    /**
     * Exposes the same calculations used for moving stock, so the JSON matches what the dialog
     * computes. "id" is required; JSONObject throws if it is missing. A null case_qty leaves the
     * case quantity unset.
     */
    public static JSONObject movingProductFacts(JSONObject product) {
        Dish dish = new Dish(product.getInt("id"), product.optString("category"), product.optString("code"),
                                     product.optString("mnemonic"), product.optString("subject"), null);
        if (!product.isNull("case_qty")) {
            dish.setCaseQty(product.optInt("case_qty"));
        }
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        boolean large = isAlcoholLargeCan(dish);
        // Must stay in step with the units-per-case rule in getBeerMovingAvailableCases.
        int units = large ? 12 : ((info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20)
                                          ? 1 : Math.max(1, Cmd_StockIn.getQtyInUnit(dish)));
        return new JSONObject()
                .put("eligible", isAlcoholCategory(dish.getCATEGORY()))
                .put("group", info.baseNameKey)
                .put("name", buildProductMatchName(dish))
                .put("priority", getBeerMovingPriority(dish))
                .put("unitsPerCase", units)
                .put("caseBottles", getBeerMovingCaseBottleQty(dish))
                .put("saleBottles", getAlcoholBottleQty(dish))
                .put("shortageBottles", Math.max(1, MovingGroup.isLargeCanName(dish)
                                                  ? 1
                                                  : MovingGroup.inferPackQty(dish)));
    }

    /**
     * Lower is preferred. Pack sizes not listed return Integer.MAX_VALUE, which callers treat as
     * not eligible for moving.
     */
    private static int getBeerMovingPriority(Dish dish) {
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        if (isAlcoholLargeCan(dish) || info.packQty == 12) {
            return 0;
        }
        if (info.packQty == 15) {
            return 1;
        }
        if (info.packQty == 18) {
            return 2;
        }
        if (info.packQty == 20) {
            return 3;
        }
        if (info.packQty == 24) {
            return 4;
        }
        if (info.packQty == 6) {
            return 5;
        }
        if (info.packQty == 4) {
            return 6;
        }
        return Integer.MAX_VALUE;
    }

    private static int getAlcoholBottleQty(Dish dish) {
        if (isAlcoholLargeCan(dish)) {
            return 1;
        }
        return Math.max(1, getAlcoholPackInfo(dish).packQty);
    }

    /**
     * Bottles in one case. For example, a 6-pack whose unit quantity is 4 gives 24. Large cans
     * give 12, and 12, 15, 18 and 20 packs count as a case on their own.
     */
    private static int getBeerMovingCaseBottleQty(Dish dish) {
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        if (isAlcoholLargeCan(dish)) {
            return 12;
        }
        if (info.packQty == 20) {
            return 20;
        }
        if (info.packQty == 12 || info.packQty == 15 || info.packQty == 18) {
            return info.packQty;
        }
        int productUnitsPerCase = Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
        return Math.max(1, info.packQty * productUnitsPerCase);
    }

    /**
     * Whole cases only; integer division drops the remainder. Large cans pack 12 per case, so a
     * STOCK3 of 30 gives 2. For 12, 15, 18 and 20 packs, one stock unit is already a case.
     */
    private int getBeerMovingAvailableCases(Dish dish) {
        if (dish == null || dish.getStock3() <= 0) {
            return 0;
        }
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        int productUnitsPerCase = isAlcoholLargeCan(dish)
                ? 12
                : ((info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20)
                           ? 1
                           : Math.max(1, Cmd_StockIn.getQtyInUnit(dish)));
        return Math.max(0, dish.getStock3() / productUnitsPerCase);
    }

    private static class MovingGroup {
        final String baseNameKey;
        final Map<Integer, Dish> variantsById = new LinkedHashMap<>();
        final Map<Integer, Integer> shortageById = new LinkedHashMap<>();
        final Map<LocalDate, Integer> salesByDay = new LinkedHashMap<>();

        MovingGroup(String baseNameKey) {
            this.baseNameKey = baseNameKey;
        }

        /**
         * A repeated id replaces the stored dish but keeps its original position in the map.
         */
        void addVariant(Dish dish) {
            if (dish != null) {
                variantsById.put(dish.getId(), dish);
            }
        }

        void addVariant(Dish dish, int shortage) {
            addVariant(dish);
            if (dish != null) {
                shortageById.put(dish.getId(), shortage);
            }
        }

        /**
         * Bottles still owed across the group. For example, shortage -2 on a 6-pack variant and -1
         * on a single-pack variant gives 2*6 + 1 = 13. The result is 0 when nothing is short.
         */
        int getMissingBottleQty() {
            // Only negative shortage values count; each is scaled to bottles by the variant's pack size.
            int bottleBalance = 0;
            for (Dish dish : variantsById.values()) {
                if (dish == null) {
                    continue;
                }
                int packQty = Math.max(1, isLargeCanName(dish) ? 1 : inferPackQty(dish));
                Integer shortage = shortageById.get(dish.getId());
                if (shortage != null && shortage < 0) {
                    bottleBalance += shortage * packQty;
                }
            }
            return Math.max(0, -bottleBalance);
        }

        /**
         * Non-positive quantities and null dates are ignored, so every stored day total is
         * positive.
         */
        void addSale(LocalDate date, int singles) {
            if (date == null || singles <= 0) {
                return;
            }
            Integer current = salesByDay.get(date);
            salesByDay.put(date, (current == null ? 0 : current) + singles);
        }

        /**
         * Returns 0 for a group with no sales.
         */
        int getPeakDailySales() {
            int peak = 0;
            for (Integer sales : salesByDay.values()) {
                if (sales != null) {
                    peak = Math.max(peak, sales);
                }
            }
            return peak;
        }

        int getTotalSales() {
            int total = 0;
            for (Integer sales : salesByDay.values()) {
                if (sales != null && sales > 0) {
                    total += sales;
                }
            }
            return total;
        }

        int getSalesForDay(LocalDate date) {
            if (date == null) {
                return 0;
            }
            Integer sales = salesByDay.get(date);
            return sales == null ? 0 : Math.max(0, sales);
        }

        /**
         * Returns null when no day has a positive sale.
         */
        LocalDate getMostRecentSalesDate() {
            LocalDate mostRecent = null;
            for (Map.Entry<LocalDate, Integer> entry : salesByDay.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) {
                    continue;
                }
                if (mostRecent == null || entry.getKey().isAfter(mostRecent)) {
                    mostRecent = entry.getKey();
                }
            }
            return mostRecent;
        }

        boolean hasLargeCanVariant() {
            for (Dish dish : variantsById.values()) {
                if (dish != null && isLargeCanName(dish)) {
                    return true;
                }
            }
            return false;
        }

        int getStock1Singles() {
            int singles = 0;
            for (Dish dish : variantsById.values()) {
                if (dish == null) {
                    continue;
                }
                int packQty = Math.max(1, isLargeCanName(dish) ? 1 : inferPackQty(dish));
                singles += Math.max(0, dish.getStock1()) * packQty;
            }
            return singles;
        }

        /**
         * Reads the pack size from the end of the mnemonic, or from the subject when the mnemonic
         * is missing or all digits. Only 4, 6, 12, 15 and 24 are recognised; anything else gives
         * 1.
         */
        private static int inferPackQty(Dish dish) {
            String name = "";
            String mnemonic = dish.getLanguage(1);
            String subject = dish.getLanguage(2);
            if (mnemonic != null && !mnemonic.trim().matches("\\d+")) {
                name = mnemonic;
            } else if (subject != null) {
                name = subject;
            } else if (mnemonic != null) {
                name = mnemonic;
            }
            String normalizedName = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
            // Accepts "X06", "12X" or a bare trailing "24". The lookbehind stops the last digits
            // of a longer number, such as "124", from matching.
            Matcher matcher = Pattern.compile("(?:X\\s*0?(4|6|12|15|24)|0?(4|6|12|15|24)\\s*X|(?<!\\d)0?(4|6|12|15|24))\\s*$").matcher(normalizedName);
            if (matcher.find()) {
                String qty = matcher.group(1) != null ? matcher.group(1)
                        : (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
                try {
                    return Math.max(1, Integer.parseInt(qty));
                } catch (NumberFormatException ignore) {
                    return 1;
                }
            }
            return 1;
        }

        /**
         * Any name containing 710 or 740 anywhere counts, not just as a trailing size. An
         * all-digit mnemonic is skipped in favour of the subject.
         */
        private static boolean isLargeCanName(Dish dish) {
            String name = "";
            String mnemonic = dish.getLanguage(1);
            String subject = dish.getLanguage(2);
            if (mnemonic != null && !mnemonic.trim().matches("\\d+")) {
                name = mnemonic;
            } else if (subject != null) {
                name = subject;
            }
            String normalized = name.toUpperCase(Locale.ROOT);
            return normalized.contains("710") || normalized.contains("740");
        }
    }

    private Dish buildDishFromProductRow(ResultSet rs) throws SQLException {
        Dish dish = new Dish();
        dish.setCATEGORY(rs.getString("CATEGORY"));
        dish.setCost(rs.getInt("COST"));
        dish.setDspIndex(rs.getInt("INDEX"));
        dish.setGst(rs.getInt("FOLDERID"));
        dish.setId(rs.getInt("ID"));
        dish.setLanguage(0, rs.getString("CODE"));
        dish.setLanguage(1, rs.getString("MNEMONIC"));
        dish.setLanguage(2, rs.getString("SUBJECT"));
        dish.setModification(rs.getString("CONTENT"));
        dish.setOutputID(rs.getInt("ID"));
        dish.setPrice(rs.getInt("PRICE"));
        dish.setPrinter(rs.getString("BRAND"));
        dish.setPrompMenu(rs.getString("UNIT"));
        dish.setPrompModify(rs.getString("PRODUCAREA"));
        dish.setPrompPrice(rs.getString("CONTENT"));
        dish.setQst(rs.getInt("QST"));
        // STOCK is the sum of the three stock columns computed in the query, not a stored column.
        dish.setStock(rs.getInt("STOCK"));
        dish.setStock1(rs.getInt("STOCK1"));
        dish.setStock2(rs.getInt("STOCK2"));
        dish.setStock3(rs.getInt("STOCK3"));
        dish.setWeeklySalesQTY(rs.getInt("WEEKLY_SALES_QTY"));
        dish.setMonthlySalesQTY(rs.getInt("MONTHLY_SALES_QTY"));
        // Read as an object so a NULL case quantity stays null instead of becoming 0.
        dish.setCaseQty((Integer) rs.getObject("CASE_QTY"));
        return dish;
    }

    /**
     * Negative quantities are stored as 0. Errors are logged and not rethrown, so callers cannot
     * tell whether the batch was applied.
     */
    private void updateWeeklySalesQtyBatch(Map<Integer, Integer> weeklyQtyUpdates) {
        if (weeklyQtyUpdates == null || weeklyQtyUpdates.isEmpty()) {
            return;
        }
        String sql = "UPDATE PRODUCT SET WEEKLY_SALES_QTY = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE ID = ?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            for (Map.Entry<Integer, Integer> entry : weeklyQtyUpdates.entrySet()) {
                ps.setInt(1, Math.max(0, entry.getValue()));
                ps.setInt(2, entry.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    private void updateStockQtyBatch(Map<Integer, Integer> stockQtyUpdates) {
        if (stockQtyUpdates == null || stockQtyUpdates.isEmpty()) {
            return;
        }
        // STOCK2 and STOCK3 are cleared, so the given quantity becomes the whole stock in STOCK1.
        // Unlike the weekly update, the value is not clamped, so negatives are written as given.
        String sql = "UPDATE PRODUCT SET STOCK1 = ?, STOCK2 = 0, STOCK3 = 0, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE ID = ?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            for (Map.Entry<Integer, Integer> entry : stockQtyUpdates.entrySet()) {
                ps.setInt(1, entry.getValue());
                ps.setInt(2, entry.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    /**
     * Folds every multi-pack tobacco row into its single-pack base row with the same base name
     * key. Weekly sales and stock are scaled by the multiplier. For example, a base stock of 10
     * plus a multiplier-2 row holding 3 gives 16. Multi-pack rows whose base row is absent in this
     * list are left untouched. Both maps are filled in place and must not be null.
     */
    private void applyTobaccoPackSales(List<StockPlanRow> rows,
                                       String category,
                                       Map<Integer, Integer> weeklyQtyUpdates,
                                       Map<Integer, Integer> stockQtyUpdates) {
        if (!isTobaccoCategory(category) || rows == null || rows.isEmpty()) {
            return;
        }

        Map<String, StockPlanRow> baseRowsByName = new HashMap<>();
        Map<String, Integer> adjustedWeeklyByName = new HashMap<>();
        Map<String, Integer> adjustedStockByName = new HashMap<>();

        // This pass must finish before folding starts, so every base row is known whatever the row
        // order. If two rows share a key with multiplier 1, the later one wins.
        for (StockPlanRow row : rows) {
            TobaccoPackInfo packInfo = getTobaccoPackInfo(row.dish);
            if (packInfo.multiplier == 1) {
                baseRowsByName.put(packInfo.baseNameKey, row);
                adjustedWeeklyByName.put(packInfo.baseNameKey, Math.max(0, row.lastSevenDaysQty));
                adjustedStockByName.put(packInfo.baseNameKey, row.dish.getStock());
            }
        }

        for (StockPlanRow row : rows) {
            TobaccoPackInfo packInfo = getTobaccoPackInfo(row.dish);
            if (packInfo.multiplier <= 1) {
                continue;
            }

            StockPlanRow baseRow = baseRowsByName.get(packInfo.baseNameKey);
            if (baseRow == null) {
                continue;
            }

            int foldedQty = Math.max(0, row.lastSevenDaysQty) * packInfo.multiplier;
            Integer current = adjustedWeeklyByName.get(packInfo.baseNameKey);
            adjustedWeeklyByName.put(packInfo.baseNameKey,
                    (current == null ? Math.max(0, baseRow.lastSevenDaysQty) : current) + foldedQty);
            int currentStock = adjustedStockByName.containsKey(packInfo.baseNameKey)
                    ? adjustedStockByName.get(packInfo.baseNameKey)
                    : baseRow.dish.getStock();
            adjustedStockByName.put(packInfo.baseNameKey, currentStock + row.dish.getStock() * packInfo.multiplier);
            // The folded stock now lives on the base row, so the multi-pack row is zeroed to avoid
            // counting it twice. A zero-stock row adds no update.
            if (row.dish.getStock() != 0) {
                row.dish.setStock(0);
                stockQtyUpdates.put(row.dish.getId(), 0);
            }
        }

        for (Map.Entry<String, Integer> entry : adjustedWeeklyByName.entrySet()) {
            StockPlanRow baseRow = baseRowsByName.get(entry.getKey());
            if (baseRow == null) {
                continue;
            }

            int adjustedWeekly = Math.max(0, entry.getValue());
            baseRow.lastSevenDaysQty = adjustedWeekly;
            // Updates are queued only for values that actually changed. The in-memory row is kept
            // in step with what will be written.
            if (baseRow.weekly != adjustedWeekly) {
                baseRow.weekly = adjustedWeekly;
                weeklyQtyUpdates.put(baseRow.dish.getId(), adjustedWeekly);
            }

            Integer adjustedStock = adjustedStockByName.get(entry.getKey());
            if (adjustedStock != null && baseRow.dish.getStock() != adjustedStock) {
                baseRow.dish.setStock(adjustedStock);
                stockQtyUpdates.put(baseRow.dish.getId(), adjustedStock);
            }
        }
    }

}
