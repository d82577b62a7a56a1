/*
 * Builds a bill holding one product line through a real BarFrame on the Swing event thread, runs
 * CANCEL ALL while a background thread answers the reason picker, then opens the operation log
 * dialog and checks its rows. The cancel and the log both read static state: the logged-in user,
 * BarFrame.instance and ReasonDlg.comment. For that reason the login comes first, and
 * BarFrame.instance is cleared at the end for the tests that follow.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.action.Cmd_CancelAll;
import org.fentaro.client.platform.bar.dialog.ReasonDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;
import org.junit.jupiter.api.Test;

/** CANCEL ALL voids the written lines with a picked reason, and VIEW DETAIL lists the bill's additions and removals. */
class OperationLogDlgTest {
	/**
	 * Runs one INSERT and returns the first generated key, which is the new row's ID.
	 */
	private static int insert(String sql) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	/**
	 * Searches depth-first and returns the first component of the type, testing each child before
	 * looking inside it; returns null when none matches.
	 */
	private static Component find(Container root, Class<?> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) return c;
			if (c instanceof Container && find((Container) c, type) != null) return find((Container) c, type);
		}
		return null;
	}

	@Test
	void aVoidedLineIsLoggedWithTheAdditionAndTheReasonGoesOnTheBill() throws Exception {
		TestDb.start();
		BarFrame.consts = new BarDlgConst1();
		// A logged-in user is needed because the log rows carry LoginDlg.USERNAME.
		assertTrue(LoginDlg.login("5550100103"));
		int product = insert("INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('OLOG-1', 'Soup', 'Soup', 'OLOG', 350, 0, 0, 0)");
		BillPanel[] bill = new BillPanel[1];
		SwingUtilities.invokeAndWait(() -> {
			BarFrame frame = new BarFrame();
			frame.setCurrent("OLOG", "2004-05-06 12:00:00", "1");
			frame.setCurBillID(frame.createAnEmptyBill("OLOG", "2004-05-06 12:00:00", 1, 0));
			// The third panel is the sales panel; CANCEL ALL acts on its bill panel.
			bill[0] = ((SalesPanel) frame.panels[2]).billPanel;
			try {
				bill[0].addContentToList(DBUtil.loadActiveProductById(product));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			bill[0].unsavedItemsCheck();
		});

		// the picker answers with the first reason
		Thread pick = new Thread(() -> {
			// Polls up to 200 times at 100 ms, about 20 seconds, for a showing ReasonDlg.
			// Selecting its first row is what answers the picker, and that selection is made on
			// the event thread.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof ReasonDlg && w.isShowing()) {
						SwingUtilities.invokeLater(() -> ((PIMTable) find((Container) w, PIMTable.class)).setRowSelectionInterval(0, 0));
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// Made a daemon so that a picker still waiting does not keep the JVM running.
		pick.setDaemon(true);
		pick.start();
		// invokeAndWait returns only when the command has finished, and the command needs the
		// picker's answer, so the picker thread has to be running before this call.
		SwingUtilities.invokeAndWait(() -> Cmd_CancelAll.getInstance().actionPerformed(null));
		assertTrue(bill[0].getOrderedDishAry().isEmpty());
		// The bill's comment is passed as the failure message, so a failing run shows what was
		// written.
		assertTrue(bill[0].getComment().endsWith("\n" + ReasonDlg.comment) && !ReasonDlg.comment.isEmpty(), bill[0].getComment());

		OperationLogDlg[] dlg = new OperationLogDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new OperationLogDlg(BarFrame.instance));
		// Two rows: the addition first, then the removal. The removal row shows the 350-cent price
		// as 3.50.
		assertEquals(2, dlg[0].tblContent.getRowCount());
		assertEquals(LoginDlg.USERNAME, dlg[0].tblContent.getValueAt(0, 0));
		assertEquals("add", dlg[0].tblContent.getValueAt(0, 1));
		assertEquals("remove", dlg[0].tblContent.getValueAt(1, 1));
		assertEquals("Soup", dlg[0].tblContent.getValueAt(1, 2));
		assertEquals("3.50", dlg[0].tblContent.getValueAt(1, 5));
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
		// Cleared so that later tests do not find this frame.
		BarFrame.instance = null;
	}
}
