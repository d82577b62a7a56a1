package org.fentaro.client.platform.bar.pannel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.dialog.todo.InventoryTodoReminder;
import org.fentaro.client.platform.bar.uibeans.NumButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;

/**
 * The keypad of the sales screen: the entry field that takes typed amounts and scanned barcodes, the
 * quantity multiplier ("3x") and the shelf-restock reminders.
 */
public class SharpPosPanel extends JPanel implements ActionListener {
	/** Typed amount, price or barcode; Enter submits it as a barcode. */
	public JTextField tfdQTY = new JTextField();
	/** The multiplier for the next item, such as "3x"; empty means one. */
	public JLabel lblQTY = new JLabel();
	private final JLabel lblReminders = new JLabel();
	private final SalesPanel salesPanel;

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
		top.add(lblReminders);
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
			if (text.trim().matches("\\d+")) lblQTY.setText(Integer.parseInt(text.trim()) + "x");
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

	/** Shows the shelf-restock reminders that sales have raised. */
	public void refreshShelfRestockReminders() {
		StringBuilder text = new StringBuilder();
		for (InventoryTodoReminder.TemporaryReminder reminder : InventoryTodoReminder.snapshot())
			text.append(text.length() == 0 ? "" : " | ").append(reminder.task);
		lblReminders.setText(text.toString());
	}
}
