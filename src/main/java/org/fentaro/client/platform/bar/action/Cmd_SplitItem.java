/*
 * Handles a toggle button that splits the current dish across several bills. Pressing it with no
 * current dish warns and untoggles it. Releasing it takes the selected bill panels other than the
 * dish's own customer and writes the dish out with one more share than there are targets. It then
 * clones the dish into each target bill, creating an empty bill first where a panel has none.
 * Finally it clears the current dish and reloads the bill list.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.util.List;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillListPanel;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_SplitItem implements SamActionListener {
    private static Cmd_SplitItem instance;
    private ISButton sourceBtn;

    /**
     * Creates the single shared instance lazily on the first call.
     */
    public static Cmd_SplitItem getInstance() {
        if (instance == null) instance = new Cmd_SplitItem();
        return instance;
    }
    private Cmd_SplitItem() {

    }
    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast requires the event to come from a FunctionToggleButton, and its selected state
        // after the click picks the branch below.
        sourceBtn = (FunctionToggleButton) e.getSource();
        BillListPanel billListPanel = (BillListPanel) BarFrame.instance.panels[1];
        if(!sourceBtn.isSelected()) {
            List<BillPanel> selectedPanels = billListPanel.getSelectedBillPannels();
            for (BillPanel billPanel : selectedPanels) {
                if (billPanel.billButton.getText().equals(BarFrame.instance.curDish.getCustomerIndex())) {
                    // The break ends the loop straight after the removal, so iteration never
                    // continues over the changed list.
                    selectedPanels.remove(billPanel);
                    break;
                }
            }

            if (selectedPanels.size() == 0) {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.NoBillSeleted());
                return;
            }
            // The share count includes the dish's own bill: with two target panels, the original
            // and each copy are written with 3.
            Dish.splitOutput(BarFrame.instance.curDish, selectedPanels.size()+1, null);

            for (BillPanel billPanel : selectedPanels) {
                // The button text must parse as an integer, or Integer.valueOf throws.
                int customerIndex = Integer.valueOf(billPanel.billButton.getText());
                if (billPanel.getBillID() == 0) {
                    int id = BarFrame.instance.createAnEmptyBill(BarFrame.instance.getCmbCurTable().getSelectedItem().toString(), BarFrame.instance.valOpenTime.getText(), customerIndex, 1);
                    billPanel.setBillID(id);
                }
                Dish dish = BarFrame.instance.curDish.clone();
                dish.setBillID(billPanel.getBillID());
                Dish.splitOutput(dish, selectedPanels.size()+1, billPanel.billButton.getText());
            }
            BarFrame.instance.curDish = null;

            billListPanel.initContent();
        } else {
            if(BarFrame.instance.curDish == null) {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.OnlyOneShouldBeSelected());
                (sourceBtn).setSelected(false);
            }
        }
    }

}
