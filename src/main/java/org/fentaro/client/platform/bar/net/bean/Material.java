/*
 * Mutable data holder linking a MainOrder and a Person; only remark starts non-null, as "".
 */
package org.fentaro.client.platform.bar.net.bean;

public class Material {
	public long id;
	public int version;
	public MainOrder mainOrder;
	public String portionName;
	public String dencity;
	public String  menFu;
	public String color;
	public String location;
	public String remark="";
	public Person person;
	public int recordStatus;
}
