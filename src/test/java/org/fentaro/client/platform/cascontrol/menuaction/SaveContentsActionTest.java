/*
 * Drives ContactDlg with SaveContentsAction without showing it. A new VIP in folder 102 is typed
 * in, saved with OK and read back by SQL. The contact is then reopened and edited while ACCOUNT is
 * changed directly in the table, and saved again. The find helpers return the n-th component of a
 * type in depth-first order, so the field indices follow the dialog's layout.
 */
package org.fentaro.client.platform.cascontrol.menuaction;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.fentaro.client.platform.CASControl;
import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.contact.dialog.ContactDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimmodel.PIMRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SaveContentsActionTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		BarFrame.consts = new BarDlgConst1();
	}

	private static <T extends Component> T find(Container root, Class<T> type, int index) {
		// The shared counter runs across the whole recursion: index 0 is the first match and index
		// 2 the third.
		int[] left = { index };
		return type.cast(find(root, type, left));
	}

	private static Component find(Container root, Class<?> type, int[] left) {
		for (Component c : root.getComponents()) {
			// Post-decrement: a match is returned when the counter was 0 before this hit, so each
			// earlier match uses up one.
			if (type.isInstance(c) && left[0]-- == 0) return c;
			if (c instanceof Container) {
				Component found = find((Container) c, type, left);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void clickOk(ContactDlg dlg) {
		// Tries buttons by index until one is labelled OK; with no such button, find returns null
		// and getText throws.
		for (int i = 0;; i++) {
			AbstractButton b = find(dlg.getContentPane(), AbstractButton.class, i);
			if ("OK".equals(b.getText())) { b.doClick(); return; }
		}
	}

	@Test
	void newVipIsInsertedVisibleAndAnEditUpdatesItWithoutTouchingTheBalance() throws Exception {
		PIMRecord rec = new PIMRecord();
		// Pool keys 2 and 18 carry the folder id 102 and the category VIP that the query below
		// checks.
		rec.setFieldValue(PIMPool.pool.getKey(2), 102);
		rec.setFieldValue(PIMPool.pool.getKey(18), "VIP");
		ContactDlg dlg = new ContactDlg(null, new SaveContentsAction(), rec);
		dlg.setForOneTimeAddition();
		find(dlg.getContentPane(), JTextField.class, 0).setText("Luc");
		find(dlg.getContentPane(), JTextField.class, 2).setText("514-555-0101");
		clickOk(dlg);
		// Saving disposes the dialog and writes the new database id back into the record.
		assertFalse(dlg.isDisplayable());
		int id = rec.getRecordID();
		assertTrue(id > 0);

		// The strip's own query must find the new VIP, with a zero balance.
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT NNAME, PHONE, CATEGORY, ACCOUNT, SUBJECT FROM Contact WHERE DELETED != TRUE AND FOLDERID = 102 AND ID = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("Luc", rs.getString(1));
				assertEquals("514-555-0101", rs.getString(2));
				assertEquals("VIP", rs.getString(3));
				assertEquals(0, rs.getInt(4));
				// SUBJECT stays null because only the first and third text fields were filled.
				assertNull(rs.getString(5));
			}
		}

		// The opened record reads this balance of 500; the later assertion of 700 shows the save
		// does not write back the value it read.
		PIMDBModel.getStatement().executeUpdate("UPDATE CONTACT SET ACCOUNT = 500 WHERE ID = " + id);
		PIMRecord opened = CASControl.ctrl.getModel().selectRecord(0, id, 102);
		opened.setOpened(true);
		ContactDlg edit = new ContactDlg(null, new SaveContentsAction(), opened);
		// A debt booked while the editor is open must survive its save.
		PIMDBModel.getStatement().executeUpdate("UPDATE CONTACT SET ACCOUNT = 700 WHERE ID = " + id);
		// An emptied first field must be stored as NNAME null rather than an empty string, and the
		// second field fills SUBJECT.
		find(edit.getContentPane(), JTextField.class, 0).setText("");
		find(edit.getContentPane(), JTextField.class, 1).setText("Luc Tremblay");
		clickOk(edit);
		assertFalse(edit.isDisplayable());
		try (ResultSet rs = PIMDBModel.getStatement().executeQuery(
				"SELECT NNAME, SUBJECT, PHONE, ACCOUNT, FOLDERID, DELETED FROM CONTACT WHERE ID = " + id)) {
			assertTrue(rs.next());
			assertNull(rs.getString(1));
			assertEquals("Luc Tremblay", rs.getString(2));
			assertEquals("514-555-0101", rs.getString(3));
			assertEquals(700, rs.getInt(4));
			// The edit must keep the folder and must not mark the contact deleted.
			assertEquals(102, rs.getInt(5));
			assertFalse(rs.getBoolean(6));
		}
	}
}
