/*
 * Display labels for a sales-record output dialog, held as string constants in an interface so
 * that implementing classes can use them without qualification.
 */
package org.fentaro.client.platform.output.dialog;

interface OutputDlgConst {

    String GENERAL = "出货单";
    String TITLE = "销售记录";
    String CODE = "记录编号(L)";
    String NAME = "品名(M)";
    String AMOUNT = "数量(K)";
    // trailing space is part of the label
    String TOTALPRICE = "总价 ";
    String TIME = "出货时间(J)";
    String EMPLOYEE = "经手人";
    String CONTACT = "客户";
    String COMMENT = "说明 ";
    String ARREARAGE = "应收欠款";
    String CATEGORY = "类别";

}
