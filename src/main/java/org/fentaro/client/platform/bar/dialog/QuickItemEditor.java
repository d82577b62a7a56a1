/*
 * Edits which product each quick-item button slot is bound to. The bindings are kept in a draft
 * map that mirrors what QuickItemStore last loaded. edit(key) is the entry point: it either
 * finishes a pending move or opens an action menu. Each completed action ends in persist(), which
 * saves the whole draft, reloads it and runs the onSaved callback. The owner component is
 * repainted after every reload, so it can show the slot reported by movingSlot().
 */
package org.fentaro.client.platform.bar.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.fentaro.client.platform.bar.model.Dish;
import org.fentaro.client.platform.bar.model.QuickItemStore;

public class QuickItemEditor {
    /**
     * slots and defaults are parallel arrays: defaults[i] is the default text of slots[i], which
     * emptyDefault reads.
     */
    private final Component owner; private final QuickItemStore store; private final String[] slots; private final String[] defaults;
    /**
     * draft maps slot keys to bindings in insertion order. moving holds the source slot of a
     * pending move, or null when no move is pending.
     */
    private final Map<String,QuickItemStore.Binding> draft=new LinkedHashMap<>(); private String moving; private final Runnable onSaved;
    /**
     * The constructor loads from the store immediately, so a failing store load makes construction
     * throw.
     */
    public QuickItemEditor(Component owner,QuickItemStore store,String[] slots,String[] defaults,Runnable onSaved) throws Exception{this.owner=owner;this.store=store;this.slots=slots;this.defaults=defaults;this.onSaved=onSaved;reload();}
    public String movingSlot(){return moving;}
    /**
     * Empties the draft and saves it, which drops every binding and any pending move.
     */
    public void restoreDefaults(){draft.clear();moving=null;persist();}
    private void refresh(){owner.repaint();}
    /**
     * If the save fails, the draft is reloaded so unsaved edits are discarded, and any reload
     * error is attached as suppressed before the message is shown. If the save succeeds but the
     * reload or the callback fails, that is reported separately because the data is already
     * stored.
     */
    private void persist(){
        try{store.save(draft);}catch(Exception ex){try{reload();}catch(Exception reloadError){ex.addSuppressed(reloadError);}error(ex);return;}
        try{reload();onSaved.run();}catch(Exception ex){JOptionPane.showMessageDialog(owner,"Changes were saved, but refresh failed: "+ex.getMessage(),"Refresh failed",JOptionPane.ERROR_MESSAGE);}
    }
    public void reload() throws Exception{Map<String,QuickItemStore.Binding> saved=store.load();draft.clear();draft.putAll(saved);moving=null;refresh();}
    /**
     * With a move pending, choosing the same slot cancels it. Otherwise the target takes the
     * source binding, and the source takes the target's old binding (a swap) or a fresh empty
     * Binding. The move is allowed only when the target is bound or its default text is blank.
     * Example: moving bound A onto unbound B with a blank default leaves B with A's binding and A
     * empty.
     */
    public void edit(String key){if(moving!=null){if(moving.equals(key)){moving=null;refresh();return;}QuickItemStore.Binding a=draft.get(moving);QuickItemStore.Binding b=draft.get(key);if(a!=null&&(b!=null||emptyDefault(key))){draft.put(key,a);if(b==null)draft.put(moving,new QuickItemStore.Binding());else draft.put(moving,b);moving=null;persist();return;}JOptionPane.showMessageDialog(owner,"Clear the destination first, or choose another configured product button.");return;}Object[] options={"Choose existing product","Create new product","Input settings","Move / swap","Clear position","Restore this position","Cancel"};int action=chooseAction(options);try{
        // The action index follows the options array, and closing the menu gives -1, which like
        // Cancel only repaints. Clear stores an empty Binding, while Restore removes the key
        // entirely. Input settings edits a copy, so cancelling leaves the draft unchanged. Move
        // only arms the source; the next edit call completes it.
        if(action==0)choose(key);else if(action==1)create(key);else if(action==2){QuickItemStore.Binding b=draft.get(key);if(b!=null&&b.productId!=0)settings(key,b.copy());else JOptionPane.showMessageDialog(owner,"Choose a product first.");}else if(action==3){QuickItemStore.Binding b=draft.get(key);if(b!=null&&b.productId!=0)moving=key;else JOptionPane.showMessageDialog(owner,"Choose a product first. Original system actions stay in their original positions.");}else if(action==4){draft.put(key,new QuickItemStore.Binding());persist();}else if(action==5){draft.remove(key);persist();}refresh();}catch(Exception ex){error(ex);}
    }
    /**
     * The menu is application-modal, so setVisible blocks until a button or the window close
     * disposes it. The one-element array lets the lambdas record the chosen index, which stays -1
     * if the window is closed.
     */
    private int chooseAction(Object[] options){int[] selected={-1};JDialog actions=new JDialog(SwingUtilities.getWindowAncestor(owner),"Quick item",Dialog.ModalityType.APPLICATION_MODAL);actions.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);JPanel panel=new JPanel(new GridLayout(0,1,8,8));panel.setBorder(BorderFactory.createEmptyBorder(16,16,16,16));for(int i=0;i<options.length;i++){int index=i;JButton button=new JButton(options[i].toString());button.addActionListener(e->{selected[0]=index;actions.dispose();});panel.add(button);}actions.setContentPane(panel);actions.setSize(380,420);actions.setLocationRelativeTo(owner);actions.setVisible(true);return selected[0];}
    /**
     * The key must be present in slots, because its position selects the default text. Text that
     * is blank after trimming counts as empty.
     */
    private boolean emptyDefault(String key){return defaults[java.util.Arrays.asList(slots).indexOf(key)].trim().isEmpty();}
    /**
     * Search runs once with an empty query, then again on Enter or the Search button, and each run
     * refills the list. Confirming with a selected product hands a new binding for that product to
     * settings, which saves it. Cancelling, or confirming with nothing selected, changes nothing.
     */
    private void choose(String key) throws Exception{JTextField query=new JTextField(25);DefaultListModel<Dish> model=new DefaultListModel<>();JList<Dish> list=new JList<>(model);list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);list.setFixedCellHeight(40);list.setCellRenderer((l,d,i,selected,focus)->{JLabel label=new JLabel(d.getLanguage(1)+"  |  "+d.getCATEGORY()+"  |  #"+d.getId());label.setOpaque(true);label.setBackground(selected?new java.awt.Color(210,235,245):java.awt.Color.WHITE);return label;});JButton search=new JButton("Search");Runnable run=()->{try{model.clear();for(Dish d:store.search(query.getText().trim()))model.addElement(d);}catch(Exception ex){error(ex);}};search.addActionListener(e->run.run());query.addActionListener(e->run.run());run.run();JPanel panel=new JPanel(new BorderLayout(8,8));JPanel top=new JPanel(new BorderLayout());top.add(query);top.add(search,BorderLayout.EAST);panel.add(top,BorderLayout.NORTH);JScrollPane scroll=new JScrollPane(list);scroll.setPreferredSize(new Dimension(620,330));panel.add(scroll);if(JOptionPane.showConfirmDialog(owner,panel,"Choose existing product",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION&&list.getSelectedValue()!=null){QuickItemStore.Binding b=new QuickItemStore.Binding();b.productId=list.getSelectedValue().getId();settings(key,b);}}
	/**
	 * The form is shown again after each invalid entry until the input is valid or the user
	 * cancels. productId -1 marks a product that is still to be created, and its category takes
	 * the same name. The price is converted to cents exactly: "12.50" gives 1250, while "12.505"
	 * or non-numeric text throws and brings up the message. The tax checkboxes are stored as 1 or
	 * 0.
	 */
	private void create(String key) throws Exception{JTextField name=new JTextField(24);JTextField price=new JTextField("0.00");JCheckBox gst=new JCheckBox("GST");JCheckBox qst=new JCheckBox("QST");JPanel taxes=new JPanel(new FlowLayout(FlowLayout.LEFT));taxes.add(gst);taxes.add(qst);JPanel form=new JPanel(new GridLayout(0,2,10,10));form.add(new JLabel("Button / product / category name"));form.add(name);form.add(new JLabel("Income reporting"));form.add(new JLabel("A new category with this name is created automatically."));form.add(new JLabel("Default unit price"));form.add(price);form.add(new JLabel("Product taxes"));form.add(taxes);while(JOptionPane.showConfirmDialog(owner,form,"Create product and button",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION){try{QuickItemStore.Binding b=new QuickItemStore.Binding();b.productId=-1;b.name=name.getText().trim();b.category=b.name;if(b.name.isEmpty()||b.category.isEmpty())throw new IllegalArgumentException("Name and category are required.");b.price=new java.math.BigDecimal(price.getText().trim()).movePointRight(2).intValueExact();if(b.price<0)throw new IllegalArgumentException("Price must be zero or positive.");b.gst=gst.isSelected()?1:0;b.qst=qst.isSelected()?1:0;settings(key,b);return;}catch(IllegalArgumentException | ArithmeticException ex){JOptionPane.showMessageDialog(owner,"Enter a name, category and valid price (up to two decimal places).");}}}
    /**
     * The mode shows Amount unless the binding already says QUANTITY. The binding is written to
     * the draft and persisted only on OK.
     */
    private void settings(String key,QuickItemStore.Binding b){JComboBox<String> mode=new JComboBox<>(new String[]{"Amount — entered number is unit price","Quantity — entered number is item count"});mode.setSelectedIndex("QUANTITY".equals(b.mode)?1:0);JCheckBox fallback=new JCheckBox("With no input, add one at the product's default price",b.useDefault);JPanel panel=new JPanel(new GridLayout(0,1,8,8));panel.add(mode);panel.add(fallback);if(JOptionPane.showConfirmDialog(owner,panel,"Input settings",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION){b.mode=mode.getSelectedIndex()==1?"QUANTITY":"AMOUNT";b.useDefault=fallback.isSelected();draft.put(key,b);persist();}}
    /**
     * Ampersands are replaced first so that the entities produced by the later replacements are
     * not escaped a second time.
     */
    private void error(Exception ex){JOptionPane.showMessageDialog(owner,ex.getMessage(),"Could not save",JOptionPane.ERROR_MESSAGE);}    private static String html(String s){return s==null?"":s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");}
}
