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

public class Cmd_BottlePay implements SamActionListener
{
	private static Cmd_BottlePay instance = null;

	private ISButton sourceBtn;

	private Cmd_BottlePay()
	{
	}

	public static Cmd_BottlePay getInstance()
	{
		if( instance == null )
		{
			instance = new Cmd_BottlePay();
		}
		return instance;
	}

	public ISButton getSourceBtn()
	{
		return sourceBtn;
	}

	@Override
	public void setSourceBtn(ISButton btn)
	{
		this.sourceBtn = btn;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		SalesPanel salesPanel = (SalesPanel)BarFrame.instance.panels[2];
		BillPanel bPanel = salesPanel.billPanel;
		SharpPosPanel posPanel = salesPanel.sharpPosPanel;

		//if a unit price was typed, add it as a bottle record directly
		if( !salesPanel.inventoryMode )
		{
			// On this path the tfdQTY text is read as the unit price, not as a quantity.
			String strUnitPrice = posPanel.tfdQTY.getText();
			if( !strUnitPrice.trim().isEmpty() )
			{
				String strQTY = posPanel.lblQTY.getText();
				float price;
				int qty;
				try
				{
					price = Float.valueOf(strUnitPrice);
				}
				catch( NumberFormatException exp )
				{
					BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
					return;
				}
				// With no quantity typed, one unit is added.
				if( strQTY.trim().isEmpty() )
				{
					qty = 1;
				}
				else
				{
					// The label's last character is a suffix, so it is dropped before the number
					// is parsed.
					strQTY = strQTY.substring(0, strQTY.length() - 1);
					qty = Integer.valueOf(strQTY);
				}

				bPanel.addRecordWithCategoryInfo(price, qty, "BOTTLE-");

				posPanel.lblQTY.setText("");
				posPanel.tfdQTY.setText("");
				return;
			}
		}

		BarFrame.discountDlg.setTitle(BarFrame.consts.BOTTLE_PAY());
		BarFrame.discountDlg.setNotice(BarFrame.consts.VolumnDiscountNotice());
		BarFrame.discountDlg.setBtnSource(null);
		BarFrame.discountDlg.setFloatSupport(true);
		BarFrame.discountDlg.setPercentSupport(true);
		BarFrame.discountDlg.setComboBtnVisible(false);
		BarFrame.discountDlg.setModal(true);
		BarFrame.discountDlg.setVisible(true);

		try
		{
			String discountValue = DiscountDlg.curContent;
			// Null or empty dialog content ends without adding a payoff.
			if( discountValue == null || discountValue.length() == 0 )
			{
				return;
			}

			// The total (cents) before any discount adds back the current discount and leaves out
			// the service fee. Subtotal 9000, discount 1000 and fee 500 give 9500.
			float originalTotal = bPanel.subTotal + bPanel.discount - bPanel.serviceFee;
			// A percentage applies to that total, so 20 on 9500 gives a payoff of 19 (dollars, as
			// addPayOff takes them). Otherwise the typed value is the amount.
			float discount = BarFrame.discountDlg.isPercentage ? originalTotal * (Float.valueOf(discountValue) / 10000) : Float.valueOf(discountValue);

			//block if bill completed or locked by another user
			if( !bPanel.notTooLateToChangeStatus() )
			{
				return;
			}

			bPanel.addPayOff("2001008", discount);
		}
		catch( Exception exp )
		{
			BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
		}

	}
}
