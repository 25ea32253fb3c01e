/*
 * Formatted text field that commits its edit on each focus event and shows a red border while the
 * commit fails.
 */
package es.brilezo.swing;

import java.awt.Color;
import java.awt.event.FocusEvent;

import javax.swing.JFormattedTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class PropertyTextField extends JFormattedTextField {

	private boolean nullable;
	private Border badBorder;
	private Border goodBorder;

	public PropertyTextField(boolean nullable) {
		this(null, nullable);
		this.nullable = nullable;

	}

	public PropertyTextField(JFormattedTextField.AbstractFormatter af,
			boolean nullable) {
		super(af);
		this.nullable = nullable;
		super.setFocusLostBehavior(JFormattedTextField.COMMIT);
		goodBorder = super.getBorder();
		badBorder = new LineBorder(Color.red);
	}

	@Override
	protected void processFocusEvent(FocusEvent e) {

		// This runs on focus gained as well as lost. The border captured at construction returns
		// after the next successful commit.
		try {
			commitEdit();
			setBorder(goodBorder);
		} catch (Throwable t) {
			setBorder(badBorder);
		}

		super.processFocusEvent(e);
	}

}
