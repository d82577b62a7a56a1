/*
 * Drives a Swing report dialog for sales batches. It turns the dialog's date fields, or a typed
 * batch number, into a start and end time, then loads the matching bills on a background
 * SwingWorker. The preview area shows either the normal printed report or a Z2 financial report
 * built from those bills. Batch boundaries are rows in systeminfo or systeminfoz2 whose version
 * column holds the closing time: batch N covers bills created after the version of row N-1, up to
 * the version of row N, and the open batch ends now. Printing the open batch closes it by
 * inserting a row; Z2 figures depend on a category mapping that must be applied on the event
 * thread before the worker reads it.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.web_srm.DocumentRUT;
import org.fentaro.client.platform.bar.web_srm.MevUtils;
import org.fentaro.client.platform.bar.web_srm.utiles.KeyStoreUtils;
import org.fentaro.client.platform.bar.web_srm.utiles.UtilesFormatterDonnees;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * One instance serves one ReportDlg. It reads and writes that dialog's fields and its shared
 * members (startTime, endTime, curBatchIdx, formattedString and the two event flags). Between
 * refreshes it keeps the latest worker, the refresh sequence number and the progress dialog.
 */
public class ReportSupport {

    /**
     * Owner dialog whose fields hold the range, the batch text and the formatted report that
     * onPrint sends to the printer.
     */
    private final ReportDlg dlg;

    /**
     * Incremented on every refresh request. A finished worker publishes its result only when the
     * number it captured still equals this one, so results of superseded refreshes are dropped
     * even when cancel came too late to stop them.
     */
    private long previewSeq = 0L;
    /**
     * Latest worker, kept so that the next refresh can cancel it while it is still running.
     */
    private SwingWorker<PreviewResult, String> previewWorker;
    /**
     * Created lazily on the first refresh and reused afterwards; progressLbl below is its only
     * content.
     */
    private JDialog progressDlg;
    private JLabel progressLbl;

    // ---- batch id keys / tables (normal vs z2) ----
    private static final String KEY_NEXTIDX_NORMAL = "NextIdx";
    /**
     * CustOpts keys of the next-index counters. Closing a batch resets the key of the active mode
     * to 0, so normal and Z2 counters are kept apart.
     */
    private static final String KEY_NEXTIDX_Z2     = "NextIdxZ2";

    /**
     * Tables whose rows mark closed batches: id is the batch number and version is the closing
     * time that ends that batch.
     */
    private static final String TABLE_SYSINFO_NORMAL = "systeminfo";
    private static final String TABLE_SYSINFO_Z2     = "systeminfoz2";

    /**
     * Lower bound used when a batch has no preceding row, so the first batch covers every bill
     * created after this time.
     */
    private static final String MIN_TIME_1900 = "1900-01-01 00:00:00";

    public ReportSupport(ReportDlg dlg) {
        this.dlg = dlg;
    }

    /**
     * Picks the counter key for whichever report type is selected at the moment of the call, so it
     * must run before the mode changes.
     */
    private String getNextIdxKeyByMode() {
        return isZ2Mode() ? KEY_NEXTIDX_Z2 : KEY_NEXTIDX_NORMAL;
    }

    // ============================================================
    // 1) Init + refresh preview
    // ============================================================

    public void initContentFromDBAndRefresh() {
        // deal with date time info
        String endNow = BarUtil.df.format(new Date());
        // The start defaults to the last closed batch time of the current mode, or to today's date
        // plus the configured start clock when no batch row exists; endNow is the formatted
        // current time.
        String start = getDefaultBatchReportStartTime(endNow, isZ2Mode());

        // User types 2 and above load batch numbers. Type 2 gets the open batch number, and higher
        // types get the comma-separated list of closed ids written by initBatchIDFromTable.
        if (LoginDlg.getUSERTYPE() >= 2) { //ADMIN and MANAGER
            initBatchID();
        }
        // In this method the batch label and field are made visible for user type 2 only, and
        // onPrint needs the field visible before it treats a print as a batch close.
        dlg.getLblCloseBatch().setVisible(LoginDlg.getUSERTYPE() == 2);
        dlg.getValBatchID().setVisible(LoginDlg.getUSERTYPE() == 2);
        dlg.getCbxShowOnlyMine().setVisible(LoginDlg.getUSERTYPE() >= 2);
        // Fill the fields first, then rebuild startTime and endTime from them, so the stored
        // strings take the zero-padded form that buildDateTime produces.
        updateTimeFields(start, endNow);
        updateStartAndEndTimeFromFields();

        // after the time / batch is set, refresh the preview
        updatePreviewContentAsync();
    }

    // ============================================================
    // 2) Buttons actions (today/right/month...) + keyboard actions
    // ============================================================

    public void onLeftDay() {
        // Choosing a range by hand leaves batch mode. The batch text is cleared and the field
        // marked inactive, so onPrint no longer sees a batch to close.
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        Calendar calendar = Calendar.getInstance();//now
        // Calendar months are zero-based, hence the minus one. The old start becomes the new end
        // and the new start is one day earlier, so the range becomes the one-day span ending at
        // the old start, whatever the old range's length was.
        calendar.set(parseInt(dlg.getTfdYearFrom()), parseInt(dlg.getTfdMonthFrom()) - 1, parseInt(dlg.getTfdDayFrom()), parseInt(dlg.getTfdHourFrom()), parseInt(dlg.getTfdMinuteFrom()), parseInt(dlg.getTfdSecondFrom()));
        Date curTime = calendar.getTime();
        calendar.add(Calendar.DATE, -1);
        Date preTime = calendar.getTime();
        dlg.startTime = BarUtil.df.format(preTime);
        dlg.endTime = BarUtil.df.format(curTime);
        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }

    public void onToday() {
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        // endTime is now. startTime keeps the first 11 characters of it, which is the date and the
        // following space for the ten-character date that updateTimeFields expects, followed by
        // the configured day start clock.
        dlg.endTime = BarUtil.df.format(new Date());
        dlg.startTime = dlg.endTime.substring(0, 11) + BarOption.getStartTime();

        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }

    public void onRightDay() {
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        Calendar calendar = Calendar.getInstance();//now
        // Mirror of onLeftDay: the old end becomes the new start, and the new range is the one-day
        // span that follows it.
        calendar.set(parseInt(dlg.getTfdYearTo()), parseInt(dlg.getTfdMonthTo()) - 1, parseInt(dlg.getTfdDayTo()), parseInt(dlg.getTfdHourTo()), parseInt(dlg.getTfdMinuteTo()), parseInt(dlg.getTfdSecondTo()));
        Date preTime = calendar.getTime();
        calendar.add(Calendar.DATE, 1);
        Date curTime = calendar.getTime();
        dlg.startTime = BarUtil.df.format(preTime);
        dlg.endTime = BarUtil.df.format(curTime);
        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }

    public void onLeftMonth() {
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        Calendar calendar = Calendar.getInstance();//now
        // Calendar.add with MONTH -1 moves to the last day of a shorter month when the day does
        // not exist there, so a range ending on the 31st can start on the 30th, 29th or 28th.
        calendar.set(parseInt(dlg.getTfdYearFrom()), parseInt(dlg.getTfdMonthFrom()) - 1, parseInt(dlg.getTfdDayFrom()),
                parseInt(dlg.getTfdHourFrom()), parseInt(dlg.getTfdMinuteFrom()), parseInt(dlg.getTfdSecondFrom()));
        Date curTime = calendar.getTime();
        calendar.add(Calendar.MONTH, -1);
        Date preTime = calendar.getTime();
        dlg.startTime = BarUtil.df.format(preTime);
        dlg.endTime = BarUtil.df.format(curTime);
        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }

    public void onThisMonth() {
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        dlg.endTime = BarUtil.df.format(new Date());
        // Keeps the first 8 characters (year, month and both dashes), then appends day 01 and the
        // configured start clock, giving a range from the month's first day to now.
        dlg.startTime = dlg.endTime.substring(0, 8) + "01 " + BarOption.getStartTime();

        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }

    public void onRightMonth() {
        dlg.getValBatchID().setText("");
        dlg.setBatchFieldActive(false);
        Calendar calendar = Calendar.getInstance();//now
        // Mirror of onLeftMonth: the new range is the month that starts at the old end time.
        calendar.set(parseInt(dlg.getTfdYearTo()), parseInt(dlg.getTfdMonthTo()) - 1, parseInt(dlg.getTfdDayTo()),
                parseInt(dlg.getTfdHourTo()), parseInt(dlg.getTfdMinuteTo()), parseInt(dlg.getTfdSecondTo()));
        Date preTime = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        Date curTime = calendar.getTime();
        dlg.startTime = BarUtil.df.format(preTime);
        dlg.endTime = BarUtil.df.format(curTime);
        updateTimeFields(dlg.startTime, dlg.endTime);
        // auto refresh
        dlg.restartPreviewTimer();
    }


    /**
     * Called when the user starts editing range or batch input. Clearing the Z2 radio switches
     * manual edits back to the normal report, unless the change is itself programmatic.
     */
    public void uncheckZ2ModeIfNeeded() {
        // When user is changing batch / clicking, NEVER auto-uncheck Z2.
        if (dlg.programmaticChangeFlag) return;

        // If current mode is Z2, uncheck it.
        if (dlg.getRbZ2Report() != null && dlg.getRbZ2Report().isSelected()) {

            // UX: uncheck immediately when user "starts editing".
            dlg.programmaticChangeFlag = true;
            // The flag is raised while deselecting, so a listener that reacts to the deselection
            // and calls back here returns at once. finally lowers it even if setSelected throws.
            try {
                dlg.getRbZ2Report().setSelected(false);
            } finally {
                dlg.programmaticChangeFlag = false;
            }
        }
    }

    /**
     * Runs after the Z2 radio changes. Options that apply only to the normal report are disabled
     * while Z2 is selected. The batch field is cleared because the two modes number batches from
     * different tables.
     */
    public void onToggleZ2() {
        dlg.stopTriggerEventflag = true;
        try {
            // 1) UI states
            dlg.getCbxShowOnlyMine().setEnabled(!dlg.getRbZ2Report().isSelected());
            dlg.getShowDishSumaryInReport().setEnabled(!dlg.getRbZ2Report().isSelected());
            if (dlg.getGroupProductSaleByCategoryInReport() != null) {
                // Grouping by category depends on product sales being shown, so it is enabled only
                // outside Z2 and while that checkbox is selected.
                dlg.getGroupProductSaleByCategoryInReport().setEnabled(
                        !dlg.getRbZ2Report().isSelected() && dlg.getShowDishSumaryInReport().isSelected());
            }
            dlg.getShowMissingCostSectionInReport().setEnabled(!dlg.getRbZ2Report().isSelected());

            // 2) batch context: this is a NEW context
            dlg.getValBatchID().setText("");
            dlg.setBatchFieldActive(false);
        } finally {
            dlg.programmaticChangeFlag = false;
            // stopTriggerEventflag is cleared on a later event-queue turn, so events queued by the
            // changes above are still treated as suppressed when they are dispatched.
            SwingUtilities.invokeLater(() -> dlg.stopTriggerEventflag = false);
        }
    }

    /**
     * Turns a typed batch number into a time range. Example with rows 1 to 5: lastId is 5 and
     * openId 6. Input 3 gives the version of row 2 up to the version of row 3. Input 6 gives the
     * version of row 5 up to now. Input 9 or -1 is replaced by 6, which is written back into the
     * field.
     */
    public void applyNewBatchID(String batchText) {
        String tableName = getBatchTableNameByMode(); // systeminfo OR systeminfoz2

        // z2 might be new project: ensure table exists before querying
        if (isZ2Mode()) {
            // The Z2 table may not exist yet; creating it first lets getMaxId query it instead of
            // failing and returning -1.
            ensureSystemInfoZ2Table();
        }

        // 1) parse input
        Integer inputted;
        try {
            // Text that is not a number shows an error and reselects the field for retyping,
            // leaving the current range unchanged.
            inputted = Integer.parseInt(batchText.trim());
        } catch (Exception ex) {
            BarUtil.showMessageDialog(dlg, BarFrame.consts.InvalidInput());
            dlg.getValBatchID().grabFocus();
            dlg.getValBatchID().selectAll();
            return;
        }

        // -1 when the table is empty or the query fails, which makes openId 0.
        int lastId = getMaxId(tableName);
        int openId = lastId + 1;

        // Values outside 0 to openId are clamped to the open batch. The rewrite of the field is
        // wrapped in stopTriggerEventflag so it does not start another batch change.
        if (inputted < 0 || inputted > openId) {
            inputted = openId;
            final int fixed = openId;
            dlg.stopTriggerEventflag = true;
            try {
                dlg.getValBatchID().setText(String.valueOf(fixed));
            } finally {
                SwingUtilities.invokeLater(() -> dlg.stopTriggerEventflag = false);
            }
        }

        String toTime;
        String fromTime;

        if (inputted == openId) {
            // open batch (not closed yet)
            toTime = BarUtil.df.format(new Date());

            // With no closed batch, the open batch reaches back to MIN_TIME_1900 and so includes
            // every bill.
            if (lastId >= 0) {
                String v = getVersionById(tableName, lastId);
                fromTime = safeVersionOr1900(v);
            } else {
                fromTime = MIN_TIME_1900;
            }

        } else {
            // closed batch (exists in the table)
            String vTo = getVersionById(tableName, inputted);

            // A gap in the ids below openId lands here, for example when row 3 is gone while row 4
            // exists. The request is then treated as the open batch and the field shows the open
            // number.
            if (vTo == null || vTo.trim().isEmpty()) {
                // Record is missing but id < openId (data gap / deleted)
                int newOpen = lastId + 1;
                final int fixed = newOpen;

                dlg.stopTriggerEventflag = true;
                try {
                    dlg.getValBatchID().setText(String.valueOf(fixed));
                } finally {
                    SwingUtilities.invokeLater(() -> dlg.stopTriggerEventflag = false);
                }

                // treat as OPEN batch of newOpen
                toTime = BarUtil.df.format(new Date());
                fromTime = lastId >= 0 ? safeVersionOr1900(getVersionById(tableName, lastId)) : MIN_TIME_1900;

            } else {
                toTime = vTo;

                // Input 0 has no predecessor. getVersionById also returns null for an absent row,
                // and safeVersionOr1900 turns that into MIN_TIME_1900 too.
                if (inputted - 1 >= 0) {
                    fromTime = safeVersionOr1900(getVersionById(tableName, inputted - 1));
                } else {
                    fromTime = MIN_TIME_1900;
                }
            }
        }

        // 3) apply to fields and preview (don't allow auto-uncheck while we apply)

        dlg.stopTriggerEventflag = true;
        // Store the range and mark the field active so onPrint can recognise a batch. Then
        // round-trip through the fields so startTime and endTime end in the form buildDateTime
        // gives.
        try {
            dlg.startTime = fromTime;
            dlg.endTime = toTime;

            dlg.setBatchFieldActive(true);
            updateTimeFields(dlg.startTime, dlg.endTime);
            updateStartAndEndTimeFromFields();
        } finally {
            SwingUtilities.invokeLater(() -> dlg.stopTriggerEventflag = false);
        }

        // The preview is refreshed through the dialog's timer, not directly.
        dlg.restartPreviewTimer();
    }

    /**
     * A null or blank version becomes MIN_TIME_1900, so a range can always be built.
     */
    private String safeVersionOr1900(String v) {
        return (v == null || v.trim().length() == 0) ? MIN_TIME_1900 : v;
    }

