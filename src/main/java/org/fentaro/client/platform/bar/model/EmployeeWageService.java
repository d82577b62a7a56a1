/*
 * Computes employee pay from shift rows in the evaluation table and writes settled pay back to the
 * Employee and evaluation tables. The report path clips each shift to the requested range, to the
 * present moment and to the end of the shift's start day. It then merges overlapping intervals per
 * employee and prices the merged minutes by an hourly, per-minute or daily rate read from
 * Employee. The settle methods close a shift, store its pay with PAY_SETTLED set, and add that pay
 * to the employee's INSURANCE column. The public settle methods that take no connection wrap this
 * in their own transaction on PIMDBModel's connection. A throttled activity recorder stamps
 * LAST_ACTIVE_TIME on open shifts, which gives unfinished shifts an end time to price against.
 */
package org.fentaro.client.platform.bar.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Every method and field is static, and the private constructor blocks instantiation. The only
 * mutable state is the pair of activity-throttle fields, which are read and written only inside
 * synchronized methods.
 */
public final class EmployeeWageService {
/**
 * Canonical unit strings that normalizeRateUnit maps stored PAY_RATE_UNIT values onto, compared
 * later with equals. HOUR is also the fallback for a missing or unrecognised unit.
 */
public static final String RATE_HOUR = "HOUR";
public static final String RATE_DAY = "DAY";

public static final String RATE_MINUTE = "MINUTE";

    /**
     * Immutable result line for one employee in a wage report. Its constructor is package-private,
     * so code outside this package can read rows but not create them.
     */
    public static final class WageReportRow {

        public final int employeeId;

        public final String employeeName;

        /**
         * The employee's HOURLY_RATE value as read, applied per rateUnit, so with DAY it is a
         * daily amount despite the column name.
         */
        public final int rateCents;

        public final String rateUnit;

        /**
         * Total whole minutes over the employee's merged, clipped intervals; each merged block is
         * floored to minutes separately before summing.
         */
        public final long workedMinutes;

        /**
         * Never negative, because the report clamps it with Math.max(0, wage).
         */
        public final int wageCents;

        WageReportRow(int employeeId, String employeeName, int rateCents, String rateUnit,
                long workedMinutes, int wageCents) {
            this.employeeId = employeeId;
            this.employeeName = employeeName;
            this.rateCents = rateCents;
            this.rateUnit = rateUnit;
            this.workedMinutes = workedMinutes;
            this.wageCents = wageCents;
        }
    }

