/*
 * Opens a cash drawer and applies the stock effects of sales, refunds and stock moves to the
 * product table. The public entry points copy the dish list and pass it to runTransactionAsync.
 * Its daemon thread opens the drawer, updates stock, can complete the bill on the Swing thread and
 * can apply a VIP change; it logs each step's cost and failure, and a failure does not stop the
 * later steps. The per-dish stock pass tries, in turn, a shelf refill from the buffer, a package
 * split, a whole-case pull and a base-product charge before falling back to a plain deduction.
 * Alcohol units moved onto the shelf are then paid against the shortage counters of same-group
 * products, which are matched through normalized names.
 */
package org.fentaro.client.platform.bar.action;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.todo.InventoryTodoReminder;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.vip.VipArService;
import org.fentaro.client.platform.bar.print.Command;
import org.fentaro.client.platform.bar.print.HardwareNotice;
import org.fentaro.client.platform.bar.print.PrintUtil;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBConnecter;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_OpenDrawer implements SamActionListener {
    /**
     * Counts stock and drawer work still running. Each async thread adds one from before it starts
     * until its run ends, and each static stock update adds one around its database work, so the
     * value can exceed one when the two overlap.
     */
    private static final AtomicInteger ACTIVE_TRANSACTIONS = new AtomicInteger();

    /**
     * Lazily created single instance; the constructor is private, so getInstance is the only way
     * to obtain one.
     */
    private static Cmd_OpenDrawer instance;

    /**
     * True while any async transaction or synchronous stock update is still counted in
     * ACTIVE_TRANSACTIONS.
     */
    public static boolean hasActiveTransactions() {
        return ACTIVE_TRANSACTIONS.get() != 0;
    }

    /**
     * Selects the stock path in the worker thread: REFUND adds stock back, SALE always deducts,
     * and MANUAL deducts only when shouldUpdateStockForStatus accepts the bill status.
     */
    public enum TransactionType {
        MANUAL, SALE, REFUND
    }

    private ISButton sourceBtn;

    private Cmd_OpenDrawer() {
    }

    public static Cmd_OpenDrawer getInstance() {
        if (instance == null) {
            instance = new Cmd_OpenDrawer();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    /**
     * Button handler. Panel index 2 must hold a SalesPanel or the cast fails. A bill in status 51
     * takes the separate path below. Any other bill runs a MANUAL transaction off the calling
     * thread that opens the drawer, completes the bill on the Swing thread and applies the VIP
     * change.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        SalesPanel salesPanel = ((SalesPanel) BarFrame.instance.panels[2]);
        BillPanel billPanel = salesPanel.billPanel;
        if (billPanel.getStatus() == 51) {
            acceptStockInPlanWithOpenDrawer(billPanel);
            return;
        }

        this.runTransactionAsync(billPanel.getBillID(), new ArrayList<>(billPanel.getOrderedDishAry()), billPanel.getStatus(), TransactionType.MANUAL, true, true, true);
    }

    /**
     * The bill id and a copy of the dishes are read before completeCurrentBill, but the status is
     * read after it, so the worker gets the original items with the post-completion status.
     * Completion and the VIP step are not requested again. actionAfterBillClosed runs at once on
     * this thread without waiting for the worker's drawer and stock work.
     */
    private void acceptStockInPlanWithOpenDrawer(BillPanel billPanel) {
        final int billId = billPanel.getBillID();
        final List<Dish> dishes = new ArrayList<>(billPanel.getOrderedDishAry());

        BarFrame.instance.completeCurrentBill();
        int completedStatus = billPanel.getStatus();

        this.runTransactionAsync(billId, dishes, completedStatus, TransactionType.MANUAL, false, false, true);

        BarFrame.instance.actionAfterBillClosed();
    }

    /**
     * Used only for MANUAL transactions. Negative statuses and the three listed values skip the
     * stock update; every other status, 0 included, lets it run. For example, status 1000, which
     * openDrawerOnlyAsync uses, returns false.
     */
    private boolean shouldUpdateStockForStatus(int billStatus) {
        if (billStatus < 0) {
            return false;
        }

        if (billStatus == 500 || billStatus == 1000 || billStatus == 100) {
            return false;
        }

        return true;
    }

    /**
     * Returns at once on a null panel. Otherwise it runs a SALE that opens the drawer and deducts
     * stock, leaving bill completion and VIP handling to the caller.
     */
    public void finalizeSaleAfterPayment(BillPanel billPanel) {
        if (billPanel == null) {
            return;
        }

        this.runTransactionAsync(billPanel != null ? billPanel.getBillID() : -1, new ArrayList<>(billPanel.getOrderedDishAry()), billPanel.getStatus(), TransactionType.SALE, false, false, true);
    }

    /**
     * Same as the four-argument form, with the drawer opening requested.
     */
    public void finalizeSaleAfterPayment(int billId, List<Dish> dishes, int billStatus) {
        finalizeSaleAfterPayment(billId, dishes, billStatus, true);
    }

    /**
     * Runs a SALE on a copy of the given list, so later changes to the caller's list do not reach
     * the worker; passing false for openDrawerRequested gives the stock deduction alone.
     */
    public void finalizeSaleAfterPayment(int billId, List<Dish> dishes, int billStatus, boolean openDrawerRequested) {
        this.runTransactionAsync(billId, new ArrayList<>(dishes), billStatus, TransactionType.SALE, false, false, openDrawerRequested);
    }

    /**
     * Runs the SALE stock deduction synchronously on the calling thread, with no drawer, timing
     * logs or VIP step. SQLExceptions are caught and printed inside the called method rather than
     * reaching the caller.
     */
    public void finalizeSaleInventoryAfterPayment(int billId, List<Dish> dishes, int billStatus) {
        updateProductStockAndStatus(new ArrayList(dishes), billStatus, false, billId);
    }

    /**
     * Opens the drawer with no bill: id -1, no dishes and status 1000. shouldUpdateStockForStatus
     * rejects that status, and the stock method would return at once on the empty list anyway.
     */
    public void openDrawerOnlyAsync() {
        this.runTransactionAsync(-1, new ArrayList<>(), 1000, TransactionType.MANUAL, false, false, true);
    }

    /**
     * Refund path: status 60 together with REFUND makes the worker add the dishes' quantities back
     * instead of deducting them. A null panel gives bill id -1, which makes readStockMoveType
     * return null.
     */
    public void finalizeRefundAfterRecording(BillPanel billPanel, List<Dish> refundDishes) {
        this.runTransactionAsync(billPanel != null ? billPanel.getBillID() : -1, new ArrayList<>(refundDishes), 60, TransactionType.REFUND, false, false, true);
    }

    /**
     * Every async path goes through here. The drawer key is resolved on the calling thread. One
     * daemon thread then runs, in order: drawer, stock update, optional bill completion via
     * invokeAndWait, and optional VIP update. Each step has its own try/catch, so a drawer or
     * database failure is logged and the later steps still run.
     */
    private void runTransactionAsync(int billId, List<Dish> dishes, int billStatus, TransactionType txType, boolean completeBillRequested, boolean applyVipRequested, boolean openDrawerRequested) {
        String key = resolveDrawerKey(openDrawerRequested);

        // If openDrawer is requested but no drawer key exists
        if (openDrawerRequested && BarOption.hasDrawer()) {
            if (key == null || key.trim().isEmpty()) {
                HardwareNotice.missing();
            }
        }

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long t0 = System.currentTimeMillis();
                    L.i("CMD_OpenDrawer", "START txType=" + txType + ", billId=" + billId
                            + ", billStatus=" + billStatus + ", key=" + key);

                    // The key is checked again here because the earlier missing-key notice does
                    // not stop the thread. Without a key the drawer step is skipped and only the
                    // stock step and later steps run.
                    if (openDrawerRequested && BarOption.hasDrawer() && key != null && !key.trim().isEmpty()) {
                        long tOpen0 = System.currentTimeMillis();

                        try {
                            openDrawerHardware(key);
                        } catch (Exception exp) {
                            L.e("CMD_OpenDrawer", "openDrawerHardware", exp);
                            HardwareNotice.failed("cash drawer");
                        } finally {
                            L.i("CMD_OpenDrawer", "openDrawerHardware cost="
                                    + (System.currentTimeMillis() - tOpen0) + "ms");
                        }
                    }

                    long tStock0 = System.currentTimeMillis();

                    try {
                        if (txType == TransactionType.REFUND) {
                            updateProductStockAndStatus(dishes, billStatus, true, billId);
                        } else if (txType == TransactionType.SALE) {
                            updateProductStockAndStatus(dishes, billStatus, false, billId);
                        } else {
                            if (shouldUpdateStockForStatus(billStatus)) {
                                updateProductStockAndStatus(dishes, billStatus, false, billId);
                            } else {
                                L.i("CMD_OpenDrawer", "skip updateProductStockAndStatus for txType="
                                        + txType + ", billStatus=" + billStatus);
                            }
                        }
                    } catch (Exception exp) {
                        L.e("CMD_OpenDrawer", "updateProductStockAndStatus", exp);
                    } finally {
                        L.i("CMD_OpenDrawer", "updateProductStockAndStatus cost="
                                + (System.currentTimeMillis() - tStock0) + "ms");
                    }

                    long tBillCost = 0L;

                    if (completeBillRequested) {
                        long tBill0 = System.currentTimeMillis();

                        try {
                            // completeTheBill reads and changes Swing components, so it runs on
                            // the event thread. invokeAndWait holds the worker until it returns,
                            // so the VIP step starts only after the bill has been completed.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                @Override
                                public void run() {
                                    completeTheBill();
                                }
                            });
                        } catch (Exception exp) {
                            L.e("CMD_OpenDrawer", "completeTheBill", exp);
                        } finally {
                            tBillCost = System.currentTimeMillis() - tBill0;
                            L.i("CMD_OpenDrawer", "completeTheBill cost=" + tBillCost + "ms");
                        }
                    }

                    // The VIP step needs only the bill id. When both are requested, as from
                    // actionPerformed, it runs after bill completion.
                    if (applyVipRequested) {
                        long tVip0 = System.currentTimeMillis();

                        try {
                            VipArService.applyVipDueDeltaByStatus(billId);
                        } catch (Exception exp) {
                            L.e("CMD_OpenDrawer", "VipArService.applyVipDueDeltaByStatus", exp);
                        } finally {
                            L.i("CMD_OpenDrawer", "VipArService.applyVipDueDeltaByStatus cost="
                                    + (System.currentTimeMillis() - tVip0) + "ms");
                        }
                    }

                    L.i("CMD_OpenDrawer", "TOTAL cost="
                            + (System.currentTimeMillis() - t0) + "ms");
                } finally {
                    // Decremented in finally so the counter falls even when an Error or unchecked
                    // exception escapes the inner catch blocks.
                    ACTIVE_TRANSACTIONS.decrementAndGet();
                }
            }
        }, "CMD_OpenDrawer-Async");

        // Daemon thread, so a running transaction does not keep the JVM from exiting.
        t.setDaemon(true);
        // Counted before start so hasActiveTransactions is already true when this method returns.
        // If start itself throws, run will never reach its finally, so the count is undone here.
        ACTIVE_TRANSACTIONS.incrementAndGet();
            try {
                t.start();
            } catch (RuntimeException | Error failure) {
                ACTIVE_TRANSACTIONS.decrementAndGet();
                throw failure;
            }
    }

    /**
     * The drawer key is the IP field of the first configured printer. It is null when no drawer
     * opening is requested, the drawer option is off, or no printer is listed.
     */
    private String resolveDrawerKey(boolean openDrawerRequested) {
        if (!openDrawerRequested || !BarOption.hasDrawer()) {
            return null;
        }
        if (BarFrame.menuPanel.getPrinters().length == 0) {
            return null;
        }
        return BarFrame.menuPanel.getPrinters()[0].getIp();
    }

    /**
     * Chooses one of three routes by key, ignoring case: "mev" prints a command file through the
     * OS driver, "serial2" writes the configured command to a serial port, and any other value is
     * used as a network host. Exceptions propagate to the worker, which logs them and shows the
     * failure notice.
     */
    private void openDrawerHardware(String key) throws Exception {
        if (key.equalsIgnoreCase("mev")) {
            PrintUtil.printThroughOSdriver(PrintUtil
                    .getMevCommandFilePath("mevOpenCashierCommand.xml", Command.OPEN_CASHIER), false);
        } else if (key.equalsIgnoreCase("serial2")) {
            CommPortIdentifier commPortIdentifier;
            Enumeration tPorts = CommPortIdentifier.getPortIdentifiers();
            // When port enumeration yields nothing, the failure notice is posted to the Swing
            // thread. Nothing is thrown, so the worker's own failure notice does not appear as
            // well.
            if (tPorts != null && tPorts.hasMoreElements()) {
                while (tPorts.hasMoreElements()) {
                    commPortIdentifier = (CommPortIdentifier) tPorts.nextElement();
                    if (commPortIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
                        continue;
                    }

                    SerialPort tSerialPort = null;
                    OutputStream outputStream = null;

                    try {
                        // Opens the first serial port found, waiting up to 10000 ms. The method
                        // returns after writing to that one port, so later ports are never tried.
                        tSerialPort = (SerialPort) commPortIdentifier.open("PrintService", 10000);
                        outputStream = new DataOutputStream(tSerialPort.getOutputStream());
                        // Each int of the configured command goes out through write(int), which
                        // sends only its low eight bits.
                        int[] cmd = BarOption.getOpenDrawerCommand();
                        for (int i : cmd) {
                            outputStream.write(i);
                        }
                        outputStream.flush();
                    } finally {
                        // The stream and the port are closed separately with their close errors
                        // swallowed, so a failure closing the stream still lets the port close.
                        try {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (Exception exp) {
                        }
                        try {
                            if (tSerialPort != null) {
                                tSerialPort.close();
                            }
                        } catch (Exception exp) {
                        }
                    }
                    return;
                }
            } else {
                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        HardwareNotice.failed("cash drawer serial port");
                    }
                });
            }
        } else {
            Socket socket = null;
            OutputStream outputStream = null;

            try {
                socket = new Socket();
                // The key is the host. Connect and read timeouts are both 1500 ms, so an
                // unreachable host fails within about that time and the worker moves on to the
                // stock step.
                socket.connect(new InetSocketAddress(key, 9100), 1500);
                socket.setSoTimeout(1500);

                // Status messages are posted with invokeLater because this code runs on the worker
                // thread.
                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        BarFrame.setStatusMes("socket connected!");
                    }
                });

                outputStream = socket.getOutputStream();
                int[] cmd = BarOption.getOpenDrawerCommand();
                for (int i : cmd) {
                    outputStream.write(i);
                }
                outputStream.flush();

                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        BarFrame.setStatusMes("Command Send!");
                    }
                });

            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception exp) {
                }
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (Exception exp) {
                }
                javax.swing.SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    private void updateProductStockAndStatus() {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;

        updateProductStockAndStatus(billPanel.getOrderedDishAry(), billPanel.getStatus(), false, billPanel.getBillID());
    }

    /**
     * Convenience form without a bill id. The id -1 makes readStockMoveType return null, so
     * stock-move handling never applies.
     */
    public static void updateProductStockAndStatus(List<Dish> dishes, int billStatus, boolean isRefund) {
        updateProductStockAndStatus(dishes, billStatus, isRefund, -1);
    }

    /**
     * Returns on a null or empty list before any database access. A non-refund in status 61 whose
     * bill plan note starts with a stock-move tag moves stock between columns instead. Otherwise
     * the per-dish pass runs on a separate connection that try-with-resources closes. Afterwards
     * the menu panel is rebuilt on the Swing thread, and shelf restock reminders are refreshed
     * only when a new one was added.
     */
    public static void updateProductStockAndStatus(List<Dish> dishes, int billStatus, boolean isRefund, int billId) {
        if (dishes == null || dishes.isEmpty()) {
            return;
        }

        String stockMoveType = readStockMoveType(billId);
        if (!isRefund && billStatus == 61 && stockMoveType != null) {
            updateProductStockForMove(dishes, stockMoveType);
            return;
        }

        boolean restockAdded = false;
        // Counted while the connection is open, so hasActiveTransactions also covers synchronous
        // callers such as finalizeSaleInventoryAfterPayment.
        ACTIVE_TRANSACTIONS.incrementAndGet();
        try (Connection conn = PIMDBConnecter.instance.openIndependentConnection()) {
            restockAdded = updateProductStockAndStatus(conn, dishes, billStatus, isRefund);
        } catch (SQLException sqlE) {
            // An SQLException, including an ambiguous base product, is printed and ends the pass
            // early; the menu refresh below still runs.
            sqlE.printStackTrace();
        } finally {
            ACTIVE_TRANSACTIONS.decrementAndGet();
        }
        final boolean refreshRestockReminders = restockAdded;
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (refreshRestockReminders && BarFrame.instance.panels[2] instanceof SalesPanel) {
                    ((SalesPanel) BarFrame.instance.panels[2]).sharpPosPanel.refreshShelfRestockReminders();
                }
                BarFrame.menuPanel.initCategoryAndDishes();
                BarFrame.menuPanel.reLayout();
                BarFrame.menuPanel.validate();
                BarFrame.menuPanel.repaint();
            }
        });
    }

    /**
     * Runs the per-dish stock pass on the given connection and returns true when at least one
     * shelf-restock reminder was created. For each dish it reads the product row, then lets the
     * first branch that succeeds handle it: refill from the buffer, split a larger package, pull
     * whole cases for alcohol, or charge a base product. A dish none of them handles gets the
     * plain STOCK1 deduction, and a dish whose product row is missing is skipped.
     */
    static boolean updateProductStockAndStatus(Connection conn, List<Dish> dishes, int billStatus, boolean isRefund) throws SQLException {
        boolean restockAdded = false;
        PreparedStatement stmtUpdateNormal = null;
        PreparedStatement stmtSelectProduct = null;
        PreparedStatement stmtSelectBase = null;
        PreparedStatement stmtSelectPacks = null;
        PreparedStatement stmtUpdateBaseDelta = null;
        PreparedStatement stmtClampMultiplied = null;
        PreparedStatement stmtFoldOutputToBase = null;
        PreparedStatement stmtUpdateShortage = null;
        try {
            // Plain path: subtracts the signed delta from STOCK1 and writes the computed warning
            // status into DELETED.
            stmtUpdateNormal = conn.prepareStatement(
                    "UPDATE product SET STOCK1 = STOCK1 - ?, DELETED = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?");
            // The reads below depend on the column order: 2 is the sum of the three stock columns,
            // 6 is STOCK1, 7 the mnemonic, 8 CASE_QTY and 9 STOCK2.
            stmtSelectProduct = conn.prepareStatement(
                    "SELECT id, (COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, "
                            + "DELETED, SUBJECT, CATEGORY, COALESCE(STOCK1, 0), MNEMONIC, CASE_QTY, COALESCE(STOCK2, 0) "
                            + "FROM product WHERE id = ?");
            // Finds other live products in the same category whose subject or mnemonic starts with
            // a given prefix; findLargerPackage binds its parameters.
            stmtSelectPacks = conn.prepareStatement(
                    "SELECT ID, STOCK1, STOCK2, SUBJECT, MNEMONIC FROM PRODUCT "
                    + "WHERE (UPPER(TRIM(SUBJECT)) LIKE ? OR UPPER(TRIM(MNEMONIC)) LIKE ?) "
                    + "AND COALESCE(UPPER(TRIM(CATEGORY)), '') = ? AND ID <> ? "
                    + "AND (DELETED IS NULL OR DELETED < ?) ORDER BY ID");
            // Finds the base product of a multiplied name. It matches mnemonic or subject exactly
            // within the category, and excludes the product itself and rows with DELETED of 100 or
            // more.
            stmtSelectBase = conn.prepareStatement(
                    "SELECT id, (COALESCE(STOCK1, 0) + COALESCE(STOCK2, 0) + COALESCE(STOCK3, 0)) AS STOCK, "
                            + "DELETED, SUBJECT, CATEGORY FROM product WHERE (UPPER(TRIM(MNEMONIC)) = ? OR UPPER(TRIM(SUBJECT)) = ?) "
                            + "AND UPPER(TRIM(CATEGORY)) = ? AND id <> ? AND (DELETED IS NULL OR DELETED < 100)");
            stmtUpdateBaseDelta = conn.prepareStatement(
                    "UPDATE product SET STOCK1 = STOCK1 - ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?");
            // Zeroes all three stock columns of the multiplied product once its shortage has been
            // charged to the base.
            stmtClampMultiplied = conn.prepareStatement(
                    "UPDATE product SET STOCK1 = 0, STOCK2 = 0, STOCK3 = 0, DELETED = ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?");
            stmtFoldOutputToBase = conn.prepareStatement(
                    "UPDATE output SET PRODUCTID = ?, AMOUNT = AMOUNT * ? WHERE FOLDERID = ? AND PRODUCTID = ? AND AMOUNT > 0 AND (DELETED IS NULL OR DELETED < ?)");
            // Changes an alcohol product's shortage counter by the signed delta: a sale lowers it
            // and a refund raises it.
            stmtUpdateShortage = conn.prepareStatement(
                    "UPDATE product SET STOCK1_SHORTAGE = COALESCE(STOCK1_SHORTAGE, 0) - ?, LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?");

            for (Dish dish : dishes) {
                // The count leaves out the packed split prefixes; for bill status 61 and 62 it is
                // scaled by units per item.
                int count = BarUtil.extractRealQty(dish.getNum());
                // Example: a count of 2 in status 61 with 12 units per item gives delta 24. A
                // refund flips it to -24, so every subtraction below adds stock instead.
                int delta = (billStatus == 61 || billStatus == 62) ? (count * Cmd_StockIn.getQtyInUnit(dish)) : count;
                int signedDelta = isRefund ? -delta : delta;
                ProductRow current = null;
                // Scratch Dish built from the product row: subject as language 0, mnemonic as
                // language 1, the category, and CASE_QTY when it is non-null and positive.
                // getQtyInUnit and the name lookups below therefore use database values rather
                // than the bill's dish.
                Dish caseProduct = new Dish();
                stmtSelectProduct.setInt(1, dish.getId());
                ResultSet rsProduct = null;
                try {
                    rsProduct = stmtSelectProduct.executeQuery();
                    if (rsProduct.next()) {
                        current = new ProductRow(rsProduct.getInt(1), rsProduct.getInt(2), rsProduct.getInt(3),
                                rsProduct.getString(4), rsProduct.getString(5), rsProduct.getInt(6),
                                rsProduct.getInt(9));
                        caseProduct.setLanguage(0, rsProduct.getString(4) == null ? "" : rsProduct.getString(4));
                        caseProduct.setLanguage(1, rsProduct.getString(7));
                        caseProduct.setCATEGORY(rsProduct.getString(5));
                        int caseQty = rsProduct.getInt(8);
                        if (!rsProduct.wasNull() && caseQty > 0) {
                            caseProduct.setCaseQty(caseQty);
                        }
                    }
                } finally {
                    try {
                        if (rsProduct != null) {
                            rsProduct.close();
                        }
                    } catch (Exception exp) {
                    }
                }
                if (current == null) {
                    continue;
                }
                // Runs for every alcohol dish before the branches below, except in status 62.
                // Those branches can adjust the same counter again through
                // applyMovedBottlesToShortage.
                if (isAlcoholCategory(current.category)) {
                    if (billStatus != 62) {
                        stmtUpdateShortage.setInt(1, signedDelta);
                        stmtUpdateShortage.setInt(2, current.id);
                        stmtUpdateShortage.executeUpdate();
                    }
                }
                // newStock starts from the total of all three stock columns and newSalesStock from
                // STOCK1 alone. The total drives warnings and base charging; STOCK1 drives the
                // refill, split and case branches.
                int oldStock = current.stock;
                int newStock = oldStock - signedDelta;
                int newSalesStock = current.salesStock - signedDelta;
                boolean stockDecreased = signedDelta > 0;
                // A dish counts as a sale only for a positive delta that is not a refund, in
                // status 60 or 0 to 8. In every other case refill, split, case pulls and restock
                // reminders are never triggered.
                boolean sale = !isRefund && stockDecreased
                        && (billStatus == 60 || (billStatus >= 0 && billStatus <= 8));
                // The dish's printer field names the warning lines. The first threshold i with
                // newStock <= threshold × weekly sales sets status to length − i. Example:
                // thresholds {1, 3}, weekly sales 10 and newStock 25 fail 25 <= 10 and pass 25 <=
                // 30 at i = 1, giving status 1. With no match the dish's own status is kept.
                String warningLines = dish.getPrinter();
                int status = dish.getStatus();
                if (warningLines != null && !warningLines.isEmpty()) {

                    int[] warningThresholds = BarFrame.menuPanel.getWarningThresholds(warningLines);
                    for (int i = 0; i < warningThresholds.length; i++) {
                        if (newStock <= warningThresholds[i] * dish.getWeeklySalesQTY()) {
                            status = warningThresholds.length - i;
                            break;
                        }
                    }

                }
                boolean alcohol = isAlcoholCategory(current.category);
                // When a sale empties or overdraws STOCK1, the buffer refill is tried first, and
                // the package split only if STOCK1 actually goes negative. Either success ends
                // this dish and skips the plain update, the reminders and the low-stock check.
                if (sale && newSalesStock <= 0) {
                    MultiplierInfo packageInfo = readPackageInfo(caseProduct.getLanguage(1), current.subject);
                    if (refillFromBufferAfterSale(conn, current, packageInfo, alcohol, signedDelta, status)) {
                        continue;
                    }
                    if (newSalesStock < 0 && splitLargerPackageAfterSale(conn, stmtSelectPacks, current, packageInfo,
                            caseProduct.getLanguage(1), signedDelta, status)) {
                        continue;
                    }
                }
                // Alcohol fallback: pulls whole cases from STOCK3 to cover the overdraft. Example:
                // newSalesStock −5 with 24 units per case gives movedUnits (5 + 23) / 24 × 24 =
                // 24, so STOCK1 ends at 19 and STOCK3 drops by 24.
                if (sale && newSalesStock < 0 && alcohol) {
                    int caseUnits = Math.max(1, Cmd_StockIn.getQtyInUnit(caseProduct));
                    long movedUnits = (-(long) newSalesStock + caseUnits - 1L) / caseUnits * caseUnits;
                    // A move larger than an int can hold is skipped rather than cast.
                    if (movedUnits <= Integer.MAX_VALUE) {
                        // The update requires STOCK3 to hold enough and STOCK1 to still equal the
                        // value read. If another change got there first or the reserve is short,
                        // no row changes and the dish falls through to the plain update.
                        try (PreparedStatement move = conn.prepareStatement(
                                "UPDATE PRODUCT SET STOCK1=COALESCE(STOCK1,0)-?+?, STOCK3=COALESCE(STOCK3,0)-?, "
                                + "DELETED=?, LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND COALESCE(STOCK3,0)>=? AND COALESCE(STOCK1,0)=?")) {
                            move.setInt(1, signedDelta);
                            move.setInt(2, (int) movedUnits);
                            move.setInt(3, (int) movedUnits);
                            move.setInt(4, status);
                            move.setInt(5, current.id);
                            move.setInt(6, (int) movedUnits);
                            move.setInt(7, current.salesStock);
                            if (move.executeUpdate() == 1) {
                                applyMovedBottlesToShortage(conn, current.id, (int) movedUnits);
                                continue;
                            }
                        }
                    }
                }
                // Applies to a non-alcohol product whose total stock goes negative and whose name
                // ends in a multiplier such as "X6"; the missing units are charged to its single
                // base product. Example: total stock 2, sold 5, multiplier 6 gives shortage 3, so
                // the base STOCK1 drops by 18 and this product's stock columns are zeroed.
                if (newStock < 0 && !isAlcoholCategory(current.category)) {
                    MultiplierInfo mi = parseMultiplierSuffix(caseProduct.getLanguage(1));
                    if (mi == null) {
                        mi = parseMultiplierSuffix(current.subject);
                    }
                    if (mi != null && mi.multiplier >= 2) {
                        String baseName = mi.baseName.toUpperCase(Locale.ROOT);
                        stmtSelectBase.setString(1, baseName);
                        stmtSelectBase.setString(2, baseName);
                        stmtSelectBase.setString(3, current.category == null ? null : current.category.trim().toUpperCase(Locale.ROOT));
                        stmtSelectBase.setInt(4, current.id);
                        // With no base match the dish falls through to the plain update.
                        try (ResultSet rsBase = stmtSelectBase.executeQuery()) {
                            if (rsBase.next()) {
                                int baseId = rsBase.getInt(1);
                                // A second match makes the base ambiguous. The exception ends the
                                // whole pass, so the remaining dishes are not processed.
                                if (rsBase.next()) {
                                    throw new SQLException("Ambiguous base product for " + mi.baseName);
                                }
                                int shortage = -newStock;

                                stmtUpdateBaseDelta.setInt(1, mi.multiplier * shortage);
                                stmtUpdateBaseDelta.setInt(2, baseId);
                                stmtUpdateBaseDelta.executeUpdate();
                                stmtClampMultiplied.setInt(1, status);
                                stmtClampMultiplied.setInt(2, current.id);
                                stmtClampMultiplied.executeUpdate();
                                continue;
                            }
                        }
                    }
                }
                stmtUpdateNormal.setInt(1, signedDelta);
                stmtUpdateNormal.setInt(2, status);
                stmtUpdateNormal.setInt(3, dish.getId());
                int updated = stmtUpdateNormal.executeUpdate();
                // A shelf restock reminder is created only when this sale takes STOCK1 from
                // positive to exactly zero and the plain update changed a row. The mnemonic is
                // preferred as the reminder's name.
                if (updated == 1 && sale && current.salesStock > 0 && newSalesStock == 0) {
                    String name = caseProduct.getLanguage(1);
                    if (name == null || name.trim().isEmpty()) {
                        name = current.subject;
                    }
                    restockAdded |= InventoryTodoReminder.createShelfRestock(current.id, name);
                }
                // The low-stock check uses the total stock after the change and runs for any
                // decrease, whether or not it counts as a sale.
                if (stockDecreased) {
                    InventoryTodoReminder.createIfNeeded(conn, current.subject, current.category, newStock);
                }
            }
        } finally {
            try { if (stmtUpdateShortage != null) stmtUpdateShortage.close(); } catch (Exception exp) {}
            try { if (stmtFoldOutputToBase != null) stmtFoldOutputToBase.close(); } catch (Exception exp) {}
            try { if (stmtClampMultiplied != null) stmtClampMultiplied.close(); } catch (Exception exp) {}
            try { if (stmtUpdateBaseDelta != null) stmtUpdateBaseDelta.close(); } catch (Exception exp) {}
            try { if (stmtSelectBase != null) stmtSelectBase.close(); } catch (Exception exp) {}
            try { if (stmtSelectPacks != null) stmtSelectPacks.close(); } catch (Exception exp) {}
            try { if (stmtSelectProduct != null) stmtSelectProduct.close(); } catch (Exception exp) {}
            try { if (stmtUpdateNormal != null) stmtUpdateNormal.close(); } catch (Exception exp) {}
        }
        return restockAdded;
    }

    // Refills the sales stock (STOCK1) from the buffer stock (STOCK2) after a sale emptied it.
    private static boolean refillFromBufferAfterSale(Connection conn, ProductRow product,
            MultiplierInfo pack, boolean alcohol, int sold, int status) throws SQLException {
        // Computed as a long so a large sale cannot wrap. Single alcohol units (no pack suffix)
        // are refilled to 6 on the shelf and six-packs to 2; other products only cover the
        // overdraft. When the sale leaves exactly zero, only single units with more than 6 in the
        // buffer are refilled.
        long afterSale = (long) product.salesStock - sold;
        boolean singleBeer = alcohol && pack == null;
        if (afterSale == 0 && !(singleBeer && product.bufferStock > 6)) return false;
        boolean sixPack = alcohol && pack != null && pack.multiplier == 6;
        int target = singleBeer ? 6 : (sixPack ? 2 : 0);
        long shortage = -afterSale;
        // The buffer must cover at least the overdraft; otherwise nothing moves and the caller
        // tries its other branches.
        if (product.bufferStock <= 0 || product.bufferStock < shortage) return false;
        // Example: a single alcohol unit with STOCK1 2, sold 5 and STOCK2 20 gives afterSale −3,
        // shortage 3 and moved min(6 + 3, 20) = 9, so STOCK1 becomes 6 and STOCK2 11.
        int moved = (int) Math.min(target + shortage, product.bufferStock);
        // STOCK1 is set outright, and the value already includes this sale's deduction. The guard
        // on the old STOCK1 and on enough STOCK2 makes a concurrent change return false.
        try (PreparedStatement move = conn.prepareStatement(
                "UPDATE PRODUCT SET STOCK1=?, STOCK2=STOCK2-?, DELETED=?, "
                + "LAST_MODIFIED=CURRENT_TIMESTAMP(0) WHERE ID=? AND COALESCE(STOCK1,0)=? AND STOCK2>=?")) {
            move.setInt(1, (int) (afterSale + moved));
            move.setInt(2, moved);
            move.setInt(3, status);
            move.setInt(4, product.id);
            move.setInt(5, product.salesStock);
            move.setInt(6, moved);
            if (move.executeUpdate() != 1) return false;
        }
        // Only alcohol moves are paid against shortage counters.
        if (alcohol) applyMovedBottlesToShortage(conn, product.id, moved);
        return true;
    }

    /**
     * Tries to open one larger package of the same base name to cover an overdraft. The base is
     * the pack's base name, or the whole mnemonic or subject for a single unit; saleUnits is the
     * pack multiplier, or 1. The larger package's buffer stock (STOCK2) is tried before its sales
     * stock (STOCK1).
     */
    private static boolean splitLargerPackageAfterSale(Connection conn,
            PreparedStatement query, ProductRow product, MultiplierInfo pack,
            String mnemonic, int sold, int status) throws SQLException {
        String name = mnemonic == null || mnemonic.trim().isEmpty()
                ? product.subject : mnemonic;
        String base = pack == null ? name : pack.baseName;
        if (base == null || base.trim().isEmpty()) return false;
        int saleUnits = pack == null ? 1 : pack.multiplier;
        // Always positive here, because the caller comes only when the sale drives STOCK1 below
        // zero. For example, STOCK1 1 with 3 sold gives 2.
        long shortage = (long) sold - product.salesStock;
        return splitLargerPackageFrom(conn, query, product, base.trim(), saleUnits,
                shortage, status, true)
                || splitLargerPackageFrom(conn, query, product, base.trim(), saleUnits,
                        shortage, status, false);
    }

    /**
     * Debits one larger package and sets the product's STOCK1 to the unpacked count minus the
     * shortage, as one unit of work. That unit is a fresh transaction when the connection
     * auto-commits, otherwise a savepoint inside the caller's transaction. Example: selling 3 of
     * "ALE X6" with STOCK1 1 against an "ALE X24" source unpacks 4 with a shortage of 2, so STOCK1
     * becomes 2 and the source loses one package.
     */
    private static boolean splitLargerPackageFrom(Connection conn,
            PreparedStatement query, ProductRow product, String base, int saleUnits,
            long shortage, int status, boolean fromBuffer) throws SQLException {
        LargerPackage source = findLargerPackage(query, product, base, saleUnits,
                shortage, fromBuffer);
        if (source == null) return false;
        boolean autoCommit = conn.getAutoCommit();
        Savepoint savepoint = null;
        if (autoCommit) {
            conn.setAutoCommit(false);
        } else {
            savepoint = conn.setSavepoint();
        }
        boolean moved = false;
        String column = fromBuffer ? "STOCK2" : "STOCK1";
        try {
            try (PreparedStatement debit = conn.prepareStatement(
                    "UPDATE PRODUCT SET " + column + "=" + column + "-1, "
                    + "LAST_MODIFIED=CURRENT_TIMESTAMP(0) "
                    + "WHERE ID=? AND " + column + ">0 AND (DELETED IS NULL OR DELETED < ?)");
                 PreparedStatement credit = conn.prepareStatement(
                         "UPDATE PRODUCT SET STOCK1=?, DELETED=?, "
                         + "LAST_MODIFIED=CURRENT_TIMESTAMP(0) "
                         + "WHERE ID=? AND COALESCE(STOCK1,0)=?")) {
                debit.setInt(1, source.id);
                debit.setInt(2, 1000);
                // A zero-row debit (stock already gone, or source DELETED at 1000 or more) or a
                // zero-row credit (STOCK1 changed since it was read) returns false with moved
                // still false. The finally block then undoes the other statement.
                if (debit.executeUpdate() != 1) return false;
                credit.setInt(1, (int) (source.saleUnits - shortage));
                credit.setInt(2, status);
                credit.setInt(3, product.id);
                credit.setInt(4, product.salesStock);
                if (credit.executeUpdate() != 1) return false;
                // Shortage counters are paid with the unpacked count regardless of category;
                // applyMovedBottlesToShortage returns at once for non-alcohol products.
                applyMovedBottlesToShortage(conn, product.id, source.saleUnits);
                if (autoCommit) conn.commit();
                moved = true;
                return true;
            }
        } finally {
            // Auto-commit is restored only when it was on before. A savepoint is always released,
            // after a rollback to it on failure.
            if (autoCommit) {
                if (!moved) conn.rollback();
                conn.setAutoCommit(true);
            } else {
                if (!moved) conn.rollback(savepoint);
                conn.releaseSavepoint(savepoint);
            }
        }
    }

    /**
     * Returns the stock-move tag at the start of the bill's plan note. It returns null for an id
     * of 0 or below, a missing bill or note, a note with no known tag, or any read error, which is
     * written to the error log.
     */
    private static String readStockMoveType(int billId) {
        if (billId <= 0) {
            return null;
        }
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery("select plan_note from bill where id=" + billId);
            try {
                if (!rs.next()) {
                    return null;
                }
                String note = rs.getString(1);
                if (note == null) {
                    return null;
                }
                if (note.startsWith("STOCK_MOVE:2_TO_1")) {
                    return "STOCK_MOVE:2_TO_1";
                }
                if (note.startsWith("STOCK_MOVE:3_TO_2")) {
                    return "STOCK_MOVE:3_TO_2";
                }
                if (note.startsWith("STOCK_MOVE:3_TO_1")) {
                    return "STOCK_MOVE:3_TO_1";
                }
            } finally {
                rs.close();
            }
        } catch (Exception exp) {
            ErrorUtil.write(exp);
        }
        return null;
    }

    /**
     * Moves each dish's units from one stock column to another in a single batch on the shared
     * connection, instead of selling them. The amount is |num × units per item|, so num 2 with 6
     * units moves 12 in both columns; null dishes and zero amounts are skipped. Moves into STOCK1
     * are also paid against alcohol shortage counters; the 3-to-2 move is not, since STOCK1 does
     * not change.
     */
    private static void updateProductStockForMove(List<Dish> dishes, String stockMoveType) {
        String sql;
        if ("STOCK_MOVE:2_TO_1".equals(stockMoveType)) {
            sql = "UPDATE product SET STOCK1 = COALESCE(STOCK1, 0) + ?, "
                    + "STOCK2 = COALESCE(STOCK2, 0) - ?, "
                    + "LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?";
        } else if ("STOCK_MOVE:3_TO_2".equals(stockMoveType)) {
            sql = "UPDATE product SET STOCK2 = COALESCE(STOCK2, 0) + ?, "
                    + "STOCK3 = COALESCE(STOCK3, 0) - ?, "
                    + "LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?";
        } else if ("STOCK_MOVE:3_TO_1".equals(stockMoveType)) {
            sql = "UPDATE product SET STOCK1 = COALESCE(STOCK1, 0) + ?, "
                    + "STOCK3 = COALESCE(STOCK3, 0) - ?, "
                    + "LAST_MODIFIED = CURRENT_TIMESTAMP(0) WHERE id = ?";
        } else {
            return;
        }
        Connection conn = null;
        boolean oldAutoCommit = true;
        Savepoint savepoint = null;
        try {
            conn = PIMDBModel.getConnection();
            // Holding the connection's lock while auto-commit is off keeps other code that locks
            // the same connection out until the commit or rollback.
            synchronized (conn) {
                oldAutoCommit = conn.getAutoCommit();
                if (oldAutoCommit) {
                    conn.setAutoCommit(false);
                } else {
                    savepoint = conn.setSavepoint();
                }
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    for (Dish dish : dishes) {
                        if (dish == null) {
                            continue;
                        }
                        int delta = Math.abs(dish.getNum() * Cmd_StockIn.getQtyInUnit(dish));
                        if (delta <= 0) {
                            continue;
                        }
                        ps.setInt(1, delta);
                        ps.setInt(2, delta);
                        ps.setInt(3, dish.getId());
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
                if (!"STOCK_MOVE:3_TO_2".equals(stockMoveType)) {
                    for (Dish dish : dishes) {
                        if (dish == null) {
                            continue;
                        }
                        int movedSaleUnits = Math.abs(dish.getNum() * Cmd_StockIn.getQtyInUnit(dish));
                        if (movedSaleUnits <= 0) {
                            continue;
                        }
                        applyMovedBottlesToShortage(conn, dish.getId(), movedSaleUnits);
                    }
                }
                if (oldAutoCommit) {
                    conn.commit();
                }
            }
        } catch (SQLException sqlE) {
            // On an SQL failure the batch and the shortage updates are rolled back together, or
            // back to the savepoint inside a caller's transaction. The menu is still refreshed
            // afterwards.
            if (conn != null) {
                try {
                    if (oldAutoCommit) {
                        conn.rollback();
                    } else if (savepoint != null) {
                        conn.rollback(savepoint);
                    }
                } catch (SQLException exp) {
                }
            }
            sqlE.printStackTrace();
        } finally {
            if (conn != null && oldAutoCommit) {
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException exp) {
                }
            }
        }
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                BarFrame.menuPanel.initCategoryAndDishes();
                BarFrame.menuPanel.reLayout();
                BarFrame.menuPanel.validate();
                BarFrame.menuPanel.repaint();
            }
        });
    }

    /**
     * Applies bottles moved into a product's sales stock to the STOCK1_SHORTAGE
     * records of the beer products of the same group in its category.
     */
    public static void applyMovedBottlesToShortage(Connection conn, int movedProductId, int movedSaleUnits) throws SQLException {
        // Loads every live product (DELETED below 1000) in the moved product's category, comparing
        // category text trimmed and upper-cased, in one query; the moved row is picked out of the
        // same result.
        MoveShortageRow moved = null;
        List<MoveShortageRow> categoryRows = new ArrayList<>();
        String selectSql = "SELECT ID, MNEMONIC, SUBJECT, CATEGORY, COALESCE(STOCK1_SHORTAGE, 0) "
                + "FROM PRODUCT WHERE (DELETED IS NULL OR DELETED < ?) "
                + "AND UPPER(TRIM(CATEGORY)) = (SELECT UPPER(TRIM(CATEGORY)) FROM PRODUCT WHERE ID = ?)";

        try (PreparedStatement ps = conn.prepareStatement(selectSql)) {
            ps.setInt(1, 1000);
            ps.setInt(2, movedProductId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    MoveShortageRow row = new MoveShortageRow(rs.getInt(1), rs.getString(2),
                            rs.getString(3), rs.getString(4), rs.getInt(5));
                    categoryRows.add(row);
                    if (row.id == movedProductId) {
                        moved = row;
                    }
                }
            }
        }
        // A deleted or non-alcohol moved product leaves all shortages untouched.
        if (moved == null || !isAlcoholCategory(moved.category)) {
            return;
        }
        String groupKey = getAlcoholMoveGroupKey(moved.displayName);
        int movedPackQty = getAlcoholMovePackQty(moved.displayName);
        // The moved quantity is converted to single bottles: 2 units of a 24-pack give 48.
        long remainingBottles = (long) movedSaleUnits * movedPackQty;
        if (remainingBottles <= 0) {
            return;
        }
        // Candidates are products with the same group key and a nonzero shortage; the moved
        // product can be one of them.
        List<MoveShortageRow> siblings = new ArrayList<>();
        for (MoveShortageRow row : categoryRows) {
            if (row.shortage == 0 || !groupKey.equals(getAlcoholMoveGroupKey(row.displayName))) {
                continue;
            }
            row.packQty = getAlcoholMovePackQty(row.displayName);
            siblings.add(row);
        }
        // Sort order: the moved product first, then larger packs before smaller, then by id. The
        // bottles therefore pay the moved product's own shortage before any sibling's.
        siblings.sort(Comparator
                .comparingInt((MoveShortageRow row) -> row.id == movedProductId ? 0 : 1)
                .thenComparing(row -> row.packQty, Comparator.reverseOrder())
                .thenComparingInt(row -> row.id));
        // Moves the shortage toward zero by the paid units, from either sign, and never past zero.
        // A row whose shortage has meanwhile become zero is not updated.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE PRODUCT SET LAST_MODIFIED = CURRENT_TIMESTAMP(0), "
                + "STOCK1_SHORTAGE = CASE WHEN STOCK1_SHORTAGE > 0 "
                + "THEN GREATEST(0, STOCK1_SHORTAGE - ?) ELSE LEAST(0, STOCK1_SHORTAGE + ?) END "
                + "WHERE ID = ? AND STOCK1_SHORTAGE <> 0")) {
            for (MoveShortageRow row : siblings) {
                // A row whose pack needs more bottles than remain is skipped, leaving the
                // remainder for smaller packs later in the order. Example: 30 bottles against a
                // 24-pack with shortage −2 pays 1 unit and leaves 6 for a six-pack.
                if (remainingBottles < row.packQty) {
                    continue;
                }
                // Pay off Min(need, remaining / packQty) units of this row's shortage.
                long neededUnits = Math.abs((long) row.shortage);
                int paidUnits = (int) Math.min(Integer.MAX_VALUE,
                        Math.min(neededUnits, remainingBottles / row.packQty));
                if (paidUnits <= 0) {
                    continue;
                }
                ps.setInt(1, paidUnits);
                ps.setInt(2, paidUnits);
                ps.setInt(3, row.id);
                // Bottles are deducted only when the row was actually updated.
                if (ps.executeUpdate() == 1) {
                    remainingBottles -= (long) paidUnits * row.packQty;
                }
                if (remainingBottles <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Snapshot of one product row for shortage matching; packQty is set only for rows kept as
     * siblings.
     */
    private static class MoveShortageRow {
        final int id;
        final String displayName;
        final String category;
        final int shortage;
        int packQty = 1;

        MoveShortageRow(int id, String mnemonic, String subject, String category,
                int shortage) {
            this.id = id;
            // The display name is the mnemonic unless it is blank or all digits. Otherwise it is
            // the subject, falling back to the mnemonic or an empty string when the subject is
            // null.
            this.displayName = mnemonic != null && !mnemonic.trim().isEmpty()
                    && !mnemonic.trim().matches("\\d+")
                    ? mnemonic : (subject != null ? subject
                    : (mnemonic == null ? "" : mnemonic));
            this.category = category;
            this.shortage = shortage;
        }
    }

    /**
     * The group key is the normalized name with any trailing pack count removed and the ML dropped
     * after a 3- or 4-digit volume. Example: "ALE 355ML X24" and "ALE 355ML 6" both become "ALE
     * 355", so singles and packs of one product share a group.
     */
    private static String getAlcoholMoveGroupKey(String value) {
        String normalized = normalizeAlcoholMoveName(value);
        // The trailing count must be 4, 6, 12, 15, 18, 20 or 24, optionally zero-padded. It can be
        // written as X24, 24X, or a bare number not preceded by a digit.
        Matcher matcher = Pattern.compile(
                "(?:X\\s*0?(4|6|12|15|18|20|24)|0?(4|6|12|15|18|20|24)\\s*X|"
                + "(?<!\\d)0?(4|6|12|15|18|20|24))\\s*$").matcher(normalized);
        if (matcher.find()) {
            normalized = normalized.substring(0, matcher.start()).trim();
        }
        normalized = normalized.replaceAll("(?i)\\b(\\d{3,4})\\s*M+L\\b", "$1");
        return normalizeMoveText(normalized);
    }

    /**
     * Pack size in bottles, taken from the same trailing count, for example 24 for "ALE 355ML
     * X24". Names containing 710 or 740, or with no recognized count, count as 1.
     */
    private static int getAlcoholMovePackQty(String value) {
        String normalized = normalizeAlcoholMoveName(value);
        if (normalizeMoveText(normalized).contains("710")
                || normalizeMoveText(normalized).contains("740")) {
            return 1;
        }
        Matcher matcher = Pattern.compile(
                "(?:X\\s*0?(4|6|12|15|18|20|24)|0?(4|6|12|15|18|20|24)\\s*X|"
                + "(?<!\\d)0?(4|6|12|15|18|20|24))\\s*$").matcher(normalized);
        if (!matcher.find()) {
            return 1;
        }
        String qty = matcher.group(1) != null ? matcher.group(1)
                : (matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        try {
            return Math.max(1, Integer.parseInt(qty));
        } catch (NumberFormatException ignore) {
            return 1;
        }
    }

    /**
     * Brings name variants to one form before grouping. It upper-cases the name, reads × and * as
     * X, and turns a percent strength into its number with a c suffix ("5%" becomes "5c"). It
     * drops stand-alone ML, CAN, CANS and two beer-style phrases, collapses spaces, and applies
     * two brand-prefix rules that fix a strength tag.
     */
    private static String normalizeAlcoholMoveName(String value) {
        String normalized = value == null ? "" : value.toUpperCase(Locale.ROOT)
                .replace('\u00D7', 'X').replace('*', 'X').trim();
        normalized = normalized.replaceAll("(?i)\\b(\\d+(?:\\.\\d+)?)\\s*(?:PERCENT\\b|%)", "$1c")
                .replaceAll("(?i)\\bM+L\\b", "")
                .replaceAll("(?i)\\bCANS?\\b", "")
                .replaceAll("(?i)\\bAMERICAN\\s+LAGER\\s+BEER\\b", "")
                .replaceAll("(?i)\\bLAGER\\s+BEER\\b", "")
                .replaceAll("\\s+", " ").trim();
        normalized = normalized.replaceAll("(?i)^HEINEKEN\\s+5\\.0[BC]\\b", "HEINEKEN 5c");
        // Rewrites a count-first form such as "24 X 473" to "473X24".
        normalized = normalized.replaceAll("(?i)\\b0?(4|6|12|15|18|20|24)\\s*X\\s*(\\d{3,4})\\b",
                "$2X$1");
        // For one brand prefix with no strength tag and no zero variant, "5c" is inserted after
        // the prefix, so the name reads like one written with "5%".
        if (normalized.matches("(?i)^BUDWEISER\\b.*")
                && !normalized.matches("(?i)^BUDWEISER\\s+ZERO\\b.*")
                && !normalized.matches("(?i).*\\b\\d+(?:\\.\\d+)?[BC]\\b.*")) {
            normalized = normalized.replaceFirst("(?i)^BUDWEISER\\b", "BUDWEISER 5c");
        }
        return normalized;
    }

    /**
     * Final text form for group keys: upper case, ideographic space read as a space, punctuation
     * other than the hyphen turned into spaces, and whitespace collapsed. Example: "ALE 355."
     * becomes "ALE 355".
     */
    private static String normalizeMoveText(String value) {
        String normalized = value == null ? "" : value.toUpperCase(Locale.ROOT).replace('\u3000', ' ');
        normalized = normalized.replaceAll("[\\p{Punct}&&[^\\-]]+", " ");
        return normalized.replaceAll("\\s+", " ").trim();
    }

    /**
     * Runs on the Swing thread via invokeAndWait, and completes only bills in status 0 to 8. It
     * checks unsaved items, regenerates bills at status 5 or above, and gives the bill record
     * status 8 and the current time. The table's order lines for the current open time then move
     * from DELETED null or 0 to 8.
     */
    private void completeTheBill() {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;

        if (billPanel.getStatus() > 8 || billPanel.getStatus() < 0) {
            // NOTE only bills with status 0~8 need to be completed.
            return;
        }

        billPanel.unsavedItemsCheck();
        if (billPanel.getStatus() >= 5) {// re-generate the bill when its status is 5 or above
            billPanel.expireAndReGenerateBill(null);
        }
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel,
                8, BarUtil.df.format(new Date()));

        try {
            // Output rows are matched by the selected table's text as SUBJECT and by the open-time
            // label as time, so both must still show this bill when this runs.
            String tableID = BarFrame.instance.getCmbCurTable().getSelectedItem().toString();
            String sql = "update output set deleted = ? where SUBJECT = ? and time = ? and (deleted is null or deleted = ?)";
            try (PreparedStatement ps = PIMDBModel.getConnection().prepareStatement(sql)) {
                ps.setInt(1, 8);
                ps.setString(2, tableID);
                ps.setString(3, BarFrame.instance.valOpenTime.getText());
                ps.setInt(4, 0);
                ps.executeUpdate();
            }
        } catch (Exception exp) {
            ErrorUtil.write(exp);
        }

        BarFrame.instance.actionAfterBillClosed();
    }

    /**
     * Picks the package whose unpacked count is the smallest that still covers the shortage.
     * Example: selling single units (saleUnits 1) with a shortage of 5, a 6-pack and a 24-pack in
     * stock unpack to 6 and 24, so the 6-pack is chosen; a 4-pack alone would fail.
     */
    private static LargerPackage findLargerPackage(PreparedStatement query, ProductRow product,
            String base, int saleUnits, long shortage, boolean fromBuffer) throws SQLException {
        // The LIKE prefix only narrows the rows; the exact base-name comparison below decides
        // which ones count.
        String prefix = base.toUpperCase(Locale.ROOT) + "%";
        query.setString(1, prefix);
        query.setString(2, prefix);
        query.setString(3, product.category == null ? "" :
                product.category.trim().toUpperCase(Locale.ROOT));
        query.setInt(4, product.id);
        query.setInt(5, 1000);
        LargerPackage best = null;
        try (ResultSet rs = query.executeQuery()) {
            while (rs.next()) {
                if (rs.getInt(fromBuffer ? "STOCK2" : "STOCK1") <= 0) continue;
                MultiplierInfo pack = readPackageInfo(
                        rs.getString("MNEMONIC"), rs.getString("SUBJECT"));
                // A candidate must share the base name exactly (ignoring case), be strictly larger
                // than the sold unit, and be a whole multiple of it. A 24-pack can therefore split
                // into four 6-packs, but a 5-unit item never splits from it.
                if (pack == null || !pack.baseName.equalsIgnoreCase(base)
                        || pack.multiplier <= saleUnits
                        || pack.multiplier % saleUnits != 0) continue;
                int unpacked = pack.multiplier / saleUnits;
                if (unpacked >= shortage && (best == null
                        || unpacked < best.saleUnits)) {
                    best = new LargerPackage(rs.getInt("ID"), unpacked);
                }
            }
        }
        return best;
    }

    /**
     * The mnemonic's suffix takes priority; the subject is used only when the mnemonic has none.
     */
    private static MultiplierInfo readPackageInfo(String mnemonic, String subject) {
        MultiplierInfo pack = parseMultiplierSuffix(mnemonic);
        return pack != null ? pack : parseMultiplierSuffix(subject);
    }

    /**
     * Parses a trailing multiplier: "ALE X 6", "ALE×6" and "ALE*6" all give 6 with base "ALE". A
     * null name, no suffix, a count of 0 or 1, an unparsable count or an empty base all give null.
     */
    private static MultiplierInfo parseMultiplierSuffix(String subject) {
        if (subject == null) {
            return null;
        }
        String s = subject.trim();

        Pattern p = Pattern.compile("(?i)\\s*(x|\u00d7|\\*)\\s*(\\d+)\\s*$");
        Matcher m = p.matcher(s);
        if (!m.find()) {
            return null;
        }

        int n;
        try {
            n = Integer.parseInt(m.group(2));
        } catch (Exception exp) {
            return null;
        }

        if (n <= 1) {
            return null;
        }

        String base = s.substring(0, m.start()).trim();
        if (base.isEmpty()) {
            return null;
        }

        return new MultiplierInfo(n, base);
    }

    /**
     * Pack size and base name parsed from a product name.
     */
    private static final class MultiplierInfo {
        final int multiplier;
        final String baseName;

        MultiplierInfo(int multiplier, String baseName) {
            this.multiplier = multiplier;
            this.baseName = baseName;
        }
    }

    private static final class BaseRow {
        final int id;
        final int stock;
        final int deleted;
        final String subject;
        final String category;

        BaseRow(int id, int stock, int deleted, String subject, String category) {
            this.id = id;
            this.stock = stock;
            this.deleted = deleted;
            this.subject = subject;
            this.category = category;
        }
    }

    /**
     * Source product id and the number of sold units one of its packages unpacks to.
     */
    private static final class LargerPackage {
        final int id;
        final int saleUnits;

        LargerPackage(int id, int saleUnits) {
            this.id = id;
            this.saleUnits = saleUnits;
        }
    }

    /**
     * Product row read once per dish. stock is the sum of the three stock columns, salesStock is
     * STOCK1 and bufferStock is STOCK2, each with null read as 0.
     */
    private static final class ProductRow {
        final int id;
        final int stock;
        final int salesStock;
        final int bufferStock;
        final int deleted;
        final String subject;
        final String category;

        ProductRow(int id, int stock, int deleted, String subject, String category,
                int salesStock, int bufferStock) {
            this.id = id;
            this.stock = stock;
            this.salesStock = salesStock;
            this.bufferStock = bufferStock;
            this.deleted = deleted;
            this.subject = subject;
            this.category = category;
        }
    }

    /**
     * Returns true when the category's upper-cased, trimmed text contains any of six fixed words;
     * a null category is never alcohol. The result turns on shortage tracking, case pulls and the
     * refill targets.
     */
    private static boolean isAlcoholCategory(String category) {
        if (category == null) {
            return false;
        }
        String normalized = category.toUpperCase(Locale.ROOT).replace('\u3000', ' ').trim();
        return normalized.contains("BIERE") || normalized.contains("BEER") ||
                normalized.contains("MOLSON") || normalized.contains("LABATT") ||
                normalized.contains("SLEEMAN") || normalized.contains("POPPERS");
    }
}
