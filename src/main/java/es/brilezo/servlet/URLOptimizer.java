package es.brilezo.servlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class URLOptimizer extends HttpServlet {

    public static URLInfo[] JSP_PAGE_KEYS =  new URLInfo[0];
    public static final class URLInfo {
        String jspKey;
        String jspPage;
        String jspParam;

        public URLInfo(String jspKey, String jspPage, String jspParam) {
            this.jspKey = jspKey;
            this.jspPage = jspPage;
            this.jspParam = jspParam;
        }


    }

    /**
     *
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        URLInfo info = null;
        for (URLInfo urlInfo : JSP_PAGE_KEYS){
            if (request.getRequestURI().contains(urlInfo.jspKey)){
                info = urlInfo;
                break;
            }
        }
        if (info==null){
            System.err.println("No se encontro clave para para request "+request.getRequestURI()+" "+Arrays.toString(JSP_PAGE_KEYS));
            return;
        }

        String uri = request.getRequestURI();


        // the id sits between the key and ".html"
        String id = uri.substring(uri.indexOf(info.jspKey) + info.jspKey.length());
        id = URLDecoder.decode(  id.substring(0,id.indexOf(".html")));
        String s = "/"+info.jspPage + "?" + info.jspParam + "=" + URLEncoder.encode(id, "UTF-8");

        response.sendRedirect(response.encodeURL(s));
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
        return "Ho ho hoooo.....";
    }// </editor-fold>
}
