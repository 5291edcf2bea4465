/*
 * Shares the constant -1 under the name none.
 */
package milerix.tools.json.zip;

public interface None {
    int none = -1;
}
