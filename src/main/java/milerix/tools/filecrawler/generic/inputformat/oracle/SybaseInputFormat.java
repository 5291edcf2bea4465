/*
 * Cuts text input files into FileSplits whose boundaries fall just after a line holding only "go",
 * so a statement block is never divided between two splits; SybaseRecordReader then reads each
 * split. The target size comes from "sybase.input.splitsize" in bytes. getSplits opens each listed
 * file and passes its length and stream to getSplitsForFile. That method jumps one target size
 * ahead from each split start, then scans forward byte by byte until "go" sits at a line start and
 * is followed by a newline or end of file. Splits carry no host locations.
 */
package milerix.tools.filecrawler.generic.inputformat.oracle;

import milerix.tools.config.IWConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class SybaseInputFormat extends FileInputFormat<LongWritable,Object> {

    @Override
    public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context)throws IOException, InterruptedException {
        return new SybaseRecordReader();
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException {
        // The default is IWConstants.SYBASE_SPLIT_SIZE_MB multiplied by 1,048,576 bytes.
        long splitSize = context.getConfiguration().getLong("sybase.input.splitsize", 1024 * 1024 * IWConstants.SYBASE_SPLIT_SIZE_MB);
        List<InputSplit> splits = new ArrayList<InputSplit>();
        // listStatus applies FileInputFormat's usual input path and filter handling.
        Path[] paths = FileUtil.stat2Paths(listStatus(context).toArray(new FileStatus[0]));
        FSDataInputStream inputStream = null;
        try{
            for (Path path : paths) {
                FileSystem fileSystem = path.getFileSystem(context.getConfiguration());
                inputStream = fileSystem.open(path);
                splits.addAll(getSplitsForFile(splitSize, fileSystem.getFileStatus(path).getLen(), path , inputStream));
                inputStream.close();
                // Nulling the stream after closing it means the finally block only closes a stream
                // left open by an exception.
                inputStream = null;
            }
            return splits;
        }finally{
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Returns a list of FileSplits of an Input File on the basis of the input Split Size.
     * Each split ends on a line holding only "go".
     * @return List of FileSplits of the possible input Split Size
     */
    protected List<FileSplit> getSplitsForFile(long splitSize, long fileSize, Path fileName, FSDataInputStream inputStream) throws IOException {
        List<FileSplit> splitsList = new ArrayList<>();
        byte[] goMatch = "go".getBytes();
        long currentPosition = 0;
        long splitStart = 0;
        boolean endOfFile = false;

        while (!endOfFile) {
            splitStart = currentPosition;
            inputStream.seek(currentPosition);
            // A one-byte read checks whether splitStart is already at end of file; if so there are
            // no more splits.
            int f = inputStream.read();
            if (f == -1) {
                return splitsList;
            }
            currentPosition = currentPosition + splitSize;


            // If the jump passes the end or lands on the last byte, the rest of the file becomes
            // the final split. For example, with size 100 and a file of 250, a split starting at
            // 200 jumps to 300 and ends as (200, 50).
            if (currentPosition < fileSize && currentPosition != fileSize - 1) {
                boolean match = false;
                while (!match) {
                    int i = 0;
                    inputStream.seek(Math.max(currentPosition - 1, 0));
                    // At position 0 there is no earlier byte, so it is treated as a line start.
                    int prev = currentPosition == 0 ? '\n' : inputStream.read();
                    int b = inputStream.read();
                    // No "go" line before end of file: the rest of the file becomes the final split.
                    if (b == -1) {
                        splitsList.add(new FileSplit(fileName, splitStart, fileSize - splitStart, new String[] {}));
                        return splitsList;
                    }
                    // The byte before the candidate must be a newline; otherwise the scan moves
                    // one byte on.
                    if (b == goMatch[i] && prev == '\n') {
                        i++;
                        inputStream.seek(currentPosition += 1);
                        b = inputStream.read();
                        if (b == goMatch[i]) {
                            inputStream.seek(currentPosition + 1);
                            b = inputStream.read();
                            if (b == '\n' || b == -1) {
                                // Example with splitSize 100: a "\ngo\n" whose g sits at byte 100
                                // gives split (0, 102), covering bytes 0 to 101. The next split
                                // starts at 102, on the newline after "go".
                                splitsList.add(new FileSplit(fileName, splitStart, currentPosition - splitStart + 1, new String[] {}));
                                match = true;
                                currentPosition = currentPosition + 1;
                            }
                        }
                    } else {
                        currentPosition = currentPosition + 1;
                    }
                }
            } else {
                currentPosition = fileSize;
                endOfFile = true; // to end the loop and create the final split
                // Length is the remainder from splitStart to the end of the file.
                splitsList.add(new FileSplit(fileName, splitStart, currentPosition - splitStart, new String[]{}));
                break;
            }
        }
        return splitsList;
    }
}
