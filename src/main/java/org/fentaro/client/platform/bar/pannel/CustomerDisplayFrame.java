/*
 * A debug JFrame that shows the customer display in an always-on-top window over the owner frame.
 * Every ICustomerDisplay method forwards to one CustomerDisplayContent. The constructor ties the
 * sales panel's bill scrolling to the content's bill panel and then places the window over the
 * right part of the owner. Unlike CustomerDisplayJWindow, it does not register itself as its own
 * component listener.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.Rectangle;
import java.awt.event.ComponentEvent;

import javax.swing.JFrame;

@SuppressWarnings("serial")
public class CustomerDisplayFrame extends JFrame implements ICustomerDisplay {

	private final CustomerDisplayContent content;
	private final BarFrame owner;

	/**
	 * BarFrame.instance must already exist with a SalesPanel at panels[2]; otherwise the cast or
	 * access in this constructor fails.
	 */
	public CustomerDisplayFrame(BarFrame owner) {
		super("Customer Display (Debug)");
		this.owner = owner;
		this.content = new CustomerDisplayContent();
		setContentPane(content);

		// 调试窗口：方便盯真机
		setAlwaysOnTop(true);
		// The window cannot take focus, so showing it leaves keyboard input with the cashier
		// frame.
		setFocusableWindowState(false);
		// Closing only hides the window, so the same instance can be shown again.
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// 绑定滚动面板
		((SalesPanel) BarFrame.instance.panels[2]).billPanel.bindScrollTo(content.getBillPanel());

		// 先放个默认位置/大小
		followOwner();
	}

	private void followOwner() {
		// With no owner the window keeps its default bounds.
		if (owner == null) return;

		Rectangle r = owner.getBounds();
		// 例：顾客屏放到收银主屏右侧 1/3 宽
		int w = Math.max(420, r.width / 3);
		int h = r.height;
		// The right edges align: an owner at x 0 and 1920 wide gives w 640 and x 1280, while an
		// owner 900 wide gives the minimum w of 420 and x 480.
		int x = r.x + r.width - w;
		int y = r.y;

		setBounds(x, y, w, h);

		// 窗口变了要触发重算布局
		content.reLayout();
		// After reLayout recomputes the content for the new bounds, revalidate and repaint apply
		// it on screen.
		content.revalidate();
		content.repaint();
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

	/**
	 * Reached only when this frame is registered as a component listener.
	 */
	public void componentResized(ComponentEvent e) { content.reLayout(); }
	public void componentMoved(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}
	public void componentHidden(ComponentEvent e) {}
}
