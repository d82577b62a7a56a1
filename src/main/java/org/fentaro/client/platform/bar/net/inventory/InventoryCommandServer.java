/*
 * Runs an embedded JDK HTTP server that maps fixed context paths to private receive methods. Each
 * method checks the path, method, content type and body size, then calls one of the injected
 * handler interfaces and maps its outcome to an HTTP status. Replies go through reply and send as
 * JSON with a fixed Content-Length; only the image GET replies with a zip instead. Most handler
 * calls run inside SwingUtilities.invokeAndWait, which blocks the HTTP worker until the UI thread
 * finishes and passes results and exceptions back in one-element arrays. The volatile active flag
 * is set before start and cleared by close, and is checked on the UI thread so queued work can be
 * refused.
 */
package org.fentaro.client.platform.bar.net.inventory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

/**
 * Local HTTP server for phone inventory, product, stocking, sale, image and
 * scan requests. Most handlers run on the Swing event thread.
 */
public final class InventoryCommandServer implements AutoCloseable {
    public static final String PATH = "/AikaPos/stockCommand";
    public static final String PRODUCTS_PATH = "/AikaPos/stockProducts";
    public static final String PRODUCT_IMAGES_PATH = "/AikaPos/productImages";
    /**
     * This path is served by receiveProducts, which tells it apart from PRODUCTS_PATH by comparing
     * the exact request path.
     */
    public static final String MOVING_PATH = "/AikaPos/movingDraft";
    public static final String STOCKING_PATH = "/AikaPos/stockingPlan";
    public static final String SALES_PATH = "/AikaPos/sales";
    public static final String SCAN_PATH = "/AikaPos/scanBarcode";
    /**
     * Receives barcodes scanned on the phone and shows the state of each scan
     * request. Status display failures are reported and never break the reply.
     */
    public interface ScanHandler {
        /** Invoked on the UI thread. Throwing BusyException rejects with HTTP 409. */
        void accept(String barcode) throws Exception;

        /** Reports received, failed and duplicate states. */
        default void status(String phase, String barcode, String detail) {
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * Optional handlers: when one is null, its endpoint answers 404 instead of calling it.
     */
    private final ProductHandler productHandler;
    private final MovingHandler movingHandler;
    private final StockingHandler stockingHandler;
    private final SaleHandler saleHandler;
    /** When null, the scan endpoint answers 404. */
    private final ScanHandler scanHandler;
    /**
     * Accepted barcodes by client requestId, so a retried request is not
     * applied twice. Keeps the latest 256 entries.
     */
    private final Map<String, String> scans = new LinkedHashMap<String, String>() {
        // Called after each put; with the default insertion order, the oldest requestId is dropped
        // when a 257th distinct one is stored.
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 256;
        }
    };
    /**
     * Written by close on any thread and read on the UI thread inside invokeAndWait, so it must be
     * volatile to be seen there.
     */
    private volatile boolean active;

    /**
     * Each shorter constructor passes null for the remaining handlers, so those endpoints answer
     * 404.
     */
    public InventoryCommandServer(int port, Handler handler) throws IOException {
        this(port, handler, null);
    }

    public InventoryCommandServer(int port, Handler handler, ProductHandler productHandler) throws IOException {
        this(port, handler, productHandler, null);
    }

    public InventoryCommandServer(int port, Handler handler, ProductHandler productHandler,
                                  MovingHandler movingHandler) throws IOException {
        this(port, handler, productHandler, movingHandler, null);
    }

    public InventoryCommandServer(int port, Handler handler, ProductHandler productHandler,
                                  MovingHandler movingHandler,
                                  StockingHandler stockingHandler) throws IOException {
        this(port, handler, productHandler, movingHandler, stockingHandler, null);
    }

    public InventoryCommandServer(int port, Handler handler, ProductHandler productHandler,
                                  MovingHandler movingHandler,
                                  StockingHandler stockingHandler,
                                  SaleHandler saleHandler) throws IOException {
        this(port, handler, productHandler, movingHandler, stockingHandler, saleHandler, null);
    }

