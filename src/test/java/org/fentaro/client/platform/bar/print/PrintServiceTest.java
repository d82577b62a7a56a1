package org.fentaro.client.platform.bar.print;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.MenuPanel;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.Test;

class PrintServiceTest {
	/** A loopback address of its own, so a printer stand-in on 127.0.0.1:9100 does not get the job. */
	private static final String PRINTER = "127.0.0.2";

	@Test
	void paidReceiptReachesTheBillPrinterWithLinesTotalAndCut() throws Exception {
		TestDb.start();
		BarFrame.consts = new BarDlgConst1();
		int billId;
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("DELETE FROM HARDWARE");
			st.executeUpdate("INSERT INTO HARDWARE (ID, NAME, IP) VALUES (1, 'Bill', '" + PRINTER + "')");
		}
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"INSERT INTO BILL (TABLEID, BILLINDEX, TOTAL, CASHRECEIVED, CASHBACK, STATUS) VALUES ('T1', '1', 1121, 2000, 879, 60)",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				billId = keys.getInt(1);
			}
		}
		BarFrame.menuPanel = new MenuPanel(null);

		BillPanel bill = new BillPanel(null, BarFrame.consts);
		bill.setBillID(billId);
		bill.addContentToList(dish("Coffee", 350, 2));
		bill.addContentToList(dish("Muffin", 275, 1));

		try (ServerSocket printer = new ServerSocket(9100, 1, InetAddress.getByName(PRINTER))) {
			CompletableFuture<byte[]> job = CompletableFuture.supplyAsync(() -> {
				try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
					return in.readAllBytes();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			PrintService.printReceipt(bill, false, true, true);
			byte[] bytes = job.get(20, TimeUnit.SECONDS);

			// each line goes out after a left-margin command (GS L 0 0)
			String text = new String(bytes, StandardCharsets.US_ASCII).replace("\u001dL\u0000\u0000", "");
			assertTrue(text.contains("2x Coffee"), text);
			assertTrue(text.contains("1x Muffin"), text);
			assertTrue(text.matches("(?s).*\nTotal +" + Pattern.quote(BarUtil.formatMoney(bill.totalOnBill / 100.0)) + "\n.*"), text);
			assertTrue(text.matches("(?s).*\nCASH +20\\.00\n.*"), text);
			byte[] cut = Arrays.copyOfRange(bytes, bytes.length - Command.GS_V_m_n.length, bytes.length);
			assertArrayEquals(Command.GS_V_m_n, cut);
		}
	}

	private static Dish dish(String name, int priceCents, int qty) {
		Dish dish = new Dish(0, "FOOD", "", name, name, "");
		dish.setPrice(priceCents);
		dish.setNum(qty);
		dish.setGst(1);
		dish.setQst(1);
		return dish;
	}
}
