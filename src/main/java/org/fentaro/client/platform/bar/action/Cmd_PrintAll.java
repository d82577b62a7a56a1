/*
 * Prints a temporary bill for each unclosed bill in the bill list panel. Plan bills are only
 * printed. A voided or negative status stops the loop with a message, leaving bills earlier in the
 * list already processed. Other bills are saved and regenerated if already printed, then stamped
 * with status 5 and the current time. They are marked BILL_PRINTED only when items were added or
 * removed. Outside counter mode a marked bill sets needSwitchMode, and the frame then switches to
 * mode 0 once at the end.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Date;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillListPanel;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.bar.web_srm.MevUtils;

public class Cmd_PrintAll implements SamActionListener {

    private static Cmd_PrintAll instance;

    private ISButton sourceBtn;

    private Cmd_PrintAll() {

    }

    public static Cmd_PrintAll getInstance() {
        if (instance == null) {
            instance = new Cmd_PrintAll();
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
        // The bill list panel is at index 1 of the frame's panels.
        BillListPanel billListPanel = (BillListPanel) BarFrame.instance.panels[1];
        ArrayList<BillPanel> unclosedBillPanels = billListPanel.gatherAllUnclosedBillPanels();
        boolean needSwitchMode = false;

        for (BillPanel billPanel : unclosedBillPanels) {
            if (billPanel.getStatus() == DBConsts.STOCKIN_PLAN
                    || billPanel.getStatus() == DBConsts.STOCKIN_PLAN_COMPLETED
                    || billPanel.getStatus() == DBConsts.REFUND_PLAN
                    || billPanel.getStatus() == DBConsts.REFUND_PLAN_COMPLETED) {
                PrintService.printTemporaryBill(billPanel, billPanel.getOrderedDishAry(), false);
                continue;
            }
            if (billPanel.getStatus() >= DBConsts.VOIDED || billPanel.getStatus() < 0) {
                // Earlier bills may already have set the flag, so the mode switch still happens
                // before the message.
                if (needSwitchMode) {
                    BarFrame.instance.switchMode(0);
                }
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.ActionNotAllowed());
                return;
            }

            billPanel.unsavedItemsCheck();
            if (billPanel.getStatus() >= DBConsts.BILL_PRINTED){
                billPanel.expireAndReGenerateBill(null);
            }

            DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 5, BarUtil.df.format(new java.util.Date()));

            // An unchanged bill is printed with the false flag and left unmarked; if it is already
            // in an MEV batch, the batch is flushed with the current transaction.
            boolean hasItemAddedOrRemoved = DBUtil.isThereItemAddOrRemoved(billPanel.getBillID(), false);
            if (!hasItemAddedOrRemoved) {
                PrintService.printTemporaryBill(billPanel, billPanel.getOrderedDishAry(), false);
                if (MevUtils.isBillIdAlreayInMevBatch(billPanel.getBillID())) {
                    MevUtils.flushBatchWithCurTransaction();
                }
                continue;
            }

            PrintService.printTemporaryBill(billPanel, billPanel.getOrderedDishAry(), true);
            DBUtil.updateBill(billPanel.getBillID(), "status", DBConsts.BILL_PRINTED);

            // Counter mode either reloads the bill in place or moves to another table, and neither
            // sets needSwitchMode.
            if (BarOption.isCounterMode()) {
                if (BarOption.stayAfterSave()) {
                    billPanel.setStatus(DBConsts.BILL_PRINTED);
                    billPanel.initContent();
                    continue;
                }
                ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
                continue;
            }

            needSwitchMode = true;
        }
        if (needSwitchMode) {
            BarFrame.instance.switchMode(0);
        }
    }
}
