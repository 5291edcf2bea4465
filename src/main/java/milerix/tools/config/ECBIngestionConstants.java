/*
 * Holds configuration key names for ECB ingestion plus one default progress-marker file name.
 * ECB_LOAD_TIME_PLACEHOLDER is a format pattern: String.format with "x" produces "{{{x}}}".
 */
package milerix.tools.config;

public interface ECBIngestionConstants {
    String IS_ECB_ENABLED_JOB_KEY = "usesEcbAgent";
    String ECB_AGENT_KEY = "ecbAgent";
    String ECB_SOURCE_BASE_PATH_KEY = "ecb_source_base_path";
    String ECB_IN_PROGRESS_FILES_REGEX_KEY = "ecb_in_progress_files_regex_path";
    String ECB_IN_PROGRESS_FILES_REGEX_FILE_DEFAULT = "_ziw_ecb_transfer_progress";
    String ECB_GCS_PROJECT_ID_KEY = "GCP_PROJECT_ID";
    String ECB_JOB_POLL_INTVL_KEY = "ecb_job_poll_interval_secs";
    String ECB_ENABLED_SOURCE_KEY = "ecb_enabled_source";
    String ECB_CREDENTIALS_KEY = "credentials";
    String CLOUD_TYPE="cloud_type";
    String DATA_FETCH_QUERY_KEY = "dataFetchQuery";
    String ECB_LOAD_TIME_PLACEHOLDER = "{{{%s}}}";
    String TPT_FETCH_DATA_SCRIPT = "tpt_fetch_script";
}
