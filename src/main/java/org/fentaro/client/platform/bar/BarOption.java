package org.fentaro.client.platform.bar;

import java.awt.Color;
import java.awt.Font;
import java.sql.SQLException;

import org.fentaro.client.platform.bar.net.cloudsync.CloudSyncSupport;
import org.fentaro.client.platform.cascustomize.CustOpts;

/** The POS options: static getters and setters over the settings store CustOpts.custOps. */
public class BarOption {
	// A key written by MoreOptionsDlg is read under that same key. Other keys are the method name
	// without its "is"/"get"/"set"/"setIs" prefix (isDepanneur: "Depanneur"); a getter without such
	// a prefix uses its own name (hasDrawer: "hasDrawer"). Booleans are stored as "true"/"false"
	// text and read as false when absent. Setters only put the value; the caller saves.
	private BarOption() {}

	/** Font of the number pad keys. */
	public static Font lessBigFont = new Font("Arial", Font.PLAIN, 24);

	private static Font cmdCustFont;

	// ====== mode, licence, identity ======

	public static boolean isDepanneur() { return bool("Depanneur"); }

	/** True until the first-init marker of this licence is in the local META table. */
	public static boolean isFirstInit() { return CloudSyncSupport.isFirstInit(); }

	public static void markFirstInitDone() throws SQLException { CloudSyncSupport.markInitDone(); }

	public static boolean isCounterMode() { return bool("CounterMode"); }
	public static void setCounterMode(boolean b) { put("CounterMode", b); }

	public static boolean isSingleUser() { return bool("SingleUser"); }

	public static boolean isTrainingMode() { return bool("TrainingMode"); }

	public static boolean isPharmacy() { return bool("Pharmacy"); }
	public static void setIsPharmacy(boolean b) { put("Pharmacy", b); }

	public static boolean isPreviewAndReceiptMode() { return bool("PreviewAndReceiptMode"); }

	public static boolean isDebugMode() { return bool("DebugMode"); }

	public static boolean hasDrawer() { return bool("hasDrawer"); }

	/** The stored licence (the account's person id), or null when none. */
	public static String getLicense() { return str("License", null); }
	public static void setLicense(String license) { CustOpts.custOps.setKeyAndValue("License", license); }

	public static void setActivateTimeLeft(String millis) { CustOpts.custOps.setKeyAndValue("ActivateTimeLeft", millis); }

	public static void setLastSuccessStr(String millis) { CustOpts.custOps.setKeyAndValue("LastSuccessStr", millis); }

	public static void setBillHeadInfo(String info) { CustOpts.custOps.setKeyAndValue("BillHeadInfo", info); }

	public static String getShopName() { return str("ShopName", ""); }

	/** The sync server base URL, or null when unset (blank or the text "null"). */
	public static String getServerHost() {
		String host = str("serverHost", null);
		return host == null || host.trim().isEmpty() || "null".equalsIgnoreCase(host.trim()) ? null : host;
	}

	public static String getServerIp() { return str("serverIp", ""); }

	/** The base URL of the shared product image library. */
	public static String getImageHost() { return str("imageHost", "https://shop.example/"); }

	/** The base URL of the weather forecast service of the customer display. */
	public static String getWeatherHost() { return str("weatherHost", "https://api.open-meteo.com/"); }

	public static String getCertifiedDeviceId() { return str("deviceid", null); }

	public static String getIdSignedToAikaPos() { return str("idSev", null); }

	public static String getCertifiedVersion() { return str("idVers", null); }

	public static String getCertificateSerialNumberSRS() { return str("certificateSerialNumberSRS", null); }

	public static boolean uploadSales() { return bool("uploadsales"); }
	public static String uploadSalesRawValue() { return str("uploadsales", null); }

	public static boolean downloadSales() { return bool("downloadsales"); }
	public static String downloadSalesRawValue() { return str("downloadsales", null); }

	// ====== money, tax, business day ======

