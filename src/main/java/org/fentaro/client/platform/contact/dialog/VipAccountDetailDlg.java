/*
 * Loads a VIP customer's account statement in the background, then shows its entries in a
 * read-only table with running balances, totals and a check against the stored account value, and
 * can print the table. The constructor builds the widgets first and then starts the load. The
 * check box and print button stay disabled until showStatement stores the loaded statement.
 * refreshRows rebuilds every row from that statement each time the check box is toggled.
 */
package org.fentaro.client.platform.contact.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;

import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.i18n.BarDlgConst0;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.i18n.BarDlgConst2;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.vip.VipAccountStatementService;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;

public final class VipAccountDetailDlg extends JDialog {
    private final int vipId;
    /**
     * Fields initialize in declaration order, so text must come before model, whose column headers
     * read from it.
     */
    private final BarDlgConst text = resolveTexts();
    private final DefaultTableModel model = new DefaultTableModel(
            new Object[]{text.VipAccountDate(), text.VipAccountType(), text.VipAccountInvoice(),
                    text.VipAccountDebt(), text.VipAccountRepayment(), text.VipAccountBalance()}, 0) {

        // Every cell refuses edits, so the table is display-only.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable table = new JTable(model);
    private final JLabel status = new JLabel(text.VipAccountLoading());
    private final JLabel totals = new JLabel(" ");
    private final JLabel warning = new JLabel(" ");
    private final JCheckBox showAll = new JCheckBox(text.VipAccountShowAll(), false);
    private final JButton print = new JButton(text.PRINT());
    /**
     * Stays null until a load succeeds; refreshRows and printStatement return early while it is
     * null.
     */
    private VipAccountStatementService.Statement statement;

    VipAccountDetailDlg(JDialog owner, int vipId) {
        // Instance fields such as text cannot be used in the super call, so the title starts empty
        // and is set once fields exist.
        super(owner, "", true);
        this.vipId = vipId;
        setTitle(text.VipAccountDetailTitle());
        buildUi();
        // Runs after buildUi because the load's completion writes into labels and the table
        // created there.
        loadAsync();
    }

    private void buildUi() {
        setLayout(new BorderLayout(8, 8));
        ((JPanel) getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        table.setFillsViewportHeight(true);
        // Without a sorter, rows stay in the list order in which the running balance is computed.
        table.setAutoCreateRowSorter(false);
        table.getColumnModel().getColumn(0).setMinWidth(155);
        table.getColumnModel().getColumn(0).setPreferredWidth(170);
        table.getColumnModel().getColumn(1).setPreferredWidth(145);
        table.getColumnModel().getColumn(2).setPreferredWidth(105);
        table.getColumnModel().getColumn(3).setPreferredWidth(105);
        table.getColumnModel().getColumn(4).setPreferredWidth(140);
        table.getColumnModel().getColumn(5).setPreferredWidth(110);
        add(status, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);

        JPanel summary = new JPanel(new BorderLayout(4, 4));
        totals.setFont(totals.getFont().deriveFont(Font.BOLD));
        warning.setForeground(Color.RED.darker());
        warning.setFont(warning.getFont().deriveFont(Font.BOLD));
        JPanel summaryTop = new JPanel(new BorderLayout(4, 4));
        summaryTop.add(showAll, BorderLayout.NORTH);
        summaryTop.add(totals, BorderLayout.SOUTH);
        summary.add(summaryTop, BorderLayout.NORTH);
        summary.add(warning, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton close = new JButton(text.Close());
        // Both controls need a loaded statement, so showStatement enables them later.
        print.setEnabled(false);
        showAll.setEnabled(false);
        showAll.addActionListener(e -> refreshRows());
        print.addActionListener(e -> printStatement());
        close.addActionListener(e -> dispose());
        buttons.add(print);
        buttons.add(close);
        summary.add(buttons, BorderLayout.SOUTH);
        add(summary, BorderLayout.SOUTH);

        setPreferredSize(new Dimension(900, 560));
        pack();
        setLocationRelativeTo(getOwner());
    }

    private void loadAsync() {
        new SwingWorker<VipAccountStatementService.Statement, Void>() {

            @Override
            protected VipAccountStatementService.Statement doInBackground() throws Exception {
                // Runs off the event thread; any exception it throws comes back through get() in
                // done.
                return VipAccountStatementService.load(vipId);
            }

            @Override
            protected void done() {
                try {
                    // done runs on the event dispatch thread, so it can update widgets. Any
                    // failure, including a wrapped load exception, shows the failure text in the
                    // status label and an error box.
                    showStatement(get());
                } catch (Exception ex) {
                    status.setText(text.VipAccountLoadFailed());
                    JOptionPane.showMessageDialog(VipAccountDetailDlg.this, status.getText(), text.Error(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }.execute();
    }

    private void showStatement(VipAccountStatementService.Statement value) {
        statement = value;
        status.setText(text.VipAccountClient() + " : " + value.customerName + "    "
                + text.VipAccountNumber() + " : " + vipId);
        showAll.setEnabled(true);
        refreshRows();
        // A nonzero difference shows the warning with both the difference and the stored account
        // value; zero shows the verified text instead.
        if (value.differenceCents() != 0) {
            warning.setText(text.VipAccountDifferenceWarning() + " : " + money(value.differenceCents())
                    + " (" + text.VipAccountValue() + " : " + money(value.accountCents) + ")");
        } else {
            warning.setText(text.VipAccountVerified());
        }
        print.setEnabled(true);
    }

    private void refreshRows() {
        if (statement == null) {
            return;
        }
        // Clears old rows first so that toggling the check box does not append duplicates.
        model.setRowCount(0);
        List<VipAccountStatementService.Entry> rows = showAll.isSelected()
                ? statement.allEntries
                : statement.entries;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int totalDebt = 0;
        int totalRepayment = 0;
        int balance = 0;
        for (VipAccountStatementService.Entry e : rows) {
            totalDebt += e.debtCents;
            totalRepayment += e.repaymentCents;
            balance += e.debtCents - e.repaymentCents;
            // In full history, a settled (or overpaid) balance starts a new running balance
            if (showAll.isSelected() && balance <= 0) {
                e.balanceCents = balance;
                balance = 0;
            } else {
                e.balanceCents = balance;
            }
            String type = e.type == VipAccountStatementService.Type.DEBT
                    ? text.VipAccountDebt()
                    : text.VipAccountRepayment();
            // The fee is added to the type text only when it is positive.
            if (e.feeCents > 0) {
                type += " (" + text.VipAccountFee() + " " + money(e.feeCents) + ")";
            }
            model.addRow(new Object[]{fmt.format(new Date(e.timeMillis)), type, String.valueOf(e.billId),
                    moneyOrBlank(e.debtCents), moneyOrBlank(e.repaymentCents), money(e.balanceCents)});
        }
        // The current balance is the running value after the last row, so in full history it reads
        // 0 if the last row settled the account.
        totals.setText(text.VipAccountTotalDebts() + " : " + money(totalDebt) + "    "
                + text.VipAccountTotalRepayments() + " : " + money(totalRepayment) + "    "
                + text.VipAccountCurrentBalance() + " : " + money(balance));
    }

    private void printStatement() {
        if (statement == null) {
            return;
        }
        try {
            String footer = totals.getText()
                    + (statement.differenceCents() == 0 ? "" : " — " + warning.getText());
            // FIT_WIDTH scales the columns to the page width. Header and footer pass through
            // literal, so braces and apostrophes in names survive MessageFormat.
            table.print(JTable.PrintMode.FIT_WIDTH,
                    new MessageFormat(literal(text.VipAccountDetailTitle() + " — " + statement.customerName)),
                    new MessageFormat(literal(footer)));
        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(this, text.VipAccountPrintFailed(), text.Error(), JOptionPane.ERROR_MESSAGE);
        }
    }

    // Quotes text so MessageFormat prints it as-is (apostrophes and braces included)
    private static String literal(String value) {
        // Example: Bob's {1} becomes 'Bob''s {1}', which MessageFormat prints unchanged.
        return "'" + value.replace("'", "''") + "'";
    }

    private static String moneyOrBlank(int cents) {
        // A zero amount shows as blank, so a row usually fills only its debt or its repayment
        // column.
        return cents == 0 ? "" : money(cents);
    }

    private static String money(int cents) {
        // Example: 12345 gives "123.45 $" and -500 gives "-5.00 $". String.format uses the default
        // locale, so the decimal separator may be a comma.
        return String.format("%.2f $", cents / 100.0);
    }

    private static BarDlgConst resolveTexts() {
        // Shared constants are used when set. Otherwise language code 0 picks BarDlgConst0, 2 or 3
        // pick BarDlgConst2, and 1 or any other value picks BarDlgConst1.
        if (BarFrame.consts != null) {
            return BarFrame.consts;
        }
        switch (LoginDlg.USERLANG) {
            case 0:
                return new BarDlgConst0();
            case 2:
            case 3:
                return new BarDlgConst2();
            case 1:
            default:
                return new BarDlgConst1();
        }
    }

}
