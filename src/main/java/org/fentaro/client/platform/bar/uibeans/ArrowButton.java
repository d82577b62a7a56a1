/*
 * A bar button with the "Arrow" background colour, no focus and an etched border. Every action
 * listener added to it is wrapped so that a mechanical key sound plays before the listener runs.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.fentaro.client.platform.bar.BarOption;

/**
 * Visual class for a button on the bar
 *
 */

public class ArrowButton extends JButton implements ISButton {
	private SamActionListener samListener;
	public ArrowButton(String title)
	{
		super(title);
		Color bg = BarOption.getBK("Arrow");
		setBackground(bg);
		setFocusable(false);
		setBorder(BorderFactory.createEtchedBorder());
	}

	/**
	 * The sound plays before the wrapped listener, on every action event.
	 */
	private ActionListener wrap(final ActionListener l) {
		return e -> {
			ButtonUtil.getInstance().playMechanicalKeySound();
			l.actionPerformed(e);
		};
	}

	public JComponent clone() {
		return null;
	}

	public void addActionListener(ActionListener l) {
		super.addActionListener(wrap(l));
	}

	/**
	 * Keeps the listener, links it back to this button as its source, then registers it wrapped
	 * like any other listener.
	 */
	public void addActionListener(SamActionListener actionListener) {
		samListener = actionListener;
		actionListener.setSourceBtn(this);
		super.addActionListener(wrap(actionListener));
	}
}
