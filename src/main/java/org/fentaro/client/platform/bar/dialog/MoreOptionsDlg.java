/*
 * Edits a long list of internal POS options in a modal Swing dialog made of check boxes, labelled
 * text fields, maintenance buttons and a theme chooser. initComponent builds every control,
 * gathers them into the checkBoxes, labels and fields arrays and sorts those arrays by visible
 * text. It then calls initContent to load current values from BarOption and CustOpts.custOps, and
 * reLayout to place everything at absolute coordinates inside a scroll pane. Edits are saved one
 * control at a time in focusLost as each control loses focus, some after a range check and a
 * rebuild of BarFrame panels. actionPerformed runs the buttons and applies a new theme at once,
 * except while the suppressThemeSelectionEvent flag is set during loading.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.EcoFeePolicy;
import org.fentaro.client.platform.bar.net.cloudsync.CloudProductSyncService;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.SettingPanel;
import org.fentaro.client.platform.bar.web_srm.MevUtils;
import org.fentaro.client.platform.cascustomize.CustOpts;

/**
 * Serves as its own ActionListener for the buttons and the theme combo box, and as its own
 * FocusListener for the check boxes and text fields; both handlers find the control by comparing
 * the event source by identity against the fields below.
 */
public class MoreOptionsDlg extends JDialog implements FocusListener, ActionListener{
    /**
     * True while initContent loads values. actionPerformed ignores theme combo events while it is
     * set, because setSelectedIndex fires an action event that would otherwise rebuild the whole
     * frame during construction.
     */
    private boolean suppressThemeSelectionEvent;
	/**
	 * Holds every control with a null layout, so positions come only from reLayout; its preferred
	 * size tells the scroll pane how far it can scroll.
	 */
	JComponent contentPane;
	/**
	 * Wraps contentPane so the long option list scrolls inside the fixed 383 by 660 dialog.
	 */
	JScrollPane scrPane;
	
	JButton btnCuscmd;
	JButton btnConfigFile;
	JButton btnClearAllDemoRecords;
	JButton replaceCertificate, deleteCertificate;
	JButton btnShowOffLineLogs;
    JButton backUpToServer, downlodFromServer;
    
	/**
	 * Each of these text fields is saved in focusLost under its own option key. For most the key
	 * equals the field name, but BatchReportAddress is stored under MUER, DefaultFontName under
	 * DefaultFont and DefaultFontSize under FontSize, and several go through BarOption setters
	 * instead.
	 */
	JTextField BatchReportAddress, BillNumberStartStr, BigFontWidth, BKForModify1, BKForModify2, BKForModify3, BKForModify4, BKForModify5;
	JTextField BKForModify6, BKForModify7, BKForModify8, BKForModify9, BKForModify10, CustomerFrameBK, CommandBtnFontName;
	JTextField CommandBtnFontSize, CounterModeTablePanelWidth, CustomerFrameLang, categoryRow, categoryCol, dishRow, dishCol;
	JTextField DefaultFontName, DefaultFontSize, ExpiredWarningDays, HistoryDays, KitchenBillIdx, ListViewTableRowHeight, moneySign;
	JTextField MenuBtnFontName, MenuBtnFontSize, NameColWidth, OpenDrawerCommand, OnselectFC, OnselectBC, platformCharacters;
	JTextField portionMenuArea, portionCategoryArea, ReportHeaderOfManager, ReportHeaderOfSuperAdmin, serverIp;
	JTextField SelectionFontName, SelectionFontSize, TablePanelBK, TableRowHeight, TableNameFontSize, WaiterOnTableFontSize, TimeOnTableFontSize, MoneyOnTableFontSize, ShiftPrintContentRightAmount, NShiftCategoryOrder, StockInCostUpdateMinDiffCents;
	/**
	 * Ecotax amounts in cents for the three container types, parsed with EcoFeePolicy.parseCents
	 * and written back as a plain integer.
	 */
	private JTextField ecoFeeCan, ecoFeeBottle, ecoFeeSingleUseBottle;
	
	/**
	 * Theme chooser; the list index is the scheme number minus one, so index 0 is scheme 1.
	 */
	JComboBox<String> PosThemeScheme;

    /**
     * Labels for the text fields. Their text, not the field name, decides the sort order in
     * sortLabelFieldPairs, and each label must stay paired with the field at the same index.
     */
    JLabel lblBatchReportAddress, lblBillNumberStartStr, lblBigFontWidth, lblBKForModify1, lblBKForModify2, lblBKForModify3, lblBKForModify4, lblBKForModify5;
	JLabel lblBKForModify6, lblBKForModify7, lblBKForModify8, lblBKForModify9, lblBKForModify10, lblCustomerFrameBK, lblCommandBtnFontName;
	JLabel lblCommandBtnFontSize, lblCounterModeTablePanelWidth, lblCustomerFrameLang, lblDefaultFontName, lblDefaultFontSize, lblExpiredWarningDays, lblHistoryDays, lblKitchenBillIdx, lblListViewTableRowHeight, lblmoneySign;
	JLabel lblMenuBtnFontName, lblMenuBtnFontSize, lblNameColWidth, lblOpenDrawerCommand, lblOnselectFC, lblOnselectBC;
	JLabel lblCategoryRow, lblCategoryCol, lblDishRow, lblDishCol;
	JLabel lblPlatformCharacters, lblPortionMenuArea, lblPortionCategoryArea, lblReportHeaderOfManager, lblReportHeaderOfSuperAdmin, lblserverIp, lblsuperPassword;
	JLabel lblSelectionFontName, lblSelectionFontSize, lblTablePanelBK, lblTableRowHeight, lblTableNameFontSize, lblWaiterOnTableFontSize, lblTimeOnTableFontSize, lblMoneyOnTableFontSize, lblShiftPrintContentRightAmount, lblNShiftCategoryOrder, lblStockInCostUpdateMinDiffCents;
	private JLabel lblEcoFeeCan, lblEcoFeeBottle, lblEcoFeeSingleUseBottle;
	JLabel lblPosThemeScheme;
	
	/**
	 * Boolean options, sorted by their visible text in sortCheckBoxes and stacked one per row in
	 * that order. Most are saved as the string true or false in custOps; HideStoreInfoInReport is
	 * saved inverted under ShowStoreInfoInReport.
	 */
	JCheckBox CounterMode, CloseBatchWithUnclosedTable, displayWaiterInKitchen, DisplayVisaAsCredit, disDishIDInKitchen, displayBillInKitchen, deleteTableWhenClose,
	disCountBeforeTax, pointerInputStyle, serviceFeeAffectTax, savePrintInvoiceWhenBilled, pharmacyMode, trainingMode, waiterAllowedToDiscount, waiterAllowedToChangePrice, multiLineCellRender, noticeWhenOvertime, sameNameForbidden,
	showFrameDecoration, showWaiterOnOpennedTable, showTimeOnOpennedTable, showMoneyOnOpennedTable, showNumberOnTable, showPriceOnMenu, showRecordFromOtherWaiter, showTaxNumber, showOrderNoOnBill,
	showTableOnBill, ShowWaiterAndTimeInReport, HideStoreInfoInReport, ShowSalesInReport, ShowPaymentSummaryInReport, ShowWaiterSummaryInReport, ShowProcessingBill, showExpiredInSalesHistory, ShowServiceTypeSummaryInReport,
	ShowVoidBillSummaryInReport, ShowRemovedItemSummaryInReport, ShowUnclosedBillInReport, showDishSumaryInReport, showCategorySumaryInReport, ShowInvoiceSumaryInReport, stayAfterSave, temporalTableModeAllowed,
	 treatPricePromtAsTaxInClude, unclosedBillFirst, shiftReportStartFromToday, shiftPrintContentToRight, showEndShiftDialogOnReturn;
	
	/**
	 * Builds and fills the dialog at once, so it is ready when the caller shows it; because the
	 * dialog is modal, setVisible(true) then blocks the caller until the dialog is hidden.
	 */
	public MoreOptionsDlg(JFrame parent) {
		super(parent);
		setTitle("More Options (internal use only)");
		setModal(true);
		initComponent();
	}
	
