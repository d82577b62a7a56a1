/*
 * Looks up one product by its name, code or mnemonic and writes integer column values to that row
 * in a single conditional update. apply first selects the ID and requires exactly one match. It
 * then builds an UPDATE from the command's column map and repeats the same lookup beside the ID in
 * the WHERE clause, so a row that no longer matches the text updates nothing and raises an
 * exception. It returns the ID of the updated product.
 */
package org.fentaro.client.platform.bar.net.inventory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public final class StockTextStore {

	private StockTextStore() {
	}

	public static int apply(Connection connection, StockTextCommand command) throws SQLException {
		// Rows whose DELETED is 1000 or more are skipped. Stored values are trimmed; subject and
		// mnemonic compare case-insensitively and code exactly. The same product text fills all
		// three placeholders.
		String lookup = "(DELETED IS NULL OR DELETED < 1000) AND (UPPER(TRIM(SUBJECT))=UPPER(?) OR TRIM(CODE)=? "
			+ "OR UPPER(TRIM(MNEMONIC))=UPPER(?))";
		int productId;
		try (PreparedStatement select = connection.prepareStatement("SELECT ID FROM PRODUCT WHERE " + lookup)) {
			select.setString(1, command.product);
			select.setString(2, command.product);
			select.setString(3, command.product);
			try (ResultSet result = select.executeQuery()) {
				if (!result.next())
					throw new IllegalArgumentException("没有找到产品，请输入产品完整名称或完整条码。");
				productId = result.getInt(1);
				// A second row means the text is ambiguous, so it is rejected rather than taking
				// the first match.
				if (result.next())
					throw new IllegalArgumentException("匹配到多个产品，请使用唯一的完整条码。");
			}
		}

		StringBuilder update = new StringBuilder("UPDATE PRODUCT SET ");
		for (String column : command.values.keySet()) {
			// Only before the first column does the builder still end in the space of "SET ", so
			// each later column gets a comma: columns A and B give "SET A=?,B=?".
			if (update.charAt(update.length() - 1) != ' ')
				update.append(',');
			update.append(column).append("=?");
		}
		update.append(",LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND ").append(lookup);
		try (PreparedStatement statement = connection.prepareStatement(update.toString())) {
			int index = 1;
			// Binding relies on entrySet visiting the map in the same order keySet did while the
			// column list was built.
			for (Map.Entry<String, Integer> value : command.values.entrySet())
				statement.setInt(index++, value.getValue());
			statement.setInt(index++, productId);
			statement.setString(index++, command.product);
			statement.setString(index++, command.product);
			statement.setString(index, command.product);
			// Zero rows means the product changed between the select and the update.
			if (statement.executeUpdate() != 1)
				throw new IllegalArgumentException("产品已变更，请重新输入。");
		}
		return productId;
	}
}
