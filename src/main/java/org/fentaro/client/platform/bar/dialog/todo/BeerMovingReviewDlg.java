/*
 * Shows a modal Swing dialog with a table of beer products in two modes. In the moving mode it
 * shows a suggested number of cases to move and lets the user hand the rows with a positive
 * suggestion to the caller. In the inventory mode the rows are reloaded through Handler.load on a
 * SwingWorker and the remove column is hidden. Cell edits go through ReviewModel.setValueAt, which
 * recalculates the Row, saves it through Handler.save and rolls the value back if saving throws.
 * While the dialog is showing, it attaches to InventoryHttpService so that remote stock commands
 * and product queries can update the same rows. Remote calls are refused while a load, an edit or
 * a child window is active, using the shared loading flag and model.inventory.
 */
package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.net.inventory.InventoryCommandServer;
import org.fentaro.client.platform.bar.net.inventory.InventoryHttpService;
import org.fentaro.client.platform.bar.net.inventory.StockProductStore;
import org.fentaro.client.platform.bar.net.inventory.StockTextCommand;
import org.fentaro.client.platform.bar.net.inventory.StockTextStore;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;

/**
 * Dialog for reviewing beer moving suggestions and adjusting inventory.
 *
 * <p>The left-hand case value is the suggested number of cases to move.
 * It is derived from MANQUE divided by the case size, raised to at least one
 * case when stock is below recent sales, and limited by the warehouse stock.</p>
 */
final class BeerMovingReviewDlg extends JDialog {
	/** Editable row of the review table. */
	static final class Row {
		final Dish dish;
		final String productName;
		final String category;
		final int caseBottleQty;
		final int productUnitsPerCase;
		/**
		 * Kept as a copy of the caller's list, so later changes to that list do not reach the row.
		 */
		final List<Dish> variants;
		/**
		 * Sales total that column 3 divides by 7 to show a per-day figure.
		 */
		int salesBottles;
		/**
		 * Shortage that recalculate divides by caseBottleQty; it is clamped to zero or more only
		 * on construction and on moving-mode edits, so it can be negative after inventory or
		 * remote edits.
		 */
		int manqueBottles;
		/**
		 * Threshold for recalculate: if the stock plus the suggested bottles fall below it, at
		 * least one case is suggested.
		 */
		int recentDaySales;
		/**
		 * For-sale stock (column 5); only its non-negative part counts in recalculate.
		 */
		int stock1;
		int stock2;
		/**
		 * Warehouse stock (column 7); it caps the suggestion and forces it to zero when it holds
		 * less than one case.
		 */
		int stock3;
		/**
		 * Derived value written only by recalculate and shown in column 0 in the moving mode;
		 * rowsForMovingList keeps rows where it is above zero.
		 */
		int suggestedCases;
		/**
		 * Shown in column 0 in the inventory mode instead of suggestedCases; it is not recomputed
		 * here, and a null shows an empty cell.
		 */
		Integer movingSuggestion;
		boolean inventory;

		Row(final Dish dish, final String productName, final String category,
			final int caseBottleQty, final int productUnitsPerCase,
			final int salesBottles, final int manqueBottles, final int recentDaySales,
			final int stock1, final int stock2, final int stock3,
			final List<Dish> variants) {
			this.dish = dish;
			this.productName = productName;
			this.category = category;
			// Both case sizes are raised to at least 1, so the divisions in recalculate can never
			// divide by zero.
			this.caseBottleQty = Math.max(1, caseBottleQty);
			this.productUnitsPerCase = Math.max(1, productUnitsPerCase);
			this.variants = variants == null ? new ArrayList<>() : new ArrayList<>(variants);
			this.salesBottles = Math.max(0, salesBottles);
			this.manqueBottles = Math.max(0, manqueBottles);
			this.recentDaySales = Math.max(0, recentDaySales);
			this.stock1 = stock1; this.stock2 = stock2; this.stock3 = stock3;
			// Fills suggestedCases at once, so a new row never shows a stale zero.
			recalculate();
		}

