package org.fentaro.client.platform.casbeans.textpane;

import javax.swing.JTextPane;

/** The text pane of a PIM dialog (ICASDialog.getTextPane). */
public class PIMTextPane extends JTextPane {
}
