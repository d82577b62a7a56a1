package org.fentaro.client.platform.bar.pannel;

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
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.dialog.ChangeDlg;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.uibeans.MenuButton;
import org.fentaro.client.platform.bar.uibeans.TableButton;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.Test;

/** The program as it starts: log in, open a table, tap one product, scan another, pay cash. */
class BarFrameSaleTest {
	private final List<byte[]> jobs = new CopyOnWriteArrayList<>();

	@Test
	void aTwoItemCashSaleIsStoredPrintedAndOpensTheDrawer() throws Exception {
		TestDb.start();
		CustOpts.custOps.setKeyAndValue("hasDrawer", "true");
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO CATEGORY (LANG1, DSP_INDEX) VALUES ('SALE-TEST', 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('ST-1', 'Cola', 'SALE-TEST', 199, 1, 1, 0, 1)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('ST-2', 'Chips', 'SALE-TEST', 449, 1, 1, 0, 2)");
			st.executeUpdate("INSERT INTO DINING_TABLE (NAME, DSP_INDEX, STATUS) VALUES ('ST', 0, 0)");
			st.executeUpdate("DELETE FROM HARDWARE");
			st.executeUpdate("INSERT INTO HARDWARE (ID, NAME, CATEGORY, IP, STATUS) VALUES (1, 'Receipt', 0, '127.0.0.3', 0)");
		}
		ServerSocket printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.3"));
		Thread listener = new Thread(() -> {
			while (!printer.isClosed()) {
				try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
					ByteArrayOutputStream job = new ByteArrayOutputStream();
					in.transferTo(job);
					jobs.add(job.toByteArray());
				} catch (Exception closed) {
					return;
				}
			}
		});
		listener.setDaemon(true);
		listener.start();

		Thread start = new Thread(() -> {
			try {
				BarFrame.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		start.setDaemon(true);
		start.start();
		LoginDlg login = (LoginDlg) waitFor(w -> w instanceof LoginDlg && w.isShowing());
		onEdt(() -> {
			find(login, JPasswordField.class, f -> true).setText("5550100103");
			find(login, AbstractButton.class, b -> true).doClick();
		});
		waitFor(w -> w instanceof BarFrame && w.isShowing() && BarFrame.instance == w);
		BarFrame frame = BarFrame.instance;
		SalesPanel sales = (SalesPanel) frame.panels[2];

		onEdt(() -> find(frame.panels[0], TableButton.class, b -> "ST".equals(b.getTableName())).doClick());
		onEdt(() -> {
			BarFrame.menuPanel.swithCategory("SALE-TEST");
			find(BarFrame.menuPanel, MenuButton.class, b -> "Cola".equals(b.getText())).doClick();
			sales.sharpPosPanel.tfdQTY.setText("ST-2");
			sales.sharpPosPanel.tfdQTY.postActionEvent();
		});
		onEdt(() -> {
			List<Dish> lines = sales.billPanel.getOrderedDishAry();
			assertEquals(2, lines.size());
			assertEquals("7.45", sales.billPanel.valTotlePrice.getText());
			find(sales, AbstractButton.class, b -> BarFrame.consts.CASH().equals(b.getText())).doClick();
		});
		PayDlg pay = BarFrame.payDlg;
		SwingUtilities.invokeLater(() -> {
			find(pay, JTextField.class, f -> true).setText("10.00");
			find(pay, AbstractButton.class, b -> BarFrame.consts.OK().equals(b.getText())).doClick();
		});
		ChangeDlg change = (ChangeDlg) waitFor(w -> w instanceof ChangeDlg && w.isShowing());
		SwingUtilities.invokeLater(() -> change.setVisible(false));

		int billId = sales.billPanel.getBillID();
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(
				"SELECT STATUS, TOTAL, CASHRECEIVED, CASHBACK FROM BILL WHERE ID = " + billId)) {
			assertTrue(rs.next());
			assertEquals(60, rs.getInt(1));
			assertEquals(745, rs.getInt(2));
			assertEquals(1000, rs.getInt(3));
			assertEquals(-255, rs.getInt(4));
		}
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(
				"SELECT SUM(TOTALPRICE), MIN(DELETED), MAX(DELETED), COUNT(*) FROM OUTPUT WHERE FOLDERID = " + billId)) {
			assertTrue(rs.next());
			assertEquals(648, rs.getInt(1));
			assertEquals(60, rs.getInt(2));
			assertEquals(60, rs.getInt(3));
			assertEquals(2, rs.getInt(4));
		}
		long deadline = System.currentTimeMillis() + 10_000;
		while (jobs.size() < 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
		String receipt = "", drawer = "";
		for (byte[] job : jobs) {
			String text = new String(job, Charset.forName("ISO-8859-1"));
			if (text.contains("Cola")) receipt = text;
			else drawer = text;
		}
		assertTrue(receipt.contains("Chips") && receipt.contains("7.45") && receipt.contains("2.55"), receipt);
		assertTrue(receipt.contains("\u001dV"), "the receipt is cut");
		assertTrue(drawer.startsWith("\u001bp"), "the drawer is kicked");
		printer.close();
	}

	private static Window waitFor(Predicate<Window> test) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < deadline) {
			for (Window w : Window.getWindows())
				if (test.test(w)) return w;
			Thread.sleep(100);
		}
		throw new AssertionError("window did not show");
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		if (root instanceof javax.swing.RootPaneContainer && root != ((javax.swing.RootPaneContainer) root).getContentPane())
			return find(((javax.swing.RootPaneContainer) root).getContentPane(), type, test);
		return null;
	}
}
