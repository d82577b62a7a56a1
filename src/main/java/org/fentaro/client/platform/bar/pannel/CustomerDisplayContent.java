/*
 * Drives the customer-facing screen of the point-of-sale client. It shows a rotating advertising
 * area that either cycles images or alternates with a weather panel, a bill table with total, tax
 * and change labels, a balance notice that slides in with an optional VIP strip, a clock, and a
 * confetti overlay. Every child is placed by absolute bounds in reLayout, which reruns on resize,
 * show, mode switches and notice changes. refresh picks one of three states, checked in order:
 * customer notice, forced full-screen ad, or detail view. It reads showingCustomerNotice, the main
 * frame's current panel and the change dialog to decide. Swing timers read the shared flags and
 * the icon list, and refresh, showCustomerNotice and hideCustomerNotice re-post themselves to the
 * event dispatch thread when called from another thread.
 */
package org.fentaro.client.platform.bar.pannel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.fentaro.client.platform.CASControl;
import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.i18n.BarDlgConst0;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.i18n.BarDlgConst2;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.CASUtility;
import org.fentaro.client.platform.casutil.PIMPool;
import org.fentaro.client.platform.pimmodel.PIMRecord;

/**
 * Registers itself as its own ComponentListener, so every resize or show of the panel recomputes
 * all child bounds.
 */
public class CustomerDisplayContent extends javax.swing.JPanel implements ComponentListener
{
    /**
     * Current advertising images. reloadAdsConfig replaces the whole list and always leaves at
     * least one entry, which initComponent relies on for icons.get(0).
     */
    private java.util.ArrayList<ImageIcon> icons;
    private WeatherPanel weatherPanel;
    private SlidePanel slidePanel;
    private javax.swing.Timer autoSwitchTimer;
    /**
     * Which side of the slide panel the default-image rotation last showed; only used when there
     * are no external ads.
     */
    private boolean showingWeather = false;
    /**
     * True when the ads folder yields three or more images; the rotation timer then only cycles
     * images and never slides to the weather panel.
     */
    private boolean hasExternalAds = false;
    /**
     * Set when no ad file was found and the configured default background is used; it switches
     * scaling from fit to cover.
     */
    private boolean usingFallbackDefaultImage = false;
    /**
     * Index into icons; wrapped modulo icons.size() by the rotation timer and reset to 0 on reload
     * or when out of range.
     */
    private int currentAdIndex = 0;
    private javax.swing.JScrollPane reminderScroll;
    private javax.swing.JTextArea reminderArea;
    private CelebrationOverlay celebrationOverlay;
    /**
     * Built anew for each customer notice and removed on hide, so it is non-null only while a
     * notice is, or was last, shown.
     */
    private javax.swing.JComponent vipRankStrip;
    /**
     * Pixel height taken from the bottom of the reminder area for the VIP strip.
     */
    private static final int VIP_STRIP_H = 88;
    private javax.swing.JLabel timeLabel;
    private javax.swing.Timer clockTimer;
    private final java.text.SimpleDateFormat clockFormat = new java.text.SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

    /**
     * When true the bill panel is hidden and the advertising area dominates; callers outside this
     * class may read or set it directly.
     */
    boolean bigAdMode = false; 
    /**
     * Set while refresh forces the advertising area to cover the whole panel, so the next refresh
     * knows it has to restore the normal layout.
     */
    private boolean forcedFullScreenAdActive = false;
    private boolean showingCustomerNotice = false;
    /**
     * Employee id of the notice on screen, or -1 when none is shown.
     */
    private int currentNoticeEmpId = -1;
    private javax.swing.Timer reminderScrollTimer;
    /**
     * The customer notice auto-hides after 60 seconds without a new call to showCustomerNotice.
     */
    private static final int CUSTOMER_NOTICE_TIMEOUT_MS = 60 * 1000;
    private javax.swing.Timer customerNoticeTimer;

	private BillPanel billPanel;

	public javax.swing.JLabel imagePanel;

	private javax.swing.JLabel lblLogo;

	private javax.swing.JLabel lblSeperator;

	private javax.swing.JLabel lblReceived;
	private javax.swing.JLabel lblChange;
	private javax.swing.JLabel valReceived;
	private javax.swing.JLabel valChange;
	
	private javax.swing.JLabel lblDiscountInfo;

	/**
	 * Language-specific texts, chosen once at construction from the customer-frame language
	 * option.
	 */
	private BarDlgConst consts;

    /**
     * Builds every child and starts the rotation and clock timers immediately.
     */
    public CustomerDisplayContent() {
        super();
        initComponent();
    }

