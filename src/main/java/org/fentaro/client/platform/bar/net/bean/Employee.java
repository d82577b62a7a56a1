/*
 * Holds one person's details as an immutable record: every field is final and set only by the
 * constructor, which stores the six values as given, nulls included, so changing a detail means
 * building a new instance.
 */
package org.fentaro.client.platform.bar.net.bean;

/** A person the store deals with, as the customer dialog edits it. */
public class Employee {
	private final int id;
	private final String nname;
	private final String phone;
	private final String address;
	private final String sex;
	private final String content;

	public Employee(int id, String nname, String phone, String address, String sex, String content) {
		this.id = id;
		this.nname = nname;
		this.phone = phone;
		this.address = address;
		this.sex = sex;
		this.content = content;
	}

	public int getId() { return id; }

	public String getNname() { return nname; }

	public String getPhone() { return phone; }

	public String getAddress() { return address; }

	public String getSex() { return sex; }

	public String getContent() { return content; }
}
