/*
 * A Swing dialog with two modes chosen by the constructor. In report mode it holds a time range, a
 * batch number and the report options, and shows a preview; ReportSupport does the loading,
 * formatting and printing. An edited field is committed through ReportFieldCommitGroup to
 * commitField, which restarts a one-shot 300 ms timer that rebuilds the preview. The
 * stopTriggerEventflag and programmaticChangeFlag flags are shared with ReportSupport so the
 * listeners here ignore changes it makes itself. In shift mode, support and previewTimer are null,
 * and formatShiftReport builds the report for one shift, which the user can step through, print or
 * sign out of.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_Settlement;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.EmployeeWageService;
import org.fentaro.client.platform.bar.net.bean.Hardware;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;

/**
 * The sales report dialog: the range and batch fields, the report options, the preview and the
 * print/close-batch button (its logic is in ReportSupport). Built with a ShiftReportData it is
 * the shift report of END SHIFT instead.
 */
public class ReportDlg extends JDialog {

    /** The accounting groups of the Z2 category summary, in the order it prints them. */
    public static enum AcctCategory {
        /**
         * Each constant carries the label that toString returns; fromString matches either this
         * label or the constant name.
         */
        EPICERIE_TAX("EPICERIE TAX"), EPICERIE_NON_TAX("EPICERIE NON TAX"), BIERE_ALCOOL("BIERE/ALCOOL"), TABAC("TABAC"),
        LOTO("LOTO"), FRAIS_SERVICE("FRAIS SERVICE"), AUTRE("AUTRE");

        private final String label;

        AcctCategory(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /** The group named by name() or toString() (case ignored); AUTRE for anything else. */
        public static AcctCategory fromString(String text) {
            // Null gives AUTRE; otherwise the trimmed text is compared without case, so "
            // biere/alcool " gives BIERE_ALCOOL and "Biere" falls through to AUTRE.
            if (text != null) {
                for (AcctCategory c : values())
                    if (c.name().equalsIgnoreCase(text.trim()) || c.label.equalsIgnoreCase(text.trim())) return c;
            }
            return AUTRE;
        }
    }

    /** The range shown, "yyyy-MM-dd HH:mm:ss". */
    String startTime;
    /**
     * Same format as startTime; in shift mode both are taken from the shift shown.
     */
    String endTime;
    /** The open batch number (user type 2) or all batch numbers, highest first (higher types). */
    String curBatchIdx;
    /** What Print sends to the printer: the report of the last preview. */
    List<String> formattedString = new ArrayList<>();
    /** Raised while ReportSupport unticks Z2 itself. */
    boolean programmaticChangeFlag;
    /** Raised while ReportSupport rewrites the fields; their events are then ignored. */
    boolean stopTriggerEventflag;

    /**
     * Must stay declared above the label and check box fields, because their initializers read it
     * and initializers run in declaration order.
     */
    private final BarDlgConst consts = BarFrame.consts;
    /**
     * Null in shift mode, so only report-mode controls may call into it.
     */
    final ReportSupport support;
    /**
     * Null in shift mode; restartPreviewTimer and dispose check for that.
     */
    private final Timer previewTimer;
    /**
     * Set only by buildReportUI and closed in dispose.
     */
    private ReportFieldCommitGroup commitGroup;
    private String printerIP;

    /**
     * The column counts (4 for years, 2 for the rest) only size the fields; they do not limit what
     * can be typed.
     */
    private final JTextField tfdYearFrom = field(4), tfdMonthFrom = field(2), tfdDayFrom = field(2),
            tfdHourFrom = field(2), tfdMinuteFrom = field(2), tfdSecondFrom = field(2);
    private final JTextField tfdYearTo = field(4), tfdMonthTo = field(2), tfdDayTo = field(2),
            tfdHourTo = field(2), tfdMinuteTo = field(2), tfdSecondTo = field(2);
    private final JLabel lblCloseBatch = new JLabel(consts.barchIndex());
    private final JTextField valBatchID = field(8);
    private final JCheckBox rbZ2Report = new JCheckBox("Z2");
    private final JCheckBox cbxShowOnlyMine = new JCheckBox(consts.showOnlyMine());
    private final JCheckBox showDishSumaryInReport = new JCheckBox(consts.showProductSale());
    private final JCheckBox groupProductSaleByCategoryInReport = new JCheckBox("Group by category");
    private final JCheckBox showMissingCostSectionInReport = new JCheckBox("Missing cost");
    private final JCheckBox showCategorySumaryInReport = new JCheckBox(consts.showCategorySale());
    private final JTextArea previewArea = new JTextArea();

