/*
 * Builds an HSQLDB server URL from a host and port, opens it through a caller-supplied factory,
 * and checks that the new connection can query the PRODUCT, BILL and DINING_TABLE tables. replace
 * swaps that connection in for the current one only when the current one has no manual-commit
 * transaction open. It runs the persist callback before closing the old connection, and on any
 * failure it closes the replacement instead. Sessions wraps connections in proxies that drop them
 * from a weak set when closed, so activeCount can report how many are busy.
 */
package org.fentaro.client.platform.pimmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Validates and commits a replacement connection for runtime database switching. */
public final class DatabaseHostSwitch {
	private DatabaseHostSwitch() {}

	public static String normalizeHost(String value) {
		String host = value == null ? "" : value.trim();
		if (host.isEmpty() || !host.matches("[A-Za-z0-9._:\\[\\]-]+")) throw new IllegalArgumentException("Enter a database hostname or IP address, without http:// or a path.");
		return host;
	}

	public static String url(String host, String port) {
		host = normalizeHost(host);
		int number;
		// Null, blank and non-numeric ports all end up as the same IllegalArgumentException.
		try { number = Integer.parseInt(port); } catch (Exception ignored) { throw new IllegalArgumentException("Invalid database port"); }
		if (number < 1 || number > 65535) throw new IllegalArgumentException("Invalid database port");
		if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
		return "jdbc:hsqldb:hsql://" + host + ":" + number + "/pim";
	}

	public static Connection prepare(String host, String port, ConnectionFactory factory) throws SQLException {
		Connection connection = factory.open(url(host, port));
		try { validate(connection); return connection; }
		catch (SQLException | RuntimeException failure) { close(connection); throw failure; }
	}

	private static void validate(Connection connection) throws SQLException {
		if (connection == null || connection.isClosed()) throw new SQLException("New database connection is unavailable");
		try (Statement statement = connection.createStatement()) {
			// WHERE 1=0 returns no rows, so each query only proves that the table and its listed
			// columns exist.
			for (String sql : new String[] { "SELECT ID, STOCK1, STOCK2, STOCK3 FROM PRODUCT WHERE 1=0", "SELECT ID FROM BILL WHERE 1=0", "SELECT NAME FROM DINING_TABLE WHERE 1=0" }) {
				try (ResultSet ignored = statement.executeQuery(sql)) {}
			}
		}
	}

	public static Connection replace(Connection current, Connection replacement, Runnable persist) throws SQLException {
		try {
			validate(replacement);
			// Refusing while auto-commit is off keeps an open transaction on the old connection
			// from being cut off, and persist runs only after both checks pass.
			if (current != null && !current.isClosed() && !current.getAutoCommit()) throw new SQLException("A database transaction is in progress. Try again after it finishes.");
			persist.run();
		} catch (SQLException | RuntimeException failure) { close(replacement); throw failure; }
		// The old connection is closed only after persist succeeds, and it is left open when the
		// same object is passed as both arguments.
		if (current != replacement) close(current);
		return replacement;
	}

	public static void close(Connection connection) { if (connection != null) try { connection.close(); } catch (SQLException ignored) {} }

	public interface ConnectionFactory { Connection open(String url) throws SQLException; }

	/** Tracks open connections and counts those that are not idle read-only auto-commit sessions. */
	public static final class Sessions {
		/**
		 * Weak keys let connections that are dropped without being closed disappear from the set.
		 */
		private final Set<Connection> open = Collections.newSetFromMap(new WeakHashMap<>());
		public synchronized Connection track(Connection connection) {
			open.add(connection);
			return (Connection) Proxy.newProxyInstance(
					DatabaseHostSwitch.class.getClassLoader(), new Class[] { Connection.class }, (proxy, method, args) -> {
						try { return method.invoke(connection, args); }
						catch (InvocationTargetException failure) { throw failure.getCause(); }
						finally { if (method.getName().equals("close")) synchronized (Sessions.this) { open.remove(connection); } }
					});
		}
		public synchronized int activeCount() {
			open.removeIf(connection -> { try { return connection.isClosed(); } catch (SQLException ignored) { return false; } });
			int active = 0;
			for (Connection connection : open) {
				// A connection counts as active unless it is both read-only and auto-committing,
				// and one whose state cannot be read is counted as active.
				try { if (!connection.isReadOnly() || !connection.getAutoCommit()) active++; }
				catch (SQLException ignored) { active++; }
			}
			return active;
		}
	}
}
