package org.fentaro.client.platform.bar.web_srm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.dialog.report.ReportSupport;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.MenuPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.web_srm.utiles.KeyStoreUtils;
import org.fentaro.client.platform.bar.web_srm.utiles.UtilesFormatterDonnees;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The three WEB-SRM jobs against the stand-in (stubs/websrm), then the amount/date rules and the signature check. */
class MevUtilsTest {
	/**
	 * A loopback address of its own, so this sink's port 9100 does not clash with the printer
	 * socket in PrintServiceTest.
	 */
	private static final String PRINTER = "127.0.0.41";
	private static Process standIn;
	private static Path standInDir;
	private static String url;

	@BeforeAll
	static void startStandIn() throws Exception {
		TestDb.start();
		BarFrame.consts = new BarDlgConst1();
		standInDir = Files.createTempDirectory("websrm");
		int port;
		// Binding port 0 gets a port the OS reports free, and the socket is closed at once so the
		// child process can bind that port.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		// Starts the current JDK's java launcher in source-file mode with the data directory and
		// port; stderr is merged into stdout so one reader sees all output.
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/websrm/WebSrmStandIn.java", standInDir.toString(), String.valueOf(port)).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// Blocks until the child prints its first line, which must mention listening, so no test
		// runs before the server accepts requests.
		String line = out.readLine();
		assertTrue(line != null && line.contains("listening"), String.valueOf(line));
		// A daemon thread keeps reading the rest of the output so the child does not stall on a
		// full pipe, and this thread does not keep the JVM alive.
		Thread drain = new Thread(() -> out.lines().forEach(l -> {}));
		drain.setDaemon(true);
		drain.start();
		url = "http://127.0.0.1:" + port + "/";
		CustOpts.custOps.setKeyAndValue(MevUtils.URL_KEY, url);

		// the bill printer: takes the jobs and drops them
		ServerSocket printer = new ServerSocket(9100, 10, InetAddress.getByName(PRINTER));
		// Accepts jobs one after another and reads each to its end; an exception from accept or
		// the read ends the thread.
		Thread sink = new Thread(() -> {
			while (true) {
				try (Socket s = printer.accept()) {
					s.getInputStream().readAllBytes();
				} catch (Exception closed) {
					return;
				}
			}
		});
		sink.setDaemon(true);
		sink.start();
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	@Test
	void replaceThenDeleteCertificateChangesKeystoreAndSettings() throws Exception {
		// After enrolment both settings must hold values, and the service must have written a
		// certificate file named by the thumbprint of the keystore certificate with that serial.
		MevUtils.askWebMevToSignTheCertificates("REM");
		String serial = BarOption.getCertificateSerialNumberSRS();
		assertNotNull(BarOption.getCertifiedDeviceId());
		assertNotNull(CustOpts.custOps.getValue("certificateSerialNumberWebSRM"));
		String thumbprint = KeyStoreUtils.GetCertificateThumbprint(serial);
		assertTrue(Files.exists(standInDir.resolve("certs").resolve(thumbprint + ".cer")), "the stand-in issued " + thumbprint);

		// Deletion must clear both settings, remove the keystore alias and make the service delete
		// the certificate file.
		MevUtils.askWebMevToDeleteTheCertificates();
		assertNull(BarOption.getCertificateSerialNumberSRS());
		assertNull(BarOption.getCertifiedDeviceId());
		assertFalse(KeyStoreUtils.load().containsAlias(KeyStoreUtils.ALIAS));
		assertFalse(Files.exists(standInDir.resolve("certs").resolve(thumbprint + ".cer")));
	}

	@Test
	void printedBillIsBatchedKeptOfflineAndSentOnceTheServiceIsUp() throws Exception {
		MevUtils.askWebMevToSignTheCertificates("REM");
		BillPanel bill = printedBill();
		// Printing the bill has already queued its transaction, before any flush.
		assertTrue(MevUtils.isBillIdAlreayInMevBatch(bill.getBillID()));

		// With no URL the flush cannot send, and the row must stay in the batch rather than be
		// dropped.
		CustOpts.custOps.setKeyAndValue(MevUtils.URL_KEY, null);
		MevUtils.flushBatchWithCurTransaction();
		assertTrue(MevUtils.isBillIdAlreayInMevBatch(bill.getBillID()), "kept while the service is not reachable");

		CustOpts.custOps.setKeyAndValue(MevUtils.URL_KEY, url);
		MevUtils.flushBatchWithCurTransaction();
		assertFalse(MevUtils.isBillIdAlreayInMevBatch(bill.getBillID()));
		// The service stores each received body as a file whose name starts with its kind; a trans
		// file must carry this bill's number and the dish.
		assertTrue(received("trans").anyMatch(s -> s.contains("\"noTrans\": \"" + bill.getBillID() + "\"") && s.contains("\"descr\": \"Coffee\"")));
	}

	@Test
	void userDocumentIsSignedSentAndStored() throws Exception {
		MevUtils.askWebMevToSignTheCertificates("REM");
		int userId = 77;
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO EVALUATION (STARTTIME, EMPLOYEEID) VALUES ('" + LocalDate.now() + " 08:00:00', " + userId + ")");
		}
		LocalDate today = LocalDate.now();
		ReportSupport.printDocument(userId, "Ann Roy", "1 rue Principale", today.getYear(), today.getMonthValue(), today.getDayOfMonth(),
				"123456789RT0001", "1234567890TQ0001");
		// The document is stored in CUSTOMIZATIONS under the user id as KEY, with a positive
		// STATUS.
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT STATUS FROM CUSTOMIZATIONS WHERE KEY = ?")) {
			ps.setString(1, String.valueOf(userId));
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next(), "the document is stored");
				assertTrue(rs.getInt(1) > 0);
			}
		}
		// The sent document starts with the two tax numbers and the user name as
		// semicolon-separated fields.
		assertTrue(received("doc").anyMatch(s -> s.startsWith("RT=123456789RT0001;TQ=1234567890TQ0001;UT=Ann Roy;")));
	}

	@Test
	void amountsAreSignedNineDigitsTwoDecimalsAndDatesFourteenDigits() {
		// Sign, nine integer digits, two decimals: -3.5 becomes -000000003.50.
		assertEquals("-000000003.50", UtilesFormatterDonnees.formatterMontant(-3.5f));
		// 0.125f rounds up to .13, and a positive amount always carries +.
		assertEquals("+000000000.13", UtilesFormatterDonnees.formatterMontant(0.125f));
		// The String overload accepts a leading space and rounds 1234.565 up to 1234.57.
		assertEquals("+000001234.57", UtilesFormatterDonnees.formatterMontant(" 1234.565"));
		// Calendar months start at 0, so month index 2 prints as 03; the layout is yyyyMMddHHmmss
		// with no separators.
		assertEquals("20240305070809", UtilesFormatterDonnees.GetDateHeureFormatté(new GregorianCalendar(2024, 2, 5, 7, 8, 9).getTime()));
	}

	@Test
	void transactionChangedAfterSigningIsRefusedAndStaysQueued() throws Exception {
		MevUtils.askWebMevToSignTheCertificates("REM");
		BillPanel bill = printedBill();
		try (Statement st = PIMDBModel.getStatement()) {
			// Changing the stored JSON after signing makes the signature no longer match, so the
			// flush must refuse the row and keep it.
			st.executeUpdate("UPDATE WEBSRMBATCH SET JSONTOSEND = REPLACE(JSONTOSEND, 'Coffee', 'Water')");
		}
		MevUtils.flushBatchWithCurTransaction();
		assertTrue(MevUtils.isBillIdAlreayInMevBatch(bill.getBillID()));
		// Empties the batch so the altered row does not reach flushes in later tests.
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("DELETE FROM WEBSRMBATCH");
		}
	}

	@Test
	void anErrorPageInsteadOfTheServiceKeepsTheTransactionQueued() throws Exception {
		MevUtils.askWebMevToSignTheCertificates("REM");
		BillPanel bill = printedBill();
		// Answers every path with a 502 and an HTML body, so the flush gets a page instead of a
		// service reply.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", x -> {
			byte[] page = "<html>502 Bad Gateway</html>".getBytes();
			x.sendResponseHeaders(502, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		proxy.start();
		try {
			CustOpts.custOps.setKeyAndValue(MevUtils.URL_KEY, "http://127.0.0.1:" + proxy.getAddress().getPort() + "/");
			MevUtils.flushBatchWithCurTransaction();
			assertTrue(MevUtils.isBillIdAlreayInMevBatch(bill.getBillID()), "kept for the next flush");
		} finally {
			// Stops the server, points back at the service, then empties the batch so the queued
			// row does not leak into later tests.
			proxy.stop(0);
			CustOpts.custOps.setKeyAndValue(MevUtils.URL_KEY, url);
			try (Statement st = PIMDBModel.getStatement()) {
				st.executeUpdate("DELETE FROM WEBSRMBATCH");
			}
		}
	}

	/** A bill of two coffees printed before payment. */
	private static BillPanel printedBill() throws Exception {
		// Replaces any HARDWARE rows so the bill printer resolves to the sink address.
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("DELETE FROM HARDWARE");
			st.executeUpdate("INSERT INTO HARDWARE (ID, NAME, IP) VALUES (1, 'Bill', '" + PRINTER + "')");
		}
		BarFrame.menuPanel = new MenuPanel(null);
		int billId;
		// Two coffees at 350 cents come to 700; the stored TOTAL of 805 is 15% more.
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"INSERT INTO BILL (TABLEID, BILLINDEX, TOTAL, STATUS) VALUES ('T7', '1', 805, 0)", Statement.RETURN_GENERATED_KEYS)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				billId = keys.getInt(1);
			}
		}
		BillPanel bill = new BillPanel(null, BarFrame.consts);
		bill.setBillID(billId);
		Dish coffee = new Dish(0, "FOOD", "", "Coffee", "Coffee", "");
		coffee.setPrice(350);
		coffee.setNum(2);
		coffee.setGst(1);
		coffee.setQst(1);
		bill.addContentToList(coffee);
		// Printing the temporary bill is the step after which the tests expect the transaction in
		// the batch.
		PrintService.printTemporaryBill(bill, bill.getOrderedDishAry(), true);
		return bill;
	}

	private static Stream<String> received(String prefix) throws Exception {
		// Keeps files whose names start with the prefix and reads each one lazily; a read failure
		// surfaces wrapped in IllegalStateException.
		return Files.list(standInDir.resolve("received")).filter(p -> p.getFileName().toString().startsWith(prefix)).map(p -> {
			try {
				return Files.readString(p);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}
}
