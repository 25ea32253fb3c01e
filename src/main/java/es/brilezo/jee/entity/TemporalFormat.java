package es.brilezo.jee.entity;

import java.text.SimpleDateFormat;

/**
 * Formats of the @Temporal columns, by TemporalType.
 */
public class TemporalFormat {

    public static SimpleDateFormat DATE = new SimpleDateFormat("dd/MM/yyyy");
    public static SimpleDateFormat TIME = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat TIME_STAMP = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * The format a column's dates are shown with; a date column without @Temporal shows as a
     * timestamp.
     */
    public static SimpleDateFormat getRenderingFormat(SimpleDateFormat format) {
        return format != null ? format : TIME_STAMP;
    }
}
