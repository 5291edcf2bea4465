/*
 * Converts schemas between Datatype trees, a flat JSON array where each node holds its key and its
 * parent's key, Hive TypeInfo with object inspectors, and MongoDB column documents, and uses them
 * to turn parsed records into Hive rows. treeToJsonArray flattens a tree breadth first, and
 * getAllNodeMap relinks every node under its parent key. A breadcrumb of PathElements selects a
 * route: preProcess attaches nodes, createSchemaFromPath builds the result struct, and toTypeInfo
 * caches an inspector on it. convertToHiveRecords needs that inspector before it descends each
 * record along the route. Nodes are mutated in place, and path lists are shortened during
 * recursion and restored.
 */
package milerix.tools.filecrawler;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.dao.Column;
import milerix.tools.filecrawler.generic.parser.json.AbstractFileDataParser;
import milerix.tools.filecrawler.generic.typedetection.ArrayDatatype;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.filecrawler.generic.typedetection.MapDatatype;
import milerix.tools.filecrawler.generic.typedetection.PathElement;
import milerix.tools.filecrawler.generic.typedetection.StructDatatype;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.Hdp3WritableUtils;
import milerix.tools.metadata.MetadataUpdater;
import milerix.tools.utils.IWUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hive.common.type.HiveDecimal;
import org.apache.hadoop.hive.serde2.io.DateWritable;
import org.apache.hadoop.hive.serde2.io.HiveDecimalWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableMapObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.HiveDecimalUtils;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Stateless static helpers; all state lives in the Datatype nodes, path lists and JSON or DB
 * objects passed in.
 */
public class Utils {

	private static final Log LOG = LogFactory.getLog(Utils.class);
	/**
	 * Property keys that toJSONObject and toColumn write for CHAR and VARCHAR nodes and that
	 * toDataType reads back, where a missing key means false.
	 */
	private static final String IS_RECURSIVE_DATA_TEXT_CONTENT = "is_recursive_data_text_content";
	private static final String IS_MIXED_ELEMENT_TEXT_CONTENT = "is_mixed_element_text_content";

	/**
	 * Lower-cases the keys of the struct field-name map by default.
	 */
	public static TypeInfo toTypeInfo(Datatype type, FormatUtils formatUtils) {
		return toTypeInfo(type, formatUtils, true);
	}

	/**
	 * Picks the Hive type by SQL type. STRUCT recurses over its members, and JAVA_OBJECT becomes a
	 * map whose key and value are both built as VARCHAR from the node's hive name, scale and
	 * precision. ARRAY becomes a list of its element's type, NULL is built as VARCHAR, and any
	 * other type goes to getHiveType by its type name. Every branch ends in setAndReturnInfo, so
	 * each node visited here caches its TypeInfo and inspector. Nested calls use the two-argument
	 * overload, so inner structs always get lower-cased field maps whatever toLowerCase says.
	 */
	public static TypeInfo toTypeInfo(Datatype type, FormatUtils formatUtils, boolean toLowerCase) {
		if (type.getSqlType() == Types.STRUCT) {
			StructDatatype struct = (StructDatatype) type;
			Map<String, Datatype> types = struct.getElements();
			return setAndReturnInfo(type, toTypeInfo(types, formatUtils), formatUtils, toLowerCase);
		} else if (type.getSqlType() == Types.JAVA_OBJECT) {
			MapDatatype map = (MapDatatype) type;
			return setAndReturnInfo(type,
					TypeInfoFactory.getMapTypeInfo(
							getHiveType(type.getHiveName(), Types.VARCHAR, type.getScale(), type.getPrecision(), formatUtils), getHiveType(type.getHiveName(), Types.VARCHAR, type.getScale(), type.getPrecision(),
									formatUtils)),
					formatUtils, toLowerCase);
		} else if (type.getSqlType() == Types.ARRAY) {
			Datatype elementType = ((ArrayDatatype) type).getElementType();
			return setAndReturnInfo(type, TypeInfoFactory.getListTypeInfo(toTypeInfo(elementType, formatUtils)), formatUtils, toLowerCase);
		} else if (type.getSqlType() == Types.NULL) {
			return setAndReturnInfo(type, getHiveType(type.getHiveName(), Types.VARCHAR, type.getScale(), type.getPrecision(), formatUtils), formatUtils, toLowerCase);
		}

		return setAndReturnInfo(type, getHiveType(type.getTypeName(), type.getSqlType(), type.getScale(), type.getPrecision(), formatUtils), formatUtils, toLowerCase);
	}

	/**
	 * Caches on the node the TypeInfo and the inspector that formatUtils returns for it. A struct
	 * also gets a field-name to StructField map built from that inspector, which is why the
	 * inspector is set first. The cast requires formatUtils to return a settable struct inspector
	 * for struct TypeInfos.
	 */
	private static TypeInfo setAndReturnInfo(Datatype type, TypeInfo typeInfo, FormatUtils formatUtils, boolean toLowerCase) {
		type.setInfo(typeInfo);
		type.setOip(formatUtils.getObjectInspector(typeInfo));
		if (type.getSqlType() == Types.STRUCT) {
			((StructDatatype) type).setFieldMap(FormatUtils.getNameToStructFieldMap((SettableStructObjectInspector) type.getOip(), toLowerCase));
		}

		return typeInfo;
	}

	/**
	 * Parameters arrive as scale then precision but are passed on with precision first, in the
	 * order toHiveType takes them.
	 */
	private static TypeInfo getHiveType(String columnName, int sqlType, int scale, int precision, FormatUtils formatUtils) {
		if (sqlType == Types.NULL) {
			return TypeInfoFactory.getPrimitiveTypeInfo("string");  // cannot create varchar typeinfo without params
		}
		return formatUtils.toHiveType(sqlType, columnName, precision, scale);
	}

	/**
	 * Field names come from each member's hive name, not its map key, and follow the map's
	 * iteration order. Only STRUCT, ARRAY and JAVA_OBJECT members go through toTypeInfo and so get
	 * a cached TypeInfo and inspector; primitive members only add their TypeInfo to the list.
	 */
	public static TypeInfo toTypeInfo(Map<String, Datatype> types, FormatUtils formatUtils) {
		List<String> names = new ArrayList<String>();
		List<TypeInfo> infos = new ArrayList<TypeInfo>();
		for (Entry<String, Datatype> entry : types.entrySet()) {
			names.add(entry.getValue().getHiveName());
			Datatype type = entry.getValue();
			if (type.getSqlType() == Types.STRUCT || type.getSqlType() == Types.ARRAY || type.getSqlType() == Types.JAVA_OBJECT) {
				infos.add(toTypeInfo(type, formatUtils));
				continue;
			}
			infos.add(getHiveType(type.getTypeName(), type.getSqlType(), type.getScale(), type.getPrecision(), formatUtils));
		}
		return TypeInfoFactory.getStructTypeInfo(names, infos);
	}

	/**
	 * Flattens a tree into the JSON array form: the root becomes key 0 with no parent, and
	 * organizeAsJsonArray numbers the rest from 1 in breadth-first order. For example, a root
	 * struct with members a:int and b:array<string> gives a key 1 and b key 2, both with parent 0,
	 * then b's element key 3 with parent 2 and the name "b". A null root gives null.
	 */
	public static JSONArray treeToJsonArray(Datatype treeRoot) {
		if (treeRoot == null) {
			return null;
		}
		Queue<Datatype> queue = new LinkedList<Datatype>();
		Datatype rootNode = treeRoot.toTreeNode(0, -1, treeRoot.getNodeName(), treeRoot.getHiveName());
		queue.add(rootNode);

		return organizeAsJsonArray(queue);
	}

	/**
	 * Flattens from an existing node. With convertToTreeNode false every node keeps the key and
	 * parent it already has, so the output only links up if those ids are consistent.
	 */
	public static JSONArray subTreeToJsonArray(Datatype treeRoot, boolean convertToTreeNode) {
		if (treeRoot == null) {
			return null;
		}
		Queue<Datatype> queue = new LinkedList<Datatype>();
		queue.add(treeRoot);

		return organizeAsJsonArray(queue, convertToTreeNode);
	}

	private static JSONArray organizeAsJsonArray(Queue<Datatype> queue) {
		return organizeAsJsonArray(queue, true);
	}

	/**
	 * Breadth-first walk: each polled node is emitted before its children are queued, and one id
	 * counter serves the whole walk so keys stay unique. With conversion on, a struct member takes
	 * its map key as both node and hive name, an array's element takes the array's own names, and
	 * the parent key is the polled node's id. Maps and primitive nodes queue nothing.
	 */
	private static JSONArray organizeAsJsonArray(Queue<Datatype> queue, boolean convertToTreeNodes) {
		int id = 1;
		JSONArray json = new JSONArray();
		while (!queue.isEmpty()) {
			Datatype node = queue.poll();
			json.add(toJSONObject(node));

			if (node.getSqlType() == Types.STRUCT) {
				StructDatatype structDatatype = (StructDatatype) node;
				if (structDatatype.getElements() != null && !structDatatype.getElements().isEmpty()) {
					Set<Entry<String, Datatype>> elements = structDatatype.getElements().entrySet();
					for (Entry<String, Datatype> entry : elements) {
						String colName = entry.getKey();
						Datatype colType = entry.getValue();
						if (convertToTreeNodes) {
							queue.add(colType.toTreeNode(id++, node.getId(), colName, colName));
						}
						else {
							queue.add(colType);
						}
					}
				}
			} else if (node.getSqlType() == Types.ARRAY) {
				ArrayDatatype adp = (ArrayDatatype) node;
				Datatype elementType = adp.getElementType();
				if (elementType != null) {
					if (convertToTreeNodes) {
						// The element reuses the array's names, so in the flat form an array and
						// its element show the same name.
						queue.add(elementType.toTreeNode(id++, node.getId(), node.getNodeName(), node.getHiveName()));
					}
					else {
						queue.add(elementType);
					}
				}
			}
		}
		return json;
	}

