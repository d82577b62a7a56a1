/*
 * Common contract for the POS grid buttons: producing a new component copy, listener registration,
 * selection state and label text.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

public interface ISButton {
	public abstract JComponent clone();

	public abstract void addActionListener(ActionListener command);

	public abstract void setSelected(boolean selected);

	public abstract boolean isSelected();

	public abstract String getText();

	public abstract void setText(String title);

}
