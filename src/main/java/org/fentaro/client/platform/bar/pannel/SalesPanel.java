/*
 * Builds the sales screen and routes sales to the bill. The constructor creates the menu (stored
 * in the shared BarFrame.menuPanel), the bill, keypad, VIP strip and a full-size overlay, and
 * wires 25 command buttons, most to singleton command objects. Every resize runs initComponent,
 * which splits the area into strips and then refreshes the overlay's visibility from the bill
 * status. Menu taps and scanned barcodes both end in addDishToBill, which checks the bill is still
 * editable before adding a clone of the product.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_BottlePay;
import org.fentaro.client.platform.bar.action.Cmd_CancelAll;
import org.fentaro.client.platform.bar.action.Cmd_ChangePrice;
import org.fentaro.client.platform.bar.action.Cmd_DiscBill;
import org.fentaro.client.platform.bar.action.Cmd_DiscItem;
import org.fentaro.client.platform.bar.action.Cmd_InstantPay;
import org.fentaro.client.platform.bar.action.Cmd_LoanOut;
import org.fentaro.client.platform.bar.action.Cmd_LotoPay;
import org.fentaro.client.platform.bar.action.Cmd_Modify;
import org.fentaro.client.platform.bar.action.Cmd_OpenDrawer;
import org.fentaro.client.platform.bar.action.Cmd_OtherPay;
import org.fentaro.client.platform.bar.action.Cmd_Pay;
import org.fentaro.client.platform.bar.action.Cmd_PrintBill;
import org.fentaro.client.platform.bar.action.Cmd_PrintOneInVoice;
import org.fentaro.client.platform.bar.action.Cmd_QTY;
import org.fentaro.client.platform.bar.action.Cmd_Refund;
import org.fentaro.client.platform.bar.action.Cmd_Repayment;
import org.fentaro.client.platform.bar.action.Cmd_Settlement;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.dialog.statistics.OperationLogDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.model.BarcodeLinkManager;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.vip.VipStripPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

/**
 * The sales screen: the VIP strip on top, the bill on the left, the menu in the middle, the keypad
 * on the right and the command buttons below. A closed sale is dimmed until Return.
 */
public class SalesPanel extends JPanel {
	public BillPanel billPanel;
	public SharpPosPanel sharpPosPanel;
	/** True while the screen edits a stock-in plan or an inventory rather than a sale. */
	public boolean inventoryMode;

	private final VipStripPanel vipStrip;
	/**
	 * Spans the whole panel; showClosedState decides whether it is visible.
	 */
	private final ClosedSaleOverlay overlay;
	/**
	 * Three rows with zero columns, so the column count grows with the buttons: the 25 added below
	 * give ceil(25 / 3) = 9 columns.
	 */
	private final JPanel commandPanel = new JPanel(new GridLayout(3, 0, 3, 3));
	/**
	 * Set only while the barcode chooser dialog is showing; see submitCapturedBarcode.
	 */
	private boolean barcodeChoiceOpen;

