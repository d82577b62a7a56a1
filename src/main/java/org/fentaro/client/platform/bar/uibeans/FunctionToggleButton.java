package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JToggleButton;

import org.fentaro.client.platform.bar.BarOption;

/** A function-bar button that stays pressed until its command is done, styled like FunctionButton. */
public class FunctionToggleButton extends JToggleButton implements ISButton {
	private final String title;

	public FunctionToggleButton(String title) {
		super(title);
		this.title = title;
		Color bg = BarOption.getBK("C-" + title);
		if (bg == null) bg = BarOption.getBK("Function");
		if (bg == null) bg = PosTheme.FUNCTION_BG;
		setFont(BarOption.getCmdCustFont());
		PosTheme.styleFunctionButton(this, bg);
	}

	/** Registers the command and points it back at this button. */
	public void addActionListener(SamActionListener actionListener) {
		super.addActionListener(actionListener);
		actionListener.setSourceBtn(this);
	}

	@Override
	public JComponent clone() {
		return new FunctionToggleButton(title);
	}
}
