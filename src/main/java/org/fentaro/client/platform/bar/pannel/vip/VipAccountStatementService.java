/*
 * Builds a ledger statement for one VIP customer. load reads the contact's name and stored account
 * balance, then fetches every BILL row linked to the customer by CUSTOMERID or by loan and
 * repayment comment tokens. addBillEntries turns each row into debt and repayment entries, and
 * calculate produces the statement. calculate sorts the entries, finds the last point where the
 * running balance dropped to zero or below, and shows only the entries after it.
 * Entry.balanceCents is mutable and is overwritten by calculate, so one set of entries belongs to
 * one calculation.
 */
package org.fentaro.client.platform.bar.pannel.vip;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Customer-account ledger built from BILL rows: bill.customerid, bill.vipapplieddue and the
 * #VIP comment tokens. Repayment tokens are de-duplicated per bill to avoid double-counting.
 */
public final class VipAccountStatementService {
    /**
     * DEBT sorts before REPAYMENT when time and bill id tie, so a bill's own debt is counted
     * before the repayments recorded on it.
     */
    public enum Type { DEBT, REPAYMENT }

    /**
     * One ledger line: addBillEntries sets debtCents for DEBT and repaymentCents for REPAYMENT and
     * leaves the other field zero; feeCents is only set on repayments and is never added to the
     * balance.
     */
    public static final class Entry {
        public final long timeMillis;
        public final Type type;
        public final int billId;
        public final int debtCents;
        public final int repaymentCents;
        public final int feeCents;
        /**
         * Written by calculate: entries in the visible tail get their running balance within that
         * tail, and earlier entries keep the value from the first pass, which may be zero or
         * negative.
         */
        public int balanceCents;

        Entry(long timeMillis, Type type, int billId, int debtCents,
                int repaymentCents, int feeCents) {
            this.timeMillis = timeMillis;
            this.type = type;
            this.billId = billId;
            this.debtCents = debtCents;
            this.repaymentCents = repaymentCents;
            this.feeCents = feeCents;
        }
    }

    /**
     * allEntries holds every sorted entry, while entries and the three totals cover only the tail
     * after the last settle point.
     */
    public static final class Statement {
        public final String customerName;
        public final int accountCents;
        public final List<Entry> allEntries;
        public final List<Entry> entries;
        public final int totalDebtCents;
        public final int totalRepaymentCents;
        public final int calculatedBalanceCents;

        Statement(String customerName, int accountCents, List<Entry> allEntries,
                List<Entry> entries, int totalDebtCents, int totalRepaymentCents,
                int calculatedBalanceCents) {
            this.customerName = customerName;
            this.accountCents = accountCents;
            this.allEntries = allEntries;
            this.entries = entries;
            this.totalDebtCents = totalDebtCents;
            this.totalRepaymentCents = totalRepaymentCents;
            this.calculatedBalanceCents = calculatedBalanceCents;
        }

        /**
         * A positive value means the stored account exceeds the ledger, for example account 5000
         * minus calculated 4200 gives 800.
         */
        public int differenceCents() { return accountCents - calculatedBalanceCents; }
    }

    /**
     * Tried in order with non-lenient parsing, and the first pattern that parses wins.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss"
    };
    /**
     * Marker read as "#VIPBILLDUE:<billId>:<cents>@" by parseRecordedBillDue.
     */
    private static final String BILL_DUE_PREFIX = "#VIPBILLDUE:";

    private VipAccountStatementService() {
    }

