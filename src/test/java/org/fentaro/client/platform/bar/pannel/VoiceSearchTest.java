package org.fentaro.client.platform.bar.pannel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.dialog.DigitVoiceTestDlg;
import org.fentaro.client.platform.bar.dialog.VoiceSearchDebugDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The voice jobs as a user runs them, each on a WAV file spoken by espeak-ng and played by the
 * microphone stand-in, recognised through the powershell.exe stand-in (pocketsphinx), and for the
 * barcode digits through the transcription stand-in.
 */
class VoiceSearchTest {
	/**
	 * shownHere records whether this class made the window visible, so stop() hides it only in
	 * that case.
	 */
	private static BarFrame frame;
	private static Process transcription;
	private static boolean shownHere;

	@BeforeAll
	static void start() throws Exception {
		// A missing tool makes assumeTrue skip the tests instead of failing them.
		for (String tool : new String[] { "espeak-ng", "pocketsphinx_continuous", "python3", "powershell.exe" })
			assumeTrue(onPath(tool), tool + " is not installed (Debian: espeak-ng, pocketsphinx, pocketsphinx-en-us, python3)");
		TestDb.start();
		CategoryProfitSchema.ensureLocal();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate("INSERT INTO CATEGORY (LANG1, DSP_INDEX) VALUES ('VOICE-TEST', 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('VT-1', 'Coca Cola', 'VOICE-TEST', 199, 1, 1, 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('VT-2', 'Apple Juice', 'VOICE-TEST', 299, 1, 1, 0)");
			// Codes 0671230058 and 7770058 both end in 0058 while 7770085 does not; the barcode
			// test expects exactly the first two.
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('0671230058', 'Milk 2L', 'DAIRY', 459, 0, 0, 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('7770058', 'Butter', 'DAIRY', 599, 0, 0, 0)");
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, FOLDERID, QST, DELETED) VALUES ('7770085', 'Cream', 'DAIRY', 349, 0, 0, 0)");
		}
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Output is discarded so a full pipe cannot stall the process.
		transcription = new ProcessBuilder("python3", "stubs/transcription/transcription_standin.py", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		CustOpts.custOps.setKeyAndValue("OpenAiTranscriptionUrl", "http://127.0.0.1:" + port + "/v1/audio/transcriptions");
		onEdt(() -> {
			if (BarFrame.instance == null) new BarFrame();
			frame = BarFrame.instance;
			// Read before setVisible, so a window another test had already shown stays showing
			// after stop().
			shownHere = !frame.isShowing();
			frame.setVisible(true);
			BarFrame.menuPanel.initComponent();
			frame.openBill("VT", "2024-05-01 10:00:00", 1);
			// Shows the VOICE-TEST category so its two products are on the menu.
			BarFrame.menuPanel.swithCategory("VOICE-TEST");
		});
	}

	@AfterAll
	static void stop() {
		// Also clears the WAV path that say() set.
		if (transcription != null) transcription.destroy();
		System.clearProperty("microphone.wav");
		// a window left showing would be taken for the one another test starts
		if (shownHere) SwingUtilities.invokeLater(() -> frame.setVisible(false));
	}

	@Test
	void sayingAProductNameAddsItToTheBill() throws Exception {
		SalesPanel sales = (SalesPanel) frame.panels[2];
		say("coca cola");
		// Voice search is chosen from a menu of modes, and this mode searches product names.
		voiceSearchFromTheSalesScreen("商品名称 / Product name");
		// Recognition runs apart from the test thread, so the bill size is polled.
		waitUntil(() -> sales.billPanel.getOrderedDishAry().size() == 1);
		Dish line = sales.billPanel.getOrderedDishAry().get(0);
		assertEquals("Coca Cola", line.getLanguage(2));
		// unsavedItemsCheck writes the new line, after which exactly one OUTPUT row has this
		// product and bill.
		SwingUtilities.invokeAndWait(sales.billPanel::unsavedItemsCheck);
		try (Statement st = PIMDBModel.getStatement();
				ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM OUTPUT WHERE PRODUCTID = " + line.getId() + " AND FOLDERID = " + sales.billPanel.getBillID())) {
			rs.next();
			assertEquals(1, rs.getInt(1));
		}

		// An unknown phrase shows the no-match label and leaves the bill at one line.
		say("purple elephant");
		voiceSearchFromTheSalesScreen("商品名称 / Product name");
		waitUntil(() -> find(frame, JLabel.class, l -> "没有找到匹配的商品。".equals(l.getText())) != null);
		assertEquals(1, sales.billPanel.getOrderedDishAry().size());
	}

	@Test
	void sayingTheLastDigitsOfABarcodeFindsItsProducts() throws Exception {
		JDialog dlg = openFromSettings("语音调试 / Voice search test", VoiceSearchDebugDlg.class);
		// Index 1 of the dialog's combo box selects the mode that, as the "0058" transcript shows,
		// treats speech as barcode digits.
		onEdt(() -> find(dlg, JComboBox.class, c -> true).setSelectedIndex(1));
		JTable table = find(dlg, JTable.class, t -> true);
		say("zero zero five eight");
		click(dlg, "开始录音 / Record");
		waitUntil(() -> table.getRowCount() > 0);
		assertEquals("0058", find(dlg, JTextArea.class, a -> true).getText());
		// Row 0 is code 0671230058 and row 1 is Butter (7770058); Cream's 7770085 does not end in
		// 0058.
		assertEquals(2, table.getRowCount());
		assertEquals("0671230058", table.getValueAt(0, 1));
		assertEquals("Butter", table.getValueAt(1, 2));

		// Silence gives no transcript, so the retry label appears and the table stays empty.
		say(null);
		click(dlg, "开始录音 / Record");
		waitUntil(() -> label(dlg, "没有识别到文字，请重试。"));
		assertEquals(0, table.getRowCount());
		onEdt(dlg::dispose);
	}

