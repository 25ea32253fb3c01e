/*
 * Serves one stored binary property of an entity, chosen by class name, primary key and property
 * name in the query string; getURL builds matching links. init(ServletConfig) reads fallback-image
 * and watermark paths from init parameters, and init() takes the data facade from the servlet
 * context. processRequest loads the value through the facade and substitutes a configured default
 * file when an image property is empty. Image properties are decoded, optionally watermarked and
 * rescaled, then re-encoded. Other data goes out as raw bytes, and any exception ends in a 404.
 */
package es.brilezo.servlet;

import es.brilezo.jee.ejb.request.LocalFacade;
import es.brilezo.jee.entity.Introspector;
import es.brilezo.jee.entity.LobFile;
import es.brilezo.util.Util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

public class FileServlet extends HttpServlet {

    /**
     * Query-parameter names shared by getURL and processRequest; getURL writes "size" as a
     * literal, which equals the value of the size constant.
     */
    public static final String CLASS = "class";
    public static final String PK = "id";
    public static final String PROPERTY = "property";
    public static final String size = "size";
    public static final String FILE_NAME = "fileName";

    public static final Integer DEFAULT_SIZE = 150;
    /**
     * Init-parameter names: "default.all" and "watermark.all" apply to every image property, while
     * "default.<SimpleName>.<property>" and "watermark.<SimpleName>.<property>" apply to one
     * property.
     */
    public static final String DEFAULT_ALL = "default.all";
    public static final String DEFAULT = "default";
    public static final String WATERMARK = "watermark";
    public static final String WATERMARK_ALL = "watermark.all";
    public static final String WATERMARK_MIN_SIZE = "watermark.minSize";
    static Image logoImage = null;
    static ImageIcon logoImageIcon = null;
    static boolean logo = true;
    static Map<String, BufferedImage> cache = Collections.synchronizedMap(new HashMap());
    
    static Color c1 = new Color(0, 122, 255);
    static Color c2 = new Color(51, 153, 0);
    static Random r = new Random();

    /**
     *
     * @param c
     * @param pk
     * @param property
     * @return
     * @throws java.io.UnsupportedEncodingException
     */

    public static String getURL(Class c, Object pk, Object property) throws UnsupportedEncodingException {
        // A null size leaves the size parameter out, so the image is served without resizing.
        return getURL(c, pk, property, null);
    }

    /**
     *
     * @param c
     * @param pk
     * @param property
     * @param size
     * @return
     * @throws java.io.UnsupportedEncodingException
     */
    public static String getURL(Class c, Object pk, Object property, Integer size) throws UnsupportedEncodingException {

        // The class name is not URL-encoded, and pk and property are turned into text by
        // concatenation, so a null becomes "null"; getURL(a.b.Foo.class, 7, "photo", 100) gives
        // "/FileServlet?class=a.b.Foo&id=7&property=photo&size=100".
        String s = "/FileServlet?" + CLASS + "=" + c.getName() + "&" + PK + "=" + URLEncoder.encode("" + pk, "UTF-8") + "&" + PROPERTY + "=" + URLEncoder.encode("" + property, "UTF-8");
        // Both null and -1 omit the parameter; processRequest then keeps its scale of -1.
        if (size != null && size != -1) {
            s += "&" + "size" + "=" + size;
        }
        return s;
    }

