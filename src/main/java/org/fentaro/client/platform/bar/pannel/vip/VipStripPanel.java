/*
 * Builds a two-row strip of VIP customer buttons loaded from the Contact table, with fixed New and
 * Find buttons on its left, plus a modal Find Customer dialog, a debt-ranked strip and
 * contact-editing dialogs that all use the same data. loadVipCustomersFromDB feeds every view.
 * reloadVipCustomers rebuilds the strip and vipButtons, and the keyboard preview, the selection
 * state and triggerVipButtonAction then search that list through the "vipEmpId" client property.
 * Selecting a customer links selectedVipButton, selectedVipCustomerId, the blink timer and the
 * panel background, and reports to the optional VipStripHost. Drag listeners scroll the strip or
 * the dialog grid and disarm the pressed button, so a drag ends without a click.
 */
package org.fentaro.client.platform.bar.pannel.vip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.model.LegacyContactMigrationSupport;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionButton;
import org.fentaro.client.platform.cascontrol.menuaction.SaveContentsAction;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.contact.ContactDefaultViews;
import org.fentaro.client.platform.contact.dialog.ContactDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimmodel.PIMRecord;

/**
 * 顶部的 VIP 客户按钮带
 * 规则：两行排列，左侧固定“新建/查找”按钮
 *
 * 说明：
 * - 水平方向支持触屏/拖动滚动
 * - 拖动过程中不触发点击
 */
public class VipStripPanel extends JPanel {

	/**
	 * Each construction replaces this shared instance, and getInstance returns null until a panel
	 * is built; volatile makes the assignment visible to other threads.
	 */
	private static volatile VipStripPanel INSTANCE;

	public static VipStripPanel getInstance() {
		return INSTANCE;
	}

	// 固定按钮（新建/查找）
	private static final int FIXED_BUTTON_WIDTH = 46;
	private static final int FIXED_BUTTON_HEIGHT = 34;
	/**
	 * Vertical gap between New and Find in the two-row, one-column GridLayout of fixedButtonPanel.
	 */
	private static final int FIXED_BUTTON_GAP = 4;

	// VIP 按钮容器
	private final JScrollPane vipScroll;
	/**
	 * Uses a null layout: placeVipButton sets each button's bounds, and reloadVipCustomers sets
	 * the preferred size so the scroll pane knows the content width.
	 */
	private final JPanel vipPanel;

	// UI
	private final JPanel fixedButtonPanel;
	private final JButton btnNew;
	private final JButton btnFind;

	// VIP 按钮引用与状态
	private final List<JButton> vipButtons = new ArrayList<>();
	/**
	 * Number of customers loaded by the last reload, which equals vipButtons.size() afterwards.
	 */
	private int vipCount = 0;

	// 键盘预览高亮
	private JButton lastHighlightedButton = null;
	/**
	 * Customer id of the button highlighted by previewVipMatch, or null. The Find dialog's Open
	 * action and openCurrentMatchedVipIfAny read it, so the preview must run before either of
	 * them.
	 */
	private Integer currentMatchedEmpId = null;

	// 选中客户 + 闪烁提示
	private JButton selectedVipButton = null;
	/**
	 * Kept alongside selectedVipButton so the selection can be found again by id after
	 * reloadVipCustomers replaces every button.
	 */
	private Integer selectedVipCustomerId = null;
	/**
	 * Repeating Swing timer created by startReminderBlink; it is null whenever no blink is
	 * running.
	 */
	private Timer reminderBlinkTimer = null;
	private boolean reminderBlinkOn = false;

	// 选中后的常驻背景
	private static final Color REMINDER_BLINK_A = new Color(255, 210, 140);
	// 选中后的闪烁颜色
	private static final Color REMINDER_BLINK_B = new Color(210, 120, 255);

	// Customer Info 打开状态
	private boolean customerInfoOpen = false;

	// Panel normal / Customer Info 打开时的整体背景
	private static final Color BG_NORMAL = new Color(245, 248, 255);
	private static final Color BG_INFO_OPEN = new Color(255, 235, 235);

	/**
	 * Alternates the selected button between the two reminder colors every 600 ms. Example: the
	 * first tick sets reminderBlinkOn to true and shows REMINDER_BLINK_B, and the second tick
	 * shows REMINDER_BLINK_A. When nothing is selected, no timer is created.
	 */
	private void startReminderBlink() {
		if (selectedVipButton == null) return;

		// Stopping first means repeated calls leave a single timer, and stopReminderBlink resets
		// the selected button to REMINDER_BLINK_A.
		stopReminderBlink(); // 防止重复启动

		reminderBlinkOn = false;
		reminderBlinkTimer = new Timer(600, e -> {
			// The selection can be cleared while the timer still runs; such ticks then change
			// nothing until the timer is stopped.
			if (selectedVipButton == null) return;

			reminderBlinkOn = !reminderBlinkOn;

			// 闪烁目标“选中按钮背景”，而不是 items
			selectedVipButton.setBackground(reminderBlinkOn ? REMINDER_BLINK_B : REMINDER_BLINK_A);
			selectedVipButton.setOpaque(true);
		});

		reminderBlinkTimer.setRepeats(true);
		reminderBlinkTimer.start();
	}

	/**
	 * Records whether Customer Info is shown (the left-click toggle in createVipButton reads
	 * customerInfoOpen) and repaints the panel and its scroll pane with the matching background.
	 */
	private void updateCustomerInfoBackground(boolean open) {
		customerInfoOpen = open;

		Color bg = open ? BG_INFO_OPEN : BG_NORMAL;

		// Panel normal
		setOpaque(true);
		setBackground(bg);

		// ScrollPane viewport 也一起染色，避免中间出现“白块”
		vipScroll.setOpaque(true);
		// The constructor leaves the scroll pane and viewport transparent; from the first call
		// here on they become opaque and paint bg themselves.
		vipScroll.getViewport().setOpaque(true);
		vipScroll.getViewport().setBackground(bg);
		vipScroll.setBackground(bg);

		// 立即重绘，避免“下次按钮点才刷新”
		repaint();
	}

	/**
	 * Stops and drops the timer, then leaves the selected button on the steady REMINDER_BLINK_A
	 * color rather than its default; clearVipSelection and selectVipButton restore the default
	 * color.
	 */
	private void stopReminderBlink() {
		if (reminderBlinkTimer != null) {
			reminderBlinkTimer.stop();
			reminderBlinkTimer = null;
		}
		reminderBlinkOn = false;

		// 恢复常驻背景
		if (selectedVipButton != null) {
			selectedVipButton.setBackground(REMINDER_BLINK_A);
			selectedVipButton.setOpaque(true);
		}
	}

	/**
	 * 根据 keyword 预览高亮：匹配规则（名字开头 > 空格/分隔符后 > 包含）
	 */
	private void previewVipMatch(String rawKeyword) {
		// Null becomes an empty keyword; trimming and lowercasing let it be compared with the
		// lowercased names below.
		String keyword = (rawKeyword == null) ? "" : rawKeyword.trim().toLowerCase();

		// 清掉上一次高亮（无论是否为空）
		if (lastHighlightedButton != null) {
			// origBg holds the color saved just before the highlight was applied, so the button
			// returns to its state at that time, for example the selected REMINDER_BLINK_A.
			Object orig = lastHighlightedButton.getClientProperty("origBg");
			if (orig instanceof Color) {
				lastHighlightedButton.setBackground((Color) orig);
			}
			lastHighlightedButton = null;
		}
		// Reset before matching, so an empty keyword leaves no id for the Open action or
		// openCurrentMatchedVipIfAny.
		currentMatchedEmpId = null;

		// 关键：输入为空时，直接结束，不允许继续做匹配 + 滚动
		if (keyword.isEmpty()) {
			return;
		}

		// The lowest score wins; on a tie the earlier button in vipButtons (VIP_SORT order) is
		// kept, because only a strictly smaller score replaces it. Example: keyword "an" scores 0
		// on "anna" and ends the loop, 1 on "jo ann" and 2 on "dana".
		JButton bestBtn = null;
		Integer bestCustomerId = null;
		int bestScore = Integer.MAX_VALUE;

		for (JButton b : vipButtons) {
			Object idObj = b.getClientProperty("vipEmpId");
			Object nameObj = b.getClientProperty("vipDisplayName");
			// Buttons without an Integer id or String name are skipped; createVipButton sets both
			// only when it has a customer.
			if (!(idObj instanceof Integer) || !(nameObj instanceof String)) continue;

			String name = ((String) nameObj).trim().toLowerCase();
			if (name.isEmpty()) continue;

			int score = scoreMatch(name, keyword);
			if (score < bestScore) {
				bestScore = score;
				bestBtn = b;
				bestCustomerId = (Integer) idObj;
				if (bestScore == 0) break; // 0 最好：名字开头匹配
			}
		}

		if (bestBtn != null) {
			lastHighlightedButton = bestBtn;
			currentMatchedEmpId = bestCustomerId;

			// The current background is saved before the yellow highlight, so the next preview or
			// clearTypeMatch can restore it.
			bestBtn.putClientProperty("origBg", bestBtn.getBackground());
			bestBtn.setBackground(new Color(255, 255, 150));
			bestBtn.setOpaque(true);

			// 让高亮项进入可视区域
			Rectangle rect = bestBtn.getBounds();
			vipPanel.scrollRectToVisible(rect);
		}

	}

