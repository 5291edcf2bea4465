/*
 * Converts between java.util.Date-style millis and Hive 3 date and timestamp writables by way of
 * the JVM's local wall-clock time. Going in, the millis become local date or time fields, which
 * are then stored as if they were UTC. Coming out, those fields are read back as UTC and
 * reinterpreted in the default zone.
 */
package milerix.tools.format.parquet.hdp3;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.apache.hadoop.hive.common.type.Date;
import org.apache.hadoop.hive.common.type.Timestamp;
import org.apache.hadoop.hive.serde2.io.DateWritableV2;
import org.apache.hadoop.hive.serde2.io.TimestampWritableV2;

/**
 * Hive 3 date and timestamp writables, reached by name through Hdp3WritableUtils. Millis are
 * java.util.Date millis; the local wall-clock time they denote is what Hive stores.
 */
public class WritableV2 {

	public static Object getTWV2(long v) {
		return new TimestampWritableV2(getHiveTimestamp(v));
	}

	public static Object getDWV2(long v) {
		return new DateWritableV2(getHiveDate(v));
	}

	public static Date getHiveDate(long v) {
		return Date.ofEpochDay((int) new java.sql.Date(v).toLocalDate().toEpochDay());
	}

	public static Timestamp getHiveTimestamp(long v) {
		LocalDateTime local = new java.sql.Timestamp(v).toLocalDateTime();
		// For example, in a zone at UTC+2, millis 0 is local 1970-01-01 02:00, so the Hive
		// timestamp holds 7200 epoch seconds.
		return Timestamp.ofEpochSecond(local.toEpochSecond(ZoneOffset.UTC), local.getNano());
	}

	public static long getLongFromTWV2(Object ts) {
		Timestamp t = ((TimestampWritableV2) ts).getTimestamp();
		return java.sql.Timestamp.valueOf(LocalDateTime.ofEpochSecond(t.toEpochSecond(), t.getNanos(), ZoneOffset.UTC)).getTime();
	}

	public static long getLongFromDWV2(Object ts) {
		return java.sql.Date.valueOf(LocalDate.ofEpochDay(((DateWritableV2) ts).getDays())).getTime();
	}

	public static long getLongFromV2(Object ts) {
		return ts instanceof DateWritableV2 ? getLongFromDWV2(ts) : getLongFromTWV2(ts);
	}
}
