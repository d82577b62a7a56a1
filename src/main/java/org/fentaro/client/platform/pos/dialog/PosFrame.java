package org.fentaro.client.platform.pos.dialog;

import javax.swing.JFrame;

/** The POS module's frame: it stays hidden and owns the inventory and add-stock dialogs. */
public class PosFrame extends JFrame {
	/** Made on first use of the class (Cmd_Inventory, Cmd_StockIn). */
	public static PosFrame instance = new PosFrame();

	private PosFrame() {
		super("POS");
	}
}
