/*
 * Describes one node of a detected schema and merges the types seen for the same node. Factory
 * methods build a new node on each call. get rebuilds a node from stored properties, and
 * getCommonDatatype widens two observed types into one. Names, tree keys and Hive inspectors are
 * set after construction through toTreeNode and setters. equals and hashCode ignore them, so
 * same-typed nodes with different names compare equal. Struct, array and map nodes are subclasses
 * that override getElements and getElementType, which throw here.
 */
package milerix.tools.filecrawler.generic.typedetection;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.utils.IWUtil;

import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.simple.JSONObject;

/**
 * A node of a detected schema tree: a SQL type with its node (source) name, Hive name, tree key and
 * the Hive type info and object inspector cached for data conversion.
 */
public class Datatype implements Cloneable {

	/**
	 * BLANK shares VARCHAR with text, so empty types are told apart by typeName, not by sqlType.
	 */
	private static final String BLANK = "BLANK";
	private static final String NULL = "NULL";

	private final String typeName;
	private final int sqlType;
	private String hiveName;
	private String nodeName;
	private int precision;
	private int scale;
	private String format;
	private DateTimeFormatter dateParser;
	private long id;
	/**
	 * Stays -1 until toTreeNode sets it.
	 */
	private long parentId = -1;
	private ObjectInspector oip;
	private TypeInfo info;
	private boolean mixedElementTextContent;
	private boolean recursiveDataTextContent;
	private Map<String, String> props = new HashMap<String, String>();

	protected Datatype(String typeName, int sqlType, String hiveName, int precision) {
		this.typeName = typeName;
		this.sqlType = sqlType;
		this.hiveName = hiveName;
		this.precision = precision;
	}

	private static Datatype withFormat(Datatype type, String format) {
		type.setFormat(format);
		return type;
	}

	public static Datatype getText() { return new Datatype("STRING", Types.VARCHAR, "STRING", 0); }
	public static Datatype getVarchar() { return new Datatype("VARCHAR", Types.VARCHAR, "VARCHAR", 0); }
	public static Datatype getChar() { return new Datatype("CHAR", Types.CHAR, "CHAR", 0); }
	public static Datatype getBlank() { return new Datatype(BLANK, Types.VARCHAR, BLANK, 0); }
	public static Datatype getNull() { return new Datatype(NULL, Types.NULL, NULL, 0); }
	public static Datatype getInt() { return new Datatype("INT", Types.INTEGER, "INT", 0); }
	public static Datatype getBigInt() { return new Datatype("BIGINT", Types.BIGINT, "BIGINT", 0); }
	public static Datatype getFloat() { return new Datatype("FLOAT", Types.REAL, "FLOAT", 0); }
	public static Datatype getDouble() { return new Datatype("DOUBLE", Types.DOUBLE, "DOUBLE", 0); }
	/**
	 * Precision 38, scale 18.
	 */
	public static Datatype getDecimal() { return getDecimal(38, 18); }
	public static Datatype getBool() { return new Datatype("BOOLEAN", Types.BOOLEAN, "BOOLEAN", 0); }
	public static Datatype getBinary() { return new Datatype("BINARY", Types.BINARY, "BINARY", 0); }
	public static Datatype getDate(String format) { return withFormat(new Datatype("DATE", Types.DATE, "DATE", 0), format); }
	public static Datatype getTimestamp(String format) { return withFormat(new Datatype("TIMESTAMP", Types.TIMESTAMP, "TIMESTAMP", 0), format); }
	public static Datatype getTime(String format) { return withFormat(new Datatype("TIME", Types.TIME, "TIME", 0), format); }

	public static Datatype getDecimal(int precision, int scale) {
		Datatype type = new Datatype("DECIMAL", Types.DECIMAL, "DECIMAL", precision);
		type.setScale(scale);
		return type;
	}

	public static Datatype getStruct(Map<String, Datatype> elements) {
		return new StructDatatype(elements);
	}

	public static Datatype getArray(Datatype element) {
		return new ArrayDatatype(element);
	}

	public static boolean isArray(Datatype type) {
		return type.getSqlType() == Types.ARRAY;
	}

	public static boolean isStruct(Datatype type) {
		return type.getSqlType() == Types.STRUCT;
	}

