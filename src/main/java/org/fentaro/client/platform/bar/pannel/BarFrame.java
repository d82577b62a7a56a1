package org.fentaro.client.platform.bar.pannel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.dialog.PayDlg;
import org.fentaro.client.platform.bar.dialog.VipAccountActionDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SignInOutListDlg;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.i18n.BarDlgConst0;
import org.fentaro.client.platform.bar.i18n.BarDlgConst1;
import org.fentaro.client.platform.bar.i18n.BarDlgConst2;
import org.fentaro.client.platform.bar.i18n.BarDlgConst3;
import org.fentaro.client.platform.bar.model.BillOwnerUtil;
import org.fentaro.client.platform.bar.model.CategoryProfitSchema;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.LocalMenuVoiceSearch;
import org.fentaro.client.platform.bar.model.OpenAiVoiceCommandService;
import org.fentaro.client.platform.bar.model.StockPlanPaymentService;
import org.fentaro.client.platform.bar.model.VoiceSearchSpeaker;
import org.fentaro.client.platform.bar.net.DatabaseBackupService;
import org.fentaro.client.platform.bar.net.cloudsync.ProductAutoSyncService;
import org.fentaro.client.platform.bar.net.inventory.InventoryHttpService;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.bar.pannel.vip.VipStripHost;
import org.fentaro.client.platform.bar.pannel.vip.VipStripPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.startup.DepanneurStartupSync;
import org.fentaro.client.platform.bar.uibeans.PosTheme;
import org.fentaro.client.platform.bar.update.AikaPosExitUpdaterLauncher;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * The main window: the tables (panels[0]), the bills of a table (1), the sales screen (2) and the
 * settings (3), with the current table, open time and bill index, and a status bar.
 */
public class BarFrame extends JFrame implements VipStripHost {
	public static BarFrame instance;
	public static BarDlgConst consts;
	public static MenuPanel menuPanel;
	public static PayDlg payDlg;
	public static DiscountDlg discountDlg;
	public static NumberPanelDlg numberPanelDlg;
	/** The customer display, or null when there is none. */
	public static ICustomerDisplay customerFrame;

	private static final JLabel statusMes = new JLabel(" ");
	private static final JLabel productSyncStatus = new JLabel(" ");
	private static final JProgressBar productSyncProgress = new JProgressBar();
	private static final JLabel hardwareNotice = new JLabel();
	private static final JButton printerRetry = new JButton("Printer Retry");

	public JPanel[] panels;
	public int curPanelIdx;
	/** Set to come back to the settings without logging in again. */
	public boolean ignoreLogin;
	/** The dish of the one selected bill line, or null. */
	public Dish curDish;
	/** When the current table was opened. */
	public JLabel valOpenTime = new JLabel();
	/** The logged-in employee. */
	public JLabel valOperator = new JLabel();
	public VipAccountActionDlg vipAccountActionDlg;

	private static final String VOICE_BY_NAME = "商品名称 / Product name";
	private static final String VOICE_BY_BARCODE_SUFFIX = "条码末几位 / Barcode suffix";
	private final VoiceSearchSpeaker voiceSpeaker = new VoiceSearchSpeaker();
	/** The current table; a table selected that is not listed yet is added. */
	private final JComboBox<String> cmbCurTable = new JComboBox<>() {
		@Override
		public void setSelectedItem(Object table) {
			if (table != null && ((javax.swing.DefaultComboBoxModel<String>) getModel()).getIndexOf(table) < 0) addItem(String.valueOf(table));
			super.setSelectedItem(table);
		}
	};
	private String curCustomerIndex = "1";
	private final CardLayout cards = new CardLayout();
	private final JPanel cardPanel = new JPanel(cards);

