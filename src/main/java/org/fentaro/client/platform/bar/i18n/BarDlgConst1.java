/*
 * Supplies the fixed English text that the bar application shows in its dialogs, prompts, button
 * captions, settings labels, table headers and messages. The class keeps no fields, so the methods
 * share no state and can be called in any order and as often as needed. Most methods return a
 * string literal. A few build their result at call time: they append or embed their argument, or
 * they allocate a new array. Many values are fragments that start or end with a space, colon,
 * quote, hash or hyphen so that calling code can join them with names, amounts or indexes. Many
 * upper-case captions are wrapped in HTML markup that puts two words on two centred lines.
 */
package org.fentaro.client.platform.bar.i18n;

/**
 * The constant resouces used by bar application dialogs, info messages, error messages and so on.
 * 
 */

public class BarDlgConst1 implements BarDlgConst
{
	 
	
	/**
	 * The text states that the sale is read-only and also names Return as the key to leave, so
	 * this wording must change if the key does.
	 */
	public String ClosedSaleReadOnly(){ return "Closed sale — read only. Press Return to continue.";}
	
	public String BarcodeLink(){ return "Link";}
	/**
	 * The help text describes the flow that the later strings label: a primary barcode is tied to
	 * other products, and after a scan the cashier picks either the original product or a linked
	 * one.
	 */
	public String BarcodeLinkHelp(){ return "After scanning the primary barcode, the cashier can choose the original product or a linked product below.";}
	public String BarcodeLinkPrompt(){ return "Scan the barcode of the product to link:";}
	public String BarcodeLinkedProducts(){ return "Linked products";}
	/**
	 * The barcode is appended as given, so BarcodeProductNotFound("123") returns "No product found
	 * for barcode: 123". Java string concatenation turns a null argument into "No product found
	 * for barcode: null".
	 */
	public String BarcodeProductNotFound(String code){ return "No product found for barcode: " + code;}
	public String BarcodeProductDeleted(){ return "Product no longer exists";}
	public String BarcodeUnlink(){ return "Unlink";}
	/**
	 * BarcodeChoiceTitle and BarcodeChoicePrompt are worded as the title and question of one
	 * choice among the products that share a scanned code.
	 */
	public String BarcodeChoiceTitle(){ return "Shared barcode";}
	public String BarcodeChoicePrompt(){ return "Choose the product to add:";}

	public String exceptionWhenSendingOutRequestForSignatureDigitalCertificate(){return "Exception happend when sending out request for signature digital certificate!";}
 

	/** Error message when trying to close bills which's batchIndex is not the current batch. */
	public String CloseBatchFirst(){return "Please close batch first then try again.";}
	
	public String foundUnclosedTable(){return "Action not allowed with unclosed tables.";}
	
	/**
	 * The value begins with a space so that it can follow the end of another sentence without the
	 * two running together.
	 */
	public String createComboMenu(){return " Do you want to create a CompboMenu for it?";}
	public String ComboMenu(){return "Combo Menu";}
	
	public String CATEGORIES()	{return "Category...";}
	public String nothingToMove(){return "Nothing to move.";}
	public String AtLeastTwoTableShouldBeSelected(){return "Two tables should be selected.";}
	
	/**
	 * The <html> wrapper with <center> and <br> splits the caption into CHANGE and TABLE on two
	 * centred lines. Other upper-case captions in this class use the same pattern.
	 */
	public String ChangeTable(){ return "<html><center>CHANGE<br>TABLE</center></html>";}

	/** The prefix of invoice index printed on the bottom of each bill. */
	public String InvoiceIdx(){return "Invoice";}
	
	/** The prefix of order index displayed on kitchen or bill panel. */
	public String OrderIdx(){return "#";}
	
	/**
	 * The value ends with "#" so that a table number can follow it, for example "Move to : #12".
	 */
	public String confirmMsgOfMovingTable(){return "Move to : #";}
	
	public String discountIsRemoved(){ return "Discount will be removed!";}
	/**
	 * The value starts with a space and has no subject, so it reads correctly only after a name or
	 * amount, for example "10%" + Applied() gives "10% was applied".
	 */
	public String Applied(){ return " was applied";}
	public String VoidReason(){ return "REASONS";}
	
	public String ComboCreated(){return "Combo created successfully!";}
	/**
	 * The value begins with ".\n" to close the sentence placed before it and ends with "\n", so
	 * any text appended afterwards starts on a new line.
	 */
	public String giveAName(){ return ".\n To create this combo rule, please give a name, and click OK. \n";}
	/**
	 * The value starts with the apostrophe that IfContains leaves open. As a result, IfContains()
	 * + "Soup" + willDiscount() + "10%" reads "IF contains: 'Soup', THEN discount 10%".
	 */
	public String willDiscount(){ return "', THEN discount ";}
	public String IfContains(){ return "IF contains: '";}
	
