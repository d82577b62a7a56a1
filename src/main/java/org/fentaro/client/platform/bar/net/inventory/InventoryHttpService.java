/*
 * Runs an embedded HTTP command server that serves phone requests for inventory, stock, moving,
 * stocking, sales and barcode scans, and routes each request to the database stores or to a
 * desktop window that has attached itself. scheduleStartup arms a one-shot Swing timer that calls
 * start after the delay, plus a daemon watchdog that checks every 15 seconds. The watchdog starts
 * the server if it is missing, or closes and reopens it after a long clock gap or when the local
 * port refuses a connection. All state is static and shared: attach sets owner and the two window
 * handlers, detach clears them, and while owner is set, submits and scans are refused with
 * BusyException. Remote scans are handed to the POS sales panel on the Swing event thread one at a
 * time, and their progress is shown in the frame status line.
 */
package org.fentaro.client.platform.bar.net.inventory;

import java.awt.Dialog;
import java.awt.Window;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.fentaro.client.platform.bar.action.Cmd_OpenDrawer;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/** Owns the mobile inventory HTTP server independently of the POS product screen and records its status. */
public final class InventoryHttpService {
    /**
     * Null until start succeeds; start and recover treat a non-null value as already running, so
     * only one server is opened at a time.
     */
    private static InventoryCommandServer server;
    /**
     * Pending one-shot startup timer; while it is non-null, scheduleStartup creates no second
     * timer and the watchdog does not start the server itself.
     */
    private static Timer startup;
    /**
     * Window passed to attach; while non-null, moving, stocking and sale submits and remote scans
     * are refused with BusyException.
     */
    private static Object owner;
    /**
     * Set from the moment a scan is queued until its event-thread task finishes; a scan arriving
     * meanwhile is refused, not queued.
     */
    private static boolean remoteScanQueued;
    /**
     * When attach sets these handlers, command and product requests go to the window instead of
     * the stores.
     */
    private static InventoryCommandServer.Handler windowCommand;
    private static InventoryCommandServer.ProductHandler windowProducts;
    private static String status = "HTTP waiting for startup";

    private static ScheduledExecutorService watchdog;
    /**
     * Volatile because scheduleStartup and shutdown write it while the watchdog thread reads it.
     */
    private static volatile boolean enabled;
    /**
     * Time of the previous health check; a long gap since then reveals that the process was
     * suspended.
     */
    private static volatile long lastWatchdogMillis;

    public static final int START_DELAY_MILLIS = 36000;

    private InventoryHttpService() {}

    /**
     * Sets enabled and ensures the watchdog on every call, but creates a timer only when no server
     * and no pending timer exist, so repeated calls do not stack starts.
     */
    public static void scheduleStartup() {
        enabled = true;
        startWatchdog();
        if (server != null || startup != null) return;
        status = "HTTP scheduled " + (START_DELAY_MILLIS / 1000) + " seconds after startup";
        // The timer clears startup before calling start, so if start then fails both fields are
        // null and the next watchdog check retries.
        startup = new Timer(START_DELAY_MILLIS, event -> { startup = null; start(); });
        startup.setRepeats(false);
        startup.start();
    }