    /**
     * Builds one WageReportRow per employee with positive rate and priced work in the range, in
     * the query's order of name, then ID. Both bounds go through parseTime, so a null or
     * unparsable bound throws ParseException; database errors also propagate to the caller.
     */
    public static List<WageReportRow> calculateWagesForReport(String reportStart, String reportEnd)
            throws Exception {
        Date start = parseTime(reportStart);
        Date end = parseTime(reportEnd);
        Date now = new Date();

        // The report never counts time beyond the present moment.
        Date reportNow = end.before(now) ? end : now;

        List<WageReportRow> rows =
                new ArrayList<WageReportRow>();

        // An empty or inverted range, or one starting at or after the present moment, returns an
        // empty list without touching the database.
        if (!reportNow.after(start)) {
            return rows;
        }

        // Per-employee accumulator: identity and rate come from the first row seen, intervals
        // collect every clipped span, and workedDays holds distinct day keys for DAY-rate pay.
        class WorkData {
            int id;
            String name;
            int rate;
            String unit;
            final List<long[]> intervals =
                    new ArrayList<long[]>();
            final Set<String> workedDays =
                    new LinkedHashSet<String>();
        }

        // LinkedHashMap keeps employees in the order the query first returns them, which fixes the
        // order of the output rows.
        Map<Integer, WorkData> employees =
                new LinkedHashMap<Integer, WorkData>();

        // Read once, so every open shift in this pass is compared against the same session ID.
        String currentSessionId =
                SignInOutListDlg.getCurrentSessionId();

        // Overlap, not containment: shifts that only partly fall inside
        // the range are selected as well.
        String sql =
            "SELECT " +
            "e.ID AS EMPLOYEE_ID," +
            "e.NNAME," +
            "e.SUBJECT," +
            "e.HOURLY_RATE," +
            "e.PAY_RATE_UNIT," +
            "v.startTime," +
            "v.endTime," +
            "v.LAST_ACTIVE_TIME," +
            "v.SESSION_ID " +
            "FROM evaluation v " +
            "JOIN Employee e " +
            "ON e.ID = v.EMPLOYEEID " +
            "WHERE " +
            "v.startTime < ? " +
            "AND (" +
            "v.endTime IS NULL " +
            "OR TRIM(v.endTime)='' " +
            "OR v.endTime > ?" +
            ") " +
            "ORDER BY " +
            "e.NNAME," +
            "e.ID," +
            "v.startTime";

        // Only the statement and result set are closed by the try blocks; the connection obtained
        // from PIMDBModel is not closed here.
        try (PreparedStatement ps =
                PIMDBModel.getConnection()
                .prepareStatement(sql)) {

            // The report end is compared against startTime and the report start against endTime,
            // which together select any shift overlapping the range. Both values are bound as text
            // exactly as the caller passed them.
            ps.setString(1, reportEnd);
            ps.setString(2, reportStart);

            try (ResultSet rs =
                    ps.executeQuery()) {

                while (rs.next()) {

                    int rate =
                            rs.getInt("HOURLY_RATE");

                    // Employees with a zero or negative rate are skipped on every row, so they
                    // never produce a report line even if they worked.
                    if (rate <= 0) {
                        continue;
                    }

                    Date shiftStart =
                            parseTime(
                                    rs.getString("startTime"));

                    Date shiftEnd;

                    String savedEnd =
                            rs.getString("endTime");

                    // A saved end time wins. Otherwise the last activity stamp is used, and only
                    // when both are blank does the session check below decide.
                    if (savedEnd != null &&
                        savedEnd.trim().length() != 0) {

                        shiftEnd = parseTime(savedEnd);

                    } else {

                        String lastActive =
                                rs.getString(
                                    "LAST_ACTIVE_TIME");

                        if (lastActive != null &&
                            lastActive
                                .trim()
                                .length() > 0) {

                            shiftEnd = parseTime(lastActive);

                        } else {

                            String sessionId =
                                    rs.getString(
                                        "SESSION_ID");

                            // An open shift with no activity stamp is counted up to reportNow only
                            // when it belongs to this client's current session and to the
                            // logged-in user. Every other such shift has nothing bounding it and
                            // is skipped.
                            boolean currentSession =
                                    currentSessionId != null &&
                                    currentSessionId
                                        .equals(sessionId)
                                    &&
                                    rs.getInt(
                                        "EMPLOYEE_ID")
                                        == LoginDlg.USERID;

                            if (!currentSession) {
                                continue;
                            }

                            shiftEnd = reportNow;
                        }
                    }

                    // Midnight after the day the shift started. Time past it is dropped, so a
                    // shift from 22:00 to 02:00 contributes only its first two hours to the
                    // report.
                    Calendar endOfDay =
                            Calendar.getInstance();

                    endOfDay.setTime(shiftStart);
                    endOfDay.set(
                            Calendar.HOUR_OF_DAY,
                            0);
                    endOfDay.set(
                            Calendar.MINUTE,
                            0);
                    endOfDay.set(
                            Calendar.SECOND,
                            0);
                    endOfDay.set(
                            Calendar.MILLISECOND,
                            0);
                    endOfDay.add(Calendar.DATE, 1);

                    // The interval is clipped to the report start, reportNow, the shift end and
                    // that midnight. For example, a range starting 09:00 and a shift from 08:30 to
                    // 10:15 give the span 09:00 to 10:15.
                    long left =
                            Math.max(
                                    start.getTime(),
                                    shiftStart.getTime());

                    long right =
                            Math.min(
                                    Math.min(
                                        reportNow.getTime(),
                                        shiftEnd.getTime()),
                                    endOfDay
                                        .getTimeInMillis());

                    // Shifts that end before the range, or that are cut away entirely by the
                    // midnight limit, add nothing and do not count as a worked day.
                    if (right <= left) {
                        continue;
                    }

                    int empId =
                            rs.getInt("EMPLOYEE_ID");

                    // Name, rate and unit are taken from the first qualifying row for each
                    // employee; later rows for the same ID only add intervals and days.
                    WorkData data =
                            employees.get(empId);

                    if (data == null) {

                        data = new WorkData();

                        data.id = empId;

                        data.name =
                                rs.getString("NNAME");

                        // The name falls back to SUBJECT, then to "Employee " plus the ID, so
                        // every row has a non-blank label.
                        if (data.name == null ||
                            data.name
                                .trim()
                                .length() == 0) {

                            data.name =
                                    rs.getString(
                                        "SUBJECT");
                        }

                        if (data.name == null ||
                            data.name
                                .trim()
                                .length() == 0) {

                            data.name =
                                    "Employee " + empId;
                        }

                        data.rate = rate;

                        data.unit =
                                normalizeRateUnit(
                                    rs.getString(
                                        "PAY_RATE_UNIT"));

                        employees.put(
                            empId,
                            data);
                    }

                    data.intervals.add(
                        new long[] {left, right});

                    // The day key is the first ten characters of BarUtil.df's text for the shift
                    // start. The set counts each day once, however many shifts fall on it.
                    data.workedDays.add(
                        org.fentaro.client.platform.bar
                        .BarUtil.df
                        .format(shiftStart)
                        .substring(0, 10));
                }
            }
        }

        for (WorkData employee
                : employees.values()) {

            // Sorting by start is required by the merge below, which only compares each interval
            // with the block currently open.
            employee.intervals.sort(
                Comparator.comparingLong(
                    interval -> interval[0]));

            long minutes = 0L;

            // A value of -1 marks that no block is open yet; real shift times after 1970 are
            // always positive milliseconds.
            long currentStart = -1L;
            long currentEnd = -1L;

            for (long[] interval
                    : employee.intervals) {

                if (currentStart < 0L) {

                    currentStart =
                            interval[0];

                    currentEnd =
                            interval[1];

                } else if (interval[0]
                        <= currentEnd) {

                    currentEnd = Math.max(
                            currentEnd,
                            interval[1]);

                } else {

                    // A gap closes the open block and adds its floored minutes. Two separate
                    // 90-second blocks therefore add 1 + 1 = 2 minutes, not 3.
                    minutes +=
                            (currentEnd -
                            currentStart) / 60000L;

                    currentStart =
                            interval[0];

                    currentEnd =
                            interval[1];
                }
            }

            // The loop never adds the last open block, so it is flushed here. An employee with no
            // intervals never reaches this point, because employees are only created alongside
            // their first interval.
            if (currentStart >= 0L) {

                minutes +=
                        (currentEnd -
                        currentStart) / 60000L;
            }

            int wage;

            // DAY pay is rate times distinct worked days, for example 8000 × 3 days = 24000,
            // whatever the minutes.
            if (RATE_DAY.equals(employee.unit)) {

                wage =
                    employee.rate *
                    employee.workedDays.size();

            } else if (RATE_MINUTE.equals(employee.unit)) {

                // MINUTE pay is rate times minutes with no rounding needed, for example 25 × 130 =
                // 3250.
                wage =
                    BigDecimal
                        .valueOf(employee.rate)
                        .multiply(
                            BigDecimal.valueOf(
                                minutes))
                        .intValue();

            } else {

                // HOUR pay is rate × minutes / 60, rounded half-up to whole cents. For example,
                // 1000 × 7 / 60 = 116.67 becomes 117, and 1500 × 95 / 60 gives exactly 2375.
                wage =
                    BigDecimal
                        .valueOf(employee.rate)
                        .multiply(
                            BigDecimal.valueOf(
                                minutes))
                        .divide(
                            BigDecimal.valueOf(60L),
                            0,
                            RoundingMode.HALF_UP)
                        .intValue();
            }

            rows.add(
                new WageReportRow(
                    employee.id,
                    employee.name,
                    employee.rate,
                    employee.unit,
                    minutes,
                    Math.max(0, wage)));
        }

        return rows;
    }

