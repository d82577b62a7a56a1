/*
 * Builds the back-office screen as a left-aligned flow of buttons. Each button either runs a
 * shared command instance or opens a dialog over BarFrame.instance. The private helpers behind the
 * buttons do database, printer or network work, and they report outcomes and failures to the user
 * through message dialogs. findClient is package-visible, so other code can do the customer lookup
 * without the dialog.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_Inventory;
import org.fentaro.client.platform.bar.action.Cmd_Report;
import org.fentaro.client.platform.bar.action.Cmd_Statistic;
import org.fentaro.client.platform.bar.dialog.CustomerDlg;
import org.fentaro.client.platform.bar.dialog.DigitVoiceTestDlg;
import org.fentaro.client.platform.bar.dialog.ImportExternalExcelWizardDlg;
import org.fentaro.client.platform.bar.dialog.MoreOptionsDlg;
import org.fentaro.client.platform.bar.dialog.ReasonDlg;
import org.fentaro.client.platform.bar.dialog.ProductImagesDownloadDlg;
import org.fentaro.client.platform.bar.dialog.VoiceSearchDebugDlg;
import org.fentaro.client.platform.bar.net.bean.Employee;
import org.fentaro.client.platform.bar.net.bean.Hardware;
import org.fentaro.client.platform.bar.net.cloudsync.BigBangDesktopActivation;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.print.PrintUtil;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.contact.dialog.CashCountingDialog;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** The settings screen: one button for each back-office job. */
public class SettingPanel extends JPanel {
	public SettingPanel() {
		// There are 8-pixel gaps between buttons and rows, and the buttons wrap to a new row when
		// the panel is too narrow.
		setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));
		PosTheme.stylePanel(this);
		// Buttons appear in the order they are added. getInstance hands over one command object,
		// while each lambda builds a new dialog on every tap.
		addButton(BarFrame.consts.INVENTORY(), Cmd_Inventory.getInstance());
		addButton(BarFrame.consts.moreOptions(), e -> new MoreOptionsDlg(BarFrame.instance).setVisible(true));
		addButton(BarFrame.consts.Customer(), e -> editCustomer());
		addButton("Cash Counting", e -> printCashCount());
		addButton("Import External Excel", e -> new ImportExternalExcelWizardDlg(BarFrame.instance).setVisible(true));
		addButton(ProductImagesDownloadDlg.title(), e -> new ProductImagesDownloadDlg(BarFrame.instance).setVisible(true));
		addButton(BarFrame.consts.DBHost(), e -> switchDatabaseHost());
		addButton(BarFrame.consts.activeCode(), e -> activate());
		// This relies on panels[2] being the SalesPanel; any other type in that slot throws
		// ClassCastException when the button is tapped.
		addButton("To-do", e -> ((SalesPanel) BarFrame.instance.panels[2]).sharpPosPanel.openTodo());
		addButton(BarFrame.consts.Report(), Cmd_Report.getInstance());
		addButton(BarFrame.consts.STATISTIC(), Cmd_Statistic.getInstance());
		addButton(BarFrame.consts.VoidReason(), e -> new ReasonDlg(true).setVisible(true));
		addButton("语音调试 / Voice search test", e -> new VoiceSearchDebugDlg(BarFrame.instance).setVisible(true));
		addButton("数字语音测试 / Digit voice test", e -> new DigitVoiceTestDlg(BarFrame.instance).setVisible(true));
		// Mode 0 is the same mode that TablesPanel.switchToOtherTable uses to go back to the
		// tables.
		addButton(BarFrame.consts.RETURN(), e -> BarFrame.instance.switchMode(0));
	}

	private void addButton(String title, ActionListener action) {
		FunctionButton button = new FunctionButton(title);
		// The cast makes Java's overload resolution pick the addActionListener that best fits
		// SamActionListener; without it the plain ActionListener overload would always be chosen.
		if (action instanceof SamActionListener) button.addActionListener((SamActionListener) action);
		else button.addActionListener(action);
		add(button);
	}

	/** Customer: a delivery client found by name or phone is edited (or deleted), otherwise one is created. */
	private static void editCustomer() {
		String text = JOptionPane.showInputDialog(BarFrame.instance, BarFrame.consts.Name() + " / " + BarFrame.consts.PHONE(),
				BarFrame.consts.Customer(), JOptionPane.QUESTION_MESSAGE);
		// Null means the dialog was cancelled or closed. Empty input still goes on, and since
		// findClient returns null for it, an empty new-customer dialog opens.
		if (text == null) return;
		Employee client;
		try {
			client = findClient(text.trim());
		} catch (IllegalStateException e) {
			// The message is the one findClient attaches to a failed lookup.
			BarUtil.showMessageDialog(BarFrame.instance, e.getMessage());
			return;
		}
		(client == null ? new CustomerDlg(BarFrame.instance, text.trim()) : new CustomerDlg(BarFrame.instance, client)).setVisible(true);
	}

	/** The first delivery client (CONTACT of category Client, not deleted) with this name or phone, or null. */
	static Employee findClient(String text) {
		// Empty text skips the query, so it never matches a client with a blank name or phone.
		if (text.isEmpty()) return null;
		// The stored SEX value is used as an index into these labels.
		String[] sexes = { BarFrame.consts.Unknow(), BarFrame.consts.Male(), BarFrame.consts.Female() };
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT ID, NNAME, PHONE, ADDRESS, SEX, CONTENT FROM CONTACT"
				+ " WHERE CATEGORY = 'Client' AND (DELETED IS NULL OR DELETED = FALSE) AND (NNAME = ? OR PHONE = ?) ORDER BY ID")) {
			// The same text is bound to both columns, so it matches either a name or a phone.
			// ORDER BY ID makes the lowest ID win when several clients match.
			ps.setString(1, text);
			ps.setString(2, text);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				// getInt returns 0 for SQL NULL, so a missing value shows as the first label. Only
				// 1 and 2 pick another label: for example, 2 gives Female and 7 gives Unknow.
				int sex = rs.getInt(5);
				// CustomerDlg shows the sex by its label and saves the label's index.
				return new Employee(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), sexes[sex > 0 && sex < 3 ? sex : 0], rs.getString(6));
			}
		} catch (SQLException e) {
			L.e("SettingPanel", "customer lookup failed", e);
			// The failure is logged, then rethrown unchecked so editCustomer can show its message.
			throw new IllegalStateException("customer lookup failed", e);
		}
	}

	/** Cash counting: the slip of the count is printed on the bill printer. */
	private static void printCashCount() {
		String slip = CashCountingDialog.showDialog(BarFrame.instance);
		// Null means the counting dialog was cancelled, so nothing is printed.
		if (slip == null) return;
		Hardware[] printers = BarFrame.menuPanel.getPrinters();
		// With no printer the IP is null, and printReport shows the missing-hardware notice
		// instead of printing. The slip goes out as it is, with six blank lines before the cut.
		PrintService.printReport(printers.length == 0 ? null : printers[0].getIp(), Arrays.asList(slip, "\n\n\n\n\n\n", PrintUtil.CUT));
	}

	/** DB host: the database to work on, switched through PIMDBConnecter (refused while a transaction is open). */
	private static void switchDatabaseHost() {
		JTextField host = new JTextField(PIMDBConnecter.instance.host());
		JTextField port = new JTextField(PIMDBConnecter.instance.port());
		Object[] form = { BarFrame.consts.DBHost(), host, "Port", port };
		// Anything but OK, such as Cancel or closing the dialog, leaves the host unchanged.
		if (JOptionPane.showConfirmDialog(BarFrame.instance, form, BarFrame.consts.DBHost(), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		try {
			PIMDBConnecter.instance.switchHost(host.getText().trim(), port.getText().trim());
			// Host and port are read back from the connecter, so the message shows what is in use
			// after the switch.
			BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.DBHost() + ": " + PIMDBConnecter.instance.host() + ":" + PIMDBConnecter.instance.port());
		} catch (SQLException | IllegalArgumentException e) {
			BarUtil.showMessageDialog(BarFrame.instance, e.getMessage());
		}
	}

	/** Activation: the code is checked by the activation server; its answer, or its refusal, is shown. */
	private static void activate() {
		String code = JOptionPane.showInputDialog(BarFrame.instance, BarFrame.consts.activeCode());
		// Cancelled or blank input sends nothing to the server.
		if (code == null || code.trim().isEmpty()) return;
		// Authentication runs off the Swing event thread, so the screen stays responsive while the
		// server answers.
		new Thread(() -> {
			String result;
			try {
				BigBangDesktopActivation.authenticate(code.trim());
				result = BarFrame.consts.activeCode() + " OK (" + BarOption.getLicense() + ")";
			} catch (Exception e) {
				// Exceptions without a message fall back to toString, so the dialog never shows
				// "null".
				result = e.getMessage() == null ? e.toString() : e.getMessage();
			}
			// result is assigned in two branches and so is not effectively final; the lambda below
			// needs this final copy.
			String message = result;
			// Swing components may only be touched on the event thread, so the dialog is posted
			// there.
			SwingUtilities.invokeLater(() -> BarUtil.showMessageDialog(BarFrame.instance, message));
		}, "activation").start();
	}

	/** Lays the buttons out again after a font or size change. */
	public void reLayout() {
		// revalidate recomputes the flow wrapping and repaint redraws the new positions.
		revalidate();
		repaint();
	}
}