	/**
	 * Ranks where keyword appears in name: 0 for a prefix, 1 right after a space, hyphen,
	 * underscore or dot, 2 anywhere else, 9999 when absent. Only the first occurrence is tested.
	 * Example: for "mary-jane" and "ja", indexOf gives 5, the character before it is '-', so the
	 * score is 1.
	 */
	private int scoreMatch(String name, String keyword) {
		// 0：名字开头匹配（最优）
		if (name.startsWith(keyword)) return 0;

		int idx = name.indexOf(keyword);
		if (idx > 0) {
			char prev = name.charAt(idx - 1);
			// 1：空格 / 常见分隔符后开始匹配
			if (prev == ' ' || prev == '-' || prev == '_' || prev == '.') {
				return 1;
			}
		}
		// 2：包含即可
		if (idx >= 0) return 2;

		// 不匹配
		return 9999;
	}

	/**
	 * 选中 VIP 按钮并记录其客户 ID
	 */
	private void selectVipButton(JButton b) {
		// Stopping the blink first puts the old button back on REMINDER_BLINK_A before its default
		// color is restored below.
		stopReminderBlink();

		// 恢复旧选中按钮
		if (selectedVipButton != null) {
			// vipDefaultBg is the look-and-feel background captured in createVipButton before any
			// styling.
			Object def = selectedVipButton.getClientProperty("vipDefaultBg");
			if (def instanceof Color) {
				selectedVipButton.setBackground((Color) def);
			}
		}

		selectedVipButton = b;

		if (b != null) {
			Object idObj = b.getClientProperty("vipEmpId");
			// A button without an Integer id still becomes selectedVipButton, but the customer id
			// is left null.
			selectedVipCustomerId = (idObj instanceof Integer) ? (Integer) idObj : null;

			// 选中后：常驻背景
			b.setBackground(REMINDER_BLINK_A);
			b.setOpaque(true);
		} else {
			selectedVipCustomerId = null;
		}
	}

	/**
	 * 清空 VIP 选中状态：用于关闭右侧面板后回到“未选择客户”
	 */
	private void clearVipSelection() {
		// Does the same as selectVipButton(null): stops the blink, restores the old button's
		// default color and clears both the button reference and the id.
		stopReminderBlink();

		if (selectedVipButton != null) {
			Object def = selectedVipButton.getClientProperty("vipDefaultBg");
			if (def instanceof Color) {
				selectedVipButton.setBackground((Color) def);
			}
			selectedVipButton = null;
		}
		selectedVipCustomerId = null;
	}

	// ================= 拖动支持（水平滚动 VIP 按钮） =================
	private final MouseAdapter dragScroller = new MouseAdapter() {
		// One shared instance serves the panel, the viewport and every VIP button, so these fields
		// describe only the current gesture; mousePressed resets them on each press.
		private int pressXOnScreen;
		private int startValue;
		private boolean dragging;

		@Override public void mousePressed(MouseEvent e) {
			JScrollBar h = vipScroll.getHorizontalScrollBar();
			pressXOnScreen = e.getXOnScreen();
			startValue = h.getValue();
			dragging = false;
		}

		@Override public void mouseDragged(MouseEvent e) {
			JScrollBar h = vipScroll.getHorizontalScrollBar();
			int dx = e.getXOnScreen() - pressXOnScreen;
			// A move of more than 3 pixels marks the gesture as a drag; smaller jitter still
			// scrolls but leaves the click intact.
			if (Math.abs(dx) > 3) dragging = true;

			// Dragging right (positive dx) lowers the scroll value, so the content follows the
			// pointer. Example: a start value of 120 with dx 50 gives 70, which is then clamped to
			// the range from 0 to the maximum minus the visible amount.
			int newVal = startValue - dx;
			int max = h.getMaximum() - h.getVisibleAmount();
			if (newVal < 0) newVal = 0;
			if (newVal > max) newVal = max;
			h.setValue(newVal);

			// 拖拽中“强取消”按钮武装/按下状态，防止松手时发火
			Object src = e.getSource();
			// Disarming during the drag keeps the button from drawing as pressed and from firing
			// when the pointer is released.
			if (dragging && (src instanceof AbstractButton)) {
				AbstractButton b = (AbstractButton) src;
				ButtonModel m = b.getModel();
				m.setArmed(false);
				m.setPressed(false);
			}
		}

		@Override public void mouseReleased(MouseEvent e) {
			// 拖动后不要触发 actionPerformed
			if (dragging && (e.getSource() instanceof AbstractButton)) {
				AbstractButton b = (AbstractButton) e.getSource();
				ButtonModel m = b.getModel();
				m.setArmed(false);
				m.setPressed(false);
			}
		}
	};

	// 竖直方向拖动滚动：拖动后松手不触发按钮点击
	private void installVerticalDragScroll(JScrollPane scrollPane, Component... dragTargets) {
		// Does nothing for a null scroll pane or target array; null entries inside the array are
		// skipped by the loop below.
		if (scrollPane == null || dragTargets == null) return;

		// Each call creates its own listener, so the targets of one call share one gesture state.
		// The Find dialog installs one listener for the viewport, holder and grid together and a
		// separate one for each button.
		MouseAdapter verticalDragScroller = new MouseAdapter() {
			private int pressYOnScreen;
			private int startValue;
			private boolean dragging;

			@Override public void mousePressed(MouseEvent e) {
				JScrollBar v = scrollPane.getVerticalScrollBar();
				pressYOnScreen = e.getYOnScreen();
				startValue = v.getValue();
				dragging = false;
			}

			@Override public void mouseDragged(MouseEvent e) {
				JScrollBar v = scrollPane.getVerticalScrollBar();
				int dy = e.getYOnScreen() - pressYOnScreen;
				if (Math.abs(dy) > 3) dragging = true;

				int newVal = startValue - dy;
				// Math.max keeps the limit at zero or above when the content is shorter than the
				// viewport, so the value then stays at 0.
				int max = Math.max(0, v.getMaximum() - v.getVisibleAmount());
				if (newVal < 0) newVal = 0;
				if (newVal > max) newVal = max;
				v.setValue(newVal);

				if (dragging && (e.getSource() instanceof AbstractButton)) {
					AbstractButton b = (AbstractButton) e.getSource();
					ButtonModel m = b.getModel();
					m.setArmed(false);
					m.setPressed(false);
				}
			}

			@Override public void mouseReleased(MouseEvent e) {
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
				target.addMouseListener(verticalDragScroller);
				target.addMouseMotionListener(verticalDragScroller);
			}
		}
	}