	/** GST rate in percent. */
	public static float getGST() { return floatValue("GST", 5f); }

	/** QST rate in percent. */
	public static float getQST() { return floatValue("QST", 9.975f); }

	public static String getMoneySign() { return str("moneySign", "$"); }

	/** Start of the business day, "HH:mm:ss". */
	public static String getStartTime() {
		String time = str("StartTime", "");
		return time.trim().isEmpty() ? "00:00:00" : time.trim();
	}

	public static boolean isDiscountAffectTax() { return bool("DisCountBeforeTax"); }

	public static boolean isServiceFeeAffectTax() { return bool("ServiceFeeAffectTax"); }

	public static boolean isClearFeeTaxable() { return bool("ClearFeeTaxable"); }

	public static boolean isTreatPricePromtAsTaxInclude() { return bool("TreatPricePromtAsTaxInclude"); }
	public static void setTreatPricePromtAsTaxInclude(boolean b) { put("TreatPricePromtAsTaxInclude", b); }

	/** Eco fee cents per container of this type, 0-999, else the type's default. */
	public static int getEcoFeeCents(EcoFeePolicy.ContainerType type) {
		return EcoFeePolicy.parseCents(str("EcoFeeCents_" + type.name(), null), type.defaultCents);
	}
	public static void setEcoFeeCents(EcoFeePolicy.ContainerType type, String cents) {
		CustOpts.custOps.setKeyAndValue("EcoFeeCents_" + type.name(), cents);
	}

	/** 0-999 cents. */
	public static int getStockInCostUpdateMinDiffCents() { return intValue("StockInCostUpdateMinDiffCents", 0, 0, 999); }
	public static void setStockInCostUpdateMinDiffCents(String cents) { CustOpts.custOps.setKeyAndValue("StockInCostUpdateMinDiffCents", cents); }

	public static boolean isCredit() { return bool("DisplayVisaAsCredit"); }

	public static String getBillNumberStartStr() { return str("BillNumberStartStr", ""); }

	public static int getCurKitchenBillIdx() { return intValue("KitchenBillIdx", 1); }

	/** Returns the current kitchen bill index, then stores and saves the next one. */
	public static synchronized int popKitchenBillIdx() {
		int idx = getCurKitchenBillIdx();
		CustOpts.custOps.setKeyAndValue("KitchenBillIdx", String.valueOf(idx + 1));
		CustOpts.custOps.saveData();
		return idx;
	}

	public static String getBatchReportEmail() { return str("MUER", ""); }

	// ====== permissions, behaviour ======

	public static boolean isWaiterAllowedToDiscount() { return bool("WaiterAllowedToDiscount"); }

	public static boolean isWaiterAllowedToChangePrice() { return bool("WaiterAllowedToChangePrice"); }

	public static boolean isNeedLoginBeforeReport() { return bool("NeedLoginBeforeReport"); }

	public static boolean showRecordFromOtherWaiter() { return bool("showRecordFromOtherWaiter"); }

	public static boolean CloseBatchWithUnclosedTable() { return bool("CloseBatchWithUnclosedTable"); }

	public static boolean isSavePrintInvoiceWhenBilled() { return bool("SavePrintInvoiceWhenBilled"); }

	public static boolean stayAfterSave() { return bool("stayAfterSave"); }

	public static boolean isShiftReportStartFromToday() { return bool("ShiftReportStartFromToday"); }
	public static void setShiftReportStartFromToday(boolean b) { put("ShiftReportStartFromToday", b); }

	public static boolean isShowEndShiftDialogOnReturn() { return bool("ShowEndShiftDialogOnReturn"); }
	public static void setShowEndShiftDialogOnReturn(boolean b) { put("ShowEndShiftDialogOnReturn", b); }

	public static boolean isTemparalTableModeAllowed() { return bool("TemparalTableModeAllowed"); }
	public static void setTemparalTableModeAllowed(boolean b) { put("TemparalTableModeAllowed", b); }

