/*
 * Sets the S3 access key id and secret key in the shared IWConfiguration, under both the s3a names
 * and the older s3 names, through setCredentials, which writes nothing unless both values are
 * non-empty. The source path uses access_id and the encrypted secret_key from the source's
 * cloud_settings, and writes them only when source_base_path has the s3a scheme. The job path
 * resolves a credentials file from the job's ecbAgent and reads aws_access_key_id and
 * aws_secret_access_key from it as properties. The export path decrypts both keys for
 * aws_key_based, writes nothing for system_default and throws for other types.
 */
package milerix.tools.cloud;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.filecrawler.generic.CrawlHelper;
import milerix.tools.hadoop.conf.IWConfiguration;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

class S3Authenticator implements Authenticator{
	
	private final static Logger LOG = Logger.getLogger(S3Authenticator.class.getName());

	@Override
	public void configure(DBObject source, String jobId) {
		 String sourcePath = (String) CrawlHelper.getNonNull(source, "source_base_path");
	        try {
	            URI uri = new URI(sourcePath);
	            String scheme = uri.getScheme();
	            // credentials are only set when the s3a connector is used
	            boolean isS3AConnectorUsed = "s3a".equals(scheme);
	            // Read before the scheme check, so cloud_settings must be present, and the secret
	            // is still decrypted, even when no credentials end up being set.
	            DBObject cloudSettings = (DBObject) CrawlHelper.getNonNull(source, "cloud_settings");
	            // Empty defaults mean a missing access_id or secret_key makes setCredentials skip
	            // all writes instead of storing a partial pair.
	            String accessId = "";
	            if (cloudSettings.containsField("access_id")) {
	                accessId = (String) cloudSettings.get("access_id");
	            }
	            String secretKey = "";
	            if (cloudSettings.containsField("secret_key")) {
	            	String encSecretKey = (String)cloudSettings.get("secret_key");
	    			secretKey = IWUtil.decryptPassword(encSecretKey);	            
	            }
	            
	            if (isS3AConnectorUsed) {
	            	LOG.info("Using S3A connector as authentication ");
	                setCredentials(secretKey, accessId);
	            }
	        } catch (URISyntaxException e) {
	            throw new IWException("Failed to configure S3 as ingest path", e);
	        }
	}

	/**
	 * The argument order is secret first, then access id; every caller passes them in that order.
	 */
	public void setCredentials(String secretKey, String accessId) {
		if(StringUtils.isNotEmpty(secretKey) && StringUtils.isNotEmpty(accessId)){
			IWConfiguration.set("fs.s3a.access.key", accessId);
	        IWConfiguration.set("fs.s3.awsAccessKeyId", accessId);
	        IWConfiguration.set("fs.s3a.secret.key", secretKey);
	        IWConfiguration.set("fs.s3.awsSecretAccessKey", secretKey);
		}
	}

	@Override
	public void configure(String sourceId, DBObject job) {
		DBObject params = (DBObject) job.get("params");
		DBObject ecbAgent = null;
		if (params != null){
			ecbAgent = (DBObject) params.get("ecbAgent");
		}
		// With no params or ecbAgent the job is left unconfigured and no error is raised.
		if(ecbAgent !=  null){
			DBObject credentials = (DBObject) ecbAgent.get("credentials");
			String credentialsPath = (String) credentials.get("service_account_file");
			// Lookup order is the given path, then the credentials file under the conf home, then
			// ~/.aws/credentials; the first that exists wins. If none exists, the given path is
			// returned and the job fails here, as it does for an empty path.
			credentialsPath = fetchCredentialsFile(credentialsPath);
			if(StringUtils.isEmpty(credentialsPath) || !new File(credentialsPath).exists()){
				LOG.error("Credentials file not found. Failed to load AWS credentials from path " + credentialsPath);
				throw new IWException("Credential File Not Found " + credentialsPath);
			}
			loadAndSetCredentials(credentialsPath);
		}
	}

	@Override
	public void configure(BasicDBObject credentials) {
		// Comparison is case-sensitive against literals, so null or any other spelling reaches the
		// exception branch.
		Object accountType = credentials.get("account_type");
		if ("aws_key_based".equals(accountType)){
			String tempAccessKey = credentials.getString("access_key");
			String tempSecretKey = credentials.getString("secret_key");
			String accessKey = IWUtil.decryptPassword(tempAccessKey);
			String secretKey = IWUtil.decryptPassword(tempSecretKey);
			setCredentials(secretKey, accessKey);
		}else if("system_default".equals(accountType)){
			LOG.info("Using system default credentials");
		}else{
			String mesg = String.format("Unknown credential type: %s", accountType);
			LOG.error(mesg);
			throw new IWException(mesg);
		}
		
	}
	
	private String fetchCredentialsFile(String credentialsPath) {
		// The null check lets a missing service_account_file fall through to the fallback
		// locations instead of failing on the first lookup.
		if (credentialsPath != null && new File(credentialsPath).exists()) {
			return credentialsPath;
		} else {
			String confPath = IWPathUtil.getIWConfHome() + "credentials";
			if (new File(confPath).exists()) {
				return confPath;
			}
			confPath = System.getProperty("user.home") + "/.aws/credentials";
			if (new File(confPath).exists()) {
				return confPath;
			}
		}
		return credentialsPath;
	}
	
	private void loadAndSetCredentials(String credentialsPath){
		File credentialsFile = new File(credentialsPath);
        if (credentialsFile.exists()) {
            try (FileInputStream stream = new FileInputStream(credentialsFile)) {
                Properties prop = new Properties();
                // Properties parsing reads key = value lines, and a section header such as
                // [default] becomes a key with an empty value. If the file has several profiles,
                // the last value for each key wins, because later entries overwrite earlier ones.
                prop.load(stream);
                LOG.info("Using S3A connector as authentication ");
                LOG.debug("Loading credentials from path " + credentialsFile);
                String accessId = prop.getProperty("aws_access_key_id");
                String secretKey = prop.getProperty("aws_secret_access_key");
                setCredentials(secretKey, accessId);
            } catch (IOException e) {
                LOG.error("Failed to load aws credentials from path " + credentialsPath);
                throw new IWException("Failed to load aws credentials", e);
            }
        }
	}

}
