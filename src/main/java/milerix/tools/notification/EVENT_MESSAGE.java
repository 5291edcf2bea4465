/*
 * Notification message kinds, mostly in success and failure pairs, each carrying the lowercase
 * string returned by val().
 */
package milerix.tools.notification;

public enum EVENT_MESSAGE {

	CRAWL_SUCCESS("source_crawl_success"), 
	EXPORT_SUCCESS("source_export_success"), 
	CRAWL_FAILED("source_crawl_failed"), 
	EXPORT_FAILED("source_export_failed"), 
	DW_BUILD_SUCCESS(	"datamodel_build_success"), 
	DW_BUILD_FAIL("datamodel_build_failed"),
	CUBE_BUILD_SUCCESS("cube_build_success"),
	CUBE_BUILD_FAIL("cube_build_failed"),
	SOURCE_DELETE_SUCCESS("source_delete_success"),
	SOURCE_DELETE_FAIL("source_delete_failed"),
	DOMAIN_DELETE_SUCCESS("domain_delete_success"),
	DOMAIN_DELETE_FAIL("domain_delete_failed"),
	DW_DELETE_SUCCESS("datamodel_delete_success"),
	DW_DELETE_FAIL("datamodel_delete_failed"),
	CUBE_DELETE_SUCCESS("cube_delete_success"),
	CUBE_DELETE_FAIL("cube_delete_failed"),
	/**
	 * The AWB constants carry plain pipeline_ strings without an awb prefix.
	 */
	AWB_PIPELINE_BUILD_SUCCESS("pipeline_build_success"),
	AWB_PIPELINE_BUILD_FAILED("pipeline_build_failed"),
	AWB_PIPELINE_DELETE_SUCCESS("pipeline_delete_success"),
	AWB_PIPELINE_DELETE_FAILED("pipeline_delete_failed"),
	SOURCE_META_CRAWL_SUCCESS("source_metadata_crawl_success"),
	SOURCE_META_CRAWL_FAILED("source_metadata_crawl_failed"),
	SOURCE_EXPORT_DATA_SUCCESS("source_export_data_success"),
	SOURCE_EXPORT_DATA_FAILED("source_export_data_failed"),
	PIPELINE_EXPORT_DATA_SUCCESS("pipeline_export_data_success"),
	/**
	 * The trailing comma before the semicolon is legal in an enum constant list.
	 */
	PIPELINE_EXPORT_DATA_FAILED("pipeline_export_data_failed"),;
			
	
	

	private String val;

	EVENT_MESSAGE(String val) {
		this.val = val;
	}

	public String val() {
		return this.val;
	}

}
