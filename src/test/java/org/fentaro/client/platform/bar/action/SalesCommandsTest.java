/*
 * Drives the started program's sales screen through its own buttons and dialogs, then checks
 * database rows, collected print jobs and the screen. A one-time setup starts the program, keeps
 * the labels and the sales panel, and writes a category and seven products. Shared helpers scan
 * products, press command buttons, fill entry dialogs, select bill rows, read a line's four
 * numbers and pay in cash, running their Swing work through onEdt. Each test opens its own table
 * named SC plus one more character, so bills of different tests stay apart. The licence,
 * Depanneur, serverIp and user-type changes are undone in finally blocks.
 */
package org.fentaro.client.platform.bar.action;

import static org.fentaro.client.platform.bar.pannel.PosApp.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.dialog.ChangeDlg;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.modifyDish.AddModificationDlg;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.dialog.RefundItemDlg;
import org.fentaro.client.platform.bar.dialog.TableDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.net.StandIn;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The sales-screen, tables and bill-list commands run from their buttons on the started program. */
class SalesCommandsTest {
	/**
	 * Both are set once in program() and shared by every test and helper.
	 */
	static BarDlgConst c;
	static SalesPanel sales;

	@BeforeAll
	static void program() throws Exception {
		start();
		c = BarFrame.consts;
		sales = sales();
		// The rows are written only when SC-1 is missing, so running the setup again on the same
		// database adds nothing twice. Cola is 2.50 with QST, Chips is 4.00, and Tea and Gum are
		// 1.50 with a stock of 10. The last three rows are priced 0 and sit in categories ending
		// in '-', which is how the pay-out test finds their lines.
		if (queryInt("SELECT COUNT(*) FROM PRODUCT WHERE CODE = 'SC-1'") == 0) {
			update("INSERT INTO CATEGORY (LANG1, DSP_INDEX) VALUES ('SC', 0)");
			String insert = "INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, COST, FOLDERID, QST, DELETED, STOCK1) VALUES ";
			update(insert + "('SC-1', 'Cola', 'Cola', 'SC', 250, 100, 1, 1, 0, 50)");
			update(insert + "('SC-2', 'Chips', 'Chips', 'SC', 400, 150, 0, 0, 0, 50)");
			update(insert + "('SC-3', 'Tea', 'Tea', 'SC', 150, 50, 0, 0, 0, 10)");
			update(insert + "('SC-4', 'Gum', 'Gum', 'SC', 150, 50, 0, 0, 0, 10)");
			update(insert + "('2001008', 'Bottle return', 'Bottle', 'BOTTLE-', 0, 0, 0, 0, 0, 0)");
			update(insert + "('0601001', 'Loto payout', 'Loto', 'LOTO-', 0, 0, 0, 0, 0, 0)");
			update(insert + "('0701001', 'Instant payout', 'Instant', 'INSTANT-', 0, 0, 0, 0, 0, 0)");
		}
	}

	/** Scans a product, times the multiplier; the line is written as when the bar sends the table's order. */
	static void add(String code, int times) throws Exception {
		// The multiplier label takes "Nx" and the code goes into the quantity field, whose action
		// event adds the line; unsavedItemsCheck then writes it.
		onEdt(() -> {
			sales.sharpPosPanel.lblQTY.setText(times + "x");
			sales.sharpPosPanel.tfdQTY.setText(code);
			sales.sharpPosPanel.tfdQTY.postActionEvent();
			sales.billPanel.unsavedItemsCheck();
		});
	}

	static void command(String title) throws Exception {
		// Lets events already queued run first, so a button shown by an earlier step can be found.
		onEdt(() -> {});
		FunctionButton[] b = new FunctionButton[1];
		onEdt(() -> b[0] = find(BarFrame.instance, FunctionButton.class, f -> title.equals(f.getText()) && f.isShowing()));
		// When no showing FunctionButton carries the text, the helper falls back to click on the
		// frame by that title.
		if (b[0] == null) click(BarFrame.instance, title);
		else {
			// The click is posted with invokeLater rather than run inside onEdt, so a modal dialog
			// it opens does not hold the test thread. The empty onEdt after it waits until the
			// click has been taken up.
			javax.swing.SwingUtilities.invokeLater(b[0]::doClick);
			onEdt(() -> {});
		}
	}

