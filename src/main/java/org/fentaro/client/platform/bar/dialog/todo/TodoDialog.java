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

public class TodoDialog extends JDialog {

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
    private DefaultTableModel model;

    // 固定大小的“输入 Task 区域”（多行）
    private JTextArea taTask;

    private JButton btnAdd;
    private JButton btnUpdate;
    private JButton btnDelete;
    private JButton btnAction;
    private JButton btnEmailSettings;
    private JCheckBox ckAllTasks;
    private JLabel scoreLabel;
    private Point lastScoreBubbleStart;

    private JComboBox<String> cbVisibility;
    /** 指定 Task 可见的员工 */
    private JComboBox<EmployeeOption> cbEmployee;

    // ===== Schedule region（Once / Recurring 双区自适应）=====
    private JPanel scheduleRegion;
    private JRadioButton rbOnce, rbRecurring;
    private JPanel scheduleCards;          // 两个卡片容器
    private CardLayout scheduleCardLayout;

    // Once 组件（可编辑 Swing 控件）
    private JSpinner spOnceDate;           // 显示 Date 作为年月日
    private JSpinner spOnceTime;           // 时间选择

    // Recurring 组件
    private JSpinner spRecTime;
    private JComboBox<String> cbFreq;
    private JPanel recurCards;
    private CardLayout recurCardLayout;