	public String BatchClosedSuccefully(){return "Batch closed succefully!";}	
	public String cleanTheBatch(){ return "Are you sure to close the batch?";}
	/**
	 * The value starts with a space and expects a count before it: "3" + itemAdded() gives "3 item
	 * has been added".
	 */
	public String itemAdded(){ return " item has been added";}
	
	/**
	 * The value opens with a space so that a printer name can come first, for example "Kitchen
	 * printer error! ...".
	 */
	public String IgnorePrinterError(){ return " printer error! Do you want to ignore the error message? if choose ignore, warning will not show up before app exit. ";}
	public String OK(){ return "OK";}
	public String Cancel(){ return "Cancel";}
	
	public String ChangeDate(){ return "CHANGE DATE";}
	
	public String ViewDetail(){return "VIEW DETAIL";}
	
	public String Close(){ return "Close";}
	public String Tip(){ return "Tip";}
	public String ServiceFee(){ return "Service Fee";}
	/**
	 * Serv is the short form of ServiceFee, while SERVICEFEE is the two-line caption form of the
	 * same words.
	 */
	public String Serv(){ return "Serv";}
	public String SERVICEFEE(){return "<html><center>SERVICE<br>FEE</center></html>";}
	public String ServiceFeeNotice(){ return "Please input price of service fee";}
	/**
	 * Changes and Change (the latter in the stock-in column group) both return "Change". These are
	 * separate literals, so editing one leaves the other unchanged.
	 */
	public String Changes(){ return "Change";}
	public String AddToTip(){ return "As Tip";}
	public String Status(){ return "Status";}
	public String Apply(){ return "Apply";}
	public String PRINT(){ return "Print";}
	/**
	 * The five payment prompts share the pattern "Enter <method> Payment" and differ only in the
	 * method word.
	 */
	public String EnterCashPayment(){ return "Enter Cash Payment";}
	public String EnterDebitPayment(){ return "Enter Debit Payment";}
	public String EnterVisaPayment(){ return "Enter Visa Payment";}
	public String EnterMasterPayment(){ return "Enter Master Payment";}
	public String EnterOtherPayment(){ return "Enter Other Payment";}
	public String ChangeMode(){ return "<html><center>CHANGE<br>MODE</center></html>";}
	public String AddTable(){ return "ADD";}
	public String BILLINGHISTORY(){ return "<html><center>SALES<br>HISTORY</center></html>";}
	public String OpenDrawer(){ return "<html><center>OPEN<br>DRAWER</center></html>";}
	/**
	 * The method name and the caption differ: this returns the two-line caption DISC BILL, while
	 * DISCOUNT_BILL gives the single-line title for the same action.
	 */
	public String VolumnDiscount(){ return "<html><center>DISC<br>BILL</center></html>";}
	public String DISCOUNT_BILL(){ return "DISCOUNT BILL";}
	/**
	 * The value begins in lower case with no subject, so it reads as the tail after an amount, for
	 * example "10% will discount from whole bill".
	 */
	public String VolumnDiscountNotice(){ return "will discount from whole bill";}
	public String WaiterReport(){ return "Document";}
	public String Reservation(){ return "RESERVATION";}
	public String Report(){return "REPORT";}
	public String MENU(){return "MENU";}
	/**
	 * CheckOut returns the caption "SIGN OUT". Callers get that text regardless of the method
	 * name.
	 */
	public String CheckOut(){return "SIGN OUT";}
	public String WORK_LOG(){return "WORK LOG";}
	
	
	public String Menu(){ return "Menu";}
	
	/**
	 * Each of the three methods returns its own name as text, for example Language2() returns
	 * "Language2".
	 */
	public String Language1(){ return "Language1";}
	public String Language2(){ return "Language2";}
	public String Language3(){ return "Language3";}
	
