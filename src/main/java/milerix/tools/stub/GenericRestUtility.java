/*
 * Fetches data from a REST source described by MongoDB source and table documents and writes each
 * response as a JSON file on the Hadoop file system. setAuthDetails (or testAuth) reads the
 * connection's auth settings, and for OAuth schemes testOAuthSchemes obtains an access token.
 * getDataFetchConfiguration must then run to build the data headers and query params; it puts the
 * token into any Authorization header. copyRestDataToHDFS picks a fetch strategy: a plain URL
 * list, linked lists followed through a JSON path, or page numbers sent as a query param or a path
 * segment. XML responses are converted to JSON before being written, and the change-data-capture
 * variants persist per-group is_crawled flags through store.set.
 */
package milerix.tools.stub;

import com.google.gson.JsonParser;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.rest.json.RestJsonUtils;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.json.XML;
import org.json.simple.parser.ParseException;

public class GenericRestUtility {

    private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    /**
     * Placeholder in a configured Authorization header value that authHeaderValue replaces with
     * accessToken.
     */
    private static final String AUTH_TOKEN_SIGN = "$authtoken";
    public static final Logger LOG = Logger.getLogger(GenericRestUtility.class);
    private static final String BASIC_AUTH_NAME = "basic_authentication";
    private static final String OAUTH_1_NAME = "oauth";
    /**
     * Scheme names are compared ignoring case; testAuth skips the token request only for
     * basic_authentication and none, so every other value, this one included, goes through
     * testOAuthSchemes.
     */
    private static final String OAUTH_2_NAME = "oauth_2.0";
    /**
     * fetch_mechanism value for pages whose number is a URL path segment, as in .../page/3.
     */
    private static final String PAGINATION_URI_TYPE = "uri_type";
    /**
     * fetch_mechanism value for pages whose number is sent as a query parameter.
     */
    private static final String PAGINATION_REQUEST_PARAMS = "request_params";


    /**
     * Used only by dumpData to parse each response and serialize it again before writing.
     */
    ObjectMapper mapper;
    private DBObject sourceObject;
    private String authUrl;
    private String authHttpMethod;
    private String authRequestContent;
    /**
     * Query params and headers for the token request, filled by setAuthDetails; keys from repeated
     * calls overwrite earlier ones and the rest remain.
     */
    private HashMap<String,String> authRequestHeader;
    private HashMap<String,String> authRequestParams;
    private String authTokenJsonPath;
    private String authSchemes;
    /**
     * Headers and query params sent with every data request, filled by getDataFetchConfiguration.
     */
    private HashMap<String,String> dataRequestHeader;
    private HashMap<String,String> dataRequestParams;
    private String fetchMechanism;
    private String sampleUrl;
    private DBObject tableObject;
    /**
     * OAuth token from testOAuthSchemes or the basic-auth secret_key; the empty string means no
     * token, and Authorization headers are then left unchanged.
     */
    String accessToken;
    /**
     * Prepended to each next URL in linked-list crawls but not to the starting URLs of
     * base_url_group.
     */
    private String baseUrlGroupPrefix;
    /**
     * Page key and initial page value for both pagination styles; the value must parse as an int
     * when paging runs, and the constructors default both to the empty string.
     */
    private String pageParamKey;
    private String pageParamValue;

    /**
     * Set only by setAuthDetails when source_data_format is xml; response bodies are then
     * converted to JSON before the record check and the write.
     */
    private boolean isXMLSource;

    /**
     * Leaves tableObject null; hasNoRecords reads this.tableObject, so the paging traversals need
     * the two-argument constructor. isXMLSource keeps Java's default false here.
     */
    public GenericRestUtility(DBObject sourceObject) {

        this.sourceObject = sourceObject;
        this.authRequestParams = new HashMap<String, String>();
        this.authRequestHeader = new HashMap<String, String>();
        this.dataRequestHeader = new HashMap<String, String>();
        this.dataRequestParams = new HashMap<String, String>();
        this.mapper = new ObjectMapper();
        this.baseUrlGroupPrefix = "";
        this.pageParamKey = "" ;
        this.pageParamValue = "";
        this.accessToken = "";
        this.authHttpMethod = "POST";

    }

    /**
     * Same defaults as the one-argument constructor, plus the table document that hasNoRecords
     * reads during paging.
     */
    public GenericRestUtility(DBObject sourceObject,DBObject tableObject) {

        this.sourceObject = sourceObject;
        this.tableObject = tableObject;
        this.authRequestParams = new HashMap<String, String>();
        this.authRequestHeader = new HashMap<String, String>();
        this.dataRequestHeader = new HashMap<String, String>();
        this.dataRequestParams = new HashMap<String, String>();
        this.mapper = new ObjectMapper();
        this.baseUrlGroupPrefix = "";
        this.pageParamKey = "" ;
        this.pageParamValue = "";
        this.accessToken = "";
        this.authHttpMethod = "POST";
        this.isXMLSource = false;

    }

