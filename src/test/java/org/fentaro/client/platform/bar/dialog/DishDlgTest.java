/*
 * Saves products through DishDlg, once as a single product and once as a batch of two. Each test
 * reads the resulting PRODUCT and PRODUCT_PRICE_HISTORY rows back as one concatenated string. The
 * product helper inserts the rows the dialog loads, and the value helper is shared with the other
 * dialog tests.
 */
package org.fentaro.client.platform.bar.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DishDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	/** The first column of the first row of a query, as text. */
	static String value(String sql) throws Exception {
		try (Statement st = PIMDBModel.getStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/**
	 * Inserts a product in category DD with FOLDERID 0 and QST 1 and returns its generated ID; the
	 * code goes into the SQL text as it is.
	 */
	static int product(String code, int price, int cost) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, COST, FOLDERID, QST, DELETED) VALUES ('" + code + "', 'M', 'S', 'DD', "
					+ price + ", " + cost + ", 0, 1, 0)", Statement.RETURN_GENERATED_KEYS);
			try (ResultSet keys = st.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	@Test
	void aSavedProductKeepsItsFieldsAndItsPriceChangeGoesToTheHistory() throws Exception {
		int id = product("DD-1", 500, 300);
		DishDlg dlg = new DishDlg(null, null, DBUtil.loadProductByCodeForSales(id));
		// The typed 5.75 is stored as the PRICE 575.
		dlg.tfdPrice.setText("5.75");
		dlg.cbxQst.setSelected(false);
		dlg.tfdStocks[1].setText("4");
		dlg.tfdCaseQty.setText("");
		assertTrue(dlg.save());
		assertTrue(dlg.ADDED);
		// COALESCE turns a NULL CASE_QTY into the text null, so the emptied case quantity shows as
		// null. tfdStocks[1] lands in STOCK2, and the unticked QST box gives 0.
		assertEquals("575 300 0 0 4 null", value("SELECT PRICE || ' ' || COST || ' ' || FOLDERID || ' ' || QST || ' ' || STOCK2 || ' ' || COALESCE(CAST(CASE_QTY AS VARCHAR(9)), 'null') FROM PRODUCT WHERE ID = " + id));
		// Only the price changed, so the history row goes from 500 to 575, with cost 300 on both
		// sides.
		assertEquals("PRODUCT_EDIT 500 575 300 300", value("SELECT CHANGE_TYPE || ' ' || OLD_PRICE || ' ' || NEW_PRICE || ' ' || OLD_COST || ' ' || NEW_COST FROM PRODUCT_PRICE_HISTORY WHERE PRODUCT_ID = " + id));
		dlg.dispose();
	}

	@Test
	void aBatchEditWritesOnlyTheFilledFieldsAndTheClickedBoxes() throws Exception {
		int a = product("DD-2", 500, 300), b = product("DD-3", 800, 600);
		// The cast selects the constructor that takes a list of products for a batch edit.
		DishDlg dlg = new DishDlg((BarFrame) null, Arrays.asList(DBUtil.loadProductByCodeForSales(a), DBUtil.loadProductByCodeForSales(b)));
		dlg.tfdCost.setText("2.50");
		dlg.cbxGst.doClick();
		assertTrue(dlg.save());
		// Each product gets cost 250 from the typed 2.50 and FOLDERID 1 from the clicked GST box.
		// Its price, its untouched QST 1 and its category stay as inserted.
		assertEquals("500 250 1 1 DD", value("SELECT PRICE || ' ' || COST || ' ' || FOLDERID || ' ' || QST || ' ' || CATEGORY FROM PRODUCT WHERE ID = " + a));
		assertEquals("800 250 1 1 DD", value("SELECT PRICE || ' ' || COST || ' ' || FOLDERID || ' ' || QST || ' ' || CATEGORY FROM PRODUCT WHERE ID = " + b));
		dlg.dispose();
	}
}
