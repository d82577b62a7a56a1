package org.fentaro.client.platform.pimview.pimtable;

import javax.swing.table.TableColumnModel;

/** The column model of a PIMTable. */
public interface IPIMTableColumnModel extends TableColumnModel {
}
