/*
 * Plans input splits for flat files and builds the reader that parses each split. getSplits makes
 * one split per plain file and, when HANDLE_ZIPPED_FILES is on, one per zip or tar entry or one
 * per gzip file. Archives are opened only to list their entries, not to read the data.
 * createRecordReader builds FlatFileToHiveWritableReader from the settings that CSVCrawlHelper
 * writes, with defaults for any missing key.
 */
package milerix.discovery.filecrawler.generic.csv.inputformat;

import milerix.discovery.filecrawler.generic.GzipFileAsSplit;
import milerix.discovery.filecrawler.generic.TarEntryAsSplit;
import milerix.discovery.filecrawler.generic.ZipEntryAsSplit;
import milerix.tools.filecrawler.generic.parser.csv.CSVConstants;
import milerix.tools.filecrawler.generic.parser.csv.FlatfileConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * Input format for CSV, fixed-width and copybook files. FlatFileToHiveWritableReader does not
 * realign to record boundaries, so each plain file is one split; with HANDLE_ZIPPED_FILES each
 * zip or tar entry, and each gzip file, is its own split.
 */
public class FlatFileToHiveInputFormat extends FileInputFormat<LongWritable, Object> {

    @Override
    public RecordReader<LongWritable, Object> createRecordReader(InputSplit split, TaskAttemptContext context) {
        Configuration conf = context.getConfiguration();
        return new FlatFileToHiveWritableReader(
                conf.getInt(FlatfileConstants.FLATFILE_BUFFER_SIZE, FlatfileConstants.DEFAULT_BUFFER_SIZE),
                conf.get(FlatfileConstants.FLATFILE_INPUT_FILE_ENCODING, FlatfileConstants.DEFAULT_INPUT_FILE_ENCODING),
                conf.get(CSVConstants.CSV_OPEN_QUOTE_CHAR, String.valueOf(CSVConstants.DEFAULT_QUOTE_CHARACTER)).charAt(0),
                conf.get(CSVConstants.CSV_CLOSE_QUOTE_CHAR, String.valueOf(CSVConstants.DEFAULT_QUOTE_CHARACTER)).charAt(0),
                conf.get(CSVConstants.CSV_ESCAPE_CHAR, String.valueOf(CSVConstants.DEFAULT_ESCAPE_CHARACTER)).charAt(0),
                conf.get(CSVConstants.CSV_DELIMITER_CHAR, CSVConstants.DEFAULT_DELIMITER_CHARACTER),
                conf.getInt(FlatfileConstants.FLATFILE_MAXIMUM_RECORD_SIZE, FlatfileConstants.DEFAULT_MAXIMUM_RECORD_SIZE),
                conf.get(FlatfileConstants.FLATFILE_RECORD_SEPERATOR, FlatfileConstants.DEFAULT_RECORD_SEPARATOR));
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException {
        Configuration conf = context.getConfiguration();
        // When handling is off, archives and gzip files go to the plain-file branch as single
        // splits.
        boolean handleZipped = conf.getBoolean(FlatfileConstants.HANDLE_ZIPPED_FILES, false);
        List<InputSplit> splits = new ArrayList<>();
        for (FileStatus file : listStatus(context)) {
            Path path = file.getPath();
            // Lower-casing the name lets ".ZIP" or ".Tar.Gz" match too.
            String name = path.getName().toLowerCase();
            FileSystem fs = path.getFileSystem(conf);
            if (handleZipped && name.endsWith(".zip")) {
                try (ZipInputStream zin = new ZipInputStream(fs.open(path))) {
                    for (ZipEntry entry = zin.getNextEntry(); entry != null; entry = zin.getNextEntry()) {
                        if (!entry.isDirectory()) {
                            // Only entry headers are needed, so the entry is closed before the
                            // next one is read.
                            zin.closeEntry();
                            splits.add(new ZipEntryAsSplit(path, entry.getName(), 0, entry.getSize()));
                        }
                    }
                }
            } else if (handleZipped && (name.endsWith(".tar") || name.endsWith(".tgz") || name.endsWith(".tar.gz"))) {
                // A ".tar" name may still hold gzip data, so the stream is checked for the gzip
                // header before the tar entries are read.
                try (TarInputStream tin = new TarInputStream(openMaybeGzipped(fs.open(path)))) {
                    for (TarEntry entry = tin.getNextEntry(); entry != null; entry = tin.getNextEntry()) {
                        if (!entry.isDirectory()) {
                            splits.add(new TarEntryAsSplit(path, entry.getName(), 0, entry.getSize()));
                        }
                    }
                }
            } else if (handleZipped && name.endsWith(".gz")) {
                splits.add(new GzipFileAsSplit(path, file.getLen()));
            } else {
                // The empty host array gives the scheduler no locality hint for the split.
                splits.add(new FileSplit(path, 0, file.getLen(), new String[0]));
            }
        }
        return splits;
    }

    private static InputStream openMaybeGzipped(InputStream in) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(in);
        bis.mark(2);
        // The first two bytes are combined with the first byte as the low byte, the order in which
        // GZIPInputStream.GZIP_MAGIC is defined; mark and reset leave both bytes for the reader
        // that follows.
        int magic = bis.read() | (bis.read() << 8);
        bis.reset();
        return magic == GZIPInputStream.GZIP_MAGIC ? new GZIPInputStream(bis) : bis;
    }
}
