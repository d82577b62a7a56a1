/*
 * Lets a user override the unit price of the selected bill item, either as a typed dollar amount
 * or as a percentage of the current price, then redraws the item's row and totals and records the
 * change on the item's output row in the database. actionPerformed checks permission, remembers
 * the bill panel and the selected row, and opens the shared discount dialog. A hide listener,
 * registered only once, later passes the dialog's text to changePrice. For stock-in bills a typed
 * per-unit price can be scaled up to a case price, using a pack size from the stock-in helper or
 * one parsed from the item's names and category.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.DiscountDlg;
import org.fentaro.client.platform.bar.dialog.NumberPanelDlg;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_ChangePrice implements SamActionListener {

    private static Cmd_ChangePrice instance = null;
    private ISButton sourceBtn;
    private BillPanel pendingBillPanel;

    private Cmd_ChangePrice() {
    }

    public static Cmd_ChangePrice getInstance() {
        if (instance == null) {
            instance = new Cmd_ChangePrice();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast requires the event to come from a FunctionToggleButton; the button is kept so
        // it can be deselected when authentication fails or the dialog hides.
        sourceBtn = (FunctionToggleButton) e.getSource();
        if (BarFrame.instance.curDish == null) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.OnlyOneShouldBeSelected());
            return;
        }

        // When waiters may not change prices and the user type is below 2, an admin password is
        // required; a failed check deselects the button and opens no dialog.
        if (!BarOption.isWaiterAllowedToChangePrice() && LoginDlg.getUSERTYPE() < 2) {
            if (LoginDlg.getUSERTYPE() < 2 && !BarFrame.instance.adminAuthentication()) {
                BarUtil.showMessageDialog(BarFrame.instance, "Invalid password! please try again.");
                getInstance().getSourceBtn().setSelected(false);
                return;
            }
        }
        BarFrame.discountDlg.setTitle(BarFrame.consts.CHANGEPRICE());
        BarFrame.discountDlg.setNotice(BarFrame.consts.ChangePriceNotice());
        BarFrame.discountDlg.setBtnSource(null);
        BarFrame.discountDlg.setFloatSupport(true);
        BarFrame.discountDlg.setPercentSupport(true);
        BarFrame.discountDlg.setComboBtnVisible(true);
        // The panel and row are captured now, so the price goes to the row that was selected at
        // click time even if the selection changes while the dialog is open.
        pendingBillPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
        pendingRow = pendingBillPanel.table.getSelectedRow();
        // The dialog is shared, so the listener is added once; otherwise each click would stack
        // another listener on it.
        if (!hideListenerInstalled) {
            hideListenerInstalled = true;
            BarFrame.discountDlg.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    applyPriceWhenDialogHides();
                }
            });
        }
        BarFrame.discountDlg.setVisible(true);
        DialogOutsideClickCloser.install(BarFrame.discountDlg);
    }

    /**
     * A value of -1 means no change is pending; it is set in actionPerformed and reset as soon as
     * a hide is handled.
     */
    private int pendingRow = -1;
    private boolean hideListenerInstalled = false;

    /**
     * Runs on every hide of the shared dialog, including hides caused by other commands that use
     * it; the pending fields make it act only after this command opened the dialog.
     */
    private void applyPriceWhenDialogHides() {
        try {
            if (sourceBtn != null) {
                sourceBtn.setSelected(false);
            }
            if (pendingBillPanel == null || pendingRow < 0) {
                return;
            }
            String curContent = DiscountDlg.curContent;
            BillPanel billPanel = pendingBillPanel;
            int row = pendingRow;
            // Pending state is cleared before parsing, so a failed or cancelled entry is not
            // applied again on a later hide.
            pendingBillPanel = null;
            pendingRow = -1;
            if (curContent == null || curContent.length() == 0) {
                // OK with empty input should behave like cancel: no price change.
                return;
            }
            // Rows may have been removed while the dialog was open, so the saved row is checked
            // against the current list.
            if (row < 0 || row >= billPanel.getOrderedDishAry().size()) {
                return;
            }
            changePrice(curContent, BarFrame.discountDlg.isPercentage, billPanel, row);
        } catch (Exception exp) {
            BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
        }
    }

    /**
     * Separate entry through the number pad dialog, which is non-modal and has no percent mode;
     * the entered value is handled by UpdateItemPriceAction, which is attached after the dialog is
     * shown.
     */
    public void showPriceChangeDlg() {
        NumberPanelDlg numberPanelDlg = BarFrame.numberPanelDlg;
        numberPanelDlg.setTitle(BarFrame.consts.CHANGEPRICE());
        numberPanelDlg.setNotice(BarFrame.consts.ChangePriceNotice());
        numberPanelDlg.setBtnSource(sourceBtn);
        numberPanelDlg.setFloatSupport(true);
        numberPanelDlg.setPercentSupport(false);
        numberPanelDlg.setModal(false);
        if (sourceBtn == null) {
            numberPanelDlg.setVisible(true);
        } else {
            sourceBtn.setSelected(true);
            numberPanelDlg.setVisible(sourceBtn.isSelected());
        }
        numberPanelDlg.setAction(new UpdateItemPriceAction(this.sourceBtn));
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }

    /**
     * Applies the price to whichever row is selected in the sales panel's bill at the moment of
     * the call.
     */
    public void changePrice(String curContent, boolean isPercentage) {
        SalesPanel salesPanel = (SalesPanel) BarFrame.instance.panels[2];
        BillPanel billPanel = salesPanel.billPanel;
        try {
            int row = billPanel.table.getSelectedRow();
            changePrice(curContent, isPercentage, billPanel, row);
        } catch (Exception exp) {
            BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
        }
    }

    /**
     * Works in cents, while typed amounts are in dollars. For example, '12.5' gives 1250, and 80
     * percent of a 1250-cent price gives 1250*80/10000 = 10.0 dollars, which becomes 1000 cents.
     */
    private void changePrice(String curContent, boolean isPercentage, BillPanel billPanel, int row) {
        try {
            Dish dish = billPanel.getOrderedDishAry().get(row);
            float price = 0;
            if (isPercentage) {
                // that percent of the unit price (cents), in dollars as a typed amount is
                price = (float) dish.getPrice() * Float.valueOf(curContent) / 10000;
            } else {
                price = Float.valueOf(curContent);
            }

            int priceCents = Math.round(price * 100);
            // A typed amount on an item whose prompt-price flag is "true" counts as tax-included
            // when that option is on, and is converted to the net amount.
            if (!isPercentage && "true".equals(dish.getPrompPrice())
                    && BarOption.isTreatPricePromtAsTaxInclude()) {
                priceCents = BarUtil.taxIncludedPriceToNetCents(priceCents, dish.getGst(), dish.getQst());
            }
            if (!isPercentage) {
                priceCents = normalizeStockInChangePrice(priceCents, dish, billPanel);
            }

            dish.setPrice(priceCents);
            dish.setPriceManuallyChanged(true);
            dish.setTotalPrice((dish.getPrice() - dish.getDiscount()) * BarUtil.extractRealQty(dish.getNum()) / Dish.shares(dish.getNum()));
            // The shown amount decodes num arithmetically: the part above a million and the part
            // in ten-thousands each divide the line price when non-zero, and the remainder
            // multiplies it. For example, num 30002 at price 900 with no discount gives pS 3 and
            // num 2, so 900*2/3 = 600 cents, shown as 6.00.
            int num = dish.getNum();
            int pK = num / 1000000;
            if (num > 1000000) {
                num %= 1000000;
            }
            int pS = num / 10000;
            if (num > 10000) {
                num %= 10000;
            }
            int priceDSP = (dish.getPrice() - dish.getDiscount()) * num;
            if (pS > 0) {
                priceDSP /= pS;
            }
            if (pK > 0) {
                priceDSP /= pK;
            }
            billPanel.table.setValueAt(BarOption.getMoneySign()
                    + BarUtil.formatMoney((float) priceDSP / 100), row, 3);
            billPanel.updateTotalArea(false);

            // Only rows that already have an output record are written back, with the new total,
            // the ITEM_PRICE_CHANGED value in deleted and the current time in seconds in
            // arrearage.
            int outputID = billPanel.getOrderedDishAry().get(row).getOutputID();
            if (outputID >= 0) {
                StringBuilder sql = new StringBuilder("update output set TOTALPRICE = ");
                sql.append(dish.getTotalPrice());
                sql.append(", deleted = ").append(DBConsts.ITEM_PRICE_CHANGED);
                sql.append(", arrearage = ").append((int) (System.currentTimeMillis() / 1000));
                sql.append(" where id = ").append(outputID);
                PIMDBModel.getStatement().executeUpdate(sql.toString());
            }
        } catch (Exception exp) {
            BarUtil.showMessageDialog(BarFrame.discountDlg, "Invalid input format found, please correct and try again.");
        }
    }

    /**
     * Input is multiplied by the pack size only for a stock-in plan bill (open or completed), a
     * pack size above 1 and an input near a unit price. Example: pack 12, cost 200, price 300 give
     * a limit of round(405) = 405, so 350 becomes 4200 while 3600 is kept.
     */
    private int normalizeStockInChangePrice(int inputPriceCents, Dish dish, BillPanel billPanel) {
        if (dish == null || billPanel == null) {
            return inputPriceCents;
        }
        int status = billPanel.getStatus();
        if (status != DBConsts.STOCKIN_PLAN && status != DBConsts.STOCKIN_PLAN_COMPLETED) {
            return inputPriceCents;
        }
        int multiplier = getStockInCaseMultiplier(dish);
        if (multiplier <= 1) {
            return inputPriceCents;
        }
        int[] productPrices = getProductCostAndPrice(dish.getId());
        int unitCost = productPrices[0];
        int salePrice = productPrices[1];
        if (looksLikeSingleUnitPrice(inputPriceCents, unitCost, salePrice)) {
            return inputPriceCents * multiplier;
        }
        return inputPriceCents;
    }

    /**
     * An input up to 135% of the larger of cost and sale price counts as a unit price; when
     * neither is known, any amount from 1 to 1000 cents does.
     */
    private boolean looksLikeSingleUnitPrice(int inputPriceCents, int unitCost, int salePrice) {
        int reference = Math.max(unitCost, salePrice);
        if (reference > 0) {
            return inputPriceCents <= Math.round(reference * 1.35f);
        }
        return inputPriceCents > 0 && inputPriceCents <= 1000;
    }

    /**
     * Returns {COST, PRICE}; both stay 0 for a non-positive id, when no row matches, or on any
     * query error.
     */
    private int[] getProductCostAndPrice(int productId) {
        int[] values = new int[] { 0, 0 };
        if (productId <= 0) {
            return values;
        }
        ResultSet rs = null;
        try {
            rs = PIMDBModel.getReadOnlyStatement().executeQuery("SELECT COST, PRICE FROM PRODUCT WHERE ID = " + productId);
            if (rs.next()) {
                values[0] = rs.getInt("COST");
                values[1] = rs.getInt("PRICE");
            }
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Exception e) {
            }
        }
        return values;
    }

    /**
     * The stock-in helper's quantity wins; the parsed pack size is used only when that quantity is
     * 1 or less.
     */
    private int getStockInCaseMultiplier(Dish dish) {
        int multiplier = Cmd_StockIn.getQtyInUnit(dish);
        if (multiplier > 1) {
            return multiplier;
        }
        int explicitPackQty = extractExplicitPackQty(buildProductText(dish));
        if (explicitPackQty > 1) {
            return explicitPackQty;
        }
        return multiplier;
    }

    /**
     * Joins the three language names with HTML tags stripped, plus the category, skipping nulls,
     * so the pack pattern can match in any of them.
     */
    private String buildProductText(Dish dish) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            String text = dish.getLanguage(i);
            if (text != null) {
                sb.append(' ').append(BarUtil.removeHTMLTAG(text));
            }
        }
        if (dish.getCATEGORY() != null) {
            sb.append(' ').append(dish.getCATEGORY());
        }
        return sb.toString();
    }

    /**
     * Matches forms such as 'X12', '12 X' and 'PACK 6' in the upper-cased text and keeps the
     * largest quantity from 2 to 120, or 1 if none matches; 'WATER 24X' gives 24.
     */
    private int extractExplicitPackQty(String text) {
        if (text == null) {
            return 1;
        }
        String value = text.toUpperCase();
        Matcher matcher = Pattern
                .compile("(?:\\bX\\s*(\\d{1,3})\\b|\\b(\\d{1,3})\\s*X\\b|\\bPACK\\s*(\\d{1,3})\\b)")
                .matcher(value);
        int best = 1;
        while (matcher.find()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                String group = matcher.group(i);
                if (group == null) {
                    continue;
                }
                try {
                    int qty = Integer.parseInt(group);
                    if (qty > best && qty <= 120) {
                        best = qty;
                    }
                } catch (Exception ignored) {
                }
            }
        }
        return best;
    }
}
