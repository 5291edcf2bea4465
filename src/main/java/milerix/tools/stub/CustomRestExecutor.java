/*
 * Crawls a REST source described by table and source documents from the store, then lands the
 * parsed records in HDFS behind Hive external tables. init loads both documents, authenticates,
 * and builds the data request headers and params. The auth step either takes a basic secret key,
 * skips auth for "none", or fetches an OAuth token through a JSON path. crawlData walks the
 * starting URLs that a subclass supplies, and the subclass hooks decide whether each response is
 * valid and which page comes next. In schema-detection mode the first valid response is dumped to
 * a sample file; otherwise every valid page is flattened to JSON records, appended to a merged
 * path, overwritten into a history path, and the Hive tables over both are recreated.
 */
package milerix.tools.stub;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.utils.SparkUtils;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.rest.json.RestJsonUtils;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Column;
import org.apache.spark.sql.DataFrameWriter;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.bson.types.ObjectId;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;
import org.json.XML;

public abstract class CustomRestExecutor {
	   /**
	    * Compared case-insensitively against the connection's auth_mechanism; testAuth sends any
	    * value other than basic_authentication or none through the OAuth token request.
	    */
	   private static final String BASIC_AUTH_NAME = "basic_authentication";
	   private static final String OAUTH_1_NAME = "oauth";
	   private static final String OAUTH_2_NAME = "oauth_2.0";
	   private static final String PAGINATION_URI_TYPE = "uri_type";
	   private static final String PAGINATION_REQUEST_PARAMS = "request_params";
	   private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
	   /**
	    * Placeholder inside a configured Authorization header value, for example "Bearer
	    * $authtoken" with token abc123 becomes "Bearer abc123".
	    */
	   private static final String AUTH_TOKEN_SIGN = "$authtoken";
	   private static final String INGESTION_CONFIGURATION_KEY = "ingestion_configuration";
	   private static final String PARTITION_KEY = "partition_key";
	   private static final String PRIMARY_PARTITION_NAME_KEY = "partition_key_column";
	   private static final String HDFS_PATH_KEY = "hdfs_path";
	   private static final String HIVE_TABLE_NAME_KEY = "hive_table_name";
	   private static final String HIVE_SCHEMA_NAME_KEY = "hive_schema";
	   private static final String NATURAL_KEY = "natural_key";
	   public static final Logger LOG = Logger.getLogger(CustomRestExecutor.class);
	   
	   /**
	    * Used by dumpData to parse sample data and write it back out.
	    */
	   ObjectMapper mapper = new ObjectMapper();
	   private  DBObject sourceObject ;
	   private  String authUrl;
	   private  String authHttpMethod;
	   private  String authRequestContent;   
	   private  Map<String, String> authRequestHeader; 
	   private  Map<String, String> authRequestParams;
	   private  String authTokenJsonPath;
	   private  String authSchemes ;
	   private  Map<String, String> dataRequestHeader;
	   private  Map<String, String> dataRequestParams;
	   private  String fetchMechanism;
	   private  String sampleUrl;
	   private  DBObject tableObject;
	   /**
	    * Holds the secret_key for basic auth or the token read from the OAuth response, and is
	    * substituted into the Authorization data header.
	    */
	   String accessToken;
	   /**
	    * These three pagination settings are filled only when the matching field exists in
	    * rest_crawl_configuration, otherwise they stay null.
	    */
	   private String baseUrlGroupPrefix;
	   private String pageParamKey;
	   private String pageParamValue;
	   /**
	    * When true, response bodies are converted from XML to JSON before they are parsed into
	    * records or dumped as samples.
	    */
	   private boolean isXMLSource;
	   /**
	    * Set by crawlData in schema-detection mode to the sample file path; it stays null when no
	    * URL returned a valid response.
	    */
	   String schemaDetectionPath;   
	   