	/**
	 * DSPINDEX returns the column label "Pos".
	 */
	public String DSPINDEX(){ return "Pos";}
	public String PRICE(){ return "Price";}
	public String EXACT_AMOUNT(){ return "<html><center>EXACT<br>AMOUNT</center></html>";}
	public String CASH(){ return "CASH";}
	public String PAY(){ return "PAY";}
	public String REMOVEITEM(){ return "<html><center>REMOVE<br>ITEM</center></html>";} //REMOVE ITEM
	/**
	 * VOID_ITEM has no HTML wrapper, unlike the captions around it, so its two words stay on one
	 * line.
	 */
	public String VOID_ITEM(){ return "VOID ITEM";} 
	public String SPLIT_BILL(){ return "<html><center>SPLIT<br>BILL</center></html>";} //SPLIT BILL
	public String Modify(){ return "Modify";}
	/**
	 * BillInfo gives the two-line caption, and BillFootInfo gives the plain title "Bill Foot
	 * Info".
	 */
	public String BillInfo(){ return "<html><center>BILL<br>FOOT INFO</center></html>";}
	public String BillFootInfo(){ return "Bill Foot Info";}
	public String ChangePrice(){ return "<html><center>CHANGE<br>PRICE</center></html>";}
	public String ChangePriceNotice(){ return "Please input a different price";}
	public String CHANGEPRICE(){ return "CHANGE PRICE";}
	/**
	 * QTY here and Count in the stock-in columns both return "QTY". They are independent literals.
	 */
	public String QTY(){ return "QTY";}
	public String QTYNOTICE(){ return "Please input a number";}
	public String DISC_ITEM(){ return "<html><center>DISC<br>ITEM</center></html>";}
	public String DISCITEM(){ return "DISCOUNT ITEM";}
	/**
	 * DISC_ITEMNotice follows the same subjectless pattern as VolumnDiscountNotice and expects an
	 * amount before it.
	 */
	public String DISC_ITEMNotice(){ return "will discount from selected item";}
	public String TEMPORARY_BILL(){ return ("<html><center>TEMPORARY<br>BILL</center></html>");}//TEMPORARY BILL
	
	public String DEBIT(){ return "DEBIT";}
	public String CREDIT(){ return "CREDIT";}
	public String VISA(){ return "VISA";}
	public String MASTER(){ return "MASTER";}
	
	public String CANCEL_ALL(){ return "<html><center>CANCEL<br>ALL</center></html>";} //xóa tất cả
	public String VOID_ORDER(){ return "<html><center>VOID<br>ORDER</center></html>";} //hủy
	
	public String SETTINGS(){ return "SETTINGS";}
	public String RETURN(){ return "RETURN";}
	public String MORE(){ return "MORE";}
	/**
	 * The captions in this group carry no markup and render on one line.
	 */
	public String EQUL_BILL(){ return "EQUL BILL";}
	public String FAST_DISCOUNT(){ return "FAST DISCOUNT";}
	public String QUICK_OPEN(){ return "QUICK OPEN";}
	public String MODIFY(){ return "MODIFY";}
	public String DISC_VOLUMN(){ return "DISC VOLUMN";}
	
	public String PRINTER(){ return "PRINTER";}
	
	public String OnlyOneShouldBeSelected(){ return "Please make sure one and only one item selected, then try again";}
	public String InvalidInput(){ return "The input content is invalid for this function";}//whether it is formatted, duplicated, empty
	
	public String ADMIN_MODE(){ return "System is in setting mode! Click logout button back to use mode";}
	
	public String USE_MODE(){ return "System is in operating mode!";}
	
	/**
	 * The message asks for another name after a duplicate is found. Detecting the duplicate
	 * happens elsewhere.
	 */
	public String DuplicatedInput(){ return "Dubplicated name found! please choose an other name";}
	
	public String NoBillSeleted(){ return "Found no bill to split the item to. Please select at least one other bill before release the button";}
	
	public String NotPayYet(){ return "Refund only available for bills already paid"; }
	
	/**
	 * The value ends with ": " so that the amount already refunded can be appended, for example
	 * "... already refunded: 5.00".
	 */
	public String AlreadyRefund(){ return "This bill is already refunded, are you sure to do one more refund? already refunded: ";} 
	
	public String UnSendRecordFound(){ return "CLICK SAVE BEFORE THIS ACTION";}
	
	/**
	 * Colon returns the full-width colon character rather than the ASCII ":", which takes more
	 * horizontal space when drawn.
	 */
	public String Colon(){ return "：";}
	/**
	 * Operator returns "EMPLOYEE", matching the wording used by Employee and EmployeeInfo.
	 */
	public String Operator(){ return "EMPLOYEE";}
	public String TABLE(){ return "TABLE";}
	public String BILL(){ return "BILL";}
	
	/**
	 * Bill returns mixed case and BILL returns upper case. The two are separate literals.
	 */
	public String Bill(){ return "Bill";}
	
	public String UnSavedRecordFound(){ return "Are you sure to split the bill withoud sending new added ones? the un send records will be cancelled";}
	
	public String COMFIRMDELETEACTION(){ return "Are you sure to remove the selected item?";}
	public String COMFIRMDELETEACTION2(){ return "Are you sure to remove it from list?";}
	