	@Test
	void theDigitTestRecognisesSpokenDigits() throws Exception {
		JDialog dlg = openFromSettings("数字语音测试 / Digit voice test", DigitVoiceTestDlg.class);
		JTextField digits = find(dlg, JTextField.class, f -> true);
		say("four three five seven");
		click(dlg, "开始录音");
		waitUntil(() -> !digits.getText().isEmpty());
		// "four three five seven" is expected back as the digit string 4357.
		assertEquals("4357", digits.getText());

		say(null);
		click(dlg, "开始录音");
		waitUntil(() -> label(dlg, "未识别到数字，请再试一次。"));
		assertEquals("", digits.getText());
		onEdt(dlg::dispose);
	}

	@Test
	void theDebugDialogShowsTheTranscriptAndTheMatches() throws Exception {
		JDialog dlg = openFromSettings("语音调试 / Voice search test", VoiceSearchDebugDlg.class);
		JTable table = find(dlg, JTable.class, t -> true);
		say("apple juice");
		click(dlg, "开始录音 / Record");
		waitUntil(() -> table.getRowCount() > 0);
		assertEquals("apple juice", find(dlg, JTextArea.class, a -> true).getText());
		assertEquals(1, table.getRowCount());
		assertEquals("Apple Juice", table.getValueAt(0, 2));
		// The visible part of the table must be at least one row high, so the match is on screen.
		assertTrue(table.getVisibleRect().height >= table.getRowHeight(), "the match is in sight");

		say("purple elephant");
		click(dlg, "开始录音 / Record");
		// The debug dialog shows its own low-confidence label for an unknown phrase and lists no
		// match.
		waitUntil(() -> label(dlg, "没有足够把握，不自动匹配或播报商品。请重说。"));
		assertEquals(0, table.getRowCount());
		onEdt(dlg::dispose);
	}

	/** Makes the microphone play these words, or silence when null. */
	private static void say(String words) throws Exception {
		// deleteOnExit removes the file only when the JVM ends.
		File wav = File.createTempFile("voice-test-", ".wav");
		wav.deleteOnExit();
		if (words == null) {
			AudioFormat format = new AudioFormat(16000f, 16, 1, true, false);
			// At 16 kHz, 16-bit, mono, signed little-endian, 3200 zero bytes are 1600 two-byte
			// frames, a tenth of a second of silence.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[3200]), format, 1600), AudioFileFormat.Type.WAVE, wav);
		} else {
			// -w writes the speech to the WAV file, -s sets 140 words per minute and -g sets the
			// gap between words.
			Process p = new ProcessBuilder("espeak-ng", "-v", "en-us+klatt", "-s", "140", "-g", "8", "-w", wav.getPath(), words).start();
			// A nonzero exit fails the test before any recognition is tried.
			assertEquals(0, p.waitFor());
		}
		// Set last, so the property points only at a finished file.
		System.setProperty("microphone.wav", wav.getPath());
	}

	private static void voiceSearchFromTheSalesScreen(String mode) throws Exception {
		// The PrintOneInvoice button on the sales panel opens the popup that holds the voice
		// modes.
		onEdt(() -> find(frame.panels[2], AbstractButton.class, b -> BarFrame.consts.PrintOneInvoice().equals(b.getText())).doClick());
		onEdt(() -> {
			JMenuItem item = null;
			// The first showing window that holds a showing item with this text supplies it.
			// Hiding the item's parent afterwards closes the popup.
			for (Window w : Window.getWindows())
				if (item == null && w.isShowing()) item = find(w, JMenuItem.class, m -> m.isShowing() && mode.equals(m.getText()));
			item.doClick();
			item.getParent().setVisible(false);
		});
	}

	private static JDialog openFromSettings(String button, Class<? extends JDialog> type) throws Exception {
		// The click is queued because the dialog it opens may block, and the dialog is then found
		// by its type.
		SwingUtilities.invokeLater(() -> find(frame.panels[3], AbstractButton.class, b -> button.equals(b.getText())).doClick());
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing()) return true;
			return false;
		});
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing()) return (JDialog) w;
		throw new AssertionError();
	}

	private static void click(Container root, String text) throws Exception {
		onEdt(() -> find(root, AbstractButton.class, b -> text.equals(b.getText())).doClick());
	}

	private static boolean label(Container root, String text) {
		return find(root, JLabel.class, l -> text.equals(l.getText())) != null;
	}

	private static boolean onPath(String tool) {
		for (String dir : System.getenv("PATH").split(File.pathSeparator))
			if (Files.isExecutable(Path.of(dir, tool))) return true;
		return false;
	}

	private static void waitUntil(Supplier<Boolean> test) throws Exception {
		long deadline = System.currentTimeMillis() + 40_000;
		boolean[] done = new boolean[1];
		while (System.currentTimeMillis() < deadline) {
			// Each check runs on the event thread, the same thread that changes the components it
			// reads.
			SwingUtilities.invokeAndWait(() -> done[0] = test.get());
			if (done[0]) return;
			Thread.sleep(200);
		}
		throw new AssertionError("timed out");
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}
}
