/*
 * A modal dialog that shows one product's recorded price and cost changes as a read-only table.
 * Construction loads the history once from ProductPriceHistoryService and turns each row into
 * table cells through the format helpers. When no rows come back, a centered note is shown
 * instead. The Close button is the only control, and it disposes the dialog.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.ProductPriceHistoryService;
import org.fentaro.client.platform.cascustomize.CustOpts;

public class ProductPriceHistoryDlg extends JDialog implements ActionListener
{
	private JTable table;
	private JLabel emptyLabel;
	private JButton close;

	public ProductPriceHistoryDlg(Dialog parent, int productId, String productName)
	{
		super(parent, "Price History", true);
		init(productId, productName);
	}

	public ProductPriceHistoryDlg(Frame parent, int productId, String productName)
	{
		super(parent, "Price History", true);
		init(productId, productName);
	}

	/**
	 * Everything is built before pack(), so the 760x360 preferred size and the column widths are
	 * in place when the dialog is sized and positioned. The table does not refresh while the
	 * dialog is open.
	 */
	private void init(int productId, String productName)
	{
		setLayout(new BorderLayout(CustOpts.HOR_GAP, CustOpts.VER_GAP));
		setPreferredSize(new Dimension(760, 360));

		JLabel title = new JLabel(productName == null ? "Price History" : productName);
		title.setHorizontalAlignment(SwingConstants.CENTER);
		add(title, BorderLayout.NORTH);

		// Returning false from isCellEditable keeps the table view-only even though the model
		// itself is mutable.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Time", "Source", "Sale Price", "Cost", "Employee", "Note" }, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		List<ProductPriceHistoryService.HistoryRow> rows = ProductPriceHistoryService.loadHistory(productId);
		// Values must follow the header order. A null note shows as an empty cell.
		for (ProductPriceHistoryService.HistoryRow row : rows)
			model.addRow(new Object[] {
				row.changedAt,
				formatType(row.changeType),
				formatChange(row.oldPrice, row.newPrice),
				formatChange(row.oldCost, row.newCost),
				String.valueOf(row.employeeId),
				row.note == null ? "" : row.note
			});

		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.getColumnModel().getColumn(0).setPreferredWidth(145);
		table.getColumnModel().getColumn(1).setPreferredWidth(135);
		table.getColumnModel().getColumn(2).setPreferredWidth(130);
		table.getColumnModel().getColumn(3).setPreferredWidth(130);
		table.getColumnModel().getColumn(4).setPreferredWidth(70);
		table.getColumnModel().getColumn(5).setPreferredWidth(180);
		add(new JScrollPane(table), BorderLayout.CENTER);

		emptyLabel = new JLabel("No price history recorded yet.");
		emptyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// The note is visible only when the service returned no rows, and it sits in the WEST
		// region beside the table.
		emptyLabel.setVisible(rows.isEmpty());
		add(emptyLabel, BorderLayout.WEST);

		JPanel footer = new JPanel();
		close = new JButton("Close");
		close.addActionListener(this);
		footer.add(close);
		add(footer, BorderLayout.SOUTH);

		pack();
		BarUtil.positionDialogOnIcuposScreen(this, getOwner());
	}

	/**
	 * Equal values mean the field did not change and show as a dash. Otherwise both sides are
	 * shown, so 1250 and 1399 become the formatted 12.5 and 13.99 joined by an arrow.
	 */
	private String formatChange(int oldValue, int newValue)
	{
		if (oldValue == newValue)
			return "-";
		return formatMoney(oldValue) + " -> " + formatMoney(newValue);
	}

	/**
	 * Amounts are integer cents; dividing by 100.0 turns 1999 into 19.99 before the configured
	 * money sign is prepended.
	 */
	private String formatMoney(int cents)
	{
		return BarOption.getMoneySign() + BarUtil.formatMoney(cents / 100.0);
	}

	/**
	 * The three known change codes get readable labels. Any other code is shown unchanged, and
	 * null shows as an empty string.
	 */
	private String formatType(String type)
	{
		if ("PRODUCT_CREATE".equals(type))
			return "Product Create";
		if ("PRODUCT_EDIT".equals(type))
			return "Product Edit";
		if ("STOCK_IN_COST_UPDATE".equals(type))
			return "Stock In Cost";
		return type == null ? "" : type;
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == close)
			dispose();
	}
}
