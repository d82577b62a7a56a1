/*
 * A dialog that lists the CUSTOMIZEDRULE rows and can add or delete combo rules. initContent must
 * be called to fill the table, because the constructor only builds it. ruleIds is rebuilt in step
 * with the table rows, so a selected row index maps directly to a rule ID for deletion. Creating a
 * rule asks for the items, the discount and a name, saves them through ComboRuleStore, and reloads
 * the list.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.ComboRuleStore;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

/**
 * The price rules (CUSTOMIZEDRULE rows) in display order. COMBO makes a combo rule: "IF contains:
 * the items, THEN discount the amount" for each full set of the items on a bill.
 */
public class CheckRuleDlg extends JDialog {
    /** ACTION of a combo rule: EXT1 holds the discount in cents for each full set of the items. */
    public static final int ACTION_COMBO_DISCOUNT = 0;

    PIMTable tblContent = new PIMTable();
    private final String[] header = {BarFrame.consts.ComboName(), BarFrame.consts.ProdName(), BarFrame.consts.Discount()};
    /**
     * One ID for each table row, in the same order; deletion relies on the table not reordering
     * its rows.
     */
    private final List<Integer> ruleIds = new ArrayList<>();

    public CheckRuleDlg(BarFrame owner) {
        super(owner, BarUtil.removeHTMLTAG(BarFrame.consts.STATISTIC()));
        tblContent.setRowHeight(28);
        JButton btnCombo = new JButton(BarFrame.consts.COMBO());
        JButton btnDelete = new JButton(BarFrame.consts.Delete());
        JButton btnClose = new JButton(BarFrame.consts.Close());
        btnCombo.addActionListener(e -> createComboRule());
        btnDelete.addActionListener(e -> deleteSelected());
        btnClose.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnCombo);
        buttons.add(btnDelete);
        buttons.add(btnClose);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JScrollPane(tblContent), BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(760, 480);
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    /** Lists the rules by display position. */
    public void initContent() {
        ruleIds.clear();
        List<Object[]> rows = new ArrayList<>();
        // Rules that share a display index are listed by ID.
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
                "SELECT ID, RULENAME, CONTENT, ACTION, EXT1 FROM CUSTOMIZEDRULE ORDER BY DSPIDX, ID");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ruleIds.add(rs.getInt("ID"));
                String amount = rs.getString("EXT1");
                // For combo rules, EXT1 holds cents and is shown as money; for any other action
                // the raw EXT1 text is shown.
                if (rs.getInt("ACTION") == ACTION_COMBO_DISCOUNT) amount = BarUtil.formatMoney(parseCents(amount) / 100.0);
                rows.add(new Object[] {rs.getString("RULENAME"), rs.getString("CONTENT"), amount});
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        // After an SQL error, the rows read before the failure are still shown.
        tblContent.setDataVector(rows.toArray(new Object[0][]), header);
    }

    /**
     * Returns 0 for null or non-numeric text; " 250 " gives 250.
     */
    static int parseCents(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Asks for the items (the current bill's by default), the discount and a name, then saves the rule. */
    void createComboRule() {
        StringBuilder names = new StringBuilder();
        // The default item list repeats each dish of the current bill once per unit, so 2 Coffee
        // and 1 Muffin give "Coffee, Coffee, Muffin". It stays empty unless panel 2 is a
        // SalesPanel.
        if (BarFrame.instance != null && BarFrame.instance.panels[2] instanceof SalesPanel)
            for (Dish d : ((SalesPanel) BarFrame.instance.panels[2]).billPanel.getOrderedDishAry())
                for (int i = BarUtil.extractRealQty(d.getNum()); i > 0; i--) names.append(names.length() == 0 ? "" : ", ").append(d.getLanguage(2));
        Object items = JOptionPane.showInputDialog(this, BarFrame.consts.ProdName(), BarFrame.consts.ComboMenu(),
                JOptionPane.QUESTION_MESSAGE, null, null, names.toString());
        // Cancel or a blank list stops here, before anything is saved.
        if (items == null || items.toString().trim().isEmpty()) return;
        String amount = JOptionPane.showInputDialog(this, BarFrame.consts.Discount(), "");
        if (amount == null) return;
        int cents;
        try {
            // The amount is in dollars, so "2.5" becomes 250 cents; text that is not a number
            // becomes 0 and is rejected below, as is any negative amount.
            cents = Math.round(Float.parseFloat(amount.trim()) * 100);
        } catch (NumberFormatException e) {
            cents = 0;
        }
        if (cents <= 0) {
            BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
            return;
        }
        String content = items.toString().trim();
        // The name prompt restates the rule (items and discount) so the user can check it before
        // it is saved.
        String name = JOptionPane.showInputDialog(this, BarFrame.consts.IfContains() + content + BarFrame.consts.willDiscount()
                + BarUtil.formatMoney(cents / 100.0) + BarFrame.consts.giveAName(), BarFrame.consts.ComboName(), JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().isEmpty()) return;
        try {
            ComboRuleStore.save(PIMDBModel.getConnection(), name, content, ACTION_COMBO_DISCOUNT, cents);
            BarUtil.showMessageDialog(this, BarFrame.consts.ComboCreated());
        } catch (SQLException e) {
            ErrorUtil.write(e);
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        // Reloads even after a save error, so the list matches the table.
        initContent();
    }

    private void deleteSelected() {
        int[] rows = tblContent.getSelectedRows();
        if (rows.length == 0) {
            BarUtil.showMessageDialog(this, BarFrame.consts.AtLeastOneShouldBeSelected());
            return;
        }
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("DELETE FROM CUSTOMIZEDRULE WHERE ID = ?")) {
            // Each selected row is deleted in its own statement; an error stops the remaining
            // deletes, and the reload shows what is left.
            for (int row : rows) {
                ps.setInt(1, ruleIds.get(row));
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        initContent();
    }
}
