/*
 * Starts an HSQLDB server on a free port with a new file database and tests DatabaseHostSwitch.
 * prepare opens a connection through the given opener. replace swaps it in only when the current
 * connection is in auto-commit. A refused swap must throw, close the replacement, keep the current
 * connection and skip the persist callback. An accepted swap runs the callback, closes the old
 * connection and returns the new one.
 */
package org.fentaro.client.platform.pimmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hsqldb.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseHostSwitchTest {
	static Server server;
	static String port;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 yields a free port, kept as text because the url helper takes strings.
		try (ServerSocket s = new ServerSocket(0)) { port = String.valueOf(s.getLocalPort()); }
		server = new Server();
		server.setSilent(true);
		server.setLogWriter(null);
		server.setDatabaseName(0, "pim");
		// A new temporary directory each run, so the tables created below never exist already.
		server.setDatabasePath(0, "file:" + Files.createTempDirectory("hostswitch") + "/pim");
		server.setPort(Integer.parseInt(port));
		server.start();
		try (Connection c = open(); Statement st = c.createStatement()) {
			st.execute("CREATE TABLE PRODUCT (ID INT, STOCK1 INT, STOCK2 INT, STOCK3 INT)");
			st.execute("CREATE TABLE BILL (ID INT)");
			st.execute("CREATE TABLE DINING_TABLE (NAME VARCHAR(20))");
		}
	}

	@AfterAll
	static void stopServer() { server.stop(); }

	static Connection open() throws SQLException {
		return DriverManager.getConnection(DatabaseHostSwitch.url("localhost", port), "SA", "");
	}

	@Test
	void switchIsRefusedInsideATransactionAndAcceptedOtherwise() throws Exception {
		Connection current = open();
		// Turning auto-commit off puts the current connection inside a transaction, the case
		// replace must refuse.
		current.setAutoCommit(false);
		Connection replacement = DatabaseHostSwitch.prepare("localhost", port, url -> DriverManager.getConnection(url, "SA", ""));
		AtomicBoolean persisted = new AtomicBoolean();
		SQLException refused = assertThrows(SQLException.class, () -> DatabaseHostSwitch.replace(current, replacement, () -> persisted.set(true)));
		assertTrue(refused.getMessage().contains("transaction"));
		assertTrue(replacement.isClosed());
		assertFalse(current.isClosed());
		assertFalse(persisted.get());

		current.setAutoCommit(true);
		Connection second = DatabaseHostSwitch.prepare("localhost", port, url -> DriverManager.getConnection(url, "SA", ""));
		// replace returns the same object it was given as the replacement.
		assertSame(second, DatabaseHostSwitch.replace(current, second, () -> persisted.set(true)));
		assertTrue(persisted.get());
		assertTrue(current.isClosed());
		assertFalse(second.isClosed());
		second.close();
	}
}
