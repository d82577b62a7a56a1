package org.fentaro.client.platform.bar.dialog.todo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JDialog;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.LastSevenDaysSalesCache;
import org.fentaro.client.platform.bar.model.ProductNameNormalizer;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Plain value holder for one product while a stock-in plan is built. Quantities are clamped to
 * zero or above. lastWeekQty is fixed, while weekly and lastSevenDaysQty stay mutable so the pack
 * adjustments can rewrite them.
 */
public class TodoDialog extends JDialog {

    private static class StockPlanRow {
        final Dish dish;
        final int lastWeekQty;
        int lastSevenDaysQty;
        int weekly;

        StockPlanRow(Dish dish, int weekly, int lastWeekQty, int lastSevenDaysQty) {
            this.dish = dish;
            this.weekly = Math.max(0, weekly);
            this.lastWeekQty = Math.max(0, lastWeekQty);
            this.lastSevenDaysQty = Math.max(0, lastSevenDaysQty);
        }
    }

    /**
     * packQty is never below 1, even when a smaller or negative value is passed in.
     */
    private static class AlcoholPackInfo {
        final String baseNameKey;
        final int packQty;
        final boolean explicitPackSuffix;

        AlcoholPackInfo(String baseNameKey, int packQty, boolean explicitPackSuffix) {
            this.baseNameKey = baseNameKey;
            this.packQty = Math.max(1, packQty);
            this.explicitPackSuffix = explicitPackSuffix;
        }
    }

    /**
     * Bill ids of zero or below are ignored. A note that trimToNull turns into null is stored as
     * SQL NULL. Database errors are logged and never rethrown.
     */
    private void savePlanNoteToBill(int billId, String note) {
        if (billId <= 0) {
            return;
        }
        try (PreparedStatement ps = PIMDBModel.getConnection()
                .prepareStatement("UPDATE BILL SET PLAN_NOTE = ? WHERE ID = ?")) {
            String trimmed = trimToNull(note);
            if (trimmed == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, trimmed);
            }
            ps.setInt(2, billId);
            ps.executeUpdate();
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
    }

    /**
     * ORDER must come after a space, or end the text. The matched alias must start before the
     * first such ORDER. Aliases are tried longest first, so the first hit is returned. A text that
     * is only ORDER gives position 0, where no alias can start earlier, so the result is null.
     */
    private String extractOrderCategory(String taskText) {
        if (taskText == null || taskText.trim().isEmpty()) {
            return null;
        }

        String normalizedTask = normalizeTaskText(taskText);
        int orderPos = normalizedTask.indexOf(" ORDER");
        if (orderPos < 0 && normalizedTask.endsWith("ORDER")) {
            orderPos = normalizedTask.length() - "ORDER".length();
        }
        if (orderPos < 0) {
            return null;
        }

        List<Map.Entry<String, String>> aliases = loadCategoryAliases();
        for (Map.Entry<String, String> alias : aliases) {
            String normalizedAlias = normalizeTaskText(alias.getKey());
            int aliasPos = normalizedTask.indexOf(normalizedAlias);
            if (aliasPos >= 0 && aliasPos < orderPos) {
                return alias.getValue();
            }
        }
        return null;
    }

