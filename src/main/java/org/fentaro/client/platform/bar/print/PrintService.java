package org.fentaro.client.platform.bar.print;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.print.DocFlavor;
import javax.print.attribute.HashPrintRequestAttributeSet;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.i18n.BarDlgConst;
import org.fentaro.client.platform.bar.model.Bill;
import org.fentaro.client.platform.bar.model.Category;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.net.bean.Hardware;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.web_srm.MevUtils;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/** Formats bills, receipts, refunds and reports as text lines and queues them for their printer. */
public class PrintService {
    /**
     * All categories, filled by MenuPanel when it loads them; ReportUtil reads their profit rates
     * from report threads, so the list is copy-on-write.
     */
    public static List<Category> allCategory = new CopyOnWriteArrayList<Category>();

    /** Every print job goes through this one worker; a failed job waits for "Printer Retry". */
    public static final PrinterJobQueue jobQueue = new PrinterJobQueue(PrintService::send);

    /** Paper feed before the cut. With "cut" these are the 9 characters a report preview drops. */
    private static final String FEED = "\n\n\n\n\n\n";

    private PrintService() {}

    /**
     * Prints the bill to the customer before payment (a stock plan, status 51/52/61/62, prints as
     * its plan). changedSinceLastPrint false (nothing changed since the bill was last printed)
     * marks the print as a copy.
     */
    public static void printTemporaryBill(BillPanel billPanel, ArrayList<Dish> dishes, boolean changedSinceLastPrint) {
        String ip = billPrinterIp();
        if (ip == null) return;
        jobQueue.submit(ip, toJob(formatTemporaryBill(billPanel, dishes, changedSinceLastPrint)));
        MevUtils.addBillToBatch(billPanel, dishes, changedSinceLastPrint);
    }

    /** The lines of the bill as printTemporaryBill prints them, without line ends or printer commands. */
    public static ArrayList<String> formatContentForBill(String printerIp, BillPanel billPanel) {
        return formatTemporaryBill(billPanel, billPanel.getOrderedDishAry(), true);
    }

    /**
     * Prints the receipt of a paid bill: its lines and totals, then (when withPayments) the tenders,
     * tip and change read from its BILL row. isCopy marks it as a copy; cut false leaves the paper
     * uncut after it.
     */
    public static void printReceipt(BillPanel billPanel, boolean isCopy, boolean withPayments, boolean cut) {
        String ip = billPrinterIp();
        if (ip == null) return;
        BarDlgConst consts = BarFrame.consts;
        BillRecord record = BillRecord.load(billPanel.getBillID());
        ArrayList<String> lines = new ArrayList<>();
        Content content = content(consts.BILL(), record, billPanel.getBillID(), billPanel.getOrderedDishAry());
        addHead(lines, content, isCopy, record.index);
        addDishes(lines, content.getDishes());
        addTotals(lines, billPanel);
        if (withPayments) {
            int width = BarUtil.getPreferedWidth();
            String cashLabel = record.otherReceived == null || record.otherReceived.isEmpty() ? consts.CASH() : record.otherReceived;
            addAmount(lines, cashLabel, record.cash, width);
            addAmount(lines, consts.DEBIT(), record.debit, width);
            addAmount(lines, BarOption.isCredit() ? consts.CREDIT() : consts.VISA(), record.visa, width);
            addAmount(lines, consts.MASTER(), record.master, width);
            addAmount(lines, consts.Tip(), record.tip, width);
            addAmount(lines, consts.Changes(), Math.abs(record.cashback), width);
        }
        ArrayList<String> job = toJob(lines);
        if (!cut) job.remove(job.size() - 1);
        jobQueue.submit(ip, job);
    }

