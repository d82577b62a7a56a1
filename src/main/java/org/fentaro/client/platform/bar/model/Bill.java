/*
 * Carries one bill's values from the database to the reports as a plain mutable holder. Each field
 * has a getter and a setter that store and return it unchecked, so a field never set stays null
 * for strings and zero for numbers. Callers fill it field by field, and nothing here reads the
 * database.
 */
package org.fentaro.client.platform.bar.model;

/** A row of BILL as the reports read it: tenders in cents, total and discount in dollars. */
public class Bill {
	private int id;
	private String createTime;
	private String tableID;
	private String customerIndex;
	/**
	 * Two setters fill this. An int argument picks the cents overload and divides by 100f, so
	 * setTotal(1250) stores 12.5 while setTotal(12) stores 0.12; a dollar amount needs a float
	 * such as 12f.
	 */
	private float total;
	private float discount;
	private int cashReceived;
	private int debitReceived;
	private int visaReceived;
	private int masterReceived;
	/**
	 * Unlike the other tenders this is text, so it cannot be added to the int amounts without
	 * parsing it first.
	 */
	private String otherReceived;
	private int tip;
	private int cashback;
	private int status;
	private String employeeName;
	private String comment;
	private String openTime;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getCreateTime() { return createTime; }
	public void setCreateTime(String createTime) { this.createTime = createTime; }
	public String getTableID() { return tableID; }
	public void setTableID(String tableID) { this.tableID = tableID; }
	/** BILL.BILLINDEX: the bill's number within its table. */
	public String getCustomerIndex() { return customerIndex; }
	public void setCustomerIndex(String customerIndex) { this.customerIndex = customerIndex; }
	/** The total in dollars. */
	public float getTotal() { return total; }
	/** Sets the total from dollars. */
	public void setTotal(float dollars) { this.total = dollars; }
	/** Sets the total from cents, as BILL.TOTAL stores it. */
	public void setTotal(int cents) { this.total = cents / 100f; }
	public float getDiscount() { return discount; }
	/**
	 * Takes dollars with no conversion. An int of cents passed here widens to float unchanged, so
	 * 250 would read as 250 dollars, not 2.50.
	 */
	public void setDiscount(float discount) { this.discount = discount; }
	public int getCashReceived() { return cashReceived; }
	public void setCashReceived(int cashReceived) { this.cashReceived = cashReceived; }
	public int getDebitReceived() { return debitReceived; }
	public void setDebitReceived(int debitReceived) { this.debitReceived = debitReceived; }
	public int getVisaReceived() { return visaReceived; }
	public void setVisaReceived(int visaReceived) { this.visaReceived = visaReceived; }
	public int getMasterReceived() { return masterReceived; }
	public void setMasterReceived(int masterReceived) { this.masterReceived = masterReceived; }
	public String getOtherReceived() { return otherReceived; }
	public void setOtherReceived(String otherReceived) { this.otherReceived = otherReceived; }
	public int getTip() { return tip; }
	public void setTip(int tip) { this.tip = tip; }
	public int getCashback() { return cashback; }
	public void setCashback(int cashback) { this.cashback = cashback; }
	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getEmployeeName() { return employeeName; }
	public void setEmployeeName(String employeeName) { this.employeeName = employeeName; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
	public String getOpenTime() { return openTime; }
	public void setOpenTime(String openTime) { this.openTime = openTime; }
}
