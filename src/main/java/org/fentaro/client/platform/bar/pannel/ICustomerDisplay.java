/*
 * A shared contract for customer display windows covering ad mode, the bill panel, notices,
 * totals, cash change and relayout. It extends ComponentListener so an implementation can be
 * registered on itself to react to resizing.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.event.ComponentListener;

public interface ICustomerDisplay extends ComponentListener {

	void setBigAdMode(boolean bigAdMode);
	boolean getBigAdMode();

	BillPanel getBillPanel();

	void refresh();
	void switchDisplay();

	void showCustomerNotice(int empId, String displayName);
	void hideCustomerNotice();
	void showVipPaidOffCelebration(boolean fullyPaid);
	boolean isCustomerDetailMode();

	void updateLabelValues(
		float discount,
		int serviceFee,
		float subTotal,
		float totalGst,
		float totalQst,
		int totalBottleFee,
		int totalClearFee,
		String totalPrice
	);

	void updateChange(String received, String left, boolean isPayingWithCash);

	void reLayout();
}
