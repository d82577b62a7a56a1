package org.fentaro.client.platform.bar.pannel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.QuickItemEditor;
import org.fentaro.client.platform.bar.dialog.todo.InventoryTodoReminder;
import org.fentaro.client.platform.bar.dialog.todo.TodoDialog;
import org.fentaro.client.platform.bar.dialog.todo.TodoInboxImporter;
import org.fentaro.client.platform.bar.dialog.todo.TodoRewardService;
import org.fentaro.client.platform.bar.model.BagInputGuard;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.QuickItemStore;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.NumButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The keypad of the sales screen: the entry field that takes typed amounts and scanned barcodes, the
 * quantity multiplier ("3x"), the To-do button and the reminder ticker, which scrolls the
 * shelf-restock reminders and the unfinished tasks of the last To-do view, and the quick-item keys.
 */
public class SharpPosPanel extends JPanel implements ActionListener {
	/** Typed amount, price or barcode; Enter submits it as a barcode. */
	public JTextField tfdQTY = new JTextField();
	/** The multiplier for the next item, such as "3x"; empty means one. */
	public JLabel lblQTY = new JLabel();
	private final JLabel lblReminders = new JLabel();
	private final SalesPanel salesPanel;
	private TodoDialog todoDialog;
	private int todoUserId;
	/** Unfinished tasks of the last To-do view. */
	private List<String> todoTasks = new ArrayList<>();
	private String tickerText = "";
	private int tickerItems;
	private int tickerOffset;
	private final Timer tickerTimer = new Timer(250, e -> scrollTicker());
	// Once a minute the ticker counts toward the missed-To-do penalty, and the inbox import runs
	// when one of its time slots is due.
	private final Timer minuteTimer = new Timer(60_000, e -> {
		TodoRewardService.recordDueReminderVisible(tickerItems);
		if (TodoInboxImporter.scanNow() > 0 && todoDialog != null) todoDialog.refreshShelfRestockReminders();
	});

	public SharpPosPanel(SalesPanel salesPanel) {
		this.salesPanel = salesPanel;
		setLayout(new BorderLayout(4, 4));
		PosTheme.stylePanel(this);
		JPanel entry = new JPanel(new BorderLayout(4, 0));
		entry.setOpaque(false);
		entry.add(lblQTY, BorderLayout.WEST);
		entry.add(tfdQTY, BorderLayout.CENTER);
		tfdQTY.setFont(tfdQTY.getFont().deriveFont(22f));
		lblQTY.setFont(tfdQTY.getFont());
		tfdQTY.addActionListener(this);
		JPanel top = new JPanel(new GridLayout(2, 1, 0, 4));
		top.setOpaque(false);
		JPanel todo = new JPanel(new BorderLayout(4, 0));
		todo.setOpaque(false);
		FunctionButton btnTodo = new FunctionButton("To-do");
		btnTodo.addActionListener(e -> openTodo());
		todo.add(lblReminders, BorderLayout.CENTER);
		todo.add(btnTodo, BorderLayout.EAST);
		top.add(todo);
		top.add(entry);
		JPanel keys = new JPanel(new GridLayout(4, 4, 3, 3));
		keys.setOpaque(false);
		for (String key : new String[] { "7", "8", "9", "X", "4", "5", "6", "C", "1", "2", "3", "\u2190", "0", "00", ".", "\u21b5" }) {
			NumButton button = new NumButton(key);
			button.setActionCommand(key);
			button.addActionListener(this);
			keys.add(button);
		}
		add(top, BorderLayout.NORTH);
		add(keys, BorderLayout.CENTER);
		add(quickKeys(), BorderLayout.SOUTH);
	}

	/** The timers run while the panel is shown in the window; a rebuilt sales screen stops the old ones. */
	@Override
	public void addNotify() {
		super.addNotify();
		tickerTimer.start();
		minuteTimer.start();
	}

	@Override
	public void removeNotify() {
		tickerTimer.stop();
		minuteTimer.stop();
		super.removeNotify();
	}

	/** Imports the inbox files waiting now and opens the To-do list, made anew for another user. */
	void openTodo() {
		TodoInboxImporter.scanOnDemand();
		if (todoDialog == null || todoUserId != LoginDlg.USERID) {
			if (todoDialog != null) todoDialog.dispose();
			todoDialog = new TodoDialog(SwingUtilities.getWindowAncestor(this));
			todoUserId = LoginDlg.USERID;
			todoDialog.addViewListener(model -> {
				List<String> tasks = new ArrayList<>();
				for (int r = 0; r < model.getRowCount(); r++)
					if (!Boolean.TRUE.equals(model.getValueAt(r, 0))) tasks.add(String.valueOf(model.getValueAt(r, 2)));
				todoTasks = tasks;
				showTicker();
			});
		}
		todoDialog.open();
	}

