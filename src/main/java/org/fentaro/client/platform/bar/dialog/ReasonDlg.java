/*
 * Lists, edits and picks void reasons stored as REASON rows in the Customizations table. The
 * constructor flag picks the mode. With the edit buttons shown, Add, Modify and Delete write to
 * the table, and each action that gets through its checks ends by reloading through initContent.
 * With the buttons hidden, only rows whose type matches the login language are listed, and
 * selecting rows closes the dialog, leaving their text in the static comment field. initContent
 * builds the query, fillTableAreaWithResultSet loads it (seeding defaults when it is empty), and
 * reLayout places the table and buttons on load and on every resize.
 */
package org.fentaro.client.platform.bar.dialog;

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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.casbeans.textpane.PIMTextPane;
import org.fentaro.client.platform.cascontrol.dialog.ICASDialog;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.ErrorUtil;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.fentaro.client.platform.pimmodel.PIMRecord;
import org.fentaro.client.platform.pimview.pimscrollpane.PIMScrollPane;
import org.fentaro.client.platform.pimview.pimtable.DefaultPIMTableCellRenderer;
import org.fentaro.client.platform.pimview.pimtable.IPIMTableColumnModel;
import org.fentaro.client.platform.pimview.pimtable.PIMTable;

public class ReasonDlg extends JDialog implements ICASDialog, ListSelectionListener, ComponentListener, ActionListener
{

    /**
     * Comma-joined text of the reasons picked in picking mode. Every initContent resets it to
     * empty, so it stays empty if the dialog closes without a pick; being static, it can still be
     * read after the dialog is disposed.
     */
    public static String comment;


    /**
     * The dialog is modal over the main frame; true opens the editing mode and false the picking
     * mode.
     */
    public ReasonDlg(boolean editBtnVisible)
    {
        super(BarFrame.instance, true);
        initDialog(editBtnVisible);
    }


    public void reLayout()
    {
        // The scroll pane fills the width inside the borders and gaps, and its height leaves room
        // for the title bar, the bottom edge, four vertical gaps and one row of buttons.
        srpContent.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, getWidth() - CustOpts.SIZE_EDGE * 2 - CustOpts.HOR_GAP * 2, getHeight() - CustOpts.SIZE_TITLE - CustOpts.SIZE_EDGE - CustOpts.VER_GAP * 4 - CustOpts.BTN_HEIGHT);
        // The buttons sit in one row just below the table, each at its preferred width and
        // separated by a horizontal gap.
        btnAdd.setBounds(srpContent.getX(), srpContent.getY() + srpContent.getHeight() + CustOpts.VER_GAP, btnAdd.getPreferredSize().width, CustOpts.BTN_HEIGHT);
        btnModify.setBounds(btnAdd.getX() + btnAdd.getWidth() + CustOpts.HOR_GAP, btnAdd.getY(), btnModify.getPreferredSize().width, CustOpts.BTN_HEIGHT);
        btnDelete.setBounds(btnModify.getX() + btnModify.getWidth() + CustOpts.HOR_GAP, btnModify.getY(), btnDelete.getPreferredSize().width, CustOpts.BTN_HEIGHT);

