/*
 * Runs the stock-in command. After an optional admin check, it either saves the dishes on the
 * current bill as a stock-in plan or moving list, or, when the bill is empty, opens the last seven
 * days of stock-in history. Slow work runs from a one-shot Swing timer while a modeless progress
 * dialog is visible. Choices come from modal dialogs as a PlanOptionResult whose choice code
 * selects print, email or save only. The note is stored in bill.plan_note, and a leading
 * STOCK_MOVE marker line turns the plan into a moving list. Static helpers estimate units per case
 * from a dish's name and category.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.statistics.StockAndRefundHistoryDlg;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.TaoEmail;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pos.dialog.AddStockDlg;
import org.fentaro.client.platform.pos.dialog.PosFrame;

/**
 * Used as a singleton: the constructor is private and the shared instance comes from getInstance.
 */
public class Cmd_StockIn implements SamActionListener {
    /**
     * These markers are stored as the first line of bill.plan_note. hasStockMoveMarker only tests
     * the prefix, so a note counts as a moving list only when it begins with one of them; any user
     * text follows after a newline.
     */
    public static final String STOCK_MOVE_2_TO_1 = "STOCK_MOVE:2_TO_1";
    public static final String STOCK_MOVE_3_TO_2 = "STOCK_MOVE:3_TO_2";
    public static final String STOCK_MOVE_3_TO_1 = "STOCK_MOVE:3_TO_1";
    /**
     * Matches either a 1-3 digit count followed by x that is not followed by another digit ("6x",
     * "12 X"), or x followed by 1-3 digits ending at a word boundary ("x24"). Group 1 holds the
     * count for the first form and group 2 for the second.
     */
    private static final Pattern PACK_QTY_PATTERN = Pattern.compile("(?i)(?:\\b(\\d{1,3})\\s*[xX](?!\\d)|[xX]\\s*(\\d{1,3})\\b)");
    private static final Pattern RECIPIENT_EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static Cmd_StockIn instance;
    /**
     * The toolbar button that triggered the command. actionPerformed deselects it when admin
     * authentication fails, so it must be set through setSourceBtn before that path can run.
     */
    private ISButton sourceBtn;
    /**
     * Fallback units per case when nothing in the name says otherwise. It is also the dividend in
     * inferQtyInUnitFromName: with a pack count of 6, ceil(24 / 6) gives 4.
     */
    private static final int DEFAULT_CASE_QTY = 24;

    private Cmd_StockIn() {
    }

    public static Cmd_StockIn getInstance() {
        if (instance == null) {
            instance = new Cmd_StockIn();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    /**
     * A bill holding dishes is saved as a plan. An empty bill opens the history window instead,
     * covering seven days back from now.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Users with a type below 2 must pass admin authentication. The empty then-branch lets an
        // authenticated user fall through to the same flow as higher user types.
        if (LoginDlg.getUSERTYPE() < 2) {
            if (BarFrame.instance.adminAuthentication()) {

            } else {
                BarUtil.showMessageDialog(BarFrame.instance, "Invalid password! please try again.");
                getSourceBtn().setSelected(false);
                return;
            }
        }
        // The cast assumes panels[2] holds the SalesPanel, and the bill being edited is that
        // panel's billPanel.
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        ArrayList<Dish> dishes = billPanel.getOrderedDishAry();

        if (dishes.size() > 0) {
            // Completed stock-in and refund plans are read-only. Returning here leaves the bill
            // and its note untouched.
            if (billPanel.getStatus() == DBConsts.STOCKIN_PLAN_COMPLETED || billPanel.getStatus() == DBConsts.REFUND_PLAN_COMPLETED) {
                BarUtil.showMessageDialog(BarFrame.instance, "This plan is already completed and cannot be changed.");
                return;
            }
            saveCurrentStockInPlanWithProgress(billPanel, dishes);
        } else {
            // Both bounds are sent to the history dialog as "yyyy-MM-dd HH:mm:ss" strings, with
            // the start exactly seven days before the end.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime sevenDaysAgo = now.minusDays(7);
            String startTime = formatter.format(sevenDaysAgo);
            String endNow = formatter.format(now);
            showStockInHistoryWithProgress(startTime, endNow);
        }
    }

    /**
     * The modeless dialog's setVisible returns at once. The 80 ms non-repeating timer then runs
     * the save on the event thread after the dialog has had a chance to paint. The finally block
     * restores the cursor and disposes the dialog even if the save throws.
     */
    private void saveCurrentStockInPlanWithProgress(final BillPanel billPanel, final ArrayList<Dish> dishes) {
        final JDialog progressDialog = createProgressDialog(BarFrame.instance, "Saving Stock-In Plan", "Saving stock-in plan and calculating sales quantities...");
        BarFrame.instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        javax.swing.Timer timer = new javax.swing.Timer(80, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((javax.swing.Timer) e.getSource()).stop();
                try {
                    saveCurrentStockInPlan(billPanel, dishes);
                } finally {
                    BarFrame.instance.setCursor(Cursor.getDefaultCursor());
                    progressDialog.dispose();
                }
            }
        });
        // Together with the stop() inside the listener, this makes the save run exactly once.
        timer.setRepeats(false);
        timer.start();
        progressDialog.setVisible(true);
    }

