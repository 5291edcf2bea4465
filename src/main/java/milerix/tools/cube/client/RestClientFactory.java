package milerix.tools.cube.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the RestClient of the requested kind for one job.
 */
public class RestClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestClientFactory.class);

    public static RestClient getClient(RestClientType type, String jobId) {
        LOGGER.debug("Creating " + type + " rest client for job " + jobId);
        if (type == RestClientType.JERSEY) {
            return new JerseyRestClient();
        }
        return new HttpRestClient();
    }
}