	/**
	 * Runs setup in a fixed order: create the controls, gather them into arrays, sort the arrays,
	 * add the controls to contentPane, attach listeners, load values, lay out. The sort must come
	 * before reLayout, which stacks controls in array order. The listeners are attached before
	 * initContent runs, which is why the theme guard flag is needed.
	 */
	private void initComponent() {
		btnCuscmd = new JButton("cuscmd");
		btnConfigFile = new JButton("open config file");
		btnClearAllDemoRecords = new JButton("clearAllDemoRecords");
		replaceCertificate = new JButton("replace certificate");
		deleteCertificate = new JButton("delete certificate");
		btnShowOffLineLogs = new JButton("show offline logs");
        backUpToServer = new JButton("upload to server");
        downlodFromServer = new JButton("download from server");

		BatchReportAddress = new JTextField(); BillNumberStartStr = new JTextField(); BigFontWidth = new JTextField();
		BKForModify1 = new JTextField(); BKForModify2 = new JTextField(); BKForModify3 = new JTextField();
		BKForModify4 = new JTextField(); BKForModify5 = new JTextField(); BKForModify6 = new JTextField();
		BKForModify7 = new JTextField(); BKForModify8 = new JTextField(); BKForModify9 = new JTextField();
		BKForModify10 = new JTextField(); CustomerFrameBK = new JTextField(); CommandBtnFontName = new JTextField();
		CommandBtnFontSize = new JTextField(); CounterModeTablePanelWidth = new JTextField(); CustomerFrameLang = new JTextField();
		// The four grid sizes get their displayed value only here, because initContent does not
		// set them.
		categoryRow = new JTextField(String.valueOf(BarOption.getCategoryRow()));
		categoryCol = new JTextField(String.valueOf(BarOption.getCategoryCol()));
		dishRow = new JTextField(String.valueOf(BarOption.getDishRow()));
		dishCol = new JTextField(String.valueOf(BarOption.getDishCol()));
		DefaultFontName = new JTextField(); DefaultFontSize = new JTextField(); ExpiredWarningDays = new JTextField();
		// Starts with its own name as text, which initContent replaces with
		// BarOption.getCurKitchenBillIdx().
		HistoryDays = new JTextField(); KitchenBillIdx = new JTextField("KitchenBillIdx"); ListViewTableRowHeight = new JTextField();
		moneySign = new JTextField(); MenuBtnFontName = new JTextField(); MenuBtnFontSize = new JTextField();
		NameColWidth = new JTextField(); OpenDrawerCommand = new JTextField(); OnselectFC = new JTextField();
		OnselectBC = new JTextField(); platformCharacters = new JTextField(String.valueOf(BarOption.getPlatformCharacters()));
		// portionMenuArea is set again in initContent, but portionCategoryArea on the next line
		// keeps only this constructor value.
		portionMenuArea = new JTextField(String.valueOf(BarOption.getMenuAreaPortion()));
		portionCategoryArea = new JTextField(String.valueOf(BarOption.getCategoryAreaPortion()));
		ReportHeaderOfManager = new JTextField(); ReportHeaderOfSuperAdmin = new JTextField(); serverIp = new JTextField();
		SelectionFontName = new JTextField(); SelectionFontSize = new JTextField(); TablePanelBK = new JTextField();
		TableRowHeight = new JTextField(); TableRowHeight = new JTextField(); TableNameFontSize = new JTextField();
		WaiterOnTableFontSize = new JTextField(); TimeOnTableFontSize = new JTextField(); MoneyOnTableFontSize = new JTextField();
		ShiftPrintContentRightAmount = new JTextField(String.valueOf(BarOption.getShiftPrintContentRightAmount()));
		NShiftCategoryOrder = new JTextField(BarOption.getNShiftCategoryOrder());
		StockInCostUpdateMinDiffCents = new JTextField(String.valueOf(BarOption.getStockInCostUpdateMinDiffCents()));
		ecoFeeCan = new JTextField();
		ecoFeeBottle = new JTextField();
		ecoFeeSingleUseBottle = new JTextField();
		ecoFeeCan.setToolTipText("C/c, e.g. 4.6C: can, default 3 cents per container.");
		ecoFeeBottle.setToolTipText("B/b, e.g. 4.6B: refillable bottle, default 2 cents per container.");
		ecoFeeSingleUseBottle.setToolTipText("B./b., e.g. 4.6B.: single-use bottle, default 4 cents per container.");
		// Item i of buildThemeOptions stands for scheme number i + 1, the mapping that initContent
		// and actionPerformed both rely on.
		PosThemeScheme = new JComboBox<String>(buildThemeOptions());
		
		lblBatchReportAddress = new JLabel("BatchReportAddress"); lblBillNumberStartStr = new JLabel("BillNumberStartStr"); lblBigFontWidth = new JLabel("BigFontWidth");
		lblBKForModify1 = new JLabel("BKForModify1"); lblBKForModify2 = new JLabel("BKForModify2"); lblBKForModify3 = new JLabel("BKForModify3");
		lblBKForModify4 = new JLabel("BKForModify4"); lblBKForModify5 = new JLabel("BKForModify5"); lblBKForModify6 = new JLabel("BKForModify6");
		lblBKForModify7 = new JLabel("BKForModify7"); lblBKForModify8 = new JLabel("BKForModify8"); lblBKForModify9 = new JLabel("BKForModify9");
		lblBKForModify10 = new JLabel("BKForModify10"); lblCustomerFrameBK = new JLabel("CustomerFrameBK"); lblCommandBtnFontName = new JLabel("CommandBtnFontName");
		lblCommandBtnFontSize = new JLabel("CommandBtnFontSize"); lblCounterModeTablePanelWidth = new JLabel("CounterModeTablePanelWidth"); lblCustomerFrameLang = new JLabel("CustomerFrameLang");
		// Label text is the sort key, so Category Column sorts above Category Row because c comes
		// before r after lowercasing.
		lblCategoryRow = new JLabel("Category Row"); lblCategoryCol = new JLabel("Category Column");
		lblDishRow = new JLabel("Dish Row"); lblDishCol = new JLabel("Dish Column");
		lblDefaultFontName = new JLabel("DefaultFontName"); lblDefaultFontSize = new JLabel("DefaultFontSize"); lblExpiredWarningDays = new JLabel("ExpiredWarningDays");
		lblHistoryDays = new JLabel("HistoryDays"); lblKitchenBillIdx = new JLabel("KitchenBillIdx"); lblListViewTableRowHeight = new JLabel("ListViewTableRowHeight");
		lblmoneySign = new JLabel("moneySign"); lblMenuBtnFontName = new JLabel("MenuBtnFontName"); lblMenuBtnFontSize = new JLabel("MenuBtnFontSize");
		lblNameColWidth = new JLabel("NameColWidth"); lblOpenDrawerCommand = new JLabel("OpenDrawerCommand"); lblOnselectFC = new JLabel("OnselectFC");
		lblOnselectBC = new JLabel("OnselectBC"); lblPlatformCharacters = new JLabel("Platform Characters");
		lblPortionMenuArea = new JLabel("PortionOfMenuArea"); lblPortionCategoryArea = new JLabel("PortionOfCatelog");
		lblReportHeaderOfManager = new JLabel("ReportHeaderOfManager"); lblReportHeaderOfSuperAdmin = new JLabel("ReportHeaderOfSuperAdmin");
		lblserverIp = new JLabel("serverIp");  lblsuperPassword = new JLabel("superPassword");
		lblSelectionFontName = new JLabel("SelectionFontName"); lblSelectionFontSize = new JLabel("SelectionFontSize"); lblTablePanelBK = new JLabel("TablePanelBK");
		lblTableRowHeight = new JLabel("TableRowHeight"); lblTableNameFontSize = new JLabel("TableNameFontSize"); lblWaiterOnTableFontSize = new JLabel("WaiterOnTableFontSize");
		lblTimeOnTableFontSize = new JLabel("TimeOnTableFontSize"); lblMoneyOnTableFontSize = new JLabel("MoneyOnTableFontSize"); lblShiftPrintContentRightAmount = new JLabel("ShiftPrintRightAmount");
		lblNShiftCategoryOrder = new JLabel("NShiftCategoryOrder");
		lblStockInCostUpdateMinDiffCents = new JLabel("StockInCostUpdateMinDiffCents");
		// These three texts decide the ecotax rows' order. A space sorts before a dot, so Ecotax
		// Bottle B (cents) lands above Ecotax Bottle B. (cents), and Ecotax Can follows both
		// because b comes before c.
		lblEcoFeeCan = new JLabel("Ecotax Can C (cents)");
		lblEcoFeeBottle = new JLabel("Ecotax Bottle B (cents)");
		lblEcoFeeSingleUseBottle = new JLabel("Ecotax Bottle B. (cents)");
		lblPosThemeScheme = new JLabel("PosThemeScheme");
		
		// Each check box's text is also its sort key, so CloseBatchWithUnclosedTable appears above
		// CounterMode once sorted (cl before co).
		CounterMode = new JCheckBox("CounterMode"); CloseBatchWithUnclosedTable = new JCheckBox("CloseBatchWithUnclosedTable"); displayWaiterInKitchen = new JCheckBox("displayWaiterInKitchen"); 
		DisplayVisaAsCredit = new JCheckBox("DisplayVisaAsCredit");  disDishIDInKitchen = new JCheckBox("DisDishIDInKitchen");
		displayBillInKitchen = new JCheckBox("DisplayBillInKitchen"); 
		deleteTableWhenClose = new JCheckBox("DeleteTableWhenClose"); 
		disCountBeforeTax = new JCheckBox("DisCountBeforeTax"); 
		pointerInputStyle = new JCheckBox("PointerInputStyle"); 
		serviceFeeAffectTax = new JCheckBox("ServiceFeeAffectTax"); 
		savePrintInvoiceWhenBilled = new JCheckBox("SavePrintInvoiceWhenBilled"); 
		pharmacyMode = new JCheckBox("PharmacyMode"); 
		trainingMode = new JCheckBox("TrainingMode"); 
		waiterAllowedToDiscount = new JCheckBox("WaiterAllowedToDiscount"); 
		waiterAllowedToChangePrice = new JCheckBox("WaiterAllowedToChangePrice"); 
		multiLineCellRender = new JCheckBox("multiLineCellRender"); 
		noticeWhenOvertime = new JCheckBox("noticeWhenOvertime"); 
		sameNameForbidden = new JCheckBox("sameNameForbidden"); 
		showFrameDecoration = new JCheckBox("showFrameDecoration"); 
		showWaiterOnOpennedTable = new JCheckBox("showWaiterOnOpennedTable"); 
		showTimeOnOpennedTable = new JCheckBox("showTimeOnOpennedTable"); 
		showMoneyOnOpennedTable = new JCheckBox("showMoneyOnOpennedTable"); 
		showNumberOnTable = new JCheckBox("showNumberOnTable"); 
		showPriceOnMenu = new JCheckBox("showPriceOnMenu"); 
		showRecordFromOtherWaiter = new JCheckBox("showRecordFromOtherWaiter"); 
		showTaxNumber = new JCheckBox("showTaxNumber"); 
		showOrderNoOnBill = new JCheckBox("showOrderNoOnBill"); 
		showTableOnBill = new JCheckBox("showTableOnBill"); 
		
		ShowWaiterAndTimeInReport = new JCheckBox("ShowWaiterAndTimeInReport"); 
		HideStoreInfoInReport = new JCheckBox("HideStoreInfoInReport"); 
		ShowSalesInReport = new JCheckBox("ShowSalesInReport"); 
		ShowPaymentSummaryInReport = new JCheckBox("ShowPaymentSummaryInReport"); 
		ShowWaiterSummaryInReport = new JCheckBox("ShowWaiterSummaryInReport"); 
		// The shown text differs from the field name and from the custOps key ShowProcessingBill;
		// only the text affects where the box lands after sorting.
		ShowProcessingBill = new JCheckBox("ShowProcessingBillInBillListDialog");
		showExpiredInSalesHistory = new JCheckBox("ShowExpiredInSalesHistory");
		ShowServiceTypeSummaryInReport = new JCheckBox("ShowServiceTypeSummaryInReport"); 
		ShowVoidBillSummaryInReport = new JCheckBox("ShowVoidBillSummaryInReport"); 
		ShowRemovedItemSummaryInReport = new JCheckBox("ShowRemovedItemSummaryInReport"); 
		ShowUnclosedBillInReport = new JCheckBox("ShowUnclosedBillInReport"); 
		showDishSumaryInReport = new JCheckBox("showDishSumaryInReport"); 
		showCategorySumaryInReport = new JCheckBox("showCategorySumaryInReport"); 
		ShowInvoiceSumaryInReport = new JCheckBox("ShowInvoiceSumaryInReport"); 
		stayAfterSave = new JCheckBox("stayAfterSave"); 
		temporalTableModeAllowed = new JCheckBox("TemporalTableModeAllowed"); 
		treatPricePromtAsTaxInClude = new JCheckBox("TreatPricePromtAsTaxInClude"); 
		unclosedBillFirst = new JCheckBox("unclosedBillFirst"); 
		shiftReportStartFromToday = new JCheckBox("ShiftReportStartFromToday");
		shiftPrintContentToRight = new JCheckBox("ShiftPrintContentToRight");
		showEndShiftDialogOnReturn = new JCheckBox("ShowEndShiftDialogOnReturn");
		
		
		btns = new JButton[] {
				btnCuscmd, btnConfigFile, btnClearAllDemoRecords,
				replaceCertificate, deleteCertificate, btnShowOffLineLogs,
                backUpToServer, downlodFromServer
				};
		
		// check box text and labels text
		checkBoxes = new JCheckBox[] {
				CounterMode, CloseBatchWithUnclosedTable, displayWaiterInKitchen, DisplayVisaAsCredit, disDishIDInKitchen,
				displayBillInKitchen, deleteTableWhenClose, disCountBeforeTax, pointerInputStyle, serviceFeeAffectTax,
				savePrintInvoiceWhenBilled, pharmacyMode, trainingMode, waiterAllowedToDiscount, waiterAllowedToChangePrice,
				multiLineCellRender, noticeWhenOvertime, sameNameForbidden, showFrameDecoration, showWaiterOnOpennedTable, 
				showTimeOnOpennedTable, showMoneyOnOpennedTable, showNumberOnTable, showPriceOnMenu, showRecordFromOtherWaiter, 
				showTaxNumber, showOrderNoOnBill, showTableOnBill, 
				showCategorySumaryInReport, showDishSumaryInReport, ShowInvoiceSumaryInReport, ShowPaymentSummaryInReport, ShowWaiterSummaryInReport, 
				ShowProcessingBill, showExpiredInSalesHistory, ShowSalesInReport, ShowServiceTypeSummaryInReport, ShowUnclosedBillInReport, 
				ShowVoidBillSummaryInReport, ShowRemovedItemSummaryInReport, ShowWaiterAndTimeInReport, HideStoreInfoInReport, stayAfterSave, 
				temporalTableModeAllowed, treatPricePromtAsTaxInClude, unclosedBillFirst, shiftReportStartFromToday, shiftPrintContentToRight, showEndShiftDialogOnReturn
				};
		
		// labels and fields are parallel: entry i of one belongs to entry i of the other, and
		// reLayout puts fields[i] beside labels[i]. Adding an option means inserting a label and a
		// field at the same position in both lists.
		labels = new JLabel[] {
				lblBatchReportAddress, lblBillNumberStartStr, lblBigFontWidth,
				lblBKForModify1, lblBKForModify2, lblBKForModify3, lblBKForModify4, lblBKForModify5,
				lblBKForModify6, lblBKForModify7, lblBKForModify8, lblBKForModify9, lblBKForModify10, 
				lblCustomerFrameBK, lblCommandBtnFontName, lblCommandBtnFontSize, lblCounterModeTablePanelWidth, lblCustomerFrameLang,
				lblCategoryRow, lblCategoryCol, lblDishRow, lblDishCol,
				lblDefaultFontName, lblDefaultFontSize, lblExpiredWarningDays, lblHistoryDays, lblKitchenBillIdx,
				lblListViewTableRowHeight, lblmoneySign, lblMenuBtnFontName, lblMenuBtnFontSize, lblNameColWidth,
				lblOpenDrawerCommand, lblOnselectFC, lblOnselectBC, lblPlatformCharacters, lblPortionMenuArea, 
				lblPortionCategoryArea, lblReportHeaderOfManager, lblReportHeaderOfSuperAdmin, lblserverIp, lblSelectionFontName, 
				lblSelectionFontSize, lblTablePanelBK, lblTableRowHeight, lblTableNameFontSize, lblWaiterOnTableFontSize,
				lblTimeOnTableFontSize, lblMoneyOnTableFontSize, lblShiftPrintContentRightAmount, lblNShiftCategoryOrder, lblStockInCostUpdateMinDiffCents,
				lblEcoFeeCan, lblEcoFeeBottle, lblEcoFeeSingleUseBottle,
				lblPosThemeScheme
				};
		
		// PosThemeScheme is the one entry that is not a JTextField. That is why this array is
		// typed JComponent and why the focus-listener loop checks the type.
		fields = new JComponent[] {
				BatchReportAddress, BillNumberStartStr, BigFontWidth,
				BKForModify1, BKForModify2, BKForModify3, BKForModify4, BKForModify5,
				BKForModify6, BKForModify7, BKForModify8, BKForModify9, BKForModify10, 
				CustomerFrameBK, CommandBtnFontName, CommandBtnFontSize, CounterModeTablePanelWidth, CustomerFrameLang,
				categoryRow, categoryCol, dishRow, dishCol,
				DefaultFontName, DefaultFontSize, ExpiredWarningDays, HistoryDays, KitchenBillIdx,
				ListViewTableRowHeight, moneySign, MenuBtnFontName, MenuBtnFontSize, NameColWidth,
				OpenDrawerCommand, OnselectFC, OnselectBC, platformCharacters, portionMenuArea, 
				portionCategoryArea, ReportHeaderOfManager, ReportHeaderOfSuperAdmin, serverIp, SelectionFontName, 
				SelectionFontSize, TablePanelBK, TableRowHeight, TableNameFontSize, WaiterOnTableFontSize,
				TimeOnTableFontSize, MoneyOnTableFontSize, ShiftPrintContentRightAmount, NShiftCategoryOrder, StockInCostUpdateMinDiffCents,
				ecoFeeCan, ecoFeeBottle, ecoFeeSingleUseBottle,
				PosThemeScheme
				};
		
		// Both sorts reorder the arrays before anything is added or positioned, so the on-screen
		// order is alphabetical by visible text rather than the order of the lists above.
		sortCheckBoxes();
		// Sorts labels and fields together, keyed on the label text only, so each field keeps its
		// label; sorting the two arrays separately would mismatch them.
		sortLabelFieldPairs();
		
		contentPane = new JPanel();
		scrPane = new JScrollPane(contentPane);
		// With no layout manager, every child stays at zero size until reLayout calls setBounds on
		// it.
		contentPane.setLayout(null);
		
		// Centers the dialog on screen; with a screen width of 1920 the x position is (1920 - 383)
		// / 2 = 768 after integer division. reLayout reads the width set here to size the text
		// fields, so this call must come first.
		this.setBounds((CustOpts.SCRWIDTH - 383) /2, (CustOpts.SCRHEIGHT - 660) /2, 383, 660);
		// The scroll pane, not contentPane, goes into the dialog's own content pane.
		getContentPane().add(scrPane);
		// button components
		contentPane.add(btnCuscmd);
		contentPane.add(btnConfigFile);
		contentPane.add(btnClearAllDemoRecords);
		contentPane.add(replaceCertificate);
		contentPane.add(deleteCertificate);
		contentPane.add(btnShowOffLineLogs);
        contentPane.add(backUpToServer);
        contentPane.add(downlodFromServer);
        
        
        // add UI components into the panel
		for (int i = 0; i < checkBoxes.length; i++) {
			contentPane.add(checkBoxes[i]);
		}
		for (int i = 0; i < labels.length; i++) {
			contentPane.add(labels[i]);
		}
		for (int i = 0; i < fields.length; i++) {
			contentPane.add(fields[i]);
		}
		
		// add action listener
		btnCuscmd.addActionListener(this);
		btnConfigFile.addActionListener(this);
		btnClearAllDemoRecords.addActionListener(this);
		replaceCertificate.addActionListener(this);
		deleteCertificate.addActionListener(this);
		btnShowOffLineLogs.addActionListener(this);
        backUpToServer.addActionListener(this);
        downlodFromServer.addActionListener(this);
        

		
		// Check boxes save on focus loss, not on click, so a toggle is written only once focus
		// moves to another control.
		for (int i = 0; i < checkBoxes.length; i++) {
			checkBoxes[i].addFocusListener(this);
		}
		// Only text fields get the focus listener; the theme combo box is handled through its
		// action listener instead.
		for (int i = 0; i < fields.length; i++) {
            if (fields[i] instanceof JTextField) {
                ((JTextField)fields[i]).addFocusListener(this);
            }
		}
		// Registered before initContent runs, so the setSelectedIndex call there reaches
		// actionPerformed; suppressThemeSelectionEvent stops that call from applying the theme.
		PosThemeScheme.addActionListener(this);
		
		initContent();
		// Layout runs last, once every control exists and holds its loaded value.
		reLayout();
	}

