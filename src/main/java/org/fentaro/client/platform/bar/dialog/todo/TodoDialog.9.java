package org.fentaro.client.platform.bar.dialog.todo;

import java.sql.SQLException;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import javax.swing.JDialog;
import javax.swing.table.DefaultTableModel;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Daily stock plan / To-Do list.
 */
public class TodoDialog extends JDialog {

    private DefaultTableModel model;

    // Folds the sales and stock of single alcohol units into the smallest explicit pack row of the same product.
    private void applyAlcoholSingleSalesToPackRows(List<StockPlanRow> rows,
                                                   String category,
                                                   java.util.Map<Integer, Integer> weeklyQtyUpdates,
                                                   java.util.Map<Integer, Integer> stockQtyUpdates) {
        if (!isAlcoholCategory(category) || rows == null || rows.isEmpty()) {
            return;
        }

        // Snapshots are taken before any setStock call, so folded totals always use pre-fold
        // values even after a source's stock is zeroed.
        java.util.Map<StockPlanRow, AlcoholPackInfo> packInfoByRow = new java.util.HashMap<>();
        java.util.Map<StockPlanRow, Integer> originalLastSevenByRow = new java.util.HashMap<>();
        java.util.Map<StockPlanRow, Integer> originalStockByRow = new java.util.HashMap<>();
        java.util.Map<String, java.util.List<StockPlanRow>> rowsByName = new java.util.HashMap<>();

        for (StockPlanRow row : rows) {
            AlcoholPackInfo packInfo = getAlcoholPackInfo(row.dish);
            packInfoByRow.put(row, packInfo);
            originalLastSevenByRow.put(row, Math.max(0, row.lastSevenDaysQty));
            originalStockByRow.put(row, row.dish == null ? 0 : Math.max(0, row.dish.getStock()));
            rowsByName.computeIfAbsent(packInfo.baseNameKey, k -> new java.util.ArrayList<>()).add(row);
        }

        for (java.util.List<StockPlanRow> sameNameRows : rowsByName.values()) {
            if (sameNameRows == null || sameNameRows.isEmpty()) {
                continue;
            }

            StockPlanRow target = null;
            AlcoholPackInfo targetInfo = null;
            for (StockPlanRow source : sameNameRows) {
                AlcoholPackInfo info = packInfoByRow.get(source);
                // Strict "<" keeps the first row in list order when two pack rows share the
                // smallest size.
                if (isAlcoholStockFoldTarget(info)
                        && (targetInfo == null || info.packQty < targetInfo.packQty)) {
                    target = source;
                    targetInfo = info;
                }
            }
            if (target == null || targetInfo == null) {
                continue;
            }

            int singleSalesUnits = 0;
            int singleStockUnits = 0;
            for (StockPlanRow source : sameNameRows) {
                if (source == target || isAlcoholLargeCan(source.dish)) {
                    continue;
                }
                AlcoholPackInfo sourceInfo = packInfoByRow.get(source);
                if (sourceInfo == null || sourceInfo.packQty > 1
                        || !targetInfo.baseNameKey.equals(sourceInfo.baseNameKey)) {
                    continue;
                }

                int sourcePackQty = Math.max(1, sourceInfo.packQty);
                singleSalesUnits += Math.max(0, originalLastSevenByRow.get(source)) * sourcePackQty;
                singleStockUnits += Math.max(0, originalStockByRow.get(source)) * sourcePackQty;

                // Zeroing the single row's stock keeps those units from being counted twice once
                // they are added to the pack row.
                if (source.dish != null && source.dish.getStock() != 0) {
                    source.dish.setStock(0);
                    stockQtyUpdates.put(source.dish.getId(), 0);
                }
            }

            // Example: 14 singles sold and 5 in stock with a 6-pack target add 3 packs to weekly
            // and 1 pack to stock.
            int foldedWeekly = divideRoundUp(singleSalesUnits, targetInfo.packQty);
            int foldedStock = divideRoundUp(singleStockUnits, targetInfo.packQty);
            int adjustedWeekly = Math.max(0, originalLastSevenByRow.get(target)) + foldedWeekly;
            int adjustedStock = Math.max(0, originalStockByRow.get(target)) + foldedStock;

            target.lastSevenDaysQty = adjustedWeekly;
            target.weekly = adjustedWeekly;
            // A null dish yields an empty match name, which never carries an explicit suffix, so a
            // chosen target always has a dish.
            target.dish.setWeeklySalesQTY(target.weekly);
            target.dish.setLastSevenDaysSalesQTY(target.lastSevenDaysQty);
            target.dish.setStock(adjustedStock);
            weeklyQtyUpdates.put(target.dish.getId(), target.weekly);
            stockQtyUpdates.put(target.dish.getId(), adjustedStock);
        }
    }

