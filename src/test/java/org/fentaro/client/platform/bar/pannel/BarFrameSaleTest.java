/*
 * Runs whole sales through the program's window the way a cashier would, using helpers statically
 * imported from PosApp. The first test adds two products, sells one by tapping its button and one
 * by typing its code, pays 10.00 in cash, and then checks the stored bill, its lines and the two
 * print jobs. The other tests cover barcode links, including a link whose file cannot be written.
 */
package org.fentaro.client.platform.bar.pannel;

import static org.fentaro.client.platform.bar.pannel.PosApp.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.dialog.ChangeDlg;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.model.BarcodeLinkManager;
import org.fentaro.client.platform.bar.uibeans.MenuButton;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.junit.jupiter.api.Test;

/** The program as it starts: log in, open a table, tap one product, scan another, pay cash. */
class BarFrameSaleTest {
	@Test
	void aTwoItemCashSaleIsStoredPrintedAndOpensTheDrawer() throws Exception {
		start();
		CustOpts.custOps.setKeyAndValue("hasDrawer", "true");
		update("INSERT INTO CATEGORY (LANG1, DSP_INDEX) VALUES ('SALE-TEST', 0)");
		// Cola at 199 and Chips at 449 make a pre-tax sum of 648.
		update("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('ST-1', 'Cola', 'SALE-TEST', 199, 1, 1, 0, 1)");
		update("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('ST-2', 'Chips', 'SALE-TEST', 449, 1, 1, 0, 2)");
		onEdt(() -> BarFrame.menuPanel.reloadAllFromDatabaseAfterSync());
		BillPanel bill = openTable("ST");
		SalesPanel sales = sales();
		onEdt(() -> {
			BarFrame.menuPanel.swithCategory("SALE-TEST");
			find(BarFrame.menuPanel, MenuButton.class, b -> "Cola".equals(b.getText())).doClick();
			// Typing a product code into the quantity field and firing its action adds that
			// product the way a scan would.
			sales.sharpPosPanel.tfdQTY.setText("ST-2");
			sales.sharpPosPanel.tfdQTY.postActionEvent();
		});
		onEdt(() -> {
			assertEquals(2, bill.getOrderedDishAry().size());
			// The pre-tax 6.48 becomes a total of 7.45 once taxes are added.
			assertEquals("7.45", bill.valTotlePrice.getText());
		});
		// Only jobs queued after this count are inspected, so output from earlier tests is
		// ignored.
		int before = jobs.size();
		click(sales, BarFrame.consts.CASH());
		PayDlg pay = dialog(PayDlg.class);
		// Posted with invokeLater, which does not wait, so this thread can go on to wait for the
		// change dialog.
		SwingUtilities.invokeLater(() -> {
			find(pay, JTextField.class, f -> true).setText("10.00");
			find(pay, AbstractButton.class, b -> BarFrame.consts.OK().equals(b.getText())).doClick();
		});
		Window change = waitFor(w -> w instanceof ChangeDlg && w.isShowing());
		SwingUtilities.invokeLater(() -> change.setVisible(false));

		int billId = bill.getBillID();
		// 1000 cents were received against a 745 total, so the cash back is 745 - 1000 = -255.
		assertEquals("60,745,1000,-255", queryString("SELECT STATUS || ',' || TOTAL || ',' || CASHRECEIVED || ',' || CASHBACK FROM BILL WHERE ID = " + billId));
		// The lines add up to the pre-tax 648 across the 2 rows.
		assertEquals("648,60,60,2", queryString("SELECT SUM(TOTALPRICE) || ',' || MIN(DELETED) || ',' || MAX(DELETED) || ',' || COUNT(*) FROM OUTPUT WHERE FOLDERID = " + billId));
		long deadline = System.currentTimeMillis() + 10_000;
		while (jobs.size() < before + 2 && System.currentTimeMillis() < deadline) Thread.sleep(100);
		String receipt = "", drawer = "";
		for (String job : jobs.subList(before, jobs.size())) {
			// The job that names Cola is taken as the receipt, and any other job as the drawer
			// command.
			if (job.contains("Cola")) receipt = job;
			else drawer = job;
		}
		// 2.55 is the change from 10.00 on a 7.45 total.
		assertTrue(receipt.contains("Chips") && receipt.contains("7.45") && receipt.contains("2.55"), receipt);
		assertTrue(receipt.contains("\u001dV"), "the receipt is cut");
		assertTrue(drawer.startsWith("\u001bp"), "the drawer is kicked");
		// Clears hasDrawer so later tests run without the drawer option.
		CustOpts.custOps.setKeyAndValue("hasDrawer", null);
	}

	@Test
	void aScannedCodeLinkedToOneOtherProductAddsThatProduct() throws Exception {
		start();
		update("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED, \"INDEX\") VALUES ('LK-2', 'Gum', 'SALE-TEST', 125, 1, 1, 0, 3)");
		// Links code LK-1 to LK-2, so typing LK-1 should add the Gum product.
		BarcodeLinkManager.add("LK-1", "LK-2");
		try {
			BillPanel bill = openTable("LK");
			SalesPanel sales = sales();
			onEdt(() -> {
				sales.sharpPosPanel.tfdQTY.setText("LK-1");
				sales.sharpPosPanel.tfdQTY.postActionEvent();
			});
			onEdt(() -> {
				assertEquals(1, bill.getOrderedDishAry().size());
				assertEquals("Gum", bill.getOrderedDishAry().get(0).getLanguage(2));
			});
		} finally {
			// The link is removed in finally, so a failure does not leave it behind for later
			// tests.
			BarcodeLinkManager.remove("LK-1", "LK-2");
		}
	}

	@Test
	void aLinkThatCannotBeWrittenToItsFileIsReported() throws Exception {
		// Any existing links file is renamed aside, and a folder is created under the file's name,
		// so writing to that file must fail.
		File file = new File("C:\\AikaPos\\BarcodeLinks.ini"), kept = new File(file.getPath() + ".kept");
		boolean existed = file.renameTo(kept);
		assertTrue(file.mkdir());
		try {
			assertThrows(IOException.class, () -> BarcodeLinkManager.add("LK-3", "LK-4"));
		} finally {
			file.delete();
			// The original file is renamed back only if it existed before the test.
			if (existed) kept.renameTo(file);
			BarcodeLinkManager.remove("LK-3", "LK-4");
		}
	}
}
