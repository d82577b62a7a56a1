package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.BillOwnerUtil;
import org.fentaro.client.platform.bar.model.EmployeeWageService;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Sign-in and sign-out of the employees: one EVALUATION row per shift (ENDTIME NULL while it is
 * open), stamped with the session id of this run of the program.
 */
public class SignInOutListDlg {
	private static String sessionId;
	private static boolean activityHookInstalled;

	private SignInOutListDlg() {
	}

	/** The session id of this run, or null before the first sign-in of the run. */
	public static synchronized String getCurrentSessionId() {
		return sessionId;
	}

	/**
	 * Makes sure the logged-in employee has an open shift in this session. Open shifts the employee
	 * left on this terminal in an earlier run are first closed at their last activity and paid.
	 */
	public static synchronized void checkSignIn() {
		if (sessionId == null) sessionId = UUID.randomUUID().toString();
		int employeeId = LoginDlg.USERID;
		String terminal = BillOwnerUtil.getCurrentTerminalId();
		Connection conn = PIMDBModel.getConnection();
		try {
			boolean autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			try {
				List<Object[]> abandoned = new ArrayList<>();
				try (PreparedStatement ps = conn.prepareStatement("SELECT ID, STARTTIME, LAST_ACTIVE_TIME, SESSION_ID FROM EVALUATION "
						+ "WHERE EMPLOYEEID = ? AND (ENDTIME IS NULL OR TRIM(ENDTIME) = '') AND (TERMINAL_ID IS NULL OR TERMINAL_ID = ?)")) {
					ps.setInt(1, employeeId);
					ps.setString(2, terminal);
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							if (sessionId.equals(rs.getString(4))) {
								conn.rollback();
								return;
							}
							abandoned.add(new Object[] { rs.getInt(1), rs.getString(2), rs.getString(3) });
						}
					}
				}
				for (Object[] row : abandoned)
					EmployeeWageService.settleAbandonedShift(conn, employeeId, (Integer) row[0], (String) row[1], (String) row[2]);
				try (PreparedStatement ps = conn.prepareStatement(
						"INSERT INTO EVALUATION (STARTTIME, ENDTIME, EMPLOYEEID, SUBJECT, SESSION_ID, TERMINAL_ID) VALUES (?, NULL, ?, ?, ?, ?)")) {
					ps.setString(1, BarUtil.df.format(new Date()));
					ps.setInt(2, employeeId);
					ps.setString(3, LoginDlg.USERNAME);
					ps.setString(4, sessionId);
					ps.setString(5, terminal);
					ps.executeUpdate();
				}
				conn.commit();
			} catch (Exception e) {
				conn.rollback();
				throw e;
			} finally {
				conn.setAutoCommit(autoCommit);
			}
		} catch (Exception e) {
			L.e("SignInOutListDlg", "sign-in failed", e);
			return;
		}
		EmployeeWageService.resetActivityPersistence(employeeId);
		installActivityHook();
	}

	/**
	 * Ends the logged-in employee's shift of this session now and adds its pay to what the employee
	 * is owed. False when there was no shift to end.
	 */
	public static synchronized boolean signOut() {
		try {
			boolean done = EmployeeWageService.settleSessionToOutstanding(LoginDlg.USERID, sessionId, BarUtil.df.format(new Date()));
			EmployeeWageService.resetActivityPersistence(LoginDlg.USERID);
			return done;
		} catch (Exception e) {
			L.e("SignInOutListDlg", "sign-out failed", e);
			return false;
		}
	}

	/** Each key or mouse press records the logged-in employee's last activity (at most every 2 minutes). */
	private static void installActivityHook() {
		if (activityHookInstalled) return;
		activityHookInstalled = true;
		Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
			if (e.getID() == java.awt.event.KeyEvent.KEY_PRESSED || e.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED)
				EmployeeWageService.recordCurrentActivity(LoginDlg.USERID, getCurrentSessionId(), new Date());
		}, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
	}
}
