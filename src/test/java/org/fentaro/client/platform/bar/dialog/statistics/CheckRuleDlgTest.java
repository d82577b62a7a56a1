package org.fentaro.client.platform.bar.dialog.statistics;

import static org.junit.jupiter.api.Assertions.*;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.ComboRuleStore;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.Test;

/** A combo rule as the rules dialog saves it is listed there and gives its discount once per full set of its items on a bill. */
class CheckRuleDlgTest {
	private static Dish line(String name, int qty, int cents) {
		Dish dish = new Dish(1, "RULE", "RULE-" + name, name, name, null);
		dish.setNum(qty);
		dish.setTotalPrice(cents);
		return dish;
	}

	@Test
	void aComboDiscountsEachFullSetOnceAndATypedBillDiscountReplacesIt() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		ComboRuleStore.save(PIMDBModel.getConnection(), "Rule test combo", "RuleTea, RuleTea, RuleCake", CheckRuleDlg.ACTION_COMBO_DISCOUNT, 150);
		CheckRuleDlg dlg = new CheckRuleDlg(null);
		dlg.initContent();
		assertEquals("Rule test combo", dlg.tblContent.getValueAt(0, 0));
		assertEquals("1.50", dlg.tblContent.getValueAt(0, 2));
		dlg.dispose();

		BillPanel bill = new BillPanel(null, BarFrame.consts);
		bill.getOrderedDishAry().add(line("RuleTea", 3, 600));
		bill.getOrderedDishAry().add(line("RuleCake", 1, 400));
		// the code counts as well as the name
		bill.getOrderedDishAry().add(line("RuleCake", 1, 400));
		bill.getOrderedDishAry().get(2).setLanguage(2, "Other name");
		bill.getOrderedDishAry().get(2).setLanguage(0, "RULECAKE");
		bill.recalcRulesAndTotals(true);
		// three teas and two cakes make one set of two teas and a cake
		assertEquals(150, Math.round(bill.discount));
		bill.getOrderedDishAry().add(line("RuleTea", 1, 200));
		bill.recalcRulesAndTotals(true);
		assertEquals(300, Math.round(bill.discount));

		bill.setComment("#DISCBILL75@");
		bill.recalcRulesAndTotals(true);
		assertEquals(75, Math.round(bill.discount));
		// a paid bill keeps the discount it was paid with
		bill.setComment("");
		bill.setStatus(60);
		bill.recalcRulesAndTotals(true);
		assertEquals(75, Math.round(bill.discount));
	}
}
