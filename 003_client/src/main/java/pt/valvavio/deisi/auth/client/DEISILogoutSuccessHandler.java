/*
 * After logout, redirects the browser to the DEISIAuth logout URL so the central session ends too,
 * then runs the inherited URL-based logout handling.
 */
package pt.valvavio.deisi.auth.client;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.security.web.authentication.logout.SimpleUrlLogoutSuccessHandler;

public class DEISILogoutSuccessHandler extends SimpleUrlLogoutSuccessHandler implements LogoutSuccessHandler {

  /**
   * This has no setter, unlike the login URL on the entry point, so changing it means editing this
   * field.
   */
  private String deisiAuthLogoutUrl = "https://sso.example/auth/logout";
  
  @Override
  public void onLogoutSuccess(HttpServletRequest request,
                              HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
    // Clear session in DEISIAuth
    response.sendRedirect(deisiAuthLogoutUrl); 
    super.onLogoutSuccess(request, response, authentication);
  }

}
