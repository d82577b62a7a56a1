/*
 * Supplies one fixed set of display texts for the BarDlgConst contract: labels, prompts,
 * confirmations and error messages, most of them in Chinese. Each method returns a string literal.
 * Callers fetch a text by calling the matching method on whichever BarDlgConst instance they hold,
 * so replacing the instance replaces every text at once. The class has no fields, so an instance
 * carries no state and its methods may be called in any order. A few methods build their result
 * from an argument or from another method here, and three return a newly allocated array.
 */
package org.fentaro.client.platform.bar.i18n;

public class BarDlgConst3 implements BarDlgConst {

    @Override
    public String BarcodeLink() {
        return "链接";
    }

    @Override
    public String BarcodeLinkHelp() {
        // Help text for the barcode-link screen: after the main barcode is scanned, the cashier
        // can choose the original product or one of the products linked below it. Only the wording
        // is here; no linking happens in this method.
        return "扫描主条码后，收银员可以选择原产品或下面链接的产品。";
    }

    @Override
    public String BarcodeLinkPrompt() {
        // Prompt ends with a full-width colon, so the scanned code can be shown right after it
        // without extra punctuation.
        return "请扫描要链接的产品条码：";
    }

    @Override
    public String BarcodeLinkedProducts() {
        return "已链接的产品";
    }

    @Override
    public String BarcodeProductNotFound(String code) {
        // Appends the argument directly after a full-width colon, with no separator, trimming or
        // escaping. For example "A123" gives "找不到这个条码对应的产品：A123". Under Java string concatenation
        // a null code appends the four letters "null".
        return "找不到这个条码对应的产品：" + code;
    }

    @Override
    public String BarcodeProductDeleted() {
        return "产品已不存在";
    }

    @Override
    public String BarcodeUnlink() {
        return "取消关联";
    }

    @Override
    public String BarcodeChoiceTitle() {
        // Title and prompt for the case where one barcode matches several products;
        // BarcodeChoicePrompt asks which product to add.
        return "重复条码";
    }

    @Override
    public String BarcodeChoicePrompt() {
        return "请选择要加入的产品：";
    }

    @Override
    public String exceptionWhenSendingOutRequestForSignatureDigitalCertificate() {
        return "Exception Happend When Sending Out Request For Signature Digital Certificate!";
    }

    @Override
    public String CloseBatchFirst() {
        return "Veuillez d'abord fermer le lot, puis réessayer";
    }


    @Override
    public String foundUnclosedTable() {
        // Asks the user to close all tables first and then retry; this method only returns the
        // wording and performs no check of table state.
        return "请先关闭所有桌子，然后再试。";
    }

    @Override
    public String createComboMenu() {
        return " Do you want to create a CompboMenu for it?";
    }

    @Override
    public String ComboMenu() {
        return "套餐";
    }

    @Override
    public String CATEGORIES() {
        // The trailing ellipsis is part of the label text itself.
        return "类别...";
    }


    @Override
    public String nothingToMove() {
        return "没有内容需要移动。";
    }

    @Override
    public String AtLeastTwoTableShouldBeSelected() {
        return "Two tables should be selected.";
    }

    @Override
    public String ChangeTable() {
        return "换桌";
    }

    @Override
    public String InvoiceIdx() {
        return "票据#";
    }

    @Override
    public String OrderIdx() {
        return "订单#";
    }

    @Override
    public String confirmMsgOfMovingTable() {
        // Ends with a full-width colon followed by a space and appends nothing itself. The
        // destination has to be concatenated after it, e.g. with "T5" the text reads "移动本单到 ： T5".
        return "移动本单到 ： ";
    }


    @Override
    public String discountIsRemoved() {
        // Fixed notice that the bill's discount has been removed; it carries no amount or bill
        // number.
        return "本单的折扣已被取消!";
    }


    @Override
    public String Applied() {
        return "有被应用";
    }


    @Override
    public String VoidReason() {
        return "撤单原因";
    }

    @Override
    public String ComboCreated() {
        return "规则创建成功！";
    }


    @Override
    public String giveAName() {
        // Begins with a period, a line break and a space, and ends with a space and a line break.
        // It therefore reads as the close of a preceding sentence plus a request to name the rule
        // and press OK.
        return ".\n 如果确定要建此规则,请起一个名字然后点确定. \n";
    }


    @Override
    public String willDiscount() {
        // Opens with a closing quote and a comma. Text placed between IfContains and this string
        // therefore appears quoted: "如果包含: '" + "A,B" + "', 自动打折 " + "2.00" reads "如果包含: 'A,B',
        // 自动打折 2.00".
        return "', 自动打折 ";
    }

    @Override
    public String IfContains() {
        // Ends with an opening single quote that willDiscount's leading quote closes; see the
        // example there.
        return "如果包含: '";
    }

    @Override
    public String BatchClosedSuccefully() {
        return "Batch成功关闭！";
    }

    @Override
    public String cleanTheBatch() {
        // Confirmation asking whether to close the current batch; the word "batch" is kept
        // untranslated inside the sentence.
        return "确定关闭当前batch吗?";
    }

