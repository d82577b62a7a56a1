package org.fentaro.client.platform.bar.pannel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.model.Category;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.net.bean.Hardware;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ArrowButton;
import org.fentaro.client.platform.bar.uibeans.CategoryToggleButton;
import org.fentaro.client.platform.bar.uibeans.MenuButton;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The category and product buttons of the sales screen, built from CATEGORY and PRODUCT: a grid of
 * categories above a page of the active category's products, with arrows to turn pages. A tap on a
 * product adds it to the bill. It also holds the printers of the HARDWARE table.
 */
public class MenuPanel extends JPanel {
	public CategoryToggleButton tgbActiveCategory;

	private final SalesPanel salesPanel;
	private final List<CategoryToggleButton> categoryButtons = new ArrayList<>();
	private final List<MenuButton> menuButtons = new ArrayList<>();
	private final ArrowButton btnPrev = new ArrowButton("<");
	private final ArrowButton btnNext = new ArrowButton(">");
	private ArrayList<Dish> allDishes = new ArrayList<>();
	private Hardware[] printers = new Hardware[0];
	private int page;

	public MenuPanel(SalesPanel salesPanel) {
		this.salesPanel = salesPanel;
		setLayout(null);
		PosTheme.stylePanel(this);
		btnPrev.addActionListener(e -> turnPage(-1));
		btnNext.addActionListener(e -> turnPage(1));
		initComponent();
	}

	/** Reads everything again and rebuilds the grids (after the rows, columns or share change). */
	public void initComponent() {
		loadAllDishes();
		loadPrinters();
		initCategoryAndDishes();
		reLayout();
	}

	/** Reads every product that is not removed, in display order; false, keeping the old list, when the read fails. */
	public boolean loadAllDishes() {
		ArrayList<Dish> dishes = new ArrayList<>();
		String sql = "SELECT * FROM PRODUCT WHERE DELETED IS NULL OR (DELETED <> -1 AND DELETED < 1000) ORDER BY \"INDEX\", ID";
		try (Statement st = PIMDBModel.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				Dish dish = new Dish(rs.getInt("ID"), rs.getString("CATEGORY"), rs.getString("CODE"), rs.getString("MNEMONIC"),
						rs.getString("SUBJECT"), rs.getString("CONTENT"));
				dish.setPrice(rs.getInt("PRICE"));
				dish.setCost(rs.getInt("COST"));
				dish.setGst(rs.getInt("FOLDERID"));
				dish.setQst(rs.getInt("QST"));
				dish.setDspIndex(rs.getInt("INDEX"));
				dish.setPrinter(rs.getString("BRAND"));
				dish.setPrompPrice(rs.getString("CONTENT"));
				dish.setPrompMenu(rs.getString("UNIT"));
				dish.setPrompModify(rs.getString("PRODUCAREA"));
				dish.setStatus(rs.getInt("DELETED"));
				dish.setStockBreakdown(rs.getInt("STOCK1"), rs.getInt("STOCK2"), rs.getInt("STOCK3"));
				dish.setWeeklySalesQTY(rs.getInt("WEEKLY_SALES_QTY"));
				dish.setMonthlySalesQTY(rs.getInt("MONTHLY_SALES_QTY"));
				dish.setCaseQty((Integer) rs.getObject("CASE_QTY"));
				dishes.add(dish);
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return false;
		}
		allDishes = dishes;
		return true;
	}

