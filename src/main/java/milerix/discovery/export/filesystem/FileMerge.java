/*
 * Merges the plain files directly under a source directory into one destination file, can write a
 * separator string after each file, and can delete the source directory afterward.
 */
package milerix.discovery.export.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;

/**
 * Concatenates the files of a directory, in file-name order, into one file (what Hadoop 2's
 * FileUtil.copyMerge did). A directory as dstFile gets a new file named after srcDir inside it.
 */
public class FileMerge {

    public static boolean copyMerge(FileSystem srcFS, Path srcDir, FileSystem dstFS, Path dstFile,
                                    boolean deleteSource, Configuration conf, String addString) throws IOException {
        // A source that is not a directory returns false before the destination is created or
        // touched.
        if (!srcFS.getFileStatus(srcDir).isDirectory()) {
            return false;
        }
        if (dstFS.exists(dstFile) && dstFS.getFileStatus(dstFile).isDirectory()) {
            dstFile = new Path(dstFile, srcDir.getName());
        }
        FileStatus[] contents = srcFS.listStatus(srcDir);
        Arrays.sort(contents);
        try (OutputStream out = dstFS.create(dstFile)) {
            for (FileStatus content : contents) {
                // Subdirectories are skipped, not descended into, so only the top level of srcDir
                // is merged.
                if (content.isFile()) {
                    try (InputStream in = srcFS.open(content.getPath())) {
                        // Passing false keeps out open, so the same stream receives the bytes of
                        // every file in turn.
                        IOUtils.copyBytes(in, out, conf, false);
                        // The string follows every file, the last one included; with "\n" and
                        // files "a" and "b" the result is "a\nb\n".
                        if (addString != null) {
                            out.write(addString.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
        // When deleting, the result of the recursive delete becomes the return value, so a merge
        // that succeeded can still return false.
        return deleteSource ? srcFS.delete(srcDir, true) : true;
    }
}