		/**
		 * Example with caseBottleQty 24, productUnitsPerCase 4, stock1 2, manqueBottles 30,
		 * recentDaySales 100 and stock3 10: stockedCases is 2*6=12 and cases is 30/24=1. Since
		 * 12+24 < 100, cases stays max(1,1)=1. warehouseCases is 10/4=2, so the result is
		 * min(1,2)=1.
		 */
		void recalculate() {
			// The multiplier is caseBottleQty/productUnitsPerCase in integer division, raised to 1
			// when productUnitsPerCase exceeds caseBottleQty.
			final int stockedCases = Math.max(0, stock1) * Math.max(1, caseBottleQty / productUnitsPerCase);
			final int shortage = manqueBottles;
			int cases = shortage / caseBottleQty;
			// Any shortage under one full case gives 0 cases; this check raises it to one case
			// only when stock plus the suggested bottles cannot cover recentDaySales.
			if (stockedCases + cases * caseBottleQty < recentDaySales) {
				cases = Math.max(1, cases);
			}
			final int warehouseCases = Math.max(0, stock3) / productUnitsPerCase;
			// The warehouse limit is applied last, so it overrides the one-case minimum above, and
			// a warehouse with no full case always gives 0.
			if (warehouseCases > 0) {
				cases = Math.min(cases, warehouseCases);
			} else {
				cases = 0;
			}
			this.suggestedCases = Math.max(0, cases);
		}
	}

	/** Operations supplied by the caller. */
	interface Handler {
		/** Saves one edited row. */
		void save(Row row, int editedColumn);
		/** Loads the rows for the moving or the inventory mode. */
		List<Row> load(boolean inventory);

		/**
		 * Receives the rows with a positive suggestion and the action code of the pressed button:
		 * 0 for Create & Print, 1 for Create & Email, 2 for Create Moving List.
		 */
		void create(List<Row> rows, int action);
		/** Returns products matching a product-name or barcode query. */
		List<Row> search(String query);
	}


	private final ReviewModel model;
	private final Handler handler;
	/**
	 * Re-entry guard for searchAndAddProduct; a message dialog shown during a search takes focus
	 * and would otherwise fire the field's focusLost search again.
	 */
	private boolean productSearchInProgress;
	/**
	 * True while a mode switch loads rows; it blocks search, create, product opening and remote
	 * calls, and keeps the Focus button disabled.
	 */
	private boolean loading;
	/**
	 * Collected by addActionButton so that a mode switch can disable these buttons and re-enable
	 * them only in the moving mode.
	 */
	private final List<JButton> createButtons = new ArrayList<>();
	private final JToggleButton focusButton = new JToggleButton("Focus");
	/**
	 * Its text is replaced with InventoryHttpService.status() each time the command server is
	 * started or stopped.
	 */
	private final JTextField httpStatus = new JTextField("HTTP scheduled 36 seconds after startup");
	/**
	 * Kept so that the remote handlers can refuse work while a cell editor is open.
	 */
	private JTable inventoryTable;


	/**
	 * Button editor for column 8. A click cancels the edit and then writes "×" into the model,
	 * which makes ReviewModel.setValueAt delete the row.
	 */
	private final class RemoveEditor extends AbstractCellEditor implements TableCellEditor {
		private final JTable table;
		private final JButton button = new JButton("×");
		RemoveEditor(JTable table) { this.table = table;
			button.setForeground(Color.RED.darker());
			button.addActionListener(e -> {
				// The editing row is read before fireEditingCanceled, because ending the edit
				// removes the editor and the table then reports no editing row. Cancelling writes
				// no editor value, so only the write below removes a row.
				final int viewRow = table.getEditingRow();
				fireEditingCanceled();
				// The view row is converted because sorting or the Focus filter can make view and
				// model indexes differ.
				if (viewRow >= 0) model.setValueAt("×", table.convertRowIndexToModel(viewRow), 8);
			});
		}
		/**
		 * Never reaches the model, because the button cancels the edit rather than stopping it.
		 */
		public Object getCellEditorValue() { return "×"; }
		public Component getTableCellEditorComponent(JTable t, Object v, boolean s, int r, int c) { return button; }
	}

	/**
	 * The caller's row list is copied by ReviewModel, so removing or adding rows in the dialog
	 * does not change it.
	 */
	BeerMovingReviewDlg(final Window owner, final List<Row> rows, final Handler handler) {
		super(owner, "Beer Moving Review", Dialog.ModalityType.APPLICATION_MODAL);
		this.handler = handler;
		model = new ReviewModel(rows, handler);
		buildUi();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addComponentListener(new ComponentAdapter() {
			// Showing and hiding drive the command server, so remote calls are only attached while
			// the window is on screen.
			@Override public void componentShown(final ComponentEvent e) { startCommandServer(); }
			@Override public void componentHidden(final ComponentEvent e) { stopCommandServer(); }
		});
	}

