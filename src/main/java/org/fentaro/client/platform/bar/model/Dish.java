package org.fentaro.client.platform.bar.model;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * A product (a PRODUCT row) and, once ordered, a bill line (an OUTPUT row). Languages: 0 is the
 * barcode (CODE), 1 the short name (MNEMONIC), 2 the name (SUBJECT). The ordered quantity is packed:
 * count + pS x 10 000 + pK x 1 000 000, where pS and pK divide a line shared between bills.
 */
public class Dish implements Cloneable {
	// product
	private int id;
	private String CATEGORY;
	private final String[] language = new String[3];
	private int price;
	private int cost;
	private int gst;
	private int qst;
	private int dspIndex;
	private String modification;
	private String printer;
	private String prompPrice;
	private String prompMenu;
	private String prompModify;
	/** PRODUCT.DELETED: the product's life-cycle and stock-warning level. */
	private int status;
	private int stock;
	private int stock1;
	private int stock2;
	private int stock3;
	private int weeklySalesQTY;
	private int monthlySalesQTY;
	private Integer caseQty;
	private int lastSevenDaysSalesQTY;
	private String lastSevenDaysSalesBreakdown;
	// bill line
	private int outputID = -1;
	private int num = 1;
	private int totalPrice;
	private int discount;
	private int billID;
	private String customerIndex;
	private String orderedTime;
	private boolean priceManuallyChanged;

	public Dish() {}

	public Dish(int id, String category, String code, String mnemonic, String subject, String modification) {
		this.id = id;
		this.CATEGORY = category;
		language[0] = code;
		language[1] = mnemonic;
		language[2] = subject;
		this.modification = modification;
	}

	@Override
	public Dish clone() {
		try {
			return (Dish) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many bills share a packed line: pS x pK, at least 1. */
	public static int shares(int packed) {
		int v = Math.abs(packed);
		int pK = v / 1000000;
		int pS = v % 1000000 / 10000;
		return Math.max(pS, 1) * Math.max(pK, 1);
	}

	/**
	 * Writes the dish as a new OUTPUT line of its bill (billID) on the current table; createTime is
	 * the time the line was ordered. Returns the new OUTPUT.ID, or -1 when the insert fails.
	 */
	public static int createOutput(Dish dish, String customerIndex, String createTime) {
		String sql = "INSERT INTO OUTPUT (SUBJECT, CONTACTID, PRODUCTID, AMOUNT, TOTALPRICE, DISCOUNT, CONTENT, EMPLOYEEID, TIME, CATEGORY, FOLDERID, DELETED, ARREARAGE) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?)";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, BarFrame.instance == null ? "" : String.valueOf(BarFrame.instance.getCurTable()));
			ps.setInt(2, parseIndex(customerIndex));
			ps.setInt(3, dish.getId());
			ps.setInt(4, dish.getNum());
			ps.setInt(5, dish.getTotalPrice());
			ps.setInt(6, dish.getDiscount());
			ps.setString(7, dish.getModification());
			ps.setInt(8, LoginDlg.USERID);
			ps.setString(9, dish.getOrderedTime());
			ps.setString(10, createTime);
			ps.setInt(11, dish.getBillID());
			ps.setInt(12, (int) (System.currentTimeMillis() / 1000));
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				int id = keys.next() ? keys.getInt(1) : -1;
				// refund lines (negative quantity) belong to a refunded bill, which the log does not follow
				if (id > 0 && dish.getNum() >= 0) logOperation(dish, 1, id, customerIndex, createTime);
				return id;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return -1;
		}
	}

