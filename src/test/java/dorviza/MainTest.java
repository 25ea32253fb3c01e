/*
 * Pins Main.redondea to fixed inputs: 2.29 gives 2 but 2.3 gives 3, 18.3 and 18.4 stay 18, 28.7
 * gives 28, and 39.3 gives 40.
 */
package dorviza;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainTest {

    @Test
    public void redondeaSubeDesdeTresDecimasYEvitaLosNueve() {
        assertEquals(2, Main.redondea(2.29));
        assertEquals(3, Main.redondea(2.5));
        assertEquals(18, Main.redondea(18.4));
        assertEquals(28, Main.redondea(28.7));
        assertEquals(20, Main.redondea(20.0));
        assertEquals(3, Main.redondea(2.3));
        assertEquals(49, Main.redondea(48.3));
        assertEquals(40, Main.redondea(39.3));
        assertEquals(18, Main.redondea(18.3));
    }
}
