/*
 * Opens a modal dialog that begins downloading the shared product image library as soon as the
 * window first opens, merging it into MenuImagesMergeDownloadService.LOCAL_MENU_DIR on a
 * SwingWorker. Batch progress callbacks are posted to the event thread to update the status text.
 * done() then shows the added, replaced and skipped counts, or the error together with a Retry
 * button. The downloading and closing flags block duplicate starts and stop UI updates after
 * close, and dispose() cancels both the download token and the worker. Whether the download
 * finishes, fails or is cancelled, the image cache is cleared and menu buttons in all open windows
 * reload their images.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.i18n.BarDlgConst0;
import org.fentaro.client.platform.bar.i18n.BarDlgConst2;
import org.fentaro.client.platform.bar.i18n.BarDlgConst3;
import org.fentaro.client.platform.bar.net.NetUtil;
import org.fentaro.client.platform.bar.net.cloudsync.MenuImagesMergeDownloadService;
import org.fentaro.client.platform.bar.net.cloudsync.MenuImagesMergeDownloadService.DownloadCancellation;
import org.fentaro.client.platform.bar.net.cloudsync.MenuImagesMergeDownloadService.MergeResult;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.MenuButton;
import org.fentaro.client.platform.bar.uibeans.MenuImageCache;

/**
 * Downloader for shared product images.
 */
public final class ProductImagesDownloadDlg extends JDialog {

    /**
     * Hidden until a download fails. It then reappears relabelled as Retry and calls startDownload
     * again.
     */
    private final JButton download = new JButton(text("Download", "下载", "Télécharger"));
    private final JButton close = new JButton(text("Close", "关闭", "Fermer"));
    /**
     * True from startDownload until done's finally block, which blocks a second concurrent start.
     */
    private boolean downloading;
    /**
     * Set only in dispose() and never reset, so once the dialog closes no new download starts and
     * no pending UI update applies.
     */
    private boolean closing;
    private SwingWorker<MergeResult, Void> worker;
    /**
     * A new token is created for each download attempt and handed to the merge service. dispose()
     * cancels the current one.
     */
    private DownloadCancellation cancellation;

    @Override
    public void dispose() {
        // The flag is raised before cancelling, so progress callbacks and done() that run
        // afterwards see it and skip their UI updates.
        closing = true;
        if (cancellation != null) {
            cancellation.cancel();
        }
        if (worker != null) {
            // cancel(true) also interrupts the worker thread if it is still running.
            worker.cancel(true);
        }
        super.dispose();
    }

    private final JProgressBar progress = new JProgressBar();
    private final JTextArea status = new JTextArea(8, 64);

    /**
     * Returns the second argument when BarFrame.consts is a BarDlgConst2 or BarDlgConst3, the
     * third when it is a BarDlgConst0, and the first otherwise.
     */
    private static String text(String en, String zh, String fr) {
        if (BarFrame.consts instanceof BarDlgConst2 || BarFrame.consts instanceof BarDlgConst3) {
            return zh;
        }
        if (BarFrame.consts instanceof BarDlgConst0) {
            return fr;
        }
        return en;
    }

    /**
     * Static so the constructor can pass it to super() before the instance exists.
     */
    public static String title() {
        return text("Download Image", "下载商品图片", "Télécharger les images");
    }

