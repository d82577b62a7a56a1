package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;

import javax.swing.AbstractAction;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The OK action of the discount dialog opened by Cmd_DiscItem: the typed amount (dollars) or
 * percent becomes the per-unit discount of the selected dish, then the button is released.
 */
public class UpdateItemDiscountAction extends AbstractAction {

    private final ISButton sourceBtn;

    public UpdateItemDiscountAction(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (sourceBtn != null) {
            sourceBtn.setSelected(false);
        }
        String curContent = DiscountDlg.curContent;
        Dish dish = BarFrame.instance.curDish;
        // Cancel (null), OK with nothing typed, or no selected line: no change.
        if (curContent == null || curContent.trim().length() == 0 || dish == null) {
            return;
        }
        try {
            float value = Float.parseFloat(curContent.trim());
            // 10 in percent mode takes 10 % off the unit price; otherwise 1.5 takes 150 cents off.
            int discount = Math.round(BarFrame.discountDlg.isPercentage ? dish.getPrice() * value / 100 : value * 100);
            applyDiscount(dish, discount);
        } catch (Exception exp) {
            BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
        }
    }

    /**
     * Sets the per-unit discount (cents) and the line total, (price - discount) x count shared
     * the way BillPanel shares a line, on the dish, its OUTPUT row and its row of the bill shown.
     */
    private static void applyDiscount(Dish dish, int discount) throws Exception {
        int num = dish.getNum();
        dish.setDiscount(discount);
        dish.setTotalPrice((dish.getPrice() - discount) * BarUtil.extractRealQty(num) / Dish.shares(num));
        if (dish.getOutputID() >= 0) {
            try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET DISCOUNT = ?, TOTALPRICE = ? WHERE ID = ?")) {
                ps.setInt(1, dish.getDiscount());
                ps.setInt(2, dish.getTotalPrice());
                ps.setInt(3, dish.getOutputID());
                ps.executeUpdate();
            }
        }
        // The row's cells are set in place, as Cmd_ChangePrice does, so the selection stays.
        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        int row = billPanel.getOrderedDishAry().indexOf(dish);
        if (row >= 0) {
            billPanel.table.setValueAt(discount == 0 ? "" : BarUtil.formatMoney(discount / 100.0), row, 2);
            billPanel.table.setValueAt(BarOption.getMoneySign() + BarUtil.formatMoney(dish.getTotalPrice() / 100.0), row, 3);
        }
        billPanel.updateTotalArea(false);
    }
}
