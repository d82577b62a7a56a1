package org.fentaro.client.platform.bar.dialog.todo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.casutil.ErrorUtil;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.JScrollBar;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerNumberModel;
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
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JViewport;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import java.awt.Cursor;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.fentaro.client.platform.bar.action.Cmd_StockIn;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.LastSevenDaysSalesCache;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import java.time.Month;
import javax.swing.JProgressBar;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import java.time.DayOfWeek;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import org.fentaro.client.platform.bar.model.CategoryStockPlanSettings;
import org.fentaro.client.platform.bar.model.ProductNameNormalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

/**
 * Holds the table, the editor controls and the schedule widgets as fields that every handler
 * shares. Swing state is touched on the event thread; heavy database or mail work runs in
 * SwingWorkers whose done() hands the result back to the event thread.
 */
public class TodoDialog extends JDialog {

    /**
     * Item of the employee selector. toString returns the name so the combo box shows names, while
     * id is the value stored in ASSIGNED_EMPLOYEE_ID.
     */
    private static class EmployeeOption {
        final int id;
        final String name;

        EmployeeOption(int id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private JTable table;
    /**
     * Columns of model are 0 Done (Boolean), 1 ID, 2 Task, 3 Schedule, 4 Visibility, 5 EmployeeId
     * and 6 MinUserType. Every handler reads cells by these indexes, so reordering the columns in
     * initUI breaks them all.
     */
    private DefaultTableModel model;

    // 固定大小的“输入 Task 区域”（多行）
    private JTextArea taTask;

    private JButton btnAdd;
    private JButton btnUpdate;
    private JButton btnDelete;
    /**
     * Auto Process button. It is enabled only while the selected row's task text matches one of
     * the automatic actions, as recomputed by updateAutoProcessButtonState.
     */
    private JButton btnAction;
    private JButton btnEmailSettings;
    /**
     * When ticked, reloadData lists every non-hidden task in creation order instead of only the
     * due rows and the rows checked today.
     */
    private JCheckBox ckAllTasks;
    private JLabel scoreLabel;
    /**
     * Layered-pane point where the Done column was last pressed. showScoreBubble uses it once and
     * clears it, so a later bubble falls back to the selected row or the dialog centre.
     */
    private Point lastScoreBubbleStart;

    /**
     * The visibility and employee selectors exist only for users of type 2 or higher. For everyone
     * else both stay null and getSelectedTodoScope stores ALL.
     */
    private JComboBox<String> cbVisibility;
    /** 指定 Task 可见的员工 */
    private JComboBox<EmployeeOption> cbEmployee;

    // ===== Schedule region（Once / Recurring 双区自适应）=====
    private JPanel scheduleRegion;
    /**
     * Radio pair that picks the ONCE or RECUR card and decides which branch buildScheduleString
     * takes.
     */
    private JRadioButton rbOnce, rbRecurring;
    private JPanel scheduleCards;          // 两个卡片容器
    private CardLayout scheduleCardLayout;

    // Once 组件（可编辑 Swing 控件）
    private JSpinner spOnceDate;           // 显示 Date 作为年月日
    private JSpinner spOnceTime;           // 时间选择

    // Recurring 组件
    private JSpinner spRecTime;
    /**
     * Frequency keys double as card names in recurCards and as the second field of an R| schedule
     * string. A key added here needs a card of the same name and a case in both
     * buildScheduleString and onRowSelected.
     */
    private JComboBox<String> cbFreq;
    private JPanel recurCards;
    private CardLayout recurCardLayout;

    // Weekly 复选框
    private JCheckBox[] cksWeekW; // 0..6 -> MO..SU
    private JCheckBox[] cksWeek2W;
    /**
     * Parallel arrays: WEEK_KEYS[i] is the stored day code for the checkbox labelled
     * WEEK_LABELS[i]. cbOrdinalDow's selected index maps to WEEK_KEYS the same way.
     */
    private static final String[] WEEK_KEYS   = {"MO","TU","WE","TH","FR","SA","SU"};
    private static final String[] WEEK_LABELS = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};

    // Monthly：每月第几号
    private JSpinner spMonthDay;
    // 第几个星期X
    private JComboBox<String> cbOrdinal;
    private JComboBox<String> cbOrdinalDow;
    // 每年某月第X天
    private JComboBox<String> cbYearMonth;
    private JSpinner spYearDay;

    // ================== Constructor ==================
    public TodoDialog(Window owner) {
        // Modeless, so the sales window stays usable while the list is open.
        super(owner, "To-do", Dialog.ModalityType.MODELESS);
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE); // allow re-open
        ensureTodoTable();
        TodoRewardService.ensureSchema();
        initUI();
        reloadData();
        setMinimumSize(new Dimension(900, 420));
        setSize(1030, 520);
        BarUtil.positionDialogOnIcuposScreen(this, owner);
    }

    /** 刷新数据、显示窗口，并把焦点送回销售主窗口扫码口。 */
    public void open() {
        reloadData();
        int points = TodoRewardService.recordViewedDueTasks(countVisibleUnfinishedRows());
        setVisible(true);
        toFront();
        requestSalesPanelScanFocus();
        if (points > 0) {
            updateScoreLabel();
            SwingUtilities.invokeLater(() -> showScoreBubble("+" + points + " Checked"));
        }
    }

    /**
     * Sends focus back to the sales panel so barcode scans keep landing there while this dialog is
     * in front. The sales panel is expected at index 2 of BarFrame.panels, and any failure is
     * ignored.
     */
    private void requestSalesPanelScanFocus() {
        try {
            if (BarFrame.instance == null || BarFrame.instance.panels == null || BarFrame.instance.panels.length <= 2) return;
            if (BarFrame.instance.panels[2] instanceof SalesPanel) {
                ((SalesPanel) BarFrame.instance.panels[2]).requestScanFocus();
            }
        } catch (Throwable ignore) {}
    }

