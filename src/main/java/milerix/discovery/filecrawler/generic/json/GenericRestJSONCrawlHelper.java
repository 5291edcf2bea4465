/*
 * Adapts the JSON crawl helper to stored REST responses. Schema detection and sampling are refused
 * with exceptions. Table data is read from a per-table REST dump location. The MapReduce job is
 * always set to read each file as a single JSON record, decoded as UTF-8.
 */
package milerix.discovery.filecrawler.generic.json;

import com.mongodb.DBObject;

import milerix.discovery.filecrawler.generic.json.inputformat.WholeFileRecordReader;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.filecrawler.generic.typedetection.Datatype;
import milerix.tools.utils.IWPathUtil;

import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.bson.types.ObjectId;

public class GenericRestJSONCrawlHelper extends JSONCrawlHelper {


    /**
     * The scope is stored by the parent, but the configureMr override below never consults it.
     */
    public GenericRestJSONCrawlHelper(String scope) {
        super(scope);
    }

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs,
                                             String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new IWException("Generic Rest schema crawl is a rest call. QueryService should be used");
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        throw new UnsupportedOperationException("sample data is not required for Generic Rest responses");
    }

    @Override
    public String getTablePath(DBObject tableObj, String sourceBasePath, FileSystem inputFs, FileSystem outputFs) {
        // The id is turned into text and rebuilt as an ObjectId, so it must be a valid
        // 24-hex-character id. The prefix is then put in front of that table's dump path.
        String tableId = tableObj.get("_id").toString();
        return IWConstants.IW_PREFIX+ IWPathUtil.getSourceTableRestDumpDataPath(new ObjectId(tableId));
    }

    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job mrJob) {
        // Unlike the parent, this ignores both the scope and the connection encoding: whole-file
        // reading and UTF-8 are fixed for REST dumps.
        mrJob.getConfiguration().setBoolean("whole.file", true);
        mrJob.getConfiguration().setClass("record.reader.class", WholeFileRecordReader.class, RecordReader.class);
        mrJob.getConfiguration().set("file.parser", "GSON");
        mrJob.getConfiguration().set("file.type", "JSON");
        mrJob.getConfiguration().set("text.input.encoding", "UTF-8");
    }
}
