/*
 * Reads security switches and Kerberos settings from IWConf and applies them. It logs in from the
 * default keytab in the JVM or in a shell, relogs when the ticket ages, and runs actions under the
 * right Hadoop user in doAs. getJobUser looks up the job document to find whom to impersonate.
 * Trust store paths come from global conf for Hive and from the current ingestion job object for
 * ingestion and Sqoop; passwords come from IWUtil.
 */
package milerix.tools.security.authentication;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConf;
import milerix.tools.config.IngestionConfig;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.mongodb.store;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.utils.IWUtil;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kerberos login, impersonation and the SSL/TLS trust stores, all read from conf and off by
 * default. With impersonation on, work runs as the job's creator (jobs.createdBy).
 */
public class AuthenticationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationUtil.class.getName());

    /**
     * Each switch below defaults to false when its key is absent.
     */
    public static boolean isKerberosEnabled() {
        return IWConf.getConfig().getBoolean("iw_security_kerberos_enabled", false);
    }

    public static boolean isImpersonationEnabled() {
        return IWConf.getConfig().getBoolean("iw_security_impersonation_enabled", false);
    }

    public static boolean isSSLEnabled() {
        return IWConf.getConfig().getBoolean("iw_hive_ssl_enabled", false);
    }

    public static boolean isRDBMSIngestionTLSEnabled() {
        return IWConf.getConfig().getBoolean("iw_security_rdbms_ingestion_tls_enabled", false);
    }

    private static String getDefaultPrincipal() {
        return IWConf.getConfig().getString("iw_security_kerberos_default_principal");
    }

    private static String getDefaultKeytab() {
        return IWConf.getConfig().getString("iw_security_kerberos_default_keytab");
    }

    public static String getHiveKerberosPrincipal(String jobId) {
        return IWConf.getConfig().getString("iw_security_kerberos_hive_principal");
    }

    public static String getImpalaKerberosPrincipal(String jobId) {
        return IWConf.getConfig().getString("iw_security_kerberos_impala_principal");
    }

    public static String getDefaultKerberosTicketInitCommand() {
        // kinit -kt expects the keytab path first and the principal second.
        return "kinit -kt " + getDefaultKeytab() + " " + getDefaultPrincipal();
    }

    public static void loginWithDefaultKerberosCredentials() {
        Configuration conf = new Configuration();
        // UserGroupInformation must be told Kerberos is in use before the keytab login, or that
        // login does nothing.
        conf.set("hadoop.security.authentication", "kerberos");
        UserGroupInformation.setConfiguration(conf);
        try {
            UserGroupInformation.loginUserFromKeytab(getDefaultPrincipal(), getDefaultKeytab());
        } catch (IOException e) {
            // IWException is thrown here without a throws clause, so it is unchecked and callers
            // need not declare it.
            throw new IWException("Kerberos login failed for " + getDefaultPrincipal(), e);
        }
        LOGGER.info("Logged in to Kerberos as " + getDefaultPrincipal());
    }

    public static void loginWithDefaultKerberosCredentials(String jobId, String jobType) {
        try {
            loginWithDefaultKerberosCredentials();
        } catch (IWException e) {
            // The failure is recorded in the job summary and then rethrown so the caller still
            // stops.
            ProgressUtil.addToJobSummary(jobId, jobType, e.getMessage());
            throw e;
        }
    }

    public static void reloginUserWithDefaultKerberosCredentials() {
        try {
            // Relogs from the keytab only when the login user's ticket is near expiry; otherwise
            // this does nothing.
            UserGroupInformation.getLoginUser().checkTGTAndReloginFromKeytab();
        } catch (IOException e) {
            throw new IWException("Kerberos relogin failed", e);
        }
    }

    /**
     * Gets a ticket in the shell's credential cache, for the commands (hadoop fs, sqoop, spark)
     * started as child processes.
     */
    public static void shellLoginWithDefaultKerberosCredentials() throws IOException, InterruptedException {
        // inheritIO sends kinit's output to this process's streams. waitFor blocks until kinit
        // exits, and a non-zero code counts as failure.
        Process process = new ProcessBuilder("bash", "-c", getDefaultKerberosTicketInitCommand()).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IWException("kinit failed for " + getDefaultPrincipal());
        }
    }

    /**
     * The job's creator, or the current user when there is no job.
     */
    public static String getJobUser(String jobId) throws IOException {
        if (StringUtils.isBlank(jobId)) {
            return UserGroupInformation.getCurrentUser().getShortUserName();
        }
        // The job document must have createdBy, since toString is called on it.
        return store.getObjectById("jobs", new ObjectId(jobId)).get("createdBy").toString();
    }

    /**
     * Runs the action directly when Kerberos is off; otherwise as the Kerberos login user, or as
     * the job user proxied by it when impersonation is on.
     */
    public static <T> T doAs(String jobId, String jobType, PrivilegedExceptionAction<T> action) throws Exception {
        if (!isKerberosEnabled()) {
            return action.run();
        }
        UserGroupInformation loginUser = UserGroupInformation.getLoginUser();
        // The ticket is refreshed before every action so long-running jobs do not act with an
        // expired one.
        loginUser.checkTGTAndReloginFromKeytab();
        UserGroupInformation ugi = isImpersonationEnabled()
                ? UserGroupInformation.createProxyUser(getJobUser(jobId), loginUser) : loginUser;
        LOGGER.debug("Running " + jobType + " action of job " + jobId + " as " + ugi.getUserName());
        return ugi.doAs(action);
    }

    public static String getSSLTrustStorePath() {
        return IWConf.getConfig().getString("iw_hive_ssl_truststore_path", "");
    }

    public static String getSSLTrustStorePassword() {
        return IWUtil.getSSLTrustPassword();
    }

    public static String getIngestionEncryptionTrustStorePath() {
        // Read from the current job's source settings through IngestionGlobalParams, with an empty
        // default.
        return IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "ingestion_truststore_path", "");
    }

    public static String getIngestionTrustStorePassword() {
        return IWUtil.getIngestionTrustStorePassword();
    }

    public static String getSqoopEncryptionTrustStorePath() {
        return IngestionConfig.getStringFromSource(IngestionGlobalParams.getJobObject(), "sqoop_truststore_path", "");
    }

    public static String getSqoopTrustStorePassword() {
        return IWUtil.getSqoopTrustStorePassword();
    }
}