    @Override
    public String itemAdded() {
        // Starts with the measure word "项", so a count placed in front reads naturally: "3" + this
        // gives "3项当前已选中".
        return "项当前已选中";
    }

    @Override
    public String IgnorePrinterError() {
        // Keeps its leading and trailing spaces for concatenation. The text says that ignoring
        // hides further errors from this printer until the program exits; this method itself
        // suppresses nothing.
        return " 打印机错误! 你想忽略本错误信息吗? 如果选择忽略, 将不再显示该打印机的错误信息直到程序退出. ";
    }

    @Override
    public String OK() {
        return "确定";
    }

    @Override
    public String Cancel() {
        return "取消";
    }

    @Override
    public String ChangeDate() {
        return "改变日期";
    }

    @Override
    public String ViewDetail() {
        return "详细信息";
    }

    @Override
    public String Close() {
        return "关闭";
    }

    @Override
    public String Tip() {
        return "小费";
    }

    @Override
    public String ServiceFee() {
        return "服务费";
    }

    @Override
    public String Serv() {
        // Serv, SERVICEFEE and ServiceFee each hold their own copy of the same literal rather than
        // delegating. Editing one leaves the other two unchanged.
        return "服务费";
    }

    @Override
    public String SERVICEFEE() {
        return "服务费";
    }

    @Override
    public String ServiceFeeNotice() {
        return "请输入服务费";
    }

    @Override
    public String Changes() {
        return "返款";
    }

    @Override
    public String AddToTip() {
        // Same literal as Tip but independent of it, so the two labels can diverge if either is
        // edited.
        return "小费";
    }

    @Override
    public String Status() {
        return "状态";
    }

    @Override
    public String Apply() {
        return "应用";
    }

    @Override
    public String PRINT() {
        return "打印";
    }

    @Override
    public String EnterCashPayment() {
        // The EnterXxxPayment prompts differ only in the payment method they name. Each is a
        // separate literal, so a wording change has to be made in all of them.
        return "输入现金金额";
    }

    @Override
    public String EnterDebitPayment() {
        return "输入Debit金额";
    }

    @Override
    public String EnterVisaPayment() {
        return "输入Visa金额";
    }

    @Override
    public String EnterMasterPayment() {
        return "输入 Master金额";
    }

    @Override
    public String EnterOtherPayment() {
        return "输入其他支付方式金额";
    }

    @Override
    public String ChangeMode() {
        return "改变模式";
    }

    @Override
    public String AddTable() {
        return "添加";
    }

    @Override
    public String BILLINGHISTORY() {
        return "查看订单";
    }

    @Override
    public String OpenDrawer() {
        return "打开钱箱";
    }

    @Override
    public String VolumnDiscount() {
        return "整单打折";
    }

    @Override
    public String DISCOUNT_BILL() {
        // Delegates to VolumnDiscount, so the bill-discount label always matches the
        // volume-discount label, and editing that method changes both.
        return VolumnDiscount();
    }

    @Override
    public String VolumnDiscountNotice() {
        // Prompt text for entering the whole-bill discount amount; no value is parsed or checked
        // here.
        return "整单打折的金额";
    }

    @Override
    public String WaiterReport() {
        return "当日报告";
    }

    @Override
    public String Reservation() {
        return "订桌";
    }

    @Override
    public String Report() {
        return "报告";
    }

    @Override
    public String MENU() {
        return "菜单";
    }

    @Override
    public String CheckOut() {
        return "登出";
    }

    @Override
    public String WORK_LOG() {
        return "打卡记录";
    }

    /**
     * Menu and MENU return identical text from separate literals.
     */
    @Override
    public String Menu() {
        return "菜单";
    }

    @Override
    public String Language1() {
        // Language1, Language2 and Language3 return their own method names as plain text, not a
        // translated language name.
        return "Language1";
    }

    @Override
    public String Language2() {
        return "Language2";
    }

    @Override
    public String Language3() {
        return "Language3";
    }

    @Override
    public String DSPINDEX() {
        return "序号";
    }

    @Override
    public String PRICE() {
        return "价格";
    }

    @Override
    public String EXACT_AMOUNT() {
        // The emoticon after the word is part of the returned label.
        return "正好^.^";
    }

    @Override
    public String CASH() {
        return "现金";
    }

    @Override
    public String PAY() {
        return "支付";
    }

    @Override
    public String REMOVEITEM() {
        return "单项取消";
    }

    @Override
    public String VOID_ITEM() {
        return "单品撤销";
    }

    @Override
    public String SPLIT_BILL() {
        return "分单";
    }

    @Override
    public String Modify() {
        return "加备注";
    }

    @Override
    public String BillInfo() {
        return "票据附加信息";
    }

    @Override
    public String BillFootInfo() {
        // Delegates to BillInfo, so the bill-footer label tracks any change made there.
        return BillInfo();
    }

    @Override
    public String ChangePrice() {
        return "特价";
    }

