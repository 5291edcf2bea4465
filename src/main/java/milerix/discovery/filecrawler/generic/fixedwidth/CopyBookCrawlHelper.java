/*
 * Every override here either returns null or returns without doing anything. A job configured
 * through this helper gets no input format, no HDFS source path, no table base path and no job
 * settings. Type detection and sampling produce nothing, and unlike the fixed-width helper they
 * raise no exception.
 */
package milerix.discovery.filecrawler.generic.fixedwidth;

import com.mongodb.DBObject;

import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.filecrawler.generic.typedetection.Datatype;

import java.util.Map;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;

public class CopyBookCrawlHelper extends CrawlHelper {

    @Override
    public Map<String, Datatype> detectTypes(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {
        return null;
    }

    @Override
    public void getSampleData(DBObject tableObj, FileSystem inputFs, FileSystem outputFs, String sourceBasePath, String hostType, DBObject sourceObj) {

    }

    @Override
    public void configureMr(DBObject tableObj, DBObject sourceObj, Job job) {

    }

    @Override
    public String getHDFSSourcePath(DBObject tableObj) {
        return null;
    }

    @Override
    public Class<? extends InputFormat> getInputFormat() {
        return null;
    }

    @Override
    public void configureHDFSBasePathForTable(DBObject tableObj, Job job) {

    }
}
