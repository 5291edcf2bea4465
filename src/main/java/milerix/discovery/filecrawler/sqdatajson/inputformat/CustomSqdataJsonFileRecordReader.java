/*
 * Reads one whole file as newline-delimited JSON change records, one JSON object per line.
 * initialize opens the split's path, and nextKeyValue parses the next line into the shared current
 * field and counts it. getCurrentKey returns that count, and getCurrentValue turns the current
 * change record into its row image, so it only works after a nextKeyValue that returned true.
 * Failures to open, parse, extract or close are rethrown as IWException.
 */
package milerix.discovery.filecrawler.sqdatajson.inputformat;

import milerix.tools.ExceptionHandling.IWException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This record reader class parses the input json records into json for every
 * record. Does not do any validation on provided schema.
 */
public class CustomSqdataJsonFileRecordReader extends RecordReader<LongWritable, Object> {

	private static final Log LOG = LogFactory.getLog(CustomSqdataJsonFileRecordReader.class);
    private FileSplit fileSplit;
    /**
     * Last parsed line, reset to null once the end of the file is reached.
     */
    JSONObject current;
	private BufferedReader inputStream;

    /**
     * Counts the lines parsed so far, so the first record gets key 1, the second key 2, and so on;
     * it does not change at end of file.
     */
    int recordCount=0;
    @Override
    public void initialize(InputSplit inputSplit, TaskAttemptContext context) throws IOException {
        Configuration config = context.getConfiguration();
        this.fileSplit = (FileSplit) inputSplit;
		LOG.info("FileSplit Path :"+this.fileSplit.getPath());
		Path filePath = this.fileSplit.getPath();
		FileSystem fs = filePath.getFileSystem(config);
		// The file is opened from its start without seeking to the split offset, so each split
		// must cover one full file, as the non-splitable input formats here ensure.
		if (fs.exists(filePath)) {
			inputStream = new BufferedReader(new InputStreamReader(fs.open(filePath)));
		} else {
			throw new IWException("Path does not exist: " + filePath.toString());
		}

		
	}

    

	@Override
	public void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			throw new IWException("Error while closing the stream",e);
		}
		
	}

	@Override
	  public JSONObject getCurrentValue() {
		 try {
			 JSONObject jsonObject = this.current;
			 JSONObject extractedObj=null;
			 String change_op = (String)jsonObject.get("change_op");
			 // Deletes (change_op D, in either case) carry their row in before_image, and every
			 // other operation uses after_image. A missing change_op or image raises a
			 // NullPointerException, which the catch wraps.
			 if(change_op.equalsIgnoreCase("D")){
				 extractedObj = (JSONObject)jsonObject.get("before_image");
			 }else{
				 extractedObj = (JSONObject)jsonObject.get("after_image");
			 }
			 // change_op and timestamp are written into the image object held inside current, so
			 // repeated calls for the same record return the same, already updated object.
			 extractedObj.put("change_op", jsonObject.get("change_op"));
			 extractedObj.put("timestamp", jsonObject.get("timestamp"));
			 return extractedObj;
		 }catch(Exception e) {
			 throw new IWException("Error while parsing the json object",e);
		 }
	}
	
	@Override
	public float getProgress() throws IOException, InterruptedException {
	  return 0;
	}
	
	@Override
	public boolean nextKeyValue() {
		try {
			// Each line must hold one complete JSON object, or the parse or the cast to JSONObject
			// fails and is rethrown.
			String lineJson = inputStream.readLine();
			if(lineJson!=null){
				this.current = (JSONObject) new JSONParser().parse(lineJson);
			}else{
				this.current = null;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw new IWException("Error while parsing the json object",e);
	    }
		if(null != this.current) {
			recordCount++;
			return true;
		}
		else {
			return false;
		}
	
	}
	
	
	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return new LongWritable(recordCount);
	}
}
