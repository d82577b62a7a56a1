package org.fentaro.client.platform.bar.pannel;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.model.BillOwnerUtil;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.LastSevenDaysSalesCache;
import org.fentaro.client.platform.bar.net.DataSyncService;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

/**
 * One bill: its lines (OUTPUT rows of a table, open time and bill index) in a table, and its totals.
 * Amounts are in cents except valTotlePrice, which shows the total in dollars without a sign.
 */
public class BillPanel extends JPanel implements ActionListener, ListSelectionListener {
	private final Container owner;
	private final BarDlgConst consts;

	public PIMTable table = new PIMTable();
	public String[] header;
	public JScrollPane scrContent = new JScrollPane(table);
	/** The bill's index within its table; in the bill list it selects the bill. */
	public JToggleButton billButton = new JToggleButton();
	public JLabel lblSubTotle = new JLabel();
	public JLabel lblDiscount = new JLabel();
	public JLabel lblServiceFee = new JLabel();
	public JLabel lblGST = new JLabel();
	public JLabel lblQST = new JLabel();
	public JLabel lblTotlePrice = new JLabel();
	/** The total with taxes, in dollars, as plain text such as "18.50". */
	public JLabel valTotlePrice = new JLabel("0.00");
	private final JButton btnMore = new JButton("+");
	private final JButton btnLess = new JButton("-");

	/** Lines total less the discount plus the service fee, before taxes. */
	public float subTotal;
	public float discount;
	public int serviceFee;
	public float gst;
	public float qst;
	public int bottleFee;
	public int clearFee;
	/** The total with taxes and fees. */
	public float totalOnBill;

	private final ArrayList<Dish> orderedDishAry = new ArrayList<>();
	private final ArrayList<Dish> removedDishAry = new ArrayList<>();
	/** OUTPUT ids of the lines already on a printed bill. */
	private final Set<Integer> billedOutputIds = new HashSet<>();
	private int billID;
	private int status;
	private String comment = "";
	private boolean stockPlanEditMode;
	private float refundOriginalTotal = -1;
	private final ArrayList<Dish> refundDeltaDishes = new ArrayList<>();

