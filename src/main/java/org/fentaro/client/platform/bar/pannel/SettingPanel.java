package org.fentaro.client.platform.bar.pannel;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.fentaro.client.platform.bar.action.Cmd_Inventory;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;

/** The settings screen: the buttons of the back-office jobs. */
public class SettingPanel extends JPanel {
	public SettingPanel() {
		setLayout(new FlowLayout(FlowLayout.LEFT, 8, 8));
		PosTheme.stylePanel(this);
		FunctionButton inventory = new FunctionButton(BarFrame.consts.INVENTORY());
		inventory.addActionListener(Cmd_Inventory.getInstance());
		add(inventory);
		FunctionButton back = new FunctionButton(BarFrame.consts.RETURN());
		back.addActionListener(e -> BarFrame.instance.switchMode(0));
		add(back);
	}

	/** Lays the buttons out again after a font or size change. */
	public void reLayout() {
		revalidate();
		repaint();
	}
}
