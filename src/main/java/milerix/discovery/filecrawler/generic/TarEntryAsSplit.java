/*
 * A FileSplit naming one entry inside a tar archive: a byte range of the archive plus the entry's
 * path, which is serialized after the base split fields. The two-argument constructor covers the
 * archive from offset 0 and leaves the entry path null.
 */
package milerix.discovery.filecrawler.generic;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class TarEntryAsSplit extends FileSplit {
    private String entryPath;

    TarEntryAsSplit() {
        super(null, 0, 0, (String []) null);
    }

    public TarEntryAsSplit(Path file, String entryPath, long offset, long length) {
        super(file, offset, length, (String []) null);
        this.entryPath = entryPath;
    }

    public TarEntryAsSplit(Path file, long length) {
        super(file, 0, length, (String []) null);
    }

    public String getEntryPath() {
        return entryPath;
    }


    @Override
    public void write(DataOutput out) throws IOException {
        super.write(out);
        // A null entry path is written as an empty string, so after a round trip through
        // readFields it comes back as "" and not null.
        WritableUtils.writeString(out, entryPath == null ? "" : entryPath);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        super.readFields(in);
        // Must read in the order write wrote, base split fields first and then the entry path.
        entryPath = WritableUtils.readString(in);
    }
}