    // Weekly 复选框
    private JCheckBox[] cksWeekW; // 0..6 -> MO..SU
    private JCheckBox[] cksWeek2W;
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
        // Hiding rather than disposing keeps the built UI, so open() can show the same instance
        // again.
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
        // Counts after the reload so the viewed-task reward uses the fresh rows.
        int points = TodoRewardService.recordViewedDueTasks(countVisibleUnfinishedRows());
        setVisible(true);
        toFront();
        requestSalesPanelScanFocus();
        if (points > 0) {
            updateScoreLabel();
            // Deferred so the bubble is placed after the shown dialog has laid out and has a real
            // size.
            SwingUtilities.invokeLater(() -> showScoreBubble("+" + points + " Checked"));
        }
    }

    private void requestSalesPanelScanFocus() {
        try {
            // The sales panel is expected at index 2, and every step is guarded. Any failure is
            // swallowed so focus handling never stops the dialog from opening.
            if (BarFrame.instance == null || BarFrame.instance.panels == null || BarFrame.instance.panels.length <= 2) return;
            if (BarFrame.instance.panels[2] instanceof SalesPanel) {
                ((SalesPanel) BarFrame.instance.panels[2]).requestScanFocus();
            }
        } catch (Throwable ignore) {}
    }

    // ================== UI ==================
    private void initUI() {
        model = new DefaultTableModel(new Object[]{
                "Done", "ID", "Task", "Schedule", "Visibility", "EmployeeId", "MinUserType"}, 0) {
            // A Boolean class for column 0 makes JTable use a checkbox renderer and editor for
            // Done.
            @Override public Class<?> getColumnClass(int c) { return (c == 0) ? Boolean.class : String.class; }
            @Override public boolean isCellEditable(int r, int c) { return c == 0; } // 只允许切 Done
        };

        // 行 tooltip 显示完整的 Task 与 Schedule（多行，自动换行显示）
        table = new JTable(model) {
            @Override
            public String getToolTipText(MouseEvent event) {
                int row = rowAtPoint(event.getPoint());
                if (row < 0) {
                    return null;
                }
                // The sorter reorders view rows, so the view index is mapped back before reading
                // model data.
                int modelRow = convertRowIndexToModel(row);
                String task = String.valueOf(getModel().getValueAt(modelRow, 2));
                String schedule = String.valueOf(getModel().getValueAt(modelRow, 3));
                return buildRowToolTip(task, schedule);
            }

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
                Component c = super.prepareRenderer(renderer, row, column);
                // Selected rows keep the selection colours; the Done colouring applies only to
                // unselected rows.
                if (isRowSelected(row)) {
                    c.setBackground(getSelectionBackground());
                    c.setForeground(getSelectionForeground());
                    return c;
                }
                int modelRow = convertRowIndexToModel(row);
                Object v = getModel().getValueAt(modelRow, 0);
                // A missing or non-Boolean Done value counts as not done.
                boolean done = (v instanceof Boolean && (Boolean) v);
                if (done) {
                    c.setBackground(new Color(0xA9, 0xD1, 0x8D)); // Done rows: green
                } else {
                    c.setBackground(new Color(255, 249, 200));   // pale yellow
                }
                c.setForeground(Color.BLACK);
                // Forces opacity so the background colour is painted even by renderers that are
                // not opaque.
                if (c instanceof JComponent) ((JComponent) c).setOpaque(true);
                return c;
            }
        };

        // 按下 Done 列时记录积分气泡起点；双击行时：如果是邮件任务，跳转到 Outlook 中对应邮件。
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int row = table.rowAtPoint(e.getPoint());
                int col = table.columnAtPoint(e.getPoint());
                if (row >= 0 && col == 0) {
                    // Recorded on press, in layered-pane coordinates, before the checkbox commits
                    // the new Done value. The score bubble then starts at the clicked cell.
                    lastScoreBubbleStart = SwingUtilities.convertPoint(table, e.getPoint(), getLayeredPane());
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double-clicks that are not right-button clicks open the email.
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
        for (int i = 0; i < model.getColumnCount(); i++) {
            // Only Task (2) and Schedule (3) are sortable; the hidden columns and Done are not.
            sorter.setSortable(i, i == 2 || i == 3);
        }
        sorter.setComparator(2, String.CASE_INSENSITIVE_ORDER); // Task
        sorter.setComparator(3, String.CASE_INSENSITIVE_ORDER); // Schedule
        table.setRowSorter(sorter);

        table.setRowHeight(32);
        ToolTipManager.sharedInstance().registerComponent(table);

        // 表格列宽
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        TableColumnModel cm = table.getColumnModel();

        // Done 小
        cm.getColumn(0).setMinWidth(60); cm.getColumn(0).setMaxWidth(60); cm.getColumn(0).setPreferredWidth(60); cm.getColumn(0).setResizable(false);
        // ID（隐藏）
        cm.getColumn(1).setMinWidth(0); cm.getColumn(1).setMaxWidth(0); cm.getColumn(1).setPreferredWidth(0);
        // Schedule 固定 200，其余隐藏
        cm.getColumn(3).setMinWidth(200); cm.getColumn(3).setMaxWidth(200); cm.getColumn(3).setPreferredWidth(200); cm.getColumn(3).setResizable(false);
        for (int i = 4; i <= 6; i++) {
            cm.getColumn(i).setMinWidth(0); cm.getColumn(i).setMaxWidth(0); cm.getColumn(i).setPreferredWidth(0); cm.getColumn(i).setResizable(false);
        }
        // Task 初始宽度
        cm.getColumn(2).setMinWidth(80); cm.getColumn(2).setPreferredWidth(300);

        // 初次布局后分配剩余宽度
        SwingUtilities.invokeLater(table::doLayout);

        model.addTableModelListener(ev -> {
            if (ev.getType() == TableModelEvent.UPDATE && ev.getColumn() == 0) {
                int r = ev.getFirstRow();
                // getFirstRow can be -1 (header event) or out of range, so the event is ignored
                // then.
                if (r < 0 || r >= model.getRowCount()) return;
                Boolean done = (Boolean) model.getValueAt(r, 0);
                String idStr = String.valueOf(model.getValueAt(r, 1));
                String task = String.valueOf(model.getValueAt(r, 2));
                // The Done handler has two paths. Temporary reminders are completed on check and
                // ignore uncheck. Other tasks persist Done first, then award points for a
                // completed task only.
                String sched = (String) model.getValueAt(r, 3);
                try {
                    // A non-numeric ID throws here and ends in the catch below: the error is
                    // logged and a beep sounds.
                    int id = Integer.parseInt(idStr);
                    if (InventoryTodoReminder.isTemporarySchedule(sched)) {
                        if (done != null && done) completeTemporaryReminder(id);
                    } else {
                        updateDone(id, done != null && done, sched);
                        if (done != null && done) {
                            if (isEmailTask(task)) markEmailReadInOutlook(task);
                            int points = TodoRewardService.recordCompletedTodo(id, sched);
                            if (points > 0) showScoreBubble("+" + points);
                            softHideCompletedEmailTask(id, task, sched);
                        }
                    }
                    // Rebuilds the rows after every Done change, so row indexes read above are
                    // stale after this line.
                    reloadData(true);
                    updateScoreLabel();
                } catch (Exception ex) {
                    ErrorUtil.write(ex);
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        });

        // 选中行变化时的处理
        table.getSelectionModel().addListSelectionListener(this::onRowSelected);

        JScrollPane scroll = new JScrollPane(table);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        installVerticalDragScroll(scroll, scroll.getViewport(), table);

        // ===== Bottom panel (four columns):
        // 1) Task input/edit (fixed, multi-line)
        // 2) Schedule region (adaptive height)
        // 3) Auto Process / Email Settings
        // 4) Add / Update / Delete

        JPanel bottom = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(8, 8, 8, 8);
        // fill is HORIZONTAL for every cell added to the bottom panel.
        gc.fill = GridBagConstraints.HORIZONTAL;// Column 1: Task input/edit area (multi-line)
        taTask = new JTextArea(4, 20);
        taTask.setLineWrap(true);
        taTask.setWrapStyleWord(true);
        // Borrows the text-field font so the multi-line area matches the other inputs.
        taTask.setFont(new JTextField().getFont());
        taTask.setToolTipText("Task description (multi-line)");
        taTask.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
        taTask.setBackground(new Color(255, 249, 200));
        JScrollPane taScroll = new JScrollPane(taTask,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        taScroll.getVerticalScrollBar().setUnitIncrement(24);
        installVerticalDragScroll(taScroll, taScroll.getViewport(), taTask);
        // Width 340 and height 136 are fixed; longer text scrolls vertically and never
        // horizontally.
        fixWidth(taScroll, 340, 136); // 固定宽度，内容多时显示纵向滚动条

        // Column 4: Add/Update/Delete
        btnAdd = new JButton("Add");
        btnUpdate = new JButton("Update");
        btnDelete = new JButton("Delete");

        // Column 3: Auto Process / Email Settings
        btnAction = new JButton("<html><center>Auto<br>Process</center></html>");
        btnEmailSettings = new JButton("Email Settings");
        btnAction.setToolTipText("Select a task with a supported automatic process.");
        fixSize(btnAction, 96, 86);
        btnAction.setMargin(new Insets(2, 4, 2, 4));
        btnAction.setHorizontalAlignment(JButton.CENTER);
        btnAction.setVerticalAlignment(JButton.CENTER);
        btnAction.setFont(btnAction.getFont().deriveFont(Font.BOLD));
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

        // Three equal-height rows with 8px gaps for Add, Update and Delete.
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

    private void updateScoreLabel() {
        // Nothing to update until buildScoreHeader has created the label.
        if (scoreLabel == null) return;
        TodoRewardService.Summary s = TodoRewardService.getSummary();
        if (!s.hasEmployee) {
            scoreLabel.setText("Login to collect Todo points");
            return;
        }
        // A rank of 0 or less is left out of the text.
        String rankText = s.rank > 0 ? ("   Rank #" + s.rank) : "";
        scoreLabel.setText("Today Open +" + s.todayOpenPoints
                + "   Done +" + s.todayDonePoints
                + "   Miss " + s.todayMissedPoints
                + "   Total " + s.totalPoints
                + "   " + s.level + rankText);
    }

    private static String buildRowToolTip(String task, String schedule) {
        // The div width makes long tooltip text wrap at about 650px instead of one wide line.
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
     * Counts model rows, so sorting does not change the result; a non-Boolean Done counts as
     * unfinished.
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

    private void showScoreBubble(String text) {
        JLayeredPane layeredPane = getLayeredPane();
        if (layeredPane == null || text == null || text.trim().isEmpty()) return;

        final FloatingScoreBubble bubble = new FloatingScoreBubble(text.trim());
        Dimension size = bubble.getPreferredSize();
        // By default the bubble starts centred horizontally, a third of the way down, and at least
        // 10px from the top-left.
        int startX = Math.max(10, (getWidth() - size.width) / 2);
        int startY = Math.max(10, getHeight() / 3);
        if (lastScoreBubbleStart != null) {
            // A recorded click point wins over the selected row. It is cleared so a later bubble
            // does not reuse an old point.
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
        // Without a showing score label the bubble rises to 10px from the top at the same x.
        int targetY = 10;
        if (scoreLabel != null && scoreLabel.isShowing()) {
            Point p = SwingUtilities.convertPoint(scoreLabel, scoreLabel.getWidth() / 2, 0, layeredPane);
            targetX = p.x - size.width / 2;
            // Aims at the label's top centre, clamped to no higher than 8px.
            targetY = Math.max(8, p.y - size.height / 2);
        }
        bubble.setBounds(startX, startY, size.width, size.height);
        layeredPane.add(bubble, JLayeredPane.POPUP_LAYER);
        layeredPane.repaint();

        // The tick is held in an array so the timer lambda can change it.
        final int[] tick = {0};
        final int frames = 42;
        final int sx = startX;
        final int sy = startY;
        final int tx = targetX;
        final int ty = targetY;
        // 42 frames every 24ms last about 1 second (42 × 24 = 1008 ms).
        final Timer timer = new Timer(24, null);
        timer.addActionListener(e -> {
            tick[0]++;
            double t = Math.min(1.0, tick[0] / (double) frames);
            // Ease-out cubic: fast at first, then slowing. At t=0.5 the bubble has covered 87.5%
            // of the path.
            double eased = 1.0 - Math.pow(1.0 - t, 3);
            int x = (int) Math.round(sx + (tx - sx) * eased);
            // Adds an upward arc of up to 22px, at its peak when t=0.5.
            int y = (int) Math.round(sy + (ty - sy) * eased - Math.sin(t * Math.PI) * 22);
            bubble.setLocation(x, y);
            // Fully opaque until t=0.72, then fades linearly to 0 at t=1; at t=0.86 alpha is 0.5.
            bubble.setAlpha((float) (t < 0.72 ? 1.0 : Math.max(0.0, (1.0 - t) / 0.28)));
            // On the last frame the timer stops and the bubble is removed, so no component is left
            // on the popup layer.
            if (tick[0] >= frames) {
                timer.stop();
                layeredPane.remove(bubble);
                layeredPane.repaint();
            }
        });
        timer.start();
    }

}