    /**
     * Ceiling division. (14 + 6 - 1) / 6 = 3. Non-positive values give 0, and a divisor of 1 or
     * less returns the value unchanged.
     */
    private int divideRoundUp(int value, int divisor) {
        if (value <= 0) {
            return 0;
        }
        if (divisor <= 1) {
            return value;
        }
        return (value + divisor - 1) / divisor;
    }

    /**
     * A bare trailing number is not enough; the pack size must be written with an X before or
     * after it.
     */
    private boolean isAlcoholStockFoldTarget(AlcoholPackInfo info) {
        if (info == null || !info.explicitPackSuffix) {
            return false;
        }
        return info.packQty == 6 || info.packQty == 12 || info.packQty == 24;
    }

    /**
     * Alcohol singles that are not large cans are skipped because their sales are folded into pack
     * rows. Tobacco cartons are skipped too, whether the category is given by the caller or by the
     * dish.
     */
    private boolean shouldIgnoreForAutoStockPlan(String category, Dish dish) {
        if (dish == null) {
            return false;
        }
        if (isAlcoholCategory(category)) {
            return getAlcoholPackInfo(dish).packQty <= 1 && !isAlcoholLargeCan(dish);
        }
        if (isTobaccoCategory(category) || isTobaccoCategory(dish.getCATEGORY())) {
            return isTobaccoCartonProduct(dish);
        }
        return false;
    }

    /**
     * Exact match after normalization, so "N.GTI" and "N GTI" match but "N-GTI" does not.
     */
    private boolean isTobaccoCategory(String category) {
        String normalized = normalizeTaskText(category);
        return "TABAC".equals(normalized)
            || "IMPERIAL".equals(normalized)
            || "BENSON".equals(normalized)
            || "GTI".equals(normalized)
            || "NGTI".equals(normalized)
            || "N GTI".equals(normalized)
            || "JTI".equals(normalized)
            || "MD".equals(normalized)
            || "TOBACCO".equals(normalized)
            || "GTI MD".equals(normalized)
            || "JTI MD".equals(normalized);
    }

    /**
     * Substring match, so names such as "BIERES IMPORT" also count as alcohol.
     */
    private static boolean isAlcoholCategory(String category) {
        String normalized = normalizeTaskText(category);
        return normalized.contains("BIERE")
            || normalized.contains("MOLSON")
            || normalized.contains("LABATT")
            || normalized.contains("SLEEMAN")
            || normalized.contains("POPPERS");
    }

    /**
     * Large cans are always planned in units of 12. Other units are at least 1, so dividing by
     * them is always defined.
     */
    private int getStockPlanQtyInUnit(String category, Dish dish) {
        if (isAlcoholCategory(category) && isAlcoholLargeCan(dish)) {
            return 12;
        }
        return Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
    }

