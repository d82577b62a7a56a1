package org.fentaro.client.platform.contact;

/** The columns of CONTACT in record-field order: field i of a contact record is column FIELDS[i]. */
public class ContactDefaultViews {
	public static final String[] FIELDS = { "ID", "DELETED", "FOLDERID", "SUBJECT", "CONTENT", "FNAME", "NAME", "NNAME", "TITLE", "PHONE", "ATTRESS", "CPHONE", "EMAIL", "CNUMBER", "CTOOL", "WP", "SEX", "RELATION", "CATEGORY", "PHOTO", "BIRTHDAY", "ANNIVERSARYTYPE", "ANNIVERSARY", "TYPE", "MEMBERLIST", "HOMEPOSTCODE", "ADDRESS", "COMPANY", "FAX", "POSTCODE", "CITY", "ACCOUNT" };
}
