/*
 * Collects cent amounts stamped with times on one date and turns them into a running-total curve
 * sampled hourly from 09:00. The constructor fixes a cutoff; add keeps only changes on that date
 * up to the cutoff; finish rebuilds hours and profits as matching lists of points. Call add for
 * every change first, then finish, before reading the two lists.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class DailyProfitCurveData {
    /**
     * Index i of hours and of profits together form one point; only finish fills them.
     */
    final List<Double> hours = new ArrayList<>();
    final List<Double> profits = new ArrayList<>();
    private final LocalDate date;
    private final LocalDateTime cutoff;
    private final TreeMap<LocalDateTime, Long> changes = new TreeMap<>();

    DailyProfitCurveData(LocalDate date, LocalDateTime observedAt) {
        this.date = date;
        LocalDateTime end = date.plusDays(1).atStartOfDay();
        // The cutoff is the earlier of observedAt and the next midnight, so a curve for a past day
        // runs to hour 24.
        cutoff = observedAt.isBefore(end) ? observedAt : end;
    }
    void add(LocalDateTime time, long cents) {
        if (time != null && time.toLocalDate().equals(date) && !time.isAfter(cutoff)) {
            // Changes at the same instant are summed into one entry; the TreeMap keeps them in
            // time order for finish.
            changes.put(time, changes.getOrDefault(time, 0L) + cents);
        }
    }
    void finish() {
        hours.clear(); profits.clear();
        LocalDateTime start = date.atTime(9, 0);
        // If the cutoff is before 09:00, no points are produced.
        if (cutoff.isBefore(start)) return;
        long running = 0;
        Iterator<Map.Entry<LocalDateTime, Long>> entries = changes.entrySet().iterator();
        Map.Entry<LocalDateTime, Long> next = entries.hasNext() ? entries.next() : null;
        // hourly samples from 09:00 up to the cutoff, with the running total at each sample
        for (LocalDateTime sample = start; ; ) {
            // Changes at or before each sample are added in, so any change before 09:00 is already
            // in the first point.
            while (next != null && !next.getKey().isAfter(sample)) {
                running += next.getValue();
                next = entries.hasNext() ? entries.next() : null;
            }
            point(sample, running);
            if (sample.equals(cutoff)) return;
            LocalDateTime nextHour = sample.plusHours(1);
            // The last sample is set to the cutoff itself. Example: a cutoff of 11:30 gives
            // samples at 9, 10, 11 and 11.5.
            sample = nextHour.isAfter(cutoff) ? cutoff : nextHour;
        }
    }
    private double hour(LocalDateTime time) {
        // A time on the next day can only be the midnight cutoff, which maps to 24.0. Other times
        // become fractional hours, for example 11:30 is 41400 seconds, and 41400 / 3600 gives
        // 11.5.
        return time.toLocalDate().isAfter(date) ? 24.0 : time.toLocalTime().toSecondOfDay() / 3600.0;
    }
    private void point(LocalDateTime time, long cents) {
        // Cents become currency units, for example 12345 becomes 123.45.
        hours.add(hour(time)); profits.add(cents / 100.0);
    }
}
