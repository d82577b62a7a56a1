/*
 * Edits rows of the PRODUCT table. The public constructors choose single or batch mode, and single
 * mode fills the form from its one product. OK calls save, which dispatches to saveOne or
 * saveBatch and turns bad numbers and SQL errors into a message. saveOne inserts when there is no
 * product or it has no id yet, and otherwise rewrites all twelve form columns. saveBatch builds
 * one UPDATE from the filled fields only and runs it per product. Every write is bracketed by
 * product snapshots taken before and after, which recordIfChanged compares. Money is shown in
 * dollars and stored in cents.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.statistics.WeeklySalesChartDlg;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.ProductPriceHistoryService;
import org.fentaro.client.platform.bar.model.ProductPriceHistoryService.ProductSnapshot;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.MenuImageCache;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Modal product editor: one PRODUCT row (a new one for a null dish), or several at once, where an
 * empty field or an untouched check box leaves the value of each product as it is. Price and cost
 * changes go to the price history. From one saved product it opens the barcode links, a photo
 * capture, the price history and the sales chart.
 */
public class DishDlg extends JDialog {
	/** True once the dialog saved. */
	public boolean ADDED;

	/**
	 * A private copy of the given list. In single mode it holds one element, which is null for a
	 * new product.
	 */
	private final List<Dish> dishes;
	private final boolean batch;
	final JTextField tfdCode = new JTextField();
	final JTextField tfdName = new JTextField();
	final JTextField tfdMnemonic = new JTextField();
	final JComboBox<String> cmbCategory = new JComboBox<>();
	final JTextField tfdPrice = new JTextField();
	final JTextField tfdCost = new JTextField();
	final JCheckBox cbxGst = new JCheckBox("GST");
	final JCheckBox cbxQst = new JCheckBox("QST");
	/**
	 * STOCK1 to STOCK3 are shown and saved only in single mode.
	 */
	final JTextField[] tfdStocks = { new JTextField(), new JTextField(), new JTextField() };
	final JTextField tfdCaseQty = new JTextField();
	/** In batch mode a check box counts only once it was clicked. */
	private boolean gstTouched, qstTouched;

	public DishDlg(BarFrame frame, Dish dish) {
		this(frame, Collections.singletonList(dish), false);
	}

	/** Batch edit of several products. */
	public DishDlg(BarFrame frame, List<Dish> dishes) {
		this(frame, dishes, true);
	}

	public DishDlg(Window owner, BarFrame frame, Dish dish) {
		this(owner, Collections.singletonList(dish), false);
	}

