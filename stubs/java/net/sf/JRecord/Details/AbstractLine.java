package net.sf.JRecord.Details;

/*
 * Stands in for JRecord's net.sf.JRecord.Details.AbstractLine (not on Maven Central): one record's
 * bytes read against a layout.
 */
public class AbstractLine {

	private final LayoutDetail layout;
	private final byte[] data;

	public AbstractLine(LayoutDetail layout, byte[] data) {
		this.layout = layout;
		this.data = data;
	}

	public FieldValue getFieldValue(String fieldName) {
		return new FieldValue(layout.getField(fieldName).decode(data, layout.getCharset()));
	}

	public String getFullLine() {
		return new String(data, layout.getCharset());
	}

	/** A field's decoded value. */
	public static class FieldValue {
		private final String value;

		FieldValue(String value) {
			this.value = value;
		}

		public String asString() {
			return value;
		}
	}
}
