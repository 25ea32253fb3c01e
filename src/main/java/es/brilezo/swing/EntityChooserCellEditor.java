/*
 * Edits a reference cell by letting the user pick an entity of one class in a chooser dialog. A
 * double click starts editing and shows a button. Pressing the button opens the dialog, which is
 * built once and reused, with the cell's current key preselected. A chosen key commits the edit,
 * no choice cancels it, and the dialog's NONE answer commits null. Stops requested by the table
 * become cancels, so only the dialog can change the value.
 */
package es.brilezo.swing;

import es.brilezo.jee.ejb.swing.EntityChooserDialog;
import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.Image;
import es.brilezo.util.Util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class EntityChooserCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener{
  JButton button;
  EntityChooserDialog ecd;
  Class clazz;
  Window parentFrame;
  Object selectedPk = null;
  protected static final String EDIT = "edit";
  Image image;

  public EntityChooserCellEditor(JComponent parentComponent, Class c) throws Exception{
    this.parentFrame = Util.getWindowForComponent(parentComponent);
    clazz = c;
    button = new JButton();
    button.setActionCommand(EDIT);
    button.setBorderPainted(false);
    button.setText("Seleccione "+c.getSimpleName());
    button.addActionListener(this);
  }

  /**
   * Mouse edits need a double click; starts from the keyboard or from code are always allowed.
   */
  public boolean isCellEditable(EventObject anEvent) {
    if (anEvent instanceof MouseEvent) {
      return ( (MouseEvent) anEvent).getClickCount() >= 2;
    }
    return true;
  }

  public synchronized void actionPerformed(ActionEvent e) {
    // The first press builds the dialog, which later presses reuse.
    if(ecd==null){
      try{
        ecd = new EntityChooserDialog(parentFrame,clazz);
      }catch(Exception ex){
        Util.show(button,ex);
        return;
      }
    }

    // currentValue comes from the last getTableCellEditorComponent call. When it is null, the
    // dialog keeps whatever it had selected before.
    if(currentValue!=null){
      ecd.ee.setSelected(currentValue);
    }

    ecd.setVisible(true);
    selectedPk = ecd.getSelectedPk();
    // super.stopCellEditing is called directly because the override below only cancels.
    if(selectedPk!=null)
      super.stopCellEditing();
    else
      super.cancelCellEditing();

  }

  public Object getCellEditorValue() {
    // NONE is mapped to null so that the cell is cleared. A null key never gets here through a
    // commit, since the action cancels in that case.
    return selectedPk == EntityChooserDialog.NONE ? null : selectedPk;
  }

  /**
   * A stop from the table, e.g. a click on another cell, keeps the cell as it was: only a key
   * chosen in the dialog is committed.
   */
  public boolean stopCellEditing() {
    cancelCellEditing();
    return true;
  }

  private Object currentValue = null;

  public Component getTableCellEditorComponent(JTable table,
                                               Object value,
                                               boolean isSelected,
                                               int row, int column){
    // Any value that is not an EntityRef, null included, leaves nothing preselected.
    if(value!=null && value instanceof EntityRef){
      EntityRef er = (EntityRef)value;
      currentValue = er.pk;
    }else{
      currentValue = null;
    }
    return button;
  }

}