    @Override
    public String CHANGEPRICE() {
        // Delegates to ChangePrice; both upper- and mixed-case names yield the same "特价" text.
        return ChangePrice();
    }

    @Override
    public String ChangePriceNotice() {
        return "请输入新的价格";
    }

    @Override
    public String QTY() {
        return "数量";
    }

    @Override
    public String QTYNOTICE() {
        // The prompt tells the user that the entered number is applied to the selected dishes;
        // applying it is not done here.
        return "请输入份数，该数字将被应用到所选的菜";
    }

    @Override
    public String DISC_ITEM() {
        return "单项打折";
    }

    @Override
    public String DISCITEM() {
        // Delegates to DISC_ITEM, so the two item-discount labels cannot drift apart.
        return DISC_ITEM();
    }

    @Override
    public String DISC_ITEMNotice() {
        // Prompt for the discount amount on the selected item; no input handling here.
        return "请输入选中项的打折金额";
    }

    @Override
    public String TEMPORARY_BILL() {
        return "打印账单";
    }

    @Override
    public String DEBIT() {
        return "借记";
    }

    @Override
    public String CREDIT() {
        return "信用";
    }

    @Override
    public String VISA() {
        return "VISA";
    }

    @Override
    public String MASTER() {
        return "MASTER";
    }

    @Override
    public String CANCEL_ALL() {
        return "取消新输入";
    }

    @Override
    public String VOID_ORDER() {
        return "整单撤销";
    }

    @Override
    public String SETTINGS() {
        return "设置";
    }

    @Override
    public String RETURN() {
        return "返回";
    }

    @Override
    public String MORE() {
        return "更多...";
    }

    @Override
    public String EQUL_BILL() {
        // Returns the same text as SPLIT_BILL from a separate literal, while EqualBill returns a
        // different phrase for even splitting.
        return "分单";
    }

    @Override
    public String FAST_DISCOUNT() {
        return "快捷折扣";
    }

    @Override
    public String QUICK_OPEN() {
        // Same literal as OpenDrawer, kept independently.
        return "打开钱箱";
    }

    @Override
    public String MODIFY() {
        return "修改";
    }

    @Override
    public String DISC_VOLUMN() {
        return "批量打折";
    }

    @Override
    public String PRINTER() {
        return "打印机";
    }

    @Override
    public String OnlyOneShouldBeSelected() {
        // Message for actions that need exactly one selected record; the count rule lives only in
        // the wording here.
        return "请确保有且只有一条记录处于选中状态，并再次尝试";
    }

    @Override
    public String InvalidInput() {
        return "所输入的内容对于本功能无效";
    }

    @Override
    public String ADMIN_MODE() {
        return "系统已经进入后台模式。 点击返回退出后台模式";
    }

    @Override
    public String USE_MODE() {
        return "系统处于销售模式!";
    }

    @Override
    public String DuplicatedInput() {
        return "该名称已经有人用了!请重新选择一个名字";
    }

    @Override
    public String NoBillSeleted() {
        // Explains that before the button is released another bill must be selected, otherwise the
        // destination for the moved dishes is unknown. The check is not made here.
        return "松开按钮之前，必须要选中另外一个单子，否则无法知道想要把选中的菜分到哪个单子上";
    }

    @Override
    public String NotPayYet() {
        return "退款功能只对已经付过钱的单据有效";
    }

    @Override
    public String AlreadyRefund() {
        // Ends with a full-width colon and a space so the refunded amount can follow, e.g.
        // appending "12.50" gives "…已经退还的金额为： 12.50". This method appends nothing itself.
        return "这个单据已经退过款了，您真的确定要再退一次款吗？已经退还的金额为： ";
    }

    @Override
    public String UnSendRecordFound() {
        return "发现有尚未保存的记录! 请先确保所有的菜均已保存，然后再试";
    }

    @Override
    public String Colon() {
        // Returns the full-width colon, which lines up with the CJK text elsewhere in this class
        // instead of the ASCII ':'.
        return "：";
    }

    @Override
    public String Operator() {
        return "员工";
    }

    @Override
    public String TABLE() {
        return "桌子";
    }

    @Override
    public String BILL() {
        return "单号";
    }

    /**
     * BILL and Bill return identical text from separate literals.
     */
    @Override
    public String Bill() {
        return "单号";
    }

    @Override
    public String UnSavedRecordFound() {
        return "您确定要在新加的菜尚未发送厨房的情况下进行分单操作吗？如果继续的话，尚未发送厨房的菜将被取消";
    }

    @Override
    public String COMFIRMDELETEACTION() {
        return "这道菜有可能已经做了，您确定要取消吗？";
    }


    @Override
    public String COMFIRMDELETEACTION2() {
        return "您确定要把这个菜完全从列表中取消吗？";
    }


    @Override
    public String COMFIRMDELETECATEGORY() {
        return "您确定要删除该类别吗? 该类别下的所有菜单将被同时删除 !";
    }

    @Override
    public String COMFIRMLOSTACTION() {
        return "您确定不要把新点的菜发送到厨房或者保存到系统中吗？";
    }

