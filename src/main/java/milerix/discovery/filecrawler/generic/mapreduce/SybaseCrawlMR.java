/*
 * Runs a MapReduce crawl that reads its input through SybaseInputFormat and, during job setup,
 * loads the table's Hive schema and puts it into the job configuration. The fields used here
 * (tableId, formatUtils, outputFs, typeInfoSchema) are inherited from MRCrawler, and the schema is
 * stored in typeInfoSchema before it is written to the configuration.
 */
package milerix.discovery.filecrawler.generic.mapreduce;

import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.inputformat.oracle.SybaseInputFormat;
import milerix.tools.filecrawler.generic.mapreduce.MRCrawler;
import milerix.tools.utils.IWPathUtil;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;

public class SybaseCrawlMR extends MRCrawler {

    private Class<? extends InputFormat<LongWritable,Object>> inputFormat = SybaseInputFormat.class;


    public SybaseCrawlMR(String srcDir, String targetDir, DBObject tableObjectFromJob, DBObject sourceObj, String mongoJobId, String jobName, boolean deleteSource, boolean encodePrimaryPartition) {
        super(srcDir, targetDir, tableObjectFromJob, sourceObj, mongoJobId, jobName, deleteSource, encodePrimaryPartition);
    }

    @Override
    protected void configureInputFormatDetails(Job job) {
        job.setInputFormatClass(inputFormat);
    }


    @Override
    protected void configureHiveSchema(Job job){
        // The schema is read from the table's merged Hive path for the current format name.
        String dataPath = IWPathUtil.getSourceTableMergedHivePath(tableId, formatUtils.getFormatName());
        try {
            typeInfoSchema = formatUtils.getHiveSchema(new Path(dataPath), this.outputFs, this.tableId);
        } catch (IOException e) {
            // This hook declares no checked exceptions, so the IOException is rewrapped in the
            // unchecked IWException.
            throw new IWException(e);
        }
        System.out.println("TypeInfo Schema : "+ typeInfoSchema.toString());
        // The format name and schema string travel in the job configuration so every task of the
        // job can see them.
        job.getConfiguration().set("milerix.serial.format",formatUtils.getFormatName());
        job.getConfiguration().set("hive.schema.string",typeInfoSchema.toString());
    }

}
