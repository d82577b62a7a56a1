package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class TodoDialog extends JDialog {

    private JTable table;
    private DefaultTableModel model;

    private JTextArea taTask;

    private JCheckBox ckAllTasks;
    private JComboBox<String> cbVisibility;
    private JComboBox<EmployeeOption> cbEmployee;


    // ---- Schedule builder UI ----
    private JRadioButton rbOnce, rbRecurring;
    private JPanel scheduleCards;
    private CardLayout scheduleCardLayout;
    private JSpinner spOnceDate, spOnceTime;

    // recurring
    private JSpinner spRecTime;
    private JComboBox<String> cbFreq; // D, W, 2W, M, M#, Y
    private JPanel recurCards;
    private CardLayout recurCardLayout;

    // weekly / biweekly checkboxes
    private javax.swing.JCheckBox[] cksWeekW;
    private javax.swing.JCheckBox[] cksWeek2W;
    private static final String[] WEEK_LABELS = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};

    // monthly and yearly controls
    private JSpinner spMonthDay; // D
    private JComboBox<String> cbOrdinal; // 1st,2nd,3rd,4th,Last
    private JComboBox<String> cbOrdinalDow; // Mon..Sun
    private JComboBox<String> cbYearMonth; // Jan..Dec
    private JSpinner spYearDay; // D

    /**
     * Holds the visibility, assigned employee and minimum user type passed together to insertTask
     * and updateTask.
     */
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

    /**
     * Speech-bubble label that draws its own background. The bottom 14 px of its height hold the
     * tail, so the oval and the text are centered in the remaining area.
     */
    private static class FloatingScoreBubble extends JComponent {
        private final String text;
        private float alpha = 1f;

        FloatingScoreBubble(String text) {
            this.text = text;
            setOpaque(false);
            setFont(new JLabel().getFont().deriveFont(Font.BOLD, 20f));
        }

        /**
         * Clamped to 0..1 because AlphaComposite.getInstance rejects alpha outside that range.
         */
        void setAlpha(float alpha) {
            this.alpha = Math.max(0f, Math.min(1f, alpha));
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // Text width plus 26 px padding, never narrower than 58. For text 40 px wide the width
            // is 66, and the height is fixed at 58.
            int width = Math.max(58, fm.stringWidth(text) + 26);
            return new Dimension(width, 58);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Drawing happens on a copy of the graphics so that the composite, stroke and hints do
            // not leak to other painting. The finally block always disposes the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();
                g2.setColor(new Color(255, 210, 70));
                g2.fillOval(4, 2, w - 8, h - 14);
                g2.setColor(new Color(255, 244, 170, 210));
                g2.fillOval(15, 10, Math.max(12, w / 4), 14);
                g2.setColor(new Color(215, 145, 25));
                g2.setStroke(new BasicStroke(2f));
                g2.drawOval(4, 2, w - 8, h - 14);
                g2.fillPolygon(new int[]{w / 2 - 5, w / 2 + 5, w / 2}, new int[]{h - 14, h - 14, h - 5}, 3);

                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                int x = (w - fm.stringWidth(text)) / 2;
                // Baseline that vertically centers the glyphs in the oval. With h = 58 the oval is
                // 44 high.
                int y = (h - 14 + fm.getAscent() - fm.getDescent()) / 2;
                g2.setColor(new Color(65, 55, 15));
                g2.drawString(text, x, y);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Lets the user scroll the pane by dragging on any of the given targets. The same listener
     * instance is shared by all targets, so its press state is per gesture, not per component. A
     * null pane or array does nothing, and null entries are skipped.
     */
    private void installVerticalDragScroll(JScrollPane scrollPane, Component... dragTargets) {
        if (scrollPane == null || dragTargets == null)
            return;

        MouseAdapter dragScroller = new MouseAdapter() {
            private int pressYOnScreen;
            private int startValue;
            private boolean dragging;

            @Override
            public void mousePressed(MouseEvent e) {
                JScrollBar v = scrollPane.getVerticalScrollBar();
                // Screen coordinates are used because the target moves as the view scrolls, so
                // component-relative Y would shift under the cursor during the drag.
                pressYOnScreen = e.getYOnScreen();
                startValue = v.getValue();
                dragging = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                JScrollBar v = scrollPane.getVerticalScrollBar();
                int dy = e.getYOnScreen() - pressYOnScreen;
                // Movement of 3 pixels or less still counts as a click. Beyond that the gesture
                // becomes a drag, and it stays one until the next press.
                if (Math.abs(dy) > 3)
                    dragging = true;
                int newVal = startValue - dy;
                // Scrolls opposite to the finger, clamped to 0..maximum-visible. With maximum
                // 1000, visible 300 and start 200, a 50 px downward drag gives 150, and a 900 px
                // upward drag stops at 700.
                int max = Math.max(0, v.getMaximum() - v.getVisibleAmount());
                if (newVal < 0)
                    newVal = 0;
                if (newVal > max)
                    newVal = max;
                v.setValue(newVal);

                // Disarming the button while dragging means the release does not fire its action,
                // so a scroll gesture that starts on a button does not also click it.
                if (dragging && (e.getSource() instanceof AbstractButton)) {
                    AbstractButton b = (AbstractButton) e.getSource();
                    ButtonModel m = b.getModel();
                    m.setArmed(false);
                    m.setPressed(false);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // The button is disarmed again on release because the press may have re-armed it
                // after the last drag event.
                if (dragging && (e.getSource() instanceof AbstractButton)) {
                    AbstractButton b = (AbstractButton) e.getSource();
                    ButtonModel m = b.getModel();
                    m.setArmed(false);
                    m.setPressed(false);
                }
            }
        };
        for (Component target : dragTargets) {
            if (target != null) {
                target.addMouseListener(dragScroller);
                target.addMouseMotionListener(dragScroller);
            }
        }
    }

    /**
     * Builds the schedule controls and assigns the schedule, recurrence and visibility fields. The
     * "ONCE"/"RECUR" card is shown by the radio buttons.
     */
    private JPanel buildScheduleRegion() {
        JPanel root = new JPanel(new GridBagLayout());
        root.setOpaque(false);
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(2, 2, 2, 2);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.NORTHWEST;

        // row 0: schedule type
        rbOnce = new JRadioButton("Once", true);
        rbRecurring = new JRadioButton("Recurring", false);
        ButtonGroup bg = new ButtonGroup();
        bg.add(rbOnce);
        bg.add(rbRecurring);

        JPanel modeRow = new JPanel(new BorderLayout(10, 0));
        modeRow.setOpaque(false);

        JPanel modeControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        modeControls.setOpaque(false);
        modeControls.add(new JLabel("Type:"));
        modeControls.add(rbOnce);
        modeControls.add(rbRecurring);
        modeRow.add(modeControls, BorderLayout.WEST);

        ckAllTasks = new JCheckBox("All Tasks");
        ckAllTasks.setOpaque(false);
        ckAllTasks.setVerticalAlignment(SwingConstants.TOP);
        ckAllTasks.addActionListener(e -> reloadData());
        modeRow.add(ckAllTasks, BorderLayout.EAST);

        g.gridx = 0; g.gridy = 0; g.weightx = 1; root.add(modeRow, g);

        // row 1: schedule cards
        scheduleCardLayout = new CardLayout();
        scheduleCards = new JPanel(scheduleCardLayout);

        // once card
        JPanel pOnce = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        spOnceDate = new JSpinner(new SpinnerDateModel());
        ((JSpinner.DefaultEditor)spOnceDate.getEditor()).getTextField().setColumns(10);
        spOnceDate.setEditor(new JSpinner.DateEditor(spOnceDate, "yyyy-MM-dd"));
        spOnceTime = new JSpinner(new SpinnerDateModel());
        ((JSpinner.DefaultEditor)spOnceTime.getEditor()).getTextField().setColumns(5);
        spOnceTime.setEditor(new JSpinner.DateEditor(spOnceTime, "HH:mm"));
        pOnce.add(new JLabel("Date:"));
        pOnce.add(spOnceDate);
        pOnce.add(new JLabel("Time:"));
        pOnce.add(spOnceTime);

        // recurring card
        JPanel pRecur = new JPanel(new GridBagLayout());
        GridBagConstraints rg = new GridBagConstraints();
        rg.insets = new Insets(2, 2, 2, 2);
        rg.fill = GridBagConstraints.HORIZONTAL;

        // frequency selector
        cbFreq = new JComboBox<>(new String[]{"D", "W", "2W", "M", "M#", "Y"});
        spRecTime = new JSpinner(new SpinnerDateModel());
        ((JSpinner.DefaultEditor)spRecTime.getEditor()).getTextField().setColumns(5);
        spRecTime.setEditor(new JSpinner.DateEditor(spRecTime, "HH:mm"));
        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row1.add(new JLabel("Frequency:"));
        row1.add(cbFreq);
        row1.add(new JLabel("Time:"));
        row1.add(spRecTime);
        rg.gridx = 0; rg.gridy = 0; rg.weightx = 1; pRecur.add(row1, rg);

        // recurrence parameter cards
        recurCardLayout = new CardLayout();
        recurCards = new JPanel(recurCardLayout);

        // DAILY card (no params)
        JPanel pDaily = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        pDaily.add(new JLabel("Every day"));

        // WEEKLY card checkboxes
        JPanel pWeekly = new JPanel(new GridLayout(2, 4, 6, 0));
        cksWeekW = new javax.swing.JCheckBox[7];
        pWeekly.add(new JLabel("Days:"));
        for (int i = 0; i < 7; i++) {
            cksWeekW[i] = new javax.swing.JCheckBox(WEEK_LABELS[i], i < 5);
            pWeekly.add(cksWeekW[i]);
        }

        // BIWEEKLY card checkboxes
        JPanel pBiWeekly = new JPanel(new GridLayout(2, 4, 6, 0));
        cksWeek2W = new javax.swing.JCheckBox[7];
        pBiWeekly.add(new JLabel("Days:"));
        for (int i = 0; i < 7; i++) {
            cksWeek2W[i] = new javax.swing.JCheckBox(WEEK_LABELS[i], i < 5);
            pBiWeekly.add(cksWeek2W[i]);
        }

        // MONTHLY (D) card
        JPanel pMonthDay = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        // The day can be 1..31 whatever month applies.
        spMonthDay = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        pMonthDay.add(new JLabel("Day of month:"));
        pMonthDay.add(spMonthDay);

        // MONTHLY (#) card
        JPanel pMonthNth = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        cbOrdinal = new JComboBox<>(new String[]{"1st", "2nd", "3rd", "4th", "Last"});
        cbOrdinalDow = new JComboBox<>(WEEK_LABELS);
        pMonthNth.add(new JLabel("On:"));
        pMonthNth.add(cbOrdinal);
        pMonthNth.add(cbOrdinalDow);

        // YEARLY card
        JPanel pYearly = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        cbYearMonth = new JComboBox<>(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});
        spYearDay = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        pYearly.add(new JLabel("Month:"));
        pYearly.add(cbYearMonth);
        pYearly.add(new JLabel("Day:"));
        pYearly.add(spYearDay);

        recurCards.add(pDaily, "D");
        recurCards.add(pWeekly, "W");
        recurCards.add(pBiWeekly, "2W");
        recurCards.add(pMonthDay, "M");
        recurCards.add(pMonthNth, "M#");
        recurCards.add(pYearly, "Y");

        rg.gridx = 0; rg.gridy = 1; rg.weightx = 1; pRecur.add(recurCards, rg);

        scheduleCards.add(pOnce, "ONCE");
        scheduleCards.add(pRecur, "RECUR");

        g.gridx = 0; g.gridy = 1; g.weightx = 1; root.add(scheduleCards, g);

        // row 2: visibility
        JPanel visibilityRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        // For non-managers both selectors stay null, so any code reading them has to handle null.
        if (canManageTodoVisibility()) {
            visibilityRow.add(new JLabel("Visible:"));
            cbVisibility = new JComboBox<>(new String[]{"All", "Manager+", "Employee"});
            cbEmployee = new JComboBox<>(loadEmployeeOptions());
            // Starts disabled to match the initial "All" selection, and is enabled only while
            // "Employee" is selected.
            cbEmployee.setEnabled(false);
            cbVisibility.addActionListener(e -> cbEmployee.setEnabled("Employee".equals(cbVisibility.getSelectedItem())));
            visibilityRow.add(cbVisibility);
            visibilityRow.add(cbEmployee);
        } else {
            // keep selectors null for non-managers
            cbVisibility = null;
            cbEmployee = null;
        }
        g.gridx = 0; g.gridy = 2; g.weightx = 1; root.add(visibilityRow, g);

        // row 3: spacer to keep controls tight at top
        g.gridx = 0; g.gridy = 3; g.weightx = 1; g.weighty = 1; g.fill = GridBagConstraints.BOTH;
        root.add(Box.createVerticalGlue(), g);
        // reset
        g.weighty = 0; g.fill = GridBagConstraints.HORIZONTAL;

        // wire events
        rbOnce.addActionListener(e -> { scheduleCardLayout.show(scheduleCards, "ONCE"); scheduleCards.revalidate(); scheduleCards.repaint(); });
        rbRecurring.addActionListener(e -> { scheduleCardLayout.show(scheduleCards, "RECUR"); scheduleCards.revalidate(); scheduleCards.repaint(); });
        cbFreq.addActionListener(e -> {
            String key = (String) cbFreq.getSelectedItem();
            // A null selection falls back to the daily card.
            if (key == null || key.trim().isEmpty()) {
                key = "D";
            }
            recurCardLayout.show(recurCards, key);
            recurCards.revalidate();
            recurCards.repaint();
        });

        // The initial cards match the defaults: "Once" selected and "D" as the first frequency.
        scheduleCardLayout.show(scheduleCards, "ONCE");
        recurCardLayout.show(recurCards, "D");

        return root;
    }

    /**
     * Fixes the width but leaves the maximum height unbounded, so layouts can stretch the
     * component vertically only.
     */
    private static void fixWidth(javax.swing.JComponent c, int w, int h) {
        java.awt.Dimension d = new java.awt.Dimension(w, h);
        c.setPreferredSize(d); c.setMinimumSize(d); c.setMaximumSize(new java.awt.Dimension(w, Integer.MAX_VALUE));
    }
    /**
     * Pins preferred, minimum and maximum to the same size, so no layout can resize the component.
     */
    private static void fixSize(javax.swing.JComponent c, int w, int h) {
        java.awt.Dimension d = new java.awt.Dimension(w, h);
        c.setPreferredSize(d); c.setMinimumSize(d); c.setMaximumSize(d);
    }

    /**
     * Whitespace-only text counts as empty. The text area is cleared only after the insert
     * succeeds, so on failure the user keeps what was typed.
     */
    private java.awt.event.ActionListener onAdd() {
        return e -> {
            String task = taTask.getText().trim();
            if (task.isEmpty()) { javax.swing.JOptionPane.showMessageDialog(this, "Please input a task.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE); return; }
            try {
                String scheduleString = buildScheduleString();
                TodoScope scope = getSelectedTodoScope();
                insertTask(task, scheduleString, scope.visibility, scope.assignedEmployeeId, scope.minUserType);
                taTask.setText("");
                reloadData();
            } catch (Exception ex) {
                org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                javax.swing.JOptionPane.showMessageDialog(this, "Add failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        };
    }

    private java.awt.event.ActionListener onUpdate() {
        return e -> {
            int row = table.getSelectedRow();
            if (row < 0) { javax.swing.JOptionPane.showMessageDialog(this, "Select a task to update.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE); return; }
            // The table may be sorted or filtered, so the view row is mapped to the model row
            // before columns 1 (id), 2 (task) and 3 (schedule) are read.
            row = table.convertRowIndexToModel(row);
            String idStr = String.valueOf(model.getValueAt(row, 1));
            String task = taTask.getText().trim();
            String sched = String.valueOf(model.getValueAt(row, 3));
            // Temporary reminders are rejected before the empty-text check, so they get this
            // message even when the text area is empty.
            if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                javax.swing.JOptionPane.showMessageDialog(this, "Temporary reminders cannot be edited.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (task.isEmpty()) { javax.swing.JOptionPane.showMessageDialog(this, "Task text is empty.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE); return; }
            try {
                String schedule = buildScheduleString();
                TodoScope scope = getSelectedTodoScope();
                updateTask(Integer.parseInt(idStr), task, schedule, scope.visibility, scope.assignedEmployeeId, scope.minUserType);
                reloadData();
            } catch (Exception ex) {
                org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                javax.swing.JOptionPane.showMessageDialog(this, "Update failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        };
    }

    private java.awt.event.ActionListener onDelete() {
        return e -> {
            int row = table.getSelectedRow();
            if (row < 0) { javax.swing.JOptionPane.showMessageDialog(this, "Select a task to delete.", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE); return; }
            // Temporary reminders are removed directly through InventoryTodoReminder, without a
            // confirmation.
            row = table.convertRowIndexToModel(row);
            int id = Integer.parseInt(String.valueOf(model.getValueAt(row, 1)));
            String task = String.valueOf(model.getValueAt(row, 2));
            String sched = String.valueOf(model.getValueAt(row, 3));
            if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                InventoryTodoReminder.remove(id);
                reloadData();
                return;
            }
            // A schedule string starting with "R|" marks a recurring series.
            boolean isRecurring = sched != null && sched.startsWith("R|");
            if (isRecurring) {
                Object[] options = {"Only this time", "Entire series", "Cancel"};
                int choice = javax.swing.JOptionPane.showOptionDialog(this,
                        "This is a recurring task. Delete only this occurrence or the entire series?",
                        "Delete recurring task",
                        javax.swing.JOptionPane.DEFAULT_OPTION,
                        javax.swing.JOptionPane.QUESTION_MESSAGE,
                        null, options, options[2]);
                // A closed dialog returns -1, and "Cancel" returns 2. Both fall through and delete
                // nothing.
                if (choice == 0) {
                    // Only this time: create an exception for today's occurrence
                    try {
                        // The skip marker always uses the current date in ISO form (yyyy-MM-dd),
                        // whichever occurrence the user had in mind. The series row itself is left
                        // unchanged.
                        insertTask(task, "XSKIP|" + java.time.LocalDate.now().toString());
                        reloadData();
                    } catch (Exception ex) {
                        org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                        javax.swing.JOptionPane.showMessageDialog(this, "Delete failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                } else if (choice == 1) {
                    try { softHideSeries(id); reloadData(); } catch (Exception ex) {
                        org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                        javax.swing.JOptionPane.showMessageDialog(this, "Delete failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                }
            } else {
                // Non-recurring tasks are hidden through the same call as a whole series.
                int ok = javax.swing.JOptionPane.showConfirmDialog(this, "Hide this task?", "Confirm", javax.swing.JOptionPane.OK_CANCEL_OPTION);
                if (ok == javax.swing.JOptionPane.OK_OPTION) {
                    try { softHideSeries(id); reloadData(); } catch (Exception ex) {
                        org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                        javax.swing.JOptionPane.showMessageDialog(this, "Delete failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
    }

}