	/**
	 * Writes one node as name, key, optional parent and properties. parent is left out when it is
	 * -1, which toDataType reads back as -1, and a null name becomes "". NULL nodes are written as
	 * string/VARCHAR, so a round trip through this form turns them into VARCHAR nodes. sqlType and
	 * targetSqlType always hold the same value here.
	 */
	private static JSONObject toJSONObject(Datatype dataType) {
		JSONObject json = new JSONObject();
		String name = dataType.getNodeName();
		if (name == null) {
			name = "";
		}
		json.put("name", name);
		json.put("key", dataType.getId());
		if (dataType.getParentId() != -1) {
			json.put("parent", dataType.getParentId());
		}
		JSONObject properties = new JSONObject();

		if (dataType.getSqlType() == Types.NULL) {
			properties.put("type", "string");
			properties.put("sqlType", Types.VARCHAR);
			properties.put("targetSqlType", Types.VARCHAR);
		} else {
			properties.put("type", dataType.getTypeName().toLowerCase());
			properties.put("sqlType", dataType.getSqlType());
			properties.put("targetSqlType", dataType.getSqlType());
		}

		if (dataType.getSqlType() == Types.DECIMAL) {
			properties.put("scale", dataType.getScale());
			properties.put("precision", dataType.getPrecision());
		}

		if (dataType.getSqlType() == Types.DATE || dataType.getSqlType() == Types.TIMESTAMP) {
			properties.put("format", dataType.getFormat());
		}

		if (dataType.getSqlType() == Types.CHAR || dataType.getSqlType() == Types.VARCHAR ) {
			properties.put(IS_MIXED_ELEMENT_TEXT_CONTENT, dataType.isMixedElementTextContent());
			properties.put(IS_RECURSIVE_DATA_TEXT_CONTENT, dataType.isRecursiveDataTextContent());
		}

		json.put("properties", properties);

		return json;
	}

	/**
	 * A negative id returns the whole tree, otherwise the subtree rooted at that key; either way a
	 * primitive result is wrapped into a one-member struct. id must not be null, since it is
	 * unboxed for the comparison.
	 */
	public static Datatype jsonArrayToTree(JSONArray array, Long id, FormatUtils formatUtils) {
		if (id < 0) {
			//check the correctness of all the subtrees.
			return wrap(jsonArrayToAllSubTrees(array, null));
		}

		Datatype subtree = jsonArrayToAllSubTrees(array, id);
		return wrap(subtree);
	}

	/**
	 * Complex types pass through unchanged; a primitive node such as "age" of type int becomes
	 * struct{age:int}, keyed by its node name.
	 */
	private static Datatype wrap(Datatype dataType) {
		if (dataType.getSqlType() == Types.STRUCT || dataType.getSqlType() == Types.ARRAY || dataType.getSqlType() == Types.JAVA_OBJECT) {
			return dataType;
		}
		Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
		elements.put(dataType.getNodeName(), dataType);
		return Datatype.getStruct(elements);
	}

	/**
	 * Rebuilds the whole tree, then descends by the node names in path. The names are removed from
	 * the caller's list during the descent, so on success the list is empty afterwards.
	 */
	public static Datatype jsonArrayToTree(JSONArray array, LinkedList<String> path, FormatUtils formatUtils) {
		Datatype tree = jsonArrayToTree(array);
		return getSubDatatype(tree, path);
	}

	/**
	 * An empty segment keeps the current struct or steps into an array's element; a named segment
	 * must be a member of the current struct. For example ["orders","","price"] goes from the root
	 * struct to member orders (an array), then its element, then member price, and the final node
	 * is wrapped. A name under an array, an unknown member, or any segment left after reaching a
	 * primitive throws IWException.
	 */
	private static Datatype getSubDatatype(Datatype tree, LinkedList<String> path) {
		if (CollectionUtils.isEmpty(path)) {
			return wrap(tree);
		}
		String nodeName = path.removeFirst();
		if (tree.getSqlType() == Types.STRUCT) {
			StructDatatype sdp = (StructDatatype) tree;
			Map<String, Datatype> elements = sdp.getElements();
			if(StringUtils.isEmpty(nodeName)) {
				return getSubDatatype(tree, path);
			}
			if (elements.containsKey(nodeName)) {
				return getSubDatatype(elements.get(nodeName), path);
			}
			throw new IWException("Node "+nodeName+" doesnt exist on the specified position in the provided path.");
		}
		else if (tree.getSqlType() == Types.ARRAY) {
			if(StringUtils.isEmpty(nodeName)) {
				ArrayDatatype adp = (ArrayDatatype) tree;
				return getSubDatatype(adp.getElementType(), path);
			}
			throw new IWException("Child of an array cannot be named.");
		}
		else {
			throw new IWException(tree + " is not a nested datatype");
		}
	}

	public static Datatype jsonArrayToTree(JSONArray array) {
		return jsonArrayToAllSubTrees(array, null);
	}

	/**
	 * Builds and links every node and finds the root of the same array. It returns the root when
	 * subTreeRootKey is null, otherwise the node with that key. An unknown key throws with the
	 * whole array in the message.
	 */
	public static Datatype jsonArrayToAllSubTrees(JSONArray array, Long subTreeRootKey) {
		Map<Long, Datatype> map = getAllNodeMap(array);
		Set<Entry<Long, Datatype>> entries = map.entrySet();
		Long rootKey = findRoot(array);
		if (subTreeRootKey == null) {
			return map.get(rootKey);
		}
		if (map.containsKey(subTreeRootKey)) {
			return map.get(subTreeRootKey);
		}

		throw new IWException("key" + subTreeRootKey + " not found in array:" + array.toJSONString());
	}

	/**
	 * A node counts as a root when its parent key matches no key in the array, which includes the
	 * -1 used for a missing parent. Exactly one such node is allowed: a second one or none throws.
	 */
	private static long findRoot(JSONArray array) {
		Map<Long, Datatype> map = toMapFromJsonArray(array);
		Set<Entry<Long, Datatype>> entries = map.entrySet();
		Long rootKey = null;
		for (Entry<Long, Datatype> entry : entries) {
			Long key = entry.getKey();
			Datatype value = entry.getValue();
			Datatype parent = map.get(value.getParentId());
			if (parent == null) {
				if (rootKey == null) {
					rootKey = key;
				}
				else {
					throw new IWException("More than one key has no parents. A key with no parent is a root. A tree can not have more than one roots. \n" + "node1:" + map.get(rootKey) + "\n" + "node2:" + map.get(key));
				}
			}
		}
		if (rootKey == null) {
			throw new IWException("no root found in array:" + array.toJSONString());
		}
		return rootKey;
	}

	public static Map<Long, Datatype> getAllNodeMap(JSONArray array) {
		return getAllNodeMap(array, false);
	}

	/**
	 * Links each non-root node into its parent. A struct parent gets it as a member keyed by node
	 * name and records its hive name to node name mapping, which getHiveObject later uses to find
	 * members by Hive field name. An array parent takes it as its element type, so a second child
	 * would replace the first. A child under any other parent type throws, and the root rules
	 * match findRoot. Members of one struct that share a node name leave only the last one linked.
	 */
	public static Map<Long, Datatype> getAllNodeMap(JSONArray array, boolean relaxed) {
		Map<Long, Datatype> map = toMapFromJsonArray(array, relaxed);
		Set<Entry<Long, Datatype>> entries = map.entrySet();
		Long rootKey = null;
		for (Entry<Long, Datatype> entry : entries) {
			Long key = entry.getKey();
			Datatype value = entry.getValue();
			Datatype parent = map.get(value.getParentId());
			if (parent == null) {
				if (rootKey == null) {
					rootKey = key;
				}
				else {
					throw new IWException("More than one key has no parents. A key with no parent is a root. A tree can not have more than one roots. \n" + "node1:" + map.get(rootKey) + "\n" + "node2:" + map.get(key));
				}
				continue;
			}
			if (parent.getSqlType() == Types.STRUCT) {
				StructDatatype structDatatype = (StructDatatype) parent;
				Map<String, Datatype> elements = structDatatype.getElements();
				Map<String, String> hiveToOrig = structDatatype.getHiveNameToOrigName();
				elements.put(value.getNodeName(), value);
				hiveToOrig.put(value.getHiveName(), value.getNodeName());
			}
			else if (parent.getSqlType() == Types.ARRAY) {
				ArrayDatatype arrayDatatype = (ArrayDatatype) parent;
				arrayDatatype.setElementType(value);
			}
			else {
				throw new IWException("parent has to be an array or struct.\n" + "Parent:" + parent.toString() + "\n" + "Child:" + value.toString());
			}
		}
		if (rootKey == null) {
			throw new IWException("no root found in json array:" + array.toJSONString());
		}
		return map;
	}

	/**
	 * Same linking and root rules as getAllNodeMap, but over nodes already built and keyed by int;
	 * each parent id is narrowed to int for the lookup. The nodes in map are mutated, and linking
	 * the same map again only puts the same members again.
	 */
	public static Datatype jsonArrayToAllSubTrees(Map<Integer, Datatype> map, Integer subTreeRootKey) {
		Set<Entry<Integer, Datatype>> entries = map.entrySet();
		Integer rootKey = null;
		for (Entry<Integer, Datatype> entry : entries) {
			Integer key = entry.getKey();
			Datatype value = entry.getValue();
			Datatype parent = map.get((int) value.getParentId());
			if (parent == null) {
				if (rootKey == null) {
					rootKey = key;
				}
				else {
					throw new IWException("More than one key has no parents. A key with no parent is a root. A tree can not have more than one roots. \n" + "node1:" + map.get(rootKey) + "\n" + "node2:" + map.get(key));
				}
				continue;
			}
			if (parent.getSqlType() == Types.STRUCT) {
				StructDatatype structDatatype = (StructDatatype) parent;
				Map<String, Datatype> elements = structDatatype.getElements();
				Map<String, String> hiveToOrig = structDatatype.getHiveNameToOrigName();
				elements.put(value.getNodeName(), value);
				hiveToOrig.put(value.getHiveName(), value.getNodeName());
			}
			else if (parent.getSqlType() == Types.ARRAY) {
				ArrayDatatype arrayDatatype = (ArrayDatatype) parent;
				arrayDatatype.setElementType(value);
			}
			else {
				throw new IWException("parent has to be an array or struct.\n" + "Parent:" + parent.toString() + "\n" + "Child:" + value.toString());
			}
		}
		if (rootKey == null) {
			throw new IWException("no root found in array:" + map.toString());
		}
		if (subTreeRootKey == null) {
			return map.get(rootKey);
		}
		if (map.containsKey(subTreeRootKey)) {
			return map.get(subTreeRootKey);
		}
		throw new IWException("key" + subTreeRootKey + " not found in array:" + map.toString());
	}

