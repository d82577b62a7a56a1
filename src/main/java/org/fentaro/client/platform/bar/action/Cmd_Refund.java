/*
 * Refunds sales, with two paths chosen by the depanneur option. In depanneur mode, a bill that
 * still holds items becomes a customer refund. That refund is recorded and marked as a credit
 * note, and a new empty bill is opened; with no items, a seven-day sales history opens to find the
 * sale. Otherwise only a paid bill (status 60) can be refunded, either item by item or as a
 * whole-bill amount typed in the number dialog. The bill's status field holds the refunded amount
 * as negative cents, and checkRefundAmount adds each new refund to it. refundRoutineSteps and
 * finalizeRefundEdit then write the bill, its output rows and refund rows, handle the drawer and
 * change, and move the screen on.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.ChangeDlg;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.dialog.RefundItemDlg;
import org.fentaro.client.platform.bar.dialog.statistics.SalesHistoryDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillListPanel;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.pannel.TablesPanel;
import org.fentaro.client.platform.bar.print.PrintService;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;
import org.hsqldb.lib.StringUtil;

public class Cmd_Refund implements SamActionListener{
    private static Cmd_Refund instance;
    public static Cmd_Refund getInstance(){
        if(instance == null){
            instance = new Cmd_Refund();
        }
        return instance;
    }
    private Cmd_Refund(){}
    private ISButton sourceBtn;
    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (BarOption.isDepanneur()) {
            refundToProuctSupplier();
            return;
        }
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        // Outside depanneur mode, only status 60 is refundable; any other status shows the
        // not-paid message.
        if (billPanel.getStatus() != 60 && !BarOption.isDepanneur()) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.NotPayYet());
            return;
        }

        int status = 0;
        Object[] options = {BarFrame.consts.WholeBillRefund(), BarFrame.consts.itemBasedRefund()};
        int n = JOptionPane.showOptionDialog(BarFrame.instance,
                BarFrame.consts.confirmRefund(),
                "WARNING!",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,     //do not use a custom Icon
                options,  //the titles of buttons
                options[0]); //default button title

        // Closing the option dialog returns -1, button 1 opens the per-item refund dialog, and
        // button 0 asks for an amount.
        if (n == -1) {
            return;//cancel
        } else if (n == 1) {
            new RefundItemDlg(BarFrame.instance).setVisible(true);
        } else if (n == 0) {

            //pop up number dialog for input of amount
            BarFrame.numberPanelDlg.setTitle(BarFrame.consts.Refund());
            BarFrame.numberPanelDlg.setNotice(BarFrame.consts.RefundNotice());
            BarFrame.numberPanelDlg.setBtnSource(null);
            BarFrame.numberPanelDlg.setFloatSupport(true);
            BarFrame.numberPanelDlg.setPercentSupport(false);
            BarFrame.numberPanelDlg.reLayout();
            // The dialog is made modal, so setVisible blocks and curContent can be read right
            // after it returns.
            BarFrame.numberPanelDlg.setModal(true);
            // The entry starts with the bill total, so accepting it at once refunds the whole
            // bill.
            BarFrame.numberPanelDlg.setContents(billPanel.valTotlePrice.getText());
            BarFrame.numberPanelDlg.setVisible(true);

            NumberPanelDlg numberPanelDlg = BarFrame.numberPanelDlg;
            String curContent = NumberPanelDlg.curContent;


            if (StringUtil.isEmpty(curContent)) {
                return;
            } else {
                float f;//real refund amount
                // In percentage mode the typed value is multiplied by the bill total; otherwise it
                // is the amount itself.
                if (BarFrame.numberPanelDlg.isPercentage) {
                    f = Float.valueOf(billPanel.valTotlePrice.getText()) * Float.valueOf(curContent);
                } else {
                    f = Float.valueOf(curContent);
                }
                // An amount larger than the bill total is refused before any status is computed.
                if (f > Float.valueOf(billPanel.valTotlePrice.getText())) {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
                    return;
                }

                status = billPanel.getStatus();
                status = checkRefundAmount(f, status);

                // Integer.MAX_VALUE means the user declined a further refund on an already
                // refunded bill.
                if (Integer.MAX_VALUE == status) return;


                refundRoutineSteps(billPanel, f, status);

            }
        }
    }

    private void refundToProuctSupplier(){
        // Users whose type is below 2 must pass admin authentication, and on failure the source
        // button is unselected.
        if (LoginDlg.getUSERTYPE() < 2 &&
                LoginDlg.getUSERTYPE() < 2) {
            if (!BarFrame.instance.adminAuthentication()) {
                BarUtil.showMessageDialog(BarFrame.instance,
                        "Invalid password! please try again.");
                getSourceBtn().setSelected(false);
                return;
            }
        }

        SalesPanel salesPanel = (SalesPanel)BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        ArrayList<Dish> dishes = billPanel.getOrderedDishAry();
        if(dishes.size()>0){
            //refund for products sold in current bill.
            createStandaloneCustomerRefund(billPanel);
        }else {
            //refund for previous bill
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime sevenDaysAgo = now.minusDays(7);
            String startTime =df.format(sevenDaysAgo);
            String endNow =  df.format(now);
            SalesHistoryDlg dlg = SalesHistoryDlg.forRefund(BarFrame.instance);
            dlg.initContent(startTime, endNow);
            dlg.setVisible(true);
        }

    }

    private void createStandaloneCustomerRefund(BillPanel billPanel) {
        int status = billPanel.getStatus();
        // Only an open bill qualifies: a paid bill (60 or above) or one already refunded
        // (negative) must go through sales history.
        if (status >= 60 || status < 0) {
            BarUtil.showMessageDialog(BarFrame.instance, "Use Sales History to find a paid bill before refunding historical sales.");
            return;
        }
        float total;
        try {
            total = Float.parseFloat(billPanel.valTotlePrice.getText());
        } catch (Exception exp) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
            return;
        }
        // The shown total becomes cents, for example 12.34 gives 1234 and a status of -1234; a
        // zero or negative total is refused.
        int refundCents = Math.round(total * 100);
        if (refundCents <= 0) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
            return;
        }
        billPanel.unsavedItemsCheck();
        ArrayList<Dish> refundDishes = cloneRefundDishes(billPanel.getOrderedDishAry());
        // recordRefundRows throws on failure, so the comment, status and drawer steps below never
        // run for a refund that was not recorded.
        recordRefundRows(refundDishes);
        String comment = billPanel.getComment();
        if (comment == null) {
            comment = "";
        }
        // The credit-note marker is added only once, even if this bill is refunded again.
        if (!comment.contains("\n*NOTE DE CRÉDIT*")) {
            billPanel.setComment(comment + "\n*NOTE DE CRÉDIT*");
        }
        String createTime = BarUtil.df.format(new Date());
        int refundStatus = -refundCents;
        // The negative cents go into the bill record, the output rows and the panel, so every view
        // of this bill shows it as refunded.
        DBUtil.updatePriceAndCreateTimeInBillRecord(billPanel, refundStatus, createTime);
        DBUtil.updateBill(billPanel.getBillID(), "employeeid", LoginDlg.USERID);
        BarFrame.instance.updateOutputStatus(refundStatus);
        billPanel.setStatus(refundStatus);

        Cmd_OpenDrawer.getInstance().finalizeRefundAfterRecording(billPanel, refundDishes);
        BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
        if (BarFrame.customerFrame != null) {
            BarFrame.customerFrame.getBillPanel().initContent();
            BarFrame.customerFrame.updateChange("", "", false);
        }
        // A new empty bill replaces the refunded one, so the next sale does not start on it.
        openNewEmptySalesBill();
        BarFrame.setStatusMes("Customer refund saved.");
    }

    public static void finalizeRefundEdit(BillPanel billPanel) {
        float originalTotal = billPanel.getRefundOriginalTotal();
        // When no original total was kept, the total shown now is used instead.
        if (originalTotal <= 0) {
            try {
                originalTotal = Float.parseFloat(billPanel.valTotlePrice.getText());
            } catch (Exception exp) {
                BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
                return;
            }
        }
        float currentTotal = Float.parseFloat(billPanel.valTotlePrice.getText());
        // The refund is the drop in total during the edit, for example 50.00 - 35.00 = 15.00; no
        // drop means nothing to refund.
        float toRefundThisTime = originalTotal - currentTotal;
        if (toRefundThisTime <= 0) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
            return;
        }
        // Only the dishes changed in this edit are recorded; an empty change list is refused even
        // when the total fell.
        ArrayList<Dish> refundDishes = cloneRefundDishes(billPanel.getRefundDeltaDishes());
        if (refundDishes.isEmpty()) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.InvalidInput());
            return;
        }
        int status = checkRefundAmount(toRefundThisTime, billPanel.getStatus());
        if (Integer.MAX_VALUE == status) {
            return;
        }
        recordRefundRows(refundDishes);
        refundRoutineSteps(billPanel, toRefundThisTime, status);
        // Edit mode is cleared only after the bill has been written, so a declined confirmation
        // leaves the edit open.
        billPanel.clearRefundEditMode();
        BarFrame.menuPanel.reloadAllFromDatabaseAfterSync();
        BarFrame.setStatusMes("Customer refund saved.");
    }

    private static ArrayList<Dish> cloneRefundDishes(List<Dish> dishes) {
        ArrayList<Dish> refundDishes = new ArrayList<Dish>();
        // A null list gives an empty list, and null entries are skipped, so callers can test
        // isEmpty alone.
        if (dishes == null) {
            return refundDishes;
        }
        for (Dish dish : dishes) {
            if (dish == null) {
                continue;
            }
            refundDishes.add(dish.clone());
        }
        return refundDishes;
    }

    private static void recordRefundRows(List<Dish> dishes) {
        if (dishes == null || dishes.isEmpty()) {
            return;
        }
        final String insertSql = "INSERT INTO refund( TIME, PRODUCTID, AMOUNT, TOTALPRICE, PROFIT, FOLDERID) VALUES (?, ?, ?, ?, ?, 5702)";
        String now = BarUtil.df.format(new Date());
        // The connection and statement are closed when the batch ends, whether it succeeds or
        // fails.
        try (Connection conn = PIMDBModel.getConnection();
             PreparedStatement ps = conn.prepareStatement(insertSql)) {
            for (Dish dish : dishes) {
                // Dishes without a real product id, or with a zero quantity, get no refund row.
                if (dish == null || dish.getId() <= 0) {
                    continue;
                }
                // Quantity and total are stored as positive values, whatever their sign in the
                // dish.
                int qty = Math.abs(extractRealQty(dish.getNum()));
                if (qty <= 0) {
                    continue;
                }
                int totalPrice = Math.abs(dish.getTotalPrice());
                // Profit per unit is never negative: price 500 and cost 300 with quantity 2 give
                // 400, while cost above price gives 0.
                int profit = Math.max(0, Math.round(dish.getPrice() - dish.getCost())) * qty;
                ps.setString(1, now);
                ps.setInt(2, dish.getId());
                ps.setInt(3, qty);
                ps.setInt(4, totalPrice);
                ps.setInt(5, profit);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (Exception exp) {
            L.e("Cmd_Refund", "failed to record refund rows", exp);
            BarUtil.showMessageDialog(BarFrame.instance, "The refund could not be saved.");
            // The exception is thrown again so the calling refund stops after the user has been
            // told.
            throw new IllegalStateException("failed to record refund rows", exp);
        }
    }

    // strips the packed prefixes from the stored amount and keeps its sign
    private static int extractRealQty(int packedNum) {
        if (packedNum == 0) {
            return 0;
        }
        int n = packedNum < 0 ? -1 : 1;
        int v = Math.abs(packedNum);
        // For -2030007 the sign is -1, 2030007 mod 1000000 is 30007, and 30007 mod 10000 is 7,
        // giving -7.
        if (v > 1000000) v %= 1000000;
        if (v > 10000) v %= 10000;
        return n * v;
    }

    private void openNewEmptySalesBill() {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        String tableName = String.valueOf(BarFrame.instance.getCurTable());
        String openTime = BarFrame.instance.valOpenTime.getText();
        // A new bill index comes first; the empty bill is created on the current table with the
        // current open time.
        int newBillIdx = BillListPanel.getANewBillIdx(null, null);
        int billId = BarFrame.instance.createAnEmptyBill(tableName, openTime, newBillIdx, 0);
        billPanel.setBillID(billId);
        BarFrame.instance.setCurCustomerdx(String.valueOf(newBillIdx));
        BarFrame.instance.switchMode(2);
        billPanel.initContent();
    }

    public static int checkRefundAmount(float f, int status) {
        // A status below -1 already holds refunded cents, so a confirmed new refund adds to it:
        // -500 plus a refund of 3.25 gives -825. Any other status becomes just the new refund, so
        // 12.50 gives -1250.
        if (status < -1) {
            int n = BarUtil.showConfirmDialog(BarFrame.instance,
                    BarFrame.consts.AlreadyRefund()
                            + BarOption.getMoneySign() + ((0 - status) / 100.0),
                    "WARNING!",
                    JOptionPane.YES_NO_OPTION);
            if(n!=JOptionPane.YES_OPTION)
                return Integer.MAX_VALUE;
            status -= Math.round(f * 100);
        } else {
            status = 0 - Math.round(f * 100);
        }
        return status;
    }

    public static void refundRoutineSteps(BillPanel billPanel, float f, int status) {
        // The bill is regenerated first, and the updates below use whatever bill id the panel
        // holds after that.
        billPanel.expireAndReGenerateBill(null);
        DBUtil.updateBill(billPanel.getBillID(), "status", status);
        // The bill total is saved as positive cents, while the status holds the same refund as a
        // negative value.
        DBUtil.updateBill(billPanel.getBillID(), "total", Math.round(f * 100));

        // Only dishes removed from the bill get negative output rows.
        createRefundOutputsForBill(billPanel, billPanel.getRemovedDishAry());
        if (!BarOption.isDepanneur())
            // print receipt for whole bill refund
            PrintService.printRefund(billPanel, -Math.round(f * 100), BarFrame.instance.getCurCustomerIndex(), false);

        //popup change dlg
        popupMoneyBoxCheck(billPanel, status, billPanel.getRemovedDishAry());
        if (BarOption.isCounterMode()) {
            ((TablesPanel) BarFrame.instance.panels[0]).switchToOtherTable();
        } else {
            BarFrame.instance.switchMode(0);//switch to table mode after refund
        }
        if (BarFrame.customerFrame != null) {
            BarFrame.customerFrame.getBillPanel().initContent();//clear the content shown to customer
            BarFrame.customerFrame.updateChange("", "", false);
        }
    }

    private static void popupMoneyBoxCheck(BillPanel billPanel, int status, List<Dish> refundDishes) {
        // The drawer is finalized only for a real refund that has removed dishes.
        if(status < -1 && refundDishes != null && !refundDishes.isEmpty()) {
            Cmd_OpenDrawer.getInstance().finalizeRefundAfterRecording(billPanel, refundDishes);
        }
        StringBuilder sb = new StringBuilder("select * from bill where id = " + billPanel.getBillID());

        try {
            ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sb.toString());
            // The bill's cash received decides whether a change dialog is shown.
            rs.next();
            int cashChange = rs.getInt("cashReceived");
            //it's refund, neg
            if(status < -1&&cashChange>0) {
                // The change shown never exceeds the refund: 20.00 received against a -1250 status
                // shows 12.50, penny-rounded. Failures are only logged.
                if(cashChange>0-status){
                    cashChange=0-status;
                }
                new ChangeDlg(
                        BarFrame.instance,
                        BarOption.getMoneySign() +
                                BarUtil.canadianPennyRound(
                                        BarUtil.formatMoney((double) cashChange / 100)
                                )
                ).setVisible(true);
            }
        } catch (Exception exp) {
            L.e("Cmd_Refund ", " failed to fetch bill with Id:"+billPanel.getBillID(), exp);
        }
    }

    private static void createRefundOutputsForBill(BillPanel billPanel, List<Dish> refundDishes) {
        if (refundDishes == null || refundDishes.isEmpty()) {
            return;
        }
        String customerIndex = BarFrame.instance.getCurCustomerIndex();
        String orderedTime = BarFrame.instance.valOpenTime.getText();
        String createTime = BarUtil.df.format(new Date());
        for (Dish dish : refundDishes) {
            if (dish == null) {
                continue;
            }
            Dish refundDish = dish.clone();
            refundDish.setBillID(billPanel.getBillID());
            refundDish.setCustomerIndex(customerIndex);
            refundDish.setOrderedTime(orderedTime);
            // The refund line takes the refunded quantity and amount off the sold line: it is
            // written negative, and closed (60) like the bill's other lines.
            refundDish.setNum(-refundDish.getNum());
            refundDish.setTotalPrice(-refundDish.getTotalPrice());
            // -1 marks the clone as having no output row until createOutput returns a new id.
            refundDish.setOutputID(-1);
            int outputId = Dish.createOutput(refundDish, customerIndex, createTime);
            // Only a created row (id above 0) is linked to the clone and set to status 60.
            if (outputId > 0) {
                refundDish.setOutputID(outputId);
                refundDish.changeOutputStatusInDB(60);
            }
        }
    }


}
