/*
 * Opens the inventory dialog, owned by the POS frame, when the button's action fires.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.pos.dialog.InventoryDlg;
import org.fentaro.client.platform.pos.dialog.PosFrame;

public class Cmd_Inventory implements SamActionListener {
	private static Cmd_Inventory instance;
	private ISButton sourceBtn;
	
	private Cmd_Inventory(){
		
	}
	public static Cmd_Inventory getInstance(){
		if(instance==null){
			instance = new Cmd_Inventory();
		}
		return instance;
	}		

	InventoryDlg dlg;
	public void actionPerformed(ActionEvent e) {
		// The dialog is built on the first action and kept in dlg, so later clicks show the same
		// instance with whatever state it held.
		if(dlg==null){
			dlg = new InventoryDlg(PosFrame.instance);
		}
		dlg.setVisible(true);
	}
	public ISButton getSourceBtn() {
		return sourceBtn;
	}
	public void setSourceBtn(ISButton sourceBtn) {
		this.sourceBtn = sourceBtn;
	}
}
