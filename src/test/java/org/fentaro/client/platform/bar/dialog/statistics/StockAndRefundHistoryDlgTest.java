/*
 * Reuses the bill, line and insert helpers of SalesHistoryDlgTest to seed two plan bills and one
 * sale on one day. It then checks StockAndRefundHistoryDlg's list, the summed items of a two-row
 * selection, and the empty list for a day with no bills.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import static org.fentaro.client.platform.bar.dialog.statistics.SalesHistoryDlgTest.bill;
import static org.fentaro.client.platform.bar.dialog.statistics.SalesHistoryDlgTest.insert;
import static org.fentaro.client.platform.bar.dialog.statistics.SalesHistoryDlgTest.line;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stock-in history lists the plans of the period and adds up the products of the selected ones. */
class StockAndRefundHistoryDlgTest {
	@BeforeAll
	static void db() throws Exception {
		// The database and the consts are static, so they are set once per class; consts are kept
		// if another test already set them.
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void listsThePlansOfThePeriodAndSumsTheSelectedPlansProducts() throws Exception {
		int beer = insert("INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, COST, DELETED) VALUES ('SR-T-1', 'Beer', 'Beer 6x', 'BIERE', 1200, 800, 0)");
		int open = bill("2001-03-03 09:00:00", 51, -1600, 0);
		line(open, "2001-03-03 09:00:00", beer, 2, 1600, 0);
		int done = bill("2001-03-03 10:00:00", 61, -800, 800);
		line(done, "2001-03-03 10:00:00", beer, 10001, 800, 61);
		// A sale bill in the same period, which the plan list leaves out.
		bill("2001-03-03 11:00:00", 60, 1200, 1200);

		StockAndRefundHistoryDlg dlg = new StockAndRefundHistoryDlg(null);
		dlg.initContent("2001-03-03 00:00:00", "2001-03-03 23:59:59");
		// Only the two plans are listed, newest first.
		assertEquals(2, dlg.tblContent.getRowCount());
		assertEquals("Stock-in Plan - Accepted", dlg.tblContent.getValueAt(0, 2));
		assertEquals("Stock-in Plan", dlg.tblContent.getValueAt(1, 2));

		// Selecting both rows merges their lines of the same product into one item row.
		dlg.tblContent.setRowSelectionInterval(0, 1);
		assertEquals(1, dlg.tblItems.getRowCount());
		assertEquals("3/1x", dlg.tblItems.getValueAt(0, 0));
		// The two lines' 1600 and 800 cents together give $24.00.
		assertEquals("$24.00", dlg.tblItems.getValueAt(0, 2));

		dlg.initContent("2001-03-04 00:00:00", "2001-03-04 23:59:59");
		// Loading a day with no bills empties the list instead of keeping the earlier rows.
		assertEquals(0, dlg.tblContent.getRowCount());
		dlg.dispose();
	}
}