	private static Map<Long, Datatype> toMapFromJsonArray(JSONArray array) {
		return toMapFromJsonArray(array, false);
	}

	/**
	 * relaxed is passed through to Datatype.get for each node.
	 */
	public static Map<Long, Datatype> toMapFromJsonArray(JSONArray array, boolean relaxed) {
		List<Datatype> typeList = toDataTypeList(array, relaxed);
		return toMapFromList(typeList);
	}

	/**
	 * Keys by node id; a later node with the same key replaces an earlier one.
	 */
	private static Map<Long, Datatype> toMapFromList(List<Datatype> typeList) {
		Map<Long, Datatype> map = new HashMap<Long, Datatype>();
		for (Datatype jsonDatatype : typeList) {
			map.put(jsonDatatype.getId(), jsonDatatype);
		}
		return map;
	}

	/**
	 * A null entry throws, and any entry that is not a JSONObject fails the cast.
	 */
	private static List<Datatype> toDataTypeList(JSONArray array, boolean relaxed) {
		List<Datatype> list = new ArrayList<Datatype>();
		for (Object object : array) {
			if (object == null) {
				throw new IWException("flat data cannot have null objects");
			}
			JSONObject json = (JSONObject) object;
			list.add(toDataType(json, relaxed));
		}
		return list;
	}

	/**
	 * Reads one flat node. name, key and properties must be present and non-null, while parent
	 * defaults to -1. key and sqlType are parsed through toString, so numbers and numeric strings
	 * both work. DECIMAL also needs scale and precision, DATE and TIMESTAMP need format, and the
	 * two text flags count as false unless present and true. For example
	 * {"name":"","key":3,"parent":2,"properties":{"type":"string","sqlType":12}} gives key 3,
	 * parent 2, an empty node name and hive name "string".
	 */
	public static Datatype toDataType(JSONObject json, boolean relaxed) {
		String nodeName = (String) checkKeyAndGet(json, "name");
		if (StringUtils.isEmpty(nodeName)) {
			nodeName = "";
		}
		long id = Long.valueOf(checkKeyAndGet(json, "key").toString());
		long parentId = -1;
		if (json.containsKey("parent")) {
			parentId = Long.valueOf(json.get("parent").toString());
		}
		JSONObject properties = (JSONObject) checkKeyAndGet(json, "properties");

		// The hive name is read from name again, so it equals the node name unless that is empty,
		// in which case the properties type string is used.
		String hiveName = (String) json.get("name");

		if (StringUtils.isEmpty(hiveName)) {
			hiveName = (String) properties.get("type");
		}

		int sqlType = Integer.valueOf(checkKeyAndGet(properties, "sqlType").toString());
		int scale = 0;
		int precision = 0;
		if (sqlType == Types.DECIMAL) {
			scale = Integer.valueOf(checkKeyAndGet(properties, "scale").toString());
			precision = Integer.valueOf(checkKeyAndGet(properties, "precision").toString());
		}

		String format = null;
		if (sqlType == Types.DATE || sqlType == Types.TIMESTAMP) {
			format = (String) checkKeyAndGet(properties, "format");
		}
		Boolean ans = (Boolean) getFromJson(properties, IS_MIXED_ELEMENT_TEXT_CONTENT);
		Boolean	isMixedElementTextContent = false;
		if (null != ans && ans) {
			isMixedElementTextContent = true;
		}

		Boolean ansIsRecursiveDataTextContent = (Boolean) getFromJson(properties, IS_RECURSIVE_DATA_TEXT_CONTENT);
		Boolean	isRecursiveDataTextContent = false;
		if (null != ansIsRecursiveDataTextContent && ansIsRecursiveDataTextContent) {
			isRecursiveDataTextContent = true;
		}

		Datatype datatype = Datatype.get(sqlType, scale, precision, format, relaxed, isMixedElementTextContent, isRecursiveDataTextContent);
		return datatype.toTreeNode(id, parentId, nodeName, hiveName);
	}

	@SuppressWarnings("rawtypes")
	public static Object checkKeyAndGet(JSONObject obj, String key) {
		Object ans = getFromJson(obj, key);
		if (ans != null) {
			return ans;
		}
		throw new IWException("Json object " + obj.toJSONString() + " doesn't contain " + key);
	}

	/**
	 * Returns null both for a missing key and for a key mapped to null.
	 */
	public static Object getFromJson(JSONObject obj, String key) {
		if (obj.containsKey(key)) {
			return obj.get(key);
		}
		return null;
	}

	/**
	 * Converts one parsed value to the Hive object for datatype; null and any value the parser
	 * calls null give null. Structs are built through the node's cached inspector, arrays become
	 * lists of converted elements, JAVA_OBJECT values become Text to Text maps, and the rest go to
	 * toHivePrimitiveType. Any failure, including one from a nested value, is rethrown as
	 * ParseException with a dump of the value, the node and hive names and the stack trace, so a
	 * deep failure carries one such message per enclosing level.
	 */
	public static Object getHiveObject(Object jsonElement, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		if (jsonElement == null) {
			return null;
		}
		if (parser.isNull(jsonElement)) {
			return null;
		}

		try {
			if (datatype.getSqlType() == Types.STRUCT) {
				StructDatatype structDatatype = (StructDatatype) datatype;
				Map<String, Datatype> elementDatatypes = structDatatype.getElements();
				SettableStructObjectInspector oip = (SettableStructObjectInspector) datatype.getOip();
				List<StructField> fields = (List<StructField>) oip.getAllStructFieldRefs();
				Object struct = oip.create();
				for (StructField structField : fields) {
					// Each inspector field is matched back to its member through the hive name to
					// node name map that getAllNodeMap fills, so members are read by their source
					// name and stored by Hive field name.
					Datatype fieldDatatype = elementDatatypes.get(structDatatype.getHiveNameToOrigName().get(structField.getFieldName()));
					oip.setStructFieldData(struct, structField, getHiveObject(parser.getValue(fieldDatatype.getNodeName(), jsonElement, fieldDatatype, structDatatype), fieldDatatype, parser));
				}
				return struct;
			}
			else if (datatype.getSqlType() == Types.ARRAY) {
				ArrayDatatype arrayDataype = (ArrayDatatype) datatype;
				Datatype fieldDatatype = arrayDataype.getElementType();
				Iterator<Object> iterator = parser.getIterator(jsonElement);
				List<Object> list = new ArrayList<Object>();
				while (iterator.hasNext()) {
					Object jsonArrayElement = iterator.next();
					list.add(getHiveObject(jsonArrayElement, fieldDatatype, parser));
				}
				return list;
			}
			else if (datatype.getSqlType() == Types.JAVA_OBJECT) {
				MapDatatype mapDatatype = (MapDatatype) datatype;
				SettableMapObjectInspector oip = (SettableMapObjectInspector) datatype.getOip();
				Object map = oip.create();
				// The cast relies on the map inspector's create returning a HashMap; the parser's
				// string entries are copied in as Text keys and values.
				HashMap hashMap = (HashMap) map;
				HashMap<String,String> stringMap = parser.getAsMap(jsonElement);
				for (Entry<String,String> entry : stringMap.entrySet()) {
					hashMap.put(new Text(entry.getKey()),new Text(entry.getValue()));
				}
				return hashMap;
			}
			else {
				return toHivePrimitiveType(jsonElement, datatype, parser);
			}
		}
		catch (Exception ex) {
			throw new ParseException(" Data " + parser.getAsStringDump(jsonElement) + " corresponding to key " + datatype.getNodeName() + ":" + datatype.getHiveName()
					+ " couldnt be parsed. ERROR:" + ex.getMessage() + "\n Caused by " + Throwables.getStackTraceAsString(ex), 0);
		}

	}

	/**
	 * Maps the SQL type to a Hadoop writable. NULL is read as text like VARCHAR, and DATE and
	 * TIMESTAMP use the V2 writables when Hdp3WritableUtils.isV2Supported is true. Types not
	 * listed, such as CHAR, throw IWException, which getHiveObject rewraps.
	 */
	public static Object toHivePrimitiveType(Object jsonElement, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		if (parser.isNull(jsonElement)) {
			return null;
		}
		int sqlType = datatype.getSqlType();
		switch (sqlType) {
		case Types.BIGINT:
			return toLong(parser, jsonElement);
		case Types.BINARY:
			return toBinary(parser.getAsString(jsonElement,datatype));
		case Types.NULL:
		case Types.VARCHAR:
			return toText(parser, jsonElement, datatype);
		case Types.DECIMAL:
			return toBigDecimal(parser, jsonElement, datatype.getScale(), datatype.getPrecision());
		case Types.INTEGER:
			return toInt(parser, jsonElement);
		case Types.REAL:
			return toFloat(parser, jsonElement);
		case Types.DOUBLE:
			return toDouble(parser, jsonElement);
		case Types.BOOLEAN:
			return toBoolean(parser, jsonElement);
		case Types.DATE:
			if (Hdp3WritableUtils.isV2Supported()) {
				return (toDateV2(jsonElement, datatype, parser));
			} else {
				return (toDate(jsonElement, datatype, parser));
			}
		case Types.TIMESTAMP:
			if (Hdp3WritableUtils.isV2Supported()) {
				return (toTimestampV2(jsonElement, datatype, parser));
			} else {
				return (toTimestamp(jsonElement, datatype, parser));
			}
		}
		throw new IWException("Unsupported sql type " + sqlType);
	}

	/**
	 * Any failure in the parser's string conversion falls back to the value's own toString.
	 */
	private static Text toText(AbstractFileDataParser parser, Object jsonElement, Datatype dt) {
		try {
			return new Text(parser.getAsString(jsonElement,dt));
		}
		catch (Exception ex) {
			return new Text(jsonElement.toString());
		}
	}

	private static DoubleWritable toDouble(AbstractFileDataParser parser, Object jsonElement) {
		return new DoubleWritable(parser.getAsDouble(jsonElement));
	}

