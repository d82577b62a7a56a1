/*
 * Keypad button whose colour comes from the "NumBtn" option or the theme and whose every listener
 * plays a key sound before running.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.fentaro.client.platform.bar.BarOption;

public class NumButton extends JButton implements ISButton {
	private SamActionListener samListener;

	public NumButton(String title) {
		super(title);
		// The option colour wins over the theme; the text colour then follows this background,
		// replacing the white that styleNumButton sets.
		Color bg = BarOption.getBK("NumBtn");
		if (bg == null) {
			bg = PosTheme.NUM_BG;
		}
		setFont(BarOption.lessBigFont);
		PosTheme.styleNumButton(this);
		setBackground(bg);
		setForeground(PosTheme.readableTextColor(bg));
	}

	/**
	 * Reapplies option and theme colours after the palette changes; styleNumButton keeps the
	 * current font at 24pt or more.
	 */
	public void refreshTheme() {
		Color bg = BarOption.getBK("NumBtn");
		if (bg == null) {
			bg = PosTheme.NUM_BG;
		}
		PosTheme.styleNumButton(this);
		setBackground(bg);
		setForeground(PosTheme.readableTextColor(bg));
	}

	private ActionListener wrap(final ActionListener l) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				ButtonUtil.getInstance().playMechanicalKeySound();
				l.actionPerformed(e);
			}
		};
	}

	@Override
	public void addActionListener(ActionListener l) {
		super.addActionListener(wrap(l));
	}

	/**
	 * Stores the listener and gives it this button as its source before adding the sound-playing
	 * wrapper.
	 */
	public void addActionListener(SamActionListener actionListener) {
		samListener = actionListener;
		samListener.setSourceBtn(this);
		super.addActionListener(wrap(actionListener));
	}

	@Override
	public JComponent clone() {
		return null;
	}
}
