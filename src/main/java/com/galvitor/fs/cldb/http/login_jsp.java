package com.galvitor.fs.cldb.http;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The login page (/login.jsp) the pages forward to on a secure cluster: over plain http it sends
 * the browser to the https page; it shows the user name and password form, and a login that
 * SecureLoginUtil accepts marks the session valid and returns to the page saved in action_to.
 */
public final class login_jsp extends HttpServlet {

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    SecureLoginUtil util = new SecureLoginUtil();
    if (util.isSecurityEnabled() && !util.isRequestSecure(request)) {
      response.sendRedirect(util.getSecureURL(request));
      return;
    }
    HttpSession session = request.getSession();
    if (util.isCldbMaster() && util.processRequest(request)) {
      session.setAttribute("isValidReq", "true");
      Object to = session.getAttribute("action_to");
      response.sendRedirect(to != null ? (String) to : request.getContextPath() + "/cldb.jsp");
      return;
    }
    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = response.getWriter();
    out.println("<!DOCTYPE html>\n<html>\n<head><title>Container Location Database: login</title></head>\n<body>");
    if (util.getErrMsg() != null) {
      out.println("<p>" + util.getErrMsg() + "</p>");
    }
    out.println("<form method=\"post\" action=\"" + request.getContextPath() + "/login.jsp\">");
    out.println("<input type=\"text\" name=\"Username\" placeholder=\"Username\">");
    out.println("<input type=\"password\" name=\"Password\" placeholder=\"Password\">");
    String csrfToken = util.getCsrfToken();
    session.setAttribute("CSRFToken", csrfToken);
    out.println("<input type=\"hidden\" name=\"CSRFToken\" value=\"" + csrfToken + "\">");
    out.println("<input type=\"submit\" value=\"Log in\">\n</form>\n</body>\n</html>");
  }
}
