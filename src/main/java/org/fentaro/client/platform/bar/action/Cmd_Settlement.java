/*
 * Builds and shows the shift report for the logged-in employee. The shift starts at the matching
 * sign-in record for the current session if one exists; otherwise it follows BarOption rules, and
 * it ends now. loadShiftData then collects that employee's bills opened in the window with
 * selected statuses, plus the output lines for those bills joined to their products.
 * findAdjacentShift lets the report step to the previous or next evaluation record. ShiftRef names
 * a shift's employee and time bounds, and ShiftReportData carries the loaded lists.
 */
package org.fentaro.client.platform.bar.action;

import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.report.ReportDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_Settlement implements SamActionListener
{

	private static Cmd_Settlement instance = null;

	private ISButton sourceBtn = null;

	private Cmd_Settlement()
	{
	}

	public static Cmd_Settlement getInstance()
	{
		if (instance == null)
			instance = new Cmd_Settlement();
		return instance;
	}

	public ISButton getSourceBtn()
	{
		return sourceBtn;
	}

	@Override
	public void setSourceBtn(ISButton sourceBtn0)
	{
		sourceBtn = sourceBtn0;
	}

	@Override
	public void actionPerformed(java.awt.event.ActionEvent e)
	{
		// The button opens a non-modal report that closes on outside clicks.
		showCurrentShiftReport(false);
	}

	/**
	 * Errors are logged with a stack dump and no dialog is shown.
	 */
	public static void showCurrentShiftReport(boolean modal)
	{
		try
		{
			ShiftReportData currentShift = loadCurrentShiftData();
			ReportDlg dlg = new ReportDlg(BarFrame.instance, currentShift);
			dlg.setModal(modal);
			if (!modal)
			{
				DialogOutsideClickCloser.install(dlg);
			}
			dlg.setVisible(true);
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "unexpected error", exp);
			Thread.dumpStack();
		}
	}

	/**
	 * The start time comes from the newest evaluation row for this user and session. If there is
	 * no session or no row, getCurrentShiftStartTime decides it. The employee name is read from
	 * the frame's operator label.
	 */
	public static ShiftReportData loadCurrentShiftData() throws Exception
	{
		final String endNow = BarUtil.df.format(new java.util.Date());
		String lastShiftStartTime = null;
		String sessionId = SignInOutListDlg.getCurrentSessionId();
		if (sessionId != null)
		{
			try (java.sql.PreparedStatement ps = PIMDBModel
					.getConnection()
					.prepareStatement(
							"SELECT startTime FROM evaluation WHERE EMPLOYEEID=? AND SESSION_ID=? ORDER BY ID DESC LIMIT 1"))
			{
				ps.setInt(1, LoginDlg.USERID);
				ps.setString(2, sessionId);
				try (java.sql.ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
					{
						lastShiftStartTime = trimMillis(rs.getString(1));
					}
				}
			}
		}
		if (lastShiftStartTime == null)
		{
			lastShiftStartTime = getCurrentShiftStartTime(endNow);
		}
		String employeeName = BarFrame.instance.valOperator.getText();
		return loadShiftData(new ShiftRef(LoginDlg.USERID, employeeName, lastShiftStartTime, endNow));
	}

	/**
	 * A blank end time is replaced by the current time, and that resolved end goes into the
	 * returned ShiftRef. Bills are matched by opentime between the inclusive text bounds, status
	 * 60, 8 or below -1, and employee, oldest first.
	 */
	public static ShiftReportData loadShiftData(ShiftRef shiftRef) throws Exception
	{
		String endTime = shiftRef.endTime == null || shiftRef.endTime.trim().length() <= 0 ? BarUtil.df.format(new java.util.Date()) : shiftRef.endTime.trim();
		StringBuilder sql = new StringBuilder("select * from Bill where opentime >= '").append(shiftRef.startTime).append("' and opentime <= '").append(endTime)
				.append("' and (status = ").append(60).append(" or status = ").append(8)
				.append(" or status < -1)").append(" and employeeId = ").append(shiftRef.employeeId).append(" order by opentime asc");
		java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
		List<Integer> billIdList = new ArrayList<>();
		List<Bill> billList = new ArrayList<>();
		while (rs.next())
		{
			int billId = rs.getInt("id");
			billIdList.add(Integer.valueOf(billId));
			Bill bill = new Bill();
			bill.setId(billId);
			bill.setStatus(rs.getInt("status"));
			bill.setTotal(rs.getInt("total"));
			bill.setTip(rs.getInt("tip"));
			bill.setCashReceived(rs.getInt("cashReceived"));
			bill.setCashback(rs.getInt("cashback"));
			bill.setDebitReceived(rs.getInt("debitReceived"));
			bill.setVisaReceived(rs.getInt("visaReceived"));
			bill.setMasterReceived(rs.getInt("masterReceived"));
			bill.setOtherReceived(rs.getString("otherReceived"));
			bill.setEmployeeName(shiftRef.employeeName);
			bill.setOpenTime(trimMillis(rs.getString("opentime")));
			billList.add(bill);
		}
		rs.close();
		List<Dish> outputList = new ArrayList<>();
		// Skipping an empty ID list avoids an empty IN clause.
		if (!billIdList.isEmpty())
		{
			// The list's text form becomes a SQL list, for example [12, 15] gives "(12, 15)".
			String idListString = billIdList.toString().replace("[", "(").replace("]", ")");
			sql = new StringBuilder("select * from Output, Product where output.productid = product.id and Output.folderId in ").append(idListString);
			rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
			// Each output row becomes its own Dish, with no merging of repeated products.
			while (rs.next())
			{
				Dish dish = new Dish();
				dish.setLanguage(1, rs.getString("product.code"));
				dish.setLanguage(2, rs.getString("product.subject"));
				dish.setCATEGORY(rs.getString("product.category"));
				dish.setNum(rs.getInt("output.amount"));
				dish.setStock1(rs.getInt("product.stock1"));
				dish.setStock2(rs.getInt("product.stock2"));
				outputList.add(dish);
			}
			rs.close();
		}
		return new ShiftReportData(new ShiftRef(shiftRef.employeeId, shiftRef.employeeName, shiftRef.startTime, endTime), billList, outputList);
	}

	/**
	 * With previous set, the nearest evaluation row starting before the given start is chosen
	 * (descending, limit 1); otherwise the nearest after it is chosen. Outside manager scope only
	 * the logged-in user's rows count. Returns null for a blank start, no row or a query error;
	 * the subject column fills employeeName.
	 */
	public static ShiftRef findAdjacentShift(ShiftRef currentShift, boolean previous, boolean managerScope)
	{
		if (currentShift == null || currentShift.startTime == null || currentShift.startTime.trim().length() == 0)
			return null;
		StringBuilder sql = new StringBuilder("select EMPLOYEEID, subject, startTime, endTime from evaluation where startTime ").append(previous ? "< '" : "> '")
				.append(currentShift.startTime).append("'");
		if (!managerScope)
		{
			sql.append(" and EMPLOYEEID = ").append(LoginDlg.USERID);
		}
		sql.append(" order by startTime ").append(previous ? "desc" : "asc").append(" limit 1");
		try
		{
			java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
			if (rs.next())
			{
				ShiftRef shiftRef = new ShiftRef(rs.getInt("EMPLOYEEID"), rs.getString("subject"), trimMillis(rs.getString("startTime")), trimMillis(rs
						.getString("endTime")));
				rs.close();
				return shiftRef;
			}
			rs.close();
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "failed to find adjacent shift: " + sql, exp);
		}
		return null;
	}

	/**
	 * When the today option is off, the start is the employee's ANNIVERSARY value, else the
	 * earliest bill time. When it is on, the order is: an open sign-in from today, then an
	 * ANNIVERSARY from today at or after the configured start time, then today at the configured
	 * start time.
	 */
	private static String getCurrentShiftStartTime(String endNow)
	{
		if (!BarOption.isShiftReportStartFromToday())
		{
			String lastShiftEndTime = getLastEmployeeShiftEndTime();
			return lastShiftEndTime != null ? lastShiftEndTime : getEarliestEmployeeRecordTime(endNow);
		}
		// The first 11 characters of endNow are taken as the date plus separator, with the
		// configured start time appended.
		String todayStart = endNow.substring(0, 11) + BarOption.getStartTime();
		String anniversary = getLastEmployeeShiftEndTime();
		String openSignInStart = getOpenSignInStartTimeForToday(endNow);
		if (openSignInStart != null)
			return openSignInStart;
		String sql = "select ANNIVERSARY from employee where id = " + LoginDlg.USERID;
		try
		{
			java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
			if (!rs.next())
			{
				rs.close();
				return todayStart;
			}
			anniversary = trimMillis(rs.getString("ANNIVERSARY"));
			rs.close();
			// The first 10 characters compare the calendar day; the string comparison then rejects
			// a value earlier than today's configured start.
			if (anniversary != null && anniversary.startsWith(endNow.substring(0, 10)) && anniversary.compareTo(todayStart) >= 0)
			{
				return anniversary;
			}
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "failed to retrieve employee anniversary for shift start: " + sql, exp);
		}
		return todayStart;
	}

	/**
	 * Finds today's latest evaluation row whose end is null or blank, meaning the sign-in is still
	 * open; returns null when there is none or on error.
	 */
	private static String getOpenSignInStartTimeForToday(String endNow)
	{
		String dayStart = endNow.substring(0, 11) + "00:00:00";
		String sql = "select startTime from evaluation where EMPLOYEEID = ? and startTime >= ? and (endTime is null or trim(endTime) = '') order by startTime desc limit 1";
		try (java.sql.PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql))
		{
			ps.setInt(1, LoginDlg.USERID);
			ps.setString(2, dayStart);
			try (java.sql.ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					return trimMillis(rs.getString("startTime"));
				}
			}
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "failed to retrieve open sign-in start for shift report: " + sql, exp);
		}
		return null;
	}

	/**
	 * Returns the employee's ANNIVERSARY value without fractional seconds; returns null for no
	 * row, a blank value or a query error.
	 */
	private static String getLastEmployeeShiftEndTime()
	{
		String sql = "select ANNIVERSARY from employee where id = " + LoginDlg.USERID;
		try
		{
			java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
			if (!rs.next())
			{
				rs.close();
				return null;
			}
			String anniversary = trimMillis(rs.getString("ANNIVERSARY"));
			rs.close();
			if (anniversary != null && anniversary.trim().length() > 0)
			{
				return anniversary;
			}
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "failed to retrieve employee anniversary for shift start: " + sql, exp);
		}
		return null;
	}

	private static String getEarliestEmployeeRecordTime(String endNow)
	{
		// min() always yields one row, but its value is null when the employee has no such bill,
		// which falls through to today's configured start.
		String sql = "select min(opentime) as opentime from Bill where employeeId = " + LoginDlg.USERID + " and (status = " + 60
				+ " or status = " + 8 + ")";
		try
		{
			java.sql.ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql);
			if (rs.next())
			{
				String openTime = trimMillis(rs.getString("opentime"));
				rs.close();
				if (openTime != null && openTime.trim().length() > 0)
				{
					return openTime;
				}
			} else
			{
				rs.close();
			}
		} catch (Exception exp)
		{
			L.e("Cmd_Settlement", "failed to retrieve earliest employee record time: " + sql, exp);
		}
		return endNow.substring(0, 11) + BarOption.getStartTime();
	}

	/**
	 * Cuts everything from the first dot, for example "10:15:30.0" becomes "10:15:30"; a dot at
	 * index 0 is kept.
	 */
	private static String trimMillis(String time)
	{
		if (time == null)
		{
			return null;
		}
		String trimmed = time.trim();
		int dotIdx = trimmed.indexOf(".");
		return dotIdx > 0 ? trimmed.substring(0, dotIdx) : trimmed;
	}

	/**
	 * Identifies a shift by employee and start/end text; endTime may be null or blank, which
	 * loadShiftData reads as now.
	 */
	public static class ShiftRef
	{
		public final int employeeId;
		public final String employeeName;
		public final String startTime;
		public final String endTime;

		public ShiftRef(int employeeId0, String employeeName0, String startTime0, String endTime0)
		{
			employeeId = employeeId0;
			employeeName = employeeName0;
			startTime = startTime0;
			endTime = endTime0;
		}
	}

	/**
	 * Pairs the resolved shift with its bills in opentime order and its per-row output lines.
	 */
	public static class ShiftReportData
	{
		public final ShiftRef shiftRef;
		public final List<Bill> billList;
		public final List<Dish> outputList;

		public ShiftReportData(ShiftRef shiftRef0, List<Bill> billList0, List<Dish> outputList0)
		{
			shiftRef = shiftRef0;
			billList = billList0;
			outputList = outputList0;
		}
	}
}
