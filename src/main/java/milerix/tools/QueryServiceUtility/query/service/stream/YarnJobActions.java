/*
 * Queries and kills YARN applications by running the yarn command line through bash and capturing
 * its output as JSON. Both actions build the command with getCommandWithOption, start the process,
 * drain standard error on a background thread while standard output is read on the calling thread,
 * and then wait for exit. getAppState also parses the status text into key-value pairs when it
 * looks like an application report. Exceptions are caught and returned as a stack trace inside the
 * result rather than thrown.
 */
package milerix.tools.QueryServiceUtility.query.service.stream;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class YarnJobActions extends StreamJobActions {

  @Override
  public JSONObject getAppState(String appId) {
	  JSONObject output = new JSONObject();
	  try {
	      StringBuilder sb =getCommandWithOption (appId ,"-status");
	      ProcessBuilder p = new ProcessBuilder("bash", "-c", sb.toString());
	      System.out.println("Running command " + p.command());
	      Process proc = p.start();
	      FutureTask<String> errTask = drainAsync(proc.getErrorStream());
         
	      // Standard error is drained in the background while standard output is read.
	      String outLog = readOutput(proc.getInputStream());
	      // get blocks until standard error reaches end of stream, and waitFor runs only after
	      // both streams are drained, so neither pipe is left filling up while the caller waits.
	      String errLog = errTask.get();
	      proc.waitFor();
	      JSONObject appReport= getAppReport (outLog);
	     
	      // Falls back to the raw standard output text when no key-value pairs were parsed.
	      if(appReport .length() > 0 ) {
	    	  output.put("Output", appReport);
	      }else{
	    	  output.put("Output", outLog);
	      }
	      output.put("Error", errLog);
	      
	    }catch(Exception e){
	    	output.put("Error", ExceptionUtils.getStackTrace(e));
	    }
	  
	  
	  return output;
  }
  
  private JSONObject getAppReport(String statusOutput) {
	  JSONObject appReport = new JSONObject();
	  if(StringUtils.isNotEmpty(statusOutput) && statusOutput.contains("Application Report")){
		  String[] arr = statusOutput.split("\n");
		  for(String keyval:arr){
			  String[] keyValArr= keyval.split(":");
			  if(keyValArr.length == 2) {
				  String key = keyValArr[0].trim();
			      String val = keyValArr[1].trim();
			      appReport.put(key, val);
			  
			  }
		  }
		  
	  }
	 
	return appReport;
}

private StringBuilder getCommandWithOption (String appId,String option){
	  StringBuilder sb =new  StringBuilder();
	  sb.setLength(0);
      sb.append("yarn "); 
      // the application id is single-quoted so the shell treats it as one literal argument
      sb.append(" application ").append(option).append(" ").append("'").append(String.valueOf(appId).replace("'", "'\\''")).append("'");
     return sb;
  }
  
  
  @Override
  public JSONObject killApp(String appId) {
	  JSONObject output = new JSONObject();
	  try {
	      StringBuilder sb =getCommandWithOption (appId ,"-kill");
	      ProcessBuilder p = new ProcessBuilder("bash", "-c", sb.toString());
	      System.out.println("Running command " + p.command());
	      Process proc = p.start();
	      FutureTask<String> errTask = drainAsync(proc.getErrorStream());
          output.put("Output", readOutput(proc.getInputStream()));
    	  output.put("Error", errTask.get());
	      proc.waitFor();
	  	    
	    }catch(Exception e){
	    	// Failures are stored under the key Exception here, unlike getAppState, which uses
	    	// Error.
	    	output.put("Exception", ExceptionUtils.getStackTrace(e));
	    }
	  
	  return output;
  }
  
  private FutureTask<String> drainAsync(final InputStream inputStream) {
      FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
        @Override
        public String call() throws IOException {
          return readOutput(inputStream);
        }
      });
      Thread t = new Thread(task);
      // Daemon, so a drain thread still blocked on the stream does not keep the JVM from exiting.
      t.setDaemon(true);
      t.start();
      return task;
  }

  /**
   * Every line, the last included, gets the platform line separator appended, so output ends with
   * a separator whenever it is not empty; closing the reader also closes the stream.
   */
  private String readOutput(InputStream inputStream) throws IOException {
      StringBuilder sb =new  StringBuilder();
	   BufferedReader br = null;
       try {
          br = new BufferedReader(new InputStreamReader(inputStream));
          String line;
          while ((line = br.readLine()) != null) {
            sb.append(line).append(System.getProperty("line.separator"));
          }
       } finally {
          if(br!=null) {
            br.close();
          }
    }
     return sb.toString(); 
  }
}
