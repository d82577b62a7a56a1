/*
 * Opens the shared discount dialog for the selected bill item once it has checked that an item is
 * selected and, when waiters may not discount, that an admin password is given. The dialog runs
 * non-modal with this command's toggle button as its source, and UpdateItemDiscountAction applies
 * the entered discount.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;

public class Cmd_DiscItem implements SamActionListener {

    private static Cmd_DiscItem instance;

    ISButton sourceBtn;

    private Cmd_DiscItem() {
    }

    public static Cmd_DiscItem getInstance() {
        if (instance == null) {
            instance = new Cmd_DiscItem();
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
        // The event must come from a FunctionToggleButton; both early returns deselect it.
        this.sourceBtn = (FunctionToggleButton) e.getSource();
        if (BarFrame.instance.curDish == null) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.OnlyOneShouldBeSelected());
            sourceBtn.setSelected(false);
            return;
        }
        if (!BarOption.isWaiterAllowedToDiscount() && LoginDlg.getUSERTYPE() < 2) {
            if (!BarFrame.instance.adminAuthentication()) {
                BarUtil.showMessageDialog(BarFrame.instance, "Invalid password! please try again.");
                getInstance().getSourceBtn().setSelected(false);
                return;
            }
        }
        BarFrame.discountDlg.setTitle(BarFrame.consts.DISCITEM());
        BarFrame.discountDlg.setNotice(BarFrame.consts.DISC_ITEMNotice());
        BarFrame.discountDlg.setBtnSource(sourceBtn);
        BarFrame.discountDlg.setFloatSupport(true);
        BarFrame.discountDlg.setPercentSupport(true);
        BarFrame.discountDlg.setComboBtnVisible(false);
        BarFrame.discountDlg.setModal(false);
        // The dialog follows the toggle, so a click that leaves the button deselected hides it.
        BarFrame.discountDlg.setVisible(this.sourceBtn.isSelected());
        // The action is attached after the dialog is shown and receives the same source button.
        BarFrame.discountDlg.setAction(new UpdateItemDiscountAction(this.sourceBtn));
    }
}
