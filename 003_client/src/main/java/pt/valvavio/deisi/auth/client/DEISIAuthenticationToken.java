package pt.valvavio.deisi.auth.client;

import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class DEISIAuthenticationToken extends AbstractAuthenticationToken {
  
  static class DEISIUserDetails {
    private Map<String, String> principalData;
    public DEISIUserDetails(Map<String, String> principalData) {
      this.principalData = principalData;
    }
    @Override
    public String toString() {
      return principalData.get("username");
    }
  }
  
  private Map<String, String> principalData;

  public DEISIAuthenticationToken(Map<String, String> principalData, List<GrantedAuthority> authorities) {
    super(authorities);
    this.principalData = principalData;
  }

  public boolean implies(Subject subject) {
    return false;
  }

  
  @Override
  public Object getCredentials() {
    // we don't see credentials
    return null;
  }

  @Override
  public Object getPrincipal() {
    // the principal wraps the user data; its string form is the username
    return new DEISIUserDetails(principalData);
  }
  
  @Override
  public String getName() {
    // in this case, we consider the name to be the username
    return getUsername();
  }
  
  /**
   * @return principal username
   */
  public String getUsername() {
    return principalData.get("username");
  }
  
  /**
   * @return principal displayname
   */
  public String getDisplayname() {
    return principalData.get("displayName");
  }
  
}
