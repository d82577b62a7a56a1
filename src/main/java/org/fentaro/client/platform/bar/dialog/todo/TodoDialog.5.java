package org.fentaro.client.platform.bar.dialog.todo;
import java.awt.Cursor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableModel;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.LastSevenDaysSalesCache;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class TodoDialog extends JDialog
{
	private JTable				table;
	private DefaultTableModel	model;
	private JButton				btnAction;
	
	/**
	 * Pack details derived from an alcohol product: a base name key, units per pack, and whether
	 * the pack size came from an explicit suffix.
	 */
	private static class AlcoholPackInfo
	{
		final String	baseNameKey;
		final int		packQty;
		final boolean	explicitPackSuffix;
		
		AlcoholPackInfo(String baseNameKey, int packQty, boolean explicitPackSuffix)
		{
			this.baseNameKey = baseNameKey;
			// packQty is kept at 1 or more so callers can divide or multiply by it without a zero
			// check.
			this.packQty = Math.max(1, packQty);
			this.explicitPackSuffix = explicitPackSuffix;
		}
	}
	
	private void triggerSelectedTaskAction()
	{
		int row = table.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, "Select a task first.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Row indexes are converted because the view may be sorted or filtered. Column 1 holds the
		// id, 2 the task text and 3 the schedule.
		int modelRow = table.convertRowIndexToModel(row);
		String idStr = String.valueOf(model.getValueAt(modelRow, 1));
		String task = String.valueOf(model.getValueAt(modelRow, 2));
		String schedule = String.valueOf(model.getValueAt(modelRow, 3));
		// The handlers are tried in this order and the first match consumes the task, so an email
		// task never reaches the ordering or moving checks.
		if (isEmailTask(task)) {
			autoProcessEmailInOutlook(task);
			return;
		}
		if (createLabattOrderingReminders(task))
			return;
		if (createDeliveryReminderFromEmail(parseTodoId(idStr), task, schedule))
			return;
		if (openInventoryVerifyProduct(task))
			return;
		if (isBeerMovingTask(task)) {
			createBeerMovingList(task);
			return;
		}
		String category = extractOrderCategory(task);
		if (category == null) {
			JOptionPane.showMessageDialog(this, "The selected task does not contain a recognized product stock check or category order instruction.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Users of type below 2 need manager authentication. With no BarFrame instance they are
		// always refused.
		if (LoginDlg.getUSERTYPE() < 2 && (BarFrame.instance == null || !BarFrame.instance.adminAuthentication())) {
			BarUtil.showMessageDialog(this, "Manager authorization is required to create a stock-in plan.");
			return;
		}
		SalesPanel salesPanel = BarFrame.instance == null ? null : (SalesPanel) BarFrame.instance.panels[2];
		BillPanel currentBill = salesPanel == null ? null : salesPanel.billPanel;
		// The occupied-bill prompt applies only to bills with status below 51. The beer moving
		// check asks regardless of status.
		if (currentBill != null && currentBill.getOrderedDishAry() != null && !currentBill.getOrderedDishAry().isEmpty() && currentBill.getStatus() < 51) {
			int choice = JOptionPane.showConfirmDialog(this, "The current bill already has items.\nCreate the stock-in plan in another table now?", "Create Stock-In Plan", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return;
		}
		btnAction.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		final JDialog progressDialog = createActionProgressDialog(category);
		SwingWorker<List<Dish>, Void> worker = new SwingWorker<List<Dish>, Void>()
		{
			@Override
			protected List<Dish> doInBackground()
			{
				return buildStockInPlanItems(category);
			}
			
			@Override
			protected void done()
			{
				// done() runs on the event thread. The progress dialog is closed and the cursor
				// restored before get(), so a failure still leaves the UI usable.
				progressDialog.dispose();
				updateAutoProcessButtonState();
				setCursor(Cursor.getDefaultCursor());
				try {
					List<Dish> planItems = get();
					finishCreateStockInPlan(task, category, planItems);
				}
				catch (Exception ex) {
					ErrorUtil.write(ex);
					BarUtil.showMessageDialog(TodoDialog.this, "Failed to create the stock-in plan.");
				}
			}
		};
		// The worker is started before the progress dialog is shown, so work is already running if
		// showing the dialog blocks.
		worker.execute();
		progressDialog.setVisible(true);
	}
	
	private boolean isBeerMovingTask(String task)
	{
		String value = trimToNull(task);
		if (value == null)
			return false;
		String normalized = value.toUpperCase(Locale.ROOT).trim();
		return normalized.startsWith("BEER MOVING") || normalized.startsWith("BEER PULLING");
	}
	
	private void createBeerMovingList(String task)
	{
		if (LoginDlg.getUSERTYPE() < 2 && (BarFrame.instance == null || !BarFrame.instance.adminAuthentication())) {
			BarUtil.showMessageDialog(this, "Manager authorization is required to create a moving list.");
			return;
		}
		SalesPanel salesPanel = BarFrame.instance == null ? null : (SalesPanel) BarFrame.instance.panels[2];
		BillPanel currentBill = salesPanel == null ? null : salesPanel.billPanel;
		if (currentBill != null && currentBill.getOrderedDishAry() != null && !currentBill.getOrderedDishAry().isEmpty()) {
			int choice = JOptionPane.showConfirmDialog(this, "The current bill already has items.\nCreate the moving list in another table now?", "Create Moving List", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return;
		}
		btnAction.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final JDialog progressDialog = createActionProgressDialog("Beer Moving");
		SwingWorker<List<BeerMovingReviewDlg.Row>, Void> worker = new SwingWorker<List<BeerMovingReviewDlg.Row>, Void>()
		{
			@Override
			protected List<BeerMovingReviewDlg.Row> doInBackground()
			{
				return buildBeerMovingReviewRows();
			}
			
			@Override
			protected void done()
			{
				progressDialog.dispose();
				updateAutoProcessButtonState();
				setCursor(Cursor.getDefaultCursor());
				try {
					List<BeerMovingReviewDlg.Row> rows = get();
					showBeerMovingReview(task, rows);
				}
				catch (Exception ex) {
					ErrorUtil.write(ex);
					BarUtil.showMessageDialog(TodoDialog.this, "Failed to create the moving list.");
				}
			}
		};
		worker.execute();
		progressDialog.setVisible(true);
	}
	
	private void showBeerMovingReview(String taskText, List<BeerMovingReviewDlg.Row> rows)
	{
		if (rows == null || rows.isEmpty()) {
			BarUtil.showMessageDialog(this, "No beer sales were found for the review period.");
			return;
		}
		BeerMovingReviewDlg dialog = new BeerMovingReviewDlg(BarFrame.instance, rows, new BeerMovingReviewDlg.Handler()
		{
			@Override
			public void save(BeerMovingReviewDlg.Row row, int column)
			{
				saveBeerMovingReviewRow(row, column);
			}
			
			@Override
			public List<BeerMovingReviewDlg.Row> load(boolean inventory)
			{
				List<BeerMovingReviewDlg.Row> movingRows = buildBeerMovingReviewRows();
				if (!inventory)
					return movingRows;
				Map<Integer, Integer> suggestions = new HashMap<>();
				for (BeerMovingReviewDlg.Row row : movingRows)
					if (row.dish != null)
						suggestions.put(row.dish.getId(), row.suggestedCases);
				List<BeerMovingReviewDlg.Row> inventoryRows = searchBeerProductsForMovingReview("", true);
				for (BeerMovingReviewDlg.Row row : inventoryRows)
					row.movingSuggestion = suggestions.get(row.dish.getId());
				return inventoryRows;
			}
			
			@Override
			public void create(List<BeerMovingReviewDlg.Row> selected, int action)
			{
				createReviewedBeerMovingList(taskText, selected, action);
			}
			
			@Override
			public List<BeerMovingReviewDlg.Row> search(String query)
			{
				return searchBeerProductsForMovingReview(query);
			}
		});
		dialog.setVisible(true);
	}
	
	private List<BeerMovingReviewDlg.Row> searchBeerProductsForMovingReview(String query)
	{
		return searchBeerProductsForMovingReview(query, false);
	}
	
	private List<BeerMovingReviewDlg.Row> searchBeerProductsForMovingReview(String query, boolean inventory)
	{
		List<BeerMovingReviewDlg.Row> matches = new ArrayList<>();
		// Inventory mode forces an empty value, so the pattern becomes "%%" and matches every
		// product. A blank search query instead returns no rows.
		String value = inventory ? "" : trimToNull(query);
		if (value == null)
			return matches;
		String pattern = "%" + value.toUpperCase(Locale.ROOT) + "%";
		String sql = "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, "
			+ "(COALESCE(p.STOCK1,0)+COALESCE(p.STOCK2,0)+COALESCE(p.STOCK3,0)) AS STOCK, p.STOCK1,p.STOCK2,p.STOCK3,p.WEEKLY_SALES_QTY,p.MONTHLY_SALES_QTY,p.CASE_QTY, COALESCE(p.STOCK1_SHORTAGE,0) AS STOCK1_SHORTAGE FROM PRODUCT p "
			+ "WHERE (p.DELETED IS NULL OR p.DELETED < ?) AND (UPPER(COALESCE(p.CODE,'')) LIKE ? OR UPPER(COALESCE(p.MNEMONIC,'')) LIKE ? OR UPPER(COALESCE(p.SUBJECT,'')) LIKE ?) "
			+ "ORDER BY UPPER(TRIM(COALESCE(p.MNEMONIC,p.SUBJECT,p.CODE)))";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			// Only products whose DELETED is null or below 1000 are listed.
			ps.setInt(1, 1000);
			ps.setString(2, pattern);
			ps.setString(3, pattern);
			ps.setString(4, pattern);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (!isAlcoholCategory(rs.getString("CATEGORY")))
						continue;
					Dish dish = buildDishFromProductRow(rs);
					int bottleQty = getAlcoholBottleQty(dish);
					int caseBottleQty = getBeerMovingCaseBottleQty(dish);
					AlcoholPackInfo info = getAlcoholPackInfo(dish);
					// Large cans count 12 units per case. Packs of 12, 15, 18 or 20 are already a
					// case, so they count as one. Anything else uses the unit quantity, never
					// below 1.
					int productUnitsPerCase = isAlcoholLargeCan(dish) ? 12
						: (info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20) ? 1 : Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
					// STOCK1_SHORTAGE holds negative product units. Negating it, clamping at 0 and
					// multiplying by bottles gives bottles short. For example, -2 on a 6-bottle
					// unit gives 12.
					int shortage = Math.max(0, -rs.getInt("STOCK1_SHORTAGE")) * bottleQty;
					int sales = Math.max(0, LastSevenDaysSalesCache.getQty(dish.getId())) * bottleQty;
					matches.add(new BeerMovingReviewDlg.Row(dish, buildProductMatchName(dish), dish.getCATEGORY(), caseBottleQty, productUnitsPerCase, sales, shortage, 0,
						dish.getStock1(), dish.getStock2(), dish.getStock3(), Collections.singletonList(dish)));
					if (inventory) {
						BeerMovingReviewDlg.Row row = matches.get(matches.size() - 1);
						row.inventory = true;
						row.manqueBottles = rs.getInt("STOCK1_SHORTAGE");
					}
				}
			}
		}
		catch (SQLException ex) {
			ErrorUtil.write(ex);
			// An inventory load rethrows, so the dialog sees a failure rather than an empty list.
			// A search shows a message and returns whatever rows were already collected.
			if (inventory)
				throw new IllegalStateException("Failed to load inventory", ex);
			BarUtil.showMessageDialog(this, "Failed to search beer products.");
		}
		return matches;
	}
	
	private void saveBeerMovingReviewRow(BeerMovingReviewDlg.Row row, int column)
	{
		if (row == null || row.dish == null)
			return;
		// A non-inventory row can stand for several variants. Its shortage is cleared on every
		// variant and then written only to the variant with the fewest bottles. The clear batch
		// must run before the single update, or the new value would be wiped when that variant is
		// in the list.
		if (!row.inventory && column < 5) {
			Dish shortageDish = row.dish;
			for (Dish variant : row.variants) {
				if (variant != null && getAlcoholBottleQty(variant) < getAlcoholBottleQty(shortageDish))
					shortageDish = variant;
			}
			int bottleQty = Math.max(1, getAlcoholBottleQty(shortageDish));
			// Ceiling division turns the shortage in bottles into whole product units. For
			// example, 25 bottles with 12 per unit gives (25 + 11) / 12 = 3.
			int shortageProductUnits = (row.manqueBottles + bottleQty - 1) / bottleQty;
			Connection connection = PIMDBModel.getConnection();
			try (PreparedStatement clear = connection.prepareStatement("UPDATE PRODUCT SET STOCK1_SHORTAGE=0, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?");
				PreparedStatement shortage = connection.prepareStatement("UPDATE PRODUCT SET STOCK1_SHORTAGE=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?");
				PreparedStatement stock = connection.prepareStatement("UPDATE PRODUCT SET STOCK1=?, STOCK2=?, STOCK3=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?")) {
				for (Dish variant : row.variants) {
					if (variant == null)
						continue;
					clear.setInt(1, variant.getId());
					clear.addBatch();
				}
				clear.executeBatch();
				// The shortage is stored as a negative count of product units, the same sign
				// convention the search reads back and negates.
				shortage.setInt(1, -Math.max(0, shortageProductUnits));
				shortage.setInt(2, shortageDish.getId());
				shortage.executeUpdate();
				stock.setInt(1, row.stock1);
				stock.setInt(2, row.stock2);
				stock.setInt(3, row.stock3);
				stock.setInt(4, row.dish.getId());
				stock.executeUpdate();
				// The in-memory dish is updated only after all three statements succeed, so it
				// never shows values the database rejected.
				row.dish.setStock1(row.stock1); row.dish.setStock2(row.stock2); row.dish.setStock3(row.stock3);
			}
			catch (SQLException ex) {
				ErrorUtil.write(ex);
				BarUtil.showMessageDialog(this, "Failed to save the edited beer inventory values.");
			}
			return;
		}
		// Column 4 maps to the shortage and columns 5 and 6 to STOCK1 and STOCK2. Every other
		// column falls through to STOCK3.
		String field = column == 4 ? "STOCK1_SHORTAGE" : column == 5 ? "STOCK1" : column == 6 ? "STOCK2" : "STOCK3";
		int value = column == 4 ? row.manqueBottles : column == 5 ? row.stock1 : column == 6 ? row.stock2 : row.stock3;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE PRODUCT SET " + field + "=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?")) {
			ps.setInt(1, value);
			ps.setInt(2, row.dish.getId());
			// Exactly one row must change. Zero means the product row is gone, and the failure is
			// passed to the caller as an unchecked exception.
			if (ps.executeUpdate() != 1)
				throw new SQLException("Product no longer exists");
		}
		catch (SQLException ex) {
			throw new IllegalStateException("Failed to save inventory", ex);
		}
	}
	
	private void createReviewedBeerMovingList(String taskText, List<BeerMovingReviewDlg.Row> rows, int action)
	{
		BillPanel billPanel = openFreshBillForWorkingList();
		if (billPanel == null) {
			BarUtil.showMessageDialog(this, "Failed to create a fresh bill for the moving list.");
			return;
		}
		ArrayList<Dish> dishes = new ArrayList<>();
		if (BarFrame.menuPanel != null)
			BarFrame.menuPanel.swithCategory("BIERE");
		billPanel.setComment("Beer Moving");
		for (BeerMovingReviewDlg.Row row : rows) {
			Dish dish = row.dish;
			normalizeBeerMovingDisplayName(dish);
			// The reviewed case count becomes the line quantity. The seven-day sales fields are
			// reused to carry the shortage bottles and a breakdown text.
			dish.setNum(row.suggestedCases);
			dish.setLastSevenDaysSalesQTY(row.manqueBottles);
			dish.setLastSevenDaysSalesBreakdown("MANQUE: " + row.manqueBottles + " bottles, Move: " + row.suggestedCases + ", Case bottles: " + row.caseBottleQty + ", 7-day sales: " + row.salesBottles);
			billPanel.addContentToList(dish);
			dishes.add(dish);
		}
		billPanel.updateTotalArea(false);
		// The note always starts with STOCK_MOVE:3_TO_1. The task text follows on a new line only
		// when it is not blank.
		String note = "STOCK_MOVE:3_TO_1" + (trimToNull(taskText) == null ? "" : "\n" + taskText.trim());
		savePlanNoteToBill(billPanel.getBillID(), note);
		Cmd_StockIn.getInstance().completeReviewedMovingList(billPanel, dishes, action, note);
		dispose();
	}
	
	private void finishCreateBeerMovingList(String taskText, BillPanel preferredBill, List<Dish> movingItems)
	{
		// An empty or null list creates nothing and leaves the dialog open.
		if (movingItems == null || movingItems.isEmpty()) {
			BarUtil.showMessageDialog(this, "No beer products have a negative aggregated MANQUE that requires a full basement case.");
			return;
		}
		// An existing bill is used when one is supplied; otherwise a fresh one is opened.
		BillPanel billPanel = preferredBill;
		if (billPanel == null)
			billPanel = openFreshBillForWorkingList();
		if (billPanel == null) {
			BarUtil.showMessageDialog(this, "Failed to open a target table for the moving list.");
			return;
		}
		if (BarFrame.menuPanel != null)
			BarFrame.menuPanel.swithCategory("BIERE");
		billPanel.setComment("Beer Moving");
		for (Dish dish : movingItems)
			billPanel.addContentToList(dish);
		billPanel.updateTotalArea(false);
		savePlanNoteToBill(billPanel.getBillID(), "STOCK_MOVE:3_TO_1" + (trimToNull(taskText) == null ? "" : "\n" + taskText.trim()));
		BarUtil.showMessageDialog(this, "Created Beer Moving list with " + movingItems.size() + " item(s).\nClick StockIn to choose Create/Print/Email or the stock move direction.");
		dispose();
	}
}