	   /**
	    * getOrCreate reuses a session already active in the JVM. Dynamic allocation is paired with
	    * the external shuffle service, which Spark needs in order to release executors.
	    */
	   public static SparkSession getSparkSession() {
		    SparkConf conf = SparkUtils.getSparkConfiguration(IWUtil.getSparkConfigPath());
			conf.setAppName("IWX Data Crawl ").set("spark.sql.orc.enabled", "true");
			conf.set("spark.shuffle.service.enabled", "true");
			conf.set("spark.dynamicAllocation.enabled", "true");
			return SparkSession.builder().master(IWUtil.getSparkMaster()).enableHiveSupport().config(conf).getOrCreate();
		}
	   /**
	    * Must run before any fetch, because it creates the header and param maps that the fetch
	    * methods read. The maps are rebuilt on each call so entries do not carry over. A tableId
	    * that is not a valid hex ObjectId makes the ObjectId constructor throw
	    * IllegalArgumentException.
	    */
	   public void init(String tableId) {
			this.authRequestHeader = new HashMap<>();
			this.authRequestParams = new HashMap<>();
			this.dataRequestHeader = new HashMap<String, String>();
			this.dataRequestParams = new HashMap<String, String>();
			this.tableObject = store.getObjectById("tables", new ObjectId(tableId));
			// This snapshot of the table document is what getJsonRecord later passes to
			// Utils.getDatatype, so it must be taken before getJsonRecord runs.
			this.tableObject.put("tableJsonStrng", this.tableObject.toString());
			String sourceId = this.tableObject.get("source").toString();
			this.sourceObject = store.getObjectById("sources", new ObjectId(sourceId));
			this.isXMLSource  = false;
			// The match ignores case, so "XML" and "xml" both select XML handling; a missing or
			// different format keeps JSON handling.
			if (sourceObject.containsField("source_data_format")) {
				String sourceResponsetype = sourceObject.get("source_data_format").toString();
				if (sourceResponsetype.equalsIgnoreCase("xml")) {
				this.isXMLSource = true;	
				}
			}
			// the access token must be known before the data request headers are built
			if (!testAuth(this.sourceObject)) {
				throw new RuntimeException("Authentication failed for source " + sourceId);
			}
	        // Reads rest_crawl_configuration. A missing ingestion_configuration, request_headers
	        // or request_params list causes a NullPointerException at this point.
	        getDataFetchConfiguration(this.tableObject);
			
		}	   
	   /**
	    * Reads the connection subdocument into the auth fields. auth_details is optional. authUrl
	    * defaults to an empty string, while the token path and HTTP method keep their earlier
	    * values when auth_details is absent.
	    */
	   private void setAuthDetails(DBObject sourceObject) {
		    DBObject authDetailObject = null;
			DBObject connectionObject = (DBObject) sourceObject.get("connection");
			if (connectionObject.containsField("auth_details")) {
				 authDetailObject = (DBObject) connectionObject.get("auth_details");
			}
			this.authSchemes = (String) connectionObject.get("auth_mechanism");
			if (authDetailObject != null && authDetailObject.containsField("oauth_url")) {
				authUrl = (String) authDetailObject.get("oauth_url");
			} else {
				authUrl = "";
			}
			if (authDetailObject != null && authDetailObject.containsField("oauth_token_json_path")) {
				authTokenJsonPath = (String) authDetailObject.get("oauth_token_json_path");
			}
			// request_type is taken from the connection itself but only read when auth_details
			// exists, so without auth_details authHttpMethod is not set here.
			if (authDetailObject != null && connectionObject.containsField("request_type")) {
				authHttpMethod = (String) connectionObject.get("request_type");
			}
			LOG.info("auth url " + authUrl + " authschemes " + authSchemes + "authHttpMethod" + authHttpMethod);
			// A missing auth_mechanism leaves authSchemes null, and this call then throws
			// NullPointerException. For any scheme other than none, both request_params and
			// request_headers must be present lists.
			if (!authSchemes.equalsIgnoreCase("none")){
				BasicDBList paramsCursor = (BasicDBList) connectionObject.get("request_params");
				// Each entry is a document with key and value; a repeated key overwrites the
				// earlier value in the map.
				for (Object object : paramsCursor) {
					BasicDBObject paramObject = (BasicDBObject) object;
					String key = (String) paramObject.get("key");
					String value = (String) paramObject.get("value");
					LOG.info(key);
					authRequestParams.put(key, value);
				}
				this.authRequestContent = (String) connectionObject.get("request_content");
				LOG.info("authRequestContent loaded");
				BasicDBList headersCursor = (BasicDBList) connectionObject.get("request_headers");
				for (Object object : headersCursor) {
					BasicDBObject headerObject = (BasicDBObject) object;
					String key = (String) headerObject.get("key");
					String value = (String) headerObject.get("value");
					LOG.info(key);
					authRequestHeader.put(key, value);
				}				
			
			}
			// For basic auth the stored secret_key itself becomes the token that is later
			// substituted into the Authorization header.
			if (authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME)) {
				if (authDetailObject != null && authDetailObject.containsField("secret_key")) {
					this.accessToken = (String) authDetailObject.get("secret_key");
				}
			}	
			// This check only ever sets the flag to true; init resets it to false before calling
			// here.
			if (sourceObject.containsField("source_data_format")) {
				String sourceResponsetype = sourceObject.get("source_data_format").toString();
				if (sourceResponsetype.equalsIgnoreCase("xml")) {
				this.isXMLSource = true;	
				}
			}
			
	}	   
	   /**
	    * Sends the token request with a fresh client and reads the token out of the JSON body. Any
	    * request_type other than GET builds an HttpPost, but the body is attached only when the
	    * type is exactly POST after uppercasing, so "put" is sent as a POST with no body.
	    */
	   private boolean testOAuthSchemes() {
			try {
				LOG.info("Enter into Oauth schemes");
				StringWriter writer = new StringWriter();
				HttpClient httpClient = HttpClientBuilder.create().build();
				// request_type picks GET or POST for the token request; authRequestParams go in its
				// query and request_content is the body of a POST.
				HttpRequestBase authRequest = authHttpMethod.toUpperCase().equals("GET") ? new HttpGet(authUrl) : new HttpPost(authUrl);
				List<NameValuePair> authParamsList = new ArrayList<>();
				for (String key : authRequestParams.keySet()) {
					authParamsList.add(new BasicNameValuePair(key, authRequestParams.get(key)));
				}
				// URIBuilder keeps any query string already present in authUrl and appends these
				// pairs after it.
				if (authParamsList.size() > 0)
					authRequest.setURI(new URIBuilder(authRequest.getURI()).addParameters(authParamsList).build());
				if (authHttpMethod.toUpperCase().equals("POST")) {
					StringEntity entity = new StringEntity(authRequestContent);
					((HttpPost) authRequest).setEntity(entity);
				}
				// HashMap iteration order decides the order in which headers are added, not the
				// order in the configuration.
				for (String key : authRequestHeader.keySet()) {
					String headerValue = authRequestHeader.get(key);
					authRequest.addHeader(key, headerValue);
				}
				LOG.info("MAKING CALL FOR OAUTH");
				HttpResponse response = httpClient.execute(authRequest);
				// The body is decoded as UTF-8 whatever charset the response declares.
				IOUtils.copy(response.getEntity().getContent(), writer, "UTF-8");
				String jsonBody = writer.toString();
				LOG.info("Response received from Oauth server");
				DocumentContext jsonContext = JsonPath.parse(jsonBody);
				// A path such as $.access_token reads abc from {"access_token":"abc"}. A null
				// authTokenJsonPath makes compile throw.
				JsonPath jsonPath = JsonPath.compile(authTokenJsonPath);
				// The token is cleared before the read so a failed read cannot leave an earlier
				// token in place. Any exception, such as an unparsable body or a bad JSON path,
				// is rethrown; a null token reports false.
				accessToken = null;
				// The result is cast to String, so a path that points at a number or object throws
				// ClassCastException, which the catch rethrows.
				accessToken = jsonContext.read(jsonPath);
				if (accessToken == null) {
					return false;
				}
				return true;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	   /**
	    * Basic and none schemes pass without any network call. Every other scheme depends on the
	    * token request, and returns false only when the read token is null.
	    */
	   private boolean testAuth(DBObject sourceObject)
		{
			setAuthDetails(sourceObject);
			if(authSchemes.equalsIgnoreCase(BASIC_AUTH_NAME)||authSchemes.equalsIgnoreCase("none"))
			{
				return true;
			}
			else
			{
			return testOAuthSchemes();
			}
		}
	   /**
	    * String.replace swaps every literal occurrence of the placeholder, with no regex. A null
	    * key would throw, which is why getDataFetchConfiguration checks the token before calling.
	    */
	   public String authHeaderValue(String authHeaderStringValue, String seceretKey) {
			authHeaderStringValue = authHeaderStringValue.replace(AUTH_TOKEN_SIGN, seceretKey);
			LOG.info("authHeaderStringValue is set");
			return authHeaderStringValue;
		}
	   /**
	    * Builds the data request settings from rest_crawl_configuration. Headers and params come
	    * from key/value lists, and fetch_mechanism and meta_url are stored as given.
	    */
	   private void getDataFetchConfiguration(DBObject tableObject) {
			DBObject ingestionConfiguration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
			DBObject restCrawlConfigObject = (DBObject) ingestionConfiguration.get("rest_crawl_configuration");
			BasicDBList headersCursor = (BasicDBList) restCrawlConfigObject.get("request_headers");
			if (restCrawlConfigObject.containsField("base_group_url_prefix")) {
				this.baseUrlGroupPrefix = (String) restCrawlConfigObject.get("base_group_url_prefix");	
				}
			if (restCrawlConfigObject.containsField("page_param_key")) {
				this.pageParamKey = (String) restCrawlConfigObject.get("page_param_key");	
				}
			if (restCrawlConfigObject.containsField("page_param_initial_value")) {
				this.pageParamValue = (String) restCrawlConfigObject.get("page_param_initial_value");	
				}			
			for (Object object : headersCursor) {
				BasicDBObject paramObject = (BasicDBObject) object;
				String key = (String) paramObject.get("key");
				String value = (String) paramObject.get("value");
				// The header name match ignores case, so "authorization" also qualifies. With no
				// token or an empty token, the configured value is kept verbatim, placeholder
				// included.
				if (key.equalsIgnoreCase(AUTHORIZATION_HEADER_KEY) && accessToken != null && accessToken.length() > 0) {
					value = authHeaderValue(value, accessToken);
				}
				dataRequestHeader.put(key, value);
			}
			BasicDBList paramsCursor = (BasicDBList) restCrawlConfigObject.get("request_params");
			for (Object object : paramsCursor) {
				BasicDBObject paramObject = (BasicDBObject) object;
				String key = (String) paramObject.get("key");
				String value = (String) paramObject.get("value");
				dataRequestParams.put(key, value);
			}
			fetchMechanism = (String) restCrawlConfigObject.get("fetch_mechanism");
		    BasicDBList baseURLCursor = (BasicDBList) restCrawlConfigObject.get("base_url_group");
			this.sampleUrl = (String) restCrawlConfigObject.get("meta_url");
	   }
	   /**
	    * Sends a GET with dataRequestParams appended to the query and dataRequestHeader as
	    * headers, using a new client that is closed in finally. The HTTP status is not checked, so
	    * crawlData hands every body to isValidResponse.
	    */
	   public String getDataFromURLApacheHttpClient(String url) {
			CloseableHttpClient httpClient = HttpClientBuilder.create().build();
			StringWriter writer = new StringWriter();
			try {
				List<NameValuePair> requestParamsList = new ArrayList<>();
				for (String key : dataRequestParams.keySet()) {
					requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));
				}				
				HttpGet httpGet = new HttpGet(url);
				// The URI is built once without params and rebuilt with them only when there are
				// any, so a URL with no configured params goes out unchanged.
				URI uri = new URIBuilder(httpGet.getURI()).build();
				if (requestParamsList.size() > 0) {
					uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).build();
				}
				for (String key : dataRequestHeader.keySet()) {
					httpGet.addHeader(key, dataRequestHeader.get(key));
				}
				httpGet.setURI(uri);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
				String data = writer.toString();
				return data;
			} catch (Exception e) {
				// The failing URL and message are logged before the exception is wrapped and
				// rethrown.
				LOG.info("url failed " + url);
				LOG.info(e.getMessage());
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(httpClient);
			}
		}
	   /**
	    * Behaves the same as the single-argument overload, but uses the caller's header and param
	    * maps instead of the ones built by init.
	    */
	   public String getDataFromURLApacheHttpClient(String url,Map<String,String> dataRequestHeader,Map<String,String> dataRequestParams) {
			CloseableHttpClient httpClient = HttpClientBuilder.create().build();
			StringWriter writer = new StringWriter();
			try {
				List<NameValuePair> requestParamsList = new ArrayList<>();
				for (String key : dataRequestParams.keySet()) {
					requestParamsList.add(new BasicNameValuePair(key, dataRequestParams.get(key)));
				}				
				HttpGet httpGet = new HttpGet(url);
				URI uri = new URIBuilder(httpGet.getURI()).build();
				if (requestParamsList.size() > 0) {
					uri = new URIBuilder(httpGet.getURI()).addParameters(requestParamsList).build();
				}
				for (String key : dataRequestHeader.keySet()) {
					httpGet.addHeader(key, dataRequestHeader.get(key));
				}
				httpGet.setURI(uri);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
				String data = writer.toString();
				return data;
			} catch (Exception e) {
				LOG.info("url failed " + url);
				LOG.info(e.getMessage());
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(httpClient);
			}
		}		
		private void writeToHdfs(String reponse) {
		}
		
		/**
		 * org.json turns elements and attributes into keys and repeated sibling elements into
		 * arrays, then the result is printed with an indent of 4. Any error surfaces as
		 * IllegalArgumentException with a fixed message and no cause.
		 */
		private String convertXMLTOJSON(String xmlInput) {
			try {
				JSONObject xmlJSONObject = XML.toJSONObject(xmlInput);
				return xmlJSONObject.toString(4);
			}catch(Exception e) {
				throw new IllegalArgumentException("XML conversion failed");
			}
				}
		/**
		 * Turns one response body into flat JSON records. It builds path elements from
		 * json_schema_breadcrumb, a root path from json_schema, and a datatype from the stored
		 * table JSON, then passes them to RestJsonUtils.convertToJsonRecords. Every failure ends
		 * as IllegalArgumentException "parsing failed" after the stack trace is printed.
		 */
		public String getJsonRecord(String restResponse, DBObject tableObject) {
	        try {
			DBObject ingestConfObject = (DBObject) tableObject
					.get(INGESTION_CONFIGURATION_KEY);
			BasicDBList breadCumbList = (BasicDBList) ingestConfObject
					.get("json_schema_breadcrumb");
			BasicDBList jsonSchema = (BasicDBList) ingestConfObject
					.get("json_schema");
			LinkedList<PathElement> pathElements = RestJsonUtils.getPath(breadCumbList);
			LinkedList<PathElement> rootPathElements = RestJsonUtils.getRootPath(pathElements, jsonSchema,
					false);
			// tableJsonStrng is added only by init; a table document without it gives a
			// NullPointerException that is reported as a parsing failure.
			String tableJsonStr = tableObject.get("tableJsonStrng").toString();
			StructDatatype structDatatype = Utils.getDatatype(tableJsonStr, false);
			System.out.println(structDatatype.toString());
			// XML is converted after the datatype is read and before record conversion, so the
			// same schema path logic applies to both formats.
			if (isXMLSource) {
				restResponse = convertXMLTOJSON(restResponse);
			}
	        String parsedResponse = RestJsonUtils.convertToJsonRecords(restResponse, rootPathElements, pathElements,
						structDatatype);
			System.out.println("parsed response is " + parsedResponse);
			return parsedResponse;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("parsing failed");
			throw new IllegalArgumentException("parsing failed");
		}
		}		
		/**
		 * Wraps the flattened JSON string in a one-element list, and Spark infers the DataFrame
		 * schema from it. Optional columns are then added, the data is appended to the merged path
		 * with its Hive table recreated, and the same rows are written to the history path.
		 */
		public void writeToHdfs(SparkSession spark,DBObject sourceObject,DBObject tableObject,String jsonFlatData,StructType jsonSchema) {
			try {
			System.out.println("json data is " + jsonFlatData);
		    List<String> jsonData = Arrays.asList(jsonFlatData);
             JavaRDD<String>     parallelize = new JavaSparkContext(spark.sparkContext()).parallelize(jsonData);
            Dataset<Row> data = spark.read().json(parallelize);
			List<String> naturalKeyList = getNaturalKeys(tableObject);
			List<String> primaryPartitionKeys = getPrimaryPartitionKeys(tableObject);
			String targetHdfsPath = getHDFSPath(tableObject);
			// Adds ziw_row_id only when natural keys are configured. For keys id and region, it is
			// MD5 over concat_ws(":##:", nvl(cast(id as string),"NULL"), nvl(cast(region as
			// string),"NULL")), so id 7 with a null region hashes "7:##:NULL".
			if (naturalKeyList.size() > 0) {
				data = data.withColumn("ziw_row_id",new Column(getExpressionFromColumnString(spark, getRowIdExpr(naturalKeyList))));
			}			
			// The lowercased name ziw_target_end_timestamp is filled with the time of this write.
			data = data.withColumn("ZIW_TARGET_END_TIMESTAMP".toLowerCase(), functions.current_timestamp());
			// The schema is taken after the extra columns are added, so the Hive DDL also declares
			// ziw_row_id and the timestamp column.
			StructType schema = data.schema();
			System.out.println(schema.toString());
			String hiveTableName = getHiveTableName(tableObject);
			String schemaName = HiveUtils.getHiveSchemaName(sourceObject);
			DataFrameWriter<Row> writer = data.write();
			String storageFormat = IWUtil.getStorageFormat(tableObject);
			// Partitioned writes create col=value directories under the target path, which MSCK
			// REPAIR later registers.
			if (primaryPartitionKeys.size() > 0) {
				writer.partitionBy(primaryPartitionKeys.toArray(new String[primaryPartitionKeys.size()]));
			}
			String archiveLocation = getHistoryHDFSPath(tableObject);
				// Append adds this page under the merged path. createTable then drops and
				// recreates the external table, which leaves the files in place, so the table
				// covers every page written so far.
				writer.mode(SaveMode.Append).format(storageFormat.toUpperCase()).save(targetHdfsPath);
				createTable(spark, schemaName, hiveTableName, primaryPartitionKeys, storageFormat, targetHdfsPath,
						schema);
				// The history path always ends in /history/ and is never empty, so the archive
				// write always happens. Because isCDCJob is false it overwrites, and the history
				// path holds only the latest page.
				writeToArchiveTable(spark, schemaName, hiveTableName, storageFormat.toUpperCase(), archiveLocation,
						writer, schema, primaryPartitionKeys, false);		
		
		}catch(Exception e) {
			
			throw new RuntimeException(e);
		}
		}
		/**
		 * Writes through a writer that has already been configured. CDC jobs append and all others
		 * overwrite. An empty or null location skips both the write and the history_<table> table.
		 */
		public static void writeToArchiveTable(SparkSession sparkSession, String schemaName, String tableName,
				String storageFormat, String targetLocation, DataFrameWriter<Row> writer, StructType dfschema,
				List<String> partitionColumns, boolean isCDCJob) {
			try {
				SaveMode writeMode = null;
				if (isCDCJob) {
					writeMode = SaveMode.Append;
				} else {
					writeMode = SaveMode.Overwrite;
				}
				if (StringUtils.isNotEmpty(targetLocation)) {
					// The columns are set on the same writer again, replacing any partitioning it
					// already had.
					if (partitionColumns.size() > 0) {
						writer.partitionBy(partitionColumns.toArray(new String[partitionColumns.size()]));
					}
					writer.mode(writeMode).format(storageFormat).save(targetLocation);
					createTable(sparkSession, schemaName, "history_" + tableName, partitionColumns, storageFormat, targetLocation,
							dfschema);
				} else {
					LOG.info("Archive location not specified so skipping archive table creation");
				}
			} catch (Exception e) {
				throw new RuntimeException("Error while writing data to archive location", e);
			}
		}		
		/**
		 * Collects statements in a required order and runs them: create the database so the drop
		 * and create can reference it, drop the old table, create the external table, and for
		 * partitioned tables repair it so existing partition directories are registered. An empty
		 * table name does nothing.
		 */
		private static void createTable(SparkSession spark, String schemaName, String tableName,
				List<String> partitionColumns, String storageFormat, String targetLocation, StructType dfschema) {
			try {
				if (StringUtils.isNotEmpty(tableName)) {
					List<String> sqls = new ArrayList<>();
					createTargetSchema(schemaName, sqls);
					dropTableIfExists(schemaName, tableName, sqls);
					sqls.add(createTableStatement(schemaName, tableName, partitionColumns, storageFormat, targetLocation,
							dfschema));
					if (partitionColumns.size() > 0) {
						addPartitions(schemaName, tableName, sqls);
					}
					for (String sql : sqls) {
						spark.sql(sql);
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}	
		/**
		 * For schema (id bigint, name string, dt string), partitions [dt], schema s, table t,
		 * format ORC and location /x, it yields CREATE EXTERNAL TABLE s.t ( id bigint,name string)
		 * PARTITIONED BY (dt string) STORED AS ORC LOCATION '/x'. Data columns keep schema order,
		 * and partition columns follow the order of the list.
		 */
		private static String createTableStatement(String schemaName, String tableName, List<String> partitionColumns,
				String storageFormat, String targetLocation, StructType dfschema) {
			try {
				if (StringUtils.isNotEmpty(schemaName)) {
					tableName = schemaName + "." + tableName;
				}
				List<String> primaryPartitionFields = new ArrayList<String>();
				StringBuilder query = new StringBuilder();
				query.append("CREATE EXTERNAL TABLE ").append(tableName);
				query.append(" ( ");
				List<String> cols = new ArrayList<String>();
				StructField[] fields = dfschema.fields();
				for (StructField fld : fields) {
					if (!containsPrimaryKey(partitionColumns, fld))
						cols.add(fld.name() + " " + fld.dataType().simpleString());
				}
				for (String partitionColumn : partitionColumns) {
					for (StructField fld : fields) {
						// The match ignores case but writes the DataFrame's own spelling of the
						// column name.
						if (partitionColumn.equalsIgnoreCase(fld.name())) {
							primaryPartitionFields.add(fld.name() + " " + fld.dataType().simpleString());
						}
					}
				}
				query.append(String.join(",", cols)).append(")");
				if (partitionColumns.size() > 0) {
					query.append(" PARTITIONED BY ").append("(").append(String.join(",", primaryPartitionFields))
							.append(") ");
				}
				query.append("STORED AS ").append(storageFormat);
				query.append(" LOCATION ").append("'").append(targetLocation).append("'");
				return query.toString();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Case-insensitive check of whether a field is one of the partition columns, so it can be
		 * left out of the regular column list.
		 */
		private static boolean containsPrimaryKey(List<String> primaryPartitionKeys, StructField field) {
			for (String colName : primaryPartitionKeys) {
				if (field.name().equalsIgnoreCase(colName))	return true;
			}
			return false;
		}
		/**
		 * With an empty schema name nothing is added, and later statements use the bare table
		 * name.
		 */
		public static void createTargetSchema(String schemaName, List<String> sqls) {
			try {
				if (StringUtils.isNotEmpty(schemaName)) {
					sqls.add("create database if not exists " + schemaName);
				}
				
			} catch (Exception e) {
				LOG.error(e);
				throw new RuntimeException(e);
			}
		}
		/**
		 * Qualifies the name with the schema when one is given, for example s and t give "drop
		 * table if exists s.t".
		 */
		public static void dropTableIfExists(String schemaName, String targetTableName, List<String> sqls) {
			try {
				if (StringUtils.isNotEmpty(schemaName)) {
					targetTableName = schemaName + "." + targetTableName;
				}
				sqls.add("drop table if exists " + targetTableName);
				
			} catch (Exception e) {
				LOG.error(e);
				throw new RuntimeException(e);
			}
		}
		/**
		 * MSCK REPAIR scans the table location and adds the partition directories already present
		 * there.
		 */
		public static void addPartitions(String schemaName, String targetTableName, List<String> sqls) {
			try {
				if (StringUtils.isNotEmpty(schemaName)) {
					targetTableName = schemaName + "." + targetTableName;
				}
				sqls.add("MSCK REPAIR TABLE " + targetTableName);
				
			} catch (Exception e) {
				LOG.error(e);
				throw new RuntimeException(e);
			}
		} 		
		/**
		 * For key id it returns nvl(cast(id as string),"NULL"). The cast and the null replacement
		 * keep every key in place, because concat_ws would otherwise drop null values and shift
		 * positions.
		 */
		public String keyexpr(String key){
		    return String.format("nvl(cast(%s as string),\"NULL\")",key);
		}
		/**
		 * Joins the per-key expressions with ":##:" between values and hashes the result with MD5.
		 * An empty list produces MD5(concat_ws(":##:",)), which is why writeToHdfs calls this only
		 * when keys exist.
		 */
		public String getRowIdExpr(List<String> naturalKeys) {
			List<String> keyExpressions = new ArrayList<>();
			for (String naturalKey : naturalKeys) {
				keyExpressions.add(keyexpr(naturalKey));
			}
			return String.format("MD5(concat_ws(\":##:\",%s))", String.join(",", keyExpressions));
		}
		/**
		 * Parses the SQL text with the session's parser into a Catalyst expression; a syntax error
		 * is wrapped in RuntimeException.
		 */
		public Expression getExpressionFromColumnString(SparkSession spark, String StringExpression) {
			try {
				return spark.sessionState().sqlParser().parseExpression(StringExpression);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Each partition_key entry is a document whose partition_key_column names the column. The
		 * list is empty when the field is absent, but ingestion_configuration itself must exist.
		 */
		public List<String> getPrimaryPartitionKeys(DBObject tableObject) {
			List<String> primaryPartitionKeys = new ArrayList<>();
			DBObject ingestionConfiguration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
			if (ingestionConfiguration.containsField(PARTITION_KEY)) {
				BasicDBList partitionList = (BasicDBList) ingestionConfiguration
						.get(PARTITION_KEY);
				for (Object object : partitionList) {
					String primaryPartitionColumnName = ((DBObject) object)
							.get(PRIMARY_PARTITION_NAME_KEY).toString();
					primaryPartitionKeys.add(primaryPartitionColumnName);
				}
			}
			return primaryPartitionKeys;
		}
		/**
		 * natural_key entries are plain values taken through toString, unlike partition keys,
		 * which are documents.
		 */
		public List<String> getNaturalKeys(DBObject tableObject) {
			List<String> naturalKeys = new ArrayList<>();
			DBObject ingestionConfiguration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
			if (ingestionConfiguration.containsField(NATURAL_KEY)) {
				BasicDBList naturalKeyList = (BasicDBList) ingestionConfiguration
						.get(NATURAL_KEY);
				for (Object object : naturalKeyList) {
					String naturalKeyColumnName = object.toString();
					naturalKeys.add(naturalKeyColumnName);
				}
			}
			return naturalKeys;
		}
		
		/**
		 * A stored path of /data/t1 becomes /data/t1/merged/.
		 */
		public String getHDFSPath(DBObject tableObject) {
			String hdfsPath = tableObject.get(HDFS_PATH_KEY).toString();
			LOG.info("hdfs path is " + hdfsPath);
			return String.format("%s/merged/",hdfsPath);
		}
		public void  updateWaterMark(String waterMark) {
		}
		/**
		 * A stored path of /data/t1 becomes /data/t1/history/.
		 */
		public String getHistoryHDFSPath(DBObject tableObject) {
			String hdfsPath = tableObject.get(HDFS_PATH_KEY).toString();
			return String.format("%s/history/",hdfsPath);
		}
		/**
		 * hive_table_name must exist in ingestion_configuration, otherwise toString throws
		 * NullPointerException.
		 */
		public String getHiveTableName(DBObject tableObject) {
			DBObject ingestionConfiguration = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
			return ingestionConfiguration.get(HIVE_TABLE_NAME_KEY).toString();
		}		
		 /**
		  * crawlData processes a body only while this returns true; a false on the first response
		  * skips that URL entirely.
		  */
		 public abstract boolean isValidResponse(String response);
		 /**
		  * Expands the configured base URLs and watermark into the starting URLs, which crawlData
		  * visits in list order.
		  */
		 public abstract List<String> getBaseUrlCollection(List<String> baseUrls,String watermark);
		 /**
		  * Receives the body just written and returns the next page URL, or null to end that URL's
		  * pagination.
		  */
		 public abstract String getNextUrl(List<String> baseUrls,String watermark,String response);
		 public abstract String getNextWaterMark(List<String> baseUrls,String watermark,String response);		
		 //create sparksession 
		 //make intial url call( get based)
		public void crawlData(List<String> baseUrls,String watermark,String tableId,boolean schemaDetection) {
			init(tableId);
			try {
			// The session is created even in schema-detection mode, before any data is fetched.
			SparkSession sparkSession = getSparkSession();
			List<String> targetUrls = getBaseUrlCollection(baseUrls,watermark);
			for(String url:targetUrls) {
				String data = getGataFromURL(url);
				// Each pass writes one page. The loop ends when a response is invalid or
				// getNextUrl returns null, and the crawl then moves on to the next starting URL.
				while (isValidResponse(data)) {
					if (schemaDetection) {
						if(isXMLSource) {
						String jsonData = convertXMLTOJSON(data);
						schemaDetectionPath = dumpSampleData(jsonData);
						// This return ends the whole crawl, so only the first valid response
						// across all URLs is sampled.
						return;
						}
						else {
							schemaDetectionPath = dumpSampleData(data);
							return;
						}
					} else {
						String parsedData = getJsonRecord(data, tableObject);
						writeToHdfs(sparkSession, this.sourceObject, tableObject, parsedData, null);	
						String nextUrl = getNextUrl(baseUrls,watermark, data);
						if(nextUrl==null) {
							break;
						}
						data = getDataFromURLApacheHttpClient(nextUrl);
					}
				}
			}
			}catch(Exception e) {
				throw new RuntimeException(e);
				
			}
		}
		
		/**
		 * The sample file is named with a random UUID plus .json under the table's dump directory.
		 * The filesystem is chosen from the source's hdfs_path.
		 */
		public String dumpSampleData(String data) {
			String sourceBasePath = (String) sourceObject.get("hdfs_path");
			String tableId = tableObject.get("_id").toString();
			String dumpBasePath = IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));
			String dumpDataPath = dumpBasePath + UUID.randomUUID() + ".json";
			dumpData(dumpDataPath, data, sourceBasePath);
			return dumpDataPath;
		}
		
		/**
		 * Parsing with Jackson before creating the file means text that is not JSON throws before
		 * anything is written. FileSystem.create overwrites an existing file, and errors are
		 * rethrown carrying only their message.
		 */
		public void dumpData(String path, String records, String sourceBasePath) {
			try {
				Path source = new Path(sourceBasePath);
				Path hdfsWritePath = new Path(path);
				FileSystem outputFs = source.getFileSystem(IWConfiguration.getConf());
				LOG.info("dumping the data path into location " + path);
				Object jsonObject = mapper.readValue(records, Object.class);
				String prettyJson = mapper.writeValueAsString(jsonObject);
				OutputStream os = outputFs.create(hdfsWritePath);
				IOUtils.write(prettyJson.getBytes("UTF-8"), os);
				os.close();
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage());
			}
		}		
		public String getSchemaDetectionPath() {
			return schemaDetectionPath;
		}		
		/**
		 * Sends a GET with dataRequestHeader only; dataRequestParams are not added here. The
		 * status is not checked, and the client is closed in finally.
		 */
		public String getGataFromURL(String url) {
			CloseableHttpClient httpClient = HttpClientBuilder.create().build();
			StringWriter writer = new StringWriter();
			HttpGet httpGet = new HttpGet(url);
			if(dataRequestHeader.size()>0) {
			for (String key : dataRequestHeader.keySet()) {
				httpGet.addHeader(key, dataRequestHeader.get(key));
			}
			}
			try {
				URI uri = new URIBuilder(httpGet.getURI()).build();
				httpGet.setURI(uri);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				IOUtils.copy(httpResponse.getEntity().getContent(), writer, "UTF-8");
				String data = writer.toString();
				return data;
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				IOUtils.closeQuietly(httpClient);
			}
		}
	}
