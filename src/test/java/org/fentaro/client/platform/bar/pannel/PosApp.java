package org.fentaro.client.platform.bar.pannel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;

/**
 * Test helper: the program started as BarFrame.main starts it (on TestDb), logged in as the manager,
 * with its receipt printer at a local listener that keeps the jobs as text.
 */
public final class PosApp {
	/** The print jobs received, decoded as ISO-8859-1. */
	public static final List<String> jobs = new CopyOnWriteArrayList<>();
	private static ServerSocket printer;
	private static Connection db;

	private PosApp() {}

	/** The running window, started and logged in on the first call. */
	public static synchronized BarFrame start() throws Exception {
		TestDb.start();
		activate();
		if (printer == null) {
			printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.6"));
			Thread listener = new Thread(() -> {
				while (true) {
					try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
						ByteArrayOutputStream job = new ByteArrayOutputStream();
						in.transferTo(job);
						jobs.add(new String(job.toByteArray(), Charset.forName("ISO-8859-1")));
					} catch (Exception e) {
						return;
					}
				}
			});
			listener.setDaemon(true);
			listener.start();
		}
		// the listener is the receipt printer, also after a test that set another one or another menu
		if (BarFrame.menuPanel == null || BarFrame.menuPanel.getParent() == null || BarFrame.menuPanel.getPrinters().length == 0
				|| !"127.0.0.6".equals(BarFrame.menuPanel.getPrinters()[0].getIp())) {
			update("DELETE FROM HARDWARE");
			update("INSERT INTO HARDWARE (ID, NAME, CATEGORY, IP, STATUS) VALUES (1, 'Receipt', 0, '127.0.0.6', 0)");
			if (BarFrame.instance != null) onEdt(() -> BarFrame.instance.initComponent());
		}
		// a window another test left is built anew when its texts are no longer the current ones
		if (BarFrame.instance != null && find(BarFrame.instance.panels[2], AbstractButton.class, b -> BarFrame.consts.CASH().equals(b.getText())) == null)
			onEdt(() -> BarFrame.instance.initComponent());
		if (BarFrame.instance == null || !BarFrame.instance.isShowing()) {
			Thread main = new Thread(() -> {
				try {
					BarFrame.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			main.setDaemon(true);
			main.start();
			Window login = waitFor(w -> w instanceof LoginDlg && w.isShowing());
			onEdt(() -> {
				find(login, JPasswordField.class, f -> true).setText("5550100102");
				find(login, AbstractButton.class, b -> true).doClick();
			});
			waitFor(w -> w instanceof BarFrame && w.isShowing() && w == BarFrame.instance);
		}
		LoginDlg.setUSERTYPE(2);
		return BarFrame.instance;
	}

	/** The three settings a successful activation writes (the activation stand-in always refuses): a payment needs them. */
	public static void activate() {
		CustOpts.custOps.setKeyAndValue("License", "1");
		CustOpts.custOps.setKeyAndValue("ActivateTimeLeft", String.valueOf(8640000000L));
		CustOpts.custOps.setKeyAndValue("LastSuccessStr", String.valueOf(System.currentTimeMillis()));
	}

	public static SalesPanel sales() {
		return (SalesPanel) BarFrame.instance.panels[2];
	}

	/** Opens the first bill of a table (made when missing) in the sales screen, as a tap on it does. */
	public static BillPanel openTable(String name) throws Exception {
		if (queryInt("SELECT COUNT(*) FROM DINING_TABLE WHERE NAME = '" + name + "'") == 0)
			update("INSERT INTO DINING_TABLE (NAME, DSP_INDEX, STATUS) VALUES ('" + name + "', 0, 0)");
		onEdt(() -> BarFrame.instance.switchMode(0));
		click(BarFrame.instance.panels[0], name);
		return sales().billPanel;
	}

	/** Clicks the showing button with this text later on the event thread, as a tap does, and waits unless it opened a modal dialog. */
	public static void click(Container root, String text) throws Exception {
		AbstractButton[] button = new AbstractButton[1];
		onEdt(() -> button[0] = find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing()));
		if (button[0] == null) throw new AssertionError("no button " + text);
		SwingUtilities.invokeLater(button[0]::doClick);
		onEdt(() -> {});
	}

	public static Window waitFor(Predicate<Window> test) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < deadline) {
			for (Window w : Window.getWindows())
				if (test.test(w)) return w;
			Thread.sleep(50);
		}
		throw new AssertionError("window did not show");
	}

	/** The showing dialog of this class. */
	public static <T extends Window> T dialog(Class<T> type) throws InterruptedException {
		return type.cast(waitFor(w -> type.isInstance(w) && w.isShowing()));
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		if (root instanceof RootPaneContainer && root != ((RootPaneContainer) root).getContentPane())
			return find(((RootPaneContainer) root).getContentPane(), type, test);
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A session of its own, so the program's threads on the shared connection cannot close these results. */
	private static Connection db() throws Exception {
		if (db == null) db = DriverManager.getConnection("jdbc:hsqldb:hsql://localhost:" + CustOpts.custOps.getValue("dbport") + "/pim", "SA", "");
		return db;
	}

	public static int queryInt(String sql) throws Exception {
		try (Statement st = db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	public static String queryString(String sql) throws Exception {
		try (Statement st = db().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** Runs an INSERT, UPDATE or DELETE; gives the rows changed. */
	public static int update(String sql) throws Exception {
		try (Statement st = db().createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	/** Runs an INSERT into a table with an identity ID and gives the new ID. */
	public static int insert(String sql) throws Exception {
		try (Statement st = db().createStatement()) {
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : 0;
			}
		}
	}
}