	public static boolean unclosedBillFirst() { return bool("unclosedBillFirst"); }
	public static void setUnclosedBillFirst(boolean b) { put("unclosedBillFirst", b); }

	public static boolean isDeleteTableWhenClose() { return bool("DeleteTableWhenClose"); }

	public static boolean isSameNameForbidden() { return bool("sameNameForbidden"); }

	public static boolean needNoticeWhenOvertime() { return bool("NoticeWhenOvertime"); }

	public static boolean isPointerInputStyle() { return bool("PointerInputStyle"); }

	public static boolean isDisDishIDInKitchen() { return bool("DisDishIDInKitchen"); }

	public static boolean isDisplayBillInKitchen() { return bool("DisplayBillInKitchen"); }

	public static boolean isDisplayWaiterInKitchen() { return bool("DisplayWaiterInKitchen"); }
	public static void setIsDisplayWaiterInKitchen(boolean b) { put("DisplayWaiterInKitchen", b); }

	public static boolean isShowExpiredInSalesHistory() { return bool("ShowExpiredInSalesHistory"); }
	public static void setShowExpiredInSalesHistory(boolean b) { put("ShowExpiredInSalesHistory", b); }

	public static boolean isShowProcessingBill() { return bool("ShowProcessingBill"); }

	// ====== reports ======

	public static boolean isShowWaiterAndTimeInReport() { return bool("ShowWaiterAndTimeInReport"); }

	/** MoreOptionsDlg stores the inverse under ShowStoreInfoInReport; the store info shows when unset. */
	public static boolean isHideStoreInfoInReport() {
		Object v = CustOpts.custOps.getValue("ShowStoreInfoInReport");
		return v != null && "false".equalsIgnoreCase(String.valueOf(v).trim());
	}

	public static boolean isShowSalesInReport() { return bool("ShowSalesInReport"); }

	public static boolean isShowPaymentSummaryInReport() { return bool("ShowPaymentSummaryInReport"); }

	public static boolean isShowdWaiterSummaryInReport() { return bool("ShowWaiterSummaryInReport"); }

	public static boolean isShowServiceTypeSummaryInReport() { return bool("ShowServiceTypeSummaryInReport"); }

	public static boolean isShowVoidBillSummaryInReport() { return bool("ShowVoidBillSummaryInReport"); }

	public static boolean isShowRemovedItemSummaryInReport() { return bool("ShowRemovedItemSummaryInReport"); }

	public static boolean isShowUnclosedBillInReport() { return bool("ShowUnclosedBillInReport"); }

	public static boolean isShowDishSumaryInReport() { return bool("showDishSumaryInReport"); }

	public static boolean isShowCategorySumaryInReport() { return bool("showCategorySumaryInReport"); }

	public static boolean isShowInvoiceSumaryInReport() { return bool("ShowInvoiceSumaryInReport"); }

	public static boolean isGroupProductSaleByCategoryInReport() { return bool("GroupProductSaleByCategoryInReport"); }

	public static String getReportHeaderOfManager() { return str("ReportHeaderOfManager", ""); }

	public static String getReportHeaderOfSuperAdmin() { return str("ReportHeaderOfSuperAdmin", ""); }

	public static String getNShiftCategoryOrder() { return str("NShiftCategoryOrder", ""); }
	public static void setNShiftCategoryOrder(String order) { CustOpts.custOps.setKeyAndValue("NShiftCategoryOrder", order); }

	public static int getHistoryDays() { return intValue("HistoryDays", 7); }

	/** Leading table-id characters that mark delivery-platform orders. */
	public static String getPlatformCharacters() { return str("PlatformCharacters", ""); }
	public static void setPlatformCharacters(String chars) { CustOpts.custOps.setKeyAndValue("PlatformCharacters", chars); }

	// ====== printing, drawer ======