    /**
     * If one of the two queries fails, it is logged and the other still contributes aliases.
     */
    private List<Map.Entry<String, String>> loadCategoryAliases() {
        LinkedHashMap<String, LinkedHashSet<String>> aliasMap = new LinkedHashMap<>();

        String categorySql = "SELECT LANG1, LANG2, LANG3 FROM CATEGORY WHERE DSP_INDEX >= 0 ORDER BY DSP_INDEX";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(categorySql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String canonical = trimToNull(rs.getString("LANG1"));
                if (canonical == null) {
                    continue;
                }
                // LANG1 becomes the canonical name and is added first. LANG2 and LANG3 map back to
                // it, and the set drops duplicates.
                LinkedHashSet<String> aliases = aliasMap.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
                aliases.add(canonical);
                addIfPresent(aliases, rs.getString("LANG2"));
                addIfPresent(aliases, rs.getString("LANG3"));
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        String productSql = "SELECT DISTINCT CATEGORY FROM PRODUCT WHERE CATEGORY IS NOT NULL AND TRIM(CATEGORY) <> '' ORDER BY CATEGORY";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(productSql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String canonical = trimToNull(rs.getString("CATEGORY"));
                if (canonical == null) {
                    continue;
                }
                // Product categories merge with a CATEGORY row only on an exact text match. A
                // difference in case makes a separate canonical entry.
                LinkedHashSet<String> aliases = aliasMap.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
                aliases.add(canonical);
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        // Each alias becomes its own entry. The same alias under two canonicals gives two entries.
        // List.sort is stable, so aliases of equal length keep their insertion order, with
        // CATEGORY rows in DSP_INDEX order ahead of product-only categories.
        List<Map.Entry<String, String>> flat = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> entry : aliasMap.entrySet()) {
            for (String alias : entry.getValue()) {
                flat.add(new AbstractMap.SimpleEntry<>(alias, entry.getKey()));
            }
        }

        // Longest aliases first, so the most specific match wins
        flat.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> normalizeTaskText(e.getKey()).length())
                .reversed());
        return flat;
    }

    private List<Dish> buildStockInPlanItems(String category) {
        List<Dish> items = new ArrayList<>();
        int targetWeeks = getStockPlanTargetWeeks(category);
        Map<Integer, Integer> weeklyQtyUpdates = new LinkedHashMap<>();
        Map<Integer, Integer> stockQtyUpdates = new LinkedHashMap<>();

        // Monday of the current Monday-to-Sunday week. On a Sunday this is the Monday six days
        // earlier.
        LocalDate thisWeekStart = LocalDate.now().with(DayOfWeek.MONDAY);
        LocalDate lastWeekStart = thisWeekStart.minusWeeks(1);
        LocalDate prevWeekStart = thisWeekStart.minusWeeks(2);
        String lastWeekStartStr = lastWeekStart + " 00:00:00";
        String thisWeekStartStr = thisWeekStart + " 00:00:00";
        String prevWeekStartStr = prevWeekStart + " 00:00:00";
        String sql =
                "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, " +
                        "p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, " +
                        "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, " +
                        "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, " +
                        "COALESCE(w.LAST_WEEK_QTY, 0) AS LAST_WEEK_QTY, COALESCE(w.PREV_WEEK_QTY, 0) AS PREV_WEEK_QTY " +
                        "FROM PRODUCT p " +
                        "LEFT JOIN (" +
                        "  SELECT o.PRODUCTID, " +
                        "         COALESCE(SUM(CASE WHEN o.TIME >= ? AND o.TIME < ? THEN o.AMOUNT ELSE 0 END), 0) AS LAST_WEEK_QTY, " +
                        "         COALESCE(SUM(CASE WHEN o.TIME >= ? AND o.TIME < ? THEN o.AMOUNT ELSE 0 END), 0) AS PREV_WEEK_QTY " +
                        "  FROM OUTPUT o " +
                        "  LEFT JOIN BILL b ON o.FOLDERID = b.ID " +
                        "  WHERE o.TIME >= ? AND o.TIME < ? " +
                        "    AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) " +
                        "  GROUP BY o.PRODUCTID" +
                        ") w ON w.PRODUCTID = p.ID " +
                        "WHERE p.DELETED != -1 AND UPPER(TRIM(p.CATEGORY)) = ? " +
                        "ORDER BY UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE)))";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // Order matters. Parameters 1-2 bound last week and 3-4 bound the week before.
            // Parameters 5-6 bound the outer filter, which spans both weeks from prevWeekStart to
            // thisWeekStart.
            ps.setString(1, lastWeekStartStr);
            ps.setString(2, thisWeekStartStr);
            ps.setString(3, prevWeekStartStr);
            ps.setString(4, lastWeekStartStr);
            ps.setString(5, prevWeekStartStr);
            ps.setString(6, thisWeekStartStr);
            // Matches UPPER(TRIM(p.CATEGORY)) in the query. A null category throws here, because
            // only SQLException is caught.
            ps.setString(7, category.trim().toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                List<StockPlanRow> rows = new ArrayList<>();
                while (rs.next()) {
                    Dish dish = buildDishFromProductRow(rs);
                    WeeklyPair pair = new WeeklyPair(rs.getInt("LAST_WEEK_QTY"), rs.getInt("PREV_WEEK_QTY"));
                    int lastSevenDaysQty = LastSevenDaysSalesCache.getQty(dish.getId());
                    dish.setLastSevenDaysSalesQTY(lastSevenDaysQty);

                    int weekly = dish.getWeeklySalesQTY();
                    // When WeeklyPair says so, the saved weekly quantity is replaced by last
                    // week's actual sales. The change is queued for persisting.
                    if (pair.shouldReplaceSavedWeeklyQty(weekly)) {
                        weekly = pair.lastWeekQty;
                        dish.setWeeklySalesQTY(weekly);
                        weeklyQtyUpdates.put(dish.getId(), weekly);
                    }
                    rows.add(new StockPlanRow(dish, weekly, pair.lastWeekQty, lastSevenDaysQty));
                }

                // Both adjustments see every fetched row, including those that
                // shouldIgnoreForAutoStockPlan skips below.
                applyTobaccoPackSales(rows, category, weeklyQtyUpdates, stockQtyUpdates);
                applyAlcoholSingleSalesToPackRows(rows, category, weeklyQtyUpdates, stockQtyUpdates);

                for (StockPlanRow row : rows) {
                    Dish dish = row.dish;
                    if (shouldIgnoreForAutoStockPlan(category, dish)) {
                        continue;
                    }
                    // lastSevenDaysQty is mutable and may have been rewritten by the adjustments,
                    // so it is clamped again.
                    dish.setLastSevenDaysSalesQTY(Math.max(0, row.lastSevenDaysQty));

                    int weekly = getEffectiveStockPlanWeeklyQty(category, row);
                    weekly = Math.max(0, weekly);
                    // Only large alcohol cans get their effective weekly quantity written back and
                    // persisted.
                    if (isAlcoholLargeCan(dish) && dish.getWeeklySalesQTY() != weekly) {
                        dish.setWeeklySalesQTY(weekly);
                        weeklyQtyUpdates.put(dish.getId(), weekly);
                    }
                    int qtyInUnit = getStockPlanQtyInUnit(category, dish);
                    int unitsToOrder;
                    if (isRetailCategory(category)) {
                        // Retail ignores stock and targetWeeks, and products with no weekly sales
                        // are left out.
                        if (weekly <= 0) {
                            continue;
                        }
                        // Rounds up to whole units. For example, weekly 25 with qtyInUnit 12 gives
                        // ceil(2.08) = 3.
                        unitsToOrder = (int) Math.ceil((double) weekly / qtyInUnit);
                    } else {
                        int stock = dish.getStock();
                        unitsToOrder = CategoryStockPlanSettings.unitsToOrder(weekly, targetWeeks, stock, qtyInUnit);
                    }
                    if (unitsToOrder <= 0) {
                        continue;
                    }

                    dish.setNum(unitsToOrder);
                    items.add(dish);
                }
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        // Runs even when the query failed, saving whatever updates were collected before the
        // failure.
        updateWeeklySalesQtyBatch(weeklyQtyUpdates);
        return items;
    }

    private List<BeerMovingReviewDlg.Row> buildBeerMovingReviewRows() {
        // The window covers seven calendar days including today. It runs from 00:00:00 six days
        // ago up to the current second, inclusive.
        String endTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String sevenDayStart = LocalDate.now().minusDays(6) + " 00:00:00";
        return buildBeerMovingReviewRows(sevenDayStart, endTime, false);
    }

    private List<BeerMovingReviewDlg.Row> buildBeerMovingReviewRows(String startTime, String endTime,
            boolean startExclusive) {
        Map<String, MovingGroup> groupsByName = new LinkedHashMap<>();

        String sql =
                "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, " +
                        "p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, " +
                        "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, " +
                        "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, o.AMOUNT, o.TIME AS SALE_TIME " +
                        "FROM OUTPUT o, PRODUCT p, BILL b " +
                        "WHERE o.PRODUCTID = p.ID " +
                        "  AND o.FOLDERID = b.ID " +
                        "  AND o.TIME " + (startExclusive ? "> ?" : ">= ?") + " " +
                        " AND o.TIME <= ? " +
                        " AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) " +
                        "  AND (o.DELETED IS NULL OR o.DELETED < ?) " +
                        "  AND o.AMOUNT <> 0 " +
                        "ORDER BY p.CATEGORY, UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE))), p.ID";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, startTime);
            ps.setString(2, endTime);
            ps.setInt(3, 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String category = rs.getString("CATEGORY");
                    if (!isAlcoholCategory(category)) {
                        continue;
                    }

                    int soldQty = BarUtil.extractRealQty(rs.getInt("AMOUNT"));
                    if (soldQty <= 0) {
                        continue;
                    }

                    Dish dish = buildDishFromProductRow(rs);
                    AlcoholPackInfo packInfo = getAlcoholPackInfo(dish);
                    // Sales are grouped by base name, so different pack sizes of one product fall
                    // into one group.
                    MovingGroup group = groupsByName.get(packInfo.baseNameKey);
                    if (group == null) {
                        group = new MovingGroup(packInfo.baseNameKey);
                        groupsByName.put(packInfo.baseNameKey, group);
                    }

                    // The first ten characters of the sale time are parsed as an ISO date. Rows
                    // that are shorter or unparseable are skipped. Their group, already created
                    // above, still stays in the map.
                    LocalDate saleDate;
                    try {
                        saleDate = LocalDate.parse(rs.getString("SALE_TIME").substring(0, 10));
                    } catch (Exception invalidSaleTime) {
                        continue;
                    }
                    // Sales are counted in bottles. For example, 2 sold of a variant whose
                    // getAlcoholBottleQty is 6 adds 12.
                    group.addSale(saleDate, soldQty * getAlcoholBottleQty(dish));
                    group.addVariant(dish);
                }
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        // Runs after the sales scan, so it works on every group that the scan created.
        loadBeerMovingStockVariants(groupsByName);

        List<BeerMovingReviewDlg.Row> items = new ArrayList<>();
        for (MovingGroup group : groupsByName.values()) {
            if (group == null) {
                continue;
            }
            int shortage = group.getMissingBottleQty();
            LocalDate recentSalesDate = group.getMostRecentSalesDate();
            int recentBusinessDaySales = group.getSalesForDay(recentSalesDate);
            Dish moveDish = chooseBeerMovingReviewDish(group);
            // Groups with no usable dish, such as those with no variants, produce no row.
            if (moveDish == null) {
                continue;
            }
            int caseBottleQty = getBeerMovingCaseBottleQty(moveDish);
            AlcoholPackInfo info = getAlcoholPackInfo(moveDish);
            int productUnitsPerCase;
            // A large can is counted as 12 product units per case. A product whose own pack is 12,
            // 15, 18 or 20 counts as one unit per case. Otherwise the stock-in unit size is used,
            // never below 1.
            if (isAlcoholLargeCan(moveDish)) {
                productUnitsPerCase = 12;
            } else if (info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20) {
                productUnitsPerCase = 1;
            } else {
                productUnitsPerCase = Math.max(1, Cmd_StockIn.getQtyInUnit(moveDish));
            }
            items.add(new BeerMovingReviewDlg.Row(
                    moveDish,
                    ProductNameNormalizer.standardizeAlcoholNameCase(buildProductMatchName(moveDish)),
                    moveDish.getCATEGORY(),
                    caseBottleQty,
                    productUnitsPerCase,
                    group.getTotalSales(),
                    shortage,
                    recentBusinessDaySales,
                    moveDish.getStock1(),
                    moveDish.getStock2(),
                    moveDish.getStock3(),
                    new ArrayList<>(group.variantsById.values())));
        }

        // Sorted by most suggested cases first, then most manqueBottles, then by name ignoring
        // case.
        items.sort(Comparator
                .comparingInt((BeerMovingReviewDlg.Row row) -> row.suggestedCases).reversed()
                .thenComparing(Comparator.comparingInt((BeerMovingReviewDlg.Row row) -> row.manqueBottles).reversed())
                .thenComparing(row -> row.productName, String.CASE_INSENSITIVE_ORDER));
        return items;
    }

    private Dish chooseBeerMovingReviewDish(MovingGroup group) {
        Dish selected = chooseBeerMovingDish(group);
        if (selected == null && group != null) {
            // Fall back to the variant with the lowest priority value
            int bestPriority = Integer.MAX_VALUE;
            for (Dish dish : group.variantsById.values()) {
                int priority = getBeerMovingPriority(dish);
                // Ties keep the first variant in variantsById order, because the comparison is
                // strict. A group with no variants yields null.
                if (selected == null || priority < bestPriority) {
                    selected = dish;
                    bestPriority = priority;
                }
            }
        }
        return selected;
    }

}
