/*
 * Names the two client kinds the RestClient interface covers.
 */
package milerix.tools.cube.client;

public enum RestClientType {
    JERSEY, HTTP
}
