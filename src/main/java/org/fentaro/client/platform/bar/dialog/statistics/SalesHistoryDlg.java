/*
 * A modal dialog that lists the bills of a period and starts a refund of one of them. forRefund is
 * its only public constructor, and initContent(start, end) fills it. The sales list is filled in
 * step with the table rows, so a row index picks the BillRow used both to load that bill's items
 * into the lower table and to open it. Refunding checks the status, closes the dialog and opens
 * the bill in the sales screen with the "-" button enabled.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

/**
 * The sales of a period, newest first, with the items of the one selected. For a refund the chosen
 * paid sale opens in the sales screen, where "-" takes the refunded items off and a payment button
 * refunds them (Cmd_Pay, Cmd_Refund.finalizeRefundEdit).
 */
public class SalesHistoryDlg extends JDialog {
    PIMTable tblContent = new PIMTable();
    PIMTable tblItems = new PIMTable();
    private final String[] header = {BarFrame.consts.Time(), BarFrame.consts.BILL(), BarFrame.consts.Total(),
            BarFrame.consts.Employee(), BarFrame.consts.Status()};
    private final String[] itemHeader = {BarFrame.consts.Count(), BarFrame.consts.ProdName(), BarFrame.consts.Total()};
    /** The listed sales, in the order of the table's rows. */
    final List<BillRow> sales = new ArrayList<>();

    /** A listed BILL row: what opens it in the sales screen. */
    static final class BillRow {
        final int id;
        final String table;
        final String openTime;
        final String billIndex;
        /**
         * A negative status holds minus the refunded cents.
         */
        final int status;
        /**
         * In cents.
         */
        final int total;

        BillRow(int id, String table, String openTime, String billIndex, int status, int total) {
            this.id = id;
            this.table = table;
            this.openTime = openTime;
            this.billIndex = billIndex;
            this.status = status;
            this.total = total;
        }
    }

    /** The history for a customer refund of a past sale. */
    public static SalesHistoryDlg forRefund(BarFrame owner) {
        return new SalesHistoryDlg(owner);
    }