    /**
     * Time of the last successful LAST_ACTIVE_TIME write for lastActivityEmployeeId. It is 0 until
     * the first write and after a reset.
     */
    private static long lastActivityPersistedAt = 0L;

    /**
     * Two minutes, or 120000 ms, is the minimum spacing between writes for the same employee.
     */
    private static final long ACTIVITY_PERSIST_INTERVAL_MS =
        2L * 60L * 1000L;

    /**
     * The employee whose activity was last written; -1 means none, so the next call for any
     * employee writes.
     */
    private static int lastActivityEmployeeId = -1;

    /**
     * Stamps LAST_ACTIVE_TIME on the employee's open shift for the given session. The stamp later
     * serves as the shift's end when it was never closed. Synchronized so the throttle fields are
     * read and updated together.
     */
    public static synchronized void recordCurrentActivity(
            int employeeId,
            String sessionId,
            Date now) {

        // Calls with a negative ID or a null session or time are ignored silently.
        if (employeeId < 0
                || sessionId == null
                || now == null) {

            return;
        }

        long nowMs = now.getTime();

        // The throttle applies only to the same employee. If the last write was at 10:00:00, a
        // call at 10:01:30 is skipped, while one at 10:02:00 writes. A different employee always
        // writes.
        if (employeeId == lastActivityEmployeeId
                && nowMs - lastActivityPersistedAt

                   < ACTIVITY_PERSIST_INTERVAL_MS) {

            return;
        }

        try {

            Connection conn =

                     PIMDBModel.getConnection();

            // Only rows for this employee and session that are still open (endTime null or blank)
            // are stamped, so closed shifts keep their recorded end.
            try (PreparedStatement ps =

                     conn.prepareStatement(

                         "UPDATE evaluation " +

                         "SET LAST_ACTIVE_TIME = ? " +

                         "WHERE EMPLOYEEID = ? " +

                         "AND SESSION_ID = ? " +

                         "AND (" +

                         "endTime IS NULL " +

                         "OR TRIM(endTime) = ''" +

                         ")")) {

                ps.setString(
                    1,
                    BarUtil.df.format(now));

                ps.setInt(2, employeeId);
                ps.setString(3, sessionId);

                // The throttle advances only when exactly one row changed. If no open row matched,
                // the next call tries the write again instead of waiting two minutes.
                if (ps.executeUpdate() == 1) {

                    lastActivityEmployeeId =
                            employeeId;

                    lastActivityPersistedAt =
                            nowMs;
                }
            }

        } catch (Exception e) {

            // Failures are logged and swallowed, leaving the throttle unchanged, so the caller is
            // never interrupted by a failed stamp.
            L.e(
                "EmployeeWageService",
                "Unable to persist employee activity",
                e);
        }
    }

    /**
     * Closes and prices a shift that was left open, ending it at its last activity stamp. It runs
     * on the caller's connection and neither commits nor rolls back, so the caller owns the
     * transaction.
     */
    public static void settleAbandonedShift(
            Connection conn,
            int employeeId,
            int shiftId,
            String shiftStartTime,
            String lastActiveTime) throws Exception {

        Date start =
                parseTime(shiftStartTime);

        // With no activity stamp, the shift ends at its own start. That gives zero minutes and
        // therefore zero pay for every unit, since DAY pay also requires minutes above 0.
        String endTime =
                (lastActiveTime == null ||
                 lastActiveTime.trim().length() == 0)

                ? shiftStartTime

                : lastActiveTime;

        // The two-argument ShiftStart carries no stored end and is marked unsettled, so
        // settleShift saves endTime and relies on its own PAY_SETTLED guard.
        settleShift(
            conn,
            employeeId,
            new ShiftStart(
                shiftId,
                start),
            endTime);
    }

