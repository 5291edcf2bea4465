/*
 * Array node of a detected schema. Datatype's merging, cloning and equality treat it through its
 * one element type, which is recursed into wherever Datatype handles an array.
 */
package milerix.tools.filecrawler.generic.typedetection;

import java.sql.Types;
import java.util.Objects;

import org.json.simple.JSONObject;

/**
 * Array type holding the one type common to all its elements.
 */
public class ArrayDatatype extends Datatype {

	/**
	 * Null when built by Datatype.get(Types.ARRAY), until set. toJson and clone handle the null.
	 */
	private Datatype elementType;

	public ArrayDatatype(Datatype elementType) {
		super("ARRAY", Types.ARRAY, "ARRAY", 0);
		this.elementType = elementType;
	}

	@Override
	public Datatype getElementType() {
		return elementType;
	}

	public void setElementType(Datatype elementType) {
		this.elementType = elementType;
	}

	@Override
	public JSONObject toJson() {
		JSONObject array = new JSONObject();
		array.put("element", elementType == null ? null : elementType.toJson());
		JSONObject wrapperObj = new JSONObject();
		wrapperObj.put("ArrayDatatype(" + getNodeName() + ")", array);
		return wrapperObj;
	}

	@Override
	public Datatype clone() {
		ArrayDatatype copy = (ArrayDatatype) super.clone();
		// Deep copy, so changing the copy's element tree leaves the original untouched.
		copy.elementType = elementType == null ? null : elementType.clone();
		return copy;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(elementType);
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals returns false unless both objects have the same class, so the cast only
		// runs on an ArrayDatatype.
		return super.equals(obj) && Objects.equals(elementType, ((ArrayDatatype) obj).elementType);
	}
}
