/*
 * A modal dialog lists every WEBSRMBATCH row, oldest ID first, in a read-only table, with a row
 * count above it and a wrapped text area below. Selecting a row shows its JSON and QR-code URL in
 * full in that text area. The constructor builds the layout and then calls load. Load reads all
 * rows before it touches the table, so a failed query leaves the table as it was and puts the
 * error message in the count label.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Read-only view of the WEB-SRM transactions still waiting in WEBSRMBATCH to be sent. */
public class OffLineLogsDlg extends JDialog {
	/**
	 * The order must match the SELECT in load, which copies columns by position, and the indexes 4
	 * and 5 the selection listener reads.
	 */
	static final String[] COLUMNS = { "ID", "EMPLOYEEID", "SIGNATRANSM", "EMPRCERTIFSEV", "JSONTOSEND", "STRURLQRCODE" };

	final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	final JTextArea detail = new JTextArea();
	final JLabel count = new JLabel();

	public OffLineLogsDlg() {
		super(BarFrame.instance, "Offline logs (WEBSRMBATCH)", true);
		JTable table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The full JSON and QR-code URL of the selected row, which the table cells cut off.
		table.getSelectionModel().addListSelectionListener(e -> {
			int row = table.getSelectedRow();
			// A row below 0 means nothing is selected, so the text is emptied.
			detail.setText(row < 0 ? "" : model.getValueAt(row, 4) + "\n\n" + model.getValueAt(row, 5));
			// Moves back to the start so a long JSON is shown from its top.
			detail.setCaretPosition(0);
		});
		detail.setEditable(false);
		detail.setLineWrap(true);
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(detail));
		split.setResizeWeight(0.6);
		getContentPane().add(count, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		// Centres the window: on a 1920 by 1080 screen, x = (1920 - 800) / 2 = 560 and y = (1080 -
		// 560) / 2 = 260.
		setBounds((CustOpts.SCRWIDTH - 800) / 2, (CustOpts.SCRHEIGHT - 560) / 2, 800, 560);
		load();
	}

	/** Fills the table with the queued rows, oldest first. */
	void load() {
		List<Object[]> rows = new ArrayList<>();
		try (Statement st = PIMDBModel.getReadOnlyStatement();
				ResultSet rs = st.executeQuery("SELECT ID, EMPLOYEEID, SIGNATRANSM, EMPRCERTIFSEV, JSONTOSEND, STRURLQRCODE FROM WEBSRMBATCH ORDER BY ID")) {
			while (rs.next()) {
				Object[] row = new Object[COLUMNS.length];
				// JDBC columns count from 1, so column i + 1 fills slot i.
				for (int i = 0; i < row.length; i++) row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		} catch (SQLException e) {
			L.e("OffLineLogsDlg", "cannot read WEBSRMBATCH", e);
			count.setText(" " + e.getMessage());
			return;
		}
		// The table is cleared only after every row was read.
		model.setRowCount(0);
		for (Object[] row : rows) model.addRow(row);
		count.setText(" " + rows.size() + " transaction(s) not sent yet");
	}
}
