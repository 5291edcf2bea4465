/*
 * Copies the result rows of a set of Salesforce Bulk API query batches into one HDFS file per
 * thread. The constructor creates the output file at once, so it exists before call() runs. call()
 * then handles the batches in array order. For each batch, processBatch polls until the batch
 * settles, and writeToFile streams every result set into that single output stream. The
 * isFirstLine flag is shared by writeToFile and flushLines, so only the first written block starts
 * without a newline and keeps its header row. The stream is closed when call() ends, so each
 * instance can be run only once.
 */
package milerix.discovery.filecrawler.salesforce;

import com.mongodb.DBObject;
import com.sforce.async.BatchInfo;
import com.sforce.async.BatchStateEnum;
import com.sforce.async.BulkConnection;
import com.sforce.async.JobInfo;
import com.sforce.async.QueryResultList;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.bson.types.ObjectId;

public class SalesForceWriteThread implements Callable<Boolean> {

    private static final Logger LOG = Logger.getLogger(SalesForceWriteThread.class);

    private Integer id;
    private BatchInfo[] bListInfo;
    private int numberOfRetries;
    private BulkConnection bulkConnection;
    private JobInfo job;
    private int sleepTime;
    private DBObject tableObj;
    private FileSystem outputFs;
    private FSDataOutputStream outputStream;
    private Path hdfsWritePath;
    private ObjectId tableId;
    private String tableName;
    private Integer flushAfterLines;
    /**
     * Stays true until the first flush. While true, result headers are kept and no leading newline
     * is written.
     */
    private Boolean isFirstLine = true;

    public Integer getId() {
        return id;
    }

    public BatchInfo[] getbListInfo() {
        return bListInfo;
    }

    public int getNumberOfRetries() {
        return numberOfRetries;
    }

    public BulkConnection getBulkConnection() {
        return bulkConnection;
    }

    public JobInfo getJob() {
        return job;
    }

    public int getSleepTime() {
        return sleepTime;
    }

    public DBObject getTableObj() {
        return tableObj;
    }

    public FileSystem getOutputFs() {
        return outputFs;
    }

    public FSDataOutputStream getOutputStream() {
        return outputStream;
    }

    public Path getHdfsWritePath() {
        return hdfsWritePath;
    }

    public String getFileName() {
        return id.toString();
    }

    /**
     * Opens the output file here, and call() closes it in its finally block. An instance whose
     * call() never runs leaves the stream open. The per-table flush size falls back to 1000 rows
     * when SALESFORCE_BULK_FLUSH_TO_HDFS_ROWS is not set.
     */
    public SalesForceWriteThread(Integer id, BatchInfo[] bListInfo, BulkConnection bulkConnection, JobInfo job, int numberOfRetries, int sleepTime, DBObject tableObj, Path hdfsWritePathFolder, FileSystem outputFs) throws Exception {
        LOG.info("Creating SalesForce thread with id : " + id);
        this.id = id;
        this.bListInfo = bListInfo;
        this.bulkConnection = bulkConnection;
        this.job = job;
        this.numberOfRetries = numberOfRetries;
        this.sleepTime = sleepTime;
        this.tableObj = tableObj;
        this.outputFs = outputFs;
        // The file is named after the thread id, so threads with distinct ids write to distinct
        // files in the same folder.
        this.hdfsWritePath = new Path(hdfsWritePathFolder + "/" + getFileName());
        this.outputStream = outputFs.create(hdfsWritePath);
        this.tableId = (ObjectId) tableObj.get("_id");
        this.tableName = (String) tableObj.get("origTableName");
        this.flushAfterLines = IngestionConfig.getIntFromTable(IngestionGlobalParams.getJobObject(),
                tableId.toString(), "SALESFORCE_BULK_FLUSH_TO_HDFS_ROWS", 1000);
    }

    @Override
    public Boolean call() throws Exception {
        try{
            LOG.info("Starting SalesForce thread with id : " + id);
            // Batches are written strictly in array order into the one stream. A failure in any
            // batch stops the loop and propagates out of call().
            for (int i = 0; i < bListInfo.length; i++) {
                BatchInfo info = bListInfo[i];
                LOG.info("Processing following batch for table : "+tableName+" ---> " + info.getId());

                String[] queryResults = processBatch(info);

                writeToFile(info, queryResults);
            }
            LOG.info("Successfully written results of thread "+id + " into hdfs temporary location for table : "+tableName);
            return true;
        } finally {
            outputStream.close();
        }
    }