    /** The shift shown in shift mode, and the start of the logged-in user's current one. */
    private Cmd_Settlement.ShiftReportData shift;
    /**
     * Null unless the shift the dialog opened with belongs to the logged-in user; printShift
     * compares against it.
     */
    private String currentShiftStart;

    /** The sales report of the open batch (or of today). */
    public ReportDlg(BarFrame owner) {
        super(owner, BarUtil.removeHTMLTAG(BarFrame.consts.Report()));
        support = new ReportSupport(this);
        // Because the timer does not repeat and restart resets the wait, a burst of changes yields
        // one rebuild, 300 ms after the last one.
        previewTimer = new Timer(300, e -> support.updatePreviewContentAsync());
        previewTimer.setRepeats(false);
        // The controls are built before the content is loaded, since loading writes into the
        // fields, and support is assigned first so the listeners wired here can reach it.
        buildReportUI();
        support.initContentFromDBAndRefresh();
    }

    /** The shift report of END SHIFT. */
    public ReportDlg(BarFrame owner, Cmd_Settlement.ShiftReportData shift) {
        super(owner, BarUtil.removeHTMLTAG(BarFrame.consts.END_SHIFT()));
        // This mode builds no range fields, options or batch field, so nothing in it reaches
        // support or the timer.
        support = null;
        previewTimer = null;
        buildShiftUI();
        // Remembers the start of the logged-in user's own shift, which makes printing that shift
        // update the last print time.
        if (shift.shiftRef.employeeId == LoginDlg.USERID) currentShiftStart = shift.shiftRef.startTime;
        showShift(shift);
    }

    private static JTextField field(int columns) {
        JTextField f = new JTextField(columns);
        f.setHorizontalAlignment(JTextField.CENTER);
        return f;
    }

    /**
     * Shared by both modes; it installs the BorderLayout that both builders add to. The height is
     * 860, or the screen height minus 40 if that is smaller (728 on a 768-pixel screen).
     */
    private void buildPreview() {
        previewArea.setEditable(false);
        previewArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(previewArea), BorderLayout.CENTER);
        setSize(760, Math.min(CustOpts.SCRHEIGHT - 40, 860));
        BarUtil.positionDialogOnIcuposScreen(this, getOwner());
    }

