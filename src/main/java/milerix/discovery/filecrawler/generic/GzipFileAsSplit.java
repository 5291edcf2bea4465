/*
 * A FileSplit covering a whole file from offset 0 with no preferred hosts. The no-argument
 * constructor makes an empty split for readFields to fill.
 */
package milerix.discovery.filecrawler.generic;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class GzipFileAsSplit extends FileSplit {
    public GzipFileAsSplit(Path file, long length) {
        super(file, 0, length, (String []) null);
    }

    GzipFileAsSplit() {
        super(null, 0, 0, (String []) null);
    }
}
