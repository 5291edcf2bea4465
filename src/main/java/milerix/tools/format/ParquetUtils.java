/*
 * Implements FormatUtils for Parquet data. Record counts come from the row counts in Parquet
 * footers, not from reading rows, and directory walks skip files whose names start with "_".
 * toCompressedMap reads rows and groups them by a row-id column as compressed BinarySortableSerDe
 * bytes, and decompress turns such byte lists back into row objects. flush and writeEmptyFile
 * write Parquet files using a schema built from Hive struct types. The getHiveSchema variants go
 * the other way, building Hive struct types from a data file's Parquet schema plus table metadata.
 * formatConfig, fixed at construction, picks the object inspector class and feeds the audit-column
 * and SQL-type mappings.
 */
package milerix.tools.format;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.dao.Column;
import milerix.tools.format.parquet.MapreduceParquetInputFormat;
import milerix.tools.format.parquet.MapreduceParquetOutputFormat;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.parquet.convert.HiveSchemaConverter;
import org.apache.hadoop.hive.ql.io.parquet.read.DataWritableReadSupport;
import org.apache.hadoop.hive.ql.io.parquet.serde.ArrayWritableObjectInspector;
import org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe;
import org.apache.hadoop.hive.ql.io.parquet.write.DataWritableWriteSupport;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.io.ParquetHiveRecord;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.ArrayWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

import org.apache.parquet.hadoop.Footer;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.ParquetOutputFormat;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.Type;

public class ParquetUtils extends FormatUtils {

	private static final Logger LOGGER = Logger.getLogger(ParquetUtils.class);
	/**
	 * Chooses between the Hive and project inspector classes and drives the audit-column and
	 * SQL-to-Hive type mappings; the no-arg constructor uses DEFAULT.
	 */
	private FormatConfig formatConfig;
	
	public ParquetUtils() {
		formatConfig = FormatConfig.DEFAULT;
	}
	
	public ParquetUtils(FormatConfig formatConfig) {
		this.formatConfig = formatConfig;
	}
	
	@Override
	public SettableStructObjectInspector getSettableStructObjectInspector(TypeInfo hiveSchema) {
		// Only IMPALA_SUPPORT gets Hive's own ArrayWritableObjectInspector; every other config
		// gets the project class of the same name. Both casts require hiveSchema to be a struct
		// type.
		if(FormatConfig.IMPALA_SUPPORT.equals(formatConfig)){
			return new ArrayWritableObjectInspector((StructTypeInfo) hiveSchema);
		}
		return new milerix.tools.format.parquet.ArrayWritableObjectInspector(
		        (StructTypeInfo) hiveSchema);
	}

	/**
	 * Adds up counts recursively over the whole tree; a missing path yields 0 rather than an
	 * exception, unlike getFileRecCount.
	 */
	@Override
	public long getDirRecCount(Path path, FileSystem fs) throws IOException {
		long count = 0;
		if(!fs.exists(path)){
			return 0l;
		}
		
		FileStatus[] files = fs.listStatus(path);
		for (FileStatus file : files) {
			if (file.isDirectory()) {
				count += getDirRecCount(file.getPath(), fs);
			} else {
				// Files named with a leading underscore, such as _SUCCESS markers, hold no rows
				// and would fail as Parquet input, so they are skipped; directories are recursed
				// regardless of name.
				if (!file.getPath().getName().startsWith("_")) {
					count += getFileRecCount(file.getPath(), fs.getConf());
				}
			}
		}
		return count;
	}
	
	/**
	 * Reads only footers, never row data. Passing false keeps the row-group metadata, and the loop
	 * sums every block's row count: a file with row groups of 1000 and 250 rows counts as 1250.
	 */
	private long getCount(Path path, FileSystem fs) throws IOException{
		Configuration conf = fs.getConf();
		FileStatus inputFileStatus = fs.getFileStatus(path);
		List<Footer> footers = ParquetFileReader.readFooters(conf, inputFileStatus, false);
		long count = 0;
		
		for(Footer f : footers){
			List<BlockMetaData> blocks = f.getParquetMetadata().getBlocks();
			for(BlockMetaData blockMetaData : blocks){
				count +=blockMetaData.getRowCount();
			}
		}
		return count;
	}