	private void loadPrinters() {
		List<Hardware> list = new ArrayList<>();
		try (Statement st = PIMDBModel.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT NAME, IP FROM HARDWARE WHERE STATUS IS NULL OR STATUS >= 0 ORDER BY ID")) {
			while (rs.next()) list.add(new Hardware(rs.getString("NAME"), rs.getString("IP")));
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		printers = list.toArray(new Hardware[0]);
	}

	/** The printers; the first one prints bills and opens the drawer. */
	public Hardware[] getPrinters() {
		return printers;
	}

	public ArrayList<Dish> getAllDishAry() {
		return allDishes;
	}

	/** The stock-warning thresholds a product keeps in its printer field: numbers separated by commas. */
	public int[] getWarningThresholds(String printerField) {
		List<Integer> values = new ArrayList<>();
		for (String part : printerField.split(",")) {
			try {
				values.add(Integer.parseInt(part.trim()));
			} catch (NumberFormatException notANumber) {
				// a printer name, not a threshold
			}
		}
		return values.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Makes the category buttons from CATEGORY (DSP_INDEX >= 0) and keeps the active one. */
	public void initCategoryAndDishes() {
		String active = tgbActiveCategory == null ? null : tgbActiveCategory.getLang1Text();
		for (CategoryToggleButton button : categoryButtons) remove(button);
		categoryButtons.clear();
		PrintService.allCategory.clear();
		try (Statement st = PIMDBModel.getConnection().createStatement();
				ResultSet rs = st.executeQuery("SELECT * FROM CATEGORY ORDER BY DSP_INDEX, ID")) {
			while (rs.next()) {
				Category category = new Category();
				for (int i = 1; i <= 3; i++) category.setLanguage(i, rs.getString("LANG" + i));
				category.setProfit(rs.getString("PROFIT"));
				PrintService.allCategory.add(category);
				if (rs.getInt("DSP_INDEX") < 0) continue;
				CategoryToggleButton button = new CategoryToggleButton(categoryButtons.size());
				button.setText(category.getLanguage(1));
				button.setLang1Text(category.getLanguage(1));
				button.addActionListener(e -> selectCategory(button));
				categoryButtons.add(button);
				add(button);
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		tgbActiveCategory = null;
		for (CategoryToggleButton button : categoryButtons)
			if (tgbActiveCategory == null || button.getLang1Text().equals(active)) tgbActiveCategory = button;
		if (tgbActiveCategory != null) tgbActiveCategory.setSelected(true);
		reInitCategoryAndMenuBtns();
	}

	/** Shows the active category's products from the current page. */
	public void reInitCategoryAndMenuBtns() {
		for (CategoryToggleButton button : categoryButtons) button.setSelected(button == tgbActiveCategory);
		for (MenuButton button : menuButtons) remove(button);
		menuButtons.clear();
		List<Dish> dishes = getVoiceMenuDishes();
		int perPage = BarOption.getDishRow() * BarOption.getDishCol();
		page = Math.max(0, Math.min(page, (dishes.size() - 1) / perPage));
		for (int i = page * perPage; i < Math.min(dishes.size(), (page + 1) * perPage); i++) {
			MenuButton button = new MenuButton(i);
			Dish dish = dishes.get(i);
			button.setDish(dish);
			button.setText(dish.getLanguage(2));
			button.addActionListener(e -> salesPanel.addDishToBill(dish));
			menuButtons.add(button);
			add(button);
		}
		btnPrev.setVisible(page > 0);
		btnNext.setVisible((page + 1) * perPage < dishes.size());
		add(btnPrev);
		add(btnNext);
	}

	/** The products of the active category. */
	public List<Dish> getVoiceMenuDishes() {
		List<Dish> dishes = new ArrayList<>();
		String key = tgbActiveCategory == null ? null : tgbActiveCategory.getLang1Text();
		for (Dish dish : allDishes)
			if (key != null && key.equals(dish.getCATEGORY())) dishes.add(dish);
		return dishes;
	}

	private void selectCategory(CategoryToggleButton button) {
		tgbActiveCategory = button;
		page = 0;
		reInitCategoryAndMenuBtns();
		reLayout();
	}

	/** Makes the category with this name active. */
	public void swithCategory(String categoryName) {
		for (CategoryToggleButton button : categoryButtons)
			if (button.getLang1Text() != null && button.getLang1Text().equalsIgnoreCase(categoryName)) selectCategory(button);
	}

	private void turnPage(int step) {
		page += step;
		reInitCategoryAndMenuBtns();
		reLayout();
	}

	/** Places the category grid over the product grid in the panel's size. */
	public void reLayout() {
		int w = getWidth(), h = getHeight();
		int gap = 3;
		int catRows = BarOption.getCategoryRow(), catCols = BarOption.getCategoryCol();
		int catHeight = Math.round(h * BarOption.getCategoryAreaPortion());
		int cw = (w - gap * (catCols + 1)) / catCols, ch = (catHeight - gap * (catRows + 1)) / catRows;
		for (int i = 0; i < categoryButtons.size(); i++) {
			CategoryToggleButton button = categoryButtons.get(i);
			button.setVisible(i < catRows * catCols);
			button.setBounds(gap + i % catCols * (cw + gap), gap + i / catCols * (ch + gap), cw, ch);
		}
		int rows = BarOption.getDishRow(), cols = BarOption.getDishCol();
		int arrows = 40;
		int dw = (w - gap * (cols + 1)) / cols, dh = (h - catHeight - arrows - gap * (rows + 1)) / rows;
		for (int i = 0; i < menuButtons.size(); i++)
			menuButtons.get(i).setBounds(gap + i % cols * (dw + gap), catHeight + gap + i / cols * (dh + gap), dw, dh);
		btnPrev.setBounds(gap, h - arrows, w / 2 - gap * 2, arrows - gap);
		btnNext.setBounds(w / 2 + gap, h - arrows, w / 2 - gap * 2, arrows - gap);
		revalidate();
		repaint();
	}

	/** Reads products and categories again after a sync changed them; false when the products could not be read. */
	public boolean reloadAllFromDatabaseAfterSync() {
		boolean loaded = loadAllDishes();
		initCategoryAndDishes();
		reLayout();
		return loaded;
	}

	/** Reloads after a sync changed these products, then reports on the event thread whether it worked. */
	public void refreshDishesFromDatabase(Set<Integer> productIds, Consumer<Boolean> done) {
		SwingUtilities.invokeLater(() -> {
			try {
				done.accept(reloadAllFromDatabaseAfterSync());
			} catch (RuntimeException e) {
				ErrorUtil.write(e);
				done.accept(false);
			}
		});
	}
}
