package org.fentaro.client.platform.pimview.pimtable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A label cell renderer; in a PIMTable it renders through the PIMTable form, which subclasses
 * override.
 */
public class DefaultPIMTableCellRenderer extends DefaultTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (table instanceof PIMTable) return getTableCellRendererComponent((PIMTable) table, value, isSelected, hasFocus, row, column);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/** Sets the text and the default colours of the cell. */
	public Component getTableCellRendererComponent(PIMTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
