package org.fentaro.client.platform.bar.dialog.todo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The To-do list as the sales screen's To-do button opens it, one test per job, then the schedule
 * rules and the order of the auto-process rules. The user is a manager whose password is "3", the
 * owner of the imported e-mail tasks.
 */
class TodoDialogTest {
	/**
	 * A once schedule at midnight today, so a task inserted with it is due at once.
	 */
	private static final String TODAY = "ONCE|" + LocalDate.now() + " 00:00";
	/** The importer's Windows folder; here a folder of that name in the working directory, made by each opening. */
	private static final File INBOX = new File("C:\\AikaPos\\inbox");
	/**
	 * Recorded before any opening creates the folder, so end deletes the folder only when the
	 * tests made it.
	 */
	private static boolean inboxExisted;
	private static SalesPanel sales;
	/**
	 * The dialog found by the last openTodo or login step; table, area, button and combo all
	 * search inside it.
	 */
	private static TodoDialog todo;

	/**
	 * Adds the manager with password "3", logs in and opens a shift with checkSignIn. It then
	 * builds the frame on the event thread and keeps its third panel, the sales panel.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestDb.start();
		inboxExisted = INBOX.exists();
		if (BarFrame.consts == null) BarFrame.consts = new BarDlgConst1();
		sql("INSERT INTO EMPLOYEE (NNAME, PASSWORD, CATEGORY, DELETED) VALUES ('Mail clerk', '3', 'Admin', FALSE)");
		assertTrue(LoginDlg.login("3"));
		SignInOutListDlg.checkSignIn();
		onEdt(() -> sales = (SalesPanel) new BarFrame().panels[2]);
	}

	/**
	 * Hides the last dialog, clears the static frame reference for later test classes, and removes
	 * the inbox folder only if it did not exist before.
	 */
	@AfterAll
	static void end() throws Exception {
		onEdt(() -> todo.setVisible(false));
		BarFrame.instance = null;
		if (!inboxExisted) FileUtils.deleteDirectory(INBOX);
	}

	@Test
	void openingTheListShowsTheDueTasksAndAwardsTheViewedPoint() throws Exception {
		// Earlier VIEWED_DUE events are removed, so this opening is the first one and earns the
		// point.
		sql("DELETE FROM TODO_SCORE_EVENT WHERE EVENT_TYPE = 'VIEWED_DUE'");
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Sweep the entrance', '" + TODAY + "')");
		openTodo();
		assertTrue(tasks().contains("Sweep the entrance"));
		// The label starts with the point just awarded.
		assertNotNull(onEdtGet(() -> find(todo, JLabel.class, l -> String.valueOf(l.getText()).startsWith("Today Open +1 "))));
		// opened again within five minutes: logged without a point
		openTodo();
		// One event per opening, in ID order: the first worth 1 point, the repeat worth 0.
		assertEquals(List.of("1", "0"), column("SELECT POINTS FROM TODO_SCORE_EVENT WHERE EVENT_TYPE = 'VIEWED_DUE' ORDER BY ID"));
	}

