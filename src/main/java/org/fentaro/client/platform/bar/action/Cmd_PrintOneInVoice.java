/*
 * Runs the frame's voice product search, handing it the stored source button when it is a Swing
 * component.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;

public class Cmd_PrintOneInVoice implements SamActionListener {

    private static Cmd_PrintOneInVoice instance;

    private ISButton sourceBtn;

    private Cmd_PrintOneInVoice() {

    }

    public static Cmd_PrintOneInVoice getInstance() {
        if (instance == null) {
            instance = new Cmd_PrintOneInVoice();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Null when setSourceBtn was never called or the button is not a JComponent.
        javax.swing.JComponent button = sourceBtn instanceof javax.swing.JComponent
                ? (javax.swing.JComponent) sourceBtn : null;
        BarFrame.instance.runVoiceProductSearch(button);
    }
}