	public String COMFIRMDELETECATEGORY(){ return "Are you sure to remove the whole category? The menus under it will also be deleted! ";}
	
	public String COMFIRMLOSTACTION(){ return "Cancel the new changes?";}
	
	/**
	 * The text contains a <br> tag but no <html> opener, so it produces a line break only where
	 * the caller shows it as HTML.
	 */
	public String COMFIRMCLEARMONEYRECEIVED(){ return "This bill is partial paid! Do you want to cancel all the paid money before leaving? <br>(If there's payment with gift card, need to call manager to refund!)";}
	
	/**
	 * The quoted word STOCK IN matches the caption from STOCK_IN, and REFUND in the next string
	 * matches Refund. If those captions change, these messages need the same change. Both texts
	 * end with ".:" because an email address field follows them.
	 */
	public String PURCHASE_PLAN_OPTIONS(){ return "The system has successfully created the purchase plan based on the list.<br>You can click \"STOCK IN\" to modify it, <br>or choose to print or send it to the email address below.:";}
	public String REFUND_PLAN_OPTIONS(){ return "The system has successfully created the refund plan based on the list.<br>You can click \"REFUND\" to modify it, <br>or choose to print or send it to the email address below.:";}
	public String ConfirmPayAgain(){return "This bill has already been closed! Are you sure to change payment method?";}
	/**
	 * The method name is embedded after the colon, so PaymentMethodChanged("VISA") returns
	 * "Payment method successfully changed to: VISA".
	 */
	public String PaymentMethodChanged(String paymentMethod) {return "Payment method successfully changed to: " + paymentMethod;}
	public String PaymentMethodChangeFailed(){return "Payment method could not be changed. Please reopen the bill and try again.";}
	public String ClosedBillCantVoid(){ return "This bill has been closed already, can not do void order any more.";}
	
	public String ConvertClosedBillBack(){ return "Bill has already printed, are your sure to preceed the change?";}
	
	public String SetCatogoryFirst(){ return "Please Set Category First";}
	
	public String SendItemCanNotModify(){ return "Item sent not modifiable.";}
	
	public String reCeivedMoneyNotEnough(){ return "Haven't received enough money, are you sure to close the bill?";}
	
	/**
	 * LeftMoney returns "From Last Session", a label for money carried over, not a verb phrase.
	 */
	public String LeftMoney(){ return "From Last Session";}
	
	public String UnSavedContentWillBeLost(){ return "The un saved content will be lost";}
	
	public String NoNewSelectionToCancel(){ return "There's no new selection to cancel!";}
	
	public String Due(){ return "Due";}
	public String OPENTIME(){ return "OPEN TIME";}
	public String EndTime(){ return "End Time";}
	public String EXACT(){ return "EXACT";}
	
	/**
	 * BillPageRow and BillPageCol end with a colon because an input field follows each label.
	 */
	public String BillPageRow(){ return "Bills layout row:";}
	public String BillPageCol(){ return "Bills layout column:";}
	
	/**
	 * The settings labels from here to DBHost are short phrases with no trailing punctuation. The
	 * text is what the user sees next to each option.
	 */
	public String IsTrainingMode(){ return "Training mode";}
	public String IsSingleUser(){ return "Single user mode";}
	public String IsTaxNotAllowDiscount(){ return "Discount will affect tax";}
	public String IsServiceFeeAffectTax(){ return "service fee will affect tax";}
	public String IsBuffetMode(){ return "Buffet mode";}
	public String IsFastFoodMode(){ return "Counter mode";}
	public String IsPrintBillWhenPay(){ return "automatic print bill when pay";}
	public String StartTimeOfDay(){ return "Start time of the day";}
	public String PrinterMinReachTime(){ return "Printing max waiting time";}
	public String ServerHost(){ return "Server host";}
	public String DBHost(){ return "DB host";}
	
	/**
	 * The value begins with a space so that a printer name can precede it. The text asks for a
	 * restart after the fix.
	 */
	public String PrinterError(){ return " printer got some error! Please fix it then restart AikaPos.";}
	public String PrinterSettingError(){ return "Printer Error! please check printer settings then try again.";}
	/**
	 * The message refers to the first serial port, while NoComPortFound covers the case where no
	 * port is listed at all.
	 */
	public String NoSerialPrinterFound(){ return "no printer found! please connect the printer to the first serial port.";}
	public String NoComPortFound(){ return "no com ports found! please check the printer connection and com driver.";}
	
	/**
	 * OtherPay returns "PLATFORM" as the caption for that payment kind.
	 */
	public String OtherPay(){ return "PLATFORM";}
	
