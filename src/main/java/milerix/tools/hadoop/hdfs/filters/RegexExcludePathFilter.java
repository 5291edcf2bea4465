/*
 * Path filter that drops files whose full path string matches the regex stored under
 * exclude.path.filter, while every directory passes. setExcludeFilter stores the regex and raises
 * the flag MultiPathFilter reads. setConf later reads the regex back and keeps the file system of
 * the first input path, or the default one when there are no inputs. accept first asks that file
 * system whether the path is a directory and only then applies the pattern.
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
 * This is a file path filter which is used to exclude files from the Job based on regex.
 * All files matching the regex are excluded.
 */
public class RegexExcludePathFilter 
					extends Configured implements PathFilter {
	private String regex;

	private static Logger logger = LoggerFactory.getLogger(RegexExcludePathFilter.class.getName());
	FileSystem fs;
	public RegexExcludePathFilter(){
		logger.info("Creating " + getClass().toString() + " .");
	}

	@Override
	public void setConf(Configuration conf) {
		if (conf != null) {
			regex = conf.get("exclude.path.filter");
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
		logger.info("regex set to " + regex);
	}

    @Override
    public boolean accept(Path path) {
        try {
            // fs is only set by setConf with a non-null configuration, so this call needs that to
            // have happened first.
            if(fs.isDirectory(path)){
                logger.info("Including " + path.toString());
                return true;
            }
        } catch (IOException e) {
            throw new IWException(e);
        }
        boolean match = path.toString().matches(regex);
        if(match){
            logger.info("Excluding " + path.toString());
        }else{
            logger.info("Including " + path.toString());
        }
        return !match;
    }

	public static void setExcludeFilter(Job job, String excludeRegex) {
		job.getConfiguration().set("exclude.path.filter", excludeRegex);
		job.getConfiguration().setBoolean("exclude.path.filter.set", true);
	}

}
