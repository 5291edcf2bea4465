/*
 * Answers two JSON requests for XML sources. Each request arrives as a raw InputStream and is
 * answered with a JSONObject built by helpers inherited from FileCrawlerService. getFlatSchema
 * looks up the source record in the "sources" store, then either reuses the schema array already
 * saved on it or derives a fresh one from an XSD file under the source's base path and saves it
 * with persist. getTable takes a client-edited tree of nodes plus the selected node keys,
 * validates them, and turns them into a table description through Utils, getTableObject and
 * fillTableConfigs. For the failures they handle, both methods log the stack trace and return
 * returnError with an ERRORCODE and the parsed request held in a Params object, so callers get an
 * error response instead of an exception.
 */
package milerix.tools.QueryServiceUtility.query.service.filecrawler.xml;

import com.google.common.base.Throwables;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.QueryServiceUtility.query.filecrawler.service.FileCrawlerService;
import milerix.tools.QueryServiceUtility.query.service.filecrawler.exceptions.FileCrawlerServiceException;
import milerix.tools.QueryServiceUtility.rest.response.filecrawler.Params;
import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.ERRORCODE;
import milerix.tools.filecrawler.Utils;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.parser.xml.SchemaBuilder;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class XmlService extends FileCrawlerService
{
	/**
	 * Shared by every instance; each handled failure below logs its full stack trace through this
	 * logger before building the error response.
	 */
	public static final Logger LOGGER = Logger.getLogger(XmlService.class);
	/**
	 * Runs once, when the class is loaded; BasicConfigurator.configure() attaches a console
	 * appender to the log4j root logger, so LOGGER output reaches standard output even without a
	 * log4j configuration file.
	 */
	static
	{
		BasicConfigurator.configure();
	}
	
	/**
	 * Plain pass-through to FileCrawlerService with no XML-specific handling added.
	 */
	@Override
	public JSONObject getTrackInJSON() {
		return super.getTrackInJSON();
	}

	/**
	 * Same pass-through: the stored data and the response come entirely from the parent's save.
	 */
	@Override
	public JSONObject save(InputStream inputJson) {
		return super.save(inputJson);
	}

	/**
	 * Builds a table definition from a client-edited node tree. The request must carry a "model"
	 * object with a "nodes" array, a "selected_node_keys" array and a "source_id". Parsing happens
	 * in one try block, and validation and table building in a second, with each handled failure
	 * returned as an error response.
	 */
	public JSONObject getTable(InputStream inputJson) {
		// Holds the parsed request under "json" once parsing succeeds, so every later error or
		// success response can echo it; an IOException while reading leaves it empty.
		Params params = new Params();
		String input = null;
		JSONObject inputJsonObj, modelObj;
		JSONArray nodeArray, pathArray;
		try {
			// IOUtils.toString without a charset decodes with the platform default encoding, so
			// non-ASCII names in the request depend on the JVM's setting.
			input = IOUtils.toString(inputJson);
			LOGGER.info("input json: " + input);
			inputJsonObj = (JSONObject) new JSONParser().parse(input);
			params.addParam("json", inputJsonObj);
			// A missing "model" makes modelObj null, and the next line then throws
			// NullPointerException, which the catch below turns into INTERNALERROR.
			modelObj = (JSONObject) inputJsonObj.get("model");
			nodeArray = (JSONArray) modelObj.get("nodes");
			pathArray = (JSONArray) inputJsonObj.get("selected_node_keys");
			// The result is not kept; the call only forces a NullPointerException, and so an
			// INTERNALERROR response, when "source_id" is absent.
			inputJsonObj.get("source_id").toString();
		} catch (IOException e) {
			// The IOERROR response carries whatever params holds at this point, which is empty
			// because parsing has not run yet.
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.IOERROR, e, params);
		} catch (ParseException e) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.INTERNALERROR, e, params);
		} catch (NullPointerException e) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
			return returnError(ERRORCODE.INTERNALERROR, e, params);
		}
		// A missing "selected_node_keys" yields null without any exception, so it gets its own
		// check and the more specific INVALIDSELECTEDPATH code.
		if (pathArray == null) {
			return returnError(ERRORCODE.INVALIDSELECTEDPATH,
					new IWException("The selected path provided is invalid"), params);
		}
		try {
			LinkedList<PathElement> pathElements = null;
			try {
				// getPathElements turns the selected keys into PathElements and may throw
				// ParseException, which the inner catch maps to INTERNALERROR.
				pathElements = getPathElements(pathArray);
				JSONArray error_nodes = validate(nodeArray, pathElements);
				// CollectionUtils.isEmpty is true for both null and an empty array, so validate
				// may return either when every column passes; any entries it does return are sent
				// back with the INVALIDCOLUMN response.
				if (!CollectionUtils.isEmpty(error_nodes)) {
					return returnError(ERRORCODE.INVALIDCOLUMN, new IWException("Some columns were found invalid."),
							params, error_nodes);
				}
			} catch (ParseException e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				return returnError(ERRORCODE.INTERNALERROR, e, params);
			}
			// Runs only after validation passes. The union schema comes from the nodes and path,
			// and getTableObject creates the table. fillTableConfigs and
			// IWUtil.addDefaultsAfterSchemaCrawl then act on that same object, since their return
			// values are not used, and createResponse wraps the finished table.
			StructDatatype union = Utils.createSchemaFromPath(nodeArray, pathElements);
			JSONObject table = getTableObject(union, nodeArray);
			fillTableConfigs(table, nodeArray, pathElements);
			IWUtil.addDefaultsAfterSchemaCrawl(table);
			return createResponse(table, params);
		} catch (Exception ex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}

	}
	
	/**
	 * Returns the flattened schema of an XML source as a JSON array. The request gives "source_id"
	 * and, when no usable saved schema exists, "xsd_filepath" and "root_with_ns_prefix". An
	 * optional boolean "overwrite_schema" decides whether a schema already stored on the source
	 * may be reused.
	 */
	public JSONObject getFlatSchema(InputStream inputJson) {
		Params params = new Params();
		JSONArray array = null;
		String sourceId, encoding = null, root = null;
		JSONObject jsonObject;
		DBObject obj;
		// Defaults to regenerating: a stored schema is reused only when the request explicitly
		// sends "overwrite_schema": false.
		boolean overwrite_schema = Boolean.TRUE;

		// The outer try turns a FileCrawlerServiceException into its own code and any other
		// exception into INTERNALERROR; the inner try maps only reading and JSON parse errors.
		try {
			try {
				String input = IOUtils.toString(inputJson);
				LOGGER.info("input json: " + input);
				jsonObject = (JSONObject) new JSONParser().parse(input);
				params.addParam("json", jsonObject);
				// A non-string source_id fails this cast, and a null or malformed one fails the
				// ObjectId constructor; both exceptions pass the inner catches and end as
				// INTERNALERROR in the outer catch.
				sourceId = (String) jsonObject.get("source_id");
				obj = store.getObjectById("sources", new ObjectId(sourceId));
				// The encoding is always the configured XML input constant; the request cannot
				// choose it.
				encoding = IWConstants.XML_INPUT_FILE_ENCODING;
				// Thrown inside the inner try but not caught there, so it reaches the outer
				// FileCrawlerServiceException handler and returns INVALIDSOURCEID.
				if (obj == null)
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDSOURCEID,
							new IWException("the sourceid " + sourceId + " is invalid."));
				if (jsonObject.containsKey("overwrite_schema")) {
					// The cast unboxes a Boolean; a value of any other JSON type throws
					// ClassCastException and ends as INTERNALERROR.
					overwrite_schema = (boolean) jsonObject.get("overwrite_schema");
				}
				// The stored schema is kept as text and re-parsed here, and a null field leaves
				// array null, which forces regeneration below. A stored string that is not valid
				// JSON raises ParseException and returns INTERNALERROR instead of falling back to
				// the XSD.
				if(!overwrite_schema && obj.containsField("json_schema")){
					Object obj_json_schema = obj.get("json_schema");
					if(obj_json_schema != null){
						array = (JSONArray) new JSONParser().parse(obj_json_schema.toString());
					}
				}
			}
			catch (IOException e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				return returnError(ERRORCODE.IOERROR, e, params);
			}
			catch (ParseException e) {
				LOGGER.error("error: " + Throwables.getStackTraceAsString(e));
				return returnError(ERRORCODE.INTERNALERROR, e, params);
			}
			
			// A missing saved schema and an empty one both fall through to rebuilding from the
			// XSD, so the reuse path never returns an empty array.
			if (array == null || array.isEmpty()) {
				// Step 1: read the xsd path
				String xsdPath = (String) jsonObject.get("xsd_filepath");
				// Rejects a missing or empty path before touching the file system.
				if (xsdPath == null || xsdPath.isEmpty())
				{
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDXSDPATH,
							new IWException("The xsd path is empty"));
				}

				// check that the xsd file is under the source's base path and exists
				File file = new File(xsdPath);
				// Both sides are made absolute and normalized first, so ".." segments are resolved
				// before the comparison: with base /data/src, the path /data/src/../other/a.xsd
				// becomes /data/other/a.xsd and is rejected. Path.startsWith compares whole name
				// elements, so /data/src2/a.xsd is rejected too.
				if (!file.getAbsoluteFile().toPath().normalize().startsWith(
						new File(CrawlHelper.getSourceBasePath(obj)).getAbsoluteFile().toPath().normalize())) {
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDXSDPATH,
							new IWException("The xsd file is not under the source base path"));
				}
				// Checked after the base-path test, so a path outside the base gets the
				// containment message even when the file exists.
				if (!file.exists() || file.isDirectory()) {
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDXSDPATH,
							new IWException("The xsd file does not exist"));
				}

				// Step 2:read the rootWithNS
				String rootWithNS = (String) jsonObject.get("root_with_ns_prefix");

				// The root is required only on the regeneration path; a reused schema needs no
				// root.
				if (rootWithNS == null || rootWithNS.isEmpty())
				{
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDXMLROOT,
							new IWException("The xml root provided is invalid"));
				}
				// The element at index 1 of the split is kept: "ns:survey" gives "survey",
				// ":survey" gives "survey", and "a:b:c" gives "b". A value such as "ns:" splits
				// into a single element, so index 1 throws and the request ends as INTERNALERROR.
				if (rootWithNS.contains(":")) {
					String[] splitArray = rootWithNS.split(":");
					root = splitArray[1];
				}
				else{
					root = rootWithNS;
				}

				// use the above parameters to construct the response

				Datatype schemaTree;				
				try
				{
					// The builder receives the absolute directory that holds the XSD, while
					// createSchema receives the file itself, the unprefixed root and the fixed
					// encoding.
					SchemaBuilder helper = new SchemaBuilder(file.getAbsoluteFile().getParentFile().getAbsolutePath());
					schemaTree = helper.createSchema(file, root, encoding);
					array = Utils.treeToJsonArray(schemaTree);
				}
				catch(milerix.tools.filecrawler.generic.parser.xml.ConverterException e)
				{
					LOGGER.error(e);
					// Only the parser's INVALIDXMLROOT code is passed through as such; every other
					// converter error code is reported as INVALIDXSD.
					if(ERRORCODE.INVALIDXMLROOT.equals(e.getErrorCode())){
						throw new FileCrawlerServiceException(ERRORCODE.INVALIDXMLROOT,
								new IWException("The xml root provided was not found in the file"));
					}
					else{
						throw new FileCrawlerServiceException(ERRORCODE.INVALIDXSD,
								new IWException("The XSD provided is not valid."));
					}
				}
				
				// A schema that converts to an empty array is treated as an invalid XSD and is not
				// persisted.
				if (array == null || array.isEmpty()) {
					throw new FileCrawlerServiceException(ERRORCODE.INVALIDXSD, new IWException("detected schema array is empty"));
				}
				// Saves the fresh array together with the full prefixed root, not the stripped
				// one; only this regeneration path saves, and a reused schema is returned without
				// being written again.
				persist(array, sourceId, rootWithNS);
			}
			// The reused array and the freshly built one both go through the same response
			// builder.
			JSONObject response = constructResponse(array, params);
			LOGGER.info("response: " + response.toString());
			return response;
		}catch(FileCrawlerServiceException jsex){
			LOGGER.error("error: " + Throwables.getStackTraceAsString(jsex.getEx()));
			return returnError(jsex.getCode(), jsex.getEx(), params);
		} catch (Exception ex) {
			LOGGER.error("error: " + Throwables.getStackTraceAsString(ex));
			return returnError(ERRORCODE.INTERNALERROR, ex, params);
		}
	}
	
	/**
	 * Manual run of getTable on a fixed request, printing the JSONObject it returns.
	 */
	public static void main(String[] args) {
		// Sample request: node 0 is a struct, node 1 an array under it, and node 2 a struct under
		// that array. Keys 3 to 27 are 25 leaf columns under node 2, all string except "Age" as
		// int, and "selected_node_keys" selects node 2.
		String json = "{\n" + 
				"  \"model\": {\n" + 
				"    \"nodes\": [\n" + 
				"      {\n" + 
				"        \"name\": \"survey\",\n" + 
				"        \"key\": 0,\n" + 
				"        \"properties\": {\n" + 
				"          \"sqlType\": 2002,\n" + 
				"          \"targetSqlType\": 2002,\n" + 
				"          \"type\": \"struct\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 0,\n" + 
				"        \"name\": \"survey-row\",\n" + 
				"        \"key\": 1,\n" + 
				"        \"properties\": {\n" + 
				"          \"sqlType\": 2003,\n" + 
				"          \"targetSqlType\": 2003,\n" + 
				"          \"type\": \"array\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 1,\n" + 
				"        \"name\": \"survey-row\",\n" + 
				"        \"key\": 2,\n" + 
				"        \"properties\": {\n" + 
				"          \"sqlType\": 2002,\n" + 
				"          \"targetSqlType\": 2002,\n" + 
				"          \"type\": \"struct\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"Timestamp\",\n" + 
				"        \"key\": 3,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"Age\",\n" + 
				"        \"key\": 4,\n" + 
				"        \"properties\": {\n" + 
				"          \"sqlType\": 4,\n" + 
				"          \"targetSqlType\": 4,\n" + 
				"          \"type\": \"int\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"Gender\",\n" + 
				"        \"key\": 5,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"Country\",\n" + 
				"        \"key\": 6,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"state\",\n" + 
				"        \"key\": 7,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"family_history\",\n" + 
				"        \"key\": 8,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"treatment\",\n" + 
				"        \"key\": 9,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"work_interfere\",\n" + 
				"        \"key\": 10,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"no_employees\",\n" + 
				"        \"key\": 11,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"remote_work\",\n" + 
				"        \"key\": 12,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"tech_company\",\n" + 
				"        \"key\": 13,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"benefits\",\n" + 
				"        \"key\": 14,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"care_options\",\n" + 
				"        \"key\": 15,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"wellness_program\",\n" + 
				"        \"key\": 16,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"seek_help\",\n" + 
				"        \"key\": 17,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"anonymity\",\n" + 
				"        \"key\": 18,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"leave\",\n" + 
				"        \"key\": 19,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"mental_health_consequence\",\n" + 
				"        \"key\": 20,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"phys_health_consequence\",\n" + 
				"        \"key\": 21,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"coworkers\",\n" + 
				"        \"key\": 22,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"supervisor\",\n" + 
				"        \"key\": 23,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"mental_health_interview\",\n" + 
				"        \"key\": 24,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"phys_health_interview\",\n" + 
				"        \"key\": 25,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"mental_vs_physical\",\n" + 
				"        \"key\": 26,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      },\n" + 
				"      {\n" + 
				"        \"parent\": 2,\n" + 
				"        \"name\": \"obs_consequence\",\n" + 
				"        \"key\": 27,\n" + 
				"        \"properties\": {\n" + 
				"          \"is_mixed_element_text_content\": false,\n" + 
				"          \"sqlType\": 12,\n" + 
				"          \"targetSqlType\": 12,\n" + 
				"          \"is_recursive_data_text_content\": false,\n" + 
				"          \"type\": \"string\"\n" + 
				"        },\n" + 
				"        \"already_mapped\": false\n" + 
				"      }\n" + 
				"    ]\n" + 
				"  },\n" + 
				"  \"selected_node_keys\": [\n" + 
				"    2\n" + 
				"  ],\n" + 
				"  \"source_id\": \"7d6e1e3d680477075af16e31\"\n" + 
				"}" ;
		// getTable only checks that "source_id" is present, so the sample's id is never looked up
		// here.
		XmlService xmlService = new XmlService();
	       // getBytes uses the platform default charset, which matches how getTable decodes the
	       // stream with IOUtils.toString.
	       InputStream is = new ByteArrayInputStream(json.getBytes());
	       System.out.println(xmlService.getTable(is));
	}
}
