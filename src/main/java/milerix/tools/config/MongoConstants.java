/*
 * Declares no constants or methods; implementing it adds nothing.
 */
package milerix.tools.config;

public interface MongoConstants {

}