    /**
     * Unsaved items are flushed and totals refreshed first. The last seven days of sales are then
     * filled in before either branch runs, so both the create path and the update path see them.
     */
    private void saveCurrentStockInPlan(BillPanel billPanel, ArrayList<Dish> dishes) {
        billPanel.unsavedItemsCheckForStockIn();
        billPanel.updateTotalArea(false);
        billPanel.populateLastSevenDaysSales(dishes);

        // A bill already in STOCKIN_PLAN status goes through the existing-plan dialog, which also
        // offers Close, rather than the create dialog.
        if (billPanel.getStatus() == DBConsts.STOCKIN_PLAN) {
            updateExistingStockInPlan(billPanel, dishes);
            return;
        }

        // readBillPlanNoteIfAny returns "" when there is no row, the column is NULL or the read
        // fails. presetMove decides whether the dialog opens in moving-list mode.
        String oldNote = readBillPlanNoteIfAny(billPanel.getBillID());
        boolean presetMove = hasStockMoveMarker(oldNote);
        String msgHtml = "<html>Create a stock-in purchase plan for the selected products.<br>To move existing inventory instead, select <b>Create as Moving List</b> below.</html>";
        PlanOptionResult r = showStockInActionOptions(msgHtml, oldNote, presetMove, buildDefaultRecipientText(dishes), getSingleSelectedCategory(dishes));
        // A null result means the dialog was closed without pressing a button, so nothing is
        // written.
        if (r == null) return;

        // 保存主单
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 51, null);
        // The bill record is written and marked STOCKIN_PLAN before its note is saved. The note
        // update is keyed on getBillID() and does nothing when that id is zero or less.
        billPanel.setStatus(DBConsts.STOCKIN_PLAN);

        // 保存备注（持久字段）
        saveBillPlanNote(billPanel.getBillID(), buildPersistedPlanNote(r));

