/*
 * Cancels the lines of the open bill in the sales panel that are not billed yet, or runs the
 * frame's after-bill-closed action when the bill has no lines. If the last line was already sent,
 * the user must first pick a reason, which is appended to the bill comment and saved. Unbilled
 * lines are then removed from the end backwards. Sent ones get output status 1000 in the database
 * and are passed to the kitchen together. Finally the table model is rebuilt from the kept rows,
 * the discount is zeroed and the totals are refreshed.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.ReasonDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_CancelAll implements SamActionListener
{
	private static Cmd_CancelAll instance = null;

	private ISButton sourceBtn;

	private Cmd_CancelAll()
	{
	}

	public static Cmd_CancelAll getInstance()
	{
		if( instance == null )
		{
			instance = new Cmd_CancelAll();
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
		final ArrayList<Dish> dishes = bPanel.getOrderedDishAry();
		if( dishes.size() > 0 )
		{
			//only remove dishes not billed yet
			int notBilledDishQT = bPanel.getNotBilledDishes().size();
			// When every line is billed there is nothing to cancel, so a not-allowed message is
			// shown and the bill stays as it is.
			if( notBilledDishQT == 0 )
			{
				//"Action not allowed!" Bill's locked, can't be modified!
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.ActionNotAllowed());
				return;
			}
			// This relies on billed lines coming before unbilled ones. With 5 lines of which 2 are
			// unbilled, lastBilledRow is 2, so rows 4 and 3 are removed.
			final int lastBilledRow = dishes.size() - notBilledDishQT - 1;//all the dishes up to lastBilledRow are billed
			final ArrayList<Dish> finalSendedDishes = new ArrayList<>();
			// Written lines are voided: the reason picked is added to the bill's comment; no pick, no void.
			if( dishes.get(dishes.size() - 1).getOutputID() > 0 )
			{
				// Only the last line's output ID decides whether a reason is asked for. A null or
				// empty reason returns before any line is removed.
				new ReasonDlg(false).setVisible(true);
				if( ReasonDlg.comment == null || ReasonDlg.comment.isEmpty() )
					return;
				bPanel.setComment(bPanel.getComment() + "\n" + ReasonDlg.comment);
				DBUtil.updateBill(bPanel.getBillID(), "comment", bPanel.getComment());
			}
			// Going backwards keeps the indexes still to be visited valid while remove(i) shrinks
			// the list.
			for(int i = dishes.size() - 1; i > lastBilledRow; i--)
			{
				Dish dish = dishes.get(i);
				if( dish.getOutputID() > 0 )
				{
					dish.changeOutputStatusInDB(1000);
					finalSendedDishes.add(dish);
				}

				//remove table record
				dishes.remove(i);
			}

			if( finalSendedDishes.size() > 0 )
			{
				//send sharp message
				bPanel.sendDishesToKitchen(finalSendedDishes, true);
			}

			//update table
			int tColCount = bPanel.table.getColumnCount();
			// Because removal was from the end, the first tValidRowCount table rows are exactly
			// the kept lines, so copying only them drops the cancelled rows.
			int tValidRowCount = dishes.size();

			Object[][] tValues = new Object[tValidRowCount][tColCount];
			for( int r = 0; r < tValidRowCount; r++ )
			{
				for( int c = 0; c < tColCount; c++ )
				{
					tValues[r][c] = bPanel.table.getValueAt(r, c);
				}
			}
			bPanel.table.setDataVector(tValues, bPanel.header);
			bPanel.resetColWidth();

			//for virtual customer
			if( BarFrame.customerFrame != null )
			{
				BarFrame.customerFrame.getBillPanel().resetColWidth();
			}

			//select last row
			bPanel.table.setSelectedRow(tValues.length - 1);

			//update discout and total
			bPanel.discount = 0f;
			bPanel.updateTotalArea(true);
		}
		else
		{
			BarFrame.instance.actionAfterBillClosed();
		}
	}
}
