package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;

/**
 * The OK action of the number panel opened by Cmd_ChangePrice.showPriceChangeDlg: the typed price
 * goes to the selected bill row, then the change-price button is released.
 */
public class UpdateItemPriceAction extends AbstractAction {

    private final ISButton sourceBtn;

    public UpdateItemPriceAction(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String curContent = NumberPanelDlg.curContent;
        // As in Cmd_ChangePrice: cancel (null) or OK with nothing typed changes no price.
        if (curContent != null && curContent.length() > 0) {
            Cmd_ChangePrice.getInstance().changePrice(curContent, BarFrame.numberPanelDlg.isPercentage);
        }
        if (sourceBtn != null) {
            sourceBtn.setSelected(false);
        }
    }
}
