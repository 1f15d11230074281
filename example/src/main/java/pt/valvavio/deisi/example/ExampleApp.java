/*
 * Serves two contexts from one embedded Tomcat. /auth holds the login servlet, and /app holds
 * UserPage behind a Spring Security filter chain. An unauthenticated request to /app is denied by
 * AuthorizationFilter, and ExceptionTranslationFilter then calls the entry point, which redirects
 * to /auth/login with the service URL. After sign-in the browser returns with the deisiSSOId
 * cookie to /app/loginFromDEISI. There DEISIAuthenticationFilter reads the user from the /auth
 * context, and SecurityContextPersistenceFilter keeps the resulting token in the session.
 */
package pt.valvavio.deisi.example;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.springframework.security.authorization.AuthenticatedAuthorizationManager;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.access.ExceptionTranslationFilter;
import org.springframework.security.web.access.intercept.AuthorizationFilter;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;
import org.springframework.security.web.context.SecurityContextPersistenceFilter;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

import pt.valvavio.deisi.auth.client.DEISIAuthenticationEntryPoint;
import pt.valvavio.deisi.auth.client.DEISIAuthenticationFilter;
import pt.valvavio.deisi.auth.client.DEISIAuthenticationToken;
import pt.valvavio.deisi.auth.client.DEISILogoutSuccessHandler;
import pt.valvavio.deisi.auth.stub.PortalLoginServlet;

/**
 * Example web app: embedded Tomcat with the DEISIAuth portal stand-in at /auth and an app at /app
 * guarded by the DEISIAuth client.
 */
public class ExampleApp {

  /** The app's page: one line about the logged-in user. */
  static class UserPage extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // The cast relies on the DEISI filter being the chain's only source of authentication.
      DEISIAuthenticationToken token =
          (DEISIAuthenticationToken) SecurityContextHolder.getContext().getAuthentication();
      response.setContentType("text/plain;charset=UTF-8");
      response.getWriter().println("name=" + token.getName() + " displayName=" + token.getDisplayname()
          + " roles=" + token.getAuthorities() + " principal=" + token.getPrincipal());
    }
  }

  public static void main(String[] args) throws Exception {
    // Read from the system property "port", so -Dport=9090 moves both contexts; the default is
    // 8080.
    int port = Integer.getInteger("port", 8080);
    Tomcat tomcat = new Tomcat();
    // A working directory for each port keeps parallel instances apart.
    tomcat.setBaseDir(System.getProperty("java.io.tmpdir") + "/deisi-example-" + port);
    tomcat.setPort(port);
    // Creates the default HTTP connector on the chosen port; without this call Tomcat opens no
    // listener.
    tomcat.getConnector();

    Context portal = tomcat.addContext("/auth", null);
    Tomcat.addServlet(portal, "login", new PortalLoginServlet());
    portal.addServletMappingDecoded("/login", "login");

    Context app = tomcat.addContext("/app", null);
    // Lets the app's ServletContext reach the /auth context, where the login servlet leaves the
    // user.
    app.setCrossContext(true);
    Tomcat.addServlet(app, "page", new UserPage());
    app.addServletMappingDecoded("/", "page");

    DEISIAuthenticationFilter login = new DEISIAuthenticationFilter();
    // Accepts whatever token the filter builds, with no further check.
    login.setAuthenticationManager(authentication -> {
      authentication.setAuthenticated(true);
      return authentication;
    });
    // Going by the filter's tests, this applies only to id logins on localhost, e.g.
    // /app/loginFromDEISI?id=p9 gets both roles.
    login.setDevProfiles(Collections.singletonMap("p9", "ROLE_TEACHER,ROLE_ADMIN"));
    DEISIAuthenticationEntryPoint entryPoint = new DEISIAuthenticationEntryPoint();
    entryPoint.setDeisiAuthLoginUrl("http://localhost:" + port + "/auth/login");
    entryPoint.setServiceUrl("http://localhost:" + port + "/app/loginFromDEISI");
    // Order matters here. The context is restored from the session first, and logout is handled
    // before login. ExceptionTranslationFilter must also sit before AuthorizationFilter so that it
    // catches the denial and starts the redirect.
    FilterChainProxy security = new FilterChainProxy(new DefaultSecurityFilterChain(AnyRequestMatcher.INSTANCE,
        new SecurityContextPersistenceFilter(),
        new LogoutFilter(new DEISILogoutSuccessHandler(), new SecurityContextLogoutHandler()),
        login,
        new ExceptionTranslationFilter(entryPoint),
        new AuthorizationFilter(AuthenticatedAuthorizationManager.authenticated())));

    FilterDef filterDef = new FilterDef();
    filterDef.setFilterName("security");
    filterDef.setFilter(security);
    app.addFilterDef(filterDef);
    FilterMap filterMap = new FilterMap();
    filterMap.setFilterName("security");
    // Covers every path, so /loginFromDEISI and /logout pass through the chain too.
    filterMap.addURLPattern("/*");
    app.addFilterMap(filterMap);

    tomcat.start();
    // Keeps main alive until the server shuts down.
    tomcat.getServer().await();
  }
}
