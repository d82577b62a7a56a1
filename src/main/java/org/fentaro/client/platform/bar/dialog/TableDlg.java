/*
 * A modal form inserts one DINING_TABLE row from a name and five integers: display order, x, y,
 * width and height. The constructor proposes a display order one past the current highest. OK runs
 * save, which parses the numbers, checks the name and looks for a table with that name before
 * inserting. The dialog closes only when save returns true. TYPE and STATUS are written as 0.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Modal dialog that adds a table (a DINING_TABLE row) with its name, display order, place and size. */
public class TableDlg extends JDialog {
	final JTextField tfdName = new JTextField();
	final JTextField tfdDspIndex = new JTextField();
	final JTextField tfdX = new JTextField("0");
	final JTextField tfdY = new JTextField("0");
	final JTextField tfdWidth = new JTextField("120");
	final JTextField tfdHeight = new JTextField("90");

	/** tableName is the name proposed in the field, or null. Position 0, 0 lets the tables screen place it. */
	public TableDlg(Window owner, String tableName) {
		super(owner, BarFrame.consts.AddTable(), ModalityType.APPLICATION_MODAL);
		tfdName.setText(tableName == null ? "" : tableName);
		tfdDspIndex.setText(String.valueOf(nextDspIndex()));

		// Three columns per row, so a row with only one field is padded with an empty label.
		JPanel form = new JPanel(new GridLayout(0, 3, 6, 6));
		form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		form.add(new JLabel(BarFrame.consts.TableName()));
		form.add(tfdName);
		form.add(new JLabel());
		form.add(new JLabel(BarFrame.consts.DSPINDEX()));
		form.add(tfdDspIndex);
		form.add(new JLabel());
		form.add(new JLabel(BarFrame.consts.Position() + " (x, y)"));
		form.add(tfdX);
		form.add(tfdY);
		form.add(new JLabel(BarFrame.consts.WIDTH() + " / Height"));
		form.add(tfdWidth);
		form.add(tfdHeight);

		JButton ok = new JButton(BarFrame.consts.OK());
		JButton cancel = new JButton(BarFrame.consts.Cancel());
		ok.addActionListener(e -> {
			// On false the dialog stays open with the user's input, so it can be corrected.
			if (save()) dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		BarUtil.positionDialogOnIcuposScreen(this, BarFrame.instance);
	}

	private static int nextDspIndex() {
		// COALESCE makes an empty table give 0 + 1 = 1; a highest DSP_INDEX of 7 gives 8.
		try (Statement st = PIMDBModel.getStatement(); ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(DSP_INDEX), 0) + 1 FROM DINING_TABLE")) {
			return rs.next() ? rs.getInt(1) : 1;
		} catch (SQLException e) {
			ErrorUtil.write(e);
			// On a query error, 1 is proposed.
			return 1;
		}
	}

	/** Writes the new table; false, with a message, when the name is empty, too long or taken, or a number is not one. */
	boolean save() {
		String name = tfdName.getText().trim();
		// The slots follow the order of fields: DSP_INDEX, POSX, POSY, WIDTH, HEIGHT.
		int[] values = new int[5];
		try {
			JTextField[] fields = { tfdDspIndex, tfdX, tfdY, tfdWidth, tfdHeight };
			for (int i = 0; i < fields.length; i++)
				values[i] = Integer.parseInt(fields[i].getText().trim());
		} catch (NumberFormatException e) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return false;
		}
		// The name is checked after the numbers, so a bad number is reported first. Both checks
		// show the same InvalidInput message. The name, once trimmed, must have 1 to 5 characters.
		if (name.isEmpty() || name.length() > 5) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return false;
		}
		// The duplicate check and the insert are two separate statements on the same connection.
		try (PreparedStatement find = PIMDBModel.getConnection().prepareStatement("SELECT ID FROM DINING_TABLE WHERE NAME = ?")) {
			find.setString(1, name);
			try (ResultSet rs = find.executeQuery()) {
				if (rs.next()) {
					BarUtil.showMessageDialog(this, BarFrame.consts.DuplicatedInput());
					return false;
				}
			}
			try (PreparedStatement insert = PIMDBModel.getConnection().prepareStatement(
					"INSERT INTO DINING_TABLE (NAME, DSP_INDEX, POSX, POSY, WIDTH, HEIGHT, \"TYPE\", STATUS) VALUES (?, ?, ?, ?, ?, ?, 0, 0)")) {
				insert.setString(1, name);
				// Parameter 1 is the name, so values[i] goes to parameter i + 2.
				for (int i = 0; i < values.length; i++)
					insert.setInt(i + 2, values[i]);
				insert.executeUpdate();
			}
			return true;
		} catch (SQLException e) {
			ErrorUtil.write(e);
			// The database error text itself is shown to the user, and save returns false.
			BarUtil.showMessageDialog(this, e.getMessage());
			return false;
		}
	}
}
