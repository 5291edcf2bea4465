package milerix.tools.jwt;

import java.util.List;

/**
 * The signed-in user carried, as JSON, in the "user" claim of a cube access token.
 */
public class IWUser {
  private String userName;
  private List<IWUserRoles> roles;

  public IWUser() {
  }

  public IWUser(String userName, List<IWUserRoles> roles) {
    this.userName = userName;
    this.roles = roles;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public List<IWUserRoles> getRoles() {
    return roles;
  }

  public void setRoles(List<IWUserRoles> roles) {
    this.roles = roles;
  }
}