	/**
	 * Digits add to the entry, X makes the entry the multiplier, C clears both, the arrow deletes
	 * a character and Enter (or the field's own Enter) submits the entry as a barcode.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String key = e.getSource() == tfdQTY ? "\u21b5" : e.getActionCommand();
		String text = tfdQTY.getText();
		switch (key) {
		case "X":
			try {
				if (text.trim().matches("\\d+")) lblQTY.setText(Integer.parseInt(text.trim()) + "x");
			} catch (NumberFormatException ex) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
			}
			tfdQTY.setText("");
			break;
		case "C":
			tfdQTY.setText("");
			lblQTY.setText("");
			break;
		case "\u2190":
			if (!text.isEmpty()) tfdQTY.setText(text.substring(0, text.length() - 1));
			break;
		case "\u21b5":
			if (!text.trim().isEmpty()) {
				tfdQTY.setText("");
				salesPanel.submitCapturedBarcode(text.trim());
			}
			break;
		default:
			tfdQTY.setText(text + key);
		}
		tfdQTY.requestFocusInWindow();
	}

	/** How many of the next item: the multiplier, or 1. */
	int takeMultiplier() {
		String text = lblQTY.getText();
		lblQTY.setText("");
		return text.endsWith("x") ? Integer.parseInt(text.substring(0, text.length() - 1)) : 1;
	}

	/** Shows the shelf-restock reminders that sales have raised, in the ticker and the open To-do list. */
	public void refreshShelfRestockReminders() {
		if (todoDialog != null) todoDialog.refreshShelfRestockReminders();
		showTicker();
	}

	private void showTicker() {
		LinkedHashSet<String> items = new LinkedHashSet<>();
		for (InventoryTodoReminder.TemporaryReminder reminder : InventoryTodoReminder.snapshot())
			items.add(reminder.task);
		items.addAll(todoTasks);
		tickerItems = items.size();
		tickerText = String.join(" | ", items);
		tickerOffset = 0;
		lblReminders.setText(tickerText);
	}

	/** Rotates the ticker text by one character when it is wider than the label. */
	private void scrollTicker() {
		if (tickerText.isEmpty() || lblReminders.getFontMetrics(lblReminders.getFont()).stringWidth(tickerText) <= lblReminders.getWidth())
			return;
		String loop = tickerText + "   |   ";
		tickerOffset = (tickerOffset + 1) % loop.length();
		lblReminders.setText(loop.substring(tickerOffset) + loop.substring(0, tickerOffset));
	}

	/** The quick-item keys under the keypad: three free ones and the Bag key (QuickItemStore slots). */
	private static final String[] QUICK_SLOTS = { "QUICK1", "QUICK2", "QUICK3", "BAG" };
	private static final String[] QUICK_DEFAULTS = { "", "", "", "Bag" };
	private final FunctionButton[] quickKeys = new FunctionButton[QUICK_SLOTS.length];
	private QuickItemStore quickStore;
	private QuickItemEditor quickEditor;
	private Map<String, QuickItemStore.Binding> quickItems = new HashMap<>();

	/**
	 * The row of quick-item keys. A tap on a bound key adds its product: the entry is the unit price
	 * (AMOUNT) or the count (QUANTITY), and an empty entry adds one at the product's price where the
	 * key allows it; the Bag key takes no price over $1.00. A tap on a free key, the tap that ends a
	 * move, or a right click opens the slot editor.
	 */
	private JPanel quickKeys() {
		JPanel row = new JPanel(new GridLayout(1, QUICK_SLOTS.length, 3, 3));
		row.setOpaque(false);
		try {
			quickStore = new QuickItemStore(PIMDBModel.getConnection());
			quickEditor = new QuickItemEditor(this, quickStore, QUICK_SLOTS, QUICK_DEFAULTS, this::loadQuickKeys);
		} catch (Exception e) {
			ErrorUtil.write(e);
			return row;
		}
		for (int i = 0; i < QUICK_SLOTS.length; i++) {
			String slot = QUICK_SLOTS[i];
			quickKeys[i] = new FunctionButton(QUICK_DEFAULTS[i]);
			quickKeys[i].addActionListener(e -> quickKeyTapped(slot));
			quickKeys[i].addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e)) quickEditor.edit(slot);
				}
			});
			row.add(quickKeys[i]);
		}
		loadQuickKeys();
		return row;
	}

	/** Shows on each key its product, its default (Bag) while it has no binding, or nothing once cleared. */
	private void loadQuickKeys() {
		try {
			quickItems = quickStore.load();
			for (int i = 0; i < QUICK_SLOTS.length; i++) {
				QuickItemStore.Binding binding = quickItems.get(QUICK_SLOTS[i]);
				Dish product = binding == null || binding.productId <= 0 ? null : quickStore.product(binding.productId);
				quickKeys[i].setText(product != null ? product.getLanguage(1) : binding == null ? QUICK_DEFAULTS[i] : "");
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	private void quickKeyTapped(String slot) {
		QuickItemStore.Binding binding = quickItems.get(slot);
		if (quickEditor.movingSlot() != null || binding == null || binding.productId <= 0) {
			quickEditor.edit(slot);
			return;
		}
		String input = tfdQTY.getText().trim();
		boolean quantity = "QUANTITY".equals(binding.mode);
		try {
			BagInputGuard.check("BAG".equals(slot), quantity, input);
			Dish product = quickStore.product(binding.productId);
			if (product == null || input.isEmpty() && !binding.useDefault) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			if (!input.isEmpty() && quantity) lblQTY.setText(Integer.parseInt(input) + "x");
			else if (!input.isEmpty()) product.setPrice(new BigDecimal(input).movePointRight(2).intValueExact());
			tfdQTY.setText("");
			salesPanel.addDishToBill(product);
		} catch (NumberFormatException | ArithmeticException e) {
			BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
		} catch (IllegalArgumentException | SQLException e) {
			BarUtil.showMessageDialog(BarFrame.instance, e.getMessage());
		}
	}
}