    @Override
    public String COMFIRMCLEARMONEYRECEIVED() {
        // The wording warns that gift-card balances must be adjusted in the back office with
        // higher permission; no balance logic exists here.
        return "该单尚未完全付清! 是否取消已输入的付款金额? (如果有礼品卡支付,则需要高级权限再后台调整相关礼品卡余额!)";
    }


    @Override
    public String PURCHASE_PLAN_OPTIONS() {
        // Contains literal <br> markup and quoted button names. The method adds no HTML wrapper,
        // so the breaks render only where the displaying component interprets HTML.
        return "系统已根据列表成功创建采购计划。<br>您可以点击“挂单”按钮修改计划，或选择打印/发送到以下邮箱。";
    }

    @Override
    public String REFUND_PLAN_OPTIONS() {
        // Like PURCHASE_PLAN_OPTIONS, this embeds <br> markup and ends with a colon so an email
        // address can follow.
        return "系统已根据列表内容成功创建退货计划。<br>您可以点击“退货”按钮修订计划，<br>或选择打印/发送到email邮箱：";
    }

    @Override
    public String ConfirmPayAgain() {
        return "该账单已经支付过了！您确定要再次收钱吗？";
    }

    @Override
    public String PaymentMethodChanged(String paymentMethod) {
        // Appends the argument right after a full-width colon: "现金" gives "付款方式已成功修改为：现金". A null
        // argument appends "null" under Java concatenation.
        return "付款方式已成功修改为：" + paymentMethod;
    }

    @Override
    public String PaymentMethodChangeFailed() {
        return "付款方式修改失败，请重新打开账单后重试。";
    }

    @Override
    public String ClosedBillCantVoid() {
        return "该账单已经关闭了，不可以再进行取消。";
    }


    @Override
    public String ConvertClosedBillBack() {
        return "该单据已经打印，您确定重新创建一个单据吗？";
    }


    @Override
    public String SetCatogoryFirst() {
        return "请先进行类别设置，然后再添加菜单";
    }


    @Override
    public String SendItemCanNotModify() {
        return "已经发送后厨的菜不能再修改.";
    }


    @Override
    public String reCeivedMoneyNotEnough() {
        // Confirmation shown when the amount received is short and the user asks to close the
        // bill; it carries no amounts.
        return "金额尚未付足，您确定要关闭本条账单吗？";
    }

    @Override
    public String LeftMoney() {
        return "上一班结余";
    }


    @Override
    public String UnSavedContentWillBeLost() {
        return "所有尚未保存的记录将丢失";
    }


    @Override
    public String NoNewSelectionToCancel() {
        // Tells the user that nothing newly added can be cancelled and points to the whole-order
        // void instead.
        return "没有发现可取消的新增加的选项，要取消整个账单，请选整单撤销？";
    }

    @Override
    public String Due() {
        return "欠额";
    }

    @Override
    public String OPENTIME() {
        return "开台时间";
    }

    @Override
    public String EndTime() {
        return "结束时间";
    }

    @Override
    public String EXACT() {
        return "满额支付";
    }

    @Override
    public String BillPageRow() {
        // BillPageRow and BillPageCol end with an ASCII colon, so they read as form field labels
        // before an input.
        return "账单分布行数:";
    }

    @Override
    public String BillPageCol() {
        return "账单分布列数:";
    }

    @Override
    public String IsTrainingMode() {
        return "培训模式";
    }

    @Override
    public String IsSingleUser() {
        return "单人操作模式";
    }

    @Override
    public String IsTaxNotAllowDiscount() {
        return "打折金额不计入税款";
    }

    @Override
    public String IsServiceFeeAffectTax() {
        return "服务费不计入税款";
    }

    @Override
    public String IsBuffetMode() {
        return "自助餐模式";
    }

    @Override
    public String IsFastFoodMode() {
        return "柜台模式";
    }

    @Override
    public String IsPrintBillWhenPay() {
        return "付款同时自动打印账单";
    }

    @Override
    public String StartTimeOfDay() {
        return "每天开始营业的时间";
    }

    @Override
    public String PrinterMinReachTime() {
        return "打印机报警响应时间";
    }

    @Override
    public String ServerHost() {
        return "服务器地址";
    }

    @Override
    public String DBHost() {
        return "数据库地址";
    }

    @Override
    public String PrinterError() {
        return " 打印机出现错误. 请修复后重新启动程序";
    }


    @Override
    public String PrinterSettingError() {
        return "警告！打印机设置错误。请检查相关打印机设置然后再试！";
    }

    @Override
    public String NoSerialPrinterFound() {
        // The message asks for the printer to be connected to the first COM port; port detection
        // is not done here.
        return "没有找到打印机！请检查打印机连接，并确保打印机连到第一个com端口.";
    }

    @Override
    public String NoComPortFound() {
        return "没有找到可用com端口! 请检查打印机连接和com端口的驱动.";
    }

    @Override
    public String OtherPay() {
        return "其他";
    }

