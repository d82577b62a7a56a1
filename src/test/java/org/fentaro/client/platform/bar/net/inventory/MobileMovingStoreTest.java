/*
 * Checks the phone's case-moving flow against the test database. seed adds a 24-pack and a 6-pack
 * per name. The first test starts InventoryHttpService, reads the moving document over HTTP, marks
 * one group's plan as done through MovingPlan, and posts it twice, checking stock, the created
 * bill and that nothing moves on the second post. The second test calls MobileMovingStore directly
 * to show that a plan built before a stock change is refused until it is rebuilt.
 */
package org.fentaro.client.platform.bar.net.inventory;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.shared.inventory.MovingPlan;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The phone's moving plan: read from the POS, planned with MovingPlan, its done rows moved from STOCK3 to STOCK1. */
class MobileMovingStoreTest {
	@BeforeAll
	static void db() throws Exception {
		TestDb.start();
	}

	/** A 24-pack with 10 cases downstairs and a 6-pack; 3 packs and 2 packs short upstairs: 84 bottles, 3 cases. */
	private static int seed(String name) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			// The 24-pack starts with STOCK1 2, STOCK3 10 and a shortage of -3, and its code is
			// the name's hashCode followed by 24.
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, DELETED, STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, LAST_MODIFIED) VALUES ('"
					+ name.hashCode() + "24', '" + name + " x 24', '" + name + " X 24', 'BIERE', 4999, 0, 2, 0, 10, -3, CURRENT_TIMESTAMP(0))", Statement.RETURN_GENERATED_KEYS);
			// Only the first insert asks for generated keys, so the id returned is the 24-pack's,
			// and the 6-pack is reached later as id + 1.
			ResultSet keys = st.getGeneratedKeys();
			keys.next();
			int id = keys.getInt(1);
			// The 6-pack starts with STOCK1 1, STOCK3 12 and a shortage of -2.
			st.executeUpdate("INSERT INTO PRODUCT (CODE, SUBJECT, MNEMONIC, CATEGORY, PRICE, DELETED, STOCK1, STOCK2, STOCK3, STOCK1_SHORTAGE, LAST_MODIFIED) VALUES ('"
					+ name.hashCode() + "06', '" + name + " x 6', '" + name + " X 6', 'BIERE', 1399, 0, 1, 0, 12, -2, CURRENT_TIMESTAMP(0))");
			return id;
		}
	}

	private static int[] stock(int id) throws Exception {
		// Returns {STOCK1, STOCK3, STOCK1_SHORTAGE} in that order.
		try (Statement st = PIMDBModel.getReadOnlyStatement(); ResultSet rs = st.executeQuery("SELECT STOCK1, STOCK3, STOCK1_SHORTAGE FROM PRODUCT WHERE ID = " + id)) {
			rs.next();
			return new int[] { rs.getInt(1), rs.getInt(2), rs.getInt(3) };
		}
	}

	/** The plan of one group with every row marked done, as the phone submits it. */
	private static JSONObject doneCommand(JSONObject document, String group) throws Exception {
		// The second argument is null.
		JSONObject draft = MovingPlan.generate(document, null);
		JSONArray rows = new JSONArray();
		for (int i = 0; i < draft.getJSONArray("rows").length(); i++) {
			JSONObject row = draft.getJSONArray("rows").getJSONObject(i);
			// Rows outside the group are dropped, not just left undone, so the command covers only
			// the seeded products.
			if (row.getString("group").equals(group)) rows.put(row.put("state", "done"));
		}
		// The command is built from the same document the draft came from.
		return MovingPlan.command(document, draft.put("rows", rows));
	}

	/**
	 * Returns the status code, a space and the body, so a body is read with substring(4) after a
	 * three-digit code.
	 */
	private static String call(String method, String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		// Bodies of 400 and above are read from the error stream, so a failure comes back as text
		// instead of an exception.
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			return code + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void thePhoneMovesTheCasesOfItsPlanThroughThePosServerOnce() throws Exception {
		int id = seed("LABATT BLEUE 341");
		// start is not public, so it is fetched and opened by reflection.
		Method start = InventoryHttpService.class.getDeclaredMethod("start");
		start.setAccessible(true);
		// The program starts it 36 s after the window; here at once, on the event thread as there.
		SwingUtilities.invokeAndWait(() -> {
			try {
				start.invoke(null);
			} catch (ReflectiveOperationException e) {
				// Rethrown unchecked so the lambda can pass to invokeAndWait, which then reports
				// the failure to this thread.
				throw new IllegalStateException(e);
			}
		});
		try {
			assertTrue(InventoryHttpService.status().startsWith("HTTP ON"), InventoryHttpService.status());
			// The service's port comes from the aikapos.inventory.port system property.
			String base = "http://127.0.0.1:" + System.getProperty("aikapos.inventory.port") + "/AikaPos/movingDraft";
			String read = call("GET", base, null);
			assertTrue(read.startsWith("200 "), read);
			JSONObject command = doneCommand(new JSONObject(read.substring(4)), "LABATT BLEUE 341");
			JSONObject row = command.getJSONArray("rows").getJSONObject(0);
			assertEquals(id, row.getInt("productId"));
			assertEquals(3, row.getInt("units"));

			String sent = call("POST", base, command.toString());
			assertTrue(sent.startsWith("200 "), sent);
			JSONObject result = new JSONObject(sent.substring(4));
			assertEquals(1, result.getInt("moved"));
			// STOCK1 rises from 2 to 5 and STOCK3 falls from 10 to 7.
			assertArrayEquals(new int[] { 5, 7, 0 }, stock(id), "3 cases up, and the 72 bottles pay off the 24-pack's shortage");
			try (Statement st = PIMDBModel.getReadOnlyStatement(); ResultSet rs = st.executeQuery(
					"SELECT b.STATUS, b.PLAN_NOTE, o.PRODUCTID, o.AMOUNT FROM BILL b JOIN OUTPUT o ON o.FOLDERID = b.ID WHERE b.ID = " + result.getInt("billId"))) {
				assertTrue(rs.next());
				// The move is stored as a bill whose status is 61 and whose one output line is the
				// 24-pack's 3 cases.
				assertEquals(61, rs.getInt(1));
				assertEquals("STOCK_MOVE:3_TO_1", rs.getString(2));
				assertEquals(id, rs.getInt(3));
				assertEquals(3, rs.getInt(4));
			}

			String again = call("POST", base, command.toString());
			// The second post of the same command reports nothing moved.
			assertEquals(0, new JSONObject(again.substring(4)).getInt("moved"), again);
			assertArrayEquals(new int[] { 5, 7, 0 }, stock(id), "a draft saved again moves nothing twice");
			// A later GET hands back the saved draft under the same draftId.
			assertEquals(command.getString("draftId"), new JSONObject(call("GET", base, null).substring(4)).getJSONObject("draft").getString("draftId"));
		} finally {
			// Shut down in finally, so a failed assertion does not leave the service listening.
			InventoryHttpService.shutdown();
		}
	}

	@Test
	void aPlanMadeBeforeTheStockChangedIsRefusedUntilItIsRemade() throws Exception {
		int id = seed("SLEEMAN CLAIRE 341");
		List<Integer> moved = new ArrayList<>();
		// This recorder only collects the units it is told about, so the test can check that
		// nothing was recorded for the refused plan.
		MobileMovingStore.MovedUnits record = (db, productId, units) -> moved.add(units);
		JSONObject stale = doneCommand(MobileMovingStore.inputs(PIMDBModel.getConnection()), "SLEEMAN CLAIRE 341");
		try (Statement st = PIMDBModel.getStatement()) {
			// id + 1 is the 6-pack, so changing its STOCK3 makes the plan built just before it
			// stale.
			st.executeUpdate("UPDATE PRODUCT SET STOCK3 = 11 WHERE ID = " + (id + 1));
		}
		assertThrows(InventoryCommandServer.BusyException.class, () -> MobileMovingStore.submit(PIMDBModel.getConnection(), stale, record, 0));
		// The refusal leaves the 24-pack's stock exactly as seeded.
		assertArrayEquals(new int[] { 2, 10, -3 }, stock(id));
		assertTrue(moved.isEmpty());

		JSONObject fresh = doneCommand(MobileMovingStore.inputs(PIMDBModel.getConnection()), "SLEEMAN CLAIRE 341");
		assertEquals(1, MobileMovingStore.submit(PIMDBModel.getConnection(), fresh, record, 0).getInt("moved"));
		// On this path the shortage stays at -3, unlike the HTTP run where it reached 0.
		assertArrayEquals(new int[] { 5, 7, -3 }, stock(id));
		assertEquals(List.of(3), moved);
	}
}