	@Test
	void tasksAreAddedOnceAndRecurringWithTheirVisibilityUpdatedAndDeleted() throws Exception {
		openTodo();
		// A blank text is refused. The click is queued with later because the message it raises is
		// modal and would block invokeAndWait.
		onEdt(() -> area().setText(" "));
		later(() -> button("Add").doClick());
		assertEquals("Please input a task.", answer("input a task", 0));
		onEdt(() -> {
			area().setText("Check the fridge seals");
			combo("Manager+").setSelectedItem("Manager+");
			button("Add").doClick();
			area().setText("Wipe the counters");
			// Recurring switches the form to a frequency combo, found by its "M#" item. Choosing
			// weekly shows day boxes, and isShowing picks the visible box for each day.
			button("Recurring").doClick();
			combo("M#").setSelectedItem("W");
			for (String day : new String[] { "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" })
				find(todo, javax.swing.JCheckBox.class, c -> day.equals(c.getText()) && c.isShowing()).setSelected(day.equals("Mon") || day.equals("Wed"));
			combo("Manager+").setSelectedItem("All");
			button("Add").doClick();
		});
		// "Manager+" is stored as visibility ROLE with MIN_USER_TYPE 2.
		assertEquals(List.of("ONCE ROLE 2"), column("SELECT LEFT(SCHEDULE, 4) || ' ' || VISIBILITY || ' ' || MIN_USER_TYPE FROM TODO WHERE TASK = 'Check the fridge seals'"));
		String wipe = one("SELECT SCHEDULE || ' ' || VISIBILITY FROM TODO WHERE TASK = 'Wipe the counters'");
		// The weekly schedule is R|W, then the time, then MO,WE, followed by visibility ALL.
		assertTrue(wipe.matches("R\\|W\\|\\d\\d:\\d\\d\\|MO,WE ALL"), wipe);
		onEdt(() -> {
			select("Wipe the counters");
			area().setText("Wipe the counters and the scale");
			button("Update").doClick();
		});
		// The series keeps this ID through the deletes below.
		int id = Integer.parseInt(one("SELECT ID FROM TODO WHERE TASK = 'Wipe the counters and the scale'"));
		onEdt(() -> select("Wipe the counters and the scale"));
		later(() -> button("Delete").doClick());
		// Button 0 skips only today: a new row with XSKIP and today's date is written, and the
		// series row stays.
		answer("Delete only this occurrence", 0);
		await(() -> column("SELECT SCHEDULE FROM TODO WHERE TASK = 'Wipe the counters and the scale' AND ID <> " + id).equals(List.of("XSKIP|" + LocalDate.now())));
		// skipped for today, so only All Tasks lists it
		onEdt(() -> {
			// All Tasks is a toggle; it is turned on here and turned off again before the next
			// task is selected.
			button("All Tasks").doClick();
			select("Wipe the counters and the scale");
		});
		later(() -> button("Delete").doClick());
		// Button 1 deletes the whole series, which puts an X| prefix on its schedule.
		answer("Delete only this occurrence", 1);
		await(() -> one("SELECT SCHEDULE FROM TODO WHERE ID = " + id).startsWith("X|R|W|"));
		// Turns All Tasks off, back to the due list.
		onEdt(() -> button("All Tasks").doClick());
		onEdt(() -> select("Check the fridge seals"));
		later(() -> button("Delete").doClick());
		// Confirming hides a once task by putting an X| prefix on its schedule.
		answer("Hide this task?", 0);
		await(() -> one("SELECT SCHEDULE FROM TODO WHERE TASK = 'Check the fridge seals'").startsWith("X|ONCE|"));
		assertFalse(tasks().contains("Check the fridge seals"));
	}

	@Test
	void onlyThisTimeHidesTheTaskForTheDayItIsSkippedAndItsMarkerIsNoTask() throws Exception {
		// Daily at midnight, so the task is due all day.
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Count the safe', 'R|D|00:00')");
		openTodo();
		assertTrue(tasks().contains("Count the safe"));
		onEdt(() -> select("Count the safe"));
		later(() -> button("Delete").doClick());
		answer("Delete only this occurrence", 0);
		await(() -> !tasks().contains("Count the safe"));
		onEdt(() -> button("All Tasks").doClick());
		// With All Tasks on, the series is listed once, and the XSKIP row does not appear as a
		// task.
		assertEquals(List.of("Count the safe"), tasks().stream().filter("Count the safe"::equals).toList(), "the series once, no marker row");
		onEdt(() -> button("All Tasks").doClick());

		// never done, so listed before its time: skipped, it is hidden today and back the next day
		String tomorrow = LocalDate.now().plusDays(1).getDayOfWeek().name().substring(0, 2);
		// DayOfWeek names are in upper case, so their first two letters give codes such as MO, the
		// form the schedule uses; this task falls on tomorrow's day.
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Check the fridges', 'R|W|09:00|" + tomorrow + "')");
		openTodo();
		onEdt(() -> select("Check the fridges"));
		later(() -> button("Delete").doClick());
		answer("Delete only this occurrence", 0);
		await(() -> !tasks().contains("Check the fridges"));
		// Dating the marker yesterday has the same effect as the next day arriving: the skip no
		// longer applies.
		sql("UPDATE TODO SET SCHEDULE = 'XSKIP|" + LocalDate.now().minusDays(1) + "' WHERE TASK = 'Check the fridges' AND SCHEDULE LIKE 'XSKIP|%'");
		openTodo();
		assertTrue(tasks().contains("Check the fridges"));
	}

	@Test
	void tickingATaskDoneScoresItOnce() throws Exception {
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Empty the recycling', '" + TODAY + "')");
		openTodo();
		String points = "SELECT SUM(e.POINTS) FROM TODO_SCORE_EVENT e JOIN TODO t ON e.TODO_ID = t.ID WHERE t.TASK = 'Empty the recycling' AND e.EVENT_TYPE = 'COMPLETED'";
		// Column 0 is the done box; ticking it records a COMPLETED event.
		onEdt(() -> tick("Empty the recycling", true));
		assertEquals("TRUE", one("SELECT DONE FROM TODO WHERE TASK = 'Empty the recycling'"));
		assertEquals("1", one(points));
		// ticked off and on again: still one point
		onEdt(() -> {
			tick("Empty the recycling", false);
			tick("Empty the recycling", true);
		});
		// The sum stays 1, so ticking the task again does not score twice.
		assertEquals("1", one(points));
	}

