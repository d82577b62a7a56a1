package org.fentaro.client.platform.bar.dialog.todo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Set;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class TodoUtility {
    /** The arbitrary, stable Monday that a biweekly schedule without an anchor date counts its weeks from. */
    private static final LocalDate DEFAULT_BIWEEKLY_ANCHOR = LocalDate.of(1970, 1, 5);

    /**
     * Returns employee ID based on password
     * @param password password
     * @return employee ID, else 0
     */
    public static int findEmployeeIdByPassword(String password) {
        // A null or blank password returns 0 without querying; otherwise the trimmed value is what
        // gets matched.
        if (password == null || password.trim().isEmpty()) return 0;
        // Rows whose DELETED is -1 are excluded; with ORDER BY ID and setMaxRows(1), the lowest ID
        // wins when several employees share a password.
        String sql = "SELECT ID FROM EMPLOYEE WHERE PASSWORD=? AND (DELETED IS NULL OR DELETED <> -1) ORDER BY ID";
        // Only the statement and result set are closed by try-with-resources; the connection
        // itself is not closed here.
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, password.trim());
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt("ID");
            }
        } catch (Exception e) {
            // Any failure is logged and falls through to 0, so callers cannot tell a database
            // error from no match.
            ErrorUtil.write(e);
        }
        return 0;
    }

    /**
     * Computes the due datetime for TODAY for an occurrence of the given schedule
     *
     * @param schedule schedule
     * @param now      Current local time
     * @return the due datetime for today if it is due (even if already due), else null
     */
    public static LocalDateTime computeDueForNowOrOnce(String schedule, LocalDateTime now) {
        // now must be non-null: it is dereferenced on the next line, outside the try, so a null
        // now throws instead of returning null.
        if (schedule == null || schedule.isEmpty()) return null;
        LocalDate today = now.toLocalDate();
        try {
            if (schedule.startsWith("ONCE|")) {
                String ts = schedule.substring("ONCE|".length()).trim();
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                LocalDateTime dt = LocalDateTime.parse(ts, f);
                // A one-off item stays due at any moment at or after its datetime, including later
                // days, so an overdue item keeps being returned; before that it is null.
                return now.isBefore(dt) ? null : dt;
            } else if (schedule.startsWith("R|")) {
                // R|FREQ|HH:MM|params...
                String[] p = schedule.split("\\|");
                // A missing frequency segment means daily, and a missing time segment means
                // midnight.
                String freq = p.length > 1 ? p[1] : "D";
                String hhmm = p.length > 2 ? p[2] : "00:00";
                LocalTime time;
                try {
                    // LocalTime.parse needs ISO form such as 09:30; "9:30" fails and falls back to
                    // midnight instead of discarding the schedule.
                    time = LocalTime.parse(hhmm);
                } catch (Exception e) {
                    time = LocalTime.MIDNIGHT;
                }

                LocalDateTime dueToday = LocalDateTime.of(today, time);

                switch (freq) {
                    case "D":
                        // With a time of 08:00, a call at 07:59 gives null, while one at 08:00 or
                        // any time later today returns today at 08:00.
                        return now.isBefore(dueToday) ? null : dueToday;
                    case "W": {
                        // The day list comes only from the fourth segment; an empty list means the
                        // item is never due.
                        Set<String> by = parseByDaysCompat(p);
                        if (by.isEmpty()) return null;
                        String todayKey = dayOfWeekKeyCompat(today.getDayOfWeek());
                        return (by.contains(todayKey) && !now.isBefore(dueToday)) ? dueToday : null;
                    }
                    case "2W": {
                        Set<String> by = parseByDaysCompat(p);
                        if (by.isEmpty()) return null;
                        // anchor only matters if you later compute "next due";
                        // for "is due today", just check ON-WEEK via anchor
                        LocalDate anchor = parseAnchorDateCompat(p);
                        if (anchor == null) anchor = DEFAULT_BIWEEKLY_ANCHOR;
                        // WEEKS.between counts whole weeks, so with the Monday default anchor each
                        // Monday to Sunday span shares one parity. For example, 10 days after the
                        // anchor gives 1 (off week) and 15 days gives 2 (on week). Before the
                        // anchor, Java's signed remainder still works: minus 3 days gives 0 (on
                        // week) and minus 7 days gives -1 (off week).
                        long weeksBetween = ChronoUnit.WEEKS.between(anchor, today);
                        boolean isOnWeek = (weeksBetween % 2L == 0L);
                        if (!isOnWeek) return null;
                        String todayKey = dayOfWeekKeyCompat(today.getDayOfWeek());
                        return (by.contains(todayKey) && !now.isBefore(dueToday)) ? dueToday : null;
                    }
                    case "M": {
                        Integer dom = parseIntFieldCompat(p, "DAY");
                        if (dom == null) return null;
                        // Clamping makes DAY=31 fire on the 30th of a 30-day month and on the last
                        // day of February.
                        int day = Math.min(dom, today.lengthOfMonth());
                        return (today.getDayOfMonth() == day && !now.isBefore(dueToday)) ? dueToday : null;
                    }
                    case "M#": {
                        Integer nth = parseIntFieldCompat(p, "NTH");  // 1..4 or -1
                        String dow = parseStrFieldCompat(p, "DOW");   // MO..SU
                        if (nth == null || dow == null) return null;
                        // An unknown DOW key makes the helper return false, so the item is simply
                        // not due.
                        return (isTodayTheNthWeekdayOfMonthCompat(today, nth, dow) && !now.isBefore(dueToday))
                                ? dueToday : null;
                    }
                    case "Y": {
                        Integer mon = parseIntFieldCompat(p, "MON"); // 1..12
                        Integer day = parseIntFieldCompat(p, "DAY"); // 1..31
                        if (mon == null || day == null) return null;
                        // The day is clamped to the current month, so MON=2 DAY=29 fires on day 28
                        // in non-leap years.
                        boolean hitDate = (today.getMonthValue() == mon) && (today.getDayOfMonth() == Math.min(day, today.lengthOfMonth()));
                        return (hitDate && !now.isBefore(dueToday)) ? dueToday : null;
                    }
                    default:
                        // An unknown frequency is never due.
                        return null;
                }
            }
        } catch (Exception ex) {
            // A malformed ONCE timestamp or any other runtime error ends in null rather than
            // propagating.
            return null;
        }
        // Reached by strings that start with neither "ONCE|" nor "R|".
        return null;
    }

    /**
     * Reads ANCHOR=yyyy-MM-dd from any segment; the helper upper-cases the value, which leaves the
     * digits unchanged. A missing, blank or unparseable anchor gives null, so the caller uses the
     * default anchor.
     */
    private static LocalDate parseAnchorDateCompat(String[] parts) {
        try {
            String s = parseStrFieldCompat(parts, "ANCHOR");
            if (s == null || s.isEmpty()) return null;
            return LocalDate.parse(s.trim()); // ANCHOR=yyyy-MM-dd
        } catch (Exception e) {
            return null;
        }
    }

    /**
     *
     * @param schedule schedule
     * @param today today date
     * @return local datetime
     * @deprecated use instead TodoUtility.computeDueForNowOrOnce
     */
    @Deprecated
    public static LocalDateTime computeDueForTodayOrOnceCompat(String schedule, LocalDate today) {
        // Works by date only: the time of day never stops a match, except that an unparseable time
        // aborts the whole call with null.
        if (schedule == null || schedule.isEmpty()) return null;
        try {
            if (schedule.startsWith("ONCE|")) {
                String ts = schedule.substring("ONCE|".length());
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                LocalDateTime dt = LocalDateTime.parse(ts, f);
                // A one-off item counts as due on its own date even before its time, and on every
                // later date.
                return dt.toLocalDate().isAfter(today) ? null : dt; // allow due "today or overdue"
            } else if (schedule.startsWith("R|")) {
                // R|FREQ|HH:MM|params...
                String[] p = schedule.split("\\|");
                String freq = p.length > 1 ? p[1] : "D";
                String hhmm = p.length > 2 ? p[2] : "00:00";
                // There is no fallback here: a bad time throws and the catch turns it into null.
                LocalTime time = LocalTime.parse(hhmm);
                LocalDateTime dueToday = LocalDateTime.of(today, time);

                switch (freq) {
                    case "D":
                        // Daily items are returned for today whether or not the time has passed.
                        return dueToday; // treat as due (even if earlier)
                    case "W":
                    // Biweekly schedules are checked like weekly ones, with no anchor or on-week
                    // test, so they match on every listed weekday.
                    case "2W": {
                        Set<String> by = parseByDaysCompat(p);
                        if (by.isEmpty()) return null;
                        String todayKey = dayOfWeekKeyCompat(today.getDayOfWeek());
                        return by.contains(todayKey) ? dueToday : null;
                    }
                    case "M": {
                        Integer dom = parseIntFieldCompat(p, "DAY");
                        if (dom == null) return null;
                        int day = Math.min(dom, today.lengthOfMonth());
                        return (today.getDayOfMonth() == day) ? dueToday : null;
                    }
                    case "M#": {
                        Integer nth = parseIntFieldCompat(p, "NTH");  // 1..4 or -1
                        String dow = parseStrFieldCompat(p, "DOW");   // MO..SU
                        if (nth == null || dow == null) return null;
                        return isTodayTheNthWeekdayOfMonthCompat(today, nth, dow) ? dueToday : null;
                    }
                    case "Y": {
                        Integer mon = parseIntFieldCompat(p, "MON"); // 1..12
                        Integer day = parseIntFieldCompat(p, "DAY"); // 1..31
                        if (mon == null || day == null) return null;
                        boolean hitDate = (today.getMonthValue() == mon) && (today.getDayOfMonth() == Math.min(day, today.lengthOfMonth()));
                        return hitDate ? dueToday : null;
                    }
                }
            }
        } catch (Exception ex) {
            return null;
        }
        return null;
    }

    /**
     * Only index 3 is read, so a 2W ANCHOR field must sit at index 4 or later. Placed at index 3,
     * it would replace the day list with a key that matches no weekday.
     */
    private static Set<String> parseByDaysCompat(String[] parts) {
        Set<String> set = new HashSet<>();
        // parts[3] holds comma-separated day keys, e.g. MO,WE,FR
        if (parts.length > 3 && parts[3] != null && !parts[3].isEmpty()) {
            String[] arr = parts[3].split(",");
            for (String part : arr) {
                // Keys are trimmed and upper-cased, so "mo, we" becomes {MO, WE}; duplicates
                // collapse in the set. Unrecognised keys such as XX are kept but never match a
                // weekday.
                String t = part.trim().toUpperCase();
                if (!t.isEmpty()) set.add(t);
            }
        }
        return set;
    }

    // Map DayOfWeek -> MO..SU
    private static String dayOfWeekKeyCompat(java.time.DayOfWeek dow) {
        switch (dow) {
            case MONDAY:
                return "MO";
            case TUESDAY:
                return "TU";
            case WEDNESDAY:
                return "WE";
            case THURSDAY:
                return "TH";
            case FRIDAY:
                return "FR";
            case SATURDAY:
                return "SA";
            case SUNDAY:
                return "SU";
            default:
                // All seven constants are handled above; this branch only gives the switch a
                // return on every path.
                return "MO";
        }
    }

    // Parse integer field like KEY=VALUE from parts
    private static Integer parseIntFieldCompat(String[] parts, String key) {
        // The first segment starting with KEY= wins and the key match is case-sensitive. The value
        // is not trimmed, so "DAY= 5" fails parseInt and yields null instead of continuing the
        // search.
        for (String p : parts) {
            if (p != null && p.startsWith(key + "=")) {
                try {
                    return Integer.parseInt(p.substring((key + "=").length()));
                } catch (Exception ignore) {
                    return null;
                }
            }
        }
        return null;
    }

    // Parse string field like KEY=VALUE from parts
    private static String parseStrFieldCompat(String[] parts, String key) {
        for (String p : parts) {
            if (p != null && p.startsWith(key + "=")) {
                // The value is upper-cased so DOW=mo works, but it is not trimmed, and "DOW="
                // yields an empty string rather than null.
                return p.substring((key + "=").length()).toUpperCase();
            }
        }
        return null;
    }

    // True if "date" is the nth weekday in its month (nth = 1..4 or -1 = last)
    private static boolean isTodayTheNthWeekdayOfMonthCompat(LocalDate date, int nth, String dowKey) {
        // An unrecognised weekday key can never match, so the result is false.
        DayOfWeek target = toDayOfWeekCompat(dowKey);
        if (target == null) return false;

        if (nth == -1) {
            // last occurrence of target in month
            LocalDate last = date.withDayOfMonth(date.lengthOfMonth());
            while (last.getDayOfWeek() != target) last = last.minusDays(1);
            // The backward walk from the month's last day takes at most six steps to reach the
            // target weekday.
            return date.equals(last);
        } else {
            // count occurrences from start of month
            int count = 0;
            // For a month starting on a Wednesday, NTH=2 with DOW=MO counts the Mondays on day 6
            // and day 13, so only day 13 returns true.
            LocalDate d = date.withDayOfMonth(1);
            while (d.getMonth() == date.getMonth()) {
                if (d.getDayOfWeek() == target) {
                    count++;
                    if (count == nth) return date.equals(d);
                }
                d = d.plusDays(1);
            }
            // NTH=5 matches only in months that have a fifth occurrence. NTH=0, or any value below
            // -1, never matches.
            return false;
        }
    }

    // Map MO..SU to DayOfWeek
    private static DayOfWeek toDayOfWeekCompat(String key) {
        // Only the exact upper-case two-letter keys map; "MO " with a trailing space gives null.
        if (key == null) return null;
        switch (key) {
            case "MO":
                return DayOfWeek.MONDAY;
            case "TU":
                return DayOfWeek.TUESDAY;
            case "WE":
                return DayOfWeek.WEDNESDAY;
            case "TH":
                return DayOfWeek.THURSDAY;
            case "FR":
                return DayOfWeek.FRIDAY;
            case "SA":
                return DayOfWeek.SATURDAY;
            case "SU":
                return DayOfWeek.SUNDAY;
            default:
                return null;
        }
    }

    /**
     * Returns the next due datetime >= now. If the trigger is today and the time is
     * already past, it returns the next occurrence per the rule.
     * Supported schedule encodings:
     * ONCE|yyyy-MM-dd HH:mm
     * R|D|HH:mm
     * R|W|HH:mm|MO,WE,FR
     * R|2W|HH:mm|MO,WE,FR
     * R|M|HH:mm|DAY=1..31
     * R|M#|HH:mm|NTH=1..4|DOW=MO
     * R|Y|HH:mm|MON=2|DAY=29
     */
    public static LocalDateTime nextTriggerOnOrAfter(String schedule, LocalDateTime now) {
        if (schedule == null || schedule.isEmpty()) return null;
        try {
            if (schedule.startsWith("ONCE|")) {
                DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
                // The literal 5 is the length of "ONCE|". Unlike the other parsers, no trim is
                // done, so a space after the bar fails parsing and the catch returns null.
                LocalDateTime dt = LocalDateTime.parse(schedule.substring(5), f);
                // A datetime exactly equal to now is returned; past one-off items have no next
                // trigger.
                return dt.isBefore(now) ? null : dt; // no future occurrence
            }

            if (!schedule.startsWith("R|")) return null;
            String[] p = schedule.split("\\|");
            String freq = p.length > 1 ? p[1] : "D";
            // An empty time segment also becomes midnight; a malformed one throws and ends in
            // null.
            String hhmm = p.length > 2 && !p[2].isEmpty() ? p[2] : "00:00";
            LocalTime time = LocalTime.parse(hhmm);

            LocalDate today = now.toLocalDate();
            LocalDateTime todayAt = LocalDateTime.of(today, time);

            switch (freq) {
                case "D": {
                    // With a time of 09:00, now at 10:00 gives tomorrow at 09:00, and now at
                    // exactly 09:00 gives today at 09:00.
                    return todayAt.isBefore(now) ? todayAt.plusDays(1) : todayAt;
                }
                case "W":
                case "2W": {
                    Set<String> by = parseByDaysCompat(p);
                    if (by.isEmpty()) return null;

                    boolean biweekly = "2W".equals(freq);
                    LocalDate anchor = biweekly ? parseAnchorDateCompat(p) : null;
                    if (biweekly && anchor == null) anchor = DEFAULT_BIWEEKLY_ANCHOR;
                    // The inclusive span reaches the same weekday one week (or two weeks) ahead.
                    // For weekly MO at 09:00 with now Monday 10:00, d=0 has passed and d=7 returns
                    // next Monday.
                    int span = biweekly ? 14 : 7;

                    // find nearest day (today..+7, or +14 for biweekly) that is in BY, on-week and >= now
                    for (int d = 0; d <= span; d++) {
                        LocalDate candDate = today.plusDays(d);
                        String k = dayOfWeekKeyCompat(candDate.getDayOfWeek());
                        if (!by.contains(k)) continue;
                        // Two dates seven days apart differ by exactly one in WEEKS.between, so
                        // within 14 days each listed weekday falls once on an on-week.
                        if (biweekly && ChronoUnit.WEEKS.between(anchor, candDate) % 2L != 0L) continue;
                        LocalDateTime cand = LocalDateTime.of(candDate, time);
                        if (!cand.isBefore(now)) return cand; // first >= now
                    }
                    // Given the span, this is reached only when the day list holds no recognised
                    // weekday key.
                    return null;
                }
                case "M": {
                    Integer dom = parseIntFieldCompat(p, "DAY");
                    if (dom == null) return null;
                    int day = Math.min(dom, today.lengthOfMonth());
                    LocalDateTime cand = LocalDateTime.of(today.withDayOfMonth(day), time);
                    // If this month's clamped day has passed, the next month's length is clamped
                    // separately. For example, DAY=31 passed in a 30-day month returns the 31st of
                    // a following 31-day month.
                    if (!cand.isBefore(now)) return cand;
                    // next month
                    LocalDate nm = today.plusMonths(1);
                    int nextDay = Math.min(dom, nm.lengthOfMonth());
                    return LocalDateTime.of(nm.withDayOfMonth(nextDay), time);
                }
                case "M#": {
                    Integer nth = parseIntFieldCompat(p, "NTH"); // 1..4 or -1
                    String dow = parseStrFieldCompat(p, "DOW");   // MO..SU
                    if (nth == null || dow == null) return null;
                    // candidate this month at HH:mm
                    LocalDate m1 = today.withDayOfMonth(1);
                    // Where the month lacks the requested occurrence, the helper returns day 1 of
                    // that month, which then becomes the candidate.
                    LocalDate candDate = nthWeekdayOfMonth(m1, nth, dow);
                    LocalDateTime cand = LocalDateTime.of(candDate, time);
                    if (!cand.isBefore(now)) return cand;
                    // next month
                    LocalDate m2 = today.plusMonths(1).withDayOfMonth(1);
                    LocalDate cand2 = nthWeekdayOfMonth(m2, nth, dow);
                    return LocalDateTime.of(cand2, time);
                }
                case "Y": {
                    Integer mon = parseIntFieldCompat(p, "MON"); // 1..12
                    Integer day = parseIntFieldCompat(p, "DAY"); // 1..31
                    if (mon == null || day == null) return null;
                    // LocalDate.of throws for MON outside 1..12, which the catch turns into null.
                    LocalDate thisYear = LocalDate.of(today.getYear(), mon, 1);
                    int d = Math.min(day, thisYear.lengthOfMonth());
                    LocalDateTime cand = LocalDateTime.of(thisYear.withDayOfMonth(d), time);
                    if (!cand.isBefore(now)) return cand;
                    LocalDate nextYear = LocalDate.of(today.getYear() + 1, mon, 1);
                    // Recomputing the clamp for next year lets MON=2 DAY=29 land on the 29th again
                    // in a leap year.
                    int nd = Math.min(day, nextYear.lengthOfMonth());
                    return LocalDateTime.of(nextYear.withDayOfMonth(nd), time);
                }
                default:
                    return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    // Find nth weekday in a given month (nth=1..4 or -1)
    private static LocalDate nthWeekdayOfMonth(LocalDate firstDayOfMonth, int nth, String dowKey) {
        // Callers pass the first day of a month; every occurrence is searched within
        // firstDayOfMonth's own month.
        DayOfWeek target = toDayOfWeekCompat(dowKey);
        if (target == null) return firstDayOfMonth;

        if (nth == -1) {
            // last occurrence
            LocalDate last = firstDayOfMonth.withDayOfMonth(firstDayOfMonth.lengthOfMonth());
            while (last.getDayOfWeek() != target) last = last.minusDays(1);
            return last;
        } else {
            int count = 0;
            LocalDate d = firstDayOfMonth;
            while (d.getMonth() == firstDayOfMonth.getMonth()) {
                if (d.getDayOfWeek() == target) {
                    count++;
                    if (count == nth) return d;
                }
                d = d.plusDays(1);
            }
            // NTH=0, NTH below -1, or NTH=5 in a month with only four occurrences all fall back to
            // the first of the month.
            return firstDayOfMonth;
        }
    }

    public static boolean shouldShowAsDue(String schedule, LocalDateTime now, boolean done, LocalDateTime doneAt) {
        if (schedule == null || schedule.isEmpty()) return false;

        // For one-off items only the done flag matters; doneAt is ignored, and an unparseable
        // timestamp gives false.
        if (schedule.startsWith("ONCE|")) {
            // show if not done and now >= dt
            LocalDateTime dt = parseOnceDatetime(schedule);
            return dt != null && !now.isBefore(dt) && !done;
        }
        if (!schedule.startsWith("R|")) return false;

        // For recurring items the done flag hides the item regardless of doneAt.
        if (done) return false; // never shown as due when done

        LocalDateTime due = computeDueForNowOrOnce(schedule, now);
        // computeDueForNowOrOnce also returns null before today's time is reached, so a
        // never-completed recurring item stays visible on non-scheduled days and before its time.
        if (due == null) return doneAt == null; // not due now: show only if never done

        if (now.isBefore(due)) return false;             // due has not started yet
        // With a due time of 09:00 today, doneAt from yesterday evening still shows the item,
        // while doneAt at 09:05 today hides it.
        if (doneAt != null && !doneAt.isBefore(due)) return false; // done since due => not shown

        return true; // due started, not done since
    }

    public static boolean shouldShowInGreenToday(String schedule, LocalDateTime now, boolean done, LocalDateTime doneAt) {
        // Green always requires a completion timestamp; without doneAt nothing is green.
        if (schedule == null || schedule.isEmpty() || doneAt == null) return false;

        if (schedule.startsWith("ONCE|")) {
            if (!done) return false;
            LocalDateTime dt = parseOnceDatetime(schedule);
            if (dt == null) return false;
            // A one-off item is green only if it was completed at or after its scheduled datetime
            // and on today's calendar date. Completing a 14:00 item at 13:00 does not count.
            return !doneAt.isBefore(dt) && doneAt.toLocalDate().equals(now.toLocalDate());
        }

        if (schedule.startsWith("R|")) {
            // green if done today
            if (doneAt.toLocalDate().equals(now.toLocalDate())) return true;
        }
        return false;
    }

    private static long periodDaysFor(String schedule) {
        // Returns a nominal number of days for each recurring frequency, and 0 for one-off,
        // unrecognised or null schedules.
        if (schedule == null || !schedule.startsWith("R|")) return 0;
        String[] p = schedule.split("\\|");
        String freq = p.length > 1 ? p[1] : "D";
        switch (freq) {
            case "D":
                return 1;
            case "W":
                return 7;
            case "2W":
                return 14;
            case "M":
            case "M#":
                return 30;   // approximate month length
            case "Y":
                return 365;
            default:
                return 0;
        }
    }

    private static LocalDateTime parseOnceDatetime(String schedule) {
        try {
            // The timestamp is trimmed and must be at minute precision; a value with seconds fails
            // and yields null.
            String ts = schedule.substring("ONCE|".length()).trim();  // yyyy-MM-dd HH:mm
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
            return LocalDateTime.parse(ts, f);
        } catch (Exception e) {
            return null;
        }
    }
}
