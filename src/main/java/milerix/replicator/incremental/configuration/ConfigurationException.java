/*
 * Checked error for missing or malformed cluster settings, carrying either a message or a cause
 * such as a URI syntax error.
 */
package milerix.replicator.incremental.configuration;

public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(Throwable cause) {
        super(cause);
    }
}
