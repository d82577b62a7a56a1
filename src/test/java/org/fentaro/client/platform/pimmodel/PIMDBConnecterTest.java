/*
 * Checks the schema PIMDBConnecter builds in the test database and the shared connection
 * PIMDBModel hands out. schema() flattens every PUBLIC table.column plus the VIEWINFO row count
 * into one list. Equal lists before and after a second checkDatabase show that the call adds no
 * columns and no view rows.
 */
package org.fentaro.client.platform.pimmodel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.TestDb;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PIMDBConnecterTest {
	@BeforeAll
	static void db() throws Exception { TestDb.start(); }

	private static List<String> schema() throws Exception {
		List<String> columns = new ArrayList<>();
		// The % patterns match every table and column in PUBLIC, in the order the metadata returns
		// them.
		try (ResultSet rs = PIMDBModel.getConnection().getMetaData().getColumns(null, "PUBLIC", "%", "%")) {
			while (rs.next()) columns.add(rs.getString("TABLE_NAME") + "." + rs.getString("COLUMN_NAME"));
		}
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM VIEWINFO")) {
			rs.next();
			columns.add("viewinfo rows " + rs.getInt(1));
		}
		return columns;
	}

	@Test
	void checkDatabaseMakesTheWholeSchemaOnceAndIdsStartAtOne() throws Exception {
		List<String> first = schema();
		for (String column : new String[] { "PRODUCT.STOCK1", "OUTPUT.PRODUCT_BARCODE", "EMPLOYEE.LAST_MODIFIED", "REFUND.PROFIT",
				"CONTACT.ACCOUNT", "CATEGORY.LANG1", "SYSTEMINFO.VERSION", "USERIDENTITY.LANG", "BILL.OWNERTERMINAL", "TODO.DONE_AT" })
			assertTrue(first.contains(column), column);
		PIMDBConnecter.instance.checkDatabase();
		assertEquals(first, schema());

		Statement st = PIMDBModel.getStatement();
		for (String insert : new String[] { "INSERT INTO BILL (TABLEID) VALUES ('T1')", "INSERT INTO SYSTEMINFO (VERSION) VALUES ('v')",
				"INSERT INTO TODO (TASK) VALUES ('t')", "INSERT INTO CATEGORY (LANG1) VALUES ('c')" }) {
			// Each generated key must be at least 1, so these identity columns do not start at 0.
			st.executeUpdate(insert, Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				assertTrue(keys.next());
				assertTrue(keys.getInt(1) >= 1, insert);
			}
		}
	}

	@Test
	void closingTheSharedConnectionLeavesItUsableInAutoCommit() throws Exception {
		// Closing this connection must not end it: afterwards it is back in auto-commit, and the
		// uncommitted insert is gone.
		try (Connection c = PIMDBModel.getConnection()) {
			assertSame(c, PIMDBModel.getStatement().getConnection());
			c.setAutoCommit(false);
			c.createStatement().executeUpdate("INSERT INTO SYSTEMINFO (VERSION) VALUES ('left open')");
		}
		assertTrue(PIMDBModel.getConnection().getAutoCommit());
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM SYSTEMINFO WHERE VERSION = 'left open'")) {
			rs.next();
			assertEquals(0, rs.getInt(1));
		}
		try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT ID FROM EMPLOYEE WHERE PASSWORD IN ('5550100101', '5550100102', '5550100103')")) {
			// Moving to the last row and reading its number counts the rows: the three seeded
			// passwords must match exactly 3 employees.
			rs.afterLast();
			rs.relative(-1);
			assertEquals(3, rs.getRow());
		}
	}
}