    private SalesHistoryDlg(BarFrame owner) {
        // The true argument makes the dialog modal.
        super(owner, BarFrame.consts.SalesHistory() + " - " + BarFrame.consts.Refund(), true);
        tblContent.setRowHeight(28);
        tblItems.setRowHeight(24);
        // One selection at a time, so Refund always acts on a single bill.
        tblContent.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblContent.getSelectionModel().addListSelectionListener(e -> {
            // Skipping adjusting events loads the items once per selection change, not during a
            // drag.
            if (!e.getValueIsAdjusting()) showItems();
        });
        tblContent.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double click does the same as the Refund button.
                if (e.getClickCount() == 2) refundSelected();
            }
        });
        JButton btnRefund = new JButton(BarFrame.consts.Refund());
        JButton btnClose = new JButton(BarFrame.consts.Close());
        btnRefund.addActionListener(e -> refundSelected());
        btnClose.addActionListener(e -> dispose());

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tblContent), new JScrollPane(tblItems));
        // Sixty percent of any extra height goes to the bill list.
        split.setResizeWeight(0.6);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnRefund);
        buttons.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(900, 640);
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    /**
     * Lists the paid (60), suspended (8) and refunded (negative status) bills created from start to
     * end ("yyyy-MM-dd HH:mm:ss", both included), and the expired ones (500) when the
     * ShowExpiredInSalesHistory option is on.
     */
    public void initContent(String start, String end) {
        // Both lists are cleared together so row indices keep matching.
        sales.clear();
        List<Object[]> rows = new ArrayList<>();
        // The time condition and the ordering come from SalesHistoryTime. The LEFT JOIN keeps
        // bills with no matching employee, which are shown with a blank name.
        String sql = "SELECT bill.ID, bill.CREATETIME, bill.TABLEID, bill.BILLINDEX, bill.OPENTIME, bill.TOTAL, bill.STATUS, "
                + "bill.CASHRECEIVED, bill.DEBITRECEIVED, bill.VISARECEIVED, bill.MASTERRECEIVED, bill.OTHERRECEIVED, employee.NNAME "
                + "FROM bill LEFT JOIN employee ON employee.ID = bill.EMPLOYEEID WHERE " + SalesHistoryTime.range(start, end)
                + "AND (bill.STATUS = 60 OR bill.STATUS = 8 OR bill.STATUS < 0"
                + (BarOption.isShowExpiredInSalesHistory() ? " OR bill.STATUS = 500" : "") + ") ORDER BY " + SalesHistoryTime.ORDER_BY;
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                BillRow sale = new BillRow(rs.getInt("ID"), rs.getString("TABLEID"), rs.getString("OPENTIME"), rs.getString("BILLINDEX"),
                        rs.getInt("STATUS"), rs.getInt("TOTAL"));
                sales.add(sale);
                String employee = rs.getString("NNAME");
                rows.add(new Object[] {rs.getString("CREATETIME"), String.valueOf(sale.id),
                        BarOption.getMoneySign() + BarUtil.formatMoney(sale.total / 100.0), employee == null ? "" : employee,
                        statusText(sale.status, rs)});
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        tblContent.setDataVector(rows.toArray(new Object[0][]), header);
        tblItems.setDataVector(new Object[0][], itemHeader);
    }

    /** "Cash - Paid", "Cash+Visa - Paid", "Sale - Refunded", "Suspended" or "Expired". */
    private static String statusText(int status, ResultSet rs) throws SQLException {
        // Any refunded bill shows only as refunded, whatever tenders it had.
        if (status < 0) return "Sale - Refunded";
        if (status == 8) return "Suspended";
        if (status == 500) return "Expired";
        StringBuilder tenders = new StringBuilder();
        String[][] columns = {{"CASHRECEIVED", "Cash"}, {"DEBITRECEIVED", "Debit"}, {"VISARECEIVED", "Visa"}, {"MASTERRECEIVED", "Master"}};
        // Tenders with a non-zero amount are joined with "+"; cash 1000 and Visa 500 give
        // "Cash+Visa - Paid".
        for (String[] column : columns)
            if (rs.getInt(column[0]) != 0) tenders.append(tenders.length() > 0 ? "+" : "").append(column[1]);
        String other = rs.getString("OTHERRECEIVED");
        // The other tender is added by its own text, unless it is blank or "0"; with no tender at
        // all the text reads "Sale - Paid".
        if (other != null && !other.trim().isEmpty() && !"0".equals(other.trim()))
            tenders.append(tenders.length() > 0 ? "+" : "").append(other.trim());
        return (tenders.length() > 0 ? tenders : "Sale") + " - Paid";
    }

    /** Shows the lines of the selected sale. */
    private void showItems() {
        int row = tblContent.getSelectedRow();
        List<Object[]> rows = new ArrayList<>();
        // The bounds check covers both no selection (-1) and a table that no longer matches the
        // list.
        if (row >= 0 && row < sales.size()) {
            BillRow sale = sales.get(row);
            // Items are loaded by bill ID, bill index, table and open time; quantities and totals
            // are shown as 2x and money.
            for (Dish dish : BillPanel.loadOrderedDishesHeadless(String.valueOf(sale.id), sale.billIndex, sale.table, sale.openTime))
                rows.add(new Object[] {BarUtil.extractRealQty(dish.getNum()) + "x", dish.getLanguage(2),
                        BarOption.getMoneySign() + BarUtil.formatMoney(dish.getTotalPrice() / 100.0)});
        }
        tblItems.setDataVector(rows.toArray(new Object[0][]), itemHeader);
    }

    /**
     * A paid or suspended sale opens in the sales screen, ready for an item refund; the dialog
     * closes. Others are only listed.
     */
    private void refundSelected() {
        int row = tblContent.getSelectedRow();
        if (row < 0 || row >= sales.size()) {
            BarUtil.showMessageDialog(this, BarFrame.consts.NoBillSeleted());
            return;
        }
        BillRow sale = sales.get(row);
        if (sale.status < 0) {
            // The negative status is turned back into the refunded amount; -1250 shows as 12.50.
            BarUtil.showMessageDialog(this, "Already refunded: " + BarOption.getMoneySign() + BarUtil.formatMoney(-sale.status / 100.0));
            return;
        }
        // Only paid (60) and suspended (8) bills go further; expired ones stop here.
        if (sale.status != 60 && sale.status != 8) {
            BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
            return;
        }
        // The dialog is closed before the bill is opened in the main window.
        dispose();
        openInSalesScreen(sale.id, sale.table, sale.openTime, sale.billIndex);
        ((SalesPanel) BarFrame.instance.panels[2]).billPanel.enableBtnLess();
        BarFrame.setStatusMes("Take the returned items off with -, then press a payment button to refund them.");
    }

    /** Makes this bill the current one of the main window and shows it in the sales screen. */
    static void openInSalesScreen(int billId, String table, String openTime, String billIndex) {
        // The table, open time, trimmed bill index and bill ID are all set before the switch to
        // mode 2, which comes last.
        BarFrame.instance.setCurrent(table, openTime, billIndex.trim());
        BarFrame.instance.setCurBillID(billId);
        BarFrame.instance.switchMode(2);
    }
}