    // Re-arms the phone server after sleep/wake or when its port stops answering.
    private static void startWatchdog() {
        // Guard so repeated scheduling keeps a single watchdog thread.
        if (watchdog != null) return;
        lastWatchdogMillis = System.currentTimeMillis();
        // Daemon thread, so the watchdog does not keep the JVM alive on exit.
        watchdog = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "inventory-http-watchdog");
            thread.setDaemon(true);
            return thread;
        });
        // First check after 15 seconds, then 15 seconds after each check ends.
        watchdog.scheduleWithFixedDelay(InventoryHttpService::checkHealth, 15, 15, TimeUnit.SECONDS);
    }

    private static void checkHealth() {
        if (!enabled) return;
        long now = System.currentTimeMillis();
        long elapsed = now - lastWatchdogMillis;
        lastWatchdogMillis = now;
        // Checks come every 15 seconds, so a gap over 45 seconds (three periods) means the machine
        // slept; for example, 60 seconds between checks sets resumed.
        boolean resumed = elapsed > 45000;
        if (server == null && startup == null) {
            // start and recover are posted to the Swing event thread, the thread the startup Timer
            // also fires on, so server and startup are replaced from one thread. enabled is checked
            // again there, so a start queued just before shutdown does not reopen the server.
            SwingUtilities.invokeLater(() -> { if (enabled) start(); });
            return;
        }
        // After a resume the server is reopened even if its port still answers.
        if (server != null && (resumed || !isPortReachable())) {
            SwingUtilities.invokeLater(InventoryHttpService::recover);
        }
    }

    private static boolean isPortReachable() {
        try {
            // Any exception, including an unparseable property, a refused connection or the
            // 1.5-second connect timeout, counts as unreachable.
            int port = Integer.parseInt(System.getProperty("aikapos.inventory.port", "8880"));
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1500);
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Runs on the event thread; enabled is checked again because shutdown may run between posting
     * and running. Close errors are ignored so the restart still happens.
     */
    private static void recover() {
        if (!enabled || server == null) return;
        status = "HTTP recovering after sleep/network interruption";
        try { server.close(); } catch (Exception ignored) {}
        server = null;
        start();
    }

    /**
     * Stops any pending timer, validates the port, creates the schemas of the three mobile stores
     * before any request arrives, then builds the server with its six handlers. On any failure
     * server stays null and the status holds the message, so the watchdog retries later.
     */
    private static void start() {
        if (server != null) return;
        if (startup != null) { startup.stop(); startup = null; }
        try {
            int port = Integer.parseInt(System.getProperty("aikapos.inventory.port", "8880"));
            if (port < 1 || port > 65535) throw new IllegalArgumentException("Port must be 1-65535");
            MobileMovingStore.ensureSchema(PIMDBModel.getConnection());
            MobileStockingStore.ensureSchema(PIMDBModel.getConnection());
            MobileSaleStore.ensureSchema(PIMDBModel.getConnection());
            // Command handler: an attached window handles the command itself; otherwise
            // StockTextStore applies it and returns the dish id, and only the stock fields present
            // are copied to the matching menu dishes, e.g. STOCK2=12 for id 5 sets only stock2 of
            // dish 5.
            server = new InventoryCommandServer(port, command -> {
                    if (windowCommand != null) return windowCommand.apply(command);
                    int id = StockTextStore.apply(PIMDBModel.getConnection(), command);
                    // Keeps the POS menu's dishes in step with the stored stock.
                    if (BarFrame.menuPanel != null) for (Dish dish : BarFrame.menuPanel.getAllDishAry()) if (dish != null && dish.getId() == id) {
                        if (command.values.containsKey("STOCK1")) dish.setStock1(command.values.get("STOCK1").intValue());
                        if (command.values.containsKey("STOCK2")) dish.setStock2(command.values.get("STOCK2").intValue());
                        if (command.values.containsKey("STOCK3")) dish.setStock3(command.values.get("STOCK3").intValue());
                    }
                    return id; },
                new InventoryCommandServer.ProductHandler() {
                    @Override public JSONObject handle(String query, Integer id, JSONObject update) throws Exception {
                        // A request with no query, id or update returns the moving-store inputs.
                        if (update == null && id == null && query.isEmpty()) return MobileMovingStore.inputs(PIMDBModel.getConnection());
                        // Creation is handled before delegating to the window and is refused while
                        // a window product handler is attached.
                        if (update != null && (update.optBoolean("createIfMissing") || "create".equals(update.optString("action")))) {
                            if (windowProducts != null) throw new InventoryCommandServer.BusyException("Close the desktop inventory review before creating a product");
                            return StockProductStore.create(PIMDBModel.getConnection(), update.getJSONObject("product"));
                        }
                        if (windowProducts != null) return windowProducts.handle(query, id, update);
                        // Read-only requests: without an id the query is searched, with an id the
                        // single product is returned under "product".
                        if (update == null) return id == null ? StockProductStore.search(PIMDBModel.getConnection(), query)
                                : new JSONObject().put("product", StockProductStore.read(PIMDBModel.getConnection(), id));
                        JSONObject product = StockProductStore.update(PIMDBModel.getConnection(), update);
                        // Stock counts from the stored update are copied to matching menu dishes;
                        // a null cost or price leaves the dish's value unchanged.
                        if (BarFrame.menuPanel != null) for (Dish dish : BarFrame.menuPanel.getAllDishAry()) if (dish != null && dish.getId() == product.getInt("id")) {
                            dish.setStockBreakdown(product.getInt("stock1"), product.getInt("stock2"), product.getInt("stock3"));
                            if (!product.isNull("cost")) dish.setCost(product.getInt("cost"));
                            if (!product.isNull("price")) dish.setPrice(product.getInt("price"));
                        }
                        return new JSONObject().put("message", "Inventory updated").put("product", product);
                    }

                    // Plain listing requests with a "since" value get only the changes after it.
                    @Override
                    public JSONObject handleIncremental(String query, Integer id, JSONObject update, String since) throws Exception {
                        // Only the plain listing shape with a non-empty since is served
                        // incrementally; every other shape falls back to handle.
                        if (update == null && id == null && query.isEmpty() && since != null && !since.isEmpty()) {
                            return StockProductStore.incremental(PIMDBModel.getConnection(), since);
                        }
                        return handle(query, id, update);
                    }
                },
                (id, command) -> {
                    Connection db = PIMDBModel.getConnection();
                    if (command == null) return MobileMovingStore.inputs(db);
                    if (owner != null) throw new InventoryCommandServer.BusyException("Close the desktop inventory review before syncing this moving plan");
                    JSONObject result = MobileMovingStore.submit(db, command, Cmd_OpenDrawer::applyMovedBottlesToShortage, LoginDlg.USERID);
                    SwingUtilities.invokeLater(() -> {
                        if (BarFrame.menuPanel == null) return;
                        BarFrame.menuPanel.initCategoryAndDishes();
                        BarFrame.menuPanel.reLayout();
                        BarFrame.menuPanel.repaint();
                    });
                    return result;
                },
                command -> {
                    if (owner != null) throw new InventoryCommandServer.BusyException("Close the desktop inventory review before syncing this stocking plan");
                    return MobileStockingStore.submit(PIMDBModel.getConnection(), command, LoginDlg.USERID);
                },
                command -> {
                    if (owner != null) throw new InventoryCommandServer.BusyException("Close the desktop inventory review before submitting this sale");
                    JSONObject result = MobileSaleStore.submit(PIMDBModel.getConnection(), command, LoginDlg.USERID);
                    SwingUtilities.invokeLater(() -> {
                        if (BarFrame.menuPanel == null) return;
                        BarFrame.menuPanel.initCategoryAndDishes();
                        BarFrame.menuPanel.reLayout();
                        BarFrame.menuPanel.repaint();
                    });
                    return result;
                },
                new InventoryCommandServer.ScanHandler() {
                    @Override public void accept(String code) throws Exception { acceptRemoteBarcode(code); }
                    @Override public void status(String phase, String code, String detail) { showScanStatus(phase, code, detail); }
                });
            // Set only after the server constructor returns, so the status reports ON only for a
            // server that was actually built.
            status = "HTTP ON: port " + port;
            LoggerFactory.getLogger(InventoryHttpService.class).info(status);
        } catch (Exception ex) {
            status = "HTTP failed: " + ex.getMessage();
            LoggerFactory.getLogger(InventoryHttpService.class).error(status, ex);
        }
    }

    /**
     * Checks that no window is attached, the frame is showing with a SalesPanel at index 2, no
     * barcode choice is open and no modal dialog shows. It is called on the server thread before
     * queuing and again on the event thread, because the screen can change in between.
     */
    private static SalesPanel remoteScanPanel() throws InventoryCommandServer.BusyException {
        BarFrame frame = BarFrame.instance;
        if (owner != null || frame == null || !frame.isShowing() || frame.curPanelIdx != 2
                || frame.panels == null || !(frame.panels[2] instanceof SalesPanel)) throw new InventoryCommandServer.BusyException("Open the POS sales screen before scanning");
        SalesPanel sales = (SalesPanel) frame.panels[2];
        if (sales.isBarcodeChoiceOpen()) throw new InventoryCommandServer.BusyException("Finish choosing the previous barcode on POS");
        for (Window window : Window.getWindows()) if (window instanceof Dialog && window.isShowing() && ((Dialog) window).isModal()) {
            throw new InventoryCommandServer.BusyException("Close the POS dialog before scanning");
        }
        return sales;
    }

    // Posts a human-readable scan progress/result message to the POS status message (safe to call from any thread).
    private static void showScanStatus(String phase, String code, String detail) {
        String label;
        // Each known phase gets its own label; any other phase, including "failed", falls to the
        // failure label.
        switch (phase) {
            case "received": label = "已收到手机请求"; break;
            case "queued": label = "已接收条码，等待处理"; break;
            case "processing": label = "正在处理条码"; break;
            case "applied": label = "商品已选入账单"; break;
            case "unchanged": label = "处理结束，但账单未变化"; break;
            case "duplicate": label = "重复请求已忽略"; break;
            default: label = "处理失败"; break;
        }
        // code must be non-null while detail may be null; phase "applied" with code "123" and
        // empty detail yields the label plus " [123]" and no dash part.
        String message = "手机扫码：" + label
                + (code.isEmpty() ? "" : " [" + code + "]")
                + ((detail == null || detail.isEmpty()) ? "" : " — " + detail);
        LoggerFactory.getLogger(InventoryHttpService.class).info("[Phone scan] {}", message);
        Runnable display = () -> BarFrame.setStatusMes(message);
        if (SwingUtilities.isEventDispatchThread()) {
            display.run();
        } else {
            SwingUtilities.invokeLater(display);
        }
    }

    /**
     * Fingerprints the current bill so the effect of a scan can be detected.
     */
    private static String scanBillState(SalesPanel sales) {
        // Builds id:num:price; per bill dish, e.g. dish 7 with quantity 2 at price 500 gives
        // "7:2:500;". Any change in dishes, quantity or price changes the string; no bill gives
        // "".
        if (sales.billPanel == null || sales.billPanel.getOrderedDishAry() == null) return "";
        StringBuilder state = new StringBuilder();
        for (Dish dish : sales.billPanel.getOrderedDishAry()) {
            if (dish != null) state.append(dish.getId()).append(':').append(dish.getNum()).append(':').append(dish.getPrice()).append(';');
        }
        return state.toString();
    }

    /**
     * Validates the panel synchronously so the phone gets BusyException at once, then marks a scan
     * queued and applies it on the event thread.
     */
    private static void acceptRemoteBarcode(String code) throws Exception {
        if (remoteScanQueued) throw new InventoryCommandServer.BusyException("POS is processing the previous scan");
        remoteScanPanel();
        remoteScanQueued = true;
        showScanStatus("queued", code, "");
        SwingUtilities.invokeLater(() -> {
            SalesPanel sales;
            try {
                sales = remoteScanPanel();
                String before = scanBillState(sales);
                showScanStatus("processing", code, "");
                sales.submitCapturedBarcode(code);
                // An unchanged fingerprint means the barcode did not alter the bill, so it is
                // reported as unchanged, not applied.
                if (!before.equals(scanBillState(sales))) {
                    showScanStatus("applied", code, "");
                } else {
                    showScanStatus("unchanged", code, "请检查商品是否存在、是否取消了选择，以及账单是否可编辑");
                }
            } catch (Exception ex) {
                showScanStatus("failed", code, ex.getMessage());
                LoggerFactory.getLogger(InventoryHttpService.class).warn("Phone scan could not be applied", ex);
            } finally {
                // Cleared in finally so a failed scan does not block later ones.
                remoteScanQueued = false;
            }
        });
    }

    /** Takes over runtime HTTP handling for the owned product screen; detach restores POS handling. */
    public static void attach(Object window, InventoryCommandServer.Handler command, InventoryCommandServer.ProductHandler products) {
        // Replaces any current owner without a check; the last caller wins.
        owner = window;
        windowCommand = command;
        windowProducts = products;
    }

    public static void detach(Object window) {
        // Only the attached window can detach; calls from any other window are ignored.
        if (owner != window) return;
        owner = null;
        windowCommand = null;
        windowProducts = null;
    }

    public static String status() { return status; }

    public static void shutdown() {
        // enabled is cleared first so starts or recoveries already posted to the event thread
        // return without reopening the server.
        enabled = false;
        if (startup != null) { startup.stop(); startup = null; }
        if (server != null) { server.close(); server = null; }
        if (watchdog != null) { watchdog.shutdownNow(); watchdog = null; }
        // Passing owner itself always matches, so all three window fields are cleared.
        detach(owner);
        status = "HTTP stopped";
    }
}