	/**
	 * Starts the program: settings, database, login, language and theme, then the window and what
	 * runs behind it.
	 */
	public static void main(String[] args) throws Exception {
		try {
			PIMDBConnecter.instance.checkDatabase();
			CategoryProfitSchema.ensureLocal();
		} catch (SQLException e) {
			ErrorUtil.write(e);
			BarUtil.showMessageDialog(null, "The database cannot be reached: " + e.getMessage());
			System.exit(1);
		}
		SwingUtilities.invokeAndWait(() -> {
			LoginDlg login = new LoginDlg(null);
			login.setVisible(true);
			if (!LoginDlg.PASSED) System.exit(0);
			SignInOutListDlg.checkSignIn();
			consts = textsOf(LoginDlg.USERLANG);
			PosTheme.reloadFromOption();
			new BarFrame().setVisible(true);
		});
		// Depanneur first start or a fresh activation: the blocking cloud download (it ends the program when it fails).
		DepanneurStartupSync.runBlockingSyncIfNeeded(instance, () -> menuPanel.reloadAllFromDatabaseAfterSync());
		DatabaseBackupService.start();
		InventoryHttpService.scheduleStartup();
		ProductAutoSyncService.refreshOnLogin(instance);
	}

	/** The texts of a language: 0 French, 1 English, 2 and 3 the two Chinese sets. */
	static BarDlgConst textsOf(int lang) {
		switch (lang) {
		case 0: return new BarDlgConst0();
		case 2: return new BarDlgConst2();
		case 3: return new BarDlgConst3();
		default: return new BarDlgConst1();
		}
	}

