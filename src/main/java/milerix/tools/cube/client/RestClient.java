package milerix.tools.cube.client;

import java.io.IOException;

/**
 * To provide common interface with basic REST client operation
 * for both Jersey and http clients.
 */
public interface RestClient {

    String executeDeleteRequest(String url) throws IOException;

    String executeGetRequest(String url) throws IOException;

    String executePostRequest(String url, String body) throws IOException;

    String executePutRequest(String url, String body) throws IOException;

    /**
     * Callers should call this once they have finished issuing requests.
     */
    void close() throws IOException;
}
