package org.fentaro.client.platform.pos.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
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

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.net.inventory.StockProductStore;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inventory count: the counted stock of each product for sale, in the buffer and in the
 * warehouse (PRODUCT STOCK1/2/3), kept across searches and saved together.
 */
public class InventoryDlg extends JDialog {
	static final String[] STOCKS = { "stock1", "stock2", "stock3" };

	final JTextField tfdSearch = new JTextField(24);
	private final JLabel lblNotice = new JLabel(" ");
	/** The products of the last search, as StockProductStore gives them. */
	private final List<JSONObject> products = new ArrayList<>();
	/** The counts not saved yet, by product id. */
	final Map<Integer, Count> counts = new LinkedHashMap<>();
	final CountModel model = new CountModel();
	/** Typing into a cell replaces its value rather than adding to it. */
	final JTable table = new JTable(model) {
		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
			boolean editing = super.editCellAt(row, column, e);
			if (editing && getEditorComponent() instanceof JTextComponent) ((JTextComponent) getEditorComponent()).selectAll();
			return editing;
		}
	};

	/** A product's counted stocks and the product as read when the count began. */
	static final class Count {
		JSONObject product;
		final int[] counted = new int[3];

		Count(JSONObject product) {
			this.product = product;
			for (int i = 0; i < 3; i++) counted[i] = product.getInt(STOCKS[i]);
		}
	}

	public InventoryDlg(PosFrame owner) {
		super(owner, BarFrame.consts.INVENTORY());
		JButton btnSearch = new JButton("Search");
		JButton btnSave = new JButton("Save");
		JButton btnClose = new JButton(BarFrame.consts.Close());
		tfdSearch.addActionListener(e -> search());
		btnSearch.addActionListener(e -> search());
		btnSave.addActionListener(e -> save());
		btnClose.addActionListener(e -> setVisible(false));
		table.setRowHeight(28);
		table.setSurrendersFocusOnKeystroke(true);
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JPanel north = new JPanel(new FlowLayout(FlowLayout.LEFT));
		north.add(new JLabel(BarFrame.consts.ProdName() + " / Barcode:"));
		north.add(tfdSearch);
		north.add(btnSearch);
		JPanel south = new JPanel(new BorderLayout());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(btnSave);
		buttons.add(btnClose);
		south.add(lblNotice, BorderLayout.CENTER);
		south.add(buttons, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(north, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setSize(900, 600);
		BarUtil.positionDialogOnIcuposScreen(this, BarFrame.instance);
	}

	/** Each time it is shown, the products are read again; counts not saved stay. */
	@Override
	public void setVisible(boolean visible) {
		if (visible && !isVisible()) search();
		super.setVisible(visible);
		if (visible) tfdSearch.requestFocusInWindow();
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
		showPending();
	}

	/**
	 * Writes every count: the three stocks become the counted ones, the shortage stays. A product
	 * whose stock changed since it was read keeps its count, read again, for another Save.
	 */
	void save() {
		if (table.isEditing()) table.getCellEditor().stopCellEditing();
		Connection db = PIMDBModel.getConnection();
		int saved = 0;
		StringBuilder failed = new StringBuilder();
		for (Iterator<Count> it = counts.values().iterator(); it.hasNext();) {
			Count count = it.next();
			JSONObject expected = new JSONObject().put("monque", count.product.getLong("monque"));
			JSONObject values = new JSONObject().put("monque", count.product.getLong("monque"));
			for (int i = 0; i < 3; i++) {
				expected.put(STOCKS[i], count.product.getInt(STOCKS[i]));
				values.put(STOCKS[i], count.counted[i]);
			}
			int id = count.product.getInt("id");
			try {
				StockProductStore.update(db, new JSONObject().put("productId", id).put("expected", expected).put("values", values));
				it.remove();
				saved++;
			} catch (Exception e) {
				failed.append('\n').append(name(count.product)).append(": ").append(e.getMessage());
				try {
					count.product = StockProductStore.read(db, id);
				} catch (Exception gone) {
					it.remove();
				}
			}
		}
		search();
		if (saved > 0 && BarFrame.menuPanel != null) BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
		lblNotice.setText("Saved " + saved + " product(s)." + (counts.isEmpty() ? "" : " " + counts.size() + " not saved."));
		if (failed.length() > 0) BarUtil.showMessageDialog(this, "Not saved:" + failed);
	}

	private void showPending() {
		if (!counts.isEmpty()) lblNotice.setText(counts.size() + " product(s) counted, not saved yet.");
	}

	static String name(JSONObject product) {
		String subject = product.optString("subject", "").trim();
		return subject.isEmpty() ? product.optString("mnemonic", "") : subject;
	}

	/** Barcode, name, category, then the three stocks: the counted ones where a count began. */
	final class CountModel extends AbstractTableModel {
		private final String[] columns = { "Barcode", BarFrame.consts.ProdName(), BarFrame.consts.Categary(), "For Sale", "Buffer", "Warehouse" };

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
			return column >= 3 ? Integer.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column >= 3;
		}

		@Override
		public Object getValueAt(int row, int column) {
			JSONObject product = products.get(row);
			if (column == 0) return product.optString("code", "");
			if (column == 1) return name(product);
			if (column == 2) return product.optString("category", "");
			Count count = counts.get(product.getInt("id"));
			return count != null ? count.counted[column - 3] : product.getInt(STOCKS[column - 3]);
		}

		/** A value that is not a whole number leaves the cell as it was. */
		@Override
		public void setValueAt(Object value, int row, int column) {
			int number;
			try {
				number = Integer.parseInt(String.valueOf(value).trim());
			} catch (NumberFormatException e) {
				return;
			}
			JSONObject product = products.get(row);
			Count count = counts.computeIfAbsent(product.getInt("id"), id -> new Count(product));
			count.counted[column - 3] = number;
			fireTableRowsUpdated(row, row);
			showPending();
		}
	}
}
