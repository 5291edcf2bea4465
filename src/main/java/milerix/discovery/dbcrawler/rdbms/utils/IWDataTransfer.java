/*
 * Runs a Sqoop tool in-process for a job; runImport and runExport differ only in the tool name
 * they pass to runJob. runJob sets the HDP3 flag on the configuration, loads plugins, looks up the
 * tool, parses the arguments into options and runs the tool. It returns the tool's exit code, or 1
 * for an unknown tool or any exception.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.tool.SqoopTool;

import milerix.tools.config.IWConstants;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.sqoop.Sqoop;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IWDataTransfer 
{
	private static final Logger LOGGER = LoggerFactory.getLogger(IWDataTransfer.class.getName());
	
	public static int runImport(String jobId, String[] args, Configuration conf) {
		String toolName = "import";
		return runJob(jobId, args, conf, toolName);
	}
  
	public static int runExport(String jobId, String[] args, Configuration conf) {
		String toolName = "export";
		return runJob(jobId, args, conf, toolName);
	}
  
	private static int runJob(String jobId, String[] args, Configuration conf, String toolName) {
		try {
			LOGGER.info("CRAWLING: In IWDataTransfer: starting crawl");
	   
			// The flag is written into the caller's Configuration object, so it remains set there
			// after this call.
			conf.setBoolean("hdp3.support", IWConstants.HDP3_SUPPORT_ENABLED);
			Configuration pluginConf = SqoopTool.loadPlugins(conf);
			SqoopTool tool = SqoopTool.getTool(toolName);
			
			if (null == tool) {
				LOGGER.error("Crawling: No such crawl tool: " + toolName);
				return 1; // Failed.
			}   
			Sqoop sqoop = new Sqoop(tool, pluginConf);		  
			
			SqoopOptions options;
			// Argument parsing is serialized across all threads in this JVM by locking the class.
			// tool.run happens outside the lock, so several jobs can still execute at once.
			synchronized (IWDataTransfer.class) {
				// GenericOptionsParser applies Hadoop generic options such as -D key=value to conf
				// and leaves the remaining arguments for the tool.
				GenericOptionsParser parser = new GenericOptionsParser(conf, args);
				sqoop.setConf(conf);
				String[] toolArgs = parser.getRemainingArgs(); 
				// The options receive the Sqoop configuration only when they have none yet, so an
				// existing one is kept.
				if (sqoop.getOptions().getConf() == null) {
					sqoop.getOptions().setConf(sqoop.getConf());
				}
				options = tool.parseArguments(toolArgs, null, sqoop.getOptions(), false);
			}	   
			return tool.run(options);
		}
		catch(Exception ex) {
			LOGGER.error("CRAWLING: Got exception running the Job: " + ExceptionUtils.getMessage(ex), ex);
			return 1;
		}
	}
}
