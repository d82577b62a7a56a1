/*
 * A modal dialog that shows each raw category name as a table row, where the user ticks whether it
 * counts toward totals and picks the AcctCategory it maps to. Each constructor builds a row list
 * (given directly, rebuilt from a preset result's items, or rebuilt from a preset map) and hands
 * it to CategoryMapTableModel. initUI then assembles the help panel, header, table card and button
 * bar around that model. Table edits write straight into the CategoryMapItem objects the model
 * holds. After the dialog closes, the caller checks isOk and reads getResult.
 */
package org.fentaro.client.platform.bar.dialog.report;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import org.fentaro.client.platform.bar.BarUtil;

public class CategoryMapDialog extends JDialog {

    private final JTable table;
    private final CategoryMapTableModel model;
    /**
     * Becomes true only through the OK button, so Cancel and closing the window both leave it
     * false.
     */
    private boolean ok = false;

    /**
     * The model copies this list, but the item objects inside it are shared, so table edits change
     * the caller's items even if the user then cancels.
     */
    public CategoryMapDialog(Window owner, List<CategoryMapItem> rows) {
        super(owner, "Z2 Category Mapping", ModalityType.APPLICATION_MODAL);
        this.model = new CategoryMapTableModel(rows);
        this.table = new JTable(model);
        initUI(owner);
    }

    /**
     * Rows come only from categories: a preset item reuses its include flag and target, and preset
     * entries for names not in categories are dropped.
     */
    public CategoryMapDialog(Window owner, java.util.List<String> categories, CategoryMapResult presetResult) {
        super(owner, "Z2 Category Mapping", ModalityType.APPLICATION_MODAL);

        java.util.List<CategoryMapItem> items =
                buildItems(categories, presetResult == null ? null : presetResult.getItems());

        this.model = new CategoryMapTableModel(items);
        this.table = new JTable(model);
        initUI(owner);
    }

    /**
     * Names missing from preset start included and mapped to AUTRE.
     */
    public CategoryMapDialog(Window owner,
                             java.util.List<String> categories,
                             Map<String, ReportDlg.AcctCategory> preset) {
        super(owner, "Z2 Category Mapping", ModalityType.APPLICATION_MODAL);

        java.util.List<CategoryMapItem> items = buildItems(categories, preset);

        this.model = new CategoryMapTableModel(items);
        this.table = new JTable(model);
        initUI(owner);
    }

    /**
     * Must run after model and table are assigned, because buildTableCard configures the table's
     * columns and the tool buttons capture model.
     */
    private void initUI(Window owner) {
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(16, 16));
        getContentPane().setBackground(UIManager.getColor("Panel.background"));
        ((JComponent) getContentPane()).setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

        // left intro
        JPanel left = buildLeftIntroPanel();
        // Under BorderLayout the WEST child keeps only its preferred width and is stretched to
        // full height, so the height of 10 has no effect.
        left.setPreferredSize(new Dimension(260, 10));
        add(left, BorderLayout.WEST);

        // right
        JPanel right = new JPanel(new BorderLayout(12, 12));
        right.setOpaque(false);
        add(right, BorderLayout.CENTER);

        right.add(buildHeader(), BorderLayout.NORTH);
        right.add(buildTableCard(), BorderLayout.CENTER);
        right.add(buildBottomBar(), BorderLayout.SOUTH);

        setSize(820, 740);
        // 显示在主程序所在的屏幕
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    /**
     * Names are trimmed, and null or blank names are skipped; duplicates are not merged and give
     * duplicate rows. Example: [" Bar ", null, ""] gives one row "Bar", included, with target
     * preset.get("Bar") or AUTRE.
     */
    private java.util.List<CategoryMapItem> buildItems(
            java.util.List<String> categories,
            Map<String, ReportDlg.AcctCategory> preset) {

        // Lets a null preset behave like an empty one, so every row falls back to AUTRE.
        Map<String, ReportDlg.AcctCategory> safePreset = (preset == null) ? new LinkedHashMap<>() : preset;

        java.util.List<CategoryMapItem> items = new ArrayList<>();
        if (categories == null) return items;

        for (String c : categories) {
            if (c == null) continue;
            String src = c.trim();
            if (src.isEmpty()) continue;

            ReportDlg.AcctCategory tgt = safePreset.get(src);
            if (tgt == null) tgt = ReportDlg.AcctCategory.AUTRE;

            items.add(new CategoryMapItem(src, true, tgt)); // 默认 include=true
        }
        return items;
    }


