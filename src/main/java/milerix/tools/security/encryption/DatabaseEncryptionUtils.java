/*
 * Builds a new map of standard JSSE system property names for TLS, one for ingestion and one for
 * Sqoop, differing only in which AuthenticationUtil truststore path and password they read. Both
 * read the current job object, so IngestionGlobalParams must already hold it.
 */
package milerix.tools.security.encryption;

import milerix.tools.config.IWConstants;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.security.authentication.AuthenticationUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DatabaseEncryptionUtils {

    public static Map<String,String> getIngestionEncryptionProperties() throws IOException {
        Map<String,String> ingestionEncryptionProps = new HashMap<>();
        // javax.net.debug=all is added only when the job's enable_encryption_logs setting,
        // defaulting to IWConstants.ENABLE_ENCRYPTION_LOGS, is true; otherwise the map holds just
        // the two truststore entries.
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"enable_encryption_logs",IWConstants.ENABLE_ENCRYPTION_LOGS))
            ingestionEncryptionProps.put("javax.net.debug","all");
        ingestionEncryptionProps.put("javax.net.ssl.trustStore", AuthenticationUtil.getIngestionEncryptionTrustStorePath());
        ingestionEncryptionProps.put("javax.net.ssl.trustStorePassword",AuthenticationUtil.getIngestionTrustStorePassword());
        return ingestionEncryptionProps;
    }

    public static Map<String,String> getSqoopEncryptionProperties() throws IOException {
        Map<String,String> sqoopEncryptionProps = new HashMap<>();
        // Same debug switch as the ingestion map, read from the same job setting.
        if(IngestionConfig.getBooleanFromSource(IngestionGlobalParams.getJobObject(),"enable_encryption_logs",IWConstants.ENABLE_ENCRYPTION_LOGS))
            sqoopEncryptionProps.put("javax.net.debug","all");
        sqoopEncryptionProps.put("javax.net.ssl.trustStore",AuthenticationUtil.getSqoopEncryptionTrustStorePath());
        sqoopEncryptionProps.put("javax.net.ssl.trustStorePassword",AuthenticationUtil.getSqoopTrustStorePassword());
        return sqoopEncryptionProps;
    }
}