	/** Types into the entry dialog, with the percent key when asked, and presses OK. */
	static void enter(Class<? extends Window> type, String text, boolean percent) throws Exception {
		Window dlg = dialog(type);
		onEdt(() -> find((JDialog) dlg, JTextField.class, f -> true).setText(text));
		// The percent key makes the entry a rate rather than an amount, as the change-price,
		// bill-discount and loto tests use it.
		if (percent) click(dlg, "%");
		click(dlg, c.OK());
		onEdt(() -> {}); // the commands that apply the entry when the dialog hides
	}

	static void select(BillPanel bill, int row) throws Exception {
		onEdt(() -> bill.table.setRowSelectionInterval(row, row));
	}

	/**
	 * Returns AMOUNT, TOTALPRICE, DISCOUNT and DELETED of one OUTPUT row, in that order, for
	 * assertArrayEquals.
	 */
	static int[] line(int outputId) throws Exception {
		return new int[] { queryInt("SELECT AMOUNT FROM OUTPUT WHERE ID = " + outputId), queryInt("SELECT TOTALPRICE FROM OUTPUT WHERE ID = " + outputId),
				queryInt("SELECT DISCOUNT FROM OUTPUT WHERE ID = " + outputId), queryInt("SELECT DELETED FROM OUTPUT WHERE ID = " + outputId) };
	}

