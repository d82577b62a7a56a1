package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.NumButton;
import org.fentaro.client.platform.bar.uibeans.SamField;

/**
 * Shared number entry dialog with a touch keypad (quantity, price, refund amount). After OK the
 * typed text is in curContent ("" when nothing was typed), after cancel curContent is null.
 */
public class NumberPanelDlg extends JDialog {
	/** The text typed before OK, null after cancel. */
	public static String curContent;
	/** True when the '%' key was on at OK: the value is a percentage. */
	public boolean isPercentage;

	private static final String BACK = "\u2190";
	private static final String CLEAR = "C";

	private final JLabel lblNotice = new JLabel();
	private final JLabel lblPercent = new JLabel("%");
	private final JPanel pnlField = new JPanel(new BorderLayout(6, 0));
	private final JPanel pnlKeys = new JPanel(new GridLayout(0, 3, 4, 4));
	private final List<NumButton> digitKeys = new ArrayList<>();
	private final NumButton btnDot = key(".");
	private final NumButton btnPercent = key("%");
	private final NumButton btnBack = key(BACK);
	private final NumButton btnClear = key(CLEAR);
	/** Integer entry, and decimal entry when float support is on. */
	private final SamField tfdInteger = SamField.integerField();
	private final SamField tfdDecimal = SamField.decimalField(2);
	private JTextField tfdContent;
	private boolean floatSupport;
	private boolean percentSupport;
	private ISButton btnSource;
	private Action action;

	private final Action okAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (tfdContent instanceof SamField) {
				((SamField) tfdContent).evaluateAndFormat();
			}
			close(tfdContent.getText().trim());
		}
	};

	private final Action cancelAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			close(null);
		}
	};

	public NumberPanelDlg(BarFrame owner) {
		super(owner, true);
		setResizable(false);
		// closing with X, Esc or a click outside (DialogOutsideClickCloser) is a cancel; the
		// shared dialog is only hidden, never disposed
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close(null);
			}
		});
		for (String k : new String[] { "7", "8", "9", "4", "5", "6", "1", "2", "3", "0" }) {
			digitKeys.add(key(k));
		}
		btnPercent.addActionListener(e -> {
			isPercentage = !isPercentage;
			lblPercent.setVisible(isPercentage);
		});
		Font font = new Font("Arial", Font.PLAIN, 28);
		lblNotice.setFont(font.deriveFont(18f));
		lblPercent.setFont(font);
		lblPercent.setVisible(false);
		pnlField.add(lblPercent, BorderLayout.EAST);

		JButton btnOK = new JButton(BarFrame.consts.OK());
		JButton btnCancel = new JButton(BarFrame.consts.Cancel());
		for (JButton button : new JButton[] { btnOK, btnCancel }) {
			button.setFont(font.deriveFont(Font.BOLD, 22f));
			button.setFocusable(false);
			button.setPreferredSize(new Dimension(150, 60));
		}
		btnOK.addActionListener(okAction);
		btnCancel.addActionListener(cancelAction);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", cancelAction);

		JPanel north = new JPanel(new BorderLayout(0, 6));
		north.add(lblNotice, BorderLayout.NORTH);
		north.add(pnlField, BorderLayout.CENTER);
		JPanel south = new JPanel();
		south.add(btnOK);
		south.add(btnCancel);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(north, BorderLayout.NORTH);
		content.add(pnlKeys, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		setContentPane(content);
	}

	/** A keypad key; keys never take the focus, so the entry field keeps it. */
	private NumButton key(String text) {
		NumButton button = new NumButton(text);
		button.setFocusable(false);
		button.setPreferredSize(new Dimension(90, 64));
		if (!"%".equals(text)) {
			button.addActionListener(e -> keyPressed(text));
		}
		return button;
	}

	/** Digits, '.' and '@' go in place of the selection; the arrow deletes one character, C clears. */
	void keyPressed(String key) {
		String text = tfdContent.getText();
		if (BACK.equals(key)) {
			if (tfdContent.getSelectionEnd() > tfdContent.getSelectionStart()) {
				tfdContent.replaceSelection("");
			} else if (!text.isEmpty()) {
				tfdContent.setText(text.substring(0, text.length() - 1));
			}
		} else if (CLEAR.equals(key)) {
			tfdContent.setText("");
		} else {
			tfdContent.replaceSelection(key);
		}
		tfdContent.requestFocusInWindow();
	}

	/** The field typed into: an integer field, or a decimal one with float support. */
	JTextField fieldFor(boolean floatSupport) {
		return floatSupport ? tfdDecimal : tfdInteger;
	}

	/** Keeps the result of OK (text) or cancel (null). */
	void storeContent(String content) {
		curContent = content;
	}

	/** Keys shown after the digits besides '.', '%', the arrow and C (DiscountDlg adds its combo key). */
	List<JComponent> extraKeys() {
		return new ArrayList<>();
	}

	private void close(String content) {
		storeContent(content);
		Action toPerform = action;
		action = null;
		setVisible(false);
		if (content != null && toPerform != null) {
			toPerform.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, content));
		}
	}

	public void setNotice(String notice) {
		lblNotice.setText(notice);
	}

	/** The button that opened the dialog; it is released when the dialog closes. */
	public void setBtnSource(ISButton btnSource) {
		this.btnSource = btnSource;
	}

	public void setFloatSupport(boolean floatSupport) {
		this.floatSupport = floatSupport;
	}

	public void setPercentSupport(boolean percentSupport) {
		this.percentSupport = percentSupport;
	}

	/** The action performed once on the next OK (a non-modal use applies its result with it). */
	public void setAction(Action action) {
		this.action = action;
	}

	/** Puts text in the entry field, selected so the first key replaces it. */
	public void setContents(String text) {
		fieldFor(floatSupport).setText(text);
	}

	/** Shows the field and the keys that the current float and percent support allow. */
	public void reLayout() {
		JTextField field = fieldFor(floatSupport);
		if (tfdContent != field) {
			if (tfdContent != null) {
				pnlField.remove(tfdContent);
			}
			tfdContent = field;
			tfdContent.setFont(lblPercent.getFont());
			tfdContent.setColumns(10);
			// Enter is OK (in a SamField it replaces the field's own evaluation, which OK runs first)
			tfdContent.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ok");
			tfdContent.getActionMap().put("ok", okAction);
			pnlField.add(tfdContent, BorderLayout.CENTER);
		}
		pnlKeys.removeAll();
		for (NumButton button : digitKeys) {
			pnlKeys.add(button);
		}
		if (floatSupport) {
			pnlKeys.add(btnDot);
		}
		if (percentSupport) {
			pnlKeys.add(btnPercent);
		}
		for (JComponent extra : extraKeys()) {
			pnlKeys.add(extra);
		}
		pnlKeys.add(btnBack);
		pnlKeys.add(btnClear);
		pack();
		BarUtil.positionDialogOnIcuposScreen(this, getOwner());
	}

	/**
	 * Opening starts a new entry: no result yet, no percentage, no action left from an earlier
	 * use. Hiding releases the source button.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible && !isVisible()) {
			storeContent(null);
			isPercentage = false;
			lblPercent.setVisible(false);
			action = null;
			reLayout();
			tfdContent.selectAll();
			tfdContent.requestFocusInWindow();
		} else if (!visible && btnSource != null) {
			btnSource.setSelected(false);
		}
		super.setVisible(visible);
	}
}
