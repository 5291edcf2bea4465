/*
 * Holds one process-wide Hive-enabled SparkSession behind a lazily created singleton and reads
 * table data through it. initialize builds a SparkConf from the platform properties file, then an
 * optional extra file, then metastore and ORC defaults, creates the session and adds the
 * configured export jars. get returns the instance only between initialize and close; close stops
 * the session and clears the instance, so a later initialize builds a new one.
 * readInputAsDataframe reads either a source's merged storage path or a pipeline's Hive table, and
 * getMaximumValueOfColumn computes a column maximum over that same read.
 */
package milerix.discovery.utils;

import com.mapr.db.spark.sql.api.java.MapRDBJavaSession;
import com.mongodb.DBObject;

import milerix.discovery.export.rdbms.type.PhoenixTypeUtil;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hive.common.util.HiveVersionInfo;
import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.bson.types.ObjectId;

public class SparkUtils {
    private static final Logger LOGGER = Logger.getLogger(SparkUtils.class.getName());
    /**
     * close does not reset this field, so getSparkSession still returns the closed session until a
     * new instance is built.
     */
    private static SparkSession spark = null;

    private static boolean isClosed = false;
    private static SparkUtils sparkUtils = null;
    private static final String SPARK_EXPORT_CLASSPATH_CONFIG = "exportjob_spark_classpath";

    private SparkUtils(String appName, String extraConfigurationPath) {
        if ("FILE_EXPORT_ViaSpark".equalsIgnoreCase(appName)) {
            // A UUID string has 36 characters; substring(8) keeps the last 28, starting with "-",
            // so each export run gets its own application name.
            appName = appName + UUID.randomUUID().toString().substring(8);
            LOGGER.info("RM application name : " + appName);
        }
        SparkConf sparkConf = getSparkConfiguration(extraConfigurationPath);
        // getOrCreate hands back an already active session in this JVM if there is one, instead of
        // starting a second.
        spark = SparkSession
                .builder()
                .master(IWUtil.getSparkMaster())
                .appName(appName)
                .config(sparkConf)
                .enableHiveSupport()
                .getOrCreate();
        addJars();
        spark.sql("SET spark.sql.orc.enabled=true");
        LOGGER.info("Got spark connection");
    }

    private void addJars() {
        String jarPath = IWConf.getConfig().getString(SPARK_EXPORT_CLASSPATH_CONFIG);
        if (jarPath != null) {
            LOGGER.debug("adding jars for spark ");
            // The setting is colon-separated, e.g. "/a.jar:/b.jar" leads to two addJar calls.
            String[] jars = jarPath.split(":");
            for (int i=0;i<jars.length;i++){
                spark.sparkContext().addJar(jars[i]);
            }
        }
    }

    /**
     * Creates the shared instance on first use and returns it.
     *
     * @throws IWException
     */
    public static SparkUtils initialize(String appName, String extraConfigurationPath) throws IWException {
        // Fast path without locking; the null check is repeated inside the synchronized block so
        // only one thread builds the session.
        if (sparkUtils != null) {
            LOGGER.info("Spark utils already created");
            return sparkUtils;
        }

        // A previous close only gets logged here; a new instance is still built below.
        if (isClosed)
            LOGGER.info("Spark session was already closed");

        synchronized (SparkUtils.class) {
            if (sparkUtils == null) {
                sparkUtils = new SparkUtils(appName, extraConfigurationPath);
                isClosed = false;
            }

            return sparkUtils;
        }

    }

    /**
     * Closes the spark session
     *
     * @return true if a session was present
     */
    public static boolean close() {
        if (spark != null) {
            try {
                // If closing fails, stopping the SparkContext directly is tried as a fallback;
                // afterwards the state is reset either way.
                spark.close();
            } catch (Throwable t) {
                LOGGER.error(ExceptionUtils.getStackTrace(t));
                try {
                    spark.sparkContext().stop();
                } catch (Throwable st) {
                    LOGGER.error("Errro while stopping spark context exiting the process");
                    LOGGER.error(ExceptionUtils.getStackTrace(st));
                }
            }
            isClosed = true;
            sparkUtils = null;
            // Returns true once a session was present, even if both stop attempts threw.
            return true;
        }
        return false;
    }

    public static SparkSession getSparkSession() {
        return spark;
    }

    public static SparkUtils get() throws IWException {
        if (sparkUtils == null)
            throw new IWException("Spark utils not initialized.Please initialize spark utils first.");
        // Guards callers that kept running after close.
        if (isClosed)
            throw new IWException("Spark session already closed");

        return sparkUtils;
    }

