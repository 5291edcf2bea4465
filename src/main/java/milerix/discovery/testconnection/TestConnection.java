/*
 * Runs a one-off connectivity check for a job against a relational source. It parses the
 * command-line job parameters, then sets up logging, an optional Kerberos login and a heartbeat
 * Job before opening a JDBC connection through DBConnection. On success it lists the source's
 * schemas (catalogs for MySQL and MariaDB) and checks the configured schema or schemas with
 * DBCrawler.schemaLookup. Progress, status and summary lines are recorded under the job id through
 * ProgressUtil. The finally block closes the result set, shuts down the heartbeat and closes the
 * connection.
 */
package milerix.discovery.testconnection;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.dbcrawler.rdbms.utils.DBCrawler;
import milerix.discovery.utils.JobParameters;
import milerix.tools.hadoop.mapreduce.IWJob;
import milerix.tools.job.Job;
import milerix.tools.manifest.ManifestUtil;
import milerix.tools.progress.ProgressUtil;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IngestionPreJobHook;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestConnection {

    private static Logger LOGGER = LoggerFactory.getLogger(TestConnection.class.getName());
    private static ProgressUtil progressUtil = new ProgressUtil();


    public static void main(String[] args) {
    	ManifestUtil.printManifestFile();
        DBConnection dbConn = null;
        ResultSet rs = null;
        Job heartBeatJob = null;
        JobParameters params = null;
        try {
            params = new JobParameters(args, true);
            // For SQL Server through jTDS, the driver class is overwritten with the jTDS driver
            // whatever was passed in, before DBConnection is built from params.driver below.
            if (DBCrawler.isSqlServerJTDS(params.databaseType)) {
                params.driver = "net.sourceforge.jtds.jdbc.Driver";
            }
            IngestionPreJobHook.configureLoggerForIngestion();
            if (AuthenticationUtil.isKerberosEnabled()) {
                // The login happens before the heartbeat job and the connection are created.
                AuthenticationUtil.loginWithDefaultKerberosCredentials(params.jobId, IWJob.JOB_TYPE.CRAWL.name());
            }
            heartBeatJob = new Job(params.jobId);
            heartBeatJob.init();
            progressUtil.updateJobStartTime(params.jobId);
            dbConn = new DBConnection(params.driver, params.dbUrl, params.dbUser, params.dbPassword, params.dbSchema, params.jobId, "test-connection");
            LOGGER.info("Connecting to the data source");
            LOGGER.info("dbUrl:" + params.dbUrl + " dbUser:" + params.dbUser);
            ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name(), "Connecting to the data source");
            // A null connection is handled by the else branch: the status becomes failed and the
            // process exits with code 1.
            Connection conn = dbConn.connect();
            if(conn != null){
                LOGGER.info("Connection to the host got successful");
                ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name() , "Connection to the host got successful");
                DatabaseMetaData dbmd = conn.getMetaData();
                String databaseType = params.databaseType;
                    // MySQL and MariaDB expose databases as catalogs rather than schemas
                    if(databaseType.equalsIgnoreCase("MYSQL") || databaseType.equalsIgnoreCase("MARIADB")){
                        rs = dbmd.getCatalogs();
                    } else { rs = dbmd.getSchemas(); }
                    // This starts as true; in the Ignite loop a single missing schema clears it,
                    // and no later match sets it back.
                    boolean isSchemaFound = true;
                    List<String> sourceSchemas = new ArrayList<>();
                    while (rs!= null && rs.next()) {
                        sourceSchemas.add(rs.getString(1));
                    }
                    if(databaseType.equalsIgnoreCase("IGNITE")){
                        String[] igniteSchemas = params.dbSchema.split(",");
                        // This uses integer division, so the per-schema steps may not add up to
                        // 100. For example, "a, b, c" gives 3 entries and 100/3 = 33 each, and the
                        // final update on success sets 100. A value made only of commas splits
                        // into zero entries, so this throws ArithmeticException and the catch
                        // block marks the job failed.
                        int progressFactor = 100/igniteSchemas.length;
                        for(String schema : igniteSchemas) {
                            if (!DBCrawler.schemaLookup(sourceSchemas, params, schema.trim()))
                                isSchemaFound = false;
                            else
                                ProgressUtil.updateProgress(params.jobId, progressFactor);

                        }
                    }
                    else
                        isSchemaFound = DBCrawler.schemaLookup(sourceSchemas, params, params.dbSchema);
                    if (isSchemaFound) {
                        ProgressUtil.updateProgress(params.jobId, 100.0);
                        progressUtil.updateStatus(params.jobId, "completed");
                    } else {
                        progressUtil.updateStatus(params.jobId, "failed");
                    }
                // The finally block closes rs again; under JDBC, closing an already-closed
                // ResultSet does nothing.
                rs.close();
            }else {
                LOGGER.info("Connection to the host is not successful");
                progressUtil.updateStatus(params.jobId, "failed");
                ProgressUtil.addToJobSummary(params.jobId, IWJob.JOB_TYPE.CRAWL.name() , "Connection to the host is not successful");
                System.exit(1);
            }
            // The end time is recorded only on this path; an exception skips it.
            progressUtil.updateJobEndTime(params.jobId);
        } catch (Exception e) {
            e.printStackTrace();
            // params is still null when the JobParameters constructor threw, so there is no job id
            // to report against.
            if (params != null) {
                progressUtil.updateStatus(params.jobId, "failed");
                progressUtil.addError(params.jobId, e);
            }
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if(heartBeatJob != null){
                heartBeatJob.shutdown();
            }
            if (dbConn != null) {
                dbConn.close();
            }
        }
    }


}
