package org.fentaro.client.platform.bar.pannel.vip;

import java.util.Comparator;

public class VipComparators {
    /** Safe trim to handle nulls. */
    private static String safeName(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Debt desc, then name asc, then ID asc.
     */
    public static final Comparator<VipCustomer> BY_DEBT_DESC_THEN_NAME_ASC = (a, b) -> {
        long da = (a == null) ? 0L : a.debtCents;
        long db = (b == null) ? 0L : b.debtCents;

        int cmp = Long.compare(db, da); // Debt descending
        if (cmp != 0) return cmp;

        // Names are trimmed and lower-cased, with null treated as empty, so case and surrounding
        // spaces do not change the order. The id breaks any remaining tie.
        String na = (a == null) ? "" : safeName(a.displayName).toLowerCase();
        String nb = (b == null) ? "" : safeName(b.displayName).toLowerCase();

        cmp = na.compareTo(nb);        // Name ascending
        if (cmp != 0) return cmp;

        if (a == null || b == null) return Boolean.compare(a == null, b == null); // Null entries last
        return Integer.compare(a.id, b.id); // ID ascending
    };
}
