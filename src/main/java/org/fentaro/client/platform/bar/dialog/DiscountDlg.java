package org.fentaro.client.platform.bar.dialog;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.NumButton;

/**
 * Shared discount / amount entry dialog: the keypad of NumberPanelDlg plus a combo key that types
 * '@' (Cmd_DiscBill takes the amount after the last '@'). After OK the typed text is in curContent
 * ("" when nothing was typed), after cancel curContent is null.
 */
public class DiscountDlg extends NumberPanelDlg {
	/** The text typed before OK, null after cancel. */
	public static String curContent;

	/** A plain field: text with '@' is no number the SamFields of NumberPanelDlg would take. */
	private JTextField tfdText;
	private final NumButton btnCombo;

	public DiscountDlg(BarFrame owner) {
		super(owner);
		btnCombo = new NumButton(BarFrame.consts.COMBO());
		btnCombo.setFont(btnCombo.getFont().deriveFont(Font.PLAIN, 16f));
		btnCombo.setFocusable(false);
		btnCombo.addActionListener(e -> keyPressed("@"));
	}

	/** No caller fills the field beforehand: each entry starts empty, so OK alone changes nothing. */
	@Override
	public void setVisible(boolean visible) {
		if (visible && !isVisible()) setContents("");
		super.setVisible(visible);
	}

	public void setComboBtnVisible(boolean visible) {
		btnCombo.setVisible(visible);
	}

	@Override
	JTextField fieldFor(boolean floatSupport) {
		if (tfdText == null) {
			tfdText = new JTextField();
		}
		return tfdText;
	}

	@Override
	void storeContent(String content) {
		curContent = content;
	}

	@Override
	List<JComponent> extraKeys() {
		List<JComponent> keys = new ArrayList<>();
		if (btnCombo.isVisible()) {
			keys.add(btnCombo);
		}
		return keys;
	}
}
