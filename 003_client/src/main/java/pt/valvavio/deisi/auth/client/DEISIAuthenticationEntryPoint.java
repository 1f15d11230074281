package pt.valvavio.deisi.auth.client;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.util.CommonUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class DEISIAuthenticationEntryPoint implements AuthenticationEntryPoint {

  // url of the DEISIAuth portal to redirect the user to the login page..
  private String deisiAuthLoginUrl = "https://sso.example/auth/login";
  
  // The base url to be used as the service url..
  // Example: https://localhost/app
  private String serviceUrl;



  /**
   * Redirects to the deisiAuthLoginUrl unless it's an AJAX request, which gets a 403 instead.
   */
  public final void commence(final HttpServletRequest servletRequest, final HttpServletResponse response,
    final AuthenticationException authenticationException) throws IOException {

    final boolean ajax = "XMLHttpRequest".equals(servletRequest.getHeader("X-Requested-With"));

    if (!ajax) {
      final String urlEncodedService = createServiceUrl(servletRequest, response);
      final String redirectUrl = createRedirectUrl(urlEncodedService);
      response.sendRedirect(redirectUrl);
    } else {
      response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }
  }

  /**
   * Constructs the service url.
   * 
   * @param request
   *          HttpServletRequest
   * @param response
   *          HttpServletResponse
   * @return constructed service url
   */
  protected String createServiceUrl(
      final HttpServletRequest request, final HttpServletResponse response) {
    return CommonUtils.constructServiceUrl(null, response, this.getServiceUrl(), null, "service",
      null, false);
  }

  /**
   * Constructs the Url for Redirection to DEISIAuth.
   * 
   * @param serviceUrl
   * @return the redirect url.
   */
  protected String createRedirectUrl(String serviceUrl) {
    return CommonUtils.constructRedirectUrl(this.deisiAuthLoginUrl, "service", serviceUrl, false, false);
  }

  /**
   * @return Returns the DEISIAuth Login Url
   */
  public final String getDeisiAuthLoginUrl() {
    return this.deisiAuthLoginUrl;
  }

  /**
   * Sets the login url of the DEISIAuth server.
   * 
   * @param deisiAuthLoginUrl
   *          the DEISIAuth login URL.
   */
  public final void setDeisiAuthLoginUrl(final String deisiAuthLoginUrl) {
    this.deisiAuthLoginUrl = deisiAuthLoginUrl;
  }
  
  /**
   * @return Returns the static application URL of the service.
   */
  public String getServiceUrl() {
    return serviceUrl;
  }

  /**
   * Sets the static baseURL of the application that is running the service.
   *
   * @param serviceUrl the service url.
   */
  public void setServiceUrl(String serviceUrl) {
    this.serviceUrl = serviceUrl;
  }  
  
}
