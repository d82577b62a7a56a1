/*
 * Modal form for entering or editing one customer and writing it to the CONTACT table through the
 * shared PIMDBModel connection. One constructor pre-fills the name or phone field from a search
 * string. The other fills every field from an existing Employee and keeps its id, which decides
 * between insert and update and whether Delete is enabled. Both constructors run initComponent
 * first, which builds the widgets, registers this dialog as listener and calls relayout; because
 * positions are absolute, every resize calls relayout again. actionPerformed saves on OK or flags
 * the row deleted on Delete, closing the dialog afterwards.
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.net.bean.Employee;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.cascustomize.CustOpts;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class CustomerDlg extends JDialog implements ComponentListener, ActionListener {

    /**
     * Order matters: the selected index of this model is what gets stored in the SEX column, so
     * indexes 0, 1 and 2 stand for the unknown, male and female entries.
     */
    private DefaultComboBoxModel<String> sexes = new DefaultComboBoxModel<>(
            new String[]{BarFrame.consts.Unknow(), BarFrame.consts.Male(), BarFrame.consts.Female()});

    private JLabel lblNName;
    private JTextField valNName;
    private JLabel lblPhone;
    private JTextField valPhone;
    private JLabel lblAddr;
    private JTextField valAddr;
    private JLabel lblSex;
    private JComboBox<String> valSex;
    private JLabel lblComment;
    private JTextArea valComment;
    private JButton ok;
    private JButton delete;

    /**
     * Stays -1 for a new customer; a value below zero selects INSERT on save, and only a value
     * above zero can enable deletion.
     */
    private int id = -1;

    public CustomerDlg(BarFrame pParent, String content){
        super(pParent);
        initComponent();
        // content must be non-null; an empty string leaves every field blank.
        if(content.length() > 0){
            // A dash after the first character marks a phone number that is kept as typed, e.g.
            // "604-555" goes to the phone field.
            if(content.indexOf("-") > 0){
                valPhone.setText(content);
            }else{
                try {
                    // A plain number is parsed and printed back, so "0123" becomes "123" and "-5"
                    // stays "-5". Anything unparsable, such as "Ann", throws and lands in the name
                    // field.
                    long phone = Long.valueOf(content);
                    valPhone.setText(String.valueOf(phone));
                }
                catch (Exception e){
                    valNName.setText(content);
                }
            }
        }
    }

    public CustomerDlg(BarFrame pParent, Employee customer){
        super(pParent);
        initComponent();
        valNName.setText(customer.getNname());
        valPhone.setText(customer.getPhone());
        valAddr.setText(customer.getAddress());
        valSex.setSelectedItem(customer.getSex());
        valComment.setText(customer.getContent());
        id = customer.getId();
        // Evaluated again now that id is known; initComponent ran it while id was still -1, which
        // always disables the button.
        updateDeleteButtonState();
    }

    private void initComponent(){
        setTitle(BarFrame.consts.Customer());
        setModal(true);
        lblNName = new JLabel(BarFrame.consts.Name());
        valNName = new JTextField();
        lblPhone = new JLabel(BarFrame.consts.PHONE());
        valPhone = new JTextField();
        lblAddr = new JLabel(BarFrame.consts.ADDRESS());
        valAddr = new JTextField();
        lblSex = new JLabel(BarFrame.consts.Sex());
        valSex = new JComboBox<>(sexes);
        lblComment = new JLabel(BarFrame.consts.comment());
        valComment = new JTextArea();
        ok = new JButton(BarFrame.consts.OK());
        delete = new JButton("Delete");
        lblComment.setLabelFor(valComment);
        valComment.setBorder(new LineBorder(Color.GRAY));
        valComment.setText("");
        add(lblNName);
        add(valNName);
        add(lblPhone);
        add(valPhone);
        add(lblAddr);
        add(valAddr);
        add(lblSex);
        add(valSex);
        add(lblComment);
        add(valComment);
        add(ok);
        add(delete);
        addComponentListener(this);
        ok.addActionListener(this);
        delete.addActionListener(this);
        // With a null layout every child position comes from relayout, which uses the dialog size
        // set on the next line.
        setLayout(null);
        // Centers a 500 by 500 dialog on the screen size held in CustOpts.
        setBounds((CustOpts.SCRWIDTH - 500) / 2, (CustOpts.SCRHEIGHT - 500) / 2, 500, 500);
        updateDeleteButtonState();
        relayout();
    }


    private void relayout(){
        // Rows stack downwards: each label's y is the previous label's y plus its 30-pixel height
        // plus VER_GAP, and every value field starts at the name field's x of 80.
        lblNName.setBounds(CustOpts.HOR_GAP, CustOpts.VER_GAP, lblNName.getPreferredSize().width, 30);
        valNName.setBounds(80, lblNName.getY(), 200, 30);

        lblPhone.setBounds(CustOpts.HOR_GAP, lblNName.getY()+lblNName.getHeight() + CustOpts.VER_GAP, lblPhone.getPreferredSize().width, 30);
        valPhone.setBounds(valNName.getX(), lblPhone.getY(), 300, 30);

        lblAddr.setBounds(CustOpts.HOR_GAP, lblPhone.getY()+lblPhone.getHeight() + CustOpts.VER_GAP, lblAddr.getPreferredSize().width, 30);
        // Address and comment stretch to the dialog width minus the field's x and three horizontal
        // gaps, so they grow and shrink with the dialog.
        valAddr.setBounds(valNName.getX(), lblAddr.getY(), getWidth() - valNName.getX() - CustOpts.HOR_GAP*3, 30);

        lblSex.setBounds(CustOpts.HOR_GAP, lblAddr.getY()+lblAddr.getHeight() + CustOpts.VER_GAP, lblSex.getPreferredSize().width, 30);
        valSex.setBounds(valNName.getX(), lblSex.getY(), 96, 30);

        lblComment.setBounds(CustOpts.HOR_GAP, lblSex.getY()+lblSex.getHeight()+CustOpts.VER_GAP, lblComment.getPreferredSize().width, 30);
        // The comment area takes the height left between its label row and the button row.
        valComment.setBounds(valNName.getX(), lblComment.getY(), valAddr.getWidth(),
                                getHeight() - lblComment.getY() - CustOpts.BTN_HEIGHT - CustOpts.VER_GAP*10);

        // OK is anchored near the bottom-right corner, and Delete sits one horizontal gap to its
        // left on the same row.
        ok.setBounds(getWidth() - CustOpts.getBTN_WIDTH(ok) - CustOpts.VER_GAP*4, getHeight() - CustOpts.BTN_HEIGHT - CustOpts.VER_GAP * 8, CustOpts.getBTN_WIDTH(ok), CustOpts.BTN_HEIGHT);
        delete.setBounds(ok.getX() - CustOpts.getBTN_WIDTH(delete) - CustOpts.HOR_GAP, ok.getY(), CustOpts.getBTN_WIDTH(delete), CustOpts.BTN_HEIGHT);
        validate();
    }

    private void updateDeleteButtonState() {
        // Needs both a stored record (id above zero) and a login user type of at least 2.
        delete.setEnabled(id > 0 && LoginDlg.getUSERTYPE() >= 2);
    }

    public void componentResized(ComponentEvent e) {
        relayout();
    }

    public void componentMoved(ComponentEvent e) {
    }

    public void componentShown(ComponentEvent e) {
    }

    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource() == ok) {
            // Rejects the save only when name, phone and address are all blank after trimming; any
            // one filled field is enough, and a comment alone does not count.
            if (valNName.getText().trim().length() == 0 && valPhone.getText().trim().length() == 0 &&
                    valAddr.getText().trim().length() == 0) {
                BarUtil.showMessageDialog(this, BarFrame.consts.InvalidInput());
                return;
            }
            // Both statements take the same five parameters in the same order, so the binding
            // below serves either. The update form picks its row by appending id to the text, and
            // both write the fixed category and folder values.
            StringBuilder sql = id < 0 ? new StringBuilder("INSERT INTO CONTACT (NNAME, PHONE, ADDRESS, SEX, CONTENT, Category, FOLDERID) VALUES (?,?,?,?,?,'Client',103)")
                    : new StringBuilder("update CONTACT set NNAME = ?, PHONE = ?, ADDRESS = ?, sex = ?, CONTENT = ? , category = 'Client', FOLDERID = 103 where id =")
                               .append(id);
            try (PreparedStatement pstmt = PIMDBModel.getConnection().prepareStatement(sql.toString())) {
                pstmt.setString(1, valNName.getText());
                pstmt.setString(2, valPhone.getText());
                pstmt.setString(3, valAddr.getText());
                // Stores the combo index rather than its text.
                pstmt.setInt(4, valSex.getSelectedIndex());
                pstmt.setString(5, valComment.getText());
                pstmt.executeUpdate();
            } catch (SQLException exp) {
                L.e("CustomerDlg ", "excepiton when excuting sql: " + sql, exp);
                BarUtil.showMessageDialog(BarFrame.instance, "excepiton happened when insert new client into database!");
            }
            // Runs whether or not the statement succeeded, so after a database error the dialog
            // still closes once the message has been shown.
            dispose();
        } else if (e.getSource() == delete) {
            // Re-checks the same conditions that enable the button; if they no longer hold, the
            // button state is refreshed and nothing is deleted.
            if (id < 0 || LoginDlg.getUSERTYPE() < 2) {
                updateDeleteButtonState();
                return;
            }
            int confirmChoice = BarUtil.showConfirmDialog(this,
                    "Are you sure to delete this VIP?",
                    "Confirm Delete",
                    JOptionPane.YES_NO_OPTION
            );
            if (confirmChoice != JOptionPane.YES_OPTION) return;
            try {
                // The row is only flagged as deleted, not removed from the table.
                PreparedStatement pstmt = PIMDBModel.getConnection().prepareStatement(
                        "update CONTACT set DELETED = true where ID = ?"
                );
                pstmt.setInt(1, id);
                pstmt.executeUpdate();
                pstmt.close();
                // Closes only on success; on failure the error message is shown and the dialog
                // stays open.
                dispose();
            } catch (SQLException exp) {
                L.e("CustomerDlg ", "exception when deleting contact id = " + id, exp);
                BarUtil.showMessageDialog(this, "exception happened when deleting VIP from database!");
            }
        }
    }

}