	/**
	 * Fits the parsed value to the column's precision and scale, calling HiveDecimal directly when
	 * isHdp3 is true and HiveDecimalUtils through reflection otherwise. Extra fraction digits are
	 * rounded, and a null comes back when the integer part is too long. With precision 5 and scale
	 * 2 at most 3 integer digits fit, so 1234.5 gives null and then a ParseException. Reflection
	 * failures are wrapped in RuntimeException.
	 */
	private static HiveDecimalWritable toBigDecimal(AbstractFileDataParser parser, Object jsonElement, int scale, int precision) throws ParseException {
		BigDecimal bd = parser.getAsBigDecimal(jsonElement);
		HiveDecimal hd = null;
		if (Hdp3WritableUtils.isHdp3()) {
			hd = HiveDecimal.enforcePrecisionScale(HiveDecimal.create(bd), precision, scale);
		} else {
			Class<?> clazz = HiveDecimalUtils.class;
			try {
				Method method = clazz.getDeclaredMethod("enforcePrecisionScale", HiveDecimal.class, int.class, int.class);
				hd = (HiveDecimal) method.invoke(null, HiveDecimal.create(bd), precision, scale);
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				throw new RuntimeException(e);
			}

		}

		if (hd == null) {
			throw new ParseException("Error in decimal column .Check precision and scale(" + precision + "," + scale + ") and make sure that data is adhering to it", 0);
		}
		return new HiveDecimalWritable(hd);
	}

	/**
	 * A null from the parser stays a null column rather than becoming zero; toLong, toInt and
	 * toBoolean do the same.
	 */
	private static FloatWritable toFloat(AbstractFileDataParser parser, Object jsonElement) {
		Float ans = parser.getAsFloat(jsonElement);
		if (ans == null) {
			return null;
		}
		return new FloatWritable(ans);
	}

	private static LongWritable toLong(AbstractFileDataParser parser, Object jsonElement) {
		Long answer = parser.getAsLong(jsonElement);
		if (answer == null) {
			return null;
		}
		return new LongWritable(answer);
	}

	private static IntWritable toInt(AbstractFileDataParser parser, Object jsonElement) {
		Integer answer = parser.getAsInt(jsonElement);
		if (answer == null) {
			return null;
		}
		return new IntWritable(answer);
	}

	private static BooleanWritable toBoolean(AbstractFileDataParser parser, Object jsonElement) {
		Boolean answer = parser.getAsBoolean(jsonElement);
		if (answer == null) {
			return null;
		}
		return new BooleanWritable(answer);

	}

	/**
	 * String.getBytes() without a charset encodes with the platform default charset.
	 */
	private static BytesWritable toBinary(String col) {
		return new BytesWritable(col.getBytes());
	}

	public static void main(String[] args) throws ParseException {
		String dateF = "28-AUG-2013";
		String dateFormat = "dd-MMM-yy";
		SimpleDateFormat dfr = new SimpleDateFormat(dateFormat);
		java.util.Date dt = dfr.parse(dateF);

		FastDateFormat fdf = FastDateFormat.getInstance(dateFormat);

		Date date = (Date) fdf.parseObject(dateF);
	}

	private static Object toTimestamp(Object timestamp, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		return new TimestampWritable(parser.convertToTimestamp(timestamp, datatype));
	}

	private static Object toDate(Object date, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		return new DateWritable(parser.convertToDate(date, datatype));
	}

	/**
	 * The V2 writables are built from epoch milliseconds taken from the converted value's getTime.
	 */
	private static Object toTimestampV2(Object timestamp, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		return Hdp3WritableUtils.getTWV2(parser.convertToTimestamp(timestamp, datatype).getTime());
	}

	private static Object toDateV2(Object date, Datatype datatype, AbstractFileDataParser parser) throws ParseException {
		return Hdp3WritableUtils.getDWV2(parser.convertToDate(date, datatype).getTime());
	}

	private static SettableStructObjectInspector getOip(Datatype dataType, FormatUtils formatUtils) {
		return formatUtils.getSettableStructObjectInspector(Utils.toTypeInfo(dataType, formatUtils));
	}

	/**
	 * Expands one input element into rows. extractRootRecords first finds the records under the
	 * selected root, then convert turns each into rows, keeping their order.
	 */
	public static List<Object> convertToHiveRecords(Object jsonElement, AbstractFileDataParser parser, LinkedList<PathElement> rootPath, LinkedList<PathElement> path, StructDatatype resultSchema,
			FormatUtils formatUtils, Map<String, StructField> fieldMap) throws ParseException {

		List<Object> extracted = extractRootRecords(jsonElement, parser, rootPath);
		List<Object> hiveObjects = new LinkedList<Object>();
		for (Object rootJson : extracted) {
			hiveObjects.addAll(convert(rootJson, parser, path, resultSchema, formatUtils, fieldMap));
		}
		return hiveObjects;
	}

	/**
	 * Follows rootPath until its head is selected or the path runs out, then returns the element
	 * itself as the only record. An unselected array head recurses into every element. An
	 * unselected struct head fetches the value of the next path node, so a struct head needs a
	 * following path element. Example: [root struct, items array, selected item struct] fetches
	 * items, then returns each array element as a record. The removed head is put back afterwards.
	 */
	public static List<Object> extractRootRecords(Object jsonElement, AbstractFileDataParser parser, LinkedList<PathElement> rootPath) throws ParseException {
		List<Object> list = new ArrayList<Object>();
		if (rootPath.isEmpty() || rootPath.getFirst().isSelected()) {
			list.addAll(getList(jsonElement, parser));
		}
		else {
			PathElement currentNode = rootPath.removeFirst();
			Datatype datatype = currentNode.getDatatype();
			if (datatype.getSqlType() == Types.ARRAY) {
				Iterator<Object> iterator = parser.getIterator(jsonElement);
				while (iterator.hasNext()) {
					Object listElement = iterator.next();
					list.addAll(extractRootRecords(listElement, parser, rootPath));
				}
			}
			else if (datatype.getSqlType() == Types.STRUCT) {
				PathElement nextNode = rootPath.getFirst();
				String nextNodeName = nextNode.getDatatype().getNodeName();
				Object nextJsonElement = parser.getValue(nextNodeName, jsonElement, nextNode.getDatatype(), datatype);
				list.addAll(extractRootRecords(nextJsonElement, parser, rootPath));
			}
			else {
				throw new IWException("Only json arrays and json objects can be path elements");
			}
			rootPath.addFirst(currentNode);
		}
		return list;
	}

	private static List<Object> getList(Object jsonElement, AbstractFileDataParser parser) {
		List<Object> list = new ArrayList<Object>();
		list.add(jsonElement);
		return list;
	}

	/**
	 * Walks the element along the given path of arrays and structs and
	 * returns one result record per data row found at the end of the path.
	 */
	public static List<Object> convert(Object jsonElement, AbstractFileDataParser parser, LinkedList<PathElement> path, StructDatatype resultSchema, FormatUtils formatUtils,
			Map<String, StructField> fieldMap) throws ParseException

	{
		// The head node is removed for the recursion and put back in the finally block, so the
		// caller's path is intact even when conversion fails. A non-final array converts every
		// element and concatenates the rows, while a final array goes to handleLastArrayNode. A
		// non-final struct converts the next node's value and makes one row of its own when that
		// yields none, then fillStructNodes copies its other members into every row. Example: path
		// [order, lines, line] over {id:1, lines:[{sku:a},{sku:b}]} gives rows {sku:a, id:1} and
		// {sku:b, id:1}.
		List<Object> list = new LinkedList<Object>();

		PathElement currentNode = path.removeFirst();
		try {
			String nodeName = currentNode.getDatatype().getNodeName();

			Datatype nodeDataType = currentNode.getDatatype();
			if (nodeDataType.getSqlType() == Types.ARRAY) {
				if (!path.isEmpty()) {
					Iterator<Object> iterator = parser.getIterator(jsonElement);
					while (iterator.hasNext()) {
						Object listElement = iterator.next();
						list.addAll(convert(listElement, parser, path, resultSchema, formatUtils, fieldMap));
					}
				}
				else {
					list.addAll(handleLastArrayNode(jsonElement, parser, (ArrayDatatype) nodeDataType, resultSchema, fieldMap));
				}
			}
			else if (nodeDataType.getSqlType() == Types.STRUCT) {
				if (!path.isEmpty()) {
					PathElement nextNode = path.getFirst();
					String nextNodeName = nextNode.getDatatype().getNodeName();
					Object nextJsonElement = parser.getValue(nextNodeName, jsonElement, nextNode.getDatatype(), nodeDataType);
					List<Object> children = convert(nextJsonElement, parser, path, resultSchema, formatUtils, fieldMap);
					if (!children.isEmpty()) {
						list.addAll(children);
					}
					else {
						list.add(handleLastSructNode(jsonElement, parser, (StructDatatype) nodeDataType, resultSchema, fieldMap));
					}
					// Runs on every row, whether it came from the deeper nodes or from this
					// struct's own fallback row; an empty lines array above yields one row holding
					// only order's columns.
					fillStructNodes(jsonElement, parser, (StructDatatype) nodeDataType, resultSchema, list, nextNodeName, fieldMap);
				}
				else {
					// last node is a struct node
					list.add(handleLastSructNode(jsonElement, parser, (StructDatatype) nodeDataType, resultSchema, fieldMap));
				}
			}
			else {
				// primitive node error. This code shouldnt be called for
				// primitive nodes.
				throw new ParseException("Got sql Type :" + nodeDataType.getSqlType() + " in convert method. This method should be called for array and struct only", 0);
			}
		}
		finally {
			path.addFirst(currentNode);
		}
		return list;
	}

	private static void fillStructNodes(Object jsonElement, AbstractFileDataParser parser, StructDatatype nodeDataType, StructDatatype resultSchema, List<Object> list, String nextNodeName,
			Map<String, StructField> fieldMap) throws ParseException {

		// Takes the next path member out of the struct while the struct's members are copied into
		// each row, so only its other members are written, and puts it back in the finally block.
		Datatype removed = nodeDataType.getElements().remove(nextNodeName);
		try {
			for (Object object : list) {
				fillSructNode(jsonElement, parser, nodeDataType, resultSchema, object, fieldMap);
			}
		}
		finally {
			nodeDataType.getElements().put(nextNodeName, removed);
		}
	}

