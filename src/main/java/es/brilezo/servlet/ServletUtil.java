package es.brilezo.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {

    /**
     * Returns the URL the request should be redirected to, or null if it is already normalized.
     *
     * @param request
     * @param response
     * @return
     * @throws java.io.IOException
     */
    public static String normalize(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String original = request.getRequestURL().toString();
        if (request.getQueryString() != null) {
            original += "?" + request.getQueryString();
        }
        // the request URL already contains the path info; only its host is changed
        String url = request.getRequestURL().toString();
        int pathStart = url.indexOf('/', url.indexOf("//") + 2);
        String target = url.substring(0, pathStart).replace(".com", ".es").replace("www.", "") + url.substring(pathStart);
        String context = request.getContextPath();

        if (request.getQueryString() != null) {
            target += "?" + request.getQueryString();
        }
        if (target.equals(original)) {
            return null;
        } else {
            return target;
        }
    }
}
