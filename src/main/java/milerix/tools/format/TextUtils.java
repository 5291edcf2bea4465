/*
 * Implements FormatUtils for text tables, where only the schema and type helpers work and every
 * other operation throws UnsupportedOperationException. Unlike the Parquet implementation, the
 * Hive schema comes from table metadata alone, never from files, with partition columns moved to
 * the end.
 */
package milerix.tools.format;

import milerix.tools.dao.Column;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class TextUtils extends FormatUtils {

	public static final Logger LOG = Logger.getLogger(TextUtils.class);
	/**
	 * Always DEFAULT, because no constructor accepts another config; it drives toHiveType.
	 */
	private final FormatConfig formatConfig;
	
	public TextUtils() {
		formatConfig = FormatConfig.DEFAULT;
	}
	
	@Override
	public AbstractSerDe getSerde() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, ObjectId tableId)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds the schema from tableCols alone, in its iteration order, using each column's target
	 * SQL type; hdfsDir and fs are not read. For example, columns a, dt, b with partition list
	 * [dt] give a, b, dt.
	 */
	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs,
			Map<String, Column> tableCols, List<String> partitionColNames)
			throws IOException {
		Map<String, Integer> colNameToSqlType = 
				new LinkedHashMap<String, Integer>();
		
		for(Map.Entry<String, Column> entry : tableCols.entrySet()){
			colNameToSqlType.put(entry.getKey().toLowerCase(), entry.getValue().getTargetSqlType());
		}
		
		// move partition columns to the end, keeping their order
		for(String partitionColName : partitionColNames){
			// Partition names are passed through IWUtil.removeNonAlplaNumericChars and lowercased
			// before lookup, and names still not found are ignored.
			partitionColName = IWUtil.removeNonAlplaNumericChars(partitionColName).toLowerCase();
			if(colNameToSqlType.containsKey(partitionColName)){
				// Re-putting an existing key keeps its place in a LinkedHashMap, so the entry is
				// removed first to make put append it at the end.
				Integer sqlType = colNameToSqlType.remove(partitionColName);
				colNameToSqlType.put(partitionColName, sqlType);
			}
		}
		LOG.info("the columns for text table " + colNameToSqlType.toString());
		// Passes the ordered name-to-SQL-type map to the inherited getHiveSchema overload.
		return getHiveSchema(colNameToSqlType);
	}

	@Override
	public long toCompressedMap(Path cdcFile, String ziwRowId,
			Configuration configuration, SettableStructObjectInspector recordOip,
			Map<String, List<byte[]>> map) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TypeInfo toHiveType(int sqlType, String columnName, int precision,
			int scale) {
		// Maps SQL types with the fixed DEFAULT config.
		return FormatUtils.generateHiveType(formatConfig, sqlType, columnName, precision, scale);
	}

	@Override
	public SettableStructObjectInspector getSettableStructObjectInspector(
			TypeInfo schema) {
		// Uses Hive's standard writable inspectors; the cast requires schema to be a struct type.
		return (SettableStructObjectInspector) TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(schema);
	}

	@Override
	public ObjectInspector getObjectInspector(TypeInfo schema) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<Object> decompress(List<byte[]> arr, BinarySortableSerDe serde,
			SettableStructObjectInspector oip) {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getDirRecCount(Path path, FileSystem fs) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getFileRecCount(Path path, Configuration conf)
			throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getFormatName() {
		// Returned in upper case, unlike the Parquet name "parquet".
		return "TEXTFILE";
	}

	@Override
	public Class<? extends OutputFormat> getOuputFormatClass() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<? extends InputFormat> getInputFormatClass() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCompressOutput(Job job, boolean flag) {
		throw new UnsupportedOperationException();

	}

	@Override
	public void setOutputCompressorClass(Job job,
			Class<? extends CompressionCodec> codecClass) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void writeEmptyFile(Configuration conf, Path path, TypeInfo info) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void flush(List<Object> recList, SettableStructObjectInspector recordOip,
			Path filePath, FileSystem fs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputFormat getInputFormatObj() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setOutputPath(Job job, Path outPath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public SettableStructObjectInspector getReducerOPOI(TypeInfo recordTypeInfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasData(Path path, FileSystem fs) throws IOException {
		throw new UnsupportedOperationException();
	}

}
