/*
 * Exercises cloud sync against a remote database reached through an in-process SSH server, in
 * three tests. They cover a full upload followed by a first-start download on an emptied terminal,
 * the merge of remote settings into local options, and the per-bill upload, download cursor and
 * conflict rules. The options table is copied before any test, pointed at the SSH server, and
 * restored and saved afterwards. A polling thread reads and dismisses the message boxes the sync
 * shows, and waitFor blocks until the expected ones have been collected. Random licence numbers
 * keep each run's remote rows apart.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.sshd.server.SshServer;
import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.startup.DepanneurStartupSync;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ssh.SshStandIn;

/**
 * Cloud config and sales over MySQL through SSH, against the MariaDB that .ci/run starts (database
 * taostyle, login pos/pos) reached through the SSH stand-in.
 */
class CloudSalesSyncTest {
	/**
	 * Started once in tunnel and stopped in restore; its port is written into the options.
	 */
	private static SshServer ssh;
	/**
	 * Every option as it was before the tests changed any, written back in restore.
	 */
	private static final Hashtable<Object, Object> saved = new Hashtable<>();
	/**
	 * One current timestamp for each inserted row, so new bills count as recent for the upload.
	 */
	private static final String NOW = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

	@BeforeAll
	static void tunnel() throws Exception {
		TestDb.start();
		// The copy is taken before any key is set below, so restore can undo all of them.
		saved.putAll(CustOpts.custOps.hash);
		// Port 0 lets the server pick a free port, which getPort reads back.
		ssh = SshStandIn.start(0, "cloud", "tunnel-pw");
		CustOpts.custOps.setKeyAndValue("sshHost", "127.0.0.1");
		CustOpts.custOps.setKeyAndValue("sshPort", String.valueOf(ssh.getPort()));
		CustOpts.custOps.setKeyAndValue("sshUser", "cloud");
		CustOpts.custOps.setKeyAndValue("sshPassword", "tunnel-pw");
		CustOpts.custOps.setKeyAndValue("mysqlUser", "pos");
		CustOpts.custOps.setKeyAndValue("mysqlPassword", "pos");
	}

	@AfterAll
	static void restore() throws Exception {
		ssh.stop(true);
		// Cleared and refilled while holding the table's own lock, so no other thread sees it half
		// restored.
		synchronized (CustOpts.custOps.hash) {
			CustOpts.custOps.hash.clear();
			CustOpts.custOps.hash.putAll(saved);
		}
		// Persists the restored options so the test values do not remain saved.
		CustOpts.custOps.saveData();
	}

	/** Upload to server, then a depanneur first start on an emptied terminal brings shop and sales back. */
	@Test
	void uploadThenFirstInitDownloadRestoresProductsSettingsAndSales() throws Exception {
		// A random licence in 200000..899999 separates this run's remote rows from those of
		// earlier runs on the same server.
		String licence = String.valueOf(ThreadLocalRandom.current().nextInt(200_000, 900_000));
		BarOption.setLicense(licence);
		BarOption.setBillHeadInfo("Cloud Shop");
		CustOpts.custOps.setKeyAndValue("Depanneur", "true");
		CustOpts.custOps.setKeyAndValue("uploadsales", "true");
		CustOpts.custOps.setKeyAndValue("downloadsales", "true");
		int productId;
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO CATEGORY (LANG1, DSP_INDEX) VALUES ('CLOUD-CAT', 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('CL-1', 'Cloud cola', 'CLOUD-CAT', 199, 1, 1, 0, 1)");
			productId = id(st, "SELECT ID FROM PRODUCT WHERE CODE = 'CL-1'");
			st.executeUpdate("INSERT INTO BILL (CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL, EMPLOYEEID) VALUES ('" + NOW + "', '" + NOW + "', 'CLOUD-T', '1', 60, 398, 1)");
			int bill = id(st, "SELECT MAX(ID) FROM BILL WHERE TABLEID = 'CLOUD-T'");
			// The line points to the bill through FOLDERID and to the product by id; the final
			// join relies on both.
			st.executeUpdate("INSERT INTO OUTPUT (SUBJECT, CONTACTID, PRODUCTID, AMOUNT, TOTALPRICE, DISCOUNT, EMPLOYEEID, TIME, CATEGORY, FOLDERID, DELETED) VALUES ('CLOUD-T', 1, " + productId + ", 2, 398, 0, 1, '" + NOW + "', '" + NOW + "', " + bill + ", 60)");
		}
		List<String> messages = new CopyOnWriteArrayList<>();
		// Starts true so the closer keeps polling until the finally block turns it off.
		AtomicBoolean closing = new AtomicBoolean(true);
		Thread closer = new Thread(() -> closeMessages(messages, closing));
		closer.setDaemon(true);
		closer.start();
		try {
			// Completion is taken from the message boxes it shows; waitFor polls until all three
			// have been seen.
			CloudProductSyncService.uploadAllConfigTables(null);
			waitFor(messages, "Upload Completed", "Bill upload completed", "Output upload completed");
			assertFalse(messages.stream().anyMatch(m -> m.contains("failed")), messages.toString());

			try (Statement st = PIMDBModel.getStatement()) {
				// Empties sales and products so that only the download can bring them back.
				st.executeUpdate("DELETE FROM OUTPUT");
				st.executeUpdate("DELETE FROM BILL");
				st.executeUpdate("DELETE FROM PRODUCT");
			}
			// Precondition: the first-init marker must still be unset before the startup sync.
			assertTrue(BarOption.isFirstInit());
			AtomicBoolean finished = new AtomicBoolean();
			// The callback sets finished, which is checked once the download messages have
			// arrived.
			DepanneurStartupSync.runBlockingSyncIfNeeded(null, () -> finished.set(true));
			waitFor(messages, "Download Completed", "Bill download completed", "Output download completed");
			assertTrue(finished.get());
			assertFalse(BarOption.isFirstInit(), "the first-init marker is written");
			// The downloaded configuration must not replace this terminal's licence.
			assertEquals(licence, BarOption.getLicense());
			assertFalse(messages.stream().anyMatch(m -> m.contains("failed")), messages.toString());
		} finally {
			// Stops the closer even when an assertion fails, so it does not go on dismissing
			// dialogs.
			closing.set(false);
		}
		// The join needs the bill, its line and the product together, so one row shows that all
		// three came back.
		try (Statement st = PIMDBModel.getReadOnlyStatement();
				ResultSet rs = st.executeQuery("SELECT B.STATUS, B.TOTAL, O.TOTALPRICE, P.CODE, B.CLOUD_SYNC_STATUS FROM BILL B "
						+ "JOIN OUTPUT O ON O.FOLDERID = B.ID JOIN PRODUCT P ON P.ID = O.PRODUCTID WHERE B.TABLEID = 'CLOUD-T'")) {
			assertTrue(rs.next(), "the sale and its line come back, tied to the downloaded product");
			assertEquals(60, rs.getInt(1));
			assertEquals(398, rs.getInt(2));
			assertEquals(398, rs.getInt(3));
			assertEquals("CL-1", rs.getString(4));
			// The restored bill carries sync status 1.
			assertEquals(1, rs.getInt(5));
		}
	}