    /**
     * Prints a refund of refundCents (negative) for bill billIndex. voidsPaidBill true (a paid bill
     * paid again) lists the lines of the receipt it cancels; otherwise the items taken off the bill,
     * if any, are listed.
     */
    public static void printRefund(BillPanel billPanel, int refundCents, String billIndex, boolean voidsPaidBill) {
        String ip = billPrinterIp();
        if (ip == null) return;
        BarDlgConst consts = BarFrame.consts;
        BillRecord record = BillRecord.load(billPanel.getBillID());
        ArrayList<String> lines = new ArrayList<>();
        Content content = content(consts.Refund(), record, billPanel.getBillID(),
                voidsPaidBill ? billPanel.getOrderedDishAry() : billPanel.getRemovedDishAry());
        addHead(lines, content, false, billIndex);
        addDishes(lines, content.getDishes());
        lines.add(BarUtil.getSeperatorLine(0));
        lines.add(line(consts.Total(), BarUtil.formatMoney(refundCents / 100.0), BarUtil.getPreferedWidth()));
        jobQueue.submit(ip, toJob(lines));
    }

    /** Sends the report (as formatContentForReport made it) to the printer at ip. */
    public static void printReport(String ip, List<String> formatted) {
        if (ip == null || ip.trim().isEmpty()) {
            HardwareNotice.missing();
            return;
        }
        jobQueue.submit(ip, formatted);
    }

    /**
     * The sales report of bills in the order of its sections (each an entry, shown as the BarOption
     * report options choose), ending with the feed and "cut".
     */
    public static List<String> formatContentForReport(ArrayList<Bill> bills, String ip, String start, String end,
            String batchId, boolean onlyMine) {
        int width = BarUtil.getPreferedWidth();
        BarDlgConst consts = BarFrame.consts;
        ArrayList<String> out = new ArrayList<>();

        StringBuilder head = new StringBuilder("\n");
        if (!BarOption.isHideStoreInfoInReport() && !BarOption.getShopName().isEmpty()) {
            head.append(center(BarOption.getShopName(), width)).append("\n");
        }
        String managerHead = LoginDlg.getUSERTYPE() > 2 ? BarOption.getReportHeaderOfSuperAdmin()
                : LoginDlg.getUSERTYPE() == 2 ? BarOption.getReportHeaderOfManager() : "";
        if (!managerHead.isEmpty()) head.append(center(managerHead, width)).append("\n");
        head.append(center(consts.SaleReport(), width)).append("\n");
        head.append(BarUtil.getSeperatorLine(0, width)).append("\n");
        head.append(consts.FROM()).append(": ").append(start).append("\n");
        head.append(consts.TO()).append(": ").append(end).append("\n");
        if (batchId != null && !batchId.trim().isEmpty()) head.append("Batch: ").append(batchId.trim()).append("\n");
        if (onlyMine || BarOption.isShowWaiterAndTimeInReport()) {
            head.append(consts.Operator()).append(": ").append(LoginDlg.USERNAME).append("\n");
            head.append(BarUtil.df.format(new Date())).append("\n");
        }
        out.add(head.toString());

        ReportUtil.ReportData ctx = null;
        try {
            ctx = aggregate(bills);
        } catch (Exception e) {
            ErrorUtil.write(e);
            out.add("Report unavailable: " + e.getMessage() + "\n");
        }
        if (BarOption.isShowSalesInReport() && ctx != null) out.add(salesSummary(ctx, width));
        if (BarOption.isShowPaymentSummaryInReport() || BarOption.isShowdWaiterSummaryInReport()) {
            pushPaymentAndWaiterSummaryForReport(out, bills, width);
        }
        if (BarOption.isShowServiceTypeSummaryInReport()) out.add(serviceTypeSummary(bills, width));
        if (BarOption.isShowCategorySumaryInReport()) ReportUtil.pushSalesProfitByCategory(out, width, ctx);
        if (BarOption.isShowDishSumaryInReport()) ReportUtil.pushSalesProfitByProduct(out, bills, width);
        if (BarOption.isShowInvoiceSumaryInReport()) out.add(invoiceSummary(bills, width));
        ReportUtil.pushOverviewSummaryForReport(out, bills, width, ctx);
        out.add(FEED);
        out.add(PrintUtil.CUT);
        return out;
    }

