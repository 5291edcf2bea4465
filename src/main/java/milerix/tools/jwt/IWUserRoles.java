/*
 * Maps three role constants to their role strings, read through getValue.
 */
package milerix.tools.jwt;

public enum IWUserRoles {
  modeller("ROLE_MODELER"),
  admin("ROLE_ADMIN"),
  analyst("ROLE_ANALYST");

  private String name;

  private IWUserRoles(String name) {
    this.name = name;
  }

  public String getValue() {
    return name;
  }

}
