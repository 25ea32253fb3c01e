package es.brilezo.servlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Redirector extends HttpServlet {

    List<String> from = new ArrayList();
    String to = null;

    public Redirector() {
        super();
    }


    @Override
    public void init(ServletConfig config) throws ServletException {
        String froms = config.getInitParameter("from");
        StringTokenizer st = new StringTokenizer(froms,", ");
        while (st.hasMoreTokens()){
            String s = st.nextToken().trim();
            if (s!=null && s.length()>0) from.add(s);
        }
        to = config.getInitParameter("to");
        super.init(config);
    }

    /**
     * The doGet method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to get.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {  

        processRequest(request, response);
    }
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        String requestURL = request.getRequestURL().toString();        
        String target = null;
        for (String s: from){
            if (requestURL.indexOf(s)!=-1){
                target = requestURL.replace(s,to);
                target = target.replaceFirst(request.getContextPath(), "");
                break;
            }
        }

        if (target==null){
             throw new ServletException("No se encontro "+requestURL+" en parametro from "+from);
        }

        if (request.getQueryString()!=null){
             target+="?"+request.getQueryString();
        }
        response.sendRedirect(target);
    }
    /**
     * The doPost method of the servlet. <br>
     *
     * This method is called when a form has its tag value method equals to post.
     * 
     * @param request the request send by the client to the server
     * @param response the response send by the server to the client
     * @throws ServletException if an error occurred
     * @throws IOException if an error occurred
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
    }
}
