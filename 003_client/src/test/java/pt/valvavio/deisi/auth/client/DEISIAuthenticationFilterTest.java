/*
 * Drives DEISIAuthenticationFilter through mock servlet objects. The app context registers a
 * second context at /auth, whose attributes hold the user maps keyed by the id that the deisiSSOId
 * cookie carries. Each login() call clears the security context, runs the filter once with a fresh
 * response and reads back whatever token it stored. Because the test methods mutate the shared
 * request, portal and filter step by step, the order of statements inside each test matters.
 */
package pt.valvavio.deisi.auth.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

class DEISIAuthenticationFilterTest {

  private final DEISIAuthenticationFilter filter = new DEISIAuthenticationFilter();
  private final MockServletContext portal = new MockServletContext();
  private MockHttpServletRequest request;
  private MockHttpServletResponse response;

  @BeforeEach
  void setUp() {
    // Marks the token authenticated and returns it unchanged, so the assertions see exactly what
    // the filter built.
    filter.setAuthenticationManager(authentication -> {
      authentication.setAuthenticated(true);
      return authentication;
    });
    MockServletContext app = new MockServletContext();
    // The last refusal case shows that login fails when no portal is registered at /auth.
    app.registerContext("/auth", portal);
    request = request(app);
  }

  private static MockHttpServletRequest request(ServletContext app) {
    MockHttpServletRequest request = new MockHttpServletRequest(app, "GET", "/loginFromDEISI");
    // MockHttpServletRequest does not derive the servlet path from the URI, so it is set by hand.
    request.setServletPath("/loginFromDEISI");
    return request;
  }

  private DEISIAuthenticationToken login() throws Exception {
    // Cleared first so that a refused attempt reads as null instead of an earlier token.
    SecurityContextHolder.clearContext();
    response = new MockHttpServletResponse();
    filter.doFilter(request, response, new MockFilterChain());
    return (DEISIAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();
  }

  private void portalHolds(String id, String roles) {
    Map<String, String> user = new HashMap<>();
    user.put("username", "ana");
    user.put("displayName", "Ana Silva");
    user.put("roles", roles);
    portal.setAttribute(id, user);
    request.setCookies(new Cookie("deisiSSOId", id));
  }

  @Test
  void ssoLoginTakesThePortalUserOnce() throws Exception {
    portalHolds("id1", "ROLE_A,ROLE_B");
    DEISIAuthenticationToken token = login();
    assertTrue(token.isAuthenticated());
    assertEquals("ana", token.getName());
    assertEquals("Ana Silva", token.getDisplayname());
    assertEquals("ana", token.getPrincipal().toString());
    assertEquals(AuthorityUtils.createAuthorityList("ROLE_A", "ROLE_B"), token.getAuthorities());
    // The entry is gone after one login, so a replayed cookie id finds nothing.
    assertNull(portal.getAttribute("id1"));
  }

  @Test
  void refusals() throws Exception {
    // No cookie and no id parameter gives 401.
    assertNull(login());
    assertEquals(401, response.getStatus());

    MockHttpSession session = new MockHttpSession();
    request.setSession(session);
    request.setCookies(new Cookie("deisiSSOId", "gone"));
    assertNull(login());
    assertEquals(401, response.getStatus());
    // An unknown id is expected to expire the cookie with max age 0 and invalidate the session.
    assertEquals(0, response.getCookie("deisiSSOId").getMaxAge());
    assertTrue(session.isInvalid());

    // An empty role between the two commas makes the login fail.
    portalHolds("id2", "ROLE_A,,ROLE_B");
    assertNull(login());
    assertEquals(401, response.getStatus());

    request = request(new MockServletContext());
    request.setCookies(new Cookie("deisiSSOId", "id3"));
    assertNull(login());
    assertEquals(401, response.getStatus());
  }

  @Test
  void localhostIdGetsRolesByPrefixOrDevProfile() throws Exception {
    // With no dev profiles set, a plain id parameter is refused.
    request.setParameter("id", "p1");
    assertNull(login());

    // Any profile map, even an empty one, enables id logins. The mock's default server name is
    // localhost, and roles then come from the id's prefix: p1 gives ROLE_TEACHER and a1 gives
    // ROLE_STUDENT.
    filter.setDevProfiles(Collections.emptyMap());
    DEISIAuthenticationToken token = login();
    assertEquals("Not Available (localhost)", token.getDisplayname());
    assertEquals(AuthorityUtils.createAuthorityList("ROLE_TEACHER"), token.getAuthorities());

    request.setParameter("id", "a1");
    assertEquals(AuthorityUtils.createAuthorityList("ROLE_STUDENT"), login().getAuthorities());

    // A profile entry for the id replaces the roles taken from its prefix.
    filter.setDevProfiles(Collections.singletonMap("a1", "ROLE_X,ROLE_Y"));
    assertEquals(AuthorityUtils.createAuthorityList("ROLE_X", "ROLE_Y"), login().getAuthorities());

    // Off localhost, the id login is refused even with a matching profile.
    request.setServerName("app.example");
    assertNull(login());
  }
}
