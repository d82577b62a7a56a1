/*
 * Moves legacy employee records into contacts one category at a time, guarded by static flags.
 * Each ensure method is synchronized on the class, so the three migrations never overlap. Once
 * migrateCategory returns, its flag stops further attempts for the life of the process, whether
 * the migration succeeded or not. migrateCategory copies rows not yet in CONTACT, then deletes
 * from EMPLOYEE only the rows whose copy exists in the target folder.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Copies employees of the VIP, Client and SRP categories into the matching
 * CONTACT folders and then removes them from EMPLOYEE, once per category.
 */
public final class LegacyContactMigrationSupport {
	private static boolean vipMigrated;
	private static boolean clientMigrated;
	private static boolean srpMigrated;

	private LegacyContactMigrationSupport() {
	}

	public static synchronized void ensureVipContactsMigrated() {
		if (vipMigrated) return;
		migrateCategory("VIP", 102);
		vipMigrated = true;
	}

	public static synchronized void ensureClientContactsMigrated() {
		if (clientMigrated) return;
		migrateCategory("Client", 103);
		clientMigrated = true;
	}

	public static synchronized void ensureSrpContactsMigrated() {
		if (srpMigrated) return;
		migrateCategory("SRP", 104);
		srpMigrated = true;
	}

	private static void migrateCategory(String employeeCategory, int targetFolderId) {
		// NOT EXISTS skips employees whose ID is already a contact, so a rerun after a restart
		// inserts no duplicates.
		final String selectSql =
				"SELECT ID, DELETED, SUBJECT, CONTENT, FNAME, NAME, NNAME, TITLE, PHONE, ADDRESS, "
						+ "CPHONE, EMAIL, CNUMBER, CTOOL, WEBPAGE, SEX, RELATION, CATEGORY, PHOTO, "
						+ "BIRTHDAY, ANNIVERSARYTYPE, ANNIVERSARY, SALARY "
						+ "FROM EMPLOYEE e "
						+ "WHERE CATEGORY = ? "
						+ "AND NOT EXISTS (SELECT 1 FROM CONTACT c WHERE c.ID = e.ID)";
		final String insertSql =
				"INSERT INTO CONTACT("
						+ "ID, DELETED, FOLDERID, SUBJECT, CONTENT, FNAME, NAME, NNAME, TITLE, PHONE, "
						+ "ATTRESS, CPHONE, EMAIL, CNUMBER, CTOOL, WP, SEX, RELATION, CATEGORY, PHOTO, "
						+ "BIRTHDAY, ANNIVERSARYTYPE, ANNIVERSARY, TYPE, MEMBERLIST, HOMEPOSTCODE, ACCOUNT"
						+ ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// An employee whose ID already belongs to a contact in another folder fails this check and
		// stays in EMPLOYEE.
		final String deleteSql =
				"DELETE FROM EMPLOYEE WHERE CATEGORY = ? "
						+ "AND EXISTS ("
						+ "   SELECT 1 FROM CONTACT c "
						+ "   WHERE c.ID = EMPLOYEE.ID AND c.FOLDERID = ?"
						+ ")";

		// try-with-resources closes the statements and the connection returned by getConnection
		// when the method ends.
		try (Connection conn = PIMDBModel.getConnection();
			 PreparedStatement selectPs = conn.prepareStatement(selectSql);
			 PreparedStatement insertPs = conn.prepareStatement(insertSql);
			 PreparedStatement deletePs = conn.prepareStatement(deleteSql)) {
			selectPs.setString(1, employeeCategory);
			try (ResultSet rs = selectPs.executeQuery()) {
				while (rs.next()) {
					// Columns map by position: ADDRESS goes to ATTRESS, WEBPAGE to WP and SALARY
					// to ACCOUNT, while TYPE is false and MEMBERLIST and HOMEPOSTCODE are null.
					insertPs.setInt(1, rs.getInt("ID"));
					// Under JDBC getter rules a null DELETED or SEX reads as false, and a null
					// SALARY reads as 0.
					insertPs.setBoolean(2, rs.getBoolean("DELETED"));
					insertPs.setInt(3, targetFolderId);
					insertPs.setString(4, rs.getString("SUBJECT"));
					insertPs.setString(5, rs.getString("CONTENT"));
					insertPs.setString(6, rs.getString("FNAME"));
					insertPs.setString(7, rs.getString("NAME"));
					insertPs.setString(8, rs.getString("NNAME"));
					insertPs.setString(9, rs.getString("TITLE"));
					insertPs.setString(10, rs.getString("PHONE"));
					insertPs.setString(11, rs.getString("ADDRESS"));
					insertPs.setString(12, rs.getString("CPHONE"));
					insertPs.setString(13, rs.getString("EMAIL"));
					insertPs.setString(14, rs.getString("CNUMBER"));
					insertPs.setString(15, rs.getString("CTOOL"));
					insertPs.setString(16, rs.getString("WEBPAGE"));
					insertPs.setBoolean(17, rs.getBoolean("SEX"));
					insertPs.setString(18, rs.getString("RELATION"));
					insertPs.setString(19, rs.getString("CATEGORY"));
					insertPs.setBytes(20, rs.getBytes("PHOTO"));
					insertPs.setTimestamp(21, rs.getTimestamp("BIRTHDAY"));
					insertPs.setString(22, rs.getString("ANNIVERSARYTYPE"));
					insertPs.setTimestamp(23, rs.getTimestamp("ANNIVERSARY"));
					insertPs.setBoolean(24, false);
					insertPs.setString(25, null);
					insertPs.setString(26, null);
					insertPs.setInt(27, rs.getInt("SALARY"));
					insertPs.executeUpdate();
				}
			}
			// Reached only if every insert succeeded; any exception skips the delete and is logged
			// rather than rethrown.
			deletePs.setString(1, employeeCategory);
			deletePs.setInt(2, targetFolderId);
			deletePs.executeUpdate();
		} catch (Exception exception) {
			ErrorUtil.write(exception);
		}
	}
}
