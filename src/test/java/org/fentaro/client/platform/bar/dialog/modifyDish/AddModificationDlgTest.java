/*
 * Fills the modification dialog with two items and toggles one of them in and out of the
 * modification text.
 */
package org.fentaro.client.platform.bar.dialog.modifyDish;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JButton;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AddModificationDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void newItemsShowInTheUsersLanguageAndATapTogglesThemInTheModification() {
		// The language index picks which of an item's names a button shows.
		LoginDlg.USERLANG = 1;
		AddModificationDlg dlg = AddModificationDlg.getInstance();
		// Outside setting mode a tap edits tfdModification, which the clicks below check.
		dlg.isSettingMode = false;
		dlg.initContent("Well done", 7);
		// Items are split at ", " and names at ";". With USERLANG 1, the first item shows its
		// second name, No salt.
		dlg.addItems("Sans sel;No salt;少盐, Glace");
		assertEquals(2, dlg.itemPanel.getComponentCount());
		JButton noSalt = (JButton) dlg.itemPanel.getComponent(0);
		assertEquals("No salt", noSalt.getText());
		// an item with one name shows that name in every language
		assertEquals("Glace", ((JButton) dlg.itemPanel.getComponent(1)).getText());
		noSalt.doClick();
		// A tap appends the item after a comma and a space; a second tap removes it again.
		assertEquals("Well done, No salt", dlg.tfdModification.getText());
		noSalt.doClick();
		assertEquals("Well done", dlg.tfdModification.getText());
	}
}
