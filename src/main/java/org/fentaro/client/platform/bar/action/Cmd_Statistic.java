/*
 * Opens the statistics rule dialog over the main frame, building a new dialog on every click.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.statistics.CheckRuleDlg;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_Statistic implements SamActionListener {
    private static Cmd_Statistic instance;
    private ISButton sourceBtn;

    /**
     * Lazily creates the single shared instance.
     */
    public static Cmd_Statistic getInstance() {
        if (instance == null) instance = new Cmd_Statistic();
        return instance;
    }
    private Cmd_Statistic() {
    }
    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        CheckRuleDlg dlg = new CheckRuleDlg(BarFrame.instance);
        // The outside-click closer is installed before the content is built and the dialog shown,
        // so it applies from the first display.
        DialogOutsideClickCloser.install(dlg);
        dlg.initContent();
        dlg.setVisible(true);
    }
}
