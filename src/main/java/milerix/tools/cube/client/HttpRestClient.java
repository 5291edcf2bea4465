package milerix.tools.cube.client;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * RestClient over Apache HttpClient. A response status of 300 or more throws IOException.
 */
class HttpRestClient implements RestClient {

    private final CloseableHttpClient client = HttpClients.createDefault();

    private String execute(HttpRequestBase request) throws IOException {
        request.setHeader("Accept", "application/json");
        try (CloseableHttpResponse response = client.execute(request)) {
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 300) {
                throw new IOException(request.getMethod() + " " + request.getURI() + " returned " + status + ": " + body);
            }
            return body;
        }
    }

    private String executeWithBody(HttpEntityEnclosingRequestBase request, String body) throws IOException {
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return execute(request);
    }

    @Override
    public String executeDeleteRequest(String url) throws IOException {
        return execute(new HttpDelete(url));
    }

    @Override
    public String executeGetRequest(String url) throws IOException {
        return execute(new HttpGet(url));
    }

    @Override
    public String executePostRequest(String url, String body) throws IOException {
        return executeWithBody(new HttpPost(url), body);
    }

    @Override
    public String executePutRequest(String url, String body) throws IOException {
        return executeWithBody(new HttpPut(url), body);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
