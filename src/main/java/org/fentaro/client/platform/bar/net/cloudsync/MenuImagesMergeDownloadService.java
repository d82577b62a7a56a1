/*
 * Keeps a local product image folder in step with a server in two phases. First, each local image
 * is posted as JSON with its bytes in Base64. Then numbered ZIP batches are downloaded to temp
 * files, checked, and merged entry by entry by comparing modification times. Every HTTP request is
 * registered with a DownloadCancellation, so a cancel from another thread can abort it, and checks
 * between steps raise CancellationException. Per-batch MergeResult counts are summed into one
 * total, which the optional ProgressListener receives after each batch.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.fentaro.client.platform.bar.BarOption;
import org.json.JSONObject;

/**
 * Uploads local product images, then downloads product image zips in batches over HTTPS
 * and merges them into C:\\AikaPos\\.Storm070111\\product
 *
 * Important rules:
 * - Existing file not older than the archive entry => skip and keep local file
 * - Existing older file => replace
 * - Missing file => copy into folder
 */
public final class MenuImagesMergeDownloadService {
    /**
     * Default endpoint. downloadAndMerge appends the batch query to it, and uploads go to a
     * sibling path built from everything before its last slash.
     */
    public static final String REMOTE_JAR_URL = "https://www.shop.example/products/mobileSync/productImages";

    private MenuImagesMergeDownloadService() {}



    // Target local product image folder
    public static final java.nio.file.Path LOCAL_MENU_DIR =
            Paths.get("C:\\AikaPos\\.Storm070111\\product");

    /**
     * Appended to by debug() on every call, and named in the error raised when a download is not a
     * valid ZIP.
     */
    private static final Path DEBUG_LOG = Paths.get(
            "C:\\AikaPos\\.Storm070111\\product-images-download.log"
    );

    /**
     * Prefixes a millisecond timestamp, prints the line and appends it to DEBUG_LOG. Any failure
     * while writing the file is swallowed, so logging can never interrupt a sync.
     */
    private static void debug(String msg) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                .format(new Date()) + " " + msg;
        System.out.println("[ProductImages] " + line);
        try {
            Files.createDirectories(DEBUG_LOG.getParent());
            Files.write(DEBUG_LOG,
                    (line + System.lineSeparator()).getBytes("UTF-8"),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
        } catch (Exception ignore) {
        }
    }

    /**
     * Holds counters for one batch or for the running total. addedCount counts only new files, but
     * addedFiles and addedBytes also include replaced files. The fields are public and mutable, so
     * a listener sees the live total as it grows.
     */
    public static final class MergeResult {
        public int addedCount = 0;
        public int skippedCount = 0;
        public int replacedCount = 0;
        public long addedBytes = 0;
        public final List<String> addedFiles = new ArrayList<>();
        public final List<String> skippedFiles = new ArrayList<>();
    }

    /**
     * Called once after each merged batch, on the downloading thread. It receives the batches
     * merged so far, the server's latest reported batch count and the shared image total.
     */
    public interface ProgressListener {
        void onProgress(int finishedBatches, int totalBatches,
                        int sharedImages, MergeResult partialTotal);
    }

    /**
     * Lets the POS UI stop a background synchronization. The active request is aborted instead of
     * relying on interrupting a blocked socket read.
     */
    public static final class DownloadCancellation {
        /**
         * Volatile so that check() on the download thread sees a cancel() from another thread
         * without taking the lock.
         */
        private volatile boolean cancelled;
        /**
         * The request currently in flight, or null. It is read and written only under the instance
         * lock.
         */
        private HttpRequestBase active;

        /**
         * Sets the flag and reads the active request under one lock. The abort then runs on a
         * separate daemon thread, so cancel() returns at once instead of waiting for the network.
         */
        public void cancel() {
            final HttpRequestBase requestToAbort;
            synchronized (this) {
                cancelled = true;
                requestToAbort = active;
            }
            if (requestToAbort != null) {
                Thread abort = new Thread(requestToAbort::abort, "cancel-product-images");
                abort.setDaemon(true);
                abort.start();
            }
        }