    /**
     * Takes the include flag and target from preset items, but builds new item objects, so edits
     * in the table never touch presetItems.
     */
    private java.util.List<CategoryMapItem> buildItems(
            java.util.List<String> categories,
            java.util.List<CategoryMapItem> presetItems) {

        // 1) preset 转成 map，方便复用 include/target
        Map<String, CategoryMapItem> presetMap = new LinkedHashMap<>();
        if (presetItems != null) {
            for (CategoryMapItem it : presetItems) {
                if (it == null) continue;
                String k = (it.getSourceCategory() == null) ? "" : it.getSourceCategory().trim();
                // Keys are trimmed to match the trimmed category names; when two preset items
                // share a key, the later one wins.
                if (!k.isEmpty()) presetMap.put(k, it);
            }
        }

        // 2) 只基于传入的 categories 生成行
        java.util.List<CategoryMapItem> items = new ArrayList<>();
        if (categories == null) return items;

        for (String c : categories) {
            if (c == null) continue;
            String src = c.trim();
            if (src.isEmpty()) continue;

            // A name absent from the preset becomes a new row that is included and mapped to
            // AUTRE.
            CategoryMapItem old = presetMap.get(src);
            if (old != null) {
                // ✅ 复用旧的 included/target
                items.add(new CategoryMapItem(src, old.isIncluded(), old.getTargetCategory()));
            } else {
                // ✅ 新类别：默认启用
                items.add(new CategoryMapItem(src, true, ReportDlg.AcctCategory.AUTRE));
            }
        }
        return items;
    }

