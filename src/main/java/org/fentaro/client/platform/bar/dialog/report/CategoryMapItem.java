/*
 * Holds one mapping row: a source category name, whether it counts toward totals, and its target
 * AcctCategory. The constructor and setters replace a null name with "" and a null target with
 * AUTRE, so the getters never return null.
 */
package org.fentaro.client.platform.bar.dialog.report;

public class CategoryMapItem {
    private boolean included;  // ✅ 这个类别是否用于报表统计
    private String sourceCategory;
    private ReportDlg.AcctCategory targetCategory;

    /**
     * Example: new CategoryMapItem(null, false, null) stores "" as its name and AUTRE as its
     * target.
     */
    public CategoryMapItem(String src, boolean included, ReportDlg.AcctCategory tgt) {
        this.sourceCategory = (src == null) ? "" : src;
        this.included = included;
        this.targetCategory = (tgt == null) ? ReportDlg.AcctCategory.AUTRE : tgt;
    }

    public boolean isIncluded() { return included; }
    public void setIncluded(boolean included) { this.included = included; }

    public String getSourceCategory() { return sourceCategory; }
    public void setSourceCategory(String sourceCategory) { this.sourceCategory = (sourceCategory == null) ? "" : sourceCategory; }

    public ReportDlg.AcctCategory getTargetCategory() { return targetCategory; }
    public void setTargetCategory(ReportDlg.AcctCategory targetCategory) {
        this.targetCategory = (targetCategory == null) ? ReportDlg.AcctCategory.AUTRE : targetCategory;
    }
}
