/*
 * Handles the loto-pay button in two ways. Outside inventory mode with text in tfdQTY, the text is
 * parsed as a unit price and added to the bill as a "LOTO-" item, with the count taken from
 * lblQTY. Otherwise the shared discount dialog is shown modally, and its result is added as a
 * pay-off under code "0601001": either the entered amount, or a share of the subtotal when
 * isPercentage is set.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.SharpPosPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_LotoPay implements SamActionListener {
  private static Cmd_LotoPay instance;
  private ISButton sourceBtn;

  private Cmd_LotoPay() {}

  public static Cmd_LotoPay getInstance() {
    if (instance == null) {
      instance = new Cmd_LotoPay();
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
    SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
    BillPanel billPanel = salesPanel.billPanel;
    SharpPosPanel sharpPosPanel = salesPanel.sharpPosPanel;
    if (!salesPanel.inventoryMode) {
      String unitPrice = sharpPosPanel.tfdQTY.getText();
      if (!unitPrice.trim().isEmpty()) {
        String times = sharpPosPanel.lblQTY.getText();
        // An empty count label means one unit; otherwise its last character is cut off and the
        // remainder is the count.
        if (times.trim().isEmpty()) {
          times = "1";
        } else {
          times = times.substring(0, times.length() - 1);
        }
        Float price;
        try {
          price = Float.valueOf(unitPrice);
        } catch (NumberFormatException exp) {
          // On a bad price the method returns here, leaving tfdQTY and lblQTY as typed.
          BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
          return;
        }
        billPanel.addRecordWithCategoryInfo(price, Integer.valueOf(times), "LOTO-");
        sharpPosPanel.lblQTY.setText("");
        sharpPosPanel.tfdQTY.setText("");
        return;
      }
    }
    BarFrame.discountDlg.setTitle(BarFrame.consts.LOTO_PAY());
    BarFrame.discountDlg.setNotice(BarFrame.consts.VolumnDiscountNotice());
    BarFrame.discountDlg.setBtnSource(null);
    BarFrame.discountDlg.setFloatSupport(true);
    BarFrame.discountDlg.setPercentSupport(true);
    BarFrame.discountDlg.setComboBtnVisible(false);
    BarFrame.discountDlg.setModal(true);
    BarFrame.discountDlg.setVisible(true);
    try {
      //check out invalid input format and discount
      String curContent = DiscountDlg.curContent;
      // An empty or null curContent ends the action with no pay-off and no message.
      if (curContent == null || curContent.length() == 0) {
        return;
      }
      // Rebuilds the pre-discount, pre-fee subtotal (cents). With subTotal 9000, discount 1000, fee
      // 0 and 5 percent entered, the pay-off is 5 (dollars, as addPayOff takes them).
      float originalSubtotal = billPanel.subTotal + billPanel.discount - billPanel.serviceFee;
      // The divisor 10000 is 100 for the percentage times 100 for cents to dollars; a fixed amount
      // is passed on as entered.
      float discount = BarFrame.discountDlg.isPercentage ? (originalSubtotal * (Float.valueOf(curContent) / 10000f)) : (Float.valueOf(curContent));
      if (!billPanel.notTooLateToChangeStatus()) {
        return;
      }
      billPanel.addPayOff("0601001", discount);
    } catch (Exception exp) {
      BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
    }
  }

}