    /**
     * Clears the throttle only when it belongs to this employee, so the next recordCurrentActivity
     * for them writes at once. State held for another employee is left alone.
     */
    public static synchronized void resetActivityPersistence(
            int employeeId) {

        if (employeeId
                == lastActivityEmployeeId) {

            lastActivityEmployeeId = -1;
            lastActivityPersistedAt = 0L;
        }
    }

    /**
     * Returns null for a negative ID, an unknown employee or a read error, which lets callers tell
     * missing data from a stored rate. A SQL NULL rate reads as 0 through getInt.
     */
    public static Integer getHourlyRateCents(int employeeId) {
        if (employeeId < 0) {
            return null;
        }

        try {
            Connection conn = PIMDBModel.getConnection();
            try (PreparedStatement ps =
                     conn.prepareStatement(
                             "SELECT HOURLY_RATE FROM Employee WHERE ID = ?")) {
                ps.setInt(1, employeeId);

                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (Exception e) {
            L.e("EmployeeWageService", "Unable to read employee hourly rate", e);
        }

        return null;
    }

    /**
     * Never returns null: a negative ID, a missing employee or a read error all yield RATE_HOUR,
     * and stored values are normalised.
     */
    public static String getPayRateUnit(int employeeId) {
        if (employeeId < 0) {
            return RATE_HOUR;
        }

        try (PreparedStatement ps =
                     PIMDBModel.getConnection().prepareStatement(
                             "SELECT PAY_RATE_UNIT FROM Employee WHERE ID = ?")) {
            ps.setInt(1, employeeId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return normalizeRateUnit(rs.getString(1));
                }
            }

        } catch (Exception e) {

            L.e(
                "EmployeeWageService",
                "Unable to read employee pay-rate unit",
                e);
        }

        return RATE_HOUR;
    }

    /**
     * Pay earned today and not yet settled, for display. It returns 0 when there is no open shift
     * started today and fallbackCents only when something throws.
     */
    public static int getDisplayedCurrentShiftPayCents(
            int employeeId,
            int fallbackCents) {

        try {

            // Only a shift that is still open and started on today's date counts; shifts left open
            // from earlier days are ignored here.
            ShiftStart row =
                    findOpenShiftForDate(
                        employeeId,
                        new Date());

            if (row == null) {

                return 0;
            }

            Connection conn =
                    PIMDBModel.getConnection();

            Date now = new Date();

            // Gross covers all of today's shifts for this employee up to now, settled or not.
            // Subtracting already settled pay leaves the open part; for example, 4500 gross minus
            // 3000 paid shows 1500.
            int dateGross =
                    calculateDateEarnedCents(
                        conn,
                        employeeId,
                        row.startTime,
                        now);

            int paid =
                    getSettledPayForDate(
                        conn,
                        employeeId,
                        row.startTime);

            return Math.max(
                    0,
                    dateGross - paid);

        } catch (Exception e) {

            L.e(
                "EmployeeWageService",
                "Unable to calculate current shift pay",
                e);

            return fallbackCents;
        }
    }

    public static void rollFinalizedPayIntoOutstanding(
            Connection conn,
            int employeeId) throws Exception {
    }


/**
 * Settles the shift identified by its start-time text inside its own transaction. Auto-commit is
 * restored afterwards whatever happens.
 */
public static void settleShiftToOutstanding(
        int employeeId,
        String shiftStartTime,
        String shiftEndTime) throws Exception {

    Connection conn =
            PIMDBModel.getConnection();

    boolean oldAutoCommit =
            conn.getAutoCommit();

    // Auto-commit is turned off so the shift update and the Employee update in settleShift commit
    // or roll back together.
    conn.setAutoCommit(false);

    try {

        ShiftStart row =
                findShift(
                    conn,
                    employeeId,
                    shiftStartTime);

        // A missing shift becomes an exception, which the catch below turns into a rollback and
        // rethrow.
        if (row == null) {

            throw new IllegalStateException(
                "The selected employee"
                + " shift could not be"
                + " found.");
        }

        // A shift that is already settled is a successful no-op, so repeating the call does not
        // pay twice.
        if (row.paySettled) {

            conn.commit();
            return;
        }

        settleShift(
            conn,
            employeeId,
            row,
            shiftEndTime);

        conn.commit();

    } catch (Exception e) {

        // Any failure, including settleShift's guard exceptions, undoes both table updates before
        // the exception reaches the caller.
        conn.rollback();
        throw e;

    } finally {

        // Restored in finally so the connection returns to its previous mode on success, early
        // return and failure alike.
        conn.setAutoCommit(oldAutoCommit);
    }
}

    /**
     * Settles the employee's most recent open shift, on any date. Returns false when none is open,
     * and true after a successful commit.
     */
    public static boolean settleLatestOpenShiftToOutstanding(
            int employeeId,
            String shiftEndTime) throws Exception {

        Connection conn =
                PIMDBModel.getConnection();

        boolean oldAutoCommit =
            conn.getAutoCommit();

        conn.setAutoCommit(false);

        try {

            // The ShiftStart returned here carries no stored end, so settleShift saves
            // shiftEndTime as the shift's end.
            ShiftStart row =
                findOpenShift(
                    conn,
                    employeeId);

            if (row == null) {

                conn.rollback();
                return false;
            }

            settleShift(
                conn,
                employeeId,
                row,
                shiftEndTime);

            conn.commit();
            return true;

        } catch (Exception e) {

            conn.rollback();
            throw e;

        } finally {

            conn.setAutoCommit(oldAutoCommit);
        }
    }

    /**
     * Settles the latest shift of one session. The shift's pay is everything earned on its start
     * day not yet settled, rather than the shift alone. Returns false for a blank session or no
     * matching shift, and true when the session is settled now or was settled before.
     */
    public static boolean settleSessionToOutstanding(
            int employeeId,
            String sessionId,
            String endTime) throws Exception {

        // A blank session returns before the connection or its auto-commit mode is touched.
        if (sessionId == null ||
            sessionId.trim().length() == 0) {

            return false;
        }

        Connection conn =
                PIMDBModel.getConnection();

        boolean oldAutoCommit =
                conn.getAutoCommit();

        conn.setAutoCommit(false);

        try {

            ShiftStart row = null;

            // When a session has several rows, the highest ID is treated as its shift.
            try (PreparedStatement ps =
                    conn.prepareStatement(
                        "SELECT ID," +
                        "startTime," +
                        "endTime," +
                        "COALESCE(" +
                        "PAY_SETTLED,0) " +

                        "FROM evaluation " +

                        "WHERE EMPLOYEEID=? " +
                        "AND SESSION_ID=? " +
                        "ORDER BY ID DESC " +
                        "LIMIT 1")) {

                ps.setInt(1, employeeId);
                ps.setString(2, sessionId);

                try (ResultSet rs =
                        ps.executeQuery()) {

                    if (rs.next()) {

                        row = new ShiftStart(
                            rs.getInt(1),
                            parseTime(
                                rs.getString(2)),
                            rs.getString(3),
                            rs.getInt(4) != 0);
                    }
                }
            }

            if (row == null) {

                conn.rollback();
                return false;
            }

            // Already settled counts as success, so a repeated call returns true without writing.
            if (row.paySettled) {

                conn.commit();
                return true;
            }

            /*
             * Lock the employee row to
             * serialise settlement for
             * one employee.
             */
            try (PreparedStatement lock =
                    conn.prepareStatement(
                        "SELECT ID " +
                        "FROM Employee " +
                        "WHERE ID=? " +
                        "FOR UPDATE")) {

                // Running the query is what takes the row lock; the result is closed at once
                // because only the lock is wanted. The lock is held until the commit or rollback
                // below.
                lock.setInt(1, employeeId);
                lock.executeQuery().close();
            }

            // Parsed before any update so an unparsable endTime aborts the transaction before a
            // row is written.
            Date end =
                    parseTime(endTime);

            // Both columns are set to endTime even if the row already had an end. The PAY_SETTLED
            // guard makes a settlement that happened since the read fail the whole transaction.
            try (PreparedStatement ps =
                    conn.prepareStatement(
                        "UPDATE evaluation " +

                        "SET endTime=?," +
                        "LAST_ACTIVE_TIME=? " +

                        "WHERE ID=? " +
                        "AND COALESCE(" +
                        "PAY_SETTLED,0)=0")) {

                ps.setString(1, endTime);
                ps.setString(2, endTime);
                ps.setInt(3, row.id);

                if (ps.executeUpdate() != 1) {

                    throw new IllegalStateException(
                        "Session was already" +
                        " settled.");
                }
            }

            // Runs after the end is written so this session's interval is measured to the new end,
            // not to now.
            int gross =
                    calculateDateEarnedCents(
                        conn,
                        employeeId,
                        row.startTime,
                        end);

            // Read before this row is flagged settled, so its own PAY_CENTS is not counted as
            // already paid.
            int paid =
                    getSettledPayForDate(
                        conn,
                        employeeId,
                        row.startTime);

            // Only the unpaid part of the day is stored on this row. For example, a day gross of
            // 3000 with 1800 already settled stores 1200, and a negative difference stores 0.
            int delta =
                    Math.max(
                        0,
                        gross - paid);

            try (PreparedStatement ps =
                    conn.prepareStatement(
                        "UPDATE evaluation " +

                        "SET PAY_CENTS=?," +

                        "PAY_SETTLED=1 " +

                        "WHERE ID=?")) {

                ps.setInt(1, delta);
                ps.setInt(2, row.id);
                ps.executeUpdate();
            }

            // The same delta is added to INSURANCE, with a NULL column treated as 0.
            try (PreparedStatement ps =
                    conn.prepareStatement(
                        "UPDATE Employee " +
                        "SET INSURANCE=COALESCE(" +
                        "INSURANCE,0)+? " +

                        "WHERE ID=?")) {

                ps.setInt(1, delta);
                ps.setInt(2, employeeId);
                ps.executeUpdate();
            }

            conn.commit();
            return true;

        } catch (Exception e) {

            conn.rollback();
            throw e;

        } finally {

            conn.setAutoCommit(oldAutoCommit);
        }
    }

    /**
     * Prices all of an employee's shifts that start on the calendar day of anyDateInStart, up to
     * now, as a single merged total. Shifts are included whether settled or not; callers subtract
     * settled pay themselves.
     */
    private static int calculateDateEarnedCents(
            Connection conn,
            int employeeId,
            Date anyDateInStart,
            Date now) throws Exception {

        // The date key is the first ten characters of BarUtil.df's text. It must parse back with "
        // 00:00:00" appended to give that day's midnight.
        String datePart =
                BarUtil.df.format(anyDateInStart)
                    .substring(0, 10);

        Date dayStart =
                parseTime(datePart + " 00:00:00");

        Calendar cal =
                Calendar.getInstance();

        cal.setTime(dayStart);
        cal.add(Calendar.DATE, 1);

        long dayStartMs = dayStart.getTime();
        long dayEndMs = cal.getTimeInMillis();

        List<long[]> intervals =
                new ArrayList<long[]>();

        // The LIKE prefix matches only shifts whose startTime text begins with the day key, so a
        // shift that started the day before and ran past midnight is not included.
        try (PreparedStatement ps =
                conn.prepareStatement(
                    "SELECT startTime,endTime," +
                    "LAST_ACTIVE_TIME " +
                    "FROM evaluation " +
                    "WHERE EMPLOYEEID=? " +
                    "AND startTime LIKE ?")) {

            ps.setInt(1, employeeId);
            ps.setString(2, datePart + "%");

            try (ResultSet rs =
                    ps.executeQuery()) {

                while (rs.next()) {

                    Date start =
                            parseTime(rs.getString(1));

                    String endText =
                            rs.getString(2);

                    // The end falls back from endTime to LAST_ACTIVE_TIME to now, so a shift that
                    // is open with no stamp runs up to now.
                    if (endText == null ||
                        endText.trim().length()
                            == 0) {

                        endText =
                                rs.getString(3);
                    }

                    Date end =
                        (endText == null
                        || endText
                            .trim()
                            .length() == 0)

                        ? now

                        : parseTime(
                            endText);

                    // Ends later than now are cut back so future time is never priced.
                    if (end.after(now)) {
                        end = now;
                    }

                    // Clipping to the day means a shift running past midnight contributes only the
                    // part before the next midnight.
                    long left =
                            Math.max(
                                start.getTime(),
                                dayStartMs);

                    long right =
                            Math.min(
                                end.getTime(),
                                dayEndMs);

                    if (right > left) {

                        intervals.add(
                            new long[] {
                                left,
                                right
                            });
                    }
                }
            }
        }

        // Sorted by start for the same merge as the report: overlapping shifts count once, and
        // each merged block is floored to whole minutes.
        intervals.sort(
            Comparator.comparingLong(
                interval -> interval[0]));

        long minutes = 0L;

        long currentStart = -1L;
        long currentEnd = -1L;

        for (long[] interval
                : intervals) {

            if (currentStart < 0L) {

                currentStart =
                        interval[0];

                currentEnd =
                        interval[1];

            } else if (interval[0]
                    <= currentEnd) {

                currentEnd = Math.max(
                        currentEnd,
                        interval[1]);

            } else {

                minutes +=
                        (currentEnd -
                        currentStart) / 60000L;

                currentStart =
                        interval[0];

                currentEnd =
                        interval[1];
            }
        }

        if (currentStart >= 0L) {

            minutes +=
                    (currentEnd -
                    currentStart) / 60000L;
        }

        // These defaults apply when the employee row is missing, and a rate of 0 then prices every
        // unit at 0.
        int rate = 0;

        String unit = RATE_HOUR;

        try (PreparedStatement ps =
                conn.prepareStatement(
                    "SELECT HOURLY_RATE," +
                    "PAY_RATE_UNIT " +
                    "FROM Employee " +
                    "WHERE ID=?")) {

            ps.setInt(1, employeeId);

            try (ResultSet rs =
                    ps.executeQuery()) {

                if (rs.next()) {

                    rate = rs.getInt(1);

                    unit =
                        normalizeRateUnit(
                            rs.getString(2));
                }
            }
        }

        // DAY pays the full rate once if any minute was worked that day, however many shifts there
        // were.
        if (RATE_DAY.equals(unit)) {

            return
                minutes > 0L

                ? Math.max(0, rate)

                : 0;
        }

        if (RATE_MINUTE.equals(unit)) {

            return BigDecimal
                .valueOf(rate)
                .multiply(
                    BigDecimal.valueOf(
                        minutes))
                .intValue();
        }

        // HOUR: rate × minutes / 60, half-up. For example, 1200 × 50 / 60 = 1000.
        return BigDecimal
            .valueOf(rate)
            .multiply(
                BigDecimal.valueOf(
                    minutes))
            .divide(
                BigDecimal.valueOf(60L),
                0,
                RoundingMode.HALF_UP)
            .intValue();
    }

    /**
     * Sum of PAY_CENTS over settled shifts that start on the same day as anyDateInStart, matched
     * by the same ten-character prefix used for gross.
     */
    private static int getSettledPayForDate(
            Connection conn,
            int employeeId,
            Date anyDateInStart) throws Exception {

        String datePart =
                BarUtil.df.format(anyDateInStart)
                    .substring(0, 10);

        try (PreparedStatement ps =
                conn.prepareStatement(
                    "SELECT " +
                    "COALESCE(" +
                    "SUM(PAY_CENTS),0) " +

                    "FROM evaluation " +

                    "WHERE EMPLOYEEID=? " +
                    "AND startTime LIKE ? " +

                    "AND COALESCE(" +
                    "PAY_SETTLED,0)<>0")) {

            ps.setInt(1, employeeId);
            ps.setString(2, datePart + "%");

            try (ResultSet rs =
                    ps.executeQuery()) {

                // SUM over no rows is NULL, which COALESCE turns into 0. The aggregate always
                // returns one row, so the 0 branch is only a guard.
                return
                    rs.next()

                    ? rs.getInt(1)

                    : 0;
            }
        }
    }

    /**
     * Prices one shift alone and records it as settled, then adds the pay to the employee. It runs
     * on the caller's connection without committing, so a thrown guard exception relies on the
     * caller's rollback.
     */
    private static void settleShift(
            Connection conn,
            int employeeId,
            ShiftStart row,
            String shiftEndTime) throws Exception {
        // A stored end is kept; the passed end time is used only when the shift has none.
        String endTimeToSave =
                row.endTime == null
                    || row.endTime.trim().length() == 0
                ? shiftEndTime
                : row.endTime;

        Date endTime =
            parseTime(endTimeToSave);

        // Priced before this row is marked settled, so a DAY-rate check for earlier settled pay on
        // the same date does not see this shift.
        int pay =
                calculatePayCents(
                    conn,
                    employeeId,
                    row.startTime,
                    endTime);

        try (PreparedStatement ps =
                conn.prepareStatement(
                    "UPDATE evaluation " +
                    "SET endTime = ?, PAY_CENTS = ?, PAY_SETTLED = 1 " +
                    "WHERE ID = ? " +
                    "AND COALESCE(PAY_SETTLED,0) = 0")) {
            ps.setString(1, endTimeToSave);
            ps.setInt(2, pay);
            ps.setInt(3, row.id);

            // Zero rows changed means the shift was settled meanwhile or its ID no longer exists,
            // and both cases throw.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("The employee shift "
                                + "was already settled.");
            }
        }