	/**
	 * Batch mode needs at least one product to pass here, and single mode reads element 0.
	 */
	private DishDlg(Window owner, List<Dish> dishes, boolean batch) {
		super(owner, BarFrame.consts.Product(), ModalityType.APPLICATION_MODAL);
		this.dishes = new ArrayList<>(dishes);
		this.batch = batch;
		// In batch mode no field is filled from a product, so every field starts empty, meaning
		// "leave as it is". The title appends " x " and the product count.
		Dish dish = batch ? null : dishes.get(0);
		if (batch) setTitle(BarFrame.consts.Product() + " x " + dishes.size());

		cmbCategory.setEditable(true);
		// The empty first item is selected by default, so a batch edit keeps each product's
		// category unless one is picked.
		if (batch) cmbCategory.addItem("");
		// Categories are listed by DSP_INDEX, then ID. On an SQL error the error is logged and the
		// dialog still opens, with whatever names were read.
		try (Statement st = PIMDBModel.getStatement(); ResultSet rs = st.executeQuery("SELECT LANG1 FROM CATEGORY ORDER BY DSP_INDEX, ID")) {
			while (rs.next()) cmbCategory.addItem(rs.getString(1));
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		// An ActionEvent comes from user clicks, not from the setSelected calls below, so these
		// flags record only choices the user made.
		cbxGst.addActionListener(e -> gstTouched = true);
		cbxQst.addActionListener(e -> qstTouched = true);
		if (dish != null) {
			// Language slot 0 holds the code, slot 1 the short name and slot 2 the full name.
			tfdCode.setText(dish.getLanguage(0));
			tfdMnemonic.setText(dish.getLanguage(1));
			tfdName.setText(dish.getLanguage(2));
			cmbCategory.setSelectedItem(dish.getCATEGORY());
			// Cents become dollars before formatting, so 1250 becomes 12.5.
			tfdPrice.setText(BarUtil.formatMoney(dish.getPrice() / 100.0));
			tfdCost.setText(BarUtil.formatMoney(dish.getCost() / 100.0));
			// Only a stored 1 checks the box. Any other value leaves it clear, and saving writes
			// 0.
			cbxGst.setSelected(dish.getGst() == 1);
			cbxQst.setSelected(dish.getQst() == 1);
			tfdStocks[0].setText(String.valueOf(dish.getStock1()));
			tfdStocks[1].setText(String.valueOf(dish.getStock2()));
			tfdStocks[2].setText(String.valueOf(dish.getStock3()));
			// The field stays empty when the product has no case quantity, and saveOne then writes
			// null.
			tfdCaseQty.setText(dish.hasCaseQty() ? String.valueOf(dish.getCaseQty()) : "");
		}
		// Every edit of price or cost recomputes the margin tooltip. The call below sets it for
		// the loaded values.
		DocumentListener margin = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { showMargin(); }
			public void removeUpdate(DocumentEvent e) { showMargin(); }
			public void changedUpdate(DocumentEvent e) { showMargin(); }
		};
		tfdPrice.getDocument().addDocumentListener(margin);
		tfdCost.getDocument().addDocumentListener(margin);
		showMargin();

		JPanel form = new JPanel(new GridLayout(0, 2, 6, 6));
		form.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		// Code and names are shown only in single mode, since saveBatch never writes them.
		if (!batch) {
			addRow(form, BarFrame.consts.Code(), tfdCode);
			addRow(form, BarFrame.consts.ProdName(), tfdName);
			addRow(form, "Short Name", tfdMnemonic);
		}
		addRow(form, BarFrame.consts.Categary(), cmbCategory);
		addRow(form, BarFrame.consts.Price(), tfdPrice);
		addRow(form, BarFrame.consts.CostPrice(), tfdCost);
		JPanel taxes = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		taxes.add(cbxGst);
		taxes.add(cbxQst);
		// The empty label keeps the two-column grid aligned.
		addRow(form, "", taxes);
		if (!batch) {
			for (int i = 0; i < tfdStocks.length; i++)
				addRow(form, BarFrame.consts.IN_STOCK() + " " + (i + 1), tfdStocks[i]);
		}
		addRow(form, BarFrame.consts.Size(), tfdCaseQty);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// These buttons need a saved row id, so a new product gets them only when edited again
		// after saving.
		if (dish != null && dish.getId() > 0) {
			// Id and name are captured now, so the history and chart titles keep the name as it
			// was when the dialog opened.
			int id = dish.getId();
			String name = dish.getLanguage(2);
			// The barcode link reads the code field when clicked, including unsaved edits.
			addButton(buttons, BarFrame.consts.BarcodeLink(), () -> new BarcodeLinkDlg(this, tfdCode.getText()).setVisible(true));
			addButton(buttons, BarFrame.consts.PHOTO(), this::takePhoto);
			addButton(buttons, BarFrame.consts.History(), () -> new ProductPriceHistoryDlg(this, id, name).setVisible(true));
			addButton(buttons, BarFrame.consts.showProductSale(), () -> new WeeklySalesChartDlg(this, id, name).setVisible(true));
		}
		// A failed save keeps the dialog open with the entries intact.
		addButton(buttons, BarFrame.consts.OK(), () -> {
			if (save()) dispose();
		});
		addButton(buttons, BarFrame.consts.Cancel(), this::dispose);

		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		// Positioned after pack so the final size is used.
		BarUtil.positionDialogOnIcuposScreen(this, owner);
	}

	private static void addRow(JPanel form, String label, JComponent field) {
		form.add(new JLabel(label));
		form.add(field);
	}

	private static void addButton(JPanel buttons, String text, Runnable action) {
		JButton button = new JButton(text);
		button.addActionListener(e -> action.run());
		buttons.add(button);
	}

