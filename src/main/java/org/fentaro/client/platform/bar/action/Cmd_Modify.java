/*
 * Handles the modify button for the bill's items. In depanneur mode, a selection of two or more
 * valid bill rows opens one DishDlg for all those products; with no current dish, a user of type 2
 * or higher may get the active category's editor instead. Otherwise the current dish is edited. In
 * depanneur mode this goes through DishDlg, with the product loaded by its ID through DBUtil.
 * Elsewhere, items not yet sent go through the shared AddModificationDlg. onClosed ties each
 * DishDlg to follow-up work that runs only once it closes after a save.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.bar.BarOption;
import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.dialog.CategoryDlg;
import org.fentaro.client.platform.bar.dialog.DialogOutsideClickCloser;
import org.fentaro.client.platform.bar.dialog.DishDlg;
import org.fentaro.client.platform.bar.dialog.modifyDish.AddModificationDlg;
import org.fentaro.client.platform.bar.model.DBUtil;
import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillPanel;
import org.fentaro.client.platform.bar.pannel.SalesPanel;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.cascontrol.dialog.logindlg.LoginDlg;

public class Cmd_Modify implements SamActionListener {
  private static Cmd_Modify instance = null;
  private ISButton sourceBtn;

  private Cmd_Modify() {}

  public static Cmd_Modify getInstance() {
    if (instance == null) {
      instance = new Cmd_Modify();
    }
    return instance;
  }

  public ISButton getSourceBtn() {
    return sourceBtn;
  }

  public void setSourceBtn(ISButton sourceBtn) {
    this.sourceBtn = sourceBtn;
  }

  public void actionPerformed(ActionEvent e) {
    // The batch check runs first, so a multi-row selection wins even when a current dish is set.
    if (openBatchProductModifyIfNeeded()) {
      return;
    }
    if (BarFrame.instance.curDish == null) {
      // The category editor is tried only in depanneur mode for user type 2 or above; when it
      // declines, the selection message is shown.
      if (BarOption.isDepanneur() && LoginDlg.getUSERTYPE() >= 2 && openActiveCategoryEditor()) {
        return;
      }
      BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.AtLeastOneShouldBeSelected());
      return;
    }
    // The sent-item rule applies only outside depanneur mode, where a positive output ID blocks
    // editing.
    if (!BarOption.isDepanneur() && BarFrame.instance.curDish.getOutputID() > 0) {
      BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.SendItemCanNotModify());
      return;
    }
    if (BarFrame.instance.curDish != null) {
      if (BarOption.isDepanneur()) {
        DishDlg dlg = new DishDlg(BarFrame.instance, DBUtil.loadProductByCodeForSales(BarFrame.instance.curDish.getId()));
        DialogOutsideClickCloser.install(dlg);
        // The closer makes the dialog non-modal, so the save is seen once it has closed: then the
        // edited row is taken out of the table selection.
        onClosed(dlg, () -> {
          BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
          // The selected row is read when the dialog closes, not when it opened.
          billPanel.removeFromSelection(billPanel.table.getSelectedRow());
        });
        dlg.setVisible(true);
      } else {
        // The dialog is one shared instance, so setting mode is reset before each use.
        AddModificationDlg.getInstance().isSettingMode = false;
        AddModificationDlg.getInstance().initContent(BarFrame.instance.curDish.getModification(), 0);
        AddModificationDlg.getInstance().setVisible(true);
      }
    } else {
      BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.OnlyOneShouldBeSelected());
    }
  }

  /**
   * Returns true only when it has shown the editor. That needs the menu panel, its active category
   * button, and either a non-blank tag-stripped text or a non-blank Lang1 text.
   */
  private boolean openActiveCategoryEditor() {
    if (BarFrame.menuPanel == null || BarFrame.menuPanel.tgbActiveCategory == null) {
      return false;
    }
    String categoryText = BarUtil.removeHTMLTAG(BarFrame.menuPanel.tgbActiveCategory.getText());
    String categoryKey = BarFrame.menuPanel.tgbActiveCategory.getLang1Text();
    if ((categoryText == null || categoryText.trim().length() == 0)
        && (categoryKey == null || categoryKey.trim().length() == 0)) {
      return false;
    }
    CategoryDlg dlg = new CategoryDlg(BarFrame.instance);
    dlg.setCategoryBtn(BarFrame.menuPanel.tgbActiveCategory);
    dlg.setVisible(true);
    return true;
  }

  private boolean openBatchProductModifyIfNeeded() {
    if (!BarOption.isDepanneur()) {
      return false;
    }
    if (BarFrame.instance == null || BarFrame.instance.panels == null || BarFrame.instance.panels.length <= 2
        || !(BarFrame.instance.panels[2] instanceof SalesPanel)) {
      return false;
    }
    BillPanel billPanel = ((SalesPanel) BarFrame.instance.panels[2]).billPanel;
    if (billPanel == null || billPanel.table == null) {
      return false;
    }
    int[] rows = billPanel.table.getSelectedRows();
    // Single or empty selections are left to the normal path, which handles curDish.
    if (rows == null || rows.length <= 1) {
      return false;
    }
    List<Dish> selectedDishes = new ArrayList<Dish>();
    for (int i = 0; i < rows.length; i++) {
      int row = rows[i];
      // Rows outside the ordered list and dishes with no positive ID are skipped. With three rows
      // selected, one out of range and one with ID 0, a single dish remains and the method returns
      // false.
      if (row < 0 || row >= billPanel.getOrderedDishAry().size()) {
        continue;
      }
      Dish dish = billPanel.getOrderedDishAry().get(row);
      if (dish == null || dish.getId() <= 0) {
        continue;
      }
      selectedDishes.add(dish);
    }
    if (selectedDishes.size() <= 1) {
      return false;
    }
    DishDlg dlg = new DishDlg(BarFrame.instance, selectedDishes);
    DialogOutsideClickCloser.install(dlg);
    // After a save (seen once the non-modal dialog has closed), the menu is reloaded and laid out
    // again so edited products show.
    onClosed(dlg, () -> {
      if (BarFrame.menuPanel != null) {
        BarFrame.menuPanel.loadAllDishes();
        BarFrame.menuPanel.reInitCategoryAndMenuBtns();
        BarFrame.menuPanel.reLayout();
      }
    });
    dlg.setVisible(true);
    return true;
  }

  /** Runs afterSave once the dialog has closed, if it saved. */
  private static void onClosed(final DishDlg dlg, final Runnable afterSave) {
    dlg.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // ADDED is read at close time, so a dialog closed without saving skips the follow-up.
        if (dlg.ADDED) {
          afterSave.run();
        }
      }
    });
  }
}
