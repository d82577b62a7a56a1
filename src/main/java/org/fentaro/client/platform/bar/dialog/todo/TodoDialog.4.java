package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.Point;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.DefaultTableModel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class TodoDialog extends JDialog {
    private JTable table;
    private DefaultTableModel model;

    private JCheckBox ckAllTasks;

    private JComboBox<String> cbVisibility;
    private JComboBox<EmployeeOption> cbEmployee;

    private static class EmployeeOption {
        final int id; final String name;
        EmployeeOption(int id, String name) { this.id = id; this.name = name; }
        @Override
        public String toString() { return name; }
    }

    private static class TodoScope {
        final String visibility;
        final int assignedEmployeeId;
        final int minUserType;

        TodoScope(String visibility, int assignedEmployeeId, int minUserType) {
            this.visibility = visibility;
            this.assignedEmployeeId = assignedEmployeeId;
            this.minUserType = minUserType;
        }
    }

    private boolean todoExists(String task, String schedule) throws SQLException {
        final String sql = "SELECT COUNT(*) FROM TODO WHERE TASK=? AND SCHEDULE=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            ps.setString(2, schedule);
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row. A null SCHEDULE never matches "SCHEDULE=?" in
                // SQL, so a task without a schedule always reports false.
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    private void updateTask(int id, String task, String schedule) throws SQLException {
        // This overload resets the scope to everyone: VISIBILITY 'ALL', employee 0 and minimum
        // user type 0. It overwrites any existing restriction.
        updateTask(id, task, schedule, "ALL", 0, 0);
    }

    private void updateTask(int id, String task, String schedule, String visibility,
                            int assignedEmployeeId, int minUserType) throws SQLException {
        final String sql = "UPDATE TODO SET TASK=?, SCHEDULE=?, VISIBILITY=?, ASSIGNED_EMPLOYEE_ID=?, MIN_USER_TYPE=? WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            // An empty schedule is stored as NULL, not as an empty string.
            if (schedule != null && !schedule.isEmpty()) {
                ps.setString(2, schedule);
            } else {
                ps.setNull(2, java.sql.Types.VARCHAR);
            }
            ps.setString(3, normalizeVisibility(visibility));
            // Negative ids and user types are clamped to 0, which the queries treat the same as
            // "not set".
            ps.setInt(4, Math.max(0, assignedEmployeeId));
            ps.setInt(5, Math.max(0, minUserType));
            ps.setInt(6, id);
            ps.executeUpdate();
        }
    }

    /** Soft-hide a task by marking SCHEDULE as 'X|<original-schedule>'. */
    private void softHideSeries(int id) throws SQLException {
        // softHideSeries does not check for an existing "X|" prefix, so calling it twice stores
        // "X|X|...". Callers such as softHideCompletedEmailTask must do that check.
        String original = getScheduleById(id);
        // A missing row or null schedule becomes the bare marker "X|". Any schedule with that
        // prefix is then filtered out by queryTodosAllNotHidden.
        if (original == null) original = ""; // avoid null-concat
        final String sql = "UPDATE TODO SET SCHEDULE=? WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, "X|" + original);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    /** Soft-hide an [EMAIL] task unless it is recurring or already hidden. */
    private void softHideCompletedEmailTask(int id, String task, String schedule) throws SQLException {
        if (id <= 0 || task == null || !task.trim().startsWith("[EMAIL]")) {
            return;
        }
        // Recurring ("R|") tasks stay visible. Already hidden ("X|") tasks are skipped so the
        // prefix is not nested. The check uses the schedule passed in, not the stored one.
        if (schedule == null || (!schedule.startsWith("R|") && !schedule.startsWith("X|"))) {
            softHideSeries(id);
        }
    }

    /** Read the raw SCHEDULE for a TODO row by id (used by soft-hide to preserve the original schedule). */
    private String getScheduleById(int id) throws SQLException {
        final String sql = "SELECT SCHEDULE FROM TODO WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }
        return null;
    }

    private void updateDone(int id, boolean done, String schedule) throws SQLException {
        final String sql = "UPDATE TODO SET DONE=?, DONE_AT=? WHERE ID=?";
        boolean isRecurring = (schedule != null && schedule.startsWith("R|"));

        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // For recurring todos, we never set DONE=true in the database
            // Instead, we set DONE=false and track DONE_AT to handle time-based display rules
            if (isRecurring) {
                // Recurring rows keep DONE=false so they come back each period. Only DONE_AT
                // records the completion.
                ps.setBoolean(1, false); // Always set DONE=false for recurring todos

                if (done) {
                    // Only set DONE_AT if marking as done
                    ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                } else {
                    // Clear DONE_AT if marking as undone
                    ps.setNull(2, java.sql.Types.TIMESTAMP);
                }
            } else {
                // For non-recurring todos, use the normal logic
                ps.setBoolean(1, done);
                if (done) {
                    ps.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                } else {
                    ps.setNull(2, java.sql.Types.TIMESTAMP);
                }
            }
            ps.setInt(3, id);
            ps.executeUpdate();
        }
    }

    private List<String[]> queryTodosAllNotHidden() {
        List<String[]> list = new ArrayList<>();
        // The COALESCE defaults match normalizeVisibility. A NULL visibility is shown to everyone.
        // A value other than ALL, EMPLOYEE or ROLE is shown to nobody.
        final String sql = "SELECT ID, TASK, SCHEDULE, COALESCE(DONE,FALSE) AS DONE, DONE_AT, CREATED_AT, " +
                "COALESCE(VISIBILITY,'ALL') AS VISIBILITY, COALESCE(ASSIGNED_EMPLOYEE_ID,0) AS ASSIGNED_EMPLOYEE_ID, " +
                "COALESCE(MIN_USER_TYPE,0) AS MIN_USER_TYPE " +
                "FROM TODO WHERE (SCHEDULE IS NULL OR SCHEDULE NOT LIKE 'X|%') " +
                "AND (VISIBILITY IS NULL OR VISIBILITY='ALL' " +
                "OR (VISIBILITY='EMPLOYEE' AND COALESCE(ASSIGNED_EMPLOYEE_ID,0)=?) " +
                "OR (VISIBILITY='ROLE' AND ? >= COALESCE(MIN_USER_TYPE,0))) " +
                "ORDER BY CREATED_AT DESC";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // Placeholder order matters. The first "?" is the employee match and the second is the
            // role threshold.
            ps.setInt(1, LoginDlg.USERID);
            ps.setInt(2, LoginDlg.getUSERTYPE());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The array layout is id, task, schedule, done, doneAt, createdAt, visibility,
                    // employeeId, minUserType. reloadData reads it by these indices.
                    list.add(new String[]{
                            String.valueOf(rs.getInt("ID")),
                            rs.getString("TASK"),
                            rs.getString("SCHEDULE"),
                            String.valueOf(rs.getBoolean("DONE")),
                            rs.getString("DONE_AT"),
                            String.valueOf(rs.getTimestamp("CREATED_AT")),
                            rs.getString("VISIBILITY"),
                            String.valueOf(rs.getInt("ASSIGNED_EMPLOYEE_ID")),
                            String.valueOf(rs.getInt("MIN_USER_TYPE"))
                    });
                }
            }
        } catch (SQLException e) {
            // After a query failure the list still gets the temporary reminders below.
            ErrorUtil.write(e);
        }

        // Add temporary reminders
        for (InventoryTodoReminder.TemporaryReminder tempReminder : InventoryTodoReminder.snapshot()) {
            // Temporary reminders are always visible to everyone and never done.
            list.add(new String[]{
                    String.valueOf(tempReminder.id),
                    tempReminder.task,
                    "Temporary", // Mark as temporary
                    "false", // Never done
                    null, // No done_at
                    java.sql.Timestamp.valueOf(tempReminder.createdAt).toString(), // Convert LocalDateTime back to timestamp string
                    "ALL",
                    "0",
                    "0"
            });
        }

        return list;
    }

    private TodoScope getSelectedTodoScope() {
        // Users below type 2 cannot restrict visibility, so whatever the combo shows, they always
        // save ALL.
        if (!canManageTodoVisibility()) {
            return new TodoScope("ALL", 0, 0);
        }
        // A null selection becomes "null" and falls through to ALL.
        String selected = cbVisibility == null ? "All" : String.valueOf(cbVisibility.getSelectedItem());
        if ("Manager+".equals(selected)) {
            // Type 2 is the same threshold that canManageTodoVisibility uses.
            return new TodoScope("ROLE",
                    0,
                    2);
        }
        if ("Employee".equals(selected)) {
            EmployeeOption option = cbEmployee == null ? null : (EmployeeOption) cbEmployee.getSelectedItem();
            int employeeId = option == null ? 0 : option.id;
            // With no employee chosen, the task is assigned to the logged-in user.
            if (employeeId <= 0) {
                employeeId = LoginDlg.USERID;
            }
            return new TodoScope("EMPLOYEE", employeeId, 0);
        }
        return new TodoScope("ALL", 0, 0);
    }

    private static boolean canManageTodoVisibility() {
        return LoginDlg.getUSERTYPE() >= 2;
    }

    private static String normalizeVisibility(String visibility) {
        if ("EMPLOYEE".equals(visibility) || "ROLE".equals(visibility)) {
            return visibility;
        }
        return "ALL";
    }

    private EmployeeOption[] loadEmployeeOptions() {
        List<EmployeeOption> employees = new ArrayList<>();
        // Only DELETED = -1 excludes an employee. NULL counts as active.
        final String sql = "SELECT ID, NNAME, FNAME, NAME, SUBJECT FROM EMPLOYEE "
                + "WHERE (DELETED IS NULL OR DELETED <> -1) ORDER BY ID";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int id = rs.getInt("ID");
                // The display name tries NNAME, then "FNAME NAME", then SUBJECT, then "Employee
                // #id". The last one means name is never null for a real row.
                String name = firstNonEmpty(rs.getString("NNAME"),
                        joinName(rs.getString("FNAME"), rs.getString("NAME")),
                        rs.getString("SUBJECT"),
                        "Employee #" + id);
                if (id > 0 && name != null && name.trim().length() > 0) {
                    employees.add(new EmployeeOption(id, name.trim()));
                }
            }
        } catch (Exception e) {
            ErrorUtil.write(e);
        }
        // The list is sorted by name, case-insensitively, whatever order the query returned.
        employees.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        // If no employees load, the current user is offered so the combo is never empty for a
        // logged-in user.
        if (employees.isEmpty() && LoginDlg.USERID > 0) {
            employees.add(new EmployeeOption(LoginDlg.USERID, "Current employee"));
        }
        return employees.toArray(new EmployeeOption[0]);
    }

    private static String firstNonEmpty(String... values) {
        if (values == null) return null;
        for (String value : values) {
            if (value != null && value.trim().length() > 0) return value.trim();
        }
        return null;
    }

    private static String joinName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        String joined = (first + " " + last).trim();
        return joined.length() == 0 ? null : joined;
    }

    private void restoreSelectionById(String id, boolean scrollToSelection) {
        if (id == null || id.isEmpty()) return;
        for (int r = 0; r < model.getRowCount(); r++) {
            // Column 1 holds the id. Column 0 holds the done flag.
            String rid = String.valueOf(model.getValueAt(r, 1));
            if (id.equals(rid)) {
                int viewRow = table.convertRowIndexToView(r);
                // convertRowIndexToView returns -1 when a sorter or filter hides the row. The
                // selection is then left unchanged.
                if (viewRow >= 0) {
                    table.getSelectionModel().setSelectionInterval(viewRow, viewRow);
                    if (scrollToSelection) {
                        table.scrollRectToVisible(table.getCellRect(viewRow, 0, true));
                    }
                }
                break;
            }
        }
    }

    private void reloadData() {
        reloadData(false);
    }

    private void reloadData(boolean preserveScrollPosition) {
        // preserve selected id (only if there exists a valid row)
        int sel = table.getSelectedRow();
        // The selected id must be read before setRowCount(0), because clearing the model also
        // clears the selection.
        int selModel = sel >= 0 ? table.convertRowIndexToModel(sel) : -1;
        String selId = (selModel >= 0 && selModel < model.getRowCount())
                ? String.valueOf(model.getValueAt(selModel, 1)) : null;

        // Scroll restoring only works when the table sits directly in a viewport, such as inside a
        // JScrollPane.
        JViewport viewport = table.getParent() instanceof JViewport ? (JViewport) table.getParent() : null;
        Point previousViewPosition = preserveScrollPosition && viewport != null
                ? viewport.getViewPosition() : null;

        List<String[]> rows = queryTodosAllNotHidden();
        LocalDateTime now = LocalDateTime.now();

        // ALL mode: show raw items in creation order
        if (ckAllTasks != null && ckAllTasks.isSelected()) {
            model.setRowCount(0);
            for (String[] row : rows) {
                String sched = row[2];
                boolean done = Boolean.parseBoolean(row[3]);
                // Skip completed items unless they are from repeated series
                if (done && (sched == null || !sched.startsWith("R|"))) continue;
                LocalDateTime doneAt = null;
                // A missing or unparseable DONE_AT is treated as never done.
                try { if (row[4] != null && !"null".equals(row[4])) doneAt = Timestamp.valueOf(row[4]).toLocalDateTime(); } catch (Exception ignored) {}
                // Recurring items take their done state from the green-today rule
                boolean effectiveDone = done;
                if (sched != null && sched.startsWith("R|")) {
                    effectiveDone = TodoUtility.shouldShowInGreenToday(sched, now, done, doneAt);
                }
                model.addRow(new Object[]{effectiveDone, row[0], row[1], (sched == null ? "" : sched),
                        row.length > 6 ? row[6] : "ALL",
                        row.length > 7 ? row[7] : "0",
                        row.length > 8 ? row[8] : "0"});
            }
            // When the scroll position is being preserved, scrolling to the selection would fight
            // restoreViewPosition.
            if (selId != null) restoreSelectionById(selId, !preserveScrollPosition);
            restoreViewPosition(viewport, previousViewPosition);
            updateAutoProcessButtonState();
            fireViewListeners();
            return;
        }

        // Active mode: show red (due), green (checked today + repeated series), omit hidden
        class Row { boolean done; String id; String task; String sched; String visibility; String employeeId; String minUserType; LocalDateTime due; }
        List<Row> view = new ArrayList<>();
        for (String[] r : rows) {
            String id = r[0];
            String task = r[1];
            String sched = r[2];
            boolean done = Boolean.parseBoolean(r[3]);
            String visibility = r.length > 6 ? r[6] : "ALL";
            String employeeId = r.length > 7 ? r[7] : "0";
            String minUserType = r.length > 8 ? r[8] : "0";
            LocalDateTime doneAt = null;
            try { if (r[4] != null && !"null".equals(r[4])) doneAt = Timestamp.valueOf(r[4]).toLocalDateTime(); } catch (Exception ignored) {}

            // Handle temporary reminders
            if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                // A temporary reminder is never done. It is dated by its creation time, or by now
                // if that cannot be parsed.
                Row rr = new Row(); rr.done=false; rr.id=id; rr.task=task; rr.sched="Temporary";
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType; // Set visibility fields for temporary reminders
                // Try to parse created_at, but don't fail if it's not available
                try { rr.due = Timestamp.valueOf(r[5]).toLocalDateTime(); } catch (Exception ignore) { rr.due = now; }
                view.add(rr);
                continue;
            }

            // The due check runs first, so a row matching both rules appears as pending. Rows
            // matching neither rule are not shown.
            if (TodoUtility.shouldShowAsDue(sched, now, done, doneAt)) {
                Row rr = new Row(); rr.done=false; rr.id=id; rr.task=task; rr.sched=(sched==null?"":sched);
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType;
                rr.due = TodoUtility.computeDueForNowOrOnce(sched, now); view.add(rr);
                continue;
            }
            if (TodoUtility.shouldShowInGreenToday(sched, now, done, doneAt)) {
                Row rr = new Row(); rr.done=true; rr.id=id; rr.task=task; rr.sched=(sched==null?"":sched);
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType;
                // A green row sorts by its completion time, or by now if none is recorded.
                rr.due = (doneAt!=null? doneAt : now); view.add(rr);
            }
        }

        // Sort: NOT done first, then DONE; within each group, due DESC
        view.sort((a,b) -> {
            // Pending rows come before done rows.
            int byDone = Boolean.compare(a.done, b.done); // false(0) first
            if (byDone != 0) return byDone;
            // Rows with a 'due' date first, then by date descending
            boolean aHasDue = a.due != null;
            boolean bHasDue = b.due != null;
            // Within a group, rows without a date go last.
            if (aHasDue && !bHasDue) return -1;
            if (!aHasDue && bHasDue) return 1;
            if (!aHasDue && !bHasDue) return 0;
            // List.sort is stable, so rows with equal dates keep the query order (newest created
            // first).
            return b.due.compareTo(a.due);
        });

        model.setRowCount(0);
        for (Row v : view) {
            model.addRow(new Object[]{v.done, v.id, v.task, v.sched,
                    v.visibility, v.employeeId, v.minUserType});
        }
        if (selId != null) restoreSelectionById(selId, !preserveScrollPosition);
        restoreViewPosition(viewport, previousViewPosition);
        updateAutoProcessButtonState();
        fireViewListeners();
    }

    private void restoreViewPosition(JViewport viewport, Point previousViewPosition) {
        if (viewport == null || previousViewPosition == null) {
            return;
        }

        // Clamp, because the rebuilt table may be shorter than before. Example: table height 400
        // and viewport height 300 give maxY 100, so an old y of 250 becomes 100.
        int maxX = Math.max(0, table.getWidth() - viewport.getExtentSize().width);
        int maxY = Math.max(0, table.getHeight() - viewport.getExtentSize().height);
        viewport.setViewPosition(new Point(Math.min(previousViewPosition.x, maxX),
                Math.min(previousViewPosition.y, maxY)));
    }

}