    /**
     * Highest id in the table, or -1 when the table is empty or the query fails; failures are
     * logged with the statement.
     */
    private int getMaxId(String tableName) {
        String sql = "select id from " + tableName + " order by id desc limit 1";
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
            if (rs.next()) {
                int id = rs.getInt("id");
                rs.close();
                return id;
            }
            rs.close();
        } catch (Exception e) {
            L.e("ReportDlg", "getMaxId failed: " + sql, e);
        }
        return -1;
    }

    /**
     * Closing time of one batch row, or null when the row is absent or the query fails. Everything
     * from the first dot on is cut, so a fractional-second suffix such as '.0' does not reach the
     * time fields; a dot at position 0 is kept.
     */
    private String getVersionById(String tableName, int id) {
        String sql = "select version from " + tableName + " where id = " + id;
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
            String v = null;
            if (rs.next()) {
                v = rs.getString("version");
            }
            rs.close();

            if (v != null && v.indexOf(".") > 0) {
                v = v.substring(0, v.indexOf("."));
            }
            return v;
        } catch (Exception e) {
            L.e("ReportDlg", "getVersionById failed: " + sql, e);
            return null;
        }
    }

    // ============================================================
    // 3) Button action: Print
    // ============================================================

    void onPrint() {

        // Product sales details can be long, so the user must confirm before they are printed; any
        // answer other than Yes returns without printing.
        if (dlg.getShowDishSumaryInReport().isSelected()
                && BarUtil.showConfirmDialog(dlg, "<html>Show Product Sale is selected.<br>Printing product sales details may use a lot of paper.<br><br>Are you sure you want to print these details?</html>", "WARNING!",
                JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        // if report status contains a id batch and it is current batch: so the
        // print will clean the batch
        if (dlg.getValBatchID().isVisible() && dlg.getValBatchID().getText().equals(dlg.curBatchIdx)) {

            // Unless this option allows it, closing is refused while any table button has a status
            // above 0.
            if (!BarOption.CloseBatchWithUnclosedTable()) {
                //get the panel
                TablesPanel tablesPanel = (TablesPanel) BarFrame.instance.panels[0];

                boolean found = false;
                for (int i = 0; i < TablesPanel.btnTables.size(); i++) {
                    if (TablesPanel.btnTables.get(i).getStatus() > 0) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.foundUnclosedTable());
                    return;
                }
            }

            int closingBatchId;
            try {
                // curBatchIdx must be a single number here, because it is the id the Z2 settlement
                // is saved under.
                closingBatchId = Integer.parseInt(dlg.curBatchIdx);
            } catch (Exception ex) {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
                return;
            }

            // ====== Z2 only: ask bank settlement before closing ======
            BankSettlementInput bankInput = null;
            // Z2 mode asks for bank settlement totals in the same dialog that confirms the close,
            // while normal mode only confirms. A null result or No returns before anything is
            // printed or written.
            if (isZ2Mode()) {
                bankInput = showCloseBatchDialogAndGetBankSettlement(closingBatchId);
                if (bankInput == null) {
                    return; // user cancelled
                }
            } else {
                // normal report: keep old behavior
                if (BarUtil.showConfirmDialog(BarFrame.instance,
                        BarFrame.consts.cleanTheBatch(),
                        "WARNING!",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            //print the report
            PrintService.printReport(dlg.getPrinterIP(), dlg.formattedString);

            // 1) record this batch time (always write into current batch table)
            String tableName = isZ2Mode() ? TABLE_SYSINFO_Z2 : TABLE_SYSINFO_NORMAL;

            // Creating the Z2 table if absent before the insert keeps the first Z2 close from
            // failing.
            if (isZ2Mode()) {
                ensureSystemInfoZ2Table();
            }

            StringBuilder sql = new StringBuilder();
            // The new row's version is the range end, so the next open batch starts right after
            // it; the row's id is assigned by the database.
            sql.append("insert into ").append(tableName).append(" (version) values ('").append(dlg.endTime).append("'").append(")");
            try {
                PIMDBModel.getStatement().executeUpdate(sql.toString());
            } catch (Exception exp) {
                L.e("Report", " exception when trying to add batch report time" + sql, exp);
            }

            // ====== Z2 only: save bank settlement for THIS batch ======
            if (isZ2Mode() && bankInput != null) {
                // Updates the Z2 row whose id equals closingBatchId, the open batch number
                // computed before the insert.
                saveBankSettlementForZ2BatchId(
                        closingBatchId,
                        bankInput.debitCents,
                        bankInput.visaCents,
                        bankInput.masterCents,
                        bankInput.amexCents,
                        bankInput.otherCents,
                        bankInput.totalCents,
                        bankInput.note
                );
            }

            // 2) increase current batch idx
            // re-read: the open batch is the highest id + 1, and SYSTEMINFO ids start at 1, not 0
            initBatchID();

            // use different keys for normal and z2 to keep separate "open batch" numbering
            CustOpts.custOps.setKeyAndValue(getNextIdxKeyByMode(), 0);

            // Persists the reset counter. initBatchID above has already moved curBatchIdx to the
            // next open batch, which the field then shows.
            CustOpts.custOps.saveData();

            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.BatchClosedSuccefully());
            dlg.getValBatchID().setText(dlg.curBatchIdx);
            dlg.setBatchFieldActive(true);
            // auto refresh
            dlg.restartPreviewTimer();
            return;
        }

        //print the report
        PrintService.printReport(dlg.getPrinterIP(), dlg.formattedString);
        // Outside batch closing, a print may also send a yearly document when the range and the
        // employee's data qualify.
        tryMevPrintDocumentIfEligible();
    }


    /**
     * Shows a confirm dialog with a settlement form and returns null unless Yes is chosen. Each
     * amount goes through parseMoneyToCents, so blank or unparsable fields become null and are
     * later stored as NULL.
     */
    private BankSettlementInput showCloseBatchDialogAndGetBankSettlement(int batchId) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));

        JLabel msg = new JLabel("<html><b>" + BarFrame.consts.cleanTheBatch()
                + "</b><br/>Optional: enter card machine / merchant portal settlement totals for this batch (ID "
                + batchId + ").</html>");
        panel.add(msg, BorderLayout.NORTH);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.WEST;

        JTextField tfDebit  = new JTextField(10);
        JTextField tfVisa   = new JTextField(10);
        JTextField tfMaster = new JTextField(10);
        JTextField tfAmex   = new JTextField(10);
        JTextField tfOther  = new JTextField(10);
        JTextField tfTotal  = new JTextField(10);
        JTextField tfNote   = new JTextField(22);

        int row = 0;
        // addRow returns the next free grid row, so the fields stack in call order.
        row = addRow(form, gc, row, "BANK Debit", tfDebit);
        row = addRow(form, gc, row, "BANK Visa", tfVisa);
        row = addRow(form, gc, row, "BANK Master", tfMaster);
        row = addRow(form, gc, row, "BANK Amex", tfAmex);
        row = addRow(form, gc, row, "BANK Other", tfOther);
        row = addRow(form, gc, row, "BANK Total (optional)", tfTotal);
        row = addRow(form, gc, row, "Note (optional)", tfNote);

        JLabel hint = new JLabel("<html><i>Format: 1234.56 (leave blank if unknown)</i></html>");
        // The hint spans both columns below the last field row.
        gc.gridx = 0; gc.gridy = row; gc.gridwidth = 2;
        form.add(hint, gc);

        panel.add(form, BorderLayout.CENTER);

        int r = JOptionPane.showConfirmDialog(BarFrame.instance, panel, "WARNING!", JOptionPane.YES_NO_OPTION);
        if (r != JOptionPane.YES_OPTION) {
            return null;
        }

        BankSettlementInput out = new BankSettlementInput();
        out.debitCents  = parseMoneyToCents(tfDebit.getText());
        out.visaCents   = parseMoneyToCents(tfVisa.getText());
        out.masterCents = parseMoneyToCents(tfMaster.getText());
        out.amexCents   = parseMoneyToCents(tfAmex.getText());
        out.otherCents  = parseMoneyToCents(tfOther.getText());
        out.totalCents  = parseMoneyToCents(tfTotal.getText());
        out.note        = tfNote.getText() == null ? null : tfNote.getText().trim();
        return out;
    }

    /**
     * Puts a label in column 0 and the field in column 1 of the given row. gridwidth is reset to 1
     * because the shared constraints may still carry a wider span from an earlier add.
     */
    private int addRow(JPanel form, GridBagConstraints gc, int row, String label, JComponent field) {
        gc.gridwidth = 1;
        gc.gridx = 0; gc.gridy = row;
        form.add(new JLabel(label + ":"), gc);
        gc.gridx = 1;
        form.add(field, gc);
        return row + 1;
    }

    // ============================================================
    // 4) updatePreviewContentAsync
    // ============================================================

    public void updateStartAndEndTimeFromFields() {
        // Rebuilds both times from six fields each. A field that is not an integer shows an error
        // and counts as 0, which buildDateTime turns into month or day 1.
        dlg.startTime = buildDateTime(parseInt(dlg.getTfdYearFrom()), parseInt(dlg.getTfdMonthFrom()), parseInt(dlg.getTfdDayFrom()), parseInt(dlg.getTfdHourFrom()), parseInt(dlg.getTfdMinuteFrom()), parseInt(dlg.getTfdSecondFrom()));
        dlg.endTime = buildDateTime(parseInt(dlg.getTfdYearTo()), parseInt(dlg.getTfdMonthTo()), parseInt(dlg.getTfdDayTo()), parseInt(dlg.getTfdHourTo()), parseInt(dlg.getTfdMinuteTo()), parseInt(dlg.getTfdSecondTo()));
    }

    /**
     * Must run on the event thread: it reads Swing components and applies the Z2 mapping, then
     * hands only plain copies to the worker. Each call supersedes earlier ones through previewSeq
     * and cancel.
     */
    public void updatePreviewContentAsync() {
        // 1) compute startTime/endTime from UI fields
        updateStartAndEndTimeFromFields();

        // 2) cancel previous worker
        final long mySeq = ++previewSeq;
        // cancel(true) interrupts a running worker; the sequence check in done() still guards
        // against a result that completes anyway.
        if (previewWorker != null && !previewWorker.isDone()) {
            previewWorker.cancel(true);
        }

        // 3) snapshot params (avoid hitting Swing component from background thread)
        final boolean z2 = (dlg.getRbZ2Report() != null && dlg.getRbZ2Report().isSelected());
        final boolean onlyMine = dlg.getCbxShowOnlyMine().isSelected();
        // The Z2 category mapping is prepared here on the event thread, for this same range.
        if (z2) ensureZ2MappingForCurrentRange();
        final String st = dlg.startTime;
        final String et = dlg.endTime;
        final String batchId = dlg.getValBatchID().getText();
        // The first configured printer supplies the IP used for formatting now and for printing
        // later.
        final String ip = BarFrame.menuPanel.getPrinters()[0].getIp();

        dlg.setPrinterIP(ip);

        // 4) show progress immediately
        showProgressDlg("Preparing...");

        // 5) background producer-consumer (publish progress -> EDT)
        previewWorker = new SwingWorker<PreviewResult, String>() {

            @Override
            protected PreviewResult doInBackground() {
                PreviewResult r = new PreviewResult();
                try {
                    // publish hands the text to process() on the event thread, which updates the
                    // progress label.
                    publish("Querying bills...");

                    // (A) produce sourcebills
                    ArrayList<Bill> salesAndRefunds = queryRelevantCompleteAndRefundBillList(st, et, onlyMine);
                    // A cancelled worker returns null; done() ignores cancelled workers in any
                    // case.
                    if (isCancelled()) return null;

                    publish("Formatting report...");

                    // (B) format by mode (both in background to not block EDT)
                    if (z2) {
                        publish("Formatting Z2...");

                        // builds the Z2 text from DB data and strings; it does not setText on any component
                        PreviewResult z2r = buildZ2PreviewResult(dlg, st, et, batchId, ip, salesAndRefunds);
                        r.text = z2r.text;
                        r.formatted = z2r.formatted;

                    } else {
                        // Normal mode: the list is what PrintService prints, and the preview text
                        // is its concatenation minus the last 9 characters.
                        List<String> fs = PrintService.formatContentForReport(
                                salesAndRefunds, ip, st, et, batchId, onlyMine
                        );

                        // build text for preview (remove last 9 chars)
                        r.text = stripTailToText(fs);
                        r.formatted = fs;
                    }

                    publish("Done.");
                } catch (Exception ex) {
                    L.e("ReportDlg", "updatePreviewContentAsync doInBackground failed", ex);
                    // On failure the preview shows the message, and the list keeps the shape
                    // printing expects: the text, blank feed lines, then 'cut'.
                    r.text = "ERROR: " + ex.getMessage();
                    r.formatted = new ArrayList<>();
                    r.formatted.add(r.text);
                    r.formatted.add("\n\n\n\n\n");
                    r.formatted.add("cut");
                }
                return r;
            }

            @Override
            protected void process(List<String> chunks) {
                // publish may merge several messages into one call; only the newest is shown.
                if (chunks == null || chunks.isEmpty()) return;
                setProgressText(chunks.get(chunks.size() - 1));
            }

            @Override
            protected void done() {
                // The progress dialog is hidden first, even for a stale or cancelled worker.
                hideProgressDlg();

                // ignore outdated results
                if (mySeq != previewSeq) return;

                // if cancelled, ignore
                if (isCancelled()) return;

                try {
                    // get() returns at once because done() runs after completion. An exception
                    // escaping doInBackground would surface here and be logged.
                    PreviewResult r = get();
                    if (r == null) return;

                    // Caret at 0 so the preview starts at the top.
                    dlg.getPreviewArea().setText(r.text);
                    dlg.getPreviewArea().setCaretPosition(0);
                    // formattedString is what onPrint sends to the printer, so printing uses the
                    // last preview accepted here.
                    dlg.formattedString = r.formatted;

                } catch (Exception ex) {
                    L.e("ReportDlg", "updatePreviewContentAsync done failed", ex);
                }
            }
        };

        previewWorker.execute();
    }

    // ============================================================
    // 5) Z2
    // ============================================================

    // ===== Z2 parsing / building =====
    private static class Z2Data {
        // Transactions
        int refundTxn;
        /**
         * Counts come from fillTxnAndPaymentFromBills: totalTxn counts bills whose status is not
         * 12, and refundTxn counts those whose status is 12.
         */
        int totalTxn; //SalesCount
        /**
         * Non-refund bills with any non-zero tender or cashback.
         */
        int payTxn;

        // Summary (retail)
        float gst;
        /**
         * Retail amounts in dollars, recomputed from the product lines of included categories.
         */
        float qst;
        float beforeTax;

        // Payments (POS)
        float cashGross;   // received
        float cashbackOut; // cashback (abs)
        float cashNet;     // cashReceived - abs(cashback)
        float debitNet;
        float visaNet;
        float masterNet;
        float otherNet;
        float totalPaid;   // POS total paid (net for cash)

        // Derived
        float salesInclTax;  // beforeTax + gst + qst

        /**
         * Share of each tender attributed to included categories, in dollars, by the per-bill
         * ratio used in recalcZ2RetailMetricsFromDb.
         */
        float retailCashNet;
        float retailDebitNet;
        float retailVisaNet;
        float retailMasterNet;
        float retailOtherNet;
        float retailTotalPaid;

        /**
         * totalPaid minus retailTotalPaid: what the POS collected that is not attributed to retail
         * categories.
         */
        float excludedCollected;
    }

    /**
     * Splits each bill's tenders between included categories and the rest, in proportion to gross
     * line amounts. Example: a bill with an included untaxed line of 600 cents and an excluded one
     * of 400 has allGross 1000 and retailGross 600. The ratio is 0.6, so a 10.00 debit adds 6.00
     * to retailDebitNet. The other tender is counted as 0 here.
     */
    private void allocateRetailPaidFromBills(ArrayList<Bill> bills, Z2Data d) {
        if (bills == null || bills.isEmpty() || d == null) return;

        // Keys are upper-cased source categories that were marked included; null falls back to an
        // empty map, which makes every line non-retail.
        Map<String, ReportDlg.AcctCategory> includedOnly = getZ2CategoryMapIncludedOnly();
        if (includedOnly == null) includedOnly = new LinkedHashMap<>();

        // per-bill gross:
        // allGrossCents = all product TOTALPRICE + taxes
        // retailGrossCents = included-only products + taxes
        HashMap<Integer, Long> allGrossCents = new HashMap<>();
        HashMap<Integer, Long> retailGrossCents = new HashMap<>();

        float gstRate = BarOption.getGST();
        float qstRate = BarOption.getQST();

        ArrayList<Integer> ids = new ArrayList<>(bills.size());
        for (Bill b : bills) {
            if (b == null) continue;
            ids.add(b.getId());
        }
        if (ids.isEmpty()) return;

        // Bill ids go into IN lists of at most 500, so a long range never builds one huge
        // statement.
        final int CHUNK = 500;
        for (int i = 0; i < ids.size(); i += CHUNK) {
            int j = Math.min(ids.size(), i + CHUNK);
            String inIds = joinInt(ids.subList(i, j));

            // One row per product line of the bills, keeping lines with a non-zero AMOUNT and
            // DELETED null or below 100. PRODUCT.FOLDERID and PRODUCT.QST are read as the GST and
            // QST flags.
            String sql =
                    "SELECT o.FOLDERID as BILLID, p.CATEGORY, o.TOTALPRICE, p.FOLDERID as GSTFLAG, p.QST as QSTFLAG " +
                            "FROM OUTPUT o " +
                            "JOIN PRODUCT p ON o.PRODUCTID=p.ID " +
                            "WHERE o.FOLDERID IN (" + inIds + ") " +
                            "AND o.AMOUNT <> 0 " +
                            "AND (o.DELETED IS NULL OR o.DELETED < " + 100 + ")";

            try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql)) {
                while (rs.next()) {
                    int billId = rs.getInt("BILLID");
                    String cat = rs.getString("CATEGORY");
                    if (cat == null) cat = "";
                    String u = cat.trim().toUpperCase(java.util.Locale.ROOT);

                    int total = rs.getInt("TOTALPRICE");  // cents
                    int gstFlag = rs.getInt("GSTFLAG");   // 0/1
                    int qstFlag = rs.getInt("QSTFLAG");   // 0/1

                    // Tax is rounded per line to whole cents. With a GST rate of 5 and TOTALPRICE
                    // 1999 the GST is round(99.95), which is 100 cents; a flag of 0 gives 0.
                    long gst = Math.round(total * (gstFlag * gstRate / 100.0f));
                    long qst = Math.round(total * (qstFlag * qstRate / 100.0f));
                    long lineIncl = total + gst + qst;

                    // The denominator takes absolute values, so refund or discount lines enlarge
                    // the bill's gross instead of cancelling sales.
                    long abs = Math.abs(lineIncl);
                    if (abs != 0) {
                        Long cur = allGrossCents.get(billId);
                        allGrossCents.put(billId, (cur == null ? 0L : cur) + abs);
                    }

                    // Categories ending in '-' never count as retail, whatever the mapping says;
                    // other categories count only if they are mapped.
                    if (u.endsWith("-")) continue;                 // excluded
                    if (!includedOnly.containsKey(u)) continue;    // only include included categories

                    // Only positive lines add to the retail numerator.
                    if (lineIncl > 0) {
                        Long cur = retailGrossCents.get(billId);
                        retailGrossCents.put(billId, (cur == null ? 0L : cur) + lineIncl);
                    }
                }
            } catch (Exception e) {
                L.e("ReportSupport", "allocateRetailPaidFromBills(consistency) query failed: " + sql, e);
            }
        }

        double rCash = 0;
        double rDebit = 0;
        double rVisa = 0;
        double rMaster = 0;
        double rOther = 0;

        for (Bill b : bills) {
            if (b == null) continue;
            int billId = b.getId();

            long allGross = allGrossCents.getOrDefault(billId, 0L);
            long retailGross = retailGrossCents.getOrDefault(billId, 0L);
            // Bills with no retail lines, or with no gross at all, contribute no retail payment.
            if (allGross <= 0 || retailGross <= 0) continue;

            double ratio = retailGross / (double) allGross;
            // Clamped to 0 to 1, so the retail part never exceeds the bill's own tenders.
            if (ratio < 0) ratio = 0;
            if (ratio > 1) ratio = 1;

            int cashReceived = b.getCashReceived();
            int debitReceived = b.getDebitReceived();
            int visaReceived = b.getVisaReceived();
            int masterReceived = b.getMasterReceived();
            int cashback = Math.abs(b.getCashback());

            // Cash is net of cashback, the same way totalPaid is built.
            int cashNetCents = (cashReceived - cashback);
            double cashNet = cashNetCents / 100.0;
            double debit = debitReceived / 100.0;
            double visa = visaReceived / 100.0;
            double master = masterReceived / 100.0;
            double other = 0.0;

            rCash += cashNet * ratio;
            rDebit += debit * ratio;
            rVisa += visa * ratio;
            rMaster += master * ratio;
            rOther += other * ratio;
        }

        d.retailCashNet = (float) round2(rCash);
        d.retailDebitNet = (float) round2(rDebit);
        d.retailVisaNet = (float) round2(rVisa);
        d.retailMasterNet = (float) round2(rMaster);
        d.retailOtherNet = (float) round2(rOther);

        d.retailTotalPaid = (float) round2(rCash + rDebit + rVisa + rMaster + rOther);
        // Uses d.totalPaid, so fillTxnAndPaymentFromBills must have run first.
        d.excludedCollected = (float) round2(d.totalPaid - d.retailTotalPaid);
    }

    /**
     * Reads totals back out of the normal report text with multi-line, case-insensitive patterns.
     * Each label must stand alone on its line with its number, for example 'Sales Count: 12' or
     * 'GST   5.40'. A label that is not found yields 0.
     */
    private Z2Data parseZ2FromNormalReportText(String txt) {
        Z2Data d = new Z2Data();
        if (txt == null) return d;

        d.totalTxn = regexInt(txt,  "(?im)^\\s*Sales\\s+Count\\s*:\\s*(\\d+)\\s*$");
        d.beforeTax = regexFloat(txt, "(?im)^\\s*Net\\s+Sales\\s*\\(before\\s+tax\\)\\s+(-?\\d+(?:\\.\\d+)?)\\s*$");
        d.gst = regexFloat(txt, "(?im)^\\s*GST\\s+(-?\\d+(?:\\.\\d+)?)\\s*$");
        d.qst = regexFloat(txt, "(?im)^\\s*QST\\s+(-?\\d+(?:\\.\\d+)?)\\s*$");

        d.salesInclTax = d.beforeTax + d.gst + d.qst;

        return d;
    }


    /**
     * CustOpts key of the Z2 category mapping, stored as '|' separated entries.
     */
    private static final String KEY_Z2_CATEGORY_MAP = "z2.category.map.v2"; // KEY->VALUE

    /**
     * Wraps the Z2 text in the list shape used for printing: the text, then blank entries until
     * there are 14 elements, then a run of line feeds and 'cut', 16 elements in total.
     */
    private List<String> buildZ2FormattedContract(String z2Text) {
        ArrayList<String> out = new ArrayList<>();
        out.add(z2Text);

        while (out.size() < 14) out.add("");

        out.add("\n\n\n\n\n");
        out.add("cut");
        return out;
    }

    /**
     * Pads on the left only, to centre text within width. Example: width 40 and a 19-character
     * title give 10 spaces. Text at least as wide as width is returned unchanged.
     */
    private String center(String s, int width) {
        if (s == null) s = "";
        if (s.length() >= width) return s;
        int pad = (width - s.length()) / 2;
        return BarUtil.generateString(pad, " ") + s;
    }


    /**
     * Runs on the worker thread. It reads two dialog checkboxes but sets no component text. The
     * normal report is formatted only when the category summary is requested, because that summary
     * is parsed from the normal report's text.
     */
    private PreviewResult buildZ2PreviewResult(ReportDlg dlg, String st, String et, String batchId, String ip,
                                               ArrayList<Bill> salesAndRefunds) {
        // the mapping for this range was applied on the event thread by updatePreviewContentAsync

        PreviewResult r = new PreviewResult();
        String normalText = null;

        // This single check controls both the extra formatting and the appended category section.
        boolean needCategorySummary = (dlg != null && dlg.getShowCategorySumaryInReport().isSelected());

        // only format normal report text if user wants category summary
        if (needCategorySummary) {
            List<String> normal = PrintService.formatContentForReport(
                    salesAndRefunds, ip, st, et, batchId, dlg.getCbxShowOnlyMine().isSelected()
            );
            normalText = stripTailToText(normal);
        }

        // Z2 base data from bills (counts + payments)
        Z2Data d = new Z2Data();
        // Order matters: fillTxnAndPaymentFromBills sets totalPaid, which
        // recalcZ2RetailMetricsFromDb needs for excludedCollected.
        fillTxnAndPaymentFromBills(salesAndRefunds, d);

        //  retail sales + retail payments + retail gst + retail qst, both from ALLOCATION after category mapping
        recalcZ2RetailMetricsFromDb(salesAndRefunds, d);

        // batchId label
        String bid = (batchId == null || batchId.trim().isEmpty()) ? "-" : batchId.trim();

        // main z2 financial text
        String z2Text = buildZ2FinancialText(st, et, bid, d);

        // optional category summary append (mapped/grouped via z2CategoryMap)
        if (needCategorySummary) {
            // The category summary is appended only when parsing produced some text.
            String cat = extractMappedCategorySummary(normalText, BarUtil.getPreferedWidth());
            if (cat != null && !cat.isEmpty()) {
                z2Text = z2Text + "\n\n" + cat;
            }
        }

        r.text = z2Text;
        r.formatted = buildZ2FormattedContract(z2Text);
        return r;
    }

    /**
     * Computes only the retail before-tax, GST and QST totals over included categories. It uses
     * the same filters and per-line cent rounding as recalcZ2RetailMetricsFromDb and leaves the
     * payment fields untouched.
     */
    private void recalcZ2RetailTaxAndSalesFromDb(ArrayList<Bill> bills, Z2Data d) {
        if (bills == null || bills.isEmpty() || d == null) return;

        Map<String, ReportDlg.AcctCategory> includedOnly = getZ2CategoryMapIncludedOnly();
        if (includedOnly == null) includedOnly = new LinkedHashMap<>();

        ArrayList<Integer> ids = new ArrayList<>(bills.size());
        for (Bill b : bills) {
            if (b == null) continue;
            ids.add(b.getId());
        }
        if (ids.isEmpty()) return;

        float gstRate = BarOption.getGST();
        float qstRate = BarOption.getQST();

        long subCents = 0;
        long gstCents = 0;
        long qstCents = 0;

        final int CHUNK = 500;
        for (int i = 0; i < ids.size(); i += CHUNK) {
            int j = Math.min(ids.size(), i + CHUNK);
            String inIds = joinInt(ids.subList(i, j));

            String sql =
                    "SELECT p.CATEGORY, o.TOTALPRICE, p.FOLDERID as GSTFLAG, p.QST as QSTFLAG " +
                            "FROM OUTPUT o " +
                            "JOIN PRODUCT p ON o.PRODUCTID=p.ID " +
                            "WHERE o.FOLDERID IN (" + inIds + ") " +
                            "AND o.AMOUNT <> 0 " +
                            "AND (o.DELETED IS NULL OR o.DELETED < " + 100 + ")";

            try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql)) {
                while (rs.next()) {
                    String cat = rs.getString("CATEGORY");
                    if (cat == null) cat = "";
                    String u = cat.trim().toUpperCase(java.util.Locale.ROOT);

                    // excluded (unchecked / -)
                    if (u.endsWith("-")) continue;

                    // only included categories count towards before-tax sales
                    if (!includedOnly.containsKey(u)) continue;

                    int total = rs.getInt("TOTALPRICE"); // cents
                    int gstFlag = rs.getInt("GSTFLAG");  // 0/1
                    int qstFlag = rs.getInt("QSTFLAG");  // 0/1

                    // Negative line totals are summed as they are, so refund lines reduce retail
                    // sales.
                    subCents += total;

                    float g = total * (gstFlag * gstRate / 100.0f);
                    float q = total * (qstFlag * qstRate / 100.0f);
                    gstCents += Math.round(g);
                    qstCents += Math.round(q);
                }
            } catch (Exception e) {
                L.e("ReportSupport", "recalcZ2RetailTaxAndSalesFromDb failed: " + sql, e);
            }
        }

        d.beforeTax = (float) round2(subCents / 100.0);
        d.gst = (float) round2(gstCents / 100.0);
        d.qst = (float) round2(qstCents / 100.0);
        d.salesInclTax = d.beforeTax + d.gst + d.qst;
    }

    /**
     * One pass over product lines builds both the retail totals and the per-bill gross maps; a
     * pass over bills then allocates tenders by the retail share. Unlike
     * fillTxnAndPaymentFromBills it does not skip status 12 bills. Unlike
     * allocateRetailPaidFromBills it includes the other tender, parsed by parseOtherCentsSafe.
     */
    private void recalcZ2RetailMetricsFromDb(ArrayList<Bill> bills, Z2Data d) {
        if (bills == null || bills.isEmpty() || d == null) return;

        Map<String, ReportDlg.AcctCategory> includedOnly = getZ2CategoryMapIncludedOnly();
        if (includedOnly == null) includedOnly = new LinkedHashMap<>();

        ArrayList<Integer> ids = new ArrayList<>(bills.size());
        for (Bill b : bills) {
            if (b == null) continue;
            ids.add(b.getId());
        }
        if (ids.isEmpty()) return;

        float gstRate = BarOption.getGST();
        float qstRate = BarOption.getQST();

        final int CHUNK = 500;

        // retail side
        long subCents = 0;
        long gstCents = 0;
        long qstCents = 0;

        // per-bill gross
        HashMap<Integer, Long> allGrossCents = new HashMap<>();
        HashMap<Integer, Long> retailGrossCents = new HashMap<>();

        for (int i = 0; i < ids.size(); i += CHUNK) {
            int j = Math.min(ids.size(), i + CHUNK);
            String inIds = joinInt(ids.subList(i, j));

            String sql =
                    "SELECT o.FOLDERID as BILLID, p.CATEGORY, o.TOTALPRICE, p.FOLDERID as GSTFLAG, p.QST as QSTFLAG " +
                            "FROM OUTPUT o " +
                            "JOIN PRODUCT p ON o.PRODUCTID=p.ID " +
                            "WHERE o.FOLDERID IN (" + inIds + ") " +
                            "AND o.AMOUNT <> 0 " +
                            "AND (o.DELETED IS NULL OR o.DELETED < " + 100 + ")";

            try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql)) {
                while (rs.next()) {
                    int billId = rs.getInt("BILLID");
                    String cat = rs.getString("CATEGORY");
                    if (cat == null) cat = "";
                    String u = cat.trim().toUpperCase(java.util.Locale.ROOT);

                    int total = rs.getInt("TOTALPRICE"); // cents
                    int gstFlag = rs.getInt("GSTFLAG");
                    int qstFlag = rs.getInt("QSTFLAG");

                    // Tax is rounded per line before summing, so the totals equal the sum of
                    // rounded line taxes, not the rounded tax of the sum.
                    long gst = Math.round(total * (gstFlag * gstRate / 100.0f));
                    long qst = Math.round(total * (qstFlag * qstRate / 100.0f));
                    long lineIncl = total + gst + qst;

                    // all product (for tender allocation)
                    long abs = Math.abs(lineIncl);
                    if (abs != 0) {
                        Long cur = allGrossCents.get(billId);
                        allGrossCents.put(billId, (cur == null ? 0L : cur) + abs);
                    }

                    if (u.endsWith("-")) continue;
                    if (!includedOnly.containsKey(u)) continue;

                    // subCents, gstCents and qstCents include negative lines, whereas
                    // retailGrossCents below adds only positive ones.
                    subCents += total;
                    gstCents += gst;
                    qstCents += qst;

                    if (lineIncl > 0) {
                        Long cur = retailGrossCents.get(billId);
                        retailGrossCents.put(billId, (cur == null ? 0L : cur) + lineIncl);
                    }
                }
            } catch (Exception e) {
                L.e("ReportSupport", "recalcZ2RetailMetricsFromDb failed: " + sql, e);
            }
        }

        // Totals stay in cents until here and are converted to dollars once.
        d.beforeTax = (float) round2(subCents / 100.0);
        d.gst = (float) round2(gstCents / 100.0);
        d.qst = (float) round2(qstCents / 100.0);
        d.salesInclTax = d.beforeTax + d.gst + d.qst;

        // allocation retail metrics by bill
        double rCash = 0;
        double rDebit = 0;
        double rVisa = 0;
        double rMaster = 0;
        double rOther = 0;

        for (Bill b : bills) {
            if (b == null) continue;
            int billId = b.getId();

            long allGross = allGrossCents.getOrDefault(billId, 0L);
            long retailGross = retailGrossCents.getOrDefault(billId, 0L);
            if (allGross <= 0 || retailGross <= 0) continue;

            double ratio = retailGross / (double) allGross;
            if (ratio < 0) ratio = 0;
            if (ratio > 1) ratio = 1;

            int cashReceived = b.getCashReceived();
            int debitReceived = b.getDebitReceived();
            int visaReceived = b.getVisaReceived();
            int masterReceived = b.getMasterReceived();
            int cashback = Math.abs(b.getCashback());
            // The other tender is stored as text; parseOtherCentsSafe accepts both cent integers
            // and dollar decimals.
            int otherCents = parseOtherCentsSafe(b.getOtherReceived());

            int cashNetCents = (cashReceived - cashback);
            double cashNet = cashNetCents / 100.0;
            double debit = debitReceived / 100.0;
            double visa = visaReceived / 100.0;
            double master = masterReceived / 100.0;
            double other = otherCents / 100.0;

            rCash += cashNet * ratio;
            rDebit += debit * ratio;
            rVisa += visa * ratio;
            rMaster += master * ratio;
            rOther += other * ratio;
        }

        d.retailCashNet = (float) round2(rCash);
        d.retailDebitNet = (float) round2(rDebit);
        d.retailVisaNet = (float) round2(rVisa);
        d.retailMasterNet = (float) round2(rMaster);
        d.retailOtherNet = (float) round2(rOther);

        d.retailTotalPaid = (float) round2(rCash + rDebit + rVisa + rMaster + rOther);
        d.excludedCollected = (float) round2(d.totalPaid - d.retailTotalPaid);
    }


    /**
     * Comma-joined ids for an SQL IN list: [4, 7, 9] gives '4,7,9'. An empty list gives an empty
     * string, which callers avoid by returning early.
     */
    private String joinInt(java.util.List<Integer> xs) {
        StringBuilder sb = new StringBuilder(xs.size() * 6);
        for (int i = 0; i < xs.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(xs.get(i));
        }
        return sb.toString();
    }


    /**
     * Merges the categories seen in the current range with the saved mapping, applies the merge as
     * the runtime map and returns it. Saved entries for categories absent from the range are not
     * applied, and new categories get guessed values.
     */
    public CategoryMapResult ensureZ2MappingForCurrentRange() {
        List<String> categories = loadAllCategoriesForCurrentRange();
        CategoryMapResult saved = loadSavedCategoryMappingResult();

        List<CategoryMapItem> rows = buildCategoryMapItems(categories, saved);

        CategoryMapResult effective = new CategoryMapResult();
        effective.setItems(rows);

        applyZ2CategoryMapping(effective);
        return effective;
    }

    /**
     * Lays out the Z2 report from a filled Z2Data. The sections are: the retail summary,
     * transaction counts, allocated retail payments when there are any, the bank settlement for
     * the batch when one is saved, then the reconciliation. Amounts use 28-character labels and
     * 14-character right-aligned values.
     */
    private String buildZ2FinancialText(String st, String et, String batchId, Z2Data d) {
        int w = BarUtil.getPreferedWidth();
        String sep0 = BarUtil.getSeperatorLine(0, w);
        String sep1 = BarUtil.getSeperatorLine(1, w);

        final int LABEL_W = 28;
        final int AMOUNT_W = 14;

        StringBuilder sb = new StringBuilder();
        sb.append("\n\n");
        sb.append(center("Z2 FINANCIAL REPORT", w)).append("\n\n");
        sb.append(sep0).append("\n");

        if (!BarOption.isHideStoreInfoInReport()) {
            sb.append(String.format("STORE      : %s\n", BarOption.getShopName()));
        }
        sb.append(String.format("BATCH      : %s\n", batchId));
        // Only the date parts of the range are printed; trimToDate cuts at the first space.
        sb.append(String.format("PERIOD     : %s -> %s\n", trimToDate(st), trimToDate(et)));
        sb.append(String.format("GENERATED  : %s\n\n", trimToDate(BarUtil.df.format(new Date()))));

        // ============================================================
        // 1) SUMMARY (RETAIL)
        // ============================================================
        sb.append("SUMMARY (RETAIL)\n").append(sep1).append("\n");
        sb.append(line("SALES (before tax)", d.beforeTax, LABEL_W, AMOUNT_W));
        sb.append(line("GST (TPS)", d.gst, LABEL_W, AMOUNT_W));
        sb.append(line("QST (TVQ)", d.qst, LABEL_W, AMOUNT_W));
        sb.append(sep1).append("\n");

        // Rounded again because the float sum of three rounded values can drift by a fraction of a
        // cent.
        double retailSalesIncl = round2(d.beforeTax + d.gst + d.qst);
        sb.append(line("SALES (incl. tax)", retailSalesIncl, LABEL_W, AMOUNT_W));
        sb.append("\n");

        // ============================================================
        // 2) TRANSACTIONS
        // ============================================================
        sb.append("TRANSACTIONS\n").append(sep1).append("\n");
        sb.append(lineInt("Sales transactions", d.totalTxn, LABEL_W, AMOUNT_W));
        sb.append(lineInt("Refund transactions", d.refundTxn, LABEL_W, AMOUNT_W));
        sb.append(lineInt("Payment transactions", d.payTxn, LABEL_W, AMOUNT_W));
        sb.append("\n");

        // ============================================================
        // 3) PAYMENTS (RETAIL) if allocate
        // ============================================================
        double posTotalPaid = round2(d.totalPaid);
        double retailPaid = round2(d.retailTotalPaid);

        // The allocation counts as present only when its total is not zero, allowing for float
        // noise.
        boolean hasRetailAllocation = Math.abs(retailPaid) > 0.0001;

        // 3.1 Retail payments section
        if (hasRetailAllocation) {
            sb.append("RETAIL PAYMENT (ALLOCATED)\n").append(sep1).append("\n");
            sb.append(line("CASH (retail)", d.retailCashNet, LABEL_W, AMOUNT_W));
            sb.append(line("DEBIT (retail)", d.retailDebitNet, LABEL_W, AMOUNT_W));
            sb.append(line("VISA (retail)", d.retailVisaNet, LABEL_W, AMOUNT_W));
            sb.append(line("MASTER (retail)", d.retailMasterNet, LABEL_W, AMOUNT_W));
            sb.append(line("OTHER (retail)", d.retailOtherNet, LABEL_W, AMOUNT_W));
            sb.append(sep1).append("\n");
            sb.append(line("TOTAL PAID (retail)", retailPaid, LABEL_W, AMOUNT_W));
            sb.append("\n");
        }

        // A batch id of '-' or a list such as '3,2,1' parses to -1, and then no bank section is
        // loaded.
        BankSettlement bank = loadBankSettlementForZ2Batch(batchId);
        if (bank != null && !bank.isEmpty()) {
            sb.append("BANK SETTLEMENT\n").append(sep1).append("\n");

            double bDebit  = round2(nvl(bank.debitCents) / 100.0);
            double bVisa   = round2(nvl(bank.visaCents) / 100.0);
            double bMaster = round2(nvl(bank.masterCents) / 100.0);
            double bAmex   = round2(nvl(bank.amexCents) / 100.0);
            double bOther  = round2(nvl(bank.otherCents) / 100.0);

            // A typed total wins. Otherwise the total is the sum of the tender fields, with absent
            // ones counted as 0.
            double bTotal = (bank.totalCents != null)
                    ? round2(bank.totalCents / 100.0)
                    : round2(bDebit + bVisa + bMaster + bAmex + bOther);

            sb.append(line("DEBIT (BANK)", bDebit, LABEL_W, AMOUNT_W));
            sb.append(line("VISA (BANK)", bVisa, LABEL_W, AMOUNT_W));
            sb.append(line("MASTER (BANK)", bMaster, LABEL_W, AMOUNT_W));
            sb.append(line("AMEX (BANK)", bAmex, LABEL_W, AMOUNT_W));
            sb.append(line("OTHER (BANK)", bOther, LABEL_W, AMOUNT_W));
            sb.append(sep1).append("\n");
            sb.append(line("TOTAL (BANK)", bTotal, LABEL_W, AMOUNT_W));

            if (bank.note != null && !bank.note.trim().isEmpty()) {
                sb.append("\n");
                sb.append("BANK NOTE:\n");
                sb.append("  ").append(bank.note.trim()).append("\n");
            }

            sb.append("\n");
            sb.append("TENDER VARIANCE (BANK - POS)\n").append(sep1).append("\n");
            sb.append(line("DEBIT",   round2(bDebit  - d.debitNet),  LABEL_W, AMOUNT_W));
            sb.append(line("VISA",    round2(bVisa   - d.visaNet),   LABEL_W, AMOUNT_W));
            sb.append(line("MASTER",  round2(bMaster - d.masterNet), LABEL_W, AMOUNT_W));
            // Z2Data has no Amex tender, so the whole bank Amex amount shows as variance.
            sb.append(line("AMEX",    round2(bAmex   - 0.0),         LABEL_W, AMOUNT_W));
            sb.append(line("OTHER",   round2(bOther  - d.otherNet),  LABEL_W, AMOUNT_W));
            sb.append(sep1).append("\n");
            // The total variance compares against the POS card tenders (cash excluded), not the retail share.
            sb.append(line("TOTAL",   round2(bTotal  - (d.debitNet + d.visaNet + d.masterNet + d.otherNet)),LABEL_W, AMOUNT_W));
            sb.append("\n");
        }

        // ============================================================
        // 4) RECONCILIATION (RETAIL): retailSalesIncl vs retailPaid
        //    (if no allocation, fallback to POS total paid)
        // ============================================================
        double paidForRecon = hasRetailAllocation ? retailPaid : posTotalPaid;
        // Without an allocation the reconciliation falls back to the POS total paid, and the label
        // tells which amount was used.
        String paidLabel = hasRetailAllocation ? "TOTAL PAID (retail)" : "TOTAL PAID (POS)";

        sb.append("RECONCILIATION (RETAIL)\n").append(sep1).append("\n");
        sb.append(line("SALES (incl. tax)", retailSalesIncl, LABEL_W, AMOUNT_W));
        sb.append(line(paidLabel, paidForRecon, LABEL_W, AMOUNT_W));

        // Worked example: sales 113.00 and paid 110.00 give a difference of 3.00, the same 3.00 as
        // an absolute value on the next line, and a coverage of 110 / 113 * 100 = 97.3.
        double diff = round2(retailSalesIncl - paidForRecon);
        sb.append(line("DIFFERENCE (Sales - Paid)", diff, LABEL_W, AMOUNT_W));
        sb.append(line("TENDER / ROUNDING / TIMING (est)",
                Math.abs(diff)
                , LABEL_W, AMOUNT_W));

        // Zero sales count as full coverage, which avoids dividing by zero.
        double coverage = (retailSalesIncl == 0) ? 100.0 : (paidForRecon / retailSalesIncl * 100.0);
        // Width AMOUNT_W-1 leaves room for the percent sign, so it lines up with the amount
        // column.
        sb.append(String.format("%-" + LABEL_W + "s%" + (AMOUNT_W - 1) + ".1f%%\n", "PAYMENT COVERAGE %", coverage));
        sb.append(sep1).append("\n");

        sb.append("NOTE:\n");
        sb.append("  Retail sales and taxes are computed after applying Z2 category mapping.\n");
        sb.append("  POS tenders may differ from bank settlement due to timing, rounding,\n");
        sb.append("  refunds, or tender input variance..\n");
        if (hasRetailAllocation) {
            sb.append("  Retail payment is allocated proportionally from POS tenders by bill.\n");
        }

        return sb.toString();
    }

    /**
     * Math.round on v times 100, then back: 12.344 gives 12.34 and 12.346 gives 12.35.
     */
    private double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * With the Z2 widths this is '%-28s%14.2f': the label left-aligned and padded to lw, the
     * amount right-aligned in aw with two decimals.
     */
    private String line(String label, double amount, int lw, int aw) {
        return String.format("%-" + lw + "s%" + aw + ".2f\n", label, amount);
    }

    /**
     * Same layout as line, for whole numbers.
     */
    private String lineInt(String label, int value, int lw, int aw) {
        return String.format("%-" + lw + "s%" + aw + "d\n", label, value);
    }

    /**
     * Returns the fixed note, cut to width when it is at least that long.
     */
    private String noteLine(int width) {
        String n = "NOTE: Difference can be due to rounding, refunds, AR, or excluded tenders.";
        if (n.length() >= width) return n.substring(0, width);
        return n;
    }

    /**
     * Same format as line.
     */
    private String lineMoney(String label, double amount, int lw, int aw) {
        return String.format("%-" + lw + "s%" + aw + ".2f\n", label, amount);
    }

    /**
     * Counts bills and sums tenders in dollars; status 12 bills only increase refundTxn and add no
     * tenders. Example: cashReceived 2000 and cashback -500 add 20.00 to cashGross, 5.00 to
     * cashbackOut and 15.00 to cashNet.
     */
    private void fillTxnAndPaymentFromBills(List<Bill> bills, Z2Data d) {
        int sales = 0;
        int refunds = 0;
        int payTxn = 0;

        double cashGross = 0;
        double cashbackOut = 0;
        double cashNet = 0;

        double debit = 0;
        double visa = 0;
        double master = 0;
        double other = 0;

        // bills must not be null; the bill query returns an empty list rather than null.
        for (Bill b : bills) {
            // count refund vs non-refund
            if (b.getStatus() == 12) {
                refunds++;
                continue;
            }
            sales++;

            // payments are stored as integer cents in DB
            int cashReceived = b.getCashReceived();   // cents
            int debitReceived = b.getDebitReceived();  // cents
            int visaReceived = b.getVisaReceived();   // cents
            int masterReceived = b.getMasterReceived();  // cents
            int otherReceived = parseOtherCentsSafe(b.getOtherReceived()); // cents
            int cashbackRaw = b.getCashback();       // cents (may be negative)
            // The stored cashback sign varies, so its absolute value is used.
            int cashback = Math.abs(cashbackRaw);       // cents positive

            //cash_gross is the cash tendered without subtracting cashback.
            //Cashback is stored separately as cashback, so subtract it if you want true revenue impact.
            int cashNetCents = (cashReceived - cashback);

            cashGross += cashReceived / 100.0;

            cashbackOut += cashback / 100.0;   // expense
            cashNet += cashNetCents / 100.0;   // revenue impact

            debit += debitReceived / 100.0;
            visa += visaReceived / 100.0;
            master += masterReceived / 100.0;
            other += otherReceived / 100.0;

            // payment transactions: any tender line is non-zero OR cashback exists
            if (cashReceived != 0 || debitReceived != 0 || visaReceived != 0 || masterReceived != 0 || otherReceived != 0 || cashback != 0) {
                payTxn++;
            }
        }

        d.totalTxn = sales;
        d.refundTxn = refunds;
        d.payTxn = payTxn;

        // Sums are built in double and stored as float at the end.
        d.cashGross = (float) cashGross;     // received
        d.cashbackOut = (float) cashbackOut;   // cashback abs
        d.cashNet = (float) cashNet;      // cashReceived - cashbackAbs

        d.debitNet = (float) debit;
        d.visaNet = (float) visa;
        d.masterNet = (float) master;
        d.otherNet = (float) other;

        // totalPaid: when cash, use NET (cashNet), NOT gross
        d.totalPaid = d.cashNet + d.debitNet + d.visaNet + d.masterNet + d.otherNet;
    }

    /**
     * Accepts several stored shapes. '250' is cents (250), '2.50' is dollars (250), and '$2.50' is
     * cleaned to '2.50' (250). Text with no digits gives 0. An integer too large for int also
     * gives 0, from the catch.
     */
    private int parseOtherCentsSafe(String s) {
        if (s == null) return 0;

        String t = s.trim();
        if (t.isEmpty()) return 0;

        // 1) pure integer => cents (new format)
        if (t.matches("-?\\d+")) {
            try {
                return Integer.parseInt(t);
            } catch (Exception ignore) {
                return 0;
            }
        }

        // 2) decimal => dollars (old format) -> convert to cents
        if (t.matches("-?\\d+(?:\\.\\d+)?")) {
            try {
                double dollars = Double.parseDouble(t);
                return (int) Math.round(dollars * 100.0);
            } catch (Exception ignore) {
                return 0;
            }
        }

        // 3) weird text => extract numeric-ish chars
        String cleaned = t.replaceAll("[^0-9.\\-]", "");
        // Cleaning keeps digits, dots and minus signs. A leftover such as '1.2.3' fails to parse
        // and returns 0.
        if (cleaned.isEmpty()) return 0;

        try {
            if (cleaned.matches("-?\\d+")) {
                return Integer.parseInt(cleaned);      // cents
            } else {
                double dollars = Double.parseDouble(cleaned); // dollars
                return (int) Math.round(dollars * 100.0);
            }
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Same idea, but a comma is read as the decimal point: '2,5' becomes '2.5', giving 250, while
     * '250' stays 250 cents.
     */
    private int parseOtherReceivedToCents(String otherReceived) {
        if (otherReceived == null) return 0;
        String t = otherReceived.trim();
        if (t.isEmpty()) return 0;

        // common formats: "123", "123.45"; a comma used as decimal separator is turned into a point
        t = t.replace(",", ".");

        try {
            if (t.matches("-?\\d+")) {
                // integer: already in cents
                return Integer.parseInt(t);
            }
            // otherwise: decimal amount in dollars => cents
            double v = Double.parseDouble(t);
            return (int) Math.round(v * 100.0);

        } catch (Exception ignore) {
            return 0;
        }
    }

    // ===== helpers =====

    private void updateTimeFields(String startTime, String endNow) {
        // initialize all the time fields
        dlg.stopTriggerEventflag = true;
        // Parses text shaped like year-month-day hour:minute:second, splitting at the first space
        // and then at '-' and ':'. A start without a space falls back to the end text, so both
        // ends become equal. The end text must have the full shape.
        int p = startTime.indexOf(" ");
        if (p < 0) {
            startTime = endNow;
            p = startTime.indexOf(" ");
        }
        String startDate = startTime.substring(0, p);
        String startClock = startTime.substring(p + 1);
        p = startDate.indexOf("-");
        dlg.getTfdYearFrom().setText(startDate.substring(0, p));
        startDate = startDate.substring(p + 1);
        p = startDate.indexOf("-");
        dlg.getTfdMonthFrom().setText(startDate.substring(0, p));
        dlg.getTfdDayFrom().setText(startDate.substring(p + 1));
        p = startClock.indexOf(":");
        dlg.getTfdHourFrom().setText(startClock.substring(0, p));

        startClock = startClock.substring(p + 1);
        p = startClock.indexOf(":");
        dlg.getTfdMinuteFrom().setText(startClock.substring(0, p));
        dlg.getTfdSecondFrom().setText(startClock.substring(p + 1));
        p = endNow.indexOf(" ");
        String endDate = endNow.substring(0, p);
        String endClock = endNow.substring(p + 1);
        p = endDate.indexOf("-");
        dlg.getTfdYearTo().setText(endDate.substring(0, p));
        endDate = endDate.substring(p + 1);
        p = endDate.indexOf("-");
        dlg.getTfdMonthTo().setText(endDate.substring(0, p));
        dlg.getTfdDayTo().setText(endDate.substring(p + 1));
        p = endClock.indexOf(":");
        dlg.getTfdHourTo().setText(endClock.substring(0, p));

        endClock = endClock.substring(p + 1);
        p = endClock.indexOf(":");
        dlg.getTfdMinuteTo().setText(endClock.substring(0, p));
        dlg.getTfdSecondTo().setText(endClock.substring(p + 1));

        // Cleared on a later event turn, so listeners fired by the twelve setText calls above are
        // ignored.
        SwingUtilities.invokeLater(() -> dlg.stopTriggerEventflag = false);
    }

    /**
     * Zero-pads every part. Years below 100 get 2000 added, and month or day below 1 becomes 1;
     * there are no upper limits and no hour checks.
     */
    private String buildDateTime(int year, int month, int day, int hh, int mm, int ss) {
        if (year < 100) year += 2000;
        if (month < 1) month = 1;
        if (day < 1) day = 1;
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hh, mm, ss);
    }

    /**
     * When the text is not an integer, shows an error, selects the text and returns 0; callers use
     * the 0 as it is.
     */
    private int parseInt(JTextField t) {
        try {
            return Integer.parseInt(t.getText().trim());
        } catch (Exception e) {
            BarUtil.showMessageDialog(dlg, BarFrame.consts.InvalidInput());
            t.selectAll();
            return 0;
        }
    }


    // ===================== Bank settlement (Z2 only) =====================

    private static class BankSettlement {
        /**
         * Amounts in cents; null means the column was NULL, i.e. nothing was entered.
         */
        Integer debitCents;
        Integer visaCents;
        Integer masterCents;
        Integer amexCents;
        Integer otherCents;
        Integer totalCents;

        String note;

        /**
         * Empty when every field is null or all values sum to 0. For example, debit 500 with visa
         * -500 also counts as empty and hides the section.
         */
        boolean isEmpty() {
            return (debitCents == null && visaCents == null && masterCents == null && amexCents == null && otherCents == null && totalCents == null)
                    || (nvl(debitCents) + nvl(visaCents) + nvl(masterCents) + nvl(amexCents) + nvl(otherCents) + nvl(totalCents) == 0);
        }

        private int nvl(Integer v) {
            return v == null ? 0 : v;
        }
    }

    /**
     * Static counterpart used by the Z2 text builder.
     */
    private static int nvl(Integer v) {
        return v == null ? 0 : v.intValue();
    }


    /**
     * -1 for null, blank or non-integer text, comma lists included.
     */
    private int safeBatchIdToInt(String batchId) {
        if (batchId == null) return -1;
        String t = batchId.trim();
        if (t.isEmpty()) return -1;
        try {
            return Integer.parseInt(t);
        } catch (Exception e) {
            return -1; // invalid
        }
    }


    /**
     * Settlement saved for a Z2 batch row, or null when the id is invalid, the row is absent or
     * reading fails. Columns are cast to Integer, so a driver value of another type ends in the
     * logged catch.
     */
    private BankSettlement loadBankSettlementForZ2Batch(String batchId) {
        int id = safeBatchIdToInt(batchId);
        if (id < 0) return null;

        ensureSystemInfoZ2Table();

        String sql =
                "select BANK_DEBIT, BANK_VISA, BANK_MASTER, BANK_AMEX, BANK_OTHER, BANK_TOTAL, BANK_NOTE " +
                        "from SYSTEMINFOZ2 where id = " + id;

        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
            if (rs.next()) {
                BankSettlement b = new BankSettlement();
                b.debitCents  = (Integer) rs.getObject("BANK_DEBIT");
                b.visaCents   = (Integer) rs.getObject("BANK_VISA");
                b.masterCents = (Integer) rs.getObject("BANK_MASTER");
                b.amexCents   = (Integer) rs.getObject("BANK_AMEX");
                b.otherCents  = (Integer) rs.getObject("BANK_OTHER");
                b.totalCents  = (Integer) rs.getObject("BANK_TOTAL");
                b.note        = rs.getString("BANK_NOTE");
                rs.close();
                return b;
            }
            rs.close();
        } catch (Exception e) {
            L.e("ReportSupport", "loadBankSettlementForZ2Batch failed: " + sql, e);
        }
        return null;
    }


    /**
     * String-id variant of saveBankSettlementForZ2BatchId; an invalid id writes nothing. Null
     * amounts become SQL NULL, and quotes in the note are doubled inside the literal.
     */
    public void saveBankSettlementForZ2Batch(String batchId,
                                             Integer debitCents,
                                             Integer visaCents,
                                             Integer masterCents,
                                             Integer amexCents,
                                             Integer otherCents,
                                             Integer totalCents,
                                             String note) {
        int id = safeBatchIdToInt(batchId);
        if (id < 0) return;

        ensureSystemInfoZ2Table();

        String sql =
                "update SYSTEMINFOZ2 set " +
                        " BANK_DEBIT = " + (debitCents  == null ? "NULL" : debitCents) +
                        ", BANK_VISA = " + (visaCents   == null ? "NULL" : visaCents) +
                        ", BANK_MASTER = " + (masterCents == null ? "NULL" : masterCents) +
                        ", BANK_AMEX = " + (amexCents   == null ? "NULL" : amexCents) +
                        ", BANK_OTHER = " + (otherCents  == null ? "NULL" : otherCents) +
                        ", BANK_TOTAL = " + (totalCents  == null ? "NULL" : totalCents) +
                        ", BANK_NOTE = " + (note        == null ? "NULL" : ("'" + note.replace("'", "''") + "'")) +
                        ", BANK_UPDATED = CURRENT_TIMESTAMP " +
                        "where id = " + id;

        try {
            PIMDBModel.getStatement().executeUpdate(sql);
        } catch (Exception e) {
            L.e("ReportSupport", "saveBankSettlementForZ2Batch failed: " + sql, e);
        }
    }

    /**
     * Setup that can be repeated. The CREATE fails quietly when the table exists. Each ALTER then
     * tries to add one bank column, failing quietly when it is already there, which brings a table
     * created without these columns up to date.
     */
    private void ensureSystemInfoZ2Table() {
        String ddl =
                "CREATE TABLE SYSTEMINFOZ2 (" +
                        " ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY," +
                        " VERSION VARCHAR(64)," +
                        " CREATED TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                        " BANK_DEBIT INTEGER," +
                        " BANK_VISA INTEGER," +
                        " BANK_MASTER INTEGER," +
                        " BANK_AMEX INTEGER," +
                        " BANK_OTHER INTEGER," +
                        " BANK_TOTAL INTEGER," +
                        " BANK_NOTE VARCHAR(255)," +
                        " BANK_UPDATED TIMESTAMP" +
                        ")";
        try {
            PIMDBModel.getStatement().executeUpdate(ddl);
        } catch (Exception e) {
        }
        ensureColumn("SYSTEMINFOZ2", "BANK_DEBIT", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_VISA", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_MASTER", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_AMEX", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_OTHER", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_TOTAL", "INTEGER");
        ensureColumn("SYSTEMINFOZ2", "BANK_NOTE", "VARCHAR(255)");
        ensureColumn("SYSTEMINFOZ2", "BANK_UPDATED", "TIMESTAMP");
    }

    /**
     * Adds one column, ignoring the error raised when it already exists.
     */
    private void ensureColumn(String table, String col, String colType) {
        String sql = "ALTER TABLE " + table + " ADD COLUMN " + col + " " + colType;
        try {
            PIMDBModel.getStatement().executeUpdate(sql);
        } catch (Exception ignore) {
        }
    }


    // ============================================================
// 6) Small mode helpers (Normal vs Z2)
// ============================================================

    /** Z2 mode is enabled when rbZ2Report is selected. */
    private boolean isZ2Mode() {
        return dlg.getRbZ2Report() != null && dlg.getRbZ2Report().isSelected();
    }

    /**
     * Batch record table for current mode:
     * - Normal: systeminfo
     * - Z2: systeminfoz2
     */
    private String getBatchTableNameByMode() {
        return isZ2Mode() ? TABLE_SYSINFO_Z2 : TABLE_SYSINFO_NORMAL;
    }


    // ============================================================
// 7) Static: default batch start time helpers
// ============================================================

    /**
     * Final default start time for "open batch" window.
     * Rule:
     * - default startTime = yyyy-MM-dd + BarOption.getStartTime()
     * - if last closed batch time exists => use it
     */
    public static String getDefaultBatchReportStartTime(String endNow, boolean z2Mode) {
        // The first 11 characters of endNow keep the date and its space. A last closed time longer
        // than 10 characters, i.e. more than a bare date, replaces it.
        String start = endNow.substring(0, 11) + BarOption.getStartTime();
        String lastClosedBatchTime = getLastClosedBatchTime(z2Mode);
        if (lastClosedBatchTime != null && lastClosedBatchTime.length() > 10) {
            start = lastClosedBatchTime;
        }
        return start;
    }

    /** Last closed batch time = version of the highest id in current batch table. */
    public static String getLastClosedBatchTime(boolean z2Mode) {
        // Version of the highest id with fractional seconds removed, or null for an empty table or
        // a failed query.
        String tableName = z2Mode ? TABLE_SYSINFO_Z2 : TABLE_SYSINFO_NORMAL;
        StringBuilder sql = new StringBuilder();
        sql.append("select version from ").append(tableName).append(" order by id desc limit 1");
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            if (rs.next()) {
                String version = trimMillis(rs.getString("version"));
                rs.close();
                return version;
            }
            rs.close();
        } catch (Exception exp) {
            L.e("ReportSupport", "Exception when retrieving last close batch time. " + sql, exp);
        }
        return null;
    }

    /**
     * Cuts at the first dot when it is after position 0, after trimming.
     */
    private static String trimMillis(String time) {
        if (time == null) return null;
        String trimmed = time.trim();
        int dotIdx = trimmed.indexOf(".");
        return dotIdx > 0 ? trimmed.substring(0, dotIdx) : trimmed;
    }