    private void buildReportUI() {
        buildPreview();
        // A single column with one row for each panel added: From, To, the batch row and the
        // options row.
        JPanel range = new JPanel(new GridLayout(0, 1));
        range.add(row(new JLabel(consts.FROM()), tfdYearFrom, new JLabel("-"), tfdMonthFrom, new JLabel("-"), tfdDayFrom,
                tfdHourFrom, new JLabel(":"), tfdMinuteFrom, new JLabel(":"), tfdSecondFrom,
                button("<", e -> support.onLeftDay()), button(consts.today(), e -> support.onToday()), button(">", e -> support.onRightDay())));
        range.add(row(new JLabel(consts.TO()), tfdYearTo, new JLabel("-"), tfdMonthTo, new JLabel("-"), tfdDayTo,
                tfdHourTo, new JLabel(":"), tfdMinuteTo, new JLabel(":"), tfdSecondTo,
                button("<<", e -> support.onLeftMonth()), button(BarUtil.removeHTMLTAG(consts.thisMonth()), e -> support.onThisMonth()),
                button(">>", e -> support.onRightMonth())));
        range.add(row(lblCloseBatch, valBatchID, rbZ2Report, cbxShowOnlyMine));
        range.add(row(showDishSumaryInReport, groupProductSaleByCategoryInReport, showCategorySumaryInReport, showMissingCostSectionInReport));
        getContentPane().add(range, BorderLayout.NORTH);

        JPanel buttons = row(button("Z2 Category Mapping", e -> editCategoryMapping()), button("Profit Trend", e -> new ProfitTrendDialog(this).setVisible(true)),
                button("Daily Profit Curve", e -> new DailyProfitCurveDialog(this).setVisible(true)));
        // The wage report is offered only to user type 2 and above.
        if (LoginDlg.getUSERTYPE() >= 2) buttons.add(button(consts.SALARY(), e -> showWages()));
        buttons.add(button(consts.PRINT(), e -> support.onPrint()));
        buttons.add(button(consts.Close(), e -> dispose()));
        getContentPane().add(buttons, BorderLayout.SOUTH);

        // the report options the printed report follows are kept as settings
        showDishSumaryInReport.setSelected(BarOption.isShowDishSumaryInReport());
        // Missing cost and show-only-mine are not restored from the settings; they start unticked
        // each time.
        groupProductSaleByCategoryInReport.setSelected(BarOption.isGroupProductSaleByCategoryInReport());
        showCategorySumaryInReport.setSelected(BarOption.isShowCategorySumaryInReport());
        // Grouping applies only to the product sales list, so it is usable only while that list is
        // shown.
        groupProductSaleByCategoryInReport.setEnabled(showDishSumaryInReport.isSelected());
        // Each of these three options is saved under its key as "true" or "false" when clicked.
        option(showDishSumaryInReport, "showDishSumaryInReport");
        option(groupProductSaleByCategoryInReport, "GroupProductSaleByCategoryInReport");
        option(showCategorySumaryInReport, "showCategorySumaryInReport");
        // These two options are not saved; they only refresh the preview.
        cbxShowOnlyMine.addActionListener(e -> restartPreviewTimer());
        showMissingCostSectionInReport.addActionListener(e -> restartPreviewTimer());
        // An item listener fires on both select and deselect, so both directions go through
        // onToggleZ2.
        rbZ2Report.addItemListener(e -> {
            if (stopTriggerEventflag) return;
            // Read before onToggleZ2 runs, so that only a user's click reloads the open batch; an
            // untick made by ReportSupport does not.
            boolean byUser = !programmaticChangeFlag;
            support.onToggleZ2();
            // the other mode has its own batches: show its open batch
            if (byUser) support.initContentFromDBAndRefresh();
        });

        // The twelve range fields and the batch field, all committed as one group.
        List<JTextComponent> fields = Arrays.asList(tfdYearFrom, tfdMonthFrom, tfdDayFrom, tfdHourFrom, tfdMinuteFrom, tfdSecondFrom,
                tfdYearTo, tfdMonthTo, tfdDayTo, tfdHourTo, tfdMinuteTo, tfdSecondTo, valBatchID);
        // The group receives the range panel, the fields, a check that is false while
        // stopTriggerEventflag is raised, a callback that stops the preview timer, and
        // commitField.
        commitGroup = new ReportFieldCommitGroup(range, fields, () -> !stopTriggerEventflag, previewTimer::stop, this::commitField);
        // Enter moves focus to the range panel, which takes it off the fields just as clicking
        // elsewhere would, so a commit follows.
        for (JTextComponent f : fields) ((JTextField) f).addActionListener(e -> range.requestFocusInWindow());
    }

    /** A typed range or batch number is taken once the user leaves the fields. */
    private void commitField(JTextComponent field) {
        // The batch field's raw text goes to ReportSupport, which resolves the range for that
        // batch.
        if (field == valBatchID) {
            support.applyNewBatchID(valBatchID.getText());
            return;
        }
        // A typed date means the range is no longer a batch, so the batch number is cleared and
        // greyed and Z2 may be unticked before the new times are read and the preview is
        // scheduled.
        valBatchID.setText("");
        setBatchFieldActive(false);
        support.uncheckZ2ModeIfNeeded();
        support.updateStartAndEndTimeFromFields();
        restartPreviewTimer();
    }

    private void option(JCheckBox box, String key) {
        // After saving, the grouping box is re-enabled only while Z2 is off and the product sales
        // list is on.
        box.addActionListener(e -> {
            CustOpts.custOps.setKeyAndValue(key, String.valueOf(box.isSelected()));
            groupProductSaleByCategoryInReport.setEnabled(!rbZ2Report.isSelected() && showDishSumaryInReport.isSelected());
            restartPreviewTimer();
        });
    }

