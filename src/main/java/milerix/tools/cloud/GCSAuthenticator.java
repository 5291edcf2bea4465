package milerix.tools.cloud;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConfigManager;
import milerix.tools.config.IWConstants;
import milerix.tools.config.SourceConfig;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.conf.IWConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.Validate;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Configures the GCS connector through IWConfiguration: filesystem implementation, project id, and
 * either a custom service account JSON or the default account.
 */
class GCSAuthenticator implements Authenticator{
	
	private final static Logger LOG = Logger.getLogger(GCSAuthenticator.class.getName());

	@Override
	public void configure(DBObject source, String jobId){    	
    	try {
    		String projectId = (String)source.get("project_name");
    		// Validate.notEmpty throws for a null or empty project_name before anything is written
    		// to the configuration.
    		Validate.notEmpty(projectId, "Project name should be specified while configuring source");
    		DBObject connection = (DBObject) CrawlHelper.getNonNull(source,  "connection");
			String serviceAccountType = (String)CrawlHelper.getNonNull(connection, "service_account_type");
			String serviceAccountJsonFilePath = (String)CrawlHelper.getNonNull(connection, "gcp_json_path");
			configureServiceAccount(projectId,serviceAccountType,serviceAccountJsonFilePath);		

		} catch (IOException e) {
			// A ParseException comes from a malformed credentials JSON; both failure kinds reach
			// the caller as IWException.
			throw new IWException("Failed to configure service account", e);
		} catch (ParseException e) {
			LOG.info("Error during reading the JSON");
			e.printStackTrace();
			throw new IWException("Error during reading the JSON", e);
		}
	}
	
	@Override
	public void configure(String sourceId, DBObject job) {
		configureForECBGCS(sourceId, job);
	}
	
	/**
     * Note: Not used as of now.
     * Configures the Google Cloud storage connector with OAuth user credentials
     * Updates the Google App Client id, Google App Client password, project name
     * @param source
     * @param: jobId
     */
    private void configureOAuth(DBObject source, String jobId) {
		DBObject cloudSettings = (DBObject) CrawlHelper.getNonNull(source, "cloud_settings");
		String clientId = IWConstants.IW_GOOGLE_APP_CLIENT_ID;
        String clientSecret = IWConstants.IW_GOOGLE_APP_CLIENT_SECRET;
        String pathForGCSCredFile = IWConstants.GCS_CRED_JSON_PATH;
        String tokenValue = (String) CrawlHelper.getNonNull(cloudSettings, "access_token");
        String refreshToken = (String) CrawlHelper.getNonNull(cloudSettings, "refresh_token");
        String projectName = CrawlHelper.getNonEmpty(source, "project_name");
        long expirationDate  = System.currentTimeMillis();
        IWConfiguration.set("google.cloud.auth.service.account.enable", "false");   
        IWConfiguration.set("fs.gs.impl", "milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem");
        IWConfiguration.set("fs.gs.project.id", projectName);         
        IWConfiguration.set("google.cloud.auth.client.id", clientId);
        IWConfiguration.set("google.cloud.auth.client.secret", clientSecret);
        IWConfiguration.set("fs.gs.auth.client.file", pathForGCSCredFile + jobId + "/" + UUID.randomUUID().toString() + "/application_default_credentials.json");
        IWConfiguration.set("fs.gs.auth.client.file.json", getCredentialsJson(tokenValue, refreshToken, expirationDate));
    }
    
    /**
     * Configures the service account type for a source or an export
     * Updates the service account type as custom or default
     * If it is custom service accounts:
     * - Sets the JSON credentials read from the credential file on the gcs connector
     * - Verifies the project id given by the user in UI against the one in the JSON file
     * - Sets the temp path prefix for the key file
     * @param: projectId
     * @param: serviceAccountType
     * @param: serviceAccountJsonFilePath
     * @exception: IWException
     * @throws: IOException and ParseException
     */
    private void configureServiceAccount(String projectId, String serviceAccountType, String serviceAccountJsonFilePath) throws IOException, ParseException {
		String credentials;
		// Any type other than "custom" (case ignored), including null, is treated as the default
		// account.
		Boolean isCustom = "custom".equalsIgnoreCase(serviceAccountType);
        LOG.info("Got the service account type : " + serviceAccountType);
        //set the GCS impl
        IWConfiguration.set("fs.gs.impl", "milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem");
        // The filesystem implementation and project id are set for both custom and default
        // accounts.
        IWConfiguration.set("fs.gs.project.id", projectId);         
        if (isCustom) {
        	//set the service account type
        	IWConfiguration.set("service_account_type", "custom");
        	//enable the service account
        	IWConfiguration.set("fs.gs.auth.service.account.enable", "true");         
        	//get the JSON credentials form credential file
        	try {
				// The file is read once as raw text handed to the connector; that text is also
				// parsed only to check project_id.
				credentials = FileUtils.readFileToString(new File(serviceAccountJsonFilePath));
				JSONParser parser = new JSONParser();
	            Object credFile = parser.parse(credentials);
	            JSONObject jsonObject = (JSONObject) credFile;
	            String pId = (String) jsonObject.get("project_id");
	            if(pId == null) {
					throw new IWException("Couldn't get Project ID from credential file");
	            }
	            // The project id comparison ignores case. A mismatch fails before the credentials
	            // are stored, so the connector never gets a key for a different project.
	            if(!(pId.equalsIgnoreCase(projectId)))
	            	throw new IWException("Project IDs from UI and credential file don't match.");         
	            IWConfiguration.set("fs.gs.auth.service.account.json.credentials", credentials);			
			} catch (FileNotFoundException e) {            	
				// readFileToString reports a missing file as FileNotFoundException, an IOException
				// subclass. It is caught here before the outer IOException handler.
				throw new IWException("Credential file could not be found.");		
			}
            // The temp key file prefix is set only for custom accounts.
            String tempPathPrefix = IWConfigManager.tempPathPrefix();					
			IWConfiguration.set("fs.gs.auth.service.account.json.temp.keyfile", tempPathPrefix);
        }else{
        	IWConfiguration.set("service_account_type", "default");
        }
	}
    
   
    /**
     * Configures the Google Cloud Auth for an ECB job
     * @param sourceId
     * @param job
     */
	private static void configureForECBGCS(String sourceId, DBObject job){
		// For ECB jobs the project id comes from the source's advanced configuration
		// GCP_PROJECT_ID, not from the job. If it is missing or empty, the IOException is wrapped
		// as IWException below.
		try{
			IWConfiguration.set("fs.gs.impl", "milerix.tools.filecrawler.generic.mapreduce.IWGCSFileSystem");
			String projectId= SourceConfig.getSourceConfig(sourceId, "GCP_PROJECT_ID");
			if(projectId == null || projectId.isEmpty()) {
				throw new IOException("Missing advanced configuration GCP_PROJECT_ID");
			}
			LOG.info("Got project: "+ projectId);
			Validate.notEmpty(projectId, "Project name should be specified while configuring source");
			IWConfiguration.set("fs.gs.project.id", projectId);     			
            configureServiceAccount(job);            
		}catch(IOException e) {
			throw new IWException("Failed to configure service account",e);
		}
	}