	/**
	 * Resolves the filesystem from the path itself rather than taking one from the caller. It
	 * throws IWException for a missing path or a directory, so tree walkers must call it only on
	 * plain files.
	 */
	@Override
	public long getFileRecCount(Path path, Configuration conf) throws IOException {
		FileSystem fs = IngestionFileSystemUtil.getFileSystem(path.toString(), 
				conf);
		if(!fs.exists(path)){
			throw new IWException("parquet file " + path.toString() + " doesnt exist");
		}
		if (fs.isDirectory(path)) {
			throw new IWException(path.toString() + " is not a file");
		} else {
			return getCount(path, fs);
		}
	}

	/**
	 * Reads every row of one Parquet file and appends its serialized, compressed bytes to the list
	 * in map under the row's row-id value. Lists are appended to and never replaced, so duplicate
	 * ids, or ids already in a map reused across files, accumulate in read order. Returns the
	 * number of rows read from this file.
	 */
	@Override
	public long toCompressedMap(Path file, String ziwRowId, 
			Configuration configuration, SettableStructObjectInspector recordOip, 
			Map<String, List<byte[]>> map) 
					throws IOException {
		ParquetReader<ArrayWritable> reader = null;
		long count = 0;
		
		try {
			reader = new ParquetReader<ArrayWritable>(configuration, file, new DataWritableReadSupport());
			BinarySortableSerDe outSerde = createBinarySerde(
					TypeInfoUtils.getTypeInfoFromObjectInspector(recordOip));
			
			// Field names in the struct types built here are lowercased, so the row-id name is
			// lowercased to match.
			StructField sf = recordOip.getStructFieldRef(ziwRowId.toLowerCase());
			for (ArrayWritable value = reader.read(); value != null; value = reader.read()) {
				count++;
				String key = recordOip.getStructFieldData(value, sf).toString();
				// The first row seen for a key creates its list; later rows with the same key
				// reuse it.
				if (!map.containsKey(key)) {
					List<byte[]> list = new ArrayList<byte[]>();
					map.put(key, list);
				}
				byte[] bs;
				try {
					bs = ((BytesWritable) 
							outSerde.serialize(value, recordOip)).copyBytes();
				} catch (SerDeException e) {
					throw new IWException(e);
				}
				map.get(key).add(compress(bs));
				// Logs progress at every multiple of 5000 rows, such as 5000 and 10000.
				if( count%5000 == 0){
					LOGGER.info("Read " + count + " records");
				}
			}
			
		} finally {
			// The reader is closed even when the loop throws; a failure to close is wrapped in
			// IWException.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex) {
					throw new IWException(ex);
				}
			}
		}
		return count;
	}

	@Override
	public AbstractSerDe getSerde() {
		return new ParquetHiveSerDe();
	}

	@Override
	public String getFormatName() {
		return "parquet";
	}

	@Override
	public Class<? extends OutputFormat> getOuputFormatClass() {
		return MapreduceParquetOutputFormat.class;
	}

	@Override
	public Class<? extends InputFormat> getInputFormatClass() {
		return MapreduceParquetInputFormat.class;
	}

	@Override
	public void setCompressOutput(Job job, boolean flag) {
		MapreduceParquetOutputFormat.setCompressOutput(job, flag);
	}

	@Override
	public void setOutputCompressorClass(Job job, Class<? extends CompressionCodec> codecClass) {
		MapreduceParquetOutputFormat.setOutputCompressorClass(job, codecClass);		
	}

	/**
	 * Writes a Parquet file that has a schema but no row groups, so getCount reports 0 for it. It
	 * always uses the project inspector, whatever formatConfig is, and keeps field names in their
	 * original case, unlike convert.
	 */
	@Override
	public void writeEmptyFile(Configuration conf, Path path, TypeInfo info) {
		SettableStructObjectInspector oip = new milerix.tools.format.parquet.ArrayWritableObjectInspector(
		        (StructTypeInfo) info);

		List<String> columnNames = new ArrayList<String>();
		List<TypeInfo> columnTypes = new ArrayList<TypeInfo>();
		List<? extends StructField> fields = oip.getAllStructFieldRefs();

		for (StructField structField : fields) {
			columnNames.add(structField.getFieldName());
			columnTypes.add(TypeInfoUtils.getTypeInfoFromObjectInspector(
			        structField.getFieldObjectInspector()));
		}

		try {
			ParquetFileWriter w = new ParquetFileWriter(conf, HiveSchemaConverter
			        .convert(columnNames, columnTypes),
			        path);
			// The writer must be started, which writes the header, before end writes the footer
			// with the empty key-value metadata.
			w.start();
			HashMap<String, String> extraMetaData = new HashMap<String, String>();
			w.end(extraMetaData);
		} catch (IOException e) {
			throw new IWException(e);
		}
	}

	/**
	 * Writes all of recList to a single GZIP-compressed Parquet file at filePath, serializing each
	 * row with ParquetHiveSerDe against recordOip.
	 */
	@Override
	public void flush(List<Object> recList, SettableStructObjectInspector recordOip, 
			Path filePath, FileSystem fs) {
		RecordWriter<Void, ParquetHiveRecord> writer = null;
		AbstractSerDe serde = new ParquetHiveSerDe();
		Configuration conf = fs.getConf();

		// DataWritableWriteSupport reads its schema from this configuration key, so it must be set
		// before the record writer is created. This changes the filesystem's shared Configuration
		// object.
		conf.set("parquet.hive.schema", convert(recordOip));

		try {
			writer = new ParquetOutputFormat<ParquetHiveRecord>(
			        new DataWritableWriteSupport())
			        .getRecordWriter(fs.getConf(), filePath, CompressionCodecName.GZIP);
		} catch (InterruptedException e1) {
			throw new IWException(e1);
		} catch (IOException e) {
			throw new IWException(e);
		}

		try {
			for (Object rec : recList) {
				// The output key type is Void, so null is passed as the key.
				writer.write(null, (ParquetHiveRecord) serde.serialize(rec, recordOip));
			}
		} catch (SerDeException e) {
			throw new IWException(e);
		} catch (IOException e) {
			throw new IWException(e);
		} catch (InterruptedException e) {
			throw new IWException(e);
		} finally {
			// Close failures are only printed, not rethrown, so the caller is not told about them.
			if (writer != null) {
				try {
					writer.close(null);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds the Parquet schema string for a struct inspector, lowercasing every field name. For
	 * example, fields ID int and Name string become id and name.
	 */
	public static String convert(StructObjectInspector soip) {
		List<String> columnNames = new ArrayList<String>();
		List<TypeInfo> columnTypes = new ArrayList<TypeInfo>();
		List<? extends StructField> fields = soip.getAllStructFieldRefs();

		for (StructField field : fields) {
			columnNames.add(field.getFieldName().toLowerCase());
			columnTypes.add(TypeInfoUtils.getTypeInfoFromObjectInspector(
					field.getFieldObjectInspector()));
		}
		return HiveSchemaConverter.convert(columnNames, columnTypes).toString();
	}

	@Override
	public InputFormat getInputFormatObj() {
		return new MapreduceParquetInputFormat();
	}

	@Override
	public void setOutputPath(Job job, Path outPath) {
		MapreduceParquetOutputFormat.setOutputPath(job, outPath);

	}

	/**
	 * Loads the column map and the table document from the "tables" collection. When
	 * ingestion_configuration has a maskedColumns entry it takes the masking-aware path; both
	 * paths pass an empty partition list.
	 */
	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, ObjectId tableId)
	        throws IOException {
		Map<String, Column> tableCols = getQueryOrderColumnsMap(tableId);
		DBObject tableObject = store.getObjectById("tables", tableId);

		DBObject confObj = (DBObject) tableObject.get("ingestion_configuration");
		DBObject maskedCols = (DBObject)confObj.get("maskedColumns");

		if(maskedCols != null)
		{
			return getHiveSchemaForMasked(hdfsDir, fs, tableCols, new ArrayList<String>(),maskedCols);
		}
		else
		{
			return getHiveSchema(hdfsDir, fs, tableCols, new ArrayList<String>());	
		}
	}
	
	/**
	 * Same as the unmasked getHiveSchema, except that the masked flag passed to getHiveType is
	 * true for a column whose metadata name has an entry in maskedColumns. Struct fields follow
	 * the Parquet file's field order, not the metadata order.
	 */
	public TypeInfo getHiveSchemaForMasked(Path hdfsDir, FileSystem fs, Map<String, Column> tableCols, List<String> partitionColNames, DBObject maskedColumns)
	        throws IOException {
		Map<String, TypeInfo> auditColHiveTypeMapping = AuditColHiveTypeMapping.instance(formatConfig).getMapping();
			
		MessageType schema = getParquetSchema(hdfsDir, fs);
		List<Type> cols = schema.getFields();
		List<String> colNames = new ArrayList<String>();
		List<TypeInfo> infos = new ArrayList<TypeInfo>();

		// Each column is resolved from table metadata first, then from the audit columns; a column
		// found in neither aborts with IWException. For example, Parquet column ID is looked up as
		// id.
		for (Type col : cols) {
			colNames.add(col.getName().toLowerCase());
			if (tableCols.containsKey(col.getName().toLowerCase())) {
				Column tableCol = tableCols.get(col.getName().toLowerCase());
				// The maskedColumns lookup uses the metadata column name as stored, not
				// lowercased, so its case must match the keys in that document.
				if(maskedColumns.get(tableCol.getName()) != null){
					infos.add(getHiveType(col.getName().toLowerCase(), tableCol, true));
				}
				else
				{
					infos.add(getHiveType(col.getName().toLowerCase(), tableCol, false));	
				}
			}else if (auditColHiveTypeMapping.containsKey(col.getName().toLowerCase())) {
				infos.add(auditColHiveTypeMapping.get(col.getName().toLowerCase()));
			}else {
				throw new IWException("column " + col.getName() + ":" + col.toString() + " is not present in the metadata." + tableCols.toString());
			}
		}
		return TypeInfoFactory.getStructTypeInfo(colNames, infos);
	}
	
	
	/**
	 * Builds a Hive struct type in the Parquet file's column order. Types come from table metadata
	 * first and from the audit columns next, and any other column throws IWException. The
	 * partition list is not read here.
	 */
	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, 
			Map<String, Column> tableCols, List<String> partitionColNames)
	        throws IOException {
		Map<String, TypeInfo> auditColHiveTypeMapping = AuditColHiveTypeMapping.instance(formatConfig).getMapping();	
		
		MessageType schema = getParquetSchema(hdfsDir, fs);
		List<Type> cols = schema.getFields();
		List<String> colNames = new ArrayList<String>();
		List<TypeInfo> infos = new ArrayList<TypeInfo>();

		for (Type col : cols) {
			colNames.add(col.getName().toLowerCase());
			if (tableCols.containsKey(col.getName().toLowerCase())) {
				Column tableCol = tableCols.get(col.getName().toLowerCase());
				infos.add(getHiveType(col.getName().toLowerCase(), tableCol, false));
			}else if (auditColHiveTypeMapping.containsKey(col.getName().toLowerCase())) {
				infos.add(auditColHiveTypeMapping.get(col.getName().toLowerCase()));
			}else {
				throw new IWException("column " + col.getName() + 
						":" + col.toString() + 
						" is not present in the metadata." + 
						tableCols.toString());
			}
		}
		return TypeInfoFactory.getStructTypeInfo(colNames, infos);
	}
	
	 /**
	  * Takes the schema from the footer of the first file HDFSUtils.recusiveFirstFileSearch finds
	  * under hdfsDir; other files are not checked.
	  */
	 private MessageType getParquetSchema(Path hdfsDir, FileSystem fs) throws IOException{
			ParquetMetadata metaData = ParquetFileReader.readFooter(fs.getConf(), 
					HDFSUtils.recusiveFirstFileSearch(hdfsDir, fs));
			return metaData.getFileMetaData().getSchema();
		}

	/**
	 * Uses Hive's standard writable inspectors; the cast requires recordTypeInfo to be a struct
	 * type.
	 */
	@Override
	public SettableStructObjectInspector getReducerOPOI(TypeInfo recordTypeInfo) {
		return (SettableStructObjectInspector) TypeInfoUtils.
				getStandardWritableObjectInspectorFromTypeInfo(recordTypeInfo);
	}

	/**
	 * Turns toCompressedMap-style bytes back into rows. Each entry is decompressed, deserialized
	 * with the given BinarySortableSerDe, and passed to getInMemObj, giving one output element per
	 * input entry in order.
	 */
	@Override
	public List<Object> decompress(List<byte[]> byteList, BinarySortableSerDe serde,
	        SettableStructObjectInspector oip) {
		List<Object> writables = new ArrayList<Object>(byteList.size());
		for (byte[] bs : byteList) {
			try {
				BytesWritable byteRow = new BytesWritable(FormatUtils.decompress(bs));
				@SuppressWarnings("unchecked")
				List<Object> objectList = ((List<Object>) serde.deserialize(byteRow));
				
				// Values are copied into an array first, so nulling the list entries below does
				// not lose them.
				Object[] copy = objectList.toArray();
				
				// release the serde's references to the deserialized values
				for(int i=0;i<copy.length;i++){
					objectList.set(i, null);
				}
				
				@SuppressWarnings("unchecked")
				List<Object> al  = (List<Object>) getInMemObj(oip,copy);
				writables.add(al);
			} catch (ClassNotFoundException e) {
				throw new IWException(e);
			} catch (IOException e) {
				throw new IWException(e);
			} catch (SerDeException e) {
				throw new IWException(e);
			}
		}
		return writables;
	}

	@Override
	public ObjectInspector getObjectInspector(TypeInfo schema) {
		return milerix.tools.format.parquet.ArrayWritableObjectInspector.getObjectInspector(schema);
	}

	@Override
	public TypeInfo toHiveType(int sqlType , String columnName, int precision, int scale) {
		return generateHiveType(formatConfig, sqlType , columnName, precision, scale);
	}

	public FormatConfig getFormatConfig() {
		return formatConfig;
	}
	
	/**
	 * Runs hasData once on a fixed local path and discards the result.
	 */
	public static void main(String[] args) throws IllegalArgumentException, IOException {
		Path path = new Path("/Users/exampleuser/Desktop/trivia/hasDataTest");
		new ParquetUtils().hasData(path, IngestionFileSystemUtil.getFileSystem(path.toString()));
	}

	/**
	 * Searches depth-first and returns true at the first leaf file with at least one record. A
	 * missing path, an empty directory, or a tree holding only underscore-named or empty files
	 * gives false.
	 */
	@Override
	public boolean hasData(Path path, FileSystem fs) throws IOException {
		if(!fs.exists(path)){
			return false;
		}else{
			if(fs.isDirectory(path)){
				FileStatus[] files = fs.listStatus(path);
				for (FileStatus file : files) {
					if(hasData(file.getPath(), fs))
						return true;
				}
			}else{
				// a non-hidden leaf file counts if it holds at least one record
				if(!path.getName().startsWith("_") && getFileRecCount(path, fs.getConf()) >= 1)
					return true;
			}
		}
		
		return false;
	}
}
