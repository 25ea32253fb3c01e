/*
 * Builds combo boxes, or table cell editors that wrap them, listing every constant of an enum
 * class in declaration order, with a leading null entry when the column is nullable.
 */
package es.brilezo.swing;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class EnumCellEditor {

  public static DefaultCellEditor createEditor(Class<Enum> ec,boolean nullable){
    return new DefaultCellEditor(createComboBox(ec,nullable));
  }

  public static JComboBox createComboBox(Class<Enum> ec,boolean nullable){
    JComboBox jcb = new JComboBox();
    Enum[] ee = ec.getEnumConstants();
    if(nullable)
      jcb.addItem(null);
    for (Enum e:ee)
      jcb.addItem(e);
    return jcb;
  }

}