    /**
     * Adds one entry: "Number", "Total avant taxes", "GST" and "QST" of the sales, then "====", then
     * the refunds (negative) in a "Transaction (Refund)" block closed by "====".
     */
    public static void pushSalesSummary(ArrayList<String> strAryFR, ArrayList<Bill> bills, int width) {
        try {
            strAryFR.add(salesSummary(aggregate(bills), width));
        } catch (Exception e) {
            ErrorUtil.write(e);
            strAryFR.add("Sales summary unavailable: " + e.getMessage() + "\n");
        }
    }

    /**
     * Adds one entry: the tenders, the sales of each waiter (when the option shows them), and last,
     * after a "-" separator, the number of payment transactions.
     */
    public static void pushPaymentAndWaiterSummaryForReport(ArrayList<String> strAryFR, ArrayList<Bill> bills, int width) {
        BarDlgConst consts = BarFrame.consts;
        String sep = BarUtil.getSeperatorLine(1, width);
        long cash = 0, debit = 0, visa = 0, master = 0, tip = 0, change = 0;
        int payTxn = 0;
        Map<String, Long> other = new LinkedHashMap<>();
        Map<String, long[]> byWaiter = new LinkedHashMap<>();
        for (Bill b : bills) {
            boolean isOther = b.getOtherReceived() != null && !b.getOtherReceived().isEmpty();
            if (isOther) other.merge(b.getOtherReceived(), (long) b.getCashReceived(), Long::sum);
            else cash += b.getCashReceived();
            debit += b.getDebitReceived();
            visa += b.getVisaReceived();
            master += b.getMasterReceived();
            tip += b.getTip();
            change += Math.abs(b.getCashback());
            long received = b.getCashReceived() - Math.abs(b.getCashback()) + b.getDebitReceived() + b.getVisaReceived()
                    + b.getMasterReceived();
            if (b.getCashReceived() != 0 || b.getDebitReceived() != 0 || b.getVisaReceived() != 0
                    || b.getMasterReceived() != 0 || b.getCashback() != 0) {
                payTxn++;
            }
            long[] w = byWaiter.computeIfAbsent(String.valueOf(b.getEmployeeName()), k -> new long[2]);
            w[0]++;
            w[1] += received;
        }

        StringBuilder sb = new StringBuilder("\n");
        sb.append(center("Payment Summary", width)).append("\n").append(sep).append("\n");
        sb.append(line(consts.CASH(), BarUtil.formatMoney(cash / 100.0), width)).append("\n");
        sb.append(line(consts.DEBIT(), BarUtil.formatMoney(debit / 100.0), width)).append("\n");
        sb.append(line(BarOption.isCredit() ? consts.CREDIT() : consts.VISA(), BarUtil.formatMoney(visa / 100.0), width)).append("\n");
        sb.append(line(consts.MASTER(), BarUtil.formatMoney(master / 100.0), width)).append("\n");
        for (Map.Entry<String, Long> e : other.entrySet()) {
            sb.append(line(e.getKey(), BarUtil.formatMoney(e.getValue() / 100.0), width)).append("\n");
        }
        sb.append(line(consts.Tip(), BarUtil.formatMoney(tip / 100.0), width)).append("\n");
        sb.append(line(consts.Changes(), BarUtil.formatMoney(change / 100.0), width)).append("\n");
        if (BarOption.isShowdWaiterSummaryInReport()) {
            sb.append(sep).append("\n").append(center("Waiter Summary", width)).append("\n");
            for (Map.Entry<String, long[]> e : byWaiter.entrySet()) {
                sb.append(line(e.getKey() + " (" + e.getValue()[0] + ")", BarUtil.formatMoney(e.getValue()[1] / 100.0), width)).append("\n");
            }
        }
        sb.append(sep).append("\n");
        sb.append(payTxn).append(" Transactions\n");
        strAryFR.add(sb.toString());
    }

    // ====================== sending ======================

    /** The IP of the bill printer (the first one), or null after a "not configured" notice. */
    private static String billPrinterIp() {
        Hardware[] printers = BarFrame.menuPanel == null ? new Hardware[0] : BarFrame.menuPanel.getPrinters();
        if (printers.length == 0 || printers[0].getIp() == null || printers[0].getIp().trim().isEmpty()) {
            HardwareNotice.missing();
            return null;
        }
        return printers[0].getIp().trim();
    }