	/**
	 * Copies the stored values into the controls, mostly in the text form the matching focusLost
	 * branch writes back. It saves nothing itself; the guard flag is set at the start and cleared
	 * at the end so the theme combo's event is ignored.
	 */
	private void initContent() {
		suppressThemeSelectionEvent = true;
		BatchReportAddress.setText(BarOption.getBatchReportEmail());
		BillNumberStartStr.setText(BarOption.getBillNumberStartStr());
		BigFontWidth.setText(String.valueOf(BarOption.getBigFontWidth()));
		// Colors are shown as comma-separated red, green and blue decimals, so red 255, green 128,
		// blue 0 appears as 255,128,0.
		Color color = BarOption.getBKForModify(1);
		BKForModify1.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(2);
		BKForModify2.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(3);
		BKForModify3.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(4);
		BKForModify4.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(5);
		BKForModify5.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(6);
		BKForModify6.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(7);
		BKForModify7.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(8);
		BKForModify8.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(9);
		BKForModify9.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getBKForModify(10);
		BKForModify10.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		CustomerFrameBK.setText(BarOption.getCustomerFrameBK());
		// Values from custOps are cast to String here, so these keys are expected to hold String
		// values.
		CommandBtnFontName.setText((String)CustOpts.custOps.getValue("CommandBtnFontName"));
		CommandBtnFontSize.setText((String)CustOpts.custOps.getValue("CommandBtnFontSize"));
		CounterModeTablePanelWidth.setText(String.valueOf(BarOption.getCounterModeTablePanelWidth()));
		CustomerFrameLang.setText(String.valueOf(BarOption.getCustomerFrameLang()));
		DefaultFontName.setText((String)CustOpts.custOps.getValue("DefaultFont"));
		DefaultFontSize.setText((String)CustOpts.custOps.getValue("FontSize"));
		ExpiredWarningDays.setText((String)CustOpts.custOps.getValue("ExpiredWarningDays"));
		HistoryDays.setText(String.valueOf(BarOption.getHistoryDays()));
		// Loads the current kitchen bill index from BarOption, while focusLost saves edits under
		// the custOps key KitchenBillIdx.
		KitchenBillIdx.setText(String.valueOf(BarOption.getCurKitchenBillIdx()));
		ListViewTableRowHeight.setText(String.valueOf(BarOption.getListViewTableRowHeight()));
		platformCharacters.setText(String.valueOf(BarOption.getPlatformCharacters()));
		portionMenuArea.setText(String.valueOf(BarOption.getMenuAreaPortion()));
		// Scheme numbers start at 1 and list indexes at 0: scheme 4 selects index 3, 4 - Warm
		// Amber, and a scheme of 0 or below clamps to index 0.
		PosThemeScheme.setSelectedIndex(Math.max(0, BarOption.getPosThemeScheme() - 1));
		moneySign.setText(BarOption.getMoneySign());
		
		MenuBtnFontName.setText((String)CustOpts.custOps.getValue("MenuBtnFontName"));
		MenuBtnFontSize.setText((String)CustOpts.custOps.getValue("MenuBtnFontSize"));
		// Uses String.valueOf rather than a cast, so a value that is not a String is shown in its
		// toString form, and null shows as the text null.
		NameColWidth.setText(String.valueOf(CustOpts.custOps.getValue("NameColWidth")));
		// The drawer command is an int array shown comma-separated. It is displayed only when it
		// has at least two entries; otherwise the field stays empty.
		int[] ints = BarOption.getOpenDrawerCommand();
		if (ints != null && ints.length > 1) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < ints.length; i++) {
				sb.append(",").append(ints[i]);
			}
			// Each number is appended after a comma, so 1, 2, 3 builds ,1,2,3 and substring(1)
			// drops the first comma to give 1,2,3.
			OpenDrawerCommand.setText(sb.toString().substring(1));
		}
		color = BarOption.getOnselectFC();
		OnselectFC.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		color = BarOption.getOnselectBC();
		OnselectBC.setText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
		ReportHeaderOfManager.setText(BarOption.getReportHeaderOfManager());
		ReportHeaderOfSuperAdmin.setText(BarOption.getReportHeaderOfSuperAdmin());
		serverIp.setText(BarOption.getServerIp());
		SelectionFontName.setText((String)CustOpts.custOps.getValue("SelectionFontName"));
		SelectionFontSize.setText((String)CustOpts.custOps.getValue("SelectionFontSize"));
		TablePanelBK.setText((String)CustOpts.custOps.getValue("TablePanelBK"));
		TableRowHeight.setText(String.valueOf(BarOption.getTableRowHeight()));
		TableNameFontSize.setText(String.valueOf(BarOption.getTableNameFontSize()));
		WaiterOnTableFontSize.setText(String.valueOf(BarOption.getWaiterOnTableFontSize()));
		TimeOnTableFontSize.setText(String.valueOf(BarOption.getTimeOnTableFontSize()));
		MoneyOnTableFontSize.setText(String.valueOf(BarOption.getMoneyOnTableFontSize()));
		
		// Several boxes read getters with other names, such as DisplayVisaAsCredit from isCredit
		// and disCountBeforeTax from isDiscountAffectTax, while focusLost writes them under the
		// custOps keys DisplayVisaAsCredit and DisCountBeforeTax.
		CounterMode.setSelected(BarOption.isCounterMode());
		CloseBatchWithUnclosedTable.setSelected(BarOption.CloseBatchWithUnclosedTable());
		displayWaiterInKitchen.setSelected(BarOption.isDisplayWaiterInKitchen());
		DisplayVisaAsCredit.setSelected(BarOption.isCredit());
		disDishIDInKitchen.setSelected(BarOption.isDisDishIDInKitchen());
		displayBillInKitchen.setSelected(BarOption.isDisplayBillInKitchen());
		deleteTableWhenClose.setSelected(BarOption.isDeleteTableWhenClose());
		disCountBeforeTax.setSelected(BarOption.isDiscountAffectTax());
		pointerInputStyle.setSelected(BarOption.isPointerInputStyle());
		serviceFeeAffectTax.setSelected(BarOption.isServiceFeeAffectTax());
		savePrintInvoiceWhenBilled.setSelected(BarOption.isSavePrintInvoiceWhenBilled());
		pharmacyMode.setSelected(BarOption.isPharmacy());
		trainingMode.setSelected(BarOption.isTrainingMode());
		waiterAllowedToDiscount.setSelected(BarOption.isWaiterAllowedToDiscount());
		waiterAllowedToChangePrice.setSelected(BarOption.isWaiterAllowedToChangePrice());
		multiLineCellRender.setSelected(BarOption.isMultiLineCellRender());
		noticeWhenOvertime.setSelected(BarOption.needNoticeWhenOvertime());
		sameNameForbidden.setSelected(BarOption.isSameNameForbidden());
		showFrameDecoration.setSelected(BarOption.showFrameDecoration());
		showWaiterOnOpennedTable.setSelected(BarOption.showWaiterOnOpennedTable());
		showTimeOnOpennedTable.setSelected(BarOption.showTimeOnOpennedTable());
		showMoneyOnOpennedTable.setSelected(BarOption.showMoneyOnOpennedTable());
		showNumberOnTable.setSelected(BarOption.showNumberOnTable());
		showOrderNoOnBill.setSelected(BarOption.showOrderNoOnBill());
		showPriceOnMenu.setSelected(BarOption.showPriceOnMenu());
		showRecordFromOtherWaiter.setSelected(BarOption.showRecordFromOtherWaiter());
		showTaxNumber.setSelected(BarOption.showTaxNumber());
		showTableOnBill.setSelected(BarOption.showTableOnBill());
		ShowWaiterAndTimeInReport.setSelected(BarOption.isShowWaiterAndTimeInReport());
		HideStoreInfoInReport.setSelected(BarOption.isHideStoreInfoInReport());
		ShowSalesInReport.setSelected(BarOption.isShowSalesInReport());
		ShowPaymentSummaryInReport.setSelected(BarOption.isShowPaymentSummaryInReport());
		ShowWaiterSummaryInReport.setSelected(BarOption.isShowdWaiterSummaryInReport());
		ShowProcessingBill.setSelected(BarOption.isShowProcessingBill());
		showExpiredInSalesHistory.setSelected(BarOption.isShowExpiredInSalesHistory());
		ShowServiceTypeSummaryInReport.setSelected(BarOption.isShowServiceTypeSummaryInReport());
		ShowVoidBillSummaryInReport.setSelected(BarOption.isShowVoidBillSummaryInReport());
		ShowRemovedItemSummaryInReport.setSelected(BarOption.isShowRemovedItemSummaryInReport());
		ShowUnclosedBillInReport.setSelected(BarOption.isShowUnclosedBillInReport());
		showDishSumaryInReport.setSelected(BarOption.isShowDishSumaryInReport());
		showCategorySumaryInReport.setSelected(BarOption.isShowCategorySumaryInReport());
		ShowInvoiceSumaryInReport.setSelected(BarOption.isShowInvoiceSumaryInReport());
		stayAfterSave.setSelected(BarOption.stayAfterSave());
		temporalTableModeAllowed.setSelected(BarOption.isTemparalTableModeAllowed());
		treatPricePromtAsTaxInClude.setSelected(BarOption.isTreatPricePromtAsTaxInclude());
		unclosedBillFirst.setSelected(BarOption.unclosedBillFirst());
		shiftReportStartFromToday.setSelected(BarOption.isShiftReportStartFromToday());
		shiftPrintContentToRight.setSelected(BarOption.isShiftPrintContentToRight());
		showEndShiftDialogOnReturn.setSelected(BarOption.isShowEndShiftDialogOnReturn());
		NShiftCategoryOrder.setText(BarOption.getNShiftCategoryOrder());
		StockInCostUpdateMinDiffCents.setText(String.valueOf(BarOption.getStockInCostUpdateMinDiffCents()));
		// Each container type reads its own stored cents value, shown as a plain integer.
		ecoFeeCan.setText(String.valueOf(BarOption.getEcoFeeCents(EcoFeePolicy.ContainerType.CAN)));
		ecoFeeBottle.setText(String.valueOf(BarOption.getEcoFeeCents(EcoFeePolicy.ContainerType.REFILLABLE_BOTTLE)));
		ecoFeeSingleUseBottle.setText(String.valueOf(BarOption.getEcoFeeCents(EcoFeePolicy.ContainerType.SINGLE_USE_BOTTLE)));
		// Cleared only after the combo box selection above, so from here on a user's pick applies
		// the theme.
		suppressThemeSelectionEvent = false;
	}
	
	/**
	 * Opens the dialog on its own with no parent frame; because the dialog is modal, setVisible
	 * blocks until it is closed.
	 */
	public static void main(String[] args) {
		MoreOptionsDlg dlg = new MoreOptionsDlg(null);
		dlg.setVisible(true);
	}

	/**
	 * Positions every control by hand from top to bottom: the buttons, then each check box, then
	 * rows of a label with its field to the right. Each step reads the previous control's y and
	 * height, so it must run after all controls exist, and it follows array order.
	 */
	private void reLayout() {
		// Each button keeps its preferred size and sits one CustOpts.VER_GAP below the one above
		// it.
		btnCuscmd.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, btnCuscmd.getPreferredSize().width, btnCuscmd.getPreferredSize().height);
		btnConfigFile.setBounds(CustOpts.HOR_GAP, btnCuscmd.getY() + btnCuscmd.getHeight() + CustOpts.VER_GAP, btnConfigFile.getPreferredSize().width, btnConfigFile.getPreferredSize().height);
		btnClearAllDemoRecords.setBounds(CustOpts.HOR_GAP, btnConfigFile.getY() + btnConfigFile.getHeight() + CustOpts.VER_GAP, btnClearAllDemoRecords.getPreferredSize().width, btnClearAllDemoRecords.getPreferredSize().height);
		replaceCertificate.setBounds(CustOpts.HOR_GAP, btnClearAllDemoRecords.getY() + btnClearAllDemoRecords.getHeight() + CustOpts.VER_GAP, replaceCertificate.getPreferredSize().width, replaceCertificate.getPreferredSize().height);
		deleteCertificate.setBounds(CustOpts.HOR_GAP, replaceCertificate.getY() + replaceCertificate.getHeight() + CustOpts.VER_GAP, deleteCertificate.getPreferredSize().width, deleteCertificate.getPreferredSize().height);
		btnShowOffLineLogs.setBounds(CustOpts.HOR_GAP, deleteCertificate.getY() + deleteCertificate.getHeight() + CustOpts.VER_GAP, btnShowOffLineLogs.getPreferredSize().width, btnShowOffLineLogs.getPreferredSize().height);
		backUpToServer.setBounds(CustOpts.HOR_GAP, btnShowOffLineLogs.getY() + btnShowOffLineLogs.getHeight() + CustOpts.VER_GAP, backUpToServer.getPreferredSize().width, backUpToServer.getPreferredSize().height);
		downlodFromServer.setBounds(CustOpts.HOR_GAP, backUpToServer.getY() + backUpToServer.getHeight() + CustOpts.VER_GAP, downlodFromServer.getPreferredSize().width, downlodFromServer.getPreferredSize().height);
				
		// The first check box continues the column below the last button; the rest follow in
		// sorted order.
		checkBoxes[0].setBounds(CustOpts.HOR_GAP, downlodFromServer.getY() + downlodFromServer.getHeight() + CustOpts.VER_GAP, checkBoxes[0].getPreferredSize().width, checkBoxes[0].getPreferredSize().height);
		for (int i = 1; i < checkBoxes.length; i++) {
			checkBoxes[i].setBounds(CustOpts.HOR_GAP, checkBoxes[i - 1].getY() + checkBoxes[i - 1].getHeight() + CustOpts.VER_GAP, checkBoxes[i].getPreferredSize().width, checkBoxes[i].getPreferredSize().height);
		}
		
		// The label column starts 40 pixels below the top of the last check box, not below its
		// bottom, so the visible gap is 40 minus that box's height.
		labels[0].setBounds(CustOpts.HOR_GAP, checkBoxes[checkBoxes.length - 1].getY() + 40, labels[0].getPreferredSize().width, labels[0].getPreferredSize().height);
		for (int i = 1; i < labels.length; i++) {
			labels[i].setBounds(CustOpts.HOR_GAP, labels[i - 1].getY() + labels[i - 1].getHeight() + CustOpts.VER_GAP, labels[i].getPreferredSize().width, labels[i].getPreferredSize().height);
		}
		
		for (int i = 0; i < fields.length; i++) {
			// Each field starts one gap to the right of its label on the same row, and its width
			// shrinks as the label grows: with a 383 wide dialog and a 150 wide label, the field
			// is 383 - 150 - 60 = 173 wide.
			fields[i].setBounds(labels[i].getX() + labels[i].getWidth() + CustOpts.HOR_GAP, labels[i].getY(), getWidth() - labels[i].getWidth() - 60, fields[i].getPreferredSize().height);
		}

        // The preferred height reaches 100 pixels past the top of the last field so the scroll
        // pane can bring the whole list into view; the width stays at the panel's current width.
        contentPane.setPreferredSize(new Dimension(contentPane.getWidth(), fields[fields.length - 1].getY() + 100));
        // Sized 20 pixels narrower and 40 shorter than the dialog, using the bounds set in
        // initComponent.
        scrPane.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, getWidth() - 20, getHeight() - 40);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons and the theme combo box are told apart by comparing the event source; any other
		// source does nothing.
		if (e.getSource() == btnCuscmd) {
			// Hides this modal dialog first, so the next dialog, owned by the main frame, is the
			// one in front.
			this.setVisible(false);
			new CmdBtnsManagerDlg(BarFrame.instance).setVisible(true);
		}
		else if (e.getSource() == btnConfigFile) {
			this.setVisible(false);
			new ConfigEditorDlg(BarFrame.instance).setVisible(true);
		}
		else if (e.getSource() == btnClearAllDemoRecords) {
			// Continues only when the confirm dialog returns 0, the value of
			// JOptionPane.YES_OPTION; any other answer returns without calling cleanDB.
			if (0 != BarUtil.showConfirmDialog(BarFrame.instance, BarFrame.consts.ConfirmDeleteAllRecords(), "WARNING!", JOptionPane.YES_NO_OPTION)) {
				return;
			}
			BarUtil.cleanDB();
		}
		else if (e.getSource() == replaceCertificate) {
			MevUtils.askWebMevToSignTheCertificates("REM");
		}
		else if (e.getSource() == deleteCertificate) {
			MevUtils.askWebMevToDeleteTheCertificates();
		}
		else if (e.getSource() == btnShowOffLineLogs) {
			// Opens the offline log viewer without hiding this dialog, unlike the cuscmd and
			// config buttons.
			OffLineLogsDlg offLineLogsDlg = new OffLineLogsDlg();
			offLineLogsDlg.setVisible(true);
		}
        else if (e.getSource() == backUpToServer) {
			// Writes the current state of these check boxes before syncing, since a box that still
			// has focus has not yet been saved by focusLost.
			flushCloudRelatedOptions();
            CloudProductSyncService.uploadAllConfigTables(BarFrame.instance);
        }
        else if (e.getSource() == downlodFromServer) {
			flushCloudRelatedOptions();
            CloudProductSyncService.downloadAllConfigTables(BarFrame.instance);
        }
        else if (e.getSource() == PosThemeScheme) {
            // Ignores the event fired by setSelectedIndex in initContent, so opening the dialog
            // never rebuilds the frame.
            if (suppressThemeSelectionEvent) return;

            // Converts the list index back to a scheme number: index 1 gives scheme 2, 2 - Dark
            // Business.
            int scheme = PosThemeScheme.getSelectedIndex() + 1;
            BarOption.setPosThemeScheme(scheme);
            // Applies the change at once by rebuilding the main frame; this dialog stays open.
            refreshTheme();
        }
	}

    /**
     * Returns the combo box entries. Their order must match the scheme numbers, because the index
     * plus one is what gets stored.
     */
    private String[] buildThemeOptions() {
        return new String[]{
                "1 - Professional Blue Green",
                "2 - Dark Business",
                "3 - Clean Light",
                "4 - Warm Amber",
                "5 - High Contrast",
                "6 - Cafe Classic",
                "7 - Teal Fresh",
                "8 - Plum Boutique",
                "9 - Olive Market",
                "10 - Steel Sky"
        };
    }

    /**
     * Copies the boxes into a list, sorts them by lowercased text and replaces checkBoxes with a
     * new array. List.sort is stable, so boxes with equal text keep their listed order.
     */
    private void sortCheckBoxes() {
        List<JCheckBox> items = new ArrayList<>();
        for (JCheckBox checkBox : checkBoxes) items.add(checkBox);
        // Lowercasing makes case irrelevant, so showFrameDecoration and ShowSalesInReport compare
        // as showf and shows, and showFrameDecoration comes first.
        items.sort(Comparator.comparing(checkBox -> checkBox.getText().toLowerCase()));
        checkBoxes = items.toArray(new JCheckBox[0]);
    }

    /**
     * Pairs labels[i] with fields[i], sorts the pairs by lowercased label text and writes them
     * back into the same two arrays, so the pairing by index survives the reorder. fields must be
     * at least as long as labels, because it is read at every label index.
     */
    private void sortLabelFieldPairs() {
        List<LabeledField> items = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            items.add(new LabeledField(labels[i], fields[i]));
        }
        items.sort(Comparator.comparing(item -> item.label.getText().toLowerCase()));
        for (int i = 0; i < items.size(); i++) {
            labels[i] = items.get(i).label;
            fields[i] = items.get(i).field;
        }
    }

    /**
     * Holds one label with its field so that both move together during sorting.
     */
    private static final class LabeledField {
        private final JLabel label;
        private final JComponent field;

        private LabeledField(JLabel label, JComponent field) {
            this.label = label;
            this.field = field;
        }
    }

	/**
	 * Saves the pharmacy and expired-history options straight from their check boxes; both sync
	 * buttons call this before CloudProductSyncService runs.
	 */
	private void flushCloudRelatedOptions() {
		BarOption.setIsPharmacy(pharmacyMode.isSelected());
		BarOption.setShowExpiredInSalesHistory(showExpiredInSalesHistory.isSelected());
	}
	
	/**
	 * Nothing happens when focus arrives; all saving waits for focus to leave.
	 */
	@Override
	public void focusGained(FocusEvent e) {
	}

	/**
	 * Saves the one control that lost focus, found by identity. Check boxes store String.valueOf
	 * of their state, true or false. Plain text fields store their raw text. The grid, portion,
	 * shift, stock and ecotax fields parse and range-check first and show InvalidInput on failure.
	 * A source with no branch saves nothing.
	 */
	@Override
	public void focusLost(FocusEvent e) {
		Object o = e.getSource();
		if (o == CounterMode) {
			BarOption.setCounterMode(CounterMode.isSelected());
		}
		else if (o == CloseBatchWithUnclosedTable) {
			// Written as a string, so a checked box stores true under CloseBatchWithUnclosedTable.
			CustOpts.custOps.setKeyAndValue("CloseBatchWithUnclosedTable", String.valueOf(CloseBatchWithUnclosedTable.isSelected()));
		}
		else if (o == displayWaiterInKitchen) {
			BarOption.setIsDisplayWaiterInKitchen(displayWaiterInKitchen.isSelected());
		}
		else if (o == DisplayVisaAsCredit) {
			CustOpts.custOps.setKeyAndValue("DisplayVisaAsCredit", String.valueOf(DisplayVisaAsCredit.isSelected()));
		}
		else if (o == sameNameForbidden) {
			CustOpts.custOps.setKeyAndValue("sameNameForbidden", String.valueOf(sameNameForbidden.isSelected()));
		}
		else if (o == showFrameDecoration) {
			CustOpts.custOps.setKeyAndValue("showFrameDecoration", String.valueOf(showFrameDecoration.isSelected()));
		}
		else if (o == disDishIDInKitchen) {
			CustOpts.custOps.setKeyAndValue("DisDishIDInKitchen", String.valueOf(disDishIDInKitchen.isSelected()));
		}
		else if (o == displayBillInKitchen) {
			CustOpts.custOps.setKeyAndValue("DisplayBillInKitchen", String.valueOf(displayBillInKitchen.isSelected()));
		}
		else if (o == deleteTableWhenClose) {
			CustOpts.custOps.setKeyAndValue("DeleteTableWhenClose", String.valueOf(deleteTableWhenClose.isSelected()));
		}
		else if (o == disCountBeforeTax) {
			CustOpts.custOps.setKeyAndValue("DisCountBeforeTax", String.valueOf(disCountBeforeTax.isSelected()));
		}
		else if (o == pointerInputStyle) {
			CustOpts.custOps.setKeyAndValue("PointerInputStyle", String.valueOf(pointerInputStyle.isSelected()));
		}
		else if (o == serviceFeeAffectTax) {
			CustOpts.custOps.setKeyAndValue("ServiceFeeAffectTax", String.valueOf(serviceFeeAffectTax.isSelected()));
		}
		else if (o == savePrintInvoiceWhenBilled) {
			CustOpts.custOps.setKeyAndValue("SavePrintInvoiceWhenBilled", String.valueOf(savePrintInvoiceWhenBilled.isSelected()));
		}
		else if (o == pharmacyMode) {
			// Goes through BarOption rather than custOps, the same setter that
			// flushCloudRelatedOptions uses.
			BarOption.setIsPharmacy(pharmacyMode.isSelected());
		}
		else if (o == trainingMode) {
			CustOpts.custOps.setKeyAndValue("TrainingMode", String.valueOf(trainingMode.isSelected()));
		}
		else if (o == waiterAllowedToDiscount) {
			CustOpts.custOps.setKeyAndValue("WaiterAllowedToDiscount", String.valueOf(waiterAllowedToDiscount.isSelected()));
		}
		else if (o == waiterAllowedToChangePrice) {
			CustOpts.custOps.setKeyAndValue("WaiterAllowedToChangePrice", String.valueOf(waiterAllowedToChangePrice.isSelected()));
		}
		else if (o == multiLineCellRender) {
			CustOpts.custOps.setKeyAndValue("multiLineCellRender", String.valueOf(multiLineCellRender.isSelected()));
		}
		else if (o == noticeWhenOvertime) {
			CustOpts.custOps.setKeyAndValue("NoticeWhenOvertime", String.valueOf(noticeWhenOvertime.isSelected()));
		}
		else if (o == showWaiterOnOpennedTable) {
			CustOpts.custOps.setKeyAndValue("showWaiterOnOpennedTable", String.valueOf(showWaiterOnOpennedTable.isSelected()));
		}
		else if (o == showTimeOnOpennedTable) {
			CustOpts.custOps.setKeyAndValue("showTimeOnOpennedTable", String.valueOf(showTimeOnOpennedTable.isSelected()));
		}
		else if (o == showMoneyOnOpennedTable) {
			CustOpts.custOps.setKeyAndValue("showMoneyOnOpennedTable", String.valueOf(showMoneyOnOpennedTable.isSelected()));
		}
		else if (o == showNumberOnTable) {
			CustOpts.custOps.setKeyAndValue("showNumberOnTable", String.valueOf(showNumberOnTable.isSelected()));
		}
		else if (o == showPriceOnMenu) {
			CustOpts.custOps.setKeyAndValue("showPriceOnMenu", String.valueOf(showPriceOnMenu.isSelected()));
		}
		else if (o == showRecordFromOtherWaiter) {
			CustOpts.custOps.setKeyAndValue("showRecordFromOtherWaiter", String.valueOf(showRecordFromOtherWaiter.isSelected()));
		}
		else if (o == showTaxNumber) {
			CustOpts.custOps.setKeyAndValue("showTaxNumber", String.valueOf(showTaxNumber.isSelected()));
		}
		else if (o == showOrderNoOnBill) {
			CustOpts.custOps.setKeyAndValue("showOrderNoOnBill", String.valueOf(showOrderNoOnBill.isSelected()));
		}
		else if (o == showTableOnBill) {
			CustOpts.custOps.setKeyAndValue("showTableOnBill", String.valueOf(showTableOnBill.isSelected()));
		}
		else if (o == ShowWaiterAndTimeInReport) {
			CustOpts.custOps.setKeyAndValue("ShowWaiterAndTimeInReport", String.valueOf(ShowWaiterAndTimeInReport.isSelected()));
		}
		else if (o == HideStoreInfoInReport) {
			// Stored inverted under a Show key: checking Hide stores false under
			// ShowStoreInfoInReport, and unchecking it stores true.
			CustOpts.custOps.setKeyAndValue("ShowStoreInfoInReport", String.valueOf(!HideStoreInfoInReport.isSelected()));
		}
		else if (o == ShowSalesInReport) {
			CustOpts.custOps.setKeyAndValue("ShowSalesInReport", String.valueOf(ShowSalesInReport.isSelected()));
		}
		else if (o == ShowPaymentSummaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowPaymentSummaryInReport", String.valueOf(ShowPaymentSummaryInReport.isSelected()));
		}
		else if (o == ShowWaiterSummaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowWaiterSummaryInReport", String.valueOf(ShowWaiterSummaryInReport.isSelected()));
		}
		else if (o == ShowProcessingBill) {
			CustOpts.custOps.setKeyAndValue("ShowProcessingBill", String.valueOf(ShowProcessingBill.isSelected()));
		}
		else if (o == showExpiredInSalesHistory) {
			BarOption.setShowExpiredInSalesHistory(showExpiredInSalesHistory.isSelected());
		}
		else if (o == ShowServiceTypeSummaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowServiceTypeSummaryInReport", String.valueOf(ShowServiceTypeSummaryInReport.isSelected()));
		}
		else if (o == ShowVoidBillSummaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowVoidBillSummaryInReport", String.valueOf(ShowVoidBillSummaryInReport.isSelected()));
		}
		else if (o == ShowRemovedItemSummaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowRemovedItemSummaryInReport", String.valueOf(ShowRemovedItemSummaryInReport.isSelected()));
		}
		else if (o == ShowUnclosedBillInReport) {
			CustOpts.custOps.setKeyAndValue("ShowUnclosedBillInReport", String.valueOf(ShowUnclosedBillInReport.isSelected()));
		}
		else if (o == showDishSumaryInReport) {
			CustOpts.custOps.setKeyAndValue("showDishSumaryInReport", String.valueOf(showDishSumaryInReport.isSelected()));
		}
		else if (o == showCategorySumaryInReport) {
			CustOpts.custOps.setKeyAndValue("showCategorySumaryInReport", String.valueOf(showCategorySumaryInReport.isSelected()));
		}
		else if (o == ShowInvoiceSumaryInReport) {
			CustOpts.custOps.setKeyAndValue("ShowInvoiceSumaryInReport", String.valueOf(ShowInvoiceSumaryInReport.isSelected()));
		}
		else if (o == stayAfterSave) {
			CustOpts.custOps.setKeyAndValue("stayAfterSave", String.valueOf(stayAfterSave.isSelected()));
		}
		else if (o == temporalTableModeAllowed) {
			BarOption.setTemparalTableModeAllowed(temporalTableModeAllowed.isSelected());
		}
		else if (o == treatPricePromtAsTaxInClude) {
			BarOption.setTreatPricePromtAsTaxInclude(treatPricePromtAsTaxInClude.isSelected());
		}
		else if (o == unclosedBillFirst) {
			BarOption.setUnclosedBillFirst(unclosedBillFirst.isSelected());
		}
		else if (o == shiftReportStartFromToday) {
			BarOption.setShiftReportStartFromToday(shiftReportStartFromToday.isSelected());
		}
		else if (o == shiftPrintContentToRight) {
			BarOption.setShiftPrintContentToRight(shiftPrintContentToRight.isSelected());
		}
		else if (o == showEndShiftDialogOnReturn) {
			BarOption.setShowEndShiftDialogOnReturn(showEndShiftDialogOnReturn.isSelected());
		}
		else if (o == BatchReportAddress) {
			// Stored under the key MUER rather than under the field name.
			CustOpts.custOps.setKeyAndValue("MUER", BatchReportAddress.getText());
		}
		else if (o == BigFontWidth) {
			CustOpts.custOps.setKeyAndValue("BigFontWidth", BigFontWidth.getText());
		}
		else if (o == BillNumberStartStr) {
			CustOpts.custOps.setKeyAndValue("BillNumberStartStr", BillNumberStartStr.getText());
		}
		else if (o == BKForModify1) {
			CustOpts.custOps.setKeyAndValue("BKForModify1", BKForModify1.getText());
		}
		else if (o == BKForModify2) {
			CustOpts.custOps.setKeyAndValue("BKForModify2", BKForModify2.getText());
		}
		else if (o == BKForModify3) {
			CustOpts.custOps.setKeyAndValue("BKForModify3", BKForModify3.getText());
		}
		else if (o == BKForModify4) {
			CustOpts.custOps.setKeyAndValue("BKForModify4", BKForModify4.getText());
		}
		else if (o == BKForModify5) {
			CustOpts.custOps.setKeyAndValue("BKForModify5", BKForModify5.getText());
		}
		else if (o == BKForModify6) {
			CustOpts.custOps.setKeyAndValue("BKForModify6", BKForModify6.getText());
		}
		else if (o == BKForModify7) {
			CustOpts.custOps.setKeyAndValue("BKForModify7", BKForModify7.getText());
		}
		else if (o == BKForModify8) {
			CustOpts.custOps.setKeyAndValue("BKForModify8", BKForModify8.getText());
		}
		else if (o == BKForModify9) {
			CustOpts.custOps.setKeyAndValue("BKForModify9", BKForModify9.getText());
		}
		else if (o == BKForModify10) {
			CustOpts.custOps.setKeyAndValue("BKForModify10", BKForModify10.getText());
		}
		else if (o == CustomerFrameBK) {
			CustOpts.custOps.setKeyAndValue("CustomerFrameBK", CustomerFrameBK.getText());
		}
		else if (o == CommandBtnFontName) {
			// The custom font cache is cleared before the refresh so the new name is read; then
			// every frame panel is revalidated and repainted to show it.
			CustOpts.custOps.setKeyAndValue("CommandBtnFontName", CommandBtnFontName.getText());
			BarOption.clearCmdCustFontCache();
			CmdBtnsManagerDlg.refreshCommandButtonFonts();
			refreshCommandButtonPanels();
		}
		else if (o == CommandBtnFontSize) {
			CustOpts.custOps.setKeyAndValue("CommandBtnFontSize", CommandBtnFontSize.getText());
			BarOption.clearCmdCustFontCache();
			CmdBtnsManagerDlg.refreshCommandButtonFonts();
			refreshCommandButtonPanels();
		}
		else if (o == CounterModeTablePanelWidth) {
			CustOpts.custOps.setKeyAndValue("CounterModeTablePanelWidth", CounterModeTablePanelWidth.getText());
		}
		else if (o == CustomerFrameLang) {
			CustOpts.custOps.setKeyAndValue("CustomerFrameLang", CustomerFrameLang.getText());
		}
		else if (o == DefaultFontName) {
			// The key DefaultFont differs from the field name, and DefaultFontSize below uses the
			// key FontSize.
			CustOpts.custOps.setKeyAndValue("DefaultFont", DefaultFontName.getText());
		}
		else if (o == DefaultFontSize) {
			CustOpts.custOps.setKeyAndValue("FontSize", DefaultFontSize.getText());
		}
		else if (o == ExpiredWarningDays) {
			// Stored as the text of the number, since initContent reads it back as a String. Empty or
			// non-numeric input throws NumberFormatException here, and nothing is stored.
			CustOpts.custOps.setKeyAndValue("ExpiredWarningDays", String.valueOf(Integer.valueOf(ExpiredWarningDays.getText())));
		}
		else if (o == HistoryDays) {
			CustOpts.custOps.setKeyAndValue("HistoryDays", HistoryDays.getText());
		}
		else if (o == KitchenBillIdx) {
			// Edited text goes to custOps under KitchenBillIdx, not through BarOption.
			CustOpts.custOps.setKeyAndValue("KitchenBillIdx", KitchenBillIdx.getText());
		}
		else if (o == ListViewTableRowHeight) {
			CustOpts.custOps.setKeyAndValue("ListViewTableRowHeight", ListViewTableRowHeight.getText());
		}
		else if (o == platformCharacters) {
			BarOption.setPlatformCharacters(platformCharacters.getText());
		}
		else if (o == portionMenuArea) {
			// Accepts a decimal from 0 to 1 inclusive: 0.6 is stored, while 1.5, or text that is
			// not a number, shows InvalidInput and stores nothing.
			Float portion;
			try {
				portion = Float.valueOf(portionMenuArea.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			if (portion < 0 || portion > 1) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			// Stores the text as typed rather than the parsed Float, so 0.60 stays 0.60. Then the
			// sales panel at index 2 is rebuilt and the setting panel at index 3 is laid out again
			// to show the new portion.
			BarOption.setMenuAreaPortion(portionMenuArea.getText());
			((SalesPanel)BarFrame.instance.panels[2]).initComponent();
			((SettingPanel)BarFrame.instance.panels[3]).reLayout();
		}
		else if (o == categoryRow) {
			// The four grid sizes are checked the same way: Integer.valueOf, which rejects
			// surrounding spaces, then a range check, then the raw text is stored and
			// BarFrame.menuPanel is rebuilt. Category rows allow 1 to 6, so 6 is kept and 7 is
			// refused.
			int num;
			try {
				num = Integer.valueOf(categoryRow.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			if (num < 1 || num > 6) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			BarOption.setCategoryRow(categoryRow.getText());
			BarFrame.menuPanel.initComponent();
		}
		else if (o == categoryCol) {
			int num;
			try {
				num = Integer.valueOf(categoryCol.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			// Category columns allow 1 to 16.
			if (num < 1 || num > 16) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			BarOption.setCategoryCol(categoryCol.getText());
			BarFrame.menuPanel.initComponent();
		}
		else if (o == dishRow) {
			int num;
			try {
				num = Integer.valueOf(dishRow.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			// Dish rows allow 1 to 7.
			if (num < 1 || num > 7) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			BarOption.setDishRow(dishRow.getText());
			BarFrame.menuPanel.initComponent();
		}
		else if (o == dishCol) {
			int num;
			try {
				num = Integer.valueOf(dishCol.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			// Dish columns allow 1 to 16.
			if (num < 1 || num > 16) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			BarOption.setDishCol(dishCol.getText());
			BarFrame.menuPanel.initComponent();
		}
		else if (o == portionCategoryArea) {
			// Same 0 to 1 rule as portionMenuArea, but only the menu panel is rebuilt afterwards.
			Float num;
			try {
				num = Float.valueOf(portionCategoryArea.getText());
			} catch (Exception exp) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			if (num < 0 || num > 1) {
				BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
				return;
			}
			BarOption.setCategoryAreaPortion(portionCategoryArea.getText());
			BarFrame.menuPanel.initComponent();
		}
		else if (o == moneySign) {
			CustOpts.custOps.setKeyAndValue("moneySign", moneySign.getText());
		}
		else if (o == MenuBtnFontName) {
			CustOpts.custOps.setKeyAndValue("MenuBtnFontName", MenuBtnFontName.getText());
		}
		else if (o == MenuBtnFontSize) {
			CustOpts.custOps.setKeyAndValue("MenuBtnFontSize", MenuBtnFontSize.getText());
		}
		else if (o == NameColWidth) {
			CustOpts.custOps.setKeyAndValue("NameColWidth", NameColWidth.getText());
		}
		else if (o == OpenDrawerCommand) {
			// Stored as the typed comma-separated text, the same form initContent shows.
			CustOpts.custOps.setKeyAndValue("OpenDrawerCommand", OpenDrawerCommand.getText());
		}
		else if (o == OnselectFC) {
			CustOpts.custOps.setKeyAndValue("OnselectFC", OnselectFC.getText());
		}
		else if (o == OnselectBC) {
			CustOpts.custOps.setKeyAndValue("OnselectBC", OnselectBC.getText());
		}
		else if (o == ReportHeaderOfManager) {
			CustOpts.custOps.setKeyAndValue("ReportHeaderOfManager", ReportHeaderOfManager.getText());
		}
		else if (o == ReportHeaderOfSuperAdmin) {
			CustOpts.custOps.setKeyAndValue("ReportHeaderOfSuperAdmin", ReportHeaderOfSuperAdmin.getText());
		}
		else if (o == serverIp) {
			CustOpts.custOps.setKeyAndValue("serverIp", serverIp.getText());
		}
		else if (o == SelectionFontName) {
			CustOpts.custOps.setKeyAndValue("SelectionFontName", SelectionFontName.getText());
		}
		else if (o == SelectionFontSize) {
			CustOpts.custOps.setKeyAndValue("SelectionFontSize", SelectionFontSize.getText());
		}
		else if (o == TablePanelBK) {
			CustOpts.custOps.setKeyAndValue("TablePanelBK", TablePanelBK.getText());
		}
		else if (o == TableRowHeight) {
			CustOpts.custOps.setKeyAndValue("TableRowHeight", TableRowHeight.getText());
		}
		else if (o == TableNameFontSize) {
			CustOpts.custOps.setKeyAndValue("TableNameFontSize", TableNameFontSize.getText());
		}
		else if (o == WaiterOnTableFontSize) {
			CustOpts.custOps.setKeyAndValue("WaiterOnTableFontSize", WaiterOnTableFontSize.getText());
		}
		else if (o == TimeOnTableFontSize) {
			CustOpts.custOps.setKeyAndValue("TimeOnTableFontSize", TimeOnTableFontSize.getText());
		}
		else if (o == MoneyOnTableFontSize) {
			CustOpts.custOps.setKeyAndValue("MoneyOnTableFontSize", MoneyOnTableFontSize.getText());
		}
		else if (o == ShiftPrintContentRightAmount) {
			// Trims before parsing and stores the normalized number, so 007 typed with spaces
			// around it is saved as 7. Values outside 0 to 200 are thrown as
			// IllegalArgumentException so that they reach the same catch as a parse failure.
			try {
				int amount = Integer.parseInt(ShiftPrintContentRightAmount.getText().trim());
				if (amount < 0 || amount > 200) {
					throw new IllegalArgumentException();
				}
				BarOption.setShiftPrintContentRightAmount(String.valueOf(amount));
			} catch (Exception exp) {
				BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
				// Focus is pulled back and the text selected so the entry can be corrected; the
				// rejected text stays in the field.
				ShiftPrintContentRightAmount.requestFocus();
				ShiftPrintContentRightAmount.selectAll();
			}
		}
		else if (o == NShiftCategoryOrder) {
			// Passed to BarOption as typed, without parsing.
			BarOption.setNShiftCategoryOrder(NShiftCategoryOrder.getText());
		}
		else if (o == StockInCostUpdateMinDiffCents) {
			// Same pattern with a range of 0 to 999 cents, so 1000 is refused.
			try {
				int cents = Integer.parseInt(StockInCostUpdateMinDiffCents.getText().trim());
				if (cents < 0 || cents > 999) {
					throw new IllegalArgumentException();
				}
				BarOption.setStockInCostUpdateMinDiffCents(String.valueOf(cents));
			} catch (Exception exp) {
				BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
				// On failure the field is first reset to the stored value, then focus returns to
				// it.
				StockInCostUpdateMinDiffCents.setText(String.valueOf(BarOption.getStockInCostUpdateMinDiffCents()));
				StockInCostUpdateMinDiffCents.requestFocus();
				StockInCostUpdateMinDiffCents.selectAll();
			}
		}
		else if (o == ecoFeeCan || o == ecoFeeBottle || o == ecoFeeSingleUseBottle) {
			// All three ecotax fields share one branch; the container type follows from which
			// field lost focus.
			JTextField field = (JTextField) o;
			EcoFeePolicy.ContainerType type = o == ecoFeeCan ? EcoFeePolicy.ContainerType.CAN
					: (o == ecoFeeBottle ? EcoFeePolicy.ContainerType.REFILLABLE_BOTTLE
					: EcoFeePolicy.ContainerType.SINGLE_USE_BOTTLE);
			// parseCents receives -1 as its fallback, and any negative result is treated as
			// invalid.
			int cents = EcoFeePolicy.parseCents(field.getText(), -1);
			if (cents < 0) {
				BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
				// Invalid input restores the stored cents for this type and refocuses the field.
				field.setText(String.valueOf(BarOption.getEcoFeeCents(type)));
				field.requestFocus();
				field.selectAll();
				return;
			}
			BarOption.setEcoFeeCents(type, String.valueOf(cents));
			// Replaces the typed text with the plain cents number just stored.
			field.setText(String.valueOf(cents));
		}
	}

	/**
	 * Rebuilds the main frame with the newly stored theme and then returns to the panel that was
	 * showing before.
	 */
	private void refreshTheme() {
		// Read before the rebuild changes the current panel, so the earlier panel can be restored
		// afterwards.
		int currentMode = BarFrame.instance.curPanelIdx;
		// Set after the rebuild, whose own switchMode(0) would use the flag up.
		BarFrame.instance.initComponent();
		// ignoreLogin is set only when the saved panel index is 3, just before switching back.
		if (currentMode == 3) {
			BarFrame.instance.ignoreLogin = true;
		}
		BarFrame.instance.switchMode(currentMode);
	}

	/**
	 * Revalidates and repaints every non-null panel of the main frame so the command buttons pick
	 * up the new font; it returns at once when there is no frame instance or panel array.
	 */
	private void refreshCommandButtonPanels() {
		if (BarFrame.instance == null || BarFrame.instance.panels == null) {
			return;
		}
		for (int i = 0; i < BarFrame.instance.panels.length; i++) {
			if (BarFrame.instance.panels[i] != null) {
				BarFrame.instance.panels[i].revalidate();
				BarFrame.instance.panels[i].repaint();
			}
		}
	}
	
	/**
	 * Field initializers run before the constructor body, so initComponent replaces all four
	 * arrays; these starting sizes do not limit how many controls the dialog holds.
	 */
	JButton[] btns = new JButton[4];
	JCheckBox[] checkBoxes = new JCheckBox[31];
	/**
	 * labels and fields must end up the same length and in matching order, because reLayout and
	 * sortLabelFieldPairs index both with the same i.
	 */
	JLabel[] labels = new JLabel[35];
	JComponent[] fields = new JComponent[35]; 
}
