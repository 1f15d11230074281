/*
 * Authenticates requests to /loginFromDEISI by building a DEISIAuthenticationToken from a
 * principal map and passing it to the authentication manager. The normal path reads the deisiSSOId
 * cookie and looks up a map stored under that value as an attribute of the "/auth" servlet
 * context. It then removes that attribute, so each id can be used at most once. A second path,
 * active only once dev profiles are set, builds the map from an id parameter on localhost loopback
 * requests. Both paths turn a comma-separated "roles" entry into granted authorities.
 */
package pt.valvavio.deisi.auth.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.util.StringUtils;

public class DEISIAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

  protected final Logger log = LoggerFactory.getLogger(getClass());
  
  private Map<String, String> devProfiles;

  
  public DEISIAuthenticationFilter() {
    // The superclass calls attemptAuthentication only for requests that match this path.
    super("/loginFromDEISI");
  }


  public Authentication attemptAuthentication(HttpServletRequest request,
      HttpServletResponse response) throws AuthenticationException {

    
    // A proxy on this host makes both host and address local, so only apps with dev profiles set allow it
    if (request.getServerName().equals("localhost") && isLoopbackAddress(request.getRemoteAddr())
        && devProfiles != null && request.getParameter("id") != null) {
      Map<String, String> principalMap = new HashMap<>();
      String id = request.getParameter("id");
      principalMap.put("username", id);
      principalMap.put("displayName", "Not Available (localhost)");
      String roles = "";
      // Default role comes from the id prefix: "p12" gets ROLE_TEACHER and "a12" gets
      // ROLE_STUDENT. Any other id gets an empty string, which getAuthoritiesFromPrincipalMap
      // rejects unless a dev profile supplies roles.
      if (id.startsWith("p"))
        roles += "ROLE_TEACHER";
      else if (id.startsWith("a")) 
        roles += "ROLE_STUDENT";
      
      // Dev profiles override defaults
      if (devProfiles.containsKey(id))
        roles = devProfiles.get(id);
      
      principalMap.put("roles", roles);
      DEISIAuthenticationToken authRequest = new DEISIAuthenticationToken(principalMap, 
          getAuthoritiesFromPrincipalMap(principalMap));
      
      return this.getAuthenticationManager().authenticate(authRequest);
    }
    String deisiSSOId = null;
    Cookie[] cookies = request.getCookies();
    Cookie cookieDeisiSSO = getCookie("deisiSSOId", cookies);
    if (cookieDeisiSSO != null)
      deisiSSOId = cookieDeisiSSO.getValue();
      
    if (deisiSSOId != null) {
      log.debug("Found deisiSSOId cookie");
      ServletContext context = request.getServletContext().getContext("/auth");
      if (context!= null) {
        try{
          // Per the servlet API, getContext returns null when the container forbids cross-context
          // access, which leads to the InternalAuthenticationServiceException branch.
          Map<String, String> principalMap = (Map<String, String>) context.getAttribute(deisiSSOId);
          // An unknown id expires the cookie (max age 0) and ends the session before rejecting, so
          // the browser does not keep resending a stale id.
          if (principalMap == null) {
            // Clear cookie and session
            cookieDeisiSSO.setMaxAge(0);
            response.addCookie(cookieDeisiSSO);
            request.getSession().invalidate();
            throw new BadCredentialsException("deisiSSOId doesn't exist in shared context");
          }
          log.debug("principal = " + principalMap.get("username"));
          DEISIAuthenticationToken authRequest = new DEISIAuthenticationToken(principalMap, 
              getAuthoritiesFromPrincipalMap(principalMap));
          return this.getAuthenticationManager().authenticate(authRequest);
        }
        finally {
          // This runs on success and on every exception, so an id taken from a cookie cannot
          // authenticate a second time.
          context.removeAttribute(deisiSSOId);
        }
      }
        
      else
        throw new InternalAuthenticationServiceException("shared context not found");
    }
    else
      throw new BadCredentialsException("deisiSSOId cookie not found");
        
  }
  
  /**
   * Any address that cannot be resolved counts as not loopback, which disables the dev login.
   */
  private static boolean isLoopbackAddress(String address) {
    if (address == null)
      return false;
    try {
      return InetAddress.getByName(address).isLoopbackAddress();
    } catch (UnknownHostException e) {
      return false;
    }
  }
  
  /**
   * Returns the first cookie with a matching name. A null array, meaning the request had no
   * cookies, yields null.
   */
  private static Cookie getCookie(String cookieName, Cookie[] cookies) {
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookieName.equals(cookie.getName()))
          return cookie;
      }
    }
    return null;
  }
  
  /**
   * Segments are not trimmed. For example, "ROLE_A,ROLE_B" gives two authorities, while
   * "ROLE_A,,ROLE_B" or a blank segment throws. String.split drops trailing empty segments, so
   * "ROLE_A,," passes.
   */
  private List<GrantedAuthority> getAuthoritiesFromPrincipalMap(Map<String, String> principalData) {
    String roles = principalData.get("roles");
    if (roles != null) {
      String[] rolesAsArray = roles.split(",");
      // Get the permissions from the list of roles
      List<GrantedAuthority> authorities = new ArrayList<>();
      for (String role : rolesAsArray) {
        if (!StringUtils.hasText(role))
          throw new InternalAuthenticationServiceException("role is empty");
        authorities.add(new SimpleGrantedAuthority(role));
      }  
      return authorities;
    }
    // A map with no roles entry yields null rather than an empty list.
    return null;
  }

  /**
   * @return the devProfiles
   */
  public Map<String, String> getDevProfiles() {
    return devProfiles;
  }

  /**
   * @param devProfiles the devProfiles to set; once set, even if empty, ?id= logs in from localhost
   */
  public void setDevProfiles(Map<String, String> devProfiles) {
    this.devProfiles = devProfiles;
  }
  
}
