/*
 * Supplies fixed French display text for the bar client's dialogs, buttons, column headings and
 * settings screens by implementing each accessor of BarDlgConst with a literal return value. No
 * method reads or writes any field, so calls can come in any order, from any thread, and the same
 * call always gives the same text. Most accessors return plain strings. Several return HTML markup
 * with a line break so that a component able to render HTML shows a two-line centred label. A few
 * take an argument that is joined into the message, three build a new array on every call, and
 * some return fragments whose leading spaces, quotes or trailing punctuation only make sense once
 * joined to other text.
 */
package org.fentaro.client.platform.bar.i18n;

/**
 * Holds no state, so a single instance can be shared everywhere; every result comes from a
 * literal, from the method's own argument, or from other accessors of this class.
 */
public class BarDlgConst0 implements BarDlgConst {
    /**
     * The literal contains non-ASCII characters such as the em dash and accented letters, so the
     * source file must be read with the encoding it was saved in, or these labels will show
     * garbled characters.
     */
    @Override public String ClosedSaleReadOnly() {
        return "Vente fermée — lecture seule. Appuyez sur Quitter pour revenir à la caisse."; }
    @Override public String BarcodeLink()              { return "Lien"; }
    /**
     * Returned as one sentence with no markup or line breaks, so any wrapping depends on the width
     * of the component that shows it.
     */
    @Override public String BarcodeLinkHelp() {
        return "Après avoir scanné le code-barres principal, le caissier peut choisir le produit d'origine ou un produit lié ci-dessous."; }
    @Override public String BarcodeLinkPrompt() {
        return "Scannez le code-barres du produit à lier :"; }
    @Override public String BarcodeLinkedProducts()    { return "Produits liés"; }
    /**
     * Builds the result by plain string concatenation of the fixed prefix and the argument. For
     * example, code 0123 gives "Aucun produit trouvé pour le code-barres : 0123". A null code is
     * turned into the four letters null by Java's concatenation rules rather than causing an
     * exception.
     */
    @Override public String BarcodeProductNotFound(String code) {
        return "Aucun produit trouvé pour le code-barres : " + code; }
    @Override public String BarcodeProductDeleted() {
        return "Produit introuvable"; }
    @Override public String BarcodeUnlink()            { return "Supprimer le lien"; }
    /**
     * Title of the shared-barcode choice; it is meant to go with BarcodeChoicePrompt below, which
     * asks which product to add.
     */
    @Override public String BarcodeChoiceTitle()       { return "Code-barres partagé"; }
    @Override public String BarcodeChoicePrompt() {
        return "Choisissez le produit à ajouter :"; }
    /**
     * The VipAccount accessors from here down to VipAccountPrintFailed return labels, column
     * headings and status messages for an account detail view. Each returns its own literal and
     * none depends on another.
     */
    @Override public String VipAccountDetailTitle()    { return "Détail du compte"; }
    @Override public String VipAccountClient()         { return "Client"; }
    @Override public String VipAccountNumber()         { return "No VIP"; }
    @Override public String VipAccountInvoice()        { return "Facture"; }
    @Override public String VipAccountDebt()           { return "Dette"; }
    @Override public String VipAccountRepayment()      { return "Remboursement"; }
    @Override public String VipAccountBalance()        { return "Solde"; }
    @Override public String VipAccountLoading()        { return "Chargement des opérations…"; }
    @Override public String VipAccountShowAll()        { return "Afficher toutes les opérations"; }
    @Override public String VipSortByName()            { return "Trier par nom (A–Z)"; }
    @Override public String VipAccountTotalDebts()     { return "Total des dettes"; }
    @Override public String VipAccountTotalRepayments(){ return "Total des remboursements"; }
    @Override public String VipAccountCurrentBalance() { return "Solde actuel"; }
    /**
     * Returns a lower-case word, unlike the capitalised headings around it, so it reads as a word
     * inside a longer line rather than as a heading of its own.
     */
    @Override public String VipAccountFee()            { return "frais"; }
    /**
     * Starts with an upper-case warning word followed by an em dash, so the message stands out
     * when shown next to the plain balance labels above.
     */
    @Override public String VipAccountDifferenceWarning(){ return "ATTENTION — Écart avec le solde du compte"; }
    /**
     * Lower case for the same reason as VipAccountFee: it is a single word that fits inside a
     * longer line.
     */
    @Override public String VipAccountValue()          { return "compte"; }
    @Override public String VipAccountVerified() {
        return "Solde vérifié avec le compte client."; }
    @Override public String VipAccountLoadFailed() {
        return "Impossible de charger le détail du compte."; }
    @Override public String VipAccountPrintFailed() {
        return "L’impression a échoué."; }
    /**
     * Generic word that can serve as the title of any error message returned by this class.
     */
    @Override public String Error() { return "Erreur"; }
    @Override public String CloseBatchFirst() {
        return "Veuillez d'abord fermer le lot, puis réessayer."; }
    @Override public String foundUnclosedTable() {
        return "Action non autorisée avec les tables non fermées."; }
    @Override public String createComboMenu() {
        // Starts with a space, so text placed directly in front of it needs no separator of its
        // own.
        return " Voulez-vous créer un CompboMenu pour cela?"; }
    @Override public String ComboMenu() { return "Menu Combiné"; }
    /**
     * The trailing ellipsis is part of the returned text and is not added anywhere else in this
     * class.
     */
    @Override public String CATEGORIES() { return "Category..."; }
    @Override public String nothingToMove() {
        return "rien trouvé pour bouger."; }
    @Override public String AtLeastTwoTableShouldBeSelected() {
        return "Deux tableaux doivent être sélectionnés."; }
    /**
     * Wraps the words in html, center and br tags so that a component which renders HTML text
     * shows "AUTRE" above "TABLE", centred. Shown as plain text, the tags would appear exactly as
     * typed. The same pattern is used by every accessor below whose literal starts with <html>.
     */
    @Override public String ChangeTable() { return "<html><center>AUTRE<br>TABLE</center></html>"; }
    @Override public String InvoiceIdx() { return "Invoice"; }
    /**
     * Returns a single number sign, used as a short column heading, in contrast to InvoiceIdx just
     * above.
     */
    @Override public String OrderIdx() { return "#"; }
    @Override public String confirmMsgOfMovingTable() {
        // Ends with "#" and no space, so a table number appended directly gives, for example,
        // "Déplacer vers : #12".
        return "Déplacer vers : #"; }
    @Override public String discountIsRemoved() {
        return "La remise sur la facture sera supprimée!"; }
    /**
     * Starts with a space so that it can be joined directly after a name or amount. For example,
     * "10%" + Applied() gives "10% est appliqué".
     */
    @Override public String Applied() { return " est appliqué"; }
    @Override public String VoidReason()  { return "REASONS"; }
    @Override public String ComboCreated() {
        return "La règle est créée avec succès!"; }
    /**
     * Begins with a period and a line break, then ends with a line break, so it continues a
     * message that comes before it and leaves the next part on a line of its own.
     */
    @Override public String giveAName() {
        return ".\n Pour créer cette règle, veuillez entrer un nom et cliquez sur OK. \n"; }
    /**
     * Begins with a closing quote and a comma, matching the opening quote at the end of
     * IfContains. Joined as IfContains() + "Bière" + willDiscount() + "2$", the result is "Si
     * contient: 'Bière', ALORS remise 2$", with the quotes correctly paired.
     */
    @Override public String willDiscount() {
        return "', ALORS remise "; }
    /**
     * Ends with an opening quote, so the text joined after it must be followed by willDiscount or
     * another closing quote to keep the quotes balanced.
     */
    @Override public String IfContains() { return "Si contient: '";}
    @Override public String BatchClosedSuccefully() { return "Fermeture du lot réussie!"; }
    @Override public String cleanTheBatch() { return "Voulez-vous vraiment fermer le lot?";    }
    /**
     * Starts with a space so that a count can go in front of it, for example 3 + itemAdded() gives
     * "3 élément a été ajouté". The noun stays singular whatever the count.
     */
    @Override public String itemAdded() {
        return " élément a été ajouté"; }
    @Override public String IgnorePrinterError() {
        // Built from two literals joined with + so the long message fits on two source lines. It
        // starts with a space so that a printer name can be placed directly in front of it.
        return " erreur d'imprimante! Voulez-vous ignorer le message d'erreur? si choisissez ignorer," +
                " l'avertissement ne s'affichera pas avant la sortie de l'application." ; }
    @Override public String OK() { return "OK"; }
    @Override public String Cancel() { return "Annuler"; }
    @Override public String ChangeDate()  { return "CHANGER LA DATE"; }
    @Override public String ViewDetail()  { return "VOIR DETAIL"; }
    @Override public String Close() { return "Fermer"; }
    @Override public String Tip() { return "Pour"; }
    @Override public String ServiceFee() { return "Servicd Fee"; }
    @Override public String Serv() { return "Serv"; }
    /**
     * Another two-line HTML button label; the double space before the br tag is part of the
     * returned text.
     */
    @Override public String SERVICEFEE() { return "<html><center>FRAIS DE  <br>SRIVICE</center></html>";}
    @Override public String ServiceFeeNotice()  {  return "Veuillez entrer la montant des frais de service"; }
    @Override public String Changes() { return "Monnaie";}
    @Override public String AddToTip() { return "Ajouter Pourboire"; }
    @Override public String Status() { return "Statut"; }
    @Override public String Apply() { return "Appliquer";    }
    @Override public String PRINT() { return "Imprimer"; }
    /**
     * The five Enter...Payment accessors return prompts that differ only in the payment type
     * named. Each returns its own literal, so changing one prompt does not change the others.
     */
    @Override public String EnterCashPayment() { return  "Entrer au Paiement En liquide";  }
    @Override public String EnterDebitPayment() { return "Entrer au  Paiement En Débit";  }
    @Override public String EnterVisaPayment() { return "Entrer au  Paiement Par Visa";  }
    @Override public String EnterMasterPayment() { return "Entrer au  Paiement Par Master";  }
    @Override public String EnterOtherPayment() { return "Entrer à Un Autre Paiement"; }
    /**
     * HTML button label, shown on two centred lines as described for ChangeTable.
     */
    @Override public String ChangeMode() { return "<html><center>CHANGER<br>LE MODE</center></html>"; }
    @Override public String AddTable() { return "AJOUTER"; }
    @Override public String BILLINGHISTORY() { return "<html><center>HISTORIQUE<br>DES VENTES</center></html>"; }
    @Override public String OpenDrawer() { return "<html><center>OUVRIR<br>CAISSE</center></html>"; }
    /**
     * Two-line HTML label for the whole-bill discount button. The plain-text DISCOUNT_BILL and the
     * notice VolumnDiscountNotice below are separate literals, so all three must be kept in step
     * by hand.
     */
    @Override public String VolumnDiscount() { return "<html><center>REMISE<br>FACTURE</center></html>"; }
    @Override public String DISCOUNT_BILL() { return "FACTURE DISCOUNT"; }
    @Override public String VolumnDiscountNotice() { return "Il va remiser la facture entière"; }
    @Override public String WaiterReport() { return "Document"; }
    @Override public String Reservation() { return "RESERVATION"; }
    @Override public String Report() { return "RAPPORT"; }
    @Override public String MENU() { return "MENU"; }
    @Override public String CheckOut() { return "DECONNEXION"; }
    @Override public String WORK_LOG() { return "JOURNAL"; }
    @Override public String Menu() { return "Menu"; }
    @Override public String Language1() { return "Langue1"; }
    @Override public String Language2() { return "Langue2"; }
    @Override public String Language3() { return "Langue3"; }
    @Override public String DSPINDEX() { return "Pos"; }
    @Override public String PRICE() { return "Prix"; }
    /**
     * Two-line HTML label. The shorter plain EXACT accessor further down is a separate literal.
     */
    @Override public String EXACT_AMOUNT() { return "<html><center>MONTANT<br>EXACTE</center></html>"; }
    @Override public String CASH() { return "MONNAIE";}
    @Override public String PAY() { return "PAYER"; }
    /**
     * This HTML label and the others down to VOID_ORDER follow the same two-line centred pattern.
     * Plain-text forms such as VOID_ITEM sit alongside them and have no markup.
     */
    @Override public String REMOVEITEM() { return "<html><center>ENLEVER<br>ARTICLE</center></html>";    }
    @Override public String VOID_ITEM() { return "VIDER ARTICLE"; }
    @Override public String SPLIT_BILL() { return "<html><center>DIVISER<br>FACTURE</center></html>";}
    @Override public String Modify() { return "Modifier";    }
    @Override public String BillInfo() { return "<html><center>FACTURE<br>PIED INFO</center></html>";    }
    @Override public String BillFootInfo() { return "Info de Pied de Facture";  }
    @Override public String ChangePrice() { return "<html><center>CHANGER<br>PRIX</center></html>"; }
    /**
     * A plain prompt with no markup. The HTML ChangePrice label and the upper-case CHANGEPRICE are
     * separate literals for the same action.
     */
    @Override public String ChangePriceNotice() {
        return "Veuillez taper un prix different"; }
    @Override public String CHANGEPRICE() { return "CHANGER PRIX";}
    @Override public String QTY() { return "QTY"; }
    @Override public String QTYNOTICE() { return "Veuillez taper un nombre"; }
    /**
     * HTML form of the item-discount label. DISCITEM returns the same words with no markup, for
     * places that show plain text.
     */
    @Override public String DISC_ITEM() { return "<html><center>REMISE<br>ARTICLE</center></html>";}
    @Override public String DISCITEM() { return "REMISE ARTICLE"; }
    @Override public String DISC_ITEMNotice()  { return "Il va remiser un article sélectionné"; }
    @Override public String TEMPORARY_BILL() { return "<html><center>FACTURE<br>TEMPORAIRE</center></html>"; }
    @Override public String DEBIT() { return "DÉBIT"; }
    @Override public String CREDIT() { return "CREDIT"; }
    @Override public String VISA() { return "VISA"; }
    @Override public String MASTER() { return "MASTER"; }
    @Override public String CANCEL_ALL() { return "<html><center>ANNULER<br>TOUS</center></html>"; }
    @Override public String VOID_ORDER() { return "<html><center>VIDER<br>ORDRE</center></html>"; }
    @Override public String SETTINGS() { return "RÉGLAGE"; }
    @Override public String RETURN() { return "RETOURNER"; }
    @Override public String MORE() { return "PLUS"; }
    @Override public String EQUL_BILL() { return "EGALER FACTURE";  }
    @Override public String FAST_DISCOUNT() { return "DISCOUNT RAPIDE";   }
    @Override public String QUICK_OPEN() { return "OUVRIR RAPIDEMENT";   }
    @Override public String MODIFY() { return "MODIFIER";  }
    @Override public String DISC_VOLUMN() { return "REMISE VOLUMN";  }
    @Override public String PRINTER() { return "IMPRIMANTE"; }
    /**
     * Asks the user to select exactly one article and try again.
     */
    @Override public String OnlyOneShouldBeSelected() {
        return "Assurez que seulement un article est sélectionné, ensuite ressayez."; }
    @Override public String InvalidInput() {
        return "Ce que vous tapez est invalide pour cette fonction"; }
    /**
     * Long mode message in a single literal with no line breaks; USE_MODE below is its counterpart
     * for the normal operating mode.
     */
    @Override public String ADMIN_MODE() {
        return "Système est dans le mode de réglage! Cliquez sur le bouton de déconnecter pour retourner au mode d'utilisateur"; }
    @Override public String USE_MODE() {
        return "Système est dans le mode de fonctionnement!"; }
    @Override public String DuplicatedInput() {
        return "Trouve un Nom doublé! veuillez choisir un autre nom";}
    @Override public String NoBillSeleted() {
        // Two literals joined with + into one sentence; the space at the end of the first literal
        // keeps the words apart after joining.
        return "Ne trouve aucune facture pour diviser l'article. Veuillez sélectionner au moins une facture " +
                "avant de relacher le bouton.";
    }
    @Override public String NotPayYet() {
        return "Remboursement est valide seulement pour les factures déjà payées"; }
    @Override public String AlreadyRefund()  {
        // Ends with a colon and a space so that a value can be appended directly, for example the
        // amount or reference of the earlier refund.
        return "Cette facture est déjà remboursée, êtes-vous sur de faire un autre remboursement?déjà remboursée: "; }
    @Override public String UnSendRecordFound() {
        // One sentence asking that all dishes be sent to the kitchen before the action goes ahead.
        return "Des records non envoyé sont trouvés! Veuillez assurez-vous que tous les plats sont envoyés à la cuisine avant cette action"; }
    @Override public String Colon()  { return ":"; }
    @Override public String Operator()  { return "EMPLOYE"; }
    @Override public String TABLE()  { return "TABLE"; }
    @Override public String BILL()  { return "FACTURE"; }
    @Override public String Bill()  { return "Facture"; }
    @Override public String UnSavedRecordFound() {
        return "Vous assurez-vous de diviser cette facture sans envoyer une nouvelle? Des records non envoyé vont être supprimés"; }
    @Override public String COMFIRMDELETEACTION() { return "Êtes-vous sûr de vouloir supprimer la sélection?"; }
    @Override public String COMFIRMDELETEACTION2() { return "Êtes-vous sûr de le retirer de la liste?"; }
    @Override public String COMFIRMDELETECATEGORY() {
        return "Êtes-vous sûr de enveler la catégorie entière? Les menus dedans vont être envelés! ";  }
    @Override public String COMFIRMLOSTACTION() {
        return "Êtes-vous sûr de ne pas envoyer ou enregistrer de nouveau contenu?"; }
    @Override public String COMFIRMCLEARMONEYRECEIVED() {
        // Two literals joined with +; the space after the question mark in the first keeps the two
        // sentences apart.
        return "Cette facture est partiellement payée! Voulez-vous annuler tout l'argent payé avant de quitter cette interface? " +
                "(Si vous payez avec une carte-cadeau, vous devez appeler le responsable pour le remboursement!)"; }
    @Override public String PURCHASE_PLAN_OPTIONS() {
        // Contains br tags but no opening html tag, unlike the button labels. It therefore only
        // breaks into lines when the text is shown as HTML, and shown as plain text the tags
        // appear as typed.
        return "Le système a créé le plan d'achat à partir de la liste.<br>Vous pouvez cliquer sur «COMMANDE» pour le modifier, <br>ou choisir de l'imprimer ou de l'envoyer à l'adresse courriel ci-dessous.:"; }
    @Override public String REFUND_PLAN_OPTIONS() {
        // Built on the same pattern as PURCHASE_PLAN_OPTIONS, with the refund wording; the two
        // literals are separate and must be changed together.
        return "Le système a créé le plan de rembourser à partir de la liste.<br>Vous pouvez cliquer sur «REMBOURSER» pour le modifier, <br>ou choisir de l'imprimer ou de l'envoyer à l'adresse courriel ci-dessous.:"; }
    @Override public String ConfirmPayAgain() {
        return "Cette facture a déjà été clôturée ! Êtes-vous sûr de vouloir changer le mode de paiement ?"; }
    /**
     * Appends the payment method after the colon and space. For example, "VISA" gives "Mode de
     * paiement modifié avec succès : VISA". A null argument becomes the letters null.
     */
    @Override public String PaymentMethodChanged(String paymentMethod) {
        return "Mode de paiement modifié avec succès : " + paymentMethod; }
    @Override public String PaymentMethodChangeFailed() {
        return "Échec de la modification du mode de paiement. Veuillez rouvrir la facture et réessayer."; }
    @Override public String ClosedBillCantVoid() {
        return "Cette facture est fermée, vous ne pouvez plus vider cet ordre ."; }
    @Override public String ConvertClosedBillBack() {
        return "Cette facture est déjà imprimée，etes-vous sur que créer une nouvelle facture?"; }
    @Override public String SetCatogoryFirst() {
        return "Veuillez etablir la catégorie en premier"; }
    @Override public String SendItemCanNotModify() {
        return "C'est interdit de modifier car cet article est déjà envoyé."; }
    @Override public String reCeivedMoneyNotEnough() {
        return "Pas assez d'argent, êtes-vous sur de fermer la facture?"; }
    @Override public String LeftMoney() { return "De la dernière session"; }
    @Override public String UnSavedContentWillBeLost() {
        return "Le contenu non enregistré sera perdu"; }
    @Override public String NoNewSelectionToCancel() { return "Aucune nouvelle sélection à annuler!"; }
    @Override public String Due() { return "Due"; }
    @Override public String OPENTIME() { return "Temps d'ouverture"; }
    @Override public String EndTime() { return "Temps de fermeture"; }
    @Override public String EXACT() { return "EXACT"; }
    /**
     * BillPageRow and BillPageCol end with a colon, so an input field or number can follow on the
     * same line.
     */
    @Override public String BillPageRow() { return "Facture rangée de disposition:"; }
    @Override public String BillPageCol() { return "Facture colonne de disposition:"; }
    /**
     * The Is... accessors from here on return labels for on/off settings. Each is an independent
     * literal and none reads the setting it names.
     */
    @Override public String IsTrainingMode() {  return "Le mode de formation"; }
    @Override public String IsSingleUser() {  return "Le mode de utilisateur singulier"; }
    @Override public String IsTaxNotAllowDiscount() { return "Le prix ne affectée pas Le taxe"; }
    @Override public String IsServiceFeeAffectTax() {  return "Frais de service va affecter de le taxe"; }
    @Override public String IsBuffetMode() {  return "Mode de buffet"; }
    @Override public String IsFastFoodMode() {  return "Mode de counter"; }
    @Override public String IsPrintBillWhenPay() {  return "Imprimer la facture automatiquement en payant"; }
    /**
     * Labels for the time and host settings below are plain literals; the values the user enters
     * are not part of this class.
     */
    @Override public String StartTimeOfDay() {  return "Heure de départ"; }
    @Override public String PrinterMinReachTime() {  return "Le temps d'attend"; }
    @Override public String ServerHost() {  return "Hote serveur"; }
    @Override public String DBHost() {  return "DB host"; }
    @Override public String PrinterError() {
        return " printer got some error! Please fix it then restart AikaPos.";
    }
    @Override public String PrinterSettingError() {
        return "ATTENTION! Une erreur s'est produite quand l'impression est terminée, veuillez inspecter l'imprimante et essayer encore une fois"; }
    @Override public String NoSerialPrinterFound() {
        return "no printer found! please connect the printer to the first serial port.";
    }
    @Override public String NoComPortFound() {
        return "no com ports found! please check the printer connection and com driver.";
    }

