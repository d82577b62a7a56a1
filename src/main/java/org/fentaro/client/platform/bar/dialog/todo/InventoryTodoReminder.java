/*
 * Keeps process-wide, in-memory reminders of two kinds in one static insertion-ordered map keyed
 * by negative ids. Stock-check reminders are created when a cigarette product's remaining stock is
 * a positive multiple of its step, and a new one replaces any earlier one for the same product.
 * Shelf-restock reminders are added at most once per product id. Every read or write of the map
 * happens inside a synchronized static method, and snapshot hands out a copy.
 */
package org.fentaro.client.platform.bar.dialog.todo;

import java.sql.Connection;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fentaro.client.platform.bar.model.Dish;

/**
 * Small runtime-only reminder buffer for inventory workflows.
 *
 * <p>Temporary reminders are kept in memory only. They are lost on
 * application close.</p>
 */
public final class InventoryTodoReminder {

    /**
     * isTemporarySchedule compares a schedule string against this value.
     */
    public static final String TEMPORARY_SCHEDULE = "Temporary";

    /**
     * Immutable record of one reminder; stock-check reminders use productId 0, and shelf reminders
     * carry the caller's product id.
     */
    public static final class TemporaryReminder {

        public final int id;
        public final int productId;
        public final String task;
        public final LocalDateTime createdAt;
        /**
         * Trimmed, upper-cased product name used to find a stock reminder to replace; shelf
         * reminders store null here.
         */
        private final String productKey;

        TemporaryReminder(int id, int productId, String productKey, String task, LocalDateTime createdAt) {
            this.id = id;
            this.productId = productId;
            this.productKey = productKey;
            this.task = task;
            this.createdAt = createdAt;
        }
    }

    /**
     * Insertion order is kept, so snapshot lists reminders oldest first, and a replaced stock
     * reminder moves to the end.
     */
    private static final Map<Integer, TemporaryReminder> REMINDERS =
            new LinkedHashMap<>();
    /**
     * Counts down from -1, so ids are -1, -2, and so on, and none is reused while the process
     * runs.
     */
    private static int nextTemporaryId = -1;

    private InventoryTodoReminder() {
    }

    public static void createIfNeeded(Dish dish, int remainingStock) {
        if (dish == null) {
            return;
        }
        createIfNeeded(dish.getLanguage(1), dish.getCATEGORY(), remainingStock);
    }

    public static void createIfNeeded(Connection conn, Dish dish, int remainingStock) {
        if (dish == null) {
            return;
        }
        createIfNeeded(conn, dish.getLanguage(1), dish.getCATEGORY(), remainingStock);
    }

    public static void createIfNeeded(String productName, String category, int remainingStock) {
        createIfNeeded(null, productName, category, remainingStock);
    }

    /**
     * Cigarettes K25/R25 notify every 8 units and K20/R20 every 10 units.
     */
    public static void createIfNeeded(Connection existingConn, String productName,
            String category, int remainingStock) {
        if (productName == null) {
            return;
        }
        // Zero or negative stock never raises a reminder.
        if (remainingStock <= 0) {
            return;
        }
        int step = reminderStep(productName, category);
        // For example, a product ending in K20 with 30 left gives 30 % 10 = 0 and a reminder,
        // while 24 left gives 24 % 10 = 4 and none; a product ending in K25 with 24 left gives 24
        // % 8 = 0 and a reminder.
        if (step <= 0 || remainingStock % step != 0) {
            return;
        }

        String cleanName = productName.trim();
        if (cleanName.isEmpty()) {
            return;
        }
        String task = "Please verify that " + cleanName + " cigarette stock is "
                + remainingStock + ". If it is not correct, please notify the manager to adjust it.";
        replaceTemporaryReminder(cleanName, task);
    }

    private static int reminderStep(String productName, String category) {
        // Alcohol categories get step 0 before the name is checked, so they never remind, even
        // when the name has a matching suffix.
        if (isAlcoholCategory(category)) {
            return 0;
        }
        String name = productName == null ? "" : productName.trim().toUpperCase();
        if (name.endsWith("K20") || name.endsWith("R20")) {
            return 10;
        }
        if (name.endsWith("K25") || name.endsWith("R25")) {
            return 8;
        }
        return 0;
    }

    private static boolean isAlcoholCategory(String category) {
        if (category == null) {
            return false;
        }
        String c = category.trim().toUpperCase();
        // Matches are substring tests on the trimmed, upper-cased category, so any category
        // containing one of these words counts.
        return c.contains("BIERE")
                || c.contains("BEER")
                || c.contains("ALCOOL")
                || c.contains("ALCOHOL")
                || c.contains("LIQUEU")
                || c.contains("MOLSON")      // beer
                || c.contains("LABATT")      // beer
                || c.contains("SLEEMAN")     // beer
                || c.contains("POPPERS");
    }

    private static synchronized void replaceTemporaryReminder(String productName, String task) {
        String productKey = productName.trim().toUpperCase(Locale.ROOT);
        Integer previousId = null;
        // Linear scan that stops at the first stock reminder whose key matches.
        for (TemporaryReminder reminder : REMINDERS.values()) {
            // productId 0 marks stock-check reminders. Shelf reminders have a null key and may also
            // use productId 0, so equals is called on the non-null key being looked up.
            if (reminder.productId == 0 && productKey.equals(reminder.productKey)) {
                previousId = reminder.id;
                break;
            }
        }
        if (previousId != null) {
            REMINDERS.remove(previousId);
        }
        // Post-decrement: this reminder takes the current id and the counter moves one lower.
        int id = nextTemporaryId--;
        REMINDERS.put(id, new TemporaryReminder(id, 0, productKey, task, LocalDateTime.now()));
    }

    public static synchronized boolean createShelfRestock(int productId, String name) {
        // Any existing reminder with the same productId blocks a new one, whichever kind it is.
        for (TemporaryReminder reminder : REMINDERS.values()) {
            if (reminder.productId == productId) {
                return false;
            }
        }
        int id = nextTemporaryId--;
        // A null or blank name falls back to the id, for example "#42".
        String product = name != null && !name.trim().isEmpty() ? name.trim() : "#" + productId;
        REMINDERS.put(id, new TemporaryReminder(id, productId, null,
                "Restock the sales area for " + product + ".", LocalDateTime.now()));
        return true;
    }

    public static synchronized TemporaryReminder get(int id) {
        return REMINDERS.get(id);
    }

    public static synchronized List<TemporaryReminder> snapshot() {
        // Returns a copy, so callers can iterate without holding the class lock while other
        // methods change the map.
        return new ArrayList<>(REMINDERS.values());
    }

    public static synchronized boolean remove(int id) {
        return REMINDERS.remove(id) != null;
    }

    public static boolean isTemporarySchedule(String schedule) {
        // Null is treated as empty; the value is trimmed and compared ignoring case, so "
        // temporary " matches.
        return TEMPORARY_SCHEDULE.equalsIgnoreCase(schedule == null ? "" : schedule.trim());
    }
}
