package org.fentaro.client.platform.contact.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.menuaction.SaveContentsAction;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.pimmodel.PIMRecord;

/** Editor of one CONTACT record (a VIP customer): names, phone, e-mail, address, notes and the balance. */
public class ContactDlg extends JDialog {
    /** Field indexes of the record, as in ContactDefaultViews.FIELDS. */
    private static final int SUBJECT = 3, CONTENT = 4, NNAME = 7, PHONE = 9, ATTRESS = 10, EMAIL = 12, ACCOUNT = 31;

    private final SaveContentsAction action;
    private PIMRecord record;
    private boolean oneTimeAddition;

    private final JTextField valNName = new JTextField(24);
    private final JTextField valSubject = new JTextField(24);
    private final JTextField valPhone = new JTextField(24);
    private final JTextField valEmail = new JTextField(24);
    private final JTextField valAddress = new JTextField(24);
    private final JTextArea valContent = new JTextArea(6, 24);
    private final JLabel valBalance = new JLabel();
    private final JButton statement = new JButton(BarFrame.consts.VipAccountDetailTitle());

    /** Save hands this dialog to the action as the event source; the action reads getContents(). */
    public ContactDlg(Frame owner, SaveContentsAction action, PIMRecord record) {
        super(owner);
        this.action = action;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 4, 10));
        addRow(form, 0, BarFrame.consts.NICKNAME(), valNName);
        addRow(form, 1, BarFrame.consts.Name(), valSubject);
        addRow(form, 2, BarFrame.consts.PHONE(), valPhone);
        addRow(form, 3, BarFrame.consts.EMAIL(), valEmail);
        addRow(form, 4, BarFrame.consts.ADDRESS(), valAddress);
        valContent.setLineWrap(true);
        valContent.setWrapStyleWord(true);
        addRow(form, 5, BarFrame.consts.Note(), new JScrollPane(valContent));
        addRow(form, 6, BarFrame.consts.VipAccountCurrentBalance(), valBalance);

        JButton save = new JButton(BarFrame.consts.OK());
        JButton cancel = new JButton(BarFrame.consts.Cancel());
        save.addActionListener(e -> action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "save")));
        cancel.addActionListener(e -> dispose());
        statement.addActionListener(e -> new VipAccountDetailDlg(this, this.record.getRecordID()).setVisible(true));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(statement);
        buttons.add(save);
        buttons.add(cancel);

        add(form, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setContents(record);
        pack();
        setLocationRelativeTo(owner);
    }

    private static void addRow(JPanel form, int row, String label, Component field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.NORTHWEST;
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /** The dialog adds one new record and closes once it is saved, instead of starting the next one. */
    public void setForOneTimeAddition() {
        oneTimeAddition = true;
    }

    /** The record with the texts of the fields written into it; an empty field removes its value. */
    public PIMRecord getContents() {
        put(NNAME, valNName);
        put(SUBJECT, valSubject);
        put(PHONE, valPhone);
        put(EMAIL, valEmail);
        put(ATTRESS, valAddress);
        put(CONTENT, valContent);
        return record;
    }

    /**
     * Called by the action after a successful save. A new record, unless the dialog is for one
     * addition only, makes way for a blank one of the same folder and category; otherwise the
     * dialog closes.
     */
    public void contentsSaved(boolean wasNew) {
        if (wasNew && !oneTimeAddition) {
            PIMRecord next = new PIMRecord();
            next.setFieldValue(PIMPool.pool.getKey(2), record.getFieldValues().get(PIMPool.pool.getKey(2)));
            next.setFieldValue(PIMPool.pool.getKey(18), record.getFieldValues().get(PIMPool.pool.getKey(18)));
            setContents(next);
        } else {
            dispose();
        }
    }

    private void setContents(PIMRecord record) {
        this.record = record;
        valNName.setText(text(NNAME));
        valSubject.setText(text(SUBJECT));
        valPhone.setText(text(PHONE));
        valEmail.setText(text(EMAIL));
        valAddress.setText(text(ATTRESS));
        valContent.setText(text(CONTENT));
        Object account = record.getFieldValues().get(PIMPool.pool.getKey(ACCOUNT));
        long cents = account instanceof Number ? ((Number) account).longValue() : 0;
        // Positive is owed by the customer, negative is prepaid: -1205 shows "-$12.05".
        valBalance.setText((cents < 0 ? "-$" : "$") + Math.abs(cents) / 100 + "." + String.format("%02d", Math.abs(cents) % 100));
        // The statement lists the bills of a saved customer, so a new record has none to show.
        statement.setVisible(record.getRecordID() > 0);
    }

    private String text(int field) {
        Object value = record.getFieldValues().get(PIMPool.pool.getKey(field));
        return value == null ? "" : value.toString();
    }

    private void put(int field, JTextComponent source) {
        String value = source.getText().trim();
        record.setFieldValue(PIMPool.pool.getKey(field), value.isEmpty() ? null : value);
    }
}
