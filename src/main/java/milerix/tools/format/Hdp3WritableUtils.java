/*
 * Reaches the Hive 3 writable helpers and the metastore client only through reflection, so callers
 * never bind to those classes directly. The converters from long to a writable print any
 * reflection failure and return null. The getLongFrom methods go the other way and wrap failures
 * in IWException. The is-methods probe the classpath for marker classes. Each call looks up the
 * class and method again; nothing is cached.
 */
package milerix.tools.format;

import milerix.tools.ExceptionHandling.IWException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.Timestamp;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.io.WritableComparable;
import org.apache.log4j.Logger;

public class Hdp3WritableUtils {
	public static final Logger logger = Logger.getLogger(Hdp3WritableUtils.class);
	
	// The methods below reach the Hdp3 classes through reflection.
	public static Object getTWV2(long v){

		// The static method is resolved by exact name and a long parameter and invoked with a null
		// receiver.
		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getTWV2", long.class);
			return method.invoke(null, v);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			// Failures are printed and swallowed, so the caller receives the null below and must
			// check for it.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Same pattern as getTWV2, calling getDWV2 on the helper class.
	 */
	public static Object getDWV2(long v){

		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getDWV2", long.class);
			return method.invoke(null, v);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same pattern, calling getHiveDate; a failed lookup also returns null.
	 */
	public static Object getHiveDate(long v){

		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getHiveDate", long.class);
			return method.invoke(null, v);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same pattern, calling getHiveTimestamp; a failed lookup also returns null.
	 */
	public static Object getHiveTimestamp(long v){

		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getHiveTimestamp", long.class);
			return method.invoke(null, v);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same probe as isHdp3 but without logging.
	 */
	public static boolean isV2Supported(){
		try{
			Class.forName("org.apache.hadoop.hive.serde2.io.TimestampWritableV2");	
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}

	}
	
	public static boolean isHdp3(){
		try 
		{
			// Class.forName also initializes the class, so a successful probe has loaded it into
			// this class loader.
			Class klass = Class.forName("org.apache.hadoop.hive.serde2.io.TimestampWritableV2");
            // Builds a resource path such as
            // org/apache/hadoop/hive/serde2/io/TimestampWritableV2.class, so the log shows which
            // archive supplied the class.
            URL location = klass.getResource('/'+klass.getName().replace('.',
                    '/')+".class");
            logger.info("****hdp3 location"+location.toString());
			return true;
		}
		catch (ClassNotFoundException e) 
		{
			logger.info("***hdp3 support is false");
			return false;
		}
	}

	public static boolean isNewParquetSupported(){

		try{
			// The presence of this class is read as the newer org.apache.parquet packaging;
			// FormatUtilsFactory uses it to pick the Hdp3 Parquet utilities.
			Class.forName("org.apache.parquet.hadoop.api.ReadSupport");	
			return true;
		}
		catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static long getLongFromTWV2(Object ts){
		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getLongFromTWV2", Object.class);
			// The target must return a long or a Long, since the cast unboxes the result; unlike
			// the converters above, failures propagate.
			return (long) method.invoke(null, ts);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new IWException(e);
		}
	}

	public static long getLongFromDWV2(Object ts){
		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getLongFromDWV2", Object.class);
			return (long) method.invoke(null, ts);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new IWException(e);
		}
	}
	
	public static long getLongFromV2(Object ts){
		try {
			Class<?> clazz = Class.forName("milerix.tools.format.parquet.hdp3.WritableV2");
			Method method = clazz.getDeclaredMethod("getLongFromV2", Object.class);
			return (long) method.invoke(null, ts);
		} catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
				| InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new IWException(e);
		}
	}

	/**
	 * Converts two timestamps taken 10,000 ms apart and prints the compareTo of the newer against
	 * the older.
	 */
	public static void main(String[] args) {

		Timestamp t1 = new Timestamp(System.currentTimeMillis());
		Timestamp t2 = new Timestamp(System.currentTimeMillis() -10000);

		Object writable1 = Hdp3WritableUtils.getTWV2(t1.getTime());
		Object writable2 = Hdp3WritableUtils.getTWV2(t2.getTime());
		System.out.println(((WritableComparable)writable1).compareTo((WritableComparable)writable2));


	}

	/**
	 * Looks up the constructor that takes a Configuration; HiveConf is passed because it extends
	 * Configuration. Any failure is wrapped in IWException.
	 */
	public static HiveMetaStoreClient getHiveMetaStoreClient(HiveConf hiveConf) {
		try {
			Class<?> clazz = Class.forName("org.apache.hadoop.hive.metastore.HiveMetaStoreClient");
			Constructor<?> constructor = clazz.getConstructor(Configuration.class);
			return (HiveMetaStoreClient) constructor.newInstance(hiveConf);
		} catch (InstantiationException | ClassNotFoundException | NoSuchMethodException | SecurityException
				| IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new IWException(e);
		}

	}
	
}
