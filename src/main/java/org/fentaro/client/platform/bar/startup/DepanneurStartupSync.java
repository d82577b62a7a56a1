/*
 * Decides at startup whether an initial cloud download is needed and, if so, runs it on a
 * background thread behind an application-modal progress dialog that cannot be closed, while the
 * calling thread waits on a latch until the work ends. The worker takes one of two paths. The
 * activation path downloads the catalog and then the configuration. The ordinary path keeps
 * existing local products unless the server configuration is newer and the user agrees to
 * overwrite them. The result is always handed back to the event dispatch thread: a failure shows
 * an error and exits the process, and a success runs the caller's callback.
 */
package org.fentaro.client.platform.bar.startup;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.net.cloudsync.BigBangDesktopActivation;
import org.fentaro.client.platform.bar.net.cloudsync.CloudConfigSyncService;
import org.fentaro.client.platform.bar.net.cloudsync.CloudProductSyncService;
import org.fentaro.client.platform.bar.net.cloudsync.CloudSyncSupport;
import org.fentaro.client.platform.bar.net.cloudsync.UnifiedProductHttpSyncService;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

/**
 * Startup sync for Depaneur mode: runs the initial cloud download behind a
 * modal progress dialog and blocks the caller until it has finished.
 */
public final class DepanneurStartupSync {

    private DepanneurStartupSync() {}