	/**
	 * Writes the OPERATIONLOG row of a line added to (type 1) or taken off (2) the bill on the
	 * current table, with the bill's status at that moment.
	 */
	private static void logOperation(Dish dish, int type, int outputId, String customerIndex, String orderTime) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("INSERT INTO OPERATIONLOG (OPERATIONTYPE, EMPLOYEEID, BILLSTATUS, "
				+ "BILLID, OUTPUTID, TABLENAME, OPENTIME, BILLIDX, DISHNAME, DISHPRICE, ORDERTIME, OPERATIONTIME) "
				+ "VALUES (?, ?, (SELECT STATUS FROM BILL WHERE ID = ?), ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setInt(1, type);
			ps.setInt(2, LoginDlg.USERID);
			ps.setInt(3, dish.getBillID());
			ps.setInt(4, dish.getBillID());
			ps.setInt(5, outputId);
			ps.setString(6, BarFrame.instance == null ? "" : String.valueOf(BarFrame.instance.getCurTable()));
			ps.setString(7, dish.getOrderedTime());
			ps.setString(8, customerIndex == null ? "" : customerIndex.trim());
			ps.setString(9, dish.getLanguage(2));
			ps.setInt(10, dish.getTotalPrice());
			ps.setString(11, orderTime);
			ps.setString(12, org.fentaro.client.platform.bar.BarUtil.df.format(new java.util.Date()));
			ps.executeUpdate();
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	private static int parseIndex(String customerIndex) {
		try {
			return Integer.parseInt(customerIndex.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Shares the line among n bills. Without a bill index the dish's own OUTPUT row becomes one
	 * share; with one, a new row holding one share is written to that bill (dish.getBillID()). A
	 * line not shared yet gets pS = n, a shared one gets pK = n.
	 */
	public static void splitOutput(Dish dish, int n, String customerIndex) {
		int packed = dish.getNum();
		int v = Math.abs(packed);
		int pK = v / 1000000;
		int pS = v % 1000000 / 10000;
		int count = v % 10000;
		if (pS == 0) pS = n;
		else pK = pK == 0 ? n : pK * n;
		int newNum = (packed < 0 ? -1 : 1) * (pK * 1000000 + pS * 10000 + count);
		int newTotal = Math.round((float) dish.getTotalPrice() / n);
		if (customerIndex == null) {
			try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET AMOUNT = ?, TOTALPRICE = ? WHERE ID = ?")) {
				ps.setInt(1, newNum);
				ps.setInt(2, newTotal);
				ps.setInt(3, dish.getOutputID());
				ps.executeUpdate();
			} catch (SQLException e) {
				ErrorUtil.write(e);
			}
		} else {
			dish.setNum(newNum);
			dish.setTotalPrice(newTotal);
			dish.setOutputID(createOutput(dish, customerIndex, org.fentaro.client.platform.bar.BarUtil.df.format(new java.util.Date())));
		}
	}

	/** Sets OUTPUT.DELETED, the line status, of the dish's row. */
	public void changeOutputStatusInDB(int lineStatus) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET DELETED = ? WHERE ID = ?")) {
			ps.setInt(1, lineStatus);
			ps.setInt(2, outputID);
			ps.executeUpdate();
			if (lineStatus == 1000) logOperation(this, 2, outputID, customerIndex, orderedTime);
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCATEGORY() { return CATEGORY; }
	public void setCATEGORY(String category) { this.CATEGORY = category; }
	/** 0 barcode, 1 short name, 2 name; null for any other index. */
	public String getLanguage(int index) { return index >= 0 && index < language.length ? language[index] : null; }
	public void setLanguage(int index, String text) { language[index] = text; }
	/** Unit price in cents. */
	public int getPrice() { return price; }
	public void setPrice(int price) { this.price = price; }
	public int getCost() { return cost; }
	public void setCost(int cost) { this.cost = cost; }
	/** 1 when GST applies (PRODUCT.FOLDERID). */
	public int getGst() { return gst; }
	public void setGst(int gst) { this.gst = gst; }
	public int getQst() { return qst; }
	public void setQst(int qst) { this.qst = qst; }
	public int getDspIndex() { return dspIndex; }
	public void setDspIndex(int dspIndex) { this.dspIndex = dspIndex; }
	public String getModification() { return modification; }
	public void setModification(String modification) { this.modification = modification; }
	/** PRODUCT.BRAND: the printers, or in depanneur mode the stock-warning thresholds. */
	public String getPrinter() { return printer; }
	public void setPrinter(String printer) { this.printer = printer; }
	/** "true" when the price is asked at each sale. */
	public String getPrompPrice() { return prompPrice; }
	public void setPrompPrice(String prompPrice) { this.prompPrice = prompPrice; }
	public void setPrompMenu(String prompMenu) { this.prompMenu = prompMenu; }
	public void setPrompModify(String prompModify) { this.prompModify = prompModify; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public int getStock() { return stock; }
	public void setStock(int stock) { this.stock = stock; }
	public void setStock(Integer stock) { this.stock = stock == null ? 0 : stock; }
	public int getStock1() { return stock1; }
	public void setStock1(int stock1) { this.stock1 = stock1; }
	public int getStock2() { return stock2; }
	public void setStock2(int stock2) { this.stock2 = stock2; }
	public int getStock3() { return stock3; }
	public void setStock3(int stock3) { this.stock3 = stock3; }
	/** Sets the three stock locations and their sum. */
	public void setStockBreakdown(int stock1, int stock2, int stock3) {
		this.stock1 = stock1;
		this.stock2 = stock2;
		this.stock3 = stock3;
		this.stock = stock1 + stock2 + stock3;
	}
	public int getWeeklySalesQTY() { return weeklySalesQTY; }
	public void setWeeklySalesQTY(int weeklySalesQTY) { this.weeklySalesQTY = weeklySalesQTY; }
	public void setMonthlySalesQTY(int monthlySalesQTY) { this.monthlySalesQTY = monthlySalesQTY; }
	public boolean hasCaseQty() { return caseQty != null && caseQty > 0; }
	public Integer getCaseQty() { return caseQty; }
	public void setCaseQty(Integer caseQty) { this.caseQty = caseQty; }
	public void setCaseQty(int caseQty) { this.caseQty = caseQty; }
	public void setLastSevenDaysSalesQTY(int qty) { this.lastSevenDaysSalesQTY = qty; }
	public void setLastSevenDaysSalesBreakdown(String breakdown) { this.lastSevenDaysSalesBreakdown = breakdown; }
	/** OUTPUT.ID of the line; -1 while it is not written. */
	public int getOutputID() { return outputID; }
	public void setOutputID(int outputID) { this.outputID = outputID; }
	/** The packed quantity. */
	public int getNum() { return num; }
	public void setNum(int num) { this.num = num; }
	/** The line total in cents. */
	public int getTotalPrice() { return totalPrice; }
	public void setTotalPrice(int totalPrice) { this.totalPrice = totalPrice; }
	/** Discount per unit in cents. */
	public int getDiscount() { return discount; }
	public void setDiscount(int discount) { this.discount = discount; }
	public int getBillID() { return billID; }
	public void setBillID(int billID) { this.billID = billID; }
	public String getCustomerIndex() { return customerIndex; }
	public void setCustomerIndex(String customerIndex) { this.customerIndex = customerIndex; }
	/** The open time of the bill the line belongs to (OUTPUT.TIME). */
	public String getOrderedTime() { return orderedTime; }
	public void setOrderedTime(String orderedTime) { this.orderedTime = orderedTime; }
	public void setPriceManuallyChanged(boolean changed) { this.priceManuallyChanged = changed; }
}
