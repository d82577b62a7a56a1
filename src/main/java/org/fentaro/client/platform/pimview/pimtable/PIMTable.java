package org.fentaro.client.platform.pimview.pimtable;

import javax.swing.JTable;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/** A table filled from rows and a header, with its cells read-only unless made editable. */
public class PIMTable extends JTable {
	private boolean cellEditable;

	public void setDataVector(Object[][] data, Object[] header) {
		setModel(new DefaultTableModel(data, header) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return cellEditable;
			}
		});
	}

	@Override
	protected TableColumnModel createDefaultColumnModel() {
		return new ColumnModel();
	}

	@Override
	public IPIMTableColumnModel getColumnModel() {
		return (IPIMTableColumnModel) super.getColumnModel();
	}

	public void setCellEditable(boolean editable) {
		cellEditable = editable;
	}

	/** Selects just this row and scrolls it into view; -1 clears the selection. */
	public void setSelectedRow(int row) {
		if (row < 0 || row >= getRowCount()) {
			clearSelection();
			return;
		}
		setRowSelectionInterval(row, row);
		scrollRectToVisible(getCellRect(row, 0, true));
	}

	private static class ColumnModel extends DefaultTableColumnModel implements IPIMTableColumnModel {
	}
}
