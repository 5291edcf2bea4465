/*
 * Path filter that rejects any path named in the comma-separated mapreduce.input.filter.paths
 * setting and accepts everything else. setConf parses that list into a set of Paths once, so
 * accept is only a set lookup on exact Path equality, with no prefix or pattern matching. setConf
 * also resolves a file system from the first input path, or the default one when there are none.
 * setAvoidSpecifiedPathsFilter only raises the flag that MultiPathFilter reads to add this filter.
 */
package milerix.tools.hadoop.hdfs.filters;

import com.google.common.collect.Sets;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a file path filter which is used to skip any Job data files added specifically for coordination.
 */
public class AvoidSpecifiedPathsFilter 
					extends Configured implements PathFilter {
    public static final String FILTER_PATH = "mapreduce.input.filter.paths";
    
	private Set<Path> pathsToAvoid;
	private FileSystem fs;

	private static Logger logger = LoggerFactory.getLogger(AvoidSpecifiedPathsFilter.class.getName());

	public AvoidSpecifiedPathsFilter(){
		logger.info("Creating " + getClass().toString() + " .");
	}

	@Override
	public void setConf(Configuration conf) {
		if (conf != null) {
			// A null configuration leaves pathsToAvoid unset, so accept must not be called before
			// setConf gets a real one.
			Path[] paths = getPathsToAvoid(conf);
			pathsToAvoid = Sets.newHashSet(paths);
	        Path[] inputPaths = FilterUtils.getInputPaths(conf);
	        try {
                if(inputPaths.length != 0){
                    fs = inputPaths[0].getFileSystem(conf);
                }else{
                    fs = FileSystem.get(conf);
                }
            } catch (IOException e) {
                throw new IWException(e);
            }
		}
	}

	@Override
	public boolean accept(Path path) {
		if(pathsToAvoid.contains(path)){
			logger.info("Excluding " + path.toString() + " as it is already crawled or is a control file.");
			return false;
		}
		logger.info("Including " + path.toString());
		return true;
	}

	public static void setAvoidSpecifiedPathsFilter(Job job) {
		job.getConfiguration().setBoolean("avoid.specific.path.filter.set", true);
	}
	
	public static Path[] getPathsToAvoid(Configuration conf) {
        // An unset property becomes an empty string, which splits to no entries, so the result is
        // an empty array and nothing is avoided.
        String dirs = conf.get(FILTER_PATH, "");
        // Hadoop's split breaks on commas but skips backslash-escaped ones, and unEscapeString
        // then removes the backslashes, so a path containing a comma must be written with it
        // escaped.
        String [] list = StringUtils.split(dirs);
        Path[] result = new Path[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = new Path(StringUtils.unEscapeString(list[i]));
        }
        return result;
	}

	public static boolean getInputDirRecursive(Configuration conf) {
		return conf.getBoolean("mapreduce.input.fileinputformat.input.dir.recursive", false);
	}
}
