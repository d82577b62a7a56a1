/*
 * Modal dialog that asks for a VIP and a note and returns them as a Result. showDialog fills the
 * VIP list, using only VIPs with debt when the title mentions repayment, and hides the VIP row
 * when a VIP id is passed in. It then lays out and blocks in setVisible until OK or Cancel hides
 * the dialog, with actionPerformed setting the result before hiding. Large fonts and tall rows
 * suit a touch screen.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.cascustomize.CustOpts;

public class VipAccountActionDlg extends JDialog implements ActionListener
{
    /**
     * The outcome of OK: vipId is -1 when no VIP was selected, and appendNote is trimmed and never
     * null.
     */
    public static class Result
    {
        public final int vipId;
        public final String appendNote;

        public Result(int vipId, String appendNote)
        {
            this.vipId = vipId;
            this.appendNote = appendNote;
        }
    }

    private static final int FIELD_HEIGHT = 42;
    private static final int BUTTON_HEIGHT = 40;
    private static final int LIST_CELL_HEIGHT = 40;

    private final JComboBox<VipArService.VipChoice> vipCombo = new JComboBox<>();
    private final JTextField appendNoteField = new JTextField();
    private final JLabel vipLabel = new JLabel("VIP");
    private final JLabel noteLabel = new JLabel("Append Note");
    private final JLabel feeRuleLabel = new JLabel(VipArService.getRepaymentFeePolicyText());
    private final JButton okBtn = new JButton("OK");
    private final JButton cancelBtn = new JButton("Cancel");

    /**
     * Null until OK succeeds and reset at each showDialog, so Cancel or closing the window returns
     * null.
     */
    private Result result;

    public VipAccountActionDlg(BarFrame owner)
    {
        super(owner, true);
        setLayout(null);
        setResizable(false);

        Font touchFont = CustOpts.custOps.getFontOfDefault().deriveFont(Font.BOLD, 22);
        Font noteFont = CustOpts.custOps.getFontOfDefault().deriveFont(Font.BOLD, 20);
        vipLabel.setFont(touchFont);
        noteLabel.setFont(touchFont);
        feeRuleLabel.setFont(noteFont);
        vipCombo.setFont(touchFont);
        appendNoteField.setFont(noteFont);
        okBtn.setFont(noteFont);
        cancelBtn.setFont(noteFont);
        vipCombo.setRenderer(createTouchFriendlyVipRenderer(touchFont));
        // Keeps the preferred width but forces the touch-sized height.
        vipCombo.setPreferredSize(new Dimension(vipCombo.getPreferredSize().width, FIELD_HEIGHT));

        vipLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        noteLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        feeRuleLabel.setHorizontalAlignment(SwingConstants.LEFT);

        add(vipLabel);
        add(vipCombo);
        add(noteLabel);
        add(appendNoteField);
        add(feeRuleLabel);
        add(okBtn);
        add(cancelBtn);

        okBtn.addActionListener(this);
        cancelBtn.addActionListener(this);
        setSize(700, 280);
    }

    public Result showDialog(String title, Integer preselectedVipId)
    {
        setTitle(title);
        this.result = null;

        // A case-insensitive match on the title, so a title such as "VIP Repayment" lists only
        // VIPs with debt.
        boolean repaymentMode = title != null && title.toLowerCase().contains("repayment");
        List<VipArService.VipChoice> vipChoices = repaymentMode
                ? VipArService.listVipChoicesWithDebt()
                : VipArService.listVipChoices();
        vipCombo.setModel(new DefaultComboBoxModel<VipArService.VipChoice>(vipChoices.toArray(new VipArService.VipChoice[0])));
        appendNoteField.setText("");

        // A null, zero or negative id means the user must choose; a positive id hides the chooser.
        boolean needVipSelection = preselectedVipId == null || preselectedVipId.intValue() <= 0;
        vipLabel.setVisible(needVipSelection);
        vipCombo.setVisible(needVipSelection);
        if (!needVipSelection)
        {
            // If the given id is not in the list, nothing stays selected and OK returns vipId -1.
            vipCombo.setSelectedIndex(-1);
            for (int i = 0; i < vipCombo.getItemCount(); i++)
            {
                VipArService.VipChoice choice = vipCombo.getItemAt(i);
                if (choice != null && choice.id == preselectedVipId.intValue())
                {
                    vipCombo.setSelectedIndex(i);
                    break;
                }
            }
        }
        else if (vipCombo.getItemCount() > 0)
        {
            vipCombo.setSelectedIndex(0);
        }

        relayout(needVipSelection);
        BarUtil.positionDialogOnIcuposScreen(this, getOwner());
        // The call blocks here because the dialog is modal, until actionPerformed or the window's
        // close button hides it.
        setVisible(true);
        return result;
    }

    private void relayout(boolean needVipSelection)
    {
        // Example positions: with the VIP row shown, rows start at y 22, the note row at 82, the
        // fee text at 138 and the buttons at 190. Without the VIP row they are note 22, fee 78 and
        // buttons 130.
        int labelWidth = 160;
        int fieldX = CustOpts.HOR_GAP + labelWidth + CustOpts.HOR_GAP;
        int fieldWidth = getWidth() - fieldX - CustOpts.HOR_GAP * 3;
        int y = 22;

        if (needVipSelection)
        {
            vipLabel.setBounds(CustOpts.HOR_GAP, y, labelWidth, FIELD_HEIGHT);
            vipCombo.setBounds(fieldX, y, fieldWidth, FIELD_HEIGHT);
            y += FIELD_HEIGHT + 18;
        }

        noteLabel.setBounds(CustOpts.HOR_GAP, y, labelWidth, FIELD_HEIGHT);
        appendNoteField.setBounds(fieldX, y, fieldWidth, FIELD_HEIGHT);
        y += FIELD_HEIGHT + 14;
        feeRuleLabel.setBounds(fieldX, y, fieldWidth, FIELD_HEIGHT - 10);
        y += FIELD_HEIGHT + 10;

        // Both buttons are 110 wide and right-aligned. Cancel spans width-260 to width-150 and OK
        // spans width-135 to width-25, leaving 15 pixels between them.
        cancelBtn.setBounds(getWidth() - 260, y, 110, BUTTON_HEIGHT);
        okBtn.setBounds(getWidth() - 135, y, 110, BUTTON_HEIGHT);
    }

    private ListCellRenderer<? super VipArService.VipChoice> createTouchFriendlyVipRenderer(final Font font)
    {
        return new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                // DefaultListCellRenderer returns itself as a JLabel; each cell then gets the
                // touch font and a 40 pixel height.
                JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                label.setFont(font);
                label.setPreferredSize(new Dimension(label.getPreferredSize().width, LIST_CELL_HEIGHT));
                return label;
            }
        };
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if (source == cancelBtn)
        {
            result = null;
            setVisible(false);
            return;
        }

        VipArService.VipChoice selected = (VipArService.VipChoice) vipCombo.getSelectedItem();
        // While the chooser is visible, OK with no selection does nothing and the dialog stays
        // open.
        if (vipCombo.isVisible() && selected == null)
        {
            return;
        }
        result = new Result(selected == null ? -1 : selected.id, appendNoteField.getText() == null ? "" : appendNoteField.getText().trim());
        setVisible(false);
    }
}
