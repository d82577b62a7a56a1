/*
 * Checks MoreOptionsDlg, ConfigEditorDlg and OffLineLogsDlg with no main window. Changes go
 * through the dialogs, and restart then rebuilds the settings from PIMConfig.ini alone, so a value
 * counts as kept only if it reached the file. The settings map is copied before the tests and put
 * back and saved after them.
 */
package org.fentaro.client.platform.bar.dialog;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MoreOptionsDlgTest {
	/**
	 * The settings as they were before this class ran, keyed as in CustOpts.custOps.hash.
	 */
	private static final Map<Object, Object> before = new HashMap<>();

	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		before.putAll(CustOpts.custOps.hash);
	}

	/** The other tests of the run keep the settings they had. */
	@AfterAll
	static void settingsBack() {
		CustOpts.custOps.hash.clear();
		CustOpts.custOps.hash.putAll(before);
		// Saves the restored map so later tests start from the earlier settings.
		CustOpts.custOps.saveData();
	}

	/** What the dialog does when the user leaves a control; a main-window refresh needs the window. */
	private static void leave(MoreOptionsDlg dlg, Component c) {
		try {
			dlg.focusLost(new FocusEvent(c, FocusEvent.FOCUS_LOST));
		} catch (NullPointerException noMainWindow) {
			// A NullPointerException is tolerated only while no main window exists; with one, it
			// is a real failure.
			if (BarFrame.instance != null) throw noMainWindow;
		}
	}

	/** As at a start: the settings come from PIMConfig.ini alone. */
	private static void restart() throws Exception {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(CASUtility.getPIMDirPath() + "PIMConfig.ini"))) {
			p.load(in);
		}
		CustOpts.custOps.hash.clear();
		// The map is emptied first, so a setting that never reached the file is gone after this.
		CustOpts.custOps.hash.putAll(p);
	}

	@Test
	void everyBoxAndFieldIsReadBackAfterARestart() throws Exception {
		Map<String, Object> expected = new LinkedHashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			MoreOptionsDlg dlg = new MoreOptionsDlg(null);
			for (JCheckBox box : dlg.checkBoxes) {
				// Each box is flipped from its current state, so the restart must show the
				// opposite of what the dialog first showed.
				box.setSelected(!box.isSelected());
				expected.put(box.getText(), box.isSelected());
				leave(dlg, box);
			}
			for (int i = 0; i < dlg.fields.length; i++) {
				if (!(dlg.fields[i] instanceof JTextField)) continue;
				JTextField field = (JTextField) dlg.fields[i];
				String label = dlg.labels[i].getText();
				// A field showing three comma-separated numbers, such as 10,20,30, gets 1,2,3. A
				// Portion field gets 0.5, OpenDrawerCommand gets 27,112,0, and any other field
				// gets 6.
				String value = field.getText().matches("\\d+,\\d+,\\d+") ? "1,2,3"
						: label.startsWith("Portion") ? "0.5" : label.equals("OpenDrawerCommand") ? "27,112,0" : "6";
				field.setText(value);
				expected.put(label, value);
				leave(dlg, field);
			}
			try {
				// Changing the theme may refresh the main window, which is absent here.
				dlg.PosThemeScheme.setSelectedIndex(4);
			} catch (NullPointerException noMainWindow) {
				if (BarFrame.instance != null) throw noMainWindow;
			}
			expected.put("PosThemeScheme", 4);
			dlg.dispose();
			// opened again in the same session, before the restart
			new MoreOptionsDlg(null).dispose();
		});
		restart();
		Map<String, Object> shown = new LinkedHashMap<>();
		SwingUtilities.invokeAndWait(() -> {
			MoreOptionsDlg dlg = new MoreOptionsDlg(null);
			for (JCheckBox box : dlg.checkBoxes) shown.put(box.getText(), box.isSelected());
			for (int i = 0; i < dlg.fields.length; i++)
				if (dlg.fields[i] instanceof JTextField) shown.put(dlg.labels[i].getText(), ((JTextField) dlg.fields[i]).getText());
			shown.put("PosThemeScheme", dlg.PosThemeScheme.getSelectedIndex());
			dlg.dispose();
		});
		// Labels and box texts are the keys, so both maps must hold the same value for each; entry
		// order does not matter to Map equality.
		assertEquals(expected, shown);
	}

	@Test
	void theEditedConfigFileIsInForceAndStaysAfterTheNextSetting() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ConfigEditorDlg dlg = new ConfigEditorDlg(null);
			// Appends a new key to the file text shown in the editor.
			dlg.text.setText(dlg.text.getText() + "\nConfigEditorTest=42\n");
			assertTrue(dlg.save());
			dlg.dispose();
		});
		assertEquals("42", CustOpts.custOps.getValue("ConfigEditorTest"));
		// A later ordinary setting must not overwrite the edited key, which the restart below
		// checks from the file.
		CustOpts.custOps.setKeyAndValue("AfterConfigEditorTest", "x");
		restart();
		assertEquals("42", CustOpts.custOps.getValue("ConfigEditorTest"));
	}

	@Test
	void theOfflineLogsShowTheUnsentTransactions() throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO WEBSRMBATCH (EMPLOYEEID, JSONTOSEND, SIGNATRANSM) VALUES (3, '{\"offline\":\"OffLineLogsDlgTest\"}', 'sig')");
		}
		SwingUtilities.invokeAndWait(() -> {
			OffLineLogsDlg dlg = new OffLineLogsDlg();
			boolean found = false;
			for (int row = 0; row < dlg.model.getRowCount(); row++)
				found |= String.valueOf(dlg.model.getValueAt(row, 4)).contains("OffLineLogsDlgTest");
			assertTrue(found);
			dlg.dispose();
		});
	}
}
