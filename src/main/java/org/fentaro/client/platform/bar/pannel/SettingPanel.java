package org.fentaro.client.platform.bar.pannel;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.fentaro.client.platform.bar.action.Cmd_Inventory;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

/** The settings screen: one button for each back-office job. */
public class SettingPanel extends JPanel {
	public SettingPanel() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));
		PosTheme.stylePanel(this);
		addButton(BarFrame.consts.INVENTORY(), Cmd_Inventory.getInstance());
		addButton(BarFrame.consts.RETURN(), e -> BarFrame.instance.switchMode(0));
	}

	private void addButton(String title, ActionListener action) {
		FunctionButton button = new FunctionButton(title);
		if (action instanceof SamActionListener) button.addActionListener((SamActionListener) action);
		else button.addActionListener(action);
		add(button);
	}

	/** Lays the buttons out again after a font or size change. */
	public void reLayout() {
		revalidate();
		repaint();
	}
}
