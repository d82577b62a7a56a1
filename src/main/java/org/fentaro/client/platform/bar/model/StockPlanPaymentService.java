/*
 * Marks a stock-in or refund plan bill as paid: it checks the current status and tender, updates
 * the bill to its completed status, and gives that status to the bill's OUTPUT rows. The work runs
 * either as its own transaction or under a savepoint inside the caller's transaction, depending on
 * the connection's auto-commit mode.
 */
package org.fentaro.client.platform.bar.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Savepoint;

public final class StockPlanPaymentService {
    private StockPlanPaymentService() {}

    public static boolean isPending(int status) { return status == DBConsts.STOCKIN_PLAN || status == DBConsts.REFUND_PLAN; }

    public static boolean isCompleted(int status) { return status == DBConsts.STOCKIN_PLAN_COMPLETED || status == DBConsts.REFUND_PLAN_COMPLETED; }

    /**
     * Returns false without changing anything when the bill is missing or no longer has
     * expectedStatus, and throws on bad arguments or database errors.
     */
    public static boolean complete(Connection db, int billId, int expectedStatus, String tender,
                                   int total, int employeeId, String paidAt) throws SQLException {
        // The tender name is joined into a column name below, so only these four values can reach
        // the SQL, with "visa" giving visaReceived.
        if (!isPending(expectedStatus) || (!"cash".equals(tender) && !"debit".equals(tender)
                && !"visa".equals(tender) && !"master".equals(tender))) {
            throw new SQLException("Invalid stock plan payment");
        }
        // Each pending status has its own completed status, so a refund plan never becomes a
        // completed stock-in.
        int completedStatus = expectedStatus == DBConsts.STOCKIN_PLAN ? DBConsts.STOCKIN_PLAN_COMPLETED : DBConsts.REFUND_PLAN_COMPLETED;
        boolean originalAutoCommit = db.getAutoCommit();
        Savepoint savepoint = null;
        try {
            // With auto-commit on, the method runs and commits its own transaction; otherwise a
            // savepoint lets it undo only its own changes and leave the caller's transaction open.
            if (originalAutoCommit) db.setAutoCommit(false);
            else savepoint = db.setSavepoint();
            try (PreparedStatement bill = db.prepareStatement("UPDATE BILL SET " + tender
                    + "Received = ?, status = ?, createTime = ?, employeeId = ? WHERE id = ? AND status = ?")) {
                bill.setInt(1, total);
                bill.setInt(2, completedStatus);
                bill.setString(3, paidAt);
                bill.setInt(4, employeeId);
                bill.setInt(5, billId);
                bill.setInt(6, expectedStatus);
                // The status condition in the WHERE clause makes a second or concurrent call match
                // no row, so the bill is paid only once.
                if (bill.executeUpdate() != 1) return false;
            }
            try (PreparedStatement purchase = db.prepareStatement(
                    "UPDATE OUTPUT SET deleted = ? WHERE folderId = ? AND (deleted IS NULL OR deleted < ?)")) {
                purchase.setInt(1, completedStatus);
                purchase.setInt(2, billId);
                purchase.setInt(3, 60);
                purchase.executeUpdate();
            }
            if (originalAutoCommit) db.commit();
            return true;
        } catch (SQLException ex) {
            // The undo matches how the work was started: a full rollback of the method's own
            // transaction, or a rollback to the savepoint inside the caller's.
            if (originalAutoCommit) db.rollback(); else if (savepoint != null) db.rollback(savepoint);
            throw ex;
        } finally {
            // Auto-commit goes back on only when the method turned it off, and a caller's
            // transaction is left open with the savepoint released.
            if (originalAutoCommit) db.setAutoCommit(true);
            else if (savepoint != null) db.releaseSavepoint(savepoint);
        }
    }
}
