/*
 * Handles a press on a named payment button, either to close the open bill with that tender or to
 * rewrite the tender of a bill that is already completed. actionPerformed reads the bill's stored
 * status first. A completed bill, or in depanneur mode a panel at status 60, goes to
 * changeClosedBillPayment, and a pending or completed stock plan is refused. Any other bill is
 * saved and its stored total read back. The bill row and its output rows are then rewritten to
 * status 60, a receipt is printed, the frame closes the bill, and a daemon thread finishes the
 * sale. The only state kept is the shared instance and sourceBtn.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.StockPlanPaymentService;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_OtherPay implements SamActionListener {

    /**
     * Created on the first call to getInstance and returned by every later call.
     */
    private static Cmd_OtherPay instance;

    /**
     * Kept through setSourceBtn; actionPerformed takes the button text from the event source
     * instead.
     */
    private ISButton sourceBtn;

    private Cmd_OtherPay() {

    }

    public static Cmd_OtherPay getInstance() {
        if (instance == null) {
            instance = new Cmd_OtherPay();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    public void actionPerformed(ActionEvent e) {
        // The sales panel sits at index 2 of the frame's panels, and its bill panel is the bill
        // being paid.
        BillPanel currentBill = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        // Read from the database, so it can differ from the panel's in-memory status checked
        // below.
        int persistedStatus = PayDlg.getBillStatus(currentBill.getBillID());
        if (StockPlanPaymentService.isCompleted(persistedStatus)) {
            // The button text names the new payment method; a completed bill is corrected rather
            // than paid a second time.
            changeClosedBillPayment(currentBill, ((JButton) e.getSource()).getText());
            return;
        }

        // Stock plans that are pending in either place, or completed only in the panel, stop here
        // with a message.
        if (StockPlanPaymentService.isPending(persistedStatus)
                || StockPlanPaymentService.isPending(currentBill.getStatus())
                || StockPlanPaymentService.isCompleted(currentBill.getStatus())) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.StockInAlreadyCompleted());
            return;
        }

        // In depanneur mode without preview-and-receipt mode, a panel already at 60 is also
        // treated as a payment correction.
        if (BarOption.isDepanneur() && !BarOption.isPreviewAndReceiptMode() && currentBill.getStatus() == 60) {
            changeClosedBillPayment(currentBill, ((JButton) e.getSource()).getText());
            return;
        }

        if (!BarUtil.routineCheckBeforePrintingReceipt()) return;

        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        String otherPayName = ((JButton) e.getSource()).getText();

        if (billPanel.getStatus() >= 5) {
            billPanel.expireAndReGenerateBill(null);
        }
        // A bill at 60 or above first gets a refund slip for the negated rounded total, so a total
        // of 1250 prints -1250.
        if (billPanel.getStatus() >= 60) {
            PrintService.printRefund(billPanel, -Math.round(billPanel.totalOnBill),
                    BarFrame.instance.getCurCustomerIndex(), true);
        }

        // Lines not written yet and the current total are stored first, so the total read below is
        // the bill's.
        billPanel.unsavedItemsCheck();
        DBUtil.upateBillInfoIntoDB(billPanel);
        final int billId = billPanel.getBillID();
        // Stays 0 if the query fails, and 0 is then written as cashReceived.
        int oldTotal = 0;
        StringBuilder sb = new StringBuilder("select * from bill where id = " + billId);
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sb.toString());
            rs.next();
            oldTotal = rs.getInt("total");
        } catch (Exception exp) {
            ErrorUtil.write(exp);
        }

        int billOldStatus = PayDlg.getBillStatus(billId);
        // Printing is skipped only when the stored status is 5 and the
        // save-print-invoice-when-billed option is on; status 5 with the option off, or any other
        // status, prints.
        boolean needToBePrinted = !(billOldStatus == 5 && BarOption.isSavePrintInvoiceWhenBilled());

        // A snapshot of the dishes, so the background finalization works on this bill's list even
        // if the panel's list changes afterwards.
        final ArrayList<Dish> finalizedDishes = new ArrayList<Dish>(billPanel.getOrderedDishAry());

        try {
            String paidTime = BarUtil.df.format(new Date());
            // quotes are doubled so that text values stay inside their SQL literals
            StringBuilder sql = new StringBuilder("update bill set cashReceived = ").append(oldTotal)
                    .append(", DEBITRECEIVED = 0, VISARECEIVED = 0, MASTERRECEIVED = 0")
                    .append(", createTime = '").append(paidTime).append("'")
                    .append(", otherReceived = '").append(String.valueOf(otherPayName).replace("'", "''")).append("'")
                    .append(", status = ").append(60)
                    .append(", employeeid = ").append(LoginDlg.USERID)
                    .append(" where id = ").append(billId);
            // The stored total goes to cashReceived, the three card columns are cleared, and
            // otherReceived keeps the button text as the tender name.
            PIMDBModel.getStatement().executeUpdate(sql.toString());
            // Output rows for this open time, table and customer are marked deleted = 60.
            sql = new StringBuilder("update output set deleted = ").append(60)
                    .append(" where time = '").append(BarFrame.instance.valOpenTime.getText()).append("'")
                    .append(" and SUBJECT = '")
                    .append(String.valueOf(BarFrame.instance.getCmbCurTable().getSelectedItem()).replace("'", "''"))
                    .append("'")
                    .append(" and contactid = ").append(BarFrame.instance.getCurCustomerIndex());
            // A panel at 60 or above only matches rows already at 60; otherwise only rows with
            // deleted null or 0 are matched.
            if (billPanel.getStatus() >= 60) {
                sql.append(" and deleted = ").append(60);
            } else {
                sql.append(" and ( deleted is null or deleted = ").append(0).append(")");
            }
            PIMDBModel.getStatement().executeUpdate(sql.toString());
        } catch (Exception exp) {
            // On failure nothing is printed, the bill is not closed, and finalization does not
            // start.
            ErrorUtil.write(exp);
            BarFrame.setStatusMes("Not payed successfully, please choose other pay for now and notice the technician to check log.");
            return;
        }

        if (needToBePrinted) {
            PrintService.printReceipt(billPanel, false, true, true);
        }

        BarFrame.instance.actionAfterBillClosed();

        // Finalization runs off the event thread with status 60, and its errors are only logged;
        // as a daemon it does not keep the JVM running.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Cmd_OpenDrawer.getInstance().finalizeSaleAfterPayment(billId, finalizedDishes, 60, false);
                } catch (Exception exp) {
                    ErrorUtil.write(exp);
                }
            }
        }, "Cmd_OtherPay-Finish");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Asks for confirmation, then maps the method name to one tender column. Cash, debit, Visa or
     * credit, and Master clear otherReceived. Any other name keeps cashReceived as the column and
     * stores the name itself, so "Gift" sets cashReceived and otherReceived "Gift", while the
     * debit name sets debitReceived and otherReceived "".
     */
    private void changeClosedBillPayment(BillPanel billPanel, String paymentMethod) {
        int billId = billPanel.getBillID();
        // Any answer other than 0 cancels without touching the database.
        if (BarUtil.showConfirmDialog(BarFrame.instance, BarFrame.consts.ConfirmPayAgain(),
                paymentMethod, 0) != 0) {
            return;
        }

        String tenderColumn = "cashReceived";
        String otherReceived = paymentMethod;
        if (paymentMethod.equals(BarFrame.consts.CASH())) {
            otherReceived = "";
        } else if (paymentMethod.equals(BarFrame.consts.DEBIT())) {
            tenderColumn = "debitReceived";
            otherReceived = "";
        } else if (paymentMethod.equals(BarFrame.consts.VISA()) || paymentMethod.equals(BarFrame.consts.CREDIT())) {
            tenderColumn = "visaReceived";
            otherReceived = "";
        } else if (paymentMethod.equals(BarFrame.consts.MASTER())) {
            tenderColumn = "masterReceived";
            otherReceived = "";
        }

        try {
            updateClosedBillPayment(PIMDBModel.getConnection(), billId, tenderColumn, otherReceived);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.PaymentMethodChangeFailed());
            return;
        }

        // The panel is reloaded only if it still shows the corrected bill.
        if (billPanel.getBillID() == billId) {
            billPanel.initContent();
        }
        BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.PaymentMethodChanged(paymentMethod));
    }

    /**
     * The chosen column gets the amount and the other three get 0. tenderColumn is only compared
     * with fixed names, so it never enters the SQL text. The amount is total plus tip (a null tip
     * counts as 0) at status 60, or total alone at 61 or 62, so total 2000 with tip 300 gives 2300
     * at 60 and 2000 at 61. Rows in any other status are not matched, and anything but exactly one
     * updated row throws.
     */
    static void updateClosedBillPayment(Connection connection, int billId, String tenderColumn,
                                        String otherReceived) throws SQLException {
        String amount = "CASE WHEN status = 60 THEN total + COALESCE(tip, 0) ELSE total END";
        String sql = "update bill set cashReceived = "
                + ("cashReceived".equals(tenderColumn) ? amount : "0")
                + ", debitReceived = "
                + ("debitReceived".equals(tenderColumn) ? amount : "0")
                + ", visaReceived = "
                + ("visaReceived".equals(tenderColumn) ? amount : "0")
                + ", masterReceived = "
                + ("masterReceived".equals(tenderColumn) ? amount : "0")
                + ", cashback = 0, otherReceived = ? where id = ? and status IN (?, ?, ?)";
        // try-with-resources closes the statement whether or not the update succeeds.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, otherReceived);
            statement.setInt(2, billId);
            statement.setInt(3, 60);
            statement.setInt(4, 61);
            statement.setInt(5, 62);
            if (statement.executeUpdate() != 1) {
                throw new SQLException("The completed bill is no longer available for payment correction.");
            }
        }
    }
}
