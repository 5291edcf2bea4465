package net.sf.JRecord.Common;

/*
 * Stands in for JRecord's net.sf.JRecord.Common.IFieldDetail (JRecord is not on Maven Central):
 * one field of a copybook layout, with only the members the project calls.
 */
public interface IFieldDetail {

	String getName();

	/** 1-based start position in the record. */
	int getPos();

	/** Number of digits after the (implied) decimal point. */
	int getDecimal();

	/** 0 for alphanumeric fields, another code for numeric ones (see FieldDetail). */
	int getType();
}
