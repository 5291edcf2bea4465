/*
 * Serves JSON schema requests for file-based sources. getFlatSchema returns a flat node array
 * describing a source's JSON data, and getTable turns the selected nodes of such an array into a
 * table definition. A schema is either read back from the source record's json_schema field or
 * detected by opening the source's files, on the local disk or HDFS, and merging the types found
 * in a limited number of records. The record scope decides whether each whole file or each line is
 * one record. Failures become FileCrawlerServiceException with an ERRORCODE, and getTable and
 * getFlatSchema turn them into error responses through returnError instead of throwing.
 */
package milerix.tools.QueryServiceUtility.query.service.filecrawler.json;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.filecrawler.service.FileCrawlerService;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions.FileCrawlerServiceException;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.filecrawler.generic.typedetection.json.JSONTypeDetector;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JsonService extends FileCrawlerService {
	public static final Logger LOGGER = Logger.getLogger(JsonService.class);

	@Override
	public JSONObject getTrackInJSON() {
		return super.getTrackInJSON();
	}

	@Override
	public JSONObject save(InputStream inputJson) {
		return super.save(inputJson);
	}

	/**
	 * Parses the request, persists its node array, converts selected_node_keys into path elements
	 * and validates them, then builds a struct from that path, wraps it in a table object, fills
	 * in table configs and defaults. Every failure path returns an error response rather than
	 * throwing.
	 */
	public JSONObject getTable(InputStream inputJson) {
		JSONObject json = null;
		Params params = new Params();
		JSONArray schemaAsArray = null;
		JSONArray path = null;
		String sourceId = null;

		try {
			String jsonString = IOUtils.toString(inputJson);
			LOGGER.info("input json: " + jsonString);
			JSONParser parser = new JSONParser();
			json = (JSONObject) parser.parse(jsonString);
			params.addParam("json", json);

			// If model, nodes or source_id is missing, a NullPointerException is raised here or on
			// toString, and the catch below reports it as INTERNALERROR.
			JSONObject model = (JSONObject) json.get("model");
			schemaAsArray = (JSONArray) model.get("nodes");
			path = (JSONArray) json.get("selected_node_keys");
			sourceId = json.get("source_id").toString();

		} catch (IOException e1) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
			return returnError(ERRORCODE.IOERROR, e1, params);
		} catch (ParseException e1) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
			return returnError(ERRORCODE.INTERNALERROR, e1, params);
		} catch (NullPointerException e1) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
			return returnError(ERRORCODE.INTERNALERROR, e1, params);
		}

		// The node array is persisted before the selection is validated, so it is stored even when
		// the request ends with INVALIDCOLUMN.
		persist(schemaAsArray, sourceId, null);
		try {
			LinkedList<PathElement> pathElements = null;
			try {
				pathElements = getPathElements(path);
				JSONArray error_nodes = validate(schemaAsArray, pathElements);
				// A non-empty error_nodes array is attached to the INVALIDCOLUMN response so the
				// caller can see which nodes were rejected.
				if (!CollectionUtils.isEmpty(error_nodes)) {
					return returnError(ERRORCODE.INVALIDCOLUMN, new IWException("Some columns were found invalid."),
							params, error_nodes);
				}
			} catch (ParseException e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				return returnError(ERRORCODE.INTERNALERROR, e, params);
			}
			StructDatatype union = Utils.createSchemaFromPath(schemaAsArray, pathElements);
			JSONObject table = getTableObject(union, schemaAsArray);
			fillTableConfigs(table, schemaAsArray, pathElements);
			IWUtil.addDefaultsAfterSchemaCrawl(table);
			return createResponse(table, params);

		} catch (Exception ex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);

		}
	}

	/**
	 * Returns the flat schema node array for a source. It reuses the stored json_schema when
	 * overwrite_schema is false and a non-empty stored array exists. Otherwise it detects the
	 * schema from the source files and persists the new array.
	 */
	public JSONObject getFlatSchema(InputStream inputJson) {
		JSONObject json = null;
		Params params = new Params();
		// Defaults to true, so a request that does not mention overwrite_schema always triggers
		// detection.
		boolean overwrite_schema = true;

		JSONArray array = null;	
		try {
			String sourceId;
			DBObject source;
			try {
				String jsonString = IOUtils.toString(inputJson);
				LOGGER.info("input json: " + jsonString);
				JSONParser parser = new JSONParser();
				json = (JSONObject) parser.parse(jsonString);
				params.addParam("json", json);

				// Get source by id
				sourceId = (String) json.get("source_id");
				// A malformed source_id fails in the ObjectId constructor, and the outer general
				// catch reports it as INTERNALERROR.
				source = store.getObjectById("sources", new ObjectId(sourceId));
				if (source == null) {
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDSOURCEID,
							new IWException("the sourceid " + sourceId + " is invalid."));
				}


				// A non-Boolean value fails the cast, and a JSON null fails unboxing; both reach
				// the general catch as INTERNALERROR.
				if (json.containsKey("overwrite_schema"))
					overwrite_schema = (Boolean) json.get("overwrite_schema");

				if (!overwrite_schema && source.containsField("json_schema")) {
					Object schema = source.get("json_schema");
					if (schema != null) {				
						array = (JSONArray) parser.parse(schema.toString());
					}
				}
			} catch (IOException e1) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
				return returnError(ERRORCODE.IOERROR, e1, params);
			} catch (ParseException e1) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e1));
				return returnError(ERRORCODE.INTERNALERROR, e1, params);
			}

			// A stored schema that parses to an empty array is treated like no stored schema, so
			// detection runs.
			if (array == null || array.isEmpty()) {
				// detect schema
				Datatype dtype = detectDataType(source, json);	
				array = Utils.treeToJsonArray(dtype);
				if (array == null || array.isEmpty()) {
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON,
							new IWException("detected schema array is empty"));		
				}
				// Only a freshly detected array is persisted; a reused stored schema is returned
				// without being written again.
				persist(array, sourceId, null);
			}

			JSONObject response = constructResponse(array, params);
			LOGGER.info("response: " + response.toString());
			return response;

		} catch (FileCrawlerServiceException jsex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(jsex.getEx()));
			return returnError(jsex.getCode(), jsex.getEx(), params);

		} catch (Exception ex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);

		}
	}

	/**
	 * Opens every candidate file, picks the detector from the record scope, and closes all opened
	 * streams in finally, even when detection throws. If getJsonStreams itself fails, nothing has
	 * been handed over here to close.
	 */
	private Datatype detectDataType(DBObject source, JSONObject json) throws IOException {
		Map<String, InputStream> jsons = getJsonStreams(source, json);
		try {
			// based on the record scope
			String scope = CrawlHelper.getRecordScope(source);
			if ("file".equals(scope))
				return detectTypesFromFileJson(jsons,source);
			else if ("line".equals(scope))
				return detectTypesLineWise(jsons,source);
			else
				throw new FileCrawlerServiceException(ERRORCODE.INTERNALERROR,
						new IWException("unsupported record scope " + scope));
		} finally {
			for (InputStream in : jsons.values())
				IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Detects the type of the single file at path, treating the whole file as one JSON document.
	 * The file system is resolved from the source's hdfs_path, not from the sample path itself.
	 * Any failure is logged and rethrown as a RuntimeException.
	 */
	protected Datatype detectTypeForRest(String path, DBObject source){
		try{
			Map<String, InputStream> streams = new HashMap<>();
			Path samplePath = new Path(path);
			String sourceBasePath = (String) source.get("hdfs_path");
			Path sourcePath = new Path(sourceBasePath);
			FileSystem fs = sourcePath.getFileSystem(IWConfiguration.getConf());
			streams.put(samplePath.toString(), fs.open(samplePath));
			try {
				return detectTypesFromFileJson(streams,source);
			} finally {
				IOUtils.closeQuietly(streams.get(samplePath.toString()));
			}
		}catch (Exception e){
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parses each stream as one JSON document and folds its detected type into a running common
	 * type, starting from the blank type. Each file counts as one row toward the limit.
	 */
	private Datatype detectTypesFromFileJson(Map<String, InputStream> jsons, DBObject source) {
		JSONTypeDetector jtd = new JSONTypeDetector("GSON");
		Datatype elementType = Datatype.getBlank();
		Object jsonElementObj;
		// The row limit is read from per-source configuration keyed by the source _id, falling
		// back to the global constant.
		int numRows = SourceConfig.getInt(source.get("_id").toString(),"JSON_TYPE_DETECTION_ROW_COUNT",IWConstants.JSON_TYPE_DETECTION_ROW_COUNT);		
		for (Map.Entry<String, InputStream> entry : jsons.entrySet()) {
			try {
				jsonElementObj = jtd.getParser().parse(new InputStreamReader(entry.getValue(), StandardCharsets.UTF_8));
			} catch (Exception ex) {
				throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON,
						new IWException("file " + entry.getKey() + " is not a valid json."));
			}
			Datatype current = jtd.detectTypes(jsonElementObj);	
			elementType = Datatype.getCommonDatatype(current, elementType);
			// The counter is decremented before the test, so at least one file is always examined.
			// With a limit of 0, the first file gives -1 and the loop stops. With a limit of 2 and
			// three files, only the first two in HashMap iteration order, which is unspecified,
			// are merged.
			if (--numRows <= 0)
				break;
		}
		return elementType;
	}

	/**
	 * Treats every line of every stream as one JSON record and merges their detected types. The
	 * row limit is shared across all files rather than applied per file.
	 */
	public Datatype detectTypesLineWise(Map<String, InputStream> sources, DBObject source) {

		JSONTypeDetector jtd = new JSONTypeDetector("GSON");
		int numRows = SourceConfig.getInt(source.get("_id").toString(),"JSON_TYPE_DETECTION_ROW_COUNT",IWConstants.JSON_TYPE_DETECTION_ROW_COUNT);
		Datatype elementType = Datatype.getBlank();
		// The label lets the inner loop leave both loops at once when the limit is reached. For
		// example, with a limit of 3 and files of 2 and 5 lines, both lines of the first file and
		// one line of the second file are read.
		files:
		for (Map.Entry<String, InputStream> entry : sources.entrySet()) {
			List<String> lines = null;

			try {
				// If a file cannot be read, it is logged and skipped, and lines stays null. A line
				// that fails to parse, in contrast, aborts detection with INVALIDJSON.
				lines = IOUtils.readLines(entry.getValue(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				LOGGER.warn("Error while parsing file " + Throwables.getStackTraceAsString(e));

			}

			if (lines != null)
				for (String json : lines) {
					Object jsonElementObj;
					try {
						jsonElementObj = jtd.getParser().parse(json);
					} catch (Exception ex) {
						throw new FileCrawlerServiceException(ERRORCODE.INVALIDJSON,
								new IWException("json " + json + " in file " + entry.getKey() + " is invalid."));
					}
					Datatype current = jtd.detectTypes(jsonElementObj);
					elementType = Datatype.getCommonDatatype(current, elementType);
					if (--numRows <= 0)
						break files;
				}
		}
		return elementType;
	}

	/**
	 * Resolves the source's base path, using the ECB base path for ECB sources, then opens either
	 * the request's filepaths or every file under that base.
	 */
	private Map<String, InputStream> getJsonStreams(DBObject source, JSONObject json) throws IOException {
		String sourceBasePath = null;
		if (CrawlHelper.isECBSource(source)) {
			sourceBasePath = (String) CrawlHelper.getNonNull(source, "ecb_source_base_path");
		} else
			sourceBasePath = (String) CrawlHelper.getNonNull(source, "source_base_path");
		String hostType = getHostType(source);

		// Cloud sources have their authentication configured before any file is opened.
		if(isCloudSource(source)) {
			AuthUtil.configure(source);			
		}

		List<String> filePaths = getFilePaths(json);
		return getFiles(sourceBasePath, hostType, filePaths);
	}

	/**
	 * Dispatches on host type. Only local_fs and hdfs are handled; anything else raises
	 * IWException.
	 */
	private Map<String, InputStream> getFiles(String sourceBasePath, String hostType, List<String> filePaths)
			throws FileNotFoundException, IllegalArgumentException, FileCrawlerServiceException, IOException {
		Map<String, InputStream> jsons;
		if ("local_fs".equals(hostType))
			jsons = getLocalFiles(sourceBasePath, hostType, filePaths);
		else if ("hdfs".equals(hostType))
			jsons = getHdfsFiles(sourceBasePath, filePaths);
		else
			throw new IWException("Unsupported host type " + hostType);
		return jsons;
	}

	private Map<String, InputStream> getHdfsFiles(String sourceBasePath, List<String> filePaths) throws IOException {
		Path source = new Path(sourceBasePath);
		FileSystem fs = source.getFileSystem(IWConfiguration.getConf());
		Map<String, InputStream> jsons;

		if (!CollectionUtils.isEmpty(filePaths)) {
			// use the file paths
			checkHdfsPathsWithinBase(fs, sourceBasePath, filePaths);
			jsons = getHDFSStreamsFromUserList(fs, filePaths);
		} else {
			// fetch all files recursively
			jsons = getHdfsFiles(fs, sourceBasePath);
		}
		return jsons;
	}

	/**
	 * Opens each listed path in order. On the first missing path, it closes the streams already
	 * opened before throwing FILENOTFOUND.
	 */
	private Map<String, InputStream> getHDFSStreamsFromUserList(FileSystem fs, List<String> filePaths)
			throws IOException {
		Map<String, InputStream> streams = new HashMap<>();
		for (String filePath : filePaths) {
			Path file = new Path(filePath);
			if (!fs.exists(file)) {
				for (InputStream in : streams.values())
					IOUtils.closeQuietly(in);
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + filePath + " not found."));
			}
			streams.put(file.toString(), fs.open(file));
		}
		return streams;
	}

	/**
	 * Opens every file found recursively under the base path. It reports NOSOURCEFOLDER when the
	 * base path does not exist and EMPTYSOURCEFOLDER when the tree contains no files.
	 */
	private Map<String, InputStream> getHdfsFiles(FileSystem fs, String sourceBasePath) throws IOException {
		Path source = new Path(sourceBasePath);
		if (!fs.exists(source)) {
			throw new FileCrawlerServiceException(ERRORCODE.NOSOURCEFOLDER,
					new IWException("source folder " + sourceBasePath + " does not exists."));
		}
		Map<String, InputStream> streams = new HashMap<>();
		List<Path> paths = HDFSUtils.getFilesRecursive(source, fs);
		if (paths.isEmpty()) {
			throw new FileCrawlerServiceException(ERRORCODE.EMPTYSOURCEFOLDER,
					new IWException("source folder " + sourceBasePath + " is empty."));
		}
		for (Path path : paths) {
			if (fs.exists(path)) {
				streams.put(path.toString(), fs.open(path));
			} else {
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + path.toString() + " not found."));
			}
		}
		return streams;
	}

	private Map<String, InputStream> getLocalFiles(String sourceBasePath, String hostType, List<String> filePaths)
			throws FileNotFoundException, IllegalArgumentException, IOException, FileCrawlerServiceException {
		Map<String, InputStream> jsons;

		if (!CollectionUtils.isEmpty(filePaths)) {
			// use the file paths
			checkLocalPathsWithinBase(sourceBasePath, filePaths);
			jsons = getLocalStreamsFromUserList(filePaths);
		} else {
			// fetch all files recursively
			jsons = getLocalFiles(sourceBasePath);
		}
		return jsons;
	}

	/**
	 * Local counterpart of the recursive HDFS listing. Streams are keyed by absolute path.
	 */
	private Map<String, InputStream> getLocalFiles(String sourceBasePath) throws FileNotFoundException {
		File dir = new File(sourceBasePath);
		if (!dir.exists()) {
			throw new FileCrawlerServiceException(ERRORCODE.NOSOURCEFOLDER,
					new IWException("source base path " + sourceBasePath + " does not exist"));
		}
		Map<String, InputStream> streams = new HashMap<>();
		// Passing null extensions with recursive true lists every file in all subdirectories,
		// whatever its suffix.
		Collection<File> files = FileUtils.listFiles(dir, null, true);
		if (CollectionUtils.isEmpty(files)) {
			throw new FileCrawlerServiceException(ERRORCODE.EMPTYSOURCEFOLDER,
					new IWException("source folder " + sourceBasePath + " is empty."));
		}
		for (File file : files) {
			if (file.exists()) {
				streams.put(file.getAbsolutePath(), new FileInputStream(file));
			} else {
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + file.getAbsolutePath() + " not found."));
			}
		}
		return streams;
	}

	private Map<String, InputStream> getLocalStreamsFromUserList(List<String> filePaths) throws IOException {
		Map<String, InputStream> streams = new HashMap<>();
		for (String filePath : filePaths) {
			File file = new File(filePath);
			if (!file.exists()) {
				for (InputStream in : streams.values())
					IOUtils.closeQuietly(in);
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + filePath + " not found."));
			}

			// Keys are absolute paths, so a relative entry is stored under its resolved name.
			streams.put(file.getAbsolutePath(), new FileInputStream(file));
		}
		return streams;
	}

	/**
	 * Rejects any listed path that does not lie inside the base directory. Relative paths are
	 * resolved against the working directory, and normalize removes "." and ".." lexically. For
	 * example, with base /data/src, the path /data/src/../other/a.json becomes /data/other/a.json
	 * and is rejected.
	 */
	private void checkLocalPathsWithinBase(String sourceBasePath, List<String> filePaths) {
		java.nio.file.Path base = new File(sourceBasePath).getAbsoluteFile().toPath().normalize();
		for (String filePath : filePaths) {
			java.nio.file.Path file = new File(filePath).getAbsoluteFile().toPath().normalize();
			// Path.startsWith compares whole name elements, so /data/srcx is not treated as lying
			// under /data/src.
			if (!file.startsWith(base)) {
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + filePath + " is not under source base path " + sourceBasePath));
			}
		}
	}

	/**
	 * HDFS counterpart of the local check. It compares fully qualified strings that include scheme
	 * and authority, so a path given without a scheme is compared in the same form as the base.
	 */
	private void checkHdfsPathsWithinBase(FileSystem fs, String sourceBasePath, List<String> filePaths) {
		String base = fs.makeQualified(new Path(sourceBasePath)).toString();
		String prefix = base.endsWith("/") ? base : base + "/";
		for (String filePath : filePaths) {
			String file = fs.makeQualified(new Path(filePath)).toString();
			if (!file.equals(base) && !file.startsWith(prefix)) {
				throw new FileCrawlerServiceException(ERRORCODE.FILENOTFOUND,
						new IWException("file " + filePath + " is not under source base path " + sourceBasePath));
			}
		}
	}

	/**
	 * Returns null both when filepaths is absent and when it is an empty array. Either case makes
	 * the callers read every file under the base path.
	 */
	private List<String> getFilePaths(JSONObject json) throws IOException {
		List<String> filePaths = null;
		if (json.containsKey("filepaths")) {
			JSONArray array = (JSONArray) json.get("filepaths");
			if (!array.isEmpty())
				filePaths = array;
		}
		return filePaths;
	}

	private String getHostType(DBObject source) {
		DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(source, "connection");
		return CrawlHelper.getHostType(null, source, sourceConnection);
	}
	
	/**
	 * Reads host_type from the connection sub-document; only the exact value "cloud" counts as a
	 * cloud source.
	 */
	private boolean isCloudSource(DBObject source) {
		DBObject sourceConnection = (DBObject) CrawlHelper.getNonNull(source, "connection");
		String hostType = (String) CrawlHelper.getNonNull(sourceConnection,
				"host_type");
		return "cloud".equals(hostType);
	}

	/**
	 * Runs getTable on an inline model whose selected node key 10 is the struct element under the
	 * batter array, then prints the resulting JSON response.
	 */
	public static void main(String[] args) {
		JSONObject obj = new JsonService()
				.getTable(new StringBufferInputStream("{\"model\":{\"nodes\":[{\"name\":\"root\",\"key\":0,\"properties\":{\"sqlType\":2003,\"type\":\"array\"},\"already_mapped\":false},{\"parent\":0,\"name\":\"\",\"key\":1,\"properties\":{\"sqlType\":2002,\"type\":\"struct\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"ppu\",\"key\":2,\"properties\":{\"sqlType\":7,\"type\":\"float\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"batters\",\"key\":3,\"properties\":{\"sqlType\":2002,\"type\":\"struct\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"name\",\"key\":4,\"properties\":{\"sqlType\":12,\"type\":\"string\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"id\",\"key\":5,\"properties\":{\"sqlType\":4,\"type\":\"int\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"type\",\"key\":6,\"properties\":{\"sqlType\":12,\"type\":\"string\"},\"already_mapped\":false},{\"parent\":1,\"name\":\"topping\",\"key\":7,\"properties\":{\"sqlType\":2003,\"type\":\"array\"},\"already_mapped\":false},{\"parent\":3,\"name\":\"batter\",\"key\":8,\"properties\":{\"sqlType\":2003,\"type\":\"array\"},\"already_mapped\":false},{\"parent\":7,\"name\":\"\",\"key\":9,\"properties\":{\"sqlType\":2002,\"type\":\"struct\"},\"already_mapped\":false},{\"parent\":8,\"name\":\"\",\"key\":10,\"properties\":{\"sqlType\":2002,\"type\":\"struct\"},\"already_mapped\":false},{\"parent\":9,\"name\":\"id\",\"key\":11,\"properties\":{\"sqlType\":4,\"type\":\"int\"},\"already_mapped\":false},{\"parent\":9,\"name\":\"type\",\"key\":12,\"properties\":{\"sqlType\":12,\"type\":\"string\"},\"already_mapped\":false},{\"parent\":10,\"name\":\"id\",\"key\":13,\"properties\":{\"sqlType\":4,\"type\":\"int\"},\"already_mapped\":false},{\"parent\":10,\"name\":\"type\",\"key\":14,\"properties\":{\"sqlType\":12,\"type\":\"string\"},\"already_mapped\":false}]},\"selected_node_keys\":[10],\"source_id\":\"3807c28b94699d8b7da8d2bc\"}"));
		System.out.println(obj.toJSONString());
	}
}
