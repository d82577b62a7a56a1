package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AbstractDocument;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_OpenDrawer;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.StockPlanPaymentService;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.MoneyDocumentFilter;
import org.fentaro.client.platform.bar.uibeans.NumButton;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Non-modal tender dialog of the cash, debit, visa and master buttons. The tender comes from the
 * title Cmd_Pay sets; the cashier types the amount received (the amount due by default). An amount
 * that covers what is due pays and closes the bill; a smaller one is recorded as part of a split
 * tender and the dialog stays open for the rest.
 */
public class PayDlg extends JDialog {
	/** The change of the last payment while it is shown (the customer display checks it). */
	public ChangeDlg changeDlg;

	private static final String BACK = "\u2190";
	private static final String CLEAR = "C";

	private final BarFrame owner;
	private final JLabel lblTotal = new JLabel();
	private final JLabel lblDue = new JLabel();
	private final JTextField tfdReceived = new JTextField(10);
	/** On: the keys type cents (MoneyDocumentFilter); off: whole dollars. */
	private boolean floatSupport;
	/** The bill being paid, from initContent until the dialog hides. */
	private BillPanel billPanel;
	/** The bill total with taxes, and what earlier tenders of a split payment brought, in cents. */
	private int totalCents;
	private int receivedCents;
	/** Card surcharges Cmd_Pay added, by bill id: {service fee before, surcharge}. */
	private final Map<Integer, int[]> pendingSurcharges = new HashMap<>();

