/*
 * Brings a local point-of-sale database up to the schema the client expects, creating missing
 * tables, columns and indexes and seeding view-info and login rows. The public ensure method
 * drives every step in a fixed order over one shared Statement. Each helper first checks database
 * metadata or row counts and acts only when something is missing, so the whole run can repeat
 * against a database that is new, partly built or already complete. Errors whose message reads
 * like a duplicate object are absorbed where two paths could race to create the same thing; all
 * other SQLExceptions propagate and stop the remaining steps.
 */
package org.fentaro.client.platform.bar;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.bar.net.cloudsync.OutputBarcodeSupport;
import org.fentaro.client.platform.employee.EmployeeDefaultViews;
import org.fentaro.client.platform.foregrounding.ForegroundingDefaultViews;
import org.fentaro.client.platform.input.InputDefaultViews;
import org.fentaro.client.platform.output.OutputDefaultViews;
import org.fentaro.client.platform.product.ProductDefaultViews;
import org.fentaro.client.platform.refund.RefundDefaultViews;

/**
 * Static-only holder; the private constructor blocks instantiation.
 */
public final class LocalPosSchemaBootstrap {

	private LocalPosSchemaBootstrap() {
	}

	public static void ensure(Connection conn) throws SQLException {
		if (conn == null || conn.isClosed())
			throw new SQLException("Local DB connection is not available.");

		// The one Statement is shared by every helper and closed when all steps finish or one
		// throws.
		try (Statement st = conn.createStatement()) {
			ensureAppTable(st, "Product", ProductDefaultViews.FIELDS, ProductDefaultViews.TYPES);
			ensureIndexExists(conn, st, "Product", "folderidx_Product", "CREATE INDEX folderidx_Product ON Product (folderID)");
			ensureIndexExists(conn, st, "Product", "IDX_PRODUCT_FOLDER_DELETED_DSP",
					"CREATE INDEX IDX_PRODUCT_FOLDER_DELETED_DSP ON Product (FOLDERID, DELETED, \"INDEX\")");
			ensureProductEvolutions(conn, st);

			ensureAppTable(st, "Input", InputDefaultViews.FIELDS, InputDefaultViews.TYPES);
			ensureIndexExists(conn, st, "Input", "folderidx_Input", "CREATE INDEX folderidx_Input ON Input (folderID)");

			ensureAppTable(st, "Output", OutputDefaultViews.FIELDS, OutputDefaultViews.TYPES);
			// Runs only after the Output table is known to exist.
			OutputBarcodeSupport.ensureLocalSchema(conn);
			ensureIndexExists(conn, st, "Output", "folderidx_Output", "CREATE INDEX folderidx_Output ON Output (folderID)");
			ensureIndexExists(conn, st, "Output", "IDX_OUTPUT_SUBJECT_TIME_DELETED",
					"CREATE INDEX IDX_OUTPUT_SUBJECT_TIME_DELETED ON Output (SUBJECT, TIME, DELETED)");
			ensureIndexExists(conn, st, "Output", "IDX_OUTPUT_PRODUCTID_TIME",
					"CREATE INDEX IDX_OUTPUT_PRODUCTID_TIME ON Output (PRODUCTID, TIME)");
			ensureIndexExists(conn, st, "Output", "IDX_OUTPUT_TIME_PRODUCTID",
					"CREATE INDEX IDX_OUTPUT_TIME_PRODUCTID ON Output (TIME, PRODUCTID)");

			ensureAppTable(st, "Employee", EmployeeDefaultViews.FIELDS, EmployeeDefaultViews.TYPES);
			ensureIndexExists(conn, st, "Employee", "folderidx_Employee", "CREATE INDEX folderidx_Employee ON Employee (folderID)");
			ensureColumnExists(conn, st, "Employee", "CLOUD_SYNC_STATUS", "ALTER TABLE Employee ADD COLUMN CLOUD_SYNC_STATUS INTEGER");
			ensureColumnExists(conn, st, "Employee", "HOURLY_RATE", "ALTER TABLE Employee ADD COLUMN HOURLY_RATE INTEGER DEFAULT 0");
			ensureColumnExists(conn, st, "Employee", "PAY_RATE_UNIT", "ALTER TABLE Employee ADD COLUMN PAY_RATE_UNIT VARCHAR(16) DEFAULT 'HOUR'");

			ensureAppTable(st, "Refund", RefundDefaultViews.FIELDS, RefundDefaultViews.TYPES);
			ensureIndexExists(conn, st, "Refund", "folderidx_Refund", "CREATE INDEX folderidx_Refund ON Refund (folderID)");

			ensureBarTables(conn, st);
			ensureCloudSupportTables(conn, st);
			ensureViewInfoRows(conn, st);
			ensureDefaultLoginRows(conn);
		}
	}