	//Tabs OF Stock In In Function Buttons 
	public String ProdNumber(){ return "Id";}
	public String ProdName(){ return "Name";}
	public String Count(){ return "QTY";}
	public String ItemTypes(){ return "Types";}
	public String Price(){ return "Price";}
	/**
	 * Subtotal and Discount return the short forms "Sub" and "Disc" to fit narrow column headers.
	 */
	public String Subtotal(){ return "Sub";}
	public String Total(){ return "Total";}
	/**
	 * PricePomp, MenuPomp and ModifyPomp each return their own method name as text.
	 */
	public String PricePomp(){ return "PricePomp";}
	public String MenuPomp(){ return "MenuPomp";}
	public String ModifyPomp(){ return "ModifyPomp";}
	public String Discount(){ return "Disc";}
	public String Receive(){ return "Received";}
	public String comment(){ return "Comment";}
	public String OpenTime(){ return "OpenTime";}
	public String Change(){ return "Change";}
	
	public String AddBill(){ return "ADD BILL";}
	public String PrintAll(){ return "PRINT ALL";}
	public String PrintOneBill(){ return "ONE BILL";}
	/**
	 * PrintOneInvoice returns "ONE RECEIPT", next to PrintOneBill's "ONE BILL".
	 */
	public String PrintOneInvoice(){return "ONE RECEIPT";}
	public String EqualBill(){ return "EQUAL BILL";}
	public String SplitItem(){ return "SPLIT ITEM";}
	public String MoveItem(){ return "MOVE ITEM";}
	public String CombineAll(){ return "COMBINE ALL";}
	public String UnCombine(){ return "UNDO COMBINE";}
	
	public String Refund(){ return "REFUND";}
	public String RefundNotice(){ return "Please input how much to refund";}
	
	public String SuspendAll(){ return "SUSPEND ALL";}
	/**
	 * SUSPEND returns "HOLD" while SuspendAll returns "SUSPEND ALL", so the single and the
	 * all-bills captions use different verbs.
	 */
	public String SUSPEND(){ return "HOLD";}
	public String CancelAll(){ return "Cancel All";}
	
	//Tabs OF Sales History In Function Buttons 
	public String ProdCodeLength(){ return "ProdCodeLength";}
	/**
	 * Shoestring returns "shoeString" with that exact casing.
	 */
	public String Shoestring(){ return "shoeString";}
	
	//Tab Title : catalog
	public String Size(){ return "Package Size";}  //tab size
	/**
	 * Each call allocates a new six-element array, so a caller that changes an element does not
	 * affect later calls. Packs does the same, also with six entries.
	 */
	public String[] Sizes(){ return new String[]{"Size1","Size2","Size3","Size4","Size5","Size6"};}
	public String[] Packs(){ return new String[]{"x1","x2","x4","x6","x8","x12"};}
	public String Name(){ return "Name";}
	/**
	 * The label states a five-character limit, but nothing in this class enforces it.
	 */
	public String TableName(){ return "Table Name (Max 5 chars)";}
	/**
	 * IPAddress returns the label "Location".
	 */
	public String IPAddress(){ return "Location";}
	public String Categary(){ return "Category";}
	public String CreateTime(){ return "Create Time";}
	public String PrinterSupport(){ return "Printer Support";}
	/**
	 * WeeksToWarn and Code end with a colon because a value follows each label.
	 */
	public String WeeksToWarn(){ return "Weeks to Warn:";}
	
	//Tab Title : Sales Report.
	public String SaleReport(){ return "Sales Report";}
	
	//Tab Title : Sales History.
	public String SalesHistory(){ return "Sales History";}
	
	public String FROM(){ return "FROM";}
	public String TO(){ return "TO";}
	public String Code(){ return "Code:";}
	
	//User information
	public String PHOTO(){ return "Add Photo...";} 
	/**
	 * The user-card labels from here to WEBPAGE are plain field captions. EMAIL's value has a
	 * trailing space, which other labels lack.
	 */
	public String LASTNAME(){ return "Last Name";}
	public String FIRSTNAME(){ return "First Name";}
	public String DISPLAYAS(){ return "Language";}
	public String NICKNAME(){ return "Nick Name";}
	public String JOB(){ return "Title";}
	public String RELATION(){ return "Relationship...";}
	public String IS_LADY(){ return "Lady";}
	public String PASSWORD(){ return "Password";}
	public String Anniversary1(){ return "Anniversary1";}
	public String Anniversary2(){ return "Anniversary2";}
	public String JOIN_TIME(){ return "Join Time";}
	public String ADDRESS(){ return "Address";}
	public String PHONE(){ return "Phone";}
	public String MOBILE(){ return "Cell";}
	public String EMAIL(){ return "Email ";}
	public String SALARY(){ return "Salary";}
	public String WEBPAGE(){ return "Web Page";}
	/**
	 * The array is built by calling Anniversary1 and Anniversary2, so a subclass that overrides
	 * either method changes this array too. A new array is created on each call.
	 */
	public String[] ANNIVERSARYTYPE(){ return new String[]{Anniversary1(),Anniversary2()};}
	
