/*
 * Lets the user set one colour per command button, keyed by button title. The constructor walks
 * the main window's panels through commandButtons, builds a label and "r,g,b" field row for each
 * distinct title, and fills it from the stored colour. On OK, save checks every field first, then
 * writes only the keys whose text changed, then restyles every button found by a fresh walk.
 * refreshCommandButtonFonts uses the same walk to apply the custom command font.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.cascustomize.CustOpts;

/**
 * The command-button manager: the colour of each command button of the main window, stored as
 * "r,g,b" under "BKC-" + its title (what FunctionButton reads through BarOption.getBK("C-" + title)).
 */
public class CmdBtnsManagerDlg extends JDialog {
	/** Title of each command button → its colour field, in screen order. */
	final Map<String, JTextField> colourFields = new LinkedHashMap<>();

	public CmdBtnsManagerDlg(BarFrame parent) {
		super(parent, BarFrame.consts.OrgonizeCommands(), true);
		// Zero rows and two columns, so the grid grows one row per button: a sample label on the
		// left and its colour field on the right.
		JPanel rows = new JPanel(new GridLayout(0, 2, CustOpts.HOR_GAP, 4));
		for (AbstractButton button : commandButtons()) {
			// Colours are keyed by title, so buttons with no text are skipped, and a repeated
			// title gets only one row, which covers every button carrying it.
			if (button.getText().isEmpty() || colourFields.containsKey(button.getText())) continue;
			JLabel sample = new JLabel(button.getText());
			sample.setOpaque(true);
			sample.setBackground(button.getBackground());
			sample.setForeground(button.getForeground());
			Color stored = BarOption.getBK("C-" + button.getText());
			// A stored colour shows as its components, for example 255,128,0. With no stored
			// colour the field starts empty.
			JTextField field = new JTextField(stored == null ? "" : stored.getRed() + "," + stored.getGreen() + "," + stored.getBlue());
			field.setToolTipText("r,g,b (empty = default colour)");
			colourFields.put(button.getText(), field);
			rows.add(sample);
			rows.add(field);
		}
		JButton ok = new JButton(BarFrame.consts.OK());
		JButton cancel = new JButton(BarFrame.consts.Cancel());
		// The dialog stays open when save rejects a field, so the user can correct it.
		ok.addActionListener(e -> {
			if (save()) dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(new JScrollPane(rows), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Centres a 520 x 640 window on the screen.
		setBounds((CustOpts.SCRWIDTH - 520) / 2, (CustOpts.SCRHEIGHT - 640) / 2, 520, 640);
	}

	/**
	 * Stores the colours that changed (an empty field removes the button's own colour) and repaints
	 * the buttons. False, with a message, when a field is not "r,g,b"; nothing is stored then.
	 */
	boolean save() {
		for (JTextField field : colourFields.values()) {
			String text = field.getText().trim();
			// Each of the three components must be 0 to 255, with spaces allowed around numbers
			// and commas. "12, 0 ,255" passes, while "256,0,0" and "1,2" fail. All fields are
			// checked before anything is written.
			if (!text.isEmpty() && !text.matches("(\\s*(25[0-5]|2[0-4]\\d|1?\\d?\\d)\\s*,){2}\\s*(25[0-5]|2[0-4]\\d|1?\\d?\\d)\\s*")) {
				BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput() + ": " + text);
				field.requestFocus();
				return false;
			}
		}
		for (Map.Entry<String, JTextField> entry : colourFields.entrySet()) {
			String key = "BKC-" + entry.getKey();
			String text = entry.getValue().getText().trim();
			Object old = CustOpts.custOps.getValue(key);
			// A missing stored value counts as "", so an untouched empty field, or text equal to
			// the stored value after trimming, causes no write.
			if (text.equals(old == null ? "" : String.valueOf(old).trim())) continue;
			// An empty field stores null under the key, which removes the button's own colour.
			CustOpts.custOps.setKeyAndValue(key, text.isEmpty() ? null : text);
		}
		for (AbstractButton button : commandButtons()) {
			// FunctionButtons restyle themselves. Other buttons (the toggle buttons) get their own
			// colour, or the "Function" colour when none is stored.
			if (button instanceof FunctionButton) ((FunctionButton) button).refreshTheme();
			else {
				Color bg = BarOption.getBK("C-" + button.getText());
				PosTheme.styleFunctionButton(button, bg != null ? bg : BarOption.getBK("Function"));
			}
		}
		return true;
	}

	/** Gives every command button of the main window the CommandBtnFontName/Size font. */
	public static void refreshCommandButtonFonts() {
		for (AbstractButton button : commandButtons()) {
			// Keeps each button's bold or italic style and takes family and size from the custom
			// command font.
			button.setFont(BarOption.getCmdCustFont().deriveFont(button.getFont().getStyle()));
		}
	}

	/** The FunctionButtons and FunctionToggleButtons on the main window's panels. */
	static List<AbstractButton> commandButtons() {
		List<AbstractButton> found = new ArrayList<>();
		// With no main window, or no panels yet, the list is empty and callers do nothing.
		if (BarFrame.instance != null && BarFrame.instance.panels != null) {
			for (Container panel : BarFrame.instance.panels) {
				if (panel != null) collect(panel, found);
			}
		}
		return found;
	}

	private static void collect(Container container, List<AbstractButton> found) {
		for (Component c : container.getComponents()) {
			// Matching buttons are not searched further. Other containers are searched depth
			// first, in component order, which sets the order of the rows.
			if (c instanceof FunctionButton || c instanceof FunctionToggleButton) found.add((AbstractButton) c);
			else if (c instanceof Container) collect((Container) c, found);
		}
	}
}