    /**
     * Milk uses the last seven days, large cans use the higher of the last seven days and last
     * week, and everything else uses the saved weekly quantity.
     */
    private int getEffectiveStockPlanWeeklyQty(String category, StockPlanRow row) {
        if (row == null) {
            return 0;
        }
        if (isMilkCategory(category)) {
            return Math.max(0, row.lastSevenDaysQty);
        }
        if (isAlcoholCategory(category) && isAlcoholLargeCan(row.dish)) {
            return Math.max(Math.max(0, row.lastSevenDaysQty), Math.max(0, row.lastWeekQty));
        }
        return Math.max(0, row.weekly);
    }

    /**
     * A SQLException is rethrown unchecked, so callers receive an IllegalStateException.
     */
    private int getStockPlanTargetWeeks(String category) {
        try {
            return CategoryStockPlanSettings.load(PIMDBModel.getConnection(), category);
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to load stock cover weeks for " + category, ex);
        }
    }

    /**
     * Matches "710" or "740" anywhere in the normalized name.
     */
    private static boolean isAlcoholLargeCan(Dish dish) {
        String normalizedName = normalizeTaskText(buildProductMatchName(dish));
        return normalizedName.contains("710") || normalizedName.contains("740");
    }

    private boolean isRetailCategory(String category) {
        return "RETAIL".equals(normalizeTaskText(category));
    }

    private boolean isMilkCategory(String category) {
        String normalized = normalizeTaskText(category);
        return normalized.contains("LAIT") || normalized.contains("MILK") || normalized.contains("DAIRY");
    }

    private String getStockPlanPeriodLabel(String category) {
        if (isRetailCategory(category)) {
            return "last week's sales";
        }
        int weeks = getStockPlanTargetWeeks(category);
        return "the next " + weeks + (weeks == 1 ? " week" : " weeks");
    }

