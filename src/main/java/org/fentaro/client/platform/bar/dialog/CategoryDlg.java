/*
 * Edits one category in a modal dialog. setCategoryBtn must run before OK or the chart button,
 * since it sets the button and the key that every query matches on. save() runs in a fixed order:
 * check the typed values, refuse a name another row already has, update the CATEGORY row under the
 * old key, and carry a rename over to PRODUCT.CATEGORY. Only then does it store the e-mail and
 * relabel the button. The chart button first asks which products to show, and opens the weekly
 * chart only when that choice is confirmed.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.statistics.CategorySalesProductSelectionDlg;
import org.fentaro.client.platform.bar.dialog.statistics.CategoryWeeklySalesChartDlg;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.CategoryToggleButton;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Modal editor of the CATEGORY row of a category button: its three names, display order, profit
 * rate, stock-plan weeks and supplier e-mail; it also opens the category sales chart.
 */
public class CategoryDlg extends JDialog {
	final JTextField tfdLang1 = new JTextField();
	final JTextField tfdLang2 = new JTextField();
	final JTextField tfdLang3 = new JTextField();
	final JTextField tfdDspIndex = new JTextField();
	final JTextField tfdProfit = new JTextField();
	final JTextField tfdWeeks = new JTextField();
	final JTextField tfdEmail = new JTextField();
	private CategoryToggleButton categoryBtn;
	/** CATEGORY.LANG1 of the row edited: the key PRODUCT.CATEGORY holds. */
	private String key;
	/**
	 * The supplier e-mail as it was loaded; save compares the typed address with it so an
	 * unchanged address is not written again.
	 */
	private String oldEmail;

	public CategoryDlg(BarFrame frame) {
		super(frame, BarFrame.consts.Categary(), true);
		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		String[] labels = { BarFrame.consts.Language1(), BarFrame.consts.Language2(), BarFrame.consts.Language3(), BarFrame.consts.DSPINDEX(),
				BarFrame.consts.Profit() + " %", BarFrame.consts.WeeksToWarn(), BarFrame.consts.EMAIL() };
		JTextField[] fields = { tfdLang1, tfdLang2, tfdLang3, tfdDspIndex, tfdProfit, tfdWeeks, tfdEmail };
		for (int i = 0; i < fields.length; i++) {
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}

		JButton chart = new JButton(BarFrame.consts.showCategorySale());
		JButton ok = new JButton(BarFrame.consts.OK());
		JButton cancel = new JButton(BarFrame.consts.Cancel());
		chart.addActionListener(e -> showCategorySale());
		ok.addActionListener(e -> {
			if (save()) dispose();
		});
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(chart);
		buttons.add(ok);
		buttons.add(cancel);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(520, 360);
		BarUtil.positionDialogOnIcuposScreen(this, frame);
	}

	/** Loads the category of this button into the fields. */
	public void setCategoryBtn(CategoryToggleButton categoryBtn) {
		this.categoryBtn = categoryBtn;
		// The key is the button's LANG1 text, and all later queries find the row by it, so it must
		// be the name stored in CATEGORY.
		key = categoryBtn.getLang1Text();
		Connection conn = PIMDBModel.getConnection();
		try (PreparedStatement ps = conn.prepareStatement("SELECT LANG1, LANG2, LANG3, DSP_INDEX, PROFIT FROM CATEGORY WHERE LANG1 = ?")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				// When no CATEGORY row matches, the name, order and profit fields keep whatever
				// text they already held, while the weeks and e-mail fields are still loaded.
				if (rs.next()) {
					tfdLang1.setText(rs.getString("LANG1"));
					tfdLang2.setText(rs.getString("LANG2"));
					tfdLang3.setText(rs.getString("LANG3"));
					tfdDspIndex.setText(String.valueOf(rs.getInt("DSP_INDEX")));
					tfdProfit.setText(rs.getString("PROFIT"));
				}
			}
			tfdWeeks.setText(String.valueOf(CategoryStockPlanSettings.load(conn, key)));
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		oldEmail = DBUtil.getSrpEmailByCategory(key);
		tfdEmail.setText(oldEmail);
	}

