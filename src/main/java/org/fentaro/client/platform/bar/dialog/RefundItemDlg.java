/*
 * Shows the sales screen's bill panel in a modal dialog so items can be reduced, then refunds the
 * drop in the bill total. The panel is taken from the sales panel, shown here, and put back into
 * the sales panel on OK or when the window closes. The total read at open time is the baseline for
 * the refund amount.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.fentaro.client.platform.bar.action.Cmd_Refund;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.cascustomize.CustOpts;

public class RefundItemDlg extends JDialog implements ActionListener, WindowListener
{
    float oldSubTotal = 0;

    /**
     * Casts panel index 2 of the main frame to SalesPanel; the cast throws if that panel is
     * anything else.
     */
    SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
    BillPanel billPanel = salesPanel.billPanel;
    JButton ok = new JButton(BarFrame.consts.OK());

    public RefundItemDlg(BarFrame parent)
    {
        super(parent);

        setTitle(BarFrame.consts.Refund());
        setModal(true);
        setResizable(false);
        billPanel.enableBtnLess();
        getContentPane().setLayout(null);
        getContentPane().add(billPanel);
        getContentPane().add(ok);

        int billPanelWidth = billPanel.getPreferredSize().width;
        int billPanelHeight = billPanel.getPreferredSize().height;
        setBounds((BarFrame.instance.getWidth() - billPanelWidth - CustOpts.SIZE_EDGE * 2 - CustOpts.HOR_GAP * 2) / 2,
                (BarFrame.instance.getHeight() - billPanelHeight - CustOpts.SIZE_EDGE * 2 - CustOpts.HOR_GAP * 2 - CustOpts.BTN_HEIGHT - CustOpts.HOR_GAP * 2) / 2,
                billPanelWidth + CustOpts.SIZE_EDGE * 2 + 2, billPanelHeight + CustOpts.SIZE_EDGE * 2 + CustOpts.HOR_GAP * 2 + CustOpts.BTN_HEIGHT + CustOpts.HOR_GAP * 2 + 40);
        ok.addActionListener(this);
        addWindowListener(this);
        reLayout();
        // The total at open time; the total shown when OK is pressed is subtracted from it.
        oldSubTotal = Float.valueOf(billPanel.valTotlePrice.getText());
    }


    public void actionPerformed(ActionEvent e)
    {
        String curContent = billPanel.lblSubTotle.getText();
        if (curContent == null || curContent.length() == 0)
            return;
        // Example: opened at 50.00 and now showing 35.00, so 15.00 is refunded.
        float toRefundThisTime = oldSubTotal - Float.valueOf(billPanel.valTotlePrice.getText());

        int refundedLifeTime = billPanel.getStatus();
        if (toRefundThisTime > oldSubTotal)
            return;

        // A result of Integer.MAX_VALUE stops the refund and leaves the dialog open.
        refundedLifeTime = Cmd_Refund.checkRefundAmount(toRefundThisTime, refundedLifeTime);

        if (Integer.MAX_VALUE == refundedLifeTime)
            return;

        billPanel.expireAndRegenerateModifiedOutputs(60);
        Cmd_Refund.refundRoutineSteps(billPanel, toRefundThisTime, refundedLifeTime);
        // The panel goes back to the sales panel before disposing, because a Swing component can
        // sit in only one container.
        this.getContentPane().remove(billPanel);
        salesPanel.add(billPanel);
        dispose();
    }


    private void reLayout()
    {
        ok.setBounds((getWidth() - CustOpts.getBTN_WIDTH(ok)) / 2, billPanel.getY() + billPanel.getHeight() + CustOpts.VER_GAP, CustOpts.getBTN_WIDTH(ok), CustOpts.BTN_HEIGHT * 2);
    }

    public void windowOpened(WindowEvent e)
    {
    }


    /**
     * Closing the window without OK also returns the panel, and no refund is made.
     */
    public void windowClosing(WindowEvent e)
    {
        this.getContentPane().remove(billPanel);
        salesPanel.add(billPanel);
        dispose();
    }


    public void windowClosed(WindowEvent e)
    {
    }


    public void windowIconified(WindowEvent e)
    {
    }


    public void windowDeiconified(WindowEvent e)
    {
    }


    public void windowActivated(WindowEvent e)
    {
    }


    public void windowDeactivated(WindowEvent e)
    {
    }
}