    /**
     * Returns only after the sync and the callback have finished, whether it is called on the
     * event dispatch thread or not; when no sync is needed it just runs or queues the callback and
     * returns at once.
     */
    public static void runBlockingSyncIfNeeded(final Window parent, final Runnable onFinishedEdt) {
        // Sync is skipped unless activation needs initialization, or Depanneur mode is on and
        // isFirstInit still reports true.
        if (!BigBangDesktopActivation.needsInitialization()
                && (!BarOption.isDepanneur() || !BarOption.isFirstInit())) {
            runOnEdt(onFinishedEdt);
            return;
        }

        // Released once by the completion callback, which lets the waiting caller continue.
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the worker's inner class hand its exception to the completion
        // callback.
        final Exception[] err = new Exception[1];

        Runnable showAndStart = new Runnable() {
            @Override
            public void run() {
                // Application-modal, so setVisible below blocks while still dispatching events,
                // including the worker's completion callback that closes the dialog.
                final JDialog dlg = new JDialog(parent, "Initial Sync", Dialog.ModalityType.APPLICATION_MODAL);
                // The user cannot close the dialog; only the completion callback disposes it.
                dlg.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                dlg.setResizable(false);

                JPanel p = new JPanel(new BorderLayout(10, 10));
                p.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

                JLabel label = new JLabel("Downloading initial data, please wait...");
                JProgressBar bar = new JProgressBar();
                bar.setIndeterminate(true);

                p.add(label, BorderLayout.NORTH);
                p.add(bar, BorderLayout.CENTER);

                dlg.setContentPane(p);
                dlg.pack();
                BarUtil.positionDialogOnIcuposScreen(dlg, parent);

                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Activation path: fetch the product catalog while it is pending, then
                            // fail if it is still pending, because configuration must not be
                            // applied without it.
                            if (BigBangDesktopActivation.needsInitialization()) {
                                if (BigBangDesktopActivation.pending()) {
                                    UnifiedProductHttpSyncService.sync();
                                }
                                if (BigBangDesktopActivation.pending()) {
                                    throw new IllegalStateException(
                                            "Activation catalog download remains pending. Restart to retry.");
                                }
                                if (BigBangDesktopActivation.needsConfiguration()) {
                                    CloudConfigSyncService.downloadInitialConfiguration();
                                }

                                // Both completion flags are set only after the downloads succeed,
                                // so a thrown exception leaves them unset and the sync runs again
                                // on the next start.
                                BarOption.markFirstInitDone();
                                BigBangDesktopActivation.completeConfiguration();
                                return;
                            }

                            // With existing products, the early returns below keep local data and
                            // skip markFirstInitDone, so the version check happens again on the
                            // next start.
                            if (hasLocalProductData()) {
                                CloudSyncSupport.ConfigVersion version = CloudSyncSupport.compareConfigVersions();
                                if (!version.shouldOverwrite()) {
                                    L.i("DepanneurStartupSync", "Server configuration is not newer; local data retained");
                                    return;
                                }
                                if (!confirmInitialOverwrite(parent, version)) {
                                    L.i("DepanneurStartupSync", "User declined configuration overwrite; local data retained");
                                    return;
                                }
                            }

                            // Reached when there are no local products, or when the server is
                            // newer and the user agreed to overwrite.
                            CloudProductSyncService.downloadAllConfigTables(parent);
                            BarOption.markFirstInitDone();
                        } catch (Exception ex) {
                            // Any failure, including an interrupted or failed confirmation prompt,
                            // is stored and reported by the completion callback.
                            err[0] = ex;
                        } finally {
                            // Runs in every case, including the early returns, and moves the
                            // dialog teardown and the callback onto the event dispatch thread.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        dlg.dispose();

                                        if (err[0] != null) {
                                            L.e("DepanneurStartupSync", "Initial sync failed", err[0]);
                                            JOptionPane.showMessageDialog(
                                                    parent,
                                                    "Initial sync failed:\n" + err[0].getMessage(),
                                                    "Error",
                                                    JOptionPane.ERROR_MESSAGE
                                            );
                                            // A failed initial sync ends the application with
                                            // status 1 instead of running the callback.
                                            System.exit(1);
                                            return;
                                        }

                                        onFinishedEdt.run();
                                    } finally {
                                        // Counting down in a finally block releases the waiting
                                        // caller even if the callback throws.
                                        done.countDown();
                                    }
                                }
                            });
                        }
                    }
                }, "DepanneurInitialSync");
                // A daemon thread does not keep the JVM alive on its own.
                worker.setDaemon(true);
                worker.start();

                dlg.setVisible(true);
            }
        };

        // On the event dispatch thread the modal dialog's nested event loop keeps the UI
        // responsive, so the latch is normally already released when setVisible returns.
        if (SwingUtilities.isEventDispatchThread()) {
            showAndStart.run();
            try { done.await(); } catch (InterruptedException ignore) {}
        } else {
            // Off the event dispatch thread, the dialog is queued and this thread blocks until the
            // completion callback counts down.
            SwingUtilities.invokeLater(showAndStart);
            try { done.await(); } catch (InterruptedException ignore) {}
        }
    }

    /**
     * Any database error counts as "no local products", which leads straight to the full download
     * without asking the user.
     */
    private static boolean hasLocalProductData() {
        try (Statement st = PIMDBModel.getReadOnlyStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM PRODUCT")) {
            return rs.next() && rs.getInt(1) > 0;
        } catch (Exception e) {
            L.e("DepanneurStartupSync", "Could not inspect local Product data", e);
            return false;
        }
    }

    /**
     * Called from the worker thread. It shows a yes/no warning with the server and local
     * configuration times and returns true only for Yes. Exceptions from invokeAndWait are passed
     * on to the caller.
     */
    private static boolean confirmInitialOverwrite(final Window parent,
                                                   final CloudSyncSupport.ConfigVersion version) throws Exception {
        // A one-element array carries the answer out of the lambda.
        final boolean[] answer = new boolean[1];
        Runnable prompt = () -> answer[0] = JOptionPane.showConfirmDialog(
                parent,
                "服务器配置数据比本地更新，是否覆盖本地配置？\n\n"
                        + "服务器时间: " + version.getRemote()
                        + "\n本地时间: " + version.getLocal(),
                "确认覆盖本地配置",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        ) == JOptionPane.YES_OPTION;

        // invokeAndWait must not be called on the event dispatch thread, so the prompt runs inline
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            prompt.run();
        } else {
            SwingUtilities.invokeAndWait(prompt);
        }
        return answer[0];
    }

    /**
     * A null runnable is ignored; on the event dispatch thread it runs at once, otherwise it is
     * queued.
     */
    private static void runOnEdt(Runnable r) {
        if (r == null) return;
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }

    private static String safeMsg(Throwable t) {
        try {
            String m = t.getMessage();
            return m == null ? "" : m;
        } catch (Throwable ignore) {
            return "";
        }
    }
}
