/*
 * Routes a tender button press for the current bill. Completed bills and bills at status 60 or
 * above go to Cmd_OtherPay. A stock plan at 51 paid by cash or debit is accepted directly, and
 * refund-edit bills finish their refund. Other bills set up the shared PayDlg, titled by tender,
 * and show it. Visa or credit first adds a 1% card fee as the bill's service fee and registers it
 * with the dialog; cash, debit and Master have the dialog remove such a pending surcharge.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.StockPlanPaymentService;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.casutil.ErrorUtil;

public class Cmd_Pay implements SamActionListener {

    /**
     * Applied to the after-tax total in cents, so 5000 gives a fee of 50.
     */
    private static final float CREDIT_CARD_FEE_RATE = 0.01f;

    private static Cmd_Pay instance;

    private ISButton sourceBtn;

    private Cmd_Pay() {

    }

    public static Cmd_Pay getInstance() {
        if (instance == null) {
            instance = new Cmd_Pay();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        String txtOnButton = ((FunctionButton) e.getSource()).getText();
        int persistedStatus = PayDlg.getBillStatus(billPanel.getBillID());
        if (StockPlanPaymentService.isCompleted(persistedStatus)) {
            // The same event is forwarded, so Cmd_OtherPay reads the same button text.
            Cmd_OtherPay.getInstance().actionPerformed(e);
            return;
        }
        if (billPanel.getStatus() == 51
                && (txtOnButton.equals(BarFrame.consts.CASH()) || txtOnButton.equals(BarFrame.consts.DEBIT()))) {
            acceptStockInPlan(billPanel, txtOnButton);
            return;
        }
        // Checked before the status-60 branch below; otherwise a refund edit at 60 would be
        // forwarded to Cmd_OtherPay.
        if (billPanel.isRefundEditMode()
                && (billPanel.getStatus() == 60
                || billPanel.getStatus() == 8)) {
            Cmd_Refund.finalizeRefundEdit(billPanel);
            return;
        }
        if (billPanel.getStatus() >= 60) {
            Cmd_OtherPay.getInstance().actionPerformed(e);
            return;
        }

        if (!BarUtil.routineCheckBeforePrintingReceipt()) return;

        // A dialog that is already open is pointed at this bill's id before it is set up again.
        if (BarFrame.payDlg.isVisible()) {
            BarFrame.payDlg.updateBill(billPanel.getBillID());
        }
        BarFrame.payDlg.setFloatSupport(true);

        if (txtOnButton.equals(BarFrame.consts.CASH())) {
            BarFrame.payDlg.removePendingCreditCardSurchargeIfNeeded(billPanel);
            BarFrame.payDlg.setTitle(BarFrame.consts.EnterCashPayment());
        } else if (txtOnButton.equals(BarFrame.consts.DEBIT())) {
            BarFrame.payDlg.removePendingCreditCardSurchargeIfNeeded(billPanel);
            BarFrame.payDlg.setTitle(BarFrame.consts.EnterDebitPayment());
        } else if (txtOnButton.equals(BarFrame.consts.VISA()) || txtOnButton.equals(BarFrame.consts.CREDIT())) {
            applyCreditCardFee(billPanel);
            BarFrame.payDlg.setTitle(BarFrame.consts.EnterVisaPayment());
        } else if (txtOnButton.equals(BarFrame.consts.MASTER())) {
            BarFrame.payDlg.removePendingCreditCardSurchargeIfNeeded(billPanel);
            BarFrame.payDlg.setTitle(BarFrame.consts.EnterMasterPayment());
        } else {
            // An unrecognized tender leaves the dialog untouched and hidden.
            return;
        }

        BarFrame.payDlg.initContent(billPanel);
        BarFrame.payDlg.setVisible(true);
    }

    /**
     * Checks again that the stored status is still 51 and asks for confirmation. It then sets the
     * dialog's title and content and calls triggerExactShortcut without making the dialog visible.
     */
    private void acceptStockInPlan(BillPanel billPanel, String paymentMethod) {
        int persistedStatus = PayDlg.getBillStatus(billPanel.getBillID());
        if (persistedStatus != 51) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.StockInAlreadyCompleted());
            return;
        }
        int answer = BarUtil.showConfirmDialog(BarFrame.instance,
                BarFrame.consts.ConfirmAcceptStockIn(paymentMethod),
                BarFrame.consts.STOCK_IN(), 0);
        if (answer != 0) return;

        BarFrame.payDlg.setTitle(paymentMethod.equals(BarFrame.consts.CASH())
                ? BarFrame.consts.EnterCashPayment()
                : BarFrame.consts.EnterDebitPayment());
        BarFrame.payDlg.initContent(billPanel);
        BarFrame.payDlg.triggerExactShortcut();
    }

    /**
     * Zeroes the service fee and refreshes the total area to get the after-tax total without a
     * fee, then takes 1% of it, rounded. For example, 4567 cents gives round(45.67) = 46. A zero
     * or negative total, a fee under 1, or a fee equal to the existing one restores the original
     * fee. Otherwise the new fee is shown, saved to the database, and registered with the dialog
     * along with the original. Exceptions are only logged.
     */
    private void applyCreditCardFee(BillPanel billPanel) {
        try {
            // A bill whose status can no longer change keeps its fee.
            if (billPanel == null || !billPanel.notTooLateToChangeStatus()) {
                return;
            }

            int originalServiceFee = billPanel.serviceFee;
            billPanel.serviceFee = 0;
            billPanel.updateTotalArea(true);
            int afterTaxTotalBeforeFee = parseMoneyToCents(billPanel.valTotlePrice.getText());
            if (afterTaxTotalBeforeFee <= 0) {
                billPanel.serviceFee = originalServiceFee;
                billPanel.updateTotalArea(true);
                return;
            }

            int creditCardFee = Math.round(afterTaxTotalBeforeFee * CREDIT_CARD_FEE_RATE);
            if (creditCardFee < 1 || originalServiceFee == creditCardFee) {
                billPanel.serviceFee = originalServiceFee;
                billPanel.updateTotalArea(true);
                return;
            }

            billPanel.serviceFee = creditCardFee;
            billPanel.updateTotalArea(true);
            DBUtil.upateBillInfoIntoDB(billPanel);
            BarFrame.payDlg.registerPendingCreditCardSurcharge(billPanel.getBillID(), originalServiceFee, creditCardFee);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
        }
    }

    /**
     * Strips "$" and commas, parses the rest as a float and rounds hundredths to cents, so
     * "$1,234.50" gives 123450; null or unparsable text gives 0.
     */
    private int parseMoneyToCents(String text) {
        if (text == null) return 0;
        try {
            String normalized = text.replace("$", "").replace(",", "").trim();
            return Math.round(Float.valueOf(normalized).floatValue() * 100f);
        } catch (Exception ex) {
            return 0;
        }
    }
}
