package org.fentaro.client.platform.bar.net.cloudsync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.fentaro.client.platform.TestDb;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.net.StandIn;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Product sync over HTTP (the Sync button's path) against the sync server stand-in, which refuses every activation. */
class ProductHttpSyncTest {
	private static StandIn server;

	@BeforeAll
	static void start() throws Exception {
		TestDb.start();
		server = new StandIn("stubs/sync/SyncServerStandIn.java");
		CustOpts.custOps.setKeyAndValue("serverHost", server.base);
	}

	@AfterAll
	static void stop() {
		server.close();
		CustOpts.custOps.setKeyAndValue("serverHost", "http://127.0.0.1:9/");
	}

	/** Presses Sync and waits for it; returns what the server saw: "received=.. accepted=.. conflicts=.. ... returned=..". */
	private static String pressSync(String licence) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// syncNow takes a completion callback; counting the latch down there lets this thread
		// block until the sync has finished.
		ProductAutoSyncService.syncNow(done::countDown);
		// The assertion fails if the sync does not finish within 60 seconds.
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// The trailing space in the prefix keeps licence 24680 from also matching a line for a
		// person such as 246801.
		return server.nextLine("sync person=" + licence + " ", 5);
	}

	/** Another till of the same account sending products (and getting all of them back). */
	private static JSONArray otherTill(String licence, JSONObject... products) throws Exception {
		JSONArray rows = new JSONArray();
		// Each product is wrapped as a row with a fixed local_id of 900, its code, and the whole
		// product object as data.
		for (JSONObject product : products) rows.put(new JSONObject().put("local_id", 900).put("code", product.getString("code")).put("data", product));
		HttpURLConnection c = (HttpURLConnection) new URL(server.base + "products/mobileSync/products").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("personId", Integer.parseInt(licence)).put("syncTime", "").put("products", rows)
				.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			// The reply carries every product the server holds for the account, not only the rows
			// just sent.
			JSONArray all = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
			// Consumes the server line this post produced, so the next pressSync reads its own
			// line and not this one.
			server.nextLine("sync person=" + licence + " ", 5);
			return all;
		}
	}

	private static void sql(String update) throws Exception {
		try (Statement st = PIMDBModel.getStatement()) {
			st.executeUpdate(update);
		}
	}

	private static int price(String code) throws Exception {
		try (Statement st = PIMDBModel.getReadOnlyStatement(); ResultSet rs = st.executeQuery("SELECT PRICE FROM PRODUCT WHERE CODE = '" + code + "'")) {
			// Returns -1 when no product has the code, which no price assertion in this class
			// expects.
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	@Test
	void activationIsRefusedAndALicensedTillUploadsItsProducts() throws Exception {
		String before = BarOption.getLicense();
		IOException refused = assertThrows(IOException.class, () -> BigBangDesktopActivation.authenticate("24680(Test Shop)"));
		assertTrue(refused.getMessage().contains("403"), refused.getMessage());
		assertEquals(before, BarOption.getLicense(), "a refused activation stores no licence");

		// The licence as an activation would have left it.
		BarOption.setLicense("24680");
		// Stamping LAST_MODIFIED with the current second makes this a local change that the next
		// sync has to send.
		sql("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, DELETED, LAST_MODIFIED) VALUES ('HS-1', 'Sync soap', 'HOME', 350, 0, CURRENT_TIMESTAMP(0))");
		String seen = pressSync("24680");
		// The backreference makes accepted equal to received whatever the count, for example
		// received=3 accepted=3, with no conflicts or failures.
		assertTrue(seen.matches(".* received=(\\d+) accepted=\\1 conflicts=0 failed=0 .*"), seen);
		// Sending no products just fetches the server's full list for the account.
		JSONArray kept = otherTill("24680");
		boolean found = false;
		for (int i = 0; i < kept.length(); i++)
			if (kept.getJSONObject(i).getString("code").equals("HS-1")) found = kept.getJSONObject(i).getInt("price") == 350;
		assertTrue(found, "the server keeps the product the till sent");
	}

	@Test
	void acceptedUploadsAreNotSentAgainAndTheCursorBringsOnlyLaterChanges() throws Exception {
		BarOption.setLicense("24681");
		// The first sync sends whatever is still pending for this licence, so the second sync can
		// show that nothing is sent again.
		pressSync("24681");
		assertTrue(pressSync("24681").contains(" received=0 accepted=0 conflicts=0 failed=0 returned=0 "), "acknowledged rows stay home");

		// Whole-second ISO-8601 time, giving the same precision as the CURRENT_TIMESTAMP(0) stamps
		// written locally.
		String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
		otherTill("24681", new JSONObject().put("code", "HS-2").put("subject", "Sync chips").put("category", "HOME").put("price", 500).put("last_modified", now));
		// HS-2 was posted by the other till, so it is the one row returned and nothing is sent up.
		assertTrue(pressSync("24681").contains(" received=0 accepted=0 conflicts=0 failed=0 returned=1 "));
		// The downloaded row is written to the local PRODUCT table at the server's price.
		assertEquals(500, price("HS-2"));
		assertTrue(pressSync("24681").contains(" returned=0 "), "the cursor moved past the change");

		// A new local edit with a fresh timestamp makes the downloaded product a pending change
		// again.
		sql("UPDATE PRODUCT SET PRICE = 550, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE CODE = 'HS-2'");
		assertTrue(pressSync("24681").contains(" received=1 accepted=1 "), "a local edit of a downloaded product goes up");
	}

	@Test
	void aNewerServerCopyWinsTheConflictOverTheLocalEdit() throws Exception {
		BarOption.setLicense("24682");
		sql("INSERT INTO PRODUCT (CODE, SUBJECT, CATEGORY, PRICE, DELETED, LAST_MODIFIED) VALUES ('HS-3', 'Sync gum', 'HOME', 100, 0, CURRENT_TIMESTAMP(0))");
		pressSync("24682");
		sql("UPDATE PRODUCT SET PRICE = 120, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE CODE = 'HS-3'");
		// The other till's edit is later than this one's.
		String later = Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.SECONDS).toString();
		// Sixty seconds ahead guarantees that the server copy is newer than the local edit just
		// made.
		otherTill("24682", new JSONObject().put("code", "HS-3").put("subject", "Sync gum").put("category", "HOME").put("price", 130).put("last_modified", later));

		String seen = pressSync("24682");
		// The single row sent is counted as a conflict and not accepted.
		assertTrue(seen.contains(" received=1 accepted=0 conflicts=1 "), seen);
		// The local row now holds the server's price of 130 in place of the local 120.
		assertEquals(130, price("HS-3"));
		assertTrue(pressSync("24682").contains(" received=0 "), "the server copy is taken as acknowledged");
	}
}