    private static void addIfPresent(LinkedHashSet<String> set, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            set.add(trimmed);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Upper-cases with Locale.ROOT, turns ideographic spaces and all punctuation except '-' into
     * spaces, then collapses runs of spaces. Null gives "". Example: "Biere, pack" becomes "BIERE
     * PACK".
     */
    private static String normalizeTaskText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.toUpperCase(Locale.ROOT).replace('\u3000', ' ');
        normalized = normalized.replaceAll("[\\p{Punct}&&[^\\-]]+", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * A trailing X2, X8 or X10 (with '×' or '*' read as X) sets the multiplier and is cut from the
     * base name. Example: "BRAND KS X10" gives base "BRAND KS" and multiplier 10.
     */
    private TobaccoPackInfo getTobaccoPackInfo(Dish dish) {
        String name = buildProductMatchName(dish);
        String normalizedName = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
        int multiplier = 1;

        final java.util.regex.Pattern multiplierPattern =
                java.util.regex.Pattern.compile("X\\s*(2|8|10)\\s*$");
        final java.util.regex.Matcher matcher = multiplierPattern.matcher(normalizedName);
        if (matcher.find()) {
            multiplier = parseTobaccoPackMultiplier(matcher.group(1));
            normalizedName = normalizedName.substring(0, matcher.start()).trim();
        }

        return new TobaccoPackInfo(normalizeTaskText(normalizedName), multiplier);
    }

    private boolean isTobaccoCartonProduct(Dish dish) {
        if (dish == null) {
            return false;
        }
        return hasTobaccoCartonSuffix(dish.getLanguage(0))
            || hasTobaccoCartonSuffix(dish.getLanguage(1))
            || hasTobaccoCartonSuffix(dish.getLanguage(2))
            || getTobaccoPackInfo(dish).multiplier > 1;
    }

    /**
     * Unlike the multiplier parse, this check also allows trailing punctuation after the number.
     */
    private boolean hasTobaccoCartonSuffix(String value) {
        String name = trimToNull(value);
        if (name == null) {
            return false;
        }
        final String normalized = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
        return java.util.regex.Pattern.compile("X\\s*(?:2|8|10)\\s*[\\p{Punct}]*\\s*$").matcher(normalized).find();
    }

    private int parseTobaccoPackMultiplier(String value) {
        if (value == null) {
            return 1;
        }
        String normalized = value.trim();
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException ignore) {
            return 1;
        }
    }

    private static AlcoholPackInfo getAlcoholPackInfo(Dish dish) {
        String name = buildProductMatchName(dish);

        String normalizedName = normalizeAlcoholSupplierName(
            name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim()
        );
        int packQty = 1;
        boolean explicitPackSuffix = false;

        // Three forms are accepted at the end of the name: "X 6", "6 X", or a bare number not
        // preceded by a digit, each with an optional leading 0. Only the first two mark the suffix
        // as explicit. "124" does not match as 24.
        final java.util.regex.Pattern packPattern =
            java.util.regex.Pattern.compile("(?:X\\s*0?(4|6|12|15|18|20|24)|0?(4|6|12|15|18|20|24)\\s*X|(?<!\\d)0?(4|6|12|15|18|20|24))\\s*$");
        final java.util.regex.Matcher matcher = packPattern.matcher(normalizedName);
        if (matcher.find()) {
            String qty = firstNonNull(matcher.group(1), matcher.group(2), matcher.group(3));
            explicitPackSuffix = matcher.group(1) != null || matcher.group(2) != null;
            try {
                packQty = Integer.parseInt(qty);
            } catch (NumberFormatException ignore) {
                packQty = 1;
            }
            // The pack suffix is removed so pack rows and single rows of one product share a base
            // name key.
            normalizedName = normalizedName.substring(0, matcher.start()).trim();
        }

        normalizedName = normalizeAlcoholContainerSize(normalizedName);
        return new AlcoholPackInfo(normalizeTaskText(normalizedName), packQty, explicitPackSuffix);
    }

    /**
     * Strength written as "5%" or "5 PERCENT" becomes "5c". Unit words and generic beer phrases
     * are dropped so that spelling differences between suppliers collapse to one key.
     */
    private static String normalizeAlcoholSupplierName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name
            .replaceAll("(?i)\\b(\\d+(?:\\.\\d+)?)\\s*(?:PERCENT\\b|%)", "$1c")
            .replaceAll("(?i)\\bM+L\\b", "")
            .replaceAll("(?i)\\bCANS?\\b", "")
            .replaceAll("(?i)\\bAMERICAN\\s+LAGER\\s+BEER\\b", "")
            .replaceAll("(?i)\\bLAGER\\s+BEER\\b", "")
            .replaceAll("\\s+", " ")
            .trim();
        normalized = normalized.replaceAll("(?i)^HEINEKEN\\s+5\\.0B\\b", "HEINEKEN 5b");
        normalized = normalized.replaceAll("(?i)^HEINEKEN\\s+5\\.0C\\b", "HEINEKEN 5c");
        normalized = normalized.replaceAll("(?i)\\b0?(4|6|12|15|18|20|24)\\s*X\\s*(\\d{3,4})\\b", "$2x$1");
        // Rows with this prefix and no strength token get the default "5c", except the ZERO
        // variant, so they group with rows that state the strength.
        if (normalized.matches("(?i)^BUDWEISER\\b.*")
                && !normalized.matches("(?i)^BUDWEISER\\s+ZERO\\b.*")
                && !normalized.matches("(?i).*\\b\\d+(?:\\.\\d+)?[BC]\\b.*")) {
            normalized = normalized.replaceFirst("(?i)^BUDWEISER\\b", "BUDWEISER 5c");
        }
        return normalized;
    }

    private static String normalizeAlcoholContainerSize(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("(?i)\\b(\\d{3,4})\\s*M+L\\b", "$1");
    }