	public PayDlg(BarFrame owner) {
		super(owner, false);
		this.owner = owner;
		setResizable(false);
		setFloatSupport(true);
		Font font = new Font("Arial", Font.PLAIN, 28);
		lblTotal.setFont(font.deriveFont(22f));
		lblDue.setFont(font.deriveFont(Font.BOLD));
		tfdReceived.setFont(font.deriveFont(Font.BOLD, 36f));
		tfdReceived.setHorizontalAlignment(JTextField.RIGHT);

		Action okAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				pay(enteredCents());
			}
		};
		Action cancelAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		tfdReceived.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
		tfdReceived.getActionMap().put("ok", okAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);

		JPanel keys = new JPanel(new GridLayout(0, 4, 4, 4));
		for (String k : new String[] { "7", "8", "9", BACK, "4", "5", "6", CLEAR, "1", "2", "3", "00", "0" }) {
			NumButton button = new NumButton(k);
			button.setFocusable(false);
			button.setPreferredSize(new Dimension(90, 64));
			button.addActionListener(e -> keyPressed(k));
			keys.add(button);
		}
		NumButton btnExact = new NumButton(BarFrame.consts.EXACT());
		btnExact.setFont(btnExact.getFont().deriveFont(Font.BOLD, 18f));
		btnExact.setFocusable(false);
		btnExact.addActionListener(e -> triggerExactShortcut());
		keys.add(btnExact);

		JButton btnOK = new JButton(BarFrame.consts.OK());
		JButton btnCancel = new JButton(BarFrame.consts.Cancel());
		for (JButton button : new JButton[] { btnOK, btnCancel }) {
			button.setFont(font.deriveFont(Font.BOLD, 22f));
			button.setFocusable(false);
			button.setPreferredSize(new Dimension(150, 60));
		}
		btnOK.addActionListener(okAction);
		btnCancel.addActionListener(cancelAction);

		JPanel amounts = new JPanel(new GridLayout(0, 1, 0, 4));
		amounts.add(lblTotal);
		amounts.add(lblDue);
		JPanel received = new JPanel(new BorderLayout(8, 0));
		JLabel lblReceived = new JLabel(BarFrame.consts.Receive());
		lblReceived.setFont(font.deriveFont(22f));
		received.add(lblReceived, BorderLayout.WEST);
		received.add(tfdReceived, BorderLayout.CENTER);
		amounts.add(received);
		JPanel south = new JPanel();
		south.add(btnOK);
		south.add(btnCancel);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(amounts, BorderLayout.NORTH);
		content.add(keys, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	/** The BILL.STATUS of a bill; 0 when there is no such row. */
	public static int getBillStatus(int billId) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT STATUS FROM BILL WHERE ID = ?")) {
			ps.setInt(1, billId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return 0;
		}
	}

	/** Takes the bill of this panel to pay: its total and what earlier tenders already brought. */
	public void initContent(BillPanel billPanel) {
		this.billPanel = billPanel;
		totalCents = toCents(billPanel.valTotlePrice.getText());
		updateBill(billPanel.getBillID());
	}

	/** Reads again what the tenders of this bill brought so far, and shows the amount due. */
	public void updateBill(int billId) {
		receivedCents = 0;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, MASTERRECEIVED FROM BILL WHERE ID = ?")) {
			ps.setInt(1, billId);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					for (int i = 1; i <= 4; i++) {
						receivedCents += rs.getInt(i);
					}
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		int due = totalCents - receivedCents;
		String sign = BarOption.getMoneySign();
		lblTotal.setText(BarFrame.consts.Total() + " : " + sign + BarUtil.formatMoney(totalCents / 100.0));
		lblDue.setText(BarFrame.consts.Due() + " : " + sign + BarUtil.formatMoney(due / 100.0));
		tfdReceived.setText(due <= 0 ? "" : floatSupport ? BarUtil.formatMoney(due / 100.0) : String.valueOf((due + 99) / 100));
		tfdReceived.selectAll();
	}

	public void setFloatSupport(boolean floatSupport) {
		this.floatSupport = floatSupport;
		((AbstractDocument) tfdReceived.getDocument()).setDocumentFilter(floatSupport ? new MoneyDocumentFilter() : null);
	}

	/** Pays exactly the amount due at once. */
	public void triggerExactShortcut() {
		pay(totalCents - receivedCents);
	}

	/**
	 * Keeps the service fee a bill had before Cmd_Pay added the card surcharge, so the surcharge
	 * can be taken off when the bill is paid another way. A second surcharge on the same bill keeps
	 * the first fee.
	 */
	public void registerPendingCreditCardSurcharge(int billId, int oldFee, int newFee) {
		int[] earlier = pendingSurcharges.get(billId);
		pendingSurcharges.put(billId, new int[] { earlier == null ? oldFee : earlier[0], newFee });
	}

	/** Puts back the service fee of before the card surcharge, if this bill still carries it. */
	public void removePendingCreditCardSurchargeIfNeeded(BillPanel billPanel) {
		int[] fees = pendingSurcharges.remove(billPanel.getBillID());
		if (fees == null || billPanel.serviceFee != fees[1] || !billPanel.notTooLateToChangeStatus()) {
			return;
		}
		billPanel.serviceFee = fees[0];
		billPanel.updateTotalArea(true);
		DBUtil.upateBillInfoIntoDB(billPanel);
	}

	/** Hiding ends the payment of the bill: a later shortcut pays nothing until initContent. */
	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			BarUtil.positionDialogOnIcuposScreen(this, owner);
		} else {
			billPanel = null;
		}
		super.setVisible(visible);
		if (visible) {
			tfdReceived.requestFocusInWindow();
		}
	}

	private void keyPressed(String key) {
		if (BACK.equals(key)) {
			String text = tfdReceived.getText();
			if (!text.isEmpty()) {
				tfdReceived.setText(text.substring(0, text.length() - 1));
			}
		} else if (CLEAR.equals(key)) {
			tfdReceived.setText("");
		} else {
			tfdReceived.replaceSelection(key);
		}
		tfdReceived.requestFocusInWindow();
	}

	/** The amount typed, in cents (whole dollars without float support); 0 when none. */
	private int enteredCents() {
		String text = tfdReceived.getText().trim();
		if (text.isEmpty()) {
			return 0;
		}
		try {
			return floatSupport ? toCents(text) : Integer.parseInt(text) * 100;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static int toCents(String money) {
		return new BigDecimal(money.replace("$", "").replace(",", "").trim()).movePointRight(2)
				.setScale(0, RoundingMode.HALF_UP).intValue();
	}

	/** The tender of the title Cmd_Pay set: cash, debit, visa or master (the BILL column prefix). */
	private String tender() {
		String title = getTitle();
		if (BarFrame.consts.EnterDebitPayment().equals(title)) return "debit";
		if (BarFrame.consts.EnterVisaPayment().equals(title)) return "visa";
		if (BarFrame.consts.EnterMasterPayment().equals(title)) return "master";
		return "cash";
	}

	/**
	 * The payment of OK and of the exact shortcut. A stock-in or refund plan (51/52) is completed
	 * for its whole total. Otherwise the unsaved lines are saved first; an amount under what is due
	 * is recorded as a part of a split tender; an amount that covers it pays the bill: a printed
	 * bill is regenerated, the BILL row gets total, tender, change and status 60, the lines 60,
	 * the receipt is printed, the bill closed, stock and drawer are done on a daemon thread, and the
	 * change is shown here and on the customer display.
	 */
	private void pay(int received) {
		final BillPanel billPanel = this.billPanel;
		if (billPanel == null) {
			return;
		}
		String tender = tender();
		boolean isCash = "cash".equals(tender);
		int status = billPanel.getStatus();
		String paidAt = BarUtil.df.format(new Date());
		int due = totalCents - receivedCents;
		int paidStatus = 60;
		int change = 0;
		boolean needToBePrinted = false;
		if (StockPlanPaymentService.isPending(status)) {
			paidStatus = status == 51 ? 61 : 62;
			try {
				if (!StockPlanPaymentService.complete(PIMDBModel.getConnection(), billPanel.getBillID(), status, tender,
						Math.abs(totalCents), LoginDlg.USERID, paidAt)) {
					BarUtil.showMessageDialog(owner, BarFrame.consts.StockInAlreadyCompleted());
					return;
				}
			} catch (SQLException e) {
				ErrorUtil.write(e);
				BarFrame.setStatusMes("Not payed successfully, please notice the technician to check log.");
				return;
			}
		} else {
			if (received <= 0 && due > 0) {
				return;
			}
			billPanel.unsavedItemsCheck();
			if (received < due) {
				try {
					recordTender(PIMDBModel.getConnection(), billPanel.getBillID(), tender, received, due, true, paidAt, LoginDlg.USERID);
				} catch (SQLException e) {
					ErrorUtil.write(e);
					BarFrame.setStatusMes("Not payed successfully, please choose other pay for now and notice the technician to check log.");
					return;
				}
				DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 0, null);
				updateBill(billPanel.getBillID());
				String left = BarUtil.formatMoney((due - received) / 100.0);
				BarFrame.setStatusMes(BarFrame.consts.Due() + " : " + BarOption.getMoneySign() + left);
				if (BarFrame.customerFrame != null) {
					BarFrame.customerFrame.updateChange(BarUtil.formatMoney(receivedCents / 100.0), "-" + left, isCash);
				}
				if (isCash) {
					Cmd_OpenDrawer.getInstance().openDrawerOnlyAsync();
				}
				return;
			}
			pendingSurcharges.remove(billPanel.getBillID());
			if (status >= 5) {
				billPanel.expireAndReGenerateBill(null);
			}
			// as in Cmd_OtherPay: no receipt for a bill printed as invoice when it was billed
			needToBePrinted = !(getBillStatus(billPanel.getBillID()) == 5 && BarOption.isSavePrintInvoiceWhenBilled());
			DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 0, null);
			try {
				change = recordTender(PIMDBModel.getConnection(), billPanel.getBillID(), tender, received, due,
						isCash || BarOption.isDepanneur(), paidAt, LoginDlg.USERID);
			} catch (SQLException e) {
				ErrorUtil.write(e);
				BarFrame.setStatusMes("Not payed successfully, please choose other pay for now and notice the technician to check log.");
				return;
			}
			BarFrame.instance.updateOutputStatus(60);
		}
		billPanel.setStatus(paidStatus);
		BarFrame.setStatusMes("");
		final int billId = billPanel.getBillID();
		final int finalStatus = paidStatus;
		final ArrayList<Dish> dishes = new ArrayList<>(billPanel.getOrderedDishAry());
		setVisible(false);
		if (needToBePrinted) {
			PrintService.printReceipt(billPanel, false, true, true);
		}
		BarFrame.instance.actionAfterBillClosed();
		Thread t = new Thread(() -> {
			try {
				Cmd_OpenDrawer.getInstance().finalizeSaleAfterPayment(billId, dishes, finalStatus);
			} catch (Exception e) {
				ErrorUtil.write(e);
			}
		}, "PayDlg-Finish");
		t.setDaemon(true);
		t.start();
		if (finalStatus != 60) {
			return;
		}
		String changeText = BarUtil.formatMoney(change / 100.0);
		if (isCash) {
			changeText = BarUtil.canadianPennyRound(changeText);
		}
		if (BarFrame.customerFrame != null) {
			BarFrame.customerFrame.updateChange(BarUtil.formatMoney((receivedCents + received) / 100.0), changeText, isCash);
		}
		if (change > 0 && (isCash || BarOption.isDepanneur())) {
			changeDlg = new ChangeDlg(owner, BarOption.getMoneySign() + changeText);
			// the customer display shows the change while the dialog is up, then its ads again
			changeDlg.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentShown(ComponentEvent e) {
					if (BarFrame.customerFrame != null) BarFrame.customerFrame.refresh();
				}

				@Override
				public void componentHidden(ComponentEvent e) {
					if (BarFrame.customerFrame != null) BarFrame.customerFrame.refresh();
				}
			});
			changeDlg.setVisible(true);
		}
	}

	/**
	 * Adds received cents to the tender's column (tender: cash, debit, visa or master) of a BILL
	 * row. When they cover due the bill is paid: status 60, paid time and employee, and the change
	 * (received - due) is money handed back, kept in CASHBACK as a negative amount (the reports and
	 * VipArService take cash net as CASHRECEIVED + CASHBACK), or else a card tip in TIP. Returns
	 * the change; a negative value is what is still due.
	 */
	static int recordTender(Connection db, int billId, String tender, int received, int due,
			boolean changeHandedBack, String paidAt, int employeeId) throws SQLException {
		String column = tender + "Received";
		int change = received - due;
		String sql = change < 0
				? "UPDATE BILL SET " + column + " = COALESCE(" + column + ", 0) + ? WHERE ID = ?"
				: "UPDATE BILL SET " + column + " = COALESCE(" + column + ", 0) + ?, CASHBACK = ?, TIP = ?, STATUS = ?, "
						+ "CREATETIME = ?, EMPLOYEEID = ? WHERE ID = ?";
		try (PreparedStatement ps = db.prepareStatement(sql)) {
			ps.setInt(1, received);
			if (change < 0) {
				ps.setInt(2, billId);
			} else {
				ps.setInt(2, changeHandedBack ? -change : 0);
				ps.setInt(3, changeHandedBack ? 0 : change);
				ps.setInt(4, 60);
				ps.setString(5, paidAt);
				ps.setInt(6, employeeId);
				ps.setInt(7, billId);
			}
			if (ps.executeUpdate() != 1) {
				throw new SQLException("No bill " + billId + " to pay.");
			}
		}
		return change;
	}
}
