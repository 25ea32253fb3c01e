/*
 * Turns field text into a string value. The text passes through an optional barcode parser, is
 * optionally upper-cased, and is then checked for emptiness and against a regular expression.
 * valueToString sends strings through the same checks.
 */
package es.brilezo.swing;

import java.text.ParseException;
import java.util.regex.Pattern;

import javax.swing.JFormattedTextField;

public class PatternFormatter extends JFormattedTextField.AbstractFormatter {

		String pattern;
		boolean nullable;
		boolean uppercase;
		public BarcodeParser barcodeParser;

		public PatternFormatter(String pattern, boolean uppercase,
				boolean nullable) {
			this.pattern = pattern;
			this.uppercase = uppercase;
			this.nullable = nullable;

		}

		public void setBarcodeParser(BarcodeParser barcodeParser) {
			this.barcodeParser = barcodeParser;
		}

		@Override
		public Object stringToValue(String s) throws ParseException {

			// The parser runs first, so every check below sees its output.
			if (barcodeParser != null) {
				s = barcodeParser.parseString(s);
			}
			if (s == null && !nullable) {
				throw new ParseException("null value not allowed", -1);
			}
			if (s == null) {
				return null;
			}

			String ret = null;

			if (uppercase) {
				ret = s.toUpperCase();
			} else {
				ret = s;
			}
			// Emptiness is tested before upper-casing is considered, and the pattern is matched
			// against the upper-cased text. For example, with uppercase and pattern [A-Z]+, "abc"
			// returns "ABC".
			if ((nullable) && (s.isEmpty())) {
				ret = "";
			} else if ((!nullable) && (s.isEmpty())) {
				throw new ParseException(s + " es obligatiorio ", -1);
			} else {
				if (pattern.length() > 0 && !Pattern.matches(pattern, ret))
					throw new ParseException(s + " debe estar en formato "
							+ pattern, -1);
			}

			return ret;
		}

		@Override
		public String valueToString(Object o) throws ParseException {
			if (o instanceof String) {
				// A string that fails validation cannot be displayed, because the ParseException
				// propagates.
				return (String) stringToValue((String) o);
			} else {
				throw new ParseException("not a string " + o, -1);
			}
		}

		public static abstract class BarcodeParser {
			public abstract String parseString(String s);
		}
	}
