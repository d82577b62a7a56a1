/*
 * Lists the stock-in and refund plans of a period in an upper table and the summed products of the
 * selected plans in a lower one. initContent fills the plans list and the table rows in step, so a
 * table row index is also an index into plans; the selection listener and openSelected both depend
 * on that. Selection changes call showItems, and a double-click or the Open button calls
 * openSelected, which hands the plan to the sales screen after closing the dialog.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.StockHistorySummary;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

/**
 * The stock-in and refund plans of a period (BILL status 51 and 52, completed 61 and 62), newest
 * first, with the products of the selected ones added up. A plan opens back in the sales screen.
 */
public class StockAndRefundHistoryDlg extends JDialog {
    /** The plans; no row means there was none in the period. */
    public PIMTable tblContent = new PIMTable();
    /**
     * Lower table: the products of the plans selected in tblContent, refilled on every settled
     * selection change.
     */
    PIMTable tblItems = new PIMTable();
    /**
     * Seven column titles; each row built in initContent must keep the same seven values in this
     * order.
     */
    private final String[] header = {BarFrame.consts.Time(), BarFrame.consts.BILL(), BarFrame.consts.Status(),
            BarFrame.consts.Categary(), BarFrame.consts.Note(), BarFrame.consts.Total(), BarFrame.consts.Employee()};
    /**
     * Three columns; StockHistorySummary rows are read with the amount at index 2.
     */
    private final String[] itemHeader = {BarFrame.consts.Count(), BarFrame.consts.ProdName(), BarFrame.consts.Total()};
    /** The listed plans, in the order of the table's rows. */
    final List<SalesHistoryDlg.BillRow> plans = new ArrayList<>();

    public StockAndRefundHistoryDlg(BarFrame owner) {
        super(owner, BarFrame.consts.STOCK_IN() + " / " + BarFrame.consts.Refund());
        tblContent.setRowHeight(28);
        tblItems.setRowHeight(24);
        // Reacts only once a selection change has settled, so a drag over many rows loads the
        // items once rather than per step.
        tblContent.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) showItems();
        });
        tblContent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) openSelected();
            }
        });
        JButton btnOpen = new JButton("Open");
        JButton btnClose = new JButton(BarFrame.consts.Close());
        btnOpen.addActionListener(e -> openSelected());
        btnClose.addActionListener(e -> dispose());

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tblContent), new JScrollPane(tblItems));
        // Extra height is split evenly between the plans and the items.
        split.setResizeWeight(0.5);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOpen);
        buttons.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(1000, 640);
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    /** Lists the plans created from start to end ("yyyy-MM-dd HH:mm:ss", both included). */
    public void initContent(String start, String end) {
        // Clearing plans before refilling keeps it parallel to the new table rows; stale entries
        // would shift every index.
        plans.clear();
        List<Object[]> rows = new ArrayList<>();
        // LEFT JOIN keeps plans whose employee row is missing; their employee column is then shown
        // empty.
        String sql = "SELECT bill.ID, bill.CREATETIME, bill.TABLEID, bill.BILLINDEX, bill.OPENTIME, bill.TOTAL, bill.STATUS, "
                + "bill.COMMENT, bill.PLAN_NOTE, employee.NNAME FROM bill LEFT JOIN employee ON employee.ID = bill.EMPLOYEEID WHERE "
                + SalesHistoryTime.range(start, end) + "AND bill.STATUS IN (51, 52, 61, 62) ORDER BY " + SalesHistoryTime.ORDER_BY;
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                SalesHistoryDlg.BillRow plan = new SalesHistoryDlg.BillRow(rs.getInt("ID"), rs.getString("TABLEID"), rs.getString("OPENTIME"),
                        rs.getString("BILLINDEX"), rs.getInt("STATUS"), rs.getInt("TOTAL"));
                plans.add(plan);
                String comment = rs.getString("COMMENT"), note = rs.getString("PLAN_NOTE"), employee = rs.getString("NNAME");
                // TOTAL is read as cents and the minus goes before the money sign: a total of
                // -1250 becomes "-" + sign + formatMoney(12.5).
                rows.add(new Object[] {rs.getString("CREATETIME"), String.valueOf(plan.id), statusText(plan.status),
                        comment == null ? "" : comment, note == null ? "" : note.trim().replace("\n", " / "),
                        (plan.total < 0 ? "-" : "") + BarOption.getMoneySign() + BarUtil.formatMoney(Math.abs(plan.total) / 100.0), employee == null ? "" : employee});
            }
        } catch (SQLException e) {
            // Rows read before the error are still shown, and plans still matches them.
            ErrorUtil.write(e);
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        // The items table is emptied because the new rows replace any earlier selection.
        tblContent.setDataVector(rows.toArray(new Object[0][]), header);
        tblItems.setDataVector(new Object[0][], itemHeader);
    }

    /** "Stock-in Plan", "Stock-in Plan - Accepted", "Refund Plan" or "Refund Plan - Refunded". */
    private static String statusText(int status) {
        // Only 51, 52, 61 and 62 are selected in initContent, so the default branch stands for 62.
        switch (status) {
            case 51: return "Stock-in Plan";
            case 61: return "Stock-in Plan - Accepted";
            case 52: return "Refund Plan";
            default: return "Refund Plan - Refunded";
        }
    }

    /** Shows the products of the selected plans, quantities and amounts added up per product. */
    private void showItems() {
        Set<Integer> ids = new LinkedHashSet<>();
        // Row indexes without a plan are skipped; the set keeps each plan id once, in selection
        // order.
        for (int row : tblContent.getSelectedRows())
            if (row < plans.size()) ids.add(plans.get(row).id);
        Object[][] rows = new Object[0][];
        try {
            // On a failed load the items table is shown empty.
            rows = StockHistorySummary.load(PIMDBModel.getConnection(), ids, 2);
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        for (Object[] row : rows)
            row[2] = BarOption.getMoneySign() + ((BigDecimal) row[2]).toPlainString();
        tblItems.setDataVector(rows, itemHeader);
    }

    /** The selected plan becomes the current bill of the sales screen; the dialog closes. */
    private void openSelected() {
        // With several rows selected, only the first selected one is opened.
        int row = tblContent.getSelectedRow();
        if (row < 0 || row >= plans.size()) {
            BarUtil.showMessageDialog(this, BarFrame.consts.NoBillSeleted());
            return;
        }
        SalesHistoryDlg.BillRow plan = plans.get(row);
        // The dialog closes before the sales screen takes over the plan.
        dispose();
        SalesHistoryDlg.openInSalesScreen(plan.id, plan.table, plan.openTime, plan.billIndex);
    }
}
