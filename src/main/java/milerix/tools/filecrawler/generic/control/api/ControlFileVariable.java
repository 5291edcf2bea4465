/*
 * Mutable holder that pairs a control file entry's name and raw value with the validator that
 * checks that value against a data file.
 */
package milerix.tools.filecrawler.generic.control.api;

public class ControlFileVariable {
	private String name;
	/**
	 * The value is kept as Object because each validator converts it itself, through toString and
	 * Long.parseLong.
	 */
	private Object value;
	private ControlVariableValidator validator;
	
	public ControlFileVariable(String name, Object value,ControlVariableValidator validator) {
		super();
		this.name = name;
		this.value = value;
		this.validator = validator;
	}
	public String getName() {
		return name;
	}
	public Object getValue() {
		return value;
	}
	public ControlVariableValidator getValidator() {
		return validator;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public void setValidator(ControlVariableValidator validator) {
		this.validator = validator;
	}
	@Override
	public String toString() {
		return "ControlFileVariable [name=" + name + ", value=" + value + ", validator=" + validator + "]";
	}
	
}
