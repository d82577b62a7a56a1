/*
 * A borderless JWindow form of the customer display that forwards every ICustomerDisplay call to
 * its own CustomerDisplayContent. It listens to its own component events, so a resize relays out
 * the content, while move, show and hide do nothing. asWindow hands the instance out as a plain
 * Window.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.Window;
import java.awt.event.ComponentEvent;

import javax.swing.JWindow;

@SuppressWarnings("serial")
public class CustomerDisplayJWindow extends JWindow implements ICustomerDisplay {

	/**
	 * It is created at field initialisation, so it exists before the constructor installs it as
	 * the content pane.
	 */
	private final CustomerDisplayContent content = new CustomerDisplayContent();

	/**
	 * BarFrame.instance must hold a SalesPanel at panels[2], whose bill scrolling is bound to this
	 * content's bill panel.
	 */
	public CustomerDisplayJWindow() {
		setContentPane(content);
		((SalesPanel) BarFrame.instance.panels[2]).billPanel.bindScrollTo(content.getBillPanel());
		addComponentListener(this);
	}

	public void setBigAdMode(boolean flag) { content.setBigAdMode(flag);}
	public boolean getBigAdMode() { return content.getBigAdMode();}
	public BillPanel getBillPanel() { return content.getBillPanel();}
	public void refresh() { content.refresh(); }
	public void switchDisplay() { content.switchDisplay(); }
	public void showCustomerNotice(int empId, String displayName) { content.showCustomerNotice(empId, displayName); }
	public void hideCustomerNotice() { content.hideCustomerNotice(); }
	public void showVipPaidOffCelebration(boolean fullyPaid) { content.showVipPaidOffCelebration(fullyPaid); }
	public boolean isCustomerDetailMode() { return content.isCustomerDetailMode(); }
	public void updateLabelValues(
		float discount,
		int serviceFee,
		float subTotal,
		float totalGst,
		float totalQst,
		int totalBottleFee,
		int totalClearFee,
		String totalPrice) {
		content.updateLabelValues(discount, serviceFee, subTotal, totalGst, totalQst, totalBottleFee, totalClearFee, totalPrice);
	}
	public void updateChange(String received, String left, boolean isPayingWithCash) { content.updateChange(received, left, isPayingWithCash); }
	public void reLayout() { content.reLayout(); }

	/* ComponentListener */
	public void componentResized(ComponentEvent e) { content.reLayout(); }
	public void componentMoved(ComponentEvent e) { }
	public void componentShown(ComponentEvent e) { }
	public void componentHidden(ComponentEvent e) { }

	/**
	 * It is not part of ICustomerDisplay, so only callers holding this concrete type can use it.
	 */
	public Window asWindow() { return this; }
}
