package org.fentaro.client.platform.bar.net.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Opens the table of a new order, making its DINING_TABLE row first when there is none. */
public class CreateNewOrderAction {
	private CreateNewOrderAction() {}

	/** The table named tableName exists afterwards and is open (STATUS 1) since openTime. */
	public static void makeSureTableExistsAndOpened(String tableName, String openTime) {
		try (PreparedStatement update = PIMDBModel.getConnection().prepareStatement("UPDATE DINING_TABLE SET STATUS = 1, OPENTIME = ? WHERE NAME = ?")) {
			update.setString(1, openTime);
			update.setString(2, tableName);
			if (update.executeUpdate() > 0) return;
			// no place or size: the tables screen places it
			try (PreparedStatement insert = PIMDBModel.getConnection().prepareStatement("INSERT INTO DINING_TABLE (NAME, OPENTIME, STATUS) VALUES (?, ?, 1)")) {
				insert.setString(1, tableName);
				insert.setString(2, openTime);
				insert.executeUpdate();
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}
}