	/**
	 * Writes the fields back; a new name is carried to the category's products. False, with a
	 * message, when the name is empty or taken, a number is not one, or the e-mail is not valid.
	 */
	boolean save() {
		String name = tfdLang1.getText().trim();
		String email = tfdEmail.getText().trim();
		int dspIndex, weeks;
		try {
			dspIndex = Integer.parseInt(tfdDspIndex.getText().trim());
			// A weeks value that parses still goes through CategoryStockPlanSettings.normalize, so
			// the number stored can differ from the number typed.
			weeks = CategoryStockPlanSettings.normalize(Integer.parseInt(tfdWeeks.getText().trim()));
		} catch (NumberFormatException e) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return false;
		}
		if (name.isEmpty()) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return false;
		}
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidEmail());
			return false;
		}
		Connection conn = PIMDBModel.getConnection();
		try {
			// The duplicate check runs only when the name changed, because looking up an unchanged
			// name would find the row being edited.
			if (!name.equals(key)) {
				try (PreparedStatement find = conn.prepareStatement("SELECT ID FROM CATEGORY WHERE LANG1 = ?")) {
					find.setString(1, name);
					try (ResultSet rs = find.executeQuery()) {
						if (rs.next()) {
							BarUtil.showMessageDialog(this, BarFrame.consts.DuplicatedInput());
							return false;
						}
					}
				}
			}
			// The cloud upload sends the rows marked 0; the column exists only once cloud sync ran.
			boolean syncColumn;
			try (ResultSet columns = conn.getMetaData().getColumns(null, null, "CATEGORY", "CLOUD_SYNC_STATUS")) {
				syncColumn = columns.next();
			}
			// The WHERE clause binds the old key (parameter 7) while LANG1 gets the new name, so
			// one statement both finds the row and renames it.
			try (PreparedStatement ps = conn.prepareStatement("UPDATE CATEGORY SET LANG1 = ?, LANG2 = ?, LANG3 = ?, DSP_INDEX = ?, PROFIT = ?, STOCK_PLAN_WEEKS = ?"
					+ (syncColumn ? ", CLOUD_SYNC_STATUS = 0" : "") + " WHERE LANG1 = ?")) {
				ps.setString(1, name);
				ps.setString(2, tfdLang2.getText().trim());
				ps.setString(3, tfdLang3.getText().trim());
				ps.setInt(4, dspIndex);
				ps.setString(5, tfdProfit.getText().trim());
				ps.setInt(6, weeks);
				ps.setString(7, key);
				ps.executeUpdate();
			}
			// Products point at their category by its LANG1 text, so after a rename they are moved
			// to the new name and marked 0 to be uploaded again.
			if (!name.equals(key)) {
				try (PreparedStatement ps = conn.prepareStatement(
						"UPDATE PRODUCT SET CATEGORY = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0), CLOUD_SYNC_STATUS = 0 WHERE CATEGORY = ?")) {
					ps.setString(1, name);
					ps.setString(2, key);
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			BarUtil.showMessageDialog(this, e.getMessage());
			return false;
		}
		// The e-mail is written only when it is non-empty and differs from the loaded one, so
		// clearing the field leaves the stored address as it was.
		if (!email.isEmpty() && !email.equals(oldEmail)) {
			DBUtil.updateCategoryContactEmail(name, email);
		}
		// The key moves to the new name so that a later save or chart in this dialog finds the
		// renamed row.
		key = name;
		// The button keeps its category under the new name, so it stays the active one.
		categoryBtn.setLang1Text(name);
		categoryBtn.setText(name);
		// The menu is reloaded so that other buttons and product lists show the new names and
		// order.
		if (BarFrame.menuPanel != null) {
			BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
		}
		return true;
	}

	private void showCategorySale() {
		// The chart uses the saved key, not unsaved text in the name field, so a rename must be
		// saved before the chart shows it.
		CategorySalesProductSelectionDlg selection = new CategorySalesProductSelectionDlg(this, key);
		selection.setVisible(true);
		if (selection.isConfirmed()) {
			new CategoryWeeklySalesChartDlg(this, key, selection.getSelectedProductIds()).setVisible(true);
		}
	}
}
