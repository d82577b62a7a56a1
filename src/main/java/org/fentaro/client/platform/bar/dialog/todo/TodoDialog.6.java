package org.fentaro.client.platform.bar.dialog.todo;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.Month;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class TodoDialog extends JDialog {

    /**
     * Same steps as openFreshBillForStockPlan: a new bill on a table named after the next kitchen
     * bill index, with status 0 and an empty comment. Returns null on any failure.
     */
    private BillPanel openFreshBillForWorkingList() {
    if (BarFrame.instance == null) return null;
    try {
        int billIdx = org.fentaro.client.platform.bar.BarOption.popKitchenBillIdx();
        String tableName = String.valueOf(billIdx);
        String openTime = org.fentaro.client.platform.bar.BarUtil.df.format(new Date());
        org.fentaro.client.platform.bar.net.action.CreateNewOrderAction.makeSureTableExistsAndOpened(tableName, openTime);
        int billId = BarFrame.instance.createAnEmptyBill(tableName, openTime, billIdx, 0);
        if (billId <= 0) return null;
        BarFrame.instance.setCurBillID(billId);
        BarFrame.instance.setCurCustomerdx(String.valueOf(billIdx));
        BarFrame.instance.valOpenTime.setText(openTime);
        BarFrame.instance.getCmbCurTable().setSelectedItem(tableName);
        // panels[2] is assumed to be the SalesPanel. Its bill panel is reused for the new bill.
        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        billPanel.setBillID(billId);
        billPanel.setStatus(0);
        billPanel.setComment("");
        return billPanel;
    } catch (Exception ex) {
        ErrorUtil.write(ex);
        return null;
    }
}

    /**
     * Returns -1 for text that is not a number, so callers treat any non-positive id as "no id".
     */
    private int parseTodoId(String idStr) {
        try {
            return Integer.parseInt(idStr);
        } catch (Exception ignore) {
            return -1;
        }
    }

    private boolean createDeliveryReminderFromEmail(int sourceTodoId, String task, String sourceSchedule) {
        EmailDeliveryReminder reminder = parseEmailDeliveryReminder(task);
        if (reminder == null) return false;
        // The delivery reminder is set for 09:00 on the delivery date itself.
        String schedule = "ONCE|" + reminder.deliveryDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) + " 09:00";
        String reminderTask = buildDeliveryReminderTask(reminder);
        try {
            // Duplicates are detected by the exact task text plus schedule, so a changed supplier
            // or order number creates a new reminder.
            boolean existed = todoExists(reminderTask, schedule);
            if (!existed) insertTask(reminderTask, schedule);
            // The source email task is marked done and hidden even when the reminder already
            // existed. A non-positive id, as from parseTodoId on bad input, skips this.
            if (sourceTodoId > 0) {
                updateDone(sourceTodoId, true, sourceSchedule);
                softHideCompletedEmailTask(sourceTodoId, task, sourceSchedule);
            }
            reloadData();
            JOptionPane.showMessageDialog(this,
                (existed ? "Delivery reminder already existed." : "Delivery reminder created.") + "\n"
                    + reminderTask + "\n" + schedule,
                "Delivery Reminder",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            BarUtil.showMessageDialog(this, "Failed to create delivery reminder.");
        }
        // True means the task was recognised as a delivery email, even if saving failed. The error
        // has already been shown.
        return true;
    }

    private EmailDeliveryReminder parseEmailDeliveryReminder(String task) {
        String value = trimToNull(task);
        if (value == null) return null;
        String normalized = value.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("[email]")) return null;
        boolean looksLikeDeliveryConfirmation = normalized.contains("confirmed") || normalized.contains("delivery");
        if (!looksLikeDeliveryConfirmation) return null;
        // Only the first yyyy-m-d date in the text is used, and the year must start with "20".
        java.util.regex.Matcher dateMatcher = java.util.regex.Pattern.compile("(20\\d{2}-\\d{1,2}-\\d{1,2})").matcher(value);
        if (!dateMatcher.find()) return null;
        LocalDate deliveryDate;
        try {
            // LocalDate.parse needs two-digit month and day, so "2024-3-7" is padded to
            // "2024-03-07" first.
            deliveryDate = LocalDate.parse(normalizeIsoDate(dateMatcher.group(1)));
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            return null;
        }
        String supplier = extractDeliverySupplier(value);
        String orderNo = extractDeliveryOrderNo(value);
        return new EmailDeliveryReminder(supplier, orderNo, deliveryDate);
    }

    private String normalizeIsoDate(String value) {
        String[] parts = value.split("-");
        if (parts.length != 3) return value;
        return parts[0] + "-" + leftPad2(parts[1]) + "-" + leftPad2(parts[2]);
    }

    private String leftPad2(String value) {
        String v = value == null ? "" : value.trim();
        return v.length() == 1 ? "0" + v : v;
    }

    private String extractDeliverySupplier(String task) {
        String value = task.replaceFirst("(?i)^\\s*\\[EMAIL\\]\\s*", "").trim();
        // The supplier is the shortest text before " order #" or " #". For "[EMAIL] Acme order
        // #A12 confirmed 2024-05-03" this gives "Acme", and the order number is "A12".
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
            "^(.*?)(?:\\s+order\\s*#|\\s+#)").matcher(value);
        if (matcher.find()) {
            String supplier = trimToNull(matcher.group(1));
            if (supplier != null) return supplier;
        }
        // Fallback: cut at the first comma, or at the first semicolon if there is no comma. A
        // separator at position 0 leaves the text uncut.
        int end = value.indexOf(',');
        if (end < 0) end = value.indexOf(';');
        if (end > 0) value = value.substring(0, end);
        return value.length() == 0 ? "Supplier" : value;
    }

    private String extractDeliveryOrderNo(String task) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
            "(?i)#\\s*([A-Z0-9][A-Z0-9\\-]*)").matcher(task);
        if (matcher.find()) return matcher.group(1);
        matcher = java.util.regex.Pattern.compile(
            "(?i)order\\s*#\\s*([A-Z0-9][A-Z0-9\\-]*)").matcher(task);
        if (matcher.find()) return matcher.group(1);
        return null;
    }

    private String buildDeliveryReminderTask(EmailDeliveryReminder reminder) {
        StringBuilder text = new StringBuilder();
        text.append(reminder.supplier).append(" delivery");
        if (reminder.orderNo != null && reminder.orderNo.length() > 0) {
            text.append(" #").append(reminder.orderNo);
        }
        text.append(" will arrive today. Check received quantity and invoice price.");
        return text.toString();
    }

    private static class EmailDeliveryReminder {
        final String supplier;
        final String orderNo;
        final LocalDate deliveryDate;
        EmailDeliveryReminder(String supplier, String orderNo, LocalDate deliveryDate) {
            // A blank or null supplier becomes "Supplier", so the reminder text never starts with
            // "null".
            this.supplier = supplier == null || supplier.trim().isEmpty() ? "Supplier" : supplier.trim();
            this.orderNo = orderNo == null ? null : orderNo.trim();
            this.deliveryDate = deliveryDate;
        }
    }

    private boolean createLabattOrderingReminders(String task) {
        List<LocalDate> deadlines = extractLabattOrderDeadlines(task);
        if (deadlines.isEmpty()) return false;
        int created = 0;
        int skipped = 0;
        try {
            for (LocalDate deadline : deadlines) {
                // The reminder fires at 09:00 on the day before the deadline, so a Mar 4 deadline
                // gives "ONCE|<year>-03-03 09:00".
                LocalDate reminderDate = deadline.minusDays(1);
                String schedule = "ONCE|" + reminderDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) + " 09:00";
                String reminderTask = "Prepare Labatt ordering before deadline "
                    + deadline.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", Locale.US)) + ".";
                if (todoExists(reminderTask, schedule)) {
                    skipped++;
                    continue;
                }
                insertTask(reminderTask, schedule);
                created++;
            }
            reloadData();
            JOptionPane.showMessageDialog(this,
                "Labatt ordering reminders created: " + created
                    + (skipped > 0 ? "\nAlready existed: " + skipped : ""),
                "Labatt Reminders",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            BarUtil.showMessageDialog(this, "Failed to create Labatt ordering reminders.");
        }
        return true;
    }

    private List<LocalDate> extractLabattOrderDeadlines(String task) {
        List<LocalDate> dates = new ArrayList<LocalDate>();
        String value = trimToNull(task);
        if (value == null) return dates;
        String lower = value.toLowerCase(Locale.ROOT);
        if (!lower.contains("labatt") || !lower.contains("order deadline")) return dates;
        // The plural is looked up first. When it appears, scanning starts there, even if a
        // singular "order deadline" comes earlier.
        int start = lower.indexOf("order deadlines");
        if (start < 0) start = lower.indexOf("order deadline");
        if (start < 0) return dates;
        String tail = value.substring(start);
        // Only text up to the first ';' after the deadline phrase is scanned, so dates in a later
        // clause are not read as deadlines.
        int end = tail.indexOf(';');
        if (end >= 0) tail = tail.substring(0, end);
        // Matches a three-letter month abbreviation with an optional dot, then a 1-2 digit day,
        // e.g. "Mar. 4" or "mar 14". Full names such as "March 4" or "Sept 4" do not match.
        java.util.regex.Pattern datePattern = java.util.regex.Pattern.compile(
            "\\b(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\.?\\s+(\\d{1,2})\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = datePattern.matcher(tail);
        int year = LocalDate.now().getYear();
        while (matcher.find()) {
            Month month = parseEnglishMonth(matcher.group(1));
            if (month == null) continue;
            int day;
            try {
                day = Integer.parseInt(matcher.group(2));
            } catch (Exception ignore) {
                continue;
            }
            try {
                // LocalDate.of throws for days like Feb 30. Such matches are dropped and the rest
                // are still collected.
                LocalDate date = LocalDate.of(year, month, day);
                // A date earlier than yesterday is taken to be next year's, so "Jan 5" read on Dec
                // 30 becomes Jan 5 of the following year. A deadline of yesterday is kept as is.
                if (date.isBefore(LocalDate.now().minusDays(1))) {
                    date = date.plusYears(1);
                }
                dates.add(date);
            } catch (Exception ignore) {
                // Skip invalid dates.
            }
        }
        return dates;
    }

    private Month parseEnglishMonth(String value) {
        // Needs at least three letters, and only the first three count, so "Sept" maps to
        // September.
        if (value == null || value.length() < 3) return null;
        String key = value.substring(0, 3).toLowerCase(Locale.ROOT);
        switch (key) {
            case "jan": return Month.JANUARY;
            case "feb": return Month.FEBRUARY;
            case "mar": return Month.MARCH;
            case "apr": return Month.APRIL;
            case "may": return Month.MAY;
            case "jun": return Month.JUNE;
            case "jul": return Month.JULY;
            case "aug": return Month.AUGUST;
            case "sep": return Month.SEPTEMBER;
            case "oct": return Month.OCTOBER;
            case "nov": return Month.NOVEMBER;
            case "dec": return Month.DECEMBER;
            default: return null;
        }
    }

    private void completeTemporaryReminder(int id) {
        InventoryTodoReminder.TemporaryReminder reminder = InventoryTodoReminder.get(id);
        if (reminder == null) return;
        if (reminder.productId > 0) {
            try {
                Dish dish = DBUtil.loadActiveProductById(reminder.productId);
                // Only a product whose sales-area stock is exactly 0 needs the product dialog. The
                // reminder is removed only if that dialog reports ADDED.
                if (dish != null && dish.getStock1() == 0) {
                    DishDlg dialog = new DishDlg(this, BarFrame.instance, dish);
                    dialog.setVisible(true);
                    if (!dialog.ADDED) return;
                }
            } catch (SQLException ex) {
                ErrorUtil.write(ex);
                BarUtil.showMessageDialog(this, "Could not check the current sales-area stock. Please try again.");
                return;
            }
        }
        InventoryTodoReminder.remove(id);
    }

    public void refreshShelfRestockReminders() {
        // Reloading is skipped while the dialog is hidden.
        if (isVisible()) reloadData(true);
    }

    private boolean openInventoryVerifyProduct(String task) {
        String productName = extractInventoryVerifyProductName(task);
        if (productName == null) return false;
        Dish dish = findProductForInventoryVerifyTask(productName);
        if (dish == null) {
            Toolkit.getDefaultToolkit().beep();
            BarUtil.showMessageDialog(this, "Product not found for stock check: " + productName);
            // Returns true because the task was recognised, even though no dialog opened.
            return true;
        }
        if (BarFrame.instance == null) {
            Toolkit.getDefaultToolkit().beep();
            BarUtil.showMessageDialog(this, "Main POS window is not ready.");
            return true;
        }
        DishDlg dlg = new DishDlg(this, BarFrame.instance, dish);
        dlg.setVisible(true);
        return true;
    }

    private String extractInventoryVerifyProductName(String task) {
        String value = trimToNull(task);
        if (value == null) return null;
        String prefix = "Please verify that ";
        // The prefix match ignores case.
        if (!value.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        String rest = value.substring(prefix.length()).trim();
        String lower = rest.toLowerCase(Locale.ROOT);
        // " cigarette stock is " is tried first so that word stays out of the name. "Please verify
        // that Marlboro Gold cigarette stock is 12" gives "Marlboro Gold".
        int end = lower.indexOf(" cigarette stock is ");
        if (end < 0) end = lower.indexOf(" stock is ");
        if (end < 0) return null;
        return trimToNull(rest.substring(0, end));
    }

    private Dish findProductForInventoryVerifyTask(String productName) {
        String name = trimToNull(productName);
        if (name == null) return null;
        // Upper-cased to match the UPPER(TRIM(...)) comparisons. All five parameters get this same
        // value.
        String normalized = name.toUpperCase(Locale.ROOT);
        // STOCK treats null stock columns as 0. Ties prefer a mnemonic match, then subject, then
        // code, then the highest ID.
        String sql = "SELECT CATEGORY, COST, \"INDEX\", FOLDERID, ID, CODE, MNEMONIC, SUBJECT, CONTENT, PRICE, BRAND, UNIT, PRODUCAREA, QST, "
            + "(COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, "
            + "STOCK1, STOCK2, STOCK3, WEEKLY_SALES_QTY, MONTHLY_SALES_QTY, CASE_QTY FROM PRODUCT WHERE DELETED != -1 "
            + "  AND (UPPER(TRIM(COALESCE(MNEMONIC, ''))) = ? "
            + "       OR UPPER(TRIM(COALESCE(SUBJECT, ''))) = ? "
            + "       OR UPPER(TRIM(COALESCE(CODE, ''))) = ?) "
            + "ORDER BY CASE "
            + "  WHEN UPPER(TRIM(COALESCE(MNEMONIC, ''))) = ? THEN 0 "
            + "  WHEN UPPER(TRIM(COALESCE(SUBJECT, ''))) = ? THEN 1 "
            + "  ELSE 2 END, ID DESC";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, normalized);
            ps.setString(2, normalized);
            ps.setString(3, normalized);
            ps.setString(4, normalized);
            ps.setString(5, normalized);
            // Only the best-ranked row is needed.
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return buildDishFromProductRow(rs);
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        return null;
    }

    //methods for creating stock plan

    private void finishCreateStockInPlan(String taskText, String category, List<Dish> planItems) {
        if (planItems == null || planItems.isEmpty()) {
            // Nothing is created when the plan is empty. The message names the sales period the
            // plan was based on.
            String period = getStockPlanPeriodLabel(category);
            BarUtil.showMessageDialog(this, "No items under " + category + " need restocking based on " + period + ".");
            return;
        }
        BillPanel billPanel = openFreshBillForStockPlan();
        if (billPanel == null) {
            BarUtil.showMessageDialog(this, "Failed to open a target table for the stock-in plan.");
            return;
        }
        if (BarFrame.menuPanel != null) {
            BarFrame.menuPanel.swithCategory(category);
        }
        billPanel.setComment(category);
        for (Dish dish : planItems) {
            billPanel.addContentToList(dish);
        }
        // Items must be saved before the bill is switched to status 51. If saving fails, the new
        // bill stays open with status 0.
        if (!billPanel.unsavedItemsCheckForStockIn()) {
            BarUtil.showMessageDialog(this, "Failed to save the generated stock-in plan.");
            return;
        }
        billPanel.updateTotalArea(false);
        billPanel.setStatus(51);
        billPanel.setStockPlanEditMode(true);
        // Stores the category as the bill comment and status 51 in the database, not just in the
        // panel.
        DBUtil.updateBill(billPanel.getBillID(), "comment", category);
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 51, null);
        savePlanNoteToBill(billPanel.getBillID(), taskText);
        refreshMenuAfterGeneratedStockPlan(category);
        BarUtil.showMessageDialog(this, "Created stock-in plan for " + category + " with " + planItems.size() + " item(s).");
        dispose();
    }

    private void refreshMenuAfterGeneratedStockPlan(String category) {
        if (BarFrame.menuPanel == null) return;
        try {
            // A failed menu refresh is only logged. The plan itself is already saved.
            BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
            BarFrame.menuPanel.swithCategory(category);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
        }
    }

    /**
     * Modeless and not closable by the user, so the caller must dispose it when the work ends.
     */
    private JDialog createActionProgressDialog(String category) {
        JDialog dialog = new JDialog(this, "Creating Stock-In Plan", Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(false);
        JLabel label = new JLabel("<html>Creating stock-in plan for <b>" + category + "</b>...<br>Please wait.</html>");
        label.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        progressBar.setString("Working...");
        progressBar.setBorder(BorderFactory.createEmptyBorder(0, 16, 14, 16));
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(label, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        dialog.setContentPane(content);
        dialog.pack();
        // Kept at least 420 pixels wide so the category text has room.
        dialog.setSize(Math.max(420, dialog.getWidth()), dialog.getHeight());
        BarUtil.positionDialogOnIcuposScreen(dialog, this);
        return dialog;
    }

    /**
     * Opens a new bill on a table named after the next kitchen bill index and makes it the current
     * bill in the main frame. Returns null if the frame is missing, the bill id is not positive,
     * or any step throws.
     */
    private BillPanel openFreshBillForStockPlan() {
        if (BarFrame.instance == null) return null;
        try {
            int billIdx = org.fentaro.client.platform.bar.BarOption.popKitchenBillIdx();
            String tableName = String.valueOf(billIdx);
            String openTime = org.fentaro.client.platform.bar.BarUtil.df.format(new Date());
            org.fentaro.client.platform.bar.net.action.CreateNewOrderAction.makeSureTableExistsAndOpened(tableName, openTime);
            int billId = BarFrame.instance.createAnEmptyBill(tableName, openTime, billIdx, 0);
            if (billId <= 0) return null;
            BarFrame.instance.setCurBillID(billId);
            BarFrame.instance.setCurCustomerdx(String.valueOf(billIdx));
            BarFrame.instance.valOpenTime.setText(openTime);
            BarFrame.instance.getCmbCurTable().setSelectedItem(tableName);
            BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
            billPanel.setBillID(billId);
            billPanel.setStatus(0);
            billPanel.setComment("");
            return billPanel;
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            return null;
        }
    }

}
