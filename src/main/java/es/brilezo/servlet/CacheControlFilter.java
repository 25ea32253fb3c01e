package es.brilezo.servlet;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/* SERVLET FILTER
 * Marks every response as publicly cacheable for 30 days.
 */
public class CacheControlFilter  implements Filter {

    public CacheControlFilter() {
        calendar.getTime();
        TimeZone tz = TimeZone.getTimeZone("GMT");
        // HTTP dates are expressed in GMT, so the formatter must not use the server's local zone.
        formatter.setTimeZone(tz);
    }
    private Calendar calendar = new GregorianCalendar();
    /**
     * SimpleDateFormat and GregorianCalendar keep mutable state, so both are only touched inside
     * the synchronized block in doFilter.
     */
    private final DateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z");

    /**
     *
     * @param filterConfig
     * @throws javax.servlet.ServletException
     */
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

        String expires;
        // One calendar and formatter serve every request of this filter.
        synchronized (formatter) {
            calendar.setTime(new Date());
            // Thirty days matches the max-age below: 30 × 24 × 3600 = 2592000 seconds.
            calendar.add(Calendar.DATE, 30);
            expires = formatter.format(calendar.getTime());
        }

        long ts = System.currentTimeMillis();
        ((HttpServletResponse) res).setHeader("Pragma", "");
        ((HttpServletResponse) res).setHeader("Expires", expires);
        ((HttpServletResponse) res).setHeader("Cache-Control", "public, max-age=2592000");
        // Headers set before the chain still hold if downstream code commits the response; the
        // second round overrides values set downstream while the response is still uncommitted.
        chain.doFilter(req, res);

        ((HttpServletResponse) res).setHeader("Pragma", "");
        ((HttpServletResponse) res).setHeader("Expires", expires);
        ((HttpServletResponse) res).setHeader("Cache-Control", "public, max-age=2592000");
        ts = System.currentTimeMillis() - ts;

    }

    public void destroy() {
    }
}