	/**
	 * GENERAL returns "EMPLOYEE CARD", the title for the employee details tab.
	 */
	public String GENERAL(){return "EMPLOYEE CARD";}
	public String EmployeeInfo(){return "EMPLOYEES";}

	public String JobTitle(){return "Title";}
	public String NickName(){return "Nick Name";}
	public String Cellphone(){return "Cell Phone";}
	public String PhoneNum(){return "Home Phone";}
	public String HomeAddress(){return "Home Address";}
	public String MailAddress(){return "Email";}
	public String Account() { return "Account";}

	//Office information
	public String CompName(){return "Organization" ;}
	public String CompAddress(){return "Address" ;}
	/**
	 * CompTel returns "Tell" and QQ returns "IMS" as their labels.
	 */
	public String CompTel(){return "Tell";}
	public String CompFax(){return "Fax";}
	public String QQ(){return "IMS";}
	public String MainPage(){return "Web Page";}
	
	public String Sex(){return "Gender";}
	public String Time(){return "Time";}
	/**
	 * Salary and SALARY both return "Salary". The same holds for JobTitle and JOB ("Title"), and
	 * for NickName and NICKNAME ("Nick Name").
	 */
	public String Salary(){return "Salary";}
	public String Allowances(){return "Allowances";}
	public String TaxNumber2(){return "Tax2";}
	
	public String IDCARD(){return "IDCard";} 
	public String BIRTHDAY(){return "BirthDay";}
	public String TaxNumber1(){return "Tax1";}
	
	/**
	 * Type returns "Category", the same text as Categary.
	 */
	public String Type(){return "Category";}
	public String Note(){return "Note";}
	public String Add(){return "Add";}
	
	//Daily Control
	public String WorkRecs(){return "Work Log";}
	public String MoneyInBox(){return "Money Left";}
	public String Calculate(){return "Calculate";}
	public String Profit(){return "Profit";}
	public String Product(){return "Product";}
	public String InputRecs(){return "Input Records";}
	public String Supplier(){return "Supplier";}
	//In User Panel
	public String CurrentBalanceMsg(){return "Current balance of the account is:";}
	/**
	 * History, Balance and Employee sit under the user-panel group alongside CurrentBalanceMsg,
	 * whose trailing colon expects a balance after it.
	 */
	public String History(){return "History" ;}
	public String Balance(){return "Balance" ;}
	public String Employee(){return "Employee" ;}
	/** Action not allowed on current status. */
	public String ActionNotAllowed(){return "Action not allowed in current status!" ;}
	/**
	 * OrgonizeCommands returns "Organize the commands", and RestartNeeded returns a sentence
	 * saying that new settings take effect only after a restart.
	 */
	public String OrgonizeCommands(){return "Organize the commands";}
	public String RestartNeeded(){return "Please restart the application to apply the new settings.";}
	
	//User password panel
	public String PasswordMakeSure(){ return "Please input password again";}
	/**
	 * The message is meant for the second password entry that PasswordMakeSure asks for.
	 */
	public String PasswordNotEqual(){ return "The password input are not totally matched with previouse one, please input again";}
	/**
	 * MUser and ModiFyUser both return "Modify User" as separate literals.
	 */
	public String MUser(){ return "Modify User";}//pop up dialog user operation
	public String AddNewUser(){ return "Add New User";}
	public String ModiFyUser(){ return "Modify User";}
	public String DeleteUser(){ return "Delete User";}
	public String UserNameInUsed(){ return "This user name is not available, please choose another one";}
	public String FORMATERROR(){ return "The content input are in wrong format, please try again";}
     
	//common modification control
	public String AvailableModification(){ return "Available Modifications";}
	/**
	 * The label shows the entry format as text: names for three languages separated by semicolons,
	 * and items separated by a comma. Parsing happens elsewhere.
	 */
	public String AddNewModificationItem(){ return "New Item (e.g. FR;EN;CN, FR;EN;CN)";}
	public String ADD_TO_LIST(){ return "Add To List";}
	public String Delete(){ return "Delete";}
	public String RESET(){ return "Reset";}
	
