/*
 * Renders cell values as HTML in one shared editor pane, which copies the colours and border the
 * superclass chose for the cell.
 */
package es.brilezo.swing;

import java.awt.Component;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class TextAreaCellRenderer extends DefaultTableCellRenderer.UIResource {
	private JEditorPane ta = new JEditorPane();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
				row, column);

		ta.setForeground(getForeground());
		ta.setBackground(getBackground());
		ta.setBorder(getBorder());
		ta.setFont(table.getFont());
		ta.setContentType("text/html");
		ta.setText(value == null ? "" : value.toString());

		if (value != null) {
			// Asks for 20 pixels per 100 trimmed characters, capped at 8 lines. For example, 350
			// characters give 60 pixels. Rows only grow.
			int lines = value.toString().trim().length() / 100;
			if (lines > 8)
				lines = 8;
			if (table.getRowHeight(row) < 20 * lines)
				table.setRowHeight(row, (20 * lines));

		}

		return ta;
	}

	public void setValue(Object value) {
	}

}
