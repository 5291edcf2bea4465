/*
 * Builds job-status notifications for source, pipeline and cube jobs and hands them to
 * NotificationUtil.publishEvent. The constructor loads the job record from the jobs collection
 * once and caches the entity type, id, name, job name, job URL and delegation token. Every send
 * method reuses that cached state to fill a Summary, sets a text message and optional metrics, and
 * then publishes. Metric maps are copied before insertUnits turns the end time and duration
 * entries into display strings, so the caller's map is never changed. The public send methods log
 * any exception thrown while building or publishing, so a failed notification does not reach the
 * job.
 */
package milerix.discovery.notification;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.utils.JobParameters;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.JobUtils;

import io.milerix.platform.common.core.EntityJobType;
import io.milerix.platform.common.core.EntityType;
import io.milerix.platform.notification.common.model.EventMessage;
import io.milerix.platform.notification.common.model.JobStatus;
import io.milerix.platform.notification.common.model.message.IngestionMetrics;
import io.milerix.platform.notification.common.model.message.Metrics;
import io.milerix.platform.notification.common.model.message.PipelineMetrics;
import io.milerix.platform.notification.common.model.message.Summary;
import io.milerix.platform.notification.common.model.message.transformation.TargetSummary;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotificationSender.class.getName());
    /**
     * The public constructor fills these entity fields; the private no-arg constructor leaves all
     * of them null.
     */
    private String entityName;
    private String entityType;
    private String entityId;

    private String jobName;
    private String jobUrl;
    /**
     * Passed to every publish call so the notification client can add it as the auth token.
     */
    private String delegationToken;
    /**
     * Only sendCrawlNotification reads this field; the other send methods take their own status
     * argument, which hides it.
     */
    private Boolean status;
    private NotificationSender() {}

    /**
     * Manual entry point that builds a sender for a fixed job id with success status; it publishes
     * nothing.
     */
    public static void main(String[] args) {
        new NotificationSender("28d6bf46c7a3274df05fd394",true);
    }
    /**
     * Loads the job document by id and works out the entity fields from it. Any failure, such as a
     * malformed id or a missing entityId, is logged and leaves the later fields null, and the send
     * methods then publish with whatever was set.
     */
    public NotificationSender(String jobId,Boolean status){
    	try{
            this.status = status;
            DBObject jobObject = store.getObjectById("jobs", new ObjectId(jobId));
            this.entityType = (String)jobObject.get("entityType");
            this.jobName = (String)jobObject.get("jobType");
            this.entityId = jobObject.get("entityId").toString();

            // Lowercasing makes the match case-insensitive, so "Pipeline" takes the pipeline
            // branch. Any other type leaves entityName and jobUrl null.
            switch (entityType.toLowerCase()) {
                case "source":
                    this.entityName = IWUtil.getEntityName(entityId, "sources");
                    this.jobUrl = JobUtils.getSourceJobUrl(entityId, jobId);
                    break;
                case "pipeline":
                    this.entityName = IWUtil.getEntityName(entityId, "pipelines");
                    this.jobUrl = JobUtils.getPipelineJobUrl(entityId, jobId);
                    break;
                case "cube":
                	this.entityName = IWUtil.getEntityName(entityId,"cubes");
                	this.jobUrl = JobUtils.getCubeJobUrl(entityId, jobId);
                	break;
                default:
                    LOGGER.error("notifications not supported for entityType: "+entityType);
                    break;
            }
            // Read after the switch, so an unsupported entity type still gets its token. An
            // exception thrown earlier skips this line.
            this.delegationToken = (String)jobObject.get("delegation_token"); 
    	}catch(Exception e)
    	{
    		LOGGER.error("Failed to initialize NotificationSender...",e);
    	}
    }
    /**
     * Uses jobParams to pick the job type: a SCHEMA job is reported as fetch_metadata with the
     * text "Schema crawl", and any other job as source_crawl with "Crawl". The event is sent
     * against jobParams.sourceID, not the cached entity id.
     */
    public void sendCrawlNotification(JobParameters jobParams)
    {
    	try{
    		
            EventMessage message=new EventMessage();
            EntityJobType jobType=EntityJobType.fetch_metadata;
            String txtmsg;
            if(jobParams.jobType.equals(JobParameters.JobType.SCHEMA))
            	txtmsg="Schema crawl";
            else{
            	jobType=EntityJobType.source_crawl;
            	txtmsg="Crawl";
            }
	        if(status){
	            // The prefix is joined to the text before formatting, so the only %s is the source
	            // name, e.g. "Crawl for source 'orders' is successful".
	            message.setText(String.format(txtmsg + " for source '%s' is successful",entityName));
	         }
	         else{
	        	 message.setText(String.format(txtmsg + " for source '%s' failed",entityName));
	         }
	         Summary summaryObj = new Summary();
	         summaryObj.setEntityId(entityId);
	         summaryObj.setEntityName(entityName);
	         summaryObj.setEntityType(EntityType.source);
	         summaryObj.setJobName(jobName);
	         summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
             summaryObj.setJobUrl(jobUrl);
	         message.setSummary(summaryObj);
             NotificationUtil.publishEvent(jobParams.jobId,jobParams.sourceID,EntityType.source,jobType,status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
    	}catch(Exception e)
    	{
    		 LOGGER.error("Cannot send notification for the job: " + jobParams.jobId, e);
    	}
    }
    /**
     * Publishes a table-level event. Its job type is the global job object's jobType, which must
     * match an EntityJobType constant; otherwise valueOf throws, and the event is dropped and
     * logged.
     */
    public void sendDFIEventNotification(Boolean status,String name,ObjectId id,Map<String,Object> metrics,String textMsg,String jobId) {
        try {
            EventMessage message = new EventMessage();
            if (status) {       
                    // textMsg is expected to carry a %s for name, e.g. "Ingestion for table '%s'"
                    // becomes "Ingestion for table 'orders' is successful".
                    message.setText(String.format(textMsg + " is successful", name));             
            } else {
                    message.setText(String.format(textMsg + " failed", name));
            }

            Summary summaryObj = new Summary();
            summaryObj.setEntityId(entityId);
            summaryObj.setEntityName(entityName);
            summaryObj.setEntityType(EntityType.source);
            summaryObj.setJobName(jobName);
            summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
            summaryObj.setJobUrl(jobUrl);

            IngestionMetrics imetrics = new IngestionMetrics();
            // The copy means insertUnits rewrites only the notification's map. A null metrics map
            // throws here, so nothing is published.
            Map<String,Object> tempmap=new HashMap<String,Object>(metrics);
            insertUnits(tempmap);            
            imetrics.setSummary(tempmap);
            summaryObj.setMetrics(imetrics);
            message.setSummary(summaryObj);            

            // The event targets the table id passed in, while the summary still describes the
            // cached source entity.
            NotificationUtil.publishEvent(jobId,id.toString(),EntityType.table,EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
        }
        catch (Exception e) {
            LOGGER.error("Cannot send notification for the job: " + jobId, e);
        }
    }        

    /**
     * Uses textMsg as the whole format string with name and adds no success or failure suffix. The
     * job type is always reported as source_crawl.
     */
    public void sendDataCrawlNotification(Boolean status,String name,ObjectId id,Map<String,Object> metrics,String textMsg,String jobId)
    {
    	try{
    		EventMessage message = new EventMessage();
    		if(status)
    		{		
    				message.setText(String.format(textMsg,name));
    		}
    		else{
    				message.setText(String.format(textMsg,name));
    		}

    		Summary summaryObj = new Summary();
            summaryObj.setEntityId(entityId);
            summaryObj.setEntityName(entityName);
            summaryObj.setEntityType(EntityType.source);
            summaryObj.setJobName(jobName);
            summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
            summaryObj.setJobUrl(jobUrl);
    		
    		IngestionMetrics imetrics=new IngestionMetrics();
    		Map<String,Object> tempmap=new HashMap<String,Object>(metrics);
    		insertUnits(tempmap);
    		imetrics.setSummary(tempmap);
    		summaryObj.setMetrics(imetrics);
    		message.setSummary(summaryObj);
    		
    		NotificationUtil.publishEvent(jobId,id.toString(),EntityType.table,EntityJobType.source_crawl,status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
    	}catch(Exception e)
    	{
    		LOGGER.error("Cannot send notification for the job: " + jobId, e);
    	}
    }
    /**
     * Rewrites two known keys in place as display strings and leaves every other key as it is.
     * Their values must be a Date and a Long; otherwise the cast throws and the calling send
     * method logs the error and drops the event.
     */
    private void insertUnits(Map<String,Object> metrics)
    {
    	if(metrics.get("full_load_end_time") != null)
        {
           	Date date=(Date)metrics.get("full_load_end_time");                 
           	// Day comes before month, two digits each, with a 24-hour clock, in the JVM default
           	// time zone.
           	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
           	String formattedDate=formatter.format(date);
           	metrics.put("full_load_end_time",formattedDate);
        }
         
        if(metrics.get("ingest_duration") != null)
        {
          	long val=(Long)metrics.get("ingest_duration");
          	// The value is taken as seconds and is not converted, e.g. 90 becomes "90 seconds".
          	String ingest_dur=val+ " seconds";
          	metrics.put("ingest_duration",ingest_dur);       	
        }
     
    }
    /**
     * Reports a table switch with fixed text naming the table; the job type comes from the global
     * job object, as in the other table events.
     */
    public void sendSwitchNotification(String jobId,boolean status,String name,String id)
    {
		try {
			EventMessage message = new EventMessage();
			if (status) {
				message.setText(String.format("Switch for table '%s' is successful", name));
			} else {
				message.setText(String.format("Switch for table '%s' failed", name));
			}
			Summary summaryObj = new Summary();
			summaryObj.setEntityId(entityId);
			summaryObj.setEntityName(entityName);
			summaryObj.setEntityType(EntityType.source);
			summaryObj.setJobName(jobName);
			summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
			summaryObj.setJobUrl(jobUrl);
			message.setSummary(summaryObj);
			NotificationUtil.publishEvent(jobId, id.toString(), EntityType.table,
					EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),
					status ? JobStatus.SUCCESS : JobStatus.FAILED, message, delegationToken);
		} catch (Exception e) {
			LOGGER.error("Cannot send notification for the job: " + jobId, e);
		}
    }
    /**
     * On success msg is ignored. On failure a non-null msg replaces the default text exactly as
     * given, with no formatting.
     */
    public void sendRestructureNotification(String jobId,boolean status,String name,String id,String msg)
    {
		try {
			EventMessage message = new EventMessage();
			if (status) {
				message.setText(String.format("Data Restructured successfully for table '%s'", name));
			}
			else if(msg==null)
			{
				message.setText(String.format("Data Restructuring failed for table '%s'", name));
			}
			else
			{
				message.setText(msg);
			}
			Summary summaryObj = new Summary();
			summaryObj.setEntityId(entityId);
			summaryObj.setEntityName(entityName);
			summaryObj.setEntityType(EntityType.source);
			summaryObj.setJobName(jobName);
			summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
			summaryObj.setJobUrl(jobUrl);
			message.setSummary(summaryObj);
			NotificationUtil.publishEvent(jobId, id.toString(), EntityType.table,
					EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),
					status ? JobStatus.SUCCESS : JobStatus.FAILED, message, delegationToken);
		} catch (Exception e) {
			LOGGER.error("Cannot send notification for the job: " + jobId, e);
		}
    }
    /**
     * msg is formatted with name whatever the status. Metrics are optional here: a null map just
     * leaves out the metrics block, while the DFI and merge methods need a map.
     */
    public void sendSchemaChangeNotification(String jobId,boolean status,String name,String id,Map<String,Object> metrics,String msg)
    
    {
		try {
			EventMessage message = new EventMessage();
			if (status) {
				message.setText(String.format(msg,name));
			}
			else
			{
				message.setText(String.format(msg,name));
			}
			Summary summaryObj = new Summary();
			summaryObj.setEntityId(entityId);
			summaryObj.setEntityName(entityName);
			summaryObj.setEntityType(EntityType.source);
			summaryObj.setJobName(jobName);
			summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
			summaryObj.setJobUrl(jobUrl);
			if(metrics!=null)
			{
				IngestionMetrics imetrics = new IngestionMetrics();
				Map<String, Object> tempmap = new HashMap<String, Object>(metrics);
				insertUnits(tempmap);
				imetrics.setSummary(tempmap);
				summaryObj.setMetrics(imetrics);
			}
			message.setSummary(summaryObj);
			NotificationUtil.publishEvent(jobId, id.toString(), EntityType.table,
					EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),
					status ? JobStatus.SUCCESS : JobStatus.FAILED, message, delegationToken);
		} catch (Exception e) {
			LOGGER.error("Cannot send notification for the job: " + jobId, e);
		}
    }
    /**
     * Puts both query result lists, unchanged, under fixed keys so a receiver can compare the
     * source and Hive results. insertUnits is not applied, and the query text also goes into the
     * message.
     */
    public void sendReconciliationNotification(String jobId,boolean status,String name,ObjectId id,String query,List<DBObject> srcResultList,List<DBObject> hiveResultList)
    {
		try {
			EventMessage message = new EventMessage();
			if (status) {
				message.setText(String.format("Reconciliation is successful for table '%s' for query '%s'", name,query));
			}
			else
			{
				message.setText(String.format("Reconciliation failed for table '%s' for query '%s'", name,query));
			}
			Summary summaryObj = new Summary();
			summaryObj.setEntityId(entityId);
			summaryObj.setEntityName(entityName);
			summaryObj.setEntityType(EntityType.source);
			summaryObj.setJobName(jobName);
			summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
			summaryObj.setJobUrl(jobUrl);

			IngestionMetrics metrics=new IngestionMetrics();
			Map<String,Object> map=new HashMap<String,Object>();
			map.put("source_query_result_set", srcResultList);
			map.put("hive_query_result_set", hiveResultList);
			metrics.setSummary(map);
			summaryObj.setMetrics(metrics);
			message.setSummary(summaryObj);
			
			NotificationUtil.publishEvent(jobId, id.toString(), EntityType.table,
					EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),
					status ? JobStatus.SUCCESS : JobStatus.FAILED, message, delegationToken);
		} catch (Exception e) {
			LOGGER.error("Cannot send notification for the job: " + jobId, e);
		}
    }
    /**
     * Follows the same path as sendDFIEventNotification: suffixed text, copied and formatted
     * metrics, and a table event whose job type comes from the global job object.
     */
    public void sendMergeEventNotification(String jobId,Boolean status,String name,ObjectId id,Map<String,Object> metrics,String textMsg)    
    {
        try {
            EventMessage message = new EventMessage();
            if (status) {       
                    message.setText(String.format(textMsg + " is successful", name));             
            } else {
                    message.setText(String.format(textMsg + " failed", name));
            }

            Summary summaryObj = new Summary();
            summaryObj.setEntityId(entityId);
            summaryObj.setEntityName(entityName);
            summaryObj.setEntityType(EntityType.source);
            summaryObj.setJobName(jobName);
            summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
            summaryObj.setJobUrl(jobUrl);

            IngestionMetrics imetrics = new IngestionMetrics();
            Map<String,Object> tempmap=new HashMap<String,Object>(metrics);
            insertUnits(tempmap);            
            imetrics.setSummary(tempmap);
            summaryObj.setMetrics(imetrics);
            message.setSummary(summaryObj);            

            NotificationUtil.publishEvent(jobId,id.toString(),EntityType.table,EntityJobType.valueOf(IngestionGlobalParams.getJobObject().get("jobType").toString()),status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
        }
        catch (Exception e) {
            LOGGER.error("Cannot send notification for the job: " + jobId, e);
        }
    }
    /**
     * Publishes once for a pipeline, or once for each table in tablesList for a source, reusing
     * one message. For any other entity type the message is built but nothing is published.
     */
    public void sendExportEventNotification(String jobId,Boolean status,Map<String,Object> metrics,BasicDBList tablesList) 
    {
    	LOGGER.info("Inside Export notification");
    	// Built before the try from the cached type and name, e.g. "Export job for pipeline
    	// sales", and then given the outcome suffix.
    	String textMsg=String.format("Export job for %s %s", entityType,entityName);
    	
    	try {
            EventMessage message = new EventMessage();
            if (status) {
                    message.setText(textMsg + " is successful");
            } else {
                    message.setText(textMsg + " failed");
            }

            Summary summaryObj = new Summary();
            summaryObj.setEntityId(entityId);
            summaryObj.setEntityName(entityName);
            // Any type other than "source", case-insensitive, is labelled pipeline in the summary.
            summaryObj.setEntityType(entityType.equalsIgnoreCase("source")?EntityType.source:EntityType.pipeline);
            summaryObj.setJobName(jobName);
            summaryObj.setJobStatus(status ? JobStatus.SUCCESS : JobStatus.FAILED);
            summaryObj.setJobUrl(jobUrl);
            // Metrics are attached only on success, so a failed export's message carries no
            // metrics block.
            if(status)
            	summaryObj.setMetrics(getExportMetrics(entityType,metrics,status));
            
            message.setSummary(summaryObj);            
            if(entityType.equalsIgnoreCase("pipeline"))
            	NotificationUtil.publishEvent(jobId,entityId,EntityType.pipeline,EntityJobType.export_data,status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
            else if(entityType.equalsIgnoreCase("source"))
        	{
        		// Each element must be a BasicDBObject with an _id; a failed cast or a missing _id
        		// throws and stops the tables that are left.
        		for(Object table:tablesList)
        			NotificationUtil.publishEvent(jobId,((BasicDBObject)table).get("_id").toString(),EntityType.table,EntityJobType.export_data,status?JobStatus.SUCCESS: JobStatus.FAILED,message,delegationToken);
        	}
        }
        catch (Exception e) {
            LOGGER.error("Cannot send notification for the job: " + jobId, e);
        }
    }
    
    /**
     * For a source, returns the formatted map wrapped as IngestionMetrics. For any other type,
     * each entry's value must itself be a map, and one TargetSummary per entry is built from its
     * hive_schema_name, hive_table_name and database values.
     */
    public Metrics getExportMetrics(String entityType,Map<String,Object> metrics,boolean status)
    {
    	if (entityType.equalsIgnoreCase("source")){
    		IngestionMetrics imetrics = new IngestionMetrics();
    		Map<String,Object> tempmap=new HashMap<String,Object>(metrics);
    		insertUnits(tempmap);            
    		imetrics.setSummary(tempmap);
    		return imetrics;
    		
    	}
    	else{
    		PipelineMetrics imetrics = new PipelineMetrics();
    		imetrics.setJobType(EntityJobType.export_data);
    		Map<String,Object> tempmap=new HashMap<String,Object>(metrics);
    		insertUnits(tempmap);
    		
    		// Entry keys are dropped, so two entries give two targets, in HashMap iteration order,
    		// which has no fixed sequence.
    		for (Map.Entry<String, Object> entry : tempmap.entrySet()) {
    			TargetSummary tmetrics=new TargetSummary();    			
    			tmetrics.setSchemaName((String)((Map<String, Object>)entry.getValue()).get("hive_schema_name"));
    			tmetrics.setTableName((String)((Map<String, Object>)entry.getValue()).get("hive_table_name"));
    			tmetrics.setExportDestination((String)((Map<String, Object>)entry.getValue()).get("database"));
    			imetrics.getTargetList().add(tmetrics);
    			}
    		return imetrics;
    	}
    }

}