        IPIMTableColumnModel columnModel = tblContent.getColumnModel();
        // Auto-resize is off, so the single column keeps this fixed width instead of stretching
        // with the dialog.
        columnModel.getColumn(0).setPreferredWidth(312);
        validate();
    }

    //Implement ICASDialog
    public PIMRecord getContents()
    {
        return null;
    }


    public boolean setContents(PIMRecord prmRecord)
    {
        return true;
    }


    public void makeBestUseOfTime()
    {
    }

    //Implement ICASDialog
    public void addAttach(File[] file, Vector actualAttachFiles)
    {
    }


    public PIMTextPane getTextPane()
    {
        return null;
    }


    /**
     * Disposes the dialog and then asks the JVM for a garbage collection.
     */
    public void release()
    {
        dispose();
        System.gc();
    }


    /**
     * Registered on the content pane, so every size change recomputes the layout.
     */
    public void componentResized(ComponentEvent e)
    {
        reLayout();
    }


    public void componentMoved(ComponentEvent e)
    {
    }


    public void componentShown(ComponentEvent e)
    {
    }


    public void componentHidden(ComponentEvent e)
    {
    }

    /**
     * interface: ActionListener
     */


    public void actionPerformed(ActionEvent e)
    {
        Object obj = e.getSource();
        if (obj == btnAdd)
        {
            // For Add, a cancelled prompt (null) and an empty entry both end with the
            // invalid-input message and skip the reload.
            String newValue = JOptionPane.showInputDialog(BarFrame.instance, BarFrame.consts.REASON());
            if (newValue == null || newValue.length() == 0)
            {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
                return;
            }

            int num = 0;
            try
            {
                StringBuilder sql = new StringBuilder("select type from customizations order by id");
                ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
                // Moves to the last customization row in id order, whose type decides the new
                // row's type. With no rows at all the read throws; the exception is logged and
                // nothing is inserted.
                rs.afterLast();
                rs.relative(-1);
                // the type of the last record decides the language type of the new one (cycles 1..3)
                num = rs.getInt("type");
                int i;
                // Example: a last type of 2 gives 3, while a last type of 3 wraps to 1.
                if (num == 3)
                    i = 1;
                else
                    i = ++num;
                num = i;
                // Single quotes are doubled so the typed text stays inside the SQL string literal.
                sql = new StringBuilder("insert into customizations (key, value, type) values ('REASON', '").append(newValue.replace("'", "''")).append("', ").append(num).append(")");
                PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
            } catch (Exception exp)
            {
                L.e("ReasonDialog ", "exception when inserting the new Void Reason.", exp);
            }

        } else
        {
            int[] rows = tblContent.getSelectedRows();
            if (obj == btnModify)
            {
                // Modify works on exactly one selected row; zero or several selected rows bring up
                // the selection message.
                if (rows.length != 1)
                {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.AtLeastOneShouldBeSelected());
                    return;
                }
                String newValue = JOptionPane.showInputDialog(BarFrame.instance, BarFrame.consts.REASON(), tblContent.getValueAt(rows[0], 0));
                // Cancel (null) returns quietly, while confirming an empty entry shows the
                // invalid-input message.
                if (newValue != null && newValue.length() == 0)
                {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
                    return;
                } else if (newValue == null)
                {
                    return;
                }

                // Rows are matched by their old text, so every REASON row with that same text, of
                // any type, gets the new value.
                StringBuilder sb = new StringBuilder("update customizations set value = '").append(newValue.replace("'", "''")).append("' where key = 'REASON' and value = '")
                        .append(String.valueOf(tblContent.getValueAt(rows[0], 0)).replace("'", "''")).append("'");
                try
                {
                    PIMDBModel.getReadOnlyStatement().executeQuery(sb.toString());
                } catch (Exception exp)
                {
                    L.e("ReasonDialog ", "exception when update the value to new input.", exp);
                }

            } else if (obj == btnDelete)
            {
                // Delete asks for confirmation first, then gives each selected reason status 1000
                // instead of removing the row; initContent hides rows with that status. A failing
                // update is logged, and the loop goes on to the next row.
                if (BarUtil.showConfirmDialog(BarFrame.instance, BarFrame.consts.COMFIRMDELETEACTION2(), "WARNING!", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return;
                for (int i = 0; i < rows.length; i++)
                {
                    StringBuilder sb = new StringBuilder("update customizations set status = ").append(1000).append(" where key = 'REASON' and value = '")
                            .append(String.valueOf(tblContent.getValueAt(rows[i], 0)).replace("'", "''")).append("'");
                    try
                    {
                        PIMDBModel.getReadOnlyStatement().executeQuery(sb.toString());
                    } catch (Exception exp)
                    {
                        L.e("ReasonDialog ", "exception when update the status to deleted.", exp);
                    }
                }
            }
        }
        // Reached after any add, modify or delete that did not return early, including those whose
        // SQL failed, so the table shows what the database now holds.
        initContent();
    }


    public void valueChanged(ListSelectionEvent e)
    {
        Object obj = e.getSource();
        boolean adjusting = e.getValueIsAdjusting();
        // Acts only on the final event of a selection gesture, so one click closes the dialog
        // once.
        if (!adjusting)
        {
            int[] rows = tblContent.getSelectedRows();
            if (rows.length == 0)
            {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.AtLeastOneShouldBeSelected());
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rows.length; i++)
            {
                sb.append(",").append(tblContent.getValueAt(rows[i], 0));
            }
            // Example: selecting "Kitchen delay" and "Others" builds ",Kitchen delay,Others";
            // dropping the first character leaves "Kitchen delay,Others".
            comment = sb.toString().substring(1);
            dispose();
        }
    }

    /**
     * interface: ICASDialog
     */

    public Container getContainer()
    {
        return getContentPane();
    }


    private void initDialog(boolean editBtnVisible)
    {
        setTitle(BarFrame.consts.REASON());

        tblContent = new PIMTable();
        srpContent = new PIMScrollPane(tblContent);
        btnAdd = new JButton(BarFrame.consts.Add());
        btnModify = new JButton(BarFrame.consts.Modify());
        btnDelete = new JButton(BarFrame.consts.Delete());

        tblContent.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        tblContent.setAutoscrolls(true);
        tblContent.setBorder((new JTextField()).getBorder());
        tblContent.setFocusable(false);
        tblContent.setFont(BarOption.getSelectionFont());
        tblContent.setRowHeight(BarOption.getTableRowHeight());

        JLabel cornerLabel = new JLabel();
        cornerLabel.setOpaque(true);
        cornerLabel.setBackground(Color.GRAY);
        srpContent.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, cornerLabel);

        btnAdd.setVisible(editBtnVisible);
        btnModify.setVisible(editBtnVisible);
        btnDelete.setVisible(editBtnVisible);

        // A fixed 340 by 669 window, centered on the screen.
        setBounds((CustOpts.SCRWIDTH - 340) / 2, (CustOpts.SCRHEIGHT - 669) / 2, 340, 669);
        getContentPane().setLayout(null);
        getContentPane().add(srpContent);
        getContentPane().add(btnAdd);
        getContentPane().add(btnModify);
        getContentPane().add(btnDelete);
        // Only picking mode listens to selection. In editing mode, selecting rows just marks them
        // for Modify or Delete.
        tblContent.getSelectionModel().addListSelectionListener(btnAdd.isVisible() ? null : this);

        btnAdd.addActionListener(this);
        btnModify.addActionListener(this);
        btnDelete.addActionListener(this);
        getContentPane().addComponentListener(this);

        initContent();
    }


    public void initContent()
    {
        // Clears any earlier pick before reloading.
        comment = "";
        // Status 1000 marks deleted reasons; a null status counts as active.
        StringBuilder sql = new StringBuilder("select * from Customizations where key = 'REASON'")
                .append(" and (status is null or status != ").append(1000).append(")");

        // Picking mode lists a single type, equal to USERLANG plus one, which matches the types 1
        // to 3 used by the default reasons.
        if (!btnAdd.isVisible())
            sql.append(" and type = ").append(LoginDlg.USERLANG + 1);
        fillTableAreaWithResultSet(sql);
        reLayout();
    }


    private void fillTableAreaWithResultSet(StringBuilder sql)
    {
        Object[][] values = null;
        try
        {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());

            // Moving to the last row makes getRow return the row count; on an empty result it
            // returns 0.
            rs.afterLast();
            rs.relative(-1);
            int rowCount = rs.getRow();
            // An empty result seeds the default reasons and reruns the same query, so the list is
            // filled on first use.
            if (rowCount == 0)
            {
                createDefaultReasons();
                rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
                // move the cursor to the last row to get the row count
                rs.afterLast();
                rs.relative(-1);
                rowCount = rs.getRow();
            }

            // There is one column per header entry; only column 0 is filled, with the value text.
            values = new Object[rowCount][header.length];
            rs.beforeFirst();
            rowCount = 0;
            while (rs.next())
            {
                values[rowCount][0] = rs.getString("value");
                rowCount++;
            }
            rs.close();

        } catch (SQLException e)
        {
            // On a database error the table is set to zero rows and the error message is shown.
            ErrorUtil.write(e);
            values = new Object[0][header.length];
            BarUtil.showMessageDialog(BarFrame.instance, e.getMessage());
        }
        tblContent.setDataVector(values, header);

        DefaultPIMTableCellRenderer cellRenderer = new DefaultPIMTableCellRenderer();
        cellRenderer.setOpaque(true);
        cellRenderer.setBackground(Color.LIGHT_GRAY);

        tblContent.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
    }


    /**
     * Inserts six default reasons for each of types 1, 2 and 3, with French, English and Chinese
     * wording respectively. Any insert error goes up to fillTableAreaWithResultSet, which catches
     * SQLException.
     */
    private void createDefaultReasons() throws SQLException
    {
        String[] sqls = {
                "insert into Customizations (key, Value, type) values ('REASON', 'Annulation client', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Customer cancellation', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '客户取消', 3)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Erreur de serveur', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Server mistake', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '服务出错', 3)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Délai de cuisine', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Kitchen delay', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '厨房原因', 3)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Non Order', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'No Order', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '没有点单', 3)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Essai', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Testing', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '测试', 3)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Autres', 1)",
                "insert into Customizations (key, Value, type) values ('REASON', 'Others', 2)",
                "insert into Customizations (key, Value, type) values ('REASON', '其他', 3)"
        };
        for (int i = 0; i < sqls.length; i++)
        {
            PIMDBModel.getReadOnlyStatement().executeQuery(sqls[i]);
        }
    }

    /**
     * A single header, so the table has one column.
     */
    private String[] header = {BarFrame.consts.REASON()};
    PIMTable tblContent;
    PIMScrollPane srpContent;

    private JButton btnAdd;
    private JButton btnDelete;
    private JButton btnModify;
}