        // 动作：打印/邮件
        if (r.choice == 0) {
            // Choice 0 prints the bill as a temporary bill.
            PrintService.printTemporaryBill(billPanel, dishes, false);
        } else if (r.choice == 1) {
            // Choice 1 formats the bill as printer text using the first configured printer's ip,
            // joins the lines with newlines and sends the same body to each recipient in turn. An
            // empty list shows the invalid-email message and sends nothing. parseRecipientEmails
            // returns an empty list when any single address is invalid.
            ArrayList<String> lines = PrintService.formatContentForBill(BarFrame.menuPanel.getPrinters()[0].getIp(), billPanel);
            StringBuilder content = new StringBuilder();
            for (String line : lines) {
                content.append(line).append("\n");
            }
            if (r.recipients.isEmpty()) {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidEmail());
            } else {
                for (String to : r.recipients) {
                    TaoEmail.sendMessage("Batch Report", to, content.toString());
                }
            }
        } else if (r.choice == 3) {
            // For choices 3 and 4, buildPersistedPlanNote has already put the matching direction
            // marker at the head of the saved note, so only a confirmation is shown here.
            BarUtil.showMessageDialog(BarFrame.instance, "Created stock move: Stock2 -> Stock1.");
        } else if (r.choice == 4) {
            BarUtil.showMessageDialog(BarFrame.instance, "Created stock move: Stock3 -> Stock2.");
        }

        // Runs after every choice. It does nothing unless the sales panel is in inventory mode.
        checkAndUpdateCategoryIfNeeded(billPanel);

        // 除邮件外，保存后切换桌台
        if (shouldCloseStockInPanelAfterSave(r.choice)) {
            ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
        }
    }

    /**
     * Here the note is saved before the bill record, the reverse of the create path. r.note
     * already carries the direction marker when the plan is a moving list.
     */
    private void updateExistingStockInPlan(BillPanel billPanel, ArrayList<Dish> dishes) {
        String oldNote = readBillPlanNoteIfAny(billPanel.getBillID());
        boolean movingList = hasStockMoveMarker(oldNote);
        String msgHtml = movingList
                ? "<html>Save this moving list using the selected stock direction.</html>"
                : "<html>This stock-in plan already exists.<br>Choose how to save or close it.</html>";

        PlanOptionResult r = showExistingPlanOptions(msgHtml, oldNote, buildDefaultRecipientText(dishes), getSingleSelectedCategory(dishes));
        if (r == null) return;

        // Saved as returned by the dialog: the marker and the trimmed text for a moving list,
        // otherwise just the trimmed text. A blank note becomes SQL NULL.
        saveBillPlanNote(billPanel.getBillID(), r.note);
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 51, null);
        billPanel.setStatus(DBConsts.STOCKIN_PLAN);

        // Choices 2 (Save Only) and 3 (Close) do nothing beyond the two saves above. Every choice
        // except 1 then switches tables.
        if (r.choice == 0) {
            PrintService.printTemporaryBill(billPanel, dishes, false);
        } else if (r.choice == 1) {
            sendStockPlanEmail(billPanel, r.recipients);
        }

        if (shouldCloseStockInPanelAfterSave(r.choice)) {
            ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
        }
    }

    /**
     * True for 0 and for any value of 2 or more, so only choice 1 (email) keeps the stock-in panel
     * open. For example, 0 gives true, 1 gives false and 3 gives true.
     */
    private boolean shouldCloseStockInPanelAfterSave(int choice) {
        // 1: Save & Email 2: Save Only 3: Close
        return choice == 0 || choice >= 2;
    }

    /**
     * Builds the same newline-joined printer text as the create path. A null or empty recipient
     * list shows the invalid-email message instead of sending.
     */
    private void sendStockPlanEmail(BillPanel billPanel, java.util.ArrayList<String> recipients) {
        ArrayList<String> lines = PrintService.formatContentForBill(BarFrame.menuPanel.getPrinters()[0].getIp(), billPanel);
        StringBuilder content = new StringBuilder();
        for (String line : lines) {
            content.append(line).append("\n");
        }
        if (recipients != null && !recipients.isEmpty()) {
            for (String to : recipients) {
                TaoEmail.sendMessage("Batch Report", to, content.toString());
            }
        } else {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidEmail());
        }
    }

    /**
     * Public entry that completes a moving list without any dialog. It does nothing for a null
     * panel or a null or empty dish list. action uses the same codes as the dialogs: 0 prints, 1
     * emails the category's default recipients, and 0 or 2 and above close the panel.
     */
    public void completeReviewedMovingList(BillPanel billPanel, ArrayList<Dish> dishes, int action, String note) {
        if (billPanel == null || dishes == null || dishes.isEmpty()) {
            return;
        }

        billPanel.unsavedItemsCheckForStockIn();
        billPanel.updateTotalArea(false);
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 51, null);
        billPanel.setStatus(DBConsts.STOCKIN_PLAN);

        // A note already starting with a marker is kept unchanged. Otherwise STOCK_MOVE_3_TO_1 is
        // prefixed: " check shelf " becomes "STOCK_MOVE:3_TO_1\ncheck shelf", and a null or blank
        // note becomes just the marker.
        String persistedNote = hasStockMoveMarker(note)
                ? note
                : Cmd_StockIn.STOCK_MOVE_3_TO_1 + (note == null || note.trim().isEmpty() ? "" : "\n" + note.trim());
        saveBillPlanNote(billPanel.getBillID(), persistedNote);

        if (action == 0) {
            PrintService.printTemporaryBill(billPanel, dishes, false);
        } else if (action == 1) {
            // The default recipients go through the strict parser, so if any address from the
            // category is invalid, the invalid-email message appears and nothing is sent.
            sendStockPlanEmail(billPanel, parseRecipientEmails(buildDefaultRecipientText(dishes)));
        }

        checkAndUpdateCategoryIfNeeded(billPanel);
        if (shouldCloseStockInPanelAfterSave(action)) {
            ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
        }
    }

    /**
     * Follows the same timer-and-progress-dialog pattern as saveCurrentStockInPlanWithProgress, so
     * the dialog paints before the history query blocks the event thread.
     */
    private void showStockInHistoryWithProgress(final String startTime, final String endNow) {
        final JDialog progressDialog = createProgressDialog(BarFrame.instance, "Loading Stock-In Plans", "Loading stock-in plans and calculating sales quantities...");
        BarFrame.instance.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        javax.swing.Timer timer = new javax.swing.Timer(80, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                ((javax.swing.Timer) e.getSource()).stop();
                try {
                    openStockInHistory(startTime, endNow);
                } finally {
                    BarFrame.instance.setCursor(Cursor.getDefaultCursor());
                    progressDialog.dispose();
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
        progressDialog.setVisible(true);
    }

    /**
     * The sales figures are warmed up before the history dialog is built. The dialog is shown only
     * when it loaded at least one row; otherwise an AddStockDlg owned by PosFrame.instance opens
     * instead.
     */
    private void openStockInHistory(String startTime, String endNow) {
        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        billPanel.warmUpLastSevenDaysSales();
        StockAndRefundHistoryDlg dlg = new StockAndRefundHistoryDlg(BarFrame.instance);
        DialogOutsideClickCloser.install(dlg);
        dlg.initContent(startTime, endNow);
        if (dlg.tblContent.getRowCount() > 0) {
            dlg.setVisible(true);
        } else {
            new AddStockDlg(PosFrame.instance).setVisible(true);
        }
    }

    /**
     * Owned by BarFrame.instance whatever parent is given; parent is used only for positioning.
     * Being modeless lets setVisible return so the timer can fire. The close button is disabled,
     * so the dialog disappears only when the caller disposes it.
     */
    private JDialog createProgressDialog(Component parent, String title, String message) {
        final JDialog dialog = new JDialog(BarFrame.instance, title, Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(false);

        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        JLabel label = new JLabel(message);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        progressBar.setString("Working...");
        content.add(label, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        dialog.setContentPane(content);
        dialog.pack();
        // After packing, the width is raised to at least 460 pixels and the packed height is kept.
        dialog.setSize(Math.max(460, dialog.getWidth()), dialog.getHeight());
        BarUtil.positionDialogOnIcuposScreen(dialog, parent);
        return dialog;
    }

    /**
     * Skipped for ids of zero or less. Errors are printed and reported in a message box rather
     * than thrown, so callers carry on even when the note was not stored.
     */
    private void saveBillPlanNote(int billId, String note) {
        if (billId <= 0) return;
        try {
            Connection conn = PIMDBModel.getConnection();
            PreparedStatement ps = conn.prepareStatement("update bill set plan_note=? where id=?");
            // The blank test trims, but a non-blank note is stored exactly as given, including any
            // leading or trailing whitespace.
            if (note == null || note.trim().isEmpty()) {
                ps.setNull(1, java.sql.Types.VARCHAR);
            } else {
                ps.setString(1, note);
            }
            ps.setInt(2, billId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            BarUtil.showMessageDialog(BarFrame.instance, "Save plan_note failed.");
        }
    }

    /**
     * Never returns null: "" comes back for ids of zero or less, a missing row, a NULL column or
     * any exception. billId is an int, so the concatenated query contains only its digits.
     */
    private String readBillPlanNoteIfAny(int billId) {
        if (billId <= 0) return "";
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement()
                    .executeQuery("select plan_note from bill where id=" + billId);
            String v = "";
            if (rs.next()) v = rs.getString(1);
            rs.close();
            return v == null ? "" : v;
        } catch (Exception ignore) {
            return "";
        }
    }

    // 统一的选择结果
    private static class PlanOptionResult {
        /**
         * The same code is passed to shouldCloseStockInPanelAfterSave. saveCurrentStockInPlan and
         * buildPersistedPlanNote also treat 3 and 4 as stock-move directions.
         */
        final int choice;                 // 0=Print,1=Email,2=Save,3=Close
        /**
         * Trimmed dialog text. For a moving list it starts with the direction marker and a
         * newline, or is the bare marker when the text was empty.
         */
        final String note;                // 可能为空
        /**
         * Output of parseRecipientEmails. It is empty, not null, when the field is blank or holds
         * any invalid address.
         */
        final java.util.ArrayList<String> recipients;

        PlanOptionResult(int choice, String note, java.util.ArrayList<String> recipients) {
            this.choice = choice;
            this.note = note;
            this.recipients = recipients;
        }
    }

    /**
     * Returns null for a null result and keeps a note that already starts with a marker. Otherwise
     * choice 3 prefixes STOCK_MOVE_2_TO_1 and choice 4 prefixes STOCK_MOVE_3_TO_2. Example: choice
     * 3 with note " urgent " gives "STOCK_MOVE:2_TO_1\nurgent"; choice 1 gives "urgent".
     */
    private String buildPersistedPlanNote(PlanOptionResult r) {
        if (r == null) {
            return null;
        }
        String note = r.note == null ? "" : r.note.trim();
        if (hasStockMoveMarker(note)) {
            return note;
        }
        String marker = null;
        if (r.choice == 3) {
            marker = STOCK_MOVE_2_TO_1;
        } else if (r.choice == 4) {
            marker = STOCK_MOVE_3_TO_2;
        }
        if (marker == null) {
            return note;
        }
        return note.isEmpty() ? marker : marker + "\n" + note;
    }

    /**
     * A case-sensitive prefix check: a marker appearing later in the text, or in lower case, does
     * not count.
     */
    private boolean hasStockMoveMarker(String note) {
        if (note == null) {
            return false;
        }
        return note.startsWith(STOCK_MOVE_2_TO_1)
                || note.startsWith(STOCK_MOVE_3_TO_2)
                || note.startsWith(STOCK_MOVE_3_TO_1);
    }

    /**
     * Returns "" for null and returns an unmarked note unchanged. "STOCK_MOVE:3_TO_2\nabc" gives
     * "abc", and "STOCK_MOVE:3_TO_2 abc" gives "abc" through the trim branch.
     */
    private String stripStockMoveMarker(String note) {
        if (note == null) {
            return "";
        }
        String[] markers = new String[]{
                STOCK_MOVE_2_TO_1,
                STOCK_MOVE_3_TO_2,
                STOCK_MOVE_3_TO_1
        };
        for (String marker : markers) {
            if (note.startsWith(marker)) {
                String remainder = note.substring(marker.length());
                // When a newline follows the marker, only that one newline is removed and the rest
                // is kept verbatim. Otherwise the remainder is trimmed.
                return remainder.startsWith("\n") ? remainder.substring(1) : remainder.trim();
            }
        }
        return note;
    }

    /**
     * Only the first dish's category is looked up, even when later dishes have other categories.
     * Returns null when that dish or its category is missing or blank.
     */
    private String getSrpEmailsBySelectedDishes(ArrayList<Dish> dishes) {
        if (dishes == null || dishes.isEmpty()) return null;

        Dish first = dishes.get(0);
        if (first == null) return null;            // <-- 防御
        String cat = first.getCATEGORY();
        if (cat == null) return null;              // <-- 防御
        cat = cat.trim();
        if (cat.isEmpty()) return null;

        return DBUtil.getSrpEmailByCategory(cat);
    }

    /**
     * Skips dishes with a null or blank category and compares the rest ignoring case. It returns
     * the first trimmed spelling seen, or null when none is found or any two differ. For example,
     * "Beer", "beer", null gives "Beer"; "Beer", "Wine" gives null.
     */
    private String getSingleSelectedCategory(ArrayList<Dish> dishes) {
        if (dishes == null || dishes.isEmpty()) {
            return null;
        }
        String category = null;
        for (Dish dish : dishes) {
            if (dish == null || dish.getCATEGORY() == null || dish.getCATEGORY().trim().isEmpty()) {
                continue;
            }
            String candidate = dish.getCATEGORY().trim();
            if (category == null) {
                category = candidate;
            } else if (!category.equalsIgnoreCase(candidate)) {
                return null;
            }
        }
        return category;
    }

    /**
     * Returns the category's valid, distinct addresses joined by ", ", or "" when there is no
     * source. This text seeds the dialogs' email field.
     */
    private String buildDefaultRecipientText(ArrayList<Dish> dishes) {
        ArrayList<String> recipients = new ArrayList<>();
        addValidRecipientSource(recipients, getSrpEmailsBySelectedDishes(dishes));
        return String.join(", ", recipients);
    }

    private void addValidRecipientSource(ArrayList<String> recipients, String source) {
        if (source == null) {
            return;
        }
        String[] values = source.trim().split("[\\s,;]+");
        for (String value : values) {
            String email = value.trim();
            if (isValidRecipientEmail(email) && !containsIgnoreCase(recipients, email)) {
                recipients.add(email);
            }
        }
    }

    private boolean containsIgnoreCase(ArrayList<String> values, String candidate) {
        for (String value : values) {
            if (value.equalsIgnoreCase(candidate)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<String> parseRecipientEmails(String text) {
        ArrayList<String> recipients = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return recipients;
        }
        String[] values = text.trim().split("[\\s,;]+");
        for (String value : values) {
            String email = value.trim();
            if (!isValidRecipientEmail(email)) {
                return new ArrayList<>();
            }
            if (!containsIgnoreCase(recipients, email)) {
                recipients.add(email);
            }
        }
        return recipients;
    }

    /**
     * Trims before matching, so surrounding spaces do not fail an address.
     */
    private boolean isValidRecipientEmail(String email) {
        return email != null && RECIPIENT_EMAIL_PATTERN.matcher(email.trim()).matches();
    }

    /**
     * The field is 42 columns wide. A null default is shown as an empty field.
     */
    private JTextField createRecipientField(String defaultRecipients) {
        JTextField field = new JTextField(defaultRecipients == null ? "" : defaultRecipients, 42);
        field.setToolTipText("Separate multiple email addresses with commas, semicolons, or spaces.");
        return field;
    }

    private JPanel createEmailPanel(JTextField emailField, JButton updateCategoryButton) {
        JPanel emailPanel = new JPanel(new BorderLayout(8, 0));
        emailPanel.add(new JLabel("Email:"), BorderLayout.WEST);
        emailPanel.add(emailField, BorderLayout.CENTER);
        emailPanel.add(updateCategoryButton, BorderLayout.EAST);
        return emailPanel;
    }

    /**
     * refresh re-parses the field on every document change. The email button is enabled only when
     * the strict parse is non-empty, and the category button additionally needs a single category.
     * It runs once at the end so the initial state matches the default text.
     */
    private void bindEmailButtons(final JTextField emailField, final JButton emailButton, final JButton updateCategoryButton, final String categoryName) {
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                boolean valid = !parseRecipientEmails(emailField.getText()).isEmpty();
                emailButton.setEnabled(valid);
                updateCategoryButton.setEnabled(valid && categoryName != null);
            }
        };

        updateCategoryButton.setToolTipText(categoryName == null
                ? "A category email can only be updated when all selected products use one category."
                : "Save these recipients as the contact email for " + categoryName + ".");

        updateCategoryButton.addActionListener(e -> {
            ArrayList<String> recipients = parseRecipientEmails(emailField.getText());
            // Rechecks the enabling rule at click time, then stores the strictly parsed list
            // joined by ", " as the category's contact email.
            if (categoryName == null || recipients.isEmpty()) {
                return;
            }
            String email = String.join(", ", recipients);
            if (DBUtil.updateCategoryContactEmail(categoryName, email)) {
                BarUtil.showMessageDialog(BarFrame.instance, "Updated the contact email for category " + categoryName + ".");
            } else {
                BarUtil.showMessageDialog(BarFrame.instance, "Could not update the contact email for category " + categoryName + ".");
            }
        });

        emailField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refresh.run();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refresh.run();
            }
        });

        refresh.run();
    }

    /**
     * Only in inventory mode. It compares BILL.Comment with the active category toggle's text. A
     * blank comment or an equal value is written without asking; a different non-blank comment
     * needs confirmation. A failed read leaves the comment as "", so the write happens without a
     * prompt.
     */
    private void checkAndUpdateCategoryIfNeeded(BillPanel billPanel) {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        if (!salesPanel.inventoryMode) {
            return;
        }
        int billId = billPanel.getBillID();
        String oldComment = "";
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT Comment FROM BILL WHERE ID=" + billId);
            if (rs.next()) {
                oldComment = rs.getString(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String newCategory = BarFrame.menuPanel.tgbActiveCategory.getText();
        if (oldComment == null) {
            oldComment = "";
        }
        if (!oldComment.trim().isEmpty() && !newCategory.equals(oldComment.trim())) {
            int choice = JOptionPane.showConfirmDialog(BarFrame.instance, "Do you want to change category to ：" + newCategory + "?", "WARNING!", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so this check accepts Yes
            // and returns on No or on closing the dialog.
            if (choice != JOptionPane.OK_OPTION) {
                return;
            }
        }
        DBUtil.updateBill(billId, "Comment", newCategory);
    }

    /**
     * Checks run in this order: a null dish gives 1, a milk-like category gives 1, a blank name
     * gives 24, and anything else is inferred from the name. A stored case quantity wins unless it
     * equals 24 while the name suggests another value. For example, caseQty 24 with name "Beer 6x"
     * gives 4, while caseQty 12 gives 12.
     */
    public static int getQtyInUnit(Dish dish) {
        if (dish == null) {
            return 1;
        }
        String name = dish.getLanguage(1);
        if (name == null) {
            name = "";
        }
        name = name.trim();
        if (isMilkCategory(dish.getCATEGORY())) {
            return 1;
        }
        if (name.isEmpty()) {
            return DEFAULT_CASE_QTY;
        }

        int inferredQtyInUnit = inferQtyInUnitFromName(name);
        if (dish.hasCaseQty()) {
            int caseQty = dish.getCaseQty();
            // A stored 24 is overridden by the name-based figure when they differ; any other
            // stored quantity is returned as is.
            if (caseQty == DEFAULT_CASE_QTY && inferredQtyInUnit != DEFAULT_CASE_QTY) {
                return inferredQtyInUnit;
            }
            return caseQty;
        }
        return inferredQtyInUnit;
    }

    /**
     * Returns false when a case holds one unit or fewer, or when the price is not positive. With
     * no positive reference price, any price up to 1000 counts. Otherwise the limit is 135% of the
     * larger of unit cost and unit sale price: references 200 and 250 give round(337.5f) = 338, so
     * 300 is true and 2400 is false.
     */
    public static boolean isLikelySingleItemPrice(Dish dish, int currentPrice, int unitCost, int unitSalePrice) {
        int caseMultiplier = getQtyInUnit(dish);
        if (caseMultiplier <= 1 || currentPrice <= 0) {
            return false;
        }
        int unitReference = Math.max(unitCost, unitSalePrice);
        if (unitReference <= 0) {
            return currentPrice <= 1000;
        }
        return currentPrice <= Math.round(unitReference * 1.35f);
    }

    /**
     * Branch order decides the result. The "710"/"740" substring test beats everything else, a
     * parsed pack count comes next, and then the suffix, prefix and substring tests apply. "Beer
     * 6x" gives 4, "Beer x24" gives 1, and a name matching nothing stays at 24.
     */
    private static int inferQtyInUnitFromName(String name) {
        int qtyInUnit = DEFAULT_CASE_QTY;
        Integer packQty = getPackQtyFromName(name);
        String upperName = name.toUpperCase();
        // Tested on the upper-cased name. The later suffix and substring tests use the name as
        // given, so they are case-sensitive.
        if (upperName.contains("710") || upperName.contains("740")) {
            qtyInUnit = 12;
        } else if (packQty != null && packQty > 0) {
            // Counts of 12, 15 or 18 return 1 immediately. Any other count gives ceil(24 / count)
            // with a floor of 1: 6 gives 4, 8 gives 3 and 30 gives 1.
            if (packQty == 12 || packQty == 15 || packQty == 18) {
                return 1;
            }
            return Math.max(1, (int) Math.ceil(DEFAULT_CASE_QTY / (double) packQty));
        } else if (name.endsWith("x6") || name.endsWith("x06")) {
            qtyInUnit = 4;
        } else if (name.endsWith("x4") || name.endsWith("x04")) {
            qtyInUnit = 6;
        } else if (name.endsWith("x12")) {
            qtyInUnit = 2;
        } else if (name.endsWith("25")) {
            qtyInUnit = 8;
        } else if (name.endsWith("20")) {
            qtyInUnit = 10;
        } else if (name.startsWith("Vuse Pod") || name.startsWith("Veev One Pod")) {
            qtyInUnit = 5;
        } else if (name.startsWith("Logic Pod")) {
            qtyInUnit = 6;
        } else if (name.contains("4x") || name.contains("x4") || name.contains("x04")) {
            qtyInUnit = 6;
        } else if (name.contains("6x") || name.contains("x6") || name.contains("x06")) {
            qtyInUnit = 4;
        }
        return qtyInUnit;
    }

    /**
     * Upper-cases the category, turns the ideographic space U+3000 into an ASCII space, trims it,
     * then looks for any of the four keywords as a substring.
     */
    private static boolean isMilkCategory(String category) {
        if (category == null) {
            return false;
        }
        String normalized = category.toUpperCase().replace('\u3000', ' ').trim();
        return normalized.contains("LAIT")
                || normalized.contains("MILK")
                || normalized.contains("DAIRY")
                || normalized.contains("牛奶");
    }

    /**
     * Scans every match and keeps the last one. "6x 500ml x12" yields 6 first and then 12, so it
     * returns 12. Returns null when nothing matches.
     */
    private static Integer getPackQtyFromName(String name) {
        if (name == null) {
            return null;
        }
        Matcher matcher = PACK_QTY_PATTERN.matcher(name);
        Integer value = null;
        while (matcher.find()) {
            String group = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            try {
                value = Integer.valueOf(group);
            } catch (NumberFormatException ignore) {
                value = null;
            }
        }
        return value;
    }

    /**
     * The note box shows the old note with its marker removed. Ticking "Create as Moving List"
     * enables the direction radios and greys out the purchase-plan text. The three buttons return
     * choices 0, 1 and 2. The method returns null when the window is closed without a button;
     * otherwise the note gets the direction marker whenever the box is ticked.
     */
    private PlanOptionResult showStockInActionOptions(String msgHtml, String oldNote, boolean presetMove, String defaultRecipients, final String categoryName) {
        JTextArea ta = new JTextArea(6, 46);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        if (oldNote != null) {
            ta.setText(presetMove ? stripStockMoveMarker(oldNote) : oldNote);
        }
        JScrollPane sp = new JScrollPane(ta);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        final JLabel stockInPlanDescription = new JLabel(msgHtml);
        stockInPlanDescription.setEnabled(!presetMove);
        JPanel header = new JPanel(new BorderLayout(6, 6));
        header.add(stockInPlanDescription, BorderLayout.NORTH);
        final JTextField emailField = createRecipientField(defaultRecipients);
        final JButton updateCategoryButton = new JButton("Update Category Email");
        header.add(createEmailPanel(emailField, updateCategoryButton), BorderLayout.SOUTH);
        panel.add(header, BorderLayout.NORTH);

        JPanel mid = new JPanel(new BorderLayout(6, 6));
        final JCheckBox movingList = new JCheckBox("Create as Moving List", presetMove);
        final JRadioButton move3To1 = new JRadioButton("Stock3 -> Stock1", true);
        final JRadioButton move3To2 = new JRadioButton("Stock3 -> Stock2");
        final JRadioButton move2To1 = new JRadioButton("Stock2 -> Stock1");
        // Set before the radios join a group. When the old note carries no marker, all three
        // radios end up deselected, and the save step then falls back to STOCK_MOVE_3_TO_1.
        move3To1.setSelected(oldNote == null || oldNote.startsWith(STOCK_MOVE_3_TO_1));
        move3To2.setSelected(oldNote != null && oldNote.startsWith(STOCK_MOVE_3_TO_2));
        move2To1.setSelected(oldNote != null && oldNote.startsWith(STOCK_MOVE_2_TO_1));
        ButtonGroup group = new ButtonGroup();
        group.add(move3To1);
        group.add(move3To2);
        group.add(move2To1);
        JPanel directions = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        directions.setBorder(BorderFactory.createTitledBorder("Stock movement direction"));
        directions.add(move3To1);
        directions.add(move3To2);
        directions.add(move2To1);
        // The radios are enabled only when the dialog opens in moving-list mode. The checkbox
        // listener keeps them in step with the box afterwards.
        move3To1.setEnabled(presetMove);
        move3To2.setEnabled(presetMove);
        move2To1.setEnabled(presetMove);
        movingList.addActionListener(e -> {
            boolean enabled = movingList.isSelected();
            stockInPlanDescription.setEnabled(!enabled);
            move3To1.setEnabled(enabled);
            move3To2.setEnabled(enabled);
            move2To1.setEnabled(enabled);
        });
        JPanel movementPanel = new JPanel(new BorderLayout(6, 6));
        movementPanel.add(movingList, BorderLayout.NORTH);
        movementPanel.add(directions, BorderLayout.CENTER);
        mid.add(movementPanel, BorderLayout.NORTH);
        JPanel notePanel = new JPanel(new BorderLayout(6, 6));
        notePanel.add(new JLabel("Plan / Moving Note (optional):"), BorderLayout.NORTH);
        notePanel.add(sp, BorderLayout.CENTER);
        mid.add(notePanel, BorderLayout.CENTER);
        panel.add(mid, BorderLayout.CENTER);

        JDialog dlg = new JDialog(BarFrame.instance, "WARNING!", true);
        // A one-element array lets the button listeners report which button was pressed. It stays
        // -1 when the dialog is closed from its window frame.
        final int[] choiceHolder = {-1};

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        addStockInOptionButton(buttons, dlg, choiceHolder, presetMove ? "Save & Print" : "Create & Print", 0);
        final JButton emailButton = addStockInOptionButton(buttons, dlg, choiceHolder, presetMove ? "Save & Email" : "Create & Email", 1);
        addStockInOptionButton(buttons, dlg, choiceHolder, presetMove ? "Save Only" : "Create Only", 2);
        // Bound after the email button exists, so that button starts disabled when the default
        // recipients fail the strict parse.
        bindEmailButtons(emailField, emailButton, updateCategoryButton, categoryName);
        panel.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(panel);
        dlg.pack();
        BarUtil.positionDialogOnIcuposScreen(dlg, BarFrame.instance);
        // Modal: this call blocks until a button disposes the dialog or the window is closed.
        dlg.setVisible(true);

        int choice = choiceHolder[0];
        if (choice < 0) return null;

        String note = ta.getText();
        if (note != null) note = note.trim();
        // Radio precedence is 3_TO_2, then 2_TO_1, otherwise 3_TO_1. A note "top shelf" with
        // Stock2 -> Stock1 selected becomes "STOCK_MOVE:2_TO_1\ntop shelf".
        if (movingList.isSelected()) {
            String marker = move3To2.isSelected() ? STOCK_MOVE_3_TO_2 : (move2To1.isSelected() ? STOCK_MOVE_2_TO_1 : STOCK_MOVE_3_TO_1);
            note = (note == null || note.isEmpty()) ? marker : (marker + "\n" + note);
        }
        // Recipients are parsed strictly from the field's final text, not from the default.
        return new PlanOptionResult(choice, note, parseRecipientEmails(emailField.getText()));
    }

    /**
     * Same layout as the create dialog but with no checkbox: the old note alone decides whether
     * this is a moving list. The direction radios appear only in that case. A fourth button,
     * Close, returns choice 3, and the marker is added to the note only when presetMove is true.
     */
    private PlanOptionResult showExistingPlanOptions(String msgHtml, String oldNote, String defaultRecipients, final String categoryName) {
        boolean presetMove = hasStockMoveMarker(oldNote);
        JTextArea ta = new JTextArea(6, 46);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        if (oldNote != null) {
            ta.setText(presetMove ? stripStockMoveMarker(oldNote) : oldNote);
        }
        JScrollPane sp = new JScrollPane(ta);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JPanel header = new JPanel(new BorderLayout(6, 6));
        header.add(new JLabel(msgHtml), BorderLayout.NORTH);
        final JTextField emailField = createRecipientField(defaultRecipients);
        final JButton updateCategoryButton = new JButton("Update Category Email");
        header.add(createEmailPanel(emailField, updateCategoryButton), BorderLayout.SOUTH);
        panel.add(header, BorderLayout.NORTH);

        JPanel mid = new JPanel(new BorderLayout(6, 6));
        final JRadioButton move3To1 = new JRadioButton("Stock3 -> Stock1", true);
        final JRadioButton move3To2 = new JRadioButton("Stock3 -> Stock2");
        final JRadioButton move2To1 = new JRadioButton("Stock2 -> Stock1");
        // For a plain plan the radios are built but never added to the panel, and the save step
        // ignores them.
        if (presetMove) {
            move3To1.setSelected(oldNote == null || oldNote.startsWith(STOCK_MOVE_3_TO_1));
            move3To2.setSelected(oldNote != null && oldNote.startsWith(STOCK_MOVE_3_TO_2));
            move2To1.setSelected(oldNote != null && oldNote.startsWith(STOCK_MOVE_2_TO_1));
            ButtonGroup moveDirectionGroup = new ButtonGroup();
            moveDirectionGroup.add(move3To1);
            moveDirectionGroup.add(move3To2);
            moveDirectionGroup.add(move2To1);
            JPanel directionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
            directionPanel.setBorder(BorderFactory.createTitledBorder("Stock movement direction"));
            directionPanel.add(move3To1);
            directionPanel.add(move3To2);
            directionPanel.add(move2To1);
            mid.add(directionPanel, BorderLayout.NORTH);
        }
        JPanel notePanel = new JPanel(new BorderLayout(6, 6));
        notePanel.add(new JLabel(presetMove ? "Moving Note (optional):" : "Stock-in Note (optional):"), BorderLayout.NORTH);
        notePanel.add(sp, BorderLayout.CENTER);
        mid.add(notePanel, BorderLayout.CENTER);
        panel.add(mid, BorderLayout.CENTER);

        JDialog dlg = new JDialog(BarFrame.instance, "WARNING!", true);
        final int[] choiceHolder = {-1};

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        addStockInOptionButton(buttons, dlg, choiceHolder, "Save & Print", 0);
        final JButton emailButton = addStockInOptionButton(buttons, dlg, choiceHolder, "Save & Email", 1);
        addStockInOptionButton(buttons, dlg, choiceHolder, "Save Only", 2);
        addStockInOptionButton(buttons, dlg, choiceHolder, "Close", 3);
        bindEmailButtons(emailField, emailButton, updateCategoryButton, categoryName);
        panel.add(buttons, BorderLayout.SOUTH);

        dlg.setContentPane(panel);
        dlg.pack();
        BarUtil.positionDialogOnIcuposScreen(dlg, BarFrame.instance);
        dlg.setVisible(true);

        int choice = choiceHolder[0];
        if (choice < 0) {
            return null;
        }

        String note = ta.getText();
        if (note != null) {
            note = note.trim();
        }
        if (presetMove) {
            String marker = move3To2.isSelected() ? STOCK_MOVE_3_TO_2 : (move2To1.isSelected() ? STOCK_MOVE_2_TO_1 : STOCK_MOVE_3_TO_1);
            note = (note == null || note.isEmpty()) ? marker : (marker + "\n" + note);
        }
        return new PlanOptionResult(choice, note, parseRecipientEmails(emailField.getText()));
    }

    /**
     * The listener stores the choice and disposes the dialog, which releases the modal setVisible
     * call in the caller. The button is returned so the email button can be enabled and disabled
     * by bindEmailButtons.
     */
    private JButton addStockInOptionButton(JPanel buttons, final JDialog dlg, final int[] choiceHolder, String text, final int choice) {
        final JButton button = new JButton(text);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                choiceHolder[0] = choice;
                dlg.dispose();
            }
        });
        buttons.add(button);
        return button;
    }

    // === 读取/保存 plan_note ===
    private String readPlanNoteFromBill(int billId) {
        // Returns "" for ids of zero or less, a missing row, a NULL column or any exception, the
        // same as readBillPlanNoteIfAny.
        if (billId <= 0) return "";
        try {
            java.sql.ResultSet rs = org.fentaro.client.platform.pimmodel.PIMDBModel.getReadOnlyStatement()
                    .executeQuery("select plan_note from bill where id=" + billId);
            if (rs.next()) {
                String s = rs.getString(1);
                rs.close();
                return s == null ? "" : s;
            }
            rs.close();
        } catch (Exception ignore) {
        }
        return "";
    }

    private void savePlanNoteToBill(int billId, String note) {
        if (billId <= 0) return;
        // Unlike saveBillPlanNote, the note is trimmed before storing, and a blank note is passed
        // to setString as null.
        final String t = (note == null) ? "" : note.trim();
        try {
            java.sql.Connection conn = org.fentaro.client.platform.pimmodel.PIMDBModel.getConnection();
            java.sql.PreparedStatement ps =
                    conn.prepareStatement("update bill set plan_note=? where id=?");
            if (t.isEmpty()) {
                ps.setString(1, null);
            } else {
                ps.setString(1, t);
            }
            ps.setInt(2, billId);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            org.fentaro.client.platform.bar.BarUtil.showMessageDialog(
                    org.fentaro.client.platform.bar.pannel.BarFrame.instance, "Failed to save plan_note.");
        }
    }

}
