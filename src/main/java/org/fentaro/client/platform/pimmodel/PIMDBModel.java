package org.fentaro.client.platform.pimmodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.contact.ContactDefaultViews;

/** Shared SQL access to the local database for every screen, and the reading of contact records. */
public class PIMDBModel {

	/** The one shared connection; closing it leaves it usable for the others. */
	public static Connection getConnection() {
		return PIMDBConnecter.instance.getConnection();
	}

	/** A new statement on the shared connection. */
	public static Statement getStatement() throws SQLException {
		return getConnection().createStatement();
	}

	/** A new scrollable, read-only statement on the shared connection. */
	public static Statement getReadOnlyStatement() throws SQLException {
		return getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	/**
	 * The CONTACT row with this id in this folder as a record of the app: column
	 * ContactDefaultViews.FIELDS[i] under PIMPool key i, NULL columns left out. Null when there is
	 * no such row or it cannot be read.
	 */
	public PIMRecord selectRecord(int appIndex, int recordId, int folderId) {
		try (PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM CONTACT WHERE ID = ? AND FOLDERID = ?")) {
			ps.setInt(1, recordId);
			ps.setInt(2, folderId);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) return null;
				PIMRecord rec = new PIMRecord();
				rec.setAppIndex(appIndex);
				rec.setRecordID(recordId);
				for (int i = 0; i < ContactDefaultViews.FIELDS.length; i++)
					rec.setFieldValue(PIMPool.pool.getKey(i), rs.getObject(ContactDefaultViews.FIELDS[i]));
				rec.setDeleted(rs.getBoolean(ContactDefaultViews.FIELDS[1]));
				return rec;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return null;
		}
	}
}
