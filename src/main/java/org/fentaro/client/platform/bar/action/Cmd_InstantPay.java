/*
 * Handles the instant-pay button of the sales screen in one of two ways. When not in inventory
 * mode and the sharp POS panel's tfdQTY field holds text, that text is taken as a unit price and,
 * with the count from lblQTY, added to the bill as an item prefixed "INSTANT-". Otherwise the
 * shared discount dialog is opened modally, and the amount it leaves in DiscountDlg.curContent
 * becomes a pay-off on the bill, either fixed or a percentage of the subtotal.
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

public class Cmd_InstantPay implements SamActionListener {
  private static Cmd_InstantPay instance;
  private ISButton sourceBtn;

  private Cmd_InstantPay() {}

  public static Cmd_InstantPay getInstance() {
    if (instance == null) {
      instance = new Cmd_InstantPay();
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
        if (times.trim().isEmpty()) {
          times = "1";
        } else {
          // A non-empty label loses its final character before the rest is parsed as the count; an
          // empty one counts as 1.
          times = times.substring(0, times.length() - 1);
        }
        Float price;
        try {
          price = Float.valueOf(unitPrice);
        } catch (NumberFormatException exp) {
          BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
          return;
        }
        billPanel.addRecordWithCategoryInfo(price, Integer.valueOf(times), "INSTANT-");
        // Both inputs are cleared only after the record is added, so a price that fails to parse
        // stays on screen for correction.
        sharpPosPanel.lblQTY.setText("");
        sharpPosPanel.tfdQTY.setText("");
        return;
      }
    }
    BarFrame.discountDlg.setTitle(BarFrame.consts.INSTANT_PAY());
    BarFrame.discountDlg.setNotice(BarFrame.consts.VolumnDiscountNotice());
    BarFrame.discountDlg.setBtnSource(null);
    BarFrame.discountDlg.setFloatSupport(true);
    BarFrame.discountDlg.setPercentSupport(true);
    BarFrame.discountDlg.setComboBtnVisible(false);
    BarFrame.discountDlg.setModal(true);
    // The dialog is modal, so this call blocks until it is closed, and curContent then holds what
    // was entered.
    BarFrame.discountDlg.setVisible(true);
    try {
      //check out invalid input format and discount
      String curContent = DiscountDlg.curContent;
      if (curContent == null || curContent.length() == 0) {
        return;
      }
      // Adds back the bill discount and removes the service fee (cents). With subTotal 4500,
      // discount 500, fee 200 and 10 percent entered, the pay-off is 4.8 (dollars, as addPayOff
      // takes them).
      float originalSubtotal = billPanel.subTotal + billPanel.discount - billPanel.serviceFee;
      float discount = BarFrame.discountDlg.isPercentage ? (originalSubtotal * (Float.valueOf(curContent) / 10000f)) : (Float.valueOf(curContent));
      // This is checked only after the dialog has been answered; when the bill can no longer
      // change, the entry is dropped without a message.
      if (!billPanel.notTooLateToChangeStatus()) {
        return;
      }
      billPanel.addPayOff("0701001", discount);
    } catch (Exception exp) {
      BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
    }
  }

}
