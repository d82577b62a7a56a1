/*
 * Drives the item discount and item price OK actions against a real bill on the Swing thread, then
 * checks the edited line in memory and in its OUTPUT row. A product is inserted, a table is
 * opened, and the product goes on the bill as a three-unit line. That line becomes
 * BarFrame.instance.curDish, which both actions act on.
 */
package org.fentaro.client.platform.bar.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.PosApp;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The OK actions of the item discount and price entries change the selected bill line and its OUTPUT row. */
class UpdateItemDiscountActionTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		// The dialog texts are shared static state, so they are set only when no earlier test in
		// the run has set them.
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void aPercentDiscountComesOffEachUnitAndATypedPriceReplacesTheUnitPrice() throws Exception {
		int id;
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('UD-1', 'Soap', 'HOME', 500, 0, 0, 0)",
					Statement.RETURN_GENERATED_KEYS);
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			id = keys.getInt(1);
		}
		int productId = id;
		PosApp.start();
		PosApp.openTable("UD1"); // an empty bill of its own
		SwingUtilities.invokeAndWait(() -> {
			BillPanel bill = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
			Dish dish = DBUtil.loadProductByCodeForSales(productId);
			dish.setNum(3);
			bill.addContentToList(dish);
			// After this call the new line is the current dish, as the assertion below checks
			// before either action runs.
			bill.unsavedItemsCheck();
			assertEquals(dish, BarFrame.instance.curDish);

			DiscountDlg.curContent = "10";
			BarFrame.discountDlg.isPercentage = true;
			// With 10 as a percentage of a 500 unit price, the discount is 50 per unit, so three
			// units total 1500 - 150 = 1350.
			new UpdateItemDiscountAction(null).actionPerformed(null);
			assertEquals(50, dish.getDiscount());
			assertEquals(1350, dish.getTotalPrice());
			assertEquals(1350, Math.round(bill.subTotal));

			NumberPanelDlg.curContent = "6";
			BarFrame.numberPanelDlg.isPercentage = false;
			// Entered without a percentage, 6 is read as a unit price of 600 cents.
			new UpdateItemPriceAction(null).actionPerformed(null);
			assertEquals(600, dish.getPrice());
		});
		// This read comes after invokeAndWait returns, so both actions have run. The row keeps the
		// 50 per-unit discount against the new price: 3 × 600 - 3 × 50 = 1650.
		try (Statement st = PIMDBModel.getStatement(); ResultSet rs = st.executeQuery("SELECT DISCOUNT, TOTALPRICE FROM OUTPUT WHERE PRODUCTID = " + id)) {
			rs.next();
			assertEquals(50, rs.getInt(1));
			assertEquals(1650, rs.getInt(2));
		}
	}
}
