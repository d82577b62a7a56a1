/*
 * Seeds a product, bills and a line with plain SQL, then checks what SalesHistoryDlg in refund
 * mode lists for a one-day period and for a selected row. The static bill, line and insert helpers
 * are package-visible and are reused by the stock-in history test, so any change to their
 * signatures reaches both tests.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The refund history lists the paid and refunded sales of the period, and the lines of the one selected. */
class SalesHistoryDlgTest {
	/**
	 * The database and the consts are static, so they are set once per class; consts are kept if
	 * another test already set them.
	 */
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	/** A BILL row of table T9, bill index 1, opened at its creation time. */
	static int bill(String createTime, int status, int total, int cash) throws Exception {
		return insert("INSERT INTO BILL (CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL, CASHRECEIVED) VALUES ('" + createTime + "', '"
				+ createTime + "', 'T9', '1', " + status + ", " + total + ", " + cash + ")");
	}

	/** A line of that bill: amount of the product for totalPrice cents. */
	static void line(int billId, String openTime, int productId, int amount, int totalPrice, int deleted) throws Exception {
		insert("INSERT INTO OUTPUT (SUBJECT, TIME, CONTACTID, FOLDERID, PRODUCTID, AMOUNT, TOTALPRICE, DISCOUNT, DELETED) VALUES ('T9', '" + openTime
				+ "', 1, " + billId + ", " + productId + ", " + amount + ", " + totalPrice + ", 0, " + deleted + ")");
	}

	/**
	 * Runs one INSERT and returns the generated ID of the new row.
	 */
	static int insert(String sql) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	@Test
	void listsPaidAndRefundedSalesOfThePeriodNewestFirstWithTheSelectedSalesLines() throws Exception {
		int milk = insert("INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, COST, DELETED) VALUES ('SH-T-1', 'Milk', 'Milk 2L', 'LAIT', 450, 300, 0)");
		// The only bill that has a line. Selecting row 1 below shows that line, so row 1 is this
		// bill.
		int paid = bill("2001-02-03 10:00:00", 60, 900, 1000);
		line(paid, "2001-02-03 10:00:00", milk, 2, 900, 60);
		bill("2001-02-03 11:00:00", -450, 450, 0);
		bill("2001-02-03 12:00:00", 0, 300, 0);
		bill("2001-02-03 13:00:00", 51, -300, 0);
		bill("2001-02-03 14:00:00", 500, 900, 1000);
		// A paid bill on the next day, outside the period queried below.
		bill("2001-02-04 10:00:00", 60, 100, 100);

		SalesHistoryDlg dlg = SalesHistoryDlg.forRefund(null);
		dlg.initContent("2001-02-03 00:00:00", "2001-02-03 23:59:59");
		// Of the five bills in the period, only two are listed, newest first.
		assertEquals(2, dlg.tblContent.getRowCount());
		assertEquals("Sale - Refunded", dlg.tblContent.getValueAt(0, 4));
		assertEquals("Cash - Paid", dlg.tblContent.getValueAt(1, 4));
		// The 900-cent total is shown as $9.00.
		assertEquals("$9.00", dlg.tblContent.getValueAt(1, 2));

		dlg.tblContent.setSelectedRow(1);
		assertEquals(1, dlg.tblItems.getRowCount());
		// An amount of 2 is shown as "2x".
		assertEquals("2x", dlg.tblItems.getValueAt(0, 0));
		assertEquals("Milk 2L", dlg.tblItems.getValueAt(0, 1));
		dlg.dispose();
	}
}
