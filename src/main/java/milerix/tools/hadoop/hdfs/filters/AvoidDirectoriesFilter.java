/*
 * Path filter that passes every regular file but lets a directory through only when it is itself
 * one of the job's input paths, so subdirectories met while listing inputs are dropped. setConf
 * must run with a non-null configuration before accept: it refuses recursive input listing, picks
 * the file system of the first input path (or the default one when there are none) and stores the
 * input paths as a set. accept then asks that file system about each candidate.
 * setAvoidDirectoriesFilter only raises the flag that MultiPathFilter checks.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a file path filter which is used to skip directories while adding directories list to the Job.
 *
 */
public class AvoidDirectoriesFilter 
					extends Configured implements PathFilter {
	private Set<Path> all_inputPaths;
	private FileSystem fs;

	private static Logger logger = LoggerFactory.getLogger(AvoidDirectoriesFilter.class.getName());

	public AvoidDirectoriesFilter(){
		logger.info("Creating " + getClass().toString() + " .");
	}

	@Override
	public void setConf(Configuration conf) {
		if (conf != null) {
			boolean recursive = getInputDirRecursive(conf);
			// setConf throws whenever the recursive flag is true, so the flag must stay false (its
			// default) when this filter is enabled.
			if(recursive){
				throw new IWException("Cant apply " + getClass().getName() + " filter witn input directories recursive as true.");
			}
			Path[] paths = FilterUtils.getInputPaths(conf);
			try {
				// This first result is always replaced by one of the two branches below.
				fs = FileSystem.get(conf);
	            if(paths.length != 0){
	                fs = paths[0].getFileSystem(conf);
	            }else{
	                fs = FileSystem.get(conf);
	            }
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			all_inputPaths = Sets.newHashSet(paths);
		}
	}

	@Override
	public boolean accept(Path path) {
		try {
			// && binds tighter than ||, so any file passes and a directory passes only on an exact
			// Path match with an input; e.g. with input /in, both /in/a.txt and /in pass while
			// /in/sub is excluded, as is a path that does not exist.
			if(fs.isFile(path) || fs.isDirectory(path) && all_inputPaths.contains(path)){
				logger.info("Including " + path.toString());
				return true;
			}
		} catch (IOException e) {
			throw new IWException(e);
		}
		logger.info("Excluding " + path.toString());
		return false;
	}

	public static void setAvoidDirectoriesFilter(Job job) {
		job.getConfiguration().setBoolean("avoid.dir.filter.set", true);
	}

	public static boolean getInputDirRecursive(Configuration conf) {
		return conf.getBoolean("mapreduce.input.fileinputformat.input.dir.recursive", false);
	}
}