    /**
     * Start of the column headings and short labels used in the bill and product tables; several
     * are abbreviations kept short to fit narrow columns.
     */
    @Override public String OtherPay() { return "PLATEFORME"; }
    @Override public String ProdNumber() { return "Id"; }
   @Override public String ProdName() { return "Nom";    }
   @Override public String Count() { return "QTY"; }
   @Override public String ItemTypes() { return "Types"; }
   @Override public String Price() { return "Prix"; }
   /**
    * Short heading for the subtotal column; the abbreviation keeps it narrow.
    */
   @Override public String Subtotal() { return "Sout"; }
   @Override public String Total() { return "Total"; }
   @Override public String PricePomp() { return "Pompe de prix";    }
   @Override public String MenuPomp() { return "Pompe de menu";    }
   @Override public String ModifyPomp() { return "Pompe de modification";    }
   @Override public String Discount() { return "Rab"; }
   @Override public String Receive() { return "Recu";}
   @Override public String comment() { return "Comment"; }
   @Override public String OpenTime() { return "Temps d'ouverture"; }
   @Override public String Change() { return "Changer"; }
   @Override public String AddBill() { return "AJOUTER";}
   @Override public String PrintAll() { return "Imprimer tout"; }
   /**
    * PrintOneBill and PrintOneInvoice are separate upper-case labels for printing a single bill
    * and a single receipt.
    */
   @Override public String PrintOneBill() { return "FACTURE SINGULIERE"; }
   @Override public String PrintOneInvoice() { return "RECU SINGULIER"; }
   @Override public String EqualBill() { return "EGALER FACTURE"; }
   @Override public String SplitItem() { return "DIVISER ARTICLE";    }
   @Override public String MoveItem() { return "DEPLACER ARTICLE";  }
   @Override public String CombineAll() { return "COMBINIER LES TOUS";    }
   @Override public String UnCombine()  { return "DEFAIRE COMBINER"; }
   @Override public String Refund()  { return "REMBOURSER"; }
   @Override public String RefundNotice() {
        return "Plaire importer combien combiner"; }
   /**
    * SuspendAll, SUSPEND and CancelAll return separate upper-case button texts, so each can be
    * changed without touching the others.
    */
   @Override public String SuspendAll() { return "TOUT METTRE EN ATTENTE"; }
   @Override public String SUSPEND() { return "EN ATTENTE";  }
   @Override public String CancelAll()  {return "ANNULER TOUT";}

