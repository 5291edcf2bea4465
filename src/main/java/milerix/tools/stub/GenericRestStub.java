/*
 * Runs one configuration-driven REST extraction. It reads a JSON configuration file, posts an
 * authentication request to get a token, fetches a field description for a named object to build a
 * SELECT query, requests records with that query and writes them to a uniquely named JSON file. It
 * then writes the next-page URL back into the configuration as its request state. State passes
 * through instance fields: setAuth fills sessionKey, fetchMetaData fills queryString, and
 * fetchData reads both and fills nextUrl, which main hands to updateMetaStore. init must run first
 * because it creates the shared static mapper.
 */
package milerix.tools.stub;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class GenericRestStub {

    /**
     * Set by main from its single argument; updateMetaStore overwrites this same file, so a later
     * run starts from the stored request_state.
     */
    File configurationFile;
    /**
     * Static, so each init call replaces the one instance shared by every object of this class and
     * its subclass; it stays null until init runs.
     */
    protected static ObjectMapper mapper;
    protected static final String AUTH_KEY = "auth";
    protected static final String DATA_REQUEST_KEY = "data_request";
    private static final String AUTH_URL_KEY = "auth_url";
    protected static final String HTTP_METHOD_KEY = "http_method";
    protected static final String REQUEST_CONTENT_KEY = "request_content";
    protected static final String REQUEST_HEADER_KEY = "request_header";
    private static final String RESPONSE_KEY = "response_key";
    private static final String RESPONSE_VALUE_KEY = "response_value";
    private static final String JSON_PATH_KEY = "json_path";
    private static final String REQUEST_STATE_KEY = "request_state_json_path";
    protected static final String DUMP_DATA_BASE_PATH_KEY = "dump_data_path";
    protected static final String BASIC_AUTH_NAME = "basic";
    protected static final String META_URL_SUFFIX = "/services/data/";
    /**
     * Token read from the auth response; both fetch methods send it as "Bearer <token>" in place
     * of any configured Authorization value.
     */
    protected String sessionKey;
    /**
     * Read from the data response at the configured state path; main writes it back only when it
     * is non-null.
     */
    String nextUrl;
    protected String queryString;
    /**
     * False after init; this class only reads it, and the subclass sets it to true on its first
     * request.
     */
    protected boolean initialStateProcessed;
    protected String userName;
    protected String password;
    protected String clientId;
    protected String clientSecret;
    protected String secretkey;
    /**
     * Built by setRequestContent as a form-encoded password-grant body; the base setAuth uses its
     * own local request_content from the configuration instead.
     */
    protected String requestContent;

    /**
     * Must be called before any method that parses or serializes JSON, since the static mapper
     * starts out null.
     */
    public void init() {
        mapper = new ObjectMapper();
        initialStateProcessed = false;
    }

    /**
     * Only the first response_value entry is used, and its json_path picks the token stored in
     * sessionKey. Any failure is rethrown unchecked and leaves sessionKey unchanged.
     */
    public void setAuth(JsonNode authNode) {
        try {
            System.out.println("setting OAuth 2.0 with salesforce");
            StringWriter writer = new StringWriter();
            HttpClient httpClient = HttpClientBuilder.create().build();
            // The request is always a POST to auth_url; http_method only decides whether
            // request_content is attached as the body.
            String url = authNode.get(AUTH_URL_KEY).asText();
            HttpPost httpPost = new HttpPost(url);
            String httpMethodName = authNode.get(HTTP_METHOD_KEY).asText();
            String requestContent = authNode.get(REQUEST_CONTENT_KEY).asText();
            //TODO Make it generic as of now using first element as session key
            String sessionKeyJsonPathName = authNode.get(RESPONSE_VALUE_KEY).get(0).get(RESPONSE_KEY).asText();
            String responseValueJsonPth = authNode.get(RESPONSE_VALUE_KEY).get(0).get(JSON_PATH_KEY).asText();
            JsonNode headerNodes = authNode.get(REQUEST_HEADER_KEY);
            if (httpMethodName.toUpperCase().equals("POST")) {
                StringEntity entity = new StringEntity(requestContent);
                httpPost.setEntity(entity);
            }
            // Each request_header entry needs header_key and header_value; a missing
            // request_header array makes size() throw, which is rethrown unchecked below.
            for (int i = 0; i < headerNodes.size(); i++) {
                String headerName = headerNodes.get(i).get("header_key").asText();
                String headerValue = headerNodes.get(i).get("header_value").asText();
                httpPost.addHeader(headerName, headerValue);
            }
            HttpResponse response = httpClient.execute(httpPost);
            IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");
            String jsonBody = writer.toString();
            DocumentContext jsonContext = JsonPath.parse(jsonBody);
            JsonPath jsonPath = JsonPath.compile(responseValueJsonPth);
            // The read result is taken as a String, so a path that resolves to a number or an
            // object fails here and sessionKey keeps its old value.
            String accessToken = jsonContext.read(jsonPath);
            sessionKey = accessToken;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String fetchMetaData(JsonNode dataInfoNode, String instanceURL, String sObjectName, String APIVersion) {
        String httpMethodName = "GET";
        String httpUrl = instanceURL + META_URL_SUFFIX + APIVersion + "/sobjects/" + sObjectName + "/describe";
        try {
            HttpClient httpClient = HttpClientBuilder.create().build();
            HttpGet httpGet = new HttpGet(httpUrl);
            URI uri = new URIBuilder(httpGet.getURI())
                    .build();
            JsonNode headerNodes = dataInfoNode.get(REQUEST_HEADER_KEY);
            for (int i = 0; i < headerNodes.size(); i++) {
                String headerName = headerNodes.get(i).get("header_key").asText();
                String headerValue = headerNodes.get(i).get("header_value").asText();
                // Only the header name is taken from the configuration here; the value becomes the
                // session token, so setAuth must run first or the header reads "Bearer null".
                if (headerName.equals("Authorization")) {
                    headerValue = "Bearer " + sessionKey;
                }
                httpGet.addHeader(headerName, headerValue);
            }
            // The URI built through URIBuilder is set back on the request only after the headers
            // are added.
            httpGet.setURI(uri);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            StringWriter writer = new StringWriter();
            IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
            System.out.println("Got response!! , extracting records as per JsonPath configured");
            String responseBody = writer.toString();
            System.out.println(responseBody);
            // prepareDataQuery reads the "fields" array of this parsed describe body.
            JsonNode fieldNode = mapper.readTree(responseBody);
            queryString = prepareDataQuery(fieldNode, sObjectName);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    public String fetchData(JsonNode dataInfoNode, String instanceURL, String currentState) {
        try {
            System.out.println("fetch records from Rest API");
            String httpUrl;
            // Until initialStateProcessed is set, the query is appended to a state URL that ends in "=".
            // For example, base + "/services/data/v50.0/query/?q=" + "SELECT+Id,Name+from+Account".
            if (!initialStateProcessed && currentState.endsWith("=")) {
                httpUrl = instanceURL + currentState + queryString;
            } else {
                //TODO Fix the logic of initial request with query state and nested sub request url request
                httpUrl = instanceURL + currentState;
            }
            // http_method, request_state_json_path, data_json_path, dump_data_path and
            // request_header must all be present in data_request; a missing key throws, the
            // exception is printed and null is returned.
            String httpMethodName = dataInfoNode.get(HTTP_METHOD_KEY).asText();
            String nextUrlJsonPath = dataInfoNode.get(REQUEST_STATE_KEY).asText();
            String recordsJsonPath = dataInfoNode.get("data_json_path").asText();
            String fileBasePath = dataInfoNode.get(DUMP_DATA_BASE_PATH_KEY).asText();
            HttpClient httpClient = HttpClientBuilder.create().build();
            StringWriter writer = new StringWriter();
            HttpGet httpGet = new HttpGet(httpUrl);
            URI uri = new URIBuilder(httpGet.getURI())
                    .build();
            JsonNode headerNodes = dataInfoNode.get(REQUEST_HEADER_KEY);
            for (int i = 0; i < headerNodes.size(); i++) {
                String headerName = headerNodes.get(i).get("header_key").asText();
                String headerValue = headerNodes.get(i).get("header_value").asText();
                if (headerName.equals("Authorization")) {
                    headerValue = "Bearer " + sessionKey;
                }
                httpGet.addHeader(headerName, headerValue);
            }
            httpGet.setURI(uri);
            HttpResponse httpResponse = httpClient.execute(httpGet);
            System.out.println("Got response!! , extracting records as per JsonPath configured");
            IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
            String responseBody = writer.toString();
            DocumentContext jsonContext = JsonPath.parse(responseBody);
            JsonPath recordsPath = JsonPath.compile(recordsJsonPath);
            // Whatever JsonPath returns is turned into a string here, and serializeRecords
            // reparses it, so that string must be valid JSON.
            String records = jsonContext.read(recordsPath).toString();
            // The base path is joined directly to a random UUID, so it needs its own trailing
            // separator; "/tmp/out/" gives "/tmp/out/<uuid>.json".
            String filePath = fileBasePath + UUID.randomUUID() + ".json";
            serializeRecords(records, filePath);
            JsonPath jsonPath = JsonPath.compile(nextUrlJsonPath);
            // Read after the file is written; if this read throws, nextUrl keeps its earlier value
            // (null in a fresh run), so main leaves the stored state unchanged.
            nextUrl = jsonContext.read(jsonPath);
            return records;
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return null;
    }

    /**
     * Re-parses and pretty-prints the records before writing. The file is opened in append mode,
     * and errors are rethrown unchecked.
     */
    public void serializeRecords(String records, String path) {
        try {
            System.out.println("serializing records from Rest response to " + path);
            // Reparsing makes the output indented, and input that is not valid JSON fails here
            // before any file is opened.
            Object jsonObject = mapper.readValue(records, Object.class);
            String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
            try (OutputStream os = new FileOutputStream(path, true)) {
                os.write(prettyJson.getBytes("UTF-8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets data_request.request_state in the in-memory tree, then replaces the whole configuration
     * file with the pretty-printed tree. data_request must be a JSON object for the cast to work.
     * Every exception is caught and printed, so nothing reaches the caller.
     */
    public void updateMetaStore(JsonNode treeNode, String newState) throws IOException {
        try {
            System.out.println("updating meta store with new url state");
            JsonNode dataNode = treeNode.get(DATA_REQUEST_KEY);
            ((ObjectNode) dataNode).put("request_state", newState);
            String jsonString = treeNode.toString();
            System.out.println(dataNode.get("request_state").asText());
            // The tree is reparsed into plain objects only so the default pretty printer can
            // format it.
            Object jsonObject = mapper.readValue(jsonString, Object.class);
            String prettyJson = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonObject);
            try (OutputStream os = new FileOutputStream(configurationFile, false)) {
                os.write(prettyJson.getBytes());
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Needs exactly one argument, the configuration path. The order of calls matters: init before
     * readTree creates the mapper, setAuth before the fetches sets the token, and fetchMetaData
     * before fetchData builds queryString.
     */
    public static void main(String[] args) throws IOException {
        if (args.length == 1) {
            GenericRestStub genericRestStub = new GenericRestStub();
            genericRestStub.init();
            genericRestStub.configurationFile = new File(args[0]);
            JsonNode treeNode = mapper.readTree(genericRestStub.configurationFile);
            //auth start
            JsonNode authNode = treeNode.get(AUTH_KEY);
            genericRestStub.setAuth(authNode);
            //data request start
            JsonNode dataInfoNode = treeNode.get(DATA_REQUEST_KEY);
            // instance_url_prefix, api_version and salesforce_objectName are read from the top
            // level, while request_state is read from the data_request object.
            String basePath = genericRestStub.getBaseUrl(treeNode);
            String currentState = genericRestStub.getUrlState(dataInfoNode);
            String apiVersion = genericRestStub.getAPIVersion(treeNode);
            String sObjectName = genericRestStub.getSalesForceObjectName(treeNode);
            genericRestStub.fetchMetaData(dataInfoNode, basePath, sObjectName, apiVersion);
            genericRestStub.fetchData(dataInfoNode, basePath, currentState);
            // A null nextUrl leaves the configuration file untouched, so the next run repeats the
            // same state.
            if (genericRestStub.nextUrl != null) {
                genericRestStub.updateMetaStore(treeNode, genericRestStub.nextUrl);
            }
        } else {
            System.out.println("Invalid Arguments");
        }
    }

    /**
     * Each of these four getters calls asText on the named key, so a missing key throws
     * NullPointerException.
     */
    public String getBaseUrl(JsonNode treeNode) {
        return treeNode.get("instance_url_prefix").asText();
    }

    public String getUrlState(JsonNode treeNode) {
        return treeNode.get("request_state").asText();
    }

    public String getAPIVersion(JsonNode treeNode) {
        return treeNode.get("api_version").asText();
    }

    public String getSalesForceObjectName(JsonNode treeNode) {
        return treeNode.get("salesforce_objectName").asText();
    }

    /**
     * Joins field names with commas and uses "+" for the URL-encoded spaces. For fields Id and
     * Name on Account the result is "SELECT+Id,Name+from+Account". An empty fields array gives
     * "SELECT++from+Account", and a missing one throws. The result is also stored in queryString.
     */
    public String prepareDataQuery(JsonNode fieldNode, String sObjectName) {
        JsonNode fieldNodes = fieldNode.get("fields");
        String query = "SELECT+";
        String rowSequence = "";
        String from = String.format("+from+%s", sObjectName);
        for (int i = 0; i < fieldNodes.size(); i++) {
            String fieldName = fieldNodes.get(i).get("name").asText();
            if (i < fieldNodes.size() - 1) {
                rowSequence = String.format("%s%s,", rowSequence, fieldName);
            } else {
                rowSequence = String.format("%s%s", rowSequence, fieldName);
            }
        }
        query = query + rowSequence + from;
        queryString = query;
        return query;
    }

    /**
     * Password and secret key are joined with no separator, so password "pw" and key "tok" give
     * "password=pwtok"; all values are inserted as given.
     */
    public void setRequestContent(String userName, String password, String clientId, String clientSecret, String secretKey) {
        this.userName = userName;
        this.password = password;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.secretkey = secretKey;
        requestContent = String.format("grant_type=password&client_id=%s&client_secret=%s&username=%s&password=%s%s", clientId, clientSecret, userName, password, secretKey);
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
