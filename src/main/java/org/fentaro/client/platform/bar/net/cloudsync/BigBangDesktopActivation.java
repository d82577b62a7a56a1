/*
 * Activates the desktop client against a sync server with a code of the form number(name) and
 * records the outcome in shared settings. authenticate checks the code with username and sends it
 * through verify. It then stores the confirmed id as the license and the name as bill head info,
 * and marks a snapshot as pending. pending, needsConfiguration and needsInitialization later read
 * those settings to decide whether first-run setup remains. completeConfiguration and complete
 * clear that state for the current license.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.json.JSONObject;

public final class BigBangDesktopActivation {
	private BigBangDesktopActivation() {
	}

	/**
	 * Turns full-width parentheses into ASCII first. The digits must form a positive long, and the
	 * name must be non-blank with no digits or parentheses. Returns the trimmed name or throws
	 * IllegalArgumentException; a digit run too long for a long throws NumberFormatException,
	 * which is also an IllegalArgumentException.
	 */
	public static String username(String s) {
		s = s.replace('\uFF08', '(').replace('\uFF09', ')');
		// matches() needs the whole trimmed string to fit, so "12345 (Alice)" passes while any
		// trailing text after the closing parenthesis fails.
		Matcher m = Pattern.compile("([0-9]+)\\s*(?:\\(([^()]+)\\)|\uFF08([^\uFF08\uFF09]+)\uFF09)").matcher(s.trim());
		if (!m.matches())
			throw new IllegalArgumentException("Use an activation code such as 12345(Alice).");
		if (Long.parseLong(m.group(1)) <= 0)
			throw new IllegalArgumentException("Invalid account ID");
		// Group 2 holds the name from the ASCII branch; group 3 is read only when group 2 is null.
		String name = (m.group(2) == null ? m.group(3) : m.group(2)).trim();
		if (name.isEmpty() || name.matches(".*[0-9()\uFF08\uFF09].*"))
			throw new IllegalArgumentException("Invalid account name");
		return name;
	}

	/**
	 * Returns the person id the server confirms for the code. server is joined to the path as is,
	 * so it needs its trailing slash.
	 */
	public static int verify(String server, String code) throws Exception {
		// Checks the code format before any network use; the parsed name is discarded.
		username(code);
		URL url = new URL(server + "products/mobileSync/activate");
		if (!"https".equals(url.getProtocol())
				&& (!"http".equals(url.getProtocol()) || !"localhost".equals(url.getHost()) && !"127.0.0.1".equals(url.getHost())))
			throw new IOException("Activation requires HTTPS");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		try {
			c.setConnectTimeout(10_000);
			c.setReadTimeout(15_000);
			// Redirects are not followed, so a 3xx reply reaches the status check below and fails.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setUseCaches(false);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			c.setRequestProperty("User-Agent", "Dalvik/2.1.0 (Linux; U; Android 13; JustPrint/1.0)");
			byte[] b = new JSONObject().put("licence", code.trim()).put("verifyBigBang", true).toString()
					.getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = c.getOutputStream()) {
				out.write(b);
			}
			if (c.getResponseCode() != 200)
				throw new IOException("BigBang activation failed (HTTP " + c.getResponseCode() + ")");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buffer = new byte[1024];
				// Reads in 1024-byte chunks and aborts once the body would pass 8192 bytes, e.g.
				// 8000 buffered plus a 1024-byte read gives 9024 and throws.
				for (int read; (read = in.read(buffer)) != -1;)
					if (bytes.size() + read > 8192)
						throw new IOException("Invalid activation response");
					else
						bytes.write(buffer, 0, read);
			}
			JSONObject j = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			// Uses activationVerified, falling back to bigBangVerified only when the first key is
			// absent or not a boolean; false or both missing fails.
			if (!j.optBoolean("activationVerified", j.optBoolean("bigBangVerified", false)))
				throw new IOException("Server must support verified desktop activation");
			long id = j.getLong("personId");
			// Recomputes the id as the text before the first ASCII or full-width opening
			// parenthesis, so "12345(Alice)" expects 12345.
			long expected = Long.parseLong(code.trim().split("[\uFF08(]", 2)[0].trim());
			// Ids above Integer.MAX_VALUE are rejected so the int cast below cannot wrap.
			if (id <= 0 || id > Integer.MAX_VALUE || id != expected)
				throw new IOException("Activation identity mismatch");
			return (int) id;
		} finally {
			c.disconnect();
		}
	}

	/**
	 * Any failure in username or verify throws before a setting is written; on success it always
	 * returns true.
	 */
	public static boolean authenticate(String code) throws Exception {
		String name = username(code);
		String host = BarOption.getServerHost();
		// A blank or literal "null" host setting falls back to the built-in default server.
		if (host == null || host.trim().isEmpty() || "null".equalsIgnoreCase(host.trim()))
			host = "https://www.sync-server.example/";
		int id = verify(NetUtil.validateURL(host), code);
		BarOption.setLicense(String.valueOf(id));
		BarOption.setBillHeadInfo(name);
		BarOption.setActivateTimeLeft(String.valueOf(8640000000L));
		BarOption.setLastSuccessStr(String.valueOf(System.currentTimeMillis()));
		// The pending and account keys both get the new id while the initialized marker is
		// emptied. configurationRequired then sees id equal to the account id and differing from
		// the initialized id, so setup is reported as required until completeConfiguration runs.
		CustOpts.custOps.setKeyAndValue("bigbangSnapshotPending", String.valueOf(id));
		CustOpts.custOps.setKeyAndValue("bigbangAccountId", String.valueOf(id));
		CustOpts.custOps.setKeyAndValue("bigbangConfigInitialized", "");
		CustOpts.custOps.saveData();
		return true;
	}

	public static boolean pending() {
		String id = BarOption.getLicense();
		// True while the pending marker still equals the current license, that is, until complete
		// empties it.
		return id != null && id.equals(CustOpts.custOps.getValue("bigbangSnapshotPending"));
	}

	/**
	 * Returns false for a null or non-numeric license. A pending activation, or any
	 * catalog-<id>-*.json file in backups/activation, counts as a legacy snapshot. A missing
	 * directory makes listFiles return null, which counts as no snapshot.
	 */
	public static boolean needsConfiguration() {
		String id = BarOption.getLicense();
		if (id == null || !id.matches("[0-9]+"))
			return false;
		File[] snapshots = new File("backups/activation")
				.listFiles((dir, name) -> name.startsWith("catalog-" + id + "-") && name.endsWith(".json"));
		// String.valueOf turns a missing value into the text "null", which never equals a numeric
		// id.
		return configurationRequired(id, String.valueOf(CustOpts.custOps.getValue("bigbangAccountId")),
				String.valueOf(CustOpts.custOps.getValue("bigbangConfigInitialized")),
				pending() || snapshots != null && snapshots.length > 0);
	}

	/**
	 * Setup is needed when the id is numeric and is not the initialized id, and it either matches
	 * the account id or a legacy snapshot exists. Example: id 42, account 42 and initialized ""
	 * give true; once initialized is 42 the result is false.
	 */
	static boolean configurationRequired(String id, String accountId, String initializedId, boolean legacySnapshot) {
		return id != null && id.matches("[0-9]+") && !id.equals(initializedId)
				&& (id.equals(accountId) || legacySnapshot);
	}

	public static boolean needsInitialization() {
		return pending() || needsConfiguration();
	}

	/**
	 * Stores the current license as both the account and the configured id, which makes
	 * configurationRequired false for it.
	 */
	public static void completeConfiguration() {
		CustOpts.custOps.setKeyAndValue("bigbangAccountId", BarOption.getLicense());
		CustOpts.custOps.setKeyAndValue("bigbangConfigInitialized", BarOption.getLicense());
		CustOpts.custOps.saveData();
	}

	/**
	 * Empties only the pending marker; configuration state stays, so needsInitialization can still
	 * be true.
	 */
	public static void complete() {
		CustOpts.custOps.setKeyAndValue("bigbangSnapshotPending", "");
		CustOpts.custOps.saveData();
	}
}