	@Test
	void tickingTheLastRowEmailTaskDoneHidesItWithoutAnError() throws Exception {
		sql("DELETE FROM TODO");
		sql("INSERT INTO TODO (TASK, SCHEDULE, CREATED_AT) VALUES ('[EMAIL] Oldest supplier notice', '" + TODAY + "', '2000-01-01 00:00:00')");
		openTodo();
		// Checks the precondition that the task sits on the last row.
		assertEquals(onEdtGet(() -> table().getRowCount() - 1), onEdtGet(() -> row("[EMAIL] Oldest supplier notice")));
		// Runs through invokeAndWait, so an exception thrown while the table drops its last row
		// fails the test.
		onEdt(() -> tick("[EMAIL] Oldest supplier notice", true));
		assertFalse(tasks().contains("[EMAIL] Oldest supplier notice"));
	}

	@Test
	void theAllTasksBoxSwitchesBetweenTheDueListAndEveryOpenTask() throws Exception {
		// Due in a week, so it is missing from the due list.
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Order napkins next week', 'ONCE|" + LocalDate.now().plusDays(7) + " 09:00')");
		sql("INSERT INTO TODO (TASK, SCHEDULE, DONE, DONE_AT) VALUES ('Mop the floor', '" + TODAY + "', TRUE, CURRENT_TIMESTAMP)");
		openTodo();
		assertFalse(tasks().contains("Order napkins next week"));
		assertTrue(tasks().contains("Mop the floor"), "done today, shown green");
		onEdt(() -> button("All Tasks").doClick());
		assertTrue(tasks().contains("Order napkins next week"));
		// All Tasks lists only open tasks, so the task already done drops out.
		assertFalse(tasks().contains("Mop the floor"));
		onEdt(() -> table().clearSelection());
		later(() -> button("Update").doClick());
		// Update with no row selected is refused with a message.
		assertEquals("Select a task to update.", answer("Select a task", 0));
		onEdt(() -> button("All Tasks").doClick());
	}

