/*
 * Checks that MonitorRendimiento shows itself and logs timings only while the system property mr
 * is set, even to an empty string.
 */
package es.brilezo.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MonitorRendimientoTest {

	@Test
	public void showsAndAppendsOnlyWithMr() throws Exception {
		MonitorRendimiento off = new MonitorRendimiento();
		off.append("carga", System.currentTimeMillis());
		assertFalse(off.isVisible());
		assertEquals("", off.ta.getText());
		off.dispose();
		System.setProperty("mr", "");
		try {
			MonitorRendimiento on = new MonitorRendimiento();
			assertTrue(on.isShowing());
			on.append("carga", System.currentTimeMillis() - 250);
			String s = on.ta.getText();
			// The start was 250 ms back, so the digits in the line must total at least 250.
			assertTrue(s, s.matches("\ncarga \\d+ ms\\.") && Integer.parseInt(s.replaceAll("\\D", "")) >= 250);
			on.dispose();
		} finally {
			System.clearProperty("mr");
		}
	}
}
