/*
 * Checks the totals a BillPanel computes from its ordered lines, with GST at 5 and QST at 9.975.
 * It runs three passes over the same lines, changing the discount, service fee and tax options
 * between passes.
 */
package org.fentaro.client.platform.bar.pannel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.junit.jupiter.api.Test;

/** The totals a bill rests on: taxes per line by its flags, pay-out lines, the bill discount and service fee. */
class BillPanelTotalsTest {
	/**
	 * Builds a line whose total is already in cents and whose gst and qst arguments are the
	 * per-line tax flags.
	 */
	private static Dish line(String category, int totalCents, int gst, int qst) {
		Dish dish = new Dish(1, category, "C", "M", "Item", null);
		dish.setTotalPrice(totalCents);
		dish.setGst(gst);
		dish.setQst(qst);
		return dish;
	}

	@Test
	void taxesFollowTheLineFlagsAndTheDiscountAndFeeOptions() throws Exception {
		TestDb.start();
		CustOpts.custOps.setKeyAndValue("GST", "5");
		CustOpts.custOps.setKeyAndValue("QST", "9.975");
		BillPanel bill = new BillPanel(null, new BarDlgConst1());
		bill.getOrderedDishAry().add(line("FOOD", 1000, 1, 1));
		bill.getOrderedDishAry().add(line("MILK", 400, 0, 0));
		// A LOTO- line of -500 lowers the subtotal to 1000 + 400 - 500 = 900, yet it is not taxed:
		// GST is 5% of the 1000 FOOD line, 50, and QST is 99.75, rounded to 100.
		bill.getOrderedDishAry().add(line("LOTO-", -500, 1, 1));
		bill.updateTotalArea(true);
		assertEquals(900, Math.round(bill.subTotal));
		assertEquals(50, Math.round(bill.gst));
		assertEquals(100, Math.round(bill.qst));
		// 900 + 50 + 99.75 = 1049.75 cents, shown as 10.50.
		assertEquals("10.50", bill.valTotlePrice.getText());

		bill.discount = 200;
		bill.serviceFee = 100;
		CustOpts.custOps.setKeyAndValue("DisCountBeforeTax", "false");
		CustOpts.custOps.setKeyAndValue("ServiceFeeAffectTax", "false");
		bill.updateTotalArea(true);
		// 900 - 200 + 100 = 800, while taxes stay on the 1000 base, so the total is 800 + 50 +
		// 99.75 = 949.75, shown as 9.50.
		assertEquals(800, Math.round(bill.subTotal));
		assertEquals("9.50", bill.valTotlePrice.getText());

		CustOpts.custOps.setKeyAndValue("DisCountBeforeTax", "true");
		CustOpts.custOps.setKeyAndValue("ServiceFeeAffectTax", "true");
		bill.updateTotalArea(true);
		// With both options on, the taxed base becomes 1000 - 200 + 100 = 900, which gives GST 45
		// and QST 89.775, rounded to 90.
		assertEquals(45, Math.round(bill.gst));
		assertEquals(90, Math.round(bill.qst));
		// 800 + 45 + 89.775 = 934.775 cents, shown as 9.35.
		assertEquals("9.35", bill.valTotlePrice.getText());
		// Both options are cleared back to null so later tests do not inherit them.
		CustOpts.custOps.setKeyAndValue("DisCountBeforeTax", null);
		CustOpts.custOps.setKeyAndValue("ServiceFeeAffectTax", null);
	}
}
