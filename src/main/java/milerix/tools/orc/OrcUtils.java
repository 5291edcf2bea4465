/*
 * Exposes ORC helpers as static calls: Avro-to-ORC type and field maps, row conversion, record
 * counts, schema discovery and type-map conversion. toOrc takes the two maps that
 * getAvroToOrcTypeMap and getOrcToAvroFldMap build from the same schema and inspector. Counting
 * and schema lookup go through the ORC FormatUtils that orc() fetches, and the rest go through
 * FormatUtils statics.
 */
package milerix.tools.orc;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import milerix.tools.format.FormatConfig;
import milerix.tools.format.FormatUtils;
import milerix.tools.format.FormatUtilsFactory;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.bson.types.ObjectId;

/**
 * Static ORC helpers; the work is done by the ORC FormatUtils and the FormatUtils statics.
 */
public class OrcUtils {

	/**
	 * Fetched from FormatUtilsFactory with the default format config on every call.
	 */
	private static FormatUtils orc() {
		return FormatUtilsFactory.getFormatUtil("orc", FormatConfig.DEFAULT);
	}

	public static Map<String, TypeInfo> getAvroToOrcTypeMap(Schema schema, SettableStructObjectInspector recordOip) {
		return FormatUtils.getAvroToHiveTypeMap(schema, recordOip);
	}

	public static Map<String, String> getOrcToAvroFldMap(Schema schema, SettableStructObjectInspector recordOip) {
		return FormatUtils.getHiveToAvroFldMap(schema, recordOip);
	}

	public static List<Object> toOrc(GenericRecord rec, SettableStructObjectInspector recordOip,
			Map<String, TypeInfo> avroToOrcTypeMap, Map<String, String> orcToAvroFieldMap) {
		return FormatUtils.toHive(rec, recordOip, avroToOrcTypeMap, orcToAvroFieldMap);
	}

	// rows of all ORC files under path, "_" files left out
	public static long getOrcCount(Path path, FileSystem fs) throws IOException {
		return orc().getDirRecCount(path, fs);
	}

	// schema of the first ORC file found under path
	public static TypeInfo getOrcSchema(Path path, FileSystem fs) throws IOException {
		// The cast picks the getHiveSchema overload that takes an ObjectId, passing none.
		return orc().getHiveSchema(path, fs, (ObjectId) null);
	}

	public static Map<String, TypeInfo> getTypeMap(TypeInfo info) {
		// info must describe a struct, since the ORC inspector built from it is cast to a settable
		// struct inspector.
		return FormatUtils.getTypeMap((SettableStructObjectInspector) OrcStruct.createObjectInspector(info));
	}

	public static TypeInfo getTypeInfo(Map<String, TypeInfo> typeMap) {
		return FormatUtils.getTypeInfo(typeMap);
	}

	public static BinarySortableSerDe createBinarySerde(TypeInfo info) {
		return FormatUtils.createBinarySerde(info);
	}
}
