/*
 * Gives ORC-specific behaviour for the FormatUtils operations. It counts rows from ORC metadata,
 * reads a schema from one file in a directory, and builds ORC object inspectors. It writes record
 * lists or empty files, and points MapReduce jobs at the new-API ORC input and output formats.
 * toCompressedMap turns file rows into compressed BinarySortable bytes grouped by a row-id key,
 * and decompress turns such bytes back into in-memory rows.
 */
package milerix.tools.format;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.dao.Column;
import milerix.tools.hadoop.hdfs.HDFSUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcNewInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcNewOutputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.AbstractSerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class OrcUtils extends FormatUtils
{
	private static final Logger LOGGER = Logger.getLogger(OrcUtils.class);
	
	/**
	 * Set once to FormatConfig.DEFAULT in the constructor and read only by toHiveType, so every
	 * Hive type mapping here uses the default settings.
	 */
	private final FormatConfig formatConfig;
	
	protected OrcUtils()
	{
		formatConfig = FormatConfig.DEFAULT;
	}

	@Override
	public long getDirRecCount(Path path, FileSystem fs) throws IOException
	{
		long count = 0;
		// A missing path counts as zero rows instead of raising an error.
		if(!fs.exists(path))return 0L;
		FileStatus[] files = fs.listStatus(path);
		for(FileStatus file : files)
		{
			// Recurses into subdirectories and skips any file whose name begins with an
			// underscore, so such files never add to the total.
			if(file.isDirectory())count += getDirRecCount(file.getPath(), fs);
			else if(!file.getPath().getName().startsWith("_"))count += getFileRecCount(file.getPath(), fs.getConf());
		}
		return count;
	}

	@Override
	public long getFileRecCount(Path path, Configuration conf) throws IOException
	{
		OrcFile.ReaderOptions optpns = OrcFile.readerOptions(conf);
		Reader reader = OrcFile.createReader(path, optpns);
		// The row count comes from the file's metadata, so no rows are scanned.
		return reader.getNumberOfRows();
	}

	@Override
	public SettableStructObjectInspector getSettableStructObjectInspector(TypeInfo orcSchema)
	{
		// The cast throws ClassCastException if the inspector built for this schema is not
		// settable.
		return (SettableStructObjectInspector)OrcStruct.createObjectInspector(orcSchema);
	}
	
	@Override
	public ObjectInspector getObjectInspector(TypeInfo orcSchema)
	{
		return OrcStruct.createObjectInspector(orcSchema);
	}
	
	@Override
	public long toCompressedMap(Path cdcFile, String ziwRowId, Configuration configuration, SettableStructObjectInspector recordOip,  Map<String, List<byte[]>> map) throws IOException
	{
		long count = 0L;
		RecordReader recReader = null;
		try 
		{
			OrcFile.ReaderOptions optpns = OrcFile.readerOptions(configuration);
			Reader reader = OrcFile.createReader(cdcFile, optpns);
			// The schema is taken from the file itself, not from recordOip, and noi built from it
			// is used only to find the row-id field.
			TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
			SettableStructObjectInspector noi = (SettableStructObjectInspector)OrcStruct.createObjectInspector(info);
			recReader = reader.rows();
			BinarySortableSerDe outSerde = FormatUtils.createBinarySerde(info);
			// The field name is lower-cased before lookup, so a ziwRowId of "ZIW_ROW_ID" is looked
			// up as "ziw_row_id".
			StructField sf = noi.getStructFieldRef(ziwRowId.toLowerCase());
			while(recReader.hasNext())
			{
				count += 1L;
				OrcStruct row = null;
				row = (OrcStruct) recReader.next(row);
				// The key is the field value's string form, and rows sharing a key are appended to
				// one list in file order.
				String key = recordOip.getStructFieldData(row, sf).toString();
				if(!map.containsKey(key))
				{
					List<byte[]> list = new ArrayList<>();
					map.put(key, list);
				}
				// copyBytes returns just the valid bytes of the writable, which are then
				// compressed before being stored.
				byte[] bs = ((BytesWritable)outSerde.serialize(row, recordOip)).copyBytes();
				map.get(key).add(compress(bs));
				// Logs progress at 5000, 10000, 15000 rows and so on.
				if(count % 5000L == 0L)LOGGER.info("Read " + count + " records");
			}
		} 
		catch (SerDeException e){throw new IWException("error while reading file " + cdcFile.toString());}
		finally
		{
			// The reader is closed on both success and failure, and stays null if opening the file
			// failed before rows() was reached.
			if(recReader != null)recReader.close();
		}
		return count;
	}

	@Override
	public TypeInfo toHiveType(int sqlType, String columnName, int precision, int scale)
	{
		return generateHiveType(formatConfig, sqlType, columnName, precision, scale);
	}

	@Override
	public AbstractSerDe getSerde()
	{
		return new IWOrcSerde();
	}

	@Override
	public String getFormatName()
	{
		return "orc";
	}

	@Override
	public Class<? extends OutputFormat> getOuputFormatClass()
	{
		return OrcNewOutputFormat.class;
	}

	@Override
	public Class<? extends InputFormat> getInputFormatClass()
	{
		return OrcNewInputFormat.class;
	}

	@Override
	public void setCompressOutput(Job job, boolean compress)
	{
		OrcNewOutputFormat.setCompressOutput(job, compress);
	}

	@Override
	public void setOutputCompressorClass(Job job, Class<? extends CompressionCodec> codecClass)
	{
		OrcNewOutputFormat.setOutputCompressorClass(job, codecClass);
	}

	@Override
	public void writeEmptyFile(Configuration conf, Path path, TypeInfo info)
	{
		ObjectInspector oi = TypeInfoUtils.getStandardWritableObjectInspectorFromTypeInfo(info);
		OrcFile.WriterOptions options = OrcFile.writerOptions(conf);
		options.inspector(oi);
		try
		{
			Writer writer = OrcFile.createWriter(path, options);
			// Writing the footer before close leaves a readable file with the schema and zero
			// rows, so getFileRecCount reports 0 and hasData reports false for it.
			writer.writeIntermediateFooter();
			writer.close();
		} 
		catch (IOException e)
		{
			throw new IWException(e);
		}
	}

	@Override
	public void flush(List<Object> recList, SettableStructObjectInspector recordOip, Path filePath, FileSystem fs)
	{
		try {
			OrcFile.WriterOptions options = OrcFile.writerOptions(fs.getConf());
			options.inspector(recordOip);
			// An existing path aborts the call before any writer is created, so files are never
			// overwritten here.
			if(fs.exists(filePath))throw new IWException("File " + filePath + " already exists");
			Writer writer = OrcFile.createWriter(filePath, options);
			try
			{
				for(Object orcStruct : recList)
				{
					writer.addRow(orcStruct);
				}
			}
			finally
			{
				// Closing in finally finishes the file even when addRow throws partway through
				// recList.
				writer.close();
			}
		} catch (IOException e)
		{
			throw new IWException(e);
		}
	}

	@Override
	public InputFormat getInputFormatObj()
	{
		return new OrcNewInputFormat();
	}

	@Override
	public void setOutputPath(Job job, Path outPath)
	{
		OrcNewOutputFormat.setOutputPath(job, outPath);
	}

	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, ObjectId tableId) throws IOException
	{
		// tableId is ignored, and the schema comes only from the first file HDFSUtils finds under
		// hdfsDir.
		return getHiveSchema(hdfsDir, fs);
	}
	
	private TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs) throws IOException
	{
		Path filePath = HDFSUtils.recusiveFirstFileSearch(hdfsDir, fs);
		LOGGER.info("The filePath for determining ORC schema is " + filePath.toString());
		TypeInfo info = null;
		try
		{
			OrcFile.ReaderOptions optpns = OrcFile.readerOptions(fs.getConf());
			Reader reader = OrcFile.createReader(filePath, optpns);
			info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
		}
		catch(Exception ex)
		{
			// The stack trace is printed and the same exception is rethrown unchanged.
			ex.printStackTrace();
			throw ex;
		}
		return info;
	}

	@Override
	public TypeInfo getHiveSchema(Path hdfsDir, FileSystem fs, Map<String, Column> tableCols, List<String> partitionColNames) throws IOException
	{
		// tableCols and partitionColNames are not used, and the result matches the other
		// getHiveSchema overloads.
		return getHiveSchema(hdfsDir, fs);
	}

	@Override
	public SettableStructObjectInspector getReducerOPOI(TypeInfo recordTypeInfo)
	{
		// The reducer output inspector is the settable inspector for the record type.
		return getSettableStructObjectInspector(recordTypeInfo);
	}

	@Override
	public List<Object> decompress(List<byte[]> byteList, BinarySortableSerDe serde, SettableStructObjectInspector oip)
	{
		List<Object> writables = new ArrayList<>(byteList.size());
		for(byte[] bs : byteList)
		{
			try 
			{
				// Reverses toCompressedMap for one entry: the bytes are decompressed, then
				// deserialized with the given serde into a list of field values.
				BytesWritable byteRow = new BytesWritable(FormatUtils.decompress(bs));
				List<Object> objectList = (ArrayList)serde.deserialize(byteRow); 
				// The field values are copied into a fresh array, and the list's slots are then
				// set to null, so the values stay reachable only through the array passed to
				// getInMemObj.
				Object[] copy = objectList.toArray();
				for (int i=0; i < copy.length; i++)
					objectList.set(i, null);
				writables.add(getInMemObj (oip, copy));
			} 
			catch (ClassNotFoundException | IOException | SerDeException e)
			{
				// The first entry that fails ends the whole call, and no partial list is returned.
				throw new IWException(e);
			}
		}
		return writables;
	}

	@Override
	public boolean hasData(Path path, FileSystem fs) throws IOException
	{
		// A missing path has no data, and an empty directory falls through to false.
		if(!fs.exists(path))return false;
		if(fs.isDirectory(path))
		{
			FileStatus[] files = fs.listStatus(path);
			for(FileStatus file : files)
			{
				// Stops at the first child, searched depth-first, that holds at least one row.
				if(hasData(file.getPath(), fs))return true;
			}
		}
		else if(!path.getName().startsWith("_"))
		{
			// Files whose names begin with an underscore are never counted, which matches
			// getDirRecCount.
			if(getFileRecCount(path, fs.getConf()) >= 1L)return true;
		}
		return false;
	}
}
