/*
 * Infers a column type from one text value by trying, in order, blank, boolean, whole number,
 * fraction, and date or timestamp, and falls back to text. A date-like match must also parse with
 * a Joda pattern built from the regex groups. Avro fields are mapped by schema type, and a union
 * resolves to its first non-null member.
 */
package milerix.tools.filecrawler.generic.typedetection;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.joda.time.format.DateTimeFormat;

/**
 * Guesses the type of a text value (blank, boolean, int, bigint, decimal, double, date, timestamp
 * or text), and maps Avro fields to types by their physical type (decimal logical types to decimal).
 */
public class TypeIdentifier {

	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
	private static final Pattern FRACTION = Pattern.compile("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+(\\.\\d*)?[eE][-+]?\\d+)");
	private static final Pattern DATETIME = Pattern.compile(
			"\\d{4}-\\d{2}-\\d{2}(([ T])\\d{2}:\\d{2}:\\d{2}(\\.(\\d{1,9}))?(Z|[-+]\\d{2}(:?)\\d{2})?)?");

	public static Datatype getType(String value) {
		if (value == null || value.trim().isEmpty()) {
			return Datatype.getBlank();
		}
		String text = value.trim();
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
			return Datatype.getBool();
		}
		if (INTEGER.matcher(text).matches()) {
			BigDecimal number = new BigDecimal(text);
			// Whole numbers are sized by range. For example, 3000000000 is beyond int but within
			// long, so it becomes bigint. A value beyond long becomes decimal(p,0) if it has up to
			// 38 digits, and text if it has more.
			if (number.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && number.compareTo(BigDecimal.valueOf(Integer.MIN_VALUE)) >= 0) {
				return Datatype.getInt();
			}
			if (number.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && number.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
				return Datatype.getBigInt();
			}
			return number.precision() <= 38 ? Datatype.getDecimal(number.precision(), 0) : Datatype.getText();
		}
		if (FRACTION.matcher(text).matches()) {
			return Datatype.getDouble();
		}
		Matcher m = DATETIME.matcher(text);
		if (m.matches()) {
			return getDateType(text, m);
		}
		return Datatype.getText();
	}

	private static Datatype getDateType(String text, Matcher m) {
		String format = "yyyy-MM-dd";
		if (m.group(1) != null) {
			// The Joda pattern is built from the regex groups. For example,
			// 2020-01-02T03:04:05.123+01:00 gives yyyy-MM-dd'T'HH:mm:ss.SSS followed by ZZ,
			// because group 6 holds the colon; an offset without a colon gives Z.
			format += ("T".equals(m.group(2)) ? "'T'" : " ") + "HH:mm:ss";
			if (m.group(4) != null) {
				format += "." + "SSSSSSSSS".substring(0, m.group(4).length());
			}
			if (m.group(5) != null) {
				format += m.group(6) != null && !m.group(6).isEmpty() ? "ZZ" : "Z";
			}
		}
		try {
			// The regex accepts impossible values such as month 13, so this parse is what rejects
			// them and turns such values into text.
			DateTimeFormat.forPattern(format).parseDateTime(text);
		} catch (IllegalArgumentException e) {
			return Datatype.getText();
		}
		return m.group(1) == null ? Datatype.getDate(format) : Datatype.getTimestamp(format);
	}

	public static Datatype getType(Schema.Field field) {
		return getType(field.schema());
	}

	private static Datatype getType(Schema schema) {
		switch (schema.getType()) {
		case UNION:
			// Only the first non-null member counts, and a union that holds only null maps to
			// null.
			for (Schema member : schema.getTypes()) {
				if (member.getType() != Schema.Type.NULL) {
					return getType(member);
				}
			}
			return Datatype.getNull();
		case INT:
			return Datatype.getInt();
		case LONG:
			return Datatype.getBigInt();
		case FLOAT:
			return Datatype.getFloat();
		case DOUBLE:
			return Datatype.getDouble();
		case BOOLEAN:
			return Datatype.getBool();
		case BYTES:
		case FIXED:
			if (schema.getLogicalType() instanceof LogicalTypes.Decimal) {
				LogicalTypes.Decimal decimal = (LogicalTypes.Decimal) schema.getLogicalType();
				return Datatype.getDecimal(decimal.getPrecision(), decimal.getScale());
			}
			return Datatype.getBinary();
		case NULL:
			return Datatype.getNull();
		default:
			return Datatype.getText();
		}
	}
}
