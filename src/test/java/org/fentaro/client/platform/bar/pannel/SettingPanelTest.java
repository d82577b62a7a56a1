/*
 * Drives the settings panel through its buttons as a user would. It covers a delivery client's
 * create, edit and delete round trip, a cash count slip printed to a local socket, three Excel
 * product imports through the wizard, a database host switch refused while another connection is
 * open, and a refused activation. Clicks that open modal dialogs are queued with invokeLater so
 * the test thread can poll Window.getWindows for the dialog, fill it on the event thread and press
 * its button. Results are checked in the database or in the option store. All tests share one
 * SettingPanel built before any of them.
 */
package org.fentaro.client.platform.bar.pannel;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.dialog.CustomerDlg;
import org.fentaro.client.platform.bar.dialog.ImportExternalExcelWizardDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.contact.dialog.CashCountingDialog;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The settings screen's buttons, clicked as a user clicks them, with the dialogs they open. */
class SettingPanelTest {
	/**
	 * Built once in screen(); click(String) looks for its buttons only inside this panel.
	 */
	static SettingPanel panel;

	@BeforeAll
	static void screen() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		// Swing components are created on the event thread, and invokeAndWait makes sure panel is
		// set before any test runs.
		SwingUtilities.invokeAndWait(() -> panel = new SettingPanel());
	}

	@Test
	void aDeliveryClientIsCreatedEditedAndDeleted() throws Exception {
		// Sets user type 2 before the click, since no login happens in these tests.
		LoginDlg.setUSERTYPE(2);
		click(BarFrame.consts.Customer());
		// The first input box takes the name or phone to look up.
		answer("Maple Pizza", "OK");
		CustomerDlg dlg = (CustomerDlg) waitFor(w -> w instanceof CustomerDlg && w.isShowing());
		onEdt(() -> {
			// Text fields are taken in component order: index 1 is stored as the phone and index 2
			// as the address, as the row check after OK shows.
			fields(dlg).get(1).setText("555-0199");
			fields(dlg).get(2).setText("12 Elm St");
			button(dlg, BarFrame.consts.OK()).doClick();
		});
		// The category is Client, the sex is 0, the folder is 103 and deleted is FALSE.
		assertEquals("555-0199 12 Elm St 0 Client 103 FALSE", client("Maple Pizza"));

		click(BarFrame.consts.Customer());
		// Looking up by phone reopens the stored client, which is shown by the address the field
		// already holds.
		answer("555-0199", "OK");
		// w != dlg keeps the first dialog object from matching.
		CustomerDlg edit = (CustomerDlg) waitFor(w -> w instanceof CustomerDlg && w.isShowing() && w != dlg);
		onEdt(() -> {
			assertEquals("12 Elm St", fields(edit).get(2).getText());
			fields(edit).get(2).setText("14 Elm St");
			// Combo box index 2 is stored as SEX 2 below, and the next opening shows it as Female.
			find(edit, JComboBox.class, c -> true).setSelectedIndex(2);
			button(edit, BarFrame.consts.OK()).doClick();
		});
		assertEquals("555-0199 14 Elm St 2 Client 103 FALSE", client("Maple Pizza"));

		click(BarFrame.consts.Customer());
		answer("Maple Pizza", "OK");
		CustomerDlg delete = (CustomerDlg) waitFor(w -> w instanceof CustomerDlg && w.isShowing() && w != dlg && w != edit);
		onEdt(() -> assertEquals(BarFrame.consts.Female(), find(delete, JComboBox.class, c -> true).getSelectedItem()));
		// Delete is queued rather than run with invokeAndWait because it opens a confirmation box,
		// and that box blocks until answer(null, "Yes") presses Yes.
		SwingUtilities.invokeLater(() -> button(delete, "Delete").doClick());
		answer(null, "Yes");
		// The predicate ignores w, so this only waits until the dialog is no longer displayable.
		waitFor(w -> !delete.isDisplayable());
		// Deleting keeps the row and sets DELETED to TRUE, and findClient then returns null for
		// the name.
		assertTrue(client("Maple Pizza").endsWith("TRUE"));
		assertNull(SettingPanel.findClient("Maple Pizza"));
	}

	@Test
	void theCashCountSlipIsPrintedOnTheBillPrinter() throws Exception {
		// The only HARDWARE row left is a printer named Bill at 127.0.0.5. MenuPanel is rebuilt on
		// the event thread after the rows change.
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("DELETE FROM HARDWARE");
			st.executeUpdate("INSERT INTO HARDWARE (ID, NAME, IP) VALUES (1, 'Bill', '127.0.0.5')");
		}
		onEdt(() -> BarFrame.menuPanel = new MenuPanel(null));
		try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.5"))) {
			CompletableFuture<byte[]> job = CompletableFuture.supplyAsync(() -> {
				try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
					return in.readAllBytes();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			click("Cash Counting");
			Window count = waitFor(w -> w instanceof CashCountingDialog && w.isShowing());
			onEdt(() -> {
				List<JTextField> quantities = fields((Container) count);
				// Worked total: 3 × $20 = $60.00, plus 4 × 5c = $0.20, gives $60.20.
				quantities.get(7).setText("3");  // $20 bills (the coins come first)
				quantities.get(0).setText("4");  // 5c coins
				button((Container) count, "OK").doClick();
			});
			// job.get throws a TimeoutException after 20 seconds if nothing connects, which fails
			// the test.
			String slip = new String(job.get(20, TimeUnit.SECONDS), Charset.forName("GBK"));
			assertTrue(slip.contains("Cash Counting Slip") && slip.contains("$20") && slip.contains("total: $60.20"), slip);
		}
	}

	@Test
	void productsAreImportedFromAnExcelFileAndARowWithoutABarcodeIsRecordedUnderTheJob() throws Exception {
		// The last data row has an empty barcode; the other two are complete products.
		String message = importProducts(null, new String[][] { { "Barcode", "Name", "Price", "Cost", "Category" }, { "XL-001", "Green Tea", "2.49", "1.10", "DRINKS" },
				{ "XL-002", "Rice Crackers", "3.99", "2.00", "SNACKS" }, { "", "Loose candy", "0.99", "0.30", "SNACKS" } });
		// the first job is #1, and its rejected row is kept under it
		String job = message.replaceAll("(?s).*#(\\d+).*", "$1");
		// The greedy (?s).* keeps only the digits after the last #; for example "... job #7 ..."
		// gives "7".
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM IMPORT_JOB_ERROR WHERE JOB_ID = " + job)) {
			// The checks run left to right: a row comes back, the job number is positive, and
			// exactly one error row is kept under it. The message is used as the failure text.
			assertTrue(rs.next() && Integer.parseInt(job) > 0 && rs.getInt(1) == 1, message);
		}
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT CODE, SUBJECT, PRICE, COST, CATEGORY FROM PRODUCT WHERE CODE LIKE 'XL-%' ORDER BY CODE")) {
			StringBuilder products = new StringBuilder();
			while (rs.next()) products.append(rs.getString(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getInt(3)).append(' ')
					.append(rs.getInt(4)).append(' ').append(rs.getString(5)).append(';');
			// Prices and costs are stored in cents (2.49 becomes 249, 1.10 becomes 110), and the
			// row without a barcode is absent.
			assertEquals("XL-001 Green Tea 249 110 DRINKS;XL-002 Rice Crackers 399 200 SNACKS;", products.toString());
		}
	}

	@Test
	void aNewBarcodeTwiceInTheFileMakesOneProductWhenExistingOnesAreSkipped() throws Exception {
		// With SKIP, the second XD-001 row finds the product the first row inserted, so only one
		// row results.
		String message = importProducts(ImportExternalExcelWizardDlg.DuplicatePolicy.SKIP, new String[][] { { "Barcode", "Name", "Price", "Cost", "Category" },
				{ "XD-001", "Oolong Tea", "2.49", "1.10", "DRINKS" }, { "XD-001", "Oolong Tea", "2.49", "1.10", "DRINKS" } });
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM PRODUCT WHERE CODE = 'XD-001'")) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1), message);
		}
	}

	@Test
	void anUpdateReadsThousandsSeparatorsAndKeepsTheStoredPriceOfARowWhosePriceIsNotANumber() throws Exception {
		// Both products exist beforehand at 500 and 700 cents, so the UPDATE policy matches them
		// by code.
		PIMDBModel.getStatement().executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, PRICE, COST, CATEGORY) VALUES ('XU-001', 'Big Box', 500, 300, 'DRINKS'),"
				+ " ('XU-002', 'Gift Card', 700, 400, 'DRINKS')");
		String message = importProducts(ImportExternalExcelWizardDlg.DuplicatePolicy.UPDATE, new String[][] { { "Barcode", "Name", "Price", "Cost", "Category" },
				{ "XU-001", "Big Box", "1,234.56", "2.00", "DRINKS" }, { "XU-002", "Gift Card", "n/a", "1.00", "DRINKS" } });
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT CODE || ' ' || PRICE || ' ' || COST FROM PRODUCT WHERE CODE LIKE 'XU-%' ORDER BY CODE")) {
			// "1,234.56" is read past its separator as 123456 cents, and cost 2.00 as 200. XU-002
			// keeps both its stored price 700 and its stored cost 400 even though its row gave
			// cost 1.00.
			assertTrue(rs.next() && "XU-001 123456 200".equals(rs.getString(1)) && rs.next() && "XU-002 700 400".equals(rs.getString(1)), message);
		}
	}

	/** Imports the rows as an Excel file through the wizard, with the duplicate policy unless null; returns its closing message. */
	private static String importProducts(ImportExternalExcelWizardDlg.DuplicatePolicy policy, String[][] rows) throws Exception {
		// Every cell is written as a string, including prices and costs.
		File xlsx = File.createTempFile("products", ".xlsx");
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(xlsx.toPath())) {
			Sheet sheet = book.createSheet("Products");
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) row.createCell(c).setCellValue(rows[r][c]);
			}
			book.write(out);
		}
		click("Import External Excel");
		Window wizard = waitFor(w -> w instanceof ImportExternalExcelWizardDlg && w.isShowing());
		// Browse opens a modal file chooser, so the click is queued and the chooser's dialog is
		// found by polling.
		SwingUtilities.invokeLater(() -> button((Container) wizard, "Browse...").doClick());
		JFileChooser chooser = find((Container) waitFor(w -> w instanceof JDialog && w.isShowing() && find((Container) w, JFileChooser.class, c -> true) != null),
				JFileChooser.class, c -> true);
		onEdt(() -> {
			// approveSelection closes the chooser with this file selected, as its approve button
			// would.
			chooser.setSelectedFile(xlsx);
			chooser.approveSelection();
		});
		onEdt(() -> button((Container) wizard, "Next").doClick());
		// Only the combo box currently holding a DuplicatePolicy value is changed. With null the
		// wizard's default stays.
		if (policy != null)
			onEdt(() -> find((Container) wizard, JComboBox.class, c -> c.getSelectedItem() instanceof ImportExternalExcelWizardDlg.DuplicatePolicy).setSelectedItem(policy));
		onEdt(() -> button((Container) wizard, "Next").doClick());
		onEdt(() -> button((Container) wizard, "Auto Map").doClick());
		onEdt(() -> button((Container) wizard, "Next").doClick());
		// Import ends with a message box, so the click is queued and answer() takes that box's
		// text as the result.
		SwingUtilities.invokeLater(() -> button((Container) wizard, "Import").doClick());
		String message = answer(null, "OK");
		assertTrue(message.contains("Import finished"), message);
		// Disposing the wizard keeps it out of later waitFor searches.
		onEdt(wizard::dispose);
		return message;
	}

	@Test
	void theDatabaseHostIsNotSwitchedWhileASessionWrites() throws Exception {
		String port = PIMDBConnecter.instance.port();
		// While this independent connection is open the switch is refused, and host() still gives
		// localhost.
		try (Connection writing = PIMDBConnecter.instance.openIndependentConnection()) {
			click(BarFrame.consts.DBHost());
			fillHostForm("127.0.0.1", port);
			assertTrue(answer(null, "OK").contains("transaction is in progress"));
			assertEquals("localhost", PIMDBConnecter.instance.host());
		}
		// With the connection closed the same form succeeds: the message ends with the new
		// address, dbHost holds it, and a query runs through the new session.
		click(BarFrame.consts.DBHost());
		fillHostForm("127.0.0.1", port);
		assertTrue(answer(null, "OK").endsWith("127.0.0.1:" + port));
		assertEquals("127.0.0.1", CustOpts.custOps.getValue("dbHost"));
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM EMPLOYEE")) {
			assertTrue(rs.next());
		}
		// Switching back to localhost leaves the connector as the other tests start with it.
		PIMDBConnecter.instance.switchHost("localhost", port);
	}

	@Test
	void aRefusedActivationIsShownAndStoresNothing() throws Exception {
		// Port 0 picks a free port. Every request gets a 403 with no body (-1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
		});
		server.start();
		// The values are saved first: License is compared after the refusal, and serverHost is
		// restored in finally.
		Object license = CustOpts.custOps.getValue("License");
		Object host = CustOpts.custOps.getValue("serverHost");
		CustOpts.custOps.setKeyAndValue("serverHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		try {
			click(BarFrame.consts.activeCode());
			// The first box takes the activation code, and the second reports the refusal with the
			// HTTP status in its text.
			answer("12345(Alice)", "OK");
			assertTrue(answer(null, "OK").contains("HTTP 403"));
			assertEquals(license, CustOpts.custOps.getValue("License"));
			assertNull(CustOpts.custOps.getValue("bigbangAccountId"));
		} finally {
			server.stop(0);
			CustOpts.custOps.setKeyAndValue("serverHost", host);
		}
	}

	private static void fillHostForm(String host, String port) throws Exception {
		// The host form is told apart from plain message boxes because its JOptionPane message is
		// an Object[]; answer() looks for the opposite.
		Window form = waitFor(w -> w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class, p -> p.getMessage() instanceof Object[]) != null);
		onEdt(() -> {
			fields((Container) form).get(0).setText(host);
			fields((Container) form).get(1).setText(port);
			button((Container) form, "OK").doClick();
		});
		// Waiting for the form to close keeps the next answer() call from finding it.
		waitFor(w -> !form.isShowing());
	}

	/** CONTACT row of this name: phone, address, sex, category, folder, deleted. */
	private static String client(String name) throws Exception {
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(
				"SELECT PHONE || ' ' || ADDRESS || ' ' || SEX || ' ' || CATEGORY || ' ' || FOLDERID || ' ' || DELETED FROM CONTACT WHERE NNAME = '" + name + "'")) {
			// Only the first matching row is used when several rows share the name.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Clicks the settings button with this title; what it opens may block, so the click is queued. */
	private static void click(String title) {
		// The button is looked up inside the queued runnable, so the search runs on the event
		// thread.
		SwingUtilities.invokeLater(() -> button(panel, title).doClick());
	}

	/** Answers the next message box (typing input first, when given) with the button; returns its message. */
	private static String answer(String input, String buttonText) throws Exception {
		// Only a showing dialog whose JOptionPane message is not an Object[] matches, so the host
		// form is not taken for a message box.
		Window box = waitFor(w -> w instanceof JDialog && w.isShowing() && find((Container) w, JOptionPane.class, p -> !(p.getMessage() instanceof Object[])) != null);
		String[] message = new String[1];
		onEdt(() -> {
			// String.valueOf turns the message object into text. The input, when given, goes into
			// the first JTextField.
			message[0] = String.valueOf(find((Container) box, JOptionPane.class, p -> true).getMessage());
			if (input != null) find((Container) box, JTextField.class, f -> true).setText(input);
			button((Container) box, buttonText).doClick();
		});
		// Returning only after the box is gone makes the next answer() call find the following
		// box, not this one.
		waitFor(w -> !box.isShowing());
		return message[0];
	}

	private static Window waitFor(Predicate<Window> test) throws InterruptedException {
		// Polls every 50 ms for up to 30 seconds, then fails.
		long deadline = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < deadline) {
			for (Window w : Window.getWindows())
				if (test.test(w)) return w;
			Thread.sleep(50);
		}
		throw new AssertionError("window did not show");
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static AbstractButton button(Container root, String text) {
		AbstractButton b = find(root, AbstractButton.class, c -> text.equals(c.getText()));
		// Fails the test with the button text when nothing matches, rather than with a later
		// NullPointerException.
		assertNotNull(b, text);
		return b;
	}

	private static List<JTextField> fields(Container root) {
		List<JTextField> found = new ArrayList<>();
		// Depth-first component order is what indexes such as get(1) and get(7) rely on.
		collect(root, found);
		return found;
	}

	private static void collect(Container root, List<JTextField> found) {
		for (Component c : root.getComponents()) {
			// The children of a JTextField are not searched.
			if (c instanceof JTextField) found.add((JTextField) c);
			else if (c instanceof Container) collect((Container) c, found);
		}
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			// Depth-first: the first component in pre-order that passes wins, and a component's
			// children are searched only when it does not.
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}
}