    @Override
    public String ProdNumber() {
        // Returns the short label "Id" for the product number column.
        return "Id";
    }


    @Override
    public String ProdName() {
        return "名字";
    }

    @Override
    public String Count() {
        return "数量";
    }

    @Override
    public String ItemTypes() {
        return "种类";
    }

    @Override
    public String Price() {
        return "价格";
    }

    @Override
    public String Subtotal() {
        return "小计";
    }

    @Override
    public String Total() {
        return "总计";
    }

    @Override
    public String PricePomp() {
        return "价格提醒";
    }

    @Override
    public String MenuPomp() {
        return "菜单提醒";
    }

    @Override
    public String ModifyPomp() {
        return "备注提醒";
    }

    @Override
    public String Discount() {
        return "折扣";
    }

    @Override
    public String Receive() {
        return "收款";
    }

    @Override
    public String comment() {
        return "备注";
    }

    /**
     * OpenTime and OPENTIME return identical text from separate literals.
     */
    @Override
    public String OpenTime() {
        return "开台时间";
    }

    @Override
    public String Change() {
        return "找零";
    }

    @Override
    public String AddBill() {
        return "添加账单";
    }

    @Override
    public String PrintAll() {
        return "全部打印";
    }

    @Override
    public String PrintOneBill() {
        return "一个账单";
    }

    @Override
    public String PrintOneInvoice() {
        return "一张收据";
    }

    /**
     * The label for splitting a bill evenly, distinct from SplitItem's per-dish split.
     */
    @Override
    public String EqualBill() {
        return "整单平分";
    }

    @Override
    public String SplitItem() {
        return "单菜分单";
    }

    @Override
    public String MoveItem() {
        return "移动项目";
    }

    @Override
    public String CombineAll() {
        return "全部合并";
    }

    @Override
    public String UnCombine() {
        return "取消合并";
    }

    @Override
    public String Refund() {
        return "退款";
    }

    @Override
    public String RefundNotice() {
        return "请输入退款金额";
    }

    @Override
    public String SuspendAll() {
        return "全部挂单";
    }

    @Override
    public String SUSPEND() {
        return "挂单";
    }

    @Override
    public String CancelAll() {
        return "全部取消";
    }

    @Override
    public String ProdCodeLength() {
        // ProdCodeLength and Shoestring return identifier-like text rather than a translated
        // label.
        return "ProdCodeLength";
    }

    @Override
    public String Shoestring() {
        return "shoeString";
    }

    @Override
    public String Size() {
        return "尺寸";
    }

    @Override
    public String[] Sizes() {
        // Builds a new six-element array on every call, so a caller may change the returned array
        // without affecting later calls. Index 0 is "Size1" and index 5 is "Size6".
        return new String[] {"Size1", "Size2", "Size3", "Size4", "Size5", "Size6"};
    }

    @Override
    public String[] Packs() {
        // Also a new six-element array on each call, holding multiplier labels; for example index
        // 3 is "x6" and index 5 is "x12".
        return new String[] {"x1", "x2", "x4", "x6", "x8", "x12"};
    }

    @Override
    public String Name() {
        return "名字";
    }

    @Override
    public String TableName() {
        // The label states a limit of five letters and digits. This method enforces no length or
        // character rule.
        return "桌号 (最多5位英文加数字)";
    }

    @Override
    public String IPAddress() {
        return "位置";
    }

    @Override
    public String Categary() {
        return "类别";
    }

    @Override
    public String CreateTime() {
        return "建立时间";
    }

    @Override
    public String PrinterSupport() {
        return "打印支持";
    }

    @Override
    public String WeeksToWarn() {
        return "预警时间";
    }

    @Override
    public String SaleReport() {
        return "销售报告";
    }

    @Override
    public String SalesHistory() {
        return "单据记录";
    }

    @Override
    public String FROM() {
        return "从";
    }

    @Override
    public String TO() {
        return "到";
    }

    @Override
    public String Code() {
        return "识别码:";
    }

    @Override
    public String PHOTO() {
        return "添加照片...";
    }

    @Override
    public String LASTNAME() {
        return "姓";
    }

    @Override
    public String FIRSTNAME() {
        return "名";
    }

    @Override
    public String DISPLAYAS() {
        return "语言";
    }

    @Override
    public String NICKNAME() {
        return "显示名";
    }

    @Override
    public String JOB() {
        return "职位";
    }

    @Override
    public String RELATION() {
        return "关系...";
    }

    @Override
    public String IS_LADY() {
        return "女士";
    }

    @Override
    public String PASSWORD() {
        return "密码";
    }

    @Override
    public String Anniversary1() {
        return "纪念日";
    }

    @Override
    public String Anniversary2() {
        return "其他纪念";
    }

    @Override
    public String JOIN_TIME() {
        return "加入时间";
    }

    @Override
    public String ADDRESS() {
        return "住址";
    }

    @Override
    public String PHONE() {
        return "电话";
    }

    @Override
    public String MOBILE() {
        return "手机";
    }

