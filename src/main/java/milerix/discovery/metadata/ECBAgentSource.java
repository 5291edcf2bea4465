/*
 * Holds the settings of one cloud-storage source, which are set once through the constructor and
 * then only read. It derives the source's storage URL and classifies the connection type.
 */
package milerix.discovery.metadata;

import milerix.tools.config.IWConf;

public class ECBAgentSource {

	private String authKey;
	private String name;
	private String endpoint;
	private String bucket;
	private String basePath;
	private String credentialsPath;
	private String cloudType;//s3, gcs
	
	private String connectionType;// jdbc, tpt or null

	public ECBAgentSource(String authKey, String name, String endpoint, String cloudType, String bucket, String basepath,
			String credentialsPath, String connectionType) {
		super();
		this.authKey = authKey;
		this.name = name;
		this.endpoint = endpoint;
		this.cloudType = cloudType;
		this.bucket = bucket;
		this.basePath = basepath;
		this.credentialsPath = credentialsPath;
		this.connectionType = connectionType;
	}

	public String getAuthKey() {
		return authKey;
	}

	public String getName() {
		return name;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public String getBucket() {
		return bucket;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getCredentialsFilePath() {
		return credentialsPath;
	}

	public String getCloudType() {
		return cloudType;
	}

	public String getSourcePathAsURL () {
		return toScheme(cloudType) + "://" + bucket + "/" + getBasePath() + "/";
	}

	/**
	 * Matching ignores case. Any other type, including "s3" on EMR, passes through unchanged as
	 * the URL scheme.
	 */
	private String toScheme(String cloudType) {
		if ("gcs".equalsIgnoreCase(cloudType))
			return "gs";

		if ("s3".equalsIgnoreCase(cloudType) && !isOnEMR())
			return "s3a";

		return cloudType;
	}

	/**
	 * Reads the iw_platform setting on every call; a missing key defaults to empty, which counts
	 * as not EMR.
	 */
	private boolean isOnEMR() {
		String platform = IWConf.getConfig().getString("iw_platform", "");
		return "emr".equalsIgnoreCase(platform);
	}

	/**
	 * A null type makes both checks false; the comparison ignores case, so "JDBC" also matches.
	 */
	public boolean isOnJdbc() {
		return connectionType != null && "jdbc".equalsIgnoreCase(connectionType);
	}

	public boolean isOnTPT() {
		return connectionType != null && "tpt".equalsIgnoreCase(connectionType);
	}
	
}
