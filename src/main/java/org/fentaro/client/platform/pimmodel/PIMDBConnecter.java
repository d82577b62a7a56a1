package org.fentaro.client.platform.pimmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.bar.LocalPosSchemaBootstrap;
import org.fentaro.client.platform.bar.action.Cmd_OpenDrawer;
import org.fentaro.client.platform.cascustomize.CustOpts;

/**
 * Reaches the local HSQLDB server at dbHost:dbport (settings; localhost and 9001 by default), owns
 * the one shared connection and makes sure the schema is complete.
 */
public class PIMDBConnecter {
	public static final PIMDBConnecter instance = new PIMDBConnecter();

	/** Independent connections still open; a writable or mid-transaction one counts as active. */
	final DatabaseHostSwitch.Sessions sessions = new DatabaseHostSwitch.Sessions();
	private Connection physical;
	/**
	 * The shared connection handed to every caller: always the same object, so callers can lock on
	 * it; every call goes to the current physical connection. close() leaves it open, but ends a
	 * transaction the caller left open (rolled back, as closing a connection would) and turns
	 * auto-commit back on for the others.
	 */
	private final Connection shared = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] { Connection.class }, (proxy, method, args) -> {
				if (method.getName().equals("close")) {
					Connection conn = physical();
					if (!conn.getAutoCommit()) {
						conn.rollback();
						conn.setAutoCommit(true);
					}
					return null;
				}
				if (method.getName().equals("isClosed")) return false;
				Object result;
				try { result = method.invoke(physical(), args); }
				catch (InvocationTargetException failure) { throw failure.getCause(); }
				return result instanceof Statement ? sharedStatement((Statement) result, method.getReturnType()) : result;
			});

	private PIMDBConnecter() {}

	public String host() {
		Object host = CustOpts.custOps.getValue("dbHost");
		return host == null || host.toString().trim().isEmpty() ? "localhost" : host.toString().trim();
	}

	public String port() {
		Object port = CustOpts.custOps.getValue("dbport");
		return port == null || port.toString().trim().isEmpty() ? "9001" : port.toString().trim();
	}

	private Connection open() throws SQLException {
		return DriverManager.getConnection(DatabaseHostSwitch.url(host(), port()), "SA", "");
	}

	private synchronized Connection physical() throws SQLException {
		if (physical == null || physical.isClosed()) physical = open();
		return physical;
	}

	/** A statement of the shared connection whose getConnection() gives the shared connection back. */
	private Statement sharedStatement(Statement statement, Class<?> type) {
		return (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("getConnection")) return shared;
			try { return method.invoke(statement, args); }
			catch (InvocationTargetException failure) { throw failure.getCause(); }
		});
	}

	/** The shared connection; its close() does nothing. */
	public Connection getConnection() {
		return shared;
	}

	/** A new connection of its own to the same database, in auto-commit; the caller closes it. */
	public Connection openIndependentConnection() throws SQLException {
		return sessions.track(open());
	}

	/**
	 * Moves the program to the database at host:port: the new connection is opened and checked,
	 * becomes the shared connection and dbHost/dbport are saved; the old one is closed. Refused
	 * while a sale's stock update runs, an independent session is writing or the shared connection
	 * is inside a transaction.
	 */
	public synchronized void switchHost(String host, String port) throws SQLException {
		if (Cmd_OpenDrawer.hasActiveTransactions() || sessions.activeCount() > 0)
			throw new SQLException("A database transaction is in progress. Try again after it finishes.");
		Connection next = DatabaseHostSwitch.prepare(host, port, url -> DriverManager.getConnection(url, "SA", ""));
		physical = DatabaseHostSwitch.replace(physical, next, () -> {
			CustOpts.custOps.setKeyAndValue("dbHost", DatabaseHostSwitch.normalizeHost(host));
			CustOpts.custOps.setKeyAndValue("dbport", port.trim());
		});
	}

	public boolean isConnectedToLocalDatabase() {
		String host = host().toLowerCase();
		return host.equals("localhost") || host.equals("127.0.0.1") || host.equals("::1") || host.equals("[::1]");
	}

	/**
	 * Creates what the local database lacks: the base tables that no other code creates, then the
	 * POS schema (LocalPosSchemaBootstrap). Runs on every start and changes nothing on a database
	 * that is complete. Identity columns give 1 as their first id, since the code reads an id of 0
	 * as "none".
	 */
	public synchronized void checkDatabase() throws SQLException {
		Connection conn = physical();
		List<String> before = tableNames(conn);
		try (Statement st = conn.createStatement()) {
			for (String[] table : BASE_TABLES)
				if (!before.contains(table[0])) st.executeUpdate(table[1]);
			LocalPosSchemaBootstrap.ensure(conn);
			for (String table : tableNames(conn))
				if (!before.contains(table) && identityStartsAtZero(conn, table))
					st.executeUpdate("ALTER TABLE " + table + " ALTER COLUMN ID RESTART WITH 1");
		}
	}

	private static final String ID = "ID INTEGER GENERATED BY DEFAULT AS IDENTITY (START WITH 1) PRIMARY KEY";
	/** Tables no other code creates, and those whose other creators would leave ID without identity. */
	private static final String[][] BASE_TABLES = {
			{ "VIEWINFO", "CREATE TABLE VIEWINFO (" + ID + ", FOLDERID INTEGER, FIELDNAMES VARCHAR(4096))" },
			{ "USERIDENTITY", "CREATE TABLE USERIDENTITY (ID INTEGER PRIMARY KEY, USERNAME VARCHAR(255), PASSWORD VARCHAR(255), TYPE INTEGER, LANG INTEGER)" },
			{ "CONTACT", "CREATE CACHED TABLE CONTACT (" + ID + ", DELETED BOOLEAN DEFAULT FALSE, FOLDERID INTEGER, SUBJECT VARCHAR(255), CONTENT VARCHAR(4096), FNAME VARCHAR(255), NAME VARCHAR(255), NNAME VARCHAR(255), TITLE VARCHAR(255), PHONE VARCHAR(255), ATTRESS VARCHAR(255), CPHONE VARCHAR(255), EMAIL VARCHAR(255), CNUMBER VARCHAR(255), CTOOL VARCHAR(255), WP VARCHAR(255), SEX INTEGER, RELATION VARCHAR(255), CATEGORY VARCHAR(255), PHOTO VARBINARY(16777216), BIRTHDAY TIMESTAMP, ANNIVERSARYTYPE VARCHAR(255), ANNIVERSARY TIMESTAMP, TYPE BOOLEAN, MEMBERLIST VARCHAR(1024), HOMEPOSTCODE VARCHAR(255), ADDRESS VARCHAR(255), COMPANY VARCHAR(255), FAX VARCHAR(255), POSTCODE VARCHAR(255), CITY VARCHAR(255), ACCOUNT INTEGER DEFAULT 0)" },
			{ "CATEGORY", "CREATE TABLE CATEGORY (" + ID + ", LANG1 VARCHAR(255), LANG2 VARCHAR(255), LANG3 VARCHAR(255), DSP_INDEX INTEGER, CONTACT_ID INTEGER)" },
			{ "SYSTEMINFO", "CREATE TABLE SYSTEMINFO (" + ID + ", VERSION VARCHAR(255))" },
			{ "CUSTOMIZATIONS", "CREATE TABLE CUSTOMIZATIONS (" + ID + ", KEY VARCHAR(255), VALUE VARCHAR(4096), TYPE INTEGER, STATUS INTEGER, CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)" },
			{ "TODO", "CREATE TABLE TODO (" + ID + ", TASK VARCHAR(1024) NOT NULL, SCHEDULE VARCHAR(255), DONE BOOLEAN DEFAULT FALSE, CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP, DELETED BOOLEAN, DONE_AT TIMESTAMP)" },
			// the Excel import's job table (the wizard makes it too, at its first import, with ids from 0)
			{ "IMPORT_JOB", "CREATE TABLE IMPORT_JOB (" + ID + ", START_TIME TIMESTAMP, END_TIME TIMESTAMP, FILE_PATH VARCHAR(512), SHEET_NAME VARCHAR(128), TARGET VARCHAR(64), PROFILE VARCHAR(64), DUPLICATE_POLICY VARCHAR(64), TOTAL_ROWS INTEGER, SUCCESS_ROWS INTEGER, FAILED_ROWS INTEGER, MESSAGE VARCHAR(2000))" } };

	private static List<String> tableNames(Connection conn) throws SQLException {
		List<String> names = new ArrayList<>();
		try (ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] { "TABLE" })) {
			while (rs.next()) names.add(rs.getString("TABLE_NAME"));
		}
		return names;
	}

	private static boolean identityStartsAtZero(Connection conn, String table) throws SQLException {
		DatabaseMetaData md = conn.getMetaData();
		try (ResultSet rs = md.getColumns(null, "PUBLIC", table, "ID")) {
			if (!rs.next() || !"YES".equals(rs.getString("IS_AUTOINCREMENT"))) return false;
		}
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
				"SELECT IDENTITY_START FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = '" + table + "' AND COLUMN_NAME = 'ID'")) {
			return rs.next() && "0".equals(rs.getString(1));
		}
	}
}
