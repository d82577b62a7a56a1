/*
 * Tests InventoryDlg.save. Counts typed into the table replace the product's stock columns. A
 * count whose stock changed in the database since the search stays pending until it is saved
 * again. product and stocks, also used by AddStockDlgTest, insert a product by SQL and read back
 * its stock, shortage and cost. okTheNextMessage closes the warning box from a background thread.
 */
package org.fentaro.client.platform.pos.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The inventory count: counted stocks replace STOCK1/2/3 on Save, the shortage stays. */
class InventoryDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	static int product(String code, int stock1, int stock2, int stock3, int shortage) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			// Price 250 and cost 100 cents are fixed; the code fills CODE and MNEMONIC and appears
			// in SUBJECT.
			st.executeUpdate("INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, COST, STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, DELETED) VALUES ('"
					+ code + "', '" + code + "', 'Name " + code + "', 'TEST', 250, 100, " + stock1 + ", " + stock2 + ", " + stock3 + ", " + shortage + ", 0)",
					Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	/** STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, COST of a product. */
	static int[] stocks(int id) throws Exception {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, COST FROM PRODUCT WHERE ID = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return new int[] { rs.getInt(1), rs.getInt(2), rs.getInt(3), rs.getInt(4), rs.getInt(5) };
			}
		}
	}

	private static InventoryDlg dialogShowing(String code) {
		InventoryDlg dlg = new InventoryDlg(PosFrame.instance);
		dlg.tfdSearch.setText(code);
		dlg.search();
		// Each test uses its own code, so the search must find exactly one row.
		assertEquals(1, dlg.model.getRowCount());
		return dlg;
	}

	/** Closes the next message box that shows, as the user's OK does. */
	private static void okTheNextMessage() {
		Thread thread = new Thread(() -> {
			// Polls every 100 ms for up to 100 tries, about ten seconds, and gives up silently if
			// no box appears.
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
						SwingUtilities.invokeLater(w::dispose);
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@Test
	void countedStocksAreSavedAndTheShortageStays() throws Exception {
		int id = product("INV-T-1", 5, 2, 9, -3);
		InventoryDlg dlg = dialogShowing("INV-T-1");
		// Column 3 counts STOCK1 as 7 and column 5 sets STOCK3 to 0. The non-numeric x in column 4
		// leaves STOCK2 at 2, and the shortage and cost are untouched.
		dlg.model.setValueAt(7, 0, 3);
		dlg.model.setValueAt("0", 0, 5);
		dlg.model.setValueAt("x", 0, 4);
		dlg.save();
		assertArrayEquals(new int[] { 7, 2, 0, -3, 100 }, stocks(id));
		// Saved counts no longer stay pending.
		assertEquals(0, dlg.counts.size());
		dlg.dispose();
	}

	@Test
	void aStockChangedSinceReadingIsNotOverwrittenUntilSavedAgain() throws Exception {
		int id = product("INV-T-2", 10, 0, 0, 0);
		InventoryDlg dlg = dialogShowing("INV-T-2");
		dlg.model.setValueAt(4, 0, 3);
		// STOCK1 moves from 10 to 9 after the search, so the first save must keep the count of 4
		// pending. The second save then writes it.
		PIMDBModel.getStatement().executeUpdate("UPDATE PRODUCT SET STOCK1 = 9 WHERE ID = " + id);
		okTheNextMessage();
		dlg.save();
		assertEquals(9, stocks(id)[0]);
		assertEquals(1, dlg.counts.size());
		dlg.save();
		assertEquals(4, stocks(id)[0]);
		dlg.dispose();
	}
}