    /**
     * Returns the result ids of a completed batch, or null for a batch in the NotProcessed state.
     * Polling is capped at numberOfRetries + 1 status checks, with sleepTime milliseconds between
     * them. For example, numberOfRetries = 3 allows 4 checks, and it throws on the 4th if the
     * batch is still pending.
     */
    private String[] processBatch(BatchInfo info) throws Exception {
        String[] queryResults = null;
        for (int j = 0; j <= numberOfRetries; j++) {
            // Status is re-fetched from the server on each pass, because the BatchInfo passed in
            // is only a snapshot.
            info = bulkConnection.getBatchInfo(job.getId(), info.getId());
            if (info.getState() == BatchStateEnum.Completed) {
                LOG.info("batch completed --------> " + info);
                QueryResultList list = bulkConnection.getQueryResultList(job.getId(), info.getId());
                queryResults = list.getResult();
                break;
            } else if (info.getState() == BatchStateEnum.Failed) {
                LOG.error("batch failed -------> " + info);
                throw new IWException("Bulk connection batch failed for table : "+tableName);
            } else if (info.getState() == BatchStateEnum.NotProcessed) {
                LOG.info("batch " + info.getId() + " not processed");
                break;
            } else {
                LOG.info("waiting on batch " + info.getId()  +" in thread : "+id+" of table : "+tableName);
                // The limit check comes before the sleep, so there is no wasted wait after the
                // final check.
                if(j == numberOfRetries){
                    LOG.info(j+"number of retries reached for batch : "+info.getId()+ " in thread : "+id + " of table : "+tableName);
                    throw new IWException("Bulk connection batch max retries reached for batch : "+info.getId()+ " in thread : "+id + " of table : "+tableName);
                }
                Thread.sleep(sleepTime);
            }
        }
        return queryResults;
    }

    /**
     * Writes each result set line by line and skips empty lines. Rows are flushed in chunks of
     * flushAfterLines, and any remainder is flushed at the end of each result set. A null result
     * list writes nothing.
     */
    private void writeToFile(BatchInfo info, String[] queryResults) throws Exception {
        List<String> lines = new ArrayList<>();
        if(queryResults == null){
            return;
        }
        LOG.info("Beginning write of SalesForce batch info " +info.getId()+ " for table : "+tableName+" into hdfs");
        for (String resultId : queryResults) {
            LOG.info("resultId----- " + resultId + " for thread : "+id+" for batch : "+info.getId());
            InputStream in = bulkConnection.getQueryResultStream(job.getId(), info.getId(), resultId);
            BufferedReader read = new BufferedReader(new InputStreamReader(in));
            try {
            // only the first written result keeps its header line
            if(!isFirstLine){
                read.readLine();
            }
            String line;
            while ((line = read.readLine()) != null) {
                if (line.length() > 0) {
                    line.trim();
                    lines.add(line);
                    if(lines.size() >= flushAfterLines){
                        flushLines(lines);
                        lines = new ArrayList<>();
                    }
                }
            }
            if(!lines.isEmpty()){
                flushLines(lines);
                lines = new ArrayList<>();
            }
            } finally {
                read.close();
            }
        }
        LOG.info("batch "+info.getId() + " in thread "+ id +" for table : "+tableName+" successfully flushed to HDFS location : "+hdfsWritePath);
    }

    /**
     * Lines are joined with newlines, and every block after the first is prefixed with one. With a
     * chunk size of 2 and rows a, b, c, the writes are "a\nb" then "\nc", giving "a\nb\nc" with no
     * trailing newline.
     */
    private void flushLines(List<String> lines) throws Exception {
        String flushString;
        if(isFirstLine){
            flushString = StringUtils.join(lines, "\n");
            isFirstLine = false;
        } else{
            flushString = "\n" + StringUtils.join(lines, "\n");
        }
        // The rows are written as UTF-8 bytes.
        outputStream.write(flushString.getBytes(StandardCharsets.UTF_8));
    }
}