    @Override
    public String EMAIL() {
        // The trailing space after the word is part of the returned label.
        return "电子邮件 ";
    }

    @Override
    public String SALARY() {
        return "薪水";
    }

    @Override
    public String WEBPAGE() {
        return "网页";
    }

    @Override
    public String[] ANNIVERSARYTYPE() {
        // Builds a new two-element array from Anniversary1 and Anniversary2, so index 0 and index
        // 1 follow any change to those methods.
        return new String[] {Anniversary1(), Anniversary2()};
    }

    @Override
    public String GENERAL() {
        return "员工卡";
    }

    @Override
    public String EmployeeInfo() {
        return "员工资料";
    }

    @Override
    public String JobTitle() {
        return "职位";
    }

    @Override
    public String NickName() {
        return "昵称";
    }

    @Override
    public String Cellphone() {
        return "手机";
    }

    @Override
    public String PhoneNum() {
        return "电话";
    }

    @Override
    public String HomeAddress() {
        return "家庭住址";
    }

    @Override
    public String MailAddress() {
        return "电子邮件地址";
    }

    @Override
    public String Account() {
        return "帐务";
    }

    @Override
    public String CompName() {
        return "单位名称";
    }

    @Override
    public String CompAddress() {
        return "单位地址";
    }

    @Override
    public String CompTel() {
        return "单位电话";
    }

    @Override
    public String CompFax() {
        return "单位传真";
    }

    @Override
    public String QQ() {
        return "即时通讯号码";
    }

    @Override
    public String MainPage() {
        return "主页";
    }

    @Override
    public String Sex() {
        return "性别";
    }

    @Override
    public String Time() {
        return "时间";
    }

    @Override
    public String Salary() {
        return "工资";
    }

    @Override
    public String Allowances() {
        return "津贴";
    }

    @Override
    public String TaxNumber2() {
        // Despite the method name, the returned label reads as a social insurance number. Go by
        // the text rather than the name when reusing it.
        return "社保号码";
    }

    @Override
    public String IDCARD() {
        return "身份证";
    }

    @Override
    public String BIRTHDAY() {
        return "生日";
    }

    @Override
    public String TaxNumber1() {
        // Despite the method name, the returned label reads as a bank card number.
        return "银行卡号";
    }

    @Override
    public String Type() {
        return "类别";
    }

    @Override
    public String Note() {
        return "说明";
    }

    @Override
    public String Add() {
        // The letter in parentheses is part of the label text; this method sets up no key
        // handling.
        return "添加(A)";
    }

    @Override
    public String WorkRecs() {
        return "工作记录";
    }

    @Override
    public String MoneyInBox() {
        return "钱箱目前金额";
    }

    @Override
    public String Calculate() {
        return "结算";
    }

    @Override
    public String Profit() {
        return "当班盈利";
    }

    @Override
    public String Product() {
        return "商品";
    }

    @Override
    public String InputRecs() {
        return "进货记录";
    }

    @Override
    public String Supplier() {
        return "供货商";
    }

    @Override
    public String PasswordMakeSure() {
        // The text says the password takes effect only once the confirmation box matches the
        // password box; this method performs no comparison.
        return "请您将密码在确认框内再输入一遍，系统将比较确认框中的密码和密码框中的密码，确认匹配无勿后，密码方会生效";
    }

    @Override
    public String PasswordNotEqual() {
        return "两次输入的密码不完全一致，请重新输入";
    }

    @Override
    public String MUser() {
        return "修改用户";
    }

    @Override
    public String AddNewUser() {
        // AddNewUser, ModiFyUser and DeleteUser each end with a letter in parentheses that is part
        // of the returned text.
        return "添加新用户(A)";
    }

    @Override
    public String ModiFyUser() {
        return "修改用户信息(M)";
    }

    @Override
    public String DeleteUser() {
        return "删除用户(D)";
    }

    @Override
    public String UserNameInUsed() {
        return "这个名字不可用，请重新选择";
    }

    @Override
    public String FORMATERROR() {
        return "所输入的内容存在格式错误，请重新输入";
    }

    @Override
    public String AvailableModification() {
        return "可用修改选项";
    }

    @Override
    public String AddNewModificationItem() {
        // Shows the entry format as text only: four semicolon-separated language variants per
        // entry, with entries separated by a comma. No parsing happens here.
        return "新建(样式：FR;EN;CN;IT, FR;EN;CN;IT)";
    }

    @Override
    public String ADD_TO_LIST() {
        return "加入到列表";
    }

    @Override
    public String Delete() {
        return "删除";
    }

    @Override
    public String RESET() {
        return "复位";
    }

    @Override
    public String TablePanelBK() {
        return "通用背景色";
    }

    @Override
    public String LoginBK() {
        return "登录对话盒背景色";
    }

    @Override
    public String BillPanelBK() {
        return "单据面板背景色";
    }

    @Override
    public String SalesPanelBK() {
        return "销售面板背景色";
    }

    @Override
    public String SettingsPanelBK() {
        return "设置面板背景色";
    }

