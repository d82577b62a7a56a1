/*
 * Saves a combo rule as a single CustomizedRule row keyed by its trimmed name, inside one unit of
 * work on the caller's connection. save finds or creates the row and deletes any other rows whose
 * trimmed name matches. It then moves that row to display position 1, pushes every other
 * positioned row down by one, and writes the content. With auto-commit on it runs its own
 * transaction; otherwise it nests under a savepoint, so a failure undoes only its own changes and
 * leaves the caller's transaction open.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public final class ComboRuleStore {
    private ComboRuleStore() {
    }

    public static void save(Connection con, String ruleName, String content, int action, int data) throws SQLException {
        // A null ruleName throws NullPointerException here, and both checks run before any
        // transaction setup, so nothing needs undoing.
        ruleName = ruleName.trim();
        if (ruleName.isEmpty() || data <= 0) {
            throw new IllegalArgumentException("Invalid combo rule");
        }

        boolean autoCommit = con.getAutoCommit();
        Savepoint sp = null;

        if (autoCommit) {
            con.setAutoCommit(false);
        } else {
            sp = con.setSavepoint();
        }

        try {
            Integer ruleId = null;
            try (PreparedStatement find = con.prepareStatement(
                    "SELECT id FROM CustomizedRule WHERE TRIM(ruleName) = ? ORDER BY id DESC")) {
                find.setString(1, ruleName);
                try (ResultSet rs = find.executeQuery()) {
                    // Descending order keeps the newest duplicate: rows 3 " Foo" and 7 "Foo" both
                    // match "Foo", so 7 is used and 3 is deleted below.
                    if (rs.next()) {
                        ruleId = rs.getInt(1);
                    }
                }
            }

            if (ruleId == null) {
                int nextId;
                // On an empty table COALESCE yields 0, so the first rule gets id 1.
                try (Statement st = con.createStatement();
                     ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(id), 0) + 1 FROM CustomizedRule")) {
                    rs.next();
                    nextId = rs.getInt(1);
                }

                try (PreparedStatement insert = con.prepareStatement(
                        "INSERT INTO CustomizedRule (id, ruleName) VALUES (?, ?)")) {
                    insert.setInt(1, nextId);
                    insert.setString(2, ruleName);
                    insert.executeUpdate();
                }
                ruleId = nextId;
            }

            try (PreparedStatement cleanup = con.prepareStatement(
                    "DELETE FROM CustomizedRule WHERE TRIM(ruleName) = ? AND id <> ?")) {
                cleanup.setString(1, ruleName);
                cleanup.setInt(2, ruleId);
                cleanup.executeUpdate();
            }

            // Rows at dspIdx 1 and 2 become 2 and 3, while rows at 0 keep 0, so the saved rule
            // alone takes position 1.
            try (PreparedStatement shiftOthers = con.prepareStatement(
                    "UPDATE CustomizedRule SET dspIdx = dspIdx + 1 WHERE dspIdx > 0 AND id <> ?")) {
                shiftOthers.setInt(1, ruleId);
                shiftOthers.executeUpdate();
            }

            try (PreparedStatement update = con.prepareStatement(
                    "UPDATE CustomizedRule SET ruleName=?, content=?, action=?, ext1=?, status=0, dspIdx=1 WHERE id=?")) {
                update.setString(1, ruleName);
                update.setString(2, content);
                update.setInt(3, action);
                update.setString(4, String.valueOf(data));
                update.setInt(5, ruleId);
                update.executeUpdate();
            }

            if (autoCommit) {
                con.commit();
            } else {
                con.releaseSavepoint(sp);
            }
        } catch (SQLException | RuntimeException exception) {
            try {
                if (autoCommit) {
                    con.rollback();
                } else {
                    con.rollback(sp);
                }
            } catch (SQLException rollbackException) {
                exception.addSuppressed(rollbackException);
            }
            throw exception;
        } finally {
            // Auto-commit is restored only when this method turned it off, and only after the
            // commit or rollback.
            if (autoCommit) {
                con.setAutoCommit(true);
            }
        }
    }
}
