/*
 * Represents a struct type whose named child types are kept in elements, and derives two lookups
 * from them: Hive name to original key, and child id to child type. The constructor builds these
 * lookups through initialize, and their getters rebuild them lazily whenever they are null or
 * empty. Equality, hashing and clone work from elements alone, with clone cloning each child in
 * turn.
 */
package milerix.tools.filecrawler.generic.typedetection;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.json.simple.JSONObject;

public class StructDatatype extends Datatype {

	/**
	 * Maps each original key to its child type; when null, initialize builds nothing and the
	 * derived lookups stay null.
	 */
	private Map<String, Datatype> elements;
	private Map<String, String> hiveNameToOrigName;
	private Map<Long, Datatype> keyToElement;
	private Map<String, StructField> nameToStructFieldMap;
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((elements == null) ? 0 : elements.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Only elements is compared after the superclass check; the derived lookups and field map
		// are left out, so two structs with equal children are equal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		StructDatatype other = (StructDatatype) obj;
		if (elements == null) {
			if (other.elements != null)
				return false;
		} else if (!elements.equals(other.elements))
			return false;
		return true;
	}

	@Override
	public Datatype clone() {
		Map<String, Datatype> clonedElem = new HashMap<String, Datatype>();
		// A null elements map gives a new struct with null elements rather than an empty one.
		if(elements == null) {
			return new StructDatatype(elements);
		}
		for (Entry<String, Datatype> entry : elements.entrySet()) {
			clonedElem.put(entry.getKey(), entry.getValue().clone());
		}
		return new StructDatatype(clonedElem);
	}

	public Map<String, String> getHiveNameToOrigName() {

		// Rebuilds from elements when empty, so an empty struct re-runs initialize on every call
		// and still returns an empty map.
		if(hiveNameToOrigName == null || hiveNameToOrigName.isEmpty()) {
			initialize();
		}
		return hiveNameToOrigName;
	}

	

	public StructDatatype(Map<String, Datatype> elements) {
		super("STRUCT", Types.STRUCT, "STRUCT", 0);
		this.elements = elements;
		initialize();
	}

	private void initialize() {

		if (elements != null) {
			Map<String, String> hiveNameToOrigName = new HashMap<String, String>();
			Map<Long, Datatype> keyToElement = new HashMap<Long, Datatype>();

			if (elements != null) {

				for (Entry<String, Datatype> entry : elements.entrySet()) {
					String origName = entry.getKey();
					Datatype type = entry.getValue();
					String hiveName = type.getHiveName();
					// Keyed by each child's Hive name; if two children share one, the later one in
					// iteration order overwrites the earlier.
					hiveNameToOrigName.put(hiveName, origName);
					keyToElement.put(type.getId(), type);
				}
			}
			// Assigned only after the new maps are fully filled, replacing any earlier lookups as
			// a whole.
			this.hiveNameToOrigName = hiveNameToOrigName;
			this.keyToElement = keyToElement;

		}
	}

	public Map<String, Datatype> getElements() {
		return elements;
	}

	@Override
	public String toString() {
		return toJson().toJSONString();
	}	
	
	@Override
	public JSONObject toJson() {
		JSONObject elementsJson = new JSONObject();
		// A null elements map renders as an empty object, giving
		// {"StructDatatype(name)":{"elements":{}}} with the node name filled in.
		Set<Entry<String, Datatype>> entrySet = elements == null ? new HashMap<String, Datatype>().entrySet() : elements.entrySet();
		for (Entry<String, Datatype> entry : entrySet) {
			elementsJson.put(entry.getKey(), entry.getValue().toJson());
		}

		JSONObject struct = new JSONObject();
		struct.put("elements", elementsJson);
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put("StructDatatype(" + getNodeName() + ")", struct);
		
		return wrapperObj;

	}
	
	public Datatype getByKey(Long key) {
		return getByKey().get(key);
	}
	
	public Map<Long, Datatype> getByKey(){
		if(keyToElement == null || keyToElement.isEmpty()) {
			initialize();
		}
		return keyToElement;
	}

	/**
	 * Stored exactly as given and not derived from elements; getFieldMap returns null until this
	 * is called.
	 */
	public void setFieldMap(Map<String, StructField> nameToStructFieldMap) {
		this.nameToStructFieldMap = nameToStructFieldMap;
	}

	public Map<String,StructField> getFieldMap() {
		return nameToStructFieldMap;
	}

}