	/** The price field's tooltip gives the margin on the price: (price - cost) / price. */
	private void showMargin() {
		try {
			// Price 10.00 and cost 6.00 give 1000 and 600 cents, and (1000 - 600) * 100 / 1000 =
			// 40.0. A price of zero or less skips the division, and unparsable text shows the same
			// notice.
			int price = cents(tfdPrice), cost = cents(tfdCost);
			tfdPrice.setToolTipText(price <= 0 ? BarFrame.consts.ProfitMarginUnavailable()
					: BarFrame.consts.ProfitMarginTooltip(String.format("%.1f", (price - cost) * 100f / price)));
		} catch (NumberFormatException e) {
			tfdPrice.setToolTipText(BarFrame.consts.ProfitMarginUnavailable());
		}
	}

	/** Dollars typed, such as 12.50, in cents; an empty field is 0. */
	private static int cents(JTextField field) {
		String text = field.getText().trim();
		// Rounding absorbs float error: "0.29" is 28.999998 after multiplying by 100 and becomes
		// 29. Non-numeric text throws NumberFormatException, which save handles.
		return text.isEmpty() ? 0 : Math.round(Float.parseFloat(text) * 100);
	}

	private static int number(JTextField field) {
		String text = field.getText().trim();
		// A decimal such as "3.5" throws NumberFormatException, which save turns into the
		// invalid-input message.
		return text.isEmpty() ? 0 : Integer.parseInt(text);
	}