        /**
         * Treats an interrupted thread the same as an explicit cancel.
         */
        public void check() {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new CancellationException("Image download cancelled");
            }
        }

        /**
         * Checking and storing under the same lock as cancel() leaves no gap. Either cancel() sees
         * this request and aborts it, or cancel() ran first and this call throws before the
         * request is sent.
         */
        private synchronized void attach(HttpRequestBase request) {
            check();
            active = request;
        }

        /**
         * Clears the slot only if it still holds this request.
         */
        private synchronized void detach(HttpRequestBase request) {
            if (active == request) {
                active = null;
            }
        }
    }
    /**
     * No-arg version using the default URL and local folder.
     */
    public static MergeResult downloadAndMerge() throws Exception {
        return downloadAndMerge("https://www.shop.example/products/mobileSync/productImages", LOCAL_MENU_DIR, null);
    }

    /**
     * Two-arg version without a progress listener.
     */
    public static MergeResult downloadAndMerge(String remoteJarUrl, Path localTargetDir) throws Exception {
        return downloadAndMerge(remoteJarUrl, localTargetDir, null);
    }

    public static MergeResult downloadAndMerge(String remoteJarUrl,
                                               Path localTargetDir,
                                               ProgressListener listener) throws Exception {
        return downloadAndMerge(remoteJarUrl, localTargetDir, listener, new DownloadCancellation());
    }

    /**
     * Rejects a blank URL and a null folder, and creates the folder if needed. Uploads run before
     * any download. An upload failure is only logged, but a cancellation during upload propagates
     * and ends the whole sync.
     */
    public static MergeResult downloadAndMerge(String remoteJarUrl,
                                               Path localTargetDir,
                                               ProgressListener listener,
                                               DownloadCancellation cancellation) throws Exception {
        cancellation.check();
        if (remoteJarUrl == null || remoteJarUrl.trim().isEmpty()) {
            throw new IllegalArgumentException("remoteJarUrl is empty.");
        }
        if (localTargetDir == null) {
            throw new IllegalArgumentException("localTargetDir is null.");
        }
        Files.createDirectories(localTargetDir);
        uploadLocalImages(remoteJarUrl, localTargetDir, cancellation);

        MergeResult total = new MergeResult();
        // Zero-based batch index sent to the server. It advances only after a batch is fully
        // merged.
        int offset = 0;
        int batchCount;
        do {
            cancellation.check();
            Path tmpJar = Files.createTempFile("menu_images_", ".jar");
            try {
                // Uses '&' when the URL already has a query. For example, "base" becomes
                // "base?batch=0&size=20".
                String url = remoteJarUrl
                        + (remoteJarUrl.contains("?") ? "&" : "?")
                        + "batch=" + offset + "&size=20";
                debug("request batch=" + offset + " url=" + url);
                DownloadResponse response =
                        downloadToFile(url, tmpJar, cancellation);
                // Re-read from every response, and the loop stops once offset reaches it. For a
                // count of 3, batches 0, 1 and 2 are fetched.
                batchCount = response.batchCount;
                debug("downloaded file=" + tmpJar
                        + " bytes=" + Files.size(tmpJar)
                        + " batchCount=" + batchCount
                        + " serverImageCount=" + response.serverImageCount);

                // Opening the file as a ZipFile forces its central directory to parse. A reply
                // that is not an archive, such as an error page, raises ZipException and is logged
                // with its first bytes. An archive with no entries also fails the sync.
                try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(tmpJar.toFile())) {
                    debug("zip valid entries=" + zipFile.size());
                    if (zipFile.size() == 0) {
                        throw new IOException("The image archive is empty.");
                    }
                } catch (ZipException e) {
                    debug("INVALID ZIP: " + e.toString()
                            + " firstBytes=" + firstBytes(tmpJar));
                    throw new IOException(
                            "Downloaded response is not a valid ZIP. See "
                                    + DEBUG_LOG, e);
                }
                cancellation.check();
                mergeInto(total, mergeJarIntoFolder(tmpJar, localTargetDir, cancellation));
                // Incremented after the merge, so finishedBatches in the progress callback is 1
                // after the first batch.
                offset++;
                if (listener != null) {
                    listener.onProgress(offset, batchCount,
                            response.serverImageCount, total);
                }
            } finally {
                // The temp archive is removed even when validation or merging throws, and a failed
                // delete is ignored.
                try { Files.deleteIfExists(tmpJar); } catch (Exception ignore) {}
            }
        } while (offset < batchCount);

        return total;
    }

    /**
     * Posts every image file directly in localDir whose extension is png, jpg, jpeg or webp. Each
     * post carries the license, the code taken from the file name, the modified time in
     * milliseconds and the bytes as Base64.
     */
    private static void uploadLocalImages(String remoteJarUrl, Path localDir,
                                          DownloadCancellation cancel) {
        try {
            if (!Files.isDirectory(localDir)) return;
            try (java.nio.file.DirectoryStream<Path> files =
                         Files.newDirectoryStream(localDir)) {
                for (Path p : files) {
                    cancel.check();
                    if (!Files.isRegularFile(p)
                            || !p.getFileName().toString().toLowerCase()
                            .matches(".*\\.(png|jpg|jpeg|webp)$")) continue;
                    String file = p.getFileName().toString();
                    int dot = file.lastIndexOf('.');
                    // "A12.png" gives code "A12".
                    String code = dot > 0 ? file.substring(0, dot) : file;
                    // Names with spaces or other characters outside letters, digits, '_' and '-'
                    // are not uploaded. A name such as ".png" also fails here because the dot is
                    // at index 0.
                    if (!code.matches("[A-Za-z0-9_-]+")) continue;
                    JSONObject row = new JSONObject()
                            .put("personId", BarOption.getLicense())
                            .put("code", code)
                            .put("lastModified", Files.getLastModifiedTime(p).toMillis())
                            .put("imageBase64",
                                    Base64.getEncoder().encodeToString(Files.readAllBytes(p)));
                    // The upload URL swaps the last path segment: "a/b/productImages" becomes
                    // "a/b/productImage".
                    postImage(remoteJarUrl.substring(0,
                            remoteJarUrl.lastIndexOf("/")) + "/productImage",
                            row, cancel);
                }
            }
        } catch (Exception e) {
            // A cancellation thrown inside the loop is also caught here. check() rethrows it,
            // while any other error stops the remaining uploads and is only logged.
            cancel.check();
            debug("local image upload skipped: " + e.getMessage());
        }
    }

    /**
     * Connect, socket-read and pool-wait timeouts are each 20 seconds.
     */
    private static RequestConfig requestConfig() {
        return RequestConfig.custom()
                .setConnectTimeout(20000)
                .setSocketTimeout(20000)
                .setConnectionRequestTimeout(20000)
                .build();
    }

    private static void postImage(String url, JSONObject row, DownloadCancellation cancel) throws Exception {
        HttpPost request = new HttpPost(url);
        request.setConfig(requestConfig());
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setEntity(new ByteArrayEntity(row.toString().getBytes("UTF-8")));
        // Registered before execution, so cancel() can abort it. This throws if the sync is
        // already cancelled.
        cancel.attach(request);
        // A new client is built for each request, with automatic retries off so that a failed or
        // aborted request is not resent.
        try (CloseableHttpClient client =
                     HttpClients.custom().disableAutomaticRetries().build()) {
            cancel.check();
            try (CloseableHttpResponse response = client.execute(request)) {
                cancel.check();
                int status = response.getStatusLine().getStatusCode();
                if (status < 200 || status >= 300) {
                    throw new IOException("image upload HTTP " + status);
                }
            }
        } finally {
            // Unregisters and releases the connection on every path, including errors and
            // cancellation.
            cancel.detach(request);
            request.releaseConnection();
        }
    }

    /**
     * Values read from the response headers of one batch download.
     */
    private static final class DownloadResponse {
        int batchCount;
        int serverImageCount;
    }

    private static void mergeInto(MergeResult total, MergeResult part) {
        total.addedCount += part.addedCount;
        total.skippedCount += part.skippedCount;
        total.replacedCount += part.replacedCount;
        total.addedBytes += part.addedBytes;
        total.addedFiles.addAll(part.addedFiles);
        total.skippedFiles.addAll(part.skippedFiles);
    }

    private static DownloadResponse downloadToFile(String remoteJarUrl, Path outFile,
                                                   DownloadCancellation cancel) throws Exception {
        HttpGet request = new HttpGet(remoteJarUrl);
        request.setConfig(requestConfig());
        request.setHeader("User-Agent", "AikaPOS/1.0 (ProductImages)");
        request.setHeader("Accept",
                "application/java-archive, application/zip, application/octet-stream");
        cancel.attach(request);
        try (CloseableHttpClient client =
                     HttpClients.custom().disableAutomaticRetries().build()) {
            cancel.check();
            try (CloseableHttpResponse response = client.execute(request)) {
                cancel.check();
                int code = response.getStatusLine().getStatusCode();
                debug("response code=" + code);
                if (code < 200 || code >= 300) {
                    throw new IOException("GET failed. HTTP " + code);
                }
                DownloadResponse result = new DownloadResponse();
                // Falls back to 1 when the header is missing or is not a number, which makes the
                // sync a single batch. The shared total falls back to 0.
                try { result.batchCount = Integer.parseInt(response.getFirstHeader("X-Image-Batch-Count").getValue()); } catch (Exception ignore) { result.batchCount = 1; }
                try { result.serverImageCount = Integer.parseInt(response.getFirstHeader("X-Image-Shared-Total").getValue()); } catch (Exception ignore) { result.serverImageCount = 0; }
                if (response.getEntity() == null) {
                    throw new IOException("Empty image response");
                }
                // TRUNCATE_EXISTING without CREATE needs the file to already exist. The caller
                // created it with createTempFile.
                try (InputStream in = response.getEntity().getContent();
                     OutputStream out = new BufferedOutputStream(Files.newOutputStream(
                             outFile, StandardOpenOption.TRUNCATE_EXISTING))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked per 8 KB chunk, so a cancel stops a long download between reads.
                        // Abort separately breaks a read that is blocked.
                        cancel.check();
                        out.write(buf, 0, n);
                    }
                }
                cancel.check();
                return result;
            }
        } finally {
            cancel.detach(request);
            request.releaseConnection();
        }
    }

    /**
     * Builds a diagnostic string for the log. It holds hex of up to the first 32 bytes, and text
     * from up to the first 160 bytes with whitespace runs turned into spaces and non-printable
     * characters into dots.
     */
    private static String firstBytes(Path f) {
        try {
            byte[] b = Files.readAllBytes(f);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < Math.min(32, b.length); i++) {
                if (i > 0) hex.append(' ');
                hex.append(String.format("%02X", b[i] & 0xff));
            }
            String text = new String(b, 0, Math.min(160, b.length), "UTF-8")
                    .replaceAll("[\\r\\n\\t]+", " ")
                    .replaceAll("[^\\x20-\\x7E]", ".");
            return "hex=" + hex + " text=" + text;
        } catch (Exception e) {
            return "<cannot-read: " + e.getMessage() + ">";
        }
    }

    /**
     * Streams the archive and classifies each file entry as skipped, replaced or added. Empty
     * names and anything under META-INF/ are ignored. A blocked path or I/O error aborts the rest
     * of the batch.
     */
    private static MergeResult mergeJarIntoFolder(Path jarFile, Path localTargetDir,
                                                  DownloadCancellation cancel) throws Exception {
        MergeResult result = new MergeResult();

        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(Files.newInputStream(jarFile)))) {

            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                cancel.check();
                String name = entry.getName();
                if (name == null || name.trim().isEmpty()) {
                    zis.closeEntry();
                    continue;
                }

                // Skip manifest etc
                if (name.equalsIgnoreCase("META-INF/") || name.startsWith("META-INF/")) {
                    zis.closeEntry();
                    continue;
                }

                // Directory entries are only created, after the same path containment check as
                // files.
                if (entry.isDirectory()) {
                    Path dirPath = safeResolve(localTargetDir, normalizeEntryName(name));
                    Files.createDirectories(dirPath);
                    zis.closeEntry();
                    continue;
                }

                String rel = normalizeEntryName(name);
                Path outPath = safeResolve(localTargetDir, rel);
                // getTime() returns -1 when the entry has no time, which the test below treats as
                // "keep local".
                long remoteModified = entry.getTime();

                // Keeps an existing file unless the entry is strictly newer. For example, local
                // 1000 ms and entry 900 ms is skipped, while entry 1200 ms is replaced.
                if (Files.exists(outPath)
                        && (remoteModified <= 0
                        || Files.getLastModifiedTime(outPath).toMillis()
                        >= remoteModified)) {
                    result.skippedCount++;
                    result.skippedFiles.add(rel);
                    zis.closeEntry();
                    continue;
                }

                if (Files.exists(outPath)) {
                    long written = copyStreamToFile(zis, outPath, cancel);
                    result.replacedCount++;
                    result.addedBytes += written;
                    result.addedFiles.add(rel);
                    // Stamping the entry's time makes the local file equal to it, so the next sync
                    // skips it.
                    if (remoteModified > 0) {
                        Files.setLastModifiedTime(
                                outPath, FileTime.fromMillis(remoteModified));
                    }
                    zis.closeEntry();
                    continue;
                }

                // Nested entry names may need parent folders that do not exist yet.
                Files.createDirectories(outPath.getParent());
                long written = copyStreamToFile(zis, outPath, cancel);
                result.addedCount++;
                result.addedBytes += written;
                result.addedFiles.add(rel);
                if (remoteModified > 0) {
                    Files.setLastModifiedTime(
                            outPath, FileTime.fromMillis(remoteModified));
                }


                zis.closeEntry();
            }
        }

        return result;
    }

    /**
     * Turns backslashes into slashes and strips one leading "menu_images/", so
     * "menu_images/A12.png" is written as "A12.png".
     */
    private static String normalizeEntryName(String name) {
        String n = name.replace("\\", "/");

        // Nếu jar bên trong có folder menu_images/ thì bỏ phần đó
        if (n.startsWith("menu_images/")) {
            n = n.substring("menu_images/".length());
        }

        return n;
    }

    /**
     * Normalizes the joined path and requires it to stay under baseDir. An entry like "../x.png"
     * resolves outside it and throws IOException.
     */
    private static Path safeResolve(Path baseDir, String rel) throws IOException {
        Path out = baseDir.resolve(rel).normalize();
        Path base = baseDir.normalize();

        if (!out.startsWith(base)) {
            throw new IOException("Blocked suspicious zip entry path: " + rel);
        }

        return out;
    }

    /**
     * Copies the current zip entry into a temp file next to the target, then moves it over the
     * target. The target is only replaced once the copy is complete. Returns the bytes copied.
     */
    private static long copyStreamToFile(InputStream in, Path outFile,
                                         DownloadCancellation cancel) throws Exception {
        long total = 0;
        Path partial = Files.createTempFile(
                outFile.getParent(), ".image-", ".part");
        try {
            try (OutputStream out = new BufferedOutputStream(
                    Files.newOutputStream(
                            partial, StandardOpenOption.TRUNCATE_EXISTING))) {
                byte[] buf = new byte[8192];
                int n;
                // Reading a ZipInputStream ends at the end of the current entry, not the end of
                // the archive.
                while ((n = in.read(buf)) > 0) {
                    cancel.check();
                    out.write(buf, 0, n);
                    total += n;
                }
            }
            cancel.check();
            Files.move(partial, outFile,
                    StandardCopyOption.REPLACE_EXISTING);
            return total;
        } finally {
            // Does nothing after a successful move, and otherwise removes the partial file.
            Files.deleteIfExists(partial);
        }
    }
}