    private JPanel buildLeftIntroPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 220, 220)),
                BorderFactory.createEmptyBorder(16, 16, 16, 16)
        ));
        p.setBackground(new Color(248, 248, 252));

        JLabel title = hLabel("Z2 Category Mapping", 15f, true);
        // Starts from the look-and-feel label font, so the help text follows the current theme.
        Font normal = UIManager.getFont("Label.font").deriveFont(Font.PLAIN, 12f);
        Color fg = new Color(70, 70, 70);

        p.add(title);
        p.add(Box.createVerticalStrut(10));
        p.add(wrapText("Map raw categories to accounting-friendly groups, used for Z2 report category totals.", normal, fg));
        p.add(Box.createVerticalStrut(14));

        p.add(hLabel("How to use:", 13f, true));
        p.add(Box.createVerticalStrut(6));
        p.add(wrapText("1. Check \"Use\" to include in totals", normal, fg));
        p.add(wrapText("2. Choose \"Map To\" (target category)", normal, fg));
        p.add(wrapText("3. Click OK to save and apply to this Z2", normal, fg));
        p.add(Box.createVerticalStrut(14));

        p.add(hLabel("Notes:", 13f, true));
        p.add(Box.createVerticalStrut(6));
        p.add(wrapText("• Unchecked categories are excluded from Z2 totals", normal, fg));
        p.add(wrapText("• Mapping only affects Z2 category grouping", normal, fg));
        // Glue takes up the leftover height so the text stays at the top of the panel.
        p.add(Box.createVerticalGlue());
        return p;
    }

    private JComponent buildHeader() {
        JPanel header = new JPanel(new BorderLayout(0, 4));
        header.setOpaque(false);

        JLabel title = new JLabel("Confirm Category Mapping");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));

        JLabel subtitle = new JLabel("Left = raw categories. Right = accounting category. Unchecked = excluded from totals.");
        subtitle.setFont(subtitle.getFont().deriveFont(Font.PLAIN, 12f));
        subtitle.setForeground(new Color(80, 80, 80));

        header.add(title, BorderLayout.NORTH);
        header.add(subtitle, BorderLayout.SOUTH);
        return header;
    }

    private JComponent buildTableCard() {
        JPanel card = new JPanel(new BorderLayout(10, 10));
        card.setOpaque(true);
        card.setBackground(Color.WHITE);
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(220, 220, 220)),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
        ));

        // tools
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        tools.setOpaque(false);

        JButton btnAll = new JButton("Select All");
        JButton btnNone = new JButton("Select None");
        // Both buttons rewrite every row's flag and repaint through setAllIncluded; they leave
        // targets unchanged.
        btnAll.addActionListener(e -> model.setAllIncluded(true));
        btnNone.addActionListener(e -> model.setAllIncluded(false));
        tools.add(btnAll);
        tools.add(btnNone);

        card.add(tools, BorderLayout.NORTH);

        // table
        table.setRowHeight(36);
        table.setFillsViewportHeight(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        table.getTableHeader().setReorderingAllowed(false);

        table.getColumnModel().getColumn(0).setPreferredWidth(60);
        // The maximum width stops AUTO_RESIZE_LAST_COLUMN from stretching the checkbox column;
        // extra width goes to the mapping column.
        table.getColumnModel().getColumn(0).setMaxWidth(60);
        table.getColumnModel().getColumn(1).setPreferredWidth(240);
        table.getColumnModel().getColumn(2).setPreferredWidth(400);

        // target column editor
        JComboBox<ReportDlg.AcctCategory> cb = new JComboBox<>(ReportDlg.AcctCategory.values());
        cb.setFocusable(false);
        cb.setMaximumRowCount(12);
        TableCellEditor editor = new DefaultCellEditor(cb);
        table.getColumnModel().getColumn(2).setCellEditor(editor);

        JScrollPane sp = new JScrollPane(table);
        sp.setBorder(BorderFactory.createLineBorder(new Color(235, 235, 235)));
        card.add(sp, BorderLayout.CENTER);

        return card;
    }

    private JComponent buildBottomBar() {
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        bottom.setOpaque(false);

        JButton cancel = new JButton("Cancel");
        // This local button shadows the ok field, so the listeners must write this.ok.
        JButton ok = new JButton("OK");
        cancel.setPreferredSize(new Dimension(110, 34));
        ok.setPreferredSize(new Dimension(110, 34));

        cancel.addActionListener(e -> {
            this.ok = false;
            dispose();
        });

        ok.addActionListener(e -> {
            // Commits a value still open in the checkbox or combo editor; without this, the last
            // change the user made would be missing from getResult.
            if (table.isEditing()) table.getCellEditor().stopCellEditing();
            this.ok = true;
            dispose();
        });

        bottom.add(cancel);
        bottom.add(ok);
        return bottom;
    }

    public boolean isOk() {
        return ok;
    }

    /**
     * Returns a new list that holds the same item objects as the table, so it can be read whether
     * or not OK was pressed.
     */
    public CategoryMapResult getResult() {
        return model.toResult();
    }

    /**
     * Column 0 is the include flag, column 1 the read-only source name, and column 2 the target
     * category.
     */
    private static class CategoryMapTableModel extends AbstractTableModel {
        private final String[] cols = {"Use", "Inventory Category", "Financial Category"};
        private final List<CategoryMapItem> rows;

        CategoryMapTableModel(List<CategoryMapItem> items) {
            this.rows = (items == null) ? new ArrayList<>() : new ArrayList<>(items);
        }

        void setAllIncluded(boolean included) {
            for (CategoryMapItem it : rows) it.setIncluded(included);
            // The guard avoids firing an update for the row range 0..-1 when the table is empty.
            if (!rows.isEmpty()) fireTableRowsUpdated(0, rows.size() - 1);
        }

        CategoryMapResult toResult() {
            CategoryMapResult r = new CategoryMapResult();
            // Copies the row list but not the items, so later changes to an item still show in the
            // result.
            r.setItems(new ArrayList<>(rows));
            return r;
        }

        @Override public int getRowCount() { return rows.size(); }
        @Override public int getColumnCount() { return cols.length; }
        @Override public String getColumnName(int column) { return cols[column]; }

        @Override public Class<?> getColumnClass(int columnIndex) {
            // Reporting Boolean makes JTable draw and edit column 0 as a checkbox.
            if (columnIndex == 0) return Boolean.class;
            if (columnIndex == 2) return ReportDlg.AcctCategory.class;
            return String.class;
        }

        @Override public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex == 0 || columnIndex == 2;
        }

        @Override public Object getValueAt(int rowIndex, int columnIndex) {
            CategoryMapItem it = rows.get(rowIndex);
            return switch (columnIndex) {
                case 0 -> it.isIncluded();
                case 1 -> it.getSourceCategory();
                case 2 -> it.getTargetCategory();
                default -> null;
            };
        }

        @Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            CategoryMapItem it = rows.get(rowIndex);
            if (columnIndex == 0) {
                // A null or non-Boolean value counts as unticked.
                it.setIncluded(Boolean.TRUE.equals(aValue));
            } else if (columnIndex == 2) {
                // Non-enum values go through AcctCategory.fromString; null leaves the target
                // unchanged, yet an update event still fires below.
                if (aValue instanceof ReportDlg.AcctCategory ac) it.setTargetCategory(ac);
                else if (aValue != null) it.setTargetCategory(ReportDlg.AcctCategory.fromString(String.valueOf(aValue)));
            }
            fireTableCellUpdated(rowIndex, columnIndex);
        }
    }

    /**
     * Returns a read-only, transparent text area that wraps at word boundaries, used for help text
     * in the vertical box.
     */
    private static JTextArea wrapText(String text, Font font, Color fg) {
        JTextArea ta = new JTextArea(text);
        ta.setFont(font);
        ta.setForeground(fg);
        ta.setOpaque(false);
        ta.setEditable(false);
        ta.setFocusable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setBorder(null);
        ta.setAlignmentX(Component.LEFT_ALIGNMENT);
        return ta;
    }

    /**
     * LEFT_ALIGNMENT matches wrapText, so labels and text line up in the BoxLayout column.
     */
    private static JLabel hLabel(String text, float size, boolean bold) {
        JLabel l = new JLabel(text);
        Font f = l.getFont();
        f = f.deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
        l.setFont(f);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }
}
