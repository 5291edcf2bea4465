/*
 * Reads the file named by a FileSplit from its start to its end, one JSON object per line, and
 * returns for each change record the row image it carries. nextKeyValue parses the next line into
 * current, getCurrentValue picks before_image for deletes and after_image otherwise, then adds
 * change_op and timestamp, and the key is the running count of records read.
 */
package milerix.discovery.filecrawler.generic.sqdatajson.inputformat;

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

public class CustomSqdataJsonFileRecordReader extends RecordReader <LongWritable, Object>{

	private static final Log LOG =LogFactory.getLog(CustomSqdataJsonFileRecordReader.class);
	private FileSplit fileSplit;
	/**
	 * Holds the last parsed line; it is null once the stream is exhausted.
	 */
	JSONObject current;
	private BufferedReader inputStream;
	/**
	 * Incremented once per parsed line, so keys start at 1.
	 */
	int recordCount=0;


	@Override
	public void initialize(InputSplit inputSplit, TaskAttemptContext context)
			throws IOException {
		// Open the stream
		Configuration config = context.getConfiguration();
		fileSplit  = (FileSplit) inputSplit;
		LOG.info("FileSplit Path :"+ fileSplit.getPath());
		Path filePath = fileSplit.getPath();
		FileSystem fs = filePath.getFileSystem(config);
		if (fs.exists(filePath)) {
			// No charset is passed to InputStreamReader, so the platform default decodes the file.
			this.inputStream = new BufferedReader(new InputStreamReader(fs.open(filePath)));
		}
		else{
			throw new IWException("Path does not exist: " + filePath.toString());
		}

	}

	@Override
	public void close(){

		try{
			inputStream.close();
		}catch (IOException e) {
			throw new IWException("Error while closing the stream", e);
		}
	}

	@Override
	public JSONObject getCurrentValue(){

		try{
			JSONObject jsonObject = current;
			JSONObject extractedObj;
			String change_op = (String) jsonObject.get("change_op");
			if(change_op.equalsIgnoreCase("D")){
				extractedObj = (JSONObject) jsonObject.get("before_image");
			}
			else{
				extractedObj = (JSONObject) jsonObject.get("after_image");
			}
			// The image map inside current is changed in place and returned, not copied.
			extractedObj.put("change_op",jsonObject.get("change_op"));
			extractedObj.put("timestamp",jsonObject.get("timestamp"));
			return extractedObj;

		}catch (Exception e) {
			// Any failure here, such as a missing change_op or image, is rethrown as IWException.
			throw new IWException("Error while parsing the json object", e);
		}

	}

	@Override
	public float getProgress() throws IOException, InterruptedException {

		return 0.0f;
	}

	@Override
	public boolean nextKeyValue(){

		try{
			String lineJson = inputStream.readLine();
			if(lineJson!=null){
				// Each line must hold one complete JSON object; a line holding any other JSON
				// value fails the cast and is rethrown as IWException.
				this.current = (JSONObject) new JSONParser().parse(lineJson);
			}
			else{
				this.current=null;

			}

		} catch(Exception e){
			e.printStackTrace();
			throw new IWException("Error while parsing the json object", e);
		}

		if (current != null) {
			recordCount++;
			return true;

		}
		else{
			return false;
		}
	}

	@Override
	public LongWritable getCurrentKey()
			throws IOException, InterruptedException {
		return new LongWritable(recordCount);
	}

}