    /**
     * Binds every local interface on the given port and is already serving when it returns; with
     * port 0 the system picks a free port, which getPort reports.
     */
    public InventoryCommandServer(int port, Handler handler, ProductHandler productHandler,
                                  MovingHandler movingHandler,
                                  StockingHandler stockingHandler,
                                  SaleHandler saleHandler,
                                  ScanHandler scanHandler) throws IOException {
        this.handler = handler;
        this.productHandler = productHandler;
        this.movingHandler = movingHandler;
        this.stockingHandler = stockingHandler;
        this.saleHandler = saleHandler;
        this.scanHandler = scanHandler;
        // The second argument is the backlog of pending connections.
        this.server = HttpServer.create(new InetSocketAddress(port), 8);
        // Two daemon worker threads, all named inventory-http: at most two exchanges are handled
        // at once, and the pool does not keep the JVM alive.
        this.executor = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "inventory-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(PATH, this::receive);
        server.createContext(PRODUCTS_PATH, this::receiveProducts);
        server.createContext(PRODUCT_IMAGES_PATH, this::receiveProductImages);
        server.createContext(MOVING_PATH, this::receiveProducts);
        server.createContext(STOCKING_PATH, this::receiveStocking);
        server.createContext(SALES_PATH, this::receiveSale);
        server.createContext(SCAN_PATH, this::receiveScan);
        // Set before start so that no request can arrive while the flag still reads closed.
        active = true;
        server.start();
    }

    /**
     * Runs on whichever thread calls it: the HTTP worker for received and failed phases, and the
     * UI thread for the duplicate phase.
     */
    private void scanStatus(String phase, String barcode, String detail) {
        if (scanHandler == null) return;
        try {
            scanHandler.status(phase, barcode, detail);
        } catch (RuntimeException ex) {
            reportFailure("Phone scan status display failed", ex);
        }
    }

