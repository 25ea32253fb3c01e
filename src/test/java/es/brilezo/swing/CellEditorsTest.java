/*
 * Drives the cell editors the way a user would, through a one-cell JTable. For date and decimal
 * editors it checks that bad text is refused with a red border, that the table keeps editing and
 * that the old value stays. Blank text either commits null or is refused, depending on the
 * editor's flag. It also checks that the chooser editors leave the cell unchanged when the table
 * stops editing.
 */
package es.brilezo.swing;

import static org.junit.Assert.*;

import es.brilezo.jee.entity.EntityRef;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.jee.entity.TemporalFormat;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellEditor;

import org.junit.Test;

public class CellEditorsTest {

	/** Edits the cell as a user would: starts editing, types the text and presses Enter. */
	static JTextField type(JTable t, String text) {
		// After a refused value the table is still editing, so a second call types into the open
		// editor.
		if (!t.isEditing())
			assertTrue(t.editCellAt(0, 0));
		JTextField f = (JTextField) t.getEditorComponent();
		f.setText(text);
		// Fires the field's action as Enter would, which tries to commit.
		f.postActionEvent();
		return f;
	}

	static JTable table(Object value, TableCellEditor editor) {
		JTable t = new JTable(new Object[][] { { value } }, new Object[] { "c" });
		t.getColumnModel().getColumn(0).setCellEditor(editor);
		return t;
	}

	/**
	 * A red line border is how an editor marks text it refused.
	 */
	static boolean red(JTextField f) {
		return f.getBorder() instanceof LineBorder && Color.red.equals(((LineBorder) f.getBorder()).getLineColor());
	}

	@Test
	public void dateEditorRefusesBadTextAndCommitsNullWhenBlank() throws Exception {
		Date old = TemporalFormat.DATE.parse("01/01/2020");
		JTable t = table(old, new DateCellEditor(TemporalFormat.TIME_STAMP, true));
		assertTrue(t.editCellAt(0, 0));
		// The timestamp editor shows the stored date with a zero time.
		assertEquals("01/01/2020 00:00:00", ((JTextField) t.getEditorComponent()).getText());
		JTextField f = type(t, "no es fecha");
		assertTrue(t.isEditing());
		assertTrue(red(f));
		assertSame(old, t.getValueAt(0, 0));
		// a timestamp column also takes a plain date
		type(t, "05/03/2021");
		assertFalse(t.isEditing());
		assertEquals(TemporalFormat.DATE.parse("05/03/2021"), t.getValueAt(0, 0));
		type(t, "  ");
		assertFalse(t.isEditing());
		assertNull(t.getValueAt(0, 0));

		// With false, blank text is refused and the editor stays open.
		t = table(old, new DateCellEditor(TemporalFormat.DATE, false));
		type(t, "");
		assertTrue(t.isEditing());
		assertSame(old, t.getValueAt(0, 0));
	}

	@Test
	public void decimalEditorRefusesBadTextAndCommitsNullWhenBlank() {
		// US symbols, so the comma in 1,234.5 is read as grouping.
		DecimalFormat df = new DecimalFormat("#,##0.00", new DecimalFormatSymbols(Locale.US));
		JTable t = table(2.5, new DecimalCellEditor(df, true));
		JTextField f = type(t, "abc");
		assertTrue(t.isEditing());
		assertTrue(red(f));
		assertEquals(2.5, t.getValueAt(0, 0));
		type(t, "1,234.5");
		assertFalse(t.isEditing());
		assertFalse(red(f));
		assertEquals(1234.5, t.getValueAt(0, 0));
		type(t, "");
		assertNull(t.getValueAt(0, 0));

		t = table(2.5, new DecimalCellEditor(df, false));
		type(t, " ");
		assertTrue(t.isEditing());
		assertEquals(2.5, t.getValueAt(0, 0));
	}

	@Test
	public void choosersKeepTheCellWhenTheTableStopsEditing() throws Exception {
		EntityRef ref = new EntityRef(5L, "Cinco");
		JTable t = table(ref, new EntityChooserCellEditor(null, Object.class));
		assertTrue(t.editCellAt(0, 0));
		// as the table does when the user clicks another cell
		assertTrue(t.getCellEditor().stopCellEditing());
		assertFalse(t.isEditing());
		assertSame(ref, t.getValueAt(0, 0));

		t = table("foto.png", new FileCellEditor(null, null, LobFile.class));
		assertTrue(t.editCellAt(0, 0));
		assertTrue(t.getCellEditor().stopCellEditing());
		assertEquals("foto.png", t.getValueAt(0, 0));
	}
}