   @Override   public String ProdCodeLength() { return "ProdCodeLength";}
   @Override public String Shoestring() { return "shoeString";}
   @Override public String Size() { return "Taille";}
   /**
    * Returns a new six-element array on every call, so a caller may change or sort the result
    * without affecting later calls. The order is Size1 through Size6.
    */
   @Override public String[] Sizes() { return new String[] {"Size1", "Size2", "Size3", "Size4", "Size5", "Size6"};    }
   /**
    * Returns a new six-element array of pack multipliers on every call, in the order x1, x2, x4,
    * x6, x8, x12. Callers that pair these with the entries of Sizes by index rely on both arrays
    * having six entries.
    */
   @Override public String[] Packs() { return new String[] {"x1", "x2", "x4", "x6", "x8", "x12"};  }
   @Override public String Name() { return "Nom";    }
   /**
    * The limit of five characters appears only in the label text; this class does not enforce it.
    */
   @Override public String TableName() { return "Nom De Table (Max 5 chars)";   }
   @Override public String IPAddress() { return "Location";   }
   @Override public String Categary() { return "Catégorie";}
   @Override public String CreateTime() { return "Create Temps"; }
   @Override public String PrinterSupport() { return "Printer Support"; }
   @Override public String WeeksToWarn() { return "Weeks to Warn:"; }