    /**
     * Preconditions: sourceObject must hold a connection object with auth_mechanism; auth_details
     * is optional and supplies the token URL, token JSON path and basic-auth secret.
     */
    public void setAuthDetails(DBObject sourceObject){
        DBObject authDetailObject = null;
        DBObject connectionObject =  (DBObject)sourceObject.get("connection") ;
        if (connectionObject.containsField("auth_details"))
       	  authDetailObject = (DBObject) connectionObject.get("auth_details");

        // auth_mechanism must be present, because the comparisons that follow call
        // equalsIgnoreCase on this value.
        this.authSchemes = (String) connectionObject.get("auth_mechanism");

        if((authDetailObject != null) && authDetailObject.containsField("oauth_url"))
        {
            this.authUrl = (String) authDetailObject.get("oauth_url");
        }
        else
        {
            this.authUrl = "";

        }
        // Without oauth_token_json_path the field stays null, and testOAuthSchemes then fails
        // while compiling the path and returns false.
        if((authDetailObject != null) && authDetailObject.containsField("oauth_token_json_path"))
       		this.authTokenJsonPath = (String) authDetailObject.get("oauth_token_json_path");
        
        
        // request_type is read from the connection object, but only when auth_details exists;
        // otherwise the POST default from the constructor stays.
        if ((authDetailObject != null) && connectionObject.containsField("request_type")) 
        	this.authHttpMethod = (String) connectionObject.get("request_type");

        LOG.info("auth url " + this.authUrl + " authschemes " + this.authSchemes + "authHttpMethod"+this.authHttpMethod);
        // For every scheme except none, basic_authentication included, request_params and
        // request_headers must both be lists on the connection object, since they are iterated
        // without a null check.
        if (!this.authSchemes.equalsIgnoreCase("none")) {
            BasicDBList paramsCursor = (BasicDBList) connectionObject.get("request_params");

            for (Object object : paramsCursor) {
                BasicDBObject paramObject = (BasicDBObject) object;
                String key = (String) paramObject.get("key");
                String value = (String) paramObject.get("value");
                LOG.info(key);
                this.authRequestParams.put(key, value);
            }
            // request_content becomes the POST body of the token request; testOAuthSchemes reads
            // it only when the method is POST.
            this.authRequestContent = (String)connectionObject.get("request_content"); 
        	LOG.info("authRequestContent loaded"); 
        	BasicDBList headersCursor = (BasicDBList) connectionObject.get("request_headers");

            for (Object object : headersCursor) {
                BasicDBObject headerObject = (BasicDBObject) object;
                String key = (String) headerObject.get("key");
                String value = (String) headerObject.get("value");
                LOG.info(key);
                this.authRequestHeader.put(key, value);
            }
        }



        // For basic_authentication the secret_key itself serves as the token, so auth_details must
        // exist here. Example: secret_key s1 and header value Basic $authtoken give Basic s1 once
        // getDataFetchConfiguration runs.
        if (this.authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME) && authDetailObject.containsField("secret_key")) {
            this.accessToken = (String) authDetailObject.get("secret_key");

        }
        // Any other format, or a missing source_data_format, leaves isXMLSource as it was, which
        // is false unless an earlier call set it.
        if (sourceObject.containsField("source_data_format"))
        {
            String sourceResponsetype = sourceObject.get("source_data_format").toString();
            if (sourceResponsetype.equalsIgnoreCase("xml"))
            {
                this.isXMLSource = true;
            }
        }
        
    }

    public boolean testOAuthSchemes() {
        try {
        LOG.info("Enter into Oauth schemes");
        StringWriter writer = new StringWriter();
        HttpClient httpClient = HttpClientBuilder.create().build();
        // Any method other than GET (case-insensitive) yields a POST request, so an unknown
        // request_type is sent as POST without a body.
        HttpRequestBase authRequest = this.authHttpMethod.toUpperCase().equals("GET") ? new HttpGet(this.authUrl) : new HttpPost(this.authUrl);
        List<NameValuePair> authParamsList = new ArrayList<NameValuePair>();
        for (String key : this.authRequestParams.keySet()) {
            authParamsList.add(new BasicNameValuePair(key, this.authRequestParams.get(key)));
        }
        // The auth params go into the query string for both GET and POST; the POST body comes only
        // from request_content.
        if (authParamsList.size() > 0)
            authRequest.setURI(new URIBuilder(authRequest.getURI()).addParameters(authParamsList).build());

        // An exact POST gets request_content as a string entity; a null request_content makes the
        // StringEntity constructor throw, and the catch turns that into false.
        if(this.authHttpMethod.toUpperCase().equals("POST")){
        		StringEntity entity = new StringEntity(this.authRequestContent); 
        		((HttpPost) authRequest).setEntity(entity);		
        	} 
        for (String key : this.authRequestHeader.keySet()) {
            String headerValue = this.authRequestHeader.get(key);
            authRequest.addHeader(key, headerValue);
        }


        LOG.info("MAKING CALL FOR OAUTH");
        HttpResponse response = httpClient.execute(authRequest);
        IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");
        String jsonBody  = writer.toString();

        LOG.info("Response received from Oauth server");
        // The token is taken from the response JSON at oauth_token_json_path, e.g. $.access_token
        // for a body {"access_token":"t9"} gives t9.
        DocumentContext jsonContext = JsonPath.parse(jsonBody);
        JsonPath jsonPath = JsonPath.compile(this.authTokenJsonPath);
        // Clearing the token first means a failed or missing read leaves null, not the previous
        // token.
        this.accessToken = null;
        // A non-string value at the path throws ClassCastException, and a missing path makes
        // JsonPath throw; the catch below turns both into false.
        this.accessToken = (String) jsonContext.read(jsonPath);
        if(this.accessToken ==null)
            return false;
        return true;

        }
        catch (Exception e) {
            return false;
        }

    }


    /**
     * Loads the auth settings from sourceObject first, so this call also fills the auth params,
     * headers and XML flag used by later requests.
     */
    public boolean testAuth(DBObject sourceObject){
        this.setAuthDetails(sourceObject);
        // basic_authentication and none need no network round trip and always count as successful.
        if(this.authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME) || this.authSchemes.equalsIgnoreCase("none")){
            return true;
        }
        return  this.testOAuthSchemes();
    }
    
    /**
     * Prints the class and scheme of the FileSystem that IngestionFileSystemUtil returns for
     * /iw/sources/.
     */
    public static void main(String[] args) {
    	 FileSystem outputFs = IngestionFileSystemUtil.getFileSystem("/iw/sources/");
         System.out.println("class name "+outputFs.getClass());
         System.out.println("schema name "+outputFs.getScheme());
    }
    /**
     * Parses records as JSON and writes them, UTF-8 encoded, to path; input that is not valid JSON
     * throws, wrapped in a RuntimeException, before any file is created.
     */
    public void dumpData(String path,String records,String sourceBasePath) {

        try {
        	Path source= new Path(sourceBasePath);
        	Path hdfsWritePath = new Path(path);
        	// The file system comes from sourceBasePath, not from path, so the write path must be
        	// valid on the file system that hosts the source base path.
        	FileSystem outputFs = source.getFileSystem(IWConfiguration.getConf());
            Object jsonObject = this.mapper.readValue(records, Object.class);
            // writeValueAsString uses the mapper's default settings without an indenting writer,
            // so this output is compact JSON and any indentation from convertXMLTOJSON does not
            // reach the file.
            String prettyJson =this.mapper.writeValueAsString(jsonObject);
            OutputStream os = outputFs.create(hdfsWritePath);
            try {
                IOUtils.write(prettyJson.getBytes("UTF-8"), os);
            }
            finally {
                // Closing in finally releases the output stream even when the write fails; the
                // exception still reaches the outer catch.
                os.close();
            }

        }
        catch (Exception e){
            LOG.info("Failed to create " + path);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a GET with the data headers and params and returns the response body as a UTF-8
     * string; the status code is not checked, so an error page comes back like data.
     */
    public String getDataFromURLApacheHttpClient(String url) {

        CloseableHttpClient httpClient = HttpClientBuilder.create().build();
        Class klass = HttpClient.class;
        // Looks up the resource URL of the HttpClient class file to log which jar on the classpath
        // supplied it.
        URL location = klass.getResource('/' + klass.getName().replace('.', '/') + ".class");
        LOG.info("location of HttpClient is " + location.toString());
        StringWriter writer = new StringWriter();
        try {
            List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();

            for (String key : this.dataRequestParams.keySet()) {
                requestParamsList.add(new BasicNameValuePair(key, this.dataRequestParams.get(key)));
            }
            HttpGet httpGet = new HttpGet(url);
            // Built even without params so both branches produce a URI in the same way; params are
            // appended to any query already in url.
            URI uri =  new URIBuilder(httpGet.getURI()).build() ;
            if(requestParamsList.size()>0)
                uri =  new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).build();

            for (String key : this.dataRequestHeader.keySet()) {
                httpGet.addHeader(key, this.dataRequestHeader.get(key));
            }

            // Setting the URI after adding headers is harmless because headers and URI are
            // independent on the request.
            httpGet.setURI(uri);

            HttpResponse httpResponse =  httpClient.execute(httpGet);
            IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
            String data = writer.toString();

            return data;


        }
        catch (Exception e){
            LOG.info("location of HttpClient is " + location.toString());
            LOG.info("url failed " + url);
            LOG.info(e.getMessage());
            throw new RuntimeException(e);
        }
        finally {
            // The client is closed on both success and failure; the returned string has already
            // been fully copied out of the response.
            IOUtils.closeQuietly(httpClient);
        }

    }

    /**
     * Must run after any token is set, since Authorization values get the token substituted here.
     * request_headers and request_params must both be lists in rest_crawl_configuration.
     */
    public void getDataFetchConfiguration(DBObject tableObject){
        DBObject ingestionConfiguration = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionConfiguration.get("rest_crawl_configuration");
        BasicDBList headersCursor = (BasicDBList) restCrawlConfigObject.get("request_headers");

        // The three optional settings keep their constructor defaults, the empty string, when
        // absent.
        if (restCrawlConfigObject.containsField("base_group_url_prefix")) {
            this.baseUrlGroupPrefix = (String)restCrawlConfigObject.get("base_group_url_prefix");

        }
        if (restCrawlConfigObject.containsField("page_param_key")) {
            this.pageParamKey = (String) restCrawlConfigObject.get("page_param_key");

        }

        if (restCrawlConfigObject.containsField("page_param_initial_value")) {
            this.pageParamValue = (String) restCrawlConfigObject.get("page_param_initial_value");
        }

          for (Object object : headersCursor) {
            BasicDBObject paramObject = (BasicDBObject)object;
            String key = (String)paramObject.get("key");
            String value = (String)paramObject.get("value");
                // Only a header named Authorization (any case) is rewritten, and only when
                // accessToken is non-empty. Example: Bearer $authtoken with token abc becomes
                // Bearer abc.
                if(key.equalsIgnoreCase(AUTHORIZATION_HEADER_KEY) && this.accessToken.length()>0){
                    value = this.authHeaderValue(value, this.accessToken) ;
                }
                this.dataRequestHeader.put(key, value);
            }

        BasicDBList paramsCursor = (BasicDBList)restCrawlConfigObject.get("request_params");


        for (Object object : paramsCursor) {
            BasicDBObject paramObject = (BasicDBObject)object;
            String key = (String)paramObject.get("key");
            String value = (String)paramObject.get("value");
                this.dataRequestParams.put(key, value);
            }
        // meta_url becomes sampleUrl, the single URL fetched by dumpSampleData.
        this.fetchMechanism = (String)restCrawlConfigObject.get("fetch_mechanism");
        BasicDBList baseURLCursor = (BasicDBList)restCrawlConfigObject.get("base_url_group");
        this.sampleUrl = (String)restCrawlConfigObject.get("meta_url");

    }

    /**
     * tableId must be a valid ObjectId hex string, or the ObjectId constructor throws
     * IllegalArgumentException; returns the path of the file just written.
     */
    public String dumpSampleData(DBObject table, String tableId){

        String path = IWPathUtil.getSourceTableRestSampJsonPath(new ObjectId(tableId));
        // A random UUID per call keeps repeated sample dumps from colliding.
        path = path + UUID.randomUUID() +".json";
        String records = null;

        records = this.getDataFromURLApacheHttpClient(this.sampleUrl);
       
        // The same XML handling as getConvertedDataFromURL, applied here to the sample response.
        if (this.isXMLSource)
        	records = this.convertXMLTOJSON(records);
        
        // hdfs_path on the source document selects the file system that dumpData writes to.
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        this.dumpData(path,records,sourceBasePath);
        return path;
    }

    /**
     * Each entry of base_url_group starts its own chain: the first response is written, then
     * next_url_json_path on each response yields the following URL until it yields nothing.
     */
    public void copyLinkListDataToHDFS(DBObject sourceObject, DBObject tableObject){

        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String nextURLJsonPath = (String) restCrawlConfigObject.get("next_url_json_path");
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String tableId =  tableObject.get("_id").toString();
        String dumpDataBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));
        BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("base_url_group");

        for (Object object : baseURLList) {
            String url = object.toString();
            String records = this.getConvertedDataFromURL(url);
            String dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";
            this.dumpData(dumpDataPath,records,sourceBasePath);
            LOG.info("current url in linklist is "+url);
            // null from getTokenFromJsonPath (a missing path, a non-string value or a parse
            // failure) ends this chain before the loop body runs.
            url = this.getTokenFromJsonPath(records,nextURLJsonPath);
        while(true){

            if(url==null)
                break;

            // Only next URLs get the prefix. Example: prefix P and next value /items?page=2 give
            // P/items?page=2.
            url = this.baseUrlGroupPrefix + url;

            LOG.info("current url in linklist is "+url);
            records = this.getConvertedDataFromURL(url);
            dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";
            this.dumpData(dumpDataPath,records,sourceBasePath);
            // The path is evaluated on the converted JSON, so for XML sources it must address the
            // structure produced by convertXMLTOJSON.
            url = this.getTokenFromJsonPath(records,nextURLJsonPath);
            if(url==null)
                break;
        }


        }

    }

    /**
     * Query-param pagination over every base URL, each restarting at the initial page value; the
     * page key is dropped from the shared params so traversePages can add it per page.
     */
    public void copyPaginationDataToHDFS(DBObject sourceObject, DBObject tableObject){

        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("base_url_group");
        String tableId =  tableObject.get("_id").toString();
        String dumpDataBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String url = "";
        try {
            List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();

            for (String key : this.dataRequestParams.keySet()) {
                // The key comparison ignores case, so a configured Page param is also removed when
                // the page key is page.
                if (!key.equalsIgnoreCase(this.pageParamKey))
                    requestParamsList.add(new BasicNameValuePair(key, this.dataRequestParams.get(key)));
            }


            for (Object object : baseURLList) {
                url = object.toString();
                this.traversePages(url,dumpDataBasePath,sourceBasePath,requestParamsList);

            }

        }
        catch (Exception e){

            LOG.info("pagination url "+ url + " data failed");
            // Only unchecked exceptions reach here, so rethrowing needs no wrapping; the failing
            // base URL is logged first.
            throw e;

        }
    }
    /**
     * Requests page after page of url, adding requestParamsList and pageParamKey=n, where n starts
     * at pageParamValue and rises by one after each written page.
     */
    public void traversePages(String url,String dumpDataBasePath,String sourceBasePath,List<NameValuePair> requestParamsList){

        try {

            // An empty or non-numeric initial page value throws NumberFormatException here, which
            // the catch wraps in a RuntimeException.
            Integer paramIntValue = Integer.parseInt(this.pageParamValue);

            while (true) {

                StringWriter writer = new StringWriter();
                // A new client per page, closed once the body has been copied out.
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();

                HttpGet httpGet = new HttpGet(url);

                // Example: initial value 1 and key page send page=1, page=2 and so on; if page 5
                // has no records, four files are written.
                URI uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).addParameter(this.pageParamKey, paramIntValue.toString()).build();
                httpGet.setURI(uri);
                for (String key : this.dataRequestHeader.keySet()) {
                    httpGet.addHeader(key, this.dataRequestHeader.get(key));
                }
                HttpResponse httpResponse = httpClient.execute(httpGet);
                LOG.info("Page url is " + uri.toString());


                IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
                String data = writer.toString();
                // Closed before the status check, which reads only the status line already held by
                // the response.
                IOUtils.closeQuietly(httpClient);
                String dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";

                // a non-2xx status or a page without records ends the pagination
                if (httpResponse.getStatusLine().getStatusCode() > 210 || httpResponse.getStatusLine().getStatusCode() < 200)
                    break;

                 // The check accepts only 200 through 210; conversion happens after it, so
                 // hasNoRecords always sees JSON.
                 if (this.isXMLSource)
                     data = this.convertXMLTOJSON(data);
                 if (this.hasNoRecords(data))
                     break;
                 this.dumpData(dumpDataPath,data,sourceBasePath);
                // The counter grows only after a successful write, so the file count equals the
                // number of pages that held records.
                paramIntValue = paramIntValue.intValue() + 1;


            }
        }
        catch (Exception e){
            LOG.info("traverse pagination failed");
            LOG.info(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * True when the page holds no records at the table's json_schema_breadcrumb, the records the
     * crawl reads from each dumped page.
     */
    private boolean hasNoRecords(String data) throws ParseException {
        // this.tableObject must be set, which only the two-argument constructor does.
        DBObject ingestionObject = (DBObject) this.tableObject.get("ingestion_configuration");
        // The breadcrumb and schema lists are resolved on every call, so each page costs one
        // lookup of the same root path.
        LinkedList<PathElement> rootPath = RestJsonUtils.getRootPath(RestJsonUtils.getPath((BasicDBList) ingestionObject.get("json_schema_breadcrumb")),
                (BasicDBList) ingestionObject.get("json_schema"), false);
        // Gson parses the page; malformed JSON throws, and the caller's catch wraps it in a
        // RuntimeException.
        return RestJsonUtils.extractRootRecords(new JsonParser().parse(data), rootPath).size() == 0;
    }

    /**
     * One GET per base URL and one file per response, with no paging and no status check.
     */
    public void copyUrlListDataToHDFS(DBObject sourceObject, DBObject tableObject){
        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String tableId =  tableObject.get("_id").toString();
        String dumpBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));

        BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("base_url_group");

        for (Object object : baseURLList) {
            String url = object.toString();
            String records = this.getConvertedDataFromURL(url);
            // A new UUID per file, so several URLs under the same dump base path never share a
            // name.
            String dumpDataPath = dumpBasePath + UUID.randomUUID() + ".json";
            this.dumpData(dumpDataPath,records,sourceBasePath);
        }

    }

    /**
     * Returns the string at jsonPath, or null for any failure: unparsable JSON, a path that
     * matches nothing (JsonPath throws by default) or a non-string value.
     */
    public String getTokenFromJsonPath(String jsonData,String jsonPath){
        try {

            DocumentContext jsonContext = JsonPath.parse(jsonData);
            JsonPath jp = JsonPath.compile(jsonPath);
            return (String) jsonContext.read(jp);
        }
        catch (Exception e){
            return null;
        }

    }

    public String authHeaderValue( String authHeaderStringValue,String seceretKey){

        // String.replace swaps every occurrence of the placeholder, not only the first; the log
        // line leaves out the value.
        authHeaderStringValue = authHeaderStringValue.replace(AUTH_TOKEN_SIGN,seceretKey);
        LOG.info("authHeaderStringValue is set");
        return  authHeaderStringValue;
    }

    /**
     * Path-segment pagination over each base_url_group entry; use_meta_as_base must be a stored
     * Boolean, since unboxing a missing value throws.
     */
    public void copyPaginationURIPathCDCDataToHDFS(DBObject sourceObject, DBObject tableObject){
        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String tableId =  tableObject.get("_id").toString();
        String dumpBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));



        BasicDBList baseURLGroup = (BasicDBList) restCrawlConfigObject.get("base_url_group");


        String baseUrl = "";
        try {

            for (Object object : baseURLGroup) {
                baseUrl = object.toString();

                if((Boolean)restCrawlConfigObject.get("use_meta_as_base")){


                    // Example: key page, initial value 1 and base a/page/7/x. The cut ends after
                    // the last /page/, giving a/page/, and the initial value makes it a/page/1;
                    // anything after the old page number is dropped.
                    if(baseUrl.contains("/"+this.pageParamKey+"/")){
                        // replace the page value already in the url with the initial page value
                        baseUrl = baseUrl.substring(0,baseUrl.lastIndexOf("/"+this.pageParamKey+"/")+this.pageParamKey.length()+2);
                        baseUrl = baseUrl+this.pageParamValue;
                        this.traversePaginationURIPath(baseUrl,sourceBasePath,dumpBasePath);
                    }
                    else{
                        // A URL without the page segment gets one appended, the same as when
                        // use_meta_as_base is false.
                        this.preparePaginationURIPathURL(baseUrl,sourceBasePath,dumpBasePath);
                    }



                }
                else{
                    this.preparePaginationURIPathURL(baseUrl,sourceBasePath,dumpBasePath);
                }


            }

        }
        catch (Exception e){
           // Rethrown with only the message text; the original stack trace is not carried along.
           throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Appends the page segment to baseUrl: a/ and a both become a/page/1 for key page and initial
     * value 1.
     */
    public void preparePaginationURIPathURL(String baseUrl,String sourceBasePath,String dumpBasePath){
        try{
            if (baseUrl.endsWith("/"))
                baseUrl = baseUrl + this.pageParamKey + "/" + this.pageParamValue;
            else
                baseUrl = baseUrl + "/" + this.pageParamKey + "/" + this.pageParamValue;

            this.traversePaginationURIPath(baseUrl,sourceBasePath,dumpBasePath);
        }
        catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }

    }

    /**
     * Replaces everything after the last slash with the page number: a/page/1 with 2 gives
     * a/page/2. A URL without any slash becomes just the number.
     */
    public String nextPaginationURIPathURL(String baseUrl,int pageParamIntValue){
        try {

            return baseUrl.substring(0, baseUrl.lastIndexOf("/") + 1) +pageParamIntValue;
        }
        catch (Exception e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * baseUrl must end in the page number segment, as built by preparePaginationURIPathURL or the
     * rewrite in copyPaginationURIPathCDCDataToHDFS; the other data params go into the query.
     */
    public void traversePaginationURIPath(String baseUrl,String sourceBasePath,String dumpDataBasePath){

        try {
            // Must match the number already at the end of baseUrl, because the next URL is built
            // from this counter and not read from the URL.
            Integer paramIntValue = Integer.parseInt(this.pageParamValue);
            List<NameValuePair> requestParamsList = new ArrayList<NameValuePair>();


            for (String key : this.dataRequestParams.keySet()) {
                // The page key is left out of the query because the page number travels in the
                // path.
                if (!key.equalsIgnoreCase(this.pageParamKey))
                    requestParamsList.add(new BasicNameValuePair(key, this.dataRequestParams.get(key)));
            }

            while (true){

                StringWriter writer = new StringWriter();
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                HttpGet httpGet = new HttpGet(baseUrl);
                URI uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).build();

                for (String key : this.dataRequestHeader.keySet()) {
                    httpGet.addHeader(key, this.dataRequestHeader.get(key));
                }
                httpGet.setURI(uri);
                HttpResponse httpResponse = httpClient.execute(httpGet);
                LOG.info("Page url is " + uri.toString());

                IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
                String data = writer.toString();
                IOUtils.closeQuietly(httpClient);
                String dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";

                // The body is read before the status check. The response that ends paging, a
                // non-2xx status or a page without records, is therefore consumed but never written.
                if (httpResponse.getStatusLine().getStatusCode() > 210 || httpResponse.getStatusLine().getStatusCode() < 200)
                    break;

                if (this.isXMLSource)
                    data = this.convertXMLTOJSON(data);
                if (this.hasNoRecords(data))
                    break;
                this.dumpData(dumpDataPath,data,sourceBasePath);
                // The counter rises only after a write, and the next URL is derived from it, so
                // pages follow one another without gaps.
                paramIntValue = paramIntValue.intValue() + 1;
                baseUrl = this.nextPaginationURIPathURL(baseUrl,paramIntValue);



            }






        }
        catch (Exception e){
            LOG.info("traverse pagination failed");
            LOG.info(e.getMessage());
            throw new RuntimeException(e);
        }


    }

    /**
     * Change-data-capture for plain URL groups: each url_groups entry has an is_crawled flag and a
     * value list of URLs. The updated flags are saved whether or not a group was fetched.
     */
    public void copyRestCDCDataToHDFS(DBObject sourceObject, DBObject tableObject){

        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String tableId =  tableObject.get("_id").toString();
        String dumpBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));

        BasicDBList baseURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
        BasicDBList crawledURList = new BasicDBList();
        boolean isCDCGroupCrawled =false;

        // only the first group not yet crawled is fetched in this run
        for (Object object : baseURLList) {
            BasicDBObject basicDBObject = (BasicDBObject) object;
            // Groups without is_crawled are copied over unchanged and never fetched.
            if(basicDBObject.containsKey("is_crawled")){
                boolean isCrawled =(Boolean) basicDBObject.get("is_crawled");
                if(!isCrawled && !isCDCGroupCrawled){

                BasicDBList urllist = (BasicDBList) basicDBObject.get("value");
                 for (Object urlObject : urllist) {
                 String url = urlObject.toString();
                 LOG.info("cdc data url is "+ url);
                 String records = this.getConvertedDataFromURL(url);
                 String dumpDataPath = dumpBasePath + UUID.randomUUID() + ".json";
                 this.dumpData(dumpDataPath,records,sourceBasePath);
                }
                isCDCGroupCrawled = true;
                // The group is marked only after all its URLs were written; an exception before
                // this point leaves the flag false and skips the save below.
                basicDBObject.put("is_crawled",true);
                }

            }
            // The same objects are collected into a new list, so the saved list keeps the original
            // group order.
            crawledURList.add(basicDBObject);

        }
        restCrawlConfigObject.put("url_groups",crawledURList);
        ingestionObject.put("rest_crawl_configuration",restCrawlConfigObject);
        tableObject.put("ingestion_configuration",ingestionObject);
        // Passes the updated table object to store.set with the tables name and the table id.
        store.set("tables", tableObject, new ObjectId(tableId));

    }

    /**
     * Same one-group-per-run rule as copyRestCDCDataToHDFS, but each URL in the selected group
     * starts a linked-list chain followed through next_url_json_path and the base URL prefix.
     */
    public void copyLinkListCDCDataToHDFS(DBObject sourceObject, DBObject tableObject){

        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String nextURLJsonPath = (String) restCrawlConfigObject.get("next_url_json_path");
        String sourceBasePath = (String) sourceObject.get("hdfs_path");
        String tableId =  tableObject.get("_id").toString();
        String dumpDataBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));
        BasicDBList cdcURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
        BasicDBList crawledURList = new BasicDBList();
        boolean isCDCGroupCrawled =false;

        for (Object object : cdcURLList) {
            BasicDBObject basicDBObject = (BasicDBObject) object;
            if(basicDBObject.containsKey("is_crawled")){
                boolean isCrawled =(Boolean) basicDBObject.get("is_crawled");
                if(!isCrawled && !isCDCGroupCrawled){

                BasicDBList urllist = (BasicDBList) basicDBObject.get("value");
                for (Object urlObject : urllist) {
                    String url = urlObject.toString();
                    String records = this.getConvertedDataFromURL(url);
                    String dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";
                    this.dumpData(dumpDataPath,records,sourceBasePath);
                    LOG.info("current url in linklist is "+url);
                    // A null next URL (no match, a non-string value or bad JSON) ends this URL's
                    // chain, and the next URL in the group starts.
                    url = this.getTokenFromJsonPath(records,nextURLJsonPath);
                    while(true){

                        if(url==null)
                            break;

                        url = this.baseUrlGroupPrefix + url;

                        LOG.info("current url in linklist is "+url);
                        records = this.getConvertedDataFromURL(url);
                        dumpDataPath = dumpDataBasePath + UUID.randomUUID() + ".json";
                        this.dumpData(dumpDataPath,records,sourceBasePath);
                        url = this.getTokenFromJsonPath(records,nextURLJsonPath);
                        if(url==null)
                            break;
                    }


                }
                // Set after every chain in the group has finished, so later groups wait for the
                // next run.
                isCDCGroupCrawled = true;
                basicDBObject.put("is_crawled",true);
                }

            }
            crawledURList.add(basicDBObject);

        }
        restCrawlConfigObject.put("url_groups",crawledURList);
        ingestionObject.put("rest_crawl_configuration",restCrawlConfigObject);
        tableObject.put("ingestion_configuration",ingestionObject);
        store.set("tables", tableObject, new ObjectId(tableId));

    }
    /**
     * Full-load path pagination reuses the path-pagination method, which neither reads nor changes
     * is_crawled.
     */
    private void copyURIPathRestData(DBObject sourceObject, DBObject tableObject) {
        this.copyPaginationURIPathCDCDataToHDFS(sourceObject,tableObject);
    }
    public void copyRestDataToHDFS(DBObject sourceObject, DBObject tableObject,String dfiJobType){

        // tableObject must hold ingestion_configuration with rest_crawl_configuration, and
        // fetch_mechanism must be present, since its comparisons call equalsIgnoreCase on it.
        DBObject ingestion_configuration = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestion_configuration.get("rest_crawl_configuration");
        boolean isAppendMode = false;
        String jobType = "full_load";
        if (ingestion_configuration.containsField("is_append_mode"))
       		isAppendMode = (Boolean) ingestion_configuration.get("is_append_mode");
        
        // Append mode turns the run into cdc; without is_append_mode it is a full load.
        if(isAppendMode)
        	jobType = "cdc";
        String fetchMechanism = (String)restCrawlConfigObject.get("fetch_mechanism");


        // The incremental branch runs only for an ingest_now job on an append-mode table; every
        // other combination takes the full-load branch.
        if(dfiJobType.equalsIgnoreCase("ingest_now") && (jobType.equalsIgnoreCase("cdc") || jobType.equalsIgnoreCase("cdc_merge"))){
    
            if(fetchMechanism.equalsIgnoreCase("linked_list")){
                this.copyLinkListCDCDataToHDFS(sourceObject,tableObject);
            }
            else if(fetchMechanism.equalsIgnoreCase(PAGINATION_URI_TYPE) || fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS)){

            	
                // Both pagination styles behave the same in either branch and never use the
                // is_crawled flags.
                if (fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS))
                	this.copyPaginationDataToHDFS(sourceObject,tableObject);
                else
                	this.copyPaginationURIPathCDCDataToHDFS(sourceObject,tableObject);

            }
            else {
                // Any unrecognized fetch_mechanism is handled as URL groups from url_groups.
                this.copyRestCDCDataToHDFS(sourceObject, tableObject);

            }
        }
        else {
            if (fetchMechanism.equalsIgnoreCase("linked_list")) {
                this.copyLinkListDataToHDFS(sourceObject, tableObject);
            } else if (fetchMechanism.equalsIgnoreCase(PAGINATION_URI_TYPE) || fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS)) {
                if (fetchMechanism.equalsIgnoreCase(PAGINATION_REQUEST_PARAMS))
                    this.copyPaginationDataToHDFS(sourceObject, tableObject);
                else
                    this.copyURIPathRestData(sourceObject,tableObject);

            } else {
                // Full-load URL lists come from base_url_group, not from url_groups.
                this.copyUrlListDataToHDFS(sourceObject, tableObject);
            }

            // After a full load, every group is marked uncrawled so the next incremental run
            // starts from the first group again.
            this.resetCDCAfterInitializeAndIngest(tableObject);

        }
    }

    /**
     * Sets every existing is_crawled flag to false and saves the table; groups without the flag
     * stay as they are, and nothing is saved when url_groups is absent.
     */
    public void resetCDCAfterInitializeAndIngest(DBObject tableObject){

        DBObject ingestionObject = (DBObject) tableObject.get("ingestion_configuration");
        DBObject restCrawlConfigObject = (DBObject) ingestionObject.get("rest_crawl_configuration");
        String tableId = tableObject.get("_id").toString();
        if (restCrawlConfigObject.containsField("url_groups")) {

            BasicDBList cdcURLList = (BasicDBList) restCrawlConfigObject.get("url_groups");
            BasicDBList crawledURList = new BasicDBList();
      
            for (Object object : cdcURLList) {
                BasicDBObject basicDBObject = (BasicDBObject) object;
                if (basicDBObject.containsKey("is_crawled")) {

                    boolean isCrawled = (Boolean) basicDBObject.get("is_crawled");
                    basicDBObject.put("is_crawled", false);
                }
                crawledURList.add(basicDBObject);

            }
            restCrawlConfigObject.put("url_groups", crawledURList);
            ingestionObject.put("rest_crawl_configuration", restCrawlConfigObject);
            tableObject.put("ingestion_configuration", ingestionObject);
            store.set("tables", tableObject, new ObjectId(tableId));
        }
    }
     
    /**
     * Converts XML text to JSON with org.json, indented by four spaces; any parse failure becomes
     * an IllegalArgumentException without the original cause.
     */
    public String convertXMLTOJSON(String xmlInput){
        try {
        	
        	org.json.JSONObject xmlJSONObject = XML.toJSONObject(xmlInput);
            return xmlJSONObject.toString(4);
        }
        catch (Exception e){
            throw new IllegalArgumentException("XML conversion failed");


        }
    }

    /**
     * Fetches url and converts the body from XML when the source is XML; used by the URL-list,
     * linked-list and group crawls.
     */
    private String getConvertedDataFromURL(String url) {
        String records = this.getDataFromURLApacheHttpClient(url);
        if (this.isXMLSource)
            records = this.convertXMLTOJSON(records);
        return records;
    }

   
}
