/*
 * Shows date cells as text in a given format, blank for null, with a tooltip giving the pattern;
 * for a required column "(Obligatorio)" is put directly before it, e.g. "(Obligatorio)dd/MM/yyyy".
 */
package es.brilezo.swing;

import java.text.SimpleDateFormat;

import javax.swing.table.DefaultTableCellRenderer;

public class DateCellRenderer extends DefaultTableCellRenderer.UIResource {

  SimpleDateFormat formatter;

  public DateCellRenderer(SimpleDateFormat formatter,boolean nullable) {
    this.formatter = formatter;
    String tooltip = (nullable ? "" : "(Obligatorio)");
    tooltip += formatter.toPattern();
    setToolTipText(tooltip);
  }

  public void setValue(Object value){
    setText((value == null) ? "" : formatter.format(value));
  }

}
