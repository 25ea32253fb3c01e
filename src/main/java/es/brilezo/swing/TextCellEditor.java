/*
 * Cell editor that puts an "Editar texto" button in the cell. Clicking it opens a modal message
 * box with a large text area holding the cell text. Closing the box stores the edited text and
 * ends editing.
 */
package es.brilezo.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

public class TextCellEditor extends AbstractCellEditor implements
		TableCellEditor, ActionListener {

	JButton button;
	JTextArea jta = new JTextArea("", 25, 80);
	JScrollPane jsp = new JScrollPane(jta);
	JDialog d = new JDialog();

	JComponent parentComponent;
	private String value;
	protected static final String EDIT = "edit";

	public TextCellEditor() {

		button = new JButton();
		button.setActionCommand(EDIT);
		button.setBorderPainted(false);
		button.setText("Editar texto");
		button.addActionListener(this);

	}

	public void actionPerformed(ActionEvent e) {
		jta.setText(value);
		// The call blocks until the box closes. Any way of closing it keeps the edited text and
		// commits it.
		JOptionPane.showMessageDialog(null, jsp, "Introduzca texto",
				JOptionPane.QUESTION_MESSAGE, null);
		value = jta.getText();

		stopCellEditing();
	}

	// implements javax.swing.table.TableCellEditor
	public Object getCellEditorValue() {
		return value;
	}

	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// A null cell starts as empty text. This value feeds the text area and getCellEditorValue.
		this.value = (value != null) ? value.toString() : "";

		return button;
	}

}
