/*
 * Reads the job's input directories back from the configuration as paths.
 */
package milerix.tools.hadoop.hdfs.filters;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.StringUtils;

public class FilterUtils {

	public static Path[] getInputPaths(Configuration conf) {
        String dirs = conf.get(FileInputFormat.INPUT_DIR, "");
        // split breaks the string only at unescaped commas, so an escaped comma in a name survives
        // until unEscapeString restores it.
        String [] list = StringUtils.split(dirs);
        Path[] result = new Path[list.length];
        for (int i = 0; i < list.length; i++) {
            result[i] = new Path(StringUtils.unEscapeString(list[i]));
        }
        return result;
	}
}
