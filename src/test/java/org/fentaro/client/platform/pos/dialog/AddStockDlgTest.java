/*
 * Seeds two products with cost 100, sets the minimum cost change to 50 cents and fills rows of
 * AddStockDlg's table before addToStock. The option is a shared setting, so finally puts it back
 * to 0.
 */
package org.fentaro.client.platform.pos.dialog;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.ProductPriceHistoryService;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Received stock is added to STOCK1/2/3; the cost changes only by the option's minimum or more. */
class AddStockDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void receivedUnitsAreAddedAndOnlyACostChangeOfTheMinimumIsKept() throws Exception {
		int a = InventoryDlgTest.product("ADD-T-1", 5, 1, 10, -2);
		int b = InventoryDlgTest.product("ADD-T-2", 3, 0, 0, 0);
		// Product a's cost goes from 100 to 150, a change of 50 that meets the minimum and is
		// kept. Product b's goes from 100 to 120, only 20, so it is dropped.
		BarOption.setStockInCostUpdateMinDiffCents("50");
		try {
			AddStockDlg dlg = new AddStockDlg(PosFrame.instance);
			dlg.tfdSearch.setText("ADD-T-");
			dlg.search();
			assertEquals(2, dlg.model.getRowCount());
			// Column 8 adds to STOCK3 (10 + 24 = 34) and column 6 adds to STOCK1 (3 + 6 = 9);
			// column 9 holds the new cost in dollars.
			dlg.model.setValueAt(24, 0, 8);
			dlg.model.setValueAt("1.50", 0, 9);
			dlg.model.setValueAt(6, 1, 6);
			dlg.model.setValueAt("1.20", 1, 9);
			dlg.addToStock();
			dlg.dispose();
		} finally {
			BarOption.setStockInCostUpdateMinDiffCents("0");
		}
		assertArrayEquals(new int[] { 5, 1, 34, -2, 150 }, InventoryDlgTest.stocks(a));
		assertArrayEquals(new int[] { 9, 0, 0, 0, 100 }, InventoryDlgTest.stocks(b));
		// Only the kept cost change writes a history entry, of the stock-in type.
		assertEquals(1, ProductPriceHistoryService.loadHistory(a).size());
		assertEquals(ProductPriceHistoryService.TYPE_STOCK_IN_COST_UPDATE, ProductPriceHistoryService.loadHistory(a).get(0).changeType);
		assertEquals(0, ProductPriceHistoryService.loadHistory(b).size());
	}
}