    /**
     * Validates a JSON scan and applies it at most once per requestId on the UI thread. Outcomes
     * map to 404, 405, 415 or 413 from the checks, 400 for bad JSON or values, 409 when busy,
     * closed or expired, and 500 otherwise.
     */
    private void receiveScan(HttpExchange exchange) throws IOException {
        // Stays empty until the body has been validated, so failures before that point report an
        // empty barcode.
        String barcode = "";
        scanStatus("received", "", exchange.getRequestMethod() + " from "
            + exchange.getRemoteAddress());
        try {
            // The context also matches longer paths under SCAN_PATH; those get the same 404 as a
            // server built without a scan handler.
            if (!SCAN_PATH.equals(exchange.getRequestURI().getPath()) || scanHandler == null) {
                scanStatus("failed", "", "Phone scanning endpoint is unavailable");
                reply(exchange, 404, "Phone scanning is not available on this POS version");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                scanStatus("failed", "", "Use POST");
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "Use POST");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Only the media type before any ';' is compared, so "application/json; charset=UTF-8"
            // passes.
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) {
                scanStatus("failed", "", "Use application/json");
                reply(exchange, 415, "Use application/json");
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = exchange.getRequestBody().read(buffer)) != -1; ) {
                // The check runs before writing: four reads of 1024 bytes reach exactly 4096 and
                // pass, while any further byte gives 413.
                if (body.size() + count > 4096) {
                    scanStatus("failed", "", "Scan request is too large");
                    reply(exchange, 413, "Scan request is too large");
                    return;
                }
                body.write(buffer, 0, count);
            }
            JSONObject request = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            // getString throws JSONException when either key is missing or not convertible, which
            // the catch below turns into 400.
            String code = request.getString("code");
            String requestId = request.getString("requestId");
            // The code must be 6 to 14 digits and the requestId 16 to 64 letters, digits or
            // hyphens; anything else is a 400.
            if (!code.matches("[0-9]{6,14}") || !requestId.matches("[a-zA-Z0-9-]{16,64}")) {
                throw new IllegalArgumentException("Invalid barcode or requestId");
            }
            barcode = code;
            // An unchanging copy the lambda can capture, since barcode itself is reassigned.
            String displayBarcode = barcode;
            scanStatus("received", displayBarcode, "Request " + requestId);
            // Taken before queuing on the UI thread, so the five-second limit below includes the
            // time spent waiting for that thread.
            long arrivedNanos = System.nanoTime();
            // Carries a failure out of the lambda, because the Runnable cannot throw checked
            // exceptions.
            Exception[] failure = new Exception[1];
            // Blocks this worker until the UI thread has run the block; an InterruptedException or
            // InvocationTargetException from this call falls to the 500 branch.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    if (!active) throw new BusyException("POS listener is closed");
                    // A repeated requestId with the same barcode returns the normal accepted reply
                    // without calling accept again; the same id with a different barcode is a 400.
                    String earlier = scans.get(requestId);
                    if (earlier != null) {
                        if (earlier.equals(displayBarcode))
                            scanStatus("duplicate", displayBarcode, "Already accepted; not applied again");
                        else
                            throw new IllegalArgumentException("requestId already belongs to a different barcode");
                        return;
                    }
                    // A scan that waited too long for the UI thread is refused rather
                    // than applied late; duplicate requestIds above still get their
                    // confirmation.
                    if (System.nanoTime() - arrivedNanos > 5_000_000_000L)
                        throw new BusyException("Scan expired while POS was busy");
                    // The requestId is recorded only after accept returns normally, so a scan that
                    // failed can be retried under the same id.
                    scanHandler.accept(displayBarcode);
                    scans.put(requestId, displayBarcode);
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });
            // Rethrown so the catch ladder maps it; BusyException is caught first and gives 409.
            if (failure[0] != null) throw failure[0];
            send(exchange, 200, new JSONObject()
                .put("ok", true)
                .put("status", "accepted")
                .put("code", barcode)
                .put("requestId", requestId));
        } catch (BusyException ex) {
            scanStatus("failed", barcode, ex.getMessage());
            reply(exchange, 409, ex.getMessage());
        } catch (IllegalArgumentException | JSONException ex) {
            scanStatus("failed", barcode, ex.getMessage());
            reply(exchange, 400, ex.getMessage());
        } catch (Exception ex) {
            scanStatus("failed", barcode, describe(ex));
            reportFailure("Phone scan failed", ex);
            reply(exchange, 500, "Phone scan failed: " + describe(ex));
        } finally {
            // Runs after every reply path, including the early returns.
            exchange.close();
        }
    }

    /**
     * POST stores one Base64 image as <code>.jpg in a fixed directory, unless the file already
     * there is at least as new. GET returns every image file in that directory as one zip. No
     * handler and no UI thread is involved.
     */
    private void receiveProductImages(HttpExchange exchange) throws IOException {
        try {
            System.out.println("[AikaPos productImages] request " + exchange.getRequestMethod()
                + " from " + exchange.getRemoteAddress());
            if ("POST".equals(exchange.getRequestMethod())) {
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                byte[] data = new byte[4096];
                for (int n; (n = exchange.getRequestBody().read(data)) != -1; ) {
                    // Room for a 10 MB image in Base64, with escaped '/' characters.
                    if (raw.size() + n > 2 * ((10 * 1024 * 1024 + 2) / 3 * 4) + 4096) {
                        reply(exchange, 413, "Request is too large");
                        return;
                    }
                    raw.write(data, 0, n);
                }
                JSONObject request = new JSONObject(new String(raw.toByteArray(),
                    StandardCharsets.UTF_8));
                String code = request.optString("code", "").trim();
                // Only letters, digits, '_' and '-' are allowed, so the code cannot contain a
                // separator or a dot and the file stays inside the directory; an empty code fails.
                if (!code.matches("[A-Za-z0-9_-]+")) {
                    reply(exchange, 400, "Invalid code");
                    return;
                }
                // An invalid Base64 string makes decode throw IllegalArgumentException, which
                // gives 400; a missing field decodes to zero bytes and is refused just below.
                byte[] image = Base64.getDecoder().decode(request.optString("imageBase64", ""));
                if (image.length == 0 || image.length > 10 * 1024 * 1024) {
                    reply(exchange, 400, "Invalid image");
                    return;
                }
                File directory = new File("C:\\AikaPos\\.Storm070111\\product");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    reply(exchange, 500, "Image directory unavailable");
                    return;
                }
                // The name always ends in .jpg, whatever format the bytes are in.
                File file = new File(directory, code + ".jpg");
                // A phone timestamp in milliseconds; zero or absent skips the comparison, so the
                // upload always overwrites.
                long mobileModified = request.optLong("lastModified", 0L);
                // For example, a stored file at 1000 with a phone time of 900 is kept and answered
                // with serverWins. With a phone time of 1100 the file is overwritten and stamped
                // 1100.
                if (file.isFile() && mobileModified > 0 && file.lastModified() >= mobileModified) {
                    send(exchange, 200, new JSONObject().put("ok", true).put("serverWins", true)
                        .put("code", code).put("lastModified", file.lastModified()));
                    return;
                }
                Files.write(file.toPath(), image);
                // Stamping the phone's time means a later upload with the same timestamp is
                // answered with serverWins.
                if (mobileModified > 0) file.setLastModified(mobileModified);
                send(exchange, 200, new JSONObject().put("ok", true).put("code", code)
                    .put("lastModified", file.lastModified()));
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET, POST");
                reply(exchange, 405, "Use GET or POST");
                return;
            }
            File directory = new File("C:\\AikaPos\\.Storm070111\\product");
            System.out.println("[AikaPos productImages] dir="
                + directory.getAbsolutePath() + " exists=" + directory.isDirectory());
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // The whole zip is built in memory first, so its length is known for the
            // Content-Length header.
            try (ZipOutputStream zip = new ZipOutputStream(raw)) {
                // The extension match ignores case. listFiles returns null when the directory is
                // missing or unreadable, which yields an empty zip.
                File[] files = directory.listFiles((dir, name) -> {
                    String n = name.toLowerCase(Locale.ROOT);
                    return n.matches(".*\\.(png|jpg|jpeg|webp)$");
                });
                System.out.println("[AikaPos productImages] matched files="
                    + (files == null ? -1 : files.length));
                if (files != null) for (File file : files) {
                    if (!file.isFile()) continue;
                    // The entry keeps the file name and its modification time.
                    ZipEntry entry = new ZipEntry(file.getName());
                    entry.setTime(file.lastModified());
                    zip.putNextEntry(entry);
                    try (FileInputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        // Copies until end of stream, skipping zero-length reads.
                        for (int n; (n = in.read(buffer)) >= 0; ) if (n > 0) zip.write(buffer, 0, n);
                    }
                    zip.closeEntry();
                }
            }
            byte[] zipped = raw.toByteArray();
            System.out.println("[AikaPos productImages] response bytes=" + zipped.length);
            exchange.getResponseHeaders().set("Content-Type", "application/zip");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, zipped.length);
            exchange.getResponseBody().write(zipped);
        } catch (IllegalArgumentException | JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } finally {
            exchange.close();
        }
    }

    /**
     * Applies the same checks as the command endpoint but with a 2 MiB limit. The sale handler
     * runs on the UI thread, and its JSON result is returned unchanged.
     */
    private void receiveSale(HttpExchange exchange) throws IOException {
        try {
            if (saleHandler == null) {
                reply(exchange, 404, "Sales endpoint is not available");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "Use POST");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) {
                reply(exchange, 415, "Use application/json");
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = exchange.getRequestBody().read(buffer)) != -1; ) {
                if (body.size() + count > 2 * 1024 * 1024) {
                    reply(exchange, 413, "Request is too large");
                    return;
                }
                body.write(buffer, 0, count);
            }
            JSONObject request = new JSONObject(new String(body.toByteArray(),
                StandardCharsets.UTF_8));
            JSONObject[] result = new JSONObject[1];
            Exception[] failure = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    if (!active) throw new BusyException("Inventory session is closed");
                    result[0] = saleHandler.handle(request);
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });
            if (failure[0] != null) throw failure[0];
            // A null result from the handler becomes a 500 inside send.
            send(exchange, 200, result[0]);
        } catch (BusyException ex) {
            reply(exchange, 409, ex.getMessage());
        } catch (IllegalArgumentException | JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } catch (Exception ex) {
            reportFailure("Mobile sale request failed", ex);
            reply(exchange, 500, "Sale failed: " + describe(ex));
        } finally {
            exchange.close();
        }
    }

    /**
     * The stocking handler is called directly on the HTTP worker thread rather than through
     * invokeAndWait, so it may run alongside the UI thread and a second request. A BusyException
     * it throws still gives 409.
     */
    private void receiveStocking(HttpExchange exchange) throws IOException {
        try {
            if (stockingHandler == null) {
                reply(exchange, 404, "Stocking plan endpoint is not available");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "Use POST");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) {
                reply(exchange, 415, "Use application/json");
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = exchange.getRequestBody().read(buffer)) != -1; ) {
                if (body.size() + count > 2 * 1024 * 1024) {
                    reply(exchange, 413, "Request is too large");
                    return;
                }
                body.write(buffer, 0, count);
            }
            send(exchange, 200, stockingHandler.handle(new JSONObject(new String(
                body.toByteArray(), StandardCharsets.UTF_8))));
        } catch (BusyException ex) {
            reply(exchange, 409, ex.getMessage());
        } catch (IllegalArgumentException | JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } catch (Exception ex) {
            reportFailure("Stocking plan request failed", ex);
            reply(exchange, 500, "Stocking plan failed: " + describe(ex));
        } finally {
            exchange.close();
        }
    }

    /**
     * Reports the bound port, which matters when the server was created with port 0.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Serves both the product and the moving-draft paths. GET parameters or a POST body go to the
     * matching handler on the UI thread.
     */
    private void receiveProducts(HttpExchange exchange) throws IOException {
        try {
            System.out.println("[AikaPos stockProducts] request " + exchange.getRequestMethod() + " "
                + exchange.getRequestURI() + " from " + exchange.getRemoteAddress());
            boolean moving = MOVING_PATH.equals(exchange.getRequestURI().getPath());
            // A moving request needs a moving handler. Any other request needs the exact products
            // path and a product handler, so a longer path under PRODUCTS_PATH gets 404.
            if ((moving ? movingHandler == null
                    : !PRODUCTS_PATH.equals(exchange.getRequestURI().getPath()) || productHandler == null)) {
                reply(exchange, 404, "Unknown endpoint");
                return;
            }
            String method = exchange.getRequestMethod();
            JSONObject requestBody = null;
            String query = "";
            String changedSince = "";
            Integer productId = null;
            if ("GET".equals(method)) {
                // The raw query is split on '&' and then on the first '='; values are URL-decoded,
                // unknown keys are ignored, and a later repeat overwrites an earlier one.
                String requestQuery = exchange.getRequestURI().getRawQuery();
                if (requestQuery != null) {
                    for (String part : requestQuery.split("&")) {
                        String[] pair = part.split("=", 2);
                        String value = pair.length == 2
                            ? URLDecoder.decode(pair[1], "UTF-8") : "";
                        if (pair[0].equals("q")) query = value;
                        else if (pair[0].equals("id")) productId = Integer.valueOf(value);
                        else if (pair[0].equals("since")) changedSince = value;
                    }
                }
            } else if ("POST".equals(method)) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType == null || !contentType.split(";", 2)[0].trim()
                        .equalsIgnoreCase("application/json")) {
                    reply(exchange, 415, "Use application/json");
                    return;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int count; (count = exchange.getRequestBody().read(buffer)) != -1; ) {
                    // Moving-draft saves may be up to 2 MiB, while product updates stay within
                    // 4096 bytes.
                    if (body.size() + count > (moving ? 2 * 1024 * 1024 : 4096)) {
                        reply(exchange, 413, "Request is too large");
                        return;
                    }
                    body.write(buffer, 0, count);
                }
                requestBody = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            } else {
                exchange.getResponseHeaders().set("Allow", "GET, POST");
                reply(exchange, 405, "Use GET or POST");
                return;
            }
            // Final copies for the lambda; on GET the body stays null, and on POST the query stays
            // empty and the id null.
            String finalQuery = query;
            Integer finalProductId = productId;
            JSONObject finalBody = requestBody;
            String finalChangedSince = changedSince;
            JSONObject[] result = new JSONObject[1];
            Exception[] failure = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    if (!active) throw new BusyException("Inventory session is closed");
                    // The moving handler gets only the id and body, so the q and since parameters
                    // are dropped for it.
                    result[0] = moving ? movingHandler.handle(finalProductId, finalBody)
                        : productHandler.handleIncremental(finalQuery, finalProductId,
                            finalBody, finalChangedSince);
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });
            if (failure[0] != null) throw failure[0];
            System.out.println("[AikaPos stockProducts] returning JSON status=200");
            send(exchange, 200, result[0]);
        } catch (BusyException ex) {
            reply(exchange, 409, ex.getMessage());
        } catch (IllegalArgumentException | JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } catch (Exception ex) {
            reportFailure("Inventory request failed", ex);
            reply(exchange, 500, "Request failed: " + describe(ex));
        } finally {
            exchange.close();
        }
    }


    /**
     * Builds "SimpleName: message", or just the simple name when the message is null or blank; for
     * example "IOException: disk full" or "NullPointerException".
     */
    private static String describe(Exception ex) {
        String message = ex.getMessage();
        return ex.getClass().getSimpleName() + (message == null || message.trim().isEmpty()
            ? "" : ": " + message);
    }

    /**
     * Logs through SLF4J and also always writes the context, the description and a stack trace to
     * stderr. Any Throwable from the logger lookup is swallowed.
     */
    private static void reportFailure(String context, Exception ex) {
        try {
            LoggerFactory.getLogger(InventoryCommandServer.class).error(context, ex);
        } catch (Throwable ignored) {
            // The console report below is the portable fallback.
        }
        System.err.println("[AikaPos HTTP] " + context + ": " + describe(ex));
        ex.printStackTrace(System.err);
    }

    /**
     * Parses a text command, applies it on the UI thread and echoes the changed values with the
     * product id in the reply.
     */
    private void receive(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, "Unknown endpoint");
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                reply(exchange, 405, "Use POST");
                return;
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType == null || !contentType.split(";", 2)[0].trim()
                    .equalsIgnoreCase("application/json")) {
                reply(exchange, 415, "Use application/json");
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = exchange.getRequestBody().read(buffer)) != -1; ) {
                if (body.size() + count > 4096) {
                    reply(exchange, 413, "Command is too large");
                    return;
                }
                body.write(buffer, 0, count);
            }

            JSONObject json = new JSONObject(
                new String(body.toByteArray(), StandardCharsets.UTF_8));
            // A missing text field throws JSONException here, before any UI work, so it gives 400.
            StockTextCommand command = StockTextCommand.parse(json.getString("text"));

            // One-element arrays carry the handler's id and any failure out of the lambda.
            int[] productId = new int[1];
            Exception[] failure = new Exception[1];
            SwingUtilities.invokeAndWait(() -> {
                try {
                    if (!active) throw new BusyException("Inventory session is closed");
                    productId[0] = handler.apply(command);
                } catch (Exception ex) {
                    failure[0] = ex;
                }
            });

            if (failure[0] != null) throw failure[0];
            JSONObject updated = new JSONObject();
            // Keys become lower case, except STOCK1_SHORTAGE, which is reported as "monk" with its
            // sign flipped. For example, STOCK1_SHORTAGE 3 becomes "monk": -3, and a key FOO with
            // 5 becomes "foo": 5.
            for (String key : command.values.keySet()) {
                int value = command.values.get(key).intValue();
                updated.put(key.equals("STOCK1_SHORTAGE") ? "monk" : key.toLowerCase(Locale.ROOT),
                    key.equals("STOCK1_SHORTAGE") ? -value : value);
            }
            send(exchange, 200, new JSONObject()
                .put("message", "Inventory updated")
                .put("productId", productId[0])
                .put("product", command.product)
                .put("updated", updated));
        } catch (BusyException ex) {
            reply(exchange, 409, ex.getMessage());
        } catch (IllegalArgumentException | JSONException ex) {
            reply(exchange, 400, ex.getMessage());
        } catch (Exception ex) {
            reportFailure("Inventory command failed", ex);
            reply(exchange, 500, "Command failed: " + describe(ex));
        } finally {
            exchange.close();
        }
    }

    private void reply(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, new JSONObject().put("error", message));
    }

    /**
     * A null body becomes an error object. Its status is raised to 500 only when it was below 400,
     * so a 200 becomes 500 but a 404 stays 404.
     */
    private void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        if (json == null) {
            json = new JSONObject().put("error", "empty_json_response");
            if (status < 400) status = 500;
        }
        byte[] response = json.toString().getBytes(StandardCharsets.UTF_8);
        // Headers are set before the body is written.
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-AikaPos-Endpoint", "stockProducts");
        System.out.println("[AikaPos HTTP] response status=" + status
            + " contentType=application/json bytes=" + response.length);
        // Fixed Content-Length rather than a chunked response.
        exchange.sendResponseHeaders(status, response.length);
        exchange.getResponseBody().write(response);
    }

    /**
     * Clears active first so that work already queued on the UI thread gets 409. It then stops the
     * server with no grace delay and interrupts the worker threads, so one blocked in
     * invokeAndWait gets an InterruptedException.
     */
    @Override public void close() {
        active = false;
        server.stop(0);
        executor.shutdownNow();
    }

    /** Applies the parsed stock changes to one product. */
    public interface Handler {
        /** @return the id of the updated product. */
        int apply(StockTextCommand command) throws Exception;
    }

    /**
     * Product lookups and updates for the stock products endpoint, driven by
     * the optional query, id and since parameters or a JSON update body.
     */
    public interface ProductHandler {
        /**
         * Called on the UI thread. When absent, the query is empty, the productId is null, and
         * update is null on GET.
         */
        JSONObject handle(String query, Integer productId, JSONObject update) throws Exception;

        /**
         * Lookup limited to changes since a cursor. By default the cursor is
         * ignored and the request is passed to handle.
         */
        default JSONObject handleIncremental(String query, Integer productId,
                                             JSONObject update, String changedSince)
                throws Exception {
            return handle(query, productId, update);
        }
    }

    /** Reads or saves the moving draft. */
    public interface MovingHandler {
        /**
         * Called on the UI thread. productId comes from the id parameter on GET, and save is the
         * POST body or null on GET.
         */
        JSONObject handle(Integer productId, JSONObject save) throws Exception;
    }

    /** Handles stocking plan requests. */
    public interface StockingHandler {
        /**
         * Called on the HTTP worker thread, not the UI thread.
         */
        JSONObject handle(JSONObject request) throws Exception;
    }

    /** Handles mobile sale requests. */
    public interface SaleHandler {
        /**
         * Called on the UI thread; a null return becomes a 500 reply.
         */
        JSONObject handle(JSONObject request) throws Exception;
    }

    /** Rejects a request with HTTP 409 when the POS cannot take it. */
    public static final class BusyException extends Exception {
        public BusyException(String message) {
            super(message);
        }
    }
}