	public SalesPanel() {
		setLayout(null);
		PosTheme.stylePanel(this);
		BarDlgConst c = BarFrame.consts;
		// Must come before the overlay is built, since ClosedSaleOverlay is handed
		// BarFrame.menuPanel and would otherwise get the old value or null.
		BarFrame.menuPanel = new MenuPanel(this);
		billPanel = new BillPanel(this, c);
		sharpPosPanel = new SharpPosPanel(this);
		vipStrip = new VipStripPanel(BarFrame.instance);
		overlay = new ClosedSaleOverlay(this, BarFrame.menuPanel);
		overlay.setNotice(c.ClosedSaleReadOnly());
		commandPanel.setOpaque(false);

		// The same Cmd_Pay instance listens on all four payment buttons.
		addCommand(new FunctionButton(c.CASH()), Cmd_Pay.getInstance());
		addCommand(new FunctionButton(c.DEBIT()), Cmd_Pay.getInstance());
		// The label is picked once here from BarOption.isCredit(); changing the option later does
		// not relabel the button.
		addCommand(new FunctionButton(BarOption.isCredit() ? c.CREDIT() : c.VISA()), Cmd_Pay.getInstance());
		addCommand(new FunctionButton(c.MASTER()), Cmd_Pay.getInstance());
		addCommand(new FunctionButton(c.OtherPay()), Cmd_OtherPay.getInstance());
		addCommand(new FunctionButton(c.OpenDrawer()), Cmd_OpenDrawer.getInstance());
		addCommand(new FunctionButton(c.QTY()), Cmd_QTY.getInstance());
		addCommand(new FunctionToggleButton(c.ChangePrice()), Cmd_ChangePrice.getInstance());
		addCommand(new FunctionToggleButton(c.DISC_ITEM()), Cmd_DiscItem.getInstance());
		addCommand(new FunctionButton(c.VolumnDiscount()), Cmd_DiscBill.getInstance());
		addCommand(new FunctionButton(c.CANCEL_ALL()), Cmd_CancelAll.getInstance());
		addCommand(new FunctionButton(c.MODIFY()), Cmd_Modify.getInstance());
		addCommand(new FunctionButton(c.Refund()), Cmd_Refund.getInstance());
		addCommand(new FunctionButton(c.TEMPORARY_BILL()), Cmd_PrintBill.getInstance());
		addCommand(new FunctionButton(c.INSTANT_PAY()), Cmd_InstantPay.getInstance());
		addCommand(new FunctionButton(c.LOTO_PAY()), Cmd_LotoPay.getInstance());
		addCommand(new FunctionButton(c.BOTTLE_PAY()), Cmd_BottlePay.getInstance());
		addCommand(new FunctionButton("Loan Out"), Cmd_LoanOut.getInstance());
		addCommand(new FunctionButton("Repayment"), Cmd_Repayment.getInstance());
		addCommand(new FunctionButton(c.STOCK_IN()), Cmd_StockIn.getInstance());
		addCommand(new FunctionButton(c.PrintOneInvoice()), Cmd_PrintOneInVoice.getInstance());
		addCommand(new FunctionButton(c.END_SHIFT()), Cmd_Settlement.getInstance());
		FunctionButton detail = new FunctionButton(c.ViewDetail());
		detail.addActionListener(e -> new OperationLogDlg(BarFrame.instance).setVisible(true));
		// A null command only places the button; its listener was attached just above.
		addCommand(detail, null);
		FunctionButton splitBill = new FunctionButton(c.SPLIT_BILL());
		splitBill.addActionListener(e -> BarFrame.instance.switchMode(1));
		addCommand(splitBill, null);
		FunctionButton back = new FunctionButton(c.RETURN());
		back.addActionListener(e -> BarFrame.instance.switchMode(0));
		// A second listener on Return, so the shift report is shown in addition to switching to
		// mode 0, and only when that option is on.
		back.addActionListener(e -> {
			if (BarOption.isShowEndShiftDialogOnReturn()) Cmd_Settlement.showCurrentShiftReport(true);
		});
		addCommand(back, null);

		// Added first; the add override below then moves it to z-order 0 once billPanel is added,
		// so it paints over everything.
		add(overlay);
		add(vipStrip);
		add(billPanel);
		add(BarFrame.menuPanel);
		add(sharpPosPanel);
		add(commandPanel);
		// The layout depends on the panel's size, so each resize rebuilds it.
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				initComponent();
			}
		});
	}

	private void addCommand(AbstractButton button, SamActionListener command) {
		if (command != null) {
			// Any other button type with a non-null command reaches the cast in the else branch
			// and throws ClassCastException.
			if (button instanceof FunctionButton) ((FunctionButton) button).addActionListener(command);
			else ((FunctionToggleButton) button).addActionListener(command);
		}
		commandPanel.add(button);
	}

	/** Lays the parts out; the menu takes the menu-area share of the width. */
	public void initComponent() {
		int w = getWidth(), h = getHeight(), gap = 4;
		// Before the panel is first sized, width and height are 0 and the arithmetic below would
		// give negative bounds.
		if (w <= 0 || h <= 0) return;
		int vipHeight = 90;
		// Three rows of 52 pixels, matching the command grid's three rows.
		int commandHeight = 3 * 52;
		// With h = 800: 800 - 90 - 156 - 12 = 542 pixels for bill, menu and keypad.
		int middle = h - vipHeight - commandHeight - gap * 3;
		// With w = 1280 and a share of 0.5: menu (1264 * 0.5) = 632; rest 632; bill 632 * 3 / 5 =
		// 379; keypad 632 - 379 = 253.
		int menuWidth = Math.round((w - gap * 4) * BarOption.getMenuAreaPortion());
		int rest = w - gap * 4 - menuWidth;
		int billWidth = rest * 3 / 5;
		vipStrip.setBounds(gap, gap, w - gap * 2, vipHeight);
		billPanel.setBounds(gap, vipHeight + gap * 2, billWidth, middle);
		BarFrame.menuPanel.setBounds(billWidth + gap * 2, vipHeight + gap * 2, menuWidth, middle);
		sharpPosPanel.setBounds(billWidth + menuWidth + gap * 3, vipHeight + gap * 2, rest - billWidth, middle);
		commandPanel.setBounds(gap, h - commandHeight - gap, w - gap * 2, commandHeight);
		overlay.setBounds(0, 0, w, h);
		// Must follow setBounds, because MenuPanel.reLayout sizes its grids from its own current
		// width and height.
		BarFrame.menuPanel.reLayout();
		billPanel.revalidate();
		showClosedState();
	}

	/** Dims the screen while the bill is a closed sale. */
	void showClosedState() {
		int status = billPanel.getStatus();
		// A status from 60 to 99 counts as a closed sale, so 60 dims the screen and 100 does not;
		// refund edit mode keeps it undimmed so the bill can be edited.
		overlay.setVisible(status >= 60 && status < 100 && !billPanel.isRefundEditMode());
		overlay.repaint();
	}

	@Override
	public Component add(Component component) {
		Component added = super.add(component);
		// Keeps the overlay in front of the bill whenever the bill is added.
		if (component == billPanel) setComponentZOrder(overlay, 0);
		return added;
	}

	/** Puts the keyboard focus in the entry field, where scanners type. */
	public void requestScanFocus() {
		sharpPosPanel.tfdQTY.requestFocusInWindow();
	}

	/** True while the chooser for a barcode shared by several products is open. */
	public boolean isBarcodeChoiceOpen() {
		return barcodeChoiceOpen;
	}

	/**
	 * Adds the product of a scanned barcode, as the scanner's Enter does. A barcode linked to other
	 * products lets the cashier choose; an unknown one shows a message.
	 */
	public void submitCapturedBarcode(String code) {
		// Gathers the product of the barcode itself, then one product for each other barcode in
		// its link group.
		Dish dish = DBUtil.findFirstProductByBarcode(code);
		List<Dish> choices = new ArrayList<>();
		if (dish != null) choices.add(dish);
		for (String linked : BarcodeLinkManager.getGroup(code)) {
			// The scanned code is skipped here because its product was already looked up above.
			Dish other = linked.equals(code) ? null : DBUtil.findFirstProductByBarcode(linked);
			if (other != null) choices.add(other);
		}
		if (choices.isEmpty()) {
			BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.BarcodeProductNotFound(code));
			return;
		}
		if (choices.size() > 1) {
			String[] names = new String[choices.size()];
			for (int i = 0; i < names.length; i++) names[i] = choices.get(i).getLanguage(2);
			// The flag is reset in finally, so an exception from the dialog cannot leave it stuck
			// at true.
			barcodeChoiceOpen = true;
			Object chosen;
			try {
				chosen = JOptionPane.showInputDialog(BarFrame.instance, BarFrame.consts.BarcodeChoicePrompt(),
						BarFrame.consts.BarcodeChoiceTitle(), JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
			} finally {
				barcodeChoiceOpen = false;
			}
			// Cancelling the chooser adds nothing.
			if (chosen == null) return;
			// The choice is mapped back by name with indexOf, so two products with the same name
			// both resolve to the first.
			dish = choices.get(java.util.Arrays.asList(names).indexOf(chosen));
		} else {
			dish = choices.get(0);
		}
		addDishToBill(dish);
	}

	/**
	 * Adds a product to the bill, times the keypad multiplier. A depanneur writes the line at once;
	 * a bar writes (and sends) it when the table is left, printed or paid, so it can still be modified.
	 */
	void addDishToBill(Dish product) {
		// A closed sale only shows a message; nothing is added.
		if (!billPanel.notTooLateToChangeStatus()) {
			BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.ClosedSaleReadOnly());
			return;
		}
		// The count is set on a clone rather than on the Dish held in the menu's product list,
		// which other taps reuse.
		Dish dish = product.clone();
		dish.setNum(sharpPosPanel.takeMultiplier());
		billPanel.addContentToList(dish);
		// In depanneur mode the new line is checked for saving at once.
		if (BarOption.isDepanneur()) billPanel.unsavedItemsCheck();
		// Returns focus to the entry field so the next scan lands there rather than on the tapped
		// button.
		requestScanFocus();
	}
}
