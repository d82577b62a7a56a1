/*
 * Mutable data holder with public id, version, name, password and status.
 */
package org.fentaro.client.platform.bar.net.bean;

public class Person {
	public long id;
	public int version;
	public String name;
	public String password;
	public int recordStatus;
}
