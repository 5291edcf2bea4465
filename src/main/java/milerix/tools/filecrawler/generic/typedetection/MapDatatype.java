/*
 * Describes a map column as a MAP node of SQL type JAVA_OBJECT that holds a key type and a value
 * type. JSON output, cloning, hashing and equality all recurse into both child types, so two maps
 * are equal only when their base fields and both children match.
 */
package milerix.tools.filecrawler.generic.typedetection;

import java.sql.Types;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Map type (sql type JAVA_OBJECT) with a key and a value type.
 */
public class MapDatatype extends Datatype {

	private Datatype keyType;
	private Datatype valueType;

	public MapDatatype(Datatype keyType, Datatype valueType) {
		super("MAP", Types.JAVA_OBJECT, "MAP", 0);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	@Override
	public JSONObject toJson() {
		JSONObject map = new JSONObject();
		map.put("key", keyType.toJson());
		map.put("value", valueType.toJson());
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put("MapDatatype(" + getNodeName() + ")", map);
		return wrapperObj;
	}

	@Override
	public Datatype clone() {
		MapDatatype copy = (MapDatatype) super.clone();
		// The children are cloned as well, so the copy gets its own key and value types instead of
		// this instance's references.
		copy.keyType = keyType.clone();
		copy.valueType = valueType.clone();
		return copy;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hash(keyType, valueType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		MapDatatype other = (MapDatatype) obj;
		return Objects.equals(keyType, other.keyType) && Objects.equals(valueType, other.valueType);
	}
}
