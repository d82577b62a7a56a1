/*
 * Makes a dialog close when the user presses a mouse button anywhere outside it or presses Esc, by
 * sending it the same WINDOW_CLOSING event the title-bar X produces. install forces the dialog
 * modeless and turns any close operation other than DO_NOTHING_ON_CLOSE into DISPOSE_ON_CLOSE. It
 * then registers a toolkit-wide mouse listener right away, not when the dialog is shown. The
 * listener ignores presses inside the dialog, in windows it owns and in showing modal dialogs, and
 * hands every other press to closeLikeClickingX. A window listener removes the global listener
 * once the dialog closes.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * 让一个“非模态 JDialog”在点击外部时，行为等同于用户点击标题栏 X（关闭窗口）。
 *
 * <p>用法：
 * <pre>{@code
 * JDialog dlg = new JDialog(owner, ModalityType.MODELESS);
 * DialogOutsideClickCloser.install(dlg);
 * }
 * </pre>
 *
 * <p>注意：这是“全局鼠标监听”，点击另一个非模态窗口也会导致当前窗口关闭。
 */
public final class DialogOutsideClickCloser {
    private DialogOutsideClickCloser() {}

    public static void install(JDialog dialog) {
        // A null dialog is ignored.
        if (dialog == null) return;

        // 确保不是模态
        dialog.setModal(false);

        // 除非设为 DO_NOTHING_ON_CLOSE，否则关闭时销毁对话框
        if (dialog.getDefaultCloseOperation() != JDialog.DO_NOTHING_ON_CLOSE) {
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }

        // 监听“全局鼠标按下”，判断点击是否发生在 dialog 外部
        final AWTEventListener mouseListener = new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                // The listener stays registered while the dialog is hidden, so presses are ignored
                // until it is showing again.
                if (!dialog.isShowing()) return;
                if (!(event instanceof MouseEvent)) return;

                MouseEvent me = (MouseEvent) event;
                // Only the press counts; the release and click events of the same gesture are
                // ignored.
                if (me.getID() != MouseEvent.MOUSE_PRESSED) return;

                Component src = me.getComponent();
                if (src == null) return;

                // 点中 dialog 自身的组件：不处理
                if (SwingUtilities.isDescendingFrom(src, dialog)) return;

                // 点中 dialog 拥有的那些子窗口（例如从该 dialog 打开的子对话框/子窗口）：不处理
                if (isInsideOwnedWindow(dialog, src)) return;

                // 点中“其他可见的模态对话框”：不处理
                if (isInsideVisibleModalDialog(src)) return;

                // 走到这里：认为是“点击了 dialog 外部”（含：点别的非模态窗口）
                closeLikeClickingX(dialog);
            }
        };

        // MOUSE_EVENT_MASK delivers presses for every component of the application, not only for
        // this dialog.
        Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);

        // JDialog 关闭/销毁后移除监听
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // windowClosed follows disposal, which also covers dispose calls that never pass
                // through windowClosing.
                Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // 正在关闭时也移除一次（DO_NOTHING_ON_CLOSE 时对话框若仍显示，不移除）
                if (dialog.getDefaultCloseOperation() != JDialog.DO_NOTHING_ON_CLOSE || !dialog.isShowing()) {
                    Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
                }
            }
        });

        // Esc 也像点 X 一样关闭
        installEscToClose(dialog);
    }

    private static void installEscToClose(JDialog dialog) {
        JRootPane root = dialog.getRootPane();
        if (root == null) return;

        final String actionKey = "dialog.closeLikeX";

        // WHEN_IN_FOCUSED_WINDOW makes Esc work whichever component in the dialog holds focus.
        InputMap im = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = root.getActionMap();

        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
        am.put(actionKey, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeLikeClickingX(dialog);
            }
        });
    }

    /**
     * Walks from the window holding the pressed component up its owner chain. Reaching the dialog
     * means the press was in the dialog or in a window it owns directly or indirectly, e.g. a
     * child dialog opened from a child dialog.
     */
    private static boolean isInsideOwnedWindow(JDialog dialog, Component src) {
        // 如果点击的组件属于“该 dialog 拥有的某个窗口”（例如从它打开的子窗口），也视为不是“外部”
        Window win = SwingUtilities.getWindowAncestor(src);
        while (win != null) {
            if (win == dialog) return true;
            Window owner = win.getOwner();
            win = owner;
        }
        return false;
    }

    /**
     * Looks only at the window directly containing the press, not at its owners.
     */
    private static boolean isInsideVisibleModalDialog(Component src) {
        Window win = SwingUtilities.getWindowAncestor(src);
        if (!(win instanceof Dialog)) return false;

        Dialog dlg = (Dialog) win;
        return dlg.isShowing() && dlg.isModal();
    }

    /**
     * 触发 “类似点 X” 的流程：向 dialog 发送 WINDOW_CLOSING 事件。
     * 这样：
     * - addWindowListener 的 windowClosing 会被调用
     * - 默认关闭行为(DO_NOTHING/HIDE/DISPOSE) 会生效
     */
    private static void closeLikeClickingX(JDialog dialog) {
        // A disposed dialog has nothing left to close, so presses after disposal do nothing.
        if (!dialog.isDisplayable()) return;

        // 在 EDT 上执行
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Checked again because the queued runnable may run after the dialog was disposed
                // in the meantime.
                if (!dialog.isDisplayable()) return;
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        };

        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
