/*
 * Applies a discount to the whole current bill in the sales panel, either as a typed dollar amount
 * or as a percentage of the subtotal before any discount. The shared discount dialog opens
 * modally, so its text is read in the same call once it closes. The result, in cents and capped at
 * that subtotal, is stored in the bill's comment as a #DISCBILL tag, and the totals are then
 * redrawn.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;

public class Cmd_DiscBill implements SamActionListener {

    private static Cmd_DiscBill instance;
    private  ISButton sourceBtn;

    private Cmd_DiscBill() {
    }

    public static Cmd_DiscBill getInstance() {
        if (instance == null) {
            instance = new Cmd_DiscBill();
        }
        return instance;
    }

    public  ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public  void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        // The source button is not taken from the event here, so a failed admin check deselects
        // whichever button was last passed to setSourceBtn.
        if (!BarOption.isWaiterAllowedToDiscount() && LoginDlg.getUSERTYPE() < 2) {
            if (!BarFrame.instance.adminAuthentication()) {
                BarUtil.showMessageDialog(BarFrame.instance, "Invalid password! please try again.");
                getInstance().getSourceBtn().setSelected(false);
                return;
            }
        }

        BarFrame.discountDlg.setTitle(BarFrame.consts.DISCOUNT_BILL());
        BarFrame.discountDlg.setNotice(BarFrame.consts.VolumnDiscountNotice());
        BarFrame.discountDlg.setBtnSource(null);
        BarFrame.discountDlg.setFloatSupport(true);
        BarFrame.discountDlg.setPercentSupport(true);
        BarFrame.discountDlg.setComboBtnVisible(true);
        BarFrame.discountDlg.setModal(true);
        BarFrame.discountDlg.setVisible(true);

        try {
            // The dialog is modal, so the entered text is read once it has closed.
            String curContent = DiscountDlg.curContent;
            if (curContent == null) {
                return; // user hit cancel
            }
            curContent = curContent.trim();
            if (curContent.length() == 0) {
                return; // user just hit OK so no change
            }

            // Only the part after the last '@' is parsed as the discount amount.
            int at = curContent.lastIndexOf('@');
            // For example, 'x@15' is read as 15, and 'x@' is rejected with the error message.
            if (at >= 0) {
                curContent = curContent.substring(at + 1).trim();
                if (curContent.length() == 0) {
                    BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
                    return;
                }
            }

            // This is the subtotal (cents) before any existing bill discount and without the service
            // fee. For example, subTotal 9000, discount 1000 and fee 500 give 9500.
            float originalSubtotal = billPanel.subTotal + billPanel.discount - billPanel.serviceFee;
            float discount;
            if (BarFrame.discountDlg.isPercentage) {
                // in dollars, as a typed amount is: 10 % of 9500 cents gives 9.5
                discount = originalSubtotal * Float.valueOf(curContent) / 10000;
            } else {
                discount = Float.valueOf(curContent);
            }

            // Whole cents are kept in a float: 9.5 dollars gives 950.
            discount = Math.round(discount * 100);
            // only apply while the bill status still allows changes
            if (billPanel.notTooLateToChangeStatus()) {
                // The discount is capped at the original subtotal, so 120 dollars on a 9500-cent
                // subtotal gives 9500; when the status no longer allows changes the input is
                // dropped without a message. A new tag is appended on each discount, and it is
                // written to the database before the panel's copy.
                billPanel.discount = (discount > originalSubtotal) ? originalSubtotal : discount;
                String newComment = billPanel.getComment() + "#DISCBILL" + Math.round(billPanel.discount) + "@";
                DBUtil.updateBill(billPanel.getBillID(), "comment", newComment);
                billPanel.setComment(newComment);
                billPanel.updateTotalArea(true);
            }
        } catch (Exception exp) {
            // A number that does not parse ends here with the error message.
            BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
        }
    }
}
