/*
 * Saves a new table through TableDlg and checks the DINING_TABLE row it writes.
 */
package org.fentaro.client.platform.bar.dialog;

import static org.fentaro.client.platform.bar.dialog.DishDlgTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableDlgTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
	}

	@Test
	void aNewTableIsWrittenFreeWithItsPlaceSizeAndTheNextDisplayIndex() throws Exception {
		// Taken before the save: one more than the highest DSP_INDEX, or 1 on an empty table.
		int next = Integer.parseInt(value("SELECT COALESCE(MAX(DSP_INDEX), 0) + 1 FROM DINING_TABLE"));
		TableDlg dlg = new TableDlg(null, null);
		dlg.tfdName.setText(" T42 ");
		dlg.tfdX.setText("200");
		dlg.tfdWidth.setText("150");
		assertTrue(dlg.save());
		// The padded name is found as T42, so it is trimmed. POSY 0, HEIGHT 90, TYPE 0 and STATUS
		// 0 are what the dialog writes for the fields left alone.
		assertEquals(next + " 200 0 150 90 0 0", value("SELECT DSP_INDEX || ' ' || POSX || ' ' || POSY || ' ' || WIDTH || ' ' || HEIGHT || ' ' || \"TYPE\" || ' ' || STATUS FROM DINING_TABLE WHERE NAME = 'T42'"));
		dlg.dispose();
	}
}
