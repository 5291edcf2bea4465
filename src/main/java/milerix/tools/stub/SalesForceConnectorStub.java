/*
 * Pages through query results from a REST API and writes each page as its own UUID-named file to a
 * file system the caller supplies. Before calling run, the caller sets credentials through
 * setRequestContent, the environment through setAuthUrl, the host, the API version, the output
 * file system, the base path, the token lifetime and a query (through setQueryString or
 * prepareDataQuery). run authenticates, sends the first query, then follows nextRecordsUrl until
 * it is missing. It renews the token when it is near expiry or after a failed fetch.
 */
package milerix.tools.stub;

import com.google.common.base.Throwables;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.JsonNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SalesForceConnectorStub extends GenericRestStub {

    private static final String ACCESS_TOKEN_JSON_PATH = "$['access_token']";
    private static final String NEXT_URL_JSON_PATH = "$['nextRecordsUrl']";
    private static final String RECORDS_JSON_PATH = "$['records']";
    /**
     * Despite its name, this is the Content-Type header name, sent as form-encoded on the token
     * request and as JSON on data requests.
     */
    private static final String AUTH_HEADER_KEY = "Content-Type";
    private static final String AUTH_HEADER_VALUE = "application/x-www-form-urlencoded";
    private static final String AUTH_URL_SUFFIX = "services/oauth2/token";
    private static final String SANDBOX_AUTH_URL_PREFIX = "https://test.salesforce.com/";
    private static final String PRODUCTION_AUTH_URL_PREFIX = "https://login.salesforce.com/";
    private static final String APPLICATION_JSON = "application/json";
    private static final String AUTHORIZATION_HEADER_KEY = "Authorization";

    private String environment;
    private String authUrl;
    private FileSystem outputFs;
    private String fileBasePath;
    private String connectionURL;
    private String apiVersion;
    private static Logger LOGGER = LoggerFactory.getLogger(SalesForceConnectorStub.class);
    /**
     * Reset to 0 before each page is serialized, so the retry limit in serializeRecords applies
     * per file.
     */
    private int retryCount;
    /**
     * Token lifetime in seconds, set by the caller; at its default 0, needAuth is true every time,
     * so a token is fetched before each page.
     */
    private long tokenExpiresIn;
    /**
     * Epoch seconds of the last successful token read.
     */
    private long tokenRenewedAt;

    public long getTokenExpiresIn() {
        return tokenExpiresIn;
    }

    public void setTokenExpiresIn(long tokenExpiresIn) {
        this.tokenExpiresIn = tokenExpiresIn;
    }

    /**
     * Calling init here creates the shared mapper and clears initialStateProcessed before any
     * setter or run.
     */
    public SalesForceConnectorStub() {
        init();
    }

    @Override
    public void setRequestContent(String userName, String password, String clientId, String clientSecret, String secretKey) {
        super.setRequestContent(userName, password, clientId, clientSecret, secretKey);
    }

    /**
     * authNode is ignored (run passes null); authUrl and requestContent come from setAuthUrl and
     * setRequestContent, which must be called first.
     */
    @Override
    public void setAuth(JsonNode authNode) {
        try {
            StringWriter writer = new StringWriter();
            HttpPost httpPost = new HttpPost(authUrl);
            StringEntity entity = new StringEntity(requestContent);
            httpPost.setEntity(entity);
            httpPost.addHeader(AUTH_HEADER_KEY, AUTH_HEADER_VALUE);
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse response = httpClient.execute(httpPost)) {
                IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");
            }
            String jsonBody = writer.toString();
            LOGGER.info("Set Auth request content received");
            DocumentContext jsonContext = JsonPath.parse(jsonBody);
            JsonPath jsonPath = JsonPath.compile(ACCESS_TOKEN_JSON_PATH);
            String accessToken = jsonContext.read(jsonPath);
            sessionKey = accessToken;
            // Set only after the token is read, so a failed renewal keeps the old time and
            // needAuth stays true.
            tokenRenewedAt = System.currentTimeMillis() / 1000;
        } catch (Exception e) {
            LOGGER.info("Aunthtication error Please validate Password and secret key");
            // propagate rethrows unchecked exceptions as they are and wraps checked ones in
            // RuntimeException.
            Throwables.propagate(e);
        }
    }

    @Override
    public String fetchData(JsonNode dataInfoNode, String instanceURL, String currentState) {
        String httpUrl;
        if (!initialStateProcessed) {
            httpUrl = instanceURL + currentState + queryString;
            initialStateProcessed = true;
        } else {
            httpUrl = instanceURL + currentState;
        }
        String httpMethodName = "GET";
        try {
            StringWriter writer = new StringWriter();
            HttpGet httpGet = new HttpGet(httpUrl);
            URI uri = new URIBuilder(httpGet.getURI())
                    .build();
            LOGGER.info("Data fetching http url is " + httpUrl);
            httpGet.addHeader(AUTH_HEADER_KEY, APPLICATION_JSON);
            String sessionHeaderValue = String.format("Bearer %s", sessionKey);
            httpGet.addHeader(AUTHORIZATION_HEADER_KEY, sessionHeaderValue);
            httpGet.setURI(uri);
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse httpResponse = httpClient.execute(httpGet)) {
                System.out.println("Got response!! , extracting records as per JsonPath configured");
                IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
            }
            String data = writer.toString();
            DocumentContext jsonContext = JsonPath.parse(data);
            JsonPath recordsPath = JsonPath.compile(RECORDS_JSON_PATH);
            String records = jsonContext.read(recordsPath).toString();
            // The separator is added here, so fileBasePath must not end in "/".
            String filePath = fileBasePath + "/" + UUID.randomUUID() + ".json";
            LOGGER.info("serializing the file on path " + filePath);
            retryCount = 0;
            serializeRecords(records, filePath);
            JsonPath jsonPath = JsonPath.compile(NEXT_URL_JSON_PATH);
            // A page without nextRecordsUrl is the last one; the null stops the loop in run.
            try {
                nextUrl = jsonContext.read(jsonPath);
            } catch (PathNotFoundException pnfe) {
                nextUrl = null;
            }
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            Throwables.propagate(e);
        }
        // Results are left in files and in nextUrl; the return value is always null.
        return null;
    }

    public void run() {
        try {
            LOGGER.info("inside run with while loop");
            // connectionURL and apiVersion must be set before this point, or the URLs contain
            // "null".
            String instanceURL = initializeSalesForceURL();
            if (!initialStateProcessed) {
                setAuth(null);
                String currentState = initCurrentState();
                //Consume Rest query API for records
                fetchData(null, instanceURL, currentState);
                LOGGER.info("while loop ,current state of URL is " + currentState);
            }
            // The loop runs only after the first request has set initialStateProcessed and while a
            // next page remains.
            while (initialStateProcessed && nextUrl != null) {
                try {
                    if (needAuth()) {
                        LOGGER.info("Access token needs to be refreshed...");
                        setAuth(null);
                        LOGGER.info("Access token refreshed successfully!");
                    }
                    fetchData(null, instanceURL, nextUrl);
                } catch (Exception ex) {
                    LOGGER.info("Data fetch failed, refreshing token and trying again...");
                    setAuth(null);
                    fetchData(null, instanceURL, nextUrl);
                }
                LOGGER.info("while loop,current state of URL is " + nextUrl);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Renews 10 seconds early: with tokenExpiresIn 3600 and tokenRenewedAt 1000, this turns true
     * once now reaches 4590.
     */
    private boolean needAuth() {
        if (System.currentTimeMillis() / 1000 - tokenRenewedAt >= tokenExpiresIn - 10) {
            return true;
        }
        return false;
    }

    /**
     * Any value other than "production", ignoring case, selects the sandbox token URL; a null
     * argument throws.
     */
    public void setAuthUrl(String environment) {
        this.environment = environment;
        if (environment.equalsIgnoreCase("production")) {
            this.authUrl = String.format("%s%s", PRODUCTION_AUTH_URL_PREFIX, AUTH_URL_SUFFIX);
        } else {
            this.authUrl = String.format("%s%s", SANDBOX_AUTH_URL_PREFIX, AUTH_URL_SUFFIX);
        }
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    private String initializeSalesForceURL() {
        return String.format("https://%s", connectionURL);
    }

    /**
     * apiVersion is given without the "v": "50.0" gives "/services/data/v50.0/query/?q=".
     */
    private String initCurrentState() {
        return String.format("/services/data/v%s/query/?q=", apiVersion);
    }

    /**
     * Writes through outputFs rather than a local append stream. Retries recursively on any
     * failure and shares retryCount with fetchData. Four straight failures raise the count to 4,
     * which is over 3, so the error propagates back through every nested call.
     */
    @Override
    public void serializeRecords(String records, String path) {
        try {
            LOGGER.info("serializing records from Rest response to " + path);
            Object jsonObject = mapper.readValue(records, Object.class);
            String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
            Path hdfsWritePath = new Path(path);
            try (OutputStream os = outputFs.create(hdfsWritePath)) {
                IOUtils.write(prettyJson.getBytes("UTF-8"), os);
            }
        } catch (Exception e) {
            retryCount += 1;
            if (retryCount <= 3) {
                LOGGER.info("serializing error happened trying one more time ");
                serializeRecords(records, path);
            } else {
                LOGGER.info("error in serialize is " + e.getMessage());
                Throwables.propagate(e);
            }
        }
    }

    public void setFileBasePath(String fileBasePath) {
        this.fileBasePath = fileBasePath;
    }

    public FileSystem getOutputFs() {
        return outputFs;
    }

    /**
     * Must be set before run, since serializeRecords writes each page through this file system.
     */
    public void setOutputFs(FileSystem outputFs) {
        this.outputFs = outputFs;
    }
}