    /** The lines with their line ends, then the feed and the cut. */
    private static ArrayList<String> toJob(List<String> lines) {
        ArrayList<String> job = new ArrayList<>();
        for (String s : lines) job.add(s + "\n");
        job.add(FEED);
        job.add(PrintUtil.CUT);
        return job;
    }

    /**
     * The queue's sender, by the printer's HARDWARE IP: "mev" the OS printer driver, "serial2" the
     * first serial port, a host raw ESC/POS on port 9100. False (and a notice naming the printer)
     * when the job did not go out.
     */
    static boolean send(String printer, List<String> content) {
        String result;
        if ("mev".equalsIgnoreCase(printer)) {
            result = printThroughOSdriver(content);
        } else if ("serial2".equalsIgnoreCase(printer)) {
            result = PrintUtil.doSerialPrint(content);
        } else {
            result = PrintUtil.doWebSocketPrint(printer, content);
        }
        if (result == null) {
            HardwareNotice.failed(printer);
            return false;
        }
        return true;
    }

    /** The text of the job drawn as an image for the OS printer (and kept as a PDF); commands are dropped. */
    private static String printThroughOSdriver(List<String> content) {
        PrintUtil.checkPrinter(DocFlavor.INPUT_STREAM.PNG, new HashPrintRequestAttributeSet());
        if (PrintUtil.defaultService == null) return null;
        StringBuilder text = new StringBuilder();
        for (String s : content) {
            if (!PrintUtil.CUT.equals(s.trim()) && !"BigFont".equals(s) && !"NormalFont".equals(s) && !"Command.BEEP".equals(s)) {
                text.append(s);
            }
        }
        return PrintUtil.combinedPrint(text.toString(), null, null);
    }

    // ====================== bills ======================

    private static ArrayList<String> formatTemporaryBill(BillPanel billPanel, ArrayList<Dish> dishes, boolean changedSinceLastPrint) {
        BarDlgConst consts = BarFrame.consts;
        int status = billPanel.getStatus();
        boolean plan = status == 51 || status == 52 || status == 61 || status == 62;
        String title = plan ? (status == 51 || status == 61 ? consts.STOCK_IN() : consts.Refund()) : consts.TEMPORARY_BILL();
        BillRecord record = BillRecord.load(billPanel.getBillID());
        ArrayList<String> lines = new ArrayList<>();
        Content content = content(BarUtil.removeHTMLTAG(title), record, billPanel.getBillID(), dishes);
        addHead(lines, content, !plan && !changedSinceLastPrint, record.index);
        addDishes(lines, content.getDishes());
        addTotals(lines, billPanel);
        return lines;
    }

    /** The fields of a print: its title (type), the bill's table, its id (invoice), now, the operator. */
    private static Content content(String title, BillRecord record, int billId, ArrayList<Dish> dishes) {
        return new Content().setType(title).setTable(record.table).setInvoice(String.valueOf(billId))
                .setTime(BarUtil.df.format(new Date())).setWaiter(LoginDlg.USERNAME).setDishes(dishes);
    }

    /** Shop, title, "copy", then table, client, bill index, invoice number, operator and time. */
    private static void addHead(ArrayList<String> lines, Content content, boolean isCopy, String billIndex) {
        String table = content.getTable();
        BarDlgConst consts = BarFrame.consts;
        int width = BarUtil.getPreferedWidth();
        if (!BarOption.getShopName().isEmpty()) lines.add(center(BarOption.getShopName(), width));
        Object headInfo = CustOpts.custOps.getValue("BillHeadInfo");
        if (headInfo != null && !String.valueOf(headInfo).trim().isEmpty()) {
            for (String s : String.valueOf(headInfo).split("\n")) lines.add(center(s.trim(), width));
        }
        lines.add(center(content.getType(), width));
        if (isCopy) lines.add(center(consts.Copy(), width));
        lines.add(BarUtil.getSeperatorLine(0));
        if (BarOption.showTableOnBill() && table != null) lines.add(consts.TABLE() + ": " + table);
        if (table != null) {
            String client = PrintUtil.findClientInfoByTableName(table);
            if (!client.isEmpty()) for (String s : client.split("\n")) lines.add(s);
        }
        lines.add(line(consts.Bill() + ": " + billIndex,
                BarOption.showOrderNoOnBill() ? consts.InvoiceIdx() + " #" + content.getInvoice() : "", width));
        if (content.getWaiter() != null) lines.add(consts.Operator() + ": " + content.getWaiter());
        lines.add(content.getTime());
        lines.add(BarUtil.getSeperatorLine(1));
    }