   /**
    * Labels for the report screens; FROM and TO give the two ends of a date range.
    */
   @Override public String SaleReport() {  return "Rapport Des Ventes"; }
   @Override public String SalesHistory() { return "Historique des ventes"; }
   @Override public String FROM() { return "De"; }
   @Override public String TO() { return "A"; }
   @Override public String Code() { return "Code:";    }
   @Override public String PHOTO() {  return "Ajouter Photo...";    }
   @Override public String LASTNAME() { return "Nom";    }
   @Override public String FIRSTNAME() { return "Prénom";   }
   @Override public String DISPLAYAS() { return "Langue";    }
   @Override public String NICKNAME() { return "Surnom";    }
   @Override public String JOB() { return "Titre";  }
   @Override public String RELATION() { return "Relation...";   }
   @Override public String IS_LADY() { return "Est dame";  }
   @Override public String PASSWORD() { return "Mot de passe";  }
   @Override public String Anniversary1() { return "Anniversary1";    }
   @Override public String Anniversary2() { return "Anniversary2";    }
   @Override public String JOIN_TIME() { return "Joindre Temps"; }
   @Override public String ADDRESS() { return "Addresse";  }
   @Override public String PHONE() { return "Phone"; }
   @Override public String MOBILE() { return "Cell";   }
   @Override public String EMAIL() { return "Email ";   }
   @Override public String SALARY() { return "Salaire";   }
   @Override public String WEBPAGE() { return "Page Web";   }
   /**
    * Builds a new two-element array on each call from Anniversary1() and Anniversary2(), in that
    * order. A subclass that overrides either of those methods therefore changes this array too,
    * without overriding this method.
    */
   @Override public String[] ANNIVERSARYTYPE() { return new String[] {Anniversary1(), Anniversary2()};   }
   @Override public String GENERAL() { return "CARTE DE EMPLOYEE";   }
//   the following are for the employee manager
   @Override public String EmployeeInfo() { return "EMPLOYEES"; }
   @Override public String JobTitle() { return "Titre"; }
   @Override public String NickName() { return "Surnom";   }
   @Override public String Cellphone() { return "Cell Phone";   }
   @Override public String PhoneNum() { return "Home Phone";   }
   @Override public String HomeAddress() { return "Addr de Maison";   }
   @Override public String MailAddress() { return "Email";   }
   @Override public String Account() { return "Compte";   }
   @Override public String CompName() { return "Organisation"; }
   @Override public String CompAddress() { return "Addresse";  }
   @Override public String CompTel() {return "Tell";   }
   @Override public String CompFax() { return  "Fax";   }
   @Override public String QQ() { return "IMS";   }
   @Override public String MainPage() { return "Web Page";   }
   @Override public String Sex() { return "Genre";   }
   /**
    * The remaining employee-manager labels, down to Supplier, are independent literals with mixed
    * capitalisation, returned as they stand.
    */
   @Override public String Time() { return "le temps";  }
   @Override public String Salary() { return "Salary";   }
   @Override public String Allowances() {return "Indemnités";   }
   @Override public String TaxNumber1()  { return "Tax1";   }
   @Override public String IDCARD()   { return "Carte d'identité";    }
   @Override public String BIRTHDAY()  { return "Anniversaire";    }
   @Override public String TaxNumber2()  { return "Tax2";   }
   @Override public String Type()  { return "Catégorie";   }
   @Override public String Note()  { return "Remarque";   }
   @Override public String Add() { return "Ajouter";   }
   @Override public String WorkRecs()  { return "Journal de travail";   }
   @Override public String MoneyInBox()  { return"Argent restant";   }
   @Override public String Calculate()  { return"Calculer";   }
   @Override public String Profit()  { return"Profit";   }
   @Override public String Product() { return "Produit";  }
   @Override public String InputRecs()  { return"Enregistrements d'entrée";   }
   @Override public String Supplier()  { return  "Fournisseur";   }
    //employee user login
    @Override public String PasswordMakeSure() { return "Veuillez tapez mot de passe encore"; }
    @Override public String PasswordNotEqual() {
        return "La saisie du mot de passe ne correspond pas totalement à la précédente, veuillez saisir à nouveau"; }
    /**
     * MUser and ModiFyUser return the same text but are separate literals, so changing one does
     * not change the other.
     */
    @Override public String MUser() { return "Modifier Utilisateur"; }
    @Override public String AddNewUser() { return "Ajouter nouveau utilisateur"; }
    @Override public String ModiFyUser() { return "Modifier Utilisateur"; }
    @Override public String DeleteUser() { return "Supprimer Utilisateur"; }
    @Override public String UserNameInUsed() {
        return "Ce nom d'utilisateur n'est pas disponible, veuillez en choisir un autre."; }
    @Override public String FORMATERROR() {
        return "Le contenu entré est dans un format incorrect, veuillez réessayer.";
    }
    @Override public String AvailableModification() { return "Modifications disponibles";  }
    /**
     * The example inside the text shows the expected input: translations of one entry separated by
     * semicolons, with a comma between entries.
     */
    @Override public String AddNewModificationItem() { return  "Nouveau article (e.g. FR;EN;CN;IT, FR;EN;CN;IT)"; }
    @Override public String ADD_TO_LIST() { return "Ajouter à la liste"; }
    @Override public String Delete() { return  "Supprimé"; }
    @Override public String RESET() {  return "Réinitialiser"; }
    //   customize background windows.
    @Override public String LoginBK() { return "Fond de boite de dialogue de connexion";}
    @Override public String TablePanelBK() { return "Fond de panneau de table";}
    @Override public String BillPanelBK() { return "Fond de panneau de facture";}
    @Override public String SalesPanelBK() { return "Fond de panneau de vente";}
    @Override public String SettingsPanelBK() { return "Fond de panneau de réglage";}
    @Override public String CategoryBtnBK() { return "Fond de panneau de Catégorie";}
   @Override public String DishBtnBK() { return "Fond de bouton de plat";}
   @Override public String FunctionBtnBK() { return "Fond de bouton de fonction";}
    @Override public String TableBtnBK() { return "Fond de bouton de table";}
   @Override public String SelectedTableBtnBK() { return "Fond de bouton de table sélectionné";}
   @Override public String NumberBtnBk() { return "Fond du bouton numérique";}
   @Override public String ArrowBtnBk() { return "Fond du bouton flèche";}
   @Override public String Color()  { return  "Couleur";}
   @Override public String IsHideRecordFromOtherWaiter() { return "Cacher les enregistrements d'autre"; }
   @Override public String IsDisplayBillInKitchen() { return "Afficher l'index des factures dans la cuisine"; }
   @Override public String IsDisplayWaiterInKitchen() { return "Afficher employé dans l'imprimeur de la cuisine"; }
   @Override public String IsSavePrintInvoiceWhenBilled() { return "N'imprimer aucune facture lorsque facturé."; }
    /**
     * Label for the setting that treats the price prompt as tax-included; it is a literal like the
     * other setting labels.
     */
    @Override public String TreatPricePromtAsTaxInclude() { return "Traiter le prixprom en tant que taxe incluent"; }
    @Override public String IsShowCustomerFrame() { return "Afficher le cadre client"; }
   /**
    * Question offering to apply the action only to the bills that are not yet closed.
    */
   @Override public String workOnOnlyUnclosedBills() {
        return "Certaines factures sont déjà fermés, voulez-vous agir sur les factures non fermée."; }
   @Override public String nonEmptyBillFound() {
        return "Êtes-vous sûr de fermer cette tableau, il n'y a toujours pas de facture vide à fermer en premier, ou ils seront automatiquement."; }
    @Override public String FONTSIZE() { return "Taille De Police"; }
    @Override public String WIDTH() { return "LARGEUR"; }
    @Override public String COUPON() { return "COUPON"; }
    @Override public String GIFTCARD() { return "CARTE DE CADEAU"; }
    @Override public String activeCode() { return "Code atif:"; }
    @Override public String couponCode() { return "Code de Coupon"; }
    @Override public String isRedeemed() { return "Racheté"; }
    @Override public String InvalidCoupon() {  return "Code de coupon invalide trouvé!"; }
    @Override public String Copy() { return "Copier"; }
    /**
     * Shown when a coupon finds nothing in the current bill to apply to.
     */
    @Override public String couponNotApplyToBill() {
        return "La facture en cours ne contient aucun élément à utiliser pour ce coupon!"; }
    @Override public String AtLeastOneShouldBeSelected() {
        return "Au moins un article doit être sélectionné pour effectuer cette action!"; }
    @Override public String printing() {
        return "Imprimer....."; }
    /**
     * Labels for the permission settings that decide whether staff may give discounts or change
     * prices.
     */
    @Override public String isWaiterAllowedToDiscount()   { return "Employeé peut donner un réduction"; }
    @Override public String isWaiterAllowedToChangePrice()   { return "Employé peut changer prix"; }
    @Override public String isToCustomer() {
        return "A client"; }
    /**
     * Ends with a colon and no trailing space, so a balance joined straight after it needs its own
     * leading space.
     */
    @Override public String CurrentBalanceMsg() {
        return "Le solde actuel du compte est:"; }
    @Override public String History() { return "Histoire"; }
    @Override public String Balance() { return "Équilibre"; }
    @Override public String Employee() { return "Employée"; }
    @Override public String ActionNotAllowed() {
        return "Action non autorisée dans l'état actuel!";  }
    @Override public String OrgonizeCommands()  { return "Organiser les commandes"; }
    @Override public String RestartNeeded() {
        return "Veuillez redémarrer l'application pour appliquer les nouveaux paramètres.";
    }
    @Override public String Login() {  return "S'identifier"; }
    @Override public String ApplyToList() {
        return  "Appliquer à la liste"; }
    @Override public String ApplyToCategory()  {
        return  "Appliquer au groupe"; }
    /**
     * Ends with a colon and no space, like CurrentBalanceMsg, so a value appended directly sits
     * right against it.
     */
    @Override public String getPennyRounded() { return "penny arrondi de:" ;}
    @Override public String AllSelectedItemWillBeDeleted() {
        return  "Êtes-vous sûr de vouloir supprimer tous les éléments sélectionnés?"; }
    @Override public String ComboName() { return  "Nombre de la combo"; }
    @Override public String COMBO()  { return  "COMBO"; }
    @Override public String SEND()  { return  "ENVOYER"; }
    @Override public String Position()  { return  "Position"; }
    /**
     * The literal ends with a full-width colon followed by a space, and that character is returned
     * exactly as written.
     */
    @Override public String confirmRefund()  { return  "Veuillez choisir une méthode de remboursement ："; }
    @Override public String confirmSuspend()  { return  "Êtes-vous sûr de vouloir suspendre?"; }
    @Override public String REASON()  { return  "RAISON"; }
    @Override public String Customer() { return  "Client"; }
    @Override public String Unknow() { return  "Inconnu"; }
    @Override public String Male() { return  "Homme"; }
    @Override public String Female() { return  "Femme"; }
    @Override public String ToMail() { return  "2 Homme"; }
    @Override public String ToFemale() { return  "2 Femme"; }
    /**
     * Asks the user to add printers first, before the action can go ahead.
     */
    @Override public String AddPrinterFirst() { return  "Veuillez d'abord ajouter des imprimantes."; }
    /**
     * Short labels for the menu and configuration backup and restore actions; the arrow in the
     * restore labels is part of the literal.
     */
    @Override public String bkMenu() { return  "bk menu"; }
    @Override public String restoreMenu() { return  "menu <--"; }
    @Override public String bkConfig() { return  "bk conf"; }
    @Override public String restoreConfig() { return  "conf <--"; }
    @Override public String moreOptions() { return  "plus..."; }
    @Override public String barchIndex() { return  "Batch #"; }
    @Override public String showOnlyMine() { return  "Afficher uniquement le mien"; }
    @Override public String today() { return  "aujourd'hui"; }
    @Override public String thisMonth() { return  "ce mois-ci"; }

