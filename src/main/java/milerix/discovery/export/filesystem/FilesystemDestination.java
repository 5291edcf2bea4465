/*
 * Exports a Hive table as delimited files to a filesystem path and records the outcome in job
 * summaries and Mongo collections. export decides whether queries write straight into the target
 * or into a staging directory that a copy job then moves. It chains initData, executeQueries, the
 * optional copy and executePostExport with short-circuiting, so a failed step skips the later
 * ones. exportConfig is shared mutable state: export stores the skip flag, initData the staging
 * path, and executeQueries the engine and text-qualifier settings, which later steps and the
 * statement builders read back.
 */
package milerix.discovery.export.filesystem;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.utils.FilesystemExportUtils;
import milerix.tools.cloud.AuthUtil;
import milerix.tools.config.IWConf;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.hive.HiveUtils;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.mapreduce.Job;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemDestination implements Destination {

    /**
     * Written to by export, initData and executeQueries during a run, and read by the later steps
     * and by the builders given this object.
     */
    private FileExportHiveConfig exportConfig;
    private static Joiner joiner = Joiner.on(",");
	private static final Logger logger = LoggerFactory.getLogger(FilesystemDestination.class.getName());

    public FilesystemDestination(FileExportHiveConfig exportConfig) {

		logger.debug("Building Filesystem destination with config");
        this.exportConfig = exportConfig;
    }
    
    /**
     * Direct write is chosen only when the platform setting is emr and the connection's
     * file_system is s3, both case-insensitive. For example, EMR with s3 gives true and EMR with
     * hdfs gives false. An unset platform defaults to the empty string and so gives false.
     */
    public Boolean skipDistCp() {
    	
    		Boolean val = false;
    		
		BasicDBObject connection = exportConfig.getConnection();
		
		String iwPlatform = IWConf.getConfig().getString("iw_platform", "");
		
		String fileSystem = connection.getString("file_system");
		
		logger.info(String.format("got platform %s and file system %s", iwPlatform, fileSystem));
		
		if ("emr".equalsIgnoreCase(iwPlatform) && ("s3".equalsIgnoreCase(fileSystem))) {
			val = true;
		}
		
		logger.info("Direct copy ? " + val);
		
    		return val;
    }

    @Override
    public boolean export() {

		Timestamp startTime = Timestamp.valueOf(IWUtil.getCurrentTimeStamp());

		Boolean skipDistCp = skipDistCp();
		// if overridden, always go through the staging area and the copy job
		if (IngestionConfig.getBooleanFromTable(exportConfig.getJobObject(),exportConfig.getTableId(),"override_skip_distcp",false)) {
			skipDistCp = false;
		}
		// This must be stored before initData, which picks the staging path from it, and before
		// the copy-step check in export.
		exportConfig.setSkipDistCp(skipDistCp);

		startExportJob();

		// init data
		// run queries
		// copy data
		// cleanup staging area

		Boolean ret = initData() && executeQueries() ;  

		// The && short-circuits. If initData fails, for example because the target exists and
		// overwrite is off, no queries run. The copy runs only when staging is a separate
		// directory from the target.
		if (!exportConfig.getSkipDistCp()) {
			ret = ret && copyToCloudStorage();
		}

		// This runs only if every earlier step succeeded, so after a failure the staging directory
		// is kept and tables_export is not updated.
		ret = ret && executePostExport();

		Timestamp endTime = Timestamp.valueOf(IWUtil.getCurrentTimeStamp());

		// Metrics are recorded whether or not the export succeeded, and before the final summary
		// entry.
		addExportMetrics(startTime,endTime,ret);

		completeExportJob(ret);

		return ret;

    }
    
    /**
     * Returns false when the target already exists with overwrite off, or when the existence check
     * or delete throws. The staging path is assigned in every case before that check.
     */
    private Boolean initData() {
    	
    		Boolean ret = true;
    	
		// validate & make sure that output data folder is writable
		// if export data directory exist and overwriteActive is false then job has to fail
		// if overwriteActive is enabled then delete export data directory
    		
		Path target = exportConfig.getExportPath();
		// Each run gets its own child of the table base path: fs_export_temp plus the last 20
		// characters of a random 36-character UUID string.
		String stagingPathStr = IWPathUtil.getSourceTableBasePath(new ObjectId(exportConfig.getTableId()));
		Path stagingPath =  new Path(stagingPathStr + "/fs_export_temp/" + UUID.randomUUID().toString().substring(16));
		
		// With direct write the queries write into the export path itself, so the existence and
		// overwrite check below also governs the staging location.
		if (exportConfig.getSkipDistCp()) {
			logger.info("Setting staging path same as target path");
			exportConfig.setStagingPath(target);
		} else {
			exportConfig.setStagingPath(stagingPath);
		}
		
		logger.info("Using staging path : " + exportConfig.getStagingPath().toString());

		String jobId = exportConfig.getJobId();
		
	    ProgressUtil.addToJobSummary(jobId, String.format("Executing query for table %s to export path %s",
	            exportConfig.getTable(), target));
		BasicDBObject connection = exportConfig.getConnection();
		
		// This runs before the filesystem is obtained below, so any settings it applies are in
		// place for that call.
		configureAuth(connection);
		// BasicDBObject.getBoolean gives false for an absent key. The null check then replaces
		// that with the table's csv_export_data_overwrite setting, which defaults to false, so the
		// connection flag wins only when present.
		Boolean overWriteFile = connection.getBoolean("override_export_location");
		if(connection.getString("override_export_location") == null){
			 overWriteFile = IngestionConfig.getBooleanFromTable(exportConfig.getJobObject(), exportConfig.getTableId(), 
					 "csv_export_data_overwrite", false);
		}
    		
        try {
            FileSystem fs = target.getFileSystem(IWConfiguration.getConf());
            if (fs.exists(target)) {
            		//if overwrite is set to true, then delete the existing folder
            		if (overWriteFile) {
					String msg = String.format("Found existing directory in export path, and overwrite is enabled, deleting %s", target);
                    logger.info(msg);
                    ProgressUtil.addToJobSummary(jobId, msg);
                    // The delete is recursive, so the whole existing target directory and its
                    // contents are removed before the export writes.
                    fs.delete(target, true);
            		} else {
            			String msg = "Target data folder exists and overwrite is disabled. To override, check overwrite data in the table configuration.";
            			logger.error(msg);
            			ProgressUtil.addToJobSummary(jobId, msg);
            			// Returning false here stops export before any query runs.
            			ret = false;
            		}
            } else {
            		logger.debug("Export output path not found(All's well): " + stagingPath);
            }
            
        } catch (IOException e) {
            	ret = false;
			logger.error("Error while initializing data directories", e);
			ProgressUtil.addError(exportConfig.getJobId(),"Error while initializing data directories", e);

        }
        
        return ret;
    		
    }

    @Override
    public boolean exportIncremental() {

    	// Incremental filtering is decided inside the statement builder from the config's
    	// isIncremental flag, so the same flow serves both modes.
    	return export();
    }

	private void startExportJob() {
		ProgressUtil.addToJobSummary(exportConfig.getJobId(), String.format("Starting file export for table %s with id %s", exportConfig.getTable(), exportConfig.getTableId()));
	}

	private void completeExportJob(Boolean ret) {
        if (ret) {
		    ProgressUtil.addToJobSummary(exportConfig.getJobId(), String.format("Successfully completed File export for table %s with id %s", exportConfig.getTable(), exportConfig.getTableId()));
			ProgressUtil.updateProgress(exportConfig.getJobId(), exportConfig.getProgressWeight());
        } else {
            new ProgressUtil().addError(exportConfig.getJobId(), String.format("Error during file export for table %s with id %s", exportConfig.getTable(), exportConfig.getTableId()));
        }

	}
	
	/**
	 * Returns the table document's stored rowCount only when both rowCount and
	 * last_job_execution_time are present, otherwise 0.
	 */
	public long getCurrentRowCount(store mongoStore) {

		DBObject tablesObj = store.getObjectById("tables",new ObjectId(exportConfig.getTableId()));
		if(tablesObj!=null && tablesObj.containsField("rowCount") && tablesObj.containsField("last_job_execution_time")) {
			return (Long)tablesObj.get("rowCount");
		}
		else {
			return 0L;
		}
	}
	
	/**
	 * True when a metrics_file_export document already exists for this job id and table id pair.
	 */
	private boolean isMetricExists(store mongoStore) {
		
		DBObject query = new BasicDBObject();
		
		query.put("job_id", new ObjectId(exportConfig.getJobId()));
		query.put("table_id", new ObjectId(exportConfig.getTableId()));
		
		DBObject entry = store.findOne("metrics_file_export", query);
		
		return entry!=null?true:false;
 	}
	
	/**
	 * If an entry exists for this job and table, only records_inserted is set on it. Otherwise a
	 * full entry with times, status, duration and counts is inserted.
	 */
	public void addExportMetrics(Timestamp startTime, Timestamp endTime,Boolean exportStatus) {
		
		store mongoStore = new store("");
		
		Integer rowCount = 0;
		
	    // The elapsed milliseconds become whole seconds, then hours, minutes and seconds. For
	    // example, 3725000 ms gives 3725 s, which is 1 hour, 125 % 60 style remainder of 2
	    // minutes, and 5 seconds.
	    int seconds  = (int)(endTime.getTime() - startTime.getTime())/1000;
	    int  hours   = seconds / 3600;
	    int  minutes = (seconds % 3600) / 60;
	    seconds = (seconds % 3600) % 60;
	    String jobDuration = String.format("%s hour(s) %s minutes %s seconds ",hours,minutes,seconds);
	    
	    try {
	    	// Counts rows of the Hive table. On SQLException the error is logged to the job and
	    	// rowCount stays 0, but metrics are still written.
	    	rowCount = Integer.valueOf(HiveUtils.getRowCount(exportConfig.getSchema(),exportConfig.getTable(),
	    			(String)null, (String)null, exportConfig.getJobId(), "DATA", false));
	    } catch (SQLException e) {
	    	logger.error("Error while executing export statements", e);
	    	ProgressUtil.addError(exportConfig.getJobId(),"Error while executing export statements", e);
	    }
	    
	    long currentRowCount = getCurrentRowCount(mongoStore);
	    
	    if(isMetricExists(mongoStore)) {
	    	DBObject query = new BasicDBObject();
	    
			query.put("job_id", new ObjectId(exportConfig.getJobId()));
			query.put("table_id", new ObjectId(exportConfig.getTableId()));
			
	    	BasicDBObject newDocument = new BasicDBObject()
			    .append("$set",
			            new BasicDBObject()
			            .append("records_inserted",rowCount));
	    	
			// The $set leaves the existing entry's other fields, such as times and status,
			// unchanged.
			mongoStore.update("metrics_file_export", newDocument, query);
			
	    }
	    else {
	  	    	
		  	DBObject entry = new BasicDBObject();	  	
			entry.put("job_id", new ObjectId(exportConfig.getJobId()));
			entry.put("table_id", new ObjectId(exportConfig.getTableId()));
			entry.put("job_start_time", startTime);
		  	entry.put("job_end_time", endTime);
		  	entry.put("export_status", exportStatus);
		  	entry.put("export_duration", jobDuration);
		  	entry.put("is_incremental", exportConfig.getIsIncremental());
		  	entry.put("records_exported", rowCount);
		  	entry.put("total_records_in_target", currentRowCount);
		  	entry.put("date", new Date());
		  	
		  	mongoStore.insert("metrics_file_export", entry);
			
	    }
		
	}
    
    /**
     * Reads export_configuration from the table's Mongo document and stores the text-qualifier
     * flag and engine on the shared config. It then runs the export either through SparkSqlBuilder
     * or as a list of Hive statements.
     */
    private Boolean executeQueries() {
    	
    		boolean ret = true;
    		
		BasicDBObject  mongoTableObj = (BasicDBObject) store.getObjectById("tables",exportConfig.getTableId());
		
		BasicDBObject exportConfiguration = (BasicDBObject) mongoTableObj.get("export_configuration");

	   Boolean isTextQualifierEnabled = false;
	   if(exportConfiguration.getBoolean("text_qualifier_enable") == true) {
		   isTextQualifierEnabled = true;
	   }
	   exportConfig.isTextQualifierEnabled = isTextQualifierEnabled;

	   String executionEngineExport = "";
	   // The engine defaults to HIVE when unset. Any value other than SPARK, case-insensitive,
	   // takes the Hive path below.
	   if(exportConfiguration.getString("execution_engine_export") == null )
	   {
		   executionEngineExport = "HIVE";
	   }
	   else{
		   executionEngineExport = exportConfiguration.getString("execution_engine_export");
	   }
	   exportConfig.executionEngine = executionEngineExport;

		if (exportConfig.getIsIncremental()) {
			ProgressUtil.addToJobSummary(exportConfig.getJobId(),
					String.format("Export incremental data with low-watermark: %s and high-watermark: %s",exportConfig.getLowWatermark(),
							exportConfig.getHighWatermark()));
		}

		HiveStatementBuilder builder = new HiveStatementBuilder(exportConfig);
		if("SPARK".equalsIgnoreCase(executionEngineExport)) {
			logger.info("Using spark as execution engine for export");
			SparkSqlBuilder sparkSqlBuilder = new SparkSqlBuilder(exportConfig);
			// No result is checked here, so ret stays true unless this call throws, in which case
			// the exception leaves export.
			sparkSqlBuilder.buildQueryStatement();
		}
		else{
			logger.info("Using hive as execution engine for export");
			try {
				// buildSQL yields the SET statements, a drop, a create of an external table
				// located at the staging path, an insert overwrite, and a final drop. Dropping an
				// external table leaves its written files in place for the copy step.
				HiveUtils.execStmts(exportConfig.getJobId(), exportConfig.getJobType(), builder.buildSQL());
			} catch (SQLException e) {
				ret = false;
				logger.error("Error while executing export statements", e);
				ProgressUtil.addError(exportConfig.getJobId(),"Error while executing export statements", e);
			}
		}
		
    	return ret;
    		
    }

    /**
     * delete_temp_table defaults to true. Staging is removed only when it is a separate directory,
     * because with direct write the staging path is the export target itself. Metadata is updated
     * either way.
     */
    private Boolean executePostExport() {
		// delete the staging area unless disabled by the user or the data was written directly to the target
        if (IngestionConfig.getBooleanFromTable(exportConfig.getJobObject(), exportConfig.getTableId(), "delete_temp_table", true)) {
        		if (!exportConfig.getSkipDistCp()) {
        			cleanUpStagingArea();
        		}
        }

    		return updateMetadata();
    		
    }
    
	/**
	 * An IOException becomes a RuntimeException, which escapes export and skips the metrics and
	 * completion summary.
	 */
	private void cleanUpStagingArea() {

		if (null != exportConfig.getStagingPath()) {
			FileSystem fs = IngestionFileSystemUtil.getFileSystem(exportConfig.getStagingPath().toString());
			try {
				logger.info("Deleting temp files at " + exportConfig.getStagingPath());
				fs.delete(exportConfig.getStagingPath(), true);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private static void configureAuth(BasicDBObject connection) {
		AuthUtil.configureForExport(connection);
	}

    /**
     * For each distinct directory holding staged files, this writes a header-only file named
     * 000000 and merges that directory's files with FileMerge.copyMerge. It then deletes the
     * pre-merge files and the header file. It needs the row header that HiveStatementBuilder sets
     * while building the create statement.
     */
    public void appendHeader() throws IOException {
    	
         FileSystem fs = IngestionFileSystemUtil.getFileSystem(exportConfig.getStagingPath().toString());
         
         String rowHeader = exportConfig.getRowHeader();
         
         logger.info("dfs.support.append = " + IWConfiguration.getConf().get("dfs.support.append"));
         
  			Set<String> filePathHdfs = new HashSet<>();
  			
  			RemoteIterator<LocatedFileStatus> fileStatusListIterator = fs .listFiles(exportConfig.getStagingPath(), true);
  			
  			while (fileStatusListIterator.hasNext()) {
  				
  				LocatedFileStatus fileStatus = fileStatusListIterator.next();
  				
  				String fileLoc = fileStatus.getPath().toString();
  				
  				// Keeps the parent directory with its trailing slash: .../stage/p=1/000000_0
  				// yields .../stage/p=1/. The set makes each directory be handled once.
  				filePathHdfs.add(fileLoc.substring(0, fileLoc.lastIndexOf("/") +  1));
  				
  			}
  			
  			logger.info("got filePathHdfs " + filePathHdfs);

  			for(String fp : filePathHdfs) {
				
				List<String> filesGenerated = new ArrayList<String>();
				
				Path origHdfsPath = new Path(fp);
				
				Path headerFilePath=  new Path(origHdfsPath + "/000000");
				
				// created and written in one go: the local file system has no append
				FSDataOutputStream fs_append = fs.create(headerFilePath, true);
				
				PrintWriter writer = new PrintWriter(fs_append);
				
				writer.append(rowHeader).append("\n");
				
				writer.flush();
				
				fs_append.hflush();
				
				writer.close();
				
				fs_append.close();
				
				// This listing is taken after the header file is written, so filesGenerated holds
				// 000000 plus every pre-merge file name.
				RemoteIterator<LocatedFileStatus> filesGenIterator = fs.listFiles(origHdfsPath, true);
				
				while (filesGenIterator.hasNext()) {
	  				
	  				LocatedFileStatus fileStatus = filesGenIterator.next();
	  				
	  				String fileLoc = fileStatus.getPath().toString();
	  				
	  				filesGenerated.add(fileLoc.substring(fileLoc.lastIndexOf("/") + 1));
	  				
	  			}
				
				logger.info("filesGenerated are " + filesGenerated);

				// Source and destination are the same directory, and deleteSource is false, so the
				// inputs are removed explicitly below.
				FileMerge.copyMerge(fs, origHdfsPath, fs, origHdfsPath, false, IWConfiguration.getConf(), null);
				
				for(String filesGen : filesGenerated) {
					
					// Only the names captured before the merge are deleted, so anything copyMerge
					// produced afterwards is kept.
					fs.delete(new Path(fp + "/" + filesGen), false);
				}
				
				fs.delete(headerFilePath, false);
				
			}
 }

	private boolean copyToCloudStorage() {
		try {
			Path srcPath = exportConfig.getStagingPath();
			Path destPath = exportConfig.getExportPath();
			configureAuth(exportConfig.getConnection());
			Configuration conf = IWConfiguration.getConf();
			FileSystemRemoteCopyJob job = new FileSystemRemoteCopyJob(conf, Lists.newArrayList(srcPath), destPath);
			
			// This applies only to Hive-engine exports, since only the Hive branch builds the
			// create statement that sets the row header. It runs on the staging files before the
			// copy job reads them.
			if (IngestionConfig.getBooleanFromTable(exportConfig.getJobObject(),exportConfig.getTableId(),"append_header",false) 
					  && "HIVE".equalsIgnoreCase(exportConfig.getExecutionEngine())) {
				logger.info("append_header is set to true");
				appendHeader();
			}
			// export_max_mappers defaults to 40 and is read through the global
			// IngestionGlobalParams.jobObject rather than the config's job object.
			int maxMappers = IngestionConfig.getIntFromTable(IngestionGlobalParams.jobObject,exportConfig.getTableId(),"export_max_mappers",40);
			logger.info("Max mappers = " + maxMappers);
			Job copyJobToRemoteFileSystem = job.createCopyJobToRemoteFileSystem(maxMappers,exportConfig);
			IWJob iwJob = new IWJob(copyJobToRemoteFileSystem, IWJob.JOB_TYPE.FILESYSTEM_EXPORT,
					exportConfig.getJobId());
			// The result of submitting and monitoring the job is the copy step's result. Any
			// exception, including from appendHeader, is rethrown unchecked and leaves export.
			return iwJob.submitAndMonitor();
		} catch (Exception e) {
			e.printStackTrace();            
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Inserts or updates the single tables_export document keyed by tableId and destination
	 * FILESYSTEM, and always returns true.
	 */
	private Boolean updateMetadata() {
		
		DBObject exportTableObject = FilesystemExportUtils.buildExportTableObject(exportConfig);
		logger.debug(String.format("exportTableObject for table %s : %s", exportConfig.getTable(), exportTableObject));

		DBObject queryObj = new BasicDBObject();
		queryObj.put("tableId", new ObjectId(exportConfig.getTableId()));
		queryObj.put("destination", "FILESYSTEM");

		store mongoStore = new store("");
		DBObject entry = store.findOne("tables_export", queryObj);

		if (entry != null) {
			mongoStore.update("tables_export", exportTableObject, queryObj);
		} else {
			mongoStore.insert("tables_export", exportTableObject);
		}

    	return true;
    		
    }

	@Override
	public String getEntityId() {
		return exportConfig.getTableId();
	}
}
