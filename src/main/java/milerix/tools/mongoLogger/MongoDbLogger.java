package milerix.tools.mongoLogger;

import com.mongodb.BasicDBObject;

import milerix.tools.mongodb.store;
import milerix.tools.utils.CubePreJobHook;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Logs through log4j and also writes each entry to the "log" collection as
 * {timestamp, level, loggerName, message, properties: {jobId, processType}}. The first logger made
 * configures log4j for cube jobs, unless setAllowConfigure(false) was called (the query service).
 */
public class MongoDbLogger {
	private static boolean allowConfigure = true;
	private static boolean configured = false;
	private final Logger logger;

	public MongoDbLogger(String className) {
		synchronized (MongoDbLogger.class) {
			if (allowConfigure && !configured) {
				CubePreJobHook.configureLoggerForCube();
				configured = true;
			}
		}
		logger = Logger.getLogger(className);
	}

	public MongoDbLogger(Class<?> cls) {
		this(cls.getName());
	}

	public static void setAllowConfigure(boolean allow) {
		allowConfigure = allow;
	}

	public void debugLogToMongo(String jobId, String processType, String msg) {
		logger.debug(msg);
		logToMongo(jobId, processType, "DEBUG", msg);
	}

	public void errorLogToMongo(String jobId, String processType, String msg) {
		logger.error(msg);
		logToMongo(jobId, processType, "ERROR", msg);
	}

	private void logToMongo(String jobId, String processType, String level, String msg) {
		BasicDBObject entry = new BasicDBObject("timestamp", new Date());
		entry.put("level", level);
		entry.put("loggerName", logger.getName());
		entry.put("message", msg);
		entry.put("properties", new BasicDBObject("jobId", jobId).append("processType", processType));
		new store("").insert("log", entry);
	}
}
