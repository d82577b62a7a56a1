package org.fentaro.client.platform.bar.dialog.modifyDish;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The shared modal dialog of the modifications (MODIFICATION rows: a name per language in LANG1 to
 * LANG6, a TYPE group, STATUS 0 or 1000 once deleted). It builds the modification text of the
 * selected bill line, items separated by commas; in setting mode a tap deletes an item instead.
 */
public class AddModificationDlg extends JDialog {
	private static AddModificationDlg instance;

	/** True when the dialog only maintains the list; no bill line is changed then. */
	public boolean isSettingMode;

	final JTextField tfdModification = new JTextField();
	final JTextField tfdNewItems = new JTextField();
	final JPanel itemPanel = new JPanel(new GridLayout(0, 4, 4, 4));
	private int type;

	public static AddModificationDlg getInstance() {
		if (instance == null) {
			instance = new AddModificationDlg();
		}
		return instance;
	}

	private AddModificationDlg() {
		super(BarFrame.instance, BarFrame.consts.Modify(), true);
		// at the top of the list, the item buttons keep their height
		JPanel itemTop = new JPanel(new BorderLayout());
		itemTop.add(itemPanel, BorderLayout.NORTH);
		JScrollPane items = new JScrollPane(itemTop);
		items.setBorder(BorderFactory.createTitledBorder(BarFrame.consts.AvailableModification()));

		JButton add = new JButton(BarFrame.consts.ADD_TO_LIST());
		add.addActionListener(e -> addItems(tfdNewItems.getText()));
		JPanel newItems = new JPanel(new BorderLayout(4, 4));
		newItems.add(new JLabel(BarFrame.consts.AddNewModificationItem()), BorderLayout.NORTH);
		newItems.add(tfdNewItems, BorderLayout.CENTER);
		newItems.add(add, BorderLayout.EAST);

		JButton ok = new JButton(BarFrame.consts.OK());
		JButton cancel = new JButton(BarFrame.consts.Cancel());
		ok.addActionListener(e -> {
			if (!isSettingMode) applyToCurrentDish();
			setVisible(false);
		});
		cancel.addActionListener(e -> setVisible(false));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel south = new JPanel(new BorderLayout());
		south.add(newItems, BorderLayout.NORTH);
		south.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(tfdModification, BorderLayout.NORTH);
		getContentPane().add(items, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		setSize(640, 480);
		BarUtil.positionDialogOnIcuposScreen(this, BarFrame.instance);
	}

	/** Shows modification (null for none) and the items of this TYPE group. */
	public void initContent(String modification, int type) {
		this.type = type;
		tfdModification.setText(modification == null ? "" : modification);
		tfdNewItems.setText("");
		itemPanel.removeAll();
		// the name in the user's language (LANG1 French, LANG2 English...), else the first one
		String column = "LANG" + (LoginDlg.USERLANG + 1);
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT ID, LANG1, " + column + " FROM MODIFICATION WHERE \"TYPE\" = ? AND (STATUS IS NULL OR STATUS < 1000) ORDER BY ID")) {
			ps.setInt(1, type);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					int id = rs.getInt(1);
					String name = rs.getString(3) == null || rs.getString(3).trim().isEmpty() ? rs.getString(2) : rs.getString(3);
					JButton item = new JButton(name);
					item.setBackground(BarOption.getBKForModify(itemPanel.getComponentCount() % 10 + 1));
					item.addActionListener(e -> itemClicked(id, name));
					itemPanel.add(item);
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		itemPanel.revalidate();
		itemPanel.repaint();
	}

	/** Adds the item to the text, or takes it out when it is there; in setting mode deletes it. */
	private void itemClicked(int id, String name) {
		if (isSettingMode) {
			if (BarUtil.showConfirmDialog(this, BarFrame.consts.COMFIRMDELETEACTION(), BarFrame.consts.Delete(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE MODIFICATION SET STATUS = 1000 WHERE ID = ?")) {
				ps.setInt(1, id);
				ps.executeUpdate();
			} catch (SQLException e) {
				ErrorUtil.write(e);
			}
			initContent(tfdModification.getText(), type);
			return;
		}
		List<String> items = new ArrayList<>();
		for (String part : tfdModification.getText().split(","))
			if (!part.trim().isEmpty()) items.add(part.trim());
		if (!items.remove(name)) items.add(name);
		tfdModification.setText(String.join(", ", items));
	}

	/** "FR;EN;CN, FR;EN;CN": one item per comma, its names per language split at ';'. */
	void addItems(String text) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"INSERT INTO MODIFICATION (LANG1, LANG2, LANG3, LANG4, LANG5, LANG6, \"TYPE\", STATUS) VALUES (?, ?, ?, ?, ?, ?, ?, 0)")) {
			for (String item : text.split(",")) {
				if (item.trim().isEmpty()) continue;
				String[] names = item.split(";");
				for (int i = 0; i < 6; i++)
					ps.setString(i + 1, i < names.length ? names[i].trim() : null);
				ps.setInt(7, type);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		initContent(tfdModification.getText(), type);
	}

	/** The text becomes the modification of the selected line, and of its OUTPUT row once written. */
	private void applyToCurrentDish() {
		Dish dish = BarFrame.instance.curDish;
		if (dish == null) return;
		dish.setModification(tfdModification.getText().trim());
		if (dish.getOutputID() < 0) return;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET CONTENT = ? WHERE ID = ?")) {
			ps.setString(1, dish.getModification());
			ps.setInt(2, dish.getOutputID());
			ps.executeUpdate();
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}
}
