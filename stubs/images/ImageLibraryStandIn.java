/*
 * Stands in for the shared product image library (shop.example) that MenuImagesMergeDownloadService
 * downloads from and uploads to (ProductImagesDownloadDlg).
 *
 *   java -cp <org.json jar> stubs/images/ImageLibraryStandIn.java [port] <library dir>
 *
 * Listens on 127.0.0.1 (port 0 picks a free one; the first line printed names it). Point the POS at
 * it with imageHost=http://127.0.0.1:<port>/ in PIMConfig.ini. The library is the image files
 * (<code>.png/.jpg/.jpeg/.webp) in the directory.
 *   GET  /products/mobileSync/productImages?batch=<n>&size=<k>   batch n of k images, by name, as a zip
 *        (entries menu_images/<file>, entry time = file time), with X-Image-Batch-Count and
 *        X-Image-Shared-Total
 *   POST /products/mobileSync/productImage  {"code","lastModified","imageBase64"}: kept as <code>.<type>
 *        unless the library's copy is as new or newer
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ImageLibraryStandIn {
    private static File library;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        library = new File(args[1]);
        if (!library.isDirectory() && !library.mkdirs()) throw new IOException("Cannot create " + library);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/products/mobileSync/productImages", ImageLibraryStandIn::batch);
        server.createContext("/products/mobileSync/productImage", ImageLibraryStandIn::upload);
        server.start();
        System.out.println("ImageLibraryStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ library=" + library.getAbsolutePath());
    }

    private static File[] images() {
        File[] files = library.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpg|jpeg|webp)$"));
        if (files == null) files = new File[0];
        Arrays.sort(files);
        return files;
    }

    private static void batch(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/products/mobileSync/productImages")) { error(ex, 404, "Unknown endpoint"); return; }
            if (!"GET".equals(ex.getRequestMethod())) { error(ex, 405, "Use GET"); return; }
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] pair = part.split("=", 2);
                query.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            int batch, size;
            try {
                batch = Integer.parseInt(query.getOrDefault("batch", "0"));
                size = Integer.parseInt(query.getOrDefault("size", "20"));
            } catch (NumberFormatException bad) {
                error(ex, 400, "batch and size must be numbers");
                return;
            }
            File[] files = images();
            int batches = Math.max(1, (files.length + Math.max(size, 1) - 1) / Math.max(size, 1));
            if (batch < 0 || size < 1 || batch >= batches) { error(ex, 400, "No batch " + batch + " of size " + size + " (" + batches + " batches)"); return; }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            int count = 0;
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (int i = batch * size; i < Math.min(files.length, (batch + 1) * size); i++) {
                    ZipEntry entry = new ZipEntry("menu_images/" + files[i].getName());
                    entry.setTime(files[i].lastModified());
                    zip.putNextEntry(entry);
                    zip.write(Files.readAllBytes(files[i].toPath()));
                    zip.closeEntry();
                    count++;
                }
            }
            System.out.println("batch " + batch + "/" + batches + " size=" + size + " images=" + count + " of " + files.length);
            byte[] body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            ex.getResponseHeaders().set("X-Image-Batch-Count", String.valueOf(batches));
            ex.getResponseHeaders().set("X-Image-Shared-Total", String.valueOf(files.length));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/products/mobileSync/productImage")) { error(ex, 404, "Unknown endpoint"); return; }
            if (!"POST".equals(ex.getRequestMethod())) { error(ex, 405, "Use POST"); return; }
            String code;
            long modified;
            byte[] image;
            try {
                JSONObject request = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                code = request.getString("code").trim();
                modified = request.optLong("lastModified", 0L);
                image = Base64.getDecoder().decode(request.getString("imageBase64"));
            } catch (RuntimeException bad) {
                error(ex, 400, "Invalid upload: " + bad.getMessage());
                return;
            }
            String type = type(image);
            if (!code.matches("[A-Za-z0-9_-]+") || type == null) { error(ex, 400, "Invalid code or not a PNG/JPEG/WebP image"); return; }
            File[] same = library.listFiles((dir, name) -> name.matches("(?i)" + code + "\\.(png|jpg|jpeg|webp)"));
            long kept = 0;
            for (File file : same == null ? new File[0] : same) kept = Math.max(kept, file.lastModified());
            JSONObject reply = new JSONObject().put("ok", true).put("code", code);
            if (kept > 0 && modified > 0 && kept >= modified) {
                reply.put("serverWins", true).put("lastModified", kept);
            } else {
                for (File file : same == null ? new File[0] : same) file.delete();
                File file = new File(library, code + "." + type);
                Files.write(file.toPath(), image);
                if (modified > 0) file.setLastModified(modified);
                reply.put("lastModified", file.lastModified());
            }
            System.out.println("upload " + code + " " + image.length + " bytes" + (reply.optBoolean("serverWins") ? " (library copy is newer; kept)" : " saved"));
            send(ex, 200, reply);
        } finally {
            ex.close();
        }
    }

    private static String type(byte[] b) {
        if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "png";
        if (b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) return "jpg";
        if (b.length > 12 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") && new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return "webp";
        return null;
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        System.out.println("refused " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + message);
        send(ex, status, new JSONObject().put("error", message));
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
