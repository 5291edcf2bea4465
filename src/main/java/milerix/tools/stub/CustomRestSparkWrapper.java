/*
 * Runs a custom REST crawl for a job. It loads the job and its params and puts the job and source
 * into IngestionGlobalParams. Then, for each table in the params, it loads the table record, gets
 * an implementation class from the source's extension jars, and calls crawlData with the table's
 * base URLs. crawl runs main and then reads the static updateJobStatusIntValue flag, so its result
 * reflects only the latest run in the process.
 */
package milerix.tools.stub;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.job.Job;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomRestSparkWrapper {

    DBObject jobObj;

    String jobId;

    String sourceId;

    DBObject params;

    FileSystem fileSystem;
    /**
     * Shared by all instances: iterateTableGroup sets it to 0 at the start and to 1 on any caught
     * error, so 1 means at least one table or the setup failed.
     */
    private static int updateJobStatusIntValue;
    private static final Logger LOGGER = LoggerFactory.getLogger(GenericRestSparkWrapper.class.getName());

    public static final String SOURCE                                   = "source";
    private static final String INGESTION_CONFIGURATION_KEY             = "ingestion_configuration";
    private static final String PARTITION_KEY                           = "partition_key";
    private static final String PRIMARY_PARTITION_NAME_KEY              = "partition_key_column";
    private static final String HDFS_PATH_KEY = "hdfs_path", HIVE_TABLE_NAME_KEY = "hive_table_name", HIVE_SCHEMA_NAME_KEY = "hive_schema";

    /**
     * Order matters: the source id comes from the job's params, and IngestionGlobalParams gets the
     * job and source ids before it loads the job and source objects that later steps, such as
     * ExtensionWrapper, read back.
     */
    private void initializeBaseParams(String jobId){
        this.jobId = jobId;
        jobObj = CrawlHelper.getJobObject(jobId);
        params = CrawlHelper.getParams(jobObj);
        sourceId = getSourceId(params);
        IngestionGlobalParams.setParams(jobId,sourceId);
        IngestionGlobalParams.setJobObject();
        IngestionGlobalParams.setSourceObj();
    }

    private String getSourceId(DBObject params){
        if (params.containsField(SOURCE)){
            return (String) params.get(SOURCE);
        }else {
            // Propagates out of main and crawl rather than becoming a false result, and the status
            // flag is not touched by this run.
            throw new AssertionError("source for job is not specified");
        }
    }

    public static boolean crawl(String jobId){
        ProgressUtil.addToJobSummary(jobId,"Running Spark code");
        main(new String []{jobId});
        // A value of 1 means some table failed, so crawl returns false; any other value yields
        // true.
        if(updateJobStatusIntValue == 1)
            return false;
        else
            return true;
    }

    public static void main(String []args){
            IWUtil.registerForShutDown(10);
            String jobId = args[0];
            Job job = new Job(jobId);
            CustomRestSparkWrapper wrapper = new CustomRestSparkWrapper();
            wrapper.initializeBaseParams(jobId);
            wrapper.iterateTableGroup(wrapper.params);
    }

    public void iterateTableGroup(DBObject params){
        // Reset on each run so a failure from an earlier job in the same process does not carry
        // into this result.
        updateJobStatusIntValue = 0;
        try{
            String jobTypeString = "full_load";
            ExtensionWrapper wrapper = new ExtensionWrapper(IngestionGlobalParams.getSourceObj());
            BasicDBList tableGroupList = (BasicDBList) params.get("tables");
            for (Object tableObj : tableGroupList) {
                DBObject paramTableObject = (DBObject) tableObj;
                String tableId = paramTableObject.get("_id").toString();
                // Each table has its own try, so a failing table is logged and marks the run
                // failed while the remaining tables are still crawled.
                try{
                    DBObject tableObject = store.getObjectById("tables",new ObjectId(tableId));
                    // Builds a new class loader, installs it on the thread for every table, and
                    // returns null when the source has no extension_id.
                    Class implClass = wrapper.getClassFromJar();
                    List<String> urlList = getBaseUrlFromTableObj(tableObject);
                    CustomRestExecutor restimplInstance = (CustomRestExecutor) implClass.newInstance();
                    restimplInstance.crawlData(urlList,null,tableId,false);
                }catch (Exception e){
                    LOGGER.error("Error while crawling table " + tableId + " for job " + jobId, e);
                    updateJobStatusIntValue = 1;
                }
            }
        }catch (Exception e){
            LOGGER.error("Error while crawling tables for job " + jobId, e);
            updateJobStatusIntValue = 1;
        }
    }

    /**
     * Returns each entry of ingestion_configuration.rest_crawl_configuration.base_url_group as a
     * string, in order, or an empty list when rest_crawl_configuration is absent; the table must
     * have an ingestion_configuration.
     */
    public List<String> getBaseUrlFromTableObj(DBObject tableObject){
        List<String> urlList = new ArrayList<>();
        DBObject ingestionConf = (DBObject) tableObject.get(INGESTION_CONFIGURATION_KEY);
        if(ingestionConf.containsField("rest_crawl_configuration")){
            DBObject restConf = (DBObject) ingestionConf.get("rest_crawl_configuration");
            BasicDBList urlCollection = (BasicDBList) restConf.get("base_url_group");
            for (Object object : urlCollection) {
                urlList.add(object.toString());
            }
        }
        return urlList;
    }
}
