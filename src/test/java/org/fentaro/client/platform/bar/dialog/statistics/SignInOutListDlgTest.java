/*
 * Runs the shift bookkeeping of SignInOutListDlg after a real login and checks the EVALUATION and
 * EMPLOYEE rows it writes. The shift rows are found by the logged-in employee's ID, so the login
 * must come before checkSignIn. An open row from an older session on this terminal is inserted
 * first, so the test can check that it gets closed and paid.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Statement;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.model.BillOwnerUtil;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.Test;

/** Sign-in at login opens one shift row per session, pays a shift left open by an earlier run, and sign-out pays the shift. */
class SignInOutListDlgTest {
	private static void sql(String sql) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * Counts the EVALUATION rows that match a raw WHERE clause.
	 */
	private static int count(String where) throws Exception {
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM EVALUATION WHERE " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void signInOpensOneShiftPerSessionAndSignOutPaysIt() throws Exception {
		TestDb.start();
		// 60.00 an hour: one dollar a minute
		sql("INSERT INTO EMPLOYEE (NNAME, PASSWORD, CATEGORY, DELETED, HOURLY_RATE, PAY_RATE_UNIT) VALUES ('Shift clerk', 'sio-1', 'Operator', FALSE, 6000, 'HOUR')");
		assertTrue(LoginDlg.login("sio-1"));
		// The logged-in employee's ID, the key of every shift row checked below.
		int id = LoginDlg.USERID;
		// left open by an earlier run of this terminal: 5 minutes of activity
		sql("INSERT INTO EVALUATION (STARTTIME, EMPLOYEEID, SUBJECT, SESSION_ID, TERMINAL_ID, LAST_ACTIVE_TIME) VALUES ('2000-01-02 08:00:00', "
				+ id + ", 'Shift clerk', 'old', '" + BillOwnerUtil.getCurrentTerminalId() + "', '2000-01-02 08:05:00')");

		// Called twice: one open row for this session remains afterwards, so the second call adds
		// none.
		SignInOutListDlg.checkSignIn();
		SignInOutListDlg.checkSignIn();
		String session = SignInOutListDlg.getCurrentSessionId();
		assertEquals(1, count("EMPLOYEEID = " + id + " AND SESSION_ID = '" + session + "' AND ENDTIME IS NULL"));
		// The old row is closed at its last activity time. Five minutes at 100 cents a minute
		// gives PAY_CENTS 500, and the row is marked settled.
		assertEquals(1, count("EMPLOYEEID = " + id + " AND SESSION_ID = 'old' AND ENDTIME = '2000-01-02 08:05:00' AND PAY_SETTLED = 1 AND PAY_CENTS = 500"));

		assertTrue(SignInOutListDlg.signOut());
		// After sign-out, no open row remains for the employee in any session.
		assertEquals(0, count("EMPLOYEEID = " + id + " AND ENDTIME IS NULL"));
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT INSURANCE FROM EMPLOYEE WHERE ID = " + id)) {
			rs.next();
			// INSURANCE ends at 500, equal to the old shift's pay.
			assertEquals(500, rs.getInt(1));
		}
	}
}