    /** One line per dish, "Nx name ... total", and the dish discount under it. */
    private static void addDishes(ArrayList<String> lines, List<Dish> dishes) {
        int width = BarUtil.getPreferedWidth();
        for (Dish dish : dishes) {
            int qty = BarUtil.extractRealQty(dish.getNum());
            String name = BarUtil.removeHTMLTAG(dish.getLanguage(2));
            String total = BarUtil.formatMoney(dish.getTotalPrice() / 100.0);
            // "x" and the space after it: 2 characters besides the name, the count and the total
            int pad = width - 2 - name.length() - PrintUtil.getNumberStrLength(qty, total);
            if (pad >= 1) {
                lines.add(qty + "x " + name + BarUtil.generateString(pad, " ") + total);
            } else {
                lines.add(qty + "x " + name);
                lines.add(line("", total, width));
            }
            if (dish.getDiscount() != 0) {
                lines.add(line("  " + BarFrame.consts.Discount(), "-" + BarUtil.formatMoney(dish.getDiscount() / 100.0), width));
            }
        }
    }

    /** The totals as the bill panel shows them. */
    private static void addTotals(ArrayList<String> lines, BillPanel billPanel) {
        BarDlgConst consts = BarFrame.consts;
        int width = BarUtil.getPreferedWidth();
        lines.add(BarUtil.getSeperatorLine(1));
        lines.add(line(consts.Subtotal(), BarUtil.formatMoney(billPanel.subTotal / 100.0), width));
        if (billPanel.discount != 0) {
            lines.add(line(consts.Discount(), "-" + BarUtil.formatMoney(billPanel.discount / 100.0), width));
        }
        int fees = billPanel.serviceFee + billPanel.bottleFee + billPanel.clearFee;
        if (fees != 0) lines.add(line(consts.ServiceFee(), BarUtil.formatMoney(fees / 100.0), width));
        lines.add(line("GST", BarUtil.formatMoney(billPanel.gst / 100.0), width));
        lines.add(line("QST", BarUtil.formatMoney(billPanel.qst / 100.0), width));
        lines.add(BarUtil.getSeperatorLine(0));
        lines.add(line(consts.Total(), BarUtil.formatMoney(billPanel.totalOnBill / 100.0), width));
    }

    private static void addAmount(ArrayList<String> lines, String label, int cents, int width) {
        if (cents != 0) lines.add(line(label, BarUtil.formatMoney(cents / 100.0), width));
    }

    /** The BILL row columns a print shows. */
    private static final class BillRecord {
        String table, index, otherReceived;
        int cash, debit, visa, master, tip, cashback;

