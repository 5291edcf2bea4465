/*
 * Initializes the Google Cloud Storage Hadoop file system, taking service-account credentials
 * either from the environment or from a JSON string in the configuration. If
 * "service_account_type" is "default", the superclass initializes as is. Otherwise the JSON is
 * written to a uniquely named local key file, the key file property is pointed at it, and the
 * superclass initializes from that file.
 */
package milerix.tools.filecrawler.generic.mapreduce;

import com.google.cloud.hadoop.fs.gcs.GoogleHadoopFileSystem;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class IWGCSFileSystem extends GoogleHadoopFileSystem {

	public static final Logger LOG = Logger.getLogger(IWGCSFileSystem.class);

	/**
	 * All setup goes through the credential handling, which calls the superclass initialize itself
	 * on both branches.
	 */
	@Override
	public void initialize(URI path, Configuration config, boolean initSuperclass)
			throws IOException {
		configureServiceAccount(path, config, initSuperclass);
	}

	private void configureServiceAccount(URI path, Configuration config, boolean initSuperclass) throws IOException {
		String serviceAccountType = config.get("service_account_type");
		// The comparison ignores case, and a missing property yields null, which takes the JSON
		// key file branch.
		if("default".equalsIgnoreCase(serviceAccountType)) {
			super.initialize(path, config, initSuperclass);
		} else {
			String tempPathPrefix = config.get("fs.gs.auth.service.account.json.temp.keyfile");
			// The random UUID gives each initialization its own file under the configured
			// directory, for example dir/<uuid>_credentials.json, so concurrent instances do not
			// overwrite each other's key file.
			String tempPath = tempPathPrefix + "/" +UUID.randomUUID().toString()+"_credentials.json" ;
			File tempJsonFile = new File(tempPath);
			FileUtils.writeStringToFile(tempJsonFile, config.get("fs.gs.auth.service.account.json.credentials"));
			// The key file path must be in the config before super.initialize reads it. The file
			// is removed once initialize returns or throws.
			config.set("fs.gs.auth.service.account.json.keyfile",tempPath);
			LOG.info("Setting  fs.gs.auth.service.account.json.keyfile to " + tempPath);
			try {
				super.initialize(path, config, initSuperclass);
				LOG.info("wrote credential to file " + tempPath);
			} finally {
				// A failed delete is only logged and does not change the initialize outcome.
				if(!tempJsonFile.delete()){
					LOG.warn("file:" + tempJsonFile + " couldn't be deleted!!");
				}
			}
		}
	}

	/**
	 * Writes the client JSON to the path in "fs.gs.auth.client.file", initializes the superclass,
	 * then deletes that file.
	 */
	private void configureOAuth(URI path, Configuration config,
			boolean initSuperclass) throws IOException {
		File file = new File(config.get("fs.gs.auth.client.file"));
		FileUtils.writeStringToFile(file, config.get("fs.gs.auth.client.file.json"));
		super.initialize(path,config,initSuperclass);
		LOG.info("wrote client credentials to file "+ config.get("fs.gs.auth.client.file"));
		if(!file.delete()){
			LOG.warn("file:" +file + " couldnt be deleted!!");

		}
	}

}