	/**
	 * The background labels from here to ArrowBtnBk name one screen area or button kind each, and
	 * end with "Back Ground".
	 */
	public String LoginBK(){ return "Login Dialog Back Ground";}
	public String TablePanelBK(){ return "Table Panel Back Ground";}
	public String BillPanelBK(){ return "Bill Panel Back Ground";}
	public String SalesPanelBK(){ return "Sales Panel Back Ground";}
	public String SettingsPanelBK(){ return "Setting Panel Back Ground";}
	public String CategoryBtnBK(){ return "Category button Back Ground";}
	public String DishBtnBK(){ return "Product button Back Ground";}
	public String FunctionBtnBK(){ return "Function Button Back Ground";}
	public String TableBtnBK(){ return "Table Button Back Ground";}
	public String SelectedTableBtnBK(){ return "Selected Table Button Back Ground";}
	public String NumberBtnBk(){ return "Number Button Back Ground";}
	public String ArrowBtnBk(){ return "Arrow Button Back Ground";}
	
	public String Color(){ return "Color";}
	
	public String IsHideRecordFromOtherWaiter(){ return "Hide ther employees";}
	public String IsDisplayBillInKitchen(){ return "Display bill index in kitchen print";}
	public String IsDisplayWaiterInKitchen(){ return "Display waiter in kitchen print";}
	/**
	 * The settings labels in this group, like the earlier ones, are shown as-is next to their
	 * options.
	 */
	public String IsSavePrintInvoiceWhenBilled(){ return "Print no invoice when billed.";}
	public String TreatPricePromtAsTaxInclude(){ return "Treat price prom as tax include";}
	public String IsShowCustomerFrame(){ return "Show customer frame";}
	public String workOnOnlyUnclosedBills(){return "Combine unclosed bills?";}
	
	/**
	 * The text warns that non-empty bills are deleted automatically if the table is closed first.
	 */
	public String nonEmptyBillFound(){ return "Are you sure to close this table, there's still non empty bill to close first, or they will be deleted automatically.";}
	
	public String FONTSIZE(){ return "Font Size";}
	public String WIDTH(){ return "Width";}
	
	public String COUPON() { return "COUPON"; }
	public String GIFTCARD() { return "GIFT CARD"; }
	/**
	 * activeCode ends with a colon for the code that follows. couponCode has no colon.
	 */
	public String activeCode() { return "Activate Code:"; }
	public String couponCode() { return "Coupon Code"; }
	
	public String isRedeemed() { return "Redeemed"; }
	
	public String InvalidCoupon() { return "Invalid coupon code found!"; }
	public String Copy() { return "Copy"; }
	/**
	 * The message covers a coupon that matches no item on the current bill, while InvalidCoupon
	 * covers a code that is not recognised.
	 */
	public String couponNotApplyToBill() { return "Current bill doesn't contain any item for this coupon to redeem!"; }
	public String AtLeastOneShouldBeSelected() { return "At least one item should be selected to perform this action!";}
	public String printing() { return "Printing.....";}
	public String isWaiterAllowedToDiscount() { return "Employee can give discount";}
	public String isWaiterAllowedToChangePrice() { return "Employee can change price";}
	public String isToCustomer() { return "To customer";}
	public String Login(){ return "Login";} 

	public String ApplyToList(){return "Add Mark";}
	public String ApplyToCategory(){return "Apply/Add Category";}
	
	/**
	 * The value ends with a colon so that the original amount can follow it, for example "penny
	 * rounded from: 10.02".
	 */
	public String getPennyRounded(){ return "penny rounded from:";} 
	
	public String AllSelectedItemWillBeDeleted() {return "Are you sure to delete all selected items?";}
	public String ComboName() {return "Combo Name";}
	public String COMBO() {return "COMBO";}
	public String SEND() {return "SEND";}
	
	public String Position() { return "Position";}
		
	/**
	 * The prompt asks for a refund way, and WholeBillRefund and itemBasedRefund supply wording for
	 * two such ways.
	 */
	public String confirmRefund() { return "Please choose a way to refund:";}
	public String confirmSuspend() { return "Are you sure to suspend?";}
	
	public String REASON(){ return "REASON";}
	
	public String Customer(){ return "Customer";}
	public String Unknow(){ return "Unknow";}
	public String Male(){ return "Male";}
	public String Female(){ return "Female";}
	
	/**
	 * ToMail returns "To Male", and ToFemale returns "To Female".
	 */
	public String ToMail(){ return "To Male";}
	public String ToFemale(){ return "To Female";}
	
	public String AddPrinterFirst(){ return "Please add printers first.";}
	
