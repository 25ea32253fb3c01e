/*
 * Checks PatternFormatter's parsing rules directly, then through a PropertyTextField shown in a
 * real frame. The first test calls stringToValue and valueToString on formatters built from a
 * pattern and two flags. A true first flag upper-cases the text before matching. A true second
 * flag lets empty text and null through. The second test moves keyboard focus between two fields
 * so the field commits or rejects its text on focus loss, then checks the border and value that
 * result.
 */
package es.brilezo.swing;

import static org.junit.Assert.*;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.text.ParseException;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.junit.Test;

public class PatternFormatterTest {

	/**
	 * Passes only if stringToValue throws ParseException for s; if a value comes back, the test
	 * fails with the rejected text in the message.
	 */
	static void fails(PatternFormatter pf, String s) {
		try {
			pf.stringToValue(s);
			fail("aceptado: " + s);
		} catch (ParseException e) {
		}
	}

	@Test
	public void rules() throws Exception {
		// Upper-casing turns "abc-1234" into "ABC-1234" before the match, while "abc-12", empty
		// text and null are expected to be refused because the second flag is false.
		PatternFormatter upper = new PatternFormatter("[A-Z]{3}-\\d{4}", true, false);
		assertEquals("ABC-1234", upper.stringToValue("abc-1234"));
		assertEquals("ABC-1234", upper.valueToString("abc-1234"));
		fails(upper, "abc-12");
		fails(upper, "");
		fails(upper, null);
		try {
			// Formatting an Integer is expected to throw ParseException.
			upper.valueToString(5);
			fail();
		} catch (ParseException e) {
		}
		// Without upper-casing, "abc" cannot match [A-Z]+; the second flag makes empty text come
		// back as "" and null as null.
		PatternFormatter lower = new PatternFormatter("[A-Z]+", false, true);
		fails(lower, "abc");
		assertEquals("", lower.stringToValue(""));
		assertNull(lower.stringToValue(null));
		// An empty pattern is expected to return the text unchanged.
		assertEquals("abc", new PatternFormatter("", false, false).stringToValue("abc"));
	}

	/**
	 * Requests focus on the event thread, then polls every 50 ms for up to 2.5 s until the
	 * component owns it; the last empty invokeAndWait lets focus listeners already queued on the
	 * event thread finish before the caller checks their effects.
	 */
	static void focus(final Component c) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				c.requestFocusInWindow();
			}
		});
		for (int i = 0; i < 50 && !c.isFocusOwner(); i++)
			Thread.sleep(50);
		assertTrue(c.isFocusOwner());
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void propertyFieldWithBarcodeParserIsRedWhileTextDoesNotCommit() throws Exception {
		PatternFormatter pf = new PatternFormatter("[A-Z]{3}-\\d{4}", true, false);
		// a scanner sends its symbology prefix before the code
		pf.setBarcodeParser(new PatternFormatter.BarcodeParser() {
			public String parseString(String s) {
				// Drops the three-character "]C1" prefix; any other text passes through as it is.
				return s.startsWith("]C1") ? s.substring(3) : s;
			}
		});
		PropertyTextField ptf = new PropertyTextField(pf, false);
		JTextField other = new JTextField(10);
		JFrame f = new JFrame();
		f.add(ptf, BorderLayout.NORTH);
		f.add(other, BorderLayout.SOUTH);
		f.pack();
		f.setVisible(true);
		try {
			focus(ptf);
			ptf.setText("abc-12");
			// Losing focus makes the field try to commit "abc-12", two digits short of the
			// pattern, so a red line border and no value are expected.
			focus(other);
			assertEquals(Color.red, ((LineBorder) ptf.getBorder()).getLineColor());
			assertNull(ptf.getValue());
			focus(ptf);
			// The parser is expected to run before the pattern check: "]C1abc-1234" becomes
			// "abc-1234", is upper-cased to "ABC-1234", and that value also replaces the field's
			// text.
			ptf.setText("]C1abc-1234");
			focus(other);
			assertFalse(ptf.getBorder() instanceof LineBorder);
			assertEquals("ABC-1234", ptf.getValue());
			assertEquals("ABC-1234", ptf.getText());
		} finally {
			// Disposing in finally frees the frame even when an assertion fails.
			f.dispose();
		}
	}
}