	/** Bytes sent to open the cash drawer, from a comma list; ESC p 0 25 250 when unset or unreadable. */
	public static int[] getOpenDrawerCommand() {
		String text = str("OpenDrawerCommand", "");
		try {
			String[] parts = text.split(",");
			int[] cmd = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				cmd[i] = Integer.parseInt(parts[i].trim());
			}
			return cmd;
		} catch (NumberFormatException e) {
			return new int[] { 27, 112, 0, 25, 250 };
		}
	}

	public static String getCharset() { return str("Charset", "GBK"); }

	/** The receipt font; Songti 12, the font the receipt image is drawn with, when unset. */
	public static Font getBillFont() { return font("BillFontName", "BillFontSize", "Songti", 12); }

	public static int getPrinterMinWaiTime() { return intValue("PrinterMinWaiTime", 0); }

	public static boolean isShiftPrintContentToRight() { return bool("ShiftPrintContentToRight"); }
	public static void setShiftPrintContentToRight(boolean b) { put("ShiftPrintContentToRight", b); }

	/** 0-200 dots. */
	public static int getShiftPrintContentRightAmount() { return intValue("ShiftPrintContentRightAmount", 0, 0, 200); }
	public static void setShiftPrintContentRightAmount(String amount) { CustOpts.custOps.setKeyAndValue("ShiftPrintContentRightAmount", amount); }

	// ====== layout, look ======

	/** 1-6. */
	public static int getCategoryRow() { return intValue("CategoryRow", 2, 1, 6); }
	public static void setCategoryRow(String rows) { CustOpts.custOps.setKeyAndValue("CategoryRow", rows); }

	/** 1-16. */
	public static int getCategoryCol() { return intValue("CategoryCol", 6, 1, 16); }
	public static void setCategoryCol(String cols) { CustOpts.custOps.setKeyAndValue("CategoryCol", cols); }

	/** 1-7. */
	public static int getDishRow() { return intValue("DishRow", 5, 1, 7); }
	public static void setDishRow(String rows) { CustOpts.custOps.setKeyAndValue("DishRow", rows); }

	/** 1-16. */
	public static int getDishCol() { return intValue("DishCol", 6, 1, 16); }
	public static void setDishCol(String cols) { CustOpts.custOps.setKeyAndValue("DishCol", cols); }

	/** Share of the sales screen width given to the menu area, 0-1. */
	public static float getMenuAreaPortion() { return portion("MenuAreaPortion", 0.6f); }
	public static void setMenuAreaPortion(String portion) { CustOpts.custOps.setKeyAndValue("MenuAreaPortion", portion); }

	/** Share of the menu area given to the categories, 0-1. */
	public static float getCategoryAreaPortion() { return portion("CategoryAreaPortion", 0.3f); }
	public static void setCategoryAreaPortion(String portion) { CustOpts.custOps.setKeyAndValue("CategoryAreaPortion", portion); }

	/** The theme scheme number as stored (1 when unset). */
	public static int getPosThemeScheme() { return intValue("PosThemeScheme", 1); }
	public static void setPosThemeScheme(int scheme) { CustOpts.custOps.setKeyAndValue("PosThemeScheme", String.valueOf(scheme)); }

	/** The background colour stored as "r,g,b" under "BK" + name, or null when unset. */
	public static Color getBK(String name) { return color("BK" + name, null); }

	/** Background of modification button i (1-10), "r,g,b" under "BKForModify" + i. */
	public static Color getBKForModify(int i) { return color("BKForModify" + i, new Color(230, 230, 230)); }

	public static Color getOnselectFC() { return color("OnselectFC", Color.WHITE); }

	public static Color getOnselectBC() { return color("OnselectBC", new Color(0, 120, 215)); }

	public static Font getMenuCustFont() { return font("MenuBtnFontName", "MenuBtnFontSize", "Arial", 16); }

	public static Font getCmdCustFont() {
		if (cmdCustFont == null) {
			cmdCustFont = font("CommandBtnFontName", "CommandBtnFontSize", "Arial", 14);
		}
		return cmdCustFont;
	}

	public static void clearCmdCustFontCache() { cmdCustFont = null; }

	public static Font getSelectionFont() { return font("SelectionFontName", "SelectionFontSize", "Arial", 16); }

	public static int getBigFontWidth() { return intValue("BigFontWidth", 0); }

	public static int getTableRowHeight() { return intValue("TableRowHeight", 30, 1, Integer.MAX_VALUE); }

	public static int getListViewTableRowHeight() { return intValue("ListViewTableRowHeight", 30, 1, Integer.MAX_VALUE); }

	public static int getTableNameFontSize() { return intValue("TableNameFontSize", 16); }

	public static int getWaiterOnTableFontSize() { return intValue("WaiterOnTableFontSize", 12); }

	public static int getTimeOnTableFontSize() { return intValue("TimeOnTableFontSize", 12); }

	public static int getMoneyOnTableFontSize() { return intValue("MoneyOnTableFontSize", 12); }

	public static int getCounterModeTablePanelWidth() { return intValue("CounterModeTablePanelWidth", 200); }

	public static boolean showFrameDecoration() { return bool("showFrameDecoration"); }

	public static boolean showWaiterOnOpennedTable() { return bool("showWaiterOnOpennedTable"); }

	public static boolean showTimeOnOpennedTable() { return bool("showTimeOnOpennedTable"); }

	public static boolean showMoneyOnOpennedTable() { return bool("showMoneyOnOpennedTable"); }

	public static boolean showNumberOnTable() { return bool("showNumberOnTable"); }

	public static boolean showOrderNoOnBill() { return bool("showOrderNoOnBill"); }

	public static boolean showPriceOnMenu() { return bool("showPriceOnMenu"); }

	public static boolean showTaxNumber() { return bool("showTaxNumber"); }

	public static boolean showTableOnBill() { return bool("showTableOnBill"); }

	public static boolean isMultiLineCellRender() { return bool("multiLineCellRender"); }

	// ====== customer display ======

	/** 0 French, 1 English, 2 Chinese. */
	public static int getCustomerFrameLang() { return intValue("CustomerFrameLang", 1); }

	/** Path of the fallback advert image; also the file-name prefix of the ads. */
	public static String getCustomerFrameBK() { return str("CustomerFrameBK", ""); }

	public static int getCustomerFrameColWidth() { return intValue("CustomerFrameColWidth", 200); }

	/** X of the clock; negative centres it. */
	public static int getCustomerFrameClockDspX() { return intValue("CustomerFrameClockDspX", -1); }

	// ====== reading and writing values ======

	private static void put(String key, boolean b) {
		CustOpts.custOps.setKeyAndValue(key, String.valueOf(b));
	}

	private static String str(String key, String def) {
		Object v = CustOpts.custOps.getValue(key);
		return v == null ? def : String.valueOf(v);
	}

	private static boolean bool(String key) {
		return "true".equalsIgnoreCase(str(key, "").trim());
	}

	private static int intValue(String key, int def) {
		return intValue(key, def, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	/** The stored integer when it parses and lies in min..max, else def. */
	private static int intValue(String key, int def, int min, int max) {
		try {
			int v = Integer.parseInt(str(key, "").trim());
			return v >= min && v <= max ? v : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static float floatValue(String key, float def) {
		try {
			return Float.parseFloat(str(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** The stored fraction when it parses and lies in 0..1, else def. */
	private static float portion(String key, float def) {
		float v = floatValue(key, def);
		return v >= 0 && v <= 1 ? v : def;
	}

	/** "r,g,b" as a Color, or def when unset or unreadable. */
	private static Color color(String key, Color def) {
		String[] rgb = str(key, "").split(",");
		if (rgb.length != 3) return def;
		try {
			return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	private static Font font(String nameKey, String sizeKey, String defName, int defSize) {
		String name = str(nameKey, "").trim();
		return new Font(name.isEmpty() ? defName : name, Font.PLAIN, intValue(sizeKey, defSize, 1, Integer.MAX_VALUE));
	}
}