	private void buildUi() {
		final JTable table = new JTable(model);
		inventoryTable = table;
		table.setRowHeight(30);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// Commit the open editor when the table loses focus.
		table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		table.getColumnModel().getColumn(0).setPreferredWidth(105);
		table.getColumnModel().getColumn(1).setPreferredWidth(285);
		table.getColumnModel().getColumn(2).setPreferredWidth(100);
		// Columns 3 to 7 are the numeric sales and stock columns and share one width.
		for (int i = 3; i <= 7; i++) table.getColumnModel().getColumn(i).setPreferredWidth(112);
		table.getColumnModel().getColumn(8).setPreferredWidth(48);
		table.getColumnModel().getColumn(8).setCellRenderer(new RemoveRenderer());
		table.getColumnModel().getColumn(8).setCellEditor(new RemoveEditor(table));
		final TableColumn removeColumn = table.getColumnModel().getColumn(8);
		final TableRowSorter<ReviewModel> sorter = new TableRowSorter<>(model);
		table.setRowSorter(sorter);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		focusButton.setToolTipText("Show only selected products; click again to show all products.");
		focusButton.setEnabled(false);
		// Focus stays usable while filtering is on, so it can be clicked again to clear the filter
		// even with no selection.
		table.getSelectionModel().addListSelectionListener(e -> focusButton.setEnabled(!loading && (focusButton.isSelected() || table.getSelectedRowCount() > 0)));
		focusButton.addActionListener(e -> {
			// The click has already toggled the button, so a failed commit toggles it back and
			// leaves the filter unchanged.
			if (table.isEditing() && !table.getCellEditor().stopCellEditing()) { focusButton.setSelected(!focusButton.isSelected()); return; }
			if (focusButton.isSelected()) {
				// Filter on the selected row objects rather than on view indexes.
				final Set<Row> focusedRows = new HashSet<>();
				// Row does not override equals, so the set matches rows by identity, and the
				// filter keeps working after sorting or after rows are removed and indexes shift.
				for (final int viewRow : table.getSelectedRows()) focusedRows.add(model.getRow(table.convertRowIndexToModel(viewRow)));
				// With no selected rows, the toggle is undone instead of installing a filter that
				// would hide every row.
				if (focusedRows.isEmpty()) focusButton.setSelected(false); else sorter.setRowFilter(new RowFilter<ReviewModel, Integer>() {
					@Override public boolean include(final Entry<? extends ReviewModel, ? extends Integer> entry) {
						return focusedRows.contains(model.getRow(entry.getIdentifier()));
					}
				});
			}
			else sorter.setRowFilter(null);
			// Recompute enablement after the filter change.
			focusButton.setEnabled(focusButton.isSelected() || table.getSelectedRowCount() > 0);
		});
		// Initial order: largest suggestion first, then largest shortage.
		sorter.setSortKeys(Arrays.asList(
			new RowSorter.SortKey(0, SortOrder.DESCENDING),
			new RowSorter.SortKey(4, SortOrder.DESCENDING)
		));

		final JLabel explanation = new JLabel(
			"Review sales and inventory. Edit MANQUE/Stock values directly; changes save when the cell loses focus.");
		explanation.setBorder(BorderFactory.createEmptyBorder(10, 12, 8, 12));

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		addActionButton(buttons, "Create && Print", 0);
		addActionButton(buttons, "Create && Email", 1);
		addActionButton(buttons, "Create Moving List", 2);
		final JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		// Keep the Focus and Close buttons together in one block.
		final JPanel focusAndClose = new JPanel();
		focusAndClose.setLayout(new BoxLayout(focusAndClose, BoxLayout.X_AXIS));
		focusAndClose.add(focusButton);
		focusAndClose.add(Box.createHorizontalStrut(20));
		focusAndClose.add(close);
		buttons.add(focusAndClose);

		// Barcode/product search field, placed before the action buttons.
		final JTextField productField = new JTextField(16);
		// Inserted at indexes 0 and 1, ahead of the action buttons that were already added.
		buttons.add(new JLabel("Barcode / Product:"), 0);
		buttons.add(productField, 1);
		final Runnable search = () -> searchAndAddProduct(table, productField);
		productField.addActionListener(e -> search.run());
		productField.addFocusListener(new FocusAdapter() {
			// An empty field is skipped so that tabbing out of a cleared field does not show a
			// message.
			@Override public void focusLost(final FocusEvent e) { if (!productField.getText().trim().isEmpty()) search.run(); }
		});

		final JScrollPane scrollPane = new JScrollPane(table);
		// Wide scrollbars, sized for touch use.
		scrollPane.getVerticalScrollBar().setPreferredSize(new Dimension(32, 0));
		scrollPane.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 28));
		installTouchDragScrolling(table, scrollPane);
		installProductModify(table);

		setLayout(new BorderLayout());
		final JRadioButton movingMode = new JRadioButton("BMoving", true);
		final JRadioButton inventoryMode = new JRadioButton("Inventory Adjustment");
		final ButtonGroup modes = new ButtonGroup();
		modes.add(movingMode); modes.add(inventoryMode);
		final JPanel modeBar = new JPanel(new FlowLayout(FlowLayout.CENTER));
		modeBar.add(movingMode); modeBar.add(inventoryMode);
		final JPanel top = new JPanel(new BorderLayout());
		top.add(modeBar, BorderLayout.NORTH); top.add(explanation, BorderLayout.CENTER);

		httpStatus.setEditable(false);
		httpStatus.setToolTipText("Enter this computer address in the phone settings. Port: -Daikapos.inventory.port=8880");
		top.add(httpStatus, BorderLayout.SOUTH);
		// Mode switch: commits any open edit, locks the inputs, loads the new rows off the event
		// thread, then swaps them into the model in done().
		final Runnable switchMode = () -> {
			final boolean inventory = inventoryMode.isSelected();
			if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
				// Restore the radio choice of the current mode when committing fails.
				movingMode.setSelected(!model.inventory); inventoryMode.setSelected(model.inventory); return;
			}
			// Disable input while the rows load in the background.
			loading = true; stopCommandServer(); focusButton.setEnabled(false); table.setEnabled(false); productField.setEnabled(false);
			movingMode.setEnabled(false); inventoryMode.setEnabled(false);
			for (final JButton button : createButtons) button.setEnabled(false);
			new SwingWorker<List<Row>, Void>() {
				@Override protected List<Row> doInBackground() { return handler.load(inventory); }
				@Override protected void done() {
					try {
						// get() rethrows any exception from Handler.load, which sends control to
						// the catch block with the old rows still in place.
						final List<Row> rows = get();
						// The Focus filter holds Row objects from the old list, so it is cleared
						// before those rows are replaced.
						focusButton.setSelected(false); sorter.setRowFilter(null);
						model.inventory = inventory; model.rows.clear(); model.rows.addAll(rows); model.fireTableDataChanged();
						// The inventory mode hides the remove column by giving it zero width; the
						// moving mode restores a 48-pixel column.
						removeColumn.setMinWidth(inventory ? 0 : 15); removeColumn.setMaxWidth(inventory ? 0 : Integer.MAX_VALUE);
						removeColumn.setPreferredWidth(inventory ? 0 : 48); removeColumn.setWidth(inventory ? 0 : 48);
						table.getColumnModel().getColumn(4).setHeaderValue(inventory ? "MANQUE (product units)" : "Manque Total (b/c)");
						table.getTableHeader().repaint();
						// Inventory rows sort by product name A to Z; moving rows sort by
						// suggestion from largest down.
						sorter.setSortKeys(Arrays.asList(new RowSorter.SortKey(inventory ? 1 : 0, inventory ? SortOrder.ASCENDING : SortOrder.DESCENDING)));
						explanation.setText(inventory ? "Each package is separate. Suggested is the BMoving snapshot; switch modes to recalculate after edits." : "Review sales and inventory. Edit MANQUE/Stock values directly; changes save when the cell loses focus.");
						BeerMovingReviewDlg.this.setTitle(inventory ? "Beer Inventory Adjustment" : "Beer Moving Review");
					} catch (final Exception ex) {
						// Restore the radio choice of the mode still shown.
						JOptionPane.showMessageDialog(BeerMovingReviewDlg.this, "Failed to reload inventory. Please try again.");
						movingMode.setSelected(!model.inventory); inventoryMode.setSelected(model.inventory);
					} finally {
						// Runs on success and on failure; search and the create buttons work only
						// in the moving mode, judged by the mode the model now shows.
						loading = false; focusButton.setEnabled(focusButton.isSelected() || table.getSelectedRowCount() > 0); table.setEnabled(true); productField.setEnabled(!model.inventory);
						movingMode.setEnabled(true); inventoryMode.setEnabled(true);
						for (final JButton button : createButtons) button.setEnabled(!model.inventory);
						startCommandServer();
					}
				}
			}.execute();
		};
		movingMode.addActionListener(e -> switchMode.run());
		inventoryMode.addActionListener(e -> switchMode.run());

		add(top, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(1120, 650);
		setMinimumSize(new Dimension(900, 480));
		BarUtil.positionDialogOnIcuposScreen(this, getOwner());
	}

	/**
	 * Attaches only when the dialog is on screen, passing the two remote callbacks; the status
	 * text is refreshed in every case.
	 */
	private void startCommandServer() { if (isShowing()) InventoryHttpService.attach(this, this::applyRemoteCommand, this::remoteProducts); httpStatus.setText(InventoryHttpService.status()); }

	/**
	 * Remote product call. With no update it searches by query, or reads one product when an id is
	 * given. With an update it stores it, then copies the stock, cost and price into every
	 * matching row and menu dish.
	 */
	private JSONObject remoteProducts(final String query, final Integer id, final JSONObject update) throws Exception { if (!isShowing() || !model.inventory || loading || inventoryTable.isEditing()) throw new InventoryCommandServer.BusyException("Inventory window is busy; finish editing and retry");
		// Reject remote edits while a child window such as the product dialog is open.
		for (final Window child : getOwnedWindows()) if (child.isShowing()) throw new InventoryCommandServer.BusyException("Close the product dialog and retry");
		final Connection db = PIMDBModel.getConnection();
		if (update == null) { if (id == null) return StockProductStore.search(db, query); return new JSONObject().put("product", StockProductStore.read(db, id)); }
		final JSONObject product = StockProductStore.update(db, update); final int productId = product.getInt("id");
		for (final Row row : model.rows) if (row.dish != null && row.dish.getId() == productId) {
			// manqueBottles takes the negated "monque" value, so a stored value of -12 shows as
			// 12. The suggestion is not recalculated here.
			row.stock1 = product.getInt("stock1"); row.stock2 = product.getInt("stock2"); row.stock3 = product.getInt("stock3"); row.manqueBottles = -product.getInt("monque");
			row.dish.setStockBreakdown(row.stock1, row.stock2, row.stock3); if (!product.isNull("cost")) row.dish.setCost(product.getInt("cost")); if (!product.isNull("price")) row.dish.setPrice(product.getInt("price"));
		}
		// The main menu's dish objects get the same values, so the rest of the program does not
		// show stale stock.
		if (BarFrame.menuPanel != null) for (final Dish dish : BarFrame.menuPanel.getAllDishAry()) if (dish != null && dish.getId() == productId) { dish.setStockBreakdown(product.getInt("stock1"), product.getInt("stock2"), product.getInt("stock3")); if (!product.isNull("cost")) dish.setCost(product.getInt("cost")); if (!product.isNull("price")) dish.setPrice(product.getInt("price")); }
		model.fireTableDataChanged(); return new JSONObject().put("message", "Inventory updated").put("product", product);
	}

	/**
	 * Applies a remote text command through StockTextStore and returns the product id it touched.
	 * Only the keys present in the command overwrite values.
	 */
	private int applyRemoteCommand(final StockTextCommand command) throws Exception { if (!isShowing() || !model.inventory || loading || inventoryTable.isEditing()) throw new InventoryCommandServer.BusyException("Inventory window is busy; finish editing and retry");
		// Reject remote commands while a child window is open.
		for (final Window child : getOwnedWindows()) if (child.isShowing()) throw new InventoryCommandServer.BusyException("Close the product dialog and retry");
		final Connection db = PIMDBModel.getConnection();
		final int id = StockTextStore.apply(db, command);
		for (final Row row : model.rows) if (row.dish != null && row.dish.getId() == id) {
			if (command.values.containsKey("STOCK1")) row.stock1 = command.values.get("STOCK1").intValue();
			if (command.values.containsKey("STOCK2")) row.stock2 = command.values.get("STOCK2").intValue();
			if (command.values.containsKey("STOCK3")) row.stock3 = command.values.get("STOCK3").intValue();
			// Unlike remoteProducts, the shortage is copied as given, without negation, and it is
			// not copied to the menu dishes.
			if (command.values.containsKey("STOCK1_SHORTAGE")) row.manqueBottles = command.values.get("STOCK1_SHORTAGE").intValue();
			row.dish.setStockBreakdown(row.stock1, row.stock2, row.stock3);
		}
		if (BarFrame.menuPanel != null) for (final Dish dish : BarFrame.menuPanel.getAllDishAry()) if (dish != null && dish.getId() == id) {
			if (command.values.containsKey("STOCK1")) dish.setStock1(command.values.get("STOCK1").intValue());
			if (command.values.containsKey("STOCK2")) dish.setStock2(command.values.get("STOCK2").intValue());
			if (command.values.containsKey("STOCK3")) dish.setStock3(command.values.get("STOCK3").intValue());
		}
		model.fireTableDataChanged();
		return id;
	}

	/**
	 * Detaches only once the dialog is no longer showing; while it is visible this call just
	 * updates the status text.
	 */
	private void stopCommandServer() { if (!isShowing()) InventoryHttpService.detach(this); httpStatus.setText(InventoryHttpService.status()); }

	/**
	 * Detaching comes first because the dialog still counts as showing before
	 * super.setVisible(false), and stopCommandServer would then skip the detach.
	 */
	@Override public void setVisible(final boolean visible) {
		// Detach from the HTTP service before the dialog is hidden.
		if (!visible) InventoryHttpService.detach(this);
		// httpStatus is a field initialised after the JDialog constructor, so it is null if this
		// override runs during that constructor.
		if (!visible && httpStatus != null) stopCommandServer();
		super.setVisible(visible);
	}

	/**
	 * Detaches explicitly, since the dialog can still be showing at this point and
	 * stopCommandServer would not detach.
	 */
	@Override public void dispose() { InventoryHttpService.detach(this); stopCommandServer(); super.dispose(); }

	private void installProductModify(final JTable table) {
		table.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(final MouseEvent e) {
				// A right-button press opens the product.
				if (SwingUtilities.isRightMouseButton(e)) openProductAt(table, e);
			}
			@Override public void mouseClicked(final MouseEvent e) {
				// Only a left double-click counts; the drag scroller's single presses pass
				// through.
				if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 2) return;
				final int viewRow = table.rowAtPoint(e.getPoint()); final int viewColumn = table.columnAtPoint(e.getPoint()); if (viewRow < 0 || viewColumn < 0) return;
				// Editable cells keep their double-click editing.
				if (model.isCellEditable(table.convertRowIndexToModel(viewRow), table.convertColumnIndexToModel(viewColumn))) return;
				openProductAt(table, e); }
		});
	}

	/**
	 * Opens the product editor for the row under the mouse, unless rows are loading or the row has
	 * no dish.
	 */
	private void openProductAt(final JTable table, final MouseEvent e) { final int viewRow = table.rowAtPoint(e.getPoint()); if (loading || viewRow < 0) return; final Row row = model.getRow(table.convertRowIndexToModel(viewRow)); if (row.dish == null || BarFrame.instance == null) return;
			// Commit any open editor before opening the product.
			if (table.isEditing() && !table.getCellEditor().stopCellEditing()) return;
			// Committing can update the rows; reselect the clicked product at its current position.
			final int modelRow = model.rows.indexOf(row); if (modelRow < 0) return; final int currentViewRow = table.convertRowIndexToView(modelRow); if (currentViewRow < 0) return;
			table.getSelectionModel().setSelectionInterval(currentViewRow, currentViewRow); e.consume();

			// Open the product dialog for the row's dish.
			new DishDlg(BeerMovingReviewDlg.this, BarFrame.instance, row.dish).setVisible(true);
	}


	private void installTouchDragScrolling(final JTable table, final JScrollPane scrollPane) {
		// Translate vertical drags on the table into scrolling for touch screens.
		final MouseAdapter dragScroller = new MouseAdapter() {
			// Per-gesture state, reset on every press.
			private int pressY; private int startValue; private boolean dragging;
			@Override public void mousePressed(final MouseEvent e) {
				pressY = e.getYOnScreen(); startValue = scrollPane.getVerticalScrollBar().getValue(); dragging = false;
			}
			@Override public void mouseDragged(final MouseEvent e) {
				final int delta = pressY - e.getYOnScreen();
				// A 6-pixel dead zone keeps taps and small jitters from scrolling. Example:
				// pressing at screen y 500 and dragging to 480 gives a delta of 20, so the
				// scrollbar moves to startValue+20.
				if (Math.abs(delta) > 6) dragging = true;
				if (dragging) scrollPane.getVerticalScrollBar().setValue(startValue + delta);
			}
		};
		table.addMouseListener(dragScroller);
		table.addMouseMotionListener(dragScroller);
	}

	/**
	 * Synchronous lookup on the event thread: one match is added at once, several open a chooser,
	 * and an existing product is only selected rather than duplicated.
	 */
	private void searchAndAddProduct(final JTable mainTable, final JTextField productField) {
			// Guard against a second search, e.g. Enter followed by a focus loss.
			if (productSearchInProgress || loading || model.inventory) return;
			final String query = productField.getText() == null ? "" : productField.getText().trim();
			if (query.isEmpty()) { productField.requestFocusInWindow(); return; }
			productSearchInProgress = true;
			try {
				final List<Row> matches = handler.search(query);
				if (matches == null || matches.isEmpty()) {
					JOptionPane.showMessageDialog(this, "No matching beer product was found.");
					// The text is selected so the next keystroke replaces the query that failed.
					productField.selectAll();
					return;
				}
				final Row selected = matches.size() == 1 ? matches.get(0) : chooseProduct(matches);
				// A null means the chooser was closed without picking a product.
				if (selected == null) return;

				final int modelRow = model.addOrFind(selected);
				final int viewRow = mainTable.convertRowIndexToView(modelRow);
				// If Focus is enabled, leave focused mode so the newly added row
				// cannot immediately be filtered out of view.
				if (viewRow < 0 && focusButton.isSelected()) focusButton.doClick();
				final int visibleRow = mainTable.convertRowIndexToView(modelRow);
				if (visibleRow >= 0) {
					mainTable.getSelectionModel().setSelectionInterval(visibleRow, visibleRow);
					mainTable.scrollRectToVisible(mainTable.getCellRect(visibleRow, 0, true));
				}
				productField.setText("");
				productField.requestFocusInWindow();
			} finally {
				productSearchInProgress = false;
			}
	}

	/**
	 * Modal picker that returns the chosen Row, or null when the window is closed without a
	 * choice.
	 */
	private Row chooseProduct(final List<Row> matches) {
		final JDialog chooser = new JDialog(this, "Select Product", true);
		final String[] columns = {"Barcode", "Product", "Category"};
		final Object[][] data = new Object[matches.size()][3];
		for (int i=0;i<matches.size();i++) {
			final Row row = matches.get(i);
			// A row without a dish shows an empty first cell.
			data[i][0] = row.dish == null ? "" : row.dish.getLanguage(0);
			data[i][1] = row.productName;
			data[i][2] = row.category;
		}
		final JTable results = new JTable(data, columns);
		results.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		results.setAutoCreateRowSorter(true);
		results.setRowHeight(28);
		if (matches.size() > 0) results.setRowSelectionInterval(0, 0);
		// One-element array, so the button lambda can store the result that is returned after the
		// modal dialog closes.
		final Row[] selected = new Row[1];
		final JButton ok = new JButton("Add Selected Product");
		ok.addActionListener(e -> {
			final int viewRow = results.getSelectedRow();
			if (viewRow < 0) return;
			// The results table is sortable, so the view row is mapped back to the index in
			// matches.
			selected[0] = matches.get(results.convertRowIndexToModel(viewRow));
			chooser.dispose();
		});
		// Enter in the results accepts the selected row.
		results.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "addSelected");
		results.getActionMap().put("addSelected", new AbstractAction() {
			@Override public void actionPerformed(final ActionEvent e) { ok.doClick(); }
		});
		final JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
		bottom.add(ok);
		chooser.add(new JScrollPane(results), BorderLayout.CENTER);
		chooser.add(bottom, BorderLayout.SOUTH);
		// Height is 150 plus 30 per match, capped at 520; 5 matches give 300, and 13 or more give
		// 520.
		chooser.setSize(720, Math.min(520, 150 + matches.size() * 30));
		chooser.setLocationRelativeTo(this);
		chooser.setVisible(true);
		return selected[0];
	}

	private void addActionButton(final JPanel panel, final String text, final int action) {
		final JButton button = new JButton(text);
		createButtons.add(button);
		button.addActionListener(e -> {
			// Also guarded here, besides the disabling, so a click that arrives during a load or
			// in the inventory mode does nothing.
			if (loading || model.inventory) return;
			if (model.rowsForMovingList().isEmpty()) {
				JOptionPane.showMessageDialog(this, "No row has a suggested moving quantity greater than zero.");
				return;
			}
			// Hand the rows to the caller and close the review.
			handler.create(model.rowsForMovingList(), action);
			dispose();
		});
		panel.add(button);
	}

	/**
	 * Table model over the shared Row list; the inventory flag, set by the mode switch, changes
	 * the shown values, the editable columns and how edits are clamped.
	 */
	private static final class ReviewModel extends AbstractTableModel {
		private final String[] columns = {"Suggested Cases", "Product", "Category", "Daily Total (b/c)", "Manque Total (b/c)", "For Sale", "Buffer", "Warehouse", ""};
		private final List<Row> rows;
		private final Handler handler;
		private boolean inventory;

		ReviewModel(final List<Row> rows, final Handler handler) {
			this.rows = new ArrayList<>(rows == null ? Collections.emptyList() : rows); this.handler = handler;
		}

		@Override public int getRowCount() { return rows.size(); }
		@Override public int getColumnCount() { return columns.length; }
		Row getRow(final int row) { return rows.get(row); }
		@Override public String getColumnName(final int column) { return columns[column]; }

		@Override public Class<?> getColumnClass(final int column) {
			// Column 3 holds the Double sales figure and columns 1, 2 and 8 hold text; the others
			// are Integers, so the sorter compares numbers rather than text.
			return column == 1 || column == 2 || column == 8 ? String.class : (column == 3 ? Double.class : Integer.class);
		}

		/**
		 * The moving mode can edit columns 4 to 8, including the remove button; the inventory mode
		 * can edit 4 to 7.
		 */
		@Override public boolean isCellEditable(final int row, final int column) { return column >= 4 && column <= (inventory ? 7 : 8); }

		@Override public Object getValueAt(final int rowIndex, final int column) {
			final Row row = rows.get(rowIndex);
			switch (column) {
				case 0: return inventory ? row.movingSuggestion : Integer.valueOf(row.suggestedCases);
				case 1: return row.productName;
				case 2: return row.category;
				// Sales divided by 7 and rounded to one decimal; 45 gives 6.428..., then 64.28,
				// then 64, so 6.4 is shown.
				case 3: return inventory ? null : Math.round(row.salesBottles / 7.0 * 10.0) / 10.0;
				case 4: return row.manqueBottles;
				case 5: return row.stock1;
				case 6: return row.stock2;
				case 7: return row.stock3;
				default: return inventory ? "" : "×";
			}
		}

		@Override public void setValueAt(final Object value, final int rowIndex, final int column) {
			// The remove column has no effect in the inventory mode even if a value reaches it.
			if (inventory && column == 8) return;
			if (column == 8) { rows.remove(rowIndex); fireTableRowsDeleted(rowIndex, rowIndex); return; }
			final int number;
			try {
				number = Integer.parseInt(String.valueOf(value).trim());
			} catch (final Exception e) {
				// Keep the existing value when the entry is empty or not a number.
				fireTableRowsUpdated(rowIndex, rowIndex);
				return;
			}
			final Row row = rows.get(rowIndex);
			// Saved so that a failed save can put the field back.
			final int previous = column == 4 ? row.manqueBottles : column == 5 ? row.stock1 : column == 6 ? row.stock2 : row.stock3;
			// Shortages edited in the moving mode are clamped at zero, so -5 becomes 0; the
			// inventory mode and the stock columns keep negatives.
			if (column == 4) row.manqueBottles = inventory ? number : Math.max(0, number); else if (column == 5) row.stock1 = number; else if (column == 6) row.stock2 = number; else if (column == 7) row.stock3 = number;
			row.recalculate();
			try {
				handler.save(row, column);
			} catch (final RuntimeException ex) {
				// Restore the previous value when saving fails.
				if (column == 4) row.manqueBottles = previous;
				else if (column == 5) row.stock1 = previous;
				else if (column == 6) row.stock2 = previous;
				else if (column == 7) row.stock3 = previous;
				row.recalculate();
				// The message has no parent window, so it is centred on the screen.
				JOptionPane.showMessageDialog(null, "Failed to save inventory; the previous value has been restored.");
			}
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		/**
		 * Builds a new list of rows with a positive suggestion, in model order; edits to the list
		 * do not change the table.
		 */
		List<Row> rowsForMovingList() {
			final List<Row> result = new ArrayList<>();
			for (final Row row : rows) if (row.suggestedCases > 0) result.add(row);
			return result;
		}

		int addOrFind(final Row candidate) {
			// Matches by dish id; a row without a dish never matches, so such a candidate is
			// always appended.
			for (int i=0;i<rows.size();i++) if (rows.get(i).dish != null && candidate.dish != null && rows.get(i).dish.getId() == candidate.dish.getId()) return i;
			final int index = rows.size();
			rows.add(candidate);
			fireTableRowsInserted(index, index);
			return index;
		}
	}

	private static final class RemoveRenderer extends DefaultTableCellRenderer {
		RemoveRenderer() { setHorizontalAlignment(CENTER); }
		@Override public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean selected, final boolean focused, final int row, final int column) {
			// A new button is built for each painted cell, with the cell value as its text, so the
			// inventory mode's empty value gives a blank button.
			final JButton b = new JButton(String.valueOf(value)); b.setForeground(Color.RED.darker()); return b;
		}
	}
}