	/** Remote config replaces the settings but keeps the licence and the cloud login of this terminal. */
	@Test
	void remoteConfigKeepsTheLocalLicenceAndConnectionSettings() {
		// Licence, bill head, activation counter and SSH host must survive the merge; only
		// ShopName is expected to take the remote value.
		Hashtable<Object, Object> hash = new Hashtable<>(Map.of("License", "4242", "BillHeadInfo", "Mine",
				"ActivateTimeLeft", "8640000000", "sshHost", "127.0.0.1", "ShopName", "Local"));
		// The remote map also offers a licence, which must not overwrite the local one.
		CloudConfigSyncService.mergeRemoteConfiguration(hash, new HashMap<>(Map.of("ShopName", "Template", "License", "10093")), false);
		assertEquals("4242", hash.get("License"));
		assertEquals("Mine", hash.get("BillHeadInfo"));
		assertEquals("8640000000", hash.get("ActivateTimeLeft"));
		assertEquals("127.0.0.1", hash.get("sshHost"));
		assertEquals("Template", hash.get("ShopName"));
	}

	/** Cursor, conflict and acknowledgement of the sales tables, with a second terminal writing the remote side. */
	@Test
	void salesCursorConflictAndAcknowledgement() throws Exception {
		// The random licence is also the person_id that every remote query below filters on.
		int person = ThreadLocalRandom.current().nextInt(200_000, 900_000);
		BarOption.setLicense(String.valueOf(person));
		int own;
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO BILL (CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL) VALUES ('" + NOW + "', '" + NOW + "', 'RULE-T', '1', 1, 500)");
			own = id(st, "SELECT MAX(ID) FROM BILL WHERE TABLEID = 'RULE-T'");
			// A paid bill with an old timestamp, expected to stay out of the upload.
			st.executeUpdate("INSERT INTO BILL (CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL) VALUES ('2000-01-01 10:00:00', '2000-01-01 10:00:00', 'RULE-OLD', '1', 60, 100)");
		}
		try (CloudSyncSupport.CloudTunnelManager.RemoteContext ctx = CloudSyncSupport.CloudTunnelManager.open()) {
			Connection remote = ctx.getConnection();
			SalesSyncService.upload(remote, "BILL");
			// The format is count/max status, so 1/1 means one remote row that still has status 1.
			assertEquals("1/1", remoteBills(remote, person, "RULE-T"));
			assertEquals("0/0", remoteBills(remote, person, "RULE-OLD"), "only recent bills are sent");
			try (Statement st = PIMDBModel.getStatement()) {
				st.executeUpdate("UPDATE BILL SET STATUS = 60 WHERE ID = " + own);
			}
			SalesSyncService.upload(remote, "BILL");
			assertEquals("1/60", remoteBills(remote, person, "RULE-T"), "the payment after the first upload updates the same remote row");

			// A bill from another terminal for the same person, with a local id of its own,
			// written straight into the remote table.
			try (PreparedStatement ps = remote.prepareStatement("INSERT INTO Bill (person_id, local_id, CREATETIME, OPENTIME, TABLEID, BILLINDEX, STATUS, TOTAL) VALUES (?, 777777, ?, ?, 'OTHER-T', '1', 60, 900)")) {
				ps.setInt(1, person);
				ps.setString(2, NOW);
				ps.setString(3, NOW);
				ps.executeUpdate();
			}
			SalesDownloadStore.Result first = SalesSyncService.download(remote, "BILL");
			assertEquals(1, first.updated, first.summary("Bill"));
			assertEquals("1/", local("SELECT COUNT(*), NULL FROM BILL WHERE TABLEID = 'RULE-T'"), "the own uploaded bill is recognised, not doubled");
			SalesSyncService.upload(remote, "BILL");
			assertEquals("1/60", remoteBills(remote, person, "OTHER-T"), "a downloaded bill is never sent back");
			assertEquals(0, SalesSyncService.download(remote, "BILL").updated, "nothing new after the cursor");

			// A remote change after the cursor makes the bill come down once more.
			remote.createStatement().executeUpdate("UPDATE Bill SET STATUS = 100 WHERE person_id = " + person + " AND local_id = 777777");
			assertEquals(1, SalesSyncService.download(remote, "BILL").updated);
			// COMMENT is null locally, which local renders as nothing after the slash.
			assertEquals("100/", local("SELECT STATUS, COMMENT FROM BILL WHERE TABLEID = 'OTHER-T'"));

			try (Statement st = PIMDBModel.getStatement()) {
				// A local edit after the last download turns the next remote change into a
				// conflict.
				st.executeUpdate("UPDATE BILL SET COMMENT = 'kept here' WHERE TABLEID = 'OTHER-T'");
			}
			remote.createStatement().executeUpdate("UPDATE Bill SET STATUS = 60 WHERE person_id = " + person + " AND local_id = 777777");
			SalesDownloadStore.Result conflict = SalesSyncService.download(remote, "BILL");
			// The conflicting remote update is counted as skipped, and the row keeps both the
			// local comment and the earlier status 100.
			assertEquals(1, conflict.skipped, conflict.summary("Bill"));
			assertEquals("100/kept here", local("SELECT STATUS, COMMENT FROM BILL WHERE TABLEID = 'OTHER-T'"));
		}
	}

	/**
	 * Returns count/max status of the person's remote bills for one table; with no rows MAX is
	 * null, which getInt reads as 0, giving 0/0.
	 */
	private static String remoteBills(Connection remote, int person, String table) throws Exception {
		try (PreparedStatement ps = remote.prepareStatement("SELECT COUNT(*), MAX(STATUS) FROM Bill WHERE person_id = ? AND TABLEID = ?")) {
			ps.setInt(1, person);
			ps.setString(2, table);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getInt(1) + "/" + rs.getInt(2);
			}
		}
	}

	/**
	 * Formats the first row as first/second column with a null second column shown as empty; fails
	 * the test when the query returns no row.
	 */
	private static String local(String sql) throws Exception {
		try (Statement st = PIMDBModel.getReadOnlyStatement(); ResultSet rs = st.executeQuery(sql)) {
			assertTrue(rs.next());
			return rs.getString(1) + "/" + (rs.getString(2) == null ? "" : rs.getString(2));
		}
	}

	/**
	 * Reads the first column of the first row, here the id of a row just inserted.
	 */
	private static int id(Statement st, String sql) throws Exception {
		try (ResultSet rs = st.executeQuery(sql)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** Reads and closes every message box the sync shows, as a user clicking OK. */
	private static void closeMessages(List<String> messages, AtomicBoolean closing) {
		// Each pass scans all windows and then sleeps 50 ms; an interrupt ends the loop.
		while (closing.get()) {
			for (Window w : Window.getWindows()) {
				JOptionPane pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w) : null;
				// The client property marks a pane as read, so a dialog still showing on the next
				// pass is not recorded twice before dispose runs.
				if (pane != null && pane.getClientProperty("read") == null) {
					pane.putClientProperty("read", Boolean.TRUE);
					messages.add(((JDialog) w).getTitle() + ": " + pane.getMessage());
					// Disposed on the event dispatch thread, where Swing components are meant to
					// be changed.
					SwingUtilities.invokeLater(w::dispose);
				}
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Depth-first search of the component tree, returning the first pane found or null.
	 */
	private static JOptionPane find(Container root) {
		for (Component c : root.getComponents()) {
			if (c instanceof JOptionPane) return (JOptionPane) c;
			if (c instanceof Container) {
				JOptionPane found = find((Container) c);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void waitFor(List<String> messages, String... parts) throws InterruptedException {
		// Two-minute limit; each check needs every part to appear in some message, in any order.
		long deadline = System.currentTimeMillis() + 120_000;
		while (System.currentTimeMillis() < deadline) {
			boolean all = true;
			for (String part : parts) all &= messages.stream().anyMatch(m -> m.contains(part));
			if (all) return;
			Thread.sleep(100);
		}
		// The failure lists the expected parts and every message collected, to show which one
		// never came.
		fail("missing " + String.join(", ", parts) + " in " + messages);
	}
}
