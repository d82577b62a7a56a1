package org.fentaro.client.platform.pimmodel;

import java.util.Hashtable;

/** One record of a PIM application (a CONTACT row, say): its field values keyed by PIMPool keys. */
public class PIMRecord {
	private final Hashtable<Object, Object> fieldValues = new Hashtable<>();
	private int recordID = -1;
	private int appIndex;
	private boolean deleted;
	private boolean opened;

	/** A null value removes the field. */
	public void setFieldValue(Object key, Object value) {
		if (value == null) fieldValues.remove(key);
		else fieldValues.put(key, value);
	}

	public Hashtable<Object, Object> getFieldValues() { return fieldValues; }

	public int getRecordID() { return recordID; }

	public void setRecordID(int recordID) { this.recordID = recordID; }

	public void setAppIndex(int appIndex) { this.appIndex = appIndex; }

	public boolean isDeleted() { return deleted; }

	public void setDeleted(boolean deleted) { this.deleted = deleted; }

	/** Marks a record read from the database and opened for editing. */
	public void setOpened(boolean opened) { this.opened = opened; }
}