	/**
	 * Builds a type from its stored properties. Unless relaxed, a date or time format is compiled
	 * right away, so a bad pattern fails here.
	 */
	public static Datatype get(int sqlType, int scale, int precision, String format, boolean relaxed, boolean isMixedElementTextContent,
			boolean isRecursiveDataTextContent) {
		Datatype type;
		// Struct, array, map (a string-to-string MapDatatype), NULL, numeric and boolean cases
		// return early, ignoring format and both flags. Only CHAR, VARCHAR, the date and time
		// types, and the fallback reach the flag assignment below. DECIMAL takes the precision and
		// scale given; note that scale comes before precision in the parameters.
		switch (sqlType) {
		case Types.STRUCT:
			return new StructDatatype(new LinkedHashMap<String, Datatype>());
		case Types.ARRAY:
			return new ArrayDatatype(null);
		case Types.JAVA_OBJECT:
			return new MapDatatype(getText(), getText());
		case Types.NULL:
			return getNull();
		case Types.CHAR:
			type = getChar();
			break;
		case Types.VARCHAR:
			type = getText();
			break;
		case Types.INTEGER:
			return getInt();
		case Types.BIGINT:
			return getBigInt();
		case Types.REAL:
			return getFloat();
		case Types.DOUBLE:
			return getDouble();
		case Types.DECIMAL:
			return getDecimal(precision, scale);
		case Types.BOOLEAN:
			return getBool();
		case Types.BINARY:
			return getBinary();
		case Types.DATE:
			type = getDate(format);
			break;
		case Types.TIMESTAMP:
			type = getTimestamp(format);
			break;
		case Types.TIME:
			type = getTime(format);
			break;
		default:
			if (!relaxed) {
				throw new IWException("Unsupported sql type " + sqlType);
			}
			// The relaxed fallback keeps the given sqlType under the STRING name. For example,
			// Types.CLOB yields typeName STRING with sqlType CLOB. This branch is only reached
			// when relaxed, so its format is never compiled below.
			type = new Datatype("STRING", sqlType, "STRING", precision);
			type.setScale(scale);
			type.setFormat(format);
		}
		if (!relaxed && type.getFormat() != null) {
			type.getDateParser();
		}
		type.mixedElementTextContent = isMixedElementTextContent;
		type.recursiveDataTextContent = isRecursiveDataTextContent;
		return type;
	}

	/**
	 * The narrowest type holding values of both: null and blank give way to anything, numbers widen
	 * (int, bigint, decimal, double), structs merge their elements, arrays merge their element
	 * types, and any other mix becomes text. Names are kept from the first type.
	 */
	public static Datatype getCommonDatatype(Datatype a, Datatype b) {
		// An empty or missing b yields b only if a is null, or if a is NULL and b exists.
		// Otherwise it yields a. For example, (NULL, BLANK) gives BLANK, (BLANK, NULL) gives
		// BLANK, (INT, NULL) gives INT and (null, null) gives null.
		if (b == null || isEmpty(b)) {
			return (a == null || (b != null && a.typeName.equals(NULL))) ? b : a;
		}
		if (a == null || isEmpty(a)) {
			return b;
		}
		Datatype common;
		if (a.sqlType == b.sqlType) {
			switch (a.sqlType) {
			case Types.STRUCT:
				// The result keeps a's fields in order and appends b's new ones. A field present
				// in both is merged recursively, and a field only in a stays as it is.
				Map<String, Datatype> elements = new LinkedHashMap<String, Datatype>(((StructDatatype) a).getElements());
				for (Entry<String, Datatype> entry : ((StructDatatype) b).getElements().entrySet()) {
					elements.put(entry.getKey(), getCommonDatatype(elements.get(entry.getKey()), entry.getValue()));
				}
				common = getStruct(elements);
				break;
			case Types.ARRAY:
				// A null element type, as from get(Types.ARRAY), yields to the other side through
				// the null rule above.
				common = getArray(getCommonDatatype(((ArrayDatatype) a).getElementType(), ((ArrayDatatype) b).getElementType()));
				break;
			case Types.DECIMAL:
				int scale = Math.max(a.scale, b.scale);
				// Keeps the most integer digits and the largest scale, capped at 38 digits. For
				// example, (10,2) and (8,4) have integer digits 8 and 4 and scale 4, giving
				// DECIMAL(12,4). (38,0) and (20,10) would need 48 digits, so the result is capped
				// to DECIMAL(38,10).
				common = getDecimal(Math.min(38, Math.max(a.precision - a.scale, b.precision - b.scale) + scale), scale);
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
			case Types.TIME:
				// Same-format dates return a itself, and differing formats become text.
				return Objects.equals(a.format, b.format) ? a : getText();
			default:
				// Any other equal sqlType returns a unchanged. CHAR and VARCHAR differ in sqlType,
				// so mixing them falls to the text rule.
				return a;
			}
		} else {
			int rankA = numericRank(a.sqlType), rankB = numericRank(b.sqlType);
			if (rankA < 0 || rankB < 0) {
				common = getText();
			} else if (a.sqlType == Types.DECIMAL && rankB < 2 || b.sqlType == Types.DECIMAL && rankA < 2) {
				return a.sqlType == Types.DECIMAL ? a : b;
			} else {
				return rankA >= rankB ? a : b;
			}
		}
		// Only the struct, array, decimal and text results reach here, and they take names from a,
		// or from b when a has no node name. The other branches return a or b whole, with their
		// own names.
		Datatype named = a.nodeName != null ? a : b;
		common.nodeName = named.nodeName;
		common.hiveName = named.hiveName;
		return common;
	}

