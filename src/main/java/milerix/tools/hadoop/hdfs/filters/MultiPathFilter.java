/*
 * Combines the other filters in this package into one PathFilter that accepts a path only when
 * every enabled filter accepts it. setConf reads four boolean flags, each raised by the static
 * setter on the matching filter, then creates and configures one instance per raised flag.
 * Instances are appended in a fixed order: include regex, exclude regex, specified paths,
 * directories. accept walks that list and stops at the first rejection, so later filters are not
 * consulted for that path.
 */
package milerix.tools.hadoop.hdfs.filters;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composite filter for various path filters which can be set up.
 *
 */
public class MultiPathFilter extends Configured implements PathFilter{

    private List<PathFilter> filters;

    private static Logger logger = LoggerFactory.getLogger(MultiPathFilter.class.getName());

    public MultiPathFilter(){
        logger.info("Creating " + getClass().toString() + " .");
        this.filters = new ArrayList<PathFilter>();
    }

    @Override
    public void setConf(Configuration conf) {
        // Each call appends to the existing list rather than replacing it; with a null
        // configuration the list stays as it was.
        if (conf != null) {
            if(conf.getBoolean("include.path.filter.set", false)){
                RegexIncludePathFilter filter = new RegexIncludePathFilter();
                filter.setConf(conf);
                filters.add(filter);
            }
            if(conf.getBoolean("exclude.path.filter.set", false)){
                RegexExcludePathFilter filter = new RegexExcludePathFilter();
                filter.setConf(conf);
                filters.add(filter);
            }
            if(conf.getBoolean("avoid.specific.path.filter.set", false)){
                AvoidSpecifiedPathsFilter filter = new AvoidSpecifiedPathsFilter();
                filter.setConf(conf);
                filters.add(filter);
            }
            if(conf.getBoolean("avoid.dir.filter.set", false)){
                AvoidDirectoriesFilter filter = new AvoidDirectoriesFilter();
                filter.setConf(conf);
                filters.add(filter);
            }
        }
    }

    @Override
    public boolean accept(Path path) {
        // With no flag set the list is empty and every path passes; an IWException thrown by a
        // filter's file system check propagates out of this loop.
        for(PathFilter filter : filters){
            if(!filter.accept(path)){
            	return false;
            }
        }
        return true;
    }
}
