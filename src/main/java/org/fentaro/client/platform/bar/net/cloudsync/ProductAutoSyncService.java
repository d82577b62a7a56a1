/*
 * Queues product catalog work onto one background daemon thread so callers return at once.
 * refreshOnLogin runs a refresh through UnifiedProductHttpSyncService and reports failures to the
 * status bar and log. syncNow runs a sync through checkRemote and then the caller's callback. The
 * executor has a single thread, so queued jobs run one after another in submission order. The
 * SYNC_IN_PROGRESS flag also makes checkRemote refuse to start while another checkRemote is
 * running.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.Component;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casutil.L;

/**
 * Entry point for manual cloud product sync.
 */
public final class ProductAutoSyncService {

    /**
     * Set only inside checkRemote and cleared in its finally block, so a failed sync never leaves
     * it stuck at true; refreshOnLogin never touches it.
     */
    private static final AtomicBoolean SYNC_IN_PROGRESS = new AtomicBoolean(false);
    /**
     * The thread is a daemon, so a pending or running sync does not keep the JVM alive at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ProductAutoSync");
        t.setDaemon(true);
        return t;
    });

    private ProductAutoSyncService() {
    }

    public static void refreshOnLogin(final Component owner) {
        BarFrame.setProductSyncStatus("Login product refresh queued in background");
        EXECUTOR.execute(() -> {
            // nanoTime is monotonic, so the elapsed figure is unaffected by wall-clock changes; it
            // is converted to milliseconds only for the log line.
            long startedAt = System.nanoTime();
            try {
                UnifiedProductHttpSyncService.refresh();
                L.i("ProductAutoSync", "Login refresh completed in "
                        + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                        + " ms");
            } catch (Exception e) {
                BarFrame.setProductSyncStatus("Login product refresh failed: " + e.getMessage());
                L.e("ProductAutoSync", "Background login product refresh failed", e);
            }
        });
    }

    public static void syncNow(final Runnable onComplete) {
        BarFrame.setProductSyncStatus("Manual cloud product sync queued");
        EXECUTOR.execute(() -> {
            try {
                checkRemote();
            } finally {
                // The callback runs on the sync thread, not the caller's thread. It still runs if
                // checkRemote throws, and a null callback is allowed.
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
    }

    private static void checkRemote() {
        System.out.println("[ProductSync] RUN begin");
        // compareAndSet flips false to true atomically, so only one caller proceeds; a caller that
        // loses reports and returns without touching the flag.
        if (!SYNC_IN_PROGRESS.compareAndSet(false, true)) {
            BarFrame.setProductSyncStatus("Cloud product sync already in progress");
            L.i("ProductAutoSync", "Product sync skipped because previous sync is still running");
            return;
        }
        try {
            UnifiedProductHttpSyncService.sync();
            System.out.println("[ProductSync] RUN complete via unified HTTP POST");
        } catch (Exception e) {
            // String.valueOf turns a null message into the text "null", so the status line always
            // shows at least the exception type.
            String detail = e.getClass().getSimpleName() + ": " + String.valueOf(e.getMessage());
            BarFrame.setProductSyncStatus("Cloud product sync failed; use Sync to retry\n" + detail);
            L.e("ProductAutoSync", "Manual product sync failed", e);
            System.out.println("[ProductSync] RUN failed: " + e);
            e.printStackTrace(System.out);
        } finally {
            SYNC_IN_PROGRESS.set(false);
        }
    }

}