    private static JPanel row(java.awt.Component... parts) {
        // Left-aligned, with a 4-pixel horizontal and 2-pixel vertical gap.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        for (java.awt.Component c : parts) p.add(c);
        return p;
    }

    private static JButton button(String text, java.awt.event.ActionListener action) {
        JButton b = new JButton(text);
        b.addActionListener(action);
        return b;
    }

    /** The Z2 category mapping of the categories sold in the range; OK saves and applies it. */
    private void editCategoryMapping() {
        // Rows are built from the categories sold in the current range together with the saved
        // mapping.
        List<CategoryMapItem> rows = support.buildCategoryMapItems(support.loadAllCategoriesForCurrentRange(),
                support.loadSavedCategoryMappingResult());
        CategoryMapDialog dlg = new CategoryMapDialog(this, rows);
        dlg.setVisible(true);
        // The result is read as soon as setVisible returns; cancelling saves nothing and leaves
        // the preview as it is.
        if (!dlg.isOk()) return;
        CategoryMapResult result = dlg.getResult();
        // The mapping is saved first, then applied to the Z2 totals, then the preview is
        // refreshed.
        support.saveCategoryMapping(result);
        support.applyZ2CategoryMapping(result);
        restartPreviewTimer();
    }

    /** The wages of the employees who worked in the range. */
    private void showWages() {
        StringBuilder text = new StringBuilder(consts.FROM() + ": " + startTime + "\n" + consts.TO() + ": " + endTime + "\n\n");
        try {
            // Each row is laid out as name padded to 16, h:mm, the rate in dollars over its unit,
            // and the wage; for example, 135 minutes prints as 2:15 and 1550 rate cents are passed
            // as 15.5.
            for (EmployeeWageService.WageReportRow r : EmployeeWageService.calculateWagesForReport(startTime, endTime))
                text.append(String.format("%-16s %3d:%02d  %8s/%-6s %10s%n", r.employeeName, r.workedMinutes / 60, r.workedMinutes % 60,
                        BarUtil.formatMoney(r.rateCents / 100.0), r.rateUnit, BarUtil.formatMoney(r.wageCents / 100.0)));
        } catch (Exception e) {
            // On failure the message is appended after any rows already written, and the dialog is
            // still shown.
            L.e("ReportDlg", "wage report failed", e);
            text.append(e.getMessage());
        }
        JTextArea area = new JTextArea(text.toString());
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
        JOptionPane.showMessageDialog(this, new JScrollPane(area), consts.SALARY(), JOptionPane.PLAIN_MESSAGE);
    }

    // ---- shift mode ----

