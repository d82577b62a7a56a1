/*
 * Wraps the list of mapping rows that the dialog produces and turns it into a lookup from source
 * name to target category. setItems replaces null with an empty list; getItems returns the stored
 * list itself.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CategoryMapResult {
    private java.util.List<CategoryMapItem> items = new ArrayList<>();

    public List<CategoryMapItem> getItems() { return items; }
    public void setItems(List<CategoryMapItem> items) { this.items = items == null ? new ArrayList<>() : items; }

    /**
     * 只返回 included=true 的映射（key=sourceCategory）
     */
    public Map<String, ReportDlg.AcctCategory> toMapIncludedOnly() {
        // A LinkedHashMap keeps the order in which names first appear; a later duplicate
        // overwrites the value but keeps the first position.
        Map<String, ReportDlg.AcctCategory> m = new LinkedHashMap<>();
        if (items == null) return m;

        for (CategoryMapItem it : items) {
            if (it == null) continue;
            if (!it.isIncluded()) continue; // ✅ 未勾选的绝对排除

            // Trimming gives the same keys as the dialog's row builders. Example: ("Bar ",
            // included, X) then ("Bar", included, Y) gives {"Bar"=Y}, and an unticked "Food" adds
            // nothing.
            String k = (it.getSourceCategory() == null) ? "" : it.getSourceCategory().trim();
            if (k.isEmpty()) continue;

            ReportDlg.AcctCategory v = it.getTargetCategory();
            if (v == null) v = ReportDlg.AcctCategory.AUTRE;

            m.put(k, v);
        }
        return m;
    }
}
