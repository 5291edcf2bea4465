package milerix.tools.config;

/**
 * A Utility to manage configs related to Ingestion/Export jobs
 */
public class IWConfigManager {

	public static boolean isClouderaImpalaSupportEnabled(){
		return IWConstants.CLOUDERA_IMPALA_SUPPORT;
	}
	
	public static String getSerialFormat() {
		return IWConstants.SERIALFORMAT;
	}
	
	/**
	 * Defaults to true when the key is absent.
	 */
	public static Boolean shouldInvalidateImpalaCache() {
		return IWConf.getConfig().getBoolean("refresh_impala_cache", true);
	}

	//Flag to choose whether ingestion should be failed on impala cache refresh failure on source table
	public static Boolean failOnInvalidationFailure() {
		// Defaults to false, so a failed cache refresh does not fail ingestion unless this is
		// enabled.
		return IWConf.getConfig().getBoolean("fail_ingestion_on_impala_cache_refresh_failure", false);
	}
	
	public static String tempPathPrefix(){
		// Same key as GCSConstants.TEMP_DIR_KEY. Falls back to "/tmp".
		return IWConf.getConfig().getString("gcp_temp_dir","/tmp");
	}

	/**
	 * Returns null when the SCN value fallback is enabled for the source, otherwise "0.0"
	 */
	public static String oracleRowSCN(String sourceId) {
		// Unset on the source means false, which gives "0.0".
		Boolean enableScnValFallback = SourceConfig.getBoolean(sourceId, "enable_oracle_scn_val_fallback", false);
		if (enableScnValFallback) {
			return null;
		}
		return "0.0";
	}

	/**
	 * Controls whether the ingested row count is updated
	 * @return true/false
	 */
	public static boolean updateIngestedRowCount(){
		return IWConf.getConfig().getBoolean("bq_ingest_set_row_count",true);
	}
	
}
