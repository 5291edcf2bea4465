/*
 * Reads XML records from one file of a combined split, each record running from a configured start
 * tag to the next end tag. nextKeyValue first scans for the start tag without buffering, then
 * scans for the end tag while copying every byte into a shared buffer. A tag only counts when the
 * bytes after it match one of the delimiter patterns, which
 * checkIfNextCharacterIsSpaceOrClosingTag tests using the shared PatternMatcher counters. The
 * buffer is reset after every call, so a value holds one record. Start-tag scanning stops at the
 * split end, but end-tag scanning may read past it to finish a record.
 */
package milerix.discovery.filecrawler.generic.xml.inputformat;

import milerix.tools.ExceptionHandling.IWException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.DataOutputBuffer;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class XmlRecordReader extends RecordReader<LongWritable, Object> {

    public static final String START_TAG_KEY = "xmlinput.start";
    public static final String END_TAG_KEY = "xmlinput.end";

    private byte[] startTag;
    private byte[] endTag;
    private long start;
    private long end;
    private FSDataInputStream fsin;
    private DataOutputBuffer buffer = new DataOutputBuffer();
    private LongWritable key = new LongWritable();
    private Text value = new Text();

    private String inputFileEncoding;

    /**
     * Delimiters that may follow a tag; their counters are shared state and are cleared at the
     * start of every delimiter check.
     */
    List<PatternMatcher> whiteSpacePatterns ;

    /**
     * Takes the tags, delimiters and an already open stream as given and fixes the encoding at
     * UTF-8, which is used when '>' is appended to a record.
     */
    protected XmlRecordReader(byte[] startTag, byte[] endTag, List<PatternMatcher> whiteSpacePatterns, FSDataInputStream fsin, long start, long end) throws IOException {
        this.startTag = startTag;
        this.endTag = endTag;
        this.whiteSpacePatterns = whiteSpacePatterns;
        this.start = start;
        this.end = end;
        this.fsin = fsin;
        this.inputFileEncoding = "UTF-8";
        this.fsin.seek(0);
    }

    /*Opens the file at the given index of the combined split and seeks to the start of its part*/
    public XmlRecordReader(CombineFileSplit is, TaskAttemptContext tac, Integer pathToProcess) {
        try {
            FileSplit fileSplit = new FileSplit(is.getPath(pathToProcess), is.getOffset(pathToProcess), is.getLength(pathToProcess), null);
            // The tags are encoded with the same encoding as the file, so the byte-by-byte
            // comparison sees the same bytes the file holds.
            inputFileEncoding = tac.getConfiguration().get("text.input.encoding", "UTF-8");

            // Both tag keys must be set in the job configuration; Configuration.get returns null
            // for an absent key, so getBytes would fail here.
            startTag = tac.getConfiguration().get(START_TAG_KEY).getBytes(inputFileEncoding);
            endTag = tac.getConfiguration().get(END_TAG_KEY).getBytes(inputFileEncoding);

            start = fileSplit.getStart();
            end = start + fileSplit.getLength();
            Path file = fileSplit.getPath();

            // With an ASCII-compatible encoding such as UTF-8, each delimiter is a single byte, so
            // the check decides on the first byte after a tag.
            this.whiteSpacePatterns = Arrays.asList(new PatternMatcher[]{
                    new PatternMatcher(0, "\n".getBytes(inputFileEncoding)),
                    new PatternMatcher(0, " ".getBytes(inputFileEncoding)),
                    new PatternMatcher(0, ">".getBytes(inputFileEncoding)),
                    new PatternMatcher(0, "\t".getBytes(inputFileEncoding)),
                    new PatternMatcher(0, "\r".getBytes(inputFileEncoding))});

            FileSystem fs = file.getFileSystem(tac.getConfiguration());
            fsin = fs.open(fileSplit.getPath());
            // Positions the stream at this file's part of the split, so scanning and progress are
            // measured from start.
            fsin.seek(start);
        } catch (IOException e) {
            // The constructor declares no checked exceptions, so I/O failures are rethrown wrapped
            // in IWException.
            throw new IWException(e);
        }
    }

    /**
     * All setup happens in the constructor, so the split and context passed here are ignored.
     */
    @Override
    public void initialize(InputSplit is, TaskAttemptContext tac) throws IOException, InterruptedException {
        // nothing
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // Once the stream reaches end, no new record is started.
        if (fsin.getPos() < end) {
            try {
                // Short-circuit keeps the order: the end-tag scan, which buffers, runs only after
                // a start tag was found.
                if (readUntilMatchWithSpace(startTag, false)
                        && readUntilMatchWithSpace(endTag, true)) {
                    value.set(buffer.getData(), 0, buffer.getLength());
                    // The key is the stream position just after the record's trailing delimiter,
                    // not the record's start.
                    key.set(fsin.getPos());
                    return true;
                }
            } finally {
                // Runs on success, failure and exceptions alike, so a partial record never leaks
                // into the next call.
                buffer.reset();
            }
        }
        return false;
    }

    @Override
    public LongWritable getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public Text getCurrentValue() throws IOException, InterruptedException {
        return value;
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
        // The numerator is cast to float before dividing, so for start 100, end 300 and position
        // 200 the result is 0.5; it can exceed 1 while a record is finished past end, and end
        // equal to start gives NaN.
        return (float) (fsin.getPos() - start) / (end - start);
    }

    @Override
    public void close() throws IOException {
        fsin.close();
    }

    /**
     * Naive matcher: i counts how many bytes of match have been seen in a row. With match "<a" and
     * input "x<a ", i goes 0, 1, 2, and the delimiter check then reads the space.
     */
    private boolean readUntilMatch(byte[] match, boolean withinBlock) throws IOException {
        int i = 0;
        while (true) {
            int b = fsin.read();
            // end of file:
            if (b == -1) {
                return false;
            }
            // save to buffer:
            if (withinBlock) {
                // Inside a block every byte, including the end tag's own bytes, goes into the
                // record.
                buffer.write(b);
            }

            // check if we're matching:
            if (b == match[i]) {
                i++;
                if (i >= match.length) {
                    // The check consumes the bytes after the tag; if they are not a delimiter,
                    // matching restarts from the next unread byte.
                    if(checkIfNextCharacterIsSpaceOrClosingTag(withinBlock)) {
                        return true;
                    } else {
                        i = 0;
                    }
                }
            } else {
                i = 0;
            }
            // see if we've passed the stop point:
            if (!withinBlock && i == 0 && fsin.getPos() >= end) {
                return false;
            }
        }
    }

    /**
     * Thin wrapper that passes both arguments straight to readUntilMatch.
     */
    private boolean readUntilMatchWithSpace(byte[] match, boolean isWithinBlock) throws IOException {

        return readUntilMatch(match, isWithinBlock);
    }

    /**
     * Reads the bytes after a matched tag and returns true as soon as one delimiter pattern is
     * complete; returns false at end of file or once no pattern is mid-match.
     */
    private boolean checkIfNextCharacterIsSpaceOrClosingTag(boolean isWithinBlock) throws IOException {

        for(PatternMatcher patternMatcher : whiteSpacePatterns) {
            patternMatcher.setCounter(0);
        }
        boolean isFirstLoop = true;

        while (true) {

            int b = fsin.read();
            // end of file:
            if (b == -1) {
                return false;
            }
            for (PatternMatcher patternMatcher : whiteSpacePatterns) {
                // On the first byte every pattern is tried; after that only patterns with a
                // partial match keep advancing.
                if(isFirstLoop || patternMatcher.getCounter() != 0) {
                    if (b == patternMatcher.getMatchString()[patternMatcher.getCounter()]) {
                        patternMatcher.incrementCounter();
                        if (patternMatcher.getCounter() >= patternMatcher.getMatchString().length) {
                            // Outside a block the start tag was not buffered, so the record opens
                            // with the start tag followed by the delimiter that matched.
                            if (!isWithinBlock) {
                                buffer.write(startTag);
                                buffer.write(patternMatcher.getMatchString());
                            }
                            // save to buffer:
                            if (isWithinBlock) {
                                // Inside a block '>' is appended in place of whichever delimiter
                                // matched, so the end tag always appears closed in the record.
                                buffer.write(">".getBytes(inputFileEncoding));
                            }
                            return true;
                        }
                    } else {
                        patternMatcher.setCounter(0);
                    }
                }
            }
            // True only when every counter is zero, meaning no pattern can still complete from
            // here.
            boolean areAllPatternMatchersDone = true;
            for(PatternMatcher patternMatcher : whiteSpacePatterns) {
                areAllPatternMatchersDone = areAllPatternMatchersDone && patternMatcher.getCounter() == 0;
            }
            // Give up once no pattern is mid-match. Inside a block, the byte read stays in the
            // record.
            if(!areAllPatternMatchersDone) {
                // keep reading
            } else {
                if (isWithinBlock) {
                    buffer.write(b);
                }
                return false;
            }
            isFirstLoop = false;

        }
    }

}