	/**
	 * Builds CREATE CACHED TABLE from parallel arrays, pairing fields[i] with types[i]; types
	 * needs at least as many entries as fields, and any extra types are ignored. Example: fields
	 * {"ID","NAME"} and types {"INTEGER","VARCHAR(20)"} give "CREATE CACHED TABLE T (ID INTEGER,
	 * NAME VARCHAR(20))". An existing table is left untouched, including its columns.
	 */
	private static void ensureAppTable(Statement st, String table, String[] fields, String[] types) throws SQLException {
		if (tableExists(st.getConnection(), table))
			return;
		StringBuilder sql = new StringBuilder().append("CREATE CACHED TABLE ").append(table).append(" (");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0)
				sql.append(", ");
			sql.append(fields[i]).append(" ").append(types[i]);
		}
		sql.append(")");
		st.executeUpdate(sql.toString());
	}

	/**
	 * Each column is added with a DEFAULT, and most also get NOT NULL, so existing rows receive
	 * the default when the column appears; CASE_QTY alone is nullable with no default.
	 */
	private static void ensureProductEvolutions(Connection conn, Statement st) throws SQLException {
		ensureColumnExists(conn, st, "Product", "COVERDAYS",
				"ALTER TABLE Product ADD COLUMN COVERDAYS NUMERIC(6,1) DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "WEEKLY_SALES_QTY",
				"ALTER TABLE Product ADD COLUMN WEEKLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "MONTHLY_SALES_QTY",
				"ALTER TABLE Product ADD COLUMN MONTHLY_SALES_QTY INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "STOCK1",
				"ALTER TABLE Product ADD COLUMN STOCK1 INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "STOCK2",
				"ALTER TABLE Product ADD COLUMN STOCK2 INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "STOCK3",
				"ALTER TABLE Product ADD COLUMN STOCK3 INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "STOCK1_SHORTAGE",
				"ALTER TABLE Product ADD COLUMN STOCK1_SHORTAGE INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "Product", "CASE_QTY",
				"ALTER TABLE Product ADD COLUMN CASE_QTY INTEGER");
		ensureColumnExists(conn, st, "Product", "LAST_MODIFIED",
				"ALTER TABLE Product ADD COLUMN LAST_MODIFIED TIMESTAMP DEFAULT TIMESTAMP '1900-01-01 00:00:00' NOT NULL");
		ensureColumnExists(conn, st, "Product", "CLOUD_SYNC_STATUS",
				"ALTER TABLE Product ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
	}

	/**
	 * Several tables list a column in their CREATE statement and also check for it afterwards. On
	 * a new database that check finds the column and does nothing; on a table created by an older
	 * definition, the ALTER adds it.
	 */
	private static void ensureBarTables(Connection conn, Statement st) throws SQLException {
		ensureTable(conn, st, "BILL", "CREATE TABLE BILL (ID INTEGER NOT NULL IDENTITY, CREATETIME VARCHAR(255), "
				+ "TABLEID VARCHAR(255), BILLINDEX VARCHAR(255), TOTAL INTEGER, DISCOUNT INTEGER, SERVICEFEE INTEGER, "
				+ "CASHRECEIVED INTEGER, DEBITRECEIVED INTEGER, VISARECEIVED INTEGER, MASTERRECEIVED INTEGER, "
				+ "OTHERRECEIVED VARCHAR(255), TIP INTEGER, CASHBACK INTEGER, STATUS INTEGER, EMPLOYEEID INTEGER, "
				+ "COMMENT VARCHAR(255), OPENTIME VARCHAR(255), INVOICEID INTEGER, CUSTOMERID INTEGER, "
				+ "LAST_MODIFIED TIMESTAMP DEFAULT TIMESTAMP '1900-01-01 00:00:00' NOT NULL, "
				+ "CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL, "
				+ "VIPAPPLIEDDUE INTEGER DEFAULT 0, "
				+ "OWNERTERMINAL VARCHAR(255), "
				+ "PLAN_NOTE VARCHAR(16777216), "
				+ "PRIMARY KEY (ID))");
		// OWNERTERMINAL and PLAN_NOTE are already in the CREATE above, so these two only act on
		// BILL tables that predate them.
		ensureColumnExists(conn, st, "BILL", "OWNERTERMINAL",
				"ALTER TABLE BILL ADD COLUMN OWNERTERMINAL VARCHAR(255)");
		ensureColumnExists(conn, st, "BILL", "PLAN_NOTE",
				"ALTER TABLE BILL ADD COLUMN PLAN_NOTE VARCHAR(16777216)");
		ensureIndexExists(conn, st, "BILL", "IDX_BILL_TABLE_OPENTIME_STATUS",
				"CREATE INDEX IDX_BILL_TABLE_OPENTIME_STATUS ON BILL (TABLEID, OPENTIME, STATUS)");
		ensureIndexExists(conn, st, "BILL", "IDX_BILL_CREATETIME_ID",
				"CREATE INDEX IDX_BILL_CREATETIME_ID ON BILL (CREATETIME, ID)");
		ensureIndexExists(conn, st, "BILL", "IDX_BILL_CUSTOMER_OPENTIME",
				"CREATE INDEX IDX_BILL_CUSTOMER_OPENTIME ON BILL (CUSTOMERID, OPENTIME)");

		ensureTable(conn, st, "DINING_TABLE", "CREATE TABLE DINING_TABLE (ID INTEGER NOT NULL IDENTITY, "
				+ "NAME VARCHAR(255), DSP_INDEX INTEGER, POSX INTEGER, POSY INTEGER, WIDTH INTEGER, HEIGHT INTEGER, "
				+ "\"TYPE\" INTEGER, OPENTIME VARCHAR(255), STATUS INTEGER, PRIMARY KEY (ID))");
		// The unique index allows at most one dining table per NAME.
		ensureIndexExists(conn, st, "DINING_TABLE", "IDX_DINING_TABLE_NAME",
				"CREATE UNIQUE INDEX IDX_DINING_TABLE_NAME ON DINING_TABLE (NAME)");

		ensureTable(conn, st, "MODIFICATION", "CREATE TABLE MODIFICATION (ID INTEGER NOT NULL IDENTITY, "
				+ "LANG1 VARCHAR(255), LANG2 VARCHAR(255), LANG3 VARCHAR(255), LANG4 VARCHAR(255), "
				+ "LANG5 VARCHAR(255), LANG6 VARCHAR(255), \"TYPE\" INTEGER, STATUS INTEGER, PRIMARY KEY (ID))");

		ensureTable(conn, st, "EVALUATION", "CREATE TABLE EVALUATION (ID INTEGER NOT NULL IDENTITY, "
				+ "STARTTIME VARCHAR(255), ENDTIME VARCHAR(255), EMPLOYEEID INTEGER, SUBJECT VARCHAR(255), "
				+ "RECEIVE INTEGER, TARGET INTEGER, PROFIT INTEGER, PAY_CENTS INTEGER DEFAULT 0 NOT NULL, "
				+ "PAY_SETTLED INTEGER DEFAULT 0 NOT NULL, "
				+ "LAST_ACTIVE_TIME VARCHAR(255), "
				+ "PRIMARY KEY (ID))");
		// PAY_CENTS, PAY_SETTLED and LAST_ACTIVE_TIME are in the CREATE, but SESSION_ID and
		// TERMINAL_ID are not, so even a new EVALUATION table gets those two by ALTER.
		ensureColumnExists(conn, st, "EVALUATION", "PAY_CENTS",
				"ALTER TABLE EVALUATION ADD COLUMN PAY_CENTS INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "EVALUATION", "PAY_SETTLED",
				"ALTER TABLE EVALUATION ADD COLUMN PAY_SETTLED INTEGER DEFAULT 0 NOT NULL");
		ensureColumnExists(conn, st, "EVALUATION", "LAST_ACTIVE_TIME",
				"ALTER TABLE EVALUATION ADD COLUMN LAST_ACTIVE_TIME VARCHAR(255)");
		ensureColumnExists(conn, st, "EVALUATION", "SESSION_ID",
				"ALTER TABLE EVALUATION ADD COLUMN SESSION_ID VARCHAR(64)");
		ensureColumnExists(conn, st, "EVALUATION", "TERMINAL_ID",
				"ALTER TABLE EVALUATION ADD COLUMN TERMINAL_ID VARCHAR(255)");

		ensureTable(conn, st, "OPERATIONLOG", "CREATE TABLE OPERATIONLOG (ID INTEGER NOT NULL IDENTITY, "
				+ "OPERATIONTYPE INTEGER, EMPLOYEEID INTEGER, BILLSTATUS INTEGER, BILLID INTEGER, "
				+ "OUTPUTID INTEGER, TABLENAME VARCHAR(255), OPENTIME VARCHAR(255), BILLIDX VARCHAR(255), "
				+ "DISHNAME VARCHAR(255), DISHPRICE INTEGER, ORDERTIME VARCHAR(255), "
				+ "OPERATIONTIME VARCHAR(255), OTHER1 INTEGER, OTHER2 INTEGER, OTHER3 VARCHAR(255), "
				+ "OTHER4 VARCHAR(255), PRIMARY KEY (ID))");

		ensureTable(conn, st, "WEBSRMBATCH", "CREATE TABLE WEBSRMBATCH (ID INTEGER NOT NULL IDENTITY, "
				+ "EMPLOYEEID INTEGER, JSONTOSEND VARCHAR(25500), SIGNATRANSM VARCHAR(255), "
				+ "EMPRCERTIFSEV VARCHAR(255), STRURLQRCODE VARCHAR(25500), PRIMARY KEY (ID))");

		// HARDWARE has no primary key or identity column, unlike the tables above.
		ensureTable(conn, st, "HARDWARE", "CREATE CACHED TABLE HARDWARE (ID INTEGER, NAME VARCHAR(255), "
				+ "CATEGORY INTEGER, LANGTYPE INTEGER, IP VARCHAR(255), STYLE INTEGER, STATUS INTEGER, "
				+ "CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
		ensureColumnExists(conn, st, "HARDWARE", "CLOUD_SYNC_STATUS",
				"ALTER TABLE HARDWARE ADD COLUMN CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL");
	}

	/**
	 * These tables are only created when absent; no later column checks follow them.
	 */
	private static void ensureCloudSupportTables(Connection conn, Statement st) throws SQLException {
		ensureTable(conn, st, "CUSTOMIZATIONS", "CREATE TABLE CUSTOMIZATIONS (ID INTEGER, KEY VARCHAR(255), "
				+ "VALUE VARCHAR(4096), TYPE INTEGER, STATUS INTEGER, "
				+ "CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
		ensureTable(conn, st, "CUSTOMIZEDRULE", "CREATE TABLE CUSTOMIZEDRULE (ID INTEGER, RULENAME VARCHAR(255), "
				+ "CONTENT VARCHAR(4096), ACTION INTEGER, STATUS INTEGER, DSPIDX INTEGER, "
				+ "EXT1 VARCHAR(255), EXT2 VARCHAR(255), MIXMATCH VARCHAR(255), "
				+ "CLOUD_SYNC_STATUS TINYINT DEFAULT 0 NOT NULL)");
		ensureTable(conn, st, "TODO", "CREATE TABLE TODO (ID INTEGER, TASK VARCHAR(1024), SCHEDULE VARCHAR(255), "
				+ "DONE BOOLEAN, CREATED_AT TIMESTAMP, DELETED BOOLEAN, DONE_AT TIMESTAMP)");
	}

	/**
	 * Each number is the folder id whose presence in VIEWINFO marks that module's rows as already
	 * seeded; 5000 is also the FOLDERID given to the default Employee rows.
	 */
	private static void ensureViewInfoRows(Connection conn, Statement st) throws SQLException {
		ensureViewInfo(conn, st, 5000, EmployeeDefaultViews.INIT_DB_VIEWINFO);
		ensureViewInfo(conn, st, 5100, ProductDefaultViews.INIT_DB_VIEWINFO);
		ensureViewInfo(conn, st, 5200, InputDefaultViews.INIT_DB_VIEWINFO);
		ensureViewInfo(conn, st, 5300, OutputDefaultViews.INIT_DB_VIEWINFO);
		ensureViewInfo(conn, st, 5500, ForegroundingDefaultViews.INIT_DB_VIEWINFO);
		ensureViewInfo(conn, st, 5700, RefundDefaultViews.INIT_DB_VIEWINFO);
	}

	private static void ensureDefaultLoginRows(Connection conn) throws SQLException {
		ensureDefaultUserIdentityRows(conn);
		ensureDefaultEmployeeRows(conn);
	}

	/**
	 * Seeds only into an existing, completely empty UserIdentity table; a single existing row
	 * skips all three inserts.
	 */
	private static void ensureDefaultUserIdentityRows(Connection conn) throws SQLException {
		if (!tableExists(conn, "UserIdentity") || rowCount(conn, "UserIdentity") > 0)
			return;
		// The five placeholders follow the column order in this list, which insertUserIdentity
		// fills in positionally.
		String sql = "INSERT INTO UserIdentity (id, UserName, Password, type, LANG) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			insertUserIdentity(ps, 10000, "superAdmin", "5550100101", 3, 0);
			insertUserIdentity(ps, 10001, "admin", "5550100102", 2, 0);
			insertUserIdentity(ps, 10002, "user1", "5550100103", 1, 0);
		}
	}

	/**
	 * Binds one row onto the shared prepared statement and runs it right away; the statement is
	 * reused for the next row.
	 */
	private static void insertUserIdentity(PreparedStatement ps, int id, String userName, String password, int type,
			int lang) throws SQLException {
		ps.setInt(1, id);
		ps.setString(2, userName);
		ps.setString(3, password);
		ps.setInt(4, type);
		ps.setInt(5, lang);
		ps.executeUpdate();
	}

	/**
	 * Same guard as the identity seeding: nothing is inserted when Employee is missing or holds
	 * any row. DELETED, FOLDERID, LAST_MODIFIED and CLOUD_SYNC_STATUS are fixed in the SQL, so
	 * only seven values are bound per row.
	 */
	private static void ensureDefaultEmployeeRows(Connection conn) throws SQLException {
		if (!tableExists(conn, "Employee") || rowCount(conn, "Employee") > 0)
			return;
		String sql = "INSERT INTO Employee (DELETED, FOLDERID, SUBJECT, FNAME, NAME, NNAME, CATEGORY, CODE, PASSWORD, "
				+ "LAST_MODIFIED, CLOUD_SYNC_STATUS) VALUES (false, 5000, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 0)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			insertEmployee(ps, "EN", "System", "Admin", "Admin", "SuperAdmin", "admin", "5550100101");
			insertEmployee(ps, "EN", "Manager", "User", "Manager", "Admin", "manager", "5550100102");
			insertEmployee(ps, "EN", "Default", "User", "User", "Operator", "user1", "5550100103");
		}
	}

	private static void insertEmployee(PreparedStatement ps, String subject, String firstName, String lastName,
			String nickName, String category, String code, String password) throws SQLException {
		ps.setString(1, subject);
		ps.setString(2, firstName);
		ps.setString(3, lastName);
		ps.setString(4, nickName);
		ps.setString(5, category);
		ps.setString(6, code);
		ps.setString(7, password);
		ps.executeUpdate();
	}

	/**
	 * Presence is judged by firstFolderId alone: if VIEWINFO already has any row for it, the whole
	 * batch is skipped. Otherwise every statement runs, and duplicate errors are ignored so a
	 * batch that was only partly applied earlier can finish. The VIEWINFO table must exist, or the
	 * count query throws.
	 */
	private static void ensureViewInfo(Connection conn, Statement st, int firstFolderId, String[] sqls)
			throws SQLException {
		if (viewInfoExists(conn, firstFolderId))
			return;
		for (String sql : sqls) {
			try {
				st.executeUpdate(sql);
			} catch (SQLException e) {
				if (!isDuplicateError(e))
					throw e;
			}
		}
	}

	/**
	 * Existence is checked through metadata, so createSql runs at most once per table name.
	 */
	private static void ensureTable(Connection conn, Statement st, String table, String createSql) throws SQLException {
		if (!tableExists(conn, table))
			st.executeUpdate(createSql);
	}

	/**
	 * A new column is added only when the metadata lookup, exact or case-insensitive, does not
	 * find it.
	 */
	private static void ensureColumnExists(Connection conn, Statement st, String table, String column,
			String alterSql) throws SQLException {
		if (!columnExists(conn, table, column))
			st.executeUpdate(alterSql);
	}

	/**
	 * The duplicate-error catch covers cases the metadata check misses, for example an index found
	 * under a different table-name case, since indexExists has no fallback scan.
	 */
	private static void ensureIndexExists(Connection conn, Statement st, String table, String index,
			String createSql) throws SQLException {
		if (indexExists(conn, table, index))
			return;
		try {
			st.executeUpdate(createSql);
		} catch (SQLException e) {
			if (!isDuplicateError(e))
				throw e;
		}
	}

	/**
	 * Two passes: a fast lookup by the upper-cased name, then a scan of every table compared
	 * case-insensitively, which finds tables stored under mixed-case names. Catalog and schema are
	 * null, so a matching table in any schema counts.
	 */
	private static boolean tableExists(Connection conn, String table) throws SQLException {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = conn.getMetaData();
			rs = md.getTables(null, null, table.toUpperCase(), new String[] { "TABLE" });
			if (rs.next())
				return true;
			// The first result set is closed before rs is reassigned; the finally block closes
			// only whichever one rs holds last.
			closeQuietly(rs);
			rs = md.getTables(null, null, "%", new String[] { "TABLE" });
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				if (name != null && table.equalsIgnoreCase(name))
					return true;
			}
			return false;
		} finally {
			closeQuietly(rs);
		}
	}

	/**
	 * Same two-pass pattern as tableExists. The fallback lists every column of every table, so it
	 * costs more and runs only when the exact lookup misses.
	 */
	private static boolean columnExists(Connection conn, String table, String column) throws SQLException {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = conn.getMetaData();
			rs = md.getColumns(null, null, table.toUpperCase(), column.toUpperCase());
			if (rs.next())
				return true;
			closeQuietly(rs);
			rs = md.getColumns(null, null, "%", "%");
			while (rs.next()) {
				String tableName = rs.getString("TABLE_NAME");
				String columnName = rs.getString("COLUMN_NAME");
				if (tableName != null && columnName != null && table.equalsIgnoreCase(tableName)
						&& column.equalsIgnoreCase(columnName))
					return true;
			}
			return false;
		} finally {
			closeQuietly(rs);
		}
	}

	/**
	 * Passing unique=false lists all indexes, not just unique ones. Only the upper-cased table
	 * name is queried; if that finds no rows, the result is false and creation is attempted.
	 */
	private static boolean indexExists(Connection conn, String table, String index) throws SQLException {
		ResultSet rs = null;
		try {
			DatabaseMetaData md = conn.getMetaData();
			rs = md.getIndexInfo(null, null, table.toUpperCase(), false, false);
			while (rs.next()) {
				String indexName = rs.getString("INDEX_NAME");
				if (indexName != null && index.equalsIgnoreCase(indexName))
					return true;
			}
			return false;
		} finally {
			closeQuietly(rs);
		}
	}

	/**
	 * True when at least one VIEWINFO row has this folder id; a result with no row counts as
	 * absent.
	 */
	private static boolean viewInfoExists(Connection conn, int folderId) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM VIEWINFO WHERE FOLDERID = ?")) {
			ps.setInt(1, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) > 0;
			}
		}
	}

	/**
	 * The table name is placed directly into the SQL; callers here pass only fixed names. A query
	 * that returns no row counts as 0.
	 */
	private static int rowCount(Connection conn, String table) throws SQLException {
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
			return rs.next() ? rs.getInt(1) : 0;
		}
	}

	/**
	 * Classifies an error as a duplicate object purely by message text, case-insensitive; a null
	 * message is never treated as a duplicate, so that exception is rethrown.
	 */
	private static boolean isDuplicateError(SQLException e) {
		String msg = e.getMessage();
		if (msg == null)
			return false;
		String m = msg.toLowerCase();
		return m.contains("already exists") || m.contains("object name");
	}

	/**
	 * Close failures are swallowed so they cannot replace the method's result or an exception
	 * already in flight.
	 */
	private static void closeQuietly(ResultSet rs) {
		if (rs != null)
			try {
				rs.close();
			} catch (Exception e) {
				// ignore
			}
	}
}