        static BillRecord load(int billId) {
            BillRecord r = new BillRecord();
            try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(
                    "SELECT TABLEID, BILLINDEX, CASHRECEIVED, DEBITRECEIVED, VISARECEIVED, MASTERRECEIVED, OTHERRECEIVED, TIP, CASHBACK FROM BILL WHERE ID = ?")) {
                ps.setInt(1, billId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        r.table = rs.getString("TABLEID");
                        r.index = rs.getString("BILLINDEX");
                        r.cash = rs.getInt("CASHRECEIVED");
                        r.debit = rs.getInt("DEBITRECEIVED");
                        r.visa = rs.getInt("VISARECEIVED");
                        r.master = rs.getInt("MASTERRECEIVED");
                        r.otherReceived = rs.getString("OTHERRECEIVED");
                        r.tip = rs.getInt("TIP");
                        r.cashback = rs.getInt("CASHBACK");
                    }
                }
            } catch (SQLException e) {
                ErrorUtil.write(e);
            }
            return r;
        }
    }

    // ====================== reports ======================

    private static ReportUtil.ReportData aggregate(List<Bill> bills) throws SQLException {
        ReportUtil.ReportData ctx = new ReportUtil.ReportData();
        ctx.bills.putAll(ReportUtil.preloadBills(bills));
        ctx.linesByBill.putAll(ReportUtil.preloadLinesByBills(ctx.bills.values()));
        ReportUtil.aggregateAll(ctx);
        return ctx;
    }

    private static String salesSummary(ReportUtil.ReportData ctx, int width) {
        String sep0 = BarUtil.getSeperatorLine(0, width);
        StringBuilder sb = new StringBuilder("\n");
        sb.append(center("Sales Summary", width)).append("\n").append(BarUtil.getSeperatorLine(1, width)).append("\n");
        // The totals are the gross sales (a refund bill keeps its lines); the refund block follows.
        sb.append(line("Number", String.valueOf(ctx.salesCount), width)).append("\n");
        sb.append(line("Total avant taxes", BarUtil.formatMoney(ctx.subTotalCents / 100.0), width)).append("\n");
        sb.append(line("GST", BarUtil.formatMoney(ctx.gstCents / 100.0), width)).append("\n");
        sb.append(line("QST", BarUtil.formatMoney(ctx.qstCents / 100.0), width)).append("\n");
        sb.append(sep0).append("\n");
        if (ctx.refundCount > 0) {
            sb.append(line("Transaction (Refund)", String.valueOf(ctx.refundCount), width)).append("\n");
            sb.append(line("Total avant taxes", BarUtil.formatMoney(-ctx.refundNetCents / 100.0), width)).append("\n");
            sb.append(line("GST", BarUtil.formatMoney(-ctx.refundGstCents / 100.0), width)).append("\n");
            sb.append(line("QST", BarUtil.formatMoney(-ctx.refundQstCents / 100.0), width)).append("\n");
            sb.append(sep0).append("\n");
        }
        return sb.toString();
    }

    private static String serviceTypeSummary(List<Bill> bills, int width) {
        StringBuilder sb = new StringBuilder("\n");
        sb.append(center("Service Type Summary", width)).append("\n").append(BarUtil.getSeperatorLine(1, width)).append("\n");
        try {
            for (Map.Entry<String, long[]> e : ReportUtil.buildReportData(bills).serviceTypeSales.entrySet()) {
                sb.append(line(e.getKey() + " (" + e.getValue()[0] + ")", BarUtil.formatMoney(e.getValue()[1] / 100.0), width)).append("\n");
            }
        } catch (SQLException e) {
            sb.append("Service type summary unavailable: ").append(e.getMessage()).append("\n");
        }
        return sb.toString();
    }

    private static String invoiceSummary(List<Bill> bills, int width) {
        StringBuilder sb = new StringBuilder("\n");
        sb.append(center("Invoice Summary", width)).append("\n").append(BarUtil.getSeperatorLine(1, width)).append("\n");
        for (Bill b : bills) {
            String total = (b.getStatus() < 0 ? "-" : "") + BarUtil.formatMoney(b.getTotal());
            sb.append(line("#" + b.getId() + " " + b.getCreateTime(), total, width)).append("\n");
        }
        return sb.toString();
    }

    // ====================== text ======================

    /** text centred in width by spaces on the left (unchanged when wider). */
    private static String center(String text, int width) {
        return BarUtil.generateString((width - text.length()) / 2, " ") + text;
    }

    /** left, spaces, then right ending at width, at least one space between; left alone when right is empty. */
    private static String line(String left, String right, int width) {
        if (right.isEmpty()) return left;
        return left + BarUtil.generateString(Math.max(1, width - left.length() - right.length()), " ") + right;
    }
}
