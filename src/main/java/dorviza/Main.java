/*
 * Rounds a double up once its fractional part reaches 0.3, then lowers 19, 29 and 39 by one, so
 * 18.5 gives 18.
 */
package dorviza;

import java.math.BigDecimal;

public class Main {

    public static int redondea(double f) {
        int parteEntera = (int) f;
        double parteDecimal = BigDecimal.valueOf(f).subtract(BigDecimal.valueOf(parteEntera)).doubleValue();
        if (parteDecimal >= .3) {
            parteEntera++;
        }
        if (parteEntera == 19 || parteEntera == 29 || parteEntera == 39) {
            parteEntera--;
        }
        return parteEntera;
    }
}