    public ProductImagesDownloadDlg(Frame owner) {
        super(owner, title(), true);
        JPanel content = new JPanel(new BorderLayout(10, 10));
        content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        status.setEditable(false);
        status.setLineWrap(true);
        status.setWrapStyleWord(true);
        status.setText(text(
                "Download the shared image library. Existing local images are kept.",
                "下载公共商品图库，保留本地已有图片。",
                "Télécharger la bibliothèque partagée. Les images locales sont conservées.")
                + "\n\n" + MenuImagesMergeDownloadService.LOCAL_MENU_DIR);
        content.add(new JScrollPane(status), BorderLayout.CENTER);
        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        bottom.add(progress, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton folder = new JButton(text("Open folder", "打开图片文件夹", "Ouvrir le dossier"));
        folder.addActionListener(e -> {
            try {
                // The folder is created first so Desktop.open gets a directory that exists. Any
                // failure replaces the status text with its message.
                Files.createDirectories(MenuImagesMergeDownloadService.LOCAL_MENU_DIR);
                Desktop.getDesktop().open(MenuImagesMergeDownloadService.LOCAL_MENU_DIR.toFile());
            } catch (Exception ex) {
                status.setText(ex.getMessage());
            }
        });
        buttons.add(folder);
        buttons.add(download);
        buttons.add(close);
        bottom.add(buttons, BorderLayout.SOUTH);
        content.add(bottom, BorderLayout.SOUTH);
        setContentPane(content);
        // No button is needed at first because the download starts on its own when the window
        // opens.
        download.setVisible(false);
        download.addActionListener(e -> startDownload());
        // windowOpened fires the first time the window is shown, so a dialog that is built but
        // never shown starts no download.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                startDownload();
            }
        });
        close.addActionListener(e -> dispose());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }

    private void startDownload() {
        if (downloading || closing) {
            return;
        }
        downloading = true;
        progress.setValue(0);
        download.setEnabled(false);
        // Close stays usable during the download. Closing goes through dispose(), which cancels
        // the running work.
        close.setEnabled(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        cancellation = new DownloadCancellation();
        progress.setIndeterminate(true);
        status.setText(text("Downloading and installing images…", "正在下载并安装商品图片…", "Téléchargement et installation des images…"));
        worker = new SwingWorker<MergeResult, Void>() {
            @Override
            protected MergeResult doInBackground() throws Exception {
                return MenuImagesMergeDownloadService.downloadAndMerge(
                        NetUtil.validateURL(BarOption.getImageHost()) + "products/mobileSync/productImages",
                        MenuImagesMergeDownloadService.LOCAL_MENU_DIR,
                        (batch, batchCount, serverImageCount, result) -> SwingUtilities.invokeLater(() -> {
                            if (closing || isCancelled()) {
                                return;
                            }
                            status.setText("Downloading images...\nServer images: "
                                    + (serverImageCount > 0 ? serverImageCount : "unknown")
                                    + "\nBatch: " + batch + " / " + batchCount
                                    + "\nAdded/downloaded: " + result.addedCount
                                    + "\nReplaced/updated: " + result.replacedCount
                                    + "\nAlready present/skipped: " + result.skippedCount
                                    + "\nProcessed: " + (result.addedCount + result.replacedCount + result.skippedCount));
                        }),
                        cancellation);
            }

            @Override
            protected void done() {
                // This return comes before the try, so the finally block below is also skipped.
                // The image cache is cleared here, and downloading stays set.
                if (closing || isCancelled()) {
                    clearImageCache();
                    return;
                }
                // Reached only for a download that was neither closed nor cancelled, so the
                // controls are restored here.
                progress.setIndeterminate(false);
                close.setEnabled(true);
                setDefaultCloseOperation(DISPOSE_ON_CLOSE);
                try {
                    // get() rethrows a failure from downloadAndMerge wrapped in an
                    // ExecutionException. The catch unwraps it so the shown message is the
                    // underlying one.
                    MergeResult result = get();
                    status.setText(text("Completed. Downloaded: ", "下载完成。新增下载：",
                            "Terminé. Téléchargées : ")
                            + result.addedCount
                            + text("; already present: ", "；本地已有：", " ; déjà présentes : ")
                            + result.skippedCount
                            + text("; replaced: ", "；已更新：", " ; remplacées : ")
                            + result.replacedCount
                            + text("; processed: ", "；已处理：", " ; traitées : ")
                            + (result.addedCount + result.replacedCount + result.skippedCount)
                            + "\n\n"
                            + MenuImagesMergeDownloadService.LOCAL_MENU_DIR);
                    // Full only on success. After a failure the bar keeps the zero set at the
                    // start.
                    progress.setValue(100);
                } catch (Exception ex) {
                    Throwable cause = ex.getCause() == null ? ex : ex.getCause();
                    status.setText(text(
                            "Download failed. Check the connection or contact support, then retry.",
                            "下载失败。请检查网络或联系维护人员，然后重试。",
                            "Échec du téléchargement. Vérifiez la connexion ou contactez le support, puis réessayez.")
                            + "\n" + cause.getMessage()
                            + "\n\nDiagnostic log:\nC:\\AikaPos\\.Storm070111\\product-images-download.log");
                    // A retry works because the finally block below has already cleared
                    // downloading by the time the user can click.
                    download.setText(text("Retry", "重试", "Réessayer"));
                    download.setVisible(true);
                    download.setEnabled(true);
                } finally {
                    // Runs after both the success branch and the failure branch, so either outcome
                    // frees startDownload and refreshes images.
                    downloading = false;
                    clearImageCache();
                }
            }
        };
        worker.execute();
    }

    /** Empties the image cache, then has every open window's menu buttons show the new images. */
    private static void clearImageCache() {
        MenuImageCache.clear(() -> {
            for (Window window : Window.getWindows()) {
                refreshImages(window);
            }
        });
    }

    /**
     * Walks the component tree depth first. Each MenuButton is given its own current dish again so
     * it picks up images from the cleared cache.
     */
    private static void refreshImages(Container parent) {
        for (Component child : parent.getComponents()) {
            if (child instanceof MenuButton) {
                MenuButton button = (MenuButton) child;
                button.setDish(button.getDish(), false);
            }
            // Swing components are Containers, so the walk also descends into nested panels and
            // into MenuButtons themselves.
            if (child instanceof Container) {
                refreshImages((Container) child);
            }
        }
    }
}
