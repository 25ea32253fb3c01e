/*
 * Edits date cells in a text field with a given date format, and commits only text that parses.
 * When editing starts, the value is formatted into the field. On stop the text is parsed, and text
 * that does not parse keeps the editor open with a red border.
 */
package es.brilezo.swing;

import es.brilezo.jee.entity.TemporalFormat;

import java.awt.Color;
import java.awt.Component;
import java.text.SimpleDateFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class DateCellEditor extends DefaultCellEditor{
  /**
   * This sentinel differs from every real value, null included, so an accepted null can be told
   * apart from a parse failure.
   */
  private static final Object ERROR = new Object();

  SimpleDateFormat formatter;
  boolean nullable;
  Border normalBorder;

  public DateCellEditor(SimpleDateFormat formatter,boolean nullable) {
    super(new JTextField());
    this.formatter = formatter;
    this.nullable = nullable;
    // The field's own border is kept so the red error border can later be swapped back for it.
    normalBorder = ((JComponent)getComponent()).getBorder();
  }

  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected,
                                               int row, int column) {
    String text = "";
    if(value != null){
      text = formatter.format(value);
    }
    ((JTextField)editorComponent).setText(text);
    // Each edit starts without the red border of an earlier refused one.
    ((JTextField)editorComponent).setBorder(normalBorder);
    return editorComponent;
  }

  public boolean stopCellEditing() {
    if(getCellEditorValue()==ERROR){
      ((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
      return false;
    }
    return super.stopCellEditing();
  }

  public Object getCellEditorValue() {
    try {
      String s = ((JTextField) super.getComponent()).getText();
      // Blank text in a non-nullable column goes on to the parse, fails there and yields ERROR.
      if(s.trim().isEmpty() && nullable)
        return null;
      try{
        // SimpleDateFormat.parse(String) needs only a leading match, so text after a valid date is
        // ignored.
        return formatter.parse(s);
      }catch(Exception e){
        // timestamps get a second chance with the plain date format
        if(formatter.equals(TemporalFormat.TIME_STAMP))
          return TemporalFormat.DATE.parse(s);
      }
    }
    catch(Exception e){
    }
    return ERROR;
  }
}
