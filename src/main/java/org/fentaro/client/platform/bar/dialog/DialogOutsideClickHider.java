/*
 * Provides the same outside-press and Esc closing as the closer class, but for dialogs that are
 * hidden and shown again. install fixes the close operation to HIDE_ON_CLOSE and records the
 * dialog in LISTENERS, so a second install only re-applies that operation. It ties the global
 * mouse listener to visibility: the listener is added on componentShown and removed on
 * componentHidden. One listener is created per install and shared by these hooks and by the window
 * listener that cleans up on disposal. Unlike the closer, a press with no source component also
 * closes the dialog.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * “点击对话框外部区域”时像点 X 一样关闭对话框（HIDE_ON_CLOSE 下即为隐藏）。
 *
 * <p>适用：非模态 JDialog（ModalityType.MODELESS）。
 *
 * <p>用法：
 * <pre>{@code
 * JDialog dlg = new JDialog(owner, ModalityType.MODELESS);
 * DialogOutsideClickHider.install(dlg);
 * }
 * </pre>
 *
 * <p>注意：
 * <ul>
 *   <li>这里用 AWTEventListener 监听本应用内的“鼠标按下”。</li>
 *   <li>“对话框外部”判断：点击目标组件不在 dialog 树里 & 不在 dialog 拥有的子窗口里。</li>
 *   <li>例外：如果点到另一个“可见的模态 JDialog”，则不隐藏。</li>
 * </ul>
 */
public final class DialogOutsideClickHider {
    private DialogOutsideClickHider() {}

    /** 已安装的对话框，用于防止重复安装（值为 null，不持有对话框的强引用）。 */
    private static final Map<JDialog, AWTEventListener> LISTENERS = new WeakHashMap<>();

    /**
     * 安装“点外面就隐藏”的行为。
     *
     * <p>安装后：
     * <ul>
     *   <li>关闭按钮（X）的默认语义被改为 HIDE_ON_CLOSE。</li>
     *   <li>当对话框可见时监听全局鼠标事件，一旦点击在对话框外部，就发送 WINDOW_CLOSING。</li>
     *   <li>对话框隐藏/关闭时自动移除监听。</li>
     * </ul>
     */
    public static void install(JDialog dialog) {
        if (dialog == null) return;

        // 关闭按钮改为隐藏
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        // 防重复安装
        if (LISTENERS.containsKey(dialog)) return;

        // 全局鼠标监听：用于判断“点了外面”
        final AWTEventListener mouseListener = new AWTEventListener() {
            @Override
            public void eventDispatched(AWTEvent event) {
                if (!dialog.isShowing()) return;
                if (!(event instanceof MouseEvent)) return;

                MouseEvent me = (MouseEvent) event;
                if (me.getID() != MouseEvent.MOUSE_PRESSED) return;

                Component src = me.getComponent();
                if (src == null) {
                    // 没有来源组件时直接关闭
                    closeLikeClickingX(dialog);
                    return;
                }

                // 点在对话框内部：不处理
                if (SwingUtilities.isDescendingFrom(src, dialog)) return;

                // 点在对话框拥有的子窗口里（例如从它打开的二级窗口）：不处理
                if (isInsideOwnedWindow(dialog, src)) return;

                // 点到“可见的模态对话框”：不处理
                if (isInsideVisibleModalDialog(src)) return;

                closeLikeClickingX(dialog);
            }
        };

        // Marks the dialog before the hooks are attached; the map value stays null because the
        // listener lives only in the closures below.
        LISTENERS.put(dialog, null);

        // 1) 在 dialog 显示时才监听，隐藏时自动移除
        dialog.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Listening begins at the next componentShown event, so a dialog already visible
                // at install time is not watched until it is hidden and shown again.
                Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // With HIDE_ON_CLOSE, a close by X, Esc or an outside press hides the dialog,
                // which fires this and stops the global listener until the next show.
                Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
            }
        });

        // 2) 对话框真正关闭/销毁时移除监听
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                Toolkit.getDefaultToolkit().removeAWTEventListener(mouseListener);
                // Clearing the entry on disposal lets a later install on the same dialog attach
                // fresh hooks.
                LISTENERS.remove(dialog);
            }
        });

        // Esc 也隐藏
        installEscToClose(dialog);
    }

    /**
     * Same owner-chain walk as in the closer: true when the press is in the dialog or in any
     * window whose owner chain leads to it.
     */
    private static boolean isInsideOwnedWindow(JDialog dialog, Component src) {
        Window win = SwingUtilities.getWindowAncestor(src);
        while (win != null) {
            if (win == dialog) return true;
            win = win.getOwner();
        }
        return false;
    }

    /**
     * Checks only the window that directly contains the press.
     */
    private static boolean isInsideVisibleModalDialog(Component src) {
        Window win = SwingUtilities.getWindowAncestor(src);
        if (!(win instanceof Dialog)) return false;
        Dialog d = (Dialog) win;
        return d.isShowing() && d.isModal();
    }

    private static void installEscToClose(JDialog dialog) {
        JRootPane root = dialog.getRootPane();
        if (root == null) return;

        final String actionKey = "dialog.closeLikeX";
        // Esc works whichever component in the dialog holds focus.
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
     * 像点 X 一样“关闭对话框”，并且确保在 EDT 上触发。
     */
    private static void closeLikeClickingX(JDialog dialog) {
        // A disposed dialog is skipped both here and after the hop to the EDT, since it can be
        // disposed while the runnable is queued.
        if (!dialog.isDisplayable()) return;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (!dialog.isDisplayable()) return;
                // 直接发送 WINDOW_CLOSING：走 windowClosing(WindowEvent) 的真实关闭路径
                dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
            }
        };

        // Calls made on the EDT close the dialog at once; other threads queue the work with
        // invokeLater.
        if (SwingUtilities.isEventDispatchThread()) r.run();
        else SwingUtilities.invokeLater(r);
    }
}
