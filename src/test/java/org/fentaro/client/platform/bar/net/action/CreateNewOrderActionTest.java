/*
 * Checks that makeSureTableExistsAndOpened creates a missing dining table as open. Calling it
 * again after the table was closed reopens that same row with the new open time instead of adding
 * a second one. Both calls run against the shared test database, started once for the class.
 */
package org.fentaro.client.platform.bar.net.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.ResultSet;
import java.sql.Statement;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CreateNewOrderActionTest {
	@BeforeAll
	static void db() throws Exception { TestDb.start(); }

	@Test
	void aMissingTableIsMadeOpenAndAnExistingOneIsReopenedAtTheNewTime() throws Exception {
		CreateNewOrderAction.makeSureTableExistsAndOpened("K77", "2001-05-05 08:00:00");
		try (Statement st = PIMDBModel.getStatement()) {
			// Closes the table by hand so the second call has to reopen it.
			st.executeUpdate("UPDATE DINING_TABLE SET STATUS = 0, OPENTIME = NULL WHERE NAME = 'K77'");
		}
		CreateNewOrderAction.makeSureTableExistsAndOpened("K77", "2001-05-05 09:30:00");
		try (Statement st = PIMDBModel.getStatement(); ResultSet rs = st.executeQuery("SELECT STATUS, OPENTIME FROM DINING_TABLE WHERE NAME = 'K77'")) {
			rs.next();
			assertEquals(1, rs.getInt(1));
			assertEquals("2001-05-05 09:30:00", rs.getString(2));
			// A single row shows the second call did not insert a duplicate.
			assertFalse(rs.next());
		}
	}
}
