/*
 * Adds a loan-out line to the current bill for a VIP account. The amount is asked for first
 * through the shared discount dialog and turned into cents. Then VipAccountActionDlg is shown, and
 * the account used is the bill's own customer when it has one, or else the one chosen there.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.VipAccountActionDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_LoanOut implements SamActionListener {
  private static Cmd_LoanOut instance;
  private ISButton sourceBtn;

  private Cmd_LoanOut() {}

  public static Cmd_LoanOut getInstance() {
    if (instance == null) {
      instance = new Cmd_LoanOut();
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
    Integer amountCents = promptAmount("Loan Out");
    // A cancelled or unreadable entry gives null, and zero or negative amounts also stop here,
    // before any account is picked.
    if (amountCents == null || amountCents <= 0) {
      return;
    }
    SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
    BillPanel billPanel = salesPanel.billPanel;
    Integer billVipId = billPanel.getBillID() > 0 ? VipArService.getBillCustomerId(billPanel.getBillID()) : null;
    VipAccountActionDlg.Result dialogResult = BarFrame.instance.vipAccountActionDlg
        .showDialog("Loan Out", billVipId);
    if (dialogResult == null) {
      return;
    }
    int vipId = (billVipId != null && billVipId > 0) ? billVipId : dialogResult.vipId;
    if (vipId <= 0) {
      return;
    }
    // A saved bill with no customer yet gets linked to the chosen account; an existing link is
    // never replaced.
    if (billPanel.getBillID() > 0 && (billVipId == null || billVipId <= 0)) {
      VipArService.assignBillCustomerId(billPanel.getBillID(), vipId);
    }
    billPanel.addVipLoanOut(vipId, amountCents, dialogResult.appendNote);
    BarFrame.setStatusMes("Loan Out added to bill.");
  }

  private Integer promptAmount(String title) {
    BarFrame.discountDlg.setTitle(title);
    BarFrame.discountDlg.setNotice(title + " - " + VipArService.getRepaymentFeePolicyText());
    BarFrame.discountDlg.setBtnSource(null);
    BarFrame.discountDlg.setFloatSupport(true);
    // Percent entry is turned off here and isPercentage is not read, so the entry is taken as a
    // plain amount.
    BarFrame.discountDlg.setPercentSupport(false);
    BarFrame.discountDlg.setComboBtnVisible(false);
    BarFrame.discountDlg.setModal(true);
    BarFrame.discountDlg.setVisible(true);
    try {
      String curContent = DiscountDlg.curContent;
      if (curContent == null || curContent.trim().length() == 0) {
        return null;
      }
      // Dollars become cents with rounding: "12.5" gives 1250, while "0.004" rounds to 0 and is
      // then refused by actionPerformed.
      return Math.round(Float.parseFloat(curContent.trim()) * 100);
    } catch (Exception ex) {
      BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
      return null;
    }
  }
}
