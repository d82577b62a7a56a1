package org.fentaro.client.platform.bar.pannel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.fentaro.client.platform.bar.action.Cmd_PrintAll;
import org.fentaro.client.platform.bar.action.Cmd_SplitItem;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;

/**
 * The bills of the current table session side by side. A tap on a bill's number opens it, or,
 * while Split Item is pressed, picks it as a bill to share the selected item with.
 */
public class BillListPanel extends JPanel {
	private final JPanel billArea = new JPanel(new GridLayout(1, 0, 6, 6));
	private final FunctionToggleButton btnSplitItem = new FunctionToggleButton(BarFrame.consts.SplitItem());
	private final List<BillPanel> billPanels = new ArrayList<>();

	public BillListPanel() {
		setLayout(new BorderLayout());
		PosTheme.stylePanel(this);
		billArea.setOpaque(false);
		JPanel commandPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
		commandPanel.setOpaque(false);
		btnSplitItem.addActionListener(Cmd_SplitItem.getInstance());
		commandPanel.add(btnSplitItem);
		FunctionButton printAll = new FunctionButton(BarFrame.consts.PrintAll());
		printAll.addActionListener(Cmd_PrintAll.getInstance());
		commandPanel.add(printAll);
		FunctionButton back = new FunctionButton(BarFrame.consts.RETURN());
		back.addActionListener(e -> BarFrame.instance.switchMode(0));
		commandPanel.add(back);
		add(billArea, BorderLayout.CENTER);
		add(commandPanel, BorderLayout.SOUTH);
	}

	/** A bill index the table session does not use yet (null, null: the current table). */
	public static int getANewBillIdx(String table, String openTime) {
		if (table == null) table = String.valueOf(BarFrame.instance.getCurTable());
		if (openTime == null) openTime = BarFrame.instance.valOpenTime.getText();
		List<Integer> indexes = TablesPanel.billIndexes(table, openTime);
		return indexes.isEmpty() ? 1 : indexes.get(indexes.size() - 1) + 1;
	}

	/** One panel per bill of the current table session. */
	public void initContent() {
		billArea.removeAll();
		billPanels.clear();
		String table = String.valueOf(BarFrame.instance.getCurTable());
		String openTime = BarFrame.instance.valOpenTime.getText();
		List<Integer> indexes = TablesPanel.billIndexes(table, openTime);
		// and a new bill, to open or to share an item with (Cmd_SplitItem makes its BILL row)
		indexes.add(getANewBillIdx(table, openTime));
		for (int index : indexes) {
			BillPanel panel = new BillPanel(this, BarFrame.consts);
			panel.billButton.setText(String.valueOf(index));
			panel.setBillID(BarFrame.findBillId(table, openTime, index));
			panel.initContent();
			panel.billButton.addActionListener(e -> {
				if (!btnSplitItem.isSelected()) BarFrame.instance.openBill(table, openTime, index);
			});
			billPanels.add(panel);
			billArea.add(panel);
		}
		billArea.revalidate();
		billArea.repaint();
	}

	/** The bills that are not paid, refunded or voided (the new bill has no BILL row yet). */
	public ArrayList<BillPanel> gatherAllUnclosedBillPanels() {
		ArrayList<BillPanel> unclosed = new ArrayList<>();
		for (BillPanel panel : billPanels)
			if (panel.getBillID() > 0 && (panel.getStatus() >= 0 && panel.getStatus() < 60 || panel.getStatus() == 51 || panel.getStatus() == 52)) unclosed.add(panel);
		return unclosed;
	}

	/** The bills whose number is pressed. */
	public List<BillPanel> getSelectedBillPannels() {
		List<BillPanel> selected = new ArrayList<>();
		for (BillPanel panel : billPanels)
			if (panel.billButton.isSelected()) selected.add(panel);
		return selected;
	}
}