        // Besides adding pay to INSURANCE, this resets SALARY to 0 for the employee.
        try (PreparedStatement ps =
                conn.prepareStatement(
                    "UPDATE Employee " +
                    "SET INSURANCE = COALESCE(INSURANCE,0) + ?, SALARY = 0 " +
                    "WHERE ID = ?")) {
            ps.setInt(1, pay);
            ps.setInt(2, employeeId);

            // A missing employee throws, so the caller's rollback also reverts the shift row just
            // marked settled.
            if (ps.executeUpdate() != 1) {
                throw new IllegalStateException("The shift employee"
                                + " could not be found.");
            }
        }
    }

    /**
     * Overload that prices with the connection from PIMDBModel instead of a caller's connection.
     */
    private static int calculatePayCents(
            int employeeId,
            Date start,
            Date end) throws Exception {
        return calculatePayCents(
            PIMDBModel.getConnection(),
            employeeId,
            start,
            end);
    }

    /**
     * Prices a single span from start to end with the employee's stored rate and unit. A missing
     * employee gives rate 0 and therefore pay 0.
     */
    private static int calculatePayCents(
            Connection conn,
            int employeeId,
            Date start,
            Date end) throws Exception {
        int hourlyRateCents = 0;
        String rateUnit = RATE_HOUR;

        try (PreparedStatement ps =
                 conn.prepareStatement("SELECT HOURLY_RATE, PAY_RATE_UNIT FROM Employee WHERE ID = ?")) {
            ps.setInt(1, employeeId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    hourlyRateCents = rs.getInt(1);
                    rateUnit = normalizeRateUnit(rs.getString(2));
                }
            }
        }

        // Whole minutes, floored, and never negative: a 59.9-minute span counts 59, and an end
        // before the start counts 0.
        long minutes =
                Math.max(
                    0L,
                    (end.getTime() - start.getTime()) / 60000L);

        // DAY pays the full rate only for a non-empty span on a date with no earlier settled shift
        // of positive pay, so the daily amount is paid once per date.
        if (RATE_DAY.equals(rateUnit)) {
            return minutes > 0L
                    && !hasSettledPayForShiftDate(conn, employeeId, start)
                ? Math.max(0, hourlyRateCents)
                : 0;
        }

        // MINUTE: rate times minutes, for example 25 × 59 = 1475.
        if (RATE_MINUTE.equals(rateUnit)) {
            return BigDecimal.valueOf(hourlyRateCents)
                    .multiply(BigDecimal.valueOf(minutes))
                    .intValue();
        }

        // HOUR: rate × minutes / 60 rounded half-up, for example 1000 × 7 / 60 = 116.67, which
        // becomes 117.
        return BigDecimal.valueOf(hourlyRateCents)
                .multiply(BigDecimal.valueOf(minutes))
                .divide(BigDecimal.valueOf(60L), 0, RoundingMode.HALF_UP)
                .intValue();
    }

    /**
     * Case-insensitive match onto the canonical units; null, blank or unknown values all become
     * RATE_HOUR.
     */
    private static String normalizeRateUnit(String value) {
        if (RATE_DAY.equalsIgnoreCase(value)) {
            return RATE_DAY;
        }

        if (RATE_MINUTE.equalsIgnoreCase(value)) {
            return RATE_MINUTE;
        }

        return RATE_HOUR;
    }

    /**
     * True when any settled shift with positive pay starts on the same day as shiftStart. Settled
     * rows with zero pay do not count.
     */
    private static boolean hasSettledPayForShiftDate(
            Connection conn,
            int employeeId,
            Date shiftStart) throws Exception {
        String startText = org.fentaro.client.platform.bar.BarUtil.df.format(shiftStart);
        // The first ten characters form the day key, with the whole text used if it is shorter.
        String datePrefix = startText.length() >= 10 ? startText.substring(0, 10) : startText;

        try (PreparedStatement ps =
                 conn.prepareStatement(
                     "SELECT COUNT(*) FROM evaluation "
                             + "WHERE EMPLOYEEID = ? "
                             + "AND startTime LIKE ? "
                             + "AND COALESCE(PAY_SETTLED,0) <> 0 "
                             + "AND COALESCE(PAY_CENTS,0) > 0")) {
            ps.setInt(1, employeeId);
            ps.setString(2, datePrefix + "%");

            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }


    /**
     * A shift row as read for settlement: its ID, parsed start, raw endTime text and whether
     * PAY_SETTLED is non-zero.
     */
    private static final class ShiftStart {
        final int id;
        final Date startTime;
        final String endTime;
        final boolean paySettled;

        /**
         * Used where only ID and start are queried. The null end and false flag make settleShift
         * take the caller's end time.
         */
        ShiftStart(int id, Date startTime) {
            this(id, startTime, null, false);
        }

        ShiftStart(
                int id,
                Date startTime,
                String endTime,
                boolean paySettled) {
            this.id = id;
            this.startTime = startTime;
            this.endTime = endTime;
            this.paySettled = paySettled;
        }
    }






    /**
     * Variant of findOpenShift that uses the connection from PIMDBModel.
     */
    private static ShiftStart findOpenShift(int employeeId) throws Exception {
        return findOpenShift(PIMDBModel.getConnection(), employeeId);
    }

    /**
     * Latest open shift (blank or null endTime) whose start text begins with the day key of date.
     * Returns null when there is none.
     */
    private static ShiftStart findOpenShiftForDate(
            int employeeId,
            Date date) throws Exception {

        String datePart =
                BarUtil.df.format(date)
                    .substring(0, 10);

        try (PreparedStatement ps =
                PIMDBModel.getConnection()
                .prepareStatement(
                    "SELECT ID,startTime " +
                    "FROM evaluation " +

                    "WHERE EMPLOYEEID=? " +

                    "AND (" +
                    "endTime IS NULL " +
                    "OR TRIM(endTime)=''" +
                    ") " +

                    "AND startTime LIKE ? " +

                    "ORDER BY startTime DESC " +
                    "LIMIT 1")) {

            ps.setInt(1, employeeId);
            ps.setString(2, datePart + "%");

            try (ResultSet rs =
                    ps.executeQuery()) {

                if (!rs.next()) {
                    return null;
                }

                return new ShiftStart(
                    rs.getInt(1),
                    parseTime(
                        rs.getString(2)));
            }
        }
    }

    /**
     * Latest open shift for the employee by startTime on any date, or null. Only ID and start are
     * read.
     */
    private static ShiftStart findOpenShift(
            Connection conn,
            int employeeId) throws Exception {
        try (PreparedStatement ps =
                 conn.prepareStatement(
                     "SELECT ID, startTime FROM evaluation " +
                     "WHERE EMPLOYEEID = ? " +
                     "AND (endTime IS NULL OR TRIM(endTime) = '') " +
                     "ORDER BY startTime DESC LIMIT 1")) {
            ps.setInt(1, employeeId);

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                return new ShiftStart(
                        rs.getInt(1),
                        parseTime(rs.getString(2)));
            }
        }
    }

    /**
     * Finds the shift by its start-time text, matching either exactly or with a fractional-seconds
     * suffix. When several rows match, the highest ID wins.
     */
    private static ShiftStart findShift(
            Connection conn,
            int employeeId,
            String shiftStartTime) throws Exception {
        try (PreparedStatement ps =
                 conn.prepareStatement(
                     "SELECT ID, startTime, endTime, COALESCE(PAY_SETTLED,0) FROM evaluation " +
                     "WHERE EMPLOYEEID = ? " +
                     "AND (startTime = ? OR startTime LIKE ?) " +
                     "ORDER BY ID DESC LIMIT 1")) {
            ps.setInt(1, employeeId);
            ps.setString(2, shiftStartTime);
            // The ".%" pattern matches stored values that carry a fraction after the seconds, for
            // example the same text followed by ".0".
            ps.setString(3, shiftStartTime + ".%");

            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }

                return new ShiftStart(
                        rs.getInt(1),
                        parseTime(rs.getString(2)),
                        rs.getString(3),
                        rs.getInt(4) != 0);
            }
        }
    }

    /**
     * Parses a stored or passed time with BarUtil.df after trimming and dropping any
     * fractional-seconds suffix. A null value throws ParseException at offset 0.
     */
    private static Date parseTime(String value) throws ParseException {
        if (value == null) {
            throw new ParseException("Missing shift time", 0);
        }

        String normalized = value.trim();
        int fraction = normalized.indexOf('.');

        // Everything from the first '.' onward is dropped, so a value ending in ".0" parses like
        // the same text without it. A '.' in the first position is left in place.
        if (fraction > 0) {
            normalized =
                    normalized.substring(0, fraction);
        }

        return BarUtil.df.parse(normalized);
    }

    /**
     * Private so the class cannot be instantiated; it is used only through its static methods.
     */
    private EmployeeWageService() {
    }
}