	/**
	 * The backup and restore captions are abbreviated to "bk" and "conf" to keep the labels short.
	 */
	public String bkMenu(){ return "bk menu";}
	public String restoreMenu(){ return "restore menu";}
	public String bkConfig(){ return "bk conf";}
	public String restoreConfig(){ return "restore conf";}
	
	public String moreOptions(){ return "More...";}
	
	/**
	 * The value ends with "#" so that the batch number can follow, for example "Batch #7".
	 */
	public String barchIndex(){ return "Batch #";}
	public String showOnlyMine(){ return "Show only mine";}
	
	public String today(){ return "TODAY";}
	/**
	 * thisMonth uses <html> and <br> but no <center>, so its two lines follow the component's
	 * default alignment rather than being forced to the centre.
	 */
	public String thisMonth(){ return "<html>THIS<br>MONTH</html>";}
	

	/**
	 * The four captions here are plain upper-case text with no markup.
	 */
	public String SKIP(){ return "SKIP";}
	public String UBER(){ return "UBER";}
	public String FANTUAN(){ return "FANTUAN";}
	public String DOORDASH(){ return "DOORDASH";}
	
	/**
	 * WebMevWaitTime returns the label text exactly as written.
	 */
	public String WebMevWaitTime(){ return "WebMev Max Wait";}
	
	/**
	 * The confirmation speaks only of data generated in training mode, matching the IsTrainingMode
	 * setting label.
	 */
	public String ConfirmDeleteAllRecords() {return "Are you sure you want to delete all data generated in training mode?";}

	public String PrintDuplicatedBill(){return "Print a copy when printing temperal bill";}
	public String AutoLogoutTime() {return "Auto log out";}
	
	public String sendDocument() { return "Send Document";}
	public String inSilentMode() { return "In Silent Mode";}
	
	public String lastyear(){return "Last Year";}
	public String thisyear(){return "This Year";}
	
	/**
	 * The question fits the two answers returned by lastyear and thisyear.
	 */
	public String ThisYearOrLastYear(){return "Generate the document for last year or this year?";}
	
	public String WholeBillRefund() { return "Whole Bill Refund";}
	public String itemBasedRefund() { return "Item Based Refund";}
	
	public String END_SHIFT() { return "END SHIFT";}
	public String STOCK_IN() { return "STOCK IN";}
	/**
	 * The argument is embedded before the question mark, so ConfirmAcceptStockIn("CASH") returns
	 * "Accept this purchase plan and update inventory using CASH?".
	 */
	public String ConfirmAcceptStockIn(String paymentMethod) { return "Accept this purchase plan and update inventory using " + paymentMethod + "?";}
	public String StockInAlreadyCompleted() { return "This purchase plan has already been accepted or is no longer available.";}
	/**
	 * IN_STOCK returns its text with an underscore, while STOCK_IN returns "STOCK IN" with a
	 * space.
	 */
	public String IN_STOCK() { return "IN_STOCK";}
	public String HOLD_ORDER() { return "HOLD ORDER";}
	public String INVENTORY() { return "INVENTORY";}
	public String STATISTIC() { return "STATISTIC";}
	/**
	 * The three pay prefixes end with a hyphen so that a code can be appended, for example
	 * "BOTTLE-" + "12" gives "BOTTLE-12".
	 */
	public String BOTTLE_PAY(){ return "BOTTLE-";}
	public String INSTANT_PAY(){ return "INSTAND-";}
	public String LOTO_PAY(){ return "LOTO-";}	
	
	/**
	 * Bottle_Fee and Clear_Tax return lower-case single words, unlike the upper-case prefixes
	 * above them.
	 */
	public String Bottle_Fee(){return "bottle";}
	public String Clear_Tax(){return "ecotax";}
	
	public String InvalidEmail() { return "Invalid email address!";}

	public String CostPrice(){ return "Cost Price";}
	/**
	 * The caller passes the number without a percent sign, and the method adds it: "32.5" gives
	 * "Current profit margin: 32.5%". An argument that already contains "%" would therefore show
	 * it twice.
	 */
	public String ProfitMarginTooltip(String percentage){ return "Current profit margin: " + percentage + "%";}
	/**
	 * This message is worded for the case where no margin can be worked out from the selling price
	 * entered.
	 */
	public String ProfitMarginUnavailable(){ return "Enter a valid selling price to calculate the profit margin.";}
	public String showProductSale(){ return "Show Product Sale";}
	public String showCategorySale(){ return "Show Category Sale";}
	/**
	 * ReservedBarcode returns the label "Reserved Barcode".
	 */
	public String ReservedBarcode(){ return "Reserved Barcode";}
	
	

}
