/*
 * Declares a postMortem check that takes another PostMortem and returns a boolean.
 */
package milerix.tools.json.zip;

public interface PostMortem {
  boolean postMortem(PostMortem pm);
}
