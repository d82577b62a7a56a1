/*
 * Tests BarUtil's arithmetic and clean-up on the shared test database. The cases are unpacking a
 * quantity packed with split divisors, rounding cash to five cents, taking included taxes out of a
 * price, the container fee of a pack, and cleanDB emptying the sales tables.
 */
package org.fentaro.client.platform.bar;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Statement;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BarUtilTest {
	@BeforeAll
	static void db() throws Exception { TestDb.start(); }

	@Test
	void packedAmountKeepsOnlyTheQuantityAndItsSign() {
		// The low digits are the count and the sign stays: -2030005 gives -5, 30012 gives 12, and
		// an unpacked 3 stays 3.
		assertEquals(-5, BarUtil.extractRealQty(-2030005));
		assertEquals(12, BarUtil.extractRealQty(30012));
		assertEquals(3, BarUtil.extractRealQty(3));
	}

	@Test
	void cashChangeIsRoundedToTheNickel() {
		// 15.02 rounds down to 15.00, 15.03 and 15.07 both go to 15.05, and 15.08 goes up to
		// 15.10.
		assertEquals("15.00", BarUtil.canadianPennyRound(BarUtil.formatMoney(1502 / 100.0)));
		assertEquals("15.05", BarUtil.canadianPennyRound("15.03"));
		assertEquals("15.05", BarUtil.canadianPennyRound("15.07"));
		assertEquals("15.10", BarUtil.canadianPennyRound("15.08"));
	}

	@Test
	void taxIncludedPriceLosesOnlyTheTaxesItsFlagsName() {
		CustOpts.custOps.setKeyAndValue("GST", "5");
		CustOpts.custOps.setKeyAndValue("QST", "9.975");
		// With both flags the divisor is 1 + 0.05 + 0.09975: 1150 / 1.14975 is about 1000.2,
		// giving 1000. With GST alone, 1050 / 1.05 = 1000, and with no flags the price is
		// unchanged.
		assertEquals(1000, BarUtil.taxIncludedPriceToNetCents(1150, 1, 1));
		assertEquals(1000, BarUtil.taxIncludedPriceToNetCents(1050, 1, 0));
		assertEquals(1050, BarUtil.taxIncludedPriceToNetCents(1050, 0, 0));
	}

	@Test
	void ecotaxCountsEveryContainerOfThePackAtItsTypesCents() {
		CustOpts.custOps.setKeyAndValue("EcoFeeCents_REFILLABLE_BOTTLE", "10");
		// a 6-pack of refillable bottles, sold twice, stored with a packed prefix
		assertEquals(120, BarUtil.calculateClearFeeCents("BIERE", "HEINEKEN 5.0B 6", 2030002));
		// One BUD 5B. sold gives 4 cents, and the MIX description gives no fee at all.
		assertEquals(4, BarUtil.calculateClearFeeCents("BIERE", "BUD 5B.", 1));
		assertEquals(0, BarUtil.calculateClearFeeCents("BIERE", "MIX 5B 5C 6", 1));
		// Once a category list is set, CHIPS pays nothing and vin still matches VIN, so the match
		// ignores case. The list is unset again at the end.
		CustOpts.custOps.setKeyAndValue("EcoFeeCategories", "BIERE,VIN");
		assertEquals(0, BarUtil.calculateClearFeeCents("CHIPS", "BUD 5B.", 1));
		assertEquals(4, BarUtil.calculateClearFeeCents("vin", "BUD 5B.", 1));
		CustOpts.custOps.setKeyAndValue("EcoFeeCategories", null);
	}

	@Test
	void cleanDbRemovesTheTrainingSales() throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO BILL (CREATETIME, TABLEID, TOTAL, STATUS) VALUES ('2024-01-01 10:00:00', 'T1', 500, 60)");
			st.executeUpdate("INSERT INTO OUTPUT (SUBJECT, AMOUNT, TOTALPRICE) VALUES ('T1', 1, 500)");
		}
		BarUtil.cleanDB();
		// COUNT(*) runs over each whole table and must be 0, so cleanDB leaves no row in BILL or
		// OUTPUT, not only the two rows inserted here.
		for (String table : new String[] { "BILL", "OUTPUT" }) {
			try (ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
				rs.next();
				assertEquals(0, rs.getInt(1), table);
			}
		}
	}
}
