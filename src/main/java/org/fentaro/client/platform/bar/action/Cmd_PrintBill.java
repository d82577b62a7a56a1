/*
 * Prints the sales panel's current bill as a temporary bill. Plan bills are printed unchanged, and
 * voided or negative statuses are refused. Other bills are saved, regenerated if already printed,
 * and stamped with status 5 and the current time, with the outputs set to 5 as well. The print
 * flag is true when items were added or removed or the comment carries a price marker. Afterwards
 * pharmacy mode opens an empty bill, counter mode stays or moves table, and otherwise the frame
 * switches to mode 0.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.util.Date;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_PrintBill implements SamActionListener {

    private static Cmd_PrintBill instance;

    private ISButton sourceBtn;

    private Cmd_PrintBill() {

    }

    public static Cmd_PrintBill getInstance() {
        if (instance == null) {
            instance = new Cmd_PrintBill();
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
        // Print billed bill
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;

        if (billPanel.getStatus() == DBConsts.STOCKIN_PLAN
                || billPanel.getStatus() == DBConsts.STOCKIN_PLAN_COMPLETED
                || billPanel.getStatus() == DBConsts.REFUND_PLAN
                || billPanel.getStatus() == DBConsts.REFUND_PLAN_COMPLETED) {
            PrintService.printTemporaryBill(billPanel, billPanel.getOrderedDishAry(), false);
            return;
        }
        if (billPanel.getStatus() >= DBConsts.VOIDED || billPanel.getStatus() < 0) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.ActionNotAllowed());
            return;
        }
        billPanel.unsavedItemsCheck();
        if (billPanel.getStatus() >= DBConsts.BILL_PRINTED){
            // Modified outputs are regenerated with status 5 before the bill itself is expired and
            // regenerated.
            billPanel.expireAndRegenerateModifiedOutputs(5);
            billPanel.expireAndReGenerateBill(null);
        }
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 5, BarUtil.df.format(new java.util.Date()));
        BarFrame.instance.updateOutputStatus(5);

        String comment = billPanel.getComment();
        // The "#SERVICEFEE" or "#DISCBILL" markers in the comment count as a price change.
        boolean hasModificationInPrice = comment.contains("#SERVICEFEE") || comment.contains("#DISCBILL");
        boolean hasItemAddedOrRemoved = DBUtil.isThereItemAddOrRemoved(billPanel.getBillID(), false);

        PrintService.printTemporaryBill(billPanel, billPanel.getOrderedDishAry(), hasItemAddedOrRemoved || hasModificationInPrice);
        // Runs after printing and uses the comment read before the print, so the markers still
        // count for this print.
        DBUtil.cleanTemporalInfoInComment(billPanel, comment);
        if (BarOption.isPharmacy()) {
            BarFrame.instance.openReusableEmptyBillOrCreateNewInCurTable();
            return;
        } else if (BarOption.isCounterMode()) {
            if (BarOption.stayAfterSave()) {
                billPanel.initContent();
            } else {
                ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
            }
            return;
        }
        BarFrame.instance.switchMode(0);
    }
}
