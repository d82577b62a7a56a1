/*
 * Shows the dining tables as buttons placed at fixed positions and routes each tap either to the
 * change-table selection or into the table's bills. initContent must run before the area shows
 * anything: it rebuilds every button from DINING_TABLE and publishes them in btnTables. A tap on a
 * free table starts a session by saving a new open time. billIndexes then decides between opening
 * the session's single bill and switching to mode 1 when there are several bills.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.Color;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_AddTable;
import org.fentaro.client.platform.bar.action.Cmd_ChangeTable;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.bar.uibeans.TableButton;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The tables of DINING_TABLE at their places; an open table is coloured. A tap opens the table's
 * bills, or, while Change Table is pressed, picks the table to move from and then the one to move to.
 */
public class TablesPanel extends JPanel {
	/**
	 * This is replaced by a new list, in DINING_TABLE display order, on each initContent; a
	 * reference taken before a reload keeps the old buttons.
	 */
	public static List<TableButton> btnTables = new ArrayList<>();

	/**
	 * With a null layout the buttons keep the bounds set in initContent, and nothing rearranges
	 * them when the panel is resized.
	 */
	private final JPanel tableArea = new JPanel(null);
	private final JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
	/**
	 * Its selected state decides whether tableClicked picks tables for Cmd_ChangeTable or opens
	 * bills.
	 */
	private final FunctionToggleButton btnChangeTable = new FunctionToggleButton(BarFrame.consts.ChangeTable());

	public TablesPanel() {
		setLayout(new java.awt.BorderLayout());
		PosTheme.stylePanel(this);
		tableArea.setOpaque(false);
		commandPanel.setOpaque(false);
		FunctionButton addTable = new FunctionButton(BarFrame.consts.AddTable());
		addTable.addActionListener(Cmd_AddTable.getInstance());
		commandPanel.add(addTable);
		btnChangeTable.addActionListener(Cmd_ChangeTable.getInstance());
		commandPanel.add(btnChangeTable);
		FunctionButton settings = new FunctionButton(BarFrame.consts.SETTINGS());
		settings.addActionListener(e -> BarFrame.instance.switchMode(3));
		commandPanel.add(settings);
		add(tableArea, java.awt.BorderLayout.CENTER);
		add(commandPanel, java.awt.BorderLayout.SOUTH);
	}

	/** Reads the tables again and places them. */
	public void initContent() {
		// The area is cleared before reading, so a reload does not leave old buttons under the new
		// ones.
		tableArea.removeAll();
		btnTables = new ArrayList<>();
		try (Statement st = PIMDBModel.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT NAME, POSX, POSY, WIDTH, HEIGHT, OPENTIME, STATUS FROM DINING_TABLE ORDER BY DSP_INDEX, ID")) {
			int i = 0;
			while (rs.next()) {
				// A null open time becomes "", which tableClicked treats as no session.
				String openTime = rs.getString("OPENTIME");
				TableButton button = new TableButton(rs.getString("NAME"), openTime == null ? "" : openTime, rs.getInt("STATUS"));
				button.setFont(button.getFont().deriveFont((float) BarOption.getTableNameFontSize()));
				// A status above 0 marks an open table; the button must be opaque for the
				// background colour to show.
				if (button.getStatus() > 0) {
					button.setOpaque(true);
					button.setBackground(new Color(255, 190, 90));
				}
				// A stored width or height of 0 or less falls back to 120 by 90.
				int w = rs.getInt("WIDTH") > 0 ? rs.getInt("WIDTH") : 120, h = rs.getInt("HEIGHT") > 0 ? rs.getInt("HEIGHT") : 90;
				int x = rs.getInt("POSX"), y = rs.getInt("POSY");
				// Tables fall back to a grid only when both coordinates are 0 or less, with 8 per
				// row spaced 130 across and 100 down. i counts every table, including placed ones,
				// so i = 10 lands at x = 10 + 2 * 130 = 270 and y = 110.
				if (x <= 0 && y <= 0) {
					x = 10 + i % 8 * 130;
					y = 10 + i / 8 * 100;
				}
				button.setBounds(x, y, w, h);
				button.addActionListener(e -> tableClicked(button));
				btnTables.add(button);
				tableArea.add(button);
				i++;
			}
		} catch (SQLException e) {
			// On a failure, the buttons already read stay in place and the area is still redrawn
			// below.
			ErrorUtil.write(e);
		}
		tableArea.revalidate();
		tableArea.repaint();
	}

	private void tableClicked(TableButton button) {
		if (btnChangeTable.isSelected()) {
			// the pressed look marks the picked tables; a second tap unpicks one
			if (!button.isSelected()) Cmd_ChangeTable.selectedTables.remove(button);
			else Cmd_ChangeTable.selectedTables.add(button);
			return;
		}
		// This clears the pressed look the tap left, since only change-table mode uses it.
		button.setSelected(false);
		String openTime = button.getOpenTime();
		// With no status or no open time, a new session starts now, and the saved open time ties
		// the bills that follow to it.
		if (button.getStatus() == 0 || openTime.isEmpty()) {
			openTime = BarUtil.df.format(new Date());
			BarFrame.instance.updateTableStatusInDB(button.getTableName(), openTime);
		}
		BarFrame.instance.setCurrent(button.getTableName(), openTime, "1");
		List<Integer> indexes = billIndexes(button.getTableName(), openTime);
		// With more than one bill, mode 1 is shown; otherwise the single bill opens, or index 1
		// when the session has none yet.
		if (indexes.size() > 1) BarFrame.instance.switchMode(1);
		else BarFrame.instance.openBill(button.getTableName(), openTime, indexes.isEmpty() ? 1 : indexes.get(0));
	}

	/** The indexes of the table session's bills that are still in use. */
	static List<Integer> billIndexes(String table, String openTime) {
		List<Integer> indexes = new ArrayList<>();
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT DISTINCT BILLINDEX FROM BILL WHERE TABLEID = ? AND OPENTIME = ? AND (STATUS IS NULL OR STATUS NOT IN (100, 500, 1000))")) {
			// NULL status is kept explicitly, because NOT IN against NULL is not true in SQL and
			// would drop those rows.
			ps.setString(1, table);
			ps.setString(2, openTime);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) indexes.add(Integer.parseInt(rs.getString(1).trim()));
			}
		} catch (SQLException | NumberFormatException e) {
			// A non-numeric BILLINDEX stops the reading, but the indexes parsed before it are
			// still returned.
			ErrorUtil.write(e);
		}
		// Indexes sort as numbers, so "10", "2", "1" give [1, 2, 10], and get(0) in tableClicked
		// is the lowest index.
		indexes.sort(null);
		return indexes;
	}

	/** Leaves the finished bill and goes back to the tables to take the next one. */
	public void switchToOtherTable() {
		// This is the same mode 0 as the settings screen's Return button.
		BarFrame.instance.switchMode(0);
	}
}