    /**
     * Throws IllegalArgumentException for a non-positive id or when no undeleted contact in folder
     * 102 has that id; the name falls back to "VIP #<id>" when every name column is null or blank.
     */
    public static Statement load(int vipId) throws Exception {
        if (vipId <= 0) throw new IllegalArgumentException("VIP ID is required");
        try (Connection c = PIMDBModel.getConnection()) {
            String name = "VIP #" + vipId;
            int account = 0;
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT COALESCE(NNAME, SUBJECT, NAME, FNAME), ACCOUNT FROM CONTACT "
                            + "WHERE ID = ? AND FOLDERID = 102 AND DELETED != TRUE")) {
                ps.setInt(1, vipId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) throw new IllegalArgumentException("Client VIP introuvable.");
                    String dbName = rs.getString(1);
                    if (dbName != null && dbName.trim().length() > 0) name = dbName.trim();
                    account = rs.getInt(2);
                }
            }
            List<Entry> all = new ArrayList<Entry>();
            // The colon after the id keeps id 1 from matching tokens for id 12.
            String repayPattern = "%#VIPREPAY:" + vipId + ":%";
            String loanPattern = "%#VIPLOAN:" + vipId + ":%";
            // A bill can match through CUSTOMERID or through a comment token; calculate re-sorts,
            // so this ORDER BY does not fix the final order.
            String sql = "SELECT ID, CREATETIME, OPENTIME, STATUS, CUSTOMERID, VIPAPPLIEDDUE, COMMENT "
                    + "FROM BILL WHERE CUSTOMERID = ? OR COMMENT LIKE ? OR COMMENT LIKE ? "
                    + "ORDER BY OPENTIME, ID";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setInt(1, vipId);
                ps.setString(2, repayPattern);
                ps.setString(3, loanPattern);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) addBillEntries(all, vipId, rs);
                }
            }
            return calculate(name, account, all);
        }
    }

    /**
     * Rows with the excluded statuses add nothing. The time comes from CREATETIME, or from
     * OPENTIME when that is blank.
     */
    private static void addBillEntries(List<Entry> out, int vipId, ResultSet rs) throws Exception {
        int status = rs.getInt("STATUS");
        if (status < 0 || status == 12 || status == 52 || status == 62 || status >= 100) return;
        int id = rs.getInt("ID");
        long time = parseTime(firstNonBlank(rs.getString("CREATETIME"), rs.getString("OPENTIME")), id);
        String comment = rs.getString("COMMENT");
        // Set when an applied loan token exists for this VIP, so the CUSTOMERID/VIPAPPLIEDDUE debt
        // below is skipped and the bill is not charged twice.
        boolean wroteAr = false;
        for (VipArService.LoanOutEntry loan : VipArService.parseLoanOutEntries(comment)) {
            if (loan.applied && loan.vipId == vipId && loan.amountCents > 0) {
                out.add(new Entry(time, Type.DEBT, id, loan.amountCents, 0, 0));
                wroteAr = true;
            }
        }
        int recordedTotal = parseRecordedBillDue(comment, id);
        int customerId = rs.getInt("CUSTOMERID");
        // wasNull is needed because getInt returns 0 for SQL NULL.
        if (!rs.wasNull() && customerId == vipId && !wroteAr) {
            int debt = rs.getInt("VIPAPPLIEDDUE");
            // A positive recorded bill-due amount overrides VIPAPPLIEDDUE.
            if (recordedTotal > 0) debt = recordedTotal;
            if (debt > 0) out.add(new Entry(time, Type.DEBT, id, debt, 0, 0));
        }
        // HashSet.add returns false for a token already seen, so a repeated repayment token on the
        // same bill counts once.
        Set<String> tokens = new HashSet<String>();
        for (VipArService.RepaymentEntry repayment : VipArService.parseRepaymentEntries(comment)) {
            if (repayment.applied && repayment.vipId == vipId && repayment.amountCents > 0
                    && tokens.add(repayment.token)) {
                out.add(new Entry(time, Type.REPAYMENT, id, 0, repayment.amountCents,
                        Math.max(0, repayment.lateFeeCents)));
            }
        }
    }

    /**
     * Returns 0 for a null comment, a missing marker, a missing '@' or a non-numeric amount, and
     * clamps negatives to 0; for bill 57, "#VIPBILLDUE:57:1250@" gives 1250.
     */
    private static int parseRecordedBillDue(String comment, int billId) {
        if (comment == null) return 0;
        String marker = BILL_DUE_PREFIX + billId + ":";
        int start = comment.indexOf(marker);
        if (start < 0) return 0;
        int end = comment.indexOf('@', start + marker.length());
        if (end < 0) return 0;
        try {
            return Math.max(0, Integer.parseInt(comment.substring(start + marker.length(), end)));
        } catch (NumberFormatException ignore) {
            return 0;
        }
    }

    /**
     * The list is copied, so the caller's order is kept, but the Entry objects are shared and
     * their balanceCents is changed.
     */
    static Statement calculate(String name, int accountCents, List<Entry> source) {
        List<Entry> all = new ArrayList<Entry>(source);
        Collections.sort(all, new Comparator<Entry>() {
            @Override public int compare(Entry a, Entry b) {
                int cmp = Long.compare(a.timeMillis, b.timeMillis);
                if (cmp != 0) return cmp;
                cmp = Integer.compare(a.billId, b.billId);
                if (cmp != 0) return cmp;
                return a.type == b.type ? 0 : (a.type == Type.DEBT ? -1 : 1);
            }
        });
        // First pass: each time the balance reaches zero or less, the window restarts after that
        // entry and overpayment is dropped; debt 1000 then repay 1200 then debt 500 gives
        // startIndex 2.
        int running = 0;
        int startIndex = 0;
        for (int i = 0; i < all.size(); i++) {
            Entry e = all.get(i);
            running += e.debtCents - e.repaymentCents;
            e.balanceCents = running;
            if (running <= 0) {
                startIndex = i + 1;
                running = 0;
            }
        }
        List<Entry> visible = new ArrayList<Entry>();
        int debt = 0;
        int repay = 0;
        running = 0;
        // Second pass restarts from zero over the tail only, so the totals and the final balance
        // describe just the visible entries.
        for (int i = startIndex; i < all.size(); i++) {
            Entry e = all.get(i);
            debt += e.debtCents;
            repay += e.repaymentCents;
            running += e.debtCents - e.repaymentCents;
            e.balanceCents = running;
            visible.add(e);
        }
        return new Statement(name, accountCents, all, visible, debt, repay, running);
    }

    /**
     * Patterns are tried first, then Timestamp.valueOf; if both fail, the bill id itself is
     * returned as epoch milliseconds.
     */
    private static long parseTime(String value, int fallback) {
        if (value != null) {
            String text = value.trim();
            for (String p : DATE_PATTERNS) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(text).getTime();
                }
                catch (ParseException ignore) { }
            }
            try { return Timestamp.valueOf(text).getTime(); } catch (Exception ignore) { }
        }
        return fallback;
    }

    /**
     * Whitespace-only counts as blank; b is returned unchanged, even when it is null.
     */
    private static String firstNonBlank(String a, String b) {
        return (a == null || a.trim().length() <= 0) ? b : a;
    }
}
