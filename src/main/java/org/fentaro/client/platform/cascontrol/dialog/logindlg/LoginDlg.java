package org.fentaro.client.platform.cascontrol.dialog.logindlg;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The password dialog. The password finds the EMPLOYEE row and, where one exists, the USERIDENTITY
 * row with the same password; together they give the logged-in user, role and language.
 */
public class LoginDlg extends JDialog {
	/** EMPLOYEE.ID of the logged-in user. */
	public static int USERID;
	public static String USERNAME;
	/** 0 French, 1 English, 2 and 3 Chinese. */
	public static int USERLANG;
	/** Whether the last login passed. */
	public static boolean PASSED;
	/** 3 super-admin, 2 manager, 1 user. */
	private static int USERTYPE;

	/** Set before showing to log in without refreshing the main window afterwards. */
	public boolean noRefresh;

	private final JPasswordField password = new JPasswordField(12);

	public LoginDlg(Frame owner) {
		super(owner, true);
		BarDlgConst text = texts();
		setTitle(text.Login());
		JButton ok = new JButton(text.OK());
		JButton cancel = new JButton(text.Cancel());
		ok.addActionListener(e -> submit());
		password.addActionListener(e -> submit());
		cancel.addActionListener(e -> {
			PASSED = false;
			dispose();
		});
		JPanel fields = new JPanel(new GridLayout(2, 1, 4, 4));
		fields.setBorder(new EmptyBorder(12, 12, 4, 12));
		fields.add(new JLabel(text.PASSWORD()));
		fields.add(password);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(owner);
	}

	/** The texts of the main window; English before it exists. */
	private static BarDlgConst texts() {
		return BarFrame.consts != null ? BarFrame.consts : new BarDlgConst1();
	}

	/** A login that passes takes the user's language and name into the main window, unless noRefresh. */
	private void submit() {
		if (login(new String(password.getPassword()))) {
			dispose();
			if (!noRefresh && BarFrame.instance != null) BarFrame.instance.refreshAfterLogin();
		} else {
			password.setText("");
			JOptionPane.showMessageDialog(this, texts().InvalidInput());
		}
	}

	/** Checks the password and, when it matches, makes its user the logged-in one. */
	public static boolean login(String pass) {
		PASSED = false;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT ID, NNAME, CATEGORY FROM EMPLOYEE WHERE PASSWORD = ? AND DELETED IS NOT TRUE")) {
			ps.setString(1, pass);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return false;
				USERID = rs.getInt("ID");
				USERNAME = rs.getString("NNAME");
				String category = rs.getString("CATEGORY");
				USERTYPE = "SuperAdmin".equalsIgnoreCase(category) ? 3 : "Admin".equalsIgnoreCase(category) ? 2 : 1;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return false;
		}
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT TYPE, LANG FROM USERIDENTITY WHERE PASSWORD = ?")) {
			ps.setString(1, pass);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					USERTYPE = rs.getInt("TYPE");
					USERLANG = rs.getInt("LANG");
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		PASSED = true;
		return true;
	}

	public static int getUSERTYPE() {
		return USERTYPE;
	}

	public static void setUSERTYPE(int type) {
		USERTYPE = type;
	}
}
