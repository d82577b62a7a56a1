/*
 * Dialog for editing the barcode link group of one primary barcode through BarcodeLinkManager.
 * Each code typed and confirmed with Enter is checked against products through DBUtil before it is
 * added. The centre list is rebuilt from the stored group after every add or unlink. Each row
 * shows a linked code with its product name or a deleted marker, plus a button that removes it.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.BarcodeLinkManager;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;

/**
 * Manages the group of barcodes linked to one primary barcode ("一码多编").
 */
public class BarcodeLinkDlg extends JDialog {

    private final String primary;
    private final JTextField input = new JTextField();
    private final JPanel linksPanel = new JPanel();

    /**
     * A null primary becomes an empty string and surrounding spaces are trimmed, so every add,
     * remove and lookup uses the same key.
     */
    public BarcodeLinkDlg(Window owner, String primaryBarcode) {
        super(owner, BarFrame.consts.BarcodeLink(), ModalityType.APPLICATION_MODAL);
        this.primary = primaryBarcode == null ? "" : primaryBarcode.trim();

        setLayout(new BorderLayout(0, 14));
        ((javax.swing.JComponent) getContentPane()).setBorder(
                javax.swing.BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Top: help text + input
        JPanel top = new JPanel();
        top.setLayout(new BoxLayout(top, BoxLayout.Y_AXIS));
        JLabel help = new JLabel(BarFrame.consts.BarcodeLinkHelp());
        help.setAlignmentX(LEFT_ALIGNMENT);
        top.add(help);
        top.add(Box.createVerticalStrut(16));
        JLabel prompt = new JLabel(BarFrame.consts.BarcodeLinkPrompt());
        prompt.setAlignmentX(LEFT_ALIGNMENT);
        top.add(prompt);
        top.add(Box.createVerticalStrut(6));
        input.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        input.setPreferredSize(new Dimension(400, 34));
        input.setAlignmentX(LEFT_ALIGNMENT);
        top.add(input);
        add(top, BorderLayout.NORTH);

        // Centre: scrollable list of linked codes
        linksPanel.setLayout(new BoxLayout(linksPanel, BoxLayout.Y_AXIS));
        JScrollPane scroll = new JScrollPane(linksPanel);
        scroll.setBorder(javax.swing.BorderFactory.createTitledBorder(BarFrame.consts.BarcodeLinkedProducts()));
        scroll.setPreferredSize(new Dimension(600, 220));
        scroll.setMinimumSize(new Dimension(400, 160));
        add(scroll, BorderLayout.CENTER);

        // Bottom: close button
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton(BarFrame.consts.Close());
        buttons.add(close);
        add(buttons, BorderLayout.SOUTH);

        input.addActionListener(e -> addCode());
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        close.addActionListener(e -> dispose());

        // The list is filled before sizing, so existing links show as soon as the dialog opens.
        refresh();
        setSize(650, 450);
        setLocationRelativeTo(owner);
        // Deferred with invokeLater so the focus request runs from the event queue, after the
        // constructor has returned.
        SwingUtilities.invokeLater(() -> input.requestFocusInWindow());
    }

    /**
     * Adds the trimmed text as a link of the primary code. Blank input is ignored, and a code with
     * no product beeps, reports and keeps the text for correction. If the manager throws an
     * IOException, its message is shown, but the field is still cleared and the list reloaded from
     * the stored state.
     */
    private void addCode() {
        String code = input.getText().trim();
        if (code.length() == 0) return;
        // Refuse codes that match no product
        if (DBUtil.findFirstProductByBarcode(code) == null) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            BarUtil.showMessageDialog(this, BarFrame.consts.BarcodeProductNotFound(code));
            input.requestFocusInWindow();
            return;
        }
        try {
            BarcodeLinkManager.add(primary, code);
        } catch (java.io.IOException e) {
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        input.setText("");
        refresh();
        input.requestFocusInWindow();
    }

    /**
     * Rebuilds every row from the current group, so the display follows BarcodeLinkManager rather
     * than a local copy. A code whose product lookup returns null is still listed, marked as
     * deleted, so it can be unlinked.
     */
    private void refresh() {
        linksPanel.removeAll();
        for (String code : BarcodeLinkManager.getGroup(primary)) {
            if (code.equals(primary)) continue;   // skip the primary itself
            Dish dish = DBUtil.findFirstProductByBarcode(code);
            JPanel row = new JPanel(new BorderLayout(12, 0));
            row.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 8, 5, 8));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            row.add(new JLabel(code + "  —  " + (dish == null ? BarFrame.consts.BarcodeProductDeleted() : dish.getLanguage(2))),
                    BorderLayout.CENTER);
            JButton unlink = new JButton("×");
            unlink.setToolTipText(BarFrame.consts.BarcodeUnlink());
            unlink.addActionListener(e -> {
                try {
                    // The lambda captures code from this loop pass, so each button removes its own
                    // entry.
                    BarcodeLinkManager.remove(primary, code);
                } catch (java.io.IOException ex) {
                    BarUtil.showMessageDialog(this, ex.getMessage());
                }
                refresh();
                input.requestFocusInWindow();
            });
            row.add(unlink, BorderLayout.EAST);
            row.setAlignmentX(LEFT_ALIGNMENT);
            linksPanel.add(row);
        }
        // Needed after removeAll and add so the layout is recomputed and stale rows disappear from
        // the screen.
        linksPanel.revalidate();
        linksPanel.repaint();
    }
}