// ============================================================
// 8) Bank settlement (Z2 close batch dialog)
// ============================================================

    private static Integer parseMoneyToCents(String s) {
        // Parses money typed by the user into cents, or null for blank or unparsable text; '$' and
        // ',' are removed first. Examples: '12' gives 1200, '12.5' gives 1250, '1,234.567' gives
        // 123456 (extra decimals are cut, not rounded), '-3.05' gives -305 and '-.5' gives -50.
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        t = t.replace("$", "").replace(",", "").trim();

        try {
            if (!t.contains(".")) {
                long dollars = Long.parseLong(t);
                return (int) (dollars * 100L);
            }

            int dot = t.indexOf('.');
            String dollarsText = t.substring(0, dot);
            String centsText = t.substring(dot + 1);
            if (centsText.length() == 0) centsText = "00";
            if (centsText.length() == 1) centsText = centsText + "0";
            if (centsText.length() > 2) centsText = centsText.substring(0, 2);

            long dollars = (dollarsText.trim().isEmpty() || dollarsText.equals("-")) ? 0L : Long.parseLong(dollarsText);
            long cents = Long.parseLong(centsText);

            long sign = 1;
            // The sign comes from the text because parsing '-0' yields 0. '-0.50' would otherwise
            // become 50 instead of -50.
            if (t.startsWith("-")) sign = -1;

            long total = Math.abs(dollars) * 100L + cents;
            return (int) (sign * total);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 1250 gives '12.50'. Locale.US forces a decimal point, and null gives an empty string.
     */
    private static String centsToMoneyText(Integer cents) {
        if (cents == null) return "";
        double v = cents.intValue() / 100.0;
        return String.format(Locale.US, "%.2f", v);
    }

    /**
     * Values read from the close-batch dialog, in cents; null where a field was blank or
     * unparsable.
     */
    private static class BankSettlementInput {
        Integer debitCents;
        Integer visaCents;
        Integer masterCents;
        Integer amexCents;
        Integer otherCents;
        Integer totalCents;
        String note;
    }

    /**
     * Writes the settlement onto the Z2 row with this id and stamps BANK_UPDATED; when no row has
     * that id the update changes nothing. Failures are logged.
     */
    private void saveBankSettlementForZ2BatchId(int batchId,
                                                Integer debitCents,
                                                Integer visaCents,
                                                Integer masterCents,
                                                Integer amexCents,
                                                Integer otherCents,
                                                Integer totalCents,
                                                String note) {
        ensureSystemInfoZ2Table();
        String sql =
                "update SYSTEMINFOZ2 set " +
                        " BANK_DEBIT=" + (debitCents == null ? "NULL" : debitCents) +
                        ", BANK_VISA=" + (visaCents == null ? "NULL" : visaCents) +
                        ", BANK_MASTER=" + (masterCents == null ? "NULL" : masterCents) +
                        ", BANK_AMEX=" + (amexCents == null ? "NULL" : amexCents) +
                        ", BANK_OTHER=" + (otherCents == null ? "NULL" : otherCents) +
                        ", BANK_TOTAL=" + (totalCents == null ? "NULL" : totalCents) +
                        ", BANK_NOTE=" + (note == null ? "NULL" : ("'" + note.replace("'", "''") + "'")) +
                        ", BANK_UPDATED=CURRENT_TIMESTAMP " +
                        "where id=" + batchId;
        try {
            PIMDBModel.getStatement().executeUpdate(sql);
        } catch (Exception e) {
            L.e("ReportSupport", "saveBankSettlementForZ2BatchId failed: " + sql, e);
        }
    }


// ============================================================
// 9) Batch management (init + record version time)
// ============================================================

    /** Init dlg.curBatchIdx and batch text. */
    private void initBatchID() {
        // ensure table exists (z2 project may be new)
        if (isZ2Mode()) {
            ensureSystemInfoZ2Table();
        }
        // Reads the table of the current mode, so it must run after the Z2 radio state is final.
        initBatchIDFromTable(getBatchTableNameByMode());
    }

    /**
     * Sets curBatchIdx and the field from the table's ids. For ids 3, 2, 1 a type 2 user gets '4',
     * the open batch, and a higher type gets '3,2,1'. With an empty table both get '0', and types
     * below 2 always get '0'.
     */
    private void initBatchIDFromTable(String tableName) {

        int nextBatchId = 0;
        StringBuilder allBatchIds = new StringBuilder();

        StringBuilder sql = new StringBuilder();
        sql.append("select id from ").append(tableName).append(" order by id desc");
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            if (rs.next()) {
                int maxId = rs.getInt("id");
                nextBatchId = maxId + 1;
                if (LoginDlg.getUSERTYPE() > 2) {
                    allBatchIds.append(maxId);
                    while (rs.next()) {
                        allBatchIds.append(",").append(rs.getInt("id"));
                    }
                }
            } else {
                nextBatchId = 0;
            }
            rs.close();
        } catch (Exception exp) {
            L.e("ReportDlg", "Exception when reading " + tableName + " for batch id", exp);
        }

        if (LoginDlg.getUSERTYPE() == 2) {
            dlg.curBatchIdx = String.valueOf(nextBatchId);
        } else {
            dlg.curBatchIdx = allBatchIds.length() > 0 ? allBatchIds.toString() : "0";
        }

        dlg.getValBatchID().setText(dlg.curBatchIdx);
        // Marks the field as holding a batch, which onPrint needs in order to treat a print as a
        // close.
        dlg.setBatchFieldActive(true);
    }



    // ============================================================
// 10) Bill query (shared)
// ============================================================

    /**
     * Query the bills according to selection.
     */
    public static ArrayList<Bill> queryRelevantCompleteAndRefundBillList(String startTime,
                                                                         String endTimeStr,
                                                                         boolean showOnlyMine) {
        // Selects bills created after startTime and up to endTimeStr, joined to their employee,
        // whose status is below 0 or equal to 60, 8 or 12. SQL errors go to ErrorUtil and the list
        // built so far is returned.
        StringBuilder sql = new StringBuilder();
        sql.append("select * from bill, employee where createTime > '").append(startTime).append("'")
                .append(" and createTime <= '").append(endTimeStr).append("'")
                .append(" and bill.employeeId = employee.id ")
                .append(" and (bill.status < ").append(0)
                .append(" or bill.status = ").append(60)
                .append(" or bill.status = ").append(8)
                .append(" or bill.status = ").append(12)
                .append(")");
        // Users below type 2 see only their own bills unless the option shows other waiters'
        // records; showOnlyMine restricts any user.
        if ((LoginDlg.getUSERTYPE() < 2 && !BarOption.showRecordFromOtherWaiter()) || showOnlyMine) { //only admin and Manager can see other waiter's record
            sql.append(" and employee.id = ").append(LoginDlg.USERID);
        }
        ArrayList<Bill> list = new ArrayList<>();
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            rs.beforeFirst();
            while (rs.next()) {
                Bill bill = new Bill();
                bill.setId(rs.getInt("id"));
                bill.setCreateTime(rs.getString("createTime"));
                bill.setTableID(rs.getString("tableID"));
                bill.setCustomerIndex(rs.getString("billIndex"));
                // total and discount are converted from cents to dollars here, while the tender
                // fields stay in cents.
                bill.setTotal((float) (rs.getInt("total") / 100.0));
                bill.setDiscount((float) (rs.getInt("discount") / 100.0));
                bill.setCashReceived(rs.getInt("cashReceived"));
                bill.setDebitReceived(rs.getInt("debitReceived"));
                bill.setVisaReceived(rs.getInt("visaReceived"));
                bill.setMasterReceived(rs.getInt("masterReceived"));
                bill.setOtherReceived(rs.getString("otherReceived"));
                bill.setTip(rs.getInt("tip"));
                bill.setCashback(rs.getInt("cashback"));
                bill.setStatus(rs.getInt("status"));
                bill.setEmployeeName(rs.getString("employee.nName"));
                bill.setComment(rs.getString("Comment"));
                bill.setOpenTime(rs.getString("OpenTime"));

                list.add(bill);
            }
            rs.close();
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        return list;
    }


// ============================================================
// 11) Text helpers
// ============================================================

    /**
     * Convert formattedString list into one preview text:
     * remove last 9 chars exactly (length() > 9 ? substring(0, length()-9))
     */
    public static String stripTailToPreviewText(List<String> formatted) {
        // Public wrapper around stripTailToText for callers outside this class.
        return stripTailToText(formatted);
    }


// ============================================================
// Internal result holder
// ============================================================

    private static class PreviewResult {
        /**
         * text goes to the preview area; formatted is the list sent to the printer.
         */
        String text;
        List<String> formatted;
    }

    /**
     * Concatenates the list and drops the last 9 characters when it is longer than 9; null gives
     * an empty string.
     */
    private static String stripTailToText(List<String> formatted) {
        if (formatted == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : formatted) sb.append(s);
        String whole = sb.toString();
        if (whole.length() > 9) {
            return whole.substring(0, whole.length() - 9);
        }
        return whole;
    }


    /**
     * The dialog is non-modal so that it does not block the event thread, which the worker uses to
     * update and later hide it.
     */
    private void showProgressDlg(String msg) {
        if (progressDlg == null) {
            progressDlg = new JDialog(dlg, false);
            progressDlg.setUndecorated(true);
            progressLbl = new JLabel("", SwingConstants.CENTER);
            progressLbl.setBorder(BorderFactory.createEmptyBorder(12, 18, 12, 18));
            progressLbl.setFont(new Font("SansSerif", Font.PLAIN, 14));
            progressDlg.getContentPane().add(progressLbl);
            progressDlg.pack();

            BarUtil.positionDialogOnIcuposScreen(progressDlg, dlg);
        }
        setProgressText(msg);

        progressDlg.setVisible(true);
    }

    private void setProgressText(String msg) {
        if (progressLbl != null) {
            progressLbl.setText(msg == null ? "" : msg);
            // Repacked and repositioned because the label width changes with each message.
            progressDlg.pack();

            BarUtil.positionDialogOnIcuposScreen(progressDlg, dlg);
        }
    }

    private void hideProgressDlg() {
        if (progressDlg != null) {
            progressDlg.setVisible(false);
        }
    }


    /**
     * Sends the yearly document for the logged-in employee only when both stored account numbers
     * have lengths 15 and 16. The range must also start on January 1 of its end year and end
     * either today or on December 31 of the previous year. Failures are logged; printing has
     * already happened.
     */
    private void tryMevPrintDocumentIfEligible() {
        StringBuilder sql = new StringBuilder();
        sql.append("select * from employee where id = ").append(LoginDlg.USERID);

        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());

            if (rs.next()) {
                String name = rs.getString("Name") + " " + rs.getString("FName");
                String taxAccount1 = rs.getString("BANKNUMBER");
                String taxAccount2 = rs.getString("SSCNumber");
                String address = rs.getString("ADDRESS");

                if (taxAccount1 != null && taxAccount2 != null && taxAccount1.length() == 15 && taxAccount2.length() == 16) {

                    int yearFrom = safeInt(dlg.getTfdYearFrom().getText());
                    int yearTo = safeInt(dlg.getTfdYearTo().getText());
                    LocalDate date = LocalDate.now();
                    int currentYear = date.getYear();

                    if (yearFrom == yearTo && safeInt(dlg.getTfdMonthFrom().getText()) == 1 && safeInt(dlg.getTfdDayFrom().getText()) == 1) {
                        //yearly later from 1-1-currentYear to today
                        int currentMonth = date.getMonthValue();
                        int currentDate = date.getDayOfMonth();
                        int monthTo = safeInt(dlg.getTfdMonthTo().getText());
                        int dayTo = safeInt(dlg.getTfdDayTo().getText());
                        if ((yearTo == currentYear && monthTo == currentMonth && dayTo == currentDate) ||  // same day
                                (yearTo + 1 == currentYear && monthTo == 12 && dayTo == 31)) {  // first day next year
                            printDocument(LoginDlg.USERID, name, address, yearTo, monthTo, dayTo, taxAccount1, taxAccount2);
                        }
                    }
                }
            }

            rs.close();
        } catch (Exception exp) {
            L.e("ReportDlg", "Exception when retrieving employee for MEV doc." + sql, exp);
        }
    }

    /**
     * 0 for text that is not an integer.
     */
    private int safeInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Date part before the first space; text without a space is returned whole.
     */
    private static String trimToDate(String dateTime) {
        if (dateTime == null) return "";
        int p = dateTime.indexOf(' ');
        return p > 0 ? dateTime.substring(0, p) : dateTime;
    }

    /**
     * Create a document report for RQ
     *
     * @param userId     the id
     * @param name       name of the operator
     * @param address    address of the operator
     * @param year       the year
     * @param monthTo    the month
     * @param dayTo      the date
     * @param gst        GST account
     * @param qst        QST account
     */
    public static void printDocument(int userId, String name, String address, int year, int monthTo, int dayTo, String gst, String qst) throws ParseException {
        // Takes the starttime of the user's most recent evaluation row for one of the document
        // times.
        String recentLoginTime = null;
        try {
            String sql = "select * from evaluation where employeeId = " + userId + " order by starttime desc";
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
            if (rs.next()) {
                recentLoginTime = rs.getString("starttime");
            }
            rs.close();
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        // Bills from January 1 of the year up to the end day at 23:59:59, limited to this user.
        ArrayList<Bill> salesAndRefunds = queryRelevantCompleteAndRefundBillList(
                BarUtil.df.format(java.util.Date.from(LocalDateTime.of(year, 1, 1, 0, 0, 0).atZone(ZoneId.systemDefault()).toInstant())),
                BarUtil.df.format(java.util.Date.from(LocalDateTime.of(year, monthTo, dayTo, 23, 59, 59).atZone(ZoneId.systemDefault()).toInstant())), true);
        ArrayList<String> strAryFR = new ArrayList<String>();

        int tWidth = BarUtil.getPreferedWidth();
        PrintService.pushSalesSummary(strAryFR, salesAndRefunds, tWidth);
        PrintService.pushPaymentAndWaiterSummaryForReport(strAryFR, salesAndRefunds, tWidth);

        // The first summary string is parsed by label positions. These are the number after
        // 'Number' and the three amounts after 'Total avant taxes', 'GST' and 'QST'; the last one
        // ends at '====' when present. The labels must appear in that order.
        String line = strAryFR.get(0);
        int pNumber = line.indexOf("Number");
        int pTotalAvaTaxe = line.indexOf("Total avant taxes");
        int pGST = line.indexOf("GST");
        int pQst = line.indexOf("QST");
        int PSeparater = line.indexOf("====");

        DocumentRUT docRUT = new DocumentRUT();
        docRUT.setRT(gst);
        docRUT.setTQ(qst);
        docRUT.setUT(name);
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM CUSTOMIZATIONS ");
        sql.append("WHERE KEY = '").append(userId).append("' ORDER BY value desc");
        try {
            // The customization row keyed by the user id with the greatest value supplies three
            // document fields. When no row exists, next() returns false and the following read
            // fails into the logged catch.
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            rs.beforeFirst();
            rs.next();
            docRUT.setDF(rs.getString("value"));
            docRUT.setNO(rs.getString("status"));
            docRUT.setMT(UtilesFormatterDonnees.formatterMontant(rs.getInt("type") / 100.0f));
            rs.close();
        } catch (SQLException e) {
            L.e("BarOption", "Unexpected exception when getting last document:" + sql, e);
        }

        docRUT.setAN(String.valueOf(year));
        docRUT.setSN(line.substring(pNumber + "Number".length(), pTotalAvaTaxe).trim());
        //the payment transaction: first line in every section
        docRUT.setSV(getPaymentTransactionNumber(strAryFR.get(1)));
        // extract the three tax values
        String beforeTax = line.substring(pTotalAvaTaxe + "Total avant taxes".length(), pGST).trim();
        docRUT.setSS(UtilesFormatterDonnees.formatterMontant(beforeTax));
        String gstTotal = line.substring(pGST + "GST".length(), pQst).trim();
        docRUT.setSF(UtilesFormatterDonnees.formatterMontant(gstTotal));
        String qstTotall = line.substring(pQst + "QST".length(), PSeparater > 0 ? PSeparater : line.length()).trim();
        docRUT.setSP(UtilesFormatterDonnees.formatterMontant(qstTotall));

        // The after-tax total is the sum of the three parsed amounts. Adding the refund total
        // gives the adjusted amount that is sent.
        Float total = Float.valueOf(beforeTax) + Float.valueOf(gstTotal) + Float.valueOf(qstTotall);
        docRUT.setST(UtilesFormatterDonnees.formatterMontant(total.floatValue()));

        Float adjustedAmount = getRefoundTotal(line);
        docRUT.setSA(UtilesFormatterDonnees.formatterMontant(adjustedAmount.floatValue()));

        Float afterTaxAmount = total + adjustedAmount; // adjusted after taxes
        docRUT.setSD(UtilesFormatterDonnees.formatterMontant(afterTaxAmount.floatValue()));

        docRUT.setIA(BarOption.getCertifiedDeviceId());
        docRUT.setIS(BarOption.getIdSignedToAikaPos());
        docRUT.setVR(BarOption.getCertifiedVersion());
        docRUT.setDC(UtilesFormatterDonnees.GetDateHeureFormatté(BarUtil.df.parse(recentLoginTime)));
        String date = UtilesFormatterDonnees.GetDateHeureFormatté(new Date());
        docRUT.setDR(date);
        docRUT.setEM(KeyStoreUtils.GetCertificateThumbprint(BarOption.getCertificateSerialNumberSRS()));
        docRUT.setAD(address);
        // The status bar is updated only when the request reports success.
        if (MevUtils.sendUserDocumentRequest(docRUT, userId, date, afterTaxAmount)) BarFrame.setStatusMes(name + "'s document was send to Revenue Quebec successfully!");
    }

    /**
     * @param summary the summary text.
     * @return the number.
     */
    private static String getPaymentTransactionNumber(String summary) {
        // Splits the summary on the separator line for the preferred width and returns the first
        // whitespace-separated token of the last section.
        String sep = BarUtil.getSeperatorLine(1, BarUtil.getPreferedWidth());
        String[] sections = summary.split(Pattern.quote(sep));
        String lastSection = sections[sections.length - 1];
        String firstLine = lastSection.trim();
        String[] parts = firstLine.split("\\s+");
        return parts[0];
    }

    /**
     * @param content text
     * @return the total amount if refund.
     */
    private static float getRefoundTotal(String content) {
        // Sums the last number of each 'Total avant taxes', GST or QST line, counting from a
        // 'Transaction (Refund)' line until the next line containing 18 '=' characters. Lines
        // whose last token is not a number are skipped.
        String[] lines = content.split("\n");
        boolean refundSection = false;
        float total = 0f;

        for (String line : lines) {
            if (line.contains("Transaction (Refund)")) {
                refundSection = true;
            } else if (line.contains("==================")) {
                refundSection = false;
            }

            if (refundSection && (line.contains("Total avant taxes") || line.contains("GST") || line.contains("QST"))) {
                String[] parts = line.split("\\s+");
                try {
                    float value = Float.parseFloat(parts[parts.length - 1]);
                    total += value;
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return total;
    }


    /**
     * Update the last print time in the anniversary field of employee table of the current user.
     *
     * @param endTime the time string to store as the last print time.
     */
    public static void updateLastPrintTime(String endTime) {
        // Stores endTime in the anniversary column of the logged-in employee; failures are logged.
        StringBuilder sql = new StringBuilder();
        sql.append("update employee set anniversary = '").append(endTime).append("'");
        sql.append(" where id = ").append(LoginDlg.USERID);

        try {
            PIMDBModel.getStatement().executeUpdate(sql.toString());
        } catch (Exception exp) {
            L.e("Report", " exception when updating the lastprint time" + sql, exp);
        }
    }


    /**
     * Group 1 of the first match, or 0 when nothing matches or parsing fails.
     */
    private int regexInt(String txt, String pattern) {
        try {
            Matcher m = Pattern.compile(pattern).matcher(txt);
            if (!m.find()) return 0;
            return Integer.parseInt(m.group(1));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Group 1 of the first match as a float, or 0 when nothing matches or parsing fails.
     */
    private float regexFloat(String txt, String pattern) {
        try {
            Matcher m = Pattern.compile(pattern).matcher(txt);
            if (!m.find()) return 0f;
            return Float.parseFloat(m.group(1));
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Rebuilds the report's category section as name, quantity and total columns. It finds the
     * section title, skips ahead to the header naming category and profit, converts each row and
     * stops after the TOTAL row. Returns an empty string when there is no title or no row
     * converts.
     */
    private String extractCategorySummaryWithoutProfit(String normalText, int width) {
        if (normalText == null || normalText.trim().isEmpty()) return "";

        String text = normalText.replace("\r", "");

        final String[] anchors = { "Sales & Profit by Category", "SALES & PROFIT BY CATEGORY" };

        int anchorPos = -1;
        for (String a : anchors) {
            int p = text.indexOf(a);
            if (p >= 0) { anchorPos = p; break; }
        }
        if (anchorPos < 0) return "";

        // Starting at the newline before the title keeps the whole title line in the scanned text.
        int scanStart = text.lastIndexOf('\n', anchorPos);
        if (scanStart < 0) scanStart = anchorPos;

        String tail = text.substring(scanStart);
        String[] lines = tail.split("\n");

        List<String> out = new ArrayList<>();

        String sep0 = BarUtil.getSeperatorLine(0, width);
        String sep1 = BarUtil.getSeperatorLine(1, width);

        out.add(sep0);
        out.add(center("CATEGORY SALE", width));
        out.add(sep0);
        out.add(String.format("%-20s %6s %10s", "CATEGORY", "QTY", "TOTAL"));
        out.add(sep1);

        boolean started = false;
        boolean sawAnyRow = false;

        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;

            boolean isSep = line.startsWith("---") || line.startsWith("===");

            if (!started) {
                if (looksLikeCategoryHeader(line)) started = true;
                continue;
            }

            if (isSep) continue;

            String rebuilt = rebuildCategoryRowSalesQtyNoProfit(line);
            if (rebuilt != null) {
                // stop on TOTAL
                if (line.toUpperCase(java.util.Locale.ROOT).startsWith("TOTAL ")) {
                    out.add(sep0);
                    out.add(rebuilt);
                    sawAnyRow = true;
                    break;
                }
                out.add(rebuilt);
                sawAnyRow = true;
            }
        }

        // The five header lines are always added, so more than five lines means at least one row.
        if (!sawAnyRow || out.size() <= 5) return "";
        return String.join("\n", out);
    }

    /**
     * Running quantity and total for one category, summed by add().
     */
    private static class CatStat {
        int qty;
        double total;
        CatStat() {}
        CatStat(int q, double t) { qty = q; total = t; }
        void add(int q, double t) { qty += q; total += t; }
    }

    /**
     * Same scan as extractCategorySummaryWithoutProfit, but returns quantity and total per
     * category name in report order, with the report's TOTAL row under the key 'TOTAL'. A repeated
     * name keeps its last row.
     */
    private LinkedHashMap<String, CatStat> parseCategoryRowsFromNormalReport(String normalText) {
        LinkedHashMap<String, CatStat> out = new LinkedHashMap<>();
        if (normalText == null || normalText.trim().isEmpty()) return out;

        String text = normalText.replace("\r", "");

        final String[] anchors = { "Sales & Profit by Category", "SALES & PROFIT BY CATEGORY" };

        int anchorPos = -1;
        for (String a : anchors) {
            int p = text.indexOf(a);
            if (p >= 0) { anchorPos = p; break; }
        }
        if (anchorPos < 0) return out;

        int scanStart = text.lastIndexOf('\n', anchorPos);
        if (scanStart < 0) scanStart = anchorPos;

        String tail = text.substring(scanStart);
        String[] lines = tail.split("\n");

        boolean started = false;

        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;

            if (!started) {
                if (looksLikeCategoryHeader(line)) started = true;
                continue;
            }

            boolean isSep = line.startsWith("---") || line.startsWith("===");
            if (isSep) continue;

            // stop at TOTAL
            if (line.toUpperCase(java.util.Locale.ROOT).startsWith("TOTAL ")) {
                CatStat s = parseOneCategoryLine(line); // reuse to parse qty/total
                if (s != null) out.put("TOTAL", s);
                break;
            }

            CatStat s = parseOneCategoryLine(line);
            if (s == null) continue;

            String name = extractCategoryNameFromLine(line); // "Category" left column
            if (name == null || name.trim().isEmpty()) continue;

            out.put(name.trim(), s);
        }

        return out;
    }

    /**
     * Takes up to three trailing numbers and decides which is the quantity and which the total.
     * Example: in 'Labo 29.97 3 1.46', 29.97 is not quantity-like, so the reversed try gives
     * quantity 3 and total 29.97. With two integers, as in 'Soda 12 30', the smaller is the
     * quantity: 12 and 30.00.
     */
    private CatStat parseOneCategoryLine(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (t.isEmpty()) return null;

        String lower = t.toLowerCase(java.util.Locale.ROOT);
        // Header rows are rejected here too, in case they reach this method.
        if (lower.contains("category") && lower.contains("profit")) return null;
        if (t.startsWith("Sales & Profit by Category")) return null;

        String[] parts = t.split("\\s+");
        if (parts.length < 3) return null;

        // collect trailing numeric tokens (1..3)
        List<String> nums = new ArrayList<>();
        // Scanning stops at the first non-number once numbers were found, so digits inside a name
        // stay part of the name.
        for (int i = parts.length - 1; i >= 0 && nums.size() < 3; i--) {
            String s = parts[i];
            if (s.matches("-?\\d+(?:\\.\\d+)?")) nums.add(0, s); // keep left-to-right order
            else if (!nums.isEmpty()) break;
        }

        if (nums.size() < 2) return null;

        // need at least two numbers in the row for safe qty/total extraction
        Double n0 = null, n1 = null;
        try { n0 = Double.parseDouble(nums.get(0)); } catch (Exception ignore) {}
        try { n1 = Double.parseDouble(nums.get(1)); } catch (Exception ignore) {}
        if (n0 == null || n1 == null) return null;

        // Decide which is qty vs total
        // Case A: three numeric tokens
        if (nums.size() >= 3) {
            // try qty = 1st, total = 2nd
            Integer qty = tryParseQty(nums.get(0));
            Double sales = tryParseMoney(nums.get(1));
            if (qty != null && sales != null) {
                return new CatStat(qty, sales);
            }

            // try reversed: qty = 2nd, total = 1st
            qty = tryParseQty(nums.get(1));
            sales = tryParseMoney(nums.get(0));
            if (qty != null && sales != null) {
                return new CatStat(qty, sales);
            }
            return null;
        }

        // Case B: [qty total] => only 2 tokens
        // Decide by qty-like / money-like
        Integer qty0 = tryParseQty(nums.get(0));
        Integer qty1 = tryParseQty(nums.get(1));

        if (qty0 != null && qty1 == null) {
            Double sales = tryParseMoney(nums.get(1));
            if (sales != null) return new CatStat(qty0, sales);
        }
        if (qty1 != null && qty0 == null) {
            Double sales = tryParseMoney(nums.get(0));
            if (sales != null) return new CatStat(qty1, sales);
        }

        // Ambiguous: choose smaller as qty, bigger as total
        int q = (int) Math.round(Math.min(n0, n1));
        double sales = Math.max(n0, n1);
        return new CatStat(q, sales);
    }

    /** qty-like: integer, optionally with a trailing ".0" */
    private Integer tryParseQty(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;
        if (!x.matches("-?\\d+(?:\\.0)?")) return null; // allow "31.0" as qty
        try {
            if (x.endsWith(".0")) x = x.substring(0, x.length() - 2);
            return Integer.parseInt(x);
        } catch (Exception e) {
            return null;
        }
    }

    /** money-like: 0.00, 30.00, 123.45 */
    private Double tryParseMoney(String s) {
        if (s == null) return null;
        String x = s.trim();
        if (x.isEmpty()) return null;
        if (!x.matches("-?\\d+(?:\\.\\d+)?")) return null;
        try { return Double.parseDouble(x); } catch (Exception e) { return null; }
    }

    /**
     * Drops up to three trailing numeric tokens: 'Labo 29.97 3 1.46' gives 'Labo'. Null when there
     * are fewer than three tokens or nothing is left before the numbers.
     */
    private String extractCategoryNameFromLine(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (t.isEmpty()) return null;

        String[] parts = t.split("\\s+");
        if (parts.length < 3) return null;

        // remove trailing numeric tokens (1..3)
        int idx = parts.length;
        int hit = 0;
        for (int i = parts.length - 1; i >= 0 && hit < 3; i--) {
            if (parts[i].matches("-?\\d+(?:\\.\\d+)?")) {
                idx = i;
                hit++;
            } else {
                if (hit > 0) break;
            }
        }
        if (idx <= 0) return null;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < idx; i++) {
            if (i > 0) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString().trim();
    }



    /**
     * With a mapping, report rows are summed by the accounting category they map to, and names
     * that are not mapped are left out. A new TOTAL is computed from the printed rows. The report
     * name is upper-cased to match the upper-cased keys of z2CategoryMap. Without a mapping, the
     * plain summary is used.
     */
    private String extractMappedCategorySummary(String normalText, int width) {
        if (normalText == null || normalText.trim().isEmpty()) return "";

        if (z2CategoryMap == null || z2CategoryMap.isEmpty()) {
            // no mapping: keep old behavior (pure category from report)
            return extractCategorySummaryWithoutProfit(normalText, width);
        }

        LinkedHashMap<String, CatStat> raw = parseCategoryRowsFromNormalReport(normalText);
        if (raw.isEmpty()) return "";

        LinkedHashMap<ReportDlg.AcctCategory, CatStat> agg = new LinkedHashMap<>();
        // Prefilled in enum order, so the output lists categories in that order.
        for (ReportDlg.AcctCategory c : ReportDlg.AcctCategory.values()) {
            agg.put(c, new CatStat());
        }

        for (Map.Entry<String, CatStat> e : raw.entrySet()) {
            String src = e.getKey();
            if (src == null) continue;
            // The report's own TOTAL is skipped because the total is recomputed from the mapped
            // rows.
            if ("TOTAL".equalsIgnoreCase(src)) continue; // TOTAL不要进map里，下面会重新算
            ReportDlg.AcctCategory tgt = z2CategoryMap.get(src.toUpperCase());
            if (tgt == null) continue; // unChecked (exclude)

            CatStat s = e.getValue();
            if (s == null) continue;
            CatStat acc = agg.get(tgt);
            if (acc == null) { acc = new CatStat(); agg.put(tgt, acc); }
            acc.add(s.qty, s.total);
        }

        List<String> out = new ArrayList<>();
        String sep0 = BarUtil.getSeperatorLine(0, width);
        String sep1 = BarUtil.getSeperatorLine(1, width);

        out.add(sep0);
        out.add(center("CATEGORY SALE", width));
        out.add(sep0);
        out.add(String.format("%-20s %6s %10s", "CATEGORY", "QTY", "TOTAL"));
        out.add(sep1);

        int totalQty = 0;
        double totalSales = 0.0;

        for (ReportDlg.AcctCategory c : ReportDlg.AcctCategory.values()) {
            CatStat s = agg.get(c);
            if (s == null) continue;
            // Categories with no quantity and a zero total are omitted.
            if (s.qty == 0 && Math.abs(s.total) < 1e-6) continue;

            String name = String.valueOf(c);
            if (name.length() > 20) name = name.substring(0, 20);

            out.add(String.format("%-20s %6d %10.2f", name, s.qty, s.total));
            totalQty += s.qty;
            totalSales += s.total;
        }

        out.add(sep0);
        out.add(String.format("%-20s %6d %10.2f", "TOTAL", totalQty, totalSales));

        return String.join("\n", out);
    }




    /**
     * Reformats one report row as name, quantity and total. The first trailing number is read as
     * the total and the second as the quantity, so 'Labo 29.97 3 1.46' becomes 'Labo' padded to
     * 20, then 3 and 29.97. A second number that is not an integer after removing '.0' drops the
     * row.
     */
    private String rebuildCategoryRowSalesQtyNoProfit(String line) {
        String t = line.trim();
        if (t.isEmpty()) return null;

        String lower = t.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("category") && lower.contains("profit")) return null;
        if (t.startsWith("Sales & Profit by Category")) return null;

        String[] parts = t.split("\\s+");
        if (parts.length < 3) return null;

        // numeric tokens from right: [sales qty profit] or [sales qty]
        List<String> nums = new ArrayList<>();
        for (int i = parts.length - 1; i >= 0 && nums.size() < 3; i--) {
            String s = parts[i];
            if (s.matches("-?\\d+(?:\\.\\d+)?")) nums.add(0, s);
            else if (!nums.isEmpty()) break;
        }
        if (nums.size() < 2) return null;

        Double sales = null;
        Integer qty = null;

        try { sales = Double.parseDouble(nums.get(0)); } catch (Exception ignore) {}
        try { qty = Integer.parseInt(nums.get(1).replace(".0", "")); } catch (Exception ignore) {}

        if (sales == null || qty == null) return null;

        // The name is everything before the numbers, cut to 20 characters to fit its column.
        int nameEnd = parts.length - nums.size();
        if (nameEnd <= 0) return null;

        StringBuilder nameSb = new StringBuilder();
        for (int i = 0; i < nameEnd; i++) {
            if (i > 0) nameSb.append(' ');
            nameSb.append(parts[i]);
        }

        String name = nameSb.toString();
        if (name.length() > 20) name = name.substring(0, 20);

        return String.format("%-20s %6d %10.2f", name, qty, sales);
    }

    /**
     * A header mentions a category word (English or French) together with profit or marge.
     */
    private boolean looksLikeCategoryHeader(String line) {
        String x = line.toLowerCase(java.util.Locale.ROOT);
        boolean hasCat = x.contains("category") || x.contains("catégorie");
        boolean hasProfit = x.contains("profit") || x.contains("marge");
        return hasCat && hasProfit;
    }

    /**
     * Collects distinct category names, in report order, from the category section, stopping
     * before the TOTAL row.
     */
    private List<String> extractCategoriesFromNormalReport(String normalText) {
        if (normalText == null) return new ArrayList<>();

        String text = normalText.replace("\r", "");

        // 1) anchor: section title
        final String[] anchors = { "Sales & Profit by Category", "SALES & PROFIT BY CATEGORY" };

        int anchorPos = -1;
        for (String a : anchors) {
            int p = text.indexOf(a);
            if (p >= 0) {
                anchorPos = p;
                break;
            }
        }
        if (anchorPos < 0) return new ArrayList<>();

        // 2) start scanning from beginning of the line that contains anchor
        int scanStart = text.lastIndexOf('\n', anchorPos);
        if (scanStart < 0) scanStart = anchorPos;

        String tail = text.substring(scanStart);

        String[] lines = tail.split("\n");
        boolean started = false; // after header like "Category ... Profit"
        LinkedHashSet<String> cats = new LinkedHashSet<>();

        for (String raw : lines) {
            if (raw == null) continue;
            String line = raw.trim();
            if (line.isEmpty()) continue;

            if (!started) {
                // header line usually contains "Category" and "Profit"
                if (looksLikeCategoryHeader(line)) started = true;
                continue;
            }

            // stop when reach TOTAL
            if (line.toUpperCase(java.util.Locale.ROOT).startsWith("TOTAL ")) break;

            // skip separators
            if (line.startsWith("---") || line.startsWith("===")) continue;

            String cat = parseCategoryNameFromCategoryLine(line);
            if (cat != null) {
                cat = cat.trim();
                if (!cat.isEmpty()) cats.add(cat);
            }
        }

        return new ArrayList<>(cats);
    }

    /**
     * Unlike extractCategoryNameFromLine, this strips every trailing number rather than at most
     * three, and needs only two tokens.
     */
    private String parseCategoryNameFromCategoryLine(String line) {
        // line examples:
        // "BAG                     792.00          156.33          43.80"
        // "Labo                    29.97            2.10           1.46"
        String t = (line == null) ? "" : line.trim();
        if (t.isEmpty()) return null;

        // split by spaces
        String[] parts = t.split("\\s+");

        if (parts.length < 2) return null;

        // walk from right to left past the numeric tokens;
        // everything up to the last non-numeric token is the category name.
        int idx = parts.length - 1;
        while (idx >= 0) {
            if (!parts[idx].matches("-?\\d+(?:\\.\\d+)?")) {
                break;
            }
            idx--;
        }
        // idx now is the index of last non-numeric token (category last word)
        if (idx < 0) return null; // entire line numeric? not valid

        // category name = parts[0..idx]
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= idx; i++) {
            if (i > 0) sb.append(' ');
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /**
     * Reads 'category=ACCOUNT' entries separated by '|' into a map. Entries without a name before
     * '=' are skipped, and an error returns what was read up to that point.
     */
    private Map<String, ReportDlg.AcctCategory> readFromCustOpts() {
        Map<String, ReportDlg.AcctCategory> m = new LinkedHashMap<>();
        try {
            String raw = String.valueOf(CustOpts.custOps.getValue(KEY_Z2_CATEGORY_MAP));
            if (raw == null) return m;
            raw = raw.trim();
            if (raw.isEmpty()) return m;

            String[] pairs = raw.split("\\|");
            for (String p : pairs) {
                if (p == null) continue;
                String s = p.trim();
                if (s.isEmpty()) continue;

                int eq = s.indexOf('=');
                if (eq <= 0) continue;

                String cat = s.substring(0, eq).trim();
                String acct = s.substring(eq + 1).trim();
                if (cat.isEmpty()) continue;

                m.put(cat, ReportDlg.AcctCategory.fromString(acct));
            }
        } catch (Exception ignore) {}
        return m;
    }

    /**
     * Writes the map in the same 'category=ACCOUNT|...' form, with null accounts written as AUTRE,
     * then saves CustOpts.
     */
    private void writeToCustOpts(Map<String, ReportDlg.AcctCategory> map) {
        if (map == null) map = new LinkedHashMap<>();

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ReportDlg.AcctCategory> e : map.entrySet()) {
            if (e == null) continue;
            String k = (e.getKey() == null) ? "" : e.getKey().trim();
            if (k.isEmpty()) continue;

            ReportDlg.AcctCategory v = (e.getValue() == null) ? ReportDlg.AcctCategory.AUTRE : e.getValue();

            if (sb.length() > 0) sb.append("|");
            sb.append(k).append("=").append(v.toString());
        }

        CustOpts.custOps.setKeyAndValue(KEY_Z2_CATEGORY_MAP, sb.toString());
        CustOpts.custOps.saveData();
    }

    /**
     * Runtime mapping from upper-cased included source categories to accounting categories.
     * applyZ2CategoryMapping replaces it as a whole on the event thread and the preview worker
     * reads it, so volatile makes the new map visible to the worker thread.
     */
    private volatile Map<String, ReportDlg.AcctCategory> z2CategoryMap = new LinkedHashMap<>();

    // preview 用缓存（避免每次刷新都查 DB）
    private String z2CategoryCacheKey = null;
    /**
     * Category list of the last range loaded, reused while start, end and the only-mine flag are
     * unchanged; callers always get a copy.
     */
    private List<String> z2CategoryCache = Collections.emptyList();

    /** 从 OUTPUT -> PRODUCT -> BILL 里拉“本次日期范围内”出现过的所有 CATEGORY（distinct） */
    public List<String> loadAllCategoriesForCurrentRange() {
        // Uses dlg.startTime and dlg.endTime, so they must be current; updatePreviewContentAsync
        // sets them before calling ensureZ2MappingForCurrentRange.
        String st = dlg.startTime;
        String et = dlg.endTime;

        boolean onlyMine = (dlg.getCbxShowOnlyMine() != null && dlg.getCbxShowOnlyMine().isSelected());

        String cacheKey = st + "|" + et + "|" + onlyMine;
        if (cacheKey.equals(z2CategoryCacheKey) && z2CategoryCache != null) {
            return new ArrayList<>(z2CategoryCache);
        }

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT DISTINCT TRIM(p.CATEGORY) AS CAT ");
        sql.append("FROM OUTPUT o ");
        sql.append("JOIN PRODUCT p ON o.PRODUCTID = p.ID ");
        sql.append("JOIN BILL b ON o.FOLDERID = b.ID ");
        // Both bounds are inclusive in this query.
        sql.append("WHERE b.CREATETIME >= '").append(st).append("' ");
        sql.append("AND b.CREATETIME <= '").append(et).append("' ");
        sql.append("AND (b.STATUS < ").append(0)
                .append(" OR b.STATUS = ").append(60)
                .append(" OR b.STATUS = ").append(8)
                .append(" OR b.STATUS = ").append(12)
                .append(") ");

        // 权限：普通用户仅看自己
        if ((LoginDlg.getUSERTYPE() < 2 && !BarOption.showRecordFromOtherWaiter()) || onlyMine) {
            // Same visibility rule as the bill query.
            sql.append(" AND b.EMPLOYEEID = ").append(LoginDlg.USERID).append(" ");
        }

        sql.append("ORDER BY CAT");

        List<String> list = new ArrayList<>();
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            while (rs.next()) {
                String cat = rs.getString("CAT");
                if (cat != null) cat = cat.trim();
                if (cat != null && cat.length() > 0) list.add(cat);
            }
            rs.close();
        } catch (Exception ex) {
            L.e("ReportSupport", "loadAllCategoriesForCurrentRange failed: " + sql, ex);
        }

        // Cached even when the query failed, so an empty result stays until the range or flag
        // changes.
        z2CategoryCacheKey = cacheKey;
        z2CategoryCache = new ArrayList<>(list);
        return list;
    }

    /** 从 CustOpts 读取“保存过的映射” */
    public CategoryMapResult loadSavedCategoryMappingResult() {
        // A value that is absent or unreadable becomes an empty string, which decodes to an empty
        // item list.
        String raw = null;
        try {
            Object v = CustOpts.custOps.getValue(KEY_Z2_CATEGORY_MAP);
            raw = (v == null) ? "" : String.valueOf(v);
        } catch (Exception ignore) {
            raw = "";
        }
        return decodeCategoryMapResult(raw);
    }

    /**
     * 把 categories 列表 + saved 映射 合并成 UI 展示用 items。
     * 规则：
     * - 如果某 category 已保存过：用保存值（included/target）
     * - 如果是新 category：included 和 target 都自动猜测
     */
    public List<CategoryMapItem> buildCategoryMapItems(List<String> categories, CategoryMapResult saved) {
        // Matching is case-insensitive, so a saved 'Labo' applies to 'LABO'. Rows follow the order
        // of categories and keep the range's own spelling. Saved entries that are not in the list
        // are left out.
        List<CategoryMapItem> rows = new ArrayList<>();

        Map<String, CategoryMapItem> savedBySrc = new HashMap<>();
        if (saved != null && saved.getItems() != null) {
            for (CategoryMapItem it : saved.getItems()) {
                if (it == null) continue;
                String src = it.getSourceCategory();
                if (src == null) continue;
                src = src.trim();
                if (src.length() == 0) continue;
                savedBySrc.put(src.toUpperCase(Locale.ROOT), it);
            }
        }

        if (categories != null) {
            for (String c : categories) {
                if (c == null) continue;
                String src = c.trim();
                if (src.length() == 0) continue;

                CategoryMapItem prev = savedBySrc.get(src.toUpperCase(Locale.ROOT));
                if (prev != null) {
                    rows.add(new CategoryMapItem(src, prev.isIncluded(), prev.getTargetCategory()));
                } else {
                    rows.add(new CategoryMapItem(src, guessIncluded(src), guessAcctCategory(src)));
                }
            }
        }

        return rows;
    }

    /** UI 保存按钮调用：保存到 CustOpts */
    public void saveCategoryMapping(CategoryMapResult r) {
        // Persists every item, included or not, so exclusion choices survive. Applying them at
        // runtime is a separate call.
        String raw = encodeCategoryMapResult(r);
        CustOpts.custOps.setKeyAndValue(KEY_Z2_CATEGORY_MAP, raw);
        CustOpts.custOps.saveData();
    }

    /** 把 UI 结果应用为运行时 map（只应用 included=true） */
    public void applyZ2CategoryMapping(CategoryMapResult r) {
        // Builds a new map and swaps it in with one assignment, so the worker sees either the old
        // map or the new one, never a half-built map.
        Map<String, ReportDlg.AcctCategory> m = new LinkedHashMap<>();
        if (r != null && r.getItems() != null) {
            for (CategoryMapItem it : r.getItems()) {
                if (it == null) continue;
                if (!it.isIncluded()) continue;

                String src = it.getSourceCategory();
                if (src == null) continue;
                src = src.trim();
                if (src.length() == 0) continue;

                ReportDlg.AcctCategory tgt = it.getTargetCategory();
                if (tgt == null) tgt = ReportDlg.AcctCategory.AUTRE;

                m.put(src.toUpperCase(Locale.ROOT), tgt);
            }
        }
        z2CategoryMap = m;
    }

    /** Z2 计算：只保留 included=true */
    public Map<String, ReportDlg.AcctCategory> getZ2CategoryMapIncludedOnly() {
        // Returns the live map itself, not a copy.
        return z2CategoryMap;
    }

    // -------------------- 启发式猜测 --------------------

    public boolean guessIncluded(String srcCategory) {
        // Default for a new category. It is excluded when it ends in '-', is BAG or starts with
        // 'BAG ', contains both BAT and TAX, or contains COMBO. Anything else, including null or
        // blank, is included.
        if (srcCategory == null) return true;
        String s = srcCategory.trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return true;

        if (s.endsWith("-")) return false;

        if (s.equals("BAG") || s.startsWith("BAG ")) return false;
        if (s.contains("BAT") && s.contains("TAX")) return false;
        if (s.contains("COMBO")) return false;

        return true;
    }

    public ReportDlg.AcctCategory guessAcctCategory(String srcCategory) {
        // Rules are tried in order and the first hit wins. A trailing '-' maps to FRAIS_SERVICE
        // before any other test, and 'TABAC KIT' is checked before 'TABAC' so it stays AUTRE.
        // Example: 'EPICERIE TAXABLE' starts with 'EPICERIE TAX' and maps to EPICERIE_TAX.
        if (srcCategory == null) return ReportDlg.AcctCategory.AUTRE;
        String s = srcCategory.trim().toUpperCase(Locale.ROOT);
        if (s.isEmpty()) return ReportDlg.AcctCategory.AUTRE;

        if (s.endsWith("-")) return ReportDlg.AcctCategory.FRAIS_SERVICE;

        if (s.startsWith("EPICERIE TAX") || s.contains("QUECAN")) return ReportDlg.AcctCategory.EPICERIE_TAX;
        if (s.equals("EPICERIE") || s.contains("LAIT") || s.contains("PAIIN")) return ReportDlg.AcctCategory.EPICERIE_NON_TAX;

        if (s.equals("LOTO") || s.equals("INSTANT")) return ReportDlg.AcctCategory.LOTO;

        if (s.contains("TABAC KIT")) return ReportDlg.AcctCategory.AUTRE;
        if (s.contains("BENSON") || s.contains("IMPERIAL") || s.contains("JTI MD") || s.contains("TABAC"))
            return ReportDlg.AcctCategory.TABAC;

        if (s.contains("BIERE") || s.contains("LABATT") || s.contains("MOLSON") || s.contains("SLEEMAN") || s.contains("POPPERS"))
            return ReportDlg.AcctCategory.BIERE_ALCOOL;

        if (s.contains("IDEALTEL") || s.contains("RIA")) return ReportDlg.AcctCategory.FRAIS_SERVICE;

        return ReportDlg.AcctCategory.AUTRE;
    }

    // -------------------- 编解码（Result <-> String） --------------------

    private String encodeCategoryMapResult(CategoryMapResult r) {
        // Each entry is 'encodedName=flag,ENUM', joined by '|'. For example, 'Epicerie Tax'
        // included as EPICERIE_TAX becomes 'Epicerie+Tax=1,EPICERIE_TAX'. URL encoding turns any
        // '=', ',' or '|' in a name into a %-escape, so names cannot break the separators.
        if (r == null || r.getItems() == null) return "";
        StringBuilder sb = new StringBuilder();

        for (CategoryMapItem it : r.getItems()) {
            if (it == null) continue;
            String src = it.getSourceCategory();
            if (src == null) continue;
            src = src.trim();
            if (src.length() == 0) continue;

            int included = it.isIncluded() ? 1 : 0;
            ReportDlg.AcctCategory tgt = it.getTargetCategory();
            if (tgt == null) tgt = ReportDlg.AcctCategory.AUTRE;

            // "enc=1,FRAIS_SERVICE"
            if (sb.length() > 0) sb.append("|");
            sb.append(urlEnc(src)).append("=").append(included).append(",").append(tgt.name());
        }

        return sb.toString();
    }

    /**
     * Reverses encodeCategoryMapResult. '1' or 'true' means included. Entries without a name, or
     * without a comma after the '=', are skipped.
     */
    private CategoryMapResult decodeCategoryMapResult(String raw) {
        CategoryMapResult r = new CategoryMapResult();
        List<CategoryMapItem> items = new ArrayList<>();

        if (raw == null) raw = "";
        raw = raw.trim();
        if (raw.length() == 0) {
            r.setItems(items);
            return r;
        }

        String[] pairs = raw.split("\\|");
        for (String p : pairs) {
            if (p == null) continue;
            String s = p.trim();
            if (s.length() == 0) continue;

            int eq = s.indexOf('=');
            if (eq <= 0) continue;

            String srcEnc = s.substring(0, eq).trim();
            String right = s.substring(eq + 1).trim();

            String src = urlDec(srcEnc);
            if (src == null) src = "";
            src = src.trim();
            if (src.length() == 0) continue;

            int comma = right.indexOf(',');
            if (comma <= 0) continue;

            String incStr = right.substring(0, comma).trim();
            String acctStr = right.substring(comma + 1).trim();

            boolean included = "1".equals(incStr) || "true".equalsIgnoreCase(incStr);
            ReportDlg.AcctCategory acct = ReportDlg.AcctCategory.fromString(acctStr);

            items.add(new CategoryMapItem(src, included, acct));
        }

        r.setItems(items);
        return r;
    }

    /**
     * Falls back to the raw text if encoding throws.
     */
    private String urlEnc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    /**
     * Falls back to the raw text if decoding throws, for example on a malformed %-escape.
     */
    private String urlDec(String s) {
        try { return URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }
}
