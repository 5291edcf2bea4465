/*
 * Reads, rewrites and inspects ORC files through Hive's ORC reader and writer, with small helpers
 * for schemas, serialization, checksums and file listing. Rewriting starts in enhanceSchema: it
 * reads one schema from the source through OrcUtils and adds two columns in enhance.
 * recursiveConvert then walks the source tree and convert copies each file row by row into the new
 * schema. Reading starts in readDirFromJOI, which expands a directory with getFilesRecursive and
 * passes each file to readFromJOI, which rebuilds every row through createWritable. toMap,
 * toStringMap and toWritableMap group the rows of several files by one key column, and
 * toWritableMap measures rows with serialize.
 */
package milerix.tools.utils;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.orc.OrcUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.ql.io.orc.RecordReader;
import org.apache.hadoop.hive.ql.io.orc.Writer;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.binarysortable.BinarySortableSerDe;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.objectinspector.SettableStructObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.DecimalTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoFactory;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

public class OrcReader {

	public boolean k;
	


	/**
	 * Prints every remaining element on one line, each followed by a space, then ends the line.
	 */
	private static void parseAndPrint(Iterator<String> iterator) {
		while (iterator.hasNext()) {
			System.out.print(iterator.next() + " ");
		}
		System.out.println();
		SimpleDateFormat sdf = new SimpleDateFormat("fdfa");
		"".hashCode();
	}

	/**
	 * Writes every object in recList, in list order, as one row of a new ORC file at filePath;
	 * recordOip tells the writer how to read each object and fixes the file's schema.
	 */
	public static void flush(List<Object> recList, SettableStructObjectInspector recordOip, Path filePath,
			FileSystem fs) {
		Writer writer;
		try {
			OrcFile.WriterOptions options = OrcFile.writerOptions(fs.getConf());
			// The inspector must be set on the options before createWriter, because the writer
			// takes its column layout from it.
			options.inspector(recordOip);

			// The existence check runs before the writer is created, so an existing file is never
			// replaced; IWException must be unchecked, since flush declares no throws clause.
			if (fs.exists(filePath))
				throw new IWException("File " + filePath + " already exists");
			writer = OrcFile.createWriter(filePath, options);

			for (Object orcStruct : recList) {
				writer.addRow(orcStruct);
			}
			// Closing writes the ORC footer; until then the rows are not a readable file.
			writer.close();

		} catch (IOException e) {
			throw new IWException(e);
		}

	}

	/**
	 * Builds a fresh struct from oi and fills its fields by position from objs: with two fields
	 * and objs ("x", 5), field 0 gets "x" and field 1 gets 5. objs must hold at least as many
	 * values as there are fields, otherwise the loop throws ArrayIndexOutOfBoundsException; extra
	 * values are ignored.
	 */
	public static Writable createWritable(SettableStructObjectInspector oi, Object... objs) {
		List<StructField> fields = (List<StructField>) oi.getAllStructFieldRefs();
		Writable result = (Writable) oi.create();
		for (int i = 0; i < fields.size(); i++) {
			oi.setStructFieldData(result, fields.get(i), objs[i]);
		}

		return result;
	}

	public static String getLocalTimeStamp() {
		// A new formatter per call keeps callers on different threads from sharing one
		// SimpleDateFormat, which is not thread-safe; HH gives the 24-hour clock in the default
		// time zone.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = new Date();
		return sdfDate.format(now);
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();

		readWrite();

		// The default filesystem is set only after readWrite, so it affects only the
		// readDirFromJOI call below, which resolves its path through this conf.
		conf.set("fs.defaultFS", "hdfs://namenode1.example:8020/");

		readDirFromJOI(
				"hdfs://namenode1.example:8020/iw/sources/test_json/syslicense/merged_tmp/orc/1/current/part-r-00001",
				conf);
	}

	private static void readWrite() {
		List<String> fieldNames = Arrays.asList(new String[] {"one","two"} );
		// DecimalTypeInfo(4,4) has precision 4 and scale 4, so all four digits are fractional and
		// values run from -0.9999 to 0.9999.
		List<TypeInfo> typeInfos = Arrays.asList(new TypeInfo[]{TypeInfoFactory.stringTypeInfo, new DecimalTypeInfo(4,4) } );
	}

