/*
 * Draws each table cell as a Code 128 barcode of the cell's string, with its text drawn, quiet
 * zones included and the table's selection or normal background. If building the barcode fails, a
 * shared error label is shown instead.
 */
package es.brilezo.swing;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import net.sourceforge.barbecue.Barcode;
import net.sourceforge.barbecue.BarcodeFactory;

public class BarcodeRenderer extends DefaultTableCellRenderer.UIResource implements TableCellRenderer {

   /**
    * One label is shared by every instance and every failing cell. It is returned as it is, so it
    * never takes selection colours.
    */
   private static JLabel ERROR_LABEL = new JLabel("ERROR");

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected, boolean hasFocus, int row, int column){

    String s = (String) value;
    try{
      // The barcode component itself is returned. If creation or any setter throws, the trace goes
      // to standard error and the method falls through to the error label.
      Barcode b = BarcodeFactory.createCode128(s);
      b.setBarHeight(70);
      b.setBarWidth(2);
      b.setDrawingText(true);
      b.setDrawingQuietSection(true);


      if (isSelected) {
        b.setBackground(table.getSelectionBackground());
      }
      else{
        b.setBackground(table.getBackground());
      }
      return b;
    }catch(Exception e){
      e.printStackTrace(System.err);
    }
    return ERROR_LABEL;
  }
}
