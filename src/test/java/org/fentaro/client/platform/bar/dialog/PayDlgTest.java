/*
 * Calls PayDlg.recordTender directly on bills inserted for each test and reads back the seven
 * tender and status columns of the BILL row. Each call takes the bill, the tender type, the amount
 * tendered, the amount due, a flag, a time and an employee, and it returns tendered minus due.
 */
package org.fentaro.client.platform.bar.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The payment rule of PayDlg: what a tender against the amount due writes to the BILL row. */
class PayDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
	}

	/**
	 * Inserts a bill at table T1 with the given total and status and returns its generated ID.
	 */
	private static int bill(int total, int status) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO BILL (TABLEID, TOTAL, STATUS) VALUES ('T1', " + total + ", " + status + ")",
					Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	/** CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, CASHBACK, TIP, STATUS, EMPLOYEEID of a bill. */
	private static int[] row(int id) throws Exception {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, CASHBACK, TIP, STATUS, EMPLOYEEID FROM BILL WHERE ID = ?")) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				int[] values = new int[7];
				for (int i = 0; i < values.length; i++) values[i] = rs.getInt(i + 1);
				return values;
			}
		}
	}

	@Test
	void cashOverTheDuePaysTheBillAndKeepsTheChangeAsNegativeCashback() throws Exception {
		Connection db = PIMDBModel.getConnection();
		int id = bill(1850, 5);
		// 2000 tendered against 1850 due returns 150. With the flag true, the overpay is written
		// as CASHBACK -150, and the bill gets STATUS 60 and EMPLOYEEID 7.
		assertEquals(150, PayDlg.recordTender(db, id, "cash", 2000, 1850, true, "2024-05-01 10:00:00", 7));
		// cash received 20.00, 1.50 handed back: cash net (received + cashback) is the total
		assertEquals("[2000, 0, 0, -150, 0, 60, 7]", Arrays.toString(row(id)));
		assertEquals(60, PayDlg.getBillStatus(id));
	}

	@Test
	void aSmallerTenderIsPartOfASplitPaymentAndTheNextOneClosesTheBill() throws Exception {
		Connection db = PIMDBModel.getConnection();
		int id = bill(1850, 0);
		// 1000 against 1850 returns -850 and records only DEBITRECEIVED; STATUS and EMPLOYEEID
		// stay 0 until the remaining 850 is paid.
		assertEquals(-850, PayDlg.recordTender(db, id, "debit", 1000, 1850, true, "2024-05-01 10:00:00", 7));
		assertEquals("[0, 1000, 0, 0, 0, 0, 0]", Arrays.toString(row(id)));
		assertEquals(0, PayDlg.recordTender(db, id, "cash", 850, 850, true, "2024-05-01 10:01:00", 7));
		assertEquals("[850, 1000, 0, 0, 0, 60, 7]", Arrays.toString(row(id)));
	}

	@Test
	void aCardPaidOverTheDueKeepsTheDifferenceAsTip() throws Exception {
		int id = bill(1850, 0);
		// With the flag false, the 150 over the due is recorded as TIP instead of cashback.
		assertEquals(150, PayDlg.recordTender(PIMDBModel.getConnection(), id, "visa", 2000, 1850, false, "2024-05-01 10:00:00", 7));
		assertEquals("[0, 0, 2000, 0, 150, 60, 7]", Arrays.toString(row(id)));
	}
}