	static void payCash(String amount) throws Exception {
		command(c.CASH());
		PayDlg pay = dialog(PayDlg.class);
		onEdt(() -> find(pay, JTextField.class, f -> true).setText(amount));
		click(pay, c.OK());
		// The pause gives the payment time to finish before any ChangeDlg still showing is hidden.
		Thread.sleep(300);
		onEdt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof ChangeDlg && w.isShowing()) w.setVisible(false);
		});
	}

	@Test
	void aPaymentIsRefusedWithoutALicenceOrAfterItsTimeAndTakenWithAnActivatedOne() throws Exception {
		// Table SCL gets one Chips line. The job count taken before lets the test show later that
		// nothing was printed.
		BillPanel bill = openTable("SCL");
		add("SC-2", 1);
		int billId = bill.getBillID(), before = jobs.size();
		try {
			// no licence stored, then one activated 101 days ago (an activation gives 100)
			for (String[] refused : new String[][] { { null, null }, { "1", String.valueOf(System.currentTimeMillis() - 101 * 86_400_000L) } }) {
				CustOpts.custOps.setKeyAndValue("License", refused[0]);
				CustOpts.custOps.setKeyAndValue("LastSuccessStr", refused[1]);
				command(c.CASH());
				// Each refusal shows a message containing "licence". The test dismisses it with
				// its first button, and the pay dialog must stay hidden.
				JDialog message = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("licence")) != null);
				click(message, find(message, AbstractButton.class, b -> true).getText());
				assertFalse(BarFrame.payDlg.isVisible());
			}
		} finally {
			// activate() runs in finally, so a working licence is back even when an assertion
			// fails, and payCash below can go through.
			activate();
		}
		Thread.sleep(300);
		assertEquals(before, jobs.size(), "nothing printed");
		// Nothing was received and the status is not yet 60, the paid status that payCash then
		// produces.
		assertEquals(0, queryInt("SELECT CASHRECEIVED FROM BILL WHERE ID = " + billId));
		assertNotEquals(60, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		payCash("10.00");
		assertEquals(60, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
	}

	@Test
	void qtyItemDiscountAndChangePriceChangeTheSelectedLine() throws Exception {
		BillPanel bill = openTable("SC1");
		// Three Chips at 4.00 make 1200; QTY 4 then gives 4 × 400 = 1600.
		add("SC-2", 3);
		int id = bill.getOrderedDishAry().get(0).getOutputID();
		select(bill, 0);
		command(c.QTY());
		enter(NumberPanelDlg.class, "4", false);
		assertArrayEquals(new int[] { 4, 1600, 0, 7 }, line(id));
		select(bill, 0);
		command(c.DISC_ITEM());
		// A unit discount of 0.50 is stored as 50 and taken per unit: 1600 - 4 × 50 = 1400.
		enter(DiscountDlg.class, "0.5", false);
		assertArrayEquals(new int[] { 4, 1400, 50, 7 }, line(id));
		select(bill, 0);
		command(c.ChangePrice());
		// 50 with the percent key halves the unit price, 400 to 200. Less the 50 discount that is
		// 150, and 150 × 4 = 600, shown on screen as 6.00.
		enter(DiscountDlg.class, "50", true);
		// half the unit price, less the unit discount, on the line and on the screen
		assertArrayEquals(new int[] { 4, 600, 50, 6 }, line(id));
		assertEquals(BarOption.getMoneySign() + "6.00", bill.table.getValueAt(0, 3));
	}

	@Test
	void billDiscountTakesAPercentOrAnAmountAfterChangePriceMadeTheDialogModeless() throws Exception {
		BillPanel bill = openTable("SC2");
		add("SC-2", 2);
		add("SC-3", 1);
		select(bill, 1);
		command(c.ChangePrice());
		// Change price is run first with an empty entry, and the bill discounts below must still
		// work after it.
		enter(DiscountDlg.class, "", false);
		command(c.VolumnDiscount());
		// Two Chips and one Tea make 9.50, so 10 % is 95 cents, kept as a #DISCBILL95@ marker at
		// the end of the bill comment.
		enter(DiscountDlg.class, "10", true);
		assertTrue(bill.getComment().endsWith("#DISCBILL95@"), bill.getComment());
		assertEquals(95, Math.round(bill.discount));
		command(c.VolumnDiscount());
		// 2 without the percent key is an amount, 2.00, giving a second marker #DISCBILL200@.
		enter(DiscountDlg.class, "2", false);
		command(c.VolumnDiscount());
		// OK on the unchanged dialog adds no third marker: the stored comment still ends with the
		// 95 marker, then the 200 one.
		click(dialog(DiscountDlg.class), c.OK());
		String stored = queryString("SELECT COMMENT FROM BILL WHERE ID = " + bill.getBillID());
		assertTrue(stored.endsWith("#DISCBILL95@#DISCBILL200@"), stored);
		// printed, the last one is the bill's discount and the markers go
		command(c.TEMPORARY_BILL());
		// After the temporary bill (status 5), DISCOUNT || COMMENT is just 200. The last marker
		// became the discount and the comment is left empty.
		assertEquals("200", queryString("SELECT DISCOUNT || COMMENT FROM BILL WHERE TABLEID = 'SC2' AND STATUS = 5"));
		openTable("SC2");
		assertEquals(200, Math.round(sales.billPanel.discount));
	}

	@Test
	void cancelAllVoidsTheLinesWithAReasonAndAnEmptyBillFreesTheTable() throws Exception {
		BillPanel bill = openTable("SC3");
		add("SC-1", 1);
		int id = bill.getOrderedDishAry().get(0).getOutputID();
		// The first CANCEL_ALL asks for a reason, and picking its first row voids the line, which
		// the test sees as DELETED 1000.
		command(c.CANCEL_ALL());
		Window reason = waitFor(w -> w.getClass().getSimpleName().equals("ReasonDlg") && w.isShowing());
		onEdt(() -> find((JDialog) reason, JTable.class, t -> true).setRowSelectionInterval(0, 0));
		onEdt(() -> {});
		assertEquals(1000, line(id)[3]);
		// On the bill now holding only a voided line, CANCEL_ALL goes back to panel 0 and sets the
		// table's status to 0.
		command(c.CANCEL_ALL());
		assertEquals(0, BarFrame.instance.curPanelIdx);
		assertEquals(0, queryInt("SELECT STATUS FROM DINING_TABLE WHERE NAME = 'SC3'"));
	}

	@Test
	void cancelAllSendsTheSentLinesToTheOrderServerWithTheirQuantityNegated() throws Exception {
		try (StandIn orders = new StandIn("stubs/orders/OrderServerStandIn.java")) {
			CustOpts.custOps.setKeyAndValue("serverIp", "127.0.0.1:" + orders.port);
			BillPanel bill = openTable("SCO");
			add("SC-1", 2);
			// Each reported line starts with "order " (6 characters), so substring(6) leaves the
			// JSON. The first dish sent has quantity 2.
			assertEquals(2, new JSONObject(orders.nextLine("order ", 20).substring(6)).getJSONArray("dishes").getJSONObject(0).getInt("quantity"));
			int id = bill.getOrderedDishAry().get(0).getOutputID();
			command(c.CANCEL_ALL());
			Window reason = waitFor(w -> w.getClass().getSimpleName().equals("ReasonDlg") && w.isShowing());
			onEdt(() -> find((JDialog) reason, JTable.class, t -> true).setRowSelectionInterval(0, 0));
			// Cancelling sends the same dish again with its quantity negated, -2.
			JSONObject cancelled = new JSONObject(orders.nextLine("order ", 20).substring(6)).getJSONArray("dishes").getJSONObject(0);
			assertEquals("SC-1", cancelled.getString("dish"));
			assertEquals(-2, cancelled.getInt("quantity"));
			// the bill's line keeps its count; it is voided
			assertArrayEquals(new int[] { 2, 500, 0, 1000 }, line(id));
		} finally {
			CustOpts.custOps.setKeyAndValue("serverIp", "");
		}
	}

	@Test
	void modifySavesTheSelectedProductInDepanneurMode() throws Exception {
		CustOpts.custOps.setKeyAndValue("Depanneur", "true");
		try {
			BillPanel bill = openTable("SC4");
			add("SC-4", 1);
			select(bill, 0);
			command(c.MODIFY());
			DishDlg dlg = dialog(DishDlg.class);
			// The price field is the one showing Gum's 1.50. After 1.60 is entered and OK is
			// pressed, PRODUCT holds 160 cents.
			onEdt(() -> find(dlg, JTextField.class, f -> "1.50".equals(f.getText())).setText("1.60"));
			click(dlg, c.OK());
			onEdt(() -> {});
			assertEquals(160, queryInt("SELECT PRICE FROM PRODUCT WHERE CODE = 'SC-4'"));
			// the save is seen once the dialog has closed: the edited row leaves the selection
			assertEquals(-1, bill.table.getSelectedRow());
		} finally {
			CustOpts.custOps.setKeyAndValue("Depanneur", "false");
		}
	}

	@Test
	void modifyAddsAModificationToALineTheBarHasNotSentYet() throws Exception {
		update("INSERT INTO MODIFICATION (LANG1, LANG2, LANG3, \"TYPE\", STATUS) VALUES ('Sans sel', 'No salt', 'No salt', 0, 0)");
		// PRODUCT.CONTENT is the prompt-price flag, as DishDlg writes it
		update("UPDATE PRODUCT SET CONTENT = 'false' WHERE CODE = 'SC-4'");
		BillPanel bill = openTable("SCM");
		// The scan is not followed by unsavedItemsCheck, so the line is still unsent when the
		// modification is added.
		onEdt(() -> {
			sales.sharpPosPanel.tfdQTY.setText("SC-4");
			sales.sharpPosPanel.tfdQTY.postActionEvent();
		});
		select(bill, 0);
		command(c.MODIFY());
		AddModificationDlg dlg = dialog(AddModificationDlg.class);
		click(dlg, "Sans sel");
		click(dlg, c.OK());
		onEdt(() -> BarFrame.instance.switchMode(0)); // leaving the table sends its order
		// The chosen modification's text ends up in the OUTPUT row's CONTENT, found through the
		// table name SCM in SUBJECT.
		assertEquals("Sans sel", queryString("SELECT CONTENT FROM OUTPUT WHERE SUBJECT = 'SCM'"));
	}

	/** Pays a second bill of the table (two Cola, 5.75) and opens it again; the first, unpaid, keeps the table open. */
	static void openPaidSecondBill(String table) throws Exception {
		openTable(table);
		// Bill 1 keeps one unpaid Tea. After SPLIT_BILL, pressing "2" picks the second bill, which
		// gets two Cola and is paid with 10.00.
		add("SC-3", 1);
		command(c.SPLIT_BILL());
		click(BarFrame.instance.panels[1], "2");
		add("SC-1", 2);
		payCash("10.00");
		// Reopening the table and pressing "2" again brings back the paid second bill for the
		// refund tests.
		openTable(table);
		click(BarFrame.instance.panels[1], "2");
	}

	@Test
	void itemRefundWritesAMinusLineThePaidCashComesBackAndTheSlipPrints() throws Exception {
		openPaidSecondBill("SC5");
		BillPanel bill = sales.billPanel;
		// 60 is the paid status the refund starts from.
		assertEquals(60, bill.getStatus());
		command(c.Refund());
		click(waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, b -> c.itemBasedRefund().equals(b.getText())) != null),
				c.itemBasedRefund());
		RefundItemDlg refund = dialog(RefundItemDlg.class);
		select(bill, 0);
		// Each "-" on the selected row takes one unit back, so two presses make the single -2
		// line.
		click(refund, "-");
		select(bill, 0);
		click(refund, "-");
		int jobsBefore = jobs.size();
		click(refund, c.OK());
		ChangeDlg change = dialog(ChangeDlg.class);
		onEdt(() -> change.setVisible(false));
		int billId = queryInt("SELECT MAX(ID) FROM BILL WHERE TABLEID = 'SC5' AND BILLINDEX = '2'");
		// The refunded 5.75 is kept in the status as -575 cents. The bill is found as the latest
		// one of SC5 with index 2.
		assertEquals(-575, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		// the sold line stays; one minus line takes both units back
		assertEquals("2,500,60|-2,-500,60", queryString("SELECT GROUP_CONCAT(AMOUNT || ',' || TOTALPRICE || ',' || DELETED ORDER BY ID SEPARATOR '|') FROM OUTPUT WHERE FOLDERID = " + billId));
		// The slip may come later, so the loop waits up to 10 s for a job holding -5.75 among
		// those sent after jobsBefore.
		long deadline = System.currentTimeMillis() + 10_000;
		while (jobs.stream().skip(jobsBefore).noneMatch(j -> j.contains("-5.75")) && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertTrue(jobs.stream().skip(jobsBefore).anyMatch(j -> j.contains("2x Cola") && j.contains("-5.75")), String.valueOf(jobs));
	}

	@Test
	void wholeBillRefundWritesMinusLinesPutsTheStockBackAndListsTheItemsOnTheSlip() throws Exception {
		// The Cola stock before the sale; refunding both units must bring it back to this value.
		int stock = queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'");
		openPaidSecondBill("SCW");
		command(c.Refund());
		click(waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, b -> c.WholeBillRefund().equals(b.getText())) != null),
				c.WholeBillRefund());
		int jobsBefore = jobs.size();
		click(dialog(NumberPanelDlg.class), c.OK()); // the whole total, as the dialog offers it
		ChangeDlg change = dialog(ChangeDlg.class);
		onEdt(() -> change.setVisible(false));
		int billId = queryInt("SELECT MAX(ID) FROM BILL WHERE TABLEID = 'SCW' AND BILLINDEX = '2'");
		assertEquals(-575, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		assertEquals("2,500,60|-2,-500,60", queryString("SELECT GROUP_CONCAT(AMOUNT || ',' || TOTALPRICE || ',' || DELETED ORDER BY ID SEPARATOR '|') FROM OUTPUT WHERE FOLDERID = " + billId));
		long deadline = System.currentTimeMillis() + 10_000;
		// sold two, both back
		while (queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'") != stock && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertEquals(stock, queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'"));
		while (jobs.stream().skip(jobsBefore).noneMatch(j -> j.contains("-5.75")) && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertTrue(jobs.stream().skip(jobsBefore).anyMatch(j -> j.contains("2x Cola") && j.contains("-5.75")), String.valueOf(jobs));
	}

	@Test
	void depanneurCustomerRefundRecordsRefundRowsAndPutsTheStockBack() throws Exception {
		CustOpts.custOps.setKeyAndValue("Depanneur", "true");
		try {
			BillPanel bill = openTable("SC6");
			// Two Tea at 1.50 make 300. In Depanneur mode, Refund on the open bill sets its status
			// to -300 and writes a REFUND row.
			add("SC-3", 2);
			int billId = bill.getBillID();
			command(c.Refund());
			assertEquals(-300, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
			assertEquals("2,300", queryString("SELECT AMOUNT || ',' || TOTALPRICE FROM REFUND WHERE PRODUCTID = (SELECT ID FROM PRODUCT WHERE CODE = 'SC-3') ORDER BY ID DESC LIMIT 1"));
			// The loop waits for 12, two above the 10 the setup stored for Tea.
			long deadline = System.currentTimeMillis() + 10_000;
			while (queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-3'") != 12 && System.currentTimeMillis() < deadline) Thread.sleep(100);
			assertEquals(12, queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-3'"));
			assertTrue(sales.billPanel.getOrderedDishAry().isEmpty(), "a new empty bill follows");
		} finally {
			CustOpts.custOps.setKeyAndValue("Depanneur", "false");
		}
	}

	@Test
	void otherPayClosesTheBillUnderTheButtonText() throws Exception {
		BillPanel bill = openTable("SC7");
		add("SC-2", 1);
		int billId = bill.getBillID();
		command(c.OtherPay());
		assertEquals(60, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		// OTHERRECEIVED holds the button's own text, c.OtherPay().
		assertEquals(c.OtherPay(), queryString("SELECT OTHERRECEIVED FROM BILL WHERE ID = " + billId));
	}

	@Test
	void payOutsTakeATypedPriceADialogAmountOrAPercentOfTheBill() throws Exception {
		BillPanel bill = openTable("SC8");
		// Five Chips make 20.00. The multiplier 2x and the typed price 2.5 feed the bottle
		// pay-out: 2 × -2.50 = -500.
		add("SC-2", 5);
		onEdt(() -> {
			sales.sharpPosPanel.lblQTY.setText("2x");
			sales.sharpPosPanel.tfdQTY.setText("2.5");
		});
		command(c.BOTTLE_PAY());
		// The instant pay-out takes its amount from the dialog, and 3 gives -300.
		command(c.INSTANT_PAY());
		enter(DiscountDlg.class, "3", false);
		command(c.LOTO_PAY());
		// 10 % of the 12.00 left before this pay-out
		enter(DiscountDlg.class, "10", true);
		// Only pay-out lines are picked, by their categories ending in '-'. The loto line is 10 %
		// of 20.00 - 5.00 - 3.00 = 12.00, which is -120.
		assertEquals("2001008 2,-500|0701001 1,-300|0601001 1,-120", queryString("SELECT GROUP_CONCAT(TRIM(p.CODE) || ' ' || o.AMOUNT || ',' || o.TOTALPRICE ORDER BY o.ID SEPARATOR '|') "
				+ "FROM OUTPUT o JOIN PRODUCT p ON p.ID = o.PRODUCTID WHERE p.CATEGORY LIKE '%-' AND o.FOLDERID = " + bill.getBillID()));
	}

	@Test
	void loanOutAndRepaymentChangeTheVipAccountWhenTheBillIsPaid() throws Exception {
		// A VIP in folder 102 starting with an account of 0; its generated id is what the combo
		// box is searched for.
		int vip = insert("INSERT INTO CONTACT (NNAME, SUBJECT, FOLDERID, ACCOUNT, DELETED) VALUES ('SC Vip', 'SC Vip', 102, 0, FALSE)");
		openTable("SC9");
		add("SC-2", 10);
		command("Loan Out");
		// A Loan Out of 20.00 goes to the VIP picked by id in the chooser.
		enter(DiscountDlg.class, "20", false);
		Window choose = waitFor(w -> w.getClass().getSimpleName().equals("VipAccountActionDlg") && w.isShowing());
		onEdt(() -> {
			JComboBox<?> combo = find((JDialog) choose, JComboBox.class, b -> true);
			for (int i = 0; i < combo.getItemCount(); i++)
				if (((VipArService.VipChoice) combo.getItemAt(i)).id == vip) combo.setSelectedIndex(i);
		});
		click(choose, "OK");
		// A repayment of 5 is typed into the quantity field before Repayment, then the bill is
		// paid.
		onEdt(() -> sales.sharpPosPanel.tfdQTY.setText("5"));
		command("Repayment");
		payCash("25.00");
		// The account is kept in cents: 2000 lent less 500 repaid leaves 1500.
		assertEquals(1500, queryInt("SELECT ACCOUNT FROM CONTACT WHERE ID = " + vip));
	}

	@Test
	void aLateRepaymentChargesItsFeeWithTheBillAndTakesTheAmountOffTheAccount() throws Exception {
		long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
		// The contact owes 1000, and its content holds a loan record stamped three days back, so
		// the repayment counts as late.
		int vip = insert("INSERT INTO CONTACT (NNAME, SUBJECT, FOLDERID, ACCOUNT, CONTENT, DELETED) VALUES ('SC Late', 'SC Late', 102, 1000, '#VIPLOAN:1000:0:" + threeDaysAgo + "@', FALSE)");
		BillPanel bill = openTable("SCK");
		onEdt(() -> sales.sharpPosPanel.tfdQTY.setText("2"));
		command("Repayment");
		Window find = waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, b -> "SC Late".equals(b.getText())) != null);
		click(find, "SC Late");
		// 2.00 and the 0.50 fee of a loan repaid after the next day
		assertEquals("2.50", bill.valTotlePrice.getText());
		payCash("2.50");
		// The bill total carries the 200 repaid plus the 50 fee. The account drops only by the 200
		// repaid: 1000 - 200 = 800.
		assertEquals(250, queryInt("SELECT TOTAL FROM BILL WHERE ID = " + bill.getBillID()));
		assertEquals(800, queryInt("SELECT ACCOUNT FROM CONTACT WHERE ID = " + vip));
	}

	@Test
	void addTableAsksALoginAndWritesTheTable() throws Exception {
		onEdt(() -> BarFrame.instance.switchMode(0));
		try {
			click(BarFrame.instance.panels[0], c.AddTable());
			Window login = waitFor(w -> w instanceof LoginDlg && w.isShowing());
			onEdt(() -> find((JDialog) login, JPasswordField.class, f -> true).setText("5550100102"));
			click(login, c.OK());
			TableDlg dlg = dialog(TableDlg.class);
			click(dlg, c.OK()); // no name yet: refused
			// The refusal message is dismissed with its first button before the table name is
			// typed.
			JDialog message = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null);
			click(message, find(message, AbstractButton.class, b -> true).getText());
			onEdt(() -> find(dlg, JTextField.class, f -> true).setText("SCA"));
			click(dlg, c.OK());
			assertEquals(1, queryInt("SELECT COUNT(*) FROM DINING_TABLE WHERE NAME = 'SCA'"));
		} finally {
			// Resets the user type after the login above, even when an assertion fails.
			LoginDlg.setUSERTYPE(2);
		}
	}

	@Test
	void changeTableMovesTheOpenBillToThePickedTable() throws Exception {
		// SCC is opened and left empty as the target, while SCB gets the Cola bill that will move.
		openTable("SCC");
		openTable("SCB");
		add("SC-1", 1);
		int billId = sales.billPanel.getBillID();
		onEdt(() -> BarFrame.instance.switchMode(0));
		Window frame = BarFrame.instance;
		// The sequence is ChangeTable, the source SCB, the target SCC, then ChangeTable again to
		// finish the move.
		click(frame, c.ChangeTable());
		click(frame, "SCB");
		click(frame, "SCC");
		click(frame, c.ChangeTable());
		assertEquals("SCC", queryString("SELECT TABLEID FROM BILL WHERE ID = " + billId));
		// The emptied SCB goes back to status 0.
		assertEquals(0, queryInt("SELECT STATUS FROM DINING_TABLE WHERE NAME = 'SCB'"));
	}

	@Test
	void splitItemSharesTheLineAndPrintAllPrintsEveryBillEachTime() throws Exception {
		BillPanel bill = openTable("SCD");
		// Three Chips make 1200. With the bills split, SplitItem is pressed on bill 1's line and
		// again after switching to bill 2.
		add("SC-2", 3);
		int id = bill.getOrderedDishAry().get(0).getOutputID();
		command(c.SPLIT_BILL());
		BillPanel first = find(BarFrame.instance.panels[1], BillPanel.class, p -> "1".equals(p.billButton.getText()));
		select(first, 0);
		click(BarFrame.instance.panels[1], c.SplitItem());
		click(BarFrame.instance.panels[1], "2");
		click(BarFrame.instance.panels[1], c.SplitItem());
		// Each share packs the divisor 2 above the count 3 (20003) and holds half of 1200, which
		// is 600. The original row becomes one of the two shares.
		assertEquals("20003,600|20003,600", queryString("SELECT GROUP_CONCAT(AMOUNT || ',' || TOTALPRICE ORDER BY ID SEPARATOR '|') FROM OUTPUT WHERE SUBJECT = 'SCD'"));
		assertArrayEquals(new int[] { 20003, 600, 0, 0 }, line(id));
		// Each run waits up to 10 s for two new jobs, one per bill.
		for (int run = 0; run < 2; run++) {
			openTable("SCD");
			int before = jobs.size();
			click(BarFrame.instance.panels[1], c.PrintAll());
			long deadline = System.currentTimeMillis() + 10_000;
			while (jobs.size() < before + 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
			// the second time both are unchanged: each is still printed
			assertEquals(before + 2, jobs.size(), "run " + run);
		}
	}

	@Test
	void printBillPrintsATemporaryBillAndOpenDrawerCompletesTheNext() throws Exception {
		// The drawer setting is switched on for OpenDrawer below and is left on after the test.
		CustOpts.custOps.setKeyAndValue("hasDrawer", "true");
		BillPanel bill = openTable("SCE");
		add("SC-1", 1);
		int billId = bill.getBillID(), before = jobs.size();
		command(c.TEMPORARY_BILL());
		// Printing the temporary bill leaves it at status 5.
		assertEquals(5, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		openTable("SCE");
		add("SC-2", 1);
		// After Chips is added on the reopened table, OpenDrawer completes the bill. The latest
		// bill of SCE is polled until its status is 8.
		command(c.OpenDrawer());
		// the printed bill is written anew, completed (8)
		String last = "SELECT STATUS FROM BILL WHERE TABLEID = 'SCE' ORDER BY ID DESC LIMIT 1";
		long deadline = System.currentTimeMillis() + 10_000;
		while (queryInt(last) != 8 && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertEquals(8, queryInt(last));
		while (jobs.size() < before + 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
		List<String> sent = jobs.subList(before, jobs.size());
		assertTrue(sent.get(0).contains("Cola"), sent.get(0));
		assertTrue(sent.stream().anyMatch(j -> j.startsWith("\u001bp")), "the drawer is kicked");
	}

	@Test
	void stockInSavesAPlanThatTheHistoryLists() throws Exception {
		BillPanel bill = openTable("SCF");
		add("SC-1", 2);
		int billId = bill.getBillID();
		command(c.STOCK_IN());
		Window options = waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, AbstractButton.class, b -> "Create Only".equals(b.getText())) != null);
		// Create Only saves the bill as a plan with status 51.
		click(options, "Create Only");
		assertEquals(51, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		// accepting the plan in cash adds what it buys in to the stock
		int stock = queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'");
		openTable("SCF");
		// CASH on the plan asks for confirmation and the first button accepts it. The status then
		// becomes 61 and the Cola stock rises.
		command(c.CASH());
		JDialog confirm = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> true) != null);
		click(confirm, find(confirm, AbstractButton.class, b -> true).getText());
		long deadline = System.currentTimeMillis() + 10_000;
		while (queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'") <= stock && System.currentTimeMillis() < deadline) Thread.sleep(100);
		assertEquals(61, queryInt("SELECT STATUS FROM BILL WHERE ID = " + billId));
		assertTrue(queryInt("SELECT STOCK1 FROM PRODUCT WHERE CODE = 'SC-1'") > stock);
		openTable("SCG");
		// STOCK_IN on the empty table SCG opens the history, and its second column must list the
		// plan's bill id.
		command(c.STOCK_IN());
		Window history = waitFor(w -> w.getClass().getSimpleName().equals("StockAndRefundHistoryDlg") && w.isShowing());
		JTable plans = find((JDialog) history, JTable.class, t -> true);
		boolean listed = false;
		for (int r = 0; r < plans.getRowCount(); r++) listed |= String.valueOf(billId).equals(String.valueOf(plans.getValueAt(r, 1)));
		// The history is disposed before the assertion, so a failure does not leave it open.
		onEdt(history::dispose);
		assertTrue(listed);
	}

	@Test
	void quickKeysAddTheirProductAndTheBagKeyRefusesMoreThanADollar() throws Exception {
		BillPanel bill = openTable("SCH");
		// The Bag key first offers to create a product. It is named Bag SC at 0.05, and then its
		// setting starting with "With no input" is ticked.
		click(sales.sharpPosPanel, "Bag");
		click(waitFor(w -> w instanceof JDialog && w.isShowing() && "Quick item".equals(((JDialog) w).getTitle())), "Create new product");
		JDialog form = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JCheckBox.class, b -> "GST".equals(b.getText())) != null);
		onEdt(() -> {
			find(form, JTextField.class, f -> f.getText().isEmpty()).setText("Bag SC");
			find(form, JTextField.class, f -> "0.00".equals(f.getText())).setText("0.05");
		});
		click(form, "OK");
		JDialog settings = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JCheckBox.class, b -> b.getText().startsWith("With no input")) != null);
		click(settings, find(settings, JCheckBox.class, b -> b.getText().startsWith("With no input")).getText());
		click(settings, "OK");
		// With no input the key adds 0.05. A typed 1.50 is refused as over $1.00, and a typed 0.10
		// is taken.
		click(sales.sharpPosPanel, "Bag SC");
		onEdt(() -> sales.sharpPosPanel.tfdQTY.setText("1.50"));
		click(sales.sharpPosPanel, "Bag SC");
		JDialog refused = (JDialog) waitFor(w -> w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("over $1.00")) != null);
		click(refused, find(refused, AbstractButton.class, b -> true).getText());
		onEdt(() -> sales.sharpPosPanel.tfdQTY.setText("0.10"));
		click(sales.sharpPosPanel, "Bag SC");
		onEdt(sales.billPanel::unsavedItemsCheck);
		// The bill holds only the two accepted lines, 5 and 10 cents; the refused 1.50 left no
		// row.
		assertEquals("5|10", queryString("SELECT GROUP_CONCAT(TOTALPRICE ORDER BY ID SEPARATOR '|') FROM OUTPUT WHERE FOLDERID = " + bill.getBillID()));
	}

}