	/**
	 * One row per array element, each a fresh struct with only the element's column set; that
	 * column is found in the result schema by the element node's key. When the element has no
	 * result column the array yields no rows. Fields other than that column are left as the
	 * inspector's create made them; they are not nulled as in handleLastSructNode.
	 */
	private static List<Object> handleLastArrayNode(Object jsonElement, AbstractFileDataParser parser, ArrayDatatype nodeDataType, StructDatatype resultSchema, Map<String, StructField> fieldMap)
			throws ParseException {
		List<Object> returnList = new LinkedList<Object>();
		SettableStructObjectInspector oip = (SettableStructObjectInspector) resultSchema.getOip();
		Iterator<Object> iterator = parser.getIterator(jsonElement);
		Long key = (nodeDataType.getElementType().getId());
		Datatype columnDatatype = resultSchema.getByKey(key);

		if (columnDatatype != null) {

			while (iterator.hasNext()) {
				Object listElement = iterator.next();

				Object returnObject = oip.create();
				Object columnData = getHiveObject(listElement, columnDatatype, parser);
				oip.setStructFieldData(returnObject, fieldMap.get(columnDatatype.getHiveName()), columnData);
				returnList.add(returnObject);
			}
		}

		return returnList;
	}

	/**
	 * One row from one struct: every field is set to null first, then the struct's members that
	 * have result columns are filled.
	 */
	private static Object handleLastSructNode(Object jsonElement, AbstractFileDataParser parser, StructDatatype nodeDataType, StructDatatype resultSchema, Map<String, StructField> fieldMap)
			throws ParseException {
		SettableStructObjectInspector oip = (SettableStructObjectInspector) resultSchema.getOip();
		Object returnObject = oip.create();
		initializeColumnValues(returnObject, oip);
		fillSructNode(jsonElement, parser, nodeDataType, resultSchema, returnObject, fieldMap);

		return returnObject;

	}

	/**
	 * Explicit nulls make any column this struct does not supply read as null.
	 */
	private static void initializeColumnValues(Object value, SettableStructObjectInspector inspector) {
		List<StructField> fields = (List<StructField>) inspector.getAllStructFieldRefs();
		for (StructField structField : fields) {
			inspector.setStructFieldData(value, structField, null);
		}
	}

	/**
	 * Members are matched to result columns by node key, not by name, and members with no column
	 * are skipped. Array columns are set through the inspector's own field lookup by hive name and
	 * other columns through fieldMap, so fieldMap must hold every non-array result column under
	 * its hive name.
	 */
	private static void fillSructNode(Object jsonElement, AbstractFileDataParser parser, StructDatatype nodeDataType, StructDatatype resultSchema, Object returnObject,
			Map<String, StructField> fieldMap) throws ParseException {
		SettableStructObjectInspector oip = (SettableStructObjectInspector) resultSchema.getOip();
		Set<Entry<String, Datatype>> elements = nodeDataType.getElements().entrySet();
		for (Entry<String, Datatype> entry : elements) {
			Datatype dt = entry.getValue();
			String nodeName = dt.getNodeName();
			long key = dt.getId();
			Datatype columnDatatype = resultSchema.getByKey(key);
			// nodes without a result column are ignored
			if (columnDatatype != null) {
				Object columnData = getHiveObject(parser.getValue(nodeName, jsonElement, dt, nodeDataType), columnDatatype, parser);
				if (Datatype.isArray(columnDatatype)) {
					ArrayList<Object> list = (ArrayList<Object>) columnData;
					oip.setStructFieldData(returnObject, oip.getStructFieldRef(columnDatatype.getHiveName()), list);
				}
				else {
					oip.setStructFieldData(returnObject, fieldMap.get(columnDatatype.getHiveName()), columnData);
				}
			}
		}
	}

	/**
	 * Attaches nodes from the flat schema to path and builds the flattened struct. The struct is
	 * named by joining with "_" the node names from the first selected element to the end, so
	 * orders then lines gives "orders_lines".
	 */
	public static StructDatatype createSchemaFromPath(JSONArray array, LinkedList<PathElement> path) {
		Utils.preProcess(array, path);
		StructDatatype dataType = createSchemaFromPath(path);
		dataType.setHiveName(StringUtils.join(Utils.getStringPath(path, array), "_"));
		return dataType;
	}

	/**
	 * PReprocesses the path list by setting the corresponding datatype for a
	 * key.
	 * 
	 * @param array
	 * @param path
	 */
	public static void preProcess(JSONArray array, LinkedList<PathElement> path) {
		// Each PathElement gets its node from a freshly built and linked node map, so that node
		// comes with its children attached.
		Map<Long, Datatype> nodeMap = getAllNodeMap(array);
		preProcess(nodeMap, path);
	}

	/**
	 * Every key must be in nodeMap. A missing key throws after the earlier elements have already
	 * been updated.
	 */
	public static void preProcess(Map<Long, Datatype> nodeMap, LinkedList<PathElement> path) {
		for (PathElement pathElement : path) {
			if (nodeMap.containsKey(pathElement.getKey())) {
				pathElement.setDatatype(nodeMap.get(pathElement.getKey()));
			}
			else {
				throw new IWException("key " + pathElement.getKey() + " doesnt exist in the flat schema");
			}
		}
	}

	/**
	 * Builds the result struct from the deepest path node up. The last node's children form the
	 * base struct, and each ancestor adds its children except the next node on the path, whose
	 * data the deeper columns already hold. Example: path order(0), lines(2), line(3), where line
	 * has sku and qty and order has id and lines, gives sku, qty, then id; lines adds nothing
	 * because its only child is the next node. validateNodeName resolves each name against the
	 * columns already added, and the path head is restored.
	 */
	private static StructDatatype createSchemaFromPath(LinkedList<PathElement> path) {
		PathElement currentNode = path.removeFirst();
		long nodeKey = currentNode.getKey();
		Datatype nodeDataType = currentNode.getDatatype();
		Map<Long, Datatype> children = getChildrenDataTypes(nodeDataType);
		StructDatatype dtype;

		if (!path.isEmpty()) {
			dtype = createSchemaFromPath(path);
			long nextNodeKey = path.getFirst().getKey();
			children.remove(nextNodeKey);
		}
		else {
			Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
			dtype = (StructDatatype) Datatype.getStruct(elements);
		}

		for (Entry<Long, Datatype> entry : children.entrySet()) {
			Datatype child = entry.getValue();
			String name = child.getNodeName();

			name = validateNodeName(nodeKey, dtype, child, name);
			dtype.getElements().put(name, child);
		}

		path.addFirst(currentNode);
		return dtype;
	}

	/**
	 * Chooses a unique column name and sets the child's hive name from it. An empty name becomes
	 * the type name plus "_" plus the parent key, and a name already used becomes the node name
	 * plus "_" plus that key. The hive name is the lower-cased result, prefixed "gen_" when it
	 * starts with "_". Example with parent key 7: "ID" already present gives "ID_7" and hive name
	 * "id_7", and an empty node name whose type-name fallback is taken gives "_7" and "gen__7".
	 */
	public static String validateNodeName(long nodeKey, StructDatatype dtype, Datatype child, String name) {
		if (StringUtils.isEmpty(name)) {
			name = child.getTypeName() + "_" + nodeKey;
		}
		if (dtype.getElements().containsKey(name)) {
			name = child.getNodeName() + "_" + nodeKey;
		}
		if (name.startsWith("_")) {
			child.setHiveName("gen_" + name.toLowerCase());
		}
		else {
			child.setHiveName(name.toLowerCase());
		}
		return name;
	}

	/**
	 * Returns a struct's children keyed by id, or an array's single element (or nothing when it
	 * has none); any other type throws.
	 */
	private static Map<Long, Datatype> getChildrenDataTypes(Datatype dtype) {
		if (Datatype.isStruct(dtype)) {
			return ((StructDatatype) dtype).getByKey();
		}
		else if (Datatype.isArray(dtype)) {
			Datatype element = ((ArrayDatatype) dtype).getElementType();
			Map<Long, Datatype> hashMap = new HashMap<Long, Datatype>();
			if (element != null) {
				hashMap.put(element.getId(), element);
			}
			return hashMap;
		}
		throw new IWException("Datatype " + dtype + " is not a struct or an array. It cant have a  child node");
	}

	private static void validateOrder(Map<Integer, Datatype> map, List<Integer> path) {
		for (int i = 1; i < path.size(); i++) {
			int parent = path.get(i - 1);
			Datatype dtype = map.get(path.get(i));
			if (dtype.getParentId() != parent) {
				throw new IWException("Invalid path");
			}
		}

	}

	/**
	 * Rejects duplicate keys and returns the index of the first selected element, so unselected,
	 * selected, selected gives 1. No selected element throws.
	 */
	public static int getRootIndex(List<PathElement> pathElements) {
		Set<Long> set = new HashSet<Long>();
		for (PathElement pathElement : pathElements) {
			Long key = pathElement.getKey();
			if (set.contains(key)) {
				throw new IWException("Duplicate keys in path array");
			}
			set.add(key);
		}

		for (int i = 0; i < pathElements.size(); i++) {
			PathElement pathElement = pathElements.get(i);
			if (pathElement.isSelected()) {
				return i;
			}
		}
		// no root element found. Shouldnt reach here.
		throw new IWException("no root found");
	}

	/**
	 * Node names from the first selected element to the end, read from a freshly built node map;
	 * every key must be in the schema.
	 */
	public static LinkedList<String> getStringPath(LinkedList<PathElement> pathElements, JSONArray schemaAsArray) {
		int rootIndex = getRootIndex(pathElements);
		Map<Long, Datatype> nodeMap = getAllNodeMap(schemaAsArray);
		LinkedList<String> stringPath = new LinkedList<String>();

		for (int i = rootIndex; i < pathElements.size(); i++) {
			stringPath.add(nodeMap.get(pathElements.get(i).getKey()).getNodeName());
		}

		return stringPath;
	}

	/**
	 * Same as getStringPath, but starts from the first element whether or not it is selected.
	 */
	public static LinkedList<String> getFullStringPath(LinkedList<PathElement> pathElements, JSONArray schemaAsArray) {
		Map<Long, Datatype> nodeMap = getAllNodeMap(schemaAsArray);
		LinkedList<String> stringPath = new LinkedList<String>();

		for (int i = 0; i < pathElements.size(); i++) {
			stringPath.add(nodeMap.get(pathElements.get(i).getKey()).getNodeName());
		}

		return stringPath;
	}

