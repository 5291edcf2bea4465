/*
 * Path filter that keeps only files whose full path string matches the regex under
 * include.path.filter, while directories always pass. setIncludeFilter writes the regex and the
 * flag MultiPathFilter checks. setConf reads the regex back and keeps a file system from the first
 * input path, or the default one. accept needs that file system's Configuration, so setConf must
 * have run with a non-null configuration first.
 */
package milerix.tools.hadoop.hdfs.filters;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a file path filter which is used to include files for the Job based on regex.
 */
public class RegexIncludePathFilter 
					extends Configured implements PathFilter {
	private String regex;

	private static Logger logger = LoggerFactory.getLogger(RegexIncludePathFilter.class.getName());
	FileSystem fs;
	public RegexIncludePathFilter(){
		logger.info("Creating " + getClass().toString() + " .");
	}

	@Override
	public void setConf(Configuration conf) {
		if (conf != null) {
			regex = conf.get("include.path.filter");
            Path[] paths = FilterUtils.getInputPaths(conf);
            try {
                fs = FileSystem.get(conf);
                if(paths.length != 0){
                    fs = paths[0].getFileSystem(conf);
                }else{
                    fs = FileSystem.get(conf);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
		}
		logger.info("include regex set to " + regex);
	}

    @Override
    public boolean accept(Path path) {
        try {
            // The file system is resolved from the candidate path itself, with only the kept one's
            // Configuration reused, so a path on another file system is checked there.
            if(path.getFileSystem(fs.getConf()).isDirectory(path)){
                logger.info("Including " + path.toString());
                return true;
            }
        } catch (IOException e) {
            throw new IWException(e);
        }
        boolean match = path.toString().matches(regex);
        if(match){
            logger.info("Including " + path.toString());
        }else{
            logger.info("Excluding " + path.toString());
        }
        return match;
    }

	public static void setIncludeFilter(Job job, String includeRegex) {
		job.getConfiguration().set("include.path.filter", includeRegex);
                job.getConfiguration().setBoolean("include.path.filter.set", true);
	}

}