	private static boolean isEmpty(Datatype type) {
		return type.typeName.equals(NULL) || type.typeName.equals(BLANK);
	}

	/**
	 * Rank order is int < bigint < decimal < float < double, and -1 marks a non-numeric type.
	 */
	private static int numericRank(int sqlType) {
		switch (sqlType) {
		case Types.INTEGER: return 0;
		case Types.BIGINT: return 1;
		case Types.DECIMAL: return 2;
		case Types.REAL: return 3;
		case Types.DOUBLE: return 4;
		default: return -1;
		}
	}

	/**
	 * Mutates this node and returns it for chaining.
	 */
	public Datatype toTreeNode(long id, long parentId, String nodeName, String hiveName) {
		this.id = id;
		this.parentId = parentId;
		this.nodeName = nodeName;
		this.hiveName = hiveName;
		return this;
	}

	/**
	 * Overridden by ArrayDatatype, so only non-array nodes throw.
	 */
	public Datatype getElementType() {
		throw new IWException(this + " is not an array");
	}

	public Map<String, Datatype> getElements() {
		throw new IWException(this + " is not a struct");
	}

	public int getSqlType() { return sqlType; }
	public String getTypeName() { return typeName; }
	public String getType() { return typeName; }
	public String getHiveName() { return hiveName; }
	public void setHiveName(String hiveName) { this.hiveName = hiveName; }

	public void setHiveName(String hiveName, boolean clean) {
		this.hiveName = clean ? IWUtil.removeNonAlplaNumericChars(hiveName) : hiveName;
	}

	public String getNodeName() { return nodeName; }
	public void setNodeName(String nodeName) { this.nodeName = nodeName; }
	public long getId() { return id; }
	public long getParentId() { return parentId; }
	public int getPrecision() { return precision; }
	public void setPrecision(int precision) { this.precision = precision; }
	public int getScale() { return scale; }
	public void setScale(int scale) { this.scale = scale; }
	public String getFormat() { return format; }

	/**
	 * Clears the cached parser so the next getDateParser compiles the new pattern.
	 */
	public void setFormat(String format) {
		this.format = format;
		this.dateParser = null;
	}

	/**
	 * Compiled lazily on first use and then reused until setFormat or setDateParser replaces it.
	 */
	public DateTimeFormatter getDateParser() {
		if (dateParser == null) {
			dateParser = DateTimeFormat.forPattern(format);
		}
		return dateParser;
	}

	public void setDateParser(DateTimeFormatter dateParser) { this.dateParser = dateParser; }
	public ObjectInspector getOip() { return oip; }
	public void setOip(ObjectInspector oip) { this.oip = oip; }
	public void setInfo(TypeInfo info) { this.info = info; }
	public boolean isMixedElementTextContent() { return mixedElementTextContent; }
	public boolean isRecursiveDataTextContent() { return recursiveDataTextContent; }
	public void addProp(String key, String value) { props.put(key, value); }
	public String getProp(String key) { return props.get(key); }

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", typeName);
		json.put("sqlType", sqlType);
		json.put("hiveName", hiveName);
		json.put("key", id);
		json.put("parent", parentId);
		// Precision and scale are written only for DECIMAL, and format only when set. The wrapper
		// key joins the runtime class name and the node name, such as "Datatype(price)".
		if (sqlType == Types.DECIMAL) {
			json.put("precision", precision);
			json.put("scale", scale);
		}
		if (format != null) {
			json.put("format", format);
		}
		JSONObject wrapper = new JSONObject();
		wrapper.put(getClass().getSimpleName() + "(" + nodeName + ")", json);
		return wrapper;
	}

	@Override
	public String toString() {
		return toJson().toJSONString();
	}

	@Override
	public Datatype clone() {
		try {
			// Object.clone is shallow. Props gets its own map so addProp on the copy leaves the
			// original alone, while oip, info and dateParser stay shared.
			Datatype copy = (Datatype) super.clone();
			copy.props = new HashMap<String, String>(props);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IWException(e);
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, so equal types hash alike. Names, keys and flags
		// are excluded.
		return Objects.hash(typeName, sqlType, precision, scale, format);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The exact-class check keeps a plain Datatype from ever equalling a subclass node.
		if (obj == null || getClass() != obj.getClass())
			return false;
		Datatype other = (Datatype) obj;
		return sqlType == other.sqlType && precision == other.precision && scale == other.scale && typeName.equals(other.typeName)
				&& Objects.equals(format, other.format);
	}
}