    private static String firstNonNull(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The field at index 1 is preferred unless it is all digits. After that comes index 2, then
     * the all-digit index 1 value, then "".
     */
    private static String buildProductMatchName(Dish dish) {
        if (dish == null) {
            return "";
        }
        final String mnemonic = trimToNull(dish.getLanguage(1));
        final String subject = trimToNull(dish.getLanguage(2));
        if (mnemonic != null && !mnemonic.matches("\\d+")) {
            return mnemonic;
        }
        if (subject != null) {
            return subject;
        }
        return mnemonic == null ? "" : mnemonic;
    }
    private static class StockPlanRow {
        final Dish dish;
        final int lastWeekQty;
        int lastSevenDaysQty;
        int weekly;

        /**
         * Negative quantities are clamped to 0. Only weekly and lastSevenDaysQty stay mutable,
         * because folding rewrites them.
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
            this.packQty = Math.max(1, packQty);
            this.explicitPackSuffix = explicitPackSuffix;
        }
    }

    private static class WeeklyPair {
        final int lastWeekQty;
        final int prevWeekQty;

        private static final double RECENT_STABILITY_TOLERANCE = 0.20;
        private static final double SAVED_DIFFERENCE_TOLERANCE = 0.25;
        private static final int MIN_ABSOLUTE_CHANGE = 2;

        WeeklyPair(int lastWeekQty, int prevWeekQty) {
            this.lastWeekQty = Math.max(0, lastWeekQty);
            this.prevWeekQty = Math.max(0, prevWeekQty);
        }

        /**
         * Replaces only when the last two weeks are stable and the last week differs from the
         * saved value by at least 2 units and at least 25%. Example: saved 6 and last week 10 give
         * a difference of 4, and 4 / 10 = 0.4, so the value is replaced.
         */
        boolean shouldReplaceSavedWeeklyQty(int currentWeeklyQty) {
            if (!isStableRecentWeeks()) {
                return false;
            }

            int saved = Math.max(0, currentWeeklyQty);
            int diffFromSaved = Math.abs(lastWeekQty - saved);
            if (diffFromSaved < MIN_ABSOLUTE_CHANGE) {
                return false;
            }

            int baseline = Math.max(1, Math.max(lastWeekQty, saved));
            return ((double) diffFromSaved / baseline) >= SAVED_DIFFERENCE_TOLERANCE;
        }

        /**
         * Stable means the change is at most 20% of the larger week. Example: 10 and 9 give 1 / 10
         * = 0.1. A floor of 1 prevents division by zero.
         */
        private boolean isStableRecentWeeks() {
            int diff = Math.abs(lastWeekQty - prevWeekQty);
            if (diff == 0) {
                return true;
            }

            int baseline = Math.max(1, Math.max(lastWeekQty, prevWeekQty));
            return ((double) diff / baseline) <= RECENT_STABILITY_TOLERANCE;
        }
    }

    /**
     * Each listener's exception is logged so the remaining listeners still run.
     */
    private void fireViewListeners() {
        for (TodoViewListener l : viewListeners) {
            try {
                l.onViewReloaded(model);
            } catch (Exception ex) {
                ErrorUtil.write(ex);
            }
        }
    }

    public interface TodoViewListener {
        void onViewReloaded(DefaultTableModel model);
    }

    private final List<TodoViewListener> viewListeners = new ArrayList<>();

    /**
     * Null is ignored. Duplicates are kept and fire once per registration.
     */
    public void addViewListener(TodoViewListener l) {
        if (l != null) viewListeners.add(l);
    }

    public void removeViewListener(TodoViewListener l) {
        viewListeners.remove(l);
    }

    /**
     * Keys are case-sensitive two-letter codes. Null or unknown keys give null.
     */
    private DayOfWeek toDayOfWeek(String key) {
        if (key == null) return null;
        switch (key) {
            case "MO": return DayOfWeek.MONDAY;
            case "TU": return DayOfWeek.TUESDAY;
            case "WE": return DayOfWeek.WEDNESDAY;
            case "TH": return DayOfWeek.THURSDAY;
            case "FR": return DayOfWeek.FRIDAY;
            case "SA": return DayOfWeek.SATURDAY;
            case "SU": return DayOfWeek.SUNDAY;
            default: return null;
        }
    }

}