	/**
	 * Runs a task on its own single-thread executor and waits at most 5 seconds. Any failure,
	 * including the timeout, cancels the task and either rethrows, when retry is 0, or recurses
	 * with retry minus one. The task sleeps 50001 ms, longer than the wait, so get times out on
	 * each attempt: with retry 2 there are three attempts and then a RuntimeException.
	 */
	private static boolean isJobComplete(int retry) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<Boolean> future = executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				System.out.println("future thread" + Thread.currentThread().getName());
				Thread.sleep(50001);
				// Returns true when the random number in 0..99 is even.
				return new Random().nextInt(100) % 2 == 0;
			}
		});
		try {
			return future.get(5, TimeUnit.SECONDS);
		} catch (Exception e) {
			System.out.println("e:" + e.getClass());
			System.out.println("cancelling task:");
			System.out.println(Thread.currentThread().getName());
			// Passing true interrupts the worker thread while it sleeps.
			future.cancel(true);
			if (retry == 0)
				throw new RuntimeException(e);
			System.out.println("retrying....");
			retry--;
			return isJobComplete(retry);
		} finally {
			// Each level of recursion shuts down its own executor; an outer level does so only
			// after the inner call returns.
			executor.shutdownNow();
		}

	}

	/**
	 * Turns each line of the input file into one ALTER TABLE statement, prints it and writes all
	 * statements to an output file. A line such as "city=Oslo/ziw_sec_p=3" gives city "Oslo" and
	 * sec_p 3, and each value fills the format twice, once in the partition spec and once in the
	 * location.
	 */
	private static void createPartComms(String path) throws IOException {
		File file = new File(path);
		String format = "ALTER TABLE `weather` ADD IF NOT EXISTS PARTITION (`city`='%s', `ziw_sec_p`=%d)"
				+ " LOCATION 'hdfs://namenode2.example:8020/iw/WeatherData/weather2/merged/parquet/%s/%d/current';";

		// readLines without a charset decodes with the platform default.
		List<String> lines = FileUtils.readLines(file);
		List<String> queries = new ArrayList<>(0);
		for (String string : lines) {
			// A line lacking "/" or "=" makes the indexing throw ArrayIndexOutOfBoundsException,
			// and a non-numeric second value makes parseInt throw NumberFormatException.
			String[] parts = string.split("/");
			String city = parts[0].split("=")[1];
			int sec_p = Integer.parseInt(parts[1].split("=")[1].trim());
			String query = String.format(format, city, sec_p, city, sec_p);
			System.out.println(query);
			queries.add(query);
		}
		FileUtils.writeLines(new File("/Users/devuser/Google Drive/work/pq.txt"), queries);

	}

	public static void sort() {
		List<Pair<String, Integer>> pairs = new ArrayList<>(0);
		pairs.add(Pair.of("a", 1));
		pairs.add(Pair.of("b", 1));
		pairs.add(Pair.of("c", 1));
		pairs.add(Pair.of("d", 1));
	}

	/**
	 * readFooter is deprecated in parquet-hadoop, so the warning is suppressed; the footer carries
	 * the file's row-group blocks and file metadata.
	 */
	@SuppressWarnings("deprecation")
	private static void parquetTest() throws IllegalArgumentException, IOException {
		Configuration conf = new Configuration();

		if (IWConstants.HDP3_SUPPORT_ENABLED) {
			ParquetMetadata footer = ParquetFileReader
					.readFooter(conf, new Path("/Users/devuser/Desktop/trivia/Data/inserts/part0-r-00024888"));
			footer.getBlocks();
			footer.getFileMetaData();

		} else {
			ParquetMetadata footer = ParquetFileReader.readFooter(conf,
					new Path("/Users/devuser/Desktop/trivia/Data/inserts/part0-r-00024888"));
			footer.getBlocks();
			footer.getFileMetaData();

		}
	}

	/**
	 * Prints the row count that OrcUtils reports for loc; the filesystem comes from a fresh
	 * Configuration, so a path without a scheme resolves against the fs.defaultFS found on the
	 * classpath.
	 */
	private static void countOrc(String loc) throws IOException {
		Path path = new Path(loc);
		Configuration conf = new Configuration();
		FileSystem fs = FileSystem.get(conf);

		long count = OrcUtils.getOrcCount(path, fs);

		System.out.println("the count is " + count);

	}

	private static void enhanceSchema() throws IOException {

		Path src = new Path("/Users/devuser/data/mdars/cdc/perf/56cc7621e4b018bf1fdaa62a/merged");
		Path dest = new Path("/Users/devuser/data/mdars/cdc/perf/56cc7621e4b018bf1fdaa62a/patch");
		enhanceSchema(src, dest);
	}

	/**
	 * The schema is read once from src and reused for every file below it, so all those files must
	 * share it; existing destination files are overwritten.
	 */
	private static void enhanceSchema(Path src, Path dest) throws IOException {
		FileSystem fs = FileSystem.get(new Configuration());
		TypeInfo info = OrcUtils.getOrcSchema(src, fs);
		TypeInfo enhancedInfo = enhance(info);
		recursiveConvert(src, info, dest, enhancedInfo, fs, true);
	}

	/**
	 * Mirrors the tree under src into dst, converting each file to the same relative path, e.g.
	 * src/a/f1 to dst/a/f1. A missing src returns silently and missing destination directories are
	 * created on the way down. An existing destination file is left alone unless overwrite is
	 * true.
	 */
	private static void recursiveConvert(Path src, TypeInfo info, Path dst, TypeInfo enhancedInfo, FileSystem fs,
			boolean overwrite) throws IOException {
		if (!fs.exists(src))
			return;
		if (!fs.exists(dst))
			fs.mkdirs(dst);

		FileStatus[] files = fs.listStatus(src);
		for (FileStatus file : files) {
			if (file.isDir()) {
				recursiveConvert(file.getPath(), info, new Path(dst + "/" + file.getPath().getName()), enhancedInfo,
						fs, overwrite);
			} else {
				Path destinationFile = new Path(dst.toString() + "/" + file.getPath().getName());
				if (!fs.exists(destinationFile)) {
					convert(file.getPath(), info, destinationFile, enhancedInfo, fs);
					continue;
				}
				if (overwrite) {
					// Conversion runs only if the delete reports success, so a file that cannot be
					// deleted is kept and skipped without an error.
					if (fs.delete(destinationFile, true))
						convert(file.getPath(), info, destinationFile, enhancedInfo, fs);
				}
			}
		}
	}

	/**
	 * Copies every row of src into dst under enhancedInfo: the old fields are set from the source
	 * row and the two added columns are filled per row. The old schema's field refs are applied to
	 * the new inspector, so the copy relies on each old field mapping to its matching slot in the
	 * enhanced struct.
	 */
	private static void convert(Path src, TypeInfo info, Path dst, TypeInfo enhancedInfo, FileSystem fs)
			throws IOException {
		SettableStructObjectInspector oi = (SettableStructObjectInspector) OrcStruct.createObjectInspector(info);
		OrcFile.ReaderOptions optpns = OrcFile.readerOptions(fs.getConf());
		Reader reader = OrcFile.createReader(src, optpns);
		RecordReader recReader = reader.rows();

		SettableStructObjectInspector noi = (SettableStructObjectInspector) OrcStruct
				.createObjectInspector(enhancedInfo);

		OrcFile.WriterOptions options = OrcFile.writerOptions(fs.getConf());
		options.inspector(noi);
		Writer writer = OrcFile.createWriter(dst, options);

		// Passing the previous struct back to next lets the reader refill one object instead of
		// allocating a new one per row.
		OrcStruct previous = null;

		OrcSerde serde = new OrcSerde();
		@SuppressWarnings("unchecked")
		StructField newString = noi.getStructFieldRef("newString");
		StructField newLong = noi.getStructFieldRef("newLong");
		List<StructField> fields = (List<StructField>) oi.getAllStructFieldRefs();
		// One output struct serves every row; each is written by addRow before the next row
		// overwrites its fields.
		OrcStruct newRec = (OrcStruct) noi.create();
		int count = 0;
		try {
		while (recReader.hasNext()) {
			// count is raised before use and restarts with each file, so newLong holds 1-based row
			// numbers per file: the third row gets 3.
			count++;
			previous = (OrcStruct) recReader.next(previous);
			System.out.println("old:" + previous);

			for (StructField structField : fields) {
				noi.setStructFieldData(newRec, structField, oi.getStructFieldData(previous, structField));
			}
			// Each row gets a new random UUID string, so reruns give different values.
			noi.setStructFieldData(newRec, newString, new Text(UUID.randomUUID().toString()));
			noi.setStructFieldData(newRec, newLong, new LongWritable(count));
			System.out.println("new:" + newRec);
			writer.addRow(newRec);
		}
		} finally {
			writer.close();
			recReader.close();
		}
	}

	/**
	 * Rebuilds the struct schema from a name-to-type map with newString as string and newLong as
	 * bigint added; since map keys are unique, an existing column of either name is replaced
	 * instead of duplicated.
	 */
	private static TypeInfo enhance(TypeInfo info) {
		Map<String, TypeInfo> map = OrcUtils.getTypeMap(info);
		map.put("newString", TypeInfoFactory.stringTypeInfo);
		map.put("newLong", TypeInfoFactory.longTypeInfo);
		return OrcUtils.getTypeInfo(map);
	}

	Map<String, Object> map = new TreeMap<String, Object>();
	long recursionCount = 0;

	/**
	 * Runs the system cksum command on path, waits for it to exit, collects its output and returns
	 * the first space-separated token as a long. For output "12345 678 name" the result is 12345.
	 * Errors while running are printed, and the parse then runs on whatever output was collected.
	 */
	private long getCksum(String path) {
		StringBuffer output = new StringBuffer();
		Process p;
		try {
			ProcessBuilder pb = new ProcessBuilder("cksum", path);
			p = pb.start();
			p.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = "";
			while ((line = reader.readLine()) != null) {
				output.append(line + "\n");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return Long.parseLong(output.toString().split(" ")[0]);
	}

	private void runExperiments()
			throws IOException, ParseException, ClassNotFoundException, InterruptedException, org.json.simple.parser.ParseException {

		System.out.println(getCksum("/Users/devuser/Google Drive/work/data/devuser/weather/weather.csv"));
		List<String> fieldNames = new ArrayList<>(0);
		List<TypeInfo> fieldTypes = new ArrayList<>(0);
		TypeInfo structInfo = TypeInfoFactory.getStructTypeInfo(fieldNames, fieldTypes);
		System.out.println(structInfo.toString());
		Path path = new Path("hdfs://namenode3.example:8020/dfi_hdfs/weather_regex_test");
		System.out.println(path.toString());
		// Strips scheme and authority, then swaps slashes for underscores:
		// "/dfi_hdfs/weather_regex_test" becomes "_dfi_hdfs_weather_regex_test".
		System.out.println(Path.getPathWithoutSchemeAndAuthority(path).toString().replace("/", "_"));
		String regexFile = FileUtils.readFileToString(new File("/Users/devuser/Desktop/trivia/regex.txt"));

		String text = "!#!@#@Banglore_1998-01-26 00:00:01.0";
		// ".*" has no capture groups, so groupCount is 0 and only "$0" is mapped, to the whole
		// match; "$1" to "$5" in the extractor have no entry, so replaceEach returns the extractor
		// text as it was.
		Pattern p = Pattern.compile(".*");
		Matcher m = p.matcher(text);

		if (m.find()) {

			System.out.println("grp : " + m.group());

			int grpCnt = m.groupCount();

			String[] dollars = new String[grpCnt + 1];

			String[] values = new String[grpCnt + 1];

			// Pairs each placeholder "$i" with group i for i from 0 to groupCount, matching the
			// arrays replaceEach expects.
			for (int i = 0; i <= grpCnt; i++) {

				dollars[i] = "$" + i;
				values[i] = m.group(i);
			}

			String extractor = "In $1,on $2/$3/$4 around $5";

			System.out.println(StringUtils.replaceEach(extractor, dollars, values));

		}
	}

	/**
	 * Adds a string field "a" to the caller's lists in place, keeping names and types at the same
	 * index.
	 */
	private void get(List<String> fieldNames, List<TypeInfo> fieldTypes) {
		fieldNames.add("a");
		fieldTypes.add(TypeInfoFactory.getPrimitiveTypeInfo("string"));
	}

	/**
	 * Returns a fixed one-element list regardless of its argument; Arrays.asList gives a
	 * fixed-size list, so add or remove on it throws.
	 */
	private List<String> change2(List<String> exs) {
		return Arrays.asList(new String[] {"Jordan"});
	}

	private void createMap() {
		Map<Integer, String> map = new HashMap<>(80000000);
		for (int i = 0; i < 80000000; i++) {
			map.put(i, UUID.randomUUID().toString());
		}
	}

	private void readFile(String fileName) throws IOException {
		File file = new File(
				"/Users/devuser/Documents/workspace/clustertests/target/classes/worldcitiespop.txt");

		// ISO-8859-1 maps every byte to one character, so decoding never fails on bytes that are
		// not valid UTF-8.
		List<String> lines = FileUtils.readLines(file, Charsets.ISO_8859_1);

		for (String line : lines) {
			System.out.println(line);
		}

	}

	private void infiniteRecursion() {
		recursionCount++;
		System.out.println(recursionCount);
		infiniteRecursion();
	}

	/**
	 * Changes the caller's map in place; the key "foo" then maps to "tar".
	 */
	private static void assign(Map<String, String> map) {
		map.put("foo", "tar");
	}

	/**
	 * Prints the current time as a TimestampWritable and then the result of subtractMillis with
	 * 1000, which is one second earlier.
	 */
	public static void timeStampPOC() {
		long current = System.currentTimeMillis();
		Timestamp ts = new Timestamp(current);
		TimestampWritable tsw = new TimestampWritable(ts);
		System.out.println(tsw);
		System.out.println(subtractMillis(tsw, 1000l));

	}

	public static void main() throws IOException {

		Integer i = null;
		Integer b = i;
		System.out.println("Start");

		String s = "12/31/9999|12/31/9999|12/31/9999|12/31/9999";
		char d = '|';
		char e = '"';
		char f = '\\';
		PipedWriter pw = new PipedWriter();
		PipedReader pr = new PipedReader(pw);
		pw.write(s);
		pw.write('\n');
		System.out.println("Stop");
	}

	/**
	 * Uses the usual 31-based hash combination: with h the hash of partitionKey, result is 31 *
	 * (31 + h) + 0, that is 961 + 31h, wrapping on int overflow.
	 */
	public static int hashCodew() {
		String partitionKey = "devuserbj";
		int secondaryPartition = 0;
		final int prime = 31;
		int result = 1;
		result = prime * result + ((partitionKey == null) ? 0 : partitionKey.hashCode());
		result = prime * result + secondaryPartition;
		return result;
	}

	/**
	 * Moves the Timestamp obtained from tsw back by millis and returns the same tsw object rather
	 * than a new one; 1000 moves it back one second.
	 */
	public static TimestampWritable subtractMillis(TimestampWritable tsw, long millis) {
		Timestamp t = tsw.getTimestamp();
		t.setTime(t.getTime() - millis);
		return tsw;

	}

	/**
	 * A null conf is replaced by a fresh Configuration. getFileStatus throws FileNotFoundException
	 * when path does not exist. For a directory every file found below it is read, and a failure
	 * on one file is printed so the rest are still read; a single file's exceptions reach the
	 * caller.
	 */
	private static void readDirFromJOI(Path path, Configuration conf) throws IOException {
		if (conf == null) {
			conf = new Configuration();
		}
		FileSystem fs = FileSystem.get(conf);
		Long mTime = fs.getFileStatus(path).getModificationTime();
		if (fs.isDirectory(path)) {
			List<Path> paths = getFilesRecursive(path, fs);
			for (Path file : paths) {
				try {
					readFromJOI(file);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} else {
			readFromJOI(path);
		}
	}

	private static void readDirFromJOI(String loc, Configuration conf) throws IOException {
		readDirFromJOI(new Path(loc), conf);
	}

	private static void readFromJOI(String loc) throws IOException {
		readFromJOI(new Path(loc));
	}

	/**
	 * Prints the file's path, schema and row count, then every row, after rebuilding each row
	 * through createWritable. The file is opened with a fresh Configuration, not the caller's.
	 */
	private static void readFromJOI(Path path) throws IOException {
		Configuration conf = new Configuration();
		OrcFile.ReaderOptions optpns = OrcFile.readerOptions(conf);
		Reader reader = OrcFile.createReader(path, optpns);
		long count = reader.getNumberOfRows();
		TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
		System.out.println(path.toString());

		System.out.println("        " + info);
		System.out.println("        " + count);

		// The inspector is built from the file's own schema, so its field order matches the rows
		// the reader returns.
		SettableStructObjectInspector soip = (SettableStructObjectInspector) OrcStruct.createObjectInspector(info);

		StructField sf = soip.getStructFieldRef("c");
		RecordReader recReader = reader.rows();
		Object previous = null;
		while (recReader.hasNext()) {
			previous = recReader.next(previous);
			// Field values come back in declared order, which is the order createWritable fills
			// positionally.
			List<Object> objects = soip.getStructFieldsDataAsList(previous);
			createWritable(soip, objects.toArray());
			System.out.println("Original " + previous);
		}
		recReader.close();

	}

	/**
	 * Appends a string column named addendum: struct<a:int> becomes struct<a:int,addendum:string>.
	 */
	private static TypeInfo addLast(TypeInfo info) {
		ArrayList<TypeInfo> infos = ((StructTypeInfo) info).getAllStructFieldTypeInfos();
		ArrayList<String> names = ((StructTypeInfo) info).getAllStructFieldNames();
		infos.add(TypeInfoFactory.stringTypeInfo);
		names.add("addendum");
		return TypeInfoFactory.getStructTypeInfo(names, infos);
	}

	/**
	 * Drops the last column: struct<a:int,b:string> becomes struct<a:int>; a struct with no fields
	 * makes remove(-1) throw IndexOutOfBoundsException.
	 */
	private static TypeInfo deleteLast(TypeInfo info) {
		ArrayList<TypeInfo> infos = ((StructTypeInfo) info).getAllStructFieldTypeInfos();
		ArrayList<String> names = ((StructTypeInfo) info).getAllStructFieldNames();
		infos.remove(infos.size() - 1);
		names.remove(names.size() - 1);
		return TypeInfoFactory.getStructTypeInfo(names, infos);
	}

	/**
	 * Reverses names and types together so each name keeps its type: struct<a:int,b:string>
	 * becomes struct<b:string,a:int>.
	 */
	private static TypeInfo reverseOrder(TypeInfo info) {
		ArrayList<TypeInfo> infos = ((StructTypeInfo) info).getAllStructFieldTypeInfos();
		ArrayList<String> names = ((StructTypeInfo) info).getAllStructFieldNames();
		Collections.reverse(infos);
		Collections.reverse(names);
		return TypeInfoFactory.getStructTypeInfo(names, infos);
	}

	/**
	 * Times opening the file and reading its row count from the footer, then serializes each row
	 * with a BinarySortableSerDe built by OrcUtils and adds up the serialized array lengths in
	 * countB.
	 */
	private static void byteSizeCalc() throws IOException, SerDeException {
		Configuration conf = new Configuration();
		long start = System.currentTimeMillis();
		Path path = new Path("/home/devuser/data/avroNW/OrderDetails/orc/0/current/part0-r-00000");
		OrcFile.ReaderOptions optpns = OrcFile.readerOptions(conf);
		Reader reader = OrcFile.createReader(path, optpns);
		long count = reader.getNumberOfRows();
		long end = System.currentTimeMillis();
		long duration = end - start;
		System.out.println(duration);
		System.out.println(count);

		TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
		System.out.println(info);
		RecordReader recReader = reader.rows();
		Object previous = null;
		TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(info);
		SettableStructObjectInspector oi = (SettableStructObjectInspector) OrcStruct.createObjectInspector(info);
		OrcStruct struct = (OrcStruct) oi.create();
		BinarySortableSerDe outSerde = OrcUtils.createBinarySerde(info);
		long countB = 0l;
		while (recReader.hasNext()) {
			previous = recReader.next(previous);
			BytesWritable bw = (BytesWritable) outSerde.serialize(previous,
					(SettableStructObjectInspector) OrcStruct.createObjectInspector(info));

			byte[] bs = bw.getBytes();
			countB = countB + bs.length;
			System.out.println(previous);
		}
		System.out.println("done " + countB);
	}

	/**
	 * Groups the rows of all cdcFiles by the string form of the ziwRowId column, looked up in
	 * lower case. Rows sharing a key are kept in file order and then in row order: keys 7, 7, 9
	 * give {"7": [r1, r2], "9": [r3]}. A null key value makes toString throw NullPointerException.
	 */
	public static Map<String, List<OrcStruct>> toMap(Path[] cdcFiles, String ziwRowId, Configuration configuration)
			throws IOException {
		Map<String, List<OrcStruct>> map = new HashMap<String, List<OrcStruct>>();
		for (Path cdcFile : cdcFiles) {
			OrcFile.ReaderOptions optpns = OrcFile.readerOptions(configuration);
			Reader reader = OrcFile.createReader(cdcFile, optpns);
			TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
			SettableStructObjectInspector noi = (SettableStructObjectInspector) OrcStruct
					.createObjectInspector(info);
			RecordReader recReader = reader.rows();

			StructField sf = noi.getStructFieldRef(ziwRowId.toLowerCase());
			int i = 0;
			while (recReader.hasNext()) {
				OrcStruct row = null;
				// Passing null makes next return a new struct per row; the rows stay in the map,
				// so reusing one struct would leave every entry pointing at the last row read.
				row = (OrcStruct) recReader.next(null);
				String key = noi.getStructFieldData(row, sf).toString();
				if (!map.containsKey(key)) {
					List<OrcStruct> list = new ArrayList<>(1);
					map.put(key, list);
				}
				map.get(key).add(row);
				i++;
			}
			System.out.println("number of records " + i);
			recReader.close();
		}
		return map;
	}

	/**
	 * Copies the field values into an array in list order; a value that is not a Writable throws
	 * ClassCastException.
	 */
	private static Writable[] getWritableArray(List<Object> structFieldsDataAsList) {
		Writable[] array = new Writable[structFieldsDataAsList.size()];
		int i = 0;
		for (Object object : structFieldsDataAsList) {
			array[i++] = (Writable) object;
		}
		return array;
	}

	/**
	 * Same grouping as toMap, but each key's list holds the row's toString text. size sums, per
	 * file, the byte length of each row's field writables written one after another by
	 * WritableUtils.toByteArray. size and i restart for each file and are printed after it.
	 */
	public static Map<String, List<String>> toStringMap(Path[] cdcFiles, String ziwRowId, Configuration configuration) throws IOException {
		Map<String, List<String>> map = Maps.newHashMap();
		for (Path cdcFile : cdcFiles) {
			OrcFile.ReaderOptions optpns = OrcFile.readerOptions(configuration);
			Reader reader = OrcFile.createReader(cdcFile, optpns);
			TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
			SettableStructObjectInspector noi = (SettableStructObjectInspector) OrcStruct
					.createObjectInspector(info);
			RecordReader recReader = reader.rows();

			StructField sf = noi.getStructFieldRef(ziwRowId.toLowerCase());

			OrcStruct row = null;
			long size = 0;
			int i = 0;
			OrcSerde serde = new OrcSerde();
			while (recReader.hasNext()) {
				i++;
				row = (OrcStruct) recReader.next(null);
				Writable w = serde.serialize(row, noi);
				Writable[] warray = getWritableArray(noi.getStructFieldsDataAsList(row));
				byte[] bytes = WritableUtils.toByteArray(warray);
				System.out.println(row);
				String key = noi.getStructFieldData(row, sf).toString();
				if (!map.containsKey(key)) {
					List<String> list = Lists.newArrayList();
					map.put(key, list);
				}
				String data = row.toString();
				map.get(key).add(data);
				size += bytes.length;
				if (i % 100000 == 0) {
				}
			}
			recReader.close();
			System.out.println("size in mem " + size + "i " + i);
		}
		return map;
	}

	/**
	 * Same grouping as toMap, but each key's list holds the Writable that OrcSerde produces for
	 * the row, and size sums the byte lengths that serialize gives for those writables, per file.
	 */
	public static Map<String, List<Writable>> toWritableMap(Path[] cdcFiles, String ziwRowId, Configuration configuration) throws IOException {
		Map<String, List<Writable>> map = Maps.newHashMap();
		for (Path cdcFile : cdcFiles) {
			OrcFile.ReaderOptions optpns = OrcFile.readerOptions(configuration);
			Reader reader = OrcFile.createReader(cdcFile, optpns);
			TypeInfo info = TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
			SettableStructObjectInspector noi = (SettableStructObjectInspector) OrcStruct
					.createObjectInspector(info);
			RecordReader recReader = reader.rows();

			StructField sf = noi.getStructFieldRef(ziwRowId.toLowerCase());

			OrcStruct row = null;
			long size = 0;
			int i = 0;
			OrcSerde serde = new OrcSerde();
			while (recReader.hasNext()) {
				i++;
				row = (OrcStruct) recReader.next(null);
				Writable w = serde.serialize(row, noi);
				byte[] bytes = serialize(w);
				System.out.println(row);
				String key = noi.getStructFieldData(row, sf).toString();
				if (!map.containsKey(key)) {
					List<Writable> list = Lists.newArrayList();
					map.put(key, list);
				}
				String data = row.toString();
				map.get(key).add(w);
				size += bytes.length;
				if (i % 100000 == 0) {
				}
			}
			recReader.close();
			System.out.println("size in mem " + size + "i " + i);
		}
		return map;
	}

	/**
	 * Captures the bytes that writable.write produces, in order, in memory; closing flushes the
	 * data stream first. For example, a LongWritable gives 8 bytes.
	 */
	public static byte[] serialize(Writable writable) throws IOException {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		DataOutputStream dataOut = new DataOutputStream(out);

		writable.write(dataOut);

		dataOut.close();

		return out.toByteArray();

	}

	/**
	 * Fills writable from bytes through readFields and returns the same array it was given; the
	 * decoded value is in writable. deserialize(new LongWritable(), serialize(new
	 * LongWritable(5))) leaves the writable holding 5.
	 */
	public static byte[] deserialize(Writable writable, byte[] bytes) throws IOException {

		ByteArrayInputStream in = new ByteArrayInputStream(bytes);

		DataInputStream dataIn = new DataInputStream(in);

		writable.readFields(dataIn);

		dataIn.close();

		return bytes;

	}

	/**
	 * Prints the schema, row count and field names of a fixed ORC file, then the type name of each
	 * field and every row in order.
	 */
	private static void readFromSOI() throws IOException {
		Configuration conf = new Configuration();
		Path path = new Path("/home/devuser/Desktop/trivia/563b9c94e4b015d164579317_2015_11_07_19_16_41_630.orc");
		OrcFile.ReaderOptions optpns = OrcFile.readerOptions(conf);
		Reader reader = OrcFile.createReader(path, optpns);

		StructTypeInfo info = (StructTypeInfo) TypeInfoUtils.getTypeInfoFromObjectInspector(reader.getObjectInspector());
		System.out.println(info.toString());

		System.out.println(reader.getNumberOfRows());
		List<String> infos = info.getAllStructFieldNames();

		System.out.println("infos " + infos);
		RecordReader recReader = reader.rows();

		SettableStructObjectInspector noi = (SettableStructObjectInspector) OrcStruct.createObjectInspector(info);

		Object previous = null;
		// A standard Java inspector built from the same TypeInfo yields each field's Hive type
		// name, such as string or int.
		StructObjectInspector oip = (StructObjectInspector) TypeInfoUtils
				.getStandardJavaObjectInspectorFromTypeInfo(info);
		List<? extends StructField> fields = oip.getAllStructFieldRefs();

		for (Iterator iterator = fields.iterator(); iterator.hasNext();) {
			StructField structField = (StructField) iterator.next();
			String s = structField.getFieldObjectInspector().getTypeName();
			System.out.println(s);

		}

		OrcSerde serde = new OrcSerde();
		while (recReader.hasNext()) {
			previous = recReader.next(previous);
			System.out.println(previous);

		}

	}

	public static byte[] getFileCheckSum(Path path, FileSystem fs) throws IOException {

		byte[] checksumOrig = null;
		URI uri = FileSystem.getDefaultUri(fs.getConf());

		try {
			if (new URI("file:///").equals(uri)) {
				checksumOrig = longToBytes(FileUtils.checksumCRC32(new File(path.toString())));
			} else {
				checksumOrig = fs.getFileChecksum(path).getBytes();
			}
			return checksumOrig;
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Encodes x as 8 big-endian bytes, ByteBuffer's default order: 258 gives six zero bytes, then
	 * 01, then 02.
	 */
	public static byte[] longToBytes(long x) {
		ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
		buffer.putLong(x);
		return buffer.array();
	}

	/**
	 * Collects every file below path depth-first, in listStatus order. Directories themselves are
	 * not included, and neither are files named "_SUCCESS", the marker Hadoop jobs write on
	 * success. A missing path gives an empty list; a plain file gives a list holding only itself,
	 * since listStatus on a file returns that file's status.
	 */
	public static List<Path> getFilesRecursive(Path path, FileSystem fs) throws FileNotFoundException, IOException {
		List<Path> paths = new ArrayList<Path>();
		if (!fs.exists(path)) {
			return paths;
		}
		FileStatus[] files = fs.listStatus(path);
		for (FileStatus file : files) {
			if (file.isDirectory()) {
				paths.addAll(getFilesRecursive(file.getPath(), fs));
			} else if (!"_SUCCESS".equals(file.getPath().getName())) {
				paths.add(file.getPath());
			}

		}

		return paths;
	}

}
