/*
 * Shows a modal dialog with a message label above a progress bar, owned by the parent's window and
 * positioned through BarUtil once its size is set. Because it is APPLICATION_MODAL, showDialog
 * blocks the calling thread until the dialog is disposed, so progress and closing come from other
 * threads. updateProgress and closeDialog queue their work on the Swing event thread with
 * invokeLater.
 */
package org.fentaro.client.platform.bar.net.cloudsync;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.BarUtil;

/**
 * Simple modal progress dialog for CloudSync.
 *
 * Key behavior:
 * - Positioned on the ICUPOS screen.
 * - Closing via the window's close button does nothing.
 * - Callers close it via closeDialog() (disposes).
 */
public final class SyncProgressDialog {

    private final JDialog dialog;
    private final JProgressBar bar;
    private final JLabel label;

    public SyncProgressDialog(Component parent, String title, int totalSteps) {
        // Use the top-level window as owner if possible
        Window owner = (parent == null) ? null : SwingUtilities.getWindowAncestor(parent);
        this.dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.label = new JLabel("Starting...");
        this.label.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));

        // The maximum is at least 1, so a totalSteps of 0 or less still gives a valid range.
        this.bar = new JProgressBar(0, Math.max(1, totalSteps));
        this.bar.setStringPainted(true);
        this.bar.setBorder(BorderFactory.createEmptyBorder(0, 12, 10, 12));

        JPanel content = new JPanel(new BorderLayout(8, 8));
        content.add(label, BorderLayout.NORTH);
        content.add(bar, BorderLayout.CENTER);

        dialog.setContentPane(content);

        // Reasonable default size
        dialog.pack();
        // Width is raised to at least 520 pixels, and the packed height is kept.
        dialog.setSize(new Dimension(Math.max(520, dialog.getWidth()), dialog.getHeight()));

        // IMPORTANT: position after sizing
        BarUtil.positionDialogOnIcuposScreen(dialog, parent);
    }

    public void showDialog() {
        dialog.setVisible(true);
    }

    public void updateProgress(int step, String message) {
        SwingUtilities.invokeLater(() -> {
            // A null message leaves the previous text in place.
            if (message != null) label.setText(message);
            // The step is clamped to the bar's range; with a maximum of 5, a step of 7 shows 5 and
            // a step of -1 shows 0.
            bar.setValue(Math.max(0, Math.min(step, bar.getMaximum())));
        });
    }

    public void closeDialog() {
        SwingUtilities.invokeLater(() -> dialog.dispose());
    }
}
