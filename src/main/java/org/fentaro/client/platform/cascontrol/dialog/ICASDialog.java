package org.fentaro.client.platform.cascontrol.dialog;

import java.awt.Container;
import java.io.File;
import java.util.Vector;

import org.fentaro.client.platform.casbeans.textpane.PIMTextPane;
import org.fentaro.client.platform.pimmodel.PIMRecord;

/** A dialog that edits or shows a PIM record. */
public interface ICASDialog {
	/** The record as edited, or null when the dialog holds none. */
	PIMRecord getContents();

	/** Shows a record; false when it cannot. */
	boolean setContents(PIMRecord record);

	/** Work done while the user is idle. */
	void makeBestUseOfTime();

	/** Attaches files to the record. */
	void addAttach(File[] files, Vector actualAttachFiles);

	Container getContainer();

	/** The text pane of the dialog, or null. */
	PIMTextPane getTextPane();

	/** Closes the dialog and lets go of what it holds. */
	void release();
}