    /**
     * Keys are "SimpleName.property" or DEFAULT_ALL, and values are web-relative paths that
     * getNoImage resolves with getRealPath.
     */
    public Map defaultImages = new HashMap();
    /**
     * Same key scheme as defaultImages, read by getWaterMark.
     */
    public Map<String, String> waterMarks = new HashMap();
    /**
     * An image whose longer side after scaling is below this many pixels gets no watermark.
     */
    public int waterMarkMinSize = 200;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // GenericServlet.init(ServletConfig) stores the config and then calls init(), so facade
        // and gc are set before any request arrives.
        super.init(config);
        Enumeration e = config.getInitParameterNames();
        while (e.hasMoreElements()) {
            String s = (String) e.nextElement();
            // This test must come before the prefix test, because "default.all" also starts with
            // "default".
            if (s.equals(DEFAULT_ALL)) {
                defaultImages.put(DEFAULT_ALL, config.getInitParameter(s));
            } else if (s.startsWith(DEFAULT)) {
                StringTokenizer st = new StringTokenizer(s, ".");
                st.nextToken();
                // "default.Product.photo" splits into "default", "Product", "photo" and is stored
                // under "Product.photo"; a name with fewer than three tokens throws
                // NoSuchElementException here, which this branch does not catch.
                defaultImages.put(st.nextToken() + "." + st.nextToken(), config.getInitParameter(s));
            } else if (s.equals(WATERMARK_MIN_SIZE)) {
                try {
                    // A value that is not an integer is printed and the default of 200 is kept.
                    waterMarkMinSize = Integer.parseInt(config.getInitParameter(s));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (s.startsWith(WATERMARK_ALL)) {
                try {
                    waterMarks.put(WATERMARK_ALL, config.getInitParameter(s));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (s.startsWith(WATERMARK)) {
                try {
                    StringTokenizer st = new StringTokenizer(s, ".");
                    st.nextToken();
                    // Same key derivation as for default images, but a short name is caught and
                    // skipped instead of failing init.
                    waterMarks.put(st.nextToken() + "." + st.nextToken(), config.getInitParameter(s));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }


            }
        }
    }

    /**
     * Taken from the servlet-context attribute "facade"; every lookup in processRequest goes
     * through it.
     */
    LocalFacade facade;

    /**
     * Used to allocate the resized image so that it matches the default screen configuration.
     */
    GraphicsConfiguration gc = null;

    @Override
    public void init() throws ServletException {
        facade = (LocalFacade) super.getServletContext().getAttribute("facade");
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        gc = gs.getDefaultConfiguration();
    }

    /**
     *
     * @param req
     * @param res
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void processRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {

        long ts = System.currentTimeMillis();

        try {

            String s = req.getParameter(CLASS);
            // With no class parameter, a plain-text "Error" body is returned with no error status.
            if (s == null) {
                res.setContentType("text/plain");
                res.getWriter().print("Error");
                return;
            }
            boolean sendOriginalName = true;
            // An unknown class name throws ClassNotFoundException, which the outer catch turns
            // into a 404.
            Class c = Class.forName(s.trim());
            Object pk = Introspector.makePkFromString(c, req.getParameter(PK));
            String attribute = req.getParameter(PROPERTY);
            int scale = -1;
            // A size that is missing or not an integer leaves scale at -1, meaning no resize.
            try {
                scale = new Integer(req.getParameter(size));
            } catch (Exception e) {
            }


            long ts2 = System.currentTimeMillis();
            // Only a LobFile or a byte[] is served; any other value leaves lf null.
            Object o = facade.findLocalProperty(c, pk, attribute);
            LobFile lf = null;
            if (o instanceof LobFile) {
                lf = (LobFile) o;
            } else if (o instanceof byte[]) {
                lf = new LobFile();
                lf.data = (byte[]) o;
                // The synthesized name, e.g. "Product_7_photo", has no dot, so the extension loop
                // below keeps "jpg".
                lf.name = c.getSimpleName() + "_" + pk + "_" + attribute;
            }
            ts2 = System.currentTimeMillis() - ts2;
            boolean isImage = Introspector.getEntityMetaData(c).images.containsKey(attribute);
            // An empty image property is replaced by the configured default file, if any.
            if (isImage && (lf== null || lf.data==null || lf.data.length == 0)){
                File f = getNoImage(c, attribute);
                if (f!=null) lf = new LobFile(f);
            } 
            if (lf != null && lf.contentType != null) {
                res.setContentType(lf.contentType);
            }

            if (isImage && lf!=null && lf.data !=null
                    && lf.data.length > 0) {
                // ImageIO.read returns null when no registered reader recognizes the bytes, so the
                // default image is tried instead; with no default configured, ImageIO.read(null)
                // throws IllegalArgumentException and the request ends in 404.
                BufferedImage bi = ImageIO.read(new ByteArrayInputStream(lf.data));
                if (bi == null) {
                    bi = ImageIO.read(getNoImage(c, attribute));
                }

                float scaleFactor = Util.getScaledFactor(bi.getWidth(), bi.getHeight(), scale);
                // A watermark is applied unless wm=false is passed and the scaled longer side
                // reaches the minimum; for example, 800×600 with a factor of 0.25 gives 200, which
                // meets the default of 200.
                boolean waterMarked = ! "false".equals(req.getParameter("wm"))
                        && Math.max(bi.getWidth(), bi.getHeight()) * scaleFactor >= waterMarkMinSize;
                BufferedImage waterMark = null;
                if (waterMarked) {
                    File waterMarkFile = getWaterMark(c, attribute);
                    waterMark = waterMarkFile != null ? ImageIO.read(waterMarkFile) : null;
                    // With no configured file, a WatermarkProvider must be stored under
                    // "FileServlet.watermarker"; it may return null, meaning no watermark.
                    if (waterMark == null) {
                        WatermarkProvider provider = (WatermarkProvider) super.getServletContext().getAttribute("FileServlet.watermarker");
                        waterMark = provider.getWaterMark(req, c, pk, attribute);
                    }
                }
                // When nothing changes, the decoded image is re-encoded as is.
                if (scaleFactor != 1 || waterMark != null) {
                    System.currentTimeMillis();
                    int transparency = bi.getTransparency();

                    if (waterMark != null) {
                        // The watermark is drawn onto the source before scaling, so it shrinks
                        // together with the image.
                        Graphics2D g2d = (Graphics2D) bi.getGraphics();

                        // The limit is one fifth of the shorter side: for 800×600 it is 120.
                        int watermarkMaxSize = bi.getWidth() < bi.getHeight() ? bi.getWidth() / 5 : bi.getHeight() / 5;
                        float waterMarkFactor = Util.getScaledFactor(waterMark.getWidth(), waterMark.getHeight(), watermarkMaxSize);

                        AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);
                        g2d.setComposite(alpha);
                        float factorX = waterMarkFactor;
                        // Drawing happens in the scaled user space, so positions are divided by
                        // the factor, and the 20-unit margin becomes 20 × factor device pixels.
                        g2d.scale(factorX, factorX);
                        // draw the watermark 20px from the bottom-right corner
                        g2d.drawImage(waterMark,
                                ((int) (bi.getWidth() / factorX)) - 20 - ((int) (watermarkMaxSize / factorX)),
                                ((int) (bi.getHeight() / factorX)) - 20 - ((int) (watermarkMaxSize / factorX)), null);
                    }
                    // Only an explicit size triggers a new image; a watermark alone leaves the
                    // original dimensions.
                    if (scale != -1) {
                        Dimension d = Util.getScaledDimension(bi.getWidth(), bi.getHeight(), scale);
                        // The new image keeps the source's transparency so that alpha channels
                        // survive the resize.
                        BufferedImage bimg = gc.createCompatibleImage((int) d.getWidth(), (int) d.getHeight(), transparency);

                        Graphics2D g2d = (Graphics2D) bimg.getGraphics();
                        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        // The source is drawn scaled by scaleFactor into the image sized by
                        // getScaledDimension.
                        g2d.scale(scaleFactor, scaleFactor);
                        g2d.drawImage(bi, 0, 0, null);
                        bi = bimg;

                    }
                }
                long ts3 = System.currentTimeMillis();
                String extension = "jpg";
                try {
                    // The format is the last dot-separated token after the first:
                    // "photo.large.png" gives "png". A name with no dot keeps "jpg", and a null
                    // name makes the tokenizer throw, which is caught and also keeps "jpg".
                    StringTokenizer st = new StringTokenizer(lf.name, ".");
                    st.nextToken();
                    while (st.hasMoreTokens()) {
                        extension = st.nextToken();
                    }
                } catch (Exception e) {
                }



                ImageIO.write(bi, extension, res.getOutputStream());
                ts3 = System.currentTimeMillis() - ts3;




            } else if (lf!=null && lf.data != null && lf.data.length > 0) {
                // Non-image data is sent verbatim with an exact Content-Length.
                res.setContentLength(lf.data.length);
                res.getOutputStream().write(lf.data);
            } else {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Every exception, including a class that is not found or a failed decode, is reported
            // as 404.
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
        // Reached on all paths except the early "Error" return.
        res.getOutputStream().close();
        ts = System.currentTimeMillis() - ts;

    }

    /**
     *
     * @param c
     * @param p
     * @return
     * @throws java.lang.Exception
     */
    private File getNoImage(Class c, String p) throws Exception {
        // A per-property entry such as "Product.photo" takes precedence over default.all; null
        // means no fallback image.
        String noImageKey = c.getSimpleName() + "." + p;
        String relativePath = (String) defaultImages.get(noImageKey);
        if (relativePath == null) {
            relativePath = (String) defaultImages.get(DEFAULT_ALL);
        }
        if (relativePath != null) {
            String pathTranslated = super.getServletContext().getRealPath(relativePath);
            return new File(pathTranslated);
        } else {
            return null;
        }

    }

    /**
     *
     * @param c
     * @param p
     * @return
     * @throws java.lang.Exception
     */
    private File getWaterMark(Class c, String p) throws Exception {
        // Same lookup order as getNoImage, using the watermark map.
        String waterMarkKey = c.getSimpleName() + "." + p;
        String relativePath = waterMarks.get(waterMarkKey);
        if (relativePath == null) {
            relativePath = waterMarks.get(WATERMARK_ALL);
        }
        if (relativePath != null) {
            String pathTranslated = super.getServletContext().getRealPath(relativePath);
            return new File(pathTranslated);
        } else {
            return null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST are handled identically.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
