/*
 * Adds a customer account repayment to the bill on the sales panel. The customer comes from the
 * customer already linked to a saved bill, or else from a find dialog on the VIP strip panel, or
 * else from the fallback account dialog. Selection is passed on through a callback that runs
 * continueRepayment. That method takes the amount in cents from the quantity field or from a modal
 * prompt, links a saved bill to the customer, asks the service for a late fee and adds the
 * repayment line to the bill.
 */
package org.fentaro.client.platform.bar.action;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.VipAccountActionDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.bar.pannel.vip.VipStripPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_Repayment implements SamActionListener
{
	/**
	 * Created lazily by getInstance and shared by every caller.
	 */
	private static Cmd_Repayment instance = null;
	private ISButton sourceBtn = null;

	private Cmd_Repayment()
	{
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static Cmd_Repayment getInstance()
	{
		if (instance == null)
			instance = new Cmd_Repayment();
		return instance;
	}

	public ISButton getSourceBtn()
	{
		return sourceBtn;
	}

	public void setSourceBtn(ISButton sourceBtn0)
	{
		sourceBtn = sourceBtn0;
	}

	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		// Index 2 of the frame's panels is cast to SalesPanel, so the action expects the sales
		// panel in that slot.
		SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
		final BillPanel billPanel = salesPanel.billPanel;
		// An unsaved bill (ID 0 or less) skips the lookup, so only a saved bill can supply a
		// customer without a dialog.
		final Integer billVipId = billPanel.getBillID() > 0 ? VipArService.getBillCustomerId(billPanel.getBillID()) : null;
		if (billVipId != null && billVipId.intValue() > 0)
		{
			continueRepayment(salesPanel, billPanel, billVipId.intValue());
			return;
		}
		// False comes back only when there is no strip panel and the fallback dialog yields no
		// customer; with the strip panel present it returns true whatever the user then does.
		if (!selectVipFromFindCustomerDialog(vipId -> continueRepayment(salesPanel, billPanel, vipId)))
		{
			BarFrame.setStatusMes("Repayment cancelled: no customer selected.");
		}
	}

	private void continueRepayment(SalesPanel salesPanel, BillPanel billPanel, int vipId)
	{
		// Guards the callback against a non-positive customer ID from a dialog.
		if (vipId <= 0)
		{
			return;
		}
		Integer amountCents = getSharpInputAmountCents(salesPanel);
		// The quick-entry value is always positive or null, so this flag is true exactly when the
		// field supplied the amount and must be cleared afterwards.
		boolean usedSharpInput = amountCents != null && amountCents.intValue() > 0;
		if (amountCents == null)
			amountCents = promptAmount("Repayment");
		// The prompt can return null on cancel or bad input, or a non-positive value such as "-5",
		// which becomes -500 cents.
		if (amountCents == null || amountCents.intValue() <= 0)
		{
			BarFrame.setStatusMes("Repayment cancelled: no amount entered.");
			return;
		}
		if (billPanel.getBillID() > 0)
		{
			// Links only a saved bill to the customer, so a later repayment on this bill skips the
			// customer dialog.
			VipArService.assignBillCustomerId(billPanel.getBillID(), vipId);
		}
		int lateFeeCents = VipArService.calculateRepaymentLateFeeCents(vipId, amountCents);
		billPanel.addVipRepayment(vipId, amountCents.intValue(), "", lateFeeCents);
		if (usedSharpInput)
		{
			clearSharpInputAmount(salesPanel);
		}
		// The fee is shown in dollars, for example 250 cents becomes "$2.50".
		BarFrame.setStatusMes(lateFeeCents > 0 ? "Repayment added to bill. Late fee: $" + String.format("%.2f", lateFeeCents / 100.0) : "Repayment added to bill. No late fee.");
	}

	private boolean selectVipFromFindCustomerDialog(final VipStripPanel.VipSelectionHandler selectionHandler)
	{
		VipStripPanel vipStripPanel = VipStripPanel.getInstance();
		if (vipStripPanel != null)
		{
			vipStripPanel.selectVipCustomerWithFindDialog(selectionHandler);
			return true;
		}
		VipAccountActionDlg.Result fallbackResult = BarFrame.instance.vipAccountActionDlg.showDialog("Repayment", null);
		if (fallbackResult != null && fallbackResult.vipId > 0)
		{
			selectionHandler.vipSelected(fallbackResult.vipId);
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a missing field, blank text, unparseable text or a non-positive amount; the
	 * caller then prompts instead.
	 */
	private Integer getSharpInputAmountCents(SalesPanel salesPanel)
	{
		if (salesPanel == null || salesPanel.sharpPosPanel == null || salesPanel.sharpPosPanel.tfdQTY == null)
			return null;
		String value = salesPanel.sharpPosPanel.tfdQTY.getText();
		if (value == null || value.trim().length() == 0)
			return null;
		try
		{
			// "12.5" gives 1250 cents; rounding absorbs float error such as 12.34 * 100 not being
			// exactly 1234.
			int amountCents = Math.round(Float.parseFloat(value.trim()) * 100);
			return amountCents > 0 ? Integer.valueOf(amountCents) : null;
		} catch (Exception ex)
		{
			return null;
		}
	}

	private void clearSharpInputAmount(SalesPanel salesPanel)
	{
		if (salesPanel != null && salesPanel.sharpPosPanel != null && salesPanel.sharpPosPanel.tfdQTY != null)
			salesPanel.sharpPosPanel.tfdQTY.setText("");
	}

	/**
	 * Reconfigures the shared discount dialog for decimal entry without percent or combo buttons,
	 * then reads its static curContent after the modal dialog closes. Returns null on blank input,
	 * or after showing an error for unparseable input.
	 */
	private Integer promptAmount(String title)
	{
		BarFrame.discountDlg.setTitle(title);
		BarFrame.discountDlg.setNotice(title + " - " + VipArService.getRepaymentFeePolicyText());
		BarFrame.discountDlg.setBtnSource(null);
		BarFrame.discountDlg.setFloatSupport(true);
		BarFrame.discountDlg.setPercentSupport(false);
		BarFrame.discountDlg.setComboBtnVisible(false);
		BarFrame.discountDlg.setModal(true);
		BarFrame.discountDlg.setVisible(true);
		try
		{
			String curContent = DiscountDlg.curContent;
			if (curContent == null || curContent.trim().length() == 0)
				return null;
			return Math.round(Float.parseFloat(curContent.trim()) * 100);
		} catch (Exception ex)
		{
			BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
			return null;
		}
	}
}
