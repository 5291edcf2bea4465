/*
 * Turns Azure credentials into connector settings written into the shared IWConfiguration; nothing
 * is returned, so callers see only those global writes or an IWException. The job path reads a
 * credentials file path from the job's ecbAgent credentials, resolves it with
 * fetchCredentialsFile, then loads it as a properties file and stores account.key under a
 * per-account setting. The export path branches on account_type: wasb and adls decrypt their
 * secret and delegate to the matching setter, system_default writes nothing, and any other value
 * throws. The source path always throws.
 */
package milerix.tools.cloud;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AzureAuthenticator implements Authenticator {
	
	private final static Logger LOG = Logger.getLogger(AzureAuthenticator.class.getName());
	
	private static final String ACCOUNT_KEY = "account.key";
	private static final String STORAGE_ACCOUNT = "storage.account";

	@Override
	public void configure(DBObject source, String jobId) {
		throw new IWException("Azure authentication is not implemented yet");
		
	}

	@Override
	public void configure(String sourceId, DBObject job) {
		
		DBObject params = (DBObject) job.get("params");
		DBObject ecbAgent = null;
		if (params != null){
			ecbAgent = (DBObject) params.get("ecbAgent");
		}
		// When the job has no params or no ecbAgent, the method returns without configuring
		// anything and without an error.
		if(ecbAgent != null){
			DBObject credentials = (DBObject) ecbAgent.get("credentials");
			String credentialsPath = (String) credentials.get("service_account_file");
			// Falls back to the credentials file under the conf home when the given path does not
			// exist. If neither exists, the given path comes back unchanged and the job fails here,
			// as it does for an empty path.
			credentialsPath = fetchCredentialsFile(credentialsPath);
			if(StringUtils.isEmpty(credentialsPath) || !new File(credentialsPath).exists()){
				LOG.error("Credentials file not found. Failed to load Azure credentials from path " + credentialsPath);
				throw new IWException("Credentials File Not Found " + credentialsPath);
			}
			loadAndSetCredentials(credentialsPath);
		}
	}
	
	/**
	 * Writes nothing unless both values are non-empty. An account named acct gives the setting
	 * fs.azure.account.key.acct.blob.core.windows.net.
	 */
	public void setCredentialsWasb(String accountName, String accessKey){
		if(StringUtils.isNotEmpty(accountName) && StringUtils.isNotEmpty(accessKey)){
			String confKey = "fs.azure.account.key." + accountName + ".blob.core.windows.net";
			IWConfiguration.set(confKey, accessKey);
		}
	}
	
	public void setCredentialsAdls(String oauthEndpoint, String applicationId, String clientSecret){
		// All three values must be non-empty, or none of the four settings is written, so a
		// partial OAuth setup never reaches the configuration.
		if(StringUtils.isNotEmpty(oauthEndpoint) && StringUtils.isNotEmpty(applicationId) && StringUtils.isNotEmpty(clientSecret)){
			IWConfiguration.set("fs.adl.oauth2.access.token.provider.type", "ClientCredential");
			IWConfiguration.set("fs.adl.oauth2.refresh.url", oauthEndpoint);
			IWConfiguration.set("fs.adl.oauth2.client.id", applicationId);
			IWConfiguration.set("fs.adl.oauth2.credential", clientSecret);
		}
	}

	@Override
	public void configure(BasicDBObject credentials) {
		// Matching uses case-sensitive equals against literals, so a null, upper-case or unknown
		// account_type falls through to the exception.
		Object accountType = credentials.get("account_type");
		if ("wasb".equals(accountType)){
			String accountName = credentials.getString("account_name");
			String tempAccessKey = credentials.getString("access_key");
			String accessKey = IWUtil.decryptPassword(tempAccessKey);
			setCredentialsWasb(accountName, accessKey);
		}else if("adls".equals(accountType)){
			String oauthEndpoint = credentials.getString("oauth_endpoint");
			String applicationId = credentials.getString("application_id");
			String tempClientSecret = credentials.getString("client_secret");
			String clientSecret = IWUtil.decryptPassword(tempClientSecret);
			setCredentialsAdls(oauthEndpoint, applicationId, clientSecret);
		}else if("system_default".equals(accountType)){
			LOG.info("Using system default credentials");
		}else{
			String mesg = String.format("Unknown credential type: %s", accountType);
			LOG.error(mesg);
			throw new IWException(mesg);
		}
		
	}
	
	private String fetchCredentialsFile(String credentialsPath) {
		if (new File(credentialsPath).exists()) {
			return credentialsPath;
		} else {
			// Built by plain string concatenation, so it names a file called credentials inside
			// the conf home only when that home string ends with a path separator.
			String confPath = IWPathUtil.getIWConfHome() + "credentials";
			if (new File(confPath).exists()) {
				return confPath;
			}
		}
		return credentialsPath;
	}
	
	private void loadAndSetCredentials(String credentialsPath){
		File credentialsFile = new File(credentialsPath);
        // Checked again so that a file removed after the caller's check is skipped silently; a
        // read failure instead is wrapped in an IWException.
        if (credentialsFile.exists()) {
            try (FileInputStream stream = new FileInputStream(credentialsFile)) {
                Properties prop = new Properties();
                prop.load(stream);
                LOG.info("Loading Azure credentials from " + credentialsPath);
                String accountKey = prop.getProperty(ACCOUNT_KEY);
                String storageAccount = prop.getProperty(STORAGE_ACCOUNT);
                String key = String.format("fs.azure.account.key.%s.blob.core.windows.net", storageAccount);
                IWConfiguration.set(key, accountKey);
            } catch (IOException e) {
                LOG.error("Failed to load azure credentials from path " + credentialsPath);
                throw new IWException("Failed to load azure credentials from path " + credentialsPath, e);
            }
        }
	}

}
