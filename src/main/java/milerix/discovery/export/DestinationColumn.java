/*
 * Column of an export destination that converts to and from a Mongo BasicDBObject under the
 * ExportConstants keys. A column read from a document and written back keeps the same fields, and
 * equality and hash code cover every field.
 */
package milerix.discovery.export;

import com.mongodb.BasicDBObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
public class DestinationColumn {
	private String name;
	private String destinationName;
	private String type;
	private Integer sqlType;
	private Integer size;
	private Integer destinationSize;
	private Integer precision;
	private Integer scale;
	private Boolean hasSpecialCharacters;
	private String className;
	private String columnFamily;

	/**
	 * Absent keys leave the matching fields null.
	 */
	public DestinationColumn(BasicDBObject col) {
		name = col.getString(ExportConstants.NAME);
		destinationName = col.getString(ExportConstants.DESTINATION_NAME);
		type = col.getString(ExportConstants.TYPE);
		sqlType = toInt(col.get(ExportConstants.SQL_TYPE));
		size = toInt(col.get(ExportConstants.SIZE));
		destinationSize = toInt(col.get(ExportConstants.DESTINATION_SIZE));
		precision = toInt(col.get(ExportConstants.PRECISION));
		scale = toInt(col.get(ExportConstants.SCALE));
		// The cast expects a stored boolean; a string value would throw ClassCastException.
		hasSpecialCharacters = (Boolean) col.get(ExportConstants.HAS_SPECIAL_CHARACTERS);
		className = col.getString(ExportConstants.CLASS_NAME);
		columnFamily = col.getString(ExportConstants.COLUMN_FAMILY);
	}

	/**
	 * Accepts any Number, truncating it to int, or a value whose text parses as an integer, so 12L
	 * and "12" both give 12. Null stays null, and unparsable text throws NumberFormatException.
	 */
	private static Integer toInt(Object o) {
		return o == null ? null : o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(o.toString());
	}

	/**
	 * Null fields are still appended as keys with null values rather than omitted.
	 */
	public BasicDBObject toDestinationColDBObject() {
		return new BasicDBObject(ExportConstants.NAME, name).append(ExportConstants.DESTINATION_NAME, destinationName)
				.append(ExportConstants.TYPE, type).append(ExportConstants.SQL_TYPE, sqlType)
				.append(ExportConstants.SIZE, size).append(ExportConstants.DESTINATION_SIZE, destinationSize)
				.append(ExportConstants.PRECISION, precision).append(ExportConstants.SCALE, scale)
				.append(ExportConstants.HAS_SPECIAL_CHARACTERS, hasSpecialCharacters)
				.append(ExportConstants.CLASS_NAME, className)
				.append(ExportConstants.COLUMN_FAMILY, columnFamily);
	}
}
