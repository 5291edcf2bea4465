/*
 * Lets a type supply its own JSON text representation.
 */
package milerix.tools.json;

public interface JSONString {
  String toJSONString();
}
