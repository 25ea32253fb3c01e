/*
 * Shows numeric cells right-aligned in a given DecimalFormat, blank for null, with a tooltip
 * giving the pattern; for a required column "(Obligatorio)" is put directly before it.
 */
package es.brilezo.swing;

import java.text.DecimalFormat;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class DecimalCellRenderer extends DefaultTableCellRenderer.UIResource {

  DecimalFormat formatter;

  public DecimalCellRenderer(DecimalFormat formatter,boolean nullable) {
    this.formatter = formatter;
    String tooltip = (nullable ? "" : "(Obligatorio)");
    tooltip += formatter.toPattern();
    setToolTipText(tooltip);
    setHorizontalAlignment(SwingConstants.RIGHT);
  }

  public void setValue(Object value){
    setText((value == null) ? "" : formatter.format(value));
  }

}