    // ================== UI ==================
    private void initUI() {
        // Only column 0 is editable, and it is typed Boolean so JTable renders it as a checkbox.
        // All other cells are strings, including the hidden ID and visibility columns.
        model = new DefaultTableModel(new Object[]{
                "Done", "ID", "Task", "Schedule", "Visibility", "EmployeeId", "MinUserType"}, 0) {
            @Override public Class<?> getColumnClass(int c) { return (c == 0) ? Boolean.class : String.class; }
            @Override public boolean isCellEditable(int r, int c) { return c == 0; } // 只允许切 Done
        };

        // 行 tooltip 显示完整的 Task 与 Schedule（多行，自动换行显示）
        table = new JTable(model) {
            @Override
            public String getToolTipText(MouseEvent event) {
                // Converts the view row to the model row because the sorter may reorder rows.
                // Without the conversion, the tooltip could show another row's task.
                int row = rowAtPoint(event.getPoint());
                if (row < 0) {
                    return null;
                }
                int modelRow = convertRowIndexToModel(row);
                String task = String.valueOf(getModel().getValueAt(modelRow, 2));
                String schedule = String.valueOf(getModel().getValueAt(modelRow, 3));
                return buildRowToolTip(task, schedule);
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // Selected rows keep the table's selection colours. Other rows are painted green
                // when ticked and pale yellow when not, read from the model's Done cell so sorting
                // cannot mix up the colours.
                if (isRowSelected(row)) {
                    c.setBackground(getSelectionBackground());
                    c.setForeground(getSelectionForeground());
                    return c;
                }
                int modelRow = convertRowIndexToModel(row);
                Object v = getModel().getValueAt(modelRow, 0);
                boolean done = (v instanceof Boolean && (Boolean) v);
                if (done) {
                    c.setBackground(new Color(0xA9, 0xD1, 0x8D)); // Done rows: green
                } else {
                    c.setBackground(new Color(255, 249, 200));   // pale yellow
                }
                c.setForeground(Color.BLACK);
                // Opaque is forced so the chosen background is actually painted by the default
                // renderers.
                if (c instanceof JComponent) ((JComponent) c).setOpaque(true);
                return c;
            }
        };

        // 按下 Done 列时记录积分气泡起点；双击行时：如果是邮件任务，跳转到 Outlook 中对应邮件。
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Remembers where a Done checkbox was pressed, converted into the coordinates of
                // the layered pane where the bubble is drawn.
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (row >= 0 && col == 0) {
                    lastScoreBubbleStart = SwingUtilities.convertPoint(table, e.getPoint(), getLayeredPane());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Any double-click except with the right button qualifies. The task column text
                // then decides whether the row is an email task.
                if (e.getClickCount() != 2 || SwingUtilities.isRightMouseButton(e)) return;
                int row = table.rowAtPoint(e.getPoint());
                if (row < 0) return;
                int modelRow = table.convertRowIndexToModel(row);
                String task = String.valueOf(model.getValueAt(modelRow, 2));
                if (isEmailTask(task)) {
                    openSelectedEmailInOutlook(task);
                }
            }
        });

        // 仅 Task / Schedule 列可排序（忽略大小写）
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);
        // Only the Task and Schedule headers sort, both ignoring case. Done and the hidden columns
        // stay unsortable, so clicking their headers does nothing.
        for (int i = 0; i < model.getColumnCount(); i++) {
            sorter.setSortable(i, i == 2 || i == 3);
        }
        sorter.setComparator(2, String.CASE_INSENSITIVE_ORDER); // Task
        sorter.setComparator(3, String.CASE_INSENSITIVE_ORDER); // Schedule
        table.setRowSorter(sorter);

        table.setRowHeight(32);
        ToolTipManager.sharedInstance().registerComponent(table);

        // 表格列宽
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // Spare width goes to the Task column. Done and Schedule are pinned by equal minimum and
        // maximum widths, and the hidden columns by a maximum of zero.
        TableColumnModel cm = table.getColumnModel();

        // Done 小
        cm.getColumn(0).setMinWidth(60); cm.getColumn(0).setMaxWidth(60); cm.getColumn(0).setPreferredWidth(60); cm.getColumn(0).setResizable(false);
        // ID（隐藏）
        cm.getColumn(1).setMinWidth(0); cm.getColumn(1).setMaxWidth(0); cm.getColumn(1).setPreferredWidth(0);
        // Schedule 固定 200，其余隐藏
        cm.getColumn(3).setMinWidth(200); cm.getColumn(3).setMaxWidth(200); cm.getColumn(3).setPreferredWidth(200); cm.getColumn(3).setResizable(false);
        // Visibility, EmployeeId and MinUserType are hidden the same way. populateVisibilityEditor
        // still reads them from the model.
        for (int i = 4; i <= 6; i++) {
            cm.getColumn(i).setMinWidth(0); cm.getColumn(i).setMaxWidth(0); cm.getColumn(i).setPreferredWidth(0); cm.getColumn(i).setResizable(false);
        }
        // Task 初始宽度
        cm.getColumn(2).setMinWidth(80); cm.getColumn(2).setPreferredWidth(300);

        // 初次布局后分配剩余宽度
        SwingUtilities.invokeLater(table::doLayout);

        // Reacts only to edits of the Done column. The addRow and setRowCount calls in reloadData
        // fire insert and delete events, so rebuilding the table does not re-enter this code. Row
        // r is a model index, because the event comes from the model and not from the view.
        model.addTableModelListener(ev -> {
            if (ev.getType() == TableModelEvent.UPDATE && ev.getColumn() == 0) {
                int r = ev.getFirstRow();
                if (r < 0 || r >= model.getRowCount()) return;
                Boolean done = (Boolean) model.getValueAt(r, 0);
                String idStr = String.valueOf(model.getValueAt(r, 1));
                String task = String.valueOf(model.getValueAt(r, 2));
                // The schedule decides the path. A temporary reminder is only removed when ticked,
                // and unticking it does nothing; stored tasks write DONE and DONE_AT through
                // updateDone.
                String sched = (String) model.getValueAt(r, 3);
                try {
                    int id = Integer.parseInt(idStr);
                    if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                        if (done != null && done) completeTemporaryReminder(id);
                    } else {
                        updateDone(id, done != null && done, sched);
                        // Ticking a stored task marks a matching mail as read, records reward
                        // points and hides a one-off email task. Unticking only clears the done
                        // state.
                        if (done != null && done) {
                            if (isEmailTask(task)) markEmailReadInOutlook(task);
                            int points = TodoRewardService.recordCompletedTodo(id, sched);
                            if (points > 0) showScoreBubble("+" + points);
                            softHideCompletedEmailTask(id, task, sched);
                        }
                    }
                    // Rebuilds the rows after every Done change, deferred so the table handles
                    // this update event before the rows change.
                    SwingUtilities.invokeLater(() -> {
                        reloadData(true);
                        updateScoreLabel();
                    });
                } catch (Exception ex) {
                    // A non-numeric id or a database failure lands here. The error is logged and a
                    // beep is given instead of a dialog; the deferred reload is not scheduled in
                    // this case.
                    ErrorUtil.write(ex);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });

        // 选中行变化时的处理
        table.getSelectionModel().addListSelectionListener(this::onRowSelected);

        JScrollPane scroll = new JScrollPane(table);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        // Lets a press-and-drag on the table scroll it vertically, in addition to the scroll bar.
        installVerticalDragScroll(scroll, scroll.getViewport(), table);

        // ===== Bottom panel (four columns):
        // 1) Task input/edit (fixed, multi-line)
        // 2) Schedule region (adaptive height)
        // 3) Auto Process / Email Settings
        // 4) Add / Update / Delete

        JPanel bottom = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(8, 8, 8, 8);
        gc.fill = GridBagConstraints.HORIZONTAL;// Column 1: Task input/edit area (multi-line)
        // Four visible lines that wrap at word boundaries; the surrounding scroll pane never
        // scrolls horizontally.
        taTask = new JTextArea(4, 20);
        taTask.setLineWrap(true);
        taTask.setWrapStyleWord(true);
        // Borrows the text-field font so the multi-line area matches the other inputs instead of
        // using JTextArea's own default font.
        taTask.setFont(new JTextField().getFont());
        taTask.setToolTipText("Task description (multi-line)");
        taTask.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        taTask.setBackground(new Color(255, 249, 200));
        JScrollPane taScroll = new JScrollPane(taTask,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        taScroll.getVerticalScrollBar().setUnitIncrement(24);
        installVerticalDragScroll(taScroll, taScroll.getViewport(), taTask);
        fixWidth(taScroll, 340, 136); // 固定宽度，内容多时显示纵向滚动条

        // Column 4: Add/Update/Delete
        btnAdd = new JButton("Add");
        btnUpdate = new JButton("Update");
        btnDelete = new JButton("Delete");

        // Column 3: Auto Process / Email Settings
        btnAction = new JButton("<html><center>Auto<br>Process</center></html>");
        btnEmailSettings = new JButton("Email Settings");
        btnAction.setToolTipText("Select a task with a supported automatic process.");
        // The HTML label lets the button text wrap onto two centred lines inside the fixed 96 by
        // 86 size.
        fixSize(btnAction, 96, 86);
        btnAction.setMargin(new Insets(2, 4, 2, 4));
        btnAction.setHorizontalAlignment(JButton.CENTER);
        btnAction.setVerticalAlignment(JButton.CENTER);
        btnAction.setFont(btnAction.getFont().deriveFont(Font.BOLD));
        // Starts disabled. A reload or a selection change enables it once the selected task
        // qualifies.
        btnAction.setEnabled(false);

        btnAdd.addActionListener(onAdd());
        btnUpdate.addActionListener(onUpdate());
        btnDelete.addActionListener(onDelete());
        btnAction.addActionListener(e -> triggerSelectedTaskAction());
        btnEmailSettings.addActionListener(e -> new OutlookGraphSettingsDialog(this).setVisible(true));

        // Schedule region(adaptive height)
        scheduleRegion = buildScheduleRegion();            // ★ 调整为自适应高度/宽度

        // Lay out and place columns
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.anchor = GridBagConstraints.NORTH;
        bottom.add(taScroll, gc);                              // Task input/edit

        gc.gridx = 1;
        gc.gridy = 0;
        // All four bottom columns sit in row 0, anchored to the top. Only the schedule region gets
        // horizontal weight, so it absorbs extra width while the task box and the button columns
        // keep their sizes.
        gc.weightx = 1;
        gc.anchor = GridBagConstraints.NORTH;
        bottom.add(scheduleRegion, gc);                        // Schedule region (adaptive height)

        JPanel autoProcessCell = new JPanel(new BorderLayout());
        autoProcessCell.setOpaque(false);
        autoProcessCell.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        autoProcessCell.add(btnAction, BorderLayout.NORTH);
        autoProcessCell.add(btnEmailSettings, BorderLayout.SOUTH);

        gc.gridx = 2;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.anchor = GridBagConstraints.NORTH;
        bottom.add(autoProcessCell, gc);

        // Three equal-height buttons stacked with 8-pixel gaps.
        JPanel actions = new JPanel(new GridLayout(3, 1, 0, 8));
        actions.add(btnAdd);
        actions.add(btnUpdate);
        actions.add(btnDelete);
        gc.gridx = 3;
        gc.gridy = 0;
        gc.weightx = 0;
        gc.anchor = GridBagConstraints.NORTH;
        bottom.add(actions, gc);

        // ===== Root layout：上方积分栏，中间表格，下方编辑区 =====
        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        root.add(buildScoreHeader(), BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);

        setContentPane(root);
    }

    /**
     * Creates scoreLabel and fills it at once. updateScoreLabel checks for null because it can run
     * before this header exists.
     */
    private JPanel buildScoreHeader() {
        JPanel header = new JPanel(new BorderLayout(8, 0));
        header.setBorder(BorderFactory.createEmptyBorder(0, 2, 4, 2));

        JLabel title = new JLabel("To-do rewards");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        header.add(title, BorderLayout.WEST);

        scoreLabel = new JLabel();
        scoreLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        scoreLabel.setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
        scoreLabel.setOpaque(true);
        scoreLabel.setBackground(new Color(235, 248, 255));
        scoreLabel.setForeground(new Color(20, 70, 100));
        updateScoreLabel();
        header.add(scoreLabel, BorderLayout.EAST);
        return header;
    }

    /**
     * Reads the current employee's reward summary. Without a logged-in employee it shows a login
     * prompt instead of numbers, and the rank part is left out when rank is zero or negative.
     * Example: open 3, done 10, missed 0, total 120 and rank 2 give "Today Open +3   Done +10
     * Miss 0   Total 120   <level>   Rank #2".
     */
    private void updateScoreLabel() {
        if (scoreLabel == null) return;
        TodoRewardService.Summary s = TodoRewardService.getSummary();
        if (!s.hasEmployee) {
            scoreLabel.setText("Login to collect Todo points");
            return;
        }
        String rankText = s.rank > 0 ? ("   Rank #" + s.rank) : "";
        scoreLabel.setText("Today Open +" + s.todayOpenPoints
                + "   Done +" + s.todayDonePoints
                + "   Miss " + s.todayMissedPoints
                + "   Total " + s.totalPoints
                + "   " + s.level + rankText);
    }

    /**
     * Wraps the escaped task, plus the schedule when it has non-blank text, in an HTML block 650
     * pixels wide. Swing then wraps long lines instead of drawing one very wide tooltip.
     */
    private static String buildRowToolTip(String task, String schedule) {
        StringBuilder html = new StringBuilder("<html><div width='650'>");
        html.append("<b>Task:</b> ").append(escapeHtml(task));
        if (schedule != null && schedule.trim().length() > 0) {
            html.append("<br><br><b>Schedule:</b> ").append(escapeHtml(schedule));
        }
        html.append("</div></html>");
        return html.toString();
    }

    /**
     * Task text is user input placed inside tooltip HTML, so markup characters are escaped and
     * newlines become <br>. For example, "a<b\nc" becomes "a&lt;b<br>c".
     */
    private static String escapeHtml(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                case '\n': out.append("<br>"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }

    /**
     * Counts model rows whose Done cell is not true. The model holds only what the last reloadData
     * produced, so the count follows the current mode, active or All Tasks.
     */
    private int countVisibleUnfinishedRows() {
        if (model == null) return 0;
        int count = 0;
        for (int r = 0; r < model.getRowCount(); r++) {
            Object v = model.getValueAt(r, 0);
            boolean done = (v instanceof Boolean && (Boolean) v);
            if (!done) count++;
        }
        return count;
    }

    /**
     * Floats a bubble from where the user acted up to the score label, then removes it. The start
     * is the remembered Done-column press if any, else the centre of the selected row's Done cell,
     * else horizontally centred a third of the way down. The target is the label's top centre, or
     * y 10 above the start when the label is not showing.
     */
    private void showScoreBubble(String text) {
        JLayeredPane layeredPane = getLayeredPane();
        if (layeredPane == null || text == null || text.trim().isEmpty()) return;

        final FloatingScoreBubble bubble = new FloatingScoreBubble(text.trim());
        Dimension size = bubble.getPreferredSize();
        int startX = Math.max(10, (getWidth() - size.width) / 2);
        int startY = Math.max(10, getHeight() / 3);
        if (lastScoreBubbleStart != null) {
            startX = lastScoreBubbleStart.x - size.width / 2;
            startY = lastScoreBubbleStart.y - size.height / 2;
            lastScoreBubbleStart = null;
        } else if (table != null && table.getSelectedRow() >= 0) {
            int selected = table.getSelectedRow();
            Rectangle rect = table.getCellRect(selected, 0, true);
            Point p = SwingUtilities.convertPoint(table, rect.x + rect.width / 2, rect.y + rect.height / 2, layeredPane);
            startX = p.x - size.width / 2;
            startY = p.y - size.height / 2;
        }
        int targetX = startX;
        int targetY = 10;
        if (scoreLabel != null && scoreLabel.isShowing()) {
            Point p = SwingUtilities.convertPoint(scoreLabel, scoreLabel.getWidth() / 2, 0, layeredPane);
            targetX = p.x - size.width / 2;
            targetY = Math.max(8, p.y - size.height / 2);
        }
        bubble.setBounds(startX, startY, size.width, size.height);
        layeredPane.add(bubble, JLayeredPane.POPUP_LAYER);
        layeredPane.repaint();

        // The one-element array lets the timer lambda count frames, since a lambda cannot assign a
        // captured local variable.
        final int[] tick = {0};
        final int frames = 42;
        final int sx = startX;
        final int sy = startY;
        final int tx = targetX;
        final int ty = targetY;
        // 42 frames at 24 ms run for about a second. Opacity stays full until t reaches 0.72 and
        // then fades linearly. For example, frame 36 gives t of about 0.857 and alpha of about
        // 0.51, and alpha reaches 0 at the last frame, when the timer stops and the bubble is
        // removed.
        final Timer timer = new Timer(24, null);
        timer.addActionListener(e -> {
            tick[0]++;
            double t = Math.min(1.0, tick[0] / (double) frames);
            // Cubic ease-out: at t 0.5, eased is 0.875, so the bubble has covered seven eighths of
            // its path at half time. The sine term lifts the path into a 22-pixel arc that peaks
            // halfway.
            double eased = 1.0 - Math.pow(1.0 - t, 3);
            int x = (int) Math.round(sx + (tx - sx) * eased);
            int y = (int) Math.round(sy + (ty - sy) * eased - Math.sin(t * Math.PI) * 22);
            bubble.setLocation(x, y);
            bubble.setAlpha((float) (t < 0.72 ? 1.0 : Math.max(0.0, (1.0 - t) / 0.28)));
            if (tick[0] >= frames) {
                timer.stop();
                layeredPane.remove(bubble);
                layeredPane.repaint();
            }
        });
        timer.start();
    }; // D

    /**
     * Visibility triple written together to the VISIBILITY, ASSIGNED_EMPLOYEE_ID and MIN_USER_TYPE
     * columns.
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
     * Non-opaque component drawn on the POPUP_LAYER. Alpha is clamped to 0..1 and applied as a
     * SRC_OVER composite in paintComponent.
     */
    private static class FloatingScoreBubble extends JComponent {
        private final String text;
        private float alpha = 1f;

        FloatingScoreBubble(String text) {
            this.text = text;
            setOpaque(false);
            setFont(new JLabel().getFont().deriveFont(Font.BOLD, 20f));
        }

        void setAlpha(float alpha) {
            this.alpha = Math.max(0f, Math.min(1f, alpha));
            repaint();
        }

        @Override
        public Dimension getPreferredSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // Width is the text width plus 26 pixels of padding, but at least 58. Height is fixed
            // at 58, and the bottom 14 pixels of it hold the pointer triangle.
            int width = Math.max(58, fm.stringWidth(text) + 26);
            return new Dimension(width, 58);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Paints on a copy of the Graphics so the composite and rendering hints do not leak
            // into other components; the finally block disposes the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();
                g2.setColor(new Color(255, 210, 70));
                // The body oval stops 14 pixels above the bottom, so the triangle drawn from h-14
                // down to h-5 forms a tail. The small translucent oval near the top-left acts as a
                // highlight.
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
                // Centres the text in the oval's height, h-14, using ascent minus descent to place
                // the baseline. For example, h 58 with ascent 19 and descent 5 puts the baseline
                // at y 29.
                int y = (h - 14 + fm.getAscent() - fm.getDescent()) / 2;
                g2.setColor(new Color(65, 55, 15));
                g2.drawString(text, x, y);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * One listener instance is shared by all targets and keeps the press position and the starting
     * scroll value in its fields. Null scroll panes, arrays or targets are skipped.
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
                pressYOnScreen = e.getYOnScreen();
                startValue = v.getValue();
                dragging = false;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                JScrollBar v = scrollPane.getVerticalScrollBar();
                // The scroll value moves opposite to the pointer. Pressing at screen y 500 with
                // value 100 and dragging to y 440 gives dy -60 and value 160, clamped to 0 through
                // the maximum minus the visible amount.
                int dy = e.getYOnScreen() - pressYOnScreen;
                // A movement of more than 3 pixels counts as a drag. From then on, a button under
                // the pointer is disarmed so that releasing it does not fire a click.
                if (Math.abs(dy) > 3)
                    dragging = true;
                int newVal = startValue - dy;
                int max = Math.max(0, v.getMaximum() - v.getVisibleAmount());
                if (newVal < 0)
                    newVal = 0;
                if (newVal > max)
                    newVal = max;
                v.setValue(newVal);

                if (dragging && (e.getSource() instanceof AbstractButton)) {
                    AbstractButton b = (AbstractButton) e.getSource();
                    ButtonModel m = b.getModel();
                    m.setArmed(false);
                    m.setPressed(false);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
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
     * Builds a four-row grid: the type radios with the All Tasks box, the ONCE/RECUR card deck,
     * the visibility row for managers, and a glue row that takes spare height so the controls stay
     * at the top. It also creates and wires every schedule field that buildScheduleString and
     * onRowSelected read.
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
        // Both once spinners hold a full java.util.Date. The DateEditor patterns decide which part
        // the user sees and edits, and toLocalDate or toLocalTime read only that part back.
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
        // Monday to Friday start ticked (i < 5). The first grid cell is the "Days:" label, so
        // eight cells fill the 2 by 4 grid.
        cksWeekW = new javax.swing.JCheckBox[7];
        pWeekly.add(new JLabel("Days:"));
        for (int i = 0; i < 7; i++) {
            cksWeekW[i] = new javax.swing.JCheckBox(WEEK_LABELS[i], i < 5);
            pWeekly.add(cksWeekW[i]);
        }

        // BIWEEKLY card checkboxes
        JPanel pBiWeekly = new JPanel(new GridLayout(2, 4, 6, 0));
        // The biweekly card has its own checkbox set, so switching frequency does not overwrite
        // the other card's days. collectWeekdays picks the set by frequency.
        cksWeek2W = new javax.swing.JCheckBox[7];
        pBiWeekly.add(new JLabel("Days:"));
        for (int i = 0; i < 7; i++) {
            cksWeek2W[i] = new javax.swing.JCheckBox(WEEK_LABELS[i], i < 5);
            pBiWeekly.add(cksWeek2W[i]);
        }

        // MONTHLY (D) card
        JPanel pMonthDay = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        // The spinner model limits the day of month to 1..31, starting at 1.
        spMonthDay = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
        pMonthDay.add(new JLabel("Day of month:"));
        pMonthDay.add(spMonthDay);

        // MONTHLY (#) card
        JPanel pMonthNth = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        // Ordinal labels map to NTH values through ordinalToInt, with "Last" stored as -1.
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

        // Card names equal the cbFreq items, so the combo's listener can show a card directly from
        // the selected key.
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
        // Managers (user type 2 or more) get the visibility selectors. The employee box is enabled
        // only while "Employee" is chosen.
        if (canManageTodoVisibility()) {
            visibilityRow.add(new JLabel("Visible:"));
            cbVisibility = new JComboBox<>(new String[]{"All", "Manager+", "Employee"});
            // Loads the employee list from the database once, when the dialog is built.
            cbEmployee = new JComboBox<>(loadEmployeeOptions());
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
        // Switching cards is followed by revalidate and repaint so the region lays out and paints
        // the newly shown card.
        rbRecurring.addActionListener(e -> { scheduleCardLayout.show(scheduleCards, "RECUR"); scheduleCards.revalidate(); scheduleCards.repaint(); });
        cbFreq.addActionListener(e -> {
            String key = (String) cbFreq.getSelectedItem();
            // A null or blank key falls back to the daily card.
            if (key == null || key.trim().isEmpty()) {
                key = "D";
            }
            recurCardLayout.show(recurCards, key);
            recurCards.revalidate();
            recurCards.repaint();
        });

        // A new dialog starts on Once with the daily card prepared behind Recurring.
        scheduleCardLayout.show(scheduleCards, "ONCE");
        recurCardLayout.show(recurCards, "D");

        return root;
    }

    /**
     * fixWidth sets the preferred and minimum size to w by h but leaves the maximum height
     * unbounded. fixSize pins all three sizes, so layout managers cannot stretch the component at
     * all.
     */
    private static void fixWidth(javax.swing.JComponent c, int w, int h) {
        java.awt.Dimension d = new java.awt.Dimension(w, h);
        c.setPreferredSize(d); c.setMinimumSize(d); c.setMaximumSize(new java.awt.Dimension(w, Integer.MAX_VALUE));
    }
    private static void fixSize(javax.swing.JComponent c, int w, int h) {
        java.awt.Dimension d = new java.awt.Dimension(w, h);
        c.setPreferredSize(d); c.setMinimumSize(d); c.setMaximumSize(d);
    }

    /**
     * Inserts a new row from the editor. The trimmed text must be non-empty, the schedule comes
     * from the current ONCE/RECUR controls and the scope from the visibility selectors. The text
     * box is cleared only after a successful insert, so on failure the text stays for another try.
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
            row = table.convertRowIndexToModel(row);
            String idStr = String.valueOf(model.getValueAt(row, 1));
            String task = taTask.getText().trim();
            String sched = String.valueOf(model.getValueAt(row, 3));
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
            row = table.convertRowIndexToModel(row);
            int id = Integer.parseInt(String.valueOf(model.getValueAt(row, 1)));
            String task = String.valueOf(model.getValueAt(row, 2));
            String sched = String.valueOf(model.getValueAt(row, 3));
            if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                InventoryTodoReminder.remove(id);
                reloadData();
                return;
            }
            // A task counts as recurring purely by the R| prefix of its schedule.
            boolean isRecurring = sched != null && sched.startsWith("R|");
            if (isRecurring) {
                Object[] options = {"Only this time", "Entire series", "Cancel"};
                int choice = javax.swing.JOptionPane.showOptionDialog(this,
                        "This is a recurring task. Delete only this occurrence or the entire series?",
                        "Delete recurring task",
                        javax.swing.JOptionPane.DEFAULT_OPTION,
                        javax.swing.JOptionPane.QUESTION_MESSAGE,
                        null, options, options[2]);
                if (choice == 0) {
                    // Only this time: create an exception for today's occurrence
                    try {
                        // The marker row carries the same task text with an XSKIP| schedule
                        // holding today's date. reloadData matches markers to tasks by text, so
                        // every recurring task with identical text hides its occurrence due on or
                        // before that date.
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
                // A one-off task is hidden only after OK; Cancel or closing the prompt leaves it
                // untouched.
                int ok = javax.swing.JOptionPane.showConfirmDialog(this, "Hide this task?", "Confirm", javax.swing.JOptionPane.OK_CANCEL_OPTION);
                if (ok == javax.swing.JOptionPane.OK_OPTION) {
                    try { softHideSeries(id); reloadData(); } catch (Exception ex) {
                        org.fentaro.client.platform.casutil.ErrorUtil.write(ex);
                        javax.swing.JOptionPane.showMessageDialog(this, "Delete failed: " + ex.getMessage(), "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
    }; // 1..31

    /**
     * Encodes the editor into the pipe-separated schedule string that the rest of the dialog
     * parses. The forms are ONCE|yyyy-MM-dd HH:mm, R|D|HH:mm, R|W or R|2W|HH:mm with an optional
     * day list, R|M|HH:mm|DAY=n, R|M#|HH:mm|NTH=n|DOW=XX and R|Y|HH:mm|MON=m|DAY=d. For example,
     * Recurring, W and 18:30 with Mon and Fri ticked give R|W|18:30|MO,FR.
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
                    // With no day ticked, the day field is left out entirely, giving for example
                    // R|W|09:00.
                    return "R|" + freq + "|" + time + (bydays.isEmpty() ? "" : ("|"+bydays));
                }
                case "M": {
                    int dom = (Integer) spMonthDay.getValue();
                    return "R|M|" + time + "|DAY="+dom;
                }
                case "M#": {
                    int ord = ordinalToInt((String) cbOrdinal.getSelectedItem());
                    String dowKey = WEEK_KEYS[cbOrdinalDow.getSelectedIndex()];
                    // For example, "Last" and "Fri" store R|M#|<time>|NTH=-1|DOW=FR.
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

    /**
     * Joins the ticked days in Monday-to-Sunday order, whatever order they were ticked in. "2W"
     * reads the biweekly set; any other value reads the weekly set.
     */
    private String collectWeekdays(String freq) {
        StringBuilder sb = new StringBuilder();
        JCheckBox[] src = "2W".equals(freq) ? cksWeek2W : cksWeekW;
        for (int i=0;i<7;i++) {
            if (src[i].isSelected()) {
                if (sb.length()>0) sb.append(",");
                sb.append(WEEK_KEYS[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Unknown or null labels fall back to 1, the first occurrence.
     */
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
     * Reads the spinner's Date in the system time zone, so the calendar day matches what the
     * DateEditor shows.
     */
    private static LocalDate toLocalDate(JSpinner dateSpinner) {
        Date d = (Date) dateSpinner.getValue();
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static LocalTime toLocalTime(JSpinner timeSpinner) {
        Date d = (Date) timeSpinner.getValue();
        // Seconds and nanoseconds are dropped, so stored times are exactly HH:mm.
        return d.toInstant().atZone(ZoneId.systemDefault()).toLocalTime().withSecond(0).withNano(0);
    }

    /**
     * A null date leaves the spinner unchanged; otherwise the spinner is set to midnight of that
     * day in the system zone.
     */
    private static void setDateSpinner(JSpinner spinner, LocalDate date) {
        if (date == null) return;
        ZonedDateTime zdt = date.atStartOfDay(ZoneId.systemDefault());
        spinner.setValue(Date.from(zdt.toInstant()));
    }

    /**
     * Only the time is shown, so today's date is borrowed to build the Date. A null time leaves
     * the spinner unchanged.
     */
    private static void setTimeSpinner(JSpinner spinner, LocalTime time) {
        if (time == null) return;
        LocalDate today = LocalDate.now();
        ZonedDateTime zdt = ZonedDateTime.of(today, time.withSecond(0).withNano(0), ZoneId.systemDefault());
        spinner.setValue(Date.from(zdt.toInstant()));
    }

    /** Row selected: populate the task text, visibility controls and ONCE/RECUR schedule states (card layout + fields) */
    private void onRowSelected(ListSelectionEvent ev) {
        // Ignores intermediate events while a selection is still changing, so the editor is filled
        // once per final selection.
        if (ev.getValueIsAdjusting()) return;
        int row = table.getSelectedRow();
        if (row < 0) {
            updateAutoProcessButtonState();
            return;
        }

        int modelRow = table.convertRowIndexToModel(row);
        String task = String.valueOf(model.getValueAt(modelRow, 2));
        String sched = (String) model.getValueAt(modelRow, 3);

        taTask.setText(task == null ? "" : task);
        populateVisibilityEditor(modelRow);
        updateAutoProcessButtonState();

        // Reset schedule UI to defaults
        rbOnce.setSelected(true);
        // The editor is reset to Once with no weekday boxes ticked before parsing. A row with an
        // empty or unknown schedule therefore shows Once mode with cleared day boxes, not the
        // previous row's recurring state.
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
                // A ONCE value without a space is treated as a date alone and shown at 09:00.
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
                // After splitting on the pipe, index 1 is the frequency, 2 the HH:mm time, and 3
                // and 4 the parameters. Missing parts fall back to D and 09:00.
                String[] parts = sched.split("\\|"); // R | freq | time | extras...
                String freq = parts.length>1 ? parts[1] : "D";
                String timeStr = parts.length>2 ? parts[2] : "09:00";
                // time
                LocalTime time = LocalTime.parse(timeStr);
                setTimeSpinner(spRecTime, time);
                // Selecting the frequency and showing its card keeps the combo box and the visible
                // parameter card in step.
                cbFreq.setSelectedItem(freq);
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
                            // The day is clamped to 1..31 so the spinner model accepts it.
                            spMonthDay.setValue(Math.max(1, Math.min(31, day)));
                        }
                        break;
                    }
                    case "M#": {
                        int nth = 1; String dow = "MO"; // defaults
                        if (parts.length>3 && parts[3].startsWith("NTH=")) nth = Integer.parseInt(parts[3].substring(4));
                        if (parts.length>4 && parts[4].startsWith("DOW=")) dow = parts[4].substring(4);
                        // NTH values other than -1, 1, 2 and 3 all show as "4th".
                        cbOrdinal.setSelectedItem(nth==-1?"Last":(nth==1?"1st":nth==2?"2nd":nth==3?"3rd":"4th"));
                        for (int i=0;i<WEEK_KEYS.length;i++) if (WEEK_KEYS[i].equalsIgnoreCase(dow)) { cbOrdinalDow.setSelectedIndex(i); break; }
                        break;
                    }
                    case "Y": {
                        // MON=1..12, DAY=1..31
                        int mon = 1, day = 1;
                        if (parts.length>3 && parts[3].startsWith("MON=")) mon = Integer.parseInt(parts[3].substring(4));
                        if (parts.length>4 && parts[4].startsWith("DAY=")) day = Integer.parseInt(parts[4].substring(4));
                        // The month is stored 1-based and converted to the combo's 0-based index;
                        // values below 1 become January.
                        cbYearMonth.setSelectedIndex(Math.max(1,mon)-1);
                        spYearDay.setValue(Math.max(1, Math.min(31, day)));
                        break;
                    }
                    case "D":
                    default: break; // nothing else
                }
            }
        } catch (Exception ex) {
            // A malformed schedule is logged, and the controls keep whatever was set before the
            // failing part.
            ErrorUtil.write(ex);
        }
        scheduleRegion.revalidate();
        scheduleRegion.repaint();
    }

    /**
     * Recomputes the Auto Process button from the selected row's task. With no selection the task
     * stays null, canAutoProcessTask returns false and the button is disabled. It is called after
     * reloads and when each background action ends, since those actions disable the button while
     * they run.
     */
    private void updateAutoProcessButtonState() {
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
     * Checks the same task shapes that triggerSelectedTaskAction dispatches on, so a new action
     * must be added to both for the button state to match what a click does. For text containing
     * ORDER, extractOrderCategory queries the category tables on every selection change.
     */
    private boolean canAutoProcessTask(String task) {
        return isEmailTask(task)
                || !extractLabattOrderDeadlines(task).isEmpty()
                || parseEmailDeliveryReminder(task) != null
                || extractInventoryVerifyProductName(task) != null
                || isBeerMovingTask(task)
                || extractOrderCategory(task) != null;
    }

    /**
     * Case-insensitive check for a leading [EMAIL] tag after trimming; for example, " [email]
     * Invoice" counts.
     */
    private boolean isEmailTask(String task) {
        return task != null && task.trim().toUpperCase(Locale.ROOT).startsWith("[EMAIL]");
    }

    /**
     * Finds and opens the matching mail through OutlookEmailLocator in a SwingWorker, so the
     * lookup does not block the event thread. The button is disabled meanwhile and restored in
     * finally. A message box appears when opening failed or when the locator returned any message
     * text, as a warning only on failure.
     */
    private void openSelectedEmailInOutlook(String task) {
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

    /**
     * Fire-and-forget: marks the mail read in the background after its task is ticked, and logs
     * any failure without telling the user.
     */
    private void markEmailReadInOutlook(String task) {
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

    /**
     * Unlike opening, this always shows the result message: as information on success and as a
     * warning otherwise.
     */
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

    /**
     * Fills the visibility selectors from hidden model columns 4 to 6, for managers only.
     * "EMPLOYEE" selects that employee when present in the list; "ROLE" or a minimum user type of
     * 2 or more shows Manager+; anything else shows All.
     */
    private void populateVisibilityEditor(int row) {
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

    /**
     * Leaves the current choice when the id is zero, negative or not among the loaded options.
     */
    private void selectEmployeeOption(int employeeId) {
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
     * Returns 0 for null or non-numeric values, which matches the column defaults used for rows
     * without an employee or a minimum type.
     */
    private static int parseIntQuietly(Object value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignore) {
            return 0;
        }
    }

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
            addTodoColumnIfMissing(st, "DONE_AT", "TIMESTAMP");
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
            st.executeUpdate("DELETE FROM TODO WHERE TASK LIKE 'Please verify that %'");
        } catch (SQLException e) { ErrorUtil.write(e); }
    }

    /**
     * Any failure is ignored, including the one raised when the column already exists.
     */
    private void addTodoColumnIfMissing(Statement st, String name, String definition) {
        try { st.execute("ALTER TABLE TODO ADD COLUMN " + name + " " + definition); } catch (Exception ignore) {}
    }

    // --- DB helpers ---
    private void insertTask(String task, String schedule) throws SQLException {
        // The two-argument form stores the task as visible to everyone.
        insertTask(task, schedule, "ALL", 0, 0);
    }

    /**
     * Empty or null schedules are stored as SQL NULL. Visibility is reduced to ALL, EMPLOYEE or
     * ROLE, and negative ids or types are clamped to 0 before writing. DONE always starts FALSE.
     */
    private void insertTask(String task, String schedule, String visibility, int assignedEmployeeId, int minUserType) throws SQLException {
        String sql = "INSERT INTO TODO (TASK, SCHEDULE, DONE, VISIBILITY, ASSIGNED_EMPLOYEE_ID, MIN_USER_TYPE) VALUES (?,?,FALSE,?,?,?)";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            if (schedule != null && !schedule.isEmpty()) ps.setString(2, schedule); else ps.setNull(2, Types.VARCHAR);
            ps.setString(3, normalizeVisibility(visibility));
            ps.setInt(4, Math.max(0, assignedEmployeeId));
            ps.setInt(5, Math.max(0, minUserType));
            ps.executeUpdate();
        }
    }

    /**
     * Counts rows with exactly this text and schedule, done or not. A hidden row no longer
     * matches, because hiding prefixes its schedule with X|.
     */
    private boolean todoExists(String task, String schedule) throws SQLException {
        final String sql = "SELECT COUNT(*) FROM TODO WHERE TASK=? AND SCHEDULE=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            ps.setString(2, schedule);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }

    /**
     * The three-argument form also resets visibility to ALL.
     */
    private void updateTask(int id, String task, String schedule) throws SQLException {
        updateTask(id, task, schedule, "ALL", 0, 0);
    }

    private void updateTask(int id, String task, String schedule, String visibility,
                            int assignedEmployeeId, int minUserType) throws SQLException {
        // Replaces the text, schedule and scope in one statement; DONE and DONE_AT keep their
        // values.
        final String sql = "UPDATE TODO SET TASK=?, SCHEDULE=?, VISIBILITY=?, ASSIGNED_EMPLOYEE_ID=?, MIN_USER_TYPE=? WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, task);
            if (schedule != null && !schedule.isEmpty()) {
                ps.setString(2, schedule);
            } else {
                ps.setNull(2, java.sql.Types.VARCHAR);
            }
            ps.setString(3, normalizeVisibility(visibility));
            ps.setInt(4, Math.max(0, assignedEmployeeId));
            ps.setInt(5, Math.max(0, minUserType));
            ps.setInt(6, id);
            ps.executeUpdate();
        }
    }

    /** Soft-hide a task by marking SCHEDULE as 'X|<original-schedule>'. */
    private void softHideSeries(int id) throws SQLException {
        String original = getScheduleById(id);
        if (original == null) original = ""; // avoid null-concat
        final String sql = "UPDATE TODO SET SCHEDULE=? WHERE ID=?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // Example: "R|D|09:00" becomes "X|R|D|09:00", which queryTodosAllNotHidden excludes. A
            // null schedule becomes "X|".
            ps.setString(1, "X|" + original);
            ps.setInt(2, id);
            ps.executeUpdate();
        }
    }

    /** Soft-hide an [EMAIL] task unless it is recurring or already hidden. */
    private void softHideCompletedEmailTask(int id, String task, String schedule) throws SQLException {
        // The [EMAIL] prefix is compared case-sensitively here after trimming; ids of 0 or less
        // are ignored.
        if (id <= 0 || task == null || !task.trim().startsWith("[EMAIL]")) {
            return;
        }
        // Recurring tasks stay visible, and tasks already hidden are left alone.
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

    /**
     * Called from the Done checkbox and from delivery-reminder creation, which marks its source
     * email task done.
     */
    private void updateDone(int id, boolean done, String schedule) throws SQLException {
        final String sql = "UPDATE TODO SET DONE=?, DONE_AT=? WHERE ID=?";
        boolean isRecurring = (schedule != null && schedule.startsWith("R|"));

        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // For recurring todos, we never set DONE=true in the database
            // Instead, we set DONE=false and track DONE_AT to handle time-based display rules
            if (isRecurring) {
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
        final String sql = "SELECT ID, TASK, SCHEDULE, COALESCE(DONE,FALSE) AS DONE, DONE_AT, CREATED_AT, " +
                "COALESCE(VISIBILITY,'ALL') AS VISIBILITY, COALESCE(ASSIGNED_EMPLOYEE_ID,0) AS ASSIGNED_EMPLOYEE_ID, " +
                "COALESCE(MIN_USER_TYPE,0) AS MIN_USER_TYPE " +
                "FROM TODO WHERE (SCHEDULE IS NULL OR SCHEDULE NOT LIKE 'X|%') " +
                "AND (VISIBILITY IS NULL OR VISIBILITY='ALL' " +
                "OR (VISIBILITY='EMPLOYEE' AND COALESCE(ASSIGNED_EMPLOYEE_ID,0)=?) " +
                "OR (VISIBILITY='ROLE' AND ? >= COALESCE(MIN_USER_TYPE,0))) " +
                "ORDER BY CREATED_AT DESC";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // The bind order follows the SQL: user id for the EMPLOYEE clause, then user type for
            // the ROLE clause.
            ps.setInt(1, LoginDlg.USERID);
            ps.setInt(2, LoginDlg.getUSERTYPE());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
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
            // On a database failure the list still receives the temporary reminders below.
            ErrorUtil.write(e);
        }

        // Add temporary reminders
        for (InventoryTodoReminder.TemporaryReminder tempReminder : InventoryTodoReminder.snapshot()) {
            // Temporary reminders are appended with the literal schedule "Temporary", never done
            // and visible to all, so they use the same row format as stored tasks.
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

    /**
     * Turns the selectors into a scope. Non-managers always get ALL; "Manager+" gives ROLE with
     * minimum user type 2; "Employee" gives the chosen id, or the current user's id when none is
     * chosen.
     */
    private TodoScope getSelectedTodoScope() {
        if (!canManageTodoVisibility()) {
            return new TodoScope("ALL", 0, 0);
        }
        String selected = cbVisibility == null ? "All" : String.valueOf(cbVisibility.getSelectedItem());
        if ("Manager+".equals(selected)) {
            return new TodoScope("ROLE",
                    0,
                    2);
        }
        if ("Employee".equals(selected)) {
            EmployeeOption option = cbEmployee == null ? null : (EmployeeOption) cbEmployee.getSelectedItem();
            int employeeId = option == null ? 0 : option.id;
            if (employeeId <= 0) {
                employeeId = LoginDlg.USERID;
            }
            return new TodoScope("EMPLOYEE", employeeId, 0);
        }
        return new TodoScope("ALL", 0, 0);
    }

    /**
     * User type 2 and above counts as manager throughout this dialog.
     */
    private static boolean canManageTodoVisibility() {
        return LoginDlg.getUSERTYPE() >= 2;
    }

    /**
     * Any value other than EMPLOYEE or ROLE, including null, becomes ALL.
     */
    private static String normalizeVisibility(String visibility) {
        if ("EMPLOYEE".equals(visibility) || "ROLE".equals(visibility)) {
            return visibility;
        }
        return "ALL";
    }

    /**
     * Lists employees whose DELETED is not -1. The display name is the first non-blank of NNAME,
     * "FNAME NAME", SUBJECT and "Employee #id"; for example, a blank NNAME with FNAME "A" and NAME
     * "B" shows "A B". Ids of 0 or below are dropped.
     */
    private EmployeeOption[] loadEmployeeOptions() {
        List<EmployeeOption> employees = new ArrayList<>();
        final String sql = "SELECT ID, NNAME, FNAME, NAME, SUBJECT FROM EMPLOYEE "
                + "WHERE (DELETED IS NULL OR DELETED <> -1) ORDER BY ID";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int id = rs.getInt("ID");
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
        // Options are sorted by name ignoring case. If the query yields none, the current user is
        // offered as "Current employee" so an Employee scope still has a choice.
        employees.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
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

    /**
     * Trims both halves and joins them with one space. Returns null when both are blank, so
     * firstNonEmpty moves on to the next candidate.
     */
    private static String joinName(String firstName, String lastName) {
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        String joined = (first + " " + last).trim();
        return joined.length() == 0 ? null : joined;
    }

    /**
     * Finds the first model row with the given id, compared as strings, and selects its view row.
     * It optionally scrolls that row into view.
     */
    private void restoreSelectionById(String id, boolean scrollToSelection) {
        if (id == null || id.isEmpty()) return;
        for (int r = 0; r < model.getRowCount(); r++) {
            String rid = String.valueOf(model.getValueAt(r, 1));
            if (id.equals(rid)) {
                int viewRow = table.convertRowIndexToView(r);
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

    /**
     * Rebuilds the model from queryTodosAllNotHidden, keeping the selected id and, when asked, the
     * scroll position. In All Tasks mode it lists rows in query order; otherwise it keeps due rows
     * and rows checked today and sorts them. Both paths end by restoring selection and scroll,
     * refreshing the Auto Process button and notifying view listeners.
     */
    private void reloadData(boolean preserveScrollPosition) {
        // preserve selected id (only if there exists a valid row)
        int sel = table.getSelectedRow();
        // The selection is captured before the model is cleared, because setRowCount(0) drops it.
        int selModel = sel >= 0 ? table.convertRowIndexToModel(sel) : -1;
        String selId = (selModel >= 0 && selModel < model.getRowCount())
                ? String.valueOf(model.getValueAt(selModel, 1)) : null;

        JViewport viewport = table.getParent() instanceof JViewport ? (JViewport) table.getParent() : null;
        // Callers passing true, the Done checkbox and refreshShelfRestockReminders, keep the
        // scroll position; other reloads scroll the restored selection into view instead.
        Point previousViewPosition = preserveScrollPosition && viewport != null
                ? viewport.getViewPosition() : null;

        List<String[]> rows = queryTodosAllNotHidden();
        LocalDateTime now = LocalDateTime.now();
        // An "Only this time" row (XSKIP|<date>) is no task: its task's occurrence due by that date is skipped
        Map<String, LocalDate> skipped = new HashMap<>();
        // When several markers share a task text, the latest date wins.
        for (String[] r : rows)
            if (r[2] != null && r[2].startsWith("XSKIP|")) skipped.merge(r[1], LocalDate.parse(r[2].substring(6)), (a, b) -> a.isAfter(b) ? a : b);
        // Markers are removed so they never appear as rows of their own.
        rows.removeIf(r -> r[2] != null && r[2].startsWith("XSKIP|"));

        // ALL mode: show raw items in creation order
        if (ckAllTasks != null && ckAllTasks.isSelected()) {
            model.setRowCount(0);
            for (String[] row : rows) {
                String sched = row[2];
                boolean done = Boolean.parseBoolean(row[3]);
                // Skip completed items unless they are from repeated series
                if (done && (sched == null || !sched.startsWith("R|"))) continue;
                LocalDateTime doneAt = null;
                // DONE_AT arrives as a string; the text "null" or an unparsable value leaves
                // doneAt null.
                try { if (row[4] != null && !"null".equals(row[4])) doneAt = Timestamp.valueOf(row[4]).toLocalDateTime(); } catch (Exception ignored) {}
                // Recurring items take their done state from the green-today rule
                boolean effectiveDone = done;
                if (sched != null && sched.startsWith("R|")) {
                    effectiveDone = TodoUtility.shouldShowInGreenToday(sched, now, done, doneAt);
                }
                // Null schedules show as empty text, and the three scope columns default to ALL, 0
                // and 0 for short arrays.
                model.addRow(new Object[]{effectiveDone, row[0], row[1], (sched == null ? "" : sched),
                        row.length > 6 ? row[6] : "ALL",
                        row.length > 7 ? row[7] : "0",
                        row.length > 8 ? row[8] : "0"});
            }
            // restoreSelectionById scrolls to the selection only when the scroll position was not
            // kept.
            if (selId != null) restoreSelectionById(selId, !preserveScrollPosition);
            restoreViewPosition(viewport, previousViewPosition);
            updateAutoProcessButtonState();
            fireViewListeners();
            return;
        }

        // Active mode: show red (due), green (checked today + repeated series), omit hidden
        class Row { boolean done; String id; String task; String sched; String visibility; String employeeId; String minUserType; LocalDateTime due; }
        // The local Row class holds each entry so rows can be sorted by done state and due time
        // before they enter the model.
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
                // Temporary reminders always count as not done. They sort by their creation time,
                // or by now when that cannot be parsed.
                Row rr = new Row(); rr.done=false; rr.id=id; rr.task=task; rr.sched="Temporary";
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType; // Set visibility fields for temporary reminders
                // Try to parse created_at, but don't fail if it's not available
                try { rr.due = Timestamp.valueOf(r[5]).toLocalDateTime(); } catch (Exception ignore) { rr.due = now; }
                view.add(rr);
                continue;
            }

            LocalDateTime due = TodoUtility.computeDueForNowOrOnce(sched, now);
            // A due row is hidden when a skip marker for its text has a date on or after its due
            // date, or on or after today when there is no due date; LocalDate.MIN stands for no
            // marker. For example, marker date D hides an occurrence due on D but not one due the
            // day after.
            if (TodoUtility.shouldShowAsDue(sched, now, done, doneAt) && skipped.getOrDefault(task, LocalDate.MIN).isBefore((due == null ? now : due).toLocalDate())) {
                Row rr = new Row(); rr.done=false; rr.id=id; rr.task=task; rr.sched=(sched==null?"":sched);
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType;
                rr.due = due; view.add(rr);
                continue;
            }
            // Rows that are neither due nor checked today are left out of the active view.
            if (TodoUtility.shouldShowInGreenToday(sched, now, done, doneAt)) {
                Row rr = new Row(); rr.done=true; rr.id=id; rr.task=task; rr.sched=(sched==null?"":sched);
                rr.visibility=visibility; rr.employeeId=employeeId; rr.minUserType=minUserType;
                // Checked rows sort by their DONE_AT time, or by now when that is missing.
                rr.due = (doneAt!=null? doneAt : now); view.add(rr);
            }
        }

        // Sort: NOT done first, then DONE; within each group, due DESC
        view.sort((a,b) -> {
            // Example: unticked rows due at 10:00 and 08:00 plus one without a due time come out
            // as 10:00, 08:00, then the undated one; ticked rows follow in the same order.
            int byDone = Boolean.compare(a.done, b.done); // false(0) first
            if (byDone != 0) return byDone;
            // Rows with a 'due' date first, then by date descending
            boolean aHasDue = a.due != null;
            boolean bHasDue = b.due != null;
            if (aHasDue && !bHasDue) return -1;
            if (!aHasDue && bHasDue) return 1;
            if (!aHasDue && !bHasDue) return 0;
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

    /**
     * Clamps the old position to the new table size so a shorter list does not leave blank space.
     * For example, old y 900 with table height 600 and viewport height 400 restores y 200.
     */
    private void restoreViewPosition(JViewport viewport, Point previousViewPosition) {
        if (viewport == null || previousViewPosition == null) {
            return;
        }

        int maxX = Math.max(0, table.getWidth() - viewport.getExtentSize().width);
        int maxY = Math.max(0, table.getHeight() - viewport.getExtentSize().height);
        viewport.setViewPosition(new Point(Math.min(previousViewPosition.x, maxX),
                Math.min(previousViewPosition.y, maxY)));
    }
	
	/**
	 * Result of parsing an alcohol product name. baseNameKey groups the pack sizes of one product,
	 * packQty is the number of units per pack (at least 1), and explicitPackSuffix tells whether
	 * the size was written with an X, such as "X24", rather than as a bare trailing number.
	 */
	private static class AlcoholPackInfo
	{
		final String	baseNameKey;
		final int		packQty;
		final boolean	explicitPackSuffix;
		
		AlcoholPackInfo(String baseNameKey, int packQty, boolean explicitPackSuffix)
		{
			this.baseNameKey = baseNameKey;
			this.packQty = Math.max(1, packQty);
			this.explicitPackSuffix = explicitPackSuffix;
		}
	}
	
	/**
	 * Runs the automatic action for the selected task, trying handlers in a fixed order; the first
	 * that recognises the text wins. A delivery-confirmation email therefore becomes a reminder
	 * before generic email processing is considered, and a category order instruction is tried
	 * last.
	 */
	private void triggerSelectedTaskAction()
	{
		int row = table.getSelectedRow();
		if (row < 0) {
			JOptionPane.showMessageDialog(this, "Select a task first.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		int modelRow = table.convertRowIndexToModel(row);
		String idStr = String.valueOf(model.getValueAt(modelRow, 1));
		String task = String.valueOf(model.getValueAt(modelRow, 2));
		String schedule = String.valueOf(model.getValueAt(modelRow, 3));
		// parseTodoId returns -1 for a non-numeric id, which createDeliveryReminderFromEmail
		// treats as having no source task to mark done.
		if (createDeliveryReminderFromEmail(parseTodoId(idStr), task, schedule))
			return;
		if (isEmailTask(task)) {
			autoProcessEmailInOutlook(task);
			return;
		}
		if (createLabattOrderingReminders(task))
			return;
		if (openInventoryVerifyProduct(task))
			return;
		if (isBeerMovingTask(task)) {
			createBeerMovingList(task);
			return;
		}
		String category = extractOrderCategory(task);
		if (category == null) {
			JOptionPane.showMessageDialog(this, "The selected task does not contain a recognized product stock check or category order instruction.", "Info", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Users below type 2 must pass the admin authentication prompt before a plan is built.
		if (LoginDlg.getUSERTYPE() < 2 && (BarFrame.instance == null || !BarFrame.instance.adminAuthentication())) {
			BarUtil.showMessageDialog(this, "Manager authorization is required to create a stock-in plan.");
			return;
		}
		SalesPanel salesPanel = BarFrame.instance == null ? null : (SalesPanel) BarFrame.instance.panels[2];
		BillPanel currentBill = salesPanel == null ? null : salesPanel.billPanel;
		// If the current bill already has items and its status is below 51, the user must confirm
		// opening a fresh table for the plan.
		if (currentBill != null && currentBill.getOrderedDishAry() != null && !currentBill.getOrderedDishAry().isEmpty() && currentBill.getStatus() < 51) {
			int choice = JOptionPane.showConfirmDialog(this, "The current bill already has items.\nCreate the stock-in plan in another table now?", "Create Stock-In Plan", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return;
		}
		btnAction.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// The progress dialog is modeless, so setVisible below returns at once. done() runs later
		// on the event thread, after this method has returned, so the dialog is always shown
		// before it is disposed.
		final JDialog progressDialog = createActionProgressDialog(category);
		SwingWorker<List<Dish>, Void> worker = new SwingWorker<List<Dish>, Void>()
		{
			@Override
			protected List<Dish> doInBackground()
			{
				// buildStockInPlanItems runs off the event thread and may also write updated
				// weekly sales figures to PRODUCT.
				return buildStockInPlanItems(category);
			}
			
			@Override
			protected void done()
			{
				progressDialog.dispose();
				updateAutoProcessButtonState();
				setCursor(Cursor.getDefaultCursor());
				try {
					// get() rethrows anything doInBackground threw, such as a failure to load the
					// stock cover weeks, which ends in the generic failure message.
					List<Dish> planItems = get();
					finishCreateStockInPlan(task, category, planItems);
				}
				catch (Exception ex) {
					ErrorUtil.write(ex);
					BarUtil.showMessageDialog(TodoDialog.this, "Failed to create the stock-in plan.");
				}
			}
		};
		worker.execute();
		progressDialog.setVisible(true);
	}
	
	/**
	 * Matches task text starting with "BEER MOVING" or "BEER PULLING", ignoring case.
	 */
	private boolean isBeerMovingTask(String task)
	{
		String value = trimToNull(task);
		if (value == null)
			return false;
		String normalized = value.toUpperCase(Locale.ROOT).trim();
		return normalized.startsWith("BEER MOVING") || normalized.startsWith("BEER PULLING");
	}
	
	/**
	 * Uses the same authorisation, busy-cursor and progress pattern as the stock-in plan. Any bill
	 * with items asks for confirmation regardless of its status, and the result opens the review
	 * dialog instead of a bill.
	 */
	private void createBeerMovingList(String task)
	{
		if (LoginDlg.getUSERTYPE() < 2 && (BarFrame.instance == null || !BarFrame.instance.adminAuthentication())) {
			BarUtil.showMessageDialog(this, "Manager authorization is required to create a moving list.");
			return;
		}
		SalesPanel salesPanel = BarFrame.instance == null ? null : (SalesPanel) BarFrame.instance.panels[2];
		BillPanel currentBill = salesPanel == null ? null : salesPanel.billPanel;
		if (currentBill != null && currentBill.getOrderedDishAry() != null && !currentBill.getOrderedDishAry().isEmpty()) {
			int choice = JOptionPane.showConfirmDialog(this, "The current bill already has items.\nCreate the moving list in another table now?", "Create Moving List", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (choice != JOptionPane.YES_OPTION)
				return;
		}
		btnAction.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final JDialog progressDialog = createActionProgressDialog("Beer Moving");
		SwingWorker<List<BeerMovingReviewDlg.Row>, Void> worker = new SwingWorker<List<BeerMovingReviewDlg.Row>, Void>()
		{
			@Override
			protected List<BeerMovingReviewDlg.Row> doInBackground()
			{
				return buildBeerMovingReviewRows();
			}
			
			@Override
			protected void done()
			{
				progressDialog.dispose();
				updateAutoProcessButtonState();
				setCursor(Cursor.getDefaultCursor());
				try {
					List<BeerMovingReviewDlg.Row> rows = get();
					showBeerMovingReview(task, rows);
				}
				catch (Exception ex) {
					ErrorUtil.write(ex);
					BarUtil.showMessageDialog(TodoDialog.this, "Failed to create the moving list.");
				}
			}
		};
		worker.execute();
		progressDialog.setVisible(true);
	}
	
	/**
	 * Opens the review dialog with a handler that saves edits, reloads data, searches products and
	 * creates the final list. An empty row list stops with a message instead.
	 */
	private void showBeerMovingReview(String taskText, List<BeerMovingReviewDlg.Row> rows)
	{
		if (rows == null || rows.isEmpty()) {
			BarUtil.showMessageDialog(this, "No beer sales were found for the review period.");
			return;
		}
		BeerMovingReviewDlg dialog = new BeerMovingReviewDlg(BarFrame.instance, rows, new BeerMovingReviewDlg.Handler()
		{
			@Override
			public void save(BeerMovingReviewDlg.Row row, int column)
			{
				saveBeerMovingReviewRow(row, column);
			}
			
			@Override
			public List<BeerMovingReviewDlg.Row> load(boolean inventory)
			{
				// load(true) builds the moving suggestions first and copies each product's
				// suggested cases onto the matching inventory row. Inventory products absent from
				// the moving list get a null suggestion.
				List<BeerMovingReviewDlg.Row> movingRows = buildBeerMovingReviewRows();
				if (!inventory)
					return movingRows;
				Map<Integer, Integer> suggestions = new HashMap<>();
				for (BeerMovingReviewDlg.Row row : movingRows)
					if (row.dish != null)
						suggestions.put(row.dish.getId(), row.suggestedCases);
				// An empty query in inventory mode lists every alcohol product.
				List<BeerMovingReviewDlg.Row> inventoryRows = searchBeerProductsForMovingReview("", true);
				for (BeerMovingReviewDlg.Row row : inventoryRows)
					row.movingSuggestion = suggestions.get(row.dish.getId());
				return inventoryRows;
			}
			
			@Override
			public void create(List<BeerMovingReviewDlg.Row> selected, int action)
			{
				createReviewedBeerMovingList(taskText, selected, action);
			}
			
			@Override
			public List<BeerMovingReviewDlg.Row> search(String query)
			{
				return searchBeerProductsForMovingReview(query);
			}
		});
		dialog.setVisible(true);
	}
	
	private List<BeerMovingReviewDlg.Row> searchBeerProductsForMovingReview(String query)
	{
		return searchBeerProductsForMovingReview(query, false);
	}
	
	/**
	 * Searches PRODUCT by CODE, MNEMONIC or SUBJECT with a case-insensitive contains match and
	 * keeps alcohol categories only. Inventory mode ignores the query and uses the pattern "%%",
	 * which matches every product. Products with DELETED of 1000 or above are excluded.
	 */
	private List<BeerMovingReviewDlg.Row> searchBeerProductsForMovingReview(String query, boolean inventory)
	{
		List<BeerMovingReviewDlg.Row> matches = new ArrayList<>();
		String value = inventory ? "" : trimToNull(query);
		if (value == null)
			return matches;
		String pattern = "%" + value.toUpperCase(Locale.ROOT) + "%";
		String sql = "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, "
			+ "(COALESCE(p.STOCK1,0)+COALESCE(p.STOCK2,0)+COALESCE(p.STOCK3,0)) AS STOCK, p.STOCK1,p.STOCK2,p.STOCK3,p.WEEKLY_SALES_QTY,p.MONTHLY_SALES_QTY,p.CASE_QTY, COALESCE(p.STOCK1_SHORTAGE,0) AS STOCK1_SHORTAGE FROM PRODUCT p "
			+ "WHERE (p.DELETED IS NULL OR p.DELETED < ?) AND (UPPER(COALESCE(p.CODE,'')) LIKE ? OR UPPER(COALESCE(p.MNEMONIC,'')) LIKE ? OR UPPER(COALESCE(p.SUBJECT,'')) LIKE ?) "
			+ "ORDER BY UPPER(TRIM(COALESCE(p.MNEMONIC,p.SUBJECT,p.CODE)))";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			ps.setInt(1, 1000);
			ps.setString(2, pattern);
			ps.setString(3, pattern);
			ps.setString(4, pattern);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					if (!isAlcoholCategory(rs.getString("CATEGORY")))
						continue;
					Dish dish = buildDishFromProductRow(rs);
					int bottleQty = getAlcoholBottleQty(dish);
					int caseBottleQty = getBeerMovingCaseBottleQty(dish);
					AlcoholPackInfo info = getAlcoholPackInfo(dish);
					// Units per case: 12 for large cans, 1 when the pack is already 12, 15, 18 or
					// 20, and otherwise Cmd_StockIn's quantity in unit.
					int productUnitsPerCase = isAlcoholLargeCan(dish) ? 12
						: (info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20) ? 1 : Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
					// Stored shortages are negative product units and are shown as positive
					// bottles; for example, -3 on a six-pack gives 18. Seven-day sales are scaled
					// to bottles the same way.
					int shortage = Math.max(0, -rs.getInt("STOCK1_SHORTAGE")) * bottleQty;
					int sales = Math.max(0, LastSevenDaysSalesCache.getQty(dish.getId())) * bottleQty;
					matches.add(new BeerMovingReviewDlg.Row(dish, buildProductMatchName(dish), dish.getCATEGORY(), caseBottleQty, productUnitsPerCase, sales, shortage, 0,
						dish.getStock1(), dish.getStock2(), dish.getStock3(), Collections.singletonList(dish)));
					// Inventory rows keep the raw, signed shortage rather than the bottle figure,
					// so a save writes it back unchanged.
					if (inventory) {
						BeerMovingReviewDlg.Row row = matches.get(matches.size() - 1);
						row.inventory = true;
						row.manqueBottles = rs.getInt("STOCK1_SHORTAGE");
					}
				}
			}
		}
		catch (SQLException ex) {
			ErrorUtil.write(ex);
			// Inventory loading rethrows so the caller sees the failure. A normal search only logs
			// the error, shows a message and returns the matches found so far.
			if (inventory)
				throw new IllegalStateException("Failed to load inventory", ex);
			BarUtil.showMessageDialog(this, "Failed to search beer products.");
		}
		return matches;
	}
	
	/**
	 * Writes one edited review row back to PRODUCT. Moving rows edited in a column below 5 rewrite
	 * the shortage across the whole group along with the three stock fields. Other edits update
	 * the single column chosen by index: 4 is the shortage, and 5 to 7 are the three stocks.
	 */
	private void saveBeerMovingReviewRow(BeerMovingReviewDlg.Row row, int column)
	{
		if (row == null || row.dish == null)
			return;
		if (!row.inventory && column < 5) {
			// The shortage is stored on the variant with the fewest bottles per unit.
			Dish shortageDish = row.dish;
			for (Dish variant : row.variants) {
				if (variant != null && getAlcoholBottleQty(variant) < getAlcoholBottleQty(shortageDish))
					shortageDish = variant;
			}
			int bottleQty = Math.max(1, getAlcoholBottleQty(shortageDish));
			// Bottles are rounded up to whole units of that variant: 13 bottles on a six-pack give
			// (13 + 5) / 6 = 3, stored as -3.
			int shortageProductUnits = (row.manqueBottles + bottleQty - 1) / bottleQty;
			Connection connection = PIMDBModel.getConnection();
			try (PreparedStatement clear = connection.prepareStatement("UPDATE PRODUCT SET STOCK1_SHORTAGE=0, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?");
				PreparedStatement shortage = connection.prepareStatement("UPDATE PRODUCT SET STOCK1_SHORTAGE=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?");
				PreparedStatement stock = connection.prepareStatement("UPDATE PRODUCT SET STOCK1=?, STOCK2=?, STOCK3=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?")) {
				// Every variant's shortage is cleared first, so the group's total ends up on the
				// chosen variant only.
				for (Dish variant : row.variants) {
					if (variant == null)
						continue;
					clear.setInt(1, variant.getId());
					clear.addBatch();
				}
				clear.executeBatch();
				shortage.setInt(1, -Math.max(0, shortageProductUnits));
				shortage.setInt(2, shortageDish.getId());
				shortage.executeUpdate();
				stock.setInt(1, row.stock1);
				stock.setInt(2, row.stock2);
				stock.setInt(3, row.stock3);
				stock.setInt(4, row.dish.getId());
				stock.executeUpdate();
				// The in-memory dish is updated too, so the dialog shows the saved stock without
				// reloading.
				row.dish.setStock1(row.stock1); row.dish.setStock2(row.stock2); row.dish.setStock3(row.stock3);
			}
			catch (SQLException ex) {
				ErrorUtil.write(ex);
				BarUtil.showMessageDialog(this, "Failed to save the edited beer inventory values.");
			}
			return;
		}
		// Any column index other than 4, 5 and 6 writes STOCK3.
		String field = column == 4 ? "STOCK1_SHORTAGE" : column == 5 ? "STOCK1" : column == 6 ? "STOCK2" : "STOCK3";
		int value = column == 4 ? row.manqueBottles : column == 5 ? row.stock1 : column == 6 ? row.stock2 : row.stock3;
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE PRODUCT SET " + field + "=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=?")) {
			ps.setInt(1, value);
			ps.setInt(2, row.dish.getId());
			// An update that touches no row means the product is gone. That case and any SQL error
			// reach the review dialog as an IllegalStateException.
			if (ps.executeUpdate() != 1)
				throw new SQLException("Product no longer exists");
		}
		catch (SQLException ex) {
			throw new IllegalStateException("Failed to save inventory", ex);
		}
	}
	
	/**
	 * Turns the rows the user selected into items on a freshly opened bill. Each dish gets its
	 * suggested cases as quantity, its shortage in bottles in the sales field, and a breakdown
	 * text. A note starting STOCK_MOVE:3_TO_1, followed by the task text, is saved to the bill
	 * before Cmd_StockIn completes the list with the chosen action; this dialog then closes.
	 */
	private void createReviewedBeerMovingList(String taskText, List<BeerMovingReviewDlg.Row> rows, int action)
	{
		BillPanel billPanel = openFreshBillForWorkingList();
		if (billPanel == null) {
			BarUtil.showMessageDialog(this, "Failed to create a fresh bill for the moving list.");
			return;
		}
		ArrayList<Dish> dishes = new ArrayList<>();
		if (BarFrame.menuPanel != null)
			BarFrame.menuPanel.swithCategory("BIERE");
		billPanel.setComment("Beer Moving");
		for (BeerMovingReviewDlg.Row row : rows) {
			Dish dish = row.dish;
			// Rewrites long supplier-style names into the short form before the dish appears on
			// the bill.
			normalizeBeerMovingDisplayName(dish);
			dish.setNum(row.suggestedCases);
			dish.setLastSevenDaysSalesQTY(row.manqueBottles);
			dish.setLastSevenDaysSalesBreakdown("MANQUE: " + row.manqueBottles + " bottles, Move: " + row.suggestedCases + ", Case bottles: " + row.caseBottleQty + ", 7-day sales: " + row.salesBottles);
			billPanel.addContentToList(dish);
			dishes.add(dish);
		}
		billPanel.updateTotalArea(false);
		String note = "STOCK_MOVE:3_TO_1" + (trimToNull(taskText) == null ? "" : "\n" + taskText.trim());
		savePlanNoteToBill(billPanel.getBillID(), note);
		Cmd_StockIn.getInstance().completeReviewedMovingList(billPanel, dishes, action, note);
		dispose();
	}
	
	private void finishCreateBeerMovingList(String taskText, BillPanel preferredBill, List<Dish> movingItems)
	{
		if (movingItems == null || movingItems.isEmpty()) {
			BarUtil.showMessageDialog(this, "No beer products have a negative aggregated MANQUE that requires a full basement case.");
			return;
		}
		BillPanel billPanel = preferredBill;
		if (billPanel == null)
			billPanel = openFreshBillForWorkingList();
		if (billPanel == null) {
			BarUtil.showMessageDialog(this, "Failed to open a target table for the moving list.");
			return;
		}
		if (BarFrame.menuPanel != null)
			BarFrame.menuPanel.swithCategory("BIERE");
		billPanel.setComment("Beer Moving");
		for (Dish dish : movingItems)
			billPanel.addContentToList(dish);
		billPanel.updateTotalArea(false);
		savePlanNoteToBill(billPanel.getBillID(), "STOCK_MOVE:3_TO_1" + (trimToNull(taskText) == null ? "" : "\n" + taskText.trim()));
		BarUtil.showMessageDialog(this, "Created Beer Moving list with " + movingItems.size() + " item(s).\nClick StockIn to choose Create/Print/Email or the stock move direction.");
		dispose();
	}

    /**
     * Opens a new, empty bill on the next kitchen table index and makes it the current bill in the
     * main window. It returns the sales panel's bill panel, reset to status 0 with no comment. It
     * returns null when there is no main window, when bill creation gives an id of 0 or less, or
     * when anything throws.
     */
    private BillPanel openFreshBillForWorkingList() {
    if (BarFrame.instance == null) return null;
    try {
        int billIdx = org.fentaro.client.platform.bar.BarOption.popKitchenBillIdx();
        String tableName = String.valueOf(billIdx);
        String openTime = org.fentaro.client.platform.bar.BarUtil.df.format(new Date());
        org.fentaro.client.platform.bar.net.action.CreateNewOrderAction.makeSureTableExistsAndOpened(tableName, openTime);
        int billId = BarFrame.instance.createAnEmptyBill(tableName, openTime, billIdx, 0);
        if (billId <= 0) return null;
        BarFrame.instance.setCurBillID(billId);
        BarFrame.instance.setCurCustomerdx(String.valueOf(billIdx));
        BarFrame.instance.valOpenTime.setText(openTime);
        BarFrame.instance.getCmbCurTable().setSelectedItem(tableName);
        BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        billPanel.setBillID(billId);
        billPanel.setStatus(0);
        billPanel.setComment("");
        return billPanel;
    } catch (Exception ex) {
        ErrorUtil.write(ex);
        return null;
    }
}

    /**
     * A non-numeric id gives -1.
     */
    private int parseTodoId(String idStr) {
        try {
            return Integer.parseInt(idStr);
        } catch (Exception ignore) {
            return -1;
        }
    }

    /**
     * Creates a one-off 09:00 task on the delivery date read from a delivery email, unless an
     * identical task already exists, then marks the source email task done and hides it. Returns
     * true whenever the text parsed as a delivery email, even if saving failed, so no other action
     * runs for it.
     */
    private boolean createDeliveryReminderFromEmail(int sourceTodoId, String task, String sourceSchedule) {
        EmailDeliveryReminder reminder = parseEmailDeliveryReminder(task);
        if (reminder == null) return false;
        String schedule = "ONCE|" + reminder.deliveryDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) + " 09:00";
        String reminderTask = buildDeliveryReminderTask(reminder);
        try {
            boolean existed = todoExists(reminderTask, schedule);
            if (!existed) insertTask(reminderTask, schedule);
            if (sourceTodoId > 0) {
                updateDone(sourceTodoId, true, sourceSchedule);
                softHideCompletedEmailTask(sourceTodoId, task, sourceSchedule);
            }
            reloadData();
            JOptionPane.showMessageDialog(this,
                (existed ? "Delivery reminder already existed." : "Delivery reminder created.") + "\n"
                    + reminderTask + "\n" + schedule,
                "Delivery Reminder",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            BarUtil.showMessageDialog(this, "Failed to create delivery reminder.");
        }
        return true;
    }

    /**
     * Accepts [EMAIL] text in any case that mentions "confirmed" or "delivery" and contains a date
     * written 20YY-M-D; the first such date is used. Month and day may have one or two digits and
     * are zero-padded before parsing, so "-3-7" reads as month 03, day 07. An impossible date is
     * logged and yields null.
     */
    private EmailDeliveryReminder parseEmailDeliveryReminder(String task) {
        String value = trimToNull(task);
        if (value == null) return null;
        String normalized = value.toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("[email]")) return null;
        boolean looksLikeDeliveryConfirmation = normalized.contains("confirmed") || normalized.contains("delivery");
        if (!looksLikeDeliveryConfirmation) return null;
        java.util.regex.Matcher dateMatcher = java.util.regex.Pattern.compile("(20\\d{2}-\\d{1,2}-\\d{1,2})").matcher(value);
        if (!dateMatcher.find()) return null;
        LocalDate deliveryDate;
        try {
            deliveryDate = LocalDate.parse(normalizeIsoDate(dateMatcher.group(1)));
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            return null;
        }
        String supplier = extractDeliverySupplier(value);
        String orderNo = extractDeliveryOrderNo(value);
        return new EmailDeliveryReminder(supplier, orderNo, deliveryDate);
    }

    /**
     * Pads the month and day parts to two digits; text without exactly three dash-separated parts
     * is returned unchanged.
     */
    private String normalizeIsoDate(String value) {
        String[] parts = value.split("-");
        if (parts.length != 3) return value;
        return parts[0] + "-" + leftPad2(parts[1]) + "-" + leftPad2(parts[2]);
    }

    /**
     * Pads a single character with a leading zero; longer or empty values pass through unchanged.
     */
    private String leftPad2(String value) {
        String v = value == null ? "" : value.trim();
        return v.length() == 1 ? "0" + v : v;
    }

    /**
     * Strips the [EMAIL] tag and takes the text before " order #" or " #". Without those, it takes
     * the text up to the first comma, or the first semicolon when there is no comma. For example,
     * "[EMAIL] Vendor X order #A-12 delivery ..." gives "Vendor X".
     */
    private String extractDeliverySupplier(String task) {
        String value = task.replaceFirst("(?i)^\\s*\\[EMAIL\\]\\s*", "").trim();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
            "^(.*?)(?:\\s+order\\s*#|\\s+#)").matcher(value);
        if (matcher.find()) {
            String supplier = trimToNull(matcher.group(1));
            if (supplier != null) return supplier;
        }
        int end = value.indexOf(',');
        if (end < 0) end = value.indexOf(';');
        if (end > 0) value = value.substring(0, end);
        return value.length() == 0 ? "Supplier" : value;
    }

    /**
     * Takes the letters, digits and hyphens after the first "#", ignoring case; "order #A-12"
     * gives "A-12". Returns null when there is no "#".
     */
    private String extractDeliveryOrderNo(String task) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
            "(?i)#\\s*([A-Z0-9][A-Z0-9\\-]*)").matcher(task);
        if (matcher.find()) return matcher.group(1);
        matcher = java.util.regex.Pattern.compile(
            "(?i)order\\s*#\\s*([A-Z0-9][A-Z0-9\\-]*)").matcher(task);
        if (matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Example: supplier "Vendor X" and order "A-12" give "Vendor X delivery #A-12 will arrive
     * today. Check received quantity and invoice price."
     */
    private String buildDeliveryReminderTask(EmailDeliveryReminder reminder) {
        StringBuilder text = new StringBuilder();
        text.append(reminder.supplier).append(" delivery");
        if (reminder.orderNo != null && reminder.orderNo.length() > 0) {
            text.append(" #").append(reminder.orderNo);
        }
        text.append(" will arrive today. Check received quantity and invoice price.");
        return text.toString();
    }

    /**
     * A blank supplier becomes "Supplier"; the order number may stay null.
     */
    private static class EmailDeliveryReminder {
        final String supplier;
        final String orderNo;
        final LocalDate deliveryDate;
        EmailDeliveryReminder(String supplier, String orderNo, LocalDate deliveryDate) {
            this.supplier = supplier == null || supplier.trim().isEmpty() ? "Supplier" : supplier.trim();
            this.orderNo = orderNo == null ? null : orderNo.trim();
            this.deliveryDate = deliveryDate;
        }
    }

    /**
     * For each deadline found, adds a one-off task at 09:00 on the day before, skipping tasks
     * already present, then reports how many were created and skipped. Returns true once any
     * deadline was found, even if a save failed.
     */
    private boolean createLabattOrderingReminders(String task) {
        List<LocalDate> deadlines = extractLabattOrderDeadlines(task);
        if (deadlines.isEmpty()) return false;
        int created = 0;
        int skipped = 0;
        try {
            for (LocalDate deadline : deadlines) {
                LocalDate reminderDate = deadline.minusDays(1);
                // The reminder falls one day before the deadline, and its text names the deadline
                // as month abbreviation and day, formatted in US English.
                String schedule = "ONCE|" + reminderDate.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE) + " 09:00";
                String reminderTask = "Prepare Labatt ordering before deadline "
                    + deadline.format(java.time.format.DateTimeFormatter.ofPattern("MMM d", Locale.US)) + ".";
                if (todoExists(reminderTask, schedule)) {
                    skipped++;
                    continue;
                }
                insertTask(reminderTask, schedule);
                created++;
            }
            reloadData();
            JOptionPane.showMessageDialog(this,
                "Labatt ordering reminders created: " + created
                    + (skipped > 0 ? "\nAlready existed: " + skipped : ""),
                "Labatt Reminders",
                JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            BarUtil.showMessageDialog(this, "Failed to create Labatt ordering reminders.");
        }
        return true;
    }

    /**
     * Requires the supplier keyword and "order deadline" in the text. It scans from "order
     * deadlines" (or "order deadline") up to the first semicolon and collects each
     * month-abbreviation-and-day pair, optionally with a dot after the month, as a date in the
     * current year. Impossible days, such as 31 in a 30-day month, are skipped.
     */
    private List<LocalDate> extractLabattOrderDeadlines(String task) {
        List<LocalDate> dates = new ArrayList<LocalDate>();
        String value = trimToNull(task);
        if (value == null) return dates;
        String lower = value.toLowerCase(Locale.ROOT);
        if (!lower.contains("labatt") || !lower.contains("order deadline")) return dates;
        int start = lower.indexOf("order deadlines");
        if (start < 0) start = lower.indexOf("order deadline");
        if (start < 0) return dates;
        String tail = value.substring(start);
        int end = tail.indexOf(';');
        if (end >= 0) tail = tail.substring(0, end);
        java.util.regex.Pattern datePattern = java.util.regex.Pattern.compile(
            "\\b(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\.?\\s+(\\d{1,2})\\b",
            java.util.regex.Pattern.CASE_INSENSITIVE);
        java.util.regex.Matcher matcher = datePattern.matcher(tail);
        int year = LocalDate.now().getYear();
        while (matcher.find()) {
            Month month = parseEnglishMonth(matcher.group(1));
            if (month == null) continue;
            int day;
            try {
                day = Integer.parseInt(matcher.group(2));
            } catch (Exception ignore) {
                continue;
            }
            try {
                LocalDate date = LocalDate.of(year, month, day);
                // Dates earlier than yesterday move to next year, while yesterday itself keeps the
                // current year.
                if (date.isBefore(LocalDate.now().minusDays(1))) {
                    date = date.plusYears(1);
                }
                dates.add(date);
            } catch (Exception ignore) {
                // Skip invalid dates.
            }
        }
        return dates;
    }

    /**
     * Reads only the first three letters in any case, so "Sept" and "September" both give
     * SEPTEMBER; shorter input gives null.
     */
    private Month parseEnglishMonth(String value) {
        if (value == null || value.length() < 3) return null;
        String key = value.substring(0, 3).toLowerCase(Locale.ROOT);
        switch (key) {
            case "jan": return Month.JANUARY;
            case "feb": return Month.FEBRUARY;
            case "mar": return Month.MARCH;
            case "apr": return Month.APRIL;
            case "may": return Month.MAY;
            case "jun": return Month.JUNE;
            case "jul": return Month.JULY;
            case "aug": return Month.AUGUST;
            case "sep": return Month.SEPTEMBER;
            case "oct": return Month.OCTOBER;
            case "nov": return Month.NOVEMBER;
            case "dec": return Month.DECEMBER;
            default: return null;
        }
    }

    /**
     * Removes a temporary reminder once it is ticked. When the reminder refers to a product whose
     * STOCK1 is 0, the product dialog opens first, and the reminder stays unless that dialog
     * reports ADDED. If the stock check fails, the reminder is kept.
     */
    private void completeTemporaryReminder(int id) {
        InventoryTodoReminder.TemporaryReminder reminder = InventoryTodoReminder.get(id);
        if (reminder == null) return;
        if (reminder.productId > 0) {
            try {
                Dish dish = DBUtil.loadActiveProductById(reminder.productId);
                if (dish != null && dish.getStock1() == 0) {
                    DishDlg dialog = new DishDlg(this, BarFrame.instance, dish);
                    dialog.setVisible(true);
                    if (!dialog.ADDED) return;
                }
            } catch (SQLException ex) {
                ErrorUtil.write(ex);
                BarUtil.showMessageDialog(this, "Could not check the current sales-area stock. Please try again.");
                return;
            }
        }
        InventoryTodoReminder.remove(id);
    }

    /**
     * Public hook that reloads only while the dialog is showing, keeping the scroll position.
     */
    public void refreshShelfRestockReminders() {
        if (isVisible()) reloadData(true);
    }

    /**
     * Returns true for any stock-check task, found or not, so the category handling is not tried
     * afterwards. A missing product or main window gives a beep and a message.
     */
    private boolean openInventoryVerifyProduct(String task) {
        String productName = extractInventoryVerifyProductName(task);
        if (productName == null) return false;
        Dish dish = findProductForInventoryVerifyTask(productName);
        if (dish == null) {
            Toolkit.getDefaultToolkit().beep();
            BarUtil.showMessageDialog(this, "Product not found for stock check: " + productName);
            return true;
        }
        if (BarFrame.instance == null) {
            Toolkit.getDefaultToolkit().beep();
            BarUtil.showMessageDialog(this, "Main POS window is not ready.");
            return true;
        }
        DishDlg dlg = new DishDlg(this, BarFrame.instance, dish);
        dlg.setVisible(true);
        return true;
    }

    /**
     * Example: "Please verify that BRAND 25 stock is 0" gives "BRAND 25". " cigarette stock is "
     * is tried first so that word is left out of the name, and the prefix match ignores case.
     */
    private String extractInventoryVerifyProductName(String task) {
        String value = trimToNull(task);
        if (value == null) return null;
        String prefix = "Please verify that ";
        if (!value.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
        String rest = value.substring(prefix.length()).trim();
        String lower = rest.toLowerCase(Locale.ROOT);
        int end = lower.indexOf(" cigarette stock is ");
        if (end < 0) end = lower.indexOf(" stock is ");
        if (end < 0) return null;
        return trimToNull(rest.substring(0, end));
    }

    /**
     * Finds one product by exact, trimmed, case-insensitive equality with MNEMONIC, SUBJECT or
     * CODE. A MNEMONIC match is preferred, then SUBJECT, then CODE, and among equal matches the
     * highest id wins.
     */
    private Dish findProductForInventoryVerifyTask(String productName) {
        String name = trimToNull(productName);
        if (name == null) return null;
        String normalized = name.toUpperCase(Locale.ROOT);
        String sql = "SELECT CATEGORY, COST, \"INDEX\", FOLDERID, ID, CODE, MNEMONIC, SUBJECT, CONTENT, PRICE, BRAND, UNIT, PRODUCAREA, QST, "
            + "(COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, "
            + "STOCK1, STOCK2, STOCK3, WEEKLY_SALES_QTY, MONTHLY_SALES_QTY, CASE_QTY FROM PRODUCT WHERE DELETED != -1 "
            + "  AND (UPPER(TRIM(COALESCE(MNEMONIC, ''))) = ? "
            + "       OR UPPER(TRIM(COALESCE(SUBJECT, ''))) = ? "
            + "       OR UPPER(TRIM(COALESCE(CODE, ''))) = ?) "
            + "ORDER BY CASE "
            + "  WHEN UPPER(TRIM(COALESCE(MNEMONIC, ''))) = ? THEN 0 "
            + "  WHEN UPPER(TRIM(COALESCE(SUBJECT, ''))) = ? THEN 1 "
            + "  ELSE 2 END, ID DESC";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, normalized);
            ps.setString(2, normalized);
            ps.setString(3, normalized);
            ps.setString(4, normalized);
            ps.setString(5, normalized);
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return buildDishFromProductRow(rs);
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        return null;
    }

    //methods for creating stock plan

    private void finishCreateStockInPlan(String taskText, String category, List<Dish> planItems) {
        // Places the computed items on a fresh bill and saves it as a stock-in plan. Items are
        // added before unsavedItemsCheckForStockIn saves them; status 51 and edit mode are set
        // only after a successful save; and the bill comment, price record and plan note are
        // written before the menu reloads. An empty list explains which period was used, and a
        // failed save stops with a message.
        if (planItems == null || planItems.isEmpty()) {
            String period = getStockPlanPeriodLabel(category);
            BarUtil.showMessageDialog(this, "No items under " + category + " need restocking based on " + period + ".");
            return;
        }
        BillPanel billPanel = openFreshBillForStockPlan();
        if (billPanel == null) {
            BarUtil.showMessageDialog(this, "Failed to open a target table for the stock-in plan.");
            return;
        }
        if (BarFrame.menuPanel != null) {
            BarFrame.menuPanel.swithCategory(category);
        }
        billPanel.setComment(category);
        for (Dish dish : planItems) {
            billPanel.addContentToList(dish);
        }
        if (!billPanel.unsavedItemsCheckForStockIn()) {
            BarUtil.showMessageDialog(this, "Failed to save the generated stock-in plan.");
            return;
        }
        billPanel.updateTotalArea(false);
        billPanel.setStatus(51);
        billPanel.setStockPlanEditMode(true);
        DBUtil.updateBill(billPanel.getBillID(), "comment", category);
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, 51, null);
        savePlanNoteToBill(billPanel.getBillID(), taskText);
        refreshMenuAfterGeneratedStockPlan(category);
        BarUtil.showMessageDialog(this, "Created stock-in plan for " + category + " with " + planItems.size() + " item(s).");
        dispose();
    }

    /**
     * Reloads the whole menu from the database so the new figures show, then returns to the
     * category. Failures are only logged.
     */
    private void refreshMenuAfterGeneratedStockPlan(String category) {
        if (BarFrame.menuPanel == null) return;
        try {
            BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
            BarFrame.menuPanel.swithCategory(category);
        } catch (Exception ex) {
            ErrorUtil.write(ex);
        }
    }

    /**
     * Indeterminate progress box naming the category, at least 420 pixels wide. Its close button
     * does nothing, so only the worker's done() can remove it.
     */
    private JDialog createActionProgressDialog(String category) {
        JDialog dialog = new JDialog(this, "Creating Stock-In Plan", Dialog.ModalityType.MODELESS);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.setResizable(false);
        JLabel label = new JLabel("<html>Creating stock-in plan for <b>" + category + "</b>...<br>Please wait.</html>");
        label.setBorder(BorderFactory.createEmptyBorder(14, 16, 8, 16));
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setStringPainted(true);
        progressBar.setString("Working...");
        progressBar.setBorder(BorderFactory.createEmptyBorder(0, 16, 14, 16));
        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(label, BorderLayout.NORTH);
        content.add(progressBar, BorderLayout.CENTER);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setSize(Math.max(420, dialog.getWidth()), dialog.getHeight());
        BarUtil.positionDialogOnIcuposScreen(dialog, this);
        return dialog;
    }

    /**
     * Performs the same steps as openFreshBillForWorkingList, for stock-in plans.
     */
    private BillPanel openFreshBillForStockPlan() {
        if (BarFrame.instance == null) return null;
        try {
            int billIdx = org.fentaro.client.platform.bar.BarOption.popKitchenBillIdx();
            String tableName = String.valueOf(billIdx);
            String openTime = org.fentaro.client.platform.bar.BarUtil.df.format(new Date());
            org.fentaro.client.platform.bar.net.action.CreateNewOrderAction.makeSureTableExistsAndOpened(tableName, openTime);
            int billId = BarFrame.instance.createAnEmptyBill(tableName, openTime, billIdx, 0);
            if (billId <= 0) return null;
            BarFrame.instance.setCurBillID(billId);
            BarFrame.instance.setCurCustomerdx(String.valueOf(billIdx));
            BarFrame.instance.valOpenTime.setText(openTime);
            BarFrame.instance.getCmbCurTable().setSelectedItem(tableName);
            BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
            billPanel.setBillID(billId);
            billPanel.setStatus(0);
            billPanel.setComment("");
            return billPanel;
        } catch (Exception ex) {
            ErrorUtil.write(ex);
            return null;
        }
    }

    /**
     * Per-product working numbers for a plan. weekly and lastSevenDaysQty stay mutable because the
     * tobacco and alcohol folding steps rewrite them, and all values are clamped to 0 or more on
     * creation.
     */
    private static class StockPlanRow {
        final Dish dish;
        final int lastWeekQty;
        int lastSevenDaysQty;
        int weekly;

        StockPlanRow(Dish dish, int weekly, int lastWeekQty, int lastSevenDaysQty) {
            this.dish = dish;
            this.weekly = Math.max(0, weekly);
            this.lastWeekQty = Math.max(0, lastWeekQty);
            this.lastSevenDaysQty = Math.max(0, lastSevenDaysQty);
        }
    }

    /**
     * Stores the trimmed note in BILL.PLAN_NOTE, or NULL when it is blank. Ids of 0 or less are
     * ignored, and SQL errors are only logged.
     */
    private void savePlanNoteToBill(int billId, String note) {
        if (billId <= 0) {
            return;
        }
        try (PreparedStatement ps = PIMDBModel.getConnection()
                .prepareStatement("UPDATE BILL SET PLAN_NOTE = ? WHERE ID = ?")) {
            String trimmed = trimToNull(note);
            if (trimmed == null) {
                ps.setNull(1, Types.VARCHAR);
            } else {
                ps.setString(1, trimmed);
            }
            ps.setInt(2, billId);
            ps.executeUpdate();
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
    }

    /**
     * Finds a category named before the word ORDER. Text and aliases both pass through
     * normalizeTaskText, and matching is by substring rather than whole word. Example: "Place
     * BIERE order today" normalises to "PLACE BIERE ORDER TODAY"; " ORDER" is at 11, so an alias
     * "BIERE" at 6 returns its canonical category.
     */
    private String extractOrderCategory(String taskText) {
        if (taskText == null || taskText.trim().isEmpty()) {
            return null;
        }

        String normalizedTask = normalizeTaskText(taskText);
        int orderPos = normalizedTask.indexOf(" ORDER");
        // Text ending in "ORDER" with no space before it still counts.
        if (orderPos < 0 && normalizedTask.endsWith("ORDER")) {
            orderPos = normalizedTask.length() - "ORDER".length();
        }
        if (orderPos < 0) {
            return null;
        }

        List<Map.Entry<String, String>> aliases = loadCategoryAliases();
        for (Map.Entry<String, String> alias : aliases) {
            String normalizedAlias = normalizeTaskText(alias.getKey());
            int aliasPos = normalizedTask.indexOf(normalizedAlias);
            if (aliasPos >= 0 && aliasPos < orderPos) {
                return alias.getValue();
            }
        }
        return null;
    }

    /**
     * Builds alias-to-canonical pairs. Each CATEGORY row with DSP_INDEX 0 or above maps LANG1,
     * LANG2 and LANG3 to LANG1, and each distinct PRODUCT category maps to itself. The linked map
     * and sets keep first-seen order and drop repeated aliases within one category; the final sort
     * puts the longest aliases first.
     */
    private List<Map.Entry<String, String>> loadCategoryAliases() {
        LinkedHashMap<String, LinkedHashSet<String>> aliasMap = new LinkedHashMap<>();

        String categorySql = "SELECT LANG1, LANG2, LANG3 FROM CATEGORY WHERE DSP_INDEX >= 0 ORDER BY DSP_INDEX";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(categorySql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String canonical = trimToNull(rs.getString("LANG1"));
                if (canonical == null) {
                    continue;
                }
                LinkedHashSet<String> aliases = aliasMap.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
                aliases.add(canonical);
                addIfPresent(aliases, rs.getString("LANG2"));
                addIfPresent(aliases, rs.getString("LANG3"));
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        String productSql = "SELECT DISTINCT CATEGORY FROM PRODUCT WHERE CATEGORY IS NOT NULL AND TRIM(CATEGORY) <> '' ORDER BY CATEGORY";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(productSql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String canonical = trimToNull(rs.getString("CATEGORY"));
                if (canonical == null) {
                    continue;
                }
                LinkedHashSet<String> aliases = aliasMap.computeIfAbsent(canonical, k -> new LinkedHashSet<>());
                aliases.add(canonical);
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        List<Map.Entry<String, String>> flat = new ArrayList<>();
        for (Map.Entry<String, LinkedHashSet<String>> entry : aliasMap.entrySet()) {
            for (String alias : entry.getValue()) {
                flat.add(new AbstractMap.SimpleEntry<>(alias, entry.getKey()));
            }
        }

        // Longest aliases first, so the most specific match wins
        flat.sort(Comparator.comparingInt((Map.Entry<String, String> e) -> normalizeTaskText(e.getKey()).length())
                .reversed());
        return flat;
    }

    /**
     * Builds the list of dishes to restock for one category. It reads each product with its sales
     * for the two whole weeks before the current Monday and refreshes saved weekly sales when
     * WeeklyPair says so. It then folds tobacco cartons and alcohol singles into their base
     * products, computes units to order and keeps products that need at least one. Weekly changes
     * are written back at the end, even if the query failed part way.
     */
    private List<Dish> buildStockInPlanItems(String category) {
        List<Dish> items = new ArrayList<>();
        int targetWeeks = getStockPlanTargetWeeks(category);
        Map<Integer, Integer> weeklyQtyUpdates = new LinkedHashMap<>();
        Map<Integer, Integer> stockQtyUpdates = new LinkedHashMap<>();

        // Weeks start on Monday: last week runs from the previous Monday up to this Monday, and
        // the previous week covers the seven days before that.
        LocalDate thisWeekStart = LocalDate.now().with(DayOfWeek.MONDAY);
        LocalDate lastWeekStart = thisWeekStart.minusWeeks(1);
        LocalDate prevWeekStart = thisWeekStart.minusWeeks(2);
        String lastWeekStartStr = lastWeekStart + " 00:00:00";
        String thisWeekStartStr = thisWeekStart + " 00:00:00";
        String prevWeekStartStr = prevWeekStart + " 00:00:00";
        String sql =
                "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, " +
                        "p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, " +
                        "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, " +
                        "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, " +
                        "COALESCE(w.LAST_WEEK_QTY, 0) AS LAST_WEEK_QTY, COALESCE(w.PREV_WEEK_QTY, 0) AS PREV_WEEK_QTY " +
                        "FROM PRODUCT p " +
                        "LEFT JOIN (" +
                        "  SELECT o.PRODUCTID, " +
                        "         COALESCE(SUM(CASE WHEN o.TIME >= ? AND o.TIME < ? THEN o.AMOUNT ELSE 0 END), 0) AS LAST_WEEK_QTY, " +
                        "         COALESCE(SUM(CASE WHEN o.TIME >= ? AND o.TIME < ? THEN o.AMOUNT ELSE 0 END), 0) AS PREV_WEEK_QTY " +
                        "  FROM OUTPUT o " +
                        "  LEFT JOIN BILL b ON o.FOLDERID = b.ID " +
                        "  WHERE o.TIME >= ? AND o.TIME < ? " +
                        "    AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) " +
                        "  GROUP BY o.PRODUCTID" +
                        ") w ON w.PRODUCTID = p.ID " +
                        "WHERE p.DELETED != -1 AND UPPER(TRIM(p.CATEGORY)) = ? " +
                        "ORDER BY UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE)))";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            // Binds 1-2 bound last week's window, 3-4 the week before, 5-6 the outer filter
            // spanning both weeks, and 7 the upper-cased category.
            ps.setString(1, lastWeekStartStr);
            ps.setString(2, thisWeekStartStr);
            ps.setString(3, prevWeekStartStr);
            ps.setString(4, lastWeekStartStr);
            ps.setString(5, prevWeekStartStr);
            ps.setString(6, thisWeekStartStr);
            ps.setString(7, category.trim().toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                List<StockPlanRow> rows = new ArrayList<>();
                while (rs.next()) {
                    Dish dish = buildDishFromProductRow(rs);
                    WeeklyPair pair = new WeeklyPair(rs.getInt("LAST_WEEK_QTY"), rs.getInt("PREV_WEEK_QTY"));
                    int lastSevenDaysQty = LastSevenDaysSalesCache.getQty(dish.getId());
                    dish.setLastSevenDaysSalesQTY(lastSevenDaysQty);

                    int weekly = dish.getWeeklySalesQTY();
                    // Example: saved 6, last week 10 and the week before 9 give stable weeks and a
                    // 40% gap, so weekly becomes 10 and is queued for saving.
                    if (pair.shouldReplaceSavedWeeklyQty(weekly)) {
                        weekly = pair.lastWeekQty;
                        dish.setWeeklySalesQTY(weekly);
                        weeklyQtyUpdates.put(dish.getId(), weekly);
                    }
                    rows.add(new StockPlanRow(dish, weekly, pair.lastWeekQty, lastSevenDaysQty));
                }

                applyTobaccoPackSales(rows, category, weeklyQtyUpdates, stockQtyUpdates);
                applyAlcoholSingleSalesToPackRows(rows, category, weeklyQtyUpdates, stockQtyUpdates);

                for (StockPlanRow row : rows) {
                    Dish dish = row.dish;
                    if (shouldIgnoreForAutoStockPlan(category, dish)) {
                        continue;
                    }
                    dish.setLastSevenDaysSalesQTY(Math.max(0, row.lastSevenDaysQty));

                    int weekly = getEffectiveStockPlanWeeklyQty(category, row);
                    weekly = Math.max(0, weekly);
                    // Large cans also store the weekly figure actually used, which may come from
                    // the seven-day or last-week sales.
                    if (isAlcoholLargeCan(dish) && dish.getWeeklySalesQTY() != weekly) {
                        dish.setWeeklySalesQTY(weekly);
                        weeklyQtyUpdates.put(dish.getId(), weekly);
                    }
                    int qtyInUnit = getStockPlanQtyInUnit(category, dish);
                    int unitsToOrder;
                    // RETAIL orders one week's sales in whole units and ignores stock: weekly 10
                    // with 4 per unit gives ceil(2.5) = 3. Other categories let
                    // CategoryStockPlanSettings weigh the target weeks and the current stock.
                    if (isRetailCategory(category)) {
                        if (weekly <= 0) {
                            continue;
                        }
                        unitsToOrder = (int) Math.ceil((double) weekly / qtyInUnit);
                    } else {
                        int stock = dish.getStock();
                        unitsToOrder = CategoryStockPlanSettings.unitsToOrder(weekly, targetWeeks, stock, qtyInUnit);
                    }
                    if (unitsToOrder <= 0) {
                        continue;
                    }

                    dish.setNum(unitsToOrder);
                    items.add(dish);
                }
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }
        updateWeeklySalesQtyBatch(weeklyQtyUpdates);
        return items;
    }

    /**
     * Seven-day window from midnight six days ago up to now, with the start inclusive.
     */
    private List<BeerMovingReviewDlg.Row> buildBeerMovingReviewRows() {
        String endTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String sevenDayStart = LocalDate.now().minusDays(6) + " 00:00:00";
        return buildBeerMovingReviewRows(sevenDayStart, endTime, false);
    }

    /**
     * Builds one review row per product group. Sales lines of alcohol products in the window are
     * summed per day in bottles under the group's base name. Every alcohol product is then added
     * as a variant with its stored shortage, so groups without sales still appear. Each group
     * picks a dish to move and becomes a row with its sales, shortage, latest day's sales and
     * stock.
     */
    private List<BeerMovingReviewDlg.Row> buildBeerMovingReviewRows(String startTime, String endTime,
            boolean startExclusive) {
        Map<String, MovingGroup> groupsByName = new LinkedHashMap<>();

        // startExclusive switches the lower time bound between > and >=; the one call in this
        // class passes false. Bills with status 100 or above, or 51, 52, 61 or 62, are excluded.
        String sql =
                "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, p.CONTENT, " +
                        "p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, " +
                        "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, " +
                        "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, o.AMOUNT, o.TIME AS SALE_TIME " +
                        "FROM OUTPUT o, PRODUCT p, BILL b " +
                        "WHERE o.PRODUCTID = p.ID " +
                        "  AND o.FOLDERID = b.ID " +
                        "  AND o.TIME " + (startExclusive ? "> ?" : ">= ?") + " " +
                        " AND o.TIME <= ? " +
                        " AND (b.STATUS IS NULL OR (b.STATUS < 100 AND b.STATUS NOT IN (51, 52, 61, 62))) " +
                        "  AND (o.DELETED IS NULL OR o.DELETED < ?) " +
                        "  AND o.AMOUNT <> 0 " +
                        "ORDER BY p.CATEGORY, UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE))), p.ID";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setString(1, startTime);
            ps.setString(2, endTime);
            ps.setInt(3, 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String category = rs.getString("CATEGORY");
                    if (!isAlcoholCategory(category)) {
                        continue;
                    }

                    // AMOUNT is converted through BarUtil.extractRealQty, and zero or negative
                    // quantities are skipped.
                    int soldQty = BarUtil.extractRealQty(rs.getInt("AMOUNT"));
                    if (soldQty <= 0) {
                        continue;
                    }

                    Dish dish = buildDishFromProductRow(rs);
                    AlcoholPackInfo packInfo = getAlcoholPackInfo(dish);
                    MovingGroup group = groupsByName.get(packInfo.baseNameKey);
                    if (group == null) {
                        group = new MovingGroup(packInfo.baseNameKey);
                        groupsByName.put(packInfo.baseNameKey, group);
                    }

                    LocalDate saleDate;
                    try {
                        // Only the first ten characters, yyyy-MM-dd, of the sale time are used; a
                        // row whose time does not parse is dropped.
                        saleDate = LocalDate.parse(rs.getString("SALE_TIME").substring(0, 10));
                    } catch (Exception invalidSaleTime) {
                        continue;
                    }
                    // Sold units are converted to bottles; for example, 2 six-packs add 12 to that
                    // day.
                    group.addSale(saleDate, soldQty * getAlcoholBottleQty(dish));
                    group.addVariant(dish);
                }
            }
        } catch (SQLException e) {
            ErrorUtil.write(e);
        }

        loadBeerMovingStockVariants(groupsByName);

        List<BeerMovingReviewDlg.Row> items = new ArrayList<>();
        for (MovingGroup group : groupsByName.values()) {
            if (group == null) {
                continue;
            }
            int shortage = group.getMissingBottleQty();
            LocalDate recentSalesDate = group.getMostRecentSalesDate();
            int recentBusinessDaySales = group.getSalesForDay(recentSalesDate);
            Dish moveDish = chooseBeerMovingReviewDish(group);
            if (moveDish == null) {
                continue;
            }
            int caseBottleQty = getBeerMovingCaseBottleQty(moveDish);
            AlcoholPackInfo info = getAlcoholPackInfo(moveDish);
            int productUnitsPerCase;
            if (isAlcoholLargeCan(moveDish)) {
                productUnitsPerCase = 12;
            } else if (info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20) {
                productUnitsPerCase = 1;
            } else {
                productUnitsPerCase = Math.max(1, Cmd_StockIn.getQtyInUnit(moveDish));
            }
            items.add(new BeerMovingReviewDlg.Row(
                    moveDish,
                    ProductNameNormalizer.standardizeAlcoholNameCase(buildProductMatchName(moveDish)),
                    moveDish.getCATEGORY(),
                    caseBottleQty,
                    productUnitsPerCase,
                    group.getTotalSales(),
                    shortage,
                    recentBusinessDaySales,
                    moveDish.getStock1(),
                    moveDish.getStock2(),
                    moveDish.getStock3(),
                    new ArrayList<>(group.variantsById.values())));
        }

        // Ordering: most suggested cases first, then the largest shortage, then the name ignoring
        // case.
        items.sort(Comparator
                .comparingInt((BeerMovingReviewDlg.Row row) -> row.suggestedCases).reversed()
                .thenComparing(Comparator.comparingInt((BeerMovingReviewDlg.Row row) -> row.manqueBottles).reversed())
                .thenComparing(row -> row.productName, String.CASE_INSENSITIVE_ORDER));
        return items;
    }

    /**
     * Falls back to any variant, preferring the lowest priority, when no variant has a whole case
     * in STOCK3. The first variant seen is taken even if its priority is unknown.
     */
    private Dish chooseBeerMovingReviewDish(MovingGroup group) {
        Dish selected = chooseBeerMovingDish(group);
        if (selected == null && group != null) {
            // Fall back to the variant with the lowest priority value
            int bestPriority = Integer.MAX_VALUE;
            for (Dish dish : group.variantsById.values()) {
                int priority = getBeerMovingPriority(dish);
                if (selected == null || priority < bestPriority) {
                    selected = dish;
                    bestPriority = priority;
                }
            }
        }
        return selected;
    }

    /**
     * Base name plus carton multiplier parsed from a tobacco product name; a multiplier of 1 means
     * a single pack.
     */
    private static class TobaccoPackInfo {
        final String baseNameKey;
        final int multiplier;

        TobaccoPackInfo(String baseNameKey, int multiplier) {
            this.baseNameKey = baseNameKey;
            this.multiplier = multiplier;
        }
    }

    /**
     * Rewrites names of the form "NAME 5.0 PERCENT 24 X 355 ML CANS" to "NAME 5c 355x24" in both
     * the MNEMONIC and SUBJECT slots. A trailing ".0" on the strength is dropped, and other names
     * are left untouched.
     */
    private void normalizeBeerMovingDisplayName(Dish dish) {
        if (dish == null) {
            return;
        }
        String currentName = buildProductMatchName(dish);
        Matcher supplierName = Pattern.compile("(?i)^\\s*(.*?)\\s+(\\d+(?:\\.0+)?)\\s*(?:PERCENT|%)\\s+(\\d+)\\s*[X\\u00D7*]\\s*(\\d+)\\s*M+L\\s+CANS?\\s*$")
                .matcher(currentName);
        if (!supplierName.matches()) {
            return;
        }
        String alcohol = supplierName.group(2).replaceFirst("\\.0+$", "");
        String displayName = supplierName.group(1).trim() + " " + alcohol + "c " + supplierName.group(4) + "x" + supplierName.group(3);
        dish.setLanguage(1, displayName);
        dish.setLanguage(2, displayName);
    }

    /**
     * Adds every alcohol product with DELETED below 1000 to its group together with its
     * STOCK1_SHORTAGE, creating groups as needed. A variant already added from sales is replaced
     * by this fresh copy, since both use the product id as the key.
     */
    private void loadBeerMovingStockVariants(Map<String, MovingGroup> groupsByName) {
        if (groupsByName == null) {
            return;
        }

        String sql = "SELECT p.CATEGORY, p.COST, p.\"INDEX\", p.FOLDERID, p.ID, p.CODE, p.MNEMONIC, p.SUBJECT, "
                + "p.CONTENT, p.PRICE, p.BRAND, p.UNIT, p.PRODUCAREA, p.QST, "
                + "(COALESCE(p.STOCK1, 0) + COALESCE(p.STOCK2, 0) + COALESCE(p.STOCK3, 0)) AS STOCK, "
                + "p.STOCK1, p.STOCK2, p.STOCK3, p.WEEKLY_SALES_QTY, p.MONTHLY_SALES_QTY, p.CASE_QTY, "
                + "COALESCE(p.STOCK1_SHORTAGE, 0) AS STOCK1_SHORTAGE "
                + "FROM PRODUCT p WHERE (p.DELETED IS NULL OR p.DELETED < ?) "
                + "ORDER BY p.CATEGORY, UPPER(TRIM(COALESCE(p.MNEMONIC, p.SUBJECT, p.CODE))), p.ID";

        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            ps.setInt(1, 1000);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String category = rs.getString("CATEGORY");
                    if (!isAlcoholCategory(category)) {
                        continue;
                    }
                    Dish dish = buildDishFromProductRow(rs);
                    AlcoholPackInfo packInfo = getAlcoholPackInfo(dish);
                    MovingGroup group = groupsByName.get(packInfo.baseNameKey);
                    int shortage = rs.getInt("STOCK1_SHORTAGE");
                    if (group == null) {
                        group = new MovingGroup(packInfo.baseNameKey);
                        groupsByName.put(packInfo.baseNameKey, group);
                    }
                    group.addVariant(dish, shortage);
                }
            }
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    /**
     * Among variants with positive STOCK3, at least one whole case available and a known pack
     * priority, picks the lowest priority value; on a tie the first seen is kept.
     */
    private Dish chooseBeerMovingDish(MovingGroup group) {
        if (group == null || group.variantsById.isEmpty()) {
            return null;
        }
        Dish best = null;
        int bestPriority = Integer.MAX_VALUE;
        for (Dish dish : group.variantsById.values()) {
            if (dish == null || dish.getStock3() <= 0 || getBeerMovingAvailableCases(dish) <= 0) {
                continue;
            }
            int priority = getBeerMovingPriority(dish);
            if (priority == Integer.MAX_VALUE) {
                continue;
            }
            if (best == null || priority < bestPriority) {
                best = dish;
                bestPriority = priority;
            }
        }
        return best;
    }

    /**
     * Computes the moving figures for one product given as JSON with id, category, code, mnemonic,
     * subject and optional case_qty, using the same rules as the review rows. shortageBottles uses
     * MovingGroup's own pack inference, which recognises only 4, 6, 12, 15 and 24.
     */
    public static JSONObject movingProductFacts(JSONObject product) {
        Dish dish = new Dish(product.getInt("id"), product.optString("category"), product.optString("code"),
                                     product.optString("mnemonic"), product.optString("subject"), null);
        if (!product.isNull("case_qty")) {
            dish.setCaseQty(product.optInt("case_qty"));
        }
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        boolean large = isAlcoholLargeCan(dish);
        int units = large ? 12 : ((info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20)
                                          ? 1 : Math.max(1, Cmd_StockIn.getQtyInUnit(dish)));
        return new JSONObject()
                .put("eligible", isAlcoholCategory(dish.getCATEGORY()))
                .put("group", info.baseNameKey)
                .put("name", buildProductMatchName(dish))
                .put("priority", getBeerMovingPriority(dish))
                .put("unitsPerCase", units)
                .put("caseBottles", getBeerMovingCaseBottleQty(dish))
                .put("saleBottles", getAlcoholBottleQty(dish))
                .put("shortageBottles", Math.max(1, MovingGroup.isLargeCanName(dish)
                                                  ? 1
                                                  : MovingGroup.inferPackQty(dish)));
    }

    /**
     * Lower values are preferred when moving. Large cans and 12-packs get 0; 15, 18, 20, 24, 6 and
     * 4 packs get 1 to 6 in that order; anything else, including singles, gets MAX_VALUE.
     */
    private static int getBeerMovingPriority(Dish dish) {
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        if (isAlcoholLargeCan(dish) || info.packQty == 12) {
            return 0;
        }
        if (info.packQty == 15) {
            return 1;
        }
        if (info.packQty == 18) {
            return 2;
        }
        if (info.packQty == 20) {
            return 3;
        }
        if (info.packQty == 24) {
            return 4;
        }
        if (info.packQty == 6) {
            return 5;
        }
        if (info.packQty == 4) {
            return 6;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Bottles in one sale unit: 1 for large cans, otherwise the pack size.
     */
    private static int getAlcoholBottleQty(Dish dish) {
        if (isAlcoholLargeCan(dish)) {
            return 1;
        }
        return Math.max(1, getAlcoholPackInfo(dish).packQty);
    }

    /**
     * Bottles in one moving case: 12 for large cans, the pack itself for 12, 15, 18 and 20, and
     * otherwise pack times units per case. For example, a 6-pack with 4 units per case gives 24.
     */
    private static int getBeerMovingCaseBottleQty(Dish dish) {
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        if (isAlcoholLargeCan(dish)) {
            return 12;
        }
        if (info.packQty == 20) {
            return 20;
        }
        if (info.packQty == 12 || info.packQty == 15 || info.packQty == 18) {
            return info.packQty;
        }
        int productUnitsPerCase = Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
        return Math.max(1, info.packQty * productUnitsPerCase);
    }

    /**
     * Whole cases held in STOCK3; for example, a large can with STOCK3 of 25 gives 25 / 12 = 2.
     */
    private int getBeerMovingAvailableCases(Dish dish) {
        if (dish == null || dish.getStock3() <= 0) {
            return 0;
        }
        AlcoholPackInfo info = getAlcoholPackInfo(dish);
        int productUnitsPerCase = isAlcoholLargeCan(dish)
                ? 12
                : ((info.packQty == 12 || info.packQty == 15 || info.packQty == 18 || info.packQty == 20)
                           ? 1
                           : Math.max(1, Cmd_StockIn.getQtyInUnit(dish)));
        return Math.max(0, dish.getStock3() / productUnitsPerCase);
    }

    /**
     * Collects all pack variants that share one base name key, with each variant's stored shortage
     * and the group's daily sales in bottles.
     */
    private static class MovingGroup {
        final String baseNameKey;
        final Map<Integer, Dish> variantsById = new LinkedHashMap<>();
        final Map<Integer, Integer> shortageById = new LinkedHashMap<>();
        final Map<LocalDate, Integer> salesByDay = new LinkedHashMap<>();

        MovingGroup(String baseNameKey) {
            this.baseNameKey = baseNameKey;
        }

        void addVariant(Dish dish) {
            if (dish != null) {
                variantsById.put(dish.getId(), dish);
            }
        }

        void addVariant(Dish dish, int shortage) {
            addVariant(dish);
            if (dish != null) {
                shortageById.put(dish.getId(), shortage);
            }
        }

        int getMissingBottleQty() {
            // Only negative shortage values count; each is scaled to bottles by the variant's pack size.
            int bottleBalance = 0;
            for (Dish dish : variantsById.values()) {
                if (dish == null) {
                    continue;
                }
                int packQty = Math.max(1, isLargeCanName(dish) ? 1 : inferPackQty(dish));
                Integer shortage = shortageById.get(dish.getId());
                if (shortage != null && shortage < 0) {
                    bottleBalance += shortage * packQty;
                }
            }
            // Example: shortages of -2 on a 6-pack and -1 on a single sum to -13, so 13 bottles
            // are missing. Positive shortages never reduce the total.
            return Math.max(0, -bottleBalance);
        }

        /**
         * Null dates and non-positive quantities are ignored; other sales on the same date
         * accumulate.
         */
        void addSale(LocalDate date, int singles) {
            if (date == null || singles <= 0) {
                return;
            }
            Integer current = salesByDay.get(date);
            salesByDay.put(date, (current == null ? 0 : current) + singles);
        }

        int getPeakDailySales() {
            int peak = 0;
            for (Integer sales : salesByDay.values()) {
                if (sales != null) {
                    peak = Math.max(peak, sales);
                }
            }
            return peak;
        }

        int getTotalSales() {
            int total = 0;
            for (Integer sales : salesByDay.values()) {
                if (sales != null && sales > 0) {
                    total += sales;
                }
            }
            return total;
        }

        int getSalesForDay(LocalDate date) {
            if (date == null) {
                return 0;
            }
            Integer sales = salesByDay.get(date);
            return sales == null ? 0 : Math.max(0, sales);
        }

        /**
         * Returns the latest date with positive sales, or null when there is none; getSalesForDay
         * then returns 0 for that null.
         */
        LocalDate getMostRecentSalesDate() {
            LocalDate mostRecent = null;
            for (Map.Entry<LocalDate, Integer> entry : salesByDay.entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) {
                    continue;
                }
                if (mostRecent == null || entry.getKey().isAfter(mostRecent)) {
                    mostRecent = entry.getKey();
                }
            }
            return mostRecent;
        }

        boolean hasLargeCanVariant() {
            for (Dish dish : variantsById.values()) {
                if (dish != null && isLargeCanName(dish)) {
                    return true;
                }
            }
            return false;
        }

        int getStock1Singles() {
            int singles = 0;
            for (Dish dish : variantsById.values()) {
                if (dish == null) {
                    continue;
                }
                int packQty = Math.max(1, isLargeCanName(dish) ? 1 : inferPackQty(dish));
                singles += Math.max(0, dish.getStock1()) * packQty;
            }
            return singles;
        }

        /**
         * Applies the same trailing-number rule as getAlcoholPackInfo, but only for 4, 6, 12, 15
         * and 24 and on the raw name without supplier normalisation. A purely numeric MNEMONIC is
         * skipped in favour of SUBJECT.
         */
        private static int inferPackQty(Dish dish) {
            String name = "";
            String mnemonic = dish.getLanguage(1);
            String subject = dish.getLanguage(2);
            if (mnemonic != null && !mnemonic.trim().matches("\\d+")) {
                name = mnemonic;
            } else if (subject != null) {
                name = subject;
            } else if (mnemonic != null) {
                name = mnemonic;
            }
            String normalizedName = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
            Matcher matcher = Pattern.compile("(?:X\\s*0?(4|6|12|15|24)|0?(4|6|12|15|24)\\s*X|(?<!\\d)0?(4|6|12|15|24))\\s*$").matcher(normalizedName);
            if (matcher.find()) {
                String qty = matcher.group(1) != null ? matcher.group(1)
                        : (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
                try {
                    return Math.max(1, Integer.parseInt(qty));
                } catch (NumberFormatException ignore) {
                    return 1;
                }
            }
            return 1;
        }

        /**
         * A variant counts as a large can when the chosen name contains 710 or 740.
         */
        private static boolean isLargeCanName(Dish dish) {
            String name = "";
            String mnemonic = dish.getLanguage(1);
            String subject = dish.getLanguage(2);
            if (mnemonic != null && !mnemonic.trim().matches("\\d+")) {
                name = mnemonic;
            } else if (subject != null) {
                name = subject;
            }
            String normalized = name.toUpperCase(Locale.ROOT);
            return normalized.contains("710") || normalized.contains("740");
        }
    }

    /**
     * Maps one PRODUCT row onto a Dish. Every query passed here must select all of these columns
     * under these names, or the getters throw. CASE_QTY is read as an object so NULL stays null.
     */
    private Dish buildDishFromProductRow(ResultSet rs) throws SQLException {
        Dish dish = new Dish();
        dish.setCATEGORY(rs.getString("CATEGORY"));
        dish.setCost(rs.getInt("COST"));
        dish.setDspIndex(rs.getInt("INDEX"));
        dish.setGst(rs.getInt("FOLDERID"));
        dish.setId(rs.getInt("ID"));
        dish.setLanguage(0, rs.getString("CODE"));
        dish.setLanguage(1, rs.getString("MNEMONIC"));
        dish.setLanguage(2, rs.getString("SUBJECT"));
        dish.setModification(rs.getString("CONTENT"));
        dish.setOutputID(rs.getInt("ID"));
        dish.setPrice(rs.getInt("PRICE"));
        dish.setPrinter(rs.getString("BRAND"));
        dish.setPrompMenu(rs.getString("UNIT"));
        dish.setPrompModify(rs.getString("PRODUCAREA"));
        dish.setPrompPrice(rs.getString("CONTENT"));
        dish.setQst(rs.getInt("QST"));
        dish.setStock(rs.getInt("STOCK"));
        dish.setStock1(rs.getInt("STOCK1"));
        dish.setStock2(rs.getInt("STOCK2"));
        dish.setStock3(rs.getInt("STOCK3"));
        dish.setWeeklySalesQTY(rs.getInt("WEEKLY_SALES_QTY"));
        dish.setMonthlySalesQTY(rs.getInt("MONTHLY_SALES_QTY"));
        dish.setCaseQty((Integer) rs.getObject("CASE_QTY"));
        return dish;
    }

    /**
     * Writes all queued weekly figures in one batch, clamped to 0 or more, and stamps
     * LAST_MODIFIED.
     */
    private void updateWeeklySalesQtyBatch(Map<Integer, Integer> weeklyQtyUpdates) {
        if (weeklyQtyUpdates == null || weeklyQtyUpdates.isEmpty()) {
            return;
        }
        String sql = "UPDATE PRODUCT SET WEEKLY_SALES_QTY = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE ID = ?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            for (Map.Entry<Integer, Integer> entry : weeklyQtyUpdates.entrySet()) {
                ps.setInt(1, Math.max(0, entry.getValue()));
                ps.setInt(2, entry.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    private void updateStockQtyBatch(Map<Integer, Integer> stockQtyUpdates) {
        if (stockQtyUpdates == null || stockQtyUpdates.isEmpty()) {
            return;
        }
        String sql = "UPDATE PRODUCT SET STOCK1 = ?, STOCK2 = 0, STOCK3 = 0, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE ID = ?";
        try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
            for (Map.Entry<Integer, Integer> entry : stockQtyUpdates.entrySet()) {
                ps.setInt(1, entry.getValue());
                ps.setInt(2, entry.getKey());
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException sqlError) {
            ErrorUtil.write(sqlError);
        }
    }

    /**
     * For tobacco categories, folds carton products into their single-pack base row. Each carton's
     * seven-day sales and stock, times its multiplier, are added to the base row, and the carton's
     * stock is zeroed in memory. Example: a base selling 5 and holding 3 with "BRAND X10" selling
     * 2 and holding 1 ends with weekly 25 and stock 13. Cartons without a base row are left alone.
     */
    private void applyTobaccoPackSales(List<StockPlanRow> rows,
                                       String category,
                                       Map<Integer, Integer> weeklyQtyUpdates,
                                       Map<Integer, Integer> stockQtyUpdates) {
        if (!isTobaccoCategory(category) || rows == null || rows.isEmpty()) {
            return;
        }

        Map<String, StockPlanRow> baseRowsByName = new HashMap<>();
        Map<String, Integer> adjustedWeeklyByName = new HashMap<>();
        Map<String, Integer> adjustedStockByName = new HashMap<>();

        for (StockPlanRow row : rows) {
            TobaccoPackInfo packInfo = getTobaccoPackInfo(row.dish);
            if (packInfo.multiplier == 1) {
                baseRowsByName.put(packInfo.baseNameKey, row);
                // The base row starts from its own seven-day sales rather than its saved weekly
                // figure.
                adjustedWeeklyByName.put(packInfo.baseNameKey, Math.max(0, row.lastSevenDaysQty));
                adjustedStockByName.put(packInfo.baseNameKey, row.dish.getStock());
            }
        }

        for (StockPlanRow row : rows) {
            TobaccoPackInfo packInfo = getTobaccoPackInfo(row.dish);
            if (packInfo.multiplier <= 1) {
                continue;
            }

            StockPlanRow baseRow = baseRowsByName.get(packInfo.baseNameKey);
            if (baseRow == null) {
                continue;
            }

            int foldedQty = Math.max(0, row.lastSevenDaysQty) * packInfo.multiplier;
            Integer current = adjustedWeeklyByName.get(packInfo.baseNameKey);
            adjustedWeeklyByName.put(packInfo.baseNameKey,
                    (current == null ? Math.max(0, baseRow.lastSevenDaysQty) : current) + foldedQty);
            int currentStock = adjustedStockByName.containsKey(packInfo.baseNameKey)
                    ? adjustedStockByName.get(packInfo.baseNameKey)
                    : baseRow.dish.getStock();
            adjustedStockByName.put(packInfo.baseNameKey, currentStock + row.dish.getStock() * packInfo.multiplier);
            if (row.dish.getStock() != 0) {
                row.dish.setStock(0);
                stockQtyUpdates.put(row.dish.getId(), 0);
            }
        }

        for (Map.Entry<String, Integer> entry : adjustedWeeklyByName.entrySet()) {
            StockPlanRow baseRow = baseRowsByName.get(entry.getKey());
            if (baseRow == null) {
                continue;
            }

            int adjustedWeekly = Math.max(0, entry.getValue());
            baseRow.lastSevenDaysQty = adjustedWeekly;
            if (baseRow.weekly != adjustedWeekly) {
                baseRow.weekly = adjustedWeekly;
                weeklyQtyUpdates.put(baseRow.dish.getId(), adjustedWeekly);
            }

            Integer adjustedStock = adjustedStockByName.get(entry.getKey());
            if (adjustedStock != null && baseRow.dish.getStock() != adjustedStock) {
                baseRow.dish.setStock(adjustedStock);
                stockQtyUpdates.put(baseRow.dish.getId(), adjustedStock);
            }
        }
    }

    // Folds the sales and stock of single alcohol units into the smallest explicit pack row of the same product.
    private void applyAlcoholSingleSalesToPackRows(List<StockPlanRow> rows,
                                                   String category,
                                                   java.util.Map<Integer, Integer> weeklyQtyUpdates,
                                                   java.util.Map<Integer, Integer> stockQtyUpdates) {
        // For each base name, the target is the explicit 6, 12 or 24 pack with the smallest size.
        // The singles' sales and stock are summed, divided by that pack size rounding up, and
        // added to the target. Example: singles selling 7 and holding 13 with a 6-pack target add
        // 2 to weekly and 3 to stock, and the singles' stock is zeroed.
        if (!isAlcoholCategory(category) || rows == null || rows.isEmpty()) {
            return;
        }

        // Original figures are captured before any change, so the amounts added to a target come
        // from the untouched sales and stock values.
        java.util.Map<StockPlanRow, AlcoholPackInfo> packInfoByRow = new java.util.HashMap<>();
        java.util.Map<StockPlanRow, Integer> originalLastSevenByRow = new java.util.HashMap<>();
        java.util.Map<StockPlanRow, Integer> originalStockByRow = new java.util.HashMap<>();
        java.util.Map<String, java.util.List<StockPlanRow>> rowsByName = new java.util.HashMap<>();

        for (StockPlanRow row : rows) {
            AlcoholPackInfo packInfo = getAlcoholPackInfo(row.dish);
            packInfoByRow.put(row, packInfo);
            originalLastSevenByRow.put(row, Math.max(0, row.lastSevenDaysQty));
            originalStockByRow.put(row, row.dish == null ? 0 : Math.max(0, row.dish.getStock()));
            rowsByName.computeIfAbsent(packInfo.baseNameKey, k -> new java.util.ArrayList<>()).add(row);
        }

        for (java.util.List<StockPlanRow> sameNameRows : rowsByName.values()) {
            if (sameNameRows == null || sameNameRows.isEmpty()) {
                continue;
            }

            StockPlanRow target = null;
            AlcoholPackInfo targetInfo = null;
            for (StockPlanRow source : sameNameRows) {
                AlcoholPackInfo info = packInfoByRow.get(source);
                if (isAlcoholStockFoldTarget(info)
                        && (targetInfo == null || info.packQty < targetInfo.packQty)) {
                    target = source;
                    targetInfo = info;
                }
            }
            if (target == null || targetInfo == null) {
                continue;
            }

            int singleSalesUnits = 0;
            int singleStockUnits = 0;
            for (StockPlanRow source : sameNameRows) {
                // Large cans and any row with a pack above 1 are not treated as singles.
                if (source == target || isAlcoholLargeCan(source.dish)) {
                    continue;
                }
                AlcoholPackInfo sourceInfo = packInfoByRow.get(source);
                if (sourceInfo == null || sourceInfo.packQty > 1
                        || !targetInfo.baseNameKey.equals(sourceInfo.baseNameKey)) {
                    continue;
                }

                int sourcePackQty = Math.max(1, sourceInfo.packQty);
                singleSalesUnits += Math.max(0, originalLastSevenByRow.get(source)) * sourcePackQty;
                singleStockUnits += Math.max(0, originalStockByRow.get(source)) * sourcePackQty;

                if (source.dish != null && source.dish.getStock() != 0) {
                    source.dish.setStock(0);
                    stockQtyUpdates.put(source.dish.getId(), 0);
                }
            }

            int foldedWeekly = divideRoundUp(singleSalesUnits, targetInfo.packQty);
            int foldedStock = divideRoundUp(singleStockUnits, targetInfo.packQty);
            int adjustedWeekly = Math.max(0, originalLastSevenByRow.get(target)) + foldedWeekly;
            int adjustedStock = Math.max(0, originalStockByRow.get(target)) + foldedStock;

            target.lastSevenDaysQty = adjustedWeekly;
            target.weekly = adjustedWeekly;
            target.dish.setWeeklySalesQTY(target.weekly);
            target.dish.setLastSevenDaysSalesQTY(target.lastSevenDaysQty);
            target.dish.setStock(adjustedStock);
            weeklyQtyUpdates.put(target.dish.getId(), target.weekly);
            stockQtyUpdates.put(target.dish.getId(), adjustedStock);
        }
    }

    /**
     * Rounds the quotient up: 7 over 6 gives 2. Non-positive values give 0, and a divisor of 1 or
     * less returns the value unchanged.
     */
    private int divideRoundUp(int value, int divisor) {
        if (value <= 0) {
            return 0;
        }
        if (divisor <= 1) {
            return value;
        }
        return (value + divisor - 1) / divisor;
    }

    /**
     * Only packs written with an X suffix and sized 6, 12 or 24 receive folded singles.
     */
    private boolean isAlcoholStockFoldTarget(AlcoholPackInfo info) {
        if (info == null || !info.explicitPackSuffix) {
            return false;
        }
        return info.packQty == 6 || info.packQty == 12 || info.packQty == 24;
    }

    /**
     * Alcohol singles are not ordered themselves, because their sales were folded into packs.
     * Tobacco cartons are skipped, because the base pack carries their sales.
     */
    private boolean shouldIgnoreForAutoStockPlan(String category, Dish dish) {
        if (dish == null) {
            return false;
        }
        if (isAlcoholCategory(category)) {
            return getAlcoholPackInfo(dish).packQty <= 1 && !isAlcoholLargeCan(dish);
        }
        if (isTobaccoCategory(category) || isTobaccoCategory(dish.getCATEGORY())) {
            return isTobaccoCartonProduct(dish);
        }
        return false;
    }

    /**
     * Exact match of the normalised category against a fixed list of names.
     */
    private boolean isTobaccoCategory(String category) {
        String normalized = normalizeTaskText(category);
        return "TABAC".equals(normalized)
            || "IMPERIAL".equals(normalized)
            || "BENSON".equals(normalized)
            || "GTI".equals(normalized)
            || "NGTI".equals(normalized)
            || "N GTI".equals(normalized)
            || "JTI".equals(normalized)
            || "MD".equals(normalized)
            || "TOBACCO".equals(normalized)
            || "GTI MD".equals(normalized)
            || "JTI MD".equals(normalized);
    }

    /**
     * Substring match on the normalised category, so any category containing one of these words
     * qualifies, for example "BIERE IMPORT".
     */
    private static boolean isAlcoholCategory(String category) {
        String normalized = normalizeTaskText(category);
        return normalized.contains("BIERE")
            || normalized.contains("MOLSON")
            || normalized.contains("LABATT")
            || normalized.contains("SLEEMAN")
            || normalized.contains("POPPERS");
    }

    /**
     * Large cans in alcohol categories are ordered by 12; everything else uses Cmd_StockIn's
     * quantity in unit, at least 1.
     */
    private int getStockPlanQtyInUnit(String category, Dish dish) {
        if (isAlcoholCategory(category) && isAlcoholLargeCan(dish)) {
            return 12;
        }
        return Math.max(1, Cmd_StockIn.getQtyInUnit(dish));
    }

    /**
     * Milk uses the last seven days; alcohol large cans use the larger of the last seven days and
     * last week; everything else uses the weekly figure, which may have been replaced or folded
     * earlier.
     */
    private int getEffectiveStockPlanWeeklyQty(String category, StockPlanRow row) {
        if (row == null) {
            return 0;
        }
        if (isMilkCategory(category)) {
            return Math.max(0, row.lastSevenDaysQty);
        }
        if (isAlcoholCategory(category) && isAlcoholLargeCan(row.dish)) {
            return Math.max(Math.max(0, row.lastSevenDaysQty), Math.max(0, row.lastWeekQty));
        }
        return Math.max(0, row.weekly);
    }

    /**
     * Failure to read the cover weeks aborts the whole plan with an IllegalStateException.
     */
    private int getStockPlanTargetWeeks(String category) {
        try {
            return CategoryStockPlanSettings.load(PIMDBModel.getConnection(), category);
        } catch (SQLException ex) {
            throw new IllegalStateException("Unable to load stock cover weeks for " + category, ex);
        }
    }

    /**
     * Large cans are detected by 710 or 740 anywhere in the normalised match name.
     */
    private static boolean isAlcoholLargeCan(Dish dish) {
        String normalizedName = normalizeTaskText(buildProductMatchName(dish));
        return normalizedName.contains("710") || normalizedName.contains("740");
    }

    private boolean isRetailCategory(String category) {
        return "RETAIL".equals(normalizeTaskText(category));
    }

    /**
     * Matches categories containing LAIT, MILK or DAIRY.
     */
    private boolean isMilkCategory(String category) {
        String normalized = normalizeTaskText(category);
        return normalized.contains("LAIT") || normalized.contains("MILK") || normalized.contains("DAIRY");
    }

    private String getStockPlanPeriodLabel(String category) {
        if (isRetailCategory(category)) {
            return "last week's sales";
        }
        int weeks = getStockPlanTargetWeeks(category);
        return "the next " + weeks + (weeks == 1 ? " week" : " weeks");
    }

    private static void addIfPresent(LinkedHashSet<String> set, String value) {
        String trimmed = trimToNull(value);
        if (trimmed != null) {
            set.add(trimmed);
        }
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Upper-cases, turns the ideographic space into a normal space, replaces runs of ASCII
     * punctuation other than the hyphen with a space and collapses whitespace. Example: "Bière,
     * order!" becomes "BIÈRE ORDER", and null becomes an empty string.
     */
    private static String normalizeTaskText(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.toUpperCase(Locale.ROOT).replace('\u3000', ' ');
        normalized = normalized.replaceAll("[\\p{Punct}&&[^\\-]]+", " ");
        normalized = normalized.replaceAll("\\s+", " ").trim();
        return normalized;
    }

    /**
     * Reads a trailing X2, X8 or X10, also written with × or *, as the carton multiplier and
     * strips it from the base name. For example, "Brand × 10" gives key "BRAND" and multiplier 10;
     * other names get multiplier 1.
     */
    private TobaccoPackInfo getTobaccoPackInfo(Dish dish) {
        String name = buildProductMatchName(dish);
        String normalizedName = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
        int multiplier = 1;

        final java.util.regex.Pattern multiplierPattern =
                java.util.regex.Pattern.compile("X\\s*(2|8|10)\\s*$");
        final java.util.regex.Matcher matcher = multiplierPattern.matcher(normalizedName);
        if (matcher.find()) {
            multiplier = parseTobaccoPackMultiplier(matcher.group(1));
            normalizedName = normalizedName.substring(0, matcher.start()).trim();
        }

        return new TobaccoPackInfo(normalizeTaskText(normalizedName), multiplier);
    }

    private boolean isTobaccoCartonProduct(Dish dish) {
        if (dish == null) {
            return false;
        }
        // A carton suffix in CODE, MNEMONIC or SUBJECT, with trailing punctuation allowed, or a
        // parsed multiplier above 1 marks a product as a carton.
        return hasTobaccoCartonSuffix(dish.getLanguage(0))
            || hasTobaccoCartonSuffix(dish.getLanguage(1))
            || hasTobaccoCartonSuffix(dish.getLanguage(2))
            || getTobaccoPackInfo(dish).multiplier > 1;
    }

    private boolean hasTobaccoCartonSuffix(String value) {
        String name = trimToNull(value);
        if (name == null) {
            return false;
        }
        final String normalized = name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim();
        return java.util.regex.Pattern.compile("X\\s*(?:2|8|10)\\s*[\\p{Punct}]*\\s*$").matcher(normalized).find();
    }

    private int parseTobaccoPackMultiplier(String value) {
        if (value == null) {
            return 1;
        }
        String normalized = value.trim();
        try {
            return Integer.parseInt(normalized);
        } catch (NumberFormatException ignore) {
            return 1;
        }
    }

    /**
     * Parses a trailing pack size of 4, 6, 12, 15, 18, 20 or 24 from the normalised name, written
     * as "X24", "24X" or a bare "24" not preceded by a digit, and strips it to form the group key.
     * Example: "NAME 5.0 PERCENT 24 X 355 ML CANS" normalises to "NAME 5.0c 355X24", which gives
     * pack 24 with an explicit suffix and key "NAME 5 0C 355". Names without a suffix keep pack 1.
     */
    private static AlcoholPackInfo getAlcoholPackInfo(Dish dish) {
        String name = buildProductMatchName(dish);

        String normalizedName = normalizeAlcoholSupplierName(
            name.toUpperCase(Locale.ROOT).replace('\u00d7', 'X').replace('*', 'X').trim()
        );
        int packQty = 1;
        boolean explicitPackSuffix = false;

        final java.util.regex.Pattern packPattern =
            java.util.regex.Pattern.compile("(?:X\\s*0?(4|6|12|15|18|20|24)|0?(4|6|12|15|18|20|24)\\s*X|(?<!\\d)0?(4|6|12|15|18|20|24))\\s*$");
        final java.util.regex.Matcher matcher = packPattern.matcher(normalizedName);
        if (matcher.find()) {
            String qty = firstNonNull(matcher.group(1), matcher.group(2), matcher.group(3));
            // A bare trailing number sets the pack size but not explicitPackSuffix, so that row
            // cannot become a fold target.
            explicitPackSuffix = matcher.group(1) != null || matcher.group(2) != null;
            try {
                packQty = Integer.parseInt(qty);
            } catch (NumberFormatException ignore) {
                packQty = 1;
            }
            normalizedName = normalizedName.substring(0, matcher.start()).trim();
        }

        normalizedName = normalizeAlcoholContainerSize(normalizedName);
        return new AlcoholPackInfo(normalizeTaskText(normalizedName), packQty, explicitPackSuffix);
    }

    /**
     * Rewrites supplier-style wording toward the short store form. "n PERCENT" or "n%" becomes
     * "nc"; standalone ML, CAN or CANS and two beer-style phrases are removed; and "count X size"
     * becomes "sizeXcount". Two brand-specific rules also rewrite a strength written with ".0" and
     * add a default strength to a brand name that lacks one.
     */
    private static String normalizeAlcoholSupplierName(String name) {
        if (name == null) {
            return "";
        }
        String normalized = name
            .replaceAll("(?i)\\b(\\d+(?:\\.\\d+)?)\\s*(?:PERCENT\\b|%)", "$1c")
            .replaceAll("(?i)\\bM+L\\b", "")
            .replaceAll("(?i)\\bCANS?\\b", "")
            .replaceAll("(?i)\\bAMERICAN\\s+LAGER\\s+BEER\\b", "")
            .replaceAll("(?i)\\bLAGER\\s+BEER\\b", "")
            .replaceAll("\\s+", " ")
            .trim();
        normalized = normalized.replaceAll("(?i)^HEINEKEN\\s+5\\.0B\\b", "HEINEKEN 5b");
        normalized = normalized.replaceAll("(?i)^HEINEKEN\\s+5\\.0C\\b", "HEINEKEN 5c");
        // Example: "24 X 355" becomes "355X24", putting the pack count last, where the pack
        // pattern looks for it.
        normalized = normalized.replaceAll("(?i)\\b0?(4|6|12|15|18|20|24)\\s*X\\s*(\\d{3,4})\\b", "$2X$1");
        if (normalized.matches("(?i)^BUDWEISER\\b.*")
                && !normalized.matches("(?i)^BUDWEISER\\s+ZERO\\b.*")
                && !normalized.matches("(?i).*\\b\\d+(?:\\.\\d+)?[BC]\\b.*")) {
            normalized = normalized.replaceFirst("(?i)^BUDWEISER\\b", "BUDWEISER 5c");
        }
        return normalized;
    }

    /**
     * Joins a 3- or 4-digit volume with its ML unit into the bare number; "355ML" and "355 ML"
     * both become "355".
     */
    private static String normalizeAlcoholContainerSize(String name) {
        if (name == null) {
            return "";
        }
        return name.replaceAll("(?i)\\b(\\d{3,4})\\s*M+L\\b", "$1");
    }

    private static String firstNonNull(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Prefers MNEMONIC unless it is only digits, then SUBJECT, then the numeric MNEMONIC, then an
     * empty string. For example, MNEMONIC "1234" with SUBJECT "ALE 355ML X24" gives the SUBJECT.
     */
    private static String buildProductMatchName(Dish dish) {
        if (dish == null) {
            return "";
        }
        final String mnemonic = trimToNull(dish.getLanguage(1));
        final String subject = trimToNull(dish.getLanguage(2));
        if (mnemonic != null && !mnemonic.matches("\\d+")) {
            return mnemonic;
        }
        if (subject != null) {
            return subject;
        }
        return mnemonic == null ? "" : mnemonic;
    }

    /**
     * Decides whether last week's sales should replace the saved weekly figure. That happens only
     * when the last two weeks agree within 20% and last week differs from the saved figure by at
     * least 2 units and by at least 25%.
     */
    private static class WeeklyPair {
        final int lastWeekQty;
        final int prevWeekQty;

        private static final double RECENT_STABILITY_TOLERANCE = 0.20;
        private static final double SAVED_DIFFERENCE_TOLERANCE = 0.25;
        private static final int MIN_ABSOLUTE_CHANGE = 2;

        WeeklyPair(int lastWeekQty, int prevWeekQty) {
            this.lastWeekQty = Math.max(0, lastWeekQty);
            this.prevWeekQty = Math.max(0, prevWeekQty);
        }

        /**
         * Example: saved 6, last 10, previous 9. The weeks differ by 1/10 = 10%, so they are
         * stable; the gap of 4 is at least 2 and 4/10 = 40% is at least 25%, so the figure is
         * replaced.
         */
        boolean shouldReplaceSavedWeeklyQty(int currentWeeklyQty) {
            if (!isStableRecentWeeks()) {
                return false;
            }

            int saved = Math.max(0, currentWeeklyQty);
            int diffFromSaved = Math.abs(lastWeekQty - saved);
            if (diffFromSaved < MIN_ABSOLUTE_CHANGE) {
                return false;
            }

            int baseline = Math.max(1, Math.max(lastWeekQty, saved));
            return ((double) diffFromSaved / baseline) >= SAVED_DIFFERENCE_TOLERANCE;
        }

        /**
         * Two equal weeks, including both zero, count as stable.
         */
        private boolean isStableRecentWeeks() {
            int diff = Math.abs(lastWeekQty - prevWeekQty);
            if (diff == 0) {
                return true;
            }

            int baseline = Math.max(1, Math.max(lastWeekQty, prevWeekQty));
            return ((double) diff / baseline) <= RECENT_STABILITY_TOLERANCE;
        }
    }

    /**
     * Each listener receives the refreshed model; an exception from one listener is logged and the
     * rest are still called.
     */
    private void fireViewListeners() {
        for (TodoViewListener l : viewListeners) {
            try {
                l.onViewReloaded(model);
            } catch (Exception ex) {
                ErrorUtil.write(ex);
            }
        }
    }

    /**
     * Callback invoked after every reloadData with the table model, on the thread that did the
     * reload.
     */
    public interface TodoViewListener {
        void onViewReloaded(DefaultTableModel model);
    }

    /**
     * Listeners are kept in registration order; adding null is ignored.
     */
    private final List<TodoViewListener> viewListeners = new ArrayList<>();

    public void addViewListener(TodoViewListener l) {
        if (l != null) viewListeners.add(l);
    }

    public void removeViewListener(TodoViewListener l) {
        viewListeners.remove(l);
    }

    private DayOfWeek toDayOfWeek(String key) {
        if (key == null) return null;
        switch (key) {
            case "MO": return DayOfWeek.MONDAY;
            case "TU": return DayOfWeek.TUESDAY;
            case "WE": return DayOfWeek.WEDNESDAY;
            case "TH": return DayOfWeek.THURSDAY;
            case "FR": return DayOfWeek.FRIDAY;
            case "SA": return DayOfWeek.SATURDAY;
            case "SU": return DayOfWeek.SUNDAY;
            default: return null;
        }
    }

}
