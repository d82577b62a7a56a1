/*
 * Loads a category into CategoryDlg through its toggle button, renames it and changes its profit
 * and stock-plan weeks. It then checks the saved CATEGORY row, the product that pointed at the old
 * name, and the button's text.
 */
package org.fentaro.client.platform.bar.dialog;

import static org.fentaro.client.platform.bar.dialog.DishDlgTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Statement;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.CategoryToggleButton;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CategoryDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		// Runs before the insert below, which writes the PROFIT column.
		CategoryProfitSchema.ensureLocal();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void aRenamedCategoryTakesItsProductsAndButtonAlongWithItsSettings() throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO CATEGORY (LANG1, LANG2, LANG3, DSP_INDEX, CONTACT_ID, PROFIT) VALUES ('SNAX', 'Snacks', '', 4, 0, '20')");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, DELETED) VALUES ('CD-1', 'Chips', 'SNAX', 300, 0)");
		}
		CategoryToggleButton button = new CategoryToggleButton(0);
		button.setLang1Text("SNAX");
		CategoryDlg dlg = new CategoryDlg(null);
		// The button's lang1 text picks the row, so the fields show its profit 20 and, with no
		// weeks stored, 3.
		dlg.setCategoryBtn(button);
		assertEquals("20", dlg.tfdProfit.getText());
		assertEquals("3", dlg.tfdWeeks.getText());
		dlg.tfdLang1.setText("CHIPS");
		dlg.tfdProfit.setText("25");
		dlg.tfdWeeks.setText("60");
		// Only the unchanged LANG2 and DSP_INDEX come from the old row; the name, profit and weeks
		// are the typed ones.
		assertTrue(dlg.save());
		// 60 weeks is out of range and falls back to the default 3
		assertEquals("Snacks 4 25 3", value("SELECT LANG2 || ' ' || DSP_INDEX || ' ' || PROFIT || ' ' || STOCK_PLAN_WEEKS FROM CATEGORY WHERE LANG1 = 'CHIPS'"));
		// The product inserted under SNAX now carries the new name CHIPS.
		assertEquals("CHIPS", value("SELECT CATEGORY FROM PRODUCT WHERE CODE = 'CD-1'"));
		assertEquals("CHIPS", button.getLang1Text());
		dlg.dispose();
	}
}
