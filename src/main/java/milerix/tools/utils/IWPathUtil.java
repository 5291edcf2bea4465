/*
 * Builds the folder and file path strings that ingestion, data model, cube and streaming jobs use,
 * all through static methods with no instance state. Local paths hang off the IW_HOME location.
 * Table, source, data model and cube paths hang off the hdfs_path value read by id from the
 * matching store collection. Tool-specific paths come from the current job object, with an
 * IWConstants value as fallback. Most results end in '/', because nested helpers append bare
 * folder names to a parent helper's result. A few helpers have side effects: they create
 * directories or embed the current time or a random UUID.
 */
package milerix.tools.utils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static members, so callers use the methods directly without creating an instance.
 */
public class IWPathUtil {
    /**
     * Shared logger for the info and warning messages from the SFTP staging lookups and the jar
     * listing.
     */
    private static Logger LOGGER= LoggerFactory.getLogger(IWPathUtil.class);

    /**
     * Throws NullPointerException with the message 'Path cannot be null' when given null;
     * otherwise it returns its argument unchanged, so it can wrap a return expression.
     */
    private static String checkIfNonNull(String path){
        return Preconditions.checkNotNull(path, "Path cannot be null");
    }

    /**
     * Appends a single '/' only when the path does not already end with one, which makes repeated
     * calls harmless: 'a/b' becomes 'a/b/' and 'a/b/' stays as is. Null input fails first in
     * checkIfNonNull with a NullPointerException.
     */
    public static String addSeparatorIfNotExists(String path){
        checkIfNonNull(path);

        if(!path.endsWith("/")) {
            path = path + '/';
        }
        return path;
    }

    /**
     * Checks the IW_HOME environment variable first and falls back to the JVM system property of
     * the same name, so the environment wins when both are set. When neither exists it throws
     * AssertionError instead of returning null, which stops every helper built on it. For
     * IW_HOME=/opt/iw the result is '/opt/iw/'.
     */
    public static final String getIWHome(){
        String appConf = System.getenv("IW_HOME");
        if(null==appConf){
            appConf=System.getProperty("IW_HOME");
            if(null==appConf){
                throw new AssertionError("IW_HOME env variable should point to application home dir. Please set it in /etc/profile and login again.");
            }
        }
        return addSeparatorIfNotExists(appConf);
    }

    public static final String getIWConfHome(){
        // Relies on getIWHome ending in '/', so '/opt/iw/' yields '/opt/iw/conf/'.
        return addSeparatorIfNotExists(getIWHome() + "conf");
    }


    public static final String getIWManifestFilePath(){
        // Returns a file path, so no trailing separator is added.
        return getIWHome() + "manifest.json";
    }

    public static final String getIWTempHome(){
        // Parent of the bsondump, sqoop and transform temp folders below; changing it moves all of
        // them.
        return addSeparatorIfNotExists(getIWHome() + "temp");
    }

    public static final String getIWBSONTempHome(){
        return addSeparatorIfNotExists(getIWTempHome() + "bsondump");
    }

    public static final String getSqoopDirectoryPath(){
        // Builds '<temp home>sqoop/<job id>' and creates it, with any missing parents, through
        // java.io.File on every call. The boolean from mkdirs is ignored, so a failed create only
        // shows up later when the folder is used. Unlike most helpers, the result has no trailing
        // '/'.
        String sqoopPath = getIWTempHome() + "sqoop/" + IngestionGlobalParams.getJobId();
        File directory = new File(sqoopPath);
        directory.mkdirs();
        return sqoopPath;
    }

