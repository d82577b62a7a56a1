package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.CardLayout;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class TodoDialog extends JDialog {
    private JTable table;
    private DefaultTableModel model;

    // Form controls
    private JTextArea taTask;
    private JButton btnAction;
    private JComboBox<String> cbVisibility;
    private JComboBox<EmployeeOption> cbEmployee;

    // Schedule UI
    private JPanel scheduleRegion;
    private JRadioButton rbOnce, rbRecurring;
    private JPanel scheduleCards; private CardLayout scheduleCardLayout; // ONCE / RECUR
    private JSpinner spOnceDate, spOnceTime;
    private JSpinner spRecTime; private JComboBox<String> cbFreq;
    private JPanel recurCards; private CardLayout recurCardLayout; // D / W / 2W / M / M# / Y
    // checkboxes per visible set
    private JCheckBox[] cksWeekW; // MO..SU
    private JCheckBox[] cksWeek2W;

    private static final String[] WEEK_KEYS = {"MO","TU","WE","TH","FR","SA","SU"};

    private JSpinner spMonthDay; // 1..31

    private JComboBox<String> cbOrdinal; // 1st,2nd,3rd,4th,Last
    private JComboBox<String> cbOrdinalDow; // MO..SU

    private JComboBox<String> cbYearMonth; // Jan..Dec
    private JSpinner spYearDay; // 1..31

    /**
     * Builds the SCHEDULE text that onRowSelected parses back, so both must change together. The
     * formats are "ONCE|yyyy-MM-dd HH:mm", "R|D|HH:mm", "R|W|HH:mm|MO,WE" (or "2W"),
     * "R|M|HH:mm|DAY=15", "R|M#|HH:mm|NTH=2|DOW=TU" and "R|Y|HH:mm|MON=3|DAY=15".
     */
    private String buildScheduleString() {
        if (rbOnce.isSelected()) {
            DateTimeFormatter fDate = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            DateTimeFormatter fTime = DateTimeFormatter.ofPattern("HH:mm");
            LocalDate date = toLocalDate(spOnceDate);
            LocalTime time = toLocalTime(spOnceTime);
            return "ONCE|" + date.format(fDate) + " " + time.format(fTime);
        } else {
            String freq = (String) cbFreq.getSelectedItem();
            if (freq == null) freq = "D";
            DateTimeFormatter fTime = DateTimeFormatter.ofPattern("HH:mm");
            String time = toLocalTime(spRecTime).format(fTime);
            switch (freq) {
                case "D": return "R|D|" + time;
                case "W":
                case "2W": {
                    String bydays = collectWeekdays(freq);
                    // With no weekday checked the trailing field is left out entirely. The parser
                    // treats a missing fourth field as "no days".
                    return "R|" + freq + "|" + time + (bydays.isEmpty() ? "" : ("|"+bydays));
                }
                case "M": {
                    int dom = (Integer) spMonthDay.getValue();
                    return "R|M|" + time + "|DAY="+dom;
                }
                case "M#": {
                    // "Last" is stored as -1. On reading, -1 maps back to "Last", 1 to 3 map to
                    // their ordinals, and any other number shows as "4th".
                    int ord = ordinalToInt((String) cbOrdinal.getSelectedItem());
                    // The selected index is used directly into WEEK_KEYS. This needs a selection,
                    // and the combo items must be in the same MO..SU order.
                    String dowKey = WEEK_KEYS[cbOrdinalDow.getSelectedIndex()];
                    return "R|M#|" + time + "|NTH="+ord+"|DOW="+dowKey;
                }
                case "Y": {
                    int mon = cbYearMonth.getSelectedIndex()+1; // Jan=1
                    int day = (Integer) spYearDay.getValue();
                    return "R|Y|" + time + "|MON="+mon+"|DAY="+day;
                }
                default: return "R|D|" + time;
            }
        }
    }

    private String collectWeekdays(String freq) {
        StringBuilder sb = new StringBuilder();
        // Weekly and two-weekly have separate checkbox sets. Both are indexed by WEEK_KEYS order
        // and must hold at least seven boxes.
        JCheckBox[] src = "2W".equals(freq) ? cksWeek2W : cksWeekW;
        for (int i=0;i<7;i++) {
            if (src[i].isSelected()) {
                if (sb.length()>0) sb.append(",");
                sb.append(WEEK_KEYS[i]);
            }
        }
        return sb.toString();
    }

    private static int ordinalToInt(String ord) {
        if (ord == null) return 1;
        switch (ord) {
            case "1st": return 1;
            case "2nd": return 2;
            case "3rd": return 3;
            case "4th": return 4;
            case "Last": return -1;
            default: return 1;
        }
    }

    /**
     * The spinner's Date is read in the system default zone, the same zone setDateSpinner writes
     * with.
     */
    private static LocalDate toLocalDate(JSpinner dateSpinner) {
        Date d = (Date) dateSpinner.getValue();
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The time is cut to whole minutes so it matches the HH:mm text and round-trips unchanged.
     */
    private static LocalTime toLocalTime(JSpinner timeSpinner) {
        Date d = (Date) timeSpinner.getValue();
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0);
    }

    private static void setDateSpinner(JSpinner spinner, LocalDate date) {
        if (date == null) return;
        ZonedDateTime zdt = date.atStartOfDay(ZoneId.systemDefault());
        spinner.setValue(Date.from(zdt.toInstant()));
    }

    /**
     * Only the time of day matters here. Today's date is just an anchor to build the Date.
     */
    private static void setTimeSpinner(JSpinner spinner, LocalTime time) {
        if (time == null) return;
        LocalDate today = LocalDate.now();
        ZonedDateTime zdt = ZonedDateTime.of(today, time.withSecond(0).withNano(0), ZoneId.systemDefault());
        spinner.setValue(Date.from(zdt.toInstant()));
    }

    /** Row selected: populate the task text, visibility controls and ONCE/RECUR schedule states (card layout + fields) */
    private void onRowSelected(ListSelectionEvent ev) {
        // Ignores intermediate events so the editor is filled once per selection change.
        if (ev.getValueIsAdjusting()) return;
        int row = table.getSelectedRow();
        if (row < 0) {
            updateAutoProcessButtonState();
            return;
        }

        // Converts the view row to a model row, because sorting or filtering can reorder the view.
        // Model columns used here: 2 is the task, 3 the schedule, 4 visibility, 5 the assigned
        // employee and 6 the minimum user type.
        int modelRow = table.convertRowIndexToModel(row);
        String task = String.valueOf(model.getValueAt(modelRow, 2));
        String sched = (String) model.getValueAt(modelRow, 3);

        taTask.setText(task == null ? "" : task);
        populateVisibilityEditor(modelRow);
        updateAutoProcessButtonState();

        // Reset schedule UI to defaults
        rbOnce.setSelected(true);
        scheduleCardLayout.show(scheduleCards, "ONCE");
        // Clear recurring checkboxes (both sets for simplicity)
        for (JCheckBox ck : cksWeekW) ck.setSelected(false);
        for (JCheckBox ck : cksWeek2W) ck.setSelected(false);

        if (sched == null || sched.isEmpty()) {
            return;
        }
        try {
            if (sched.startsWith("ONCE|")) {
                String s = sched.substring(5).trim();
                LocalDate date; LocalTime time;
                // A ONCE entry with only a date gets a default time of 09:00.
                if (s.contains(" ")) {
                    String[] dt = s.split("\\s+", 2);
                    date = LocalDate.parse(dt[0]);
                    time = LocalTime.parse(dt[1]);
                } else {
                    date = LocalDate.parse(s);
                    time = LocalTime.of(9,0);
                }
                rbOnce.setSelected(true);
                scheduleCardLayout.show(scheduleCards, "ONCE");
                setDateSpinner(spOnceDate, date);
                setTimeSpinner(spOnceTime, time);
            } else if (sched.startsWith("R|")) {
                rbRecurring.setSelected(true);
                scheduleCardLayout.show(scheduleCards, "RECUR");
                // The bar is escaped because split takes a regex. Fields are positional: parts[1]
                // is the frequency, parts[2] the time, and the extras follow in the fixed order
                // that buildScheduleString writes.
                String[] parts = sched.split("\\|"); // R | freq | time | extras...
                String freq = parts.length>1 ? parts[1] : "D";
                String timeStr = parts.length>2 ? parts[2] : "09:00";
                // time
                LocalTime time = LocalTime.parse(timeStr);
                setTimeSpinner(spRecTime, time);
                cbFreq.setSelectedItem(freq);
                // The recurring card names must equal the frequency codes D, W, 2W, M, M# and Y.
                // Otherwise the wrong card stays visible.
                recurCardLayout.show(recurCards, freq);
                // Prefill by freq
                switch (freq) {
                    case "W":
                    case "2W": {
                        JCheckBox[] target = "2W".equals(freq) ? cksWeek2W : cksWeekW;
                        // clear first
                        for (int i=0;i<target.length;i++) target[i].setSelected(false);
                        // parts[3] like MO,WE
                        if (parts.length>3 && parts[3]!=null && !parts[3].isEmpty()) {
                            String[] keys = parts[3].split(",");
                            for (String k : keys) {
                                for (int i=0;i<WEEK_KEYS.length;i++) {
                                    if (WEEK_KEYS[i].equalsIgnoreCase(k.trim())) { target[i].setSelected(true); break; }
                                }
                            }
                        }
                        break;
                    }
                    case "M": {
                        if (parts.length>3 && parts[3].startsWith("DAY=")) {
                            int day = Integer.parseInt(parts[3].substring(4));
                            // Clamped to the spinner range 1..31. For example, DAY=40 shows as 31
                            // and DAY=0 as 1.
                            spMonthDay.setValue(Math.max(1, Math.min(31, day)));
                        }
                        break;
                    }
                    case "M#": {
                        int nth = 1; String dow = "MO"; // defaults
                        if (parts.length>3 && parts[3].startsWith("NTH=")) nth = Integer.parseInt(parts[3].substring(4));
                        if (parts.length>4 && parts[4].startsWith("DOW=")) dow = parts[4].substring(4);
                        cbOrdinal.setSelectedItem(nth==-1?"Last":(nth==1?"1st":nth==2?"2nd":nth==3?"3rd":"4th"));
                        for (int i=0;i<WEEK_KEYS.length;i++) if (WEEK_KEYS[i].equalsIgnoreCase(dow)) { cbOrdinalDow.setSelectedIndex(i); break; }
                        break;
                    }
                    case "Y": {
                        // MON=1..12, DAY=1..31
                        int mon = 1, day = 1;
                        if (parts.length>3 && parts[3].startsWith("MON=")) mon = Integer.parseInt(parts[3].substring(4));
                        if (parts.length>4 && parts[4].startsWith("DAY=")) day = Integer.parseInt(parts[4].substring(4));
                        // The combo is zero-based while MON is 1-based, so MON=3 selects index 2.
                        // MON values below 1 fall back to January.
                        cbYearMonth.setSelectedIndex(Math.max(1,mon)-1);
                        spYearDay.setValue(Math.max(1, Math.min(31, day)));
                        break;
                    }
                    case "D":
                    default: break; // nothing else
                }
            }
        } catch (Exception ex) {
            ErrorUtil.write(ex);
        }
        scheduleRegion.revalidate();
        scheduleRegion.repaint();
    }

    private void updateAutoProcessButtonState() {
        // Returns quietly until the button, table and model all exist.
        if (btnAction == null || table == null || model == null) {
            return;
        }
        int row = table.getSelectedRow();
        String task = null;
        if (row >= 0) {
            int modelRow = table.convertRowIndexToModel(row);
            if (modelRow >= 0 && modelRow < model.getRowCount()) {
                task = String.valueOf(model.getValueAt(modelRow, 2));
            }
        }
        boolean canProcess = canAutoProcessTask(task);
        btnAction.setEnabled(canProcess);
        btnAction.setToolTipText(canProcess
                ? "Run the automatic process for the selected task."
                : "Select a task with a supported automatic process.");
    }

    /**
     * The action button is enabled when at least one of these checks accepts the task text.
     */
    private boolean canAutoProcessTask(String task) {
        return isEmailTask(task)
                || !extractLabattOrderDeadlines(task).isEmpty()
                || parseEmailDeliveryReminder(task) != null
                || extractInventoryVerifyProductName(task) != null
                || isBeerMovingTask(task)
                || extractOrderCategory(task) != null;
    }

    private boolean isEmailTask(String task) {
        // Uses Locale.ROOT so the upper-casing does not depend on the user's locale, such as
        // Turkish dotted i.
        return task != null && task.trim().toUpperCase(Locale.ROOT).startsWith("[EMAIL]");
    }

    private void openSelectedEmailInOutlook(String task) {
        // The button is disabled while the worker runs so a second click cannot start another run.
        // The finally block in done() re-evaluates it.
        btnAction.setEnabled(false);
        btnAction.setToolTipText("Opening the matching email in Outlook...");
        new SwingWorker<OutlookEmailLocator.Result, Void>() {
            @Override
            protected OutlookEmailLocator.Result doInBackground() {
                return OutlookEmailLocator.open(task);
            }

            @Override
            protected void done() {
                try {
                    OutlookEmailLocator.Result result = get();
                    // A dialog appears on failure, and also on success when the locator returned a
                    // message.
                    if (!result.opened || (result.message != null && result.message.length() > 0)) {
                        JOptionPane.showMessageDialog(TodoDialog.this,
                                result.message,
                                "Open Outlook Email",
                                result.opened ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                    }
                } catch (Exception ex) {
                    ErrorUtil.write(ex);
                    JOptionPane.showMessageDialog(TodoDialog.this,
                            "Unable to open the matching Outlook email.",
                            "Open Outlook Email",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    updateAutoProcessButtonState();
                }
            }
        }.execute();
    }

    private void markEmailReadInOutlook(String task) {
        // Runs with no UI feedback. A failure to mark as read is only logged.
        new SwingWorker<OutlookEmailLocator.Result, Void>() {
            @Override
            protected OutlookEmailLocator.Result doInBackground() {
                return OutlookEmailLocator.markRead(task);
            }

            @Override
            protected void done() {
                try {
                    OutlookEmailLocator.Result result = get();
                    if (!result.opened) {
                        ErrorUtil.write(new IllegalStateException("Unable to mark Outlook email read: " + result.message));
                    }
                } catch (Exception ex) {
                    ErrorUtil.write(ex);
                }
            }
        }.execute();
    }

    private void autoProcessEmailInOutlook(String task) {
        btnAction.setEnabled(false);
        btnAction.setToolTipText("Moving the email and printing attachments on the Canon printer...");
        new SwingWorker<OutlookEmailLocator.Result, Void>() {
            @Override
            protected OutlookEmailLocator.Result doInBackground() {
                return OutlookEmailLocator.autoProcess(task);
            }

            @Override
            protected void done() {
                try {
                    OutlookEmailLocator.Result result = get();
                    JOptionPane.showMessageDialog(TodoDialog.this,
                            result.message,
                            "Auto Process Email",
                            result.opened ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.WARNING_MESSAGE);
                } catch (Exception ex) {
                    ErrorUtil.write(ex);
                    JOptionPane.showMessageDialog(TodoDialog.this,
                            "Unable to auto-process the matching Outlook email.",
                            "Auto Process Email",
                            JOptionPane.ERROR_MESSAGE);
                } finally {
                    updateAutoProcessButtonState();
                }
            }
        }.execute();
    }

    private void populateVisibilityEditor(int row) {
        // Returns early when the user cannot manage visibility or the row is out of range, leaving
        // the controls as they were.
        if (!canManageTodoVisibility() || cbVisibility == null || row < 0 || row >= model.getRowCount()) {
            return;
        }

        String visibility = String.valueOf(model.getValueAt(row, 4));
        int employeeId = parseIntQuietly(model.getValueAt(row, 5));
        int minUserType = parseIntQuietly(model.getValueAt(row, 6));

        if ("EMPLOYEE".equals(visibility)) {
            cbVisibility.setSelectedItem("Employee");
            selectEmployeeOption(employeeId);
            if (cbEmployee != null) cbEmployee.setEnabled(true);
        } else if ("ROLE".equals(visibility) || minUserType >= 2) {
            cbVisibility.setSelectedItem("Manager+");
            if (cbEmployee != null) cbEmployee.setEnabled(false);
        } else {
            cbVisibility.setSelectedItem("All");
            if (cbEmployee != null) cbEmployee.setEnabled(false);
        }
    }

    private void selectEmployeeOption(int employeeId) {
        // An id of 0 or less means unassigned. If no option matches, the current selection stays.
        if (cbEmployee == null || employeeId <= 0) return;
        for (int i = 0; i < cbEmployee.getItemCount(); i++) {
            EmployeeOption option = cbEmployee.getItemAt(i);
            if (option != null && option.id == employeeId) {
                cbEmployee.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Null or non-numeric values become 0, which the visibility logic treats as unassigned or
     * unrestricted.
     */
    private static int parseIntQuietly(Object value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * The steps run in order on every call. First create the table, then add columns older tables
     * lack, then backfill nulls. After that, email tasks are assigned to one employee and "Please
     * verify that ..." tasks are deleted.
     */
    private void ensureTodoTable() {
        String sql = "CREATE TABLE IF NOT EXISTS TODO ("
                + "  ID INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY,"
                + "  TASK VARCHAR(1024) NOT NULL,"
                + "  SCHEDULE VARCHAR(255),"
                + "  DONE BOOLEAN DEFAULT FALSE,"
                + "  CREATED_AT TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
                + ")";
        try (Statement st = PIMDBModel.getConnection().createStatement()) {
            st.execute(sql);
            // Add the visibility columns to older tables; existing rows default to visible to all.
            addTodoColumnIfMissing(st, "ASSIGNED_EMPLOYEE_ID", "INTEGER DEFAULT 0");
            addTodoColumnIfMissing(st, "MIN_USER_TYPE", "INTEGER DEFAULT 0");
            addTodoColumnIfMissing(st, "VISIBILITY", "VARCHAR(20) DEFAULT 'ALL'");
            st.executeUpdate("UPDATE TODO SET VISIBILITY='ALL' WHERE VISIBILITY IS NULL OR TRIM(VISIBILITY)=''");
            st.executeUpdate("UPDATE TODO SET ASSIGNED_EMPLOYEE_ID=0 WHERE ASSIGNED_EMPLOYEE_ID IS NULL");
            st.executeUpdate("UPDATE TODO SET MIN_USER_TYPE=0 WHERE MIN_USER_TYPE IS NULL");
            int emailTodoOwnerId = TodoUtility.findEmployeeIdByPassword("3");
            try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
                    "UPDATE TODO SET VISIBILITY='EMPLOYEE', MIN_USER_TYPE=0, ASSIGNED_EMPLOYEE_ID=? "
                            + "WHERE UPPER(TRIM(TASK)) LIKE '[EMAIL]%'")) {
                ps.setInt(1, emailTodoOwnerId);
                ps.executeUpdate();
            }
            // This delete repeats on every call, so such tasks never survive the next run.
            st.executeUpdate("DELETE FROM TODO WHERE TASK LIKE 'Please verify that %'");
        } catch (SQLException e) { ErrorUtil.write(e); }
    }

    private void addTodoColumnIfMissing(Statement st, String name, String definition) {
        // Any failure is ignored, so an existing column is not an error. Other ALTER failures are
        // silently ignored too.
        try { st.execute("ALTER TABLE TODO ADD COLUMN " + name + " " + definition); } catch (Exception ignore) {}
    }

    // --- DB helpers ---
    private void insertTask(String task, String schedule) throws SQLException {
        // The defaults make the task visible to everyone with no assigned employee.
        insertTask(task, schedule, "ALL", 0, 0);
    }

    private void insertTask(String task, String schedule, String visibility, int assignedEmployeeId, int minUserType) throws SQLException {
        String sql = "INSERT INTO TODO (TASK, SCHEDULE, DONE, VISIBILITY, ASSIGNED_EMPLOYEE_ID, MIN_USER_TYPE) VALUES (?,?,FALSE,?,?,?)";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            // An empty schedule is stored as NULL. The reader treats NULL and empty the same way.
            if (schedule != null && !schedule.isEmpty()) ps.setString(2, schedule); else ps.setNull(2, Types.VARCHAR);
            ps.setString(3, normalizeVisibility(visibility));
            // Negative ids and user types are stored as 0, the same value the backfill uses for
            // unassigned or unrestricted rows.
            ps.setInt(4, Math.max(0, assignedEmployeeId));
            ps.setInt(5, Math.max(0, minUserType));
            ps.executeUpdate();
        }
    }

    /**
     * toString gives the name the combo displays. Selection matches by id, not by name.
     */
    private static class EmployeeOption {
        final int id;
        final String name;
        EmployeeOption(int id, String name) { this.id = id; this.name = name; }
        @Override public String toString() { return name; }
    }

}
