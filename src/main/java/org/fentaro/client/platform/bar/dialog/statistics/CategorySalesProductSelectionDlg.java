/*
 * Modal dialog that lists a category's products as check boxes and records the product ids the
 * user confirms. The products are loaded from WeeklySalesDAO at construction. The initial ticks
 * come from a comma-separated id list stored in CustOpts under a key derived from the category, or
 * from the first six products when nothing is stored. OK collects the ticked ids, rejects an empty
 * choice with a message, stores the choice under the same key, sets confirmed and disposes. Cancel
 * or closing the window disposes with confirmed left false, and callers read isConfirmed and
 * getSelectedProductIds once the dialog has closed.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.cascustomize.CustOpts;

public class CategorySalesProductSelectionDlg extends JDialog {

    private final String category;

    private final java.util.List<JCheckBox> checkBoxes = new ArrayList<>();
    private final java.util.List<WeeklySalesDAO.ProductChoice> products;

    /**
     * Filled only by confirmSelection, and kept from the last successful confirmation.
     */
    private final java.util.List<Integer> selectedProductIds = new ArrayList<>();

    private boolean confirmed;

    public CategorySalesProductSelectionDlg(Dialog owner, String category) {
        super(owner, "Select Products - " + (category == null ? "" : category), true);
        this.category = category;
        this.products = WeeklySalesDAO.loadCategoryProducts(category);
        init(owner);
    }
    public boolean isConfirmed() {
        return confirmed;
    }

    /**
     * Returns a copy, so callers cannot alter the dialog's list.
     */
    public java.util.List<Integer> getSelectedProductIds() {
        return new ArrayList<>(selectedProductIds);
    }

    private void init(Window owner) {
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout(8, 8));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        Set<Integer> remembered = loadRememberedSelection();
        // With nothing stored and 10 products, products 0 to 5 start ticked. When stored ids exist
        // but match none of the current products, every box starts unticked.
        boolean hasRemembered = !remembered.isEmpty();
        for (int i = 0; i < products.size(); i++) {
            WeeklySalesDAO.ProductChoice p = products.get(i);
            JCheckBox cb = new JCheckBox(p.productName);
            // The id rides on the check box as a client property and is read back in
            // confirmSelection.
            cb.putClientProperty("productId", p.productId);
            cb.setSelected(hasRemembered ? remembered.contains(p.productId) : (i < 6));
            checkBoxes.add(cb);
            listPanel.add(cb);
        }

        JScrollPane scroll = new JScrollPane(listPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);

        add(buildActions(), BorderLayout.SOUTH);

        setSize(520, 560);
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    private JComponent buildActions() {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton selectAll = new JButton("All");
        JButton clear = new JButton("Clear");
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");

        selectAll.addActionListener(e -> setAll(true));
        clear.addActionListener(e -> setAll(false));
        ok.addActionListener(e -> confirmSelection());
        cancel.addActionListener(e -> dispose());

        p.add(selectAll);
        p.add(clear);
        p.add(ok);
        p.add(cancel);
        return p;
    }

    private void setAll(boolean selected) {
        for (JCheckBox cb : checkBoxes) cb.setSelected(selected);
    }

    private void confirmSelection() {
        selectedProductIds.clear();

        for (JCheckBox cb : checkBoxes) {
            if (!cb.isSelected()) continue;
            Object id = cb.getClientProperty("productId");
            // Only Integer values are collected; any other property value is skipped.
            if (id instanceof Integer) selectedProductIds.add((Integer) id);
        }

        // An empty choice keeps the dialog open and stores nothing.
        if (selectedProductIds.isEmpty()) {
            BarUtil.showMessageDialog(this, "Invalid input! Please input again.");
            return;
        }
        saveRememberedSelection(selectedProductIds);
        confirmed = true;
        dispose();
    }

    /**
     * Example: a stored value of "3, 7,x,-2" yields {3, 7}; parts that do not parse are skipped,
     * and zero or negative ids are dropped.
     */
    private Set<Integer> loadRememberedSelection() {
        Set<Integer> out = new HashSet<>();
        Object v = org.fentaro.client.platform.cascustomize.CustOpts.custOps.getValue(storageKey());
        if (v == null) return out;

        String[] parts = String.valueOf(v).split(",");
        for (String part : parts) {
            try {
                int id = Integer.parseInt(part.trim());
                if (id > 0) out.add(id);
            } catch (Exception ignore) {
            }
        }
        return out;
    }

    /**
     * Example: [3, 7] is stored as "3,7"; null entries are skipped.
     */
    private void saveRememberedSelection(java.util.List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids) {
            if (id == null) continue;
            if (sb.length() > 0) sb.append(",");
            sb.append(id.intValue());
        }
        org.fentaro.client.platform.cascustomize.CustOpts.custOps.setKeyAndValue(storageKey(), sb.toString());
    }

    /**
     * Example: " Hot Drinks " is trimmed to "Hot Drinks" and becomes
     * "CategoryStatsProducts.Hot_Drinks". A null category gives "CategoryStatsProducts.", and "A
     * B" and "A/B" share the key suffix "A_B".
     */
    private String storageKey() {
        String key = category == null ? "" : category.trim();
        key = key.replaceAll("[^A-Za-z0-9_\\-]", "_");
        return "CategoryStatsProducts." + key;
    }
}
