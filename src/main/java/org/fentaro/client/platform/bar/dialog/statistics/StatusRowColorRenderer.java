/*
 * Table cell renderer that greys out any unselected row whose status text ends in one of three
 * suffixes, and right-aligns a chosen set of columns. The status is read from a fixed column of
 * the same row, so every cell in that row gets the grey style, not only the status cell.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingConstants;

import org.fentaro.client.platform.pimview.pimtable.DefaultPIMTableCellRenderer;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

class StatusRowColorRenderer extends DefaultPIMTableCellRenderer {
    private final int statusCol;
    private final Set<Integer> rightAlignCols;

    public StatusRowColorRenderer(int statusCol, int[] rightAlignedCols) {
        this.statusCol = statusCol;
        this.rightAlignCols = new HashSet<>();
        // The column indices go into a set, so the alignment check for each cell is a set lookup
        // and duplicate indices collapse into one.
        for (int c : rightAlignedCols) this.rightAlignCols.add(c);
    }

    @Override
    public Component getTableCellRendererComponent(PIMTable table, Object value,
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Colors and alignment are set on every call because this same component instance is
        // returned for every cell.
        if (!isSelected) {
            Object st = table.getValueAt(row, statusCol);
            // A null status becomes an empty string, which matches no suffix, so that row gets the
            // plain white and black style.
            String status = st == null ? "" : st.toString();
            if (status.endsWith(" - Paid") || status.endsWith(" - Accepted") || status.endsWith(" - Refunded")) {
                setBackground(new Color(230, 230, 230));
                setForeground(new Color(115, 115, 115));
            } else {
                setBackground(Color.WHITE);
                setForeground(Color.BLACK);
            }
        } else {
            setBackground(table.getSelectionBackground());
            setForeground(table.getSelectionForeground());
        }
        if (rightAlignCols.contains(column)) setHorizontalAlignment(SwingConstants.RIGHT);
        else setHorizontalAlignment(SwingConstants.LEFT);
        return this;
    }
}
