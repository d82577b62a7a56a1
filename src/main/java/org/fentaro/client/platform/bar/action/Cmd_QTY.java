/*
 * Changes the quantity of a line on the open sales bill by asking for a number in the shared
 * number dialog. actionPerformed picks the row, defaulting to the last one, and stores it with its
 * bill panel in pendingBillPanel and pendingRow. It then shows the dialog. A hide listener,
 * installed once, calls applyQtyWhenDialogHides. That method reads the typed value and keeps the
 * packed prefixes of the line's stored amount. It writes the new amount and total to the output
 * table and the table cells, then recalculates the bill.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.SQLException;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_QTY implements SamActionListener{
    private static Cmd_QTY instance;
    public static Cmd_QTY getInstance(){
        if(instance == null){
            instance = new Cmd_QTY();
        }
        return instance;
    }

    private Cmd_QTY() {
    }

    private ISButton sourceBtn;

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SalesPanel salesPanel = (SalesPanel)BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        int row = billPanel.table.getSelectedRow();
        // With no selected row, the last row is selected and used; an empty table ends here.
        if(row<0) {
            if(billPanel.table.getRowCount()>0){
                row = billPanel.table.getRowCount()-1;
                billPanel.table.setSelectedRow(row);
            }else{
                return;
            }
        }

        if(billPanel.getOrderedDishAry().size()<1) return;
        // The quantity is applied later, when the dialog hides, so the target row and panel must
        // outlive this call.
        pendingBillPanel = billPanel;
        pendingRow = row;

            BarFrame.numberPanelDlg.setTitle(BarFrame.consts.QTY());
            BarFrame.numberPanelDlg.setNotice(BarFrame.consts.QTYNOTICE());
            BarFrame.numberPanelDlg.setBtnSource(sourceBtn);
            // Only whole numbers are accepted, since the value is later parsed with
            // Integer.valueOf.
            BarFrame.numberPanelDlg.setFloatSupport(false);
            BarFrame.numberPanelDlg.setPercentSupport(false);
            BarFrame.instance.numberPanelDlg.reLayout();
            // the quantity is applied once the number dialog is closed
            if (!hideListenerInstalled) {
                // The dialog is shared, so without this flag every click would add one more
                // listener to it.
                hideListenerInstalled = true;
                BarFrame.numberPanelDlg.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentHidden(ComponentEvent e) {
                        applyQtyWhenDialogHides();
                    }
                });
            }
            billPanel.table.getValueAt(row, 0);
            // Clearing the field means closing the dialog without typing leaves the quantity as it
            // was.
            BarFrame.numberPanelDlg.setContents("");
            BarFrame.numberPanelDlg.setVisible(true);
    }

    private BillPanel pendingBillPanel;
    private int pendingRow = -1;
    private boolean hideListenerInstalled;

    private void applyQtyWhenDialogHides() {
        // Every hide of the shared dialog reaches here, so a hide that this command did not start
        // finds the fields cleared and stops.
        if (pendingBillPanel == null || pendingRow < 0) {
            return;
        }
        try{
        NumberPanelDlg numberPanelDlg = BarFrame.numberPanelDlg;
        String curContent = NumberPanelDlg.curContent;
        int row = pendingRow;
        BillPanel billPanel = pendingBillPanel;
        // The pending fields are cleared before any check, so a bad entry cannot be applied again
        // on a later hide.
        pendingBillPanel = null;
        pendingRow = -1;

        if (curContent == null || curContent.trim().length() == 0) return;
        // The bill may have changed while the dialog was open, so the row is checked against the
        // current dish list.
        if (row < 0 || billPanel.getOrderedDishAry().size() < 1 || row >= billPanel.getOrderedDishAry().size()) return;

        Dish d = billPanel.getOrderedDishAry().get(row);
        int oldNum = d.getNum();
        // The stored amount packs prefixes above the quantity: for 2030005, pK is 2, the remainder
        // 30005 gives pS 3, and the quantity part is 5.
        int pK = oldNum / 1000000;
        if (oldNum >= 1000000) oldNum %= 1000000;
        int pS = oldNum / 10000;
        int newNum = Integer.valueOf(curContent.trim());
            int priceDSP = d.getPrice() * newNum;
            // In depanneur mode a negative stored amount keeps the new quantity negative, and the
            // shown price becomes cost × quantity × units per item.
            if (BarOption.isDepanneur() && oldNum < 0) {
                newNum *= -1;
                int qtyInUnit = Cmd_StockIn.getQtyInUnit(d);
                priceDSP = d.getCost() * newNum * qtyInUnit;
            }
        // Continuing the example, typing 7 gives 30000 + 2000000 + 7 = 2030007, so only the
        // quantity part changes.
        int newAmount = pS * 10000 + pK * 10000 * 100 + newNum;
        int newTotal = (d.getPrice() - d.getDiscount()) * newNum;
        int outputID = d.getOutputID();
        // Only lines already saved (outputID >= 0) are written to the database; the row is flagged
        // ITEM_QTY_CHANGED and stamped with the current time in epoch seconds.
        if (outputID >= 0) {
            StringBuilder sb = new StringBuilder("update output set TOTALPRICE = ").append(newTotal)
                    .append(", AMOUNT = ").append(newAmount)
                    .append(", deleted = ").append(DBConsts.ITEM_QTY_CHANGED)
                    .append(", arrearage = ").append((int) (System.currentTimeMillis() / 1000))
                    .append(" where id = ").append(outputID);
            PIMDBModel.getStatement().executeUpdate(sb.toString());
        }
        // Column 0 shows the quantity as "7x", and column 3 shows the price in cents divided by
        // 100.
        billPanel.table.setValueAt(newNum + "x", row, 0);
        billPanel.table.setValueAt(BarOption.getMoneySign() + BarUtil.formatMoney((float) priceDSP / 100), row, 3);
        d.setNum(newAmount);
        d.setTotalPrice(newTotal);
        // Totals are recalculated after setNum and setTotalPrice, so they use the new values.
        billPanel.recalcRulesAndTotals(true);
        }catch (SQLException exp){
            BarUtil.showMessageDialog(BarFrame.instance, exp.getMessage());
        }catch (Exception exp){
            // Any other failure here shows the format error.
            BarUtil.showMessageDialog(BarFrame.instance,BarFrame.consts.FORMATERROR());
        }
    }
}
