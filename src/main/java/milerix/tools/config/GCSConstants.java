/*
 * Holds configuration key names for GCS service-account setup, including the account type
 * ("default" or "custom"), the JSON key path and the temp directory. It also holds property names
 * under the fs.gs.auth prefix.
 */
package milerix.tools.config;

public interface GCSConstants {


    String SERVICE_ACCOUNT_TYPE = "service_account_type";

    String SERVICE_ACCOUNT_JSON_PATH = "gcp_json_path";

    String TEMP_DIR_KEY = "gcp_temp_dir";

    String DEFAULT_SERVICE_ACCOUNT_TYPE = "default";

    String CUSTOM_SERVICE_ACCOUNT_TYPE = "custom";

    String SERVICE_ACCOUNT_JSON_FILE_TEMP_PATH_PREFIX_KEY = "fs.gs.auth.service.account.json.temp.keyfile";
    String SERVICE_ACCOUNT_JSON_CREDENTIALS_KEY = "fs.gs.auth.service.account.json.credentials";
    String SERVICE_ACCOUNT_ENABLE_KEY = "fs.gs.auth.service.account.enable";
    String SERVICE_ACCOUNT_JSON_FILE_KEY = "fs.gs.auth.service.account.json.keyfile";

}
