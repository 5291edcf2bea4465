package milerix.tools.cube.client;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

/**
 * RestClient over the Jersey 1 client. A response status of 300 or more throws
 * UniformInterfaceException.
 */
class JerseyRestClient implements RestClient {

    private final Client client = Client.create();

    private WebResource.Builder resource(String url) {
        return client.resource(url).type("application/json").accept("application/json");
    }

    @Override
    public String executeDeleteRequest(String url) {
        return resource(url).delete(String.class);
    }

    @Override
    public String executeGetRequest(String url) {
        return resource(url).get(String.class);
    }

    @Override
    public String executePostRequest(String url, String body) {
        return resource(url).post(String.class, body);
    }

    @Override
    public String executePutRequest(String url, String body) {
        return resource(url).put(String.class, body);
    }

    @Override
    public void close() {
        client.destroy();
    }
}
