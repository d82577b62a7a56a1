package org.fentaro.client.platform.pos.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.JTextComponent;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.ProductPriceHistoryService;
import org.fentaro.client.platform.bar.net.inventory.StockProductStore;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stock received without a plan: the quantities are added to each product's stock for sale, buffer
 * or warehouse (PRODUCT STOCK1/2/3), and a new unit cost replaces COST when it differs by at least
 * the StockInCostUpdateMinDiffCents option.
 */
public class AddStockDlg extends JDialog {
	private static final String[] STOCKS = InventoryDlg.STOCKS;

	final JTextField tfdSearch = new JTextField(24);
	private final JLabel lblNotice = new JLabel(" ");
	/** The products of the last search, as StockProductStore gives them. */
	private final List<JSONObject> products = new ArrayList<>();
	/** The receipts not added yet, by product id. */
	final Map<Integer, Receipt> receipts = new LinkedHashMap<>();
	final ReceiptModel model = new ReceiptModel();
	/** Typing into a cell replaces its value rather than adding to it. */
	final JTable table = new JTable(model) {
		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
			boolean editing = super.editCellAt(row, column, e);
			if (editing && getEditorComponent() instanceof JTextComponent) ((JTextComponent) getEditorComponent()).selectAll();
			return editing;
		}
	};

	/** What came in for a product: units per stock and the new unit cost in cents (null: none). */
	static final class Receipt {
		JSONObject product;
		final int[] added = new int[3];
		Integer newCost;

		Receipt(JSONObject product) {
			this.product = product;
		}
	}

	public AddStockDlg(PosFrame owner) {
		super(owner, BarFrame.consts.STOCK_IN());
		JButton btnSearch = new JButton("Search");
		JButton btnAdd = new JButton("Add to Stock");
		JButton btnClose = new JButton(BarFrame.consts.Close());
		tfdSearch.addActionListener(e -> search());
		btnSearch.addActionListener(e -> search());
		btnAdd.addActionListener(e -> addToStock());
		btnClose.addActionListener(e -> dispose());
		table.setRowHeight(28);
		table.setSurrendersFocusOnKeystroke(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(new JLabel(BarFrame.consts.ProdName() + " / Barcode:"));
		north.add(tfdSearch);
		north.add(btnSearch);
		JPanel south = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnAdd);
		buttons.add(btnClose);
		south.add(lblNotice, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(1000, 600);
		BarUtil.positionDialogOnIcuposScreen(this, BarFrame.instance);
		search();
	}

	/** Lists the active products whose name, short name or barcode holds the search text. */
	void search() {
		products.clear();
		try {
			JSONArray rows = StockProductStore.search(PIMDBModel.getConnection(), tfdSearch.getText().trim()).getJSONArray("products");
			for (int i = 0; i < rows.length(); i++) products.add(rows.getJSONObject(i));
		} catch (Exception e) {
			lblNotice.setText(e.getMessage());
		}
		model.fireTableDataChanged();
		if (!receipts.isEmpty()) lblNotice.setText(receipts.size() + " product(s) received, not added yet.");
	}

	/**
	 * Adds every receipt to the stocks it names. The cost changes only when the new one differs from
	 * COST by the option's minimum or more, and the change goes to the price history. A product
	 * whose stock changed since it was read keeps its receipt, read again, for another try.
	 */
	void addToStock() {
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		Connection db = PIMDBModel.getConnection();
		int minDiff = BarOption.getStockInCostUpdateMinDiffCents();
		int added = 0;
		StringBuilder failed = new StringBuilder();
		for (Iterator<Receipt> it = receipts.values().iterator(); it.hasNext();) {
			Receipt receipt = it.next();
			JSONObject product = receipt.product;
			JSONObject expected = new JSONObject().put("monque", product.getLong("monque"));
			JSONObject values = new JSONObject().put("monque", product.getLong("monque"));
			for (int i = 0; i < 3; i++) {
				expected.put(STOCKS[i], product.getInt(STOCKS[i]));
				values.put(STOCKS[i], product.getInt(STOCKS[i]) + receipt.added[i]);
			}
			int oldCost = cost(product);
			boolean costChanged = receipt.newCost != null && receipt.newCost != oldCost && Math.abs(receipt.newCost - oldCost) >= minDiff;
			if (costChanged) {
				expected.put("cost", product.opt("cost"));
				values.put("cost", receipt.newCost.intValue());
			}
			int id = product.getInt("id");
			try {
				StockProductStore.update(db, new JSONObject().put("productId", id).put("expected", expected).put("values", values));
				it.remove();
				added++;
				if (costChanged)
					try {
						ProductPriceHistoryService.recordCostChange(id, InventoryDlg.name(product), oldCost, receipt.newCost,
								ProductPriceHistoryService.TYPE_STOCK_IN_COST_UPDATE,
								"+" + receipt.added[0] + "/+" + receipt.added[1] + "/+" + receipt.added[2]);
					} catch (Exception history) {
						failed.append('\n').append(InventoryDlg.name(product)).append(" (price history): ").append(history.getMessage());
					}
			} catch (Exception e) {
				failed.append('\n').append(InventoryDlg.name(product)).append(": ").append(e.getMessage());
				try {
					receipt.product = StockProductStore.read(db, id);
				} catch (Exception gone) {
					it.remove();
				}
			}
		}
		search();
		if (added > 0 && BarFrame.menuPanel != null) BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
		lblNotice.setText("Added stock to " + added + " product(s)." + (receipts.isEmpty() ? "" : " " + receipts.size() + " not added."));
		if (failed.length() > 0) BarUtil.showMessageDialog(this, "Not added:" + failed);
	}

	/** PRODUCT.COST in cents; none counts as 0. */
	private static int cost(JSONObject product) {
		return product.isNull("cost") ? 0 : product.getInt("cost");
	}

	private static String dollars(int cents) {
		return BarUtil.formatMoney(cents / 100.0);
	}

	/**
	 * Barcode, name, the three stocks and the cost as stored, then what came in: units per stock and
	 * the new unit cost in dollars.
	 */
	final class ReceiptModel extends AbstractTableModel {
		private final String[] columns = { "Barcode", BarFrame.consts.ProdName(), "For Sale", "Buffer", "Warehouse", BarFrame.consts.CostPrice(),
				"+ For Sale", "+ Buffer", "+ Warehouse", "New " + BarFrame.consts.CostPrice() };

		@Override
		public int getRowCount() {
			return products.size();
		}

		@Override
		public int getColumnCount() {
			return columns.length;
		}

		@Override
		public String getColumnName(int column) {
			return columns[column];
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return column >= 2 && column <= 4 || column >= 6 && column <= 8 ? Integer.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column >= 6;
		}

		@Override
		public Object getValueAt(int row, int column) {
			JSONObject product = products.get(row);
			Receipt receipt = receipts.get(product.getInt("id"));
			switch (column) {
			case 0: return product.optString("code", "");
			case 1: return InventoryDlg.name(product);
			case 2: case 3: case 4: return product.getInt(STOCKS[column - 2]);
			case 5: return dollars(cost(product));
			case 9: return receipt == null || receipt.newCost == null ? "" : dollars(receipt.newCost);
			default: return receipt == null ? 0 : receipt.added[column - 6];
			}
		}

		/** A quantity that is not a whole number, or a cost that is not an amount of 0 or more, is ignored. */
		@Override
		public void setValueAt(Object value, int row, int column) {
			String text = String.valueOf(value).trim();
			JSONObject product = products.get(row);
			if (column == 9) {
				Integer cents = null;
				if (!text.isEmpty()) {
					try {
						cents = new BigDecimal(text).movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValueExact();
					} catch (ArithmeticException | NumberFormatException e) {
						return;
					}
					if (cents < 0) return;
				}
				receipts.computeIfAbsent(product.getInt("id"), id -> new Receipt(product)).newCost = cents;
			} else {
				int number;
				try {
					number = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					return;
				}
				receipts.computeIfAbsent(product.getInt("id"), id -> new Receipt(product)).added[column - 6] = number;
			}
			fireTableRowsUpdated(row, row);
			lblNotice.setText(receipts.size() + " product(s) received, not added yet.");
		}
	}
}
