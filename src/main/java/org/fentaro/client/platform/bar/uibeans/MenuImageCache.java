/*
 * Finds a menu code's image file in one fixed directory, decodes it with ImageIO and remembers
 * both decoded images and codes with no usable file, so repeat lookups skip the disk. Each code
 * yields up to three file-name keys, tried in order with four extensions, while the two in-memory
 * sets use only the normalized key. Asynchronous loads and clear share a single daemon thread, so
 * they run one at a time in submission order. After a file changes, invalidate or deleteAllForCode
 * must run, or a cached image or recorded miss keeps hiding it.
 */
package org.fentaro.client.platform.bar.uibeans;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/** 메뉴 이미지 파일 캐시 */
public final class MenuImageCache {
    /**
     * Searched by findExistingFile and cleaned by deleteAllForCode; if it does not exist, file
     * lookups find nothing and nothing is deleted.
     */
    public static final String BASE_DIR = "C:\\AikaPos\\.Storm070111\\product";
    /**
     * Added to all-digit codes to build the numeric key, e.g. "123" becomes "m_10877".
     */
    private static final BigInteger NUMERIC_OFFSET = BigInteger.valueOf(10754L);

    /**
     * Decoded images keyed by normalizeCode; entries stay until invalidate or clear.
     */
    private static final ConcurrentHashMap<String, BufferedImage> CACHE = new ConcurrentHashMap<String, BufferedImage>();
    /**
     * Normalized codes that had no file or a file ImageIO could not decode; checked before the
     * disk so misses are not retried.
     */
    private static final Set<String> MISS = ConcurrentHashMap.newKeySet();
    /**
     * A single worker runs queued loads and clears in order; as a daemon it does not keep the JVM
     * alive.
     */
    private static final ExecutorService IMAGE_LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "menu-image-loader");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile so the unlocked first check in ensureImagePluginsScanned sees the write made inside
     * the lock.
     */
    private static volatile boolean imagePluginsScanned;

    private MenuImageCache() {
    }

    public static void clear(final Runnable afterClear) {
        // Queued rather than run inline, so loads queued earlier finish first and their results
        // are then cleared; the callback is posted to the Swing event thread.
        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                CACHE.clear();
                MISS.clear();
                SwingUtilities.invokeLater(afterClear);
            }
        });
    }

    /**
     * Answers from the two sets when it can, otherwise only checks that a file exists, without
     * decoding or recording anything, so true does not promise that getImage will decode it.
     */
    public static boolean hasImage(String code) {
        String key = normalizeCode(code);
        if (key.isEmpty()) {
            return false;
        }
        if (CACHE.containsKey(key)) {
            return true;
        }
        if (MISS.contains(key)) {
            return false;
        }
        return findExistingFile(code) != null;
    }

    /**
     * Does disk and decoding work on the caller's thread for a code not yet seen; loadImageAsync
     * runs this same method on the loader thread.
     */
    public static BufferedImage getImage(String code) {
        String key = normalizeCode(code);
        if (key.isEmpty()) {
            return null;
        }
        BufferedImage hit = CACHE.get(key);
        if (hit != null) {
            return hit;
        }
        if (MISS.contains(key)) {
            return null;
        }

        File f = findExistingFile(code);
        if (f == null) {
            MISS.add(key);
            return null;
        }
        try {
            BufferedImage img = readImage(f);
            if (img != null) {
                CACHE.put(key, img);
                return img;
            }
        } catch (Exception ignored) {
        }
        // A null decode result and a thrown exception both end here and record a miss, so a broken
        // file is not reread until invalidate or clear.
        MISS.add(key);
        return null;
    }

    /**
     * The listener runs on the caller's thread when the answer is already known (empty code,
     * cached image, recorded miss) and on the loader thread otherwise.
     */
    public static void loadImageAsync(final String code, final ImageLoadListener listener) {
        String key = normalizeCode(code);
        if (key.isEmpty()) {
            if (listener != null) {
                listener.imageLoaded(null);
            }
            return;
        }

        BufferedImage hit = CACHE.get(key);
        if (hit != null || MISS.contains(key)) {
            if (listener != null) {
                listener.imageLoaded(hit);
            }
            return;
        }

        IMAGE_LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final BufferedImage image = getImage(code);
                if (listener != null) {
                    listener.imageLoaded(image);
                }
            }
        });
    }

    /**
     * Removes every candidate key; entries are only ever stored under the first one, which equals
     * normalizeCode.
     */
    public static void invalidate(String code) {
        for (String key : getCandidateKeys(code)) {
            CACHE.remove(key);
            MISS.remove(key);
        }
    }

    /** 코드에 해당하는 이미지 파일을 모두 삭제 */
    public static void deleteAllForCode(String code) {
        // Deletes every extension under every candidate key, swallowing failures, then invalidates
        // so no cached image or miss outlives the files.
        File dir = new File(BASE_DIR);
        if (!dir.exists()) {
            return;
        }
        for (String key : getCandidateKeys(code)) {
            deleteIfExists(new File(dir, key + ".png"));
            deleteIfExists(new File(dir, key + ".jpg"));
            deleteIfExists(new File(dir, key + ".jpeg"));
            deleteIfExists(new File(dir, key + ".webp"));
        }
        invalidate(code);
    }

    public static String normalizeCode(String code) {
        return obfuscateCode(legacyNormalizeCode(code));
    }

    /** 레거시 파일명 호환용 */
    public static String legacyNormalizeCode(String code) {
        if (code == null) {
            return "";
        }
        String s = code.trim();
        if (s.isEmpty()) {
            return "";
        }
        // Trims, then replaces each character Windows forbids in file names, e.g. " A/B? " becomes
        // "A_B_".
        return s.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    public static String[] getCandidateKeys(String code) {
        String sanitized = legacyNormalizeCode(code);
        if (sanitized.length() == 0) {
            return new String[0];
        }
        // Insertion order is the lookup priority; a key equal to an earlier one is dropped.
        LinkedHashSet<String> keys = new LinkedHashSet<String>();
        keys.add(obfuscateCode(sanitized));
        keys.add(legacyXorCode(sanitized));
        keys.add(sanitized);
        return keys.toArray(new String[0]);
    }

    private static void deleteIfExists(File f) {
        try {
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception ignored) {
        }
    }

    private static File findExistingFile(String code) {
        File dir = new File(BASE_DIR);
        if (!dir.exists()) {
            return null;
        }
        // All four extensions of one key are tried before the next key, so a .webp under the first
        // key beats a .png under a legacy key.
        for (String key : getCandidateKeys(code)) {
            File png = new File(dir, key + ".png");
            if (png.exists()) {
                return png;
            }
            File jpg = new File(dir, key + ".jpg");
            if (jpg.exists()) {
                return jpg;
            }
            File jpeg = new File(dir, key + ".jpeg");
            if (jpeg.exists()) {
                return jpeg;
            }
            File webp = new File(dir, key + ".webp");
            if (webp.exists()) {
                return webp;
            }
        }
        return null;
    }

    private static BufferedImage readImage(File file) throws Exception {
        // Scanning before the first read lets ImageIO pick up reader plugins on the classpath.
        ensureImagePluginsScanned();
        try (InputStream in = new FileInputStream(file)) {
            return ImageIO.read(in);
        }
    }

    private static void ensureImagePluginsScanned() {
        if (imagePluginsScanned) {
            return;
        }
        synchronized (MenuImageCache.class) {
            if (!imagePluginsScanned) {
                ImageIO.scanForPlugins();
                imagePluginsScanned = true;
            }
        }
    }

    private static String obfuscateCode(String sanitizedCode) {
        if (sanitizedCode == null || sanitizedCode.length() == 0) {
            return "";
        }
        // BigInteger handles digit strings of any length and drops leading zeros, so "42" and
        // "0042" both give "m_10796"; other codes just get "m_x_", e.g. "A1" gives "m_x_A1".
        if (sanitizedCode.matches("\\d+")) {
            return "m_" + new BigInteger(sanitizedCode).add(NUMERIC_OFFSET).toString();
        }
        return "m_x_" + sanitizedCode;
    }

    private static String legacyXorCode(String sanitizedCode) {
        if (sanitizedCode == null || sanitizedCode.length() == 0) {
            return "";
        }
        byte[] src = sanitizedCode.getBytes(StandardCharsets.UTF_8);
        byte[] salt = "AikaPos_Menu_Image".getBytes(StandardCharsets.UTF_8);

        StringBuilder sb = new StringBuilder("m_");
        // Each UTF-8 byte is XORed with the salt byte at the same index modulo the salt length and
        // written as two hex digits, so a three-byte code gives "m_" plus six characters.
        for (int i = 0; i < src.length; i++) {
            int x = (src[i] ^ salt[i % salt.length]) & 0xff;
            if (x < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(x));
        }
        return sb.toString();
    }

    public interface ImageLoadListener {
        void imageLoaded(BufferedImage image);
    }
}
