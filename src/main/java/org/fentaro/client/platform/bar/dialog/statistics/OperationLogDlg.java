/*
 * Modal dialog listing the operation log of the bill currently open in the main frame: who added
 * or removed which item, the bill status at that time, when, and at what price. The constructor
 * builds the table and loads its rows through one query filtered by the frame's open time,
 * customer index and table name. Resizes of the content pane re-run reLayout, and the close button
 * calls release. The ICASDialog content and attachment methods hold nothing here: they return null
 * or true, or do nothing.
 */
package org.fentaro.client.platform.bar.dialog.statistics;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.casbeans.textpane.PIMTextPane;
import org.fentaro.client.platform.cascontrol.dialog.ICASDialog;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimmodel.PIMRecord;
import org.fentaro.client.platform.pimview.pimscrollpane.PIMScrollPane;
import org.fentaro.client.platform.pimview.pimtable.DefaultPIMTableCellRenderer;
import org.fentaro.client.platform.pimview.pimtable.IPIMTableColumnModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

public class OperationLogDlg extends JDialog implements ICASDialog, ComponentListener, ActionListener {

    public OperationLogDlg(JFrame pParent) {
        super(pParent, true);
        initDialog();
    }

    /**
     * Positions components by hand because the content pane has no layout manager. The table fills
     * the width, and the close button sits right-aligned below it at double button height. The six
     * column widths follow the header order.
     */
    public void reLayout() {
        srpContent.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, getWidth() - CustOpts.SIZE_EDGE * 2 - CustOpts.HOR_GAP * 2, getHeight() - CustOpts.SIZE_TITLE - CustOpts.SIZE_EDGE - CustOpts.VER_GAP * 3 - CustOpts.BTN_HEIGHT * 2);
        int btnWidth = CustOpts.getBTN_WIDTH(btnClose);
        btnClose.setBounds(getWidth() - btnWidth - CustOpts.SIZE_EDGE - CustOpts.HOR_GAP * 2, srpContent.getY() + srpContent.getHeight() + CustOpts.HOR_GAP, btnWidth, CustOpts.BTN_HEIGHT * 2);
        IPIMTableColumnModel tTCM = tblContent.getColumnModel();
        tTCM.getColumn(0).setPreferredWidth(100);
        tTCM.getColumn(1).setPreferredWidth(70);
        tTCM.getColumn(2).setPreferredWidth(200);
        tTCM.getColumn(3).setPreferredWidth(80);
        tTCM.getColumn(4).setPreferredWidth(196);
        tTCM.getColumn(5).setPreferredWidth(60);
        validate();
    }

    public PIMRecord getContents() {
        return null;
    }

    public boolean setContents(PIMRecord prmRecord) {
        return true;
    }

    public void makeBestUseOfTime() {

    }

    public void addAttach(File[] file, Vector actualAttachFiles) {

    }

    public Container getContainer() {
        return null;
    }

    public PIMTextPane getTextPane() {
        return null;
    }

    /**
     * Removing the listener before dispose means the button no longer calls back into the closed
     * dialog.
     */
    public void release() {
        btnClose.removeActionListener(this);
        this.dispose();
        System.gc();
    }

    /**
     * Registered on the content pane, so each size change re-lays out the table and the button.
     */
    public void componentResized(ComponentEvent e) {
        reLayout();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    private void initDialog() {
        this.setTitle(BarFrame.consts.ViewDetail());
        this.setModal(true);
        tblContent = new PIMTable();
        srpContent = new PIMScrollPane(tblContent);
        btnClose = new JButton(BarFrame.consts.Close());
        tblContent.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblContent.setAutoscrolls(true);
        tblContent.setRowHeight(30);
        tblContent.setBorder(new JTextField().getBorder());
        tblContent.setFocusable(false);
        tblContent.setCellEditable(false);
        JLabel tLbl = new JLabel();
        tLbl.setOpaque(true);
        tLbl.setBackground(Color.GRAY);
        srpContent.setCorner(JScrollPane.LOWER_RIGHT_CORNER, tLbl);
        // The dialog is as wide as the menu panel plus an edge, but at least 740 px. It is
        // anchored at the top right of the screen and is 30 px shorter than the screen.
        int dlgWidth = BarFrame.menuPanel.getWidth() + CustOpts.SIZE_EDGE;
        if (dlgWidth < 740)
            dlgWidth = 740;
        this.setBounds(CustOpts.SCRWIDTH - dlgWidth, 0, dlgWidth, CustOpts.SCRHEIGHT - 30);
        this.getContentPane().setLayout(null);
        this.getContentPane().add(srpContent);
        this.getContentPane().add(btnClose);
        btnClose.addActionListener(this);
        this.getContentPane().addComponentListener(this);
        // Loading runs inside the constructor, so the table is filled before the modal dialog is
        // shown. header is already set because field initializers run before the constructor body.
        initContent();
    }

    private void initContent() {
        SalesPanel salesPanel = (SalesPanel)BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        // quotes are doubled so values can't break out of the SQL string literals
        StringBuilder sql = new StringBuilder("select * from operationlog, employee where operationlog.employeeId = employee.id and opentime = '").append(String.valueOf(BarFrame.instance.valOpenTime.getText()).replace("'", "''")).append("' and BILLIDX = '").append(String.valueOf(BarFrame.instance.getCurCustomerIndex()).replace("'", "''")).append("' and tableName = '").append(String.valueOf(BarFrame.instance.getCurTable()).replace("'", "''")).append("'");
        Object[][] tValues = null;
        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            // Counting rows by jumping to the last row relies on a scrollable result set. getRow
            // on the last row gives the row count that sizes the array, after which the cursor
            // goes back before the first row.
            rs.afterLast();
            rs.relative(-1);
            int tmpPos = rs.getRow();
            tValues = new Object[tmpPos][header.length];
            rs.beforeFirst();
            tmpPos = 0;
            while(rs.next()) {
                tValues[tmpPos][0] = rs.getString("employee.nName");
                int type = rs.getInt("OperationType");
                // OperationType 1 is shown as an addition; every other value is shown as a
                // removal.
                tValues[tmpPos][1] = type == 1 ? "add" : "remove";
                tValues[tmpPos][2] = rs.getString("dishName");
                int status = rs.getInt("billstatus");
                // Known status codes from DBConsts map to fixed labels; other values fall through
                // to the default branch.
                switch (status) {
                    case DBConsts.ORIGINAL: {
                        tValues[tmpPos][3] = "Original";
                        break;
                    }
                    case DBConsts.BILL_PRINTED: {
                        tValues[tmpPos][3] = "Billed";
                        break;
                    }
                    case DBConsts.COMPLETED: {
                        tValues[tmpPos][3] = "Paid";
                        break;
                    }
                    case DBConsts.SAVED: {
                        tValues[tmpPos][3] = "Saved";
                        break;
                    }
                    case DBConsts.SUSPENDED: {
                        tValues[tmpPos][3] = "Suspended";
                        break;
                    }
                    case DBConsts.VOIDED: {
                        tValues[tmpPos][3] = "Void";
                        break;
                    }
                    case DBConsts.STOCKIN_PLAN: {
                        tValues[tmpPos][3] = "STOCKIN_PLAN";
                        break;
                    }
                    case DBConsts.STOCKIN_PLAN_COMPLETED: {
                        tValues[tmpPos][3] = "STOCKIN_PLAN_COMPLETED";
                        break;
                    }
                    case DBConsts.REFUND_PLAN: {
                        tValues[tmpPos][3] = "REFUND_PLAN";
                        break;
                    }
                    case DBConsts.REFUND_PLAN_COMPLETED: {
                        tValues[tmpPos][3] = "REFUND_PLAN_COMPLETED";
                        break;
                    }
                    case DBConsts.EXPIRED: {
                        tValues[tmpPos][3] = "Expired";
                        break;
                    }
                    case DBConsts.DELETED: {
                        tValues[tmpPos][3] = "Deleted";
                        break;
                    }
                    default: {
                        // A negative status equal in size to the row's total reads as a refund,
                        // e.g. status -1500 with total 1500. Any other value is read as cents, so
                        // 1250 is formatted as 12.5.
                        if (status < 0 && status + rs.getInt("total") == 0) {
                            tValues[tmpPos][3] = "refund";
                            break;
                        }
                        tValues[tmpPos][3] = BarUtil.formatMoney((double)status / 100.0);
                    }
                }
                tValues[tmpPos][4] = rs.getString("OPERATIONTIME");
                // Prices are stored as integer cents and divided by 100 before formatting.
                tValues[tmpPos][5] = BarUtil.formatMoney((double)rs.getInt("dishprice") / 100.0);
                tmpPos++;
            }
            rs.close();
        } catch (SQLException e) {
            ErrorUtil.write(e);
            tValues = new Object[0][header.length];
            BarUtil.showMessageDialog(this, e.getMessage());
        }
        tblContent.setDataVector(tValues, header);
        DefaultPIMTableCellRenderer tCellRender = new DefaultPIMTableCellRenderer();
        tCellRender.setOpaque(true);
        tCellRender.setBackground(Color.LIGHT_GRAY);
        // Only the Type column gets the opaque grey renderer.
        tblContent.getColumnModel().getColumn(1).setCellRenderer(tCellRender);
    }
    /**
     * Column titles in table order; reLayout sets widths for these six columns by index.
     */
    private String[] header = new String[]{BarFrame.consts.Operator(), BarFrame.consts.Type(), BarFrame.consts.Name(), BarFrame.consts.Status(), BarFrame.consts.Time(), BarFrame.consts.PRICE()};
    int[] employIdAry;
    String[] employNameAry;
    int[] prodIdAry;
    String[] prodNameAry;
    PIMTable tblContent;
    PIMScrollPane srpContent;
    private JButton btnClose;

    public void actionPerformed(ActionEvent e) {
        release();
    }
}