	/** Writes the product(s); false, with a message, when a number is not one. */
	boolean save() {
		// Both save paths parse every field before touching the database, so a bad number writes
		// nothing.
		try {
			if (batch) saveBatch();
			else saveOne();
		} catch (NumberFormatException e) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return false;
		} catch (SQLException e) {
			ErrorUtil.write(e);
			BarUtil.showMessageDialog(this, e.getMessage());
			return false;
		}
		// Also set when a batch edit had no filled field and wrote nothing.
		ADDED = true;
		return true;
	}

	private void saveOne() throws SQLException {
		Dish dish = dishes.get(0);
		// A null product or an id of zero or less means a new row.
		boolean create = dish == null || dish.getId() <= 0;
		Object category = cmbCategory.getSelectedItem();
		// Values follow the column order below, with the GST flag stored in FOLDERID. An empty
		// case quantity becomes SQL NULL.
		Object[] values = { tfdCode.getText().trim(), tfdMnemonic.getText().trim(), tfdName.getText().trim(), category == null ? "" : category.toString().trim(),
				cents(tfdPrice), cents(tfdCost), cbxGst.isSelected() ? 1 : 0, cbxQst.isSelected() ? 1 : 0,
				number(tfdStocks[0]), number(tfdStocks[1]), number(tfdStocks[2]),
				tfdCaseQty.getText().trim().isEmpty() ? null : Integer.valueOf(number(tfdCaseQty)) };
		String columns = "CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, COST, FOLDERID, QST, STOCK1, STOCK2, STOCK3, CASE_QTY";
		// The update form turns "CODE, MNEMONIC" into "CODE = ?, MNEMONIC = ?" and so on, up to
		// "CASE_QTY = ?". The insert binds the same twelve values and gives the seven remaining
		// columns fixed values.
		String sql = create
				? "INSERT INTO PRODUCT (" + columns + ", BRAND, \"INDEX\", CONTENT, UNIT, PRODUCAREA, DELETED, LAST_MODIFIED) "
						+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '', 0, 'false', 'false', 'false', 0, CURRENT_TIMESTAMP(0))"
				: "UPDATE PRODUCT SET " + columns.replace(",", " = ?,") + " = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0), CLOUD_SYNC_STATUS = 0 WHERE ID = ?";
		// The snapshot is taken before the write so the history can compare old and new price and
		// cost. It is null for a new product.
		ProductSnapshot old = create ? null : ProductPriceHistoryService.getProductSnapshot(dish.getId());
		int id = create ? 0 : dish.getId();
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < values.length; i++)
				ps.setObject(i + 1, values[i]);
			// For an update, ID is parameter 13, after the twelve column values.
			if (!create) ps.setInt(values.length + 1, id);
			ps.executeUpdate();
			if (create) {
				try (ResultSet keys = ps.getGeneratedKeys()) {
					// If the driver returns no key, id stays 0 and the after-snapshot is read for
					// id 0.
					if (keys.next()) id = keys.getInt(1);
				}
			}
		}
		ProductPriceHistoryService.recordIfChanged(old, ProductPriceHistoryService.getProductSnapshot(id),
				create ? ProductPriceHistoryService.TYPE_PRODUCT_CREATE : ProductPriceHistoryService.TYPE_PRODUCT_EDIT, null);
	}

	/** Only the fields filled in, and the check boxes clicked, are written to every product. */
	private void saveBatch() throws SQLException {
		// Columns and values grow in step, so the n-th "?" binds the n-th value.
		List<String> columns = new ArrayList<>();
		List<Object> values = new ArrayList<>();
		Object category = cmbCategory.getSelectedItem();
		if (category != null && !category.toString().trim().isEmpty()) {
			columns.add("CATEGORY");
			values.add(category.toString().trim());
		}
		JTextField[] moneyFields = { tfdPrice, tfdCost };
		String[] moneyColumns = { "PRICE", "COST" };
		for (int i = 0; i < moneyFields.length; i++) {
			// Only an empty money field is skipped, so a typed 0 does write zero.
			if (moneyFields[i].getText().trim().isEmpty()) continue;
			columns.add(moneyColumns[i]);
			values.add(cents(moneyFields[i]));
		}
		if (gstTouched) {
			columns.add("FOLDERID");
			values.add(cbxGst.isSelected() ? 1 : 0);
		}
		if (qstTouched) {
			columns.add("QST");
			values.add(cbxQst.isSelected() ? 1 : 0);
		}
		if (!tfdCaseQty.getText().trim().isEmpty()) {
			columns.add("CASE_QTY");
			values.add(number(tfdCaseQty));
		}
		// With nothing filled in, no statement runs, yet save still reports success.
		if (columns.isEmpty()) return;
		// For example, [PRICE, QST] gives "UPDATE PRODUCT SET PRICE = ?, QST = ?, ...", with the
		// product id bound as parameter 3.
		String sql = "UPDATE PRODUCT SET " + String.join(" = ?, ", columns) + " = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0), CLOUD_SYNC_STATUS = 0 WHERE ID = ?";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			// One statement is reused for every product, with all parameters rebound on each pass.
			for (Dish dish : dishes) {
				ProductSnapshot old = ProductPriceHistoryService.getProductSnapshot(dish.getId());
				for (int i = 0; i < values.size(); i++)
					ps.setObject(i + 1, values.get(i));
				ps.setInt(values.size() + 1, dish.getId());
				ps.executeUpdate();
				ProductPriceHistoryService.recordIfChanged(old, ProductPriceHistoryService.getProductSnapshot(dish.getId()),
						ProductPriceHistoryService.TYPE_PRODUCT_EDIT, null);
			}
		}
	}

	/** The photo becomes the product's menu image, a PNG named after its barcode. */
	private void takePhoto() {
		// The code names the image file, so without one no photo is taken.
		String code = tfdCode.getText().trim();
		if (code.isEmpty()) {
			BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
			return;
		}
		BufferedImage image = CameraCaptureDlg.captureImage(this);
		// A null image means nothing was captured, and nothing changes.
		if (image == null) return;
		try {
			// Other images for this code are deleted first, so only the new PNG stays.
			MenuImageCache.deleteAllForCode(code);
			File dir = new File(MenuImageCache.BASE_DIR);
			dir.mkdirs();
			ImageIO.write(image, "png", new File(dir, MenuImageCache.normalizeCode(code) + ".png"));
			// The cache entry is dropped so the menu loads the new picture.
			MenuImageCache.invalidate(code);
		} catch (Exception e) {
			// Any failure in writing the image is logged and shown, and the dialog stays open.
			ErrorUtil.write(e);
			BarUtil.showMessageDialog(this, e.getMessage());
		}
	}
}