	public VipStripPanel() {
		// Builds the panel without a host, so the reminder, bill-link and celebration steps are
		// skipped.
		this(null);
	}
	public VipStripPanel(VipStripHost host) {
		this.host = host;
		INSTANCE = this;
		setLayout(new BorderLayout(4, 0));
		setOpaque(true);
		setBackground(BG_NORMAL);

		// 固定按钮：新增 Customer + Find Customer
		fixedButtonPanel = new JPanel(new GridLayout(2, 1, 0, FIXED_BUTTON_GAP));
		fixedButtonPanel.setOpaque(false);
		fixedButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));

		// Both fixed buttons run their action through createFixedButton and get no drag listener,
		// so they never scroll the strip.
		btnNew = createFixedButton("New", "add.png", this::createNewVipContact);
		btnFind = createFixedButton("Find", "find.png", this::openFindCustomerDialog);

		fixedButtonPanel.add(btnNew);
		fixedButtonPanel.add(btnFind);

		// VIP 区：两行，按钮位置由 placeVipButton 计算
		vipPanel = new JPanel(null);
		vipPanel.setOpaque(false); // 设为false使父容器背景显示出来

		// Both scroll bars are hidden; the strip moves only through dragScroller and
		// scrollRectToVisible.
		vipScroll = new JScrollPane(vipPanel,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		vipScroll.setBorder(null);
		vipScroll.setOpaque(false); // 设为false使父容器背景显示出来
		vipScroll.getViewport().setOpaque(false); // 设为false使父容器背景显示出来
		vipScroll.setViewportBorder(null);

		// 空白区域也可拖动滚动
		vipPanel.addMouseListener(dragScroller);
		vipPanel.addMouseMotionListener(dragScroller);
		vipScroll.getViewport().addMouseListener(dragScroller);
		vipScroll.getViewport().addMouseMotionListener(dragScroller);
		
		add(fixedButtonPanel, BorderLayout.WEST);
		add(vipScroll, BorderLayout.CENTER);

		// Runs before the recursive focus walk, so that walk reaches the fixed buttons and the VIP
		// buttons created by this first load.
		reloadVipCustomers();
		makeButtonsNonFocusable(this);
	}


	public int getVipCount() {
		return vipCount;
	}

	/**
	 * Rebuilds the strip from the database: removes every button, creates one per customer in
	 * VIP_SORT order, places them column by column in two rows, sizes vipPanel and reattaches the
	 * selection by id.
	 */
	public void reloadVipCustomers() {
		List<VipCustomer> customers = loadVipCustomersFromDB();
		vipPanel.removeAll();
		vipButtons.clear();
        // Fixed cell size for the strip; placeVipButton and the size calculation below use these
        // same values.
        int btnW = 80;
        int btnH = 34;
        int gap = 4;
        int index = 0;
		
		for (VipCustomer customer : customers) {
			String text = customer.displayName == null ? "" : customer.displayName.trim();
			JButton b = createVipButton(text, customer);
			placeVipButton(b, index++, btnW, btnH, gap);
			vipPanel.add(b);
			vipButtons.add(b);
		}
		vipCount = customers.size();
		setToolTipText("VIP: " + vipCount); // 简单提示

		// 每列 2 行：计算容器需要的宽高
		int cols = Math.max(1, (int) Math.ceil(index / 2.0));
		int panelW = cols * btnW + Math.max(0, cols - 1) * gap;
		int rows = 2;
		int panelH = rows * btnH + (rows - 1) * gap;
		vipPanel.setPreferredSize(new Dimension(panelW, panelH));

		// When a rebuilt button carries the saved id, it becomes selectedVipButton and gets the
		// steady selected color, so a running blink timer toggles that new button.
		if (selectedVipCustomerId != null) {
			for (JButton b : vipButtons) {
				Object idObj = b.getClientProperty("vipEmpId");
				if (idObj instanceof Integer && ((Integer) idObj).equals(selectedVipCustomerId)) {
					selectedVipButton = b;
					b.setBackground(REMINDER_BLINK_A);
					break;
				}
			}
		}
		
		// Needed because children were added to a null-layout panel whose preferred size changed;
		// the scroll pane picks up the new width on validation.
		vipPanel.revalidate();
		vipPanel.repaint();
	}

	/**
	 * The work runs later on the event thread, so this may be called from any thread. A positive
	 * id that matches the current selection also closes Customer Info, and the strip is reloaded
	 * in every case.
	 */
	public void handleVipDeleted(int empId) {
		SwingUtilities.invokeLater(() -> {
			// 如果删除的是当前选中的 VIP，则关闭右侧面板
			if (empId > 0 && selectedVipCustomerId != null && selectedVipCustomerId.intValue() == empId) {
				clearVipSelection();
				updateCustomerInfoBackground(false);

				if (host != null) {
					host.hideCustomerReminder();   // 让右侧面板立即消失
				}
			}

			// 重新加载 VIP 按钮列表（保证列表同步）
			reloadVipCustomers();
		});
	}

	/**
	 * 用一个两行网格按欠款顺序显示有欠款的 VIP 客户，并高亮指定客户。
	 * 如果指定客户不在列表中，会加一个提示标签。
	 */
	public JComponent buildCustomerVipRankStrip(int highlightEmpId) {
		// 1) 只显示“有欠款”的 VIP 客户
		List<VipCustomer> all = loadVipCustomersFromDB();
		// Only customers with a positive balance are kept; loadVipCustomersFromDB has already
		// sorted them by debt descending, so the numbering below is the debt rank.
		List<VipCustomer> list = new ArrayList<>();
		for (VipCustomer v : all) {
			if (v != null && v.debtCents > 0) {
				list.add(v);
			}
		}

		// 2) 固定 2 行、动态列数的网格（横向滚动）
		JPanel grid = new JPanel(new GridLayout(2, 0, 8, 4));
		// Two fixed rows with 0 columns makes GridLayout derive the column count from the number
		// of labels.
		grid.setOpaque(true);
		grid.setBackground(Color.white);

		Font f = new Font("SansSerif", Font.PLAIN, 18);

		// 2.1 没有欠款客户时：直接显示一条说明
		if (list.isEmpty()) {
			JLabel lab = new JLabel("Aucun client en solde impayé.");
			lab.setFont(f);
			lab.setOpaque(true);
			lab.setBackground(new Color(245, 248, 255));
			lab.setForeground(Color.darkGray);
			lab.setBorder(BorderFactory.createEmptyBorder(6, 10, 6, 10));

			// Switching to BorderLayout lets the single message fill the area instead of one grid
			// cell.
			grid.setLayout(new BorderLayout());
			grid.add(lab, BorderLayout.CENTER);

			JScrollPane sc = new JScrollPane(grid,
					JScrollPane.VERTICAL_SCROLLBAR_NEVER,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			sc.setBorder(null);
			sc.setOpaque(true);
			sc.getViewport().setOpaque(true);
			sc.getViewport().setBackground(Color.white);
			sc.setBackground(Color.white);
			return sc;
		}

		// 2.2 只排当前 VIP 列表里的“未还清欠款”的客户（按欠款排序）
		List<JLabel> labels = new ArrayList<>();
		boolean highlightFound = false;

		int idx = 0;
		for (VipCustomer v : list) {
			idx++;
			String name = safeName(v.displayName);
			// Example: the third customer in the list, named "Lee", becomes the label "3. Lee".
			if (name.isEmpty()) name = "ID:" + v.id;

			JLabel lab = new JLabel(idx + ". " + name);
			lab.setFont(f);
			lab.setOpaque(true);
			lab.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));

			// Matching is by id; when no listed id equals highlightEmpId, the tip label is added
			// after the ranked entries.
			if (v.id == highlightEmpId) {
				highlightFound = true;
				lab.setBackground(new Color(255, 235, 170));
				lab.setForeground(Color.black);
				lab.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createLineBorder(new Color(255, 170, 60), 2, true),
						BorderFactory.createEmptyBorder(4, 10, 4, 10)
				));
			} else {
				lab.setBackground(new Color(245, 248, 255));
				lab.setForeground(Color.darkGray);
			}
			labels.add(lab);
		}

		// 2.3 当前客户不在“未还清列表”里时：给一个说明
		if (!highlightFound) {
			JLabel tip = new JLabel("Ce client n'est pas dans la liste des soldes impayés.");
			tip.setFont(f);
			tip.setOpaque(true);
			tip.setBackground(new Color(245, 248, 255));
			tip.setForeground(Color.darkGray);
			tip.setBorder(BorderFactory.createEmptyBorder(4, 10, 4, 10));
			labels.add(tip);
		}

		// 3) 按“每列两条”排布：列0: 0,1 -> 列1: 2,3 ...
		grid.removeAll();
		int n = labels.size();
		int cols = (int) Math.ceil(n / 2.0);
		for (int row = 0; row < 2; row++) {
			for (int col = 0; col < cols; col++) {
				int i = col * 2 + row;
				if (i < n) grid.add(labels.get(i));
			}
		}

		// 4) 关键：在“外层 ScrollPane”允许横向滚动（VIP 很多时能挤进来也能滑出来）
		JScrollPane sc = new JScrollPane(grid,
				JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sc.setBorder(null);
		sc.setOpaque(true);
		sc.getViewport().setOpaque(true);
		sc.getViewport().setBackground(Color.white);
		sc.setBackground(Color.white);
		return sc;
	}

	/**
	 * Null becomes an empty string; any other value is trimmed.
	 */
	private static String safeName(String s) {
		if (s == null) return "";
		return s.trim();
	}

	// ================= 列表排序：欠款从高到低排在最前，其余按名字排序 =================
	private static final Comparator<VipCustomer> VIP_SORT = (a, b) -> {
		// Example: debts of 500, 0 and 1200 sort as 1200, 500, 0. Negative balances come after
		// zero, and equal debts, such as all the zeros, fall back to lowercased name and then id.
		long da = (a == null) ? 0L : a.debtCents;
		long db = (b == null) ? 0L : b.debtCents;

		// 1) 欠款从高到低
		int cmpAmount = Long.compare(db, da);
		if (cmpAmount != 0) return cmpAmount;

		// 2) 名字字典序
		String na = safeName(a.displayName).toLowerCase();
		String nb = safeName(b.displayName).toLowerCase();
		// compareTo compares UTF-16 code units of the lowercased names, so accented letters such
		// as é sort after z.
		int cmpName = na.compareTo(nb);
		if (cmpName != 0) return cmpName;

		// 3) 最后用 id 稳定
		return Integer.compare(a.id, b.id);
	};

	/**
	 * Browse mode: choosing a customer closes the dialog and clicks the matching strip button.
	 * Only the selection path records an id, so the result here is null.
	 */
	private void openFindCustomerDialog() {
		showFindCustomerDialog(false);
	}

	/**
	 * Blocks until the modal dialog closes and returns the chosen positive id, or null when the
	 * dialog closed without a choice.
	 */
	public Integer selectVipCustomerWithFindDialog() {
		return showFindCustomerDialog(true, null);
	}

	/**
	 * Uses the same selection dialog, but the handler is told the chosen id as soon as it is
	 * picked, before this call returns.
	 */
	public void selectVipCustomerWithFindDialog(VipSelectionHandler selectionHandler) {
		showFindCustomerDialog(true, selectionHandler);
	}

	private Integer showFindCustomerDialog(boolean selectionOnly) {
		return showFindCustomerDialog(selectionOnly, null);
	}

	/**
	 * Builds, shows and blocks on the modal Find Customer dialog. The search field drives
	 * updateFindDialogPreview, which reuses previewVipMatch on the strip buttons to get
	 * currentMatchedEmpId and then marks the dialog button with that id. The FindDialogSelection
	 * holder carries the chosen id from the listeners to the return value.
	 */
	private Integer showFindCustomerDialog(boolean selectionOnly, VipSelectionHandler selectionHandler) {
		Window owner = BarFrame.instance;
		JDialog dlg = new JDialog(owner, "Find Customer", Dialog.ModalityType.APPLICATION_MODAL);
		DialogOutsideClickCloser.install(dlg);

		// Loaded once per dialog in VIP_SORT order; the sort-by-name box only reorders these same
		// buttons.
		List<VipCustomer> customers = loadVipCustomersFromDB();
		FindDialogSelection selection = new FindDialogSelection();

		// ===== Top search bar =====
		JTextField tf = new JTextField(20);
		tf.setFont(tf.getFont().deriveFont(Font.PLAIN, 24f));
		tf.setPreferredSize(new Dimension(420, 46));

		JLabel prompt = new JLabel("Input name (or part of the name):");
		prompt.setFont(prompt.getFont().deriveFont(Font.BOLD, 24f));

		JButton btnOpen = new JButton("Open");
		btnOpen.setFont(btnOpen.getFont().deriveFont(Font.BOLD, 20f));
		btnOpen.setPreferredSize(new Dimension(140, 46));
		// Open stays disabled until the preview finds a matched id.
		btnOpen.setEnabled(false);

		JButton btnCancel = new JButton("Cancel");
		btnCancel.setFont(btnCancel.getFont().deriveFont(Font.BOLD, 20f));
		btnCancel.setPreferredSize(new Dimension(140, 46));

		JPanel searchPanel = new JPanel(new BorderLayout(12, 0));
		searchPanel.setBorder(BorderFactory.createEmptyBorder(18, 18, 12, 18));
		searchPanel.add(prompt, BorderLayout.WEST);
		searchPanel.add(tf, BorderLayout.CENTER);

		// ===== Employee button list: grid only, vertical scroll only =====
		JPanel vipGrid = new JPanel(new GridLayout(0, 4, 12, 12));
		vipGrid.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		vipGrid.setOpaque(true);
		vipGrid.setBackground(Color.WHITE);

		List<JButton> dialogButtons = new ArrayList<>();
		for (VipCustomer customer : customers) {
			JButton b = createFindDialogVipButton(customer, dlg, selectionOnly, selection, selectionHandler);
			dialogButtons.add(b);
			vipGrid.add(b);
		}

		JPanel gridHolder = new JPanel(new BorderLayout());
		gridHolder.setOpaque(true);
		gridHolder.setBackground(Color.WHITE);
		gridHolder.add(vipGrid, BorderLayout.NORTH);

		JScrollPane vipScrollPane = new JScrollPane(gridHolder,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		vipScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 18, 0, 18));
		vipScrollPane.getVerticalScrollBar().setUnitIncrement(24);

		// 空白区域与按钮都要能拖动滚动
		installVerticalDragScroll(vipScrollPane, vipScrollPane.getViewport(), gridHolder, vipGrid);
		for (JButton b : dialogButtons) {
			installVerticalDragScroll(vipScrollPane, b);
		}

		// ===== Bottom actions =====
		JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 12));
		JCheckBox sortByName = new JCheckBox(BarFrame.consts == null ? "Sort by name (A–Z)" : BarFrame.consts.VipSortByName());
		sortByName.setFont(sortByName.getFont().deriveFont(Font.PLAIN, 20f));
		sortByName.addActionListener(e -> {
			// Unchecked restores the original dialogButtons order (VIP_SORT). Checked sorts a copy
			// with a French-Canadian collator at PRIMARY strength, which ignores case and accents,
			// and breaks ties by id. Example: "Émile" and "emile" compare equal and are ordered by
			// id.
			List<JButton> ordered = new ArrayList<>(dialogButtons);
			if (sortByName.isSelected()) {
				Collator names = Collator.getInstance(Locale.CANADA_FRENCH);
				names.setStrength(Collator.PRIMARY);
				ordered.sort((a, b) -> {
					int byName = names.compare(a.getText().trim(), b.getText().trim());
					return byName != 0 ? byName : Integer.compare(
							(Integer) a.getClientProperty("vipEmpId"),
							(Integer) b.getClientProperty("vipEmpId"));
				});
			}
			vipGrid.removeAll();
			for (JButton button : ordered) {
				vipGrid.add(button);
			}
			vipGrid.revalidate();
			vipGrid.repaint();
			// Deferred so the grid has been laid out before the view jumps to the top and scrolls
			// back to the current match.
			SwingUtilities.invokeLater(() -> {
				vipScrollPane.getVerticalScrollBar().setValue(0);
				updateFindDialogPreview(tf.getText(), dialogButtons, vipScrollPane, btnOpen);
			});
		});
		bottom.add(sortByName);
		bottom.add(btnOpen);
		bottom.add(btnCancel);

		dlg.getContentPane().setLayout(new BorderLayout(0, 0));
		dlg.getContentPane().add(searchPanel, BorderLayout.NORTH);
		dlg.getContentPane().add(vipScrollPane, BorderLayout.CENTER);
		dlg.getContentPane().add(bottom, BorderLayout.SOUTH);

		// Example: a usable area of 1920x1040 gives a 1305x644 dialog; smaller screens still get
		// at least 960x620, centered on the usable area.
		Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int dlgW = Math.max(960, (int) (bounds.width * 0.68));
		int dlgH = Math.max(620, (int) (bounds.height * 0.62));
		dlg.setSize(dlgW, dlgH);
		dlg.setLocation(bounds.x + (bounds.width - dlgW) / 2, bounds.y + (bounds.height - dlgH) / 2);

		// ===== Interactions =====
		tf.getDocument().addDocumentListener(new DocumentListener() {
			private void update() {
				updateFindDialogPreview(tf.getText(), dialogButtons, vipScrollPane, btnOpen);
			}

			@Override public void insertUpdate(DocumentEvent e) { update(); }
			@Override public void removeUpdate(DocumentEvent e) { update(); }
			@Override public void changedUpdate(DocumentEvent e) { update(); }
		});

		// Enter in the field and the Open button both act on currentMatchedEmpId, the last match
		// from the preview.
		tf.addActionListener(e -> {
			if (selectionOnly) selectMatchedVipForDialog(currentMatchedEmpId, dlg, selection, selectionHandler);
			else openMatchedVipFromDialog(currentMatchedEmpId, dlg, false, selection);
		});
		btnOpen.addActionListener(e -> {
			if (selectionOnly) selectMatchedVipForDialog(currentMatchedEmpId, dlg, selection, selectionHandler);
			else openMatchedVipFromDialog(currentMatchedEmpId, dlg, false, selection);
		});
		btnCancel.addActionListener(e -> dlg.dispose());

		// The first call, with an empty keyword, clears any strip highlight and disables Open.
		updateFindDialogPreview("", dialogButtons, vipScrollPane, btnOpen);

		// The dialog is application-modal, so this call blocks until it is closed.
		dlg.setVisible(true);
		// The preview highlights a strip button, so that highlight is cleared once the dialog is
		// gone.
		previewVipMatch("");
		// empId starts at -1, so a dialog closed without a choice gives null.
		return selection.empId > 0 ? selection.empId : null;
	}

	/**
	 * Builds one dialog button. It has no vipDefaultBg, so applyDebtStyle keeps the look-and-feel
	 * background, which is then saved as findDialogDefaultBg together with the styled border so
	 * the preview can restore both.
	 */
	private JButton createFindDialogVipButton(VipCustomer customer, JDialog dlg, boolean selectionOnly,
	                                          FindDialogSelection selection, VipSelectionHandler selectionHandler) {
		String text = customer == null || customer.displayName == null ? "" : customer.displayName.trim();
		JButton b = new JButton(text);
		b.setFocusPainted(false);
		b.setMargin(new Insets(6, 8, 6, 8));
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setVerticalAlignment(SwingConstants.CENTER);
		b.setFont(b.getFont().deriveFont(Font.PLAIN, 20f));
		b.setPreferredSize(new Dimension(210, 60));

		if (customer != null) {
			b.putClientProperty("vipEmpId", customer.id);
			b.putClientProperty("vipDisplayName", text);
			applyDebtStyle(b, customer);
			b.putClientProperty("findDialogDefaultBg", b.getBackground());
			b.putClientProperty("findDialogDefaultBorder", b.getBorder());
		}

		// In selection mode release (unless the gesture was a vertical drag) and action select;
		// selectMatchedVipForDialog ignores every call after the first, so one tap selects once.
		if (selectionOnly) {
			b.addActionListener(ev -> selectMatchedVipForDialog(customer == null ? null : customer.id, dlg, selection, selectionHandler));
			MouseAdapter tapSelector = new MouseAdapter() {
				private int pressYOnScreen;
				private boolean dragging;

				@Override public void mousePressed(MouseEvent e) {
					pressYOnScreen = e.getYOnScreen();
					dragging = false;
				}

				@Override public void mouseDragged(MouseEvent e) {
					// Only vertical movement counts, matching the vertical drag scroller installed
					// on the same button.
					if (Math.abs(e.getYOnScreen() - pressYOnScreen) > 3) dragging = true;
				}

				@Override public void mouseReleased(MouseEvent e) {
					if (dragging) return;
					selectMatchedVipForDialog(customer == null ? null : customer.id, dlg, selection, selectionHandler);
				}
			};
			b.addMouseListener(tapSelector);
			b.addMouseMotionListener(tapSelector);
		} else {
			b.addActionListener(ev -> openMatchedVipFromDialog(customer == null ? null : customer.id, dlg, false, selection));
		}

		return b;
	}

	/**
	 * Runs the strip preview to set currentMatchedEmpId and enables Open from it. It then resets
	 * every dialog button to its saved color and border and marks the one with the matched id. The
	 * match is computed on the strip buttons and carried over by id.
	 */
	private void updateFindDialogPreview(String rawKeyword, List<JButton> dialogButtons, JScrollPane vipScrollPane, JButton btnOpen) {
		previewVipMatch(rawKeyword);
		btnOpen.setEnabled(currentMatchedEmpId != null);

		JButton matchedButton = null;
		for (JButton b : dialogButtons) {
			Object defaultBg = b.getClientProperty("findDialogDefaultBg");
			if (defaultBg instanceof Color) {
				b.setBackground((Color) defaultBg);
			}
			Object defaultBorder = b.getClientProperty("findDialogDefaultBorder");
			if (defaultBorder instanceof Border) {
				b.setBorder((Border) defaultBorder);
			}

			Object idObj = b.getClientProperty("vipEmpId");
			if (currentMatchedEmpId != null && idObj instanceof Integer && ((Integer) idObj).equals(currentMatchedEmpId)) {
				matchedButton = b;
			}
		}

		if (matchedButton != null) {
			matchedButton.setBackground(new Color(255, 255, 150));
			matchedButton.setOpaque(true);
			matchedButton.setBorder(BorderFactory.createLineBorder(new Color(255, 170, 60), 3));
			scrollButtonIntoView(matchedButton, vipScrollPane);
		}
	}

	/**
	 * Deferred until after layout; the bounds are converted from the button's parent grid to the
	 * viewport's view, which is the component that scrolls.
	 */
	private void scrollButtonIntoView(JButton button, JScrollPane scrollPane) {
		if (button == null || scrollPane == null) return;
		SwingUtilities.invokeLater(() -> {
			Component view = scrollPane.getViewport().getView();
			if (!(view instanceof JComponent)) return;
			Rectangle rect = SwingUtilities.convertRectangle(button.getParent(), button.getBounds(), view);
			((JComponent) view).scrollRectToVisible(rect);
		});
	}

	/**
	 * A null id does nothing. The selection branch forwards to selectMatchedVipForDialog without a
	 * handler; otherwise the dialog is disposed and the strip click is queued.
	 */
	private void openMatchedVipFromDialog(Integer empId, JDialog dlg, boolean selectionOnly, FindDialogSelection selection) {
		if (empId == null) return;

		if (selectionOnly) {
			selectMatchedVipForDialog(empId, dlg, selection, null);
			return;
		}

		// 1) 关闭对话框
		dlg.dispose();

		// 2) 关键：等对话框关闭、焦点回主界面后，再“真点击 VIP 按钮”
		SwingUtilities.invokeLater(() -> triggerVipButtonAction(empId));
	}

	private void selectMatchedVipForDialog(Integer empId, JDialog dlg, FindDialogSelection selection) {
		selectMatchedVipForDialog(empId, dlg, selection, null);
	}

	/**
	 * Accepts only the first positive id per dialog. Once selection.empId is set, any later call
	 * for the same tap, from the release or action listener, returns at once, so the handler runs
	 * once.
	 */
	private void selectMatchedVipForDialog(Integer empId, JDialog dlg, FindDialogSelection selection,
	                                       VipSelectionHandler selectionHandler) {
		if (empId == null || empId <= 0 || selection == null) return;
		if (selection.empId > 0) return;

		selection.empId = empId;
		// isDisplayable turns false once the dialog is disposed, so a second path does not dispose
		// it again.
		if (dlg != null && dlg.isDisplayable()) {
			dlg.dispose();
		}
		if (selectionHandler != null) {
			selectionHandler.vipSelected(empId);
		}
	}

	/**
	 * Mutable holder shared by the dialog's listeners and showFindCustomerDialog; -1 means nothing
	 * has been chosen.
	 */
	private static class FindDialogSelection {
		int empId = -1;
	}

	/**
	 * Simulates a real left click on the strip button with this id, so the bill-link and Customer
	 * Info logic in createVipButton applies. When the strip has no such button, the contact dialog
	 * opens directly.
	 */
	private void triggerVipButtonAction(int empId) {
		for (JButton b : vipButtons) {
			Object idObj = b.getClientProperty("vipEmpId");
			if (idObj instanceof Integer && ((Integer) idObj).intValue() == empId) {
				b.doClick();
				return;
			}
		}

		// fallback
		editExistingContact(empId);
	}

	/**
	 * The icon file name is appended to a fixed resource folder, and text is used only as the
	 * tooltip while the label stays empty. Preferred, minimum and maximum sizes are all pinned to
	 * 46x34.
	 */
	private JButton createFixedButton(String text, String iconPath, Runnable action) {
        JButton b = new FunctionButton("", PIMPool.pool.getIcon("/org/fentaro/client/resource/img/pim/".concat(iconPath)));
		b.setToolTipText(text);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setFocusPainted(false);
		b.setHorizontalAlignment(SwingConstants.CENTER);
		b.setVerticalAlignment(SwingConstants.CENTER);
		b.setPreferredSize(new Dimension(FIXED_BUTTON_WIDTH, FIXED_BUTTON_HEIGHT));
		b.setMinimumSize(new Dimension(FIXED_BUTTON_WIDTH, FIXED_BUTTON_HEIGHT));
		b.setMaximumSize(new Dimension(FIXED_BUTTON_WIDTH, FIXED_BUTTON_HEIGHT));
		b.addActionListener(ev -> action.run());
		// 固定按钮不参与水平拖动，避免误判点击
		return b;
	}

	/**
	 * Fills column by column: even indexes go to row 0 and odd ones to row 1. Example with 80x34
	 * cells and a gap of 4: index 5 lands in row 1, column 2, at x 168, y 38.
	 */
	private void placeVipButton(JButton b, int index, int btnW, int btnH, int gap) {
		int row = index % 2; // 0/1
		int col = index / 2; // 列号
		int x = col * (btnW + gap);
		int y = row * (btnH + gap);
		b.setBounds(x, y, btnW, btnH);
	}

	/** 按“欠款情况”设置按钮样式 */
	private void applyDebtStyle(JButton b, VipCustomer customer) {
		if (b == null || customer == null) return;

		// Stores the debt on the button, then resets font, colors and border before styling, so a
		// second call replaces the earlier style. Positive debt gives bold dark red with a red
		// border, negative debt a "↓ " prefix in bold blue, and zero grey text.
		long debt = customer.debtCents;
		b.putClientProperty("vipDebtCents", debt);

		// 统一恢复默认底色（很关键：避免从“欠款红/预存蓝”切回去时颜色残留）
		Object defBg = b.getClientProperty("vipDefaultBg");
		if (defBg instanceof Color) {
			b.setBackground((Color) defBg);
		}
		b.setOpaque(true);

		// 统一恢复默认边框/字体/前景（取 UIManager 的默认值）
		b.setFont(b.getFont().deriveFont(Font.PLAIN));
		b.setForeground(UIManager.getColor("Button.foreground"));
		b.setBorder(UIManager.getBorder("Button.border"));

		// 先拿“纯名字”（不带箭头）
		String baseName = (String) b.getClientProperty("vipDisplayName");
		if (baseName == null) baseName = b.getText();
		String name = baseName;
		if (name.startsWith("↑ ")) name = name.substring(2);
		if (name.startsWith("↓ ")) name = name.substring(2);

		if (debt > 0) {
			b.setText(name);
			b.setFont(b.getFont().deriveFont(Font.BOLD));
			b.setForeground(new Color(150, 0, 0));
			b.setBorder(BorderFactory.createLineBorder(new Color(200, 0, 0), 2));
			// Example: a debt of 12345 cents shows "Customer owes: $123.45".
			b.setToolTipText("Customer owes: $" + String.format("%.2f", debt / 100.0));
		} else if (debt < 0) {
			b.setText("↓ " + name);
			b.setFont(b.getFont().deriveFont(Font.BOLD));
			b.setForeground(new Color(0, 70, 160));
			b.setBorder(BorderFactory.createLineBorder(new Color(0, 100, 200), 2));
			b.setToolTipText("You owe customer: $" + String.format("%.2f", (-debt) / 100.0));
		} else {
			b.setText(name);
			b.setForeground(new Color(90, 90, 90));
			b.setToolTipText("Balance settled");
		}
	}

	/**
	 * Creates one strip button. A left click (the action) links the current bill or toggles
	 * Customer Info, while a right press selects the customer, shows the reminder and opens the
	 * contact. The drag listeners and the debt style are attached here too.
	 */
	private JButton createVipButton(String text, VipCustomer customer) {
		JButton b = new JButton(text == null ? "" : text);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setFocusPainted(false);

		// 保存默认背景，取消选中时恢复
		b.putClientProperty("vipDefaultBg", b.getBackground());

		// 参与水平拖动（拖动时 canceled 状态由 dragScroller 处理）
		b.addMouseListener(dragScroller);
		b.addMouseMotionListener(dragScroller);

		if (customer != null) {
			b.putClientProperty("vipEmpId", customer.id);
			b.putClientProperty("vipDisplayName", text == null ? "" : text);

			applyDebtStyle(b, customer);

			b.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Only the right button is handled here; left presses are left to the action
					// listener.
					if (!SwingUtilities.isRightMouseButton(e)) return;
					e.consume();

					// 唯一语义：右键 = 指向这个客户（显示提醒 + 选中该客户）
					selectVipButton(b);

					if (host != null) {
						host.showCustomerReminder(customer.id, customer.displayName);
						updateCustomerInfoBackground(true);
						startReminderBlink();
					}
					// The contact dialog opens even when there is no host.
					editExistingContact(customer.id);
				}
			});
		}
		b.addActionListener(ev -> {
			// 没有 customer 时直接打开新建
			if (customer == null) {
				createNewVipContact();
				return;
			}

			// 当前账单有内容时：若账单未关联当前客户，必须弹框确认是否改成当前客户（防误操作）
			if (host != null && !host.isCurrentBillEmpty()) {
				// getCurrentBillIdSafe returns -1 outside the sales panel, and queryBillCustomerId
				// then gives null, so such a bill counts as unlinked.
				int billId = getCurrentBillIdSafe();
				Integer linkedCustomerId = queryBillCustomerId(billId);

				// 账单若已关联当前 VIP：左键用来切换开关（开/关 Customer Info）
				if (linkedCustomerId != null && linkedCustomerId.intValue() == customer.id) {
					selectVipButton(b);

					// A second click while Customer Info is open for this same customer closes it;
					// the button stays selected with its steady color.
					if (customerInfoOpen && selectedVipCustomerId != null && selectedVipCustomerId.intValue() == customer.id) {
						host.hideCustomerReminder();
						updateCustomerInfoBackground(false);
						stopReminderBlink();
						return;
					}

					host.showCustomerReminder(customer.id, customer.displayName);
					updateCustomerInfoBackground(true);
					startReminderBlink();
					editExistingContact(customer.id);
					return;
				}

				// 账单为空客户 or 账单属于非当前 VIP：询问是否要“链接当前账单 -> 当前 VIP”
				Long dbDebt = queryVipDebtCentsById(customer.id);
				// The fresh database balance is preferred because customer.debtCents was read at the
				// last reload; the cached value is used only when the lookup fails.
				long debtCents = (dbDebt != null) ? dbDebt.longValue() : customer.debtCents;
				// Example: a debt of 2500 cents adds " (Outstanding balance: $25.00)" after the
				// name; a zero balance or credit adds nothing.
				String nameWithDebt = customer.displayName + debtSuffixEnglish(debtCents);

				String msg;
				if (linkedCustomerId != null && linkedCustomerId.intValue() > 0) {
					String otherName = queryVipDisplayNameById(linkedCustomerId.intValue());
					msg = "Current bill is already linked to customer: " + otherName + "\n"
							+ "Link this bill to customer: " + nameWithDebt + " instead?";
				} else {
					msg = "Current bill has items.\n"
							+ "Link this bill to customer: " + nameWithDebt + " ?";
				}

				int r = JOptionPane.showConfirmDialog(BarFrame.instance,
						msg,
						"Confirm Link",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE);
				// Any answer other than Yes, including closing the prompt, leaves the bill
				// unchanged.
				if (r != JOptionPane.YES_OPTION) {
					return;
				}

				// 用户确认后：替换/更新账单客户绑定
				host.linkCurrentBillToCustomer(customer.id, customer.displayName);

				// 改绑后：清空“指向客户”的提醒状态，避免后续输入误判
				clearVipSelection();
				host.hideCustomerReminder();
				updateCustomerInfoBackground(false);
				stopReminderBlink();
				return;
			}

			// 当前账单为空：左键切换 Customer Info 开/关
			if (selectedVipButton == b) {
				clearVipSelection();
				if (host != null) {
					host.hideCustomerReminder();
					updateCustomerInfoBackground(false);
					stopReminderBlink();
				}
			} else {
				selectVipButton(b);
				editExistingContact(customer.id);
				if (host != null) {
					host.showCustomerReminder(customer.id, customer.displayName);
					updateCustomerInfoBackground(true);
					startReminderBlink();
				}
			}
		});
		return b;
	}

	/**
	 * Lets outside code mirror the reminder panel's state on the event thread. Open with a
	 * positive id selects the strip button with that id and starts the blink, and nothing changes
	 * when no button has that id. Any other call clears the selection and the background.
	 */
	public void syncCustomerReminderState(Integer empId, boolean open) {
		SwingUtilities.invokeLater(() -> {
			if (open && empId != null && empId.intValue() > 0) {
				JButton target = null;
				for (JButton b : vipButtons) {
					Object idObj = b.getClientProperty("vipEmpId");
					if (idObj instanceof Integer && ((Integer) idObj).intValue() == empId.intValue()) {
						target = b;
						break;
					}
				}

				if (target != null) {
					selectVipButton(target);
					updateCustomerInfoBackground(true);
					startReminderBlink();
				}
			} else {
				clearVipSelection();
				updateCustomerInfoBackground(false);
				stopReminderBlink();
			}
		});
	}

	/**
	 * Reads the Contact balance by id without the folder filter. A NULL balance reads as 0, while
	 * a missing row or any exception returns null, so the caller falls back to the cached value.
	 */
	private Long queryVipDebtCentsById(int empId) {
		if (empId <= 0) return null;
		try {
			PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"SELECT ACCOUNT FROM Contact WHERE ID = ?"
			);
			try {
				ps.setInt(1, empId);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						long v = rs.getLong(1);
						if (rs.wasNull()) return 0L;
						return v;
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (ps != null) ps.close();
			}
		} catch (Exception ignore) {
		}
		return null;
	}

	/**
	 * Formats the absolute cents with a two-digit fraction and a leading minus for negative
	 * values. Example: -705 gives "-$7.05".
	 */
	private static String formatMoneyCents(long cents) {
		long v = Math.abs(cents);
		long dollars = v / 100;
		long rem = v % 100;
		String s = "$" + dollars + "." + (rem < 10 ? "0" : "") + rem;
		return (cents < 0) ? "-" + s : s;
	}

	private static String debtSuffixEnglish(long debtCents) {
		if (debtCents <= 0) return "";
		return " (Outstanding balance: " + formatMoneyCents(debtCents) + ")";
	}

	// ================= 新建 / 编辑 VIP =================
	private void createNewVipContact() {
		// Prefills two fields of a new record through PIMPool keys and opens the contact dialog
		// with a VipSaveAction that has no id, so saving reloads the strip but skips the reminder
		// refresh.
		try {
			PIMRecord rec = new PIMRecord();
			// FOLDERID=102
			rec.setFieldValue(PIMPool.pool.getKey(2), 102); // FOLDERID
			rec.setFieldValue(PIMPool.pool.getKey(18), "VIP");

			ContactDlg dlg = new ContactDlg(BarFrame.instance, new VipSaveAction(null, 0L), rec);
			DialogOutsideClickCloser.install(dlg);
			dlg.setTitle("New Customer");
			dlg.setForOneTimeAddition();
			dlg.setVisible(true);
			dlg.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					// Queued so focus returns to panels[2] of the main frame after the close event
					// has finished.
					SwingUtilities.invokeLater(() -> BarFrame.instance.panels[2].requestFocusInWindow());
				}
			});
		} catch (Exception e) {
            ErrorUtil.write(e);
            JOptionPane.showMessageDialog(this, "无法新建 VIP 员工：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Opens the contact dialog for an existing VIP. The balance read now is kept in VipSaveAction
	 * so the save can compare it with the new one. A missing record only beeps.
	 */
	private void editExistingContact(int empId) {
		try {
			LegacyContactMigrationSupport.ensureVipContactsMigrated();
			PIMRecord rec = loadVipContactRecord(empId);
			if (rec == null) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
			rec.setOpened(true);
			ContactDlg dlg = new ContactDlg(BarFrame.instance, new VipSaveAction(empId, queryVipDebtCents(empId)), rec);
			DialogOutsideClickCloser.install(dlg);
			// The dialog does not take focus when it is shown.
			dlg.setAutoRequestFocus(false);
			dlg.setTitle("Customer");
			dlg.setVisible(true);
			dlg.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					SwingUtilities.invokeLater(() -> BarFrame.instance.panels[2].requestFocusInWindow());
				}
			});
		} catch (Exception e) {
            ErrorUtil.write(e);
            JOptionPane.showMessageDialog(this, "无法打开员工资料：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
		}
	}

	// 从 Contact 表加载单条记录为 PIMRecord
	private PIMRecord loadVipContactRecord(int empId) throws SQLException {
		// Copies each column named in ContactDefaultViews.FIELDS into the record under the PIMPool
		// key with the same index, skipping SQL NULLs, and reads the deleted flag from the column
		// at index 1. Returns null for a non-positive id or when no row matches.
		if (empId <= 0) return null;
		String sql = "SELECT * FROM Contact WHERE ID = ? AND FOLDERID = 102";
		PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql);
		try {
			ps.setInt(1, empId);
			ResultSet rs = ps.executeQuery();
			try {
				if (rs.next()) {
					PIMRecord rec = new PIMRecord();
					rec.setAppIndex(CustOpts.custOps.APPNameVec.indexOf("Contact"));
					rec.setRecordID(empId);
					for (int i = 0; i < ContactDefaultViews.FIELDS.length; i++) {
						Object value = rs.getObject(ContactDefaultViews.FIELDS[i]);
						if (value != null) {
							rec.setFieldValue(PIMPool.pool.getKey(i), value);
						}
					}
					rec.setDeleted(rs.getBoolean(ContactDefaultViews.FIELDS[1]));
					return rec;
				}
			} finally {
				if (rs != null) rs.close();
			}
		} finally {
			if (ps != null) ps.close();
		}
		return null;
	}

	// ================= DB 读取 =================
	private List<VipCustomer> loadVipCustomersFromDB() {
		LegacyContactMigrationSupport.ensureVipContactsMigrated();
		List<VipCustomer> list = new ArrayList<>();
		// 逻辑：不删除 + FOLDERID=102（Contact 表里 FOLDERID=102 即 VIP 文件夹）
		String sql = "SELECT ID, NNAME, SUBJECT, NAME, FNAME, ANNIVERSARY, ACCOUNT "
		           + "FROM Contact WHERE DELETED != TRUE AND FOLDERID = 102";

		try {
			PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql);
			try {
				ResultSet rs = ps.executeQuery();
				try {
					while (rs.next()) {
						VipCustomer v = new VipCustomer();
						v.id = rs.getInt("ID");

						// ====== 按优先级取显示名 ======
						String nick = rs.getString("NNAME");      // First choice
						String subj = rs.getString("SUBJECT");    // Second choice
						String name = rs.getString("NAME");       // Third choice
						String fname = rs.getString("FNAME");

						String display;

						// Display name priority: NNAME, then SUBJECT, then NAME and FNAME joined
						// by a space, then "ID:" plus the id. Example: with a blank nickname and
						// subject, NAME "Tran" and FNAME "Minh" give "Tran Minh".
						if (nick != null && !nick.trim().isEmpty()) {
							display = nick.trim();
						} else if (subj != null && !subj.trim().isEmpty()) {
							display = subj.trim();
						} else {
							StringBuilder sb = new StringBuilder();
							if (name != null) sb.append(name.trim()).append(" ");
							if (fname != null) sb.append(fname.trim());
							display = sb.toString().trim();
							if (display.isEmpty()) display = "ID:" + v.id; // last fallback
						}

						v.displayName = display;

						v.joinTime = rs.getTimestamp("ANNIVERSARY");

						// ====== ACCOUNT（欠钱 / 预存）：正数欠款，负数预存，0无余额 ======
						long cents = rs.getLong("ACCOUNT");
						// getLong already returns 0 for NULL; wasNull makes that case explicit.
						if (rs.wasNull()) cents = 0L;
						v.debtCents = cents;

						list.add(v);
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (ps != null) ps.close();
			}
		} catch (SQLException e) {
            // A failed query is logged, and the rows read so far, possibly none, are still sorted
            // and returned.
            ErrorUtil.write(e);
		}

		// ✅ 排序：欠款从高到低置前，其余按名字
		list.sort(VIP_SORT);
		return list;
	}

	// 递归关闭所有按钮焦点
	private void makeButtonsNonFocusable(Container root) {
		// Recurses into every container, including the buttons, since they are containers too.
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton) {
				AbstractButton b = (AbstractButton) c;
				b.setFocusable(false);
				b.setRequestFocusEnabled(false);
				b.setFocusPainted(false);
				b.setVerifyInputWhenFocusTarget(false);
			}
			if (c instanceof Container) {
				makeButtonsNonFocusable((Container) c);
			}
		}
	}

	// 客户保存后刷新 VIP 面板
	private class VipSaveAction extends SaveContentsAction {
		/**
		 * Null for a new contact, which makes the post-save reminder refresh skip itself.
		 */
		private final Integer empId;
		private final long originalDebtCents;

		public VipSaveAction(Integer empId, long originalDebtCents) {
			this.empId = empId;
			this.originalDebtCents = originalDebtCents;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The refresh is queued to run after the inherited save action finishes.
			super.actionPerformed(e);
			SwingUtilities.invokeLater(() -> {
				reloadVipCustomers();

				// The reminder is refreshed only when the saved contact is the one currently
				// selected.
				if (host != null && selectedVipCustomerId != null && empId != null && empId.equals(selectedVipCustomerId)) {
					// 取名字：从 reload 后的按钮里拿
					String displayName = null;

					for (JButton b : vipButtons) {
						Object idObj = b.getClientProperty("vipEmpId");
						if (!(idObj instanceof Integer)) continue;
						if (!((Integer) idObj).equals(selectedVipCustomerId)) continue;

						Object nameObj = b.getClientProperty("vipDisplayName");
						if (nameObj instanceof String) displayName = (String) nameObj;
						break;
					}

					if (displayName != null) {
						host.showCustomerReminder(selectedVipCustomerId, displayName);
						long currentDebtCents = queryVipDebtCents(selectedVipCustomerId);
						// Celebrates only when the balance started as a debt and then dropped; the
						// last argument tells whether it is fully paid. Example: 5000 to 2000
						// passes false, 5000 to 0 passes true, and 0 to -100 triggers nothing.
						if (originalDebtCents > 0 && currentDebtCents < originalDebtCents) {
							host.celebrateVipPaidOff(selectedVipCustomerId, displayName, currentDebtCents <= 0);
						}
					}
				}
			});
		}
	}

	/**
	 * Returns the bill id only when the main frame shows panel 2 and that panel is a SalesPanel
	 * with a bill panel; in every other case, or on any exception, it returns -1.
	 */
	private int getCurrentBillIdSafe() {
		try {
			if (BarFrame.instance == null) return -1;
			if (BarFrame.instance.curPanelIdx != 2) return -1;
			Object p = BarFrame.instance.panels[2];
			if (!(p instanceof SalesPanel)) return -1;
			SalesPanel sp = (SalesPanel) p;
			if (sp.billPanel == null) return -1;
			return sp.billPanel.getBillID();
		} catch (Exception ignore) {
			return -1;
		}
	}

	/**
	 * Returns the bill's customer id only when it is positive; a NULL, zero or negative value, a
	 * missing row or an error all give null.
	 */
	private Integer queryBillCustomerId(int billId) {
		if (billId <= 0) return null;
		try {
			PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"SELECT CUSTOMERID FROM bill WHERE id = ?"
			);
			try {
				ps.setInt(1, billId);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						int v = rs.getInt(1);
						if (rs.wasNull()) return null;
						if (v > 0) return v;
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (ps != null) ps.close();
			}
		} catch (Exception ignore) {}
		return null;
	}

	/**
	 * Unlike queryVipDebtCentsById, this is limited to folder 102 and returns 0 instead of null
	 * when nothing is found or the query fails.
	 */
	private long queryVipDebtCents(int empId) {
		if (empId <= 0) return 0;
		try {
			PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"SELECT ACCOUNT FROM Contact WHERE ID = ? AND FOLDERID = 102"
			);
			try {
				ps.setInt(1, empId);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						long v = rs.getLong(1);
						if (rs.wasNull()) return 0L;
						return v;
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (ps != null) ps.close();
			}
		} catch (Exception ignore) {
		}
		return 0L;
	}

	/**
	 * Uses the same name priority as loadVipCustomersFromDB but without the folder or deleted
	 * filter; a missing row or any failure gives "ID:" plus the id.
	 */
	private String queryVipDisplayNameById(int empId) {
		if (empId <= 0) return "ID:" + empId;
		try {
			PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
					"SELECT NNAME, SUBJECT, NAME, FNAME FROM Contact WHERE ID = ?"
			);
			try {
				ps.setInt(1, empId);
				ResultSet rs = ps.executeQuery();
				try {
					if (rs.next()) {
						String nick = rs.getString("NNAME");
						String subj = rs.getString("SUBJECT");
						String name = rs.getString("NAME");
						String fname = rs.getString("FNAME");
						if (nick != null && !nick.trim().isEmpty()) return nick.trim();
						if (subj != null && !subj.trim().isEmpty()) return subj.trim();
						StringBuilder sb = new StringBuilder();
						if (name != null) sb.append(name.trim()).append(" ");
						if (fname != null) sb.append(fname.trim());
						String out = sb.toString().trim();
						return out.isEmpty() ? ("ID:" + empId) : out;
					}
				} finally {
					if (rs != null) rs.close();
				}
			} finally {
				if (ps != null) ps.close();
			}
		} catch (Exception ignore) {}
		return "ID:" + empId;
	}

	// ===== 提供给外部用于“键盘输入时预览匹配” =====
	/** 输入时做模糊匹配（不打开）：匹配到就高亮，没匹配到就清除 */
	public void typeToVip(String rawKeyword) {
		previewVipMatch(rawKeyword);
	}

	/** 输入循环结束：清掉预览高亮并清空缓存（实现“重新输入算全新的”） */
	public void clearTypeMatch() {
		// Restores only the highlighted button and resets the match, so a following
		// openCurrentMatchedVipIfAny does nothing.
		if (lastHighlightedButton != null) {
			Object orig = lastHighlightedButton.getClientProperty("origBg");
			if (orig instanceof Color) {
				lastHighlightedButton.setBackground((Color) orig);
			}
			lastHighlightedButton = null;
		}
		currentMatchedEmpId = null;
		vipPanel.repaint();
	}

	/** 仅当外部明确触发时才打开当前匹配 */
	public void openCurrentMatchedVipIfAny() {
		// Opens the contact editor directly for the match, without the bill-link or reminder logic
		// of a button click.
		if (currentMatchedEmpId != null) {
			editExistingContact(currentMatchedEmpId);
		}
	}

	/**
	 * Callback through which selectVipCustomerWithFindDialog reports the chosen positive id, once
	 * per dialog.
	 */
	public interface VipSelectionHandler {
		void vipSelected(int empId);
	}

	/**
	 * Optional callback for showing reminders, reading bill state and linking bills; it is null
	 * when built with the no-argument constructor, and every use checks for null first.
	 */
	private final VipStripHost host;

}