	public BarFrame() {
		instance = this;
		setTitle(BarOption.getShopName());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setUndecorated(!BarOption.showFrameDecoration());
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				InventoryHttpService.shutdown();
				// The exit updater is a PowerShell script for the Windows install.
				if (System.getProperty("os.name", "").startsWith("Windows")) AikaPosExitUpdaterLauncher.launchAfterExit();
				System.exit(0);
			}
		});
		setBounds(0, 0, Math.min(CustOpts.SCRWIDTH, 1600), Math.min(CustOpts.SCRHEIGHT, 1000));
		setExtendedState(Frame.MAXIMIZED_BOTH);
		initComponent();
	}

	/** Builds (or rebuilds after a theme change) the dialogs, the panels and the status bar. */
	public void initComponent() {
		PosTheme.reloadFromOption();
		getContentPane().removeAll();
		cardPanel.removeAll();
		payDlg = new PayDlg(this);
		discountDlg = new DiscountDlg(this);
		numberPanelDlg = new NumberPanelDlg(this);
		vipAccountActionDlg = new VipAccountActionDlg(this);
		panels = new JPanel[] { new TablesPanel(), new BillListPanel(), null, new SettingPanel() };
		panels[2] = new SalesPanel();
		for (int i = 0; i < panels.length; i++) cardPanel.add(panels[i], String.valueOf(i));

		valOperator.setText(LoginDlg.USERNAME);
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		top.add(new JLabel(consts.Operator() + ":"));
		top.add(valOperator);
		top.add(new JLabel(consts.TABLE() + ":"));
		top.add(cmbCurTable);
		top.add(new JLabel(consts.OpenTime() + ":"));
		top.add(valOpenTime);
		cmbCurTable.setEditable(false);

		JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 2));
		productSyncProgress.setVisible(false);
		printerRetry.setVisible(false);
		for (java.awt.event.ActionListener l : printerRetry.getActionListeners()) printerRetry.removeActionListener(l);
		printerRetry.addActionListener(e -> {
			PrintService.jobQueue.retryFailed();
			setHardwareNotice("");
		});
		status.add(statusMes);
		JButton productSync = new JButton("Sync");
		productSync.addActionListener(e -> ProductAutoSyncService.syncNow(null));
		status.add(productSync);
		status.add(productSyncStatus);
		status.add(productSyncProgress);
		status.add(hardwareNotice);
		status.add(printerRetry);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(cardPanel, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);
		if (customerFrame == null && BarOption.isDebugMode()) {
			CustomerDisplayFrame display = new CustomerDisplayFrame(this);
			display.setVisible(true);
			customerFrame = display;
		} else if (customerFrame == null && GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices().length > 1) {
			CustomerDisplayJWindow display = new CustomerDisplayJWindow();
			display.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[1].getDefaultConfiguration().getBounds());
			display.setVisible(true);
			customerFrame = display;
		}
		switchMode(0);
		revalidate();
		repaint();
	}

	/** Shows panel i: 0 tables, 1 bills of the table, 2 sales, 3 settings (after a manager login). */
	public void switchMode(int i) {
		if (i == 3 && !ignoreLogin && !adminAuthentication()) return;
		ignoreLogin = false;
		if (curPanelIdx == 2 && i != 2) ((SalesPanel) panels[2]).billPanel.unsavedItemsCheck();
		curPanelIdx = i;
		if (i == 0) ((TablesPanel) panels[0]).initContent();
		else if (i == 1) ((BillListPanel) panels[1]).initContent();
		else if (i == 2) {
			SalesPanel sales = (SalesPanel) panels[2];
			sales.billPanel.initContent();
			sales.showClosedState();
			sales.requestScanFocus();
		} else ((SettingPanel) panels[3]).reLayout();
		cards.show(cardPanel, String.valueOf(i));
		if (customerFrame != null) customerFrame.refresh();
	}

	public JComboBox<String> getCmbCurTable() {
		return cmbCurTable;
	}

	/** The table of the current bill. */
	public Object getCurTable() {
		return cmbCurTable.getSelectedItem();
	}

	/** The index of the current bill within its table. */
	public String getCurCustomerIndex() {
		return curCustomerIndex;
	}

	public void setCurCustomerdx(String index) {
		curCustomerIndex = index;
	}

	/** Makes this BILL row the one the sales screen shows. */
	public void setCurBillID(int billId) {
		((SalesPanel) panels[2]).billPanel.setBillID(billId);
	}

	/** Makes a table current: its name, open time and bill index. */
	public void setCurrent(String table, String openTime, String index) {
		cmbCurTable.setSelectedItem(table);
		valOpenTime.setText(openTime);
		curCustomerIndex = index;
	}

	/**
	 * Opens bill number index of a table session in the sales screen, making its BILL row when it
	 * has none yet.
	 */
	void openBill(String table, String openTime, int index) {
		setCurrent(table, openTime, String.valueOf(index));
		int billId = findBillId(table, openTime, index);
		if (billId <= 0) billId = createAnEmptyBill(table, openTime, index, 0);
		BillOwnerUtil.claimBillIfNeeded(billId);
		setCurBillID(billId);
		switchMode(2);
	}

	/** The latest BILL row of this bill that is not expired, or 0. */
	static int findBillId(String table, String openTime, int index) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT ID FROM BILL WHERE TABLEID = ? AND OPENTIME = ? AND BILLINDEX = ? AND (STATUS IS NULL OR STATUS NOT IN (100, 500, 1000)) ORDER BY ID DESC")) {
			ps.setString(1, table);
			ps.setString(2, openTime);
			ps.setString(3, String.valueOf(index));
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return 0;
		}
	}

	/** Writes a new BILL row for the bill of a table session and returns its id (-1 on failure). */
	public int createAnEmptyBill(String table, String openTime, int billIdx, int status) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"INSERT INTO BILL (CREATETIME, TABLEID, BILLINDEX, OPENTIME, EMPLOYEEID, STATUS, TOTAL, DISCOUNT, SERVICEFEE, COMMENT, OWNERTERMINAL) "
						+ "VALUES (?, ?, ?, ?, ?, ?, 0, 0, 0, '', ?)", Statement.RETURN_GENERATED_KEYS)) {
			ps.setString(1, BarUtil.df.format(new Date()));
			ps.setString(2, table);
			ps.setString(3, String.valueOf(billIdx));
			ps.setString(4, openTime);
			ps.setInt(5, LoginDlg.USERID);
			ps.setInt(6, status);
			ps.setString(7, BillOwnerUtil.getCurrentTerminalId());
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				return keys.next() ? keys.getInt(1) : -1;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return -1;
		}
	}

	/** Shows an empty open bill of the current table that this terminal owns, or a new one. */
	public void openReusableEmptyBillOrCreateNewInCurTable() {
		String table = String.valueOf(getCurTable());
		String openTime = valOpenTime.getText();
		String sql = "SELECT b.ID, b.BILLINDEX FROM BILL b WHERE b.TABLEID = ? AND b.OPENTIME = ? AND (b.STATUS IS NULL OR b.STATUS = 0) "
				+ "AND NOT EXISTS (SELECT 1 FROM OUTPUT o WHERE o.FOLDERID = b.ID AND (o.DELETED IS NULL OR o.DELETED < 100)) AND "
				+ BillOwnerUtil.buildReusableOwnerCondition("b") + " ORDER BY b.ID";
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
			ps.setString(1, table);
			ps.setString(2, openTime);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					openBill(table, openTime, Integer.parseInt(rs.getString("BILLINDEX").trim()));
					return;
				}
			}
		} catch (SQLException | NumberFormatException e) {
			ErrorUtil.write(e);
		}
		openBill(table, openTime, BillListPanel.getANewBillIdx(table, openTime));
	}

	/**
	 * After a bill is paid or an empty one is cancelled: the VIP repayments and loan-outs it carries
	 * are applied, the customer display is cleared, and the table is freed once none of its bills
	 * is open. The sales screen then shows the closed sale until Return, or the tables come back.
	 */
	public void actionAfterBillClosed() {
		SalesPanel sales = (SalesPanel) panels[2];
		int billId = sales.billPanel.getBillID();
		VipArService.applyPendingLoanOutsIfAny(billId);
		VipArService.RepaymentCelebrationResult paid = VipArService.applyPendingRepaymentsWithCelebration(billId);
		if (paid != null && paid.triggered) celebrateVipPaidOff(paid.vipId, paid.displayName, paid.fullyPaid);
		if (customerFrame != null) {
			customerFrame.getBillPanel().initContent();
			customerFrame.updateChange("", "", false);
		}
		String table = String.valueOf(getCurTable());
		if (countOpenBills(table, valOpenTime.getText()) == 0) closeTableAndBillInDB(table, null);
		if (BarOption.isDepanneur() && sales.billPanel.getStatus() >= 60) {
			sales.showClosedState();
			return;
		}
		switchMode(0);
	}

	private static int countOpenBills(String table, String openTime) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"SELECT COUNT(*) FROM BILL b WHERE b.TABLEID = ? AND b.OPENTIME = ? AND (b.STATUS IS NULL OR (b.STATUS >= 0 AND b.STATUS < 60 AND b.STATUS <> 8)) "
						+ "AND EXISTS (SELECT 1 FROM OUTPUT o WHERE o.FOLDERID = b.ID AND (o.DELETED IS NULL OR o.DELETED < 100))")) {
			ps.setString(1, table);
			ps.setString(2, openTime);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			ErrorUtil.write(e);
			return 1;
		}
	}

	/** Accepts the stock-in plan shown (status 51) as paid in cash, without the tender dialog. */
	public void completeCurrentBill() {
		BillPanel billPanel = ((SalesPanel) panels[2]).billPanel;
		try {
			int total = Math.round(Float.parseFloat(billPanel.valTotlePrice.getText()) * 100);
			if (StockPlanPaymentService.complete(PIMDBModel.getConnection(), billPanel.getBillID(), 51, "cash", Math.abs(total),
					LoginDlg.USERID, BarUtil.df.format(new Date()))) billPanel.setStatus(61);
		} catch (Exception e) {
			ErrorUtil.write(e);
		}
	}

	/**
	 * Asks for a manager's password without changing who is logged in; true when a user of type 2
	 * or more passed.
	 */
	public boolean adminAuthentication() {
		int id = LoginDlg.USERID, type = LoginDlg.getUSERTYPE(), lang = LoginDlg.USERLANG;
		String name = LoginDlg.USERNAME;
		LoginDlg login = new LoginDlg(this);
		login.noRefresh = true;
		login.setVisible(true);
		boolean passed = LoginDlg.PASSED && LoginDlg.getUSERTYPE() >= 2;
		LoginDlg.USERID = id;
		LoginDlg.USERNAME = name;
		LoginDlg.USERLANG = lang;
		LoginDlg.setUSERTYPE(type);
		return passed;
	}

	/**
	 * The sales screen's voice search, offered at the anchor: a product name of the current category,
	 * or the last digits of a barcode.
	 */
	public void runVoiceProductSearch(JComponent anchor) {
		JPopupMenu modes = new JPopupMenu();
		modes.add(VOICE_BY_NAME).addActionListener(e -> voiceProductSearch(false));
		modes.add(VOICE_BY_BARCODE_SUFFIX).addActionListener(e -> voiceProductSearch(true));
		if (anchor != null && anchor.isShowing()) modes.show(anchor, 0, -modes.getPreferredSize().height);
		else modes.show(getContentPane(), getContentPane().getWidth() / 2, getContentPane().getHeight() / 2);
	}

	/**
	 * Records one utterance and finds its products: a name among the current category's products
	 * (LocalMenuVoiceSearch), or digits that end barcodes (OpenAiVoiceCommandService). The result is
	 * announced, and the product found, or the one the cashier picks, goes on the bill as a menu tap.
	 */
	void voiceProductSearch(boolean barcodeSuffix) {
		SalesPanel sales = (SalesPanel) panels[2];
		List<Dish> dishes = menuPanel.getVoiceMenuDishes();
		voiceSpeaker.stop();
		setStatusMes("正在录音，请说话；安静约 2 秒自动结束。");
		new SwingWorker<List<OpenAiVoiceCommandService.ProductMatch>, Void>() {
			private String keyword;

			@Override
			protected List<OpenAiVoiceCommandService.ProductMatch> doInBackground() throws Exception {
				if (!barcodeSuffix) {
					LocalMenuVoiceSearch.Result heard = new LocalMenuVoiceSearch(dishes).record(LocalMenuVoiceSearch.DEFAULT_CONFIDENCE);
					keyword = heard.text;
					return heard.matches;
				}
				OpenAiVoiceCommandService service = OpenAiVoiceCommandService.getInstance();
				keyword = service.diagnosticKeyword(service.recordDiagnosticTranscript(true), true);
				return service.diagnosticSearch(keyword, true);
			}

			@Override
			protected void done() {
				List<OpenAiVoiceCommandService.ProductMatch> matches;
				try {
					matches = get();
				} catch (Exception e) {
					setStatusMes((e.getCause() == null ? e : e.getCause()).getMessage());
					return;
				}
				String message = VoiceSearchSpeaker.announcement(keyword, barcodeSuffix, matches);
				setStatusMes(message);
				voiceSpeaker.speak(message, BarFrame::setStatusMes);
				if (matches.isEmpty()) return;
				OpenAiVoiceCommandService.ProductMatch chosen = matches.get(0);
				if (matches.size() > 1) {
					String[] names = new String[Math.min(matches.size(), 100)];
					for (int i = 0; i < names.length; i++) names[i] = matches.get(i).getSubject() + "  " + matches.get(i).getBarcode();
					Object picked = JOptionPane.showInputDialog(BarFrame.this, consts.BarcodeChoicePrompt(),
							barcodeSuffix ? VOICE_BY_BARCODE_SUFFIX : VOICE_BY_NAME, JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
					if (picked == null) return;
					chosen = matches.get(Arrays.asList(names).indexOf(picked));
				}
				Dish dish = null;
				if (barcodeSuffix) dish = DBUtil.loadProductByCodeForSales(chosen.getId());
				else for (Dish d : dishes) if (d.getId() == chosen.getId()) dish = d;
				if (dish != null) sales.addDishToBill(dish);
			}
		}.execute();
	}

	/** Takes a new login in: its language and name. */
	public void refreshAfterLogin() {
		BarDlgConst texts = textsOf(LoginDlg.USERLANG);
		boolean otherLanguage = texts.getClass() != consts.getClass();
		consts = texts;
		valOperator.setText(LoginDlg.USERNAME);
		if (otherLanguage) initComponent();
	}

	/** Sets the line status of the current bill's open lines. */
	public void updateOutputStatus(int status) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
				"UPDATE OUTPUT SET DELETED = ? WHERE SUBJECT = ? AND TIME = ? AND CONTACTID = ? AND (DELETED IS NULL OR DELETED < 60)")) {
			ps.setInt(1, status);
			ps.setString(2, String.valueOf(getCurTable()));
			ps.setString(3, valOpenTime.getText());
			ps.setInt(4, Integer.parseInt(curCustomerIndex.trim()));
			ps.executeUpdate();
		} catch (SQLException | NumberFormatException e) {
			ErrorUtil.write(e);
		}
	}

	/** Marks a table as open since openTime. */
	public void updateTableStatusInDB(String table, String openTime) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE DINING_TABLE SET STATUS = 1, OPENTIME = ? WHERE NAME = ?")) {
			ps.setString(1, openTime);
			ps.setString(2, table);
			ps.executeUpdate();
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	/** Moves a bill, with its lines, to bill number billIdx of another table's session. */
	public void moveBillToAnotherTable(String table, int billIdx, Integer billId, String openTime) throws SQLException {
		try (PreparedStatement bill = PIMDBModel.getConnection().prepareStatement("UPDATE BILL SET TABLEID = ?, BILLINDEX = ?, OPENTIME = ? WHERE ID = ?");
				PreparedStatement lines = PIMDBModel.getConnection().prepareStatement("UPDATE OUTPUT SET SUBJECT = ?, CONTACTID = ?, TIME = ? WHERE FOLDERID = ?")) {
			bill.setString(1, table);
			bill.setString(2, String.valueOf(billIdx));
			bill.setString(3, openTime);
			bill.setInt(4, billId);
			bill.executeUpdate();
			lines.setString(1, table);
			lines.setInt(2, billIdx);
			lines.setString(3, openTime);
			lines.setInt(4, billId);
			lines.executeUpdate();
		}
	}

	/** Frees a table: no open time, status 0. */
	public void closeTableAndBillInDB(String table, Object unused) {
		try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement("UPDATE DINING_TABLE SET STATUS = 0, OPENTIME = NULL WHERE NAME = ?")) {
			ps.setString(1, table);
			ps.executeUpdate();
		} catch (SQLException e) {
			ErrorUtil.write(e);
		}
	}

	// VipStripHost

	@Override
	public boolean isCurrentBillEmpty() {
		return ((SalesPanel) panels[2]).billPanel.getOrderedDishAry().isEmpty();
	}

	@Override
	public void linkCurrentBillToCustomer(int customerId, String customerName) {
		BillPanel billPanel = ((SalesPanel) panels[2]).billPanel;
		VipArService.linkBillToVipAndSyncSalary(billPanel.getBillID(), customerId);
		setStatusMes(customerName);
	}

	@Override
	public void showCustomerReminder(int customerId, String customerName) {
		if (customerFrame != null) customerFrame.showCustomerNotice(customerId, customerName);
	}

	@Override
	public void hideCustomerReminder() {
		if (customerFrame != null) customerFrame.hideCustomerNotice();
		if (VipStripPanel.getInstance() != null) VipStripPanel.getInstance().syncCustomerReminderState(null, false);
	}

	@Override
	public void celebrateVipPaidOff(int vipId, String vipName, boolean fullyPaid) {
		if (customerFrame != null) customerFrame.showVipPaidOffCelebration(fullyPaid);
	}

	// status bar; every setter may be called from any thread

	public static void setStatusMes(String message) {
		SwingUtilities.invokeLater(() -> statusMes.setText(message));
	}

	public static void setProductSyncStatus(String message) {
		SwingUtilities.invokeLater(() -> {
			// The first line only, so the status bar keeps one row; the whole report is the tooltip.
			productSyncStatus.setText(message == null ? "" : message.split("\n", 2)[0]);
			productSyncStatus.setToolTipText(message);
		});
	}

	public static void setProductSyncProgress(int done, int total) {
		SwingUtilities.invokeLater(() -> {
			productSyncProgress.setVisible(done < total);
			productSyncProgress.setMaximum(Math.max(total, 1));
			productSyncProgress.setValue(done);
		});
	}

	/** Shows a printer or drawer problem, with Printer Retry while print jobs wait. */
	public static void setHardwareNotice(String message) {
		SwingUtilities.invokeLater(() -> {
			hardwareNotice.setText(message);
			printerRetry.setVisible(message != null && !message.isEmpty() && PrintService.jobQueue.failedCount() > 0);
		});
	}
}
