/*
 * Moves the open bills of one table to another when exactly two tables are selected, then closes
 * the first table. The selection is gathered in the static selectedTables list: entry 0 is the
 * source and entry 1 is the target. For one, two or more selected tables, every outcome replaces
 * the list with a new empty one, and some outcomes also return the frame to mode 0.
 */
package org.fentaro.client.platform.bar.action;

import java.awt.event.ActionEvent;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.fentaro.client.platform.bar.BarUtil;
import org.fentaro.client.platform.bar.model.DBConsts;
import org.fentaro.client.platform.bar.pannel.BarFrame;
import org.fentaro.client.platform.bar.pannel.BillListPanel;
import org.fentaro.client.platform.bar.uibeans.FunctionToggleButton;
import org.fentaro.client.platform.bar.uibeans.ISButton;
import org.fentaro.client.platform.bar.uibeans.SamActionListener;
import org.fentaro.client.platform.bar.uibeans.TableButton;
import org.fentaro.client.platform.casutil.L;
import org.fentaro.client.platform.pimmodel.PIMDBModel;

public class Cmd_ChangeTable implements SamActionListener {

    private static Cmd_ChangeTable instance;
    private ISButton sourceBtn;

    private Cmd_ChangeTable() {
    }

    public static Cmd_ChangeTable getInstance() {
        if (instance == null) {
            instance = new Cmd_ChangeTable();
        }
        return instance;
    }

    public ISButton getSourceBtn() {
        return sourceBtn;
    }

    @Override
    public void setSourceBtn(ISButton sourceBtn) {
        this.sourceBtn = sourceBtn;
    }
    /**
     * Shared and filled outside this class; order matters, since index 0 is read as the source and
     * index 1 as the target.
     */
    public static List<TableButton> selectedTables = new ArrayList();

    @Override
    public void actionPerformed(ActionEvent e) {
        sourceBtn = (FunctionToggleButton) e.getSource();
        // A single table is rejected, while an empty list falls through and does nothing.
        if (selectedTables.size() == 1) {
            BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.AtLeastTwoTableShouldBeSelected());
            selectedTables = new ArrayList();
            BarFrame.instance.switchMode(0);

        } else {
            if (selectedTables.size() == 2) {
                // A source button with no background colour is treated as having nothing to move.
                if (selectedTables.get(0).getBackground() == null) {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.nothingToMove());
                    selectedTables = new ArrayList();
                    return;
                }
                try {
                    // Selects the source's bills for its current open time whose status is null,
                    // or is at least ORIGINAL and below COMPLETED.
                    StringBuilder sql = new StringBuilder("select id from bill where tableId = '");
                    sql.append(selectedTables.get(0).getTableName()).append("'");
                    sql.append(" and opentime = '").append(selectedTables.get(0).getOpenTime()).append("'");
                    sql.append(" and (status is null or status < ").append(DBConsts.COMPLETED);
                    sql.append(" and status >= ").append(DBConsts.ORIGINAL).append(")");
                    ResultSet rs = PIMDBModel.getReadOnlyStatement().executeQuery(sql.toString());
                    ArrayList<Integer> billIDs = new ArrayList<Integer>();
                    while (rs.next()) {
                        billIDs.add(rs.getInt("id"));
                    }

                    if (billIDs.size() == 0) {
                        BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.nothingToMove());
                        selectedTables = new ArrayList();
                        return;
                    }

                    int targetBillIdx;
                    String openTime;
                    TableButton targetTable = selectedTables.get(1);
                    // A target with status 0 takes the source's open time, has its status updated
                    // in the database and starts at bill index 1; any other target keeps its own
                    // open time and gets a new bill index from BillListPanel.
                    if (targetTable.getStatus() == 0) {
                        targetBillIdx = 1;
                        openTime = selectedTables.get(0).getOpenTime();
                        BarFrame.instance.updateTableStatusInDB(targetTable.getName(), openTime);
                        targetTable.setOpenTime(openTime);
                    } else {
                        targetBillIdx = BillListPanel.getANewBillIdx(targetTable.getName(), targetTable.getOpenTime());
                        openTime = targetTable.getOpenTime();
                    }
                    // Each bill found is moved with the same target bill index and open time.
                    for (int i = 0; i < billIDs.size(); i++) {
                        BarFrame.instance.moveBillToAnotherTable(targetTable.getName(), targetBillIdx, billIDs.get(i), openTime);
                    }
                } catch (Exception exp) {
                    // On failure the error is logged, the selection is reset and the source table
                    // stays open.
                    L.e("Cmd_changeTAble", "exception happend when fetching billID by table name" + selectedTables.get(0).getTableName(), exp);
                    selectedTables = new ArrayList();
                    BarFrame.instance.switchMode(0);
                    return;
                }
                // The source table is closed only when the query and every move completed.
                BarFrame.instance.closeTableAndBillInDB(selectedTables.get(0).getTableName(), null);
                selectedTables = new ArrayList();
                BarFrame.instance.switchMode(0);
            } else {
                // For more than two tables, the highlight is removed from each one before the list
                // is reset; the mode is not switched here.
                if (selectedTables.size() > 2) {
                    BarUtil.showMessageDialog(BarFrame.instance, BarFrame.consts.AtLeastTwoTableShouldBeSelected());
                    for (TableButton tableButton : selectedTables) {
                        tableButton.setOpaque(false);
                        tableButton.setBackground(null);
                    }
                    selectedTables = new ArrayList();
                }
            }

        }
    }
}