    @Override
    public String CategoryBtnBK() {
        return "类别按钮背景色";
    }

    @Override
    public String DishBtnBK() {
        return "产品按钮背景色";
    }

    @Override
    public String FunctionBtnBK() {
        return "功能按钮背景色";
    }

    @Override
    public String TableBtnBK() {
        return "餐桌按钮背景色";
    }

    @Override
    public String SelectedTableBtnBK() {
        return "选中餐桌背景色";
    }

    @Override
    public String NumberBtnBk() {
        return "数字按钮背景色";
    }

    @Override
    public String ArrowBtnBk() {
        return "箭头按钮背景色";
    }

    @Override
    public String Color() {
        return "背景色";
    }

    @Override
    public String IsHideRecordFromOtherWaiter() {
        return "隐藏其他员工的销售记录";
    }

    @Override
    public String IsDisplayBillInKitchen() {
        return "厨房打印单上显示客人位置编号";
    }

    @Override
    public String IsDisplayWaiterInKitchen() {
        return "厨房打印单上显示服务员信息";
    }

    @Override
    public String IsSavePrintInvoiceWhenBilled() {
        return "当打印了账单时，不再打印收据";
    }

    @Override
    public String IsShowCustomerFrame() {
        return "双屏时显示客人窗口";
    }

    @Override
    public String TreatPricePromtAsTaxInclude() {
        // Label for the option that treats a prompted special price as tax-included; no tax
        // calculation happens here.
        return "特价被选中时作为税后价处理";
    }

    @Override
    public String workOnOnlyUnclosedBills() {
        return "有的账单已经关闭,您确定要合并剩余的账单吗?";
    }

    @Override
    public String nonEmptyBillFound() {
        // Confirmation shown when a table still has unpaid bills; the wording says those bills are
        // cleared if the user proceeds.
        return "发现该台还有没有付钱的账单！您确定要翻台吗？为清空的账单将被清除.";
    }

    @Override
    public String FONTSIZE() {
        return "字体大小";
    }

    @Override
    public String WIDTH() {
        return "打印宽度";
    }

    @Override
    public String COUPON() {
        return "优惠券";
    }

    @Override
    public String GIFTCARD() {
        return "储值卡";
    }

    @Override
    public String activeCode() {
        return "激活码:";
    }

    @Override
    public String couponCode() {
        return "优惠券号码";
    }

    @Override
    public String isRedeemed() {
        return "是否已赎回";
    }

    @Override
    public String InvalidCoupon() {
        return "发现无效优惠券号码!";
    }

    @Override
    public String Copy() {
        return "复制";
    }

    @Override
    public String couponNotApplyToBill() {
        // Message that the bill holds nothing the coupon applies to; coupon matching is not part
        // of this method.
        return "本账单不包含可以使用该优惠券的内容！";
    }

    @Override
    public String AtLeastOneShouldBeSelected() {
        return "至少需要有一项被选中才能执行该命令！";
    }

    @Override
    public String printing() {
        return "打印中.....";
    }

    @Override
    public String isWaiterAllowedToDiscount() {
        return "员工可以自主打折";
    }

    @Override
    public String isWaiterAllowedToChangePrice() {
        return "员工可以改变价格";
    }

    @Override
    public String isToCustomer() {
        return "顾客单据";
    }

    @Override
    public String CurrentBalanceMsg() {
        return "账户余额 :";
    }

    @Override
    public String History() {
        return "历史记录";
    }

    @Override
    public String Balance() {
        return "余额";
    }

    @Override
    public String Employee() {
        return "经办人";
    }

    @Override
    public String ActionNotAllowed() {
        return "该动作在当前状态下无效！";
    }

    @Override
    public String OrgonizeCommands() {
        return "设定命令按钮布局";
    }

    @Override
    public String RestartNeeded() {
        return "请重启程序使新的设置生效。";
    }

    @Override
    public String Login() {
        return "登录";
    }

    @Override
    public String ApplyToList() {
        return "添加标注";
    }

    @Override
    public String ApplyToCategory() {
        return "添加/修改类别";
    }

    @Override
    public String getPennyRounded() {
        // The label reads as rounding to five cents and ends with a colon for a following value;
        // no rounding is computed here.
        return "近似到5分:";
    }

    @Override
    public String AllSelectedItemWillBeDeleted() {
        return "您确定删除所有选中的项吗?";
    }

    @Override
    public String ComboName() {
        return "规则名";
    }

    @Override
    public String COMBO() {
        return "规则";
    }

    @Override
    public String SEND() {
        return "下单";
    }

    @Override
    public String Position() {
        return "位置";
    }

    @Override
    public String confirmRefund() {
        return "确认要退款吗?";
    }

    @Override
    public String confirmSuspend() {
        return "Êtes-vous sûr de vouloir suspendre?";
    }

    @Override
    public String REASON() {
        return "原因";
    }

    @Override
    public String Customer() {
        return "客人";
    }

    @Override
    public String Unknow() {
        return "未知";
    }

