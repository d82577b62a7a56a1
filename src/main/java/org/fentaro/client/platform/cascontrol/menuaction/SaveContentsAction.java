package org.fentaro.client.platform.cascontrol.menuaction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.contact.ContactDefaultViews;
import org.fentaro.client.platform.contact.dialog.ContactDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimmodel.PIMRecord;

/** Saves the record of the ContactDlg that fires it (the event source) into CONTACT. */
public class SaveContentsAction implements ActionListener {

	/**
	 * A record without an id is inserted and gets the new id; any other is updated by its id. A
	 * failed save is reported and leaves the dialog open.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		ContactDlg dlg = (ContactDlg) e.getSource();
		PIMRecord record = dlg.getContents();
		boolean isNew = record.getRecordID() <= 0;
		try {
			save(record, isNew);
		} catch (SQLException ex) {
			ErrorUtil.write(ex);
			JOptionPane.showMessageDialog(dlg, ex.getMessage(), BarFrame.consts.Error(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		dlg.contentsSaved(isNew);
	}

	/**
	 * Writes field i to column FIELDS[i], DELETED from the record's flag. ID and ACCOUNT are never
	 * written: the balance belongs to the VIP account code and may change while the dialog is open.
	 * An insert leaves out the empty fields, so their columns keep the defaults (DELETED false,
	 * ACCOUNT 0); an update sets them to NULL.
	 */
	private static void save(PIMRecord record, boolean isNew) throws SQLException {
		String[] fields = ContactDefaultViews.FIELDS;
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		for (int i = 1; i < fields.length; i++) {
			if ("ACCOUNT".equals(fields[i])) continue;
			Object value = i == 1 ? Boolean.valueOf(record.isDeleted()) : record.getFieldValues().get(PIMPool.pool.getKey(i));
			if (isNew && value == null) continue;
			columns.add(fields[i]);
			values.add(value);
		}
		if (isNew) {
			String sql = "INSERT INTO CONTACT (" + String.join(", ", columns) + ") VALUES ("
					+ String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
				bind(ps, values);
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) record.setRecordID(keys.getInt(1));
				}
			}
		} else {
			String sql = "UPDATE CONTACT SET " + String.join(" = ?, ", columns) + " = ? WHERE ID = ?";
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
				bind(ps, values);
				ps.setInt(values.size() + 1, record.getRecordID());
				ps.executeUpdate();
			}
		}
	}

	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); i++)
			ps.setObject(i + 1, values.get(i));
	}
}