    /**
     * These four accessors return upper-case platform labels that are the same in every language,
     * unlike most accessors in this class.
     */
    @Override public String SKIP() { return  "SKIP"; }
    @Override public String UBER()  { return  "UBER"; }
    @Override public String FANTUAN() { return "FANTUAN"; }
    @Override public String DOORDASH() { return "DOORDASH"; }


    /**
     * Returns an English message even in this French class; the text is fixed and takes no detail
     * from the exception.
     */
    @Override public String exceptionWhenSendingOutRequestForSignatureDigitalCertificate() { return "Exception happend when sending request for signature digital certificate!"; }
    @Override public String WebMevWaitTime() { return "Temps d'attente maximum WebMev"; }

  /**
   * Confirmation before deleting all data produced in training mode; the accessor only supplies
   * the question.
   */
  @Override public String ConfirmDeleteAllRecords() { return "Êtes-vous sûr de vouloir supprimer toutes les données générées en mode d'entraînement?"; }
  @Override public String PrintDuplicatedBill()  { return  "imprimer une copie lors de l'impression d'une facture temporaire";}
  @Override public String AutoLogoutTime()  { return  "Auto log out";}

  @Override public String sendDocument()  { return  "envoyer document";}
  @Override public String inSilentMode()  { return  "En Mode Silencieux";}
  @Override public String lastyear()  { return  "l'année dernière";}
  @Override public String thisyear()  { return  "cette année";}
  /**
   * Asks whether to generate the document for last year or this year; the lastyear and thisyear
   * accessors above return the two choices.
   */
  @Override public String ThisYearOrLastYear()  { return  "Veuillez choisir de générer le document pour l'année dernière ou pour cette année."; }
  /**
   * WholeBillRefund and itemBasedRefund name the two refund choices, which fits the method prompt
   * returned by confirmRefund.
   */
  @Override public String WholeBillRefund()  { return "Remboursement de la facture totale";}
  @Override public String itemBasedRefund()  { return  "Remboursement basé sur l'article";}
  @Override public String END_SHIFT()  { return  "REGLEMENT"; }
  @Override public String STOCK_IN()  { return  "COMMANDE"; }
  /**
   * Puts the payment method in the middle of the question. For example, "COMPTANT" gives "Accepter
   * ce bon de commande et mettre le stock à jour par COMPTANT ?". A null argument becomes the
   * letters null.
   */
  @Override public String ConfirmAcceptStockIn(String paymentMethod) { return "Accepter ce bon de commande et mettre le stock à jour par " + paymentMethod + " ?"; }
  @Override public String StockInAlreadyCompleted() { return "Ce bon de commande a déjà été accepté ou n'est plus disponible."; }
  @Override public String IN_STOCK()  { return  "En Stock";}
  @Override public String HOLD_ORDER()  { return  "Retour";}
  @Override public String INVENTORY()  { return  "STOCK";}
  @Override public String STATISTIC()  { return  "Statistique";}
  /**
   * BOTTLE_PAY, INSTANT_PAY and LOTO_PAY each end with a hyphen, so text appended directly forms a
   * tagged name. For example, BOTTLE_PAY() + "5" gives "BOTTLE-5".
   */
  @Override public String BOTTLE_PAY()  { return  "BOTTLE-";}
  @Override public String INSTANT_PAY()  { return  "INSTAND-";}
  @Override public String LOTO_PAY()  { return  "LOTO-";}
  /**
   * Bottle_Fee and Clear_Tax return short lower-case words, unlike the upper-case prefixes just
   * above, so they read as words inside a longer line.
   */
  @Override public String Bottle_Fee()  { return  "bottle";}
  @Override public String Clear_Tax()  { return  "ecotax";}
  @Override public String InvalidEmail()  { return "Addresse e-mail invalide!"; }
  @Override public String CostPrice()  { return "Prix de revient"; }
  /**
   * The percentage goes in as text, already formatted, and is followed by a space and a percent
   * sign. For example, "25.0" gives "Marge bénéficiaire actuelle : 25.0 %". The method does no
   * rounding or number checks of its own.
   */
  @Override public String ProfitMarginTooltip(String percentage)  { return "Marge bénéficiaire actuelle : " + percentage + " %"; }
  /**
   * Shown in place of the margin tooltip above, asking for a valid selling price so the margin can
   * be worked out.
   */
  @Override public String ProfitMarginUnavailable()  { return "Saisissez un prix de vente valide pour calculer la marge bénéficiaire."; }
    /**
     * showProductSale and showCategorySale return English text as they stand, in contrast to the
     * French labels around them.
     */
    @Override public String showProductSale() {
        return "Show Product Sale"; }
    @Override public String showCategorySale() {
        return "Show Category Sale"; }
      /**
       * Last accessor of the class; it returns a fixed English label and, like every other method
       * here, keeps no state.
       */
      @Override public String  ReservedBarcode() {
       return "Reserved Barcode"; }

}
