package org.fentaro.client.platform.bar.dialog.report;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.action.Cmd_Settlement;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sales report of a day with a sale and a refund, printing it and closing the batch, and the
 * shift report of END SHIFT, on a printer listening at 127.0.0.7.
 */
class ReportDlgTest {
	private static final String DAY = "2003-04-05";
	/**
	 * Print jobs as text, added by the listener thread and read by the test thread, so the list
	 * must be thread-safe.
	 */
	private static final List<String> jobs = new CopyOnWriteArrayList<>();
	private static ServerSocket printer;
	private static int clerk;
	private static final String[] KEYS = { "ShowSalesInReport", "ShowPaymentSummaryInReport", "CloseBatchWithUnclosedTable" };
	/**
	 * Values of KEYS before the run, restored in end.
	 */
	private static final Object[] saved = new Object[KEYS.length];

	@BeforeAll
	static void start() throws Exception {
		TestDb.start();
		BarFrame.consts = new BarDlgConst1();
		for (int i = 0; i < KEYS.length; i++) {
			saved[i] = CustOpts.custOps.getValue(KEYS[i]);
			CustOpts.custOps.setKeyAndValue(KEYS[i], "true");
		}
		// GST 5 % and QST 9.975 % give the taxes the preview is checked against; end does not
		// restore these two.
		CustOpts.custOps.setKeyAndValue("GST", "5");
		CustOpts.custOps.setKeyAndValue("QST", "9.975");
		sql("DELETE FROM HARDWARE");
		sql("INSERT INTO HARDWARE (ID, NAME, CATEGORY, IP, STATUS) VALUES (1, 'Receipt', 0, '127.0.0.7', 0)");
		clerk = sql("INSERT INTO EMPLOYEE (NNAME, PASSWORD, CATEGORY, DELETED) VALUES ('Report clerk', 'rpt-1', 'Admin', FALSE)");
		// Logs in with the password just stored.
		assertTrue(LoginDlg.login("rpt-1"));
		// Wine has FOLDERID 1 and QST 1 and is the taxed product; Bread has both set to 0.
		int taxed = sql("INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, COST, FOLDERID, QST, DELETED) VALUES ('RPT-1', 'Wine', 'Wine', 'RPT', 1000, 600, 1, 1, 0)");
		int plain = sql("INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, COST, FOLDERID, QST, DELETED) VALUES ('RPT-2', 'Bread', 'Bread', 'RPT', 500, 300, 0, 0, 0)");
		// a cash sale of both (10.00 taxed + 5.00 = 16.50 with taxes) and a sale of bread refunded for 5.00
		int sale = bill(DAY + " 10:00:00", 60, 1650, 2000, -350);
		line(sale, taxed, 1, 1000);
		line(sale, plain, 1, 500);
		// refunded whole: its line and the minus line the refund writes
		int refunded = bill(DAY + " 11:00:00", -500, 500, 500, 0);
		line(refunded, plain, 1, 500);
		line(refunded, plain, -1, -500);

		printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.7"));
		Thread listener = new Thread(() -> {
			while (!printer.isClosed()) {
				// Each connection is one job: the whole stream is read until the sender closes it,
				// then decoded as GBK.
				try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
					ByteArrayOutputStream job = new ByteArrayOutputStream();
					in.transferTo(job);
					jobs.add(new String(job.toByteArray(), Charset.forName("GBK")));
				} catch (Exception closed) {
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive even if the socket is never closed.
		listener.setDaemon(true);
		listener.start();
		// Built on the Swing thread; end later clears BarFrame.instance.
		SwingUtilities.invokeAndWait(() -> new BarFrame());
	}

	@AfterAll
	static void end() throws Exception {
		printer.close();
		for (int i = 0; i < KEYS.length; i++)
			CustOpts.custOps.setKeyAndValue(KEYS[i], saved[i] == null ? "false" : saved[i]);
		BarFrame.instance = null;
	}

	static int sql(String sql) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			// Non-INSERT statements return the update count. INSERTs return the first generated
			// key, or 0 when none comes back.
			if (!sql.startsWith("INSERT")) return st.executeUpdate(sql);
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 0;
			}
		}
	}

	private static int bill(String time, int status, int total, int cash, int cashback) throws Exception {
		// Values are concatenated into the SQL, and the table is RPT. DISCOUNT and SERVICEFEE are
		// always 0.
		return sql("INSERT INTO BILL (CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL, DISCOUNT, SERVICEFEE, CASHRECEIVED, CASHBACK, EMPLOYEEID) VALUES ('"
				+ time + "', '" + time + "', 'RPT', '1', " + status + ", " + total + ", 0, 0, " + cash + ", " + cashback + ", " + clerk + ")");
	}

	private static void line(int billId, int productId, int count, int cents) throws Exception {
		// Each line is dated DAY and tied to its bill through FOLDERID, with AMOUNT as the count
		// and TOTALPRICE in cents.
		sql("INSERT INTO OUTPUT (SUBJECT, TIME, CONTACTID, FOLDERID, PRODUCTID, AMOUNT, TOTALPRICE, DISCOUNT, DELETED) VALUES ('RPT', '"
				+ DAY + "', 1, " + billId + ", " + productId + ", " + count + ", " + cents + ", 0, 60)");
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Checks every 100 ms for up to 20 seconds; the sleep runs after each failed check.
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (done.getAsBoolean()) return;
		fail("timed out");
	}

