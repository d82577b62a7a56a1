package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;

import javax.swing.JToggleButton;

/**
 * A table on the tables screen. Its name is the table name; its background is null while nothing is
 * open on it.
 */
public class TableButton extends JToggleButton {
	private String openTime;
	private int status;
	private Color background;

	public TableButton(String tableName, String openTime, int status) {
		super(tableName);
		// A free table has no colour and no fill; the superclass set the look-and-feel one.
		this.background = null;
		setOpaque(false);
		setName(tableName);
		this.openTime = openTime;
		this.status = status;
		setFocusable(false);
	}

	public String getTableName() {
		return getName();
	}

	/** When the table was opened (DINING_TABLE.OPENTIME); empty while it is free. */
	public String getOpenTime() {
		return openTime;
	}

	public void setOpenTime(String openTime) {
		this.openTime = openTime;
	}

	/** DINING_TABLE.STATUS: 0 while the table is free. */
	public int getStatus() {
		return status;
	}

	/** The colour set for an open table, or null for a free one. */
	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public void setBackground(Color bg) {
		background = bg;
		super.setBackground(bg);
	}
}
