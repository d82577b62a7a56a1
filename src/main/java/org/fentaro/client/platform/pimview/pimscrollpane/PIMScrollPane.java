package org.fentaro.client.platform.pimview.pimscrollpane;

import javax.swing.JScrollPane;

import org.fentaro.client.platform.pimview.pimtable.PIMTable;

/** The scroll pane of a PIMTable. */
public class PIMScrollPane extends JScrollPane {
	public PIMScrollPane(PIMTable table) {
		super(table);
	}
}