	private static String preview(ReportDlg dlg) throws Exception {
		String[] text = new String[1];
		// The text area is read on the Swing thread and handed out through a one-element array.
		SwingUtilities.invokeAndWait(() -> text[0] = dlg.getPreviewArea().getText());
		return text[0];
	}

	/** Answers the next n messages or confirmations, each with its first button (Yes / OK). */
	private static void answerMessages(int n) {
		// This has to be its own thread: the test thread waits in invokeAndWait until onPrint
		// returns, and onPrint waits on these messages.
		Thread t = new Thread(() -> {
			Component last = null;
			for (int i = 0; i < n; i++) {
				Component[] pane = new Component[1];
				Component previous = last;
				try {
					await(() -> {
						for (Window w : Window.getWindows())
							if (w.isShowing() && find(w, JOptionPane.class) != null && find(w, JOptionPane.class) != previous) pane[0] = find(w, JOptionPane.class);
						return pane[0] != null;
					});
				} catch (Exception e) {
					return;
				}
				last = pane[0];
				// The first button found depth-first in the pane is clicked, which is taken to be
				// Yes or OK.
				SwingUtilities.invokeLater(() -> ((AbstractButton) find((Container) pane[0], AbstractButton.class)).doClick());
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static Component find(Container root, Class<?> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) return c;
			// Returns the first component of the type in depth-first order, or null.
			if (c instanceof Container && find((Container) c, type) != null) return find((Container) c, type);
		}
		return null;
	}

	@Test
	void theDayPreviewGivesItsSalesTaxesAndRefundsAndClosingTheBatchRecordsItsEnd() throws Exception {
		ReportDlg[] dlg = new ReportDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new ReportDlg(BarFrame.instance);
			setTheDay(dlg[0]);
			// The preview is rebuilt by a timer, so the test polls for its FROM line instead of
			// reading it at once.
			dlg[0].restartPreviewTimer();
		});
		await(() -> {
			try {
				return preview(dlg[0]).contains("FROM: " + DAY + " 00:00:00");
			} catch (Exception e) {
				return false;
			}
		});
		// Runs of spaces collapse to one, so the report's column padding does not matter to the
		// checks.
		String text = preview(dlg[0]).replaceAll(" +", " ");
		// the gross sales, as the overview's product total: the sale's 15.00 (GST 5 % and QST 9.975 %
		// of the taxed 10.00 only), the refunded bill's 5.00 line and its -5.00 minus line, and the
		// refund's net taken as taxes included: 15.00 + 0 + 4.35, GST 0.50 + 0.22, QST 1.00 + 0.43
		assertTrue(text.contains("Number 2\n"), text);
		assertTrue(text.contains("Total avant taxes 19.35\nGST 0.72\nQST 1.43\n"), text);
		assertTrue(text.contains("Product Price Total (before tax) 19.35\nGST 0.72\nQST 1.43\n"), text);
		// the refund of 5.00 counts as taxes included: 4.35 + 0.22 + 0.43
		assertTrue(text.contains("Transaction (Refund) 1\nTotal avant taxes -4.35\nGST -0.22\nQST -0.43\n"), text);
		// Matches the CASHRECEIVED of the two bills, 20.00 + 5.00, without the -3.50 cashback
		// taken off.
		assertTrue(text.contains("CASH 25.00\n"), text);

		// the batch field holds the open batch; printing it closes the batch at the range's end
		String open = dlg[0].curBatchIdx;
		SwingUtilities.invokeAndWait(() -> dlg[0].getValBatchID().setText(open));
		// The helper must be running before onPrint opens its two messages.
		answerMessages(2);
		SwingUtilities.invokeAndWait(() -> dlg[0].support.onPrint());
		int closed;
		// The newest SYSTEMINFO row is the batch just closed, and its VERSION holds the close
		// time, which is the range's end.
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT ID, VERSION FROM SYSTEMINFO ORDER BY ID DESC LIMIT 1")) {
			assertTrue(rs.next());
			assertEquals(DAY + " 23:59:59", rs.getString("VERSION"));
			closed = rs.getInt("ID");
		}
		// The dialog moves on to the next, open batch.
		assertEquals(String.valueOf(closed + 1), dlg[0].curBatchIdx);
		// The printed report reaches the listener asynchronously, so the test waits for it.
		await(() -> jobs.stream().anyMatch(j -> j.contains("Sales Report") && j.contains("Total avant taxes")));

