/*
 * Kinds of job a notification can describe, each mapped to the string returned by val().
 */
package milerix.tools.notification;

public enum NOTIFICATION_JOB_TYPE {
	
	SOURCE_CRAWL("source_crawl"),
	DATAMODEL_BUILD("datamodel_build"),
	CUBE_BUILD("cube_build"),
	SOURCE_DELETE("source_delete"),
	DOMAIN_DELETE("domain_delete"),
	DATAMODEL_DELETE("datamodel_delete"),
	CUBE_DELETE("cube_delete"),
	SOURCE_EXPORT_DATA("source_export_data"),
	PIPELINE_EXPORT_DATA("pipeline_export_data"),
	/**
	 * As in EVENT_MESSAGE, the AWB constants map to pipeline_ strings.
	 */
	AWB_PIPELINE_BUILD("pipeline_build"),
	AWB_PIPELINE_DELETE("pipeline_delete");
	
 	private String val;
	NOTIFICATION_JOB_TYPE(String val){
		this.val=val;
	}
	
	public String val(){
		return this.val;
	}

}