    private void buildShiftUI() {
        buildPreview();
        // Shift mode has only navigation, Print, sign-out and Close; there are no range fields or
        // options.
        JButton signOut = button(consts.CheckOut(), e -> signOut());
        JPanel buttons = row(button("<", e -> moveShift(true)), button(">", e -> moveShift(false)),
                button(consts.PRINT(), e -> printShift()), signOut, button(consts.Close(), e -> dispose()));
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    private void showShift(Cmd_Settlement.ShiftReportData data) {
        shift = data;
        startTime = data.shiftRef.startTime;
        endTime = data.shiftRef.endTime;
        // The preview and the printer use the same chunks; stripTailToPreviewText derives the
        // preview text from them.
        formattedString = formatShiftReport(data);
        previewArea.setText(ReportSupport.stripTailToPreviewText(formattedString));
        // Scrolls back to the top for each newly shown shift.
        previewArea.setCaretPosition(0);
    }

    /** The previous or next shift (of any employee for a manager). */
    private void moveShift(boolean previous) {
        // Managers (type 2 and above) may step into other employees' shifts; a null result means
        // there is no adjacent shift, and the current one stays on screen.
        Cmd_Settlement.ShiftRef ref = Cmd_Settlement.findAdjacentShift(shift.shiftRef, previous, LoginDlg.getUSERTYPE() >= 2);
        if (ref == null) return;
        try {
            showShift(Cmd_Settlement.loadShiftData(ref));
        } catch (Exception e) {
            // A load failure is logged and the shift already shown stays on screen.
            L.e("ReportDlg", "failed to load the shift", e);
        }
    }

    /** Prints the shift; printing one's current shift ends it, so the next shift starts there. */
    private void printShift() {
        // The first printer of the menu panel is used; a null IP is passed when there is none.
        Hardware[] printers = BarFrame.menuPanel == null ? new Hardware[0] : BarFrame.menuPanel.getPrinters();
        PrintService.printReport(printers.length == 0 ? null : printers[0].getIp(), formattedString);
        // Only the logged-in user's own shift that the dialog opened with updates the last print
        // time, and it is set to the end of that shift.
        if (shift.shiftRef.employeeId == LoginDlg.USERID && shift.shiftRef.startTime.equals(currentShiftStart))
            ReportSupport.updateLastPrintTime(endTime);
    }

    /** Signs the logged-in employee out: the open shift row is closed and its pay added to what is owed. */
    private void signOut() {
        // A false return shows an invalid-input message and leaves the shift as it was.
        if (!SignInOutListDlg.signOut()) {
            BarUtil.showMessageDialog(this, consts.InvalidInput());
            return;
        }
        BarUtil.showMessageDialog(this, consts.CheckOut() + ": " + LoginDlg.USERNAME + "  " + BarUtil.df.format(new java.util.Date()));
        try {
            // The same shift is reloaded so the report includes the closed sign-in row and its
            // pay.
            showShift(Cmd_Settlement.loadShiftData(shift.shiftRef));
        } catch (Exception e) {
            L.e("ReportDlg", "failed to reload the shift", e);
        }
    }

    /** The shift report as print chunks: head, bills and refunds, tenders, products, wage; then feed and cut. */
    static List<String> formatShiftReport(Cmd_Settlement.ShiftReportData data) {
        BarDlgConst c = BarFrame.consts;
        int width = BarUtil.getPreferedWidth();
        String sep = BarUtil.getSeperatorLine(1, width);
        Cmd_Settlement.ShiftRef ref = data.shiftRef;
        StringBuilder head = new StringBuilder("\n");
        String title = BarUtil.removeHTMLTAG(c.END_SHIFT());
        // Centres the title: width 48 and a 9-character title give 19 leading spaces; a title
        // wider than the line gets none.
        head.append(BarUtil.generateString(Math.max(0, (width - title.length()) / 2), " ")).append(title).append("\n");
        head.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        head.append(c.Operator()).append(": ").append(ref.employeeName).append("\n");
        head.append(c.FROM()).append(": ").append(ref.startTime).append("\n");
        head.append(c.TO()).append(": ").append(ref.endTime).append("\n").append(sep).append("\n");
        int sales = 0, refunds = 0, refundCents = 0;
        for (Bill b : data.billList) {
            // A status below -1 marks a refund and holds minus the refunded cents; status -1250
            // adds 1250 to refundCents, which then prints as -12.50. Every other status counts as
            // a sale.
            if (b.getStatus() < -1) {
                refunds++;
                refundCents -= b.getStatus();
            } else {
                sales++;
            }
        }
        // Number is the count of all bills in the shift, sales and refunds together.
        head.append(line("Number", String.valueOf(sales + refunds), width)).append("\n");
        head.append(line(c.Refund() + " (" + refunds + ")", BarUtil.formatMoney(-refundCents / 100.0), width)).append("\n");
        ArrayList<String> out = new ArrayList<>();
        out.add(head.toString());
        // The payment and waiter summary is given a copy of the bill list and adds its own chunks
        // after the head.
        PrintService.pushPaymentAndWaiterSummaryForReport(out, new ArrayList<>(data.billList), width);

        // Products are keyed by their language-2 name and kept in first-sold order; the value
        // holds the summed quantity followed by the two stock figures.
        Map<String, int[]> products = new LinkedHashMap<>();
        for (Dish d : data.outputList) {
            int[] v = products.computeIfAbsent(d.getLanguage(2), k -> new int[3]);
            v[0] += BarUtil.extractRealQty(d.getNum());
            // The stock figures are those of the last dish with that name; they are overwritten,
            // not added.
            v[1] = d.getStock1();
            v[2] = d.getStock2();
        }
        StringBuilder items = new StringBuilder(sep).append("\n");
        for (Map.Entry<String, int[]> e : products.entrySet())
            items.append(line(e.getValue()[0] + "x " + e.getKey(), e.getValue()[1] + " / " + e.getValue()[2], width)).append("\n");
        try {
            // Only the wage row of the shift's own employee is printed, with its hours as h:mm.
            for (EmployeeWageService.WageReportRow r : EmployeeWageService.calculateWagesForReport(ref.startTime, ref.endTime))
                if (r.employeeId == ref.employeeId)
                    items.append(sep).append("\n").append(line(c.Salary() + " (" + r.workedMinutes / 60 + ":" + String.format("%02d", r.workedMinutes % 60) + ")",
                            BarUtil.formatMoney(r.wageCents / 100.0), width)).append("\n");
        } catch (Exception e) {
            // A wage failure is logged and the report prints without the salary line.
            L.e("ReportDlg", "shift wage failed", e);
        }
        out.add(items.toString());
        // Paper feed, followed by the "cut" chunk that ends the print job.
        out.add("\n\n\n\n\n\n");
        out.add("cut");
        return out;
    }

    private static String line(String left, String right, int width) {
        // At least one space is kept between the two parts, and nothing is cut off. At width 32,
        // "Number" and "12" get 24 spaces; text longer than the width simply overruns it.
        return left + BarUtil.generateString(Math.max(1, width - left.length() - right.length()), " ") + right;
    }

    // ---- what ReportSupport uses ----

    /** (Re)starts the short wait after which the preview is rebuilt. */
    public void restartPreviewTimer() {
        // Does nothing in shift mode, where there is no timer.
        if (previewTimer != null) previewTimer.restart();
    }

    /** Shows whether the range is exactly the batch in the batch field. */
    public void setBatchFieldActive(boolean active) {
        // Black means the range is exactly that batch; grey means the range was typed.
        valBatchID.setForeground(active ? Color.BLACK : Color.GRAY);
    }

    public JLabel getLblCloseBatch() { return lblCloseBatch; }

    public JTextField getValBatchID() { return valBatchID; }

    public JCheckBox getCbxShowOnlyMine() { return cbxShowOnlyMine; }

    public AbstractButton getRbZ2Report() { return rbZ2Report; }

    public JCheckBox getShowDishSumaryInReport() { return showDishSumaryInReport; }

    public JCheckBox getGroupProductSaleByCategoryInReport() { return groupProductSaleByCategoryInReport; }

    public JCheckBox getShowMissingCostSectionInReport() { return showMissingCostSectionInReport; }

    public JCheckBox getShowCategorySumaryInReport() { return showCategorySumaryInReport; }

    public JTextComponent getPreviewArea() { return previewArea; }

    public String getPrinterIP() { return printerIP; }

    public void setPrinterIP(String ip) { printerIP = ip; }

    public JTextField getTfdYearFrom() { return tfdYearFrom; }

    public JTextField getTfdMonthFrom() { return tfdMonthFrom; }

    public JTextField getTfdDayFrom() { return tfdDayFrom; }

    public JTextField getTfdHourFrom() { return tfdHourFrom; }

    public JTextField getTfdMinuteFrom() { return tfdMinuteFrom; }

    public JTextField getTfdSecondFrom() { return tfdSecondFrom; }

    public JTextField getTfdYearTo() { return tfdYearTo; }

    public JTextField getTfdMonthTo() { return tfdMonthTo; }

    public JTextField getTfdDayTo() { return tfdDayTo; }

    public JTextField getTfdHourTo() { return tfdHourTo; }

    public JTextField getTfdMinuteTo() { return tfdMinuteTo; }

    public JTextField getTfdSecondTo() { return tfdSecondTo; }

    @Override
    public void dispose() {
        // Stopping the timer first prevents a pending rebuild from running after the dialog is
        // gone; the commit group exists only in report mode.
        if (previewTimer != null) previewTimer.stop();
        if (commitGroup != null) commitGroup.close();
        super.dispose();
    }
}