    @Override
    public String Male() {
        return "男";
    }

    @Override
    public String Female() {
        return "女";
    }

    @Override
    public String ToMail() {
        return "转男";
    }

    @Override
    public String ToFemale() {
        return "转女";
    }

    @Override
    public String AddPrinterFirst() {
        return "请先添加打印机.";
    }

    @Override
    public String bkMenu() {
        return "备份菜单";
    }

    @Override
    public String restoreMenu() {
        return "恢复菜单";
    }

    @Override
    public String bkConfig() {
        return "备份设置";
    }

    @Override
    public String restoreConfig() {
        return "恢复设置";
    }

    @Override
    public String moreOptions() {
        return "更多设置";
    }

    @Override
    public String barchIndex() {
        // barchIndex, InvoiceIdx and OrderIdx end with "#" so a number can be placed directly
        // after them.
        return "报告单 #";
    }

    @Override
    public String showOnlyMine() {
        return "只显示我的交易";
    }

    @Override
    public String today() {
        return "今天";
    }

    @Override
    public String thisMonth() {
        return "本月";
    }

    @Override
    public String SKIP() {
        return "SKIP";
    }

    @Override
    public String UBER() {
        return "UBER";
    }

    @Override
    public String FANTUAN() {
        return "饭团";
    }


    @Override
    public String DOORDASH() {
        return "DOORDASH";
    }

    @Override
    public String WebMevWaitTime() {
        return "WebMev Max Wait";
    }

    @Override
    public String ConfirmDeleteAllRecords() {
        return "Are you sure you want to delete all data generated in training mode?";
    }

    @Override
    public String PrintDuplicatedBill() {
        return "Print a copy when printing temperal bill";
    }

    @Override
    public String AutoLogoutTime() {
        return "自动登出时间";
    }

    @Override
    public String sendDocument() {
        return "发送报告";
    }

    @Override
    public String inSilentMode() {
        return "安静模式";
    }

    @Override
    public String lastyear() {
        return "去年";
    }

    @Override
    public String thisyear() {
        return "今年";
    }

    @Override
    public String ThisYearOrLastYear() {
        // Prompt that pairs with the lastyear and thisyear labels returned below it.
        return "请选择生成去年的报告还是今年的报告";
    }

    @Override
    public String WholeBillRefund() {
        // WholeBillRefund and itemBasedRefund label the two refund modes, whole bill or per item.
        return "整单退付";
    }

    @Override
    public String itemBasedRefund() {
        return "条目退付";
    }

    @Override
    public String END_SHIFT() {
        return "结单";
    }


    @Override
    public String STOCK_IN() {
        return "进货";
    }

    @Override
    public String ConfirmAcceptStockIn(String paymentMethod) {
        // Wraps the argument in corner brackets: "现金" gives "使用「现金」接收此訂單計劃並更新庫存嗎？". The
        // concatenation runs on each call because the argument is only known then.
        return "使用「" + paymentMethod
                + "」接收此訂單計劃並更新庫存嗎？";
    }

    @Override
    public String StockInAlreadyCompleted() {
        return "此訂單計劃已經接收或已不可用。";
    }

    @Override
    public String IN_STOCK() {
        // IN_STOCK and INVENTORY return the same text, and so do HOLD_ORDER and SUSPEND. Each is a
        // separate literal.
        return "库存";
    }

    @Override
    public String HOLD_ORDER() {
        return "挂单";
    }

    @Override
    public String INVENTORY() {
        return "库存";
    }

    @Override
    public String STATISTIC() {
        return "统计";
    }

    @Override
    public String BOTTLE_PAY() {
        // BOTTLE_PAY, INSTANT_PAY and LOTO_PAY end with a hyphen and append nothing after it
        // themselves.
        return "退瓶-";
    }

    @Override
    public String INSTANT_PAY() {
        return "刮票兑奖-";
    }

    @Override
    public String LOTO_PAY() {
        return "机票兑奖-";
    }

    @Override
    public String Bottle_Fee() {
        return "瓶子费";
    }

    @Override
    public String Clear_Tax() {
        return "清洁税";
    }


    @Override
    public String InvalidEmail() {
        return "无效电子邮件!";
    }

    @Override
    public String CostPrice() {
        return "进货价";
    }

    @Override
    public String ProfitMarginTooltip(String percentage) {
        // Expects the percentage without a percent sign because one is appended here. "35.5" gives
        // "目前利潤率：35.5%", and passing "35.5%" would show two signs. No rounding or formatting of
        // the number happens here.
        return "目前利潤率：" + percentage + "%";
    }

    @Override
    public String ProfitMarginUnavailable() {
        // Shown instead of the tooltip when the margin cannot be computed; the wording asks for a
        // valid sale price.
        return "請輸入有效售價以計算利潤率。";
    }

    @Override
    public String showProductSale() {
        return "Show Product Sale";
    }

    @Override
    public String showCategorySale() {
        return "Show Category Sale";
    }

    @Override
    public String ReservedBarcode() {
        return "Reserved Barcode";
    }
}