		// batch N runs from the close of N-1 to its own close; the open batch from the last close to now
		SwingUtilities.invokeAndWait(() -> dlg[0].support.applyNewBatchID(String.valueOf(closed)));
		assertEquals(DAY + " 23:59:59", dlg[0].endTime);
		assertTrue(dlg[0].startTime.compareTo(dlg[0].endTime) < 0);
		SwingUtilities.invokeAndWait(() -> dlg[0].support.applyNewBatchID(String.valueOf(closed + 1)));
		assertEquals(DAY + " 23:59:59", dlg[0].startTime);
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
	}

	@Test
	void theShiftReportListsTheClerksBillsRefundsAndItemsAndPrintingItEndsTheShift() throws Exception {
		// The shift covers this clerk for the whole of DAY.
		Cmd_Settlement.ShiftReportData data = Cmd_Settlement.loadShiftData(new Cmd_Settlement.ShiftRef(clerk, "Report clerk", DAY + " 00:00:00", DAY + " 23:59:59"));
		ReportDlg[] dlg = new ReportDlg[1];
		SwingUtilities.invokeAndWait(() -> dlg[0] = new ReportDlg(BarFrame.instance, data));
		// Read at once with no wait, since the shift data is handed in already loaded.
		String text = preview(dlg[0]).replaceAll(" +", " ");
		// Two bills, and the one refunded bill at -5.00.
		assertTrue(text.contains("Number 2\nREFUND (1) -5.00\n"), text);
		assertTrue(text.contains("CASH 25.00\n"), text);
		assertTrue(text.contains("1x Wine ") && text.contains("1x Bread "), text);

		// The PRINT button is found by its text in the dialog's component tree.
		SwingUtilities.invokeAndWait(() -> ((AbstractButton) findText(dlg[0].getContentPane(), BarFrame.consts.PRINT())).doClick());
		await(() -> jobs.stream().anyMatch(j -> j.contains("END SHIFT") && j.contains("Report clerk")));
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT ANNIVERSARY FROM EMPLOYEE WHERE ID = " + clerk)) {
			assertTrue(rs.next());
			// Printing records the shift end in the clerk's ANNIVERSARY column.
			assertTrue(rs.getString(1).startsWith(DAY + " 23:59:59"));
		}
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
	}

	@Test
	void theZ2PreviewSetsTheBankCardsAgainstThePosCards() throws Exception {
		// the bank settled 10.00 on debit for a batch whose POS tenders were all cash
		sql("CREATE TABLE IF NOT EXISTS SYSTEMINFOZ2 (ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, VERSION VARCHAR(64),"
				+ " CREATED TIMESTAMP DEFAULT CURRENT_TIMESTAMP, BANK_DEBIT INTEGER, BANK_VISA INTEGER, BANK_MASTER INTEGER, BANK_AMEX INTEGER,"
				+ " BANK_OTHER INTEGER, BANK_TOTAL INTEGER, BANK_NOTE VARCHAR(255), BANK_UPDATED TIMESTAMP)");
		// Its VERSION is DAY's end, and its generated ID becomes the batch the Z2 preview reads.
		int z2 = sql("INSERT INTO SYSTEMINFOZ2 (VERSION, BANK_DEBIT) VALUES ('" + DAY + " 23:59:59', 1000)");
		ReportDlg[] dlg = new ReportDlg[1];
		SwingUtilities.invokeAndWait(() -> {
			dlg[0] = new ReportDlg(BarFrame.instance);
			// The Z2 choice is made in its own Swing call before the range and batch are set.
			dlg[0].getRbZ2Report().setSelected(true);
		});
		SwingUtilities.invokeAndWait(() -> {
			setTheDay(dlg[0]);
			dlg[0].getValBatchID().setText(String.valueOf(z2));
			dlg[0].restartPreviewTimer();
		});
		await(() -> {
			try {
				return preview(dlg[0]).contains("PERIOD     : " + DAY + " -> " + DAY);
			} catch (Exception e) {
				return false;
			}
		});
		String text = preview(dlg[0]).replaceAll(" +", " ");
		// the bank's cards against the POS cards (none): the cash takings are no variance
		assertTrue(text.contains("TENDER VARIANCE (BANK - POS)") && text.contains("TOTAL 10.00\n"), text);
		SwingUtilities.invokeAndWait(() -> dlg[0].dispose());
	}

	/** Sets the dialog's range to DAY, from 00:00:00 to 23:59:59. */
	private static void setTheDay(ReportDlg dlg) {
		// Year, month, day, hour, minute and second fields, in the same order for both ends of the
		// range.
		JTextField[] from = { dlg.getTfdYearFrom(), dlg.getTfdMonthFrom(), dlg.getTfdDayFrom(), dlg.getTfdHourFrom(), dlg.getTfdMinuteFrom(), dlg.getTfdSecondFrom() };
		JTextField[] to = { dlg.getTfdYearTo(), dlg.getTfdMonthTo(), dlg.getTfdDayTo(), dlg.getTfdHourTo(), dlg.getTfdMinuteTo(), dlg.getTfdSecondTo() };
		String[] start = { "2003", "04", "05", "00", "00", "00" }, end = { "2003", "04", "05", "23", "59", "59" };
		for (int i = 0; i < 6; i++) {
			from[i].setText(start[i]);
			to[i].setText(end[i]);
		}
	}

	private static Component findText(Container root, String text) {
		for (Component c : root.getComponents()) {
			// Returns the first button whose text equals the given text, searched depth-first, or
			// null.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return c;
			if (c instanceof Container) {
				Component found = findText((Container) c, text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
