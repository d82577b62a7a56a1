/*
 * Shows notices about printer and cash-drawer problems in the UI language: text picks one of three
 * translations from the type of BarFrame.consts, and show hands the message to BarFrame on the
 * Swing event thread.
 */
package org.fentaro.client.platform.bar.print;

import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.i18n.BarDlgConst0;
import org.fentaro.client.platform.bar.i18n.BarDlgConst2;
import org.fentaro.client.platform.bar.i18n.BarDlgConst3;
import org.fentaro.client.platform.bar.pannel.BarFrame;

public final class HardwareNotice {
    private HardwareNotice() {}
    /**
     * Chinese is used for BarDlgConst2 or BarDlgConst3 and French for BarDlgConst0; any other
     * consts, including null, gets English.
     */
    public static String text(String en, String zh, String fr) {
        if (BarFrame.consts instanceof BarDlgConst2 || BarFrame.consts instanceof BarDlgConst3) return zh;
        if (BarFrame.consts instanceof BarDlgConst0) return fr;
        return en;
    }
    /**
     * invokeLater lets callers off the event thread, such as a print worker, post a notice; the
     * notice is set after show returns.
     */
    public static void show(final String message) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            BarFrame.setHardwareNotice(message);
        }});
    }
    public static void missing() {
        show(text("Printer / cash drawer not configured. You can continue using checkout.",
                "未配置打印机或钱箱，可继续正常收银和测试。",
                "Imprimante / tiroir non configuré. Vous pouvez continuer à encaisser."));
    }
    public static void driverFailed() {
        show(text("Windows reports a failed or cancelled print task. Check the order payment status and reprint from the order if needed.",
                "Windows报告打印任务失败或被取消。请核对订单收款状态，需要时从订单补打小票。",
                "Windows signale un échec ou une annulation. Vérifiez le paiement et réimprimez depuis la commande si nécessaire."));
    }
    /**
     * The device name sits between two fragments, each translated by its own call to text.
     */
    public static void failed(String device) {
        show(text("Print / drawer request failed: ", "打印或钱箱请求失败：", "Échec imprimante / tiroir : ") + device +
                text(". Checkout remains available. Check payment status before collecting again; use Printer Retry after fixing the printer.",
                        "。可继续操作；请查看订单收款状态，勿重复收款。修复打印机后可点击重试。",
                        ". La caisse reste disponible. Vérifiez le paiement avant de réencaisser ; réessayez après réparation."));
    }
}