	/**
     * Updates the service account type as custom or default for an ECB job
     * For custom, sets the JSON credentials from the service account file on the gcs connector
     * @param: job:-  takes the job dbobject
     * @return: nothing
     * @exception: IWException
     * @throws: IOException
     */
	private static void configureServiceAccount(DBObject job) throws IOException {
		DBObject params = (DBObject) job.get("params");
		DBObject ecbAgent = null;
		if (params != null){
			ecbAgent = (DBObject) params.get("ecbAgent");
		}
		// Only ECB jobs that have an ecbAgent get service account settings. Other jobs log a
		// warning and keep only the filesystem implementation and project id set by the caller.
		if(CrawlHelper.isECBJob(job) && ecbAgent !=  null) {
			LOG.info("Configuring service account for ecb job");
			DBObject credentials = (DBObject) ecbAgent.get("credentials");
	      	// Missing credentials or a missing isDefault count as the default account; only an
	      	// explicit isDefault false selects the custom account.
	      	if (credentials != null && !((BasicDBObject) credentials).getBoolean("isDefault", false)){
	      		LOG.info("Got the service account type : custom");			
	            //set the service account type as custom
	        	IWConfiguration.set("service_account_type", "custom");
	            //enable the service account
	        	IWConfiguration.set("fs.gs.auth.service.account.enable", "true");	        	
	        	String serviceAccountJsonFilePath = (String) CrawlHelper.getNonNull(credentials, "service_account_file");
	        	// Unlike the source path, the ECB credentials file is not checked against the
	        	// project id.
	        	String credentialsData = FileUtils.readFileToString(new File(serviceAccountJsonFilePath));   
	        	IWConfiguration.set("fs.gs.auth.service.account.json.credentials", credentialsData);		   	        		 
	            String tempPathPrefix = IWConfigManager.tempPathPrefix();       
	            IWConfiguration.set("fs.gs.auth.service.account.json.temp.keyfile", tempPathPrefix);			
	      	}else {
	      		LOG.info("Got the service account type : default");
	      		IWConfiguration.set("service_account_type", "default");
	      	}
        }
		else {
			LOG.warn("Not configuring service account since not an ecb job");
		}            
	}
	
	@Override
	public void configure(BasicDBObject credentials) {
		try {
			Object accountType = credentials.get("account_type");
			// Export credentials always take the custom path, using the project_id stored with the
			// connection.
			if ("gcs_service_acct_credential".equals(accountType)){
				String projectId = credentials.getString("project_id");
		        String serviceAccountJsonFilePath = credentials.getString("service_account_credential_file");
		        configureServiceAccount(projectId,"custom",serviceAccountJsonFilePath);
			}else if("system_default".equals(accountType)){
				LOG.info("Using system default credentials");
			}else{
				String mesg = String.format("Unknown credential type: %s", accountType);
				LOG.error(mesg);
				throw new IWException(mesg);
			}
		} catch (IOException e) {
			throw new IWException("Failed to configure service account", e);
		} catch (ParseException e) {
			LOG.info("Error during reading the JSON");
			throw new IWException("Error during reading the JSON", e);
		}
	}
    
	/**
     * Note: Not used as of now. 
     * Returns the credentials JSON string for the OAuth user credentials
     * @param: tokenValue
     * @param: refreshToken
     * @param: expirationDate
     * Return: Returns JSON as string
     */
    private String getCredentialsJson(String tokenValue, String refreshToken, long expirationDate) {
        JSONObject root = new JSONObject();
        JSONObject credentials = new JSONObject();
        JSONObject user = new JSONObject();

        user.put("access_token", tokenValue);
        user.put("expiration_time_millis", expirationDate);
        user.put("refresh_token", refreshToken);

        credentials.put("user", user);

        root.put("credentials", credentials);

        return root.toJSONString();
    }

	
}