    public static final String getTPTCheckPointPath(){
        // Looks up 'tpt_checkpoints_path' through the current job object, passes
        // IWConstants.TPT_CHECKPOINTS_PATH as the fallback value, and then ensures a trailing '/'.
        // The log and script helpers below follow the same pattern with their own keys.
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"tpt_checkpoints_path",IWConstants.TPT_CHECKPOINTS_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static final String getTPTJobLogPath(){
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"tpt_log_path",IWConstants.TPT_LOG_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static final String getTPTScriptPath(){
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"tpt_script_path",IWConstants.TPT_SCRIPT_PATH);
        return addSeparatorIfNotExists(path);

    }

    public static final String getBCPScriptPath(){
        // Unlike the TPT helpers, the BCP script, log and temp data folders come straight from
        // constants and are not read from the job object.
        String path = IWConstants.BCP_SCRIPT_PATH;
        return addSeparatorIfNotExists(path);
    }
    public static final String getBCPJobLogPath(){
        String path= IWConstants.BCP_LOG_PATH;
        return addSeparatorIfNotExists(path);
    }
    public static final String getBCPTempDataPath(){
        String path= IWConstants.BCP_TEMP_DATA_PATH;
        return addSeparatorIfNotExists(path);
    }


    public static String getIWHDFSTempHome(){
        // Reads 'iw_hdfs_temp_home' from the global configuration. If that returns null,
        // addSeparatorIfNotExists throws NullPointerException.
        String iwHdfsTempHome= IWConf.getConfig().getString("iw_hdfs_temp_home");
        return addSeparatorIfNotExists(iwHdfsTempHome);
    }
    public static String getIWClasspathJarsHdfsBasePath(String jobId){
        // Builds '<hdfs temp home>iwjobs/libjars/'.
        return addSeparatorIfNotExists(getIWHDFSTempHome() + "iwjobs/" + "libjars");
    }

    public static String getIWHdfsDummyJarsPath(){
        // The literal already ends in '/', so the outer call leaves it unchanged.
        return addSeparatorIfNotExists(getIWHDFSTempHome() + "dummy/");
    }

    public static String getSFTPStagingPath(String sourceID,String tableId){
        // Chooses the staging root from the job object. With no job object it uses
        // IWConstants.SFTP_STAGING_BASE_PATH_SERVICE; otherwise it asks IngestionConfig for the
        // per-table 'SFTP_STAGING_BASE_PATH' value, with IWConstants.SFTP_STAGING_BASE_PATH as
        // fallback. The source and table ids are then appended as two folders, so root '/stage'
        // gives '/stage/S1/T1/'.
        String sftpStagingFolder;
        DBObject jobObj = IngestionGlobalParams.getJobObject();
        if(jobObj==null){
            LOGGER.info("Job Object is null, reading SFTP_STAGING_BASE_PATH_THROUGH_SERVICE");
            sftpStagingFolder= addSeparatorIfNotExists(IWConstants.SFTP_STAGING_BASE_PATH_SERVICE);
        }else{
            sftpStagingFolder = addSeparatorIfNotExists(IngestionConfig.getStringFromTable(jobObj,tableId.toString(),"SFTP_STAGING_BASE_PATH",IWConstants.SFTP_STAGING_BASE_PATH));
        }

        String path = sftpStagingFolder + sourceID + "/" +  tableId + "/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSFTPStagingPath(String tableId){
        // Selects the root the same way as the two-id overload but appends only the table id, so
        // root '/stage' gives '/stage/T1/'.
        String sftpStagingFolder;
        DBObject jobObj = IngestionGlobalParams.getJobObject();
        if(jobObj==null){
            LOGGER.info("Job Object is null, reading SFTP_STAGING_BASE_PATH_THROUGH_SERVICE");
            sftpStagingFolder= addSeparatorIfNotExists(IWConstants.SFTP_STAGING_BASE_PATH_SERVICE);
        }else{
            sftpStagingFolder = addSeparatorIfNotExists(IngestionConfig.getStringFromTable(jobObj,tableId.toString(),"SFTP_STAGING_BASE_PATH",IWConstants.SFTP_STAGING_BASE_PATH));
        }
        String path = sftpStagingFolder + tableId + "/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableBasePath(ObjectId tableId){
        // Loads the document with this id from the 'tables' collection and uses its 'hdfs_path'
        // field as the root for every source table helper below. A null 'hdfs_path' fails here
        // with NullPointerException. Nothing is cached here, so each call, including every derived
        // helper, goes to the store once.
        DBObject tableObject = store.getObjectById("tables", tableId);
        String path = (String)tableObject.get("hdfs_path");
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTempPath(ObjectId tableId){
        // Parent of the scratch folders built below (merged temp, categorical, FindDuplicates,
        // RowCount, typeDetection, csvToAvro), so changing this suffix moves all of them.
        String path = getSourceTableBasePath(tableId) + "/temp/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableCsvPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/csv/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableCsvPathWithTimestamp(ObjectId tableId){
        // Appends the current epoch milliseconds as a folder with no trailing '/'. Each call
        // yields a new value, so a caller that needs the same folder twice must keep the first
        // result.
        String path = getSourceTableBasePath(tableId) + "/csv/" + System.currentTimeMillis();
        return checkIfNonNull(path);
    }


    public static String getSourceTableAvroPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/avro/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableHistoryPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/history/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableHistoryPreSwitchPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/history_pre_switch/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableSamplePath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/sample/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableHistoryHivePath(ObjectId tableId,String format){
        // Lower-cases the format to name the folder, so 'ORC' and 'orc' map to the same place. A
        // null format throws NullPointerException from toLowerCase.
        String path = getSourceTableHistoryPath(tableId) + "/" + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }
    public static String getSourceTableHistoryPreSwitchHivePath(ObjectId tableId,String format){
        // Uses the same lower-casing of the format as the history Hive path, but under the
        // pre-switch history folder.
        String path = getSourceTableHistoryPreSwitchPath(tableId) + "/" + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableArchivedPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/archived/";
        return checkIfNonNull(path);
    }


    public static String getSourceTableMergedPath(ObjectId tableId){
        // The suffix has no leading '/' and relies on the base path's trailing separator, so base
        // 'hdfs/t1/' gives 'hdfs/t1/merged/'.
        String path = getSourceTableBasePath(tableId) + "merged/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableMergedTempPath(ObjectId tableId){
        // Lives under the table temp folder, not under the merged folder that
        // getSourceTableMergedPath returns.
        String path = getSourceTableTempPath(tableId) + "/merged/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableRestMergedTempPath(ObjectId tableId) {
        // Separate from getSourceTableMergedTempPath: this folder sits directly under the base
        // path instead of under temp.
        String path = getSourceTableBasePath(tableId) + "/merged_temp/";
        return checkIfNonNull(path);

    }

    public static String getSourceTableCDCPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/cdc/";
        return checkIfNonNull(path);
    }

    public static String getSourceRestTableCDCPath(ObjectId tableId) {
        // Like getSourceTableCDCPath, but the suffix has no leading '/', so base 'hdfs/t1/' gives
        // 'hdfs/t1/cdc/'.
        String path = getSourceTableBasePath(tableId) + "cdc/";
        return checkIfNonNull(path);

    }

    public static String getSourceTableTPTPath(ObjectId tableId){
        // Returns the CSV folder in the form used for TPT. A base path that starts with '/' is
        // kept as a plain absolute path; anything else is treated as a URI and rewritten by
        // extractTPTHDFSPath. Either way the result ends in '/', which the TPT temp, full load,
        // CDC and patch helpers build on.
        String path = getSourceTableBasePath(tableId) + "/csv/";

        if(StringUtils.startsWith(path,"/")){
            return addSeparatorIfNotExists(path);
        }
        return extractTPTHDFSPath(path);
    }

    public static String extractTPTHDFSPath(String path){
        //This will handle if path is s3n:// or adl:// or wasb://
        URI uri= URI.create(path);
        String rawPath= uri.getPath();
        String bucket= uri.getAuthority();
        return addSeparatorIfNotExists("/" + bucket + rawPath);
    }

    public static String getSourceTableTPTTempPath(ObjectId tableId){
        // Goes through getSourceTableTPTPath, so it gets the same URI rewriting as the TPT CSV
        // folder.
        String path = getSourceTableTPTPath(tableId) + "/temp/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTPTCDCTimestampPath(ObjectId tableId){
        // Adds a new epoch-millisecond folder under the TPT CDC folder on every call, ending in
        // '/'.
        String path = getSourceTableTPTCDCPath(tableId) + "/" + System.currentTimeMillis();
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTPTFullLoadPath(ObjectId tableId){
        String path = getSourceTableTPTPath(tableId) + "/full/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTPTPathWithTimestamp(ObjectId tableId){
        String path = getSourceTableTPTPath(tableId) + "/" + System.currentTimeMillis();
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableSalesForceBulkPath(ObjectId tableId, String time){
        // The caller supplies the time folder, so repeated calls with the same value return the
        // same path, unlike the currentTimeMillis helpers; the tmp and json variants below work
        // the same way.
        String path = getSourceTableBasePath(tableId) + "/csv/" + time;
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableSalesForceTmpPath(ObjectId tableId,String time){
        String path = getSourceTableBasePath(tableId) + "/tmp/" + time;
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableSalesForceJsonPath(ObjectId tableId,String time){
        String path = getSourceTableBasePath(tableId) + "/json/" + time;
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableRestSampJsonPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/restsample/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableRestDumpDataPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/json_dump/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTPTFullLoadTempPath(ObjectId tableId){
        // Nests 'full' under the TPT temp folder, kept apart from the final full load folder that
        // getSourceTableTPTFullLoadPath builds.
        String path = getSourceTableTPTTempPath(tableId) + "/full/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableTPTCDCPath(ObjectId tableId){
        // Shares the URI rewriting of getSourceTableTPTPath; the timestamp helper above nests a
        // time folder inside it.
        String path = getSourceTableTPTPath(tableId) + "/cdc/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableCDCHivePath(ObjectId tableId,String format){
        // Applies the same lower-casing of the format as the other Hive format helpers, here under
        // the CDC folder.
        String path = getSourceTableCDCPath(tableId) + "/" + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableExportPath(ObjectId tableId){
        // The suffix has no leading '/', so the result is '<base>export/'.
        String path = getSourceTableBasePath(tableId) + "export/";
        return checkIfNonNull(path);
    }


    public static String getSourceTableBCPDataPath(ObjectId tableId){
        String path=getSourceTableBasePath(tableId)+"/bcp_data/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableExportLogPath(ObjectId tableId,ObjectId jobId){
        // Nests one folder per job, named by the ObjectId hex string: '<base>/exportlog/<job
        // id>/'. A null jobId throws NullPointerException.
        String path = getSourceTableBasePath(tableId) + "/exportlog/"+jobId.toString()+"/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableDeletePath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/deletes_data/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableDeleteQueryPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/deletes/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableMergedAvroPath(ObjectId tableId){
        // Both merged format folders, Avro and Parquet, hang off getSourceTableMergedPath, so they
        // move with it.
        String path = getSourceTableMergedPath(tableId) + "/avro/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableMergedParquetPath(ObjectId tableId){
        String path = getSourceTableMergedPath(tableId) + "/parquet/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableMergedHivePath(ObjectId tableId,String format){
        // Builds the general form of the Avro and Parquet helpers above, with the folder taken
        // from the lower-cased format.
        String path = getSourceTableMergedPath(tableId) + "/" + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableSchemaPatchPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/patch/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableSchemaPatchTPTPath(ObjectId tableId){
        // Puts the patch folder under the TPT CSV folder, so non-absolute base paths are rewritten
        // the same way.
        String path = getSourceTableTPTPath(tableId) + "/patch/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableSchemaPatchHivePath(ObjectId tableId,String format){
        String path = getSourceTableSchemaPatchPath(tableId) + "/" + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }

    public static String getCategoricalTableBasePath(ObjectId tableId){
        // Root of the categorical statistics outputs; the frequency, categories and minMaxValues
        // folders below all nest under it inside the table temp folder.
        String path = getSourceTableTempPath(tableId) + "/categorical/";
        return checkIfNonNull(path);
    }

    public static String getCategoricalTableFreqPath(ObjectId tableId){
        String path = getCategoricalTableBasePath(tableId) + "/frequency/";
        return checkIfNonNull(path);
    }

    public static String getCategoricalTableCatPath(ObjectId tableId){
        String path = getCategoricalTableBasePath(tableId) + "/categories/";
        return checkIfNonNull(path);
    }

    public static String getCategoricalTableMinMaxPath(ObjectId tableId){
        String path = getCategoricalTableBasePath(tableId) + "/minMaxValues/";
        return checkIfNonNull(path);
    }

    public static String getFindDuplicatesTableBasePath(ObjectId tableId){
        String path = getSourceTableTempPath(tableId) + "/FindDuplicates/";
        return checkIfNonNull(path);
    }

    public static String getRowCountTableBasePath(ObjectId tableId){
        String path = getSourceTableTempPath(tableId) + "/RowCount/";
        return checkIfNonNull(path);
    }

    public static String getSourceTypeDetectionPath(ObjectId tableId){
        String path = getSourceTableTempPath(tableId) + "/typeDetection/";
        return checkIfNonNull(path);
    }

    public static String getSourceCSVToAvroTempPath(ObjectId tableId){
        // Scratch root for CSV to Avro conversion, with 'out' for data and 'schema' below it.
        String path = getSourceTableTempPath(tableId) + "/csvToAvro/";
        return checkIfNonNull(path);
    }

    public static String getSourceCSVToAvroTempOutputPath(ObjectId tableId){
        String path = getSourceCSVToAvroTempPath(tableId) + "/out/";
        return checkIfNonNull(path);
    }

    public static String getSourceCSVToAvroTempSchemaPath(ObjectId tableId){
        // Has no trailing '/', unlike the output folder next to it.
        String path = getSourceCSVToAvroTempPath(tableId) + "/schema";
        return checkIfNonNull(path);
    }

    //datamodels starts below
    public static String getDWBaseFolder(String dwId){
        // Parses dwId as an ObjectId, which throws IllegalArgumentException for a string that is
        // not a valid id, then reads 'hdfs_path' from the 'datamodels' document. Every data model
        // folder below hangs off this result.
        DBObject dwObject = store.getObjectById("datamodels",new ObjectId(dwId));
        String path = (String)dwObject.get("hdfs_path");
        return addSeparatorIfNotExists(path);
    }

    public static String getDWExportFolder(String dwId) {
        return addSeparatorIfNotExists(getDWBaseFolder(dwId) + "export");
    }

    public static String getDWTempOutputFolder(String dwId) {
        return addSeparatorIfNotExists(getDWBaseFolder(dwId) + "temp");
    }

    public static String getDWSourceFolder(String dwId) {
        return addSeparatorIfNotExists(getDWBaseFolder(dwId) + "datamodels");
    }

    public static String getDWSourceInFolder(String dwId, String dwTableId) {
        // Gives the 'in' folder of one data model table; the three-id overload adds a per-table
        // folder inside it. Base '/dw/' and table 'D1' give '/dw/datamodels/D1/in/'.
        return addSeparatorIfNotExists(getDWSourceFolder(dwId) + dwTableId + '/' + "in");
    }

    public static String getDWSourceInFolder(String dwId, String dwTableId, String tableId) {
        return addSeparatorIfNotExists(getDWSourceFolder(dwId) + dwTableId + '/' + "in" + '/' + tableId);
    }

    public static String getDWSourceOutFolder(String dwId, String dwTableId, String tableId) {
        // Mirrors the three-id input folder, with 'out' in place of 'in'.
        return addSeparatorIfNotExists(getDWSourceFolder(dwId) + dwTableId + '/' + "out" + '/' + tableId);
    }

    public static String getDWTempJoinOutputFolder(String dwId){
        return addSeparatorIfNotExists(getDWBaseFolder(dwId) + "dwjointemp");
    }

    public static String getDWFinalFolder(String dwId){
        return addSeparatorIfNotExists(getDWBaseFolder(dwId) + "orc");
    }

    public static String getDWFinalFlatDWFolder(String dwId){
        // 'flatdw' sits inside the 'orc' folder, so base '/dw/' gives '/dw/orc/flatdw/'.
        return addSeparatorIfNotExists(getDWFinalFolder(dwId) + "flatdw");
    }

    public static String getDWCompositeJoinSortedPath(String dwId,String jobId){
        // Adds a random UUID as the last folder, so every call returns a distinct path even for
        // the same job, and the result has no trailing '/'. Base '/dw/' and job 'J1' give
        // '/dw/temp/sorted/J1/<uuid>'.
        return getDWTempOutputFolder(dwId) + "sorted" + '/' + jobId + '/' + UUID.randomUUID().toString();
    }

    //cubes starts below

    public static String getCubeBasePath(String cubeId){
        DBObject cubeObject = store.getObjectById("cubes",new ObjectId(cubeId));
        // Reads 'hdfs_path' from the cube's nested 'configuration' document instead of from the
        // top level as the table, source and data model lookups do. If 'configuration' is absent,
        // the cast yields null and the next get throws NullPointerException.
        String path = (String)((DBObject)cubeObject.get("configuration")).get("hdfs_path");
        return addSeparatorIfNotExists(path);
    }

    public static String getLogBasedDicitionaryPath(String sourceId) {
        // Reads 'ORACLE_LOGMINER_DICTIONARY_FILE_PATH' through the current job object, with the
        // matching IWConstants value as fallback; the archive log helper below does the same with
        // its own key.
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"ORACLE_LOGMINER_DICTIONARY_FILE_PATH",IWConstants.ORACLE_LOGMINER_DICTIONARY_FILE_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getArchiveLogPath(String sourceId) {
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"ORACLE_ARCHIVE_LOG_PATH",IWConstants.ORACLE_ARCHIVE_LOG_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getCubeStarSchemaPath(String cubeId){
        return addSeparatorIfNotExists(getCubeBasePath(cubeId) + "starschema");
    }

    public static String getCubeTempPath(String cubeId){
        // The literal '/' makes the outer separator check a no-op; the starschema and transform
        // temp folders below nest here.
        return addSeparatorIfNotExists(getCubeBasePath(cubeId) + "temp" + '/');
    }

    public static String getCubeStarSchemaTempPath(String cubeId){
        return addSeparatorIfNotExists(getCubeTempPath(cubeId) + "starschema");
    }

    public static String getCubeTransformationsTempPath(String cubeId){
        return addSeparatorIfNotExists(getCubeTempPath(cubeId) + "transform");
    }

    public static String getSourceBasePath(ObjectId sourceId) {
        // Does the same lookup as getSourceTableBasePath, but against the 'sources' collection.
        DBObject sourceObject = store.getObjectById("sources", sourceId);
        String path = (String) sourceObject.get("hdfs_path");
        return addSeparatorIfNotExists(path);
    }


    public static String getSourceTableJsonBasePath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/json/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableBSONBasePath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/bson/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableBSONFilePath(ObjectId sourceId,ObjectId tableId,String collectionName){
        // Names the file from the current job id and the collection name: '<bson folder><job
        // id>_<collection>.bson'. Repeated runs with the same job id and collection map to the
        // same file.
        String sourceTableBSONFilePath = getSourceTableBSONBasePath(tableId) + IngestionGlobalParams.getJobId() + "_" + collectionName + ".bson";
        return checkIfNonNull(sourceTableBSONFilePath);
    }


    public static String getSourceJSONTempBasePath(ObjectId sourceId) {
        // Puts a temp folder directly under the source, not under any table.
        return addSeparatorIfNotExists(getSourceBasePath(sourceId) + '/' + "temp" + '/');
    }

    public static String getSourceTableXmlBasePath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/xml/";
        return checkIfNonNull(path);
    }

    private static final String getTransformTempFolder(){
        // Private parent of the data model and cube transform folders, placed under the IW temp
        // home instead of under any hdfs_path read from the store.
        return addSeparatorIfNotExists(getIWTempHome() + "transform");
    }

    public static final String getTransformDataModelTempFolder(String datamodelTableId){
        return addSeparatorIfNotExists(getTransformTempFolder() + datamodelTableId);
    }

    public static final String getTransformCubeTempFolder(String cubeId){
        return addSeparatorIfNotExists(getTransformTempFolder() + cubeId);
    }

    public static String getIWBinPath(){
        return addSeparatorIfNotExists(getIWHome() + "bin");
    }

    public static List<String> recursiveListJars(List<String> inputDirs,boolean silent) {
        List<String> jarFiles = Lists.newArrayList();
        for(String dep : inputDirs){
            if(dep.endsWith("jar")){
                jarFiles.add(dep);
            } else if(dep.endsWith("/*")){
                String folder = dep.substring(0,dep.length()-1);
                File[] files = new File(folder).listFiles();
                // listFiles returns null when the folder does not exist or is not a directory, so
                // this guard keeps the loop below from throwing NullPointerException.
                if(files==null){
                    LOGGER.warn("Unable to find files under {}",folder);
                    if(!silent){
                        throw new IWException("Unable to find files under {}" + folder);
                    }else{
                        continue;
                    }

                }
                for(File f:files){
                    // The isFile check drops folders whose names end in 'jar'.
                    if( f.isFile() && f.getAbsolutePath().endsWith("jar")){
                        jarFiles.add(f.getAbsolutePath());
                    }
                }
            }else{
                LOGGER.warn("Invalid dependency "+dep);
                // In silent mode the loop moves straight on to the next entry.
                if(!silent){
                    throw new IWException("Invalid dependency "+dep);
                }

            }
        }
        return jarFiles;
    }

    public static String getSourceTableMergePreSwitchPath(ObjectId tableId){
        String path = getSourceTableBasePath(tableId) + "/merged_pre_switch/";
        return checkIfNonNull(path);
    }

    public static String getSourceTableMergePreSwitchHivePath(ObjectId tableId,String format){
        // Unlike the other format helpers, no '/' is inserted before the format; it relies on the
        // pre-switch folder's trailing '/'.
        String path = getSourceTableMergePreSwitchPath(tableId) + format.toLowerCase()+"/";
        return checkIfNonNull(path);
    }

    public static String getSparkHome(){
        // Returns the constant as is, with no trailing separator added.
        return IWConstants.SPARK_HOME;
    }

    public static String getStreamJobErrorFilePath(String fileName) {
        String basePath =addSeparatorIfNotExists(IWConstants.IW_LOG_BASE_PATH);
        // Builds a log file path, not a folder: log base '/var/log/iw' and name 'job1' give
        // '/var/log/iw/spark/stream/job1_error.log'.
        return basePath + "spark/stream/" + fileName + "_error.log";
    }

    public static String getStreamJobOutputFilePath(String fileName) {
        String basePath =addSeparatorIfNotExists(IWConstants.IW_LOG_BASE_PATH);
        // Uses the same layout as the error log, with the '_out.log' suffix.
        return basePath + "spark/stream/" + fileName + "_out.log";
    }

    public static String getIWLibPath() {
        // The spark_stream, mongodb and shared library folders below all nest under this lib
        // folder.
        String libPath = getIWHome() + "lib/";
        return addSeparatorIfNotExists(libPath);
    }

    public static String getMongoDumpPath( ObjectId sourceId,ObjectId tableId){
        // Nests under IW home by the source and table ObjectId hex strings, so each table gets its
        // own dump folder.
        String MongoDumpPath = getIWHome() + "mongodump/" + sourceId + "/" + tableId + "/";
        return addSeparatorIfNotExists(MongoDumpPath);
    }

    public static String getMongoDumpFilePath(ObjectId sourceId,ObjectId tableId,String collectionName){
        // Uses the same naming as getSourceTableBSONFilePath, but in the dump folder under IW home
        // instead of the table's bson folder.
        String MongoDumpFilePath = getMongoDumpPath(sourceId,tableId) + IngestionGlobalParams.getJobId() + "_" + collectionName + ".bson";
        return checkIfNonNull(MongoDumpFilePath);
    }

    public static String getSparkDependencyLibPath(){
        String path = getIWLibPath() +"spark_stream/";
        return addSeparatorIfNotExists(path);
    }

    public static String getMongoLibPath() {
        String path = getIWLibPath() +"mongodb/";
        return addSeparatorIfNotExists(path);
    }

    public static String getLibSharedPath(){
        String path = getIWLibPath() +"shared/";
        return addSeparatorIfNotExists(path);
    }

    public static String getErrorConfPath(){
        // getIWConfHome already ends in '/', so the extra check leaves it unchanged before the
        // file name is appended.
        return addSeparatorIfNotExists(getIWConfHome()) + "error.conf.properties";
    }

    public static Path getOrCreatePath(String pathString, FileSystem fs) throws IOException {
        // Creates the directory, including parents, only when it is absent, and returns the Path
        // either way. The boolean from mkdirs is ignored, and IOException from either call
        // propagates to the caller.
        Path path = new Path(pathString);
        if(!fs.exists(path)){
            fs.mkdirs(path);
        }
        return path;
    }
    public static final String getEngineScriptPath(){
        // The SQData engine script, procfile, lstfile and rptfile folders all use the same lookup:
        // a job-object key with an IWConstants fallback, then a trailing '/'.
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"engine_script_path",IWConstants.SQDATA_ENGINE_SCRIPT_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getEngineProcScriptPath() {
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"engine_procfile_path",IWConstants.SQDATA_ENGINE_PROCFILE_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getEngineLstFilePath() {
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"engine_lstfile_path",IWConstants.SQDATA_ENGINE_LSTFILE_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getEngineRptFilePath() {
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"engine_rptfile_path",IWConstants.SQDATA_ENGINE_RPTFILE_PATH);
        return addSeparatorIfNotExists(path);
    }

    public static String getSqdataDDLPath(String sourceId) {
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"sqdata_ddl_path",IWConstants.SQDATA_DDLS_PATH);
        // Adds the source id as a final folder after the configured root: '/ddl' and 'S1' give
        // '/ddl/S1/'.
        return addSeparatorIfNotExists(path) + sourceId + "/";
    }
    public static String getSourceTableSqdataCDCPath(ObjectId tableId) {
        // Calls getSourceTableSqdataPath, so it inherits its URI rewriting for base paths that are
        // not absolute.
        String path = getSourceTableSqdataPath(tableId) + "/cdc/";
        return addSeparatorIfNotExists(path);
    }

    public static String getSourceTableSqdataPath(ObjectId tableId){
        // Branches like getSourceTableTPTPath, but for the json folder: an absolute base path is
        // kept, and any other is rewritten by extractTPTHDFSPath.
        String path = getSourceTableBasePath(tableId) + "/json/";
        if(StringUtils.startsWith(path,"/")){
            return addSeparatorIfNotExists(path);
        }
        return extractTPTHDFSPath(path);
    }

    public static String getSourceTableSqdataCDCTimestampPath(ObjectId tableId){
        // Adds a new epoch-millisecond folder on each call, ending in '/'.
        String path = getSourceTableSqdataCDCPath(tableId) + "/" + System.currentTimeMillis();
        return addSeparatorIfNotExists(path);
    }

    public static String getTargetDataPathForSqdataTable(String id,String timestamp){
        String path = IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(),"sqdata_data_dump_path",IWConstants.SQDATA_DATA_DUMP_PATH);
        // The inner call ensures the configured root ends in '/' before the id is appended, and
        // the outer call closes the timestamp folder: '/dump', 't1' and '123' give
        // '/dump/t1/123/'.
        return addSeparatorIfNotExists(addSeparatorIfNotExists(path) + id + "/" + timestamp);
    }

}
