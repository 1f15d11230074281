/*
 * Stand-in for the DEISIAuth sign-in portal, which can't be had here: a plain login page for /auth/login,
 * with no password check. It keeps what the user enters for the client's filter to read.
 */
package pt.valvavio.deisi.auth.stub;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalLoginServlet extends HttpServlet {

  /**
   * Without a username, answers the login form; with one, stores the user in this context under a fresh
   * id, sets the deisiSSOId cookie to that id and redirects to the service URL.
   */
  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String service = request.getParameter("service");
    String username = request.getParameter("username");
    if (username == null) {
      response.setContentType("text/html;charset=UTF-8");
      response.getWriter().print("<form method=\"post\">Username <input name=\"username\"> "
          + "Display name <input name=\"displayName\"> Roles <input name=\"roles\"> "
          + "<input type=\"hidden\" name=\"service\" value=\""
          + String.valueOf(service).replace("&", "&amp;").replace("\"", "&quot;")
          + "\"><button>Sign in</button></form>");
      return;
    }
    Map<String, String> principal = new HashMap<>();
    principal.put("username", username);
    principal.put("displayName", request.getParameter("displayName"));
    principal.put("roles", request.getParameter("roles"));
    String id = UUID.randomUUID().toString();
    getServletContext().setAttribute(id, principal);
    Cookie cookie = new Cookie("deisiSSOId", id);
    cookie.setPath("/");
    response.addCookie(cookie);
    response.sendRedirect(service);
  }
}