	/**
	 * Walks upward from the first path element through parent keys, prepending an unselected
	 * PathElement for each ancestor until a parent key is not in the schema. Example: key 3 with
	 * parent 2, 2 with parent 0 and 0 with parent -1 gives [0, 2, 3], the first two unselected,
	 * which extractRootRecords then steps through. Unless preProcessed is true the datatypes are
	 * attached first, since the walk reads each element's datatype.
	 */
	public static LinkedList<PathElement> getRootPath(LinkedList<PathElement> pathElements, JSONArray schemaAsArray, boolean preProcessed) {
		LinkedList<PathElement> rootPath = new LinkedList<PathElement>();
		Map<Long, Datatype> nodeMap = getAllNodeMap(schemaAsArray);
		if (!preProcessed) {
			preProcess(nodeMap, pathElements);
		}
		rootPath.addFirst(pathElements.getFirst());
		Datatype rootParent;
		while ((rootParent = nodeMap.get((rootPath.getFirst()).getDatatype().getParentId())) != null) {
			PathElement newRoot = new PathElement(rootParent.getId(), false, rootParent);
			rootPath.addFirst(newRoot);
		}

		return rootPath;
	}

	public static LinkedList<PathElement> getRootPath(LinkedList<PathElement> pathElements, JSONArray schemaAsArray) {
		return getRootPath(pathElements, schemaAsArray, false);
	}

	/**
	 * Builds a table document with one column per union member from toColumn. Each column also
	 * gets its flat-schema key narrowed to int, its name path from the schema root, its node name
	 * as origName, and its hive name cleaned of non-alphanumerics as name. The audit columns
	 * follow the data columns, and ingestion_configuration starts empty.
	 */
	public static BasicDBObject getTableObject(StructDatatype union, JSONArray schemaAsArray) {
		BasicDBList tableCols = new BasicDBList();
		Map<Long, Datatype> nodeMap = getAllNodeMap(schemaAsArray);
		for (Entry<String, Datatype> entry : union.getElements().entrySet()) {
			BasicDBObject col = toColumn(entry.getValue().getNodeName(), entry.getValue());
			col.put("json_schema_node_key", (int) entry.getValue().getId());
			col.put("schema_path", getColumnPath(entry.getValue(), nodeMap));
			col.put("origName", entry.getValue().getNodeName());
			String cleanedCol = IWUtil.removeNonAlplaNumericChars(entry.getValue().getHiveName());
			col.put("name", cleanedCol);
			// Compares against the raw node name, so the watermark_column_name property must hold
			// the uncleaned name.
			if (union.getProp("watermark_column_name") != null && col.get("origName").equals(union.getProp("watermark_column_name"))) {
				col.put("isWatermarkColumn", true);
			}
			tableCols.add(col);
		}

		Map<? extends String, ? extends Datatype> auditCols = getAuditCols();
		for (Entry<? extends String, ? extends Datatype> entry : auditCols.entrySet()) {
			BasicDBObject col = toAuditColumn(entry.getValue());
			tableCols.add(col);
		}

		BasicDBObject table = new BasicDBObject();
		table.put("columns", tableCols);
		table.put("table", union.getNodeName());
		BasicDBObject configuration = new BasicDBObject();
		table.put("ingestion_configuration", configuration);
		return table;
	}

	/**
	 * Audit columns use their hive name as both name and origName, carry isAuditColumn true, and
	 * get a fixed format from fillAuditColFormat when they are DATE or TIMESTAMP.
	 */
	public static BasicDBObject toAuditColumn(Datatype auditDatatype) {
		BasicDBObject col = new BasicDBObject();
		String name = auditDatatype.getHiveName();
		col.put("name", name);
		col.put("origName", name);
		col.put("type", auditDatatype.getType().toLowerCase());
		col.put("sqlType", auditDatatype.getSqlType());
		col.put("targetSqlType", auditDatatype.getSqlType());
		col.put("isAuditColumn", true);
		if (auditDatatype.getSqlType() == Types.DATE || auditDatatype.getSqlType() == Types.TIMESTAMP) {
			col.put("format", fillAuditColFormat(auditDatatype.getSqlType()));
		}
		return col;
	}

	private static String fillAuditColFormat(int sqlType) {
		String format = null;
		if (sqlType == Types.TIMESTAMP) {
			format = "yyyy-MM-dd HH:mm:ss.SSSSSS";
		} else if (sqlType == Types.DATE) {
			format = "yyyy-MM-dd";
		}
		return format;
	}

	/**
	 * Node names from the schema root down to this node; a key absent from map gives an empty
	 * list.
	 */
	private static BasicDBList getColumnPath(Datatype value, Map<Long, Datatype> map) {
		List<Datatype> path = getPath(map, value.getId());
		BasicDBList dbList = new BasicDBList();
		for (Datatype type : path) {
			dbList.add(type.getNodeName());
		}
		return dbList;
	}

	/**
	 * Follows parent keys until one is missing, then reverses to root-first order, so key 3 with
	 * parent 2 and 2 with parent 0 gives [0, 2, 3].
	 */
	private static LinkedList<Datatype> getPath(Map<Long, Datatype> map, Long key) {
		List<Datatype> path = new ArrayList<Datatype>();
		while (map.containsKey(key)) {
			path.add(map.get(key));
			key = map.get(key).getParentId();
		}

		Collections.reverse(path);
		return new LinkedList<Datatype>(path);
	}

	/**
	 * ingestion_configuration and its json_schema_breadcrumb must both be present.
	 */
	public static LinkedList<PathElement> getPath(JSONObject tableJson) {
		JSONObject conf = (JSONObject) Utils.checkKeyAndGet(tableJson, "ingestion_configuration");
		JSONArray pathArray = (JSONArray) Utils.checkKeyAndGet(conf, "json_schema_breadcrumb");
		return getPath(pathArray);
	}

	/**
	 * Keeps only entries whose selected value is true, so the result holds selected elements only
	 * and getRootIndex on it gives 0 when it is non-empty. selected must be a Boolean, and the key
	 * is parsed through toString as an int.
	 */
	public static LinkedList<PathElement> getPath(JSONArray pathArray) {

		LinkedList<PathElement> path = new LinkedList<PathElement>();
		for (Object object : pathArray) {
			JSONObject pathElementJson = (JSONObject) object;
			boolean selected = false;
			if (pathElementJson.containsKey("selected")) {
				selected = (boolean) Utils.checkKeyAndGet(pathElementJson, "selected");
			}
			if (selected) {
				int key = (Integer.valueOf(Utils.checkKeyAndGet(pathElementJson, "json_schema_node_key").toString()));
				path.add(new PathElement(key, selected));
			}
		}
		return path;
	}

	/**
	 * Builds the table struct. The audit columns come first unless any column is flagged as audit,
	 * then the non-partition columns keyed by cleaned hive name, then the partition columns in the
	 * order of the partition keys. Example: columns a, dt, b with partition key "dt" give the
	 * audit columns, a, b, dt. A repeated cleaned name throws, and so does a partition key with no
	 * column.
	 */
	public static StructDatatype getDatatype(String tableJsonStr, boolean addAuditCols) {
		DBObject tableObject = (DBObject) JSON.parse(tableJsonStr);
		List<Column> colList = getQueryOrderColumnsList(tableObject);
		List<String> partitionKeys = IWUtil.partitionKey(tableObject);
		Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
		Map<String, Datatype> partitionElements = new LinkedHashMap<String, Datatype>();
		Map<String, Datatype> unOrderedPartitionElements = new HashMap<String, Datatype>();

		if (!areThereAnyAuditCols(colList)) {
			elements.putAll(getAuditCols());
		}

		for (Column column : colList) {
			Datatype colDataType = Utils.toDatatype(column);
			if (!containsIgnoreCase(partitionKeys, colDataType.getHiveName())) {
				String cleanedCol = IWUtil.removeNonAlplaNumericChars(colDataType.getHiveName());
				if (elements.containsKey(cleanedCol)) {
					throw new IWException("duplicate column names " + cleanedCol);
				}
				elements.put(cleanedCol, colDataType);
			}
			else {
				// Partition columns are stored under their hive name as it stands but looked up
				// with the key lower-cased, so a match needs a lower-case hive name.
				unOrderedPartitionElements.put(colDataType.getHiveName(), colDataType);
			}
		}
		LOG.info("Unordered partition " + unOrderedPartitionElements);
		for (String partitionKey : partitionKeys) {
			if (!unOrderedPartitionElements.containsKey(partitionKey.toLowerCase())) {
				throw new RuntimeException("partition key : " + partitionKey + " column not found in table object");
			}
			partitionElements.put(partitionKey, unOrderedPartitionElements.get(partitionKey.toLowerCase()));
		}
		elements.putAll(partitionElements);

		return new StructDatatype(elements);
	}

	/**
	 * Same as getDatatype, but every column stays in query order and partition columns are not
	 * moved to the end.
	 */
	public static StructDatatype getDataTypeWithOrderIntact(String tableJsonStr, boolean addAuditCols) {
		DBObject tableObject = (DBObject) JSON.parse(tableJsonStr);
		List<Column> colList = getQueryOrderColumnsList(tableObject);
		IWUtil.partitionKey(tableObject);
		Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>();

		if (!areThereAnyAuditCols(colList)) {
			elements.putAll(getAuditCols());
		}

		for (Column column : colList) {
			Datatype colDataType = Utils.toDatatype(column);
			String cleanedCol = IWUtil.removeNonAlplaNumericChars(colDataType.getHiveName());
			if (elements.containsKey(cleanedCol)) {
				throw new IWException("duplicate column names " + cleanedCol);
			}
			elements.put(cleanedCol, colDataType);
		}

		return new StructDatatype(elements);
	}