	/**
	 * This method initializes this
	 */
	private void initComponent() {
		// 根据参数选择语言
        int langIdx = org.fentaro.client.platform.bar.BarOption.getCustomerFrameLang();
        // Option values 0, 1 and 2 select the matching text set; any other value falls back to set
        // 1.
        switch (langIdx) {
            case 0: consts = new BarDlgConst0(); break;
            case 1: consts = new BarDlgConst1(); break;
            case 2: consts = new BarDlgConst2(); break;
            default: consts = new BarDlgConst1(); break;
        }
        // A null layout means no child gets a position until reLayout assigns explicit bounds.
        setLayout(null);
        setBackground(java.awt.Color.WHITE);
        setOpaque(true);

        billPanel = new BillPanel(null, consts);
        // 关闭自动调整，改为手动管理列宽
        try {
            // Auto-resize is turned off so the widths set by resetColWidth are not overwritten by
            // the table; any failure is swallowed so construction continues.
            billPanel.table.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        } catch (Throwable e) {
        }

        // billPanel 一旦显示/尺寸变化，就延迟修复列宽
        billPanel.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentShown(java.awt.event.ComponentEvent e) {
                scheduleFixBillTableColumns("billPanel shown");
            }

            public void componentResized(java.awt.event.ComponentEvent e) {
                // A resize of a hidden panel is ignored because its viewport width would be
                // meaningless.
                if (billPanel.isVisible()) {
                    scheduleFixBillTableColumns("billPanel resized");
                }
            }
        });

        // Has to run before imagePanel is created: it fills icons, and at this point imagePanel is
        // still null, so its own icon refresh is skipped.
        reloadAdsConfig();

        // 初始化主面板和副面板
        imagePanel = new javax.swing.JLabel(this.icons.get(0));
        imagePanel.setHorizontalAlignment(SwingConstants.CENTER);
        imagePanel.setVerticalAlignment(SwingConstants.CENTER);
        imagePanel.setOpaque(true);
        imagePanel.setBackground(Color.BLACK);
        weatherPanel = new WeatherPanel();
        // The image label and the weather panel are handed to SlidePanel, whose
        // showAImmediate/slideToA/slideToB calls the rotation timer uses to switch between them.
        slidePanel = new SlidePanel(imagePanel, weatherPanel);
        slidePanel.setFocusable(false);
        weatherPanel.setFocusable(false);
        imagePanel.setFocusable(false); 
        slidePanel.setOpaque(true);
        slidePanel.setBackground(java.awt.Color.black);

        lblDiscountInfo = new javax.swing.JLabel();
        lblDiscountInfo.setFont(new Font("Arial", Font.PLAIN, 22));
        lblDiscountInfo.setForeground(new java.awt.Color(180, 40, 40));
        // Stays hidden until updateLabelValues receives a positive gift subtotal.
        lblDiscountInfo.setVisible(false);
        add(lblDiscountInfo);

		reminderArea = new javax.swing.JTextArea();
		reminderArea.setEditable(false);
		reminderArea.setLineWrap(true);
		reminderArea.setWrapStyleWord(true);
		reminderArea.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 28));
		reminderArea.setForeground(new java.awt.Color(40, 40, 40));
		reminderArea.setOpaque(true);
        reminderArea.setBackground(new java.awt.Color(255, 252, 240));
		// The reminder text scrolls without scrollbars and stays hidden until a customer notice is
		// shown.
		reminderScroll = new javax.swing.JScrollPane(reminderArea);
		reminderScroll.setBorder(null);
		reminderScroll.setOpaque(false);
		reminderScroll.getViewport().setOpaque(false);
		reminderScroll.setVisible(false);
		reminderScroll.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		reminderScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // The overlay starts hidden; it only becomes visible while CelebrationOverlay.start runs
        // its animation.
        celebrationOverlay = new CelebrationOverlay();
        celebrationOverlay.setVisible(false);

	        PIMPool.pool.getClass().getResource("/org/fentaro/client/resource/img/pim/".concat("logoOnCustomerFrame.jpg"));

	        // 初始化各组件 
	        lblLogo = new javax.swing.JLabel("Powered by AikaPos");
	        lblLogo.setForeground(Color.white);
	        lblLogo.setFont(new Font("Arial", Font.ITALIC, 20));
	
	        lblBottleFee =  new javax.swing.JLabel();
	        lblClearFee =  new javax.swing.JLabel();
	        lblSubTotle =  new javax.swing.JLabel();
	        lblTPS = new javax.swing.JLabel();
	        valTBS = new javax.swing.JLabel();
	        lblTVQ = new javax.swing.JLabel();
	        valTVQ = new javax.swing.JLabel();
	        lblTotalPrice = new javax.swing.JLabel("Total :");
	        valTotlePrice = new javax.swing.JLabel();
	        lblSeperator = new javax.swing.JLabel();
	        lblReceived = new javax.swing.JLabel("Recu : ");
	        lblChange = new javax.swing.JLabel();
	        valReceived =  new javax.swing.JLabel();
	        valChange =  new javax.swing.JLabel();
	
	        lblBottleFee.setFont(new Font("Arial", Font.PLAIN, 28));
	        lblClearFee.setFont(new Font("Arial", Font.PLAIN, 28));
			lblSubTotle.setFont(new Font("Arial", Font.PLAIN, 40));
	        lblTPS.setFont(new Font("Arial", Font.PLAIN, 28));
	        lblTVQ.setFont(new Font("Arial", Font.PLAIN, 28));
			lblTotalPrice.setFont(new Font("Arial", Font.PLAIN, 28));
			valTotlePrice.setFont(new Font("Arial", Font.PLAIN, 76));
			
			lblSeperator.setBackground(java.awt.Color.black);
			lblSeperator.setOpaque(true);
	
			lblReceived.setFont(new Font("Arial", Font.PLAIN, 28));
			lblChange.setFont(new Font("Arial", Font.PLAIN, 28));
			
			valReceived.setFont(new Font("Arial", Font.PLAIN, 48));
			valChange.setFont(new Font("Arial", Font.PLAIN, 76));

	        // 添加所有组件到面板
            add(slidePanel);
            add(reminderScroll);
	        add(billPanel);
	        add(lblLogo);
	        add(lblBottleFee);
	        add(lblClearFee);
	        add(lblSubTotle);
	        add(lblTotalPrice);
	        add(valTotlePrice);
	        add(lblTPS);
	        add(valTBS);
	        add(lblTVQ);
	        add(valTVQ);
	        add(lblSeperator);
	        add(lblReceived);
	        add(lblChange);
	        add(valReceived);
	        add(valChange);
            add(celebrationOverlay);
            // Moving the overlay to index 0 puts the confetti above every other child.
            setComponentZOrder(celebrationOverlay, 0);

            timeLabel = new javax.swing.JLabel();
            timeLabel.setFont(new Font("Arial", Font.BOLD, 28));
            timeLabel.setForeground(new java.awt.Color(30, 144, 255));
            timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
            timeLabel.setOpaque(false);
            add(timeLabel);

	        // 添加组件监听器
	        addComponentListener(this);
	
	        // 初始化布局
	        reLayout();

            // Fires every 5 seconds. With external ads it only advances the image, so with 3
            // images the index runs 0, 1, 2, 0. Otherwise it alternates sides: when the weather
            // side is showing, it advances the image and slides back to it, else it slides to the
            // weather panel, and then flips showingWeather.
            autoSwitchTimer = new javax.swing.Timer(5000, e -> {
                if (hasExternalAds) {
                    // 仅切换广告图，不进入天气页
                    if (!icons.isEmpty()) {
                        currentAdIndex = (currentAdIndex + 1) % icons.size();
                        refreshCurrentAdIcon();
                        slidePanel.showAImmediate();
                    }
                } else {
                    // 默认图与信息面板切换
                    if (showingWeather) {
                        // 刷新 imagePanel 图片
                        if (!icons.isEmpty()) {
                            currentAdIndex = (currentAdIndex + 1) % icons.size();
                            refreshCurrentAdIcon();
                        }
                        slidePanel.slideToA();
                    } else {
                        slidePanel.slideToB();
                    }
                    showingWeather = !showingWeather;
                }
            });
            autoSwitchTimer.start();

            // Ticks once a second; the direct call right after fills the label so it is not blank
            // for the first second.
            clockTimer = new javax.swing.Timer(1000, e -> updateClockText());
            clockTimer.setRepeats(true);
            clockTimer.start();
            updateClockText();

            // 初始化完成后，尝试修复一次列宽
            javax.swing.SwingUtilities.invokeLater(() -> {
                if (billPanel != null && billPanel.isVisible()) {
                    scheduleFixBillTableColumns("init done");
                }
            });
	    }

    /**
     * A null argument is ignored; otherwise the main bill panel's bindScrollTo receives this
     * display's bill panel.
     */
    public void bindScrollFromMainBillPanel(BillPanel mainBillPanel) {
        if (mainBillPanel == null) return;
        mainBillPanel.bindScrollTo(billPanel);
    }
    /**
     * Guarded because the clock timer could fire before timeLabel exists.
     */
    private void updateClockText() {
        if (timeLabel == null) return;
        timeLabel.setText(clockFormat.format(new java.util.Date()));
    }

    /**
     * Slides the reminder area in from the right edge to the bounds reLayout gave it, so reLayout
     * must run first. Each 30 ms tick moves it 25 px left and snaps to the target once it would
     * pass it. For a 1920 px wide panel and a target x of 640, the area reaches x 645 after 51
     * ticks and snaps on the 52nd, about 1.56 s.
     */
    private void startReminderScrollAnimation() {
        if (reminderScroll == null) return;
        // Stops an earlier slide so two timers never move the same component.
        if (reminderScrollTimer != null && reminderScrollTimer.isRunning()) {
            reminderScrollTimer.stop();
        }
        java.awt.Rectangle target = reminderScroll.getBounds();
        int startX = this.getWidth();
        java.awt.Rectangle start = new java.awt.Rectangle(startX, target.y, target.width, target.height);
        reminderScroll.setBounds(start);
        reminderScroll.setVisible(true);
        reminderScroll.repaint();
        reminderScrollTimer = new javax.swing.Timer(30, e -> {
            java.awt.Rectangle b = reminderScroll.getBounds();
            int step = 25;
            int newX = b.x - step;
            if (newX <= target.x) {
                reminderScroll.setBounds(target);
                ((javax.swing.Timer) e.getSource()).stop();
            } else {
                reminderScroll.setBounds(newX, b.y, b.width, b.height);
            }
        });
        reminderScrollTimer.start();
    }

    /**
     * Polling timer for the column repair; at most one runs at a time.
     */
    private javax.swing.Timer fixColTimer;
    private int fixColTriesLeft = 0;

    /**
     * Polls every 40 ms until the bill table's viewport is wider than 10 px, then resets the
     * column widths once and stops. Tries are reset to 20 before the running check, so repeated
     * calls extend the current polling window instead of starting a second timer. If no width
     * appears within 20 ticks, about 800 ms, the reset runs anyway. Polling also ends early if the
     * bill panel disappears or is hidden.
     */
    private void scheduleFixBillTableColumns(String reason) {
        if (billPanel == null) return;
        if (!billPanel.isVisible()) return;

        // 避免重复启动
        fixColTriesLeft = 20; // 约 0.8s（按 timer 40ms 计算）
        if (fixColTimer != null && fixColTimer.isRunning()) return;

        fixColTimer = new javax.swing.Timer(40, e -> {
            if (billPanel == null || !billPanel.isVisible()) {
                ((javax.swing.Timer) e.getSource()).stop();
                return;
            }

            int vw = getBillTableViewportWidth();
            if (vw > 10) {
                // 一拿到有效宽度就修复并结束
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try {
                        billPanel.resetColWidth();
                        billPanel.table.doLayout();
                        billPanel.table.repaint();
                    } catch (Throwable t) {
                    }
                });
                ((javax.swing.Timer) e.getSource()).stop();
                return;
            }

            // Counts down only on ticks without a usable width.
            fixColTriesLeft--;
            if (fixColTriesLeft <= 0) {
                // 最后再尝试一次就停
                javax.swing.SwingUtilities.invokeLater(() -> {
                    try {
                        billPanel.resetColWidth();
                        billPanel.table.doLayout();
                        billPanel.table.repaint();
                    } catch (Throwable t) {
                    }
                });
                ((javax.swing.Timer) e.getSource()).stop();
            }
        });
        fixColTimer.setRepeats(true);
        fixColTimer.start();
    }

    /**
     * Returns the viewport's visible extent width, falling back to its component width. Any null
     * part or exception yields 0, which the repair timer treats as not yet laid out.
     */
    private int getBillTableViewportWidth() {
        try {
            if (billPanel == null || billPanel.scrContent == null) return 0;
            if (billPanel.scrContent.getViewport() == null) return 0;

            // 优先用 viewport extent
            int w = billPanel.scrContent.getViewport().getExtentSize().width;
            if (w > 0) return w;

            // 兜底
            w = billPanel.scrContent.getViewport().getWidth();
            return (w > 0) ? w : 0;
        } catch (Throwable t) {
            return 0;
        }
    }
    /**
	 * 布局顾客屏各组件
	 */
    public void reLayout() {
        int w = getWidth();
        int h = getHeight();

        int imageHeight = h - 200; // 增加底部空间用于显示其他内容 
	            slidePanel.setBounds(0, 0, w, imageHeight);
	
        int sectionY = imageHeight + 10;
        final int colWidth = BarOption.getCustomerFrameColWidth();
        final int gap = 5; // 控件之间的间距

		// In convenience-store mode with the big ad, the bill panel is hidden and all totals run
		// left to right below the ad: a column of fees and subtotal, a column of the two taxes,
		// the total, a 2 px separator, then received and change.
		if (BarOption.isDepanneur() && bigAdMode) { 
				lblBottleFee.setBounds(gap, sectionY, colWidth + 80, lblBottleFee.getPreferredSize().height);
                lblClearFee.setBounds(lblBottleFee.getX(), lblBottleFee.getY() + lblBottleFee.getHeight() + CustOpts.VER_GAP, lblBottleFee.getWidth(), lblBottleFee.getHeight());
                lblSubTotle.setBounds(lblClearFee.getX(), lblClearFee.getY() + lblClearFee.getHeight() + CustOpts.VER_GAP, lblBottleFee.getWidth() + CustOpts.HOR_GAP + colWidth, lblSubTotle.getPreferredSize().height);
				lblTPS.setBounds(lblSubTotle.getX() + lblBottleFee.getWidth() + CustOpts.HOR_GAP, lblBottleFee.getY(), colWidth, lblTPS.getPreferredSize().height);
	        lblTVQ.setBounds(lblTPS.getX(), lblTPS.getY() + lblTPS.getHeight() + CustOpts.VER_GAP, lblTPS.getWidth(), lblTVQ.getPreferredSize().height);
				lblTotalPrice.setBounds(lblTPS.getX() + lblTPS.getWidth() + CustOpts.HOR_GAP, lblTPS.getY(), lblTotalPrice.getPreferredSize().width, lblTotalPrice.getPreferredSize().height);
            valTotlePrice.setBounds(lblTotalPrice.getX(), lblTotalPrice.getY() + lblTotalPrice.getHeight(), 300, valTotlePrice.getPreferredSize().height);
                lblDiscountInfo.setBounds(lblSubTotle.getX(), lblSubTotle.getY() + lblSubTotle.getHeight() + 6, 400, lblDiscountInfo.getPreferredSize().height);
                // The separator is a fixed 2×160 px black bar placed between the total and the
                // received amount.
                lblSeperator.setBounds(valTotlePrice.getX() + valTotlePrice.getWidth() + CustOpts.HOR_GAP * 2, lblTotalPrice.getY(), 2, 160);
                lblReceived.setBounds(lblSeperator.getX() + lblSeperator.getWidth() + CustOpts.HOR_GAP * 2, lblTotalPrice.getY(), 250, lblReceived.getPreferredSize().height);
                valReceived.setBounds(lblReceived.getX(), lblReceived.getY() + lblReceived.getHeight() + CustOpts.VER_GAP * 2, lblReceived.getWidth(), valReceived.getPreferredSize().height);
                lblChange.setBounds(valReceived.getX() + lblReceived.getWidth() + CustOpts.HOR_GAP, lblReceived.getY(), lblChange.getPreferredSize().width, lblChange.getPreferredSize().height);
                valChange.setBounds(lblChange.getX(), lblChange.getY() + lblChange.getHeight(), 330, valChange.getPreferredSize().height);
                int w1 = lblLogo.getPreferredSize().width;
                int h1 = lblLogo.getPreferredSize().height;
                // The logo is anchored to the bottom-right corner of the advertising area.
                lblLogo.setBounds(slidePanel.getX() + slidePanel.getWidth() - w1, slidePanel.getY() + slidePanel.getHeight() - h1, w1, h1);
                billPanel.setVisible(false);
        
		} else {
			// Otherwise the bill panel takes the left third and the advertising area the remaining
			// two thirds, both shortened by 200 px plus nine vertical gaps. For a 1920 px width
			// the bill panel is 640 − 4·HOR_GAP wide and the ad area 1280 − HOR_GAP wide.
			billPanel.hideTotalArea();
			billPanel.setVisible(!bigAdMode);
				billPanel.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, 
					getWidth() / 3 - CustOpts.HOR_GAP * 4, getHeight() - CustOpts.VER_GAP * 9 - 200);

				slidePanel.setBounds(billPanel.getX() + billPanel.getWidth() + CustOpts.HOR_GAP, billPanel.getY(), getWidth() / 3 * 2 - CustOpts.HOR_GAP, 
					getHeight() - CustOpts.VER_GAP * 9 - 200);
                int w1 = lblLogo.getPreferredSize().width;
                int h1 = lblLogo.getPreferredSize().height;
                lblLogo.setBounds(slidePanel.getX() + slidePanel.getWidth() - w1, slidePanel.getY() + slidePanel.getHeight() - h1, w1, h1);
            lblBottleFee.setBounds(gap, sectionY, colWidth + 80, lblBottleFee.getPreferredSize().height);   
                lblClearFee.setBounds(lblBottleFee.getX(), lblBottleFee.getY() + lblBottleFee.getHeight() + CustOpts.VER_GAP, lblBottleFee.getWidth(), lblBottleFee.getHeight());
                lblSubTotle.setBounds(lblClearFee.getX(), lblClearFee.getY() + lblClearFee.getHeight() + CustOpts.VER_GAP, lblBottleFee.getWidth() + CustOpts.HOR_GAP + colWidth, lblSubTotle.getPreferredSize().height);
            lblTPS.setBounds(lblSubTotle.getX() + lblBottleFee.getWidth() + CustOpts.HOR_GAP, lblBottleFee.getY(), colWidth, lblTPS.getPreferredSize().height);
            lblTVQ.setBounds(lblTPS.getX(), lblTPS.getY() + lblTPS.getHeight() + CustOpts.VER_GAP, lblTPS.getWidth(), lblTVQ.getPreferredSize().height);
            lblTotalPrice.setBounds(lblTPS.getX() + lblTPS.getWidth() + CustOpts.HOR_GAP, lblTPS.getY(), lblTotalPrice.getPreferredSize().width, lblTotalPrice.getPreferredSize().height);
            valTotlePrice.setBounds(lblTotalPrice.getX(), lblTotalPrice.getY() + lblTotalPrice.getHeight(), 300, valTotlePrice.getPreferredSize().height);
                lblSeperator.setBounds(valTotlePrice.getX() + valTotlePrice.getWidth() + CustOpts.HOR_GAP * 2, lblTotalPrice.getY(), 2, 160);
                lblReceived.setBounds(lblSeperator.getX() + lblSeperator.getWidth() + CustOpts.HOR_GAP * 2, lblTotalPrice.getY(), 250, lblReceived.getPreferredSize().height);
                valReceived.setBounds(lblReceived.getX(), lblReceived.getY() + lblReceived.getHeight() + CustOpts.VER_GAP * 2, lblReceived.getWidth(), valReceived.getPreferredSize().height);
                lblChange.setBounds(valReceived.getX() + lblReceived.getWidth() + CustOpts.HOR_GAP, lblReceived.getY(), lblChange.getPreferredSize().width, lblChange.getPreferredSize().height);
                valChange.setBounds(lblChange.getX(), lblChange.getY() + lblChange.getHeight(), 330, valChange.getPreferredSize().height);
            }
            // 提醒区域与广告区域一致
            if (slidePanel != null && reminderScroll != null && reminderScroll.isVisible()) {
                java.awt.Rectangle r = slidePanel.getBounds();
                int stripH = (vipRankStrip != null) ? VIP_STRIP_H : 0;
                reminderScroll.setBounds(r.x, r.y, r.width, r.height - stripH);
                if (vipRankStrip != null) {
                    vipRankStrip.setBounds(r.x, r.y + r.height - stripH, r.width, stripH);
                    vipRankStrip.setVisible(true);
                }
            }
            // Rescales the current ad to the new advertising-area size.
            refreshCurrentAdIcon();

            // 布置底部时钟
            if (timeLabel != null) {
                int labelH = timeLabel.getPreferredSize().height;
                int y = h - labelH - 8;
                int customX = BarOption.getCustomerFrameClockDspX();
                int x;
                int width;
                if (customX >= 0) {
                    x = customX;
                    width = timeLabel.getPreferredSize().width;
                } else {
                    width = w;
                    x = 0;
                }
                timeLabel.setBounds(x, y, width, labelH);
            }

            // 布局完成后，延迟修复表格列宽
            if (billPanel != null && billPanel.isVisible()) {
                scheduleFixBillTableColumns("reLayout end");
            }

            // The overlay always covers the whole panel so particles can fall anywhere.
            if (celebrationOverlay != null) {
                celebrationOverlay.setBounds(0, 0, w, h);
            }
		}
	
	
	/**
	 * Makes the discount label pulse. It jumps to 30 pt and shrinks 1.2 pt every 30 ms until it
	 * reaches 22 pt. Traced: 30, 28.8, 27.6, 26.4, 25.2, 24.0, 22.8, 21.6, and on the eighth tick
	 * it snaps to 22 and stops, about 240 ms.
	 */
	private void playDiscountEffect() {
		if (lblDiscountInfo == null) return;
		final int baseSize = 22;
		final int startSize = 30;
		lblDiscountInfo.setFont(lblDiscountInfo.getFont().deriveFont((float)startSize));
		javax.swing.Timer timer = new javax.swing.Timer(30, null);
		timer.addActionListener(e -> {
			Font f = lblDiscountInfo.getFont();
			float size = f.getSize2D();
			if (size <= baseSize) {
				lblDiscountInfo.setFont(f.deriveFont((float)baseSize));
				((javax.swing.Timer)e.getSource()).stop();
			} else {
				lblDiscountInfo.setFont(f.deriveFont(size - 1.2f));
			}
		});
		timer.start();
	}


    /**
     * Only stores the flag; nothing changes on screen until refresh, reLayout or switchDisplay
     * runs.
     */
    public void setBigAdMode(boolean b){
        this.bigAdMode = b;
    }

    /**
     * @return the bigAdMode
     */
    public boolean getBigAdMode() {
        return bigAdMode;
    }

    public BillPanel getBillPanel() {
        return this.billPanel;
    }

    /**
     * Detail mode is the inverse of big-ad mode.
     */
    public boolean isCustomerDetailMode() {
        return !this.bigAdMode;
    }

    /**
     * Toggles the bill panel and the total, received and change labels together; the fee and tax
     * labels are left as they are.
     */
    private void setDetailAreaVisible(boolean visible) {
        if (billPanel != null) {
            billPanel.setVisible(visible);
        }
        if (lblSeperator != null) {
            lblSeperator.setVisible(visible);
        }
        if (lblTotalPrice != null) {
            lblTotalPrice.setVisible(visible);
        }
        if (lblReceived != null) {
            lblReceived.setVisible(visible);
        }
        if (lblChange != null) {
            lblChange.setVisible(visible);
        }
        if (valChange != null) {
            valChange.setVisible(visible);
        }
        if (valReceived != null) {
            valReceived.setVisible(visible);
        }

        // When details appear, the column repair is scheduled twice, once after the current event
        // and once 80 ms later, so a layout that settles late still gets fixed widths.
        if (visible) {
            javax.swing.SwingUtilities.invokeLater(() -> scheduleFixBillTableColumns("detail visible (invokeLater)"));
            new javax.swing.Timer(80, e -> {
                ((javax.swing.Timer) e.getSource()).stop();
                scheduleFixBillTableColumns("detail visible (timer 80ms)");
            }).start();
        }
    }

	/**
	 * 集体刷新
	 */
    public void refresh() {
        if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
            javax.swing.SwingUtilities.invokeLater(this::refresh);
            return;
        }

        // 客户特殊提醒页优先级最高
        if (showingCustomerNotice) {
            if (autoSwitchTimer != null && autoSwitchTimer.isRunning()) {
                autoSwitchTimer.stop();
            }
            if (slidePanel != null) {
                slidePanel.setVisible(false);
            }
            if (weatherPanel != null) {
                weatherPanel.setVisible(false);
            }
            if (reminderScroll != null) {
                reminderScroll.setVisible(true);
            }
            if (vipRankStrip != null) {
                vipRankStrip.setVisible(true);
            }
            reLayout();
            invalidate();
            revalidate();
            repaint();
            return;
        }

        // A full-screen ad is forced whenever the main frame is not on panel index 2 and the
        // change dialog is absent or hidden.
        boolean needFullScreenAd = BarFrame.instance.curPanelIdx != 2 &&
            (BarFrame.payDlg.changeDlg == null || !BarFrame.payDlg.changeDlg.isVisible());

        if (needFullScreenAd) {
            forcedFullScreenAdActive = true;

            if (autoSwitchTimer != null) {
                autoSwitchTimer.stop();
            }
            if (slidePanel != null) {
                slidePanel.setVisible(true);
            }
            if (slidePanel != null) {
                slidePanel.showAImmediate();
            }
            showingWeather = false;
            // reLayout has to come before the setBounds call, since reLayout would otherwise
            // shrink the advertising area back to its normal size.
            reLayout();
            if (slidePanel != null) {
                slidePanel.setBounds(0, 0, getWidth(), getHeight());
            }
            setDetailAreaVisible(false);

            if (weatherPanel != null) {
                weatherPanel.setVisible(false);
            }

            // The logo and the ad image are redone after the advertising area grew, because
            // reLayout computed both for the smaller bounds.
            int w = lblLogo.getPreferredSize().width;
            int h = lblLogo.getPreferredSize().height;
            lblLogo.setBounds(slidePanel.getX() + slidePanel.getWidth() - w, slidePanel.getY() + slidePanel.getHeight() - h, w, h);
            refreshCurrentAdIcon();
            invalidate();
            revalidate();
            repaint();
            return;
        }

        boolean showDetail = !bigAdMode;

        // Leaving the forced full-screen ad restarts rotation, shows both advertising children and
        // restores detail visibility from bigAdMode.
        if (forcedFullScreenAdActive) {
            forcedFullScreenAdActive = false;
            if (autoSwitchTimer != null && !autoSwitchTimer.isRunning()) {
                autoSwitchTimer.start();
            }
            if (slidePanel != null) {
                slidePanel.setVisible(true);
            }
            if (weatherPanel != null) {
                weatherPanel.setVisible(true);
            }
            reLayout();
            setDetailAreaVisible(showDetail);
            invalidate();
            revalidate();
            repaint();

            if (showDetail) {
                scheduleFixBillTableColumns("refresh exit full screen ad");
            }
            return;
        }

        // With no state to undo, work happens only when the bill panel's visibility differs from
        // the wanted one; otherwise refresh does nothing.
        boolean detailVisibilityChanged = billPanel != null && billPanel.isVisible() != showDetail;
        if (!detailVisibilityChanged) {
            return;
        }

        reLayout();
        setDetailAreaVisible(showDetail);
        invalidate();
        revalidate();
        repaint();

        if (showDetail) {
            scheduleFixBillTableColumns("refresh show billPanel");
        }
    }

	/**
	 * 切换显示模式：大广告，更新广告，显示明细
	 */
		public void switchDisplay(){
            // 每次切换时，重新加载广告图片目录
            reloadAdsConfig();
            boolean wasBig = bigAdMode;
            this.bigAdMode = !this.bigAdMode;
            // 显示模式：切换BillPanel可见性，并重新布局
            this.billPanel.setVisible(!bigAdMode);
            reLayout();
            revalidate();
            repaint();

            // 从大广告切回明细模式：补修一次列宽
            if (wasBig && !bigAdMode) {
                scheduleFixBillTableColumns("switchDisplay show");
            }
		}

        /**
         * 展示客户欠费提醒（从右侧滑入）
         */
        public void showCustomerNotice(int empId, String clientName) {
            if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
                javax.swing.SwingUtilities.invokeLater(() -> showCustomerNotice(empId, clientName));
                return;
            }
            org.fentaro.client.platform.bar.model.LegacyContactMigrationSupport.ensureVipContactsMigrated();
            // The contact record is loaded from the same folder 102 as the SQL lookup and only
            // serves as the fallback source for the balance.
            PIMRecord r = CASControl.ctrl.getModel().selectRecord(CustOpts.custOps.APPNameVec.indexOf("Contact"), empId, 102);
            int accountCents = readLatestAccountCents(empId, r);
            showingCustomerNotice = true;
            currentNoticeEmpId = empId;
            if (autoSwitchTimer != null && autoSwitchTimer.isRunning()) {
                autoSwitchTimer.stop();
            }
            if (slidePanel != null) {
                slidePanel.setVisible(false);
            }
            if (weatherPanel != null) {
                weatherPanel.setVisible(false);
            }
            String moneySign = org.fentaro.client.platform.bar.BarOption.getMoneySign();
            String moneyText = moneySign + org.fentaro.client.platform.bar.BarUtil.formatMoney(accountCents / 100.0d);
            StringBuilder sb = new StringBuilder();
            sb.append("Client : ").append(clientName).append(" (ID ").append(empId).append(")").append("\n\n")
                .append("Vous avez actuellement un solde impaye de : ").append(moneyText).append(".").append("\n")
                .append("Veuillez regler selon l'entente prise; cela ameliorera votre compte de credit.").append("\n")
                .append("Nous sommes toujours heureux d'offrir davantage de services aux clients fiables.").append("\n");
            if (accountCents <= 0) {
                sb.setLength(0);
                sb.append("Client : ").append(clientName).append(" (ID ").append(empId).append(")").append("\n\n")
                    .append("Felicitations! Votre solde est maintenant regle.").append("\n")
                    .append("Solde actuel : ").append(moneyText).append(".").append("\n")
                    .append("Merci pour votre paiement et votre confiance.").append("\n");
            }
            reminderArea.setText(sb.toString());
            reminderArea.setCaretPosition(0);
            // Any strip from an earlier notice is removed before a new one is built, so repeated
            // notices never stack strips.
            if (vipRankStrip != null) {
                try {
                    remove(vipRankStrip);
                } catch (Throwable t) {
                }
                vipRankStrip = null;
            }
            // A failure while building the strip is swallowed and the notice is shown without it.
            try {
                org.fentaro.client.platform.bar.pannel.vip.VipStripPanel sp =
                    org.fentaro.client.platform.bar.pannel.vip.VipStripPanel.getInstance();
                if (sp != null) {
                    vipRankStrip = sp.buildCustomerVipRankStrip(empId);
                    if (vipRankStrip != null) {
                        add(vipRankStrip);
                    }
                }
            } catch (Throwable ignore) {
                vipRankStrip = null;
            }
            // The order matters: visible first so reLayout gives the reminder area its target
            // bounds, then the animation starts from the right edge toward them.
            reminderScroll.setVisible(true);
            reminderScroll.repaint();
            reLayout();
            startReminderScrollAnimation();
            // The timeout timer is created once and restarted on each notice. When it expires it
            // hides the notice here and asks the main frame to hide its reminder as well.
            if (customerNoticeTimer == null) {
                customerNoticeTimer = new javax.swing.Timer(CUSTOMER_NOTICE_TIMEOUT_MS, e -> {
                    if (showingCustomerNotice) {
                        hideCustomerNotice();
                        if (BarFrame.instance != null) {
                            BarFrame.instance.hideCustomerReminder();
                        }
                    }
                });
                customerNoticeTimer.setRepeats(false);
            }
            customerNoticeTimer.restart();
        }

        /**
         * Reads the balance straight from the database so the latest value is shown. A NULL column
         * gives 0, and values outside the int range are clamped to Integer.MAX_VALUE or MIN_VALUE.
         * If no row is found or any exception occurs, it uses the fallback record's field for key
         * 31, and returns 0 when that is missing or not a number.
         */
        private int readLatestAccountCents(int empId, PIMRecord fallbackRecord) {
            try {
                java.sql.PreparedStatement ps = org.fentaro.client.platform.pimmodel.PIMDBModel.getConnection().prepareStatement(
                    "SELECT ACCOUNT FROM Contact WHERE ID = ? AND FOLDERID = 102"
                );
                try {
                    ps.setInt(1, empId);
                    java.sql.ResultSet rs = ps.executeQuery();
                    try {
                        if (rs.next()) {
                            long v = rs.getLong(1);
                            if (rs.wasNull()) return 0;
                            if (v > Integer.MAX_VALUE) return Integer.MAX_VALUE;
                            if (v < Integer.MIN_VALUE) return Integer.MIN_VALUE;
                            return (int) v;
                        }
                    } finally {
                        // The result set and statement are closed in finally blocks, even when
                        // returning from inside the try.
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
            } catch (Exception e) {
            }
            if (fallbackRecord != null) {
                Object v = fallbackRecord.getFieldValues().get(PIMPool.pool.getKey(31));
                if (v instanceof Number) {
                    long n = ((Number) v).longValue();
                    if (n > Integer.MAX_VALUE) return Integer.MAX_VALUE;
                    if (n < Integer.MIN_VALUE) return Integer.MIN_VALUE;
                    return (int) n;
                }
            }
            return 0;
        }

        /**
         * Undoes showCustomerNotice: stops the timeout and the slide animation, removes the VIP
         * strip, shows both advertising children again and restarts rotation.
         */
        public void hideCustomerNotice() {
            if (!javax.swing.SwingUtilities.isEventDispatchThread()) {
                javax.swing.SwingUtilities.invokeLater(this::hideCustomerNotice);
                return;
            }
            if (customerNoticeTimer != null) {
                customerNoticeTimer.stop();
            }
            showingCustomerNotice = false;
            currentNoticeEmpId = -1;
            if (reminderScrollTimer != null && reminderScrollTimer.isRunning()) {
                reminderScrollTimer.stop();
            }

            if (reminderScroll != null) {
                reminderScroll.setVisible(false);
            }
            if (vipRankStrip != null) {
                try {
                    remove(vipRankStrip);
                } catch (Throwable t) {
                }
                vipRankStrip = null;
            }
            if (slidePanel != null) {
                slidePanel.setVisible(true);
            }
            if (weatherPanel != null) {
                weatherPanel.setVisible(true);
            }
            if (autoSwitchTimer != null && !autoSwitchTimer.isRunning()) {
                autoSwitchTimer.start();
            }
            reLayout();
            revalidate();
            repaint();
            // The bill table may have changed size while hidden behind the notice, so its columns
            // are repaired.
            if (billPanel != null && billPanel.isVisible()) {
                scheduleFixBillTableColumns("hideCustomerNotice end");
            }
        }

        private javax.swing.JLabel lblTotalPrice, lblBottleFee, lblClearFee, lblSubTotle, lblTPS, valTBS, lblTVQ, valTVQ,valTotlePrice;

        /**
         * 更新顾客显示信息
         */
		public void updateLabelValues(float subTotalGift, int serviceFee, float totalPrice, float totalTVA, float totalTVQ , int bottleFee, int clearFee, String totalFinal) {

			billPanel.updateLabelValues(subTotalGift,serviceFee,totalPrice,totalTVA,totalTVQ,bottleFee,clearFee);
			billPanel.valTotlePrice.setText(totalFinal);
	
			lblBottleFee.setText("Bouteille+ : " + BarUtil.formatMoney(bottleFee/100.0));
			lblClearFee .setText("Frais d'env : "   + BarUtil.formatMoney(clearFee/100.0));
			lblSubTotle.setText("Sous- total : "+BarUtil.formatMoney(totalPrice/100.0));
            lblTPS.setText("TPS : "+BarUtil.formatMoney(totalTVA/100.0));
            lblTVQ.setText("TVQ : "+BarUtil.formatMoney(totalTVQ/100.0));

			valTotlePrice.setText("$"+totalFinal);

			// The discount line appears only for a positive gift subtotal, and each such call
			// replays the pulse effect.
			if (subTotalGift > 0) {
				lblDiscountInfo.setText("Promo appliquee : -"+BarUtil.formatMoney(subTotalGift/100.0f));
				lblDiscountInfo.setVisible(true);
				playDiscountEffect();
			} else {
				lblDiscountInfo.setVisible(false);
			}
		}

        /**
         * Starts the overlay animation, the longer version when fullyPaid is true.
         */
        public void showVipPaidOffCelebration(boolean fullyPaid) {
            if (celebrationOverlay != null) {
                celebrationOverlay.start(fullyPaid);
            }
        }
        
		/**
		 * The received amount is shown as given, with the money sign prefixed. The change text is
		 * parsed and reformatted, and anything that does not parse shows as 0.
		 */
		public void updateChange(String recu, String monnai, boolean estCash) {

            valReceived.setText(BarOption.getMoneySign() + recu);
            
            double monnaiValue = 0;
            try {
                monnaiValue = Double.parseDouble(monnai);
            } catch (Exception e) {
            }
            valChange.setText(BarOption.getMoneySign() + BarUtil.formatMoney(monnaiValue));
            
            // The label reads "Monnaie" for a negative amount, a cash payment or convenience-store
            // mode; otherwise it shows the language-specific tip label.
            if (monnai.startsWith("-") || estCash || BarOption.isDepanneur()) {
                lblChange.setText("Monnaie : ");
            } else {
                lblChange.setText(consts.Tip() + " : ");
            }
		}

	    /**
	     * Empties the bill table while keeping its header and column count, then resets the bill
	     * panel's total area and clears the received and change values.
	     */
	    public void resetContent() {
	        int colCount = billPanel.table.getColumnCount();
	        Object[][] data = new Object[0][colCount]; // 使用空的二维数组
			billPanel.table.setDataVector(data, billPanel.header);
            scheduleFixBillTableColumns("resetContent");
	
			billPanel.updateTotalArea(true);
			updateChange("", "", false);
	    }
		
    /**
     * Appends matching images from the folder to icons, sorted by name case-insensitively so the
     * rotation order is stable. When a prefix is set, only files whose base name starts with it,
     * ignoring case, are kept: with "promo", "Promo_01.jpg" is kept and "menu.png" is skipped. A
     * null from listFiles is treated like an empty folder.
     */
    private void loadAdsImages(java.io.File adsDir, String bkPrefix) {
        java.io.File[] files = adsDir.listFiles(file ->
            file.isFile() && isSupportedAdImage(file.getName())
        );
        if (files == null || files.length == 0) {
            return;
        }
        java.util.Arrays.sort(files, java.util.Comparator.comparing(java.io.File::getName, String.CASE_INSENSITIVE_ORDER));
        for (java.io.File file : files) {
            if (bkPrefix.length() > 0 &&
                !startsWithIgnoreCase(stripExtension(file.getName()), bkPrefix)) {
                continue;
            }
            icons.add(new ImageIcon(file.getAbsolutePath()));
        }
    }

    /**
     * Rebuilds the ad list from the ads folder under the PIM directory, creating the folder if it
     * does not exist. A missing CustomerFrameBK option comes out of String.valueOf as "null" and
     * is treated as no prefix.
     */
    private void reloadAdsConfig() {
        java.util.ArrayList<ImageIcon> reloadedIcons = new java.util.ArrayList<ImageIcon>();
        java.io.File adsDir = new java.io.File(CASUtility.getPIMDirPath(), "ads");
        if (!adsDir.exists()) {
            adsDir.mkdirs();
        }

        String bkPrefix = String.valueOf(CustOpts.custOps.getValue("CustomerFrameBK"));
        if ("null".equalsIgnoreCase(bkPrefix)) {
            bkPrefix = "";
        }
        bkPrefix = bkPrefix.trim();

        // The new list is swapped in before loading because loadAdsImages appends to this.icons;
        // the old list is cleared only after the swap.
        java.util.ArrayList<ImageIcon> originalIcons = this.icons;
        this.icons = reloadedIcons;
        loadAdsImages(adsDir, bkPrefix);
        // One or two images still use the alternation with the weather panel; three or more switch
        // rotation to images only.
        this.hasExternalAds = this.icons.size() >= 3;
        this.usingFallbackDefaultImage = this.icons.isEmpty();
        // With no matching file, the configured default background becomes the single image and is
        // scaled to cover.
        if (this.icons.isEmpty()) {
            this.icons.add(new ImageIcon(BarOption.getCustomerFrameBK()));
        }
        this.currentAdIndex = 0;
        if (imagePanel != null) {
            refreshCurrentAdIcon();
        }
        if (originalIcons != null) {
            originalIcons.clear();
        }
    }

    /**
     * Puts the current image on the label, scaled to the advertising area. An out-of-range index
     * is reset to 0. The fallback image is scaled to cover; ad images are scaled to fit.
     */
    private void refreshCurrentAdIcon() {
        if (imagePanel == null || slidePanel == null || icons == null || icons.isEmpty()) {
            return;
        }
        if (currentAdIndex < 0 || currentAdIndex >= icons.size()) {
            currentAdIndex = 0;
        }
        int targetW = slidePanel.getWidth();
        int targetH = slidePanel.getHeight();
        ImageIcon icon = icons.get(currentAdIndex);
        if (usingFallbackDefaultImage) {
            imagePanel.setIcon(scaleIconToCover(icon, targetW, targetH));
            return;
        }
        imagePanel.setIcon(scaleIconToFit(icon, targetW, targetH));
    }

    /**
     * Scales by the smaller ratio so the whole image fits, with black bars. For a 1920×1080 target
     * and an 800×800 image the scale is min(2.4, 1.35) = 1.35, giving 1080×1080 drawn at x 420.
     * The icon is returned unchanged when the target has no size yet or the image size is unknown.
     */
    private ImageIcon scaleIconToFit(ImageIcon icon, int targetW, int targetH) {
        if (icon == null || targetW <= 0 || targetH <= 0) {
            return icon;
        }
        int iconW = icon.getIconWidth();
        int iconH = icon.getIconHeight();
        if (iconW <= 0 || iconH <= 0) {
            return icon;
        }
        double scale = Math.min((double) targetW / iconW, (double) targetH / iconH);
        if (scale <= 0) {
            return icon;
        }
        int scaledW = Math.max(1, (int) Math.round(iconW * scale));
        int scaledH = Math.max(1, (int) Math.round(iconH * scale));
        return buildCanvasIcon(icon.getImage(), scaledW, scaledH, targetW, targetH);
    }

    /**
     * Scales by the larger ratio so the image fills the target and is cropped. For the same
     * 1920×1080 target and 800×800 image the scale is 2.4, giving 1920×1920 drawn at y −420, so
     * 420 px are cut from the top and from the bottom.
     */
    private ImageIcon scaleIconToCover(ImageIcon icon, int targetW, int targetH) {
        if (icon == null || targetW <= 0 || targetH <= 0) {
            return icon;
        }
        int iconW = icon.getIconWidth();
        int iconH = icon.getIconHeight();
        if (iconW <= 0 || iconH <= 0) {
            return icon;
        }
        double scale = Math.max((double) targetW / iconW, (double) targetH / iconH);
        if (scale <= 0) {
            return icon;
        }
        int scaledW = Math.max(1, (int) Math.round(iconW * scale));
        int scaledH = Math.max(1, (int) Math.round(iconH * scale));
        return buildCanvasIcon(icon.getImage(), scaledW, scaledH, targetW, targetH);
    }

    /**
     * Draws the scaled image centred on a black canvas of exactly the target size. Negative
     * offsets from cover scaling crop the edges, and positive ones leave bars.
     */
    private ImageIcon buildCanvasIcon(Image sourceImage, int scaledW, int scaledH, int targetW, int targetH) {
        BufferedImage canvas = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = canvas.createGraphics();
        try {
            g2.setColor(Color.BLACK);
            g2.fillRect(0, 0, targetW, targetH);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int x = (targetW - scaledW) / 2;
            int y = (targetH - scaledH) / 2;
            g2.drawImage(sourceImage, x, y, scaledW, scaledH, null);
        } finally {
            g2.dispose();
        }
        return new ImageIcon(canvas);
    }

    private boolean isSupportedAdImage(String fileName) {
        String lower = fileName.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    /**
     * Cuts at the last dot, so "a.b.png" becomes "a.b"; a name without a dot is returned whole.
     */
    private String stripExtension(String fileName) {
        int pos = fileName.lastIndexOf('.');
        return pos > -1 ? fileName.substring(0, pos) : fileName;
    }

    /**
     * Returns false when the value is shorter than the prefix, because regionMatches fails there.
     */
    private boolean startsWithIgnoreCase(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * One confetti dot: position and velocity in pixels per tick, diameter in pixels, and
     * remaining life in ticks.
     */
    private static class CelebrationParticle {
        double x;
        double y;
        double vx;
        double vy;
        double size;
        int life;
        final Color color;

        CelebrationParticle(double x, double y, double vx, double vy, double size, int life, Color color) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.size = size;
            this.life = life;
            this.color = color;
        }
    }

    /**
     * Transparent full-panel layer that draws a message banner and falling confetti for about 2 to
     * 4 seconds, then hides itself.
     */
    private class CelebrationOverlay extends JComponent {
        private final java.util.List<CelebrationParticle> particles = new java.util.ArrayList<CelebrationParticle>();
        private final Color[] palette = new Color[] {
            new Color(255, 99, 71),
            new Color(255, 215, 0),
            new Color(50, 205, 50),
            new Color(30, 144, 255),
            new Color(255, 105, 180),
            new Color(255, 140, 0)
        };
        private Timer timer;
        private int ticksLeft;
        private String titleText = "Paid Off!";
        private String subtitleText = "Balance cleared successfully";
        private boolean fullCelebration;

        CelebrationOverlay() {
            setOpaque(false);
        }

        /**
         * Fully paid runs 120 ticks at 33 ms, about 4 s, and starts with two bursts; a partial
         * payment runs 60 ticks, about 2 s, with one burst. Calling it again clears the particles
         * and replaces the running timer.
         */
        void start(boolean fullyPaid) {
            fullCelebration = fullyPaid;
            titleText = fullyPaid ? "Paid Off!" : "Payment Received";
            subtitleText = fullyPaid ? "Balance cleared successfully" : "Outstanding balance reduced";
            particles.clear();
            ticksLeft = fullyPaid ? 120 : 60;
            spawnBurst();
            if (fullyPaid) {
                spawnBurst();
            }
            setVisible(true);
            repaint();
            if (timer != null && timer.isRunning()) {
                timer.stop();
            }
            timer = new Timer(33, e -> advance());
            timer.start();
        }

        /**
         * Skips the tick while the overlay has no size, so ticksLeft does not fall and the
         * animation waits. Fully paid adds a burst every 12 ticks, and rain falls every 5 ticks in
         * both cases. Gravity adds 0.16 px to the downward speed each tick.
         */
        private void advance() {
            if (getWidth() <= 0 || getHeight() <= 0) {
                return;
            }
            if (fullCelebration && ticksLeft % 12 == 0) {
                spawnBurst();
            }
            if (ticksLeft % 5 == 0) {
                spawnConfettiRain();
            }
            // Iterates backwards so removing a particle does not skip the next one. Particles go
            // when their life ends or when they fall 40 px below the bottom.
            for (int i = particles.size() - 1; i >= 0; i--) {
                CelebrationParticle p = particles.get(i);
                p.x += p.vx;
                p.y += p.vy;
                p.vy += 0.16;
                p.life--;
                if (p.life <= 0 || p.y > getHeight() + 40) {
                    particles.remove(i);
                }
            }
            ticksLeft--;
            if (ticksLeft <= 0) {
                particles.clear();
                timer.stop();
                setVisible(false);
                return;
            }
            repaint();
        }

        /**
         * Centres the burst in the middle half of the width and 18–38 % down the height. It
         * creates 28 particles at evenly spaced angles plus up to 0.25 rad of jitter, with speeds
         * of 2.5–6.3 and an upward bias of 1.4. They live 28–45 ticks.
         */
        private void spawnBurst() {
            int w = Math.max(getWidth(), 1);
            int h = Math.max(getHeight(), 1);
            double cx = w * (0.25 + Math.random() * 0.5);
            double cy = h * (0.18 + Math.random() * 0.2);
            for (int i = 0; i < 28; i++) {
                double angle = (Math.PI * 2.0 * i) / 28.0 + Math.random() * 0.25;
                double speed = 2.5 + Math.random() * 3.8;
                particles.add(new CelebrationParticle(
                    cx,
                    cy,
                    Math.cos(angle) * speed,
                    Math.sin(angle) * speed - 1.4,
                    5 + Math.random() * 6,
                    28 + (int) (Math.random() * 18),
                    palette[(int) (Math.random() * palette.length)]
                ));
            }
        }

        /**
         * Adds 14 particles just above the top edge, at y −10 to −60, drifting ±1.2 px sideways
         * and falling 1.8–4.0 px per tick, with 38–62 ticks of life.
         */
        private void spawnConfettiRain() {
            int w = Math.max(getWidth(), 1);
            for (int i = 0; i < 14; i++) {
                particles.add(new CelebrationParticle(
                    Math.random() * w,
                    -10 - Math.random() * 50,
                    -1.2 + Math.random() * 2.4,
                    1.8 + Math.random() * 2.2,
                    4 + Math.random() * 5,
                    38 + (int) (Math.random() * 25),
                    palette[(int) (Math.random() * palette.length)]
                ));
            }
        }

        /**
         * Paints on a copy of the graphics context, disposed at the end, so the composite and
         * stroke settings do not leak into other painting.
         */
        @Override
        protected void paintComponent(Graphics g) {
            if (!isVisible()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.92f));

            // The banner is at most 560 px wide with 20 px margins on each side, and placed an
            // eighth of the way down but never above y 24.
            int bannerW = Math.min(getWidth() - 40, 560);
            int bannerH = 90;
            int bannerX = (getWidth() - bannerW) / 2;
            int bannerY = Math.max(24, getHeight() / 8);
            g2.setColor(new Color(255, 255, 255, 220));
            g2.fillRoundRect(bannerX, bannerY, bannerW, bannerH, 28, 28);
            g2.setColor(new Color(255, 170, 0, 210));
            g2.setStroke(new BasicStroke(3f));
            g2.drawRoundRect(bannerX, bannerY, bannerW, bannerH, 28, 28);

            g2.setFont(new Font("Arial", Font.BOLD, 34));
            FontMetrics fm = g2.getFontMetrics();
            int textX = (getWidth() - fm.stringWidth(titleText)) / 2;
            int textY = bannerY + 40;
            g2.setColor(new Color(30, 30, 30));
            g2.drawString(titleText, textX, textY);

            g2.setFont(new Font("Arial", Font.PLAIN, 22));
            String sub = subtitleText;
            FontMetrics sfm = g2.getFontMetrics();
            g2.setColor(new Color(20, 120, 20));
            g2.drawString(sub, (getWidth() - sfm.stringWidth(sub)) / 2, bannerY + 68);

            for (CelebrationParticle p : particles) {
                // Particles fade as their life runs out: alpha is life/45 clamped to [0.15, 1], so
                // a life of 9 gives 0.2.
                float alpha = Math.max(0.15f, Math.min(1f, p.life / 45f));
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g2.setColor(p.color);
                int s = (int) Math.round(p.size);
                g2.fillOval((int) Math.round(p.x), (int) Math.round(p.y), s, s);
            }
            g2.dispose();
        }
    }

	/**
	 * Any size change recomputes all child bounds.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		reLayout();
	}
	@Override
	public void componentMoved(ComponentEvent e) {
	}
	/**
	 * Showing the panel recomputes the layout too, since its size may have changed while it was
	 * hidden.
	 */
	@Override
	public void componentShown(ComponentEvent e) {
		reLayout();
	}
	@Override
	public void componentHidden(ComponentEvent e) {
	}
}
