/*
 * A modal dialog that edits the stored mailbox, client ID, tenant and attachment printer settings.
 * The constructor loads the current settings into four text fields, lays them out as a label and
 * field grid with help text below, and wires Save and Cancel. Save checks the mailbox, writes
 * trimmed values with defaults into freshly loaded settings, clears the refresh token if the
 * account identity changed, and persists them. Callers check wasSaved after the modal dialog
 * closes.
 */
package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

final class OutlookGraphSettingsDialog extends JDialog {
    private final JTextField mailbox = new JTextField(30);
    private final JTextField clientId = new JTextField(30);
    private final JTextField tenant = new JTextField(30);
    private final JTextField printer = new JTextField(30);
    /**
     * Becomes true only after settings.save() succeeds; Cancel or closing the window leaves it
     * false.
     */
    private boolean saved;

    OutlookGraphSettingsDialog(Window owner) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until dispose(), so wasSaved
        // can be read right after showing the dialog.
        super(owner, "New Outlook Settings", ModalityType.APPLICATION_MODAL);
        OutlookGraphSettings settings = OutlookGraphSettings.load();
        mailbox.setText(settings.mailbox);
        clientId.setText(settings.clientId);
        tenant.setText(settings.tenant);
        printer.setText(settings.printer);

        JPanel fields = new JPanel(new GridBagLayout());
        fields.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        addRow(fields, 0, "Mailbox:", mailbox);
        addRow(fields, 1, "Microsoft Graph Client ID:", clientId);
        addRow(fields, 2, "Tenant:", tenant);
        addRow(fields, 3, "Attachment printer:", printer);

        JLabel help = new JLabel("<html>No mailbox password is stored. For a Hotmail account, keep Tenant as <b>consumers</b>.<br>The Client ID must belong to a Microsoft Entra public client application with delegated Mail.ReadWrite, User.Read and offline_access permissions.<br>Changing Mailbox, Client ID or Tenant disconnects the previously authorized account.</html>");
        help.setBorder(BorderFactory.createEmptyBorder(4, 12, 8, 12));

        JButton save = new JButton("Save");
        JButton cancel = new JButton("Cancel");
        save.addActionListener(e -> save());
        // Cancel disposes without saving, so typed changes are dropped and saved stays false.
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(help, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        add(fields, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);
        pack();
        setResizable(false);
        setLocationRelativeTo(owner);
    }

    boolean wasSaved() {
        return saved;
    }

    private void save() {
        // Mailbox is the only required field; a blank client ID is accepted as is.
        if (mailbox.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Mailbox is required.", "New Outlook Settings",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }
        OutlookGraphSettings settings = OutlookGraphSettings.load();
        // Mailbox and tenant compare without regard to case, client ID exactly. A blank tenant
        // counts as consumers, so with "Consumers" stored, clearing the field is not a change.
        boolean identityChanged = !settings.mailbox.equalsIgnoreCase(mailbox.getText().trim())
                || !settings.clientId.equals(clientId.getText().trim())
                || !settings.tenant.equalsIgnoreCase(tenant.getText().trim().isEmpty() ? "consumers" : tenant.getText().trim());
        settings.mailbox = mailbox.getText().trim();
        settings.clientId = clientId.getText().trim();
        settings.tenant = tenant.getText().trim().isEmpty() ? "consumers" : tenant.getText().trim();
        // A blank printer field falls back to a fixed default printer name.
        settings.printer = printer.getText().trim().isEmpty()
                ? "Canon MF4700 Series UFRII LT" : printer.getText().trim();
        // An empty token makes the previous authorization unusable, matching the help text's
        // warning that identity changes disconnect the account.
        if (identityChanged) settings.refreshToken = "";
        try {
            settings.save();
            saved = true;
            dispose();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Unable to save settings: " + ex.getMessage(),
                    "New Outlook Settings", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Each row puts a right-aligned label in column 0 and the field in column 1; only the field
     * has weightx, so it alone takes extra width and stretches horizontally.
     */
    private static void addRow(JPanel panel, int row, String label, JTextField field) {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.gridy = row;
        c.gridx = 0;
        c.anchor = GridBagConstraints.EAST;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(field, c);
    }
}
