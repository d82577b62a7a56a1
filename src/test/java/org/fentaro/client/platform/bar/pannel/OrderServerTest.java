package org.fentaro.client.platform.bar.pannel;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.net.StandIn;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** New bill lines go to the order server (DataSyncService) as they are written. */
class OrderServerTest {
	@Test
	void aLineAddedToTheBillReachesTheOrderServer() throws Exception {
		TestDb.start();
		// The text constants are created only when missing, so any set earlier in the same JVM are
		// kept.
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		int id;
		try (Statement st = PIMDBModel.getStatement()) {
			// PRICE is stored in cents: 1250 here comes back from the server as 12.5.
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('OS-1', 'Poutine', 'FOOD', 1250, 0, 0, 0)",
					Statement.RETURN_GENERATED_KEYS);
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			id = keys.getInt(1);
		}
		try (StandIn orders = new StandIn("stubs/orders/OrderServerStandIn.java")) {
			CustOpts.custOps.setKeyAndValue("serverIp", "127.0.0.1:" + orders.port);
			SwingUtilities.invokeAndWait(() -> {
				if (BarFrame.instance == null) new BarFrame();
				BarFrame.instance.setCurrent("K1", "2026-01-02 10:00:00", "3");
				BillPanel bill = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
				bill.setBillID(BarFrame.instance.createAnEmptyBill("K1", "2026-01-02 10:00:00", 3, 0));
				bill.initContent();
				Dish dish = DBUtil.loadProductByCodeForSales(id);
				dish.setNum(2);
				bill.addContentToList(dish);
				bill.unsavedItemsCheck();
			});
			// substring(6) drops the six-character "order " prefix that nextLine matched and
			// leaves the JSON body; 20 is the limit passed to nextLine.
			JSONObject order = new JSONObject(orders.nextLine("order ", 20).substring(6));
			assertEquals(BarOption.getShopName() + "K1", order.getString("table"));
			assertEquals("3", order.getString("billIndex"));
			assertEquals(1, order.getJSONArray("dishes").length());
			JSONObject dish = order.getJSONArray("dishes").getJSONObject(0);
			assertEquals("FOOD", dish.getString("category"));
			assertEquals("OS-1", dish.getString("dish"));
			assertEquals(12.5, dish.getDouble("price"));
			assertEquals(2, dish.getInt("quantity"));
		} finally {
			CustOpts.custOps.setKeyAndValue("serverIp", "");
		}
	}
}
