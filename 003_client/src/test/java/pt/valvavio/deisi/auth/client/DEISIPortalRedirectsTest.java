/*
 * Checks where unauthenticated users and finished logouts are sent.
 */
package pt.valvavio.deisi.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class DEISIPortalRedirectsTest {

  @Test
  void entryPointRedirectsToLoginExceptForAjax() throws Exception {
    DEISIAuthenticationEntryPoint entryPoint = new DEISIAuthenticationEntryPoint();
    entryPoint.setDeisiAuthLoginUrl("http://portal/auth/login");
    entryPoint.setServiceUrl("http://app/loginFromDEISI?x=1");
    MockHttpServletRequest request = new MockHttpServletRequest();
    MockHttpServletResponse response = new MockHttpServletResponse();
    entryPoint.commence(request, response, null);
    // The service URL is percent-encoded into one parameter, so its own query string survives: ":"
    // becomes %3A, "/" %2F, "?" %3F and "=" %3D.
    assertEquals("http://portal/auth/login?service=http%3A%2F%2Fapp%2FloginFromDEISI%3Fx%3D1",
        response.getRedirectedUrl());

    // For Ajax calls a redirect to the login page would be useless, so the expected answer is a
    // plain 403.
    request.addHeader("X-Requested-With", "XMLHttpRequest");
    response = new MockHttpServletResponse();
    entryPoint.commence(request, response, null);
    assertEquals(403, response.getStatus());
    assertNull(response.getRedirectedUrl());
  }

  @Test
  void logoutRedirectsToPortalLogout() throws Exception {
    MockHttpServletResponse response = new MockHttpServletResponse();
    new DEISILogoutSuccessHandler().onLogoutSuccess(new MockHttpServletRequest(), response, null);
    // The target is fixed and does not depend on the request.
    assertEquals("https://sso.example/auth/logout", response.getRedirectedUrl());
  }
}
