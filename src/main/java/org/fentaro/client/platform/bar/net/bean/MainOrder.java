/*
 * Plain data holder for an order: every field is public and mutable, there is no constructor
 * logic, it refers to three separate Person objects and one Date, and a Material points back to
 * one of these.
 */
package org.fentaro.client.platform.bar.net.bean;

import java.util.Date;

public class MainOrder {
		public	long id;
		public	int version;
		public	String productName;
		public	String clientSideModelNumber;
		public	String  clientSideOrderNumber;
		public	int quantity;
		public	Person client;
		public	Person contactPerson;
		public	Person person;
		public	String model;
		public	String  colorCard;
		public	String sizeTable;
		public	String sampleRequirement;
		public	String testRequirement;
		public	String payCondition;
		public	Date delieverdate;
		public	String picture;
		public	String remark;
		public	int recordStatus;
		public	Boolean colorProportionReceived;
}
