/*
 * Creates the app_user_config table on the cloud database when it is absent, and writes
 * configuration key-value pairs into it in one batch, inserting new keys and overwriting existing
 * ones. upsertMany validates its arguments, calls ensureSchema on every non-empty call, then binds
 * one batched row per key. Both methods close their statement quietly, so a close error never
 * surfaces.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Remote (cloud) config store API for app_user_config.
 *
 * Key: PRIMARY KEY(store_id, license, cfg_key)
 * Update: UPSERTs via ON DUPLICATE KEY UPDATE.
 *
 * "Remote" means provided Connection points to the cloud DB.
 */
public final class RemoteConfigKVStore {

	private RemoteConfigKVStore() {}

	/**
	 * CREATE TABLE IF NOT EXISTS makes repeated calls idempotent, so it can run before each write.
	 * The DDL uses MySQL syntax, and the database maintains updated_at itself.
	 */
	public static void ensureSchema(Connection remoteConn) throws SQLException {
		if (remoteConn == null) {
			throw new IllegalArgumentException("remoteConn is null");
		}
		Statement st = null;
		try {
			st = remoteConn.createStatement();
			st.execute(
                    "CREATE TABLE IF NOT EXISTS app_user_config ( " +
                        "store_id VARCHAR(64) NOT NULL, " +
                        "license  VARCHAR(128) NOT NULL, " +
                        "cfg_key  VARCHAR(128) NOT NULL, " +
                        "cfg_value TEXT NOT NULL, " +
                        "updated_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP, " +
                        "PRIMARY KEY (store_id, license, cfg_key)" +
                        ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4"
                );
		} finally {
			closeQuietly(st);
		}
    }


	/**
	 * UPSERT many keys in one batch.
	 *
	 * @param storeId  multi-tenant / store isolation; if null/blank -> "default"
	 * @param changedBy not stored
	 * @param kv       key-values; null/empty => no-op
	 */
	public static void upsertMany(
			Connection remoteConn,
			String storeId,
			String license,
			String changedBy,
			Map<String, String> kv
	) throws SQLException {

		if (remoteConn == null) {
			throw new IllegalArgumentException("remoteConn is null");
		}
		if (isBlank(storeId)) {
			storeId = "default";
		}
		if (isBlank(license)) {
			throw new IllegalArgumentException("license is blank");
		}
		if (kv == null || kv.isEmpty()) {
			return;
		}

		// Runs after the early returns, so an empty map neither touches nor creates the table.
		ensureSchema(remoteConn);

		PreparedStatement ps = null;
		try {
			// Setting updated_at explicitly refreshes it on every upsert, even when cfg_value is
			// unchanged and the column's ON UPDATE clause would not fire.
			ps = remoteConn.prepareStatement(
					"INSERT INTO app_user_config(store_id, license, cfg_key, cfg_value) VALUES(?,?,?,?) " +
						"ON DUPLICATE KEY UPDATE cfg_value=VALUES(cfg_value), updated_at=CURRENT_TIMESTAMP"
			);

			// Rows with blank keys are skipped, and every row gets the same store and license, so
			// one call writes to a single tenant. Example: {"a":"1", " ":"x", "b":null} batches
			// a=1 and b="".
			for (Map.Entry<String, String> e : kv.entrySet()) {
				String key = e.getKey();
				if (isBlank(key)) continue;

				String val = e.getValue();
				// cfg_value is NOT NULL, so a null value is stored as an empty string.
				if (val == null) val = "";

				ps.setString(1, storeId);
                ps.setString(2, license);
                ps.setString(3, key);
                ps.setString(4, val);
                ps.addBatch();
			}

			ps.executeBatch();

		} finally {
			closeQuietly(ps);
		}
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/**
	 * Close failures are swallowed so they cannot replace an exception already thrown from the try
	 * block.
	 */
	private static void closeQuietly(AutoCloseable c) {
		try { if (c != null) c.close(); } catch (Exception ignored) {}
	}
}