	/** owner is the sales screen or bill list holding the panel; null on the customer display. */
	public BillPanel(Container owner, BarDlgConst consts) {
		this.owner = owner;
		this.consts = consts;
		header = new String[] { consts.Count(), consts.ProdName(), consts.Discount(), consts.Price() };
		setLayout(null);
		table.setDataVector(new Object[0][header.length], header);
		table.setRowHeight(BarOption.getTableRowHeight());
		table.setFont(BarOption.getSelectionFont());
		table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		table.getSelectionModel().addListSelectionListener(this);
		Font totalFont = valTotlePrice.getFont().deriveFont(Font.BOLD, 20f);
		valTotlePrice.setFont(totalFont);
		lblTotlePrice.setFont(totalFont);
		lblTotlePrice.setText(consts.Total() + " " + BarOption.getMoneySign());
		valTotlePrice.setHorizontalAlignment(SwingConstants.RIGHT);
		billButton.setFocusable(false);
		for (JLabel label : new JLabel[] { lblSubTotle, lblDiscount, lblServiceFee, lblGST, lblQST })
			label.setHorizontalAlignment(SwingConstants.RIGHT);
		add(billButton);
		add(scrContent);
		add(lblSubTotle);
		add(lblDiscount);
		add(lblServiceFee);
		add(lblGST);
		add(lblQST);
		add(lblTotlePrice);
		add(valTotlePrice);
		if (owner != null) {
			add(btnMore);
			add(btnLess);
			btnMore.addActionListener(this);
			btnLess.addActionListener(this);
		}
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				reLayout();
			}
		});
	}

	private void reLayout() {
		int w = getWidth(), h = getHeight();
		int line = 24;
		int buttons = owner == null ? 0 : CustOpts.BTN_HEIGHT + CustOpts.VER_GAP;
		int totals = line * 6;
		boolean list = owner instanceof BillListPanel;
		billButton.setVisible(list);
		int top = list ? CustOpts.BTN_HEIGHT + 2 : 0;
		billButton.setBounds(0, 0, w, CustOpts.BTN_HEIGHT);
		scrContent.setBounds(0, top, w, Math.max(40, h - top - totals - buttons));
		int y = scrContent.getY() + scrContent.getHeight() + 2;
		if (owner != null) {
			btnLess.setBounds(0, y, 60, CustOpts.BTN_HEIGHT);
			btnMore.setBounds(64, y, 60, CustOpts.BTN_HEIGHT);
			y += buttons;
		}
		for (JLabel label : new JLabel[] { lblSubTotle, lblDiscount, lblServiceFee, lblGST, lblQST }) {
			label.setBounds(0, y, w, line);
			y += line;
		}
		lblTotlePrice.setBounds(0, y, w / 2, line + 4);
		valTotlePrice.setBounds(w / 2, y, w / 2, line + 4);
		resetColWidth();
	}

	public void resetColWidth() {
		int w = scrContent.getWidth() - scrContent.getVerticalScrollBar().getPreferredSize().width - 4;
		if (w <= 0 || table.getColumnCount() < 4) return;
		int[] widths = { w / 8, w / 2, w / 8, w - w / 8 - w / 2 - w / 8 };
		for (int i = 0; i < 4; i++)
			table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
	}

	public ArrayList<Dish> getOrderedDishAry() { return orderedDishAry; }

	/**
	 * The lines a refund takes back: those taken off with "-". When none was and the BILL row holds a
	 * refund of the whole total (status minus the total), all of the bill's lines, as copies.
	 */
	public ArrayList<Dish> getRemovedDishAry() {
		if (removedDishAry.isEmpty() && totalOnBill > 0 && PayDlg.getBillStatus(billID) == -Math.round(totalOnBill))
			for (Dish dish : orderedDishAry) removedDishAry.add(dish.clone());
		return removedDishAry;
	}

	public int getBillID() { return billID; }

	public void setBillID(int billID) { this.billID = billID; }

	/** BILL.STATUS of the bill as last read or set (see DBConsts); a refunded bill holds minus the refunded cents. */
	public int getStatus() { return status; }

	public void setStatus(int status) { this.status = status; }

	/** BILL.COMMENT, never null. */
	public String getComment() { return comment; }

	public void setComment(String comment) { this.comment = comment == null ? "" : comment; }

	public void setStockPlanEditMode(boolean stockPlanEditMode) { this.stockPlanEditMode = stockPlanEditMode; }

	/** False once the bill is completed, or while another terminal holds it. */
	public boolean notTooLateToChangeStatus() {
		if (status >= 60 && status < 100) return false;
		String holder = BillOwnerUtil.findBillOwner(billID);
		return holder == null || holder.isEmpty() || holder.equals(BillOwnerUtil.getCurrentTerminalId());
	}

	/** Adds a line to the bill as it stands; unsavedItemsCheck writes it. */
	public void addContentToList(Dish dish) {
		dish.setOutputID(-1);
		dish.setBillID(billID);
		dish.setModification(null); // a product's CONTENT, read as its modification, is its prompt-price flag
		dish.setCustomerIndex(BarFrame.instance == null ? "1" : BarFrame.instance.getCurCustomerIndex());
		dish.setOrderedTime(BarFrame.instance == null ? null : BarFrame.instance.valOpenTime.getText());
		if (!stockPlanEditMode || dish.getTotalPrice() == 0)
			dish.setTotalPrice((dish.getPrice() - dish.getDiscount()) * BarUtil.extractRealQty(dish.getNum()) / Dish.shares(dish.getNum()));
		orderedDishAry.add(dish);
		refreshTable();
		table.setSelectedRow(orderedDishAry.size() - 1);
		applyRules();
		updateTotalArea(true);
	}

	/**
	 * Adds an open-price line of a pay-out category such as "BOTTLE-": the category's first product,
	 * at the typed unit price (dollars) paid out times times.
	 */
	public void addRecordWithCategoryInfo(float price, int times, String category) {
		Dish dish = firstProduct("SELECT ID FROM PRODUCT WHERE CATEGORY = ? AND (DELETED IS NULL OR DELETED < 1000) ORDER BY ID", category);
		if (dish == null) {
			BarUtil.showMessageDialog(BarFrame.instance, consts.InvalidInput() + ": " + category);
			return;
		}
		dish.setPrice(-Math.round(price * 100));
		dish.setNum(times);
		addContentToList(dish);
		unsavedItemsCheck();
	}

	public void addRecordWithCategoryInfo(Float price, Integer times, String category) {
		addRecordWithCategoryInfo(price.floatValue(), times.intValue(), category);
	}

	/** Adds a pay-out of amount dollars with the product of this code (a lottery or bottle pay-out). */
	public void addPayOff(String productCode, float amount) {
		Dish dish = firstProduct("SELECT ID FROM PRODUCT WHERE TRIM(CODE) = ? AND (DELETED IS NULL OR DELETED < 1000) ORDER BY ID", productCode);
		if (dish == null) {
			BarUtil.showMessageDialog(BarFrame.instance, consts.InvalidInput() + ": " + productCode);
			return;
		}
		dish.setPrice(-Math.round(amount * 100));
		dish.setNum(1);
		addContentToList(dish);
		unsavedItemsCheck();
	}

	private static Dish firstProduct(String sql, String key) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? DBUtil.loadActiveProductById(rs.getInt(1)) : null;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return null;
		}
	}

	/** Adds a VIP repayment (with its late fee) to the bill; the customer pays it with the bill. */
	public void addVipRepayment(int vipId, int cents, String note, int lateFeeCents) {
		setComment(VipArService.appendRepaymentMeta(comment, vipId, cents, note, lateFeeCents));
		saveVipMarkers();
	}

	/** Adds cash lent to a VIP to the bill; it is paid out of the bill. */
	public void addVipLoanOut(int vipId, Integer cents, String note) {
		setComment(VipArService.appendLoanOutMeta(comment, vipId, cents.intValue(), note));
		saveVipMarkers();
	}

	private void saveVipMarkers() {
		updateTotalArea(true);
		DBUtil.upateBillInfoIntoDB(this);
	}

	/** Cents that VIP repayments (with their late fees) add to the bill and loan-outs take from it. */
	private int vipCents() {
		int cents = VipArService.getPendingRepaymentTotalCents(comment);
		for (VipArService.RepaymentEntry repayment : VipArService.parseRepaymentEntries(comment))
			if (!repayment.applied) cents += Math.max(0, repayment.lateFeeCents);
		for (VipArService.LoanOutEntry loan : VipArService.parseLoanOutEntries(comment))
			if (!loan.applied) cents -= loan.amountCents;
		return cents;
	}

	/** Writes the lines that have no OUTPUT row yet and sends them to the order server. */
	public void unsavedItemsCheck() {
		String createTime = BarUtil.df.format(new Date());
		ArrayList<Dish> written = new ArrayList<>();
		for (Dish dish : orderedDishAry) {
			if (dish.getOutputID() >= 0) continue;
			dish.setBillID(billID);
			dish.setOutputID(Dish.createOutput(dish, dish.getCustomerIndex(), createTime));
			if (dish.getOutputID() > 0) written.add(dish);
		}
		if (!written.isEmpty()) sendDishesToKitchen(written, false);
	}

	/**
	 * Makes every line a stock-in line and writes it: the count bought in is stored negative (so
	 * accepting the plan adds it to stock) and priced at cost times the units per item. False when a
	 * line could not be written.
	 */
	public boolean unsavedItemsCheckForStockIn() {
		String createTime = BarUtil.df.format(new Date());
		boolean saved = true;
		for (Dish dish : orderedDishAry) {
			int count = -Math.abs(BarUtil.extractRealQty(dish.getNum()));
			dish.setNum(count);
			dish.setTotalPrice(dish.getCost() * Cmd_StockIn.getQtyInUnit(dish) * count);
			dish.setBillID(billID);
			if (dish.getOutputID() < 0) {
				dish.setOutputID(Dish.createOutput(dish, dish.getCustomerIndex(), createTime));
				saved &= dish.getOutputID() > 0;
				continue;
			}
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET AMOUNT = ?, TOTALPRICE = ? WHERE ID = ?")) {
				ps.setInt(1, count);
				ps.setInt(2, dish.getTotalPrice());
				ps.setInt(3, dish.getOutputID());
				ps.executeUpdate();
			} catch (SQLException e) {
				ErrorUtil.write(e);
				saved = false;
			}
		}
		refreshTable();
		return saved;
	}

	/** The lines that are not on a printed bill yet: they follow the billed ones. */
	public ArrayList<Dish> getNotBilledDishes() {
		ArrayList<Dish> dishes = new ArrayList<>();
		for (Dish dish : orderedDishAry)
			if (dish.getOutputID() < 0 || !billedOutputIds.contains(dish.getOutputID())) dishes.add(dish);
		return dishes;
	}

	/** Sends new or cancelled lines (as copies with the quantity negated) to the order server at the serverIp setting. */
	public void sendDishesToKitchen(ArrayList<Dish> dishes, boolean cancelled) {
		String server = BarOption.getServerIp();
		if (server == null || server.trim().isEmpty() || BarFrame.instance == null) return;
		if (cancelled) {
			ArrayList<Dish> copies = new ArrayList<>();
			for (Dish dish : dishes) {
				Dish copy = dish.clone();
				copy.setNum(-dish.getNum());
				copies.add(copy);
			}
			dishes = copies;
		}
		new DataSyncService(server, String.valueOf(BarFrame.instance.getCurTable()), dishes).start();
	}

	/**
	 * A printed bill is changed: its BILL row is marked expired (500) and a copy takes its place,
	 * so the printed one stays as it was.
	 */
	public void expireAndReGenerateBill(Object unused) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"INSERT INTO BILL (CREATETIME, TABLEID, BILLINDEX, TOTAL, DISCOUNT, SERVICEFEE, CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, "
						+ "MASTERRECEIVED, OTHERRECEIVED, TIP, CASHBACK, STATUS, EMPLOYEEID, COMMENT, OPENTIME, INVOICEID, CUSTOMERID, VIPAPPLIEDDUE, OWNERTERMINAL) "
						+ "SELECT CREATETIME, TABLEID, BILLINDEX, TOTAL, DISCOUNT, SERVICEFEE, CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, MASTERRECEIVED, "
						+ "OTHERRECEIVED, TIP, CASHBACK, STATUS, EMPLOYEEID, COMMENT, OPENTIME, INVOICEID, CUSTOMERID, VIPAPPLIEDDUE, OWNERTERMINAL FROM BILL WHERE ID = ?",
				Statement.RETURN_GENERATED_KEYS)) {
			ps.setInt(1, billID);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (!keys.next()) return;
				int newId = keys.getInt(1);
				DBUtil.updateBill(billID, "status", 500);
				try (PreparedStatement lines = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET FOLDERID = ? WHERE FOLDERID = ?")) {
					lines.setInt(1, newId);
					lines.setInt(2, billID);
					lines.executeUpdate();
				}
				billID = newId;
				for (Dish dish : orderedDishAry) dish.setBillID(newId);
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	/**
	 * The lines changed since the bill was printed (price 6, quantity 7) are marked expired (500)
	 * and written again as new lines with this status.
	 */
	public void expireAndRegenerateModifiedOutputs(int newStatus) {
		String createTime = BarUtil.df.format(new Date());
		for (Dish dish : orderedDishAry) {
			if (dish.getOutputID() < 0) continue;
			int lineStatus = lineStatus(dish.getOutputID());
			if (lineStatus != 6 && lineStatus != 7) continue;
			dish.changeOutputStatusInDB(500);
			dish.setOutputID(-1);
			int id = Dish.createOutput(dish, dish.getCustomerIndex(), createTime);
			dish.setOutputID(id);
			dish.changeOutputStatusInDB(newStatus);
		}
	}

	private static int lineStatus(int outputId) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT DELETED FROM OUTPUT WHERE ID = ?")) {
			ps.setInt(1, outputId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return 0;
		}
	}

	/** (Re)loads the current bill of the main window from BILL and OUTPUT. */
	public void initContent() {
		orderedDishAry.clear();
		removedDishAry.clear();
		billedOutputIds.clear();
		clearRefundEditMode();
		discount = 0;
		serviceFee = 0;
		if (owner == null) {
			// the customer display is cleared; the sales screen fills it again
			status = 0;
			comment = "";
			refreshTable();
			updateTotalArea(false);
			return;
		}
		BarFrame frame = BarFrame.instance;
		String table = String.valueOf(frame.getCurTable());
		String openTime = frame.valOpenTime.getText();
		String index = owner instanceof BillListPanel ? billButton.getText() : frame.getCurCustomerIndex();
		if (billID > 0) readBill(); else { status = 0; comment = ""; }
		orderedDishAry.addAll(loadOrderedDishesHeadless("", index, table, openTime));
		for (Dish dish : orderedDishAry)
			if (lineStatus(dish.getOutputID()) >= 5) billedOutputIds.add(dish.getOutputID());
		billButton.setText(index);
		refreshTable();
		applyRules();
		updateTotalArea(false);
	}

	private void readBill() {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("SELECT STATUS, COMMENT, DISCOUNT, SERVICEFEE FROM BILL WHERE ID = ?")) {
			ps.setInt(1, billID);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					status = rs.getInt("STATUS");
					setComment(rs.getString("COMMENT"));
					discount = rs.getInt("DISCOUNT");
					serviceFee = rs.getInt("SERVICEFEE");
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	/**
	 * The lines of a bill, read without a window: OUTPUT rows of the table, open time and bill index
	 * (and of the bill id when one is given) that are not voided, joined with their products.
	 */
	public static List<Dish> loadOrderedDishesHeadless(String billId, String customerIndex, String table, String openTime) {
		List<Dish> dishes = new ArrayList<>();
		boolean byId = billId != null && !billId.trim().isEmpty();
		String sql = "SELECT o.ID AS OID, o.AMOUNT, o.TOTALPRICE, o.DISCOUNT AS ODISCOUNT, o.CONTENT AS OCONTENT, o.FOLDERID AS BILLID, o.CONTACTID, o.TIME, "
				+ "p.ID, p.CATEGORY, p.CODE, p.MNEMONIC, p.SUBJECT, p.PRICE, p.COST, p.FOLDERID AS GST, p.QST, p.BRAND, p.DELETED AS PSTATUS, p.CASE_QTY, "
				+ "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY "
				+ "FROM OUTPUT o JOIN PRODUCT p ON o.PRODUCTID = p.ID WHERE o.SUBJECT = ? AND o.TIME = ? AND o.CONTACTID = ? "
				+ "AND (o.DELETED IS NULL OR o.DELETED < 100)" + (byId ? " AND o.FOLDERID = ?" : "") + " ORDER BY o.ID";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			ps.setString(1, table);
			ps.setString(2, openTime);
			ps.setInt(3, parseInt(customerIndex));
			if (byId) ps.setInt(4, parseInt(billId));
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					Dish dish = new Dish(rs.getInt("ID"), rs.getString("CATEGORY"), rs.getString("CODE"), rs.getString("MNEMONIC"),
							rs.getString("SUBJECT"), rs.getString("OCONTENT"));
					dish.setPrice(rs.getInt("PRICE"));
					dish.setCost(rs.getInt("COST"));
					dish.setGst(rs.getInt("GST"));
					dish.setQst(rs.getInt("QST"));
					dish.setPrinter(rs.getString("BRAND"));
					dish.setStatus(rs.getInt("PSTATUS"));
					dish.setCaseQty((Integer) rs.getObject("CASE_QTY"));
					dish.setStockBreakdown(rs.getInt("STOCK1"), rs.getInt("STOCK2"), rs.getInt("STOCK3"));
					dish.setWeeklySalesQTY(rs.getInt("WEEKLY_SALES_QTY"));
					dish.setOutputID(rs.getInt("OID"));
					dish.setNum(rs.getInt("AMOUNT"));
					dish.setTotalPrice(rs.getInt("TOTALPRICE"));
					dish.setDiscount(rs.getInt("ODISCOUNT"));
					dish.setBillID(rs.getInt("BILLID"));
					dish.setCustomerIndex(String.valueOf(rs.getInt("CONTACTID")));
					dish.setOrderedTime(rs.getString("TIME"));
					dishes.add(dish);
				}
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		return dishes;
	}

	private static int parseInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** Shows the lines: "Nx", name, discount, line price. */
	private void refreshTable() {
		Object[][] rows = new Object[orderedDishAry.size()][header.length];
		for (int i = 0; i < rows.length; i++) {
			Dish dish = orderedDishAry.get(i);
			rows[i][0] = BarUtil.extractRealQty(dish.getNum()) + "x";
			rows[i][1] = dish.getLanguage(2);
			rows[i][2] = dish.getDiscount() == 0 ? "" : BarUtil.formatMoney(dish.getDiscount() / 100.0);
			rows[i][3] = BarOption.getMoneySign() + BarUtil.formatMoney(dish.getTotalPrice() / 100.0);
		}
		table.setDataVector(rows, header);
		resetColWidth();
	}

	/**
	 * Works out the totals from the lines: taxes per line by its GST/QST flags, bottle and eco fees,
	 * the bill discount and service fee (which change the taxes where the options say so), and the
	 * VIP repayments and loan-outs noted on the bill. Shows them, and on the customer display too.
	 */
	public void updateTotalArea(boolean billLevelChange) {
		float gstRate = BarOption.getGST(), qstRate = BarOption.getQST();
		long lines = 0, g = 0, q = 0;
		int bottle = 0, clear = 0;
		for (Dish dish : orderedDishAry) {
			int total = dish.getTotalPrice();
			lines += total;
			String category = dish.getCATEGORY();
			if (category != null && category.trim().endsWith("-")) continue;
			g += Math.round(total * (dish.getGst() * gstRate / 100f));
			q += Math.round(total * (dish.getQst() * qstRate / 100f));
			int qty = dish.getNum();
			bottle += BarUtil.calculateBottleFeeCents(category, dish.getLanguage(2), qty);
			int fee = BarUtil.calculateClearFeeCents(category, dish.getLanguage(2), qty);
			clear += fee;
			if (BarOption.isClearFeeTaxable() && fee != 0) {
				g += Math.round(fee * (dish.getGst() * gstRate / 100f));
				q += Math.round(fee * (dish.getQst() * qstRate / 100f));
			}
		}
		if (BarOption.isDiscountAffectTax()) {
			g -= Math.round(discount * gstRate / 100f);
			q -= Math.round(discount * qstRate / 100f);
		}
		if (BarOption.isServiceFeeAffectTax()) {
			g += Math.round(serviceFee * gstRate / 100f);
			q += Math.round(serviceFee * qstRate / 100f);
		}
		subTotal = lines - discount + serviceFee;
		gst = g;
		qst = q;
		bottleFee = bottle;
		clearFee = clear;
		totalOnBill = subTotal + gst + qst + bottle + clear + vipCents();
		String total = BarUtil.formatMoney(totalOnBill / 100.0);
		updateLabelValues(discount, serviceFee, subTotal, gst, qst, bottle, clear);
		valTotlePrice.setText(total);
		if (owner instanceof SalesPanel && BarFrame.customerFrame != null) {
			BarFrame.customerFrame.updateLabelValues(discount, serviceFee, subTotal, gst, qst, bottle, clear, total);
			BillPanel shown = BarFrame.customerFrame.getBillPanel();
			shown.table.setDataVector(copyRows(), header);
			shown.resetColWidth();
		}
	}

	private Object[][] copyRows() {
		Object[][] rows = new Object[table.getRowCount()][header.length];
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < header.length; c++) rows[r][c] = table.getValueAt(r, c);
		return rows;
	}

	/** Shows the given totals (cents). */
	public void updateLabelValues(float discount, int serviceFee, float subTotal, float gst, float qst, int bottle, int clear) {
		String sign = BarOption.getMoneySign();
		lblSubTotle.setText(consts.Subtotal() + " " + sign + BarUtil.formatMoney(subTotal / 100.0));
		lblDiscount.setText(discount == 0 ? "" : consts.Discount() + " -" + sign + BarUtil.formatMoney(discount / 100.0));
		lblServiceFee.setText(serviceFee == 0 && bottle == 0 && clear == 0 ? ""
				: consts.ServiceFee() + " " + sign + BarUtil.formatMoney((serviceFee + bottle + clear) / 100.0));
		lblGST.setText("GST " + sign + BarUtil.formatMoney(gst / 100.0));
		lblQST.setText("QST " + sign + BarUtil.formatMoney(qst / 100.0));
	}

	/** The customer display shows its own totals. */
	public void hideTotalArea() {
		for (JLabel label : new JLabel[] { lblSubTotle, lblDiscount, lblServiceFee, lblGST, lblQST, lblTotlePrice, valTotlePrice })
			label.setVisible(false);
	}

	/** Applies the price rules, then works out the totals. */
	public void recalcRulesAndTotals(boolean billLevelChange) {
		applyRules();
		refreshTable();
		updateTotalArea(billLevelChange);
	}

	/**
	 * The bill discount of an open sale: the one typed with DISC BILL (#DISCBILL<cents>@ in the
	 * comment) replaces the rules; without it, the sum of the combo rules the lines fulfil. Paid
	 * bills and stock plans keep theirs.
	 */
	private void applyRules() {
		if (status < 0 || status >= 60 || status == 51 || status == 52 || stockPlanEditMode) return;
		int typed = comment.lastIndexOf("#DISCBILL");
		int end = typed < 0 ? -1 : comment.indexOf('@', typed);
		// a printed bill (5) keeps the discount it was printed with: the comment's marker is gone then
		discount = end > 0 ? parseInt(comment.substring(typed + 9, end)) : status >= 5 ? discount : comboDiscount();
	}

	/**
	 * Combo rules are CUSTOMIZEDRULE rows with ACTION 0 and STATUS 0 (or none), taken by DSPIDX:
	 * CONTENT names the items ("Coke, Coke, Chips": a name or barcode per unit) and EXT1 the cents
	 * off for each full set of them on the bill. A unit counts in one set only.
	 */
	private int comboDiscount() {
		int[] left = new int[orderedDishAry.size()];
		for (int i = 0; i < left.length; i++) {
			Dish dish = orderedDishAry.get(i);
			left[i] = dish.getTotalPrice() > 0 ? Math.max(0, BarUtil.extractRealQty(dish.getNum())) : 0;
		}
		int cents = 0;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT CONTENT, EXT1 FROM CUSTOMIZEDRULE WHERE ACTION = 0 AND (STATUS IS NULL OR STATUS = 0) ORDER BY DSPIDX, ID");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				java.util.Map<String, Integer> need = new java.util.LinkedHashMap<>();
				for (String item : String.valueOf(rs.getString("CONTENT")).split(","))
					if (!item.trim().isEmpty()) need.merge(item.trim().toLowerCase(), 1, Integer::sum);
				if (need.isEmpty()) continue;
				int sets = Integer.MAX_VALUE;
				for (java.util.Map.Entry<String, Integer> e : need.entrySet()) {
					int have = 0;
					for (int i = 0; i < left.length; i++) if (matches(orderedDishAry.get(i), e.getKey())) have += left[i];
					sets = Math.min(sets, have / e.getValue());
				}
				if (sets == 0) continue;
				for (java.util.Map.Entry<String, Integer> e : need.entrySet()) {
					int take = sets * e.getValue();
					for (int i = 0; i < left.length && take > 0; i++) {
						if (!matches(orderedDishAry.get(i), e.getKey())) continue;
						int t = Math.min(take, left[i]);
						left[i] -= t;
						take -= t;
					}
				}
				cents += sets * parseInt(String.valueOf(rs.getString("EXT1")));
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
		return cents;
	}

	private static boolean matches(Dish dish, String item) {
		return item.equalsIgnoreCase(String.valueOf(dish.getLanguage(2)).trim()) || item.equalsIgnoreCase(String.valueOf(dish.getLanguage(0)).trim());
	}

	/** Keeps the other panel (the customer display) scrolled like this one. */
	public void bindScrollTo(BillPanel other) {
		scrContent.getVerticalScrollBar().getModel().addChangeListener(e -> {
			javax.swing.JScrollBar bar = other.scrContent.getVerticalScrollBar();
			bar.setValue(scrContent.getVerticalScrollBar().getValue());
		});
	}

	/** Takes a row out of the selection. */
	public void removeFromSelection(int row) {
		if (row >= 0) table.removeRowSelectionInterval(row, row);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting() || owner == null || BarFrame.instance == null) return;
		int[] rows = table.getSelectedRows();
		BarFrame.instance.curDish = rows.length == 1 && rows[0] < orderedDishAry.size() ? orderedDishAry.get(rows[0]) : null;
	}

	/** On a closed bill, lets "-" take items off for an item refund. */
	public void enableBtnLess() {
		btnLess.setEnabled(true);
	}

	/** "+" and "-" change the quantity of the selected line by one. */
	@Override
	public void actionPerformed(ActionEvent e) {
		int row = table.getSelectedRow();
		if (row < 0 || row >= orderedDishAry.size()) return;
		Dish dish = orderedDishAry.get(row);
		int delta = e.getSource() == btnMore ? 1 : -1;
		boolean closed = status >= 60 || status == 8;
		if (closed && delta > 0) return;
		if (closed && refundOriginalTotal < 0) refundOriginalTotal = Float.parseFloat(valTotlePrice.getText());
		int count = BarUtil.extractRealQty(dish.getNum());
		int newCount = count + delta;
		int unit = Math.round((float) dish.getTotalPrice() / Math.max(1, Math.abs(count)));
		if (closed) {
			// what the refund records, writes back as a minus line, prints and puts back in stock:
			// one entry per line with the count taken off
			Dish refunded = null;
			for (Dish d : refundDeltaDishes) if (d.getOutputID() == dish.getOutputID()) refunded = d;
			if (refunded == null) {
				refunded = dish.clone();
				refunded.setNum(0);
				refunded.setTotalPrice(0);
				refundDeltaDishes.add(refunded);
				removedDishAry.add(refunded);
			}
			refunded.setNum(refunded.getNum() + 1);
			refunded.setTotalPrice(refunded.getTotalPrice() + unit);
		}
		if (newCount == 0) {
			orderedDishAry.remove(row);
			if (!closed) removedDishAry.add(dish);
			if (!closed && dish.getOutputID() > 0) dish.changeOutputStatusInDB(1000);
		} else {
			dish.setNum(dish.getNum() - count + newCount);
			dish.setTotalPrice(unit * newCount);
			if (!closed && dish.getOutputID() > 0) {
				try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
						"UPDATE OUTPUT SET AMOUNT = ?, TOTALPRICE = ?, DELETED = 7, ARREARAGE = ? WHERE ID = ?")) {
					ps.setInt(1, dish.getNum());
					ps.setInt(2, dish.getTotalPrice());
					ps.setInt(3, (int) (System.currentTimeMillis() / 1000));
					ps.setInt(4, dish.getOutputID());
					ps.executeUpdate();
				} catch (SQLException ex) {
					ErrorUtil.write(ex);
				}
			}
		}
		refreshTable();
		table.setSelectedRow(Math.min(row, orderedDishAry.size() - 1));
		applyRules();
		updateTotalArea(false);
		if (owner instanceof SalesPanel) ((SalesPanel) owner).showClosedState();
	}

	/** True once items were taken off a closed bill and not refunded yet. */
	public boolean isRefundEditMode() { return refundOriginalTotal >= 0; }

	/** The total when the item refund began, in dollars. */
	public float getRefundOriginalTotal() { return refundOriginalTotal; }

	/** One entry per line that items were taken off since the item refund began, with their count and amount. */
	public List<Dish> getRefundDeltaDishes() { return refundDeltaDishes; }

	public void clearRefundEditMode() {
		refundOriginalTotal = -1;
		refundDeltaDishes.clear();
	}

	/** Fills each dish's sales of the last seven days. */
	public void populateLastSevenDaysSales(ArrayList<Dish> dishes) {
		for (Dish dish : dishes) dish.setLastSevenDaysSalesQTY(LastSevenDaysSalesCache.getQty(dish.getId()));
	}

	public void warmUpLastSevenDaysSales() {
		LastSevenDaysSalesCache.warmUp();
	}
}