	private static boolean containsIgnoreCase(List<String> list, String key) {
		for (String item : list) {
			if (item.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One flagged column is enough to skip adding the standard audit columns.
	 */
	private static boolean areThereAnyAuditCols(List<Column> colList) {
		for (Column col : colList) {
			if (col.isAuditCol()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds twelve audit columns with lower-cased names, keyed by those names. The four VARCHAR
	 * columns ziw_row_id, ziw_active, ziw_is_deleted and ziw_status_flag come first. Then come
	 * date and timestamp pairs for source start, target start, source end and target end, each
	 * with an empty format. Each call creates new instances, so callers can rename or link them
	 * without affecting later calls.
	 */
	public static Map<? extends String, ? extends Datatype> getAuditCols() {
		Map<String, Datatype> map = new LinkedHashMap<String, Datatype>();
		Datatype ZIW_ROW_ID = Datatype.getVarchar();
		ZIW_ROW_ID.setHiveName("ZIW_ROW_ID".toLowerCase());
		ZIW_ROW_ID.setNodeName("ZIW_ROW_ID".toLowerCase());
		map.put("ZIW_ROW_ID".toLowerCase(), ZIW_ROW_ID);

		Datatype ZIW_ACTIVE = Datatype.getVarchar();
		ZIW_ACTIVE.setHiveName("ZIW_ACTIVE".toLowerCase());
		ZIW_ACTIVE.setNodeName("ZIW_ACTIVE".toLowerCase());
		map.put("ZIW_ACTIVE".toLowerCase(), ZIW_ACTIVE);

		Datatype ZIW_IS_DELETED = Datatype.getVarchar();
		ZIW_IS_DELETED.setHiveName("ZIW_IS_DELETED".toLowerCase());
		ZIW_IS_DELETED.setNodeName("ZIW_IS_DELETED".toLowerCase());
		map.put("ZIW_IS_DELETED".toLowerCase(), ZIW_IS_DELETED);

		Datatype ZIW_STATUS_FLAG = Datatype.getVarchar();
		ZIW_STATUS_FLAG.setHiveName("ZIW_STATUS_FLAG".toLowerCase());
		ZIW_STATUS_FLAG.setNodeName("ZIW_STATUS_FLAG".toLowerCase());
		map.put("ZIW_STATUS_FLAG".toLowerCase(), ZIW_STATUS_FLAG);

		Datatype ZIW_SOURCE_START_DATE = Datatype.getDate("");
		ZIW_SOURCE_START_DATE.setHiveName("ZIW_SOURCE_START_DATE".toLowerCase());
		ZIW_SOURCE_START_DATE.setNodeName("ZIW_SOURCE_START_DATE".toLowerCase());
		map.put("ZIW_SOURCE_START_DATE".toLowerCase(), ZIW_SOURCE_START_DATE);

		Datatype ZIW_SOURCE_START_TIMESTAMP = Datatype.getTimestamp("");
		ZIW_SOURCE_START_TIMESTAMP.setHiveName("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		ZIW_SOURCE_START_TIMESTAMP.setNodeName("ZIW_SOURCE_START_TIMESTAMP".toLowerCase());
		map.put("ZIW_SOURCE_START_TIMESTAMP".toLowerCase(), ZIW_SOURCE_START_TIMESTAMP);

		Datatype ZIW_TARGET_START_DATE = Datatype.getDate("");
		ZIW_TARGET_START_DATE.setHiveName("ZIW_TARGET_START_DATE".toLowerCase());
		ZIW_TARGET_START_DATE.setNodeName("ZIW_TARGET_START_DATE".toLowerCase());
		map.put("ZIW_TARGET_START_DATE".toLowerCase(), ZIW_TARGET_START_DATE);

		Datatype ZIW_TARGET_START_TIMESTAMP = Datatype.getTimestamp("");
		ZIW_TARGET_START_TIMESTAMP.setHiveName("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		ZIW_TARGET_START_TIMESTAMP.setNodeName("ZIW_TARGET_START_TIMESTAMP".toLowerCase());
		map.put("ZIW_TARGET_START_TIMESTAMP".toLowerCase(), ZIW_TARGET_START_TIMESTAMP);

		Datatype ZIW_SOURCE_END_DATE = Datatype.getDate("");
		ZIW_SOURCE_END_DATE.setHiveName("ZIW_SOURCE_END_DATE".toLowerCase());
		ZIW_SOURCE_END_DATE.setNodeName("ZIW_SOURCE_END_DATE".toLowerCase());
		map.put("ZIW_SOURCE_END_DATE".toLowerCase(), ZIW_SOURCE_END_DATE);

		Datatype ZIW_SOURCE_END_TIMESTAMP = Datatype.getTimestamp("");
		ZIW_SOURCE_END_TIMESTAMP.setHiveName("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
		ZIW_SOURCE_END_TIMESTAMP.setNodeName("ZIW_SOURCE_END_TIMESTAMP".toLowerCase());
		map.put("ZIW_SOURCE_END_TIMESTAMP".toLowerCase(), ZIW_SOURCE_END_TIMESTAMP);

		Datatype ZIW_TARGET_END_DATE = Datatype.getDate("");
		ZIW_TARGET_END_DATE.setHiveName("ZIW_TARGET_END_DATE".toLowerCase());
		ZIW_TARGET_END_DATE.setNodeName("ZIW_TARGET_END_DATE".toLowerCase());
		map.put("ZIW_TARGET_END_DATE".toLowerCase(), ZIW_TARGET_END_DATE);

		Datatype ZIW_TARGET_END_TIMESTAMP = Datatype.getTimestamp("");
		ZIW_TARGET_END_TIMESTAMP.setHiveName("ZIW_TARGET_END_TIMESTAMP".toLowerCase());
		ZIW_TARGET_END_TIMESTAMP.setNodeName("ZIW_TARGET_END_TIMESTAMP".toLowerCase());
		map.put("ZIW_TARGET_END_TIMESTAMP".toLowerCase(), ZIW_TARGET_END_TIMESTAMP);

		return map;
	}

	/**
	 * Converts a column document to a node using the target type, precision and scale. Struct
	 * members are keyed by origName cleaned of non-alphanumerics and lower-cased, an array
	 * converts its element column recursively, and JAVA_OBJECT becomes a Text to Text map. The
	 * column's key, origName and name are then passed to toTreeNode with parent 0.
	 */
	public static Datatype toDatatype(Column column) {
		int sqlType = column.getTargetSqlType();

		int precision = column.getTargetPrecision();
		int scale = column.getTargetScale();

		String format = column.getFormat();

		Boolean isMixedElementContentType = column.getMixedElementTextContent();
		Boolean isRecursiveDataTextContent = column.getRecursiveDataTextContent();

		Datatype returnDataType = null;
		if (sqlType == Types.STRUCT) {

			List<Column> structCols = column.getStructColumns();
			Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>();
			for (Column structCol : structCols) {
				String cleanedCol = IWUtil.removeNonAlplaNumericChars(structCol.getOrigName()).toLowerCase();

				elements.put(cleanedCol, Utils.toDatatype(structCol));
			}
			returnDataType = new StructDatatype(elements);
		}
		else if (sqlType == Types.ARRAY) {

			Datatype elementType = Utils.toDatatype(column.getArrayElementType());
			returnDataType = new ArrayDatatype(elementType);
		}
		else if (sqlType == Types.JAVA_OBJECT) {
			returnDataType = new MapDatatype(Datatype.getText(),Datatype.getText());
			returnDataType.setNodeName("wildcard_elements");
			returnDataType.setHiveName("wildcard_elements");
		}
		else {
			returnDataType = Datatype.get(sqlType, scale, precision, format, false, isMixedElementContentType, isRecursiveDataTextContent);
		}

		returnDataType.toTreeNode(column.getKey(), 0, column.getOrigName(), column.getName());
		return returnDataType;
	}

	public static List<Column> getQueryOrderColumnsList(DBObject tableObject) {
		return getQueryOrderColumnsList(tableObject, false);
	}

	/**
	 * Orders columns. With addAuditing false, audit columns come first, then table columns, then
	 * file-name columns; with it true, audit columns are dropped. Only the second branch checks
	 * the file name first, so a column that is both is kept there as a file-name column. Example:
	 * ziw_row_id (audit), name, file (from file name), age gives [ziw_row_id, name, age, file] or
	 * [name, age, file]. A missing or empty columns list throws, and isAuditColumn must be a
	 * Boolean when present.
	 */
	public static List<Column> getQueryOrderColumnsList(DBObject tableObject, boolean addAuditing) {
		List<Column> colsList = new ArrayList<Column>();
		List<Column> tablecols = new ArrayList<Column>();
		List<Column> fileNameCols = new ArrayList<Column>();
		BasicDBList cols = (BasicDBList) tableObject.get("columns");
		if (CollectionUtils.isEmpty(cols)) {
			throw new IWException("table has no columns. Please enter schema.");
		}
		Iterator<Object> iter = cols.iterator();
		while (iter.hasNext()) {
			DBObject colObj = (DBObject) iter.next();
			Boolean isAuditColumn = false;
			Column column = new Column(colObj);
			if (colObj.containsField("isAuditColumn")) {
				isAuditColumn = (Boolean) colObj.get("isAuditColumn");
			}
			if (!addAuditing) {
				if (isAuditColumn) {
					colsList.add(column);
					continue;
				}
				if (fromFileName(column)) {
					fileNameCols.add(column);
					continue;
				}

				tablecols.add(column);
			}

			else {
				if (fromFileName(column)) {
					fileNameCols.add(column);
					continue;
				}
				if (isAuditColumn) {
					continue;
				}
				tablecols.add(column);
			}

		}
		colsList.addAll(tablecols);
		colsList.addAll(fileNameCols);
		return colsList;
	}

	/**
	 * True for columns extracted from the file name or holding the file name itself.
	 */
	public static boolean fromFileName(Column column) {
		return fromFileNameRegex(column) || isFileName(column);
	}

	// both regex and function derived columns are treated as regex columns.
	public static boolean fromRegex(Column column) {
		return column.isRegexDerived() || column.isFunctionDerived();
	}

	private static boolean fromFileNameRegex(Column column) {
		return column.fromFileName();
	}

	private static boolean isFileName(Column column) {
		return column.isFileName();
	}

	public static BasicDBObject toColumn(String name, Datatype dataType) {
		return toColumn(name, dataType, true);
	}

	/**
	 * Column document for one node. name is cleaned of non-alphanumerics when cleanColumnName is
	 * true and is "" when empty, while origName keeps the raw name. Arrays nest their element as
	 * name plus "_element" with the same cleaning flag. Struct members are named by their map keys
	 * and always cleaned, since they go through the two-argument overload. Date, decimal and text
	 * types add their own properties, then MetadataUpdater may adjust the document.
	 */
	public static BasicDBObject toColumn(String name, Datatype dataType, boolean cleanColumnName) {
		BasicDBObject col = new BasicDBObject();
		if (cleanColumnName) {
			col.put("name", StringUtils.isEmpty(name) ? "" : IWUtil.removeNonAlplaNumericChars(name));
		}
		else {
			col.put("name", StringUtils.isEmpty(name) ? "" : name);
		}
		col.put("origName", name);
		col.put("type", dataType.getType().toLowerCase());
		col.put("sqlType", dataType.getSqlType());
		col.put("targetSqlType", dataType.getSqlType());
		col.put("isDetectedFromData", true);
		if (dataType.getSqlType() == Types.ARRAY) {
			ArrayDatatype arrayDataType = (ArrayDatatype) dataType;
			Datatype elementType = arrayDataType.getElementType();
			col.put("array_element_type", Utils.toColumn(name + "_element", elementType, cleanColumnName));
		}
		else if (dataType.getSqlType() == Types.STRUCT) {

			StructDatatype structDatatype = ((StructDatatype) dataType);
			Set<Entry<String, Datatype>> elementType = structDatatype.getElements().entrySet();
			BasicDBList colList = new BasicDBList();
			for (Entry<String, Datatype> entry : elementType) {
				colList.add(Utils.toColumn(entry.getKey(), entry.getValue()));
			}
			col.put("struct_columns", colList);
		}
		else if (dataType.getSqlType() == Types.DATE || dataType.getSqlType() == Types.TIMESTAMP) {
			col.put("format", dataType.getFormat());
		}
		else if (dataType.getSqlType() == Types.DECIMAL) {
			col.put("precision", dataType.getPrecision());
			col.put("scale", dataType.getScale());
		}
		else if (dataType.getSqlType() == Types.CHAR || dataType.getSqlType() == Types.VARCHAR ) {
			col.put(IS_MIXED_ELEMENT_TEXT_CONTENT, dataType.isMixedElementTextContent());
			col.put(IS_RECURSIVE_DATA_TEXT_CONTENT, dataType.isRecursiveDataTextContent());
		}
		MetadataUpdater.updateMetadataIfRequired(col);
		return col;
	}

	/**
	 * Same document as toColumn plus start_position and fieldWidth, which only the top-level
	 * column carries; nested members come from toColumn.
	 */
	public static BasicDBObject toFixedWidthColumn(String name, Datatype dataType, boolean cleanColumnName, Integer startPosition, Integer fieldWidth) {
		BasicDBObject col = new BasicDBObject();
		if (cleanColumnName) {
			col.put("name", StringUtils.isEmpty(name) ? "" : IWUtil.removeNonAlplaNumericChars(name));
		}
		else {
			col.put("name", StringUtils.isEmpty(name) ? "" : name);
		}
		col.put("origName", name);
		col.put("type", dataType.getType().toLowerCase());
		col.put("sqlType", dataType.getSqlType());
		col.put("targetSqlType", dataType.getSqlType());
		col.put("isDetectedFromData", true);
		col.put("start_position", startPosition);
		col.put("fieldWidth", fieldWidth);
		if (dataType.getSqlType() == Types.ARRAY) {
			ArrayDatatype arrayDataType = (ArrayDatatype) dataType;
			Datatype elementType = arrayDataType.getElementType();
			col.put("array_element_type", Utils.toColumn(name + "_element", elementType, cleanColumnName));
		}
		else if (dataType.getSqlType() == Types.STRUCT) {
			StructDatatype structDatatype = ((StructDatatype) dataType);
			Set<Entry<String, Datatype>> elementType = structDatatype.getElements().entrySet();
			BasicDBList colList = new BasicDBList();
			for (Entry<String, Datatype> entry : elementType) {
				colList.add(Utils.toColumn(entry.getKey(), entry.getValue()));
			}
			col.put("struct_columns", colList);
		}
		else if (dataType.getSqlType() == Types.DATE || dataType.getSqlType() == Types.TIMESTAMP) {
			col.put("format", dataType.getFormat());
		}
		else if (dataType.getSqlType() == Types.DECIMAL) {
			col.put("precision", dataType.getPrecision());
			col.put("scale", dataType.getScale());
		}
		else if (dataType.getSqlType() == Types.CHAR || dataType.getSqlType() == Types.VARCHAR ) {
			col.put(IS_MIXED_ELEMENT_TEXT_CONTENT, dataType.isMixedElementTextContent());
			col.put(IS_RECURSIVE_DATA_TEXT_CONTENT, dataType.isRecursiveDataTextContent());
		}
		MetadataUpdater.updateMetadataIfRequired(col);
		return col;
	}

	/**
	 * Both sqlType and targetSqlType come from the column's sqlType. typeInfo holds the base name
	 * of hiveType and is written only when isTypeInfoRequired is true, in which case hiveType must
	 * not be null.
	 */
	public static JSONObject toColJson(Column column, String cleanedCol, TypeInfo hiveType, Boolean isTypeInfoRequired) {
		JSONObject colJson = new JSONObject();
		colJson.put("origName", column.getOrigName());
		colJson.put("name", cleanedCol);
		if(isTypeInfoRequired){
			colJson.put("typeInfo", FormatUtils.getBaseName(hiveType.toString()));
		}
		colJson.put("sqlType", column.getSqlType());
		colJson.put("targetSqlType", column.getSqlType());
		colJson.put("format", column.getFormat());
		colJson.put("scale", column.getScale());
		colJson.put("precision", column.getPrecision());
		return colJson;
	}

	/**
	 * File-name columns always carry typeInfo, so hiveType must not be null here.
	 */
	public static JSONObject toFileNameColJson(Column column, String cleanedCol, TypeInfo hiveType) {
		JSONObject colJson = toColJson(column, cleanedCol, hiveType, true);
		return fillFileNameProps(column, colJson);
	}

	/**
	 * typeInfo is left out when hiveType is null; the derivation properties are added either way.
	 */
	public static JSONObject toRegexColJson(Column column, String cleanedCol, TypeInfo hiveType) {
		JSONObject colJson = new JSONObject();
		if(hiveType == null){
			colJson = toColJson(column, cleanedCol, hiveType,false);
		}else{
			colJson = toColJson(column, cleanedCol, hiveType,true);
		}
		colJson.put("parent_col", column.getParentCol());
		colJson.put("derive_regex", column.getDeriveRegex());
		colJson.put("derive_extractor", column.getDeriveExtractor());
		colJson.put("derive_function", column.getDeriveFunction());
		colJson.put("is_epoch", column.isEpoch());
		return colJson;
	}

	/**
	 * Exactly one of the two flags must hold. An extracted column gets isExtractedFromFilename
	 * true with regex and extract and isFilename false, a file-name column gets the reverse, and
	 * both or neither throws.
	 */
	private static JSONObject fillFileNameProps(Column column, JSONObject colJson) {
		if (fromFileNameRegex(column)) {
			if (isFileName(column)) {
				throw new IWException("isFilename isExtractedFromFilename cannot both be true for a column.");
			}
			colJson.put("isExtractedFromFilename", true);
			colJson.put("regex", getFileNameRegex(column));
			colJson.put("extract", getFileNameRegexExtractFormat(column));
			colJson.put("isFilename", false);
		}
		else {
			if (isFileName(column)) {
				colJson.put("isExtractedFromFilename", false);
			}
			else {
				throw new IWException("isFilename isExtractedFromFilename cannot both be false for a column.");
			}
			colJson.put("isFilename", isFileName(column));
		}
		return colJson;
	}

	private static String getFileNameRegexExtractFormat(Column column) {
		return column.getFileNameRegexExtractFormat();
	}

	private static String getFileNameRegex(Column column) {
		return column.getFileNameRegex();
	}

	/**
	 * Round-trips the schema through the flat form: ids are renumbered breadth first from 0,
	 * struct members take their map keys as names, and NULL nodes come back as VARCHAR.
	 */
	public static Datatype normalize(StructDatatype resultSchema) {
		return Utils.jsonArrayToTree(Utils.treeToJsonArray(resultSchema));
	}

	/**
	 * Rewrites every DATE column in a table document to TIMESTAMP, recursing through struct
	 * members and array elements.
	 */
	public static DBObject mapColTypeDateToTimestampForImpala(String tableObjectJsonStr) {
		DBObject dbObject = (DBObject) JSON.parse(tableObjectJsonStr);
		BasicDBList columns = (BasicDBList) dbObject.get("columns");
		for (Object column : columns) {
			mapColTypeFromDateToTimestamp((DBObject) column);
		}
		return dbObject;
	}

	@SuppressWarnings("unchecked")
	private static void mapColTypeFromDateToTimestamp(DBObject dbObject) {
		if (dbObject == null) {
			return;
		}
		Column column = new Column(dbObject);
		int colType = column.getTargetSqlType();
		switch (colType) {
		case Types.STRUCT:
			BasicDBList structCols = (BasicDBList) dbObject.get("struct_columns");
			for (Object structCol : structCols) {
				DBObject structColObj = (DBObject) structCol;
				mapColTypeFromDateToTimestamp(structColObj);
			}
			break;
		case Types.ARRAY:
			DBObject arrayCol = (DBObject) dbObject.get("array_element_type");
			mapColTypeFromDateToTimestamp(arrayCol);
			break;
		case Types.JAVA_OBJECT:
			break;
		default:
			mapDateToTS(dbObject);
			break;
		}

	}

	/**
	 * Only a DATE sqlType changes: sqlType, targetSqlType and type become timestamp, and
	 * origSqlType keeps DATE. sqlType must be stored as an Integer.
	 */
	private static void mapDateToTS(DBObject colObject) {
		int sqlType = (int)colObject.get("sqlType");
		if(sqlType ==Types.DATE){
			colObject.put("sqlType", Types.TIMESTAMP);
			colObject.put("targetSqlType", Types.TIMESTAMP);
			colObject.put("type", "timestamp");
			colObject.put("origSqlType", Types.DATE);
		}
	}

	/**
	 * Strips one leading U+FEFF byte order mark, as found at the start of some UTF-8 text;
	 * columnname must not be null.
	 */
	public static String removeUTF8BOM(String columnname) {
		final String UTF8_BOM = "\uFEFF";
		if (columnname.startsWith(UTF8_BOM)) {
			columnname = columnname.substring(1);
		}
		return columnname;
	}
}