    public static SparkConf getSparkConfiguration(String extraConfigurationPath) {
        SparkConf sparkConf = new SparkConf();
        String path = IWUtil.getSparkConfigPath();
        Properties properties = IWUtil.getPropertiesFromPath(path);
        // File properties are applied first, so the extra file overrides any same key, e.g.
        // spark.executor.memory set in both takes the extra file's value.
        if (properties != null) {
            for (String propertyName : properties.stringPropertyNames()) {
                LOGGER.info("Setting spark config property from file : " + propertyName + " -> " + properties.getProperty(propertyName));
                sparkConf.set(propertyName, properties.getProperty(propertyName));
            }
        }
        properties = IWUtil.getPropertiesFromPath(extraConfigurationPath);
        if (properties != null && !properties.isEmpty()) {
            //we have extra spark configuration here
            LOGGER.info("Found extra spark configuration");
            for (String propertyName : properties.stringPropertyNames()) {
                LOGGER.info("Setting spark config property " + propertyName + " -> " + properties.getProperty(propertyName));
                sparkConf.set(propertyName, properties.getProperty(propertyName));
            }
        }
        // Unless the Spark config says otherwise: the metastore client is the Hive on this classpath (3.1, loaded
        // isolated as Spark needs on JDK 17) at the conf's metastore, and ORC is read with Hive's reader (orc 1.5)
        sparkConf.setIfMissing("spark.sql.hive.metastore.version", HiveVersionInfo.getVersion());
        sparkConf.setIfMissing("spark.sql.hive.metastore.jars", System.getProperty("java.class.path"));
        sparkConf.setIfMissing("spark.hadoop.hive.metastore.uris", IWConstants.HIVE_METASTORE_URI);
        sparkConf.setIfMissing("spark.sql.orc.impl", "hive");
        return sparkConf;
    }

    public Dataset<Row> readInputAsDataframe(DBObject mongoTableObject, String parentEntityType, String hiveSchema, String hiveTableName, String[] selectedColumns, String filterString) {


        // A blank schema gives the bare table name, e.g. schema "sales" and table "orders" give
        // "sales.orders".
        String hiveTableNameWithSchema = StringUtils.isBlank(hiveSchema) ? hiveTableName : hiveSchema + "." + hiveTableName;

        String inputStorageFormat = IWUtil.getStorageFormatFromGlobalConf(mongoTableObject);
        StringBuilder inputHdfsPathBuilder = new StringBuilder();

        Dataset<Row> df;
        /*
         * For a source the input is read from its merged hdfs path; for a pipeline it is read from hive
         * */
        if (parentEntityType.equalsIgnoreCase("source")) {
            // Path is the merged path, the lower-cased format, "/", then a partition regex for one
            // level more than the partition keys, e.g. two keys give a three-level pattern.
            inputHdfsPathBuilder.append(IWPathUtil.getSourceTableMergedPath((ObjectId) mongoTableObject.get("_id")));
            inputHdfsPathBuilder.append(inputStorageFormat.toLowerCase() + "/");
            List<String> partitionKeys = IWUtil.partitionKeyFromGlobalConf(mongoTableObject);
            inputHdfsPathBuilder.append(PhoenixTypeUtil.getPartitionRegex(partitionKeys.size() + 1));
            String inputHdfsPath = inputHdfsPathBuilder.toString();
            LOGGER.info("Input format : " + inputStorageFormat);
            LOGGER.info("Reading input data from path : " + inputHdfsPath);
            df = spark.read().format(inputStorageFormat).load(inputHdfsPath);

            // The filter runs before projection, so it may use columns that are not selected.
            if (!StringUtils.isBlank(filterString)) {
                df = df.filter(filterString);
            }
            // selectExpr lets entries be expressions such as "MAX(col) AS max_col", as
            // getMaximumValueOfColumn passes.
            df = df.selectExpr(selectedColumns);
        } else if (parentEntityType.equalsIgnoreCase("pipeline")) {
            // Built by string concatenation, with filterString inserted verbatim as the WHERE
            // clause.
            String sql = "select " + StringUtils.join(selectedColumns, ", ") + " from " + hiveTableNameWithSchema;
            if (!StringUtils.isBlank(filterString)) {
                sql = sql + " where " + filterString;
            }
            df = spark.sql(sql);
        } else {
            // Only "source" and "pipeline" are accepted, in any case.
            throw new IWException("Parent Entity type " + parentEntityType + " not supported");
        }

        return df;
    }


    public Object getMaximumValueOfColumn(DBObject mongoTableObject, String parentEntityType, String dbName, String tableName, String column){
        Object maxObj = null;
        // A null or empty column returns null without reading any data.
        if(column == null || column.isEmpty()){
            return maxObj;
        }
        String maxCol = "max_"+column;
        // Read as the export reads its data (a source's merged path, whose rows sit in bucket folders the Hive table reader skips)
        Dataset<Row> df = readInputAsDataframe(mongoTableObject, parentEntityType, dbName, tableName, new String[]{"MAX(" + column + ") AS " + maxCol}, null);
        // An aggregate with no grouping always yields exactly one row, so index 0 exists; its
        // value is null when the input has no rows or only nulls.
        Row row = ((Row[]) df.select(maxCol).collect())[0];
        return row.get(0);

    }

    public MapRDBJavaSession getMapRDBJavaSession(){
        // Each call wraps the shared session in a new MapRDBJavaSession.
        return new MapRDBJavaSession(spark);
    }

    public void addJar(String jarClassPath) {
        // Does nothing while no session has been created.
        if(spark!=null)
            spark.sparkContext().addJar(jarClassPath);
    }
}
