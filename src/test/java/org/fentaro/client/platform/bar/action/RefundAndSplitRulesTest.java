package org.fentaro.client.platform.bar.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.PosApp;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The amounts refunds and split items rest on: the refunded total kept in the bill status, and the shares packed in a line's amount. */
class RefundAndSplitRulesTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	/** Answers the refund-again question with the button at index (0 yes, 1 no) and returns the new status. */
	private static int refundAgain(float dollars, int status, int answer) throws Exception {
		CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> Cmd_Refund.checkRefundAmount(dollars, status));
		Window ask = PosApp.waitFor(w -> w instanceof JDialog && w.isShowing() && PosApp.find((JDialog) w, JOptionPane.class, p -> true) != null);
		AbstractButton[] buttons = new AbstractButton[2];
		PosApp.onEdt(() -> {
			buttons[0] = PosApp.find((JDialog) ask, AbstractButton.class, b -> true);
			buttons[1] = PosApp.find((JDialog) ask, AbstractButton.class, b -> b != buttons[0]);
		});
		PosApp.onEdt(buttons[answer]::doClick);
		return result.get(10, TimeUnit.SECONDS);
	}

	@Test
	void theFirstRefundReplacesThePaidStatusAndALaterOneAddsToItOnceConfirmed() throws Exception {
		assertEquals(-1234, Cmd_Refund.checkRefundAmount(12.34f, 60));
		assertEquals(-1734, refundAgain(5f, -1234, 0));
		assertEquals(Integer.MAX_VALUE, refundAgain(5f, -1234, 1));
	}

	@Test
	void eachSplitDividesTheLineTotalAndPacksItsDivisorAboveTheCount() throws Exception {
		Dish dish = new Dish(0, "SC", "SP-1", "Chips", "Chips", null);
		dish.setNum(3);
		dish.setTotalPrice(1200);
		dish.setOutputID(PosApp.insert("INSERT INTO OUTPUT (AMOUNT, TOTALPRICE, DELETED) VALUES (3, 1200, 0)"));
		Dish.splitOutput(dish, 2, null);
		assertEquals("20003,600", PosApp.queryString("SELECT AMOUNT || ',' || TOTALPRICE FROM OUTPUT WHERE ID = " + dish.getOutputID()));
		// a share split again in three: the second divisor goes above the first
		dish.setNum(20003);
		dish.setTotalPrice(600);
		Dish.splitOutput(dish, 3, null);
		assertEquals("3020003,200", PosApp.queryString("SELECT AMOUNT || ',' || TOTALPRICE FROM OUTPUT WHERE ID = " + dish.getOutputID()));
		assertEquals(3, BarUtil.extractRealQty(3020003));
		assertEquals(6, Dish.shares(3020003));
		// a minus line keeps its sign
		dish.setNum(-3);
		dish.setTotalPrice(-1200);
		Dish.splitOutput(dish, 2, null);
		assertEquals("-20003,-600", PosApp.queryString("SELECT AMOUNT || ',' || TOTALPRICE FROM OUTPUT WHERE ID = " + dish.getOutputID()));
	}
}
