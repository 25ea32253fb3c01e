/*
 * Supplies a watermark image per request when FileServlet has no configured file.
 */
package es.brilezo.servlet;

import java.awt.image.BufferedImage;

import javax.servlet.http.HttpServletRequest;

public interface WatermarkProvider {

    BufferedImage getWaterMark(HttpServletRequest req,Class c, Object pk, String property);
}