	@Test
	void anInboxEmailTaskIsMarkedReadAndProcessedThroughTheMailStandIn() throws Exception {
		// The mailbox file read by the local mail server: two folders and two inbox messages, the
		// invoice with a text attachment and the statement with a zip.
		Path box = Files.createTempDirectory("mailbox").resolve("mailbox.json");
		Files.writeString(box, "{\"mailbox\": \"shop@example.com\", \"folders\": [{\"id\": \"inbox\", \"displayName\": \"Inbox\"},"
				+ " {\"id\": \"acme\", \"displayName\": \"Acme Foods\"}], \"messages\": ["
				+ "{\"id\": \"m1\", \"folder\": \"inbox\", \"daysAgo\": 1, \"subject\": \"Invoice INV-7001\", \"from\": {\"name\": \"Acme Foods\", \"address\": \"billing@acmefoods.com\"},"
				+ " \"attachments\": [{\"name\": \"INV-7001.txt\", \"text\": \"Amount due 100.00\"}]},"
				+ "{\"id\": \"m2\", \"folder\": \"inbox\", \"daysAgo\": 2, \"subject\": \"Statement ST-88\", \"from\": {\"name\": \"Acme Foods\", \"address\": \"billing@acmefoods.com\"},"
				+ " \"attachments\": [{\"name\": \"statement.zip\", \"text\": \"zip\"}]}]}");
		int port;
		// Binds port 0 to get a free port, then closes the socket so the server can use that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The JSON library's jar, found from JSONObject's code source, goes on the server's
		// classpath.
		String json = Paths.get(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		// Runs the server's single Java source file with the JDK's java launcher, passing the
		// mailbox path and the port; stderr is merged into stdout.
		Process server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", json,
				"stubs/mailserver/MailServerStandIn.java", box.toString(), String.valueOf(port)).redirectErrorStream(true).start();
		StringBuffer log = new StringBuffer();
		// Collects the server's output. The log is a StringBuffer because this thread writes it
		// while the test thread reads it.
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = in.readLine()) != null;) log.append(line).append('\n');
			} catch (Exception closed) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		Path settings = TestDb.dataDir.resolve("OutlookGraph.properties");
		try {
			// Waits for the server's start-up line before the settings point at it.
			waitUntil(() -> log.indexOf("Mail stand-in") >= 0);
			// Colons are escaped as \: because the settings file is in properties format.
			String url = "http\\://127.0.0.1\\:" + port;
			Files.writeString(settings, "mailbox=shop@example.com\nclientId=pos-test\ntenant=consumers\nprinter=Test Printer\n"
					+ "loginUrl=" + url + "\ngraphUrl=" + url + "/v1.0\n");
			// Three task files: two with titles, and one without a title that the importer moves
			// to the failed subfolder.
			INBOX.mkdirs();
			Files.writeString(new File(INBOX, "inv.json").toPath(), "{\"source\": \"t\", \"externalId\": \"inv\", \"title\": \"Invoice INV-7001 from Acme Foods\"}");
			Files.writeString(new File(INBOX, "st.json").toPath(), "{\"source\": \"t\", \"externalId\": \"st\", \"title\": \"Statement ST-88 from Acme Foods\"}");
			Files.writeString(new File(INBOX, "no-title.json").toPath(), "{\"source\": \"t\", \"externalId\": \"x\"}");
			openTodo();
			assertTrue(new File(INBOX, "failed/no-title.json").exists());
			// Imported tasks carry the [EMAIL] prefix.
			assertTrue(tasks().containsAll(List.of("[EMAIL] Invoice INV-7001 from Acme Foods", "[EMAIL] Statement ST-88 from Acme Foods")));
			// the invoice's attachment finds no printer of that name, so the mail stays where it is
			onEdt(() -> select("[EMAIL] Invoice INV-7001 from Acme Foods"));
			later(() -> button("Auto").doClick());
			assertEquals("At least one attachment could not be printed on Test Printer. The email was not moved.", answer("Auto Process Email", 0));
			// Ticking marks the message read on the server, and the task leaves the list.
			onEdt(() -> tick("[EMAIL] Invoice INV-7001 from Acme Foods", true));
			waitUntil(() -> log.indexOf("m1 \"Invoice INV-7001\": isRead=true") >= 0);
			assertFalse(tasks().contains("[EMAIL] Invoice INV-7001 from Acme Foods"));
			onEdt(() -> select("[EMAIL] Statement ST-88 from Acme Foods"));
			later(() -> button("Auto").doClick());
			// The statement's only attachment is a zip, none is printed, and the message moves to
			// the sender's folder.
			assertEquals("Moved to Acme Foods; printed 0 attachment(s) on Test Printer", answer("Auto Process Email", 0));
			assertTrue(log.indexOf("m2 \"Statement ST-88\": moved to Acme Foods") >= 0, log.toString());
			// The invoice message was never moved.
			assertTrue(log.indexOf("m1 \"Invoice INV-7001\": moved") < 0);
		} finally {
			// Stops the server and removes the settings so that later openings do not use them.
			server.destroy();
			Files.deleteIfExists(settings);
		}
	}

	@Test
	void autoProcessOpensTheCheckedProductMakesTheMovingListAndTheCategoryPlan() throws Exception {
		// The arguments are the code, the name, the category, the three stocks, weekly sales,
		// STOCK1 shortage and case quantity.
		product("TD-K20", "TESTMARK K20", "TDCIG", 10, 0, 0, 0, 0, 10);
		int six = product("TD-B6", "TESTBIER 6", "BIERE", 0, 0, 0, 0, -8, 4);
		int case24 = product("TD-B24", "TESTBIER 24", "BIERE", 0, 0, 4, 0, 0, 1);
		int chips = product("TD-C1", "TDCHIP BBQ", "TDCHIPS", 2, 0, 0, 20, 0, 12);
		// three six-packs sold an hour ago
		String time = LocalDateTime.now().minusHours(1).withNano(0).toString().replace('T', ' ');
		// The sale time is LocalDateTime's ISO text with the T replaced by a space.
		sql("INSERT INTO BILL (TABLEID, TOTAL, STATUS, CREATETIME) VALUES ('TD', 3897, 60, '" + time + "')");
		sql("INSERT INTO OUTPUT (SUBJECT, TIME, PRODUCTID, AMOUNT, FOLDERID, DELETED) VALUES ('TD', '" + time + "', " + six
				+ ", 3, (SELECT MAX(ID) FROM BILL WHERE TABLEID = 'TD'), 60)");
		// twenty bags of chips in each of the last two weeks
		LocalDate monday = LocalDate.now().with(java.time.DayOfWeek.MONDAY);
		// The Monday of the current week, so the two sales weeks are the two full weeks before it.
		for (LocalDate week : new LocalDate[] { monday.minusWeeks(1), monday.minusWeeks(2) })
			sql("INSERT INTO OUTPUT (SUBJECT, TIME, PRODUCTID, AMOUNT, FOLDERID, DELETED) VALUES ('TD', '" + week + " 10:00:00', " + chips
					+ ", 20, (SELECT MAX(ID) FROM BILL WHERE TABLEID = 'TD'), 60)");
		// Creates the stock check task that is selected below by its text.
		InventoryTodoReminder.createIfNeeded("TESTMARK K20", "TDCIG", 10);
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Please verify that Nobody Brand stock is 3', '" + TODAY + "')");
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Beer moving before the game', '" + TODAY + "')");
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('TDCHIPS ORDER for Monday', '" + TODAY + "')");
		openTodo();
		onEdt(() -> select("Please verify that TESTMARK K20 cigarette stock is 10."));
		later(() -> button("Auto").doClick());
		// Auto on a stock check opens the product dialog, which is then recognised by its code
		// field.
		DishDlg product = (DishDlg) waitFor(w -> w instanceof DishDlg && w.isShowing());
		assertNotNull(onEdtGet(() -> find(product, javax.swing.JTextField.class, f -> "TD-K20".equals(f.getText()))));
		onEdt(() -> product.setVisible(false));
		onEdt(() -> select("Please verify that Nobody Brand"));
		later(() -> button("Auto").doClick());
		// A name with no matching product gives a message instead.
		assertEquals("Product not found for stock check: Nobody Brand", answer("Nobody", 0));

		onEdt(() -> select("Beer moving before the game"));
		later(() -> button("Auto").doClick());
		// Waits for the review dialog and for its table to have rows before pressing its button.
		BeerMovingReviewDlg review = (BeerMovingReviewDlg) waitFor(w -> w instanceof BeerMovingReviewDlg && w.isShowing()
				&& find((BeerMovingReviewDlg) w, JTable.class, t -> t.getRowCount() > 0, false) != null);
		later(() -> find(review, AbstractButton.class, b -> "Create Moving List".equals(b.getText())).doClick());
		waitUntil(() -> !review.isShowing());
		// The moving list is a plan bill of status 51 whose PLAN_NOTE holds STOCK_MOVE:3_TO_1, a
		// newline and the task text; one fails unless exactly one such bill exists.
		String bill = one("SELECT ID FROM BILL WHERE STATUS = 51 AND PLAN_NOTE = 'STOCK_MOVE:3_TO_1\nBeer moving before the game'");
		// a plan line holds the count bought in (moved) as a negative amount
		assertEquals(List.of(case24 + " -2"), column("SELECT PRODUCTID || ' ' || AMOUNT FROM OUTPUT WHERE FOLDERID = " + bill));

		openTodo();
		onEdt(() -> select("TDCHIPS ORDER for Monday"));
		later(() -> button("Auto").doClick());
		// The category order rule makes one plan for TDCHIPS with one item.
		assertEquals("Created stock-in plan for TDCHIPS with 1 item(s).", answer("stock-in plan", 0));
		String plan = one("SELECT ID FROM BILL WHERE STATUS = 51 AND COMMENT = 'TDCHIPS' AND PLAN_NOTE = 'TDCHIPS ORDER for Monday'");
		// The plan's line is for the chips product.
		assertTrue(one("SELECT PRODUCTID || ' ' || AMOUNT FROM OUTPUT WHERE FOLDERID = " + plan).startsWith(chips + " "));
	}

	@Test
	void theSettingsScreensToDoShowsTheListOfTheUserLoggedInNow() throws Exception {
		// An operator with password "4".
		sql("INSERT INTO EMPLOYEE (NNAME, PASSWORD, CATEGORY, DELETED) VALUES ('Till clerk', '4', 'Operator', FALSE)");
		try {
			// Logs in as each user and opens To-do from the frame's fourth panel, so the dialog
			// kept at the end is the operator's.
			for (String password : new String[] { "3", "4" }) {
				assertTrue(LoginDlg.login(password));
				onEdt(() -> find(BarFrame.instance.panels[3], AbstractButton.class, b -> "To-do".equals(b.getText())).doClick());
				todo = (TodoDialog) waitFor(w -> w instanceof TodoDialog && w.isShowing());
			}
			// only a manager gets the visibility choice
			assertNull(find(todo, JLabel.class, l -> "Visible:".equals(l.getText()), false));
		} finally {
			// Logs the manager back in for the tests that follow.
			assertTrue(LoginDlg.login("3"));
		}
	}

	@Test
	void theRemoveButtonOfAMovingRowRemovesThatRowAlone() throws Exception {
		// The handler does nothing, so only the dialog's own row removal acts on the rows.
		List<BeerMovingReviewDlg.Row> rows = new ArrayList<>();
		for (String name : new String[] { "TESTBIER A", "TESTBIER B", "TESTBIER C" })
			rows.add(new BeerMovingReviewDlg.Row(null, name, "BIERE", 24, 4, 0, 0, 0, 0, 0, 0, null));
		BeerMovingReviewDlg.Handler none = new BeerMovingReviewDlg.Handler() {
			public void save(BeerMovingReviewDlg.Row row, int editedColumn) {}
			public List<BeerMovingReviewDlg.Row> load(boolean inventory) { return List.of(); }
			public void create(List<BeerMovingReviewDlg.Row> rows, int action) {}
			public List<BeerMovingReviewDlg.Row> search(String query) { return List.of(); }
		};
		onEdt(() -> {
			JTable table = find(new BeerMovingReviewDlg(null, rows, none), JTable.class, t -> true);
			// Column 8's cell editor is the remove button; clicking it for row 0 removes only that
			// row.
			table.editCellAt(0, 8);
			((AbstractButton) table.getEditorComponent()).doClick();
			assertEquals(List.of("TESTBIER B", "TESTBIER C"), List.of(table.getValueAt(0, 1), table.getValueAt(1, 1)));
		});
	}

	@Test
	void aShelfRestockReminderShowsAndTickingItOpensTheProduct() throws Exception {
		int id = product("TD-S1", "TDSHELF CHIPS", "TDCHIPS", 0, 6, 0, 0, 0, 12);
		// what a sale that empties the shelf does
		assertTrue(InventoryTodoReminder.createShelfRestock(id, "TDSHELF CHIPS"));
		onEdt(() -> sales.sharpPosPanel.refreshShelfRestockReminders());
		String task = "Restock the sales area for TDSHELF CHIPS.";
		openTodo();
		onEdt(() -> select(task));
		later(() -> button("Update").doClick());
		// Update refuses to edit a reminder task.
		assertEquals("Temporary reminders cannot be edited.", answer("Temporary", 0));
		// Queued with later because ticking opens the product dialog and the test must wait for
		// that window.
		later(() -> tick(task, true));
		DishDlg product = (DishDlg) waitFor(w -> w instanceof DishDlg && w.isShowing());
		onEdt(() -> product.setVisible(false));
		// closed without saving: the reminder stays
		waitUntil(() -> !product.isShowing());
		// Closing the product dialog without saving leaves the task listed.
		assertTrue(tasks().contains(task));
	}

	@Test
	void aOnceTaskIsDueFromItsMinuteUntilDone() {
		LocalDateTime at = LocalDateTime.of(2026, 3, 5, 9, 30);
		// Not due a minute before its time; still due three days later while not done; no longer
		// due once done with a done time.
		assertFalse(TodoUtility.shouldShowAsDue("ONCE|2026-03-05 09:30", at.minusMinutes(1), false, null));
		assertTrue(TodoUtility.shouldShowAsDue("ONCE|2026-03-05 09:30", at.plusDays(3), false, null));
		assertFalse(TodoUtility.shouldShowAsDue("ONCE|2026-03-05 09:30", at.plusDays(3), true, at));
	}

	@Test
	void aWeeklyTaskIsDueOnItsDaysFromItsTimeUntilDoneSince() {
		String weekly = "R|W|09:00|MO,WE";
		LocalDateTime wednesday = LocalDateTime.of(2026, 3, 4, 9, 0);
		// The fixed time is a Wednesday at 09:00: due then, not due a minute earlier, and not due
		// on Tuesday at noon, since Tuesday is not in MO,WE.
		assertNotNull(TodoUtility.computeDueForNowOrOnce(weekly, wednesday));
		assertNull(TodoUtility.computeDueForNowOrOnce(weekly, wednesday.minusMinutes(1)));
		assertNull(TodoUtility.computeDueForNowOrOnce(weekly, wednesday.minusDays(1).plusHours(3)));
		// Done half an hour after the due time, the task is not due an hour after it. Done two
		// days earlier, on the Monday, it is due again.
		assertFalse(TodoUtility.shouldShowAsDue(weekly, wednesday.plusHours(1), false, wednesday.plusMinutes(30)));
		assertTrue(TodoUtility.shouldShowAsDue(weekly, wednesday.plusHours(1), false, wednesday.minusDays(2)));
	}

	@Test
	void aMonthlyDayBeyondTheMonthFallsOnItsLastDay() {
		// DAY=31 in a 30-day month is due on the 30th, not on the 29th.
		assertNotNull(TodoUtility.computeDueForNowOrOnce("R|M|08:00|DAY=31", LocalDateTime.of(2026, 4, 30, 8, 0)));
		assertNull(TodoUtility.computeDueForNowOrOnce("R|M|08:00|DAY=31", LocalDateTime.of(2026, 4, 29, 8, 0)));
	}

	@Test
	void theNthWeekdayRuleFindsTheThirdAndTheLastWeekday() {
		// The given Thursday is the month's third and the one a week earlier is its second. NTH=-1
		// with FR means the last Friday, so the Friday a week earlier does not count.
		assertNotNull(TodoUtility.computeDueForNowOrOnce("R|M#|08:00|NTH=3|DOW=TH", LocalDateTime.of(2026, 12, 17, 8, 0)));
		assertNull(TodoUtility.computeDueForNowOrOnce("R|M#|08:00|NTH=3|DOW=TH", LocalDateTime.of(2026, 12, 10, 8, 0)));
		assertNotNull(TodoUtility.computeDueForNowOrOnce("R|M#|08:00|NTH=-1|DOW=FR", LocalDateTime.of(2026, 7, 31, 8, 0)));
		assertNull(TodoUtility.computeDueForNowOrOnce("R|M#|08:00|NTH=-1|DOW=FR", LocalDateTime.of(2026, 7, 24, 8, 0)));
	}

	@Test
	void autoProcessTakesTheFirstRuleThatMatches() throws Exception {
		// Both tasks name the same deadline; only the first is an e-mail task.
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('[EMAIL] Labatt order deadline Apr 4', '" + TODAY + "')");
		sql("INSERT INTO TODO (TASK, SCHEDULE) VALUES ('Labatt order deadline Apr 4 with the TDCHIPS ORDER', '" + TODAY + "')");
		openTodo();
		// an e-mail task goes to the mailbox even when it names a Labatt deadline
		onEdt(() -> select("[EMAIL] Labatt order deadline Apr 4"));
		later(() -> button("Auto").doClick());
		answer("Auto Process Email", 0);
		// The e-mail rule ran instead of the deadline rule, so no deadline reminder task exists.
		assertEquals("0", one("SELECT COUNT(*) FROM TODO WHERE TASK = 'Prepare Labatt ordering before deadline Apr 4.'"));
		// a Labatt deadline comes before a category order
		onEdt(() -> select("Labatt order deadline Apr 4 with"));
		later(() -> button("Auto").doClick());
		assertEquals("Labatt ordering reminders created: 1", answer("Labatt Reminders", 0));
		// The deadline rule made a reminder, and no category order plan was created.
		assertEquals("0", one("SELECT COUNT(*) FROM BILL WHERE PLAN_NOTE = 'Labatt order deadline Apr 4 with the TDCHIPS ORDER'"));
	}

	// ---- the program as a user drives it

	private static void openTodo() throws Exception {
		onEdt(() -> find(sales.sharpPosPanel, AbstractButton.class, b -> "To-do".equals(b.getText())).doClick());
		todo = (TodoDialog) waitFor(w -> w instanceof TodoDialog && w.isShowing());
	}

	private static JTable table() {
		return find(todo, JTable.class, t -> true);
	}

	private static JTextArea area() {
		return find(todo, JTextArea.class, a -> true);
	}

	/**
	 * Returns the first button whose text, with HTML tags stripped, starts with the given text;
	 * String.valueOf guards against a null text.
	 */
	private static AbstractButton button(String text) {
		return find(todo, AbstractButton.class, b -> String.valueOf(b.getText()).replaceAll("<[^>]*>", "").startsWith(text));
	}

	/**
	 * Returns the first combo with more than one item that offers the given item, so a combo is
	 * found by one of its values.
	 */
	@SuppressWarnings("unchecked")
	private static JComboBox<Object> combo(String item) {
		return find(todo, JComboBox.class, c -> ((JComboBox<Object>) c).getModel().getSize() > 1
				&& java.util.stream.IntStream.range(0, c.getItemCount()).anyMatch(i -> item.equals(String.valueOf(c.getItemAt(i)))));
	}

	/**
	 * Returns the first row whose column 2 text starts with task, and throws when there is none.
	 */
	private static int row(String task) {
		JTable t = table();
		for (int r = 0; r < t.getRowCount(); r++)
			if (String.valueOf(t.getValueAt(r, 2)).startsWith(task)) return r;
		throw new AssertionError("no row " + task);
	}

	private static void select(String task) {
		int r = row(task);
		table().setRowSelectionInterval(r, r);
	}

	/**
	 * Column 0 is the done box.
	 */
	private static void tick(String task, boolean done) {
		table().setValueAt(done, row(task), 0);
	}

	/**
	 * Reads the column 2 texts on the event thread.
	 */
	private static List<String> tasks() throws Exception {
		return onEdtGet(() -> {
			List<String> list = new ArrayList<>();
			for (int r = 0; r < table().getRowCount(); r++) list.add(String.valueOf(table().getValueAt(r, 2)));
			return list;
		});
	}

	/** Waits for a message or question whose title or text holds part, presses its button number and returns the text. */
	private static String answer(String part, int buttonIndex) throws Exception {
		// The predicate stores each pane it inspects, so on timeout the error message shows the
		// last message found.
		JOptionPane[] pane = new JOptionPane[1];
		try {
			waitFor(w -> w instanceof JDialog && w.isShowing() && (pane[0] = find(w, JOptionPane.class, p -> true, false)) != null
					&& (((JDialog) w).getTitle() + " " + pane[0].getMessage()).contains(part));
		} catch (AssertionError e) {
			throw new AssertionError("no message with " + part + "; shown: " + (pane[0] == null ? "none" : pane[0].getMessage()));
		}
		onEdt(() -> {
			List<AbstractButton> buttons = new ArrayList<>();
			// Buttons are in component order, so buttonIndex 0 is the first one.
			collect(pane[0], AbstractButton.class, buttons);
			buttons.get(buttonIndex).doClick();
		});
		return String.valueOf(pane[0].getMessage());
	}

	/**
	 * Inserts a product at price 100 with the given stocks and counts, and returns its generated
	 * ID.
	 */
	private static int product(String code, String name, String category, int stock1, int stock2, int stock3, int weekly, int shortage,
			int caseQty) throws Exception {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("INSERT INTO PRODUCT (CODE, MNEMONIC, SUBJECT, CATEGORY, PRICE, STOCK1, STOCK2, STOCK3, "
				+ "WEEKLY_SALES_QTY, STOCK1_SHORTAGE, CASE_QTY, FOLDERID, QST, DELETED) VALUES (?, ?, ?, ?, 100, ?, ?, ?, ?, ?, ?, 1, 1, 0)", Statement.RETURN_GENERATED_KEYS)) {
			Object[] values = { code, name, name, category, stock1, stock2, stock3, weekly, shortage, caseQty };
			for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				keys.next();
				return keys.getInt(1);
			}
		}
	}

	private static void sql(String sql) throws Exception {
		try (Statement st = PIMDBModel.getConnection().createStatement()) {
			st.executeUpdate(sql);
		}
	}

	private static List<String> column(String sql) throws Exception {
		List<String> values = new ArrayList<>();
		try (Statement st = PIMDBModel.getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) values.add(rs.getString(1));
		}
		return values;
	}

	/**
	 * Fails unless the query returns exactly one row.
	 */
	private static String one(String sql) throws Exception {
		List<String> values = column(sql);
		assertEquals(1, values.size(), sql);
		return values.get(0);
	}

	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		return find(root, type, test, true);
	}

	/**
	 * Collects every component of the type depth-first and returns the first that passes the test.
	 * Returns null only when required is false.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test, boolean required) {
		List<T> all = new ArrayList<>();
		collect(root, type, all);
		for (T c : all)
			if (test.test(c)) return c;
		if (required) throw new AssertionError("no " + type.getSimpleName());
		return null;
	}

	/**
	 * Adds each component before its children, so matches come in pre-order.
	 */
	private static <T extends Component> void collect(Container root, Class<T> type, List<T> into) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) into.add(type.cast(c));
			if (c instanceof Container) collect((Container) c, type, into);
		}
	}

	/**
	 * The predicate stores the matching window in found as a side effect; the assignment returns
	 * true because a listed window is never null.
	 */
	private static Window waitFor(Predicate<Window> test) throws Exception {
		Window[] found = new Window[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows())
				if (test.test(w)) return (found[0] = w) != null;
			return false;
		});
		return found[0];
	}

	/** Waits for what the program does after a question is answered. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Any throwable, including a failed assertion from one while the row is not yet written,
		// counts as not done yet.
		waitUntil(() -> {
			try {
				return done.call();
			} catch (Throwable notYet) {
				return false;
			}
		});
	}

	/**
	 * Polls every 100 ms and fails after 30 seconds.
	 */
	private static void waitUntil(BooleanSupplier done) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	private static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Checked exceptions are wrapped so the runnable can throw them, and invokeAndWait then wraps
	 * them again.
	 */
	private static <T> T onEdtGet(Callable<T> c) throws Exception {
		Object[] result = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Returns at once, so the test thread stays free to wait for a modal window the runnable
	 * opens.
	 */
	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}
}
