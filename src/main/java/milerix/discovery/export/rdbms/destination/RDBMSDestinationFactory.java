/*
 * Picks and builds the export destination that matches a database type string, compared without
 * regard to case. Each branch passes the constructor for that destination only the subset of the
 * shared arguments it uses. The BigQuery branch is the only one that does extra work: it loads the
 * export job for the current global job object and picks the table configuration whose source
 * table id matches entityId. Every type that is not recognised, and a BigQuery request with no
 * matching configuration, ends in an IWException rather than a null return.
 */
package milerix.discovery.export.rdbms.destination;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.export.DestinationColumn;
import milerix.discovery.export.api.destination.Destination;
import milerix.discovery.export.rdbms.destination.maprdb.MapRDBJsonDestination;
import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.metadata.manager.MetadataManager;

import io.milerix.metadata.iwmeta.job.export.bigquery.ExportJob;
import io.milerix.metadata.iwmeta.job.export.bigquery.ExportTableConfiguration;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class RDBMSDestinationFactory {

    public static Destination getDestination(String databaseType, String user, String password, String url,
                                             String driver, String dbName, String dbSchema,String stagingSchema, String table,
                                             String hiveSchema, String hiveTableName, Map<String, Object> additionalParamMap,
                                             List<DestinationColumn> columnList,List<String> partitionKeyList,
                                             List<DBObject> indexesObjectList, String primaryKeyIndexType,
                                             List<String> primaryKeyList,List<String> naturalKeyList,
                                             List<String> primaryIndexList, Integer numMappers, Float progressWeight, String entityId,
                                             String entityType, BasicDBObject sourceObj, BasicDBObject mongoTableObject,
                                             String parentEntityType, String jobId, String jobType) throws SQLException {

        // The branches are tested in order and the first match returns at once, so the order only
        // matters if two type strings were ever to overlap.
        if (databaseType.equalsIgnoreCase("TERADATA")) {
            return new TeradataDestination(user, password, url, driver, dbName, table, hiveSchema, hiveTableName,
                   additionalParamMap, columnList, partitionKeyList, primaryIndexList, naturalKeyList, numMappers,
                    progressWeight, entityId, entityType, parentEntityType, jobId, jobType);
        } else if (databaseType.equalsIgnoreCase("NETEZZA")) {
            // Netezza gets the same arguments, in the same order, as Teradata.
            return new NetezzaDestination(user, password, url, driver, dbName, table, hiveSchema, hiveTableName,
                    additionalParamMap, columnList, partitionKeyList, primaryIndexList, naturalKeyList, numMappers,
                    progressWeight, entityId, entityType, parentEntityType, jobId, jobType);
        } else if (databaseType.equalsIgnoreCase("SQLSERVER") || databaseType.equalsIgnoreCase("SQL SERVER")) {
            // SQL Server is the only destination that receives dbSchema, stagingSchema, the index
            // objects, the primary key index type and both Mongo objects (sourceObj and
            // mongoTableObject).
            return new SQLServerDestination(user, password, url, driver, dbName, dbSchema,stagingSchema,table, hiveSchema, hiveTableName,
                    additionalParamMap, columnList,partitionKeyList, indexesObjectList, primaryKeyIndexType, primaryKeyList, naturalKeyList,
                    numMappers, progressWeight, entityId, entityType, parentEntityType, sourceObj, mongoTableObject, jobId, jobType);
        } else if (databaseType.equalsIgnoreCase("IGNITE")) {
            // Ignite takes only the natural keys as its key list; the partition, primary and index
            // lists are not passed.
            return new IgniteDestination(user, password, url, driver, dbName, table, hiveSchema, hiveTableName,
                    additionalParamMap, columnList, naturalKeyList,
                    numMappers, progressWeight, entityId, entityType, parentEntityType, jobId, jobType);
        } else  if (databaseType.equalsIgnoreCase("BIGQUERY")) {

            ExportJob exportJob = null;
            try {
                // An IOException while loading the job metadata is wrapped in an unchecked
                // IWException, so callers only have to declare SQLException.
                exportJob = MetadataManager.getBQExportJob(IngestionGlobalParams.getJobObject());
            } catch (IOException e) {
                throw new IWException("Could not get export job details", e);
            }
            // The configurations are fetched for hiveSchema, so only the tables configured under
            // that schema are searched below.
            List<ExportTableConfiguration> exportTableConfigurations = exportJob.getExportTableConfigurations(hiveSchema);

            for (ExportTableConfiguration exportTableConfiguration : exportTableConfigurations) {
                // The first configuration whose source table id equals entityId, ignoring case,
                // wins; for example, an entityId of "5a1B" matches a stored id of "5A1b".
                if(exportTableConfiguration.getSourceIWTableId().equalsIgnoreCase(entityId)) {

                    return new BigQueryDestination(jobId,
                            exportTableConfiguration, hiveSchema, progressWeight);
                }
            }
            // This is reached when no configuration for the schema refers to entityId.
            throw new IWException("No table configured for BigQuery Export in jobId " + jobId);

        } else  if (databaseType.equalsIgnoreCase("PHOENIX")) {
            // Phoenix gets no user, password, URL or driver, and takes primaryKeyList where most
            // other destinations take naturalKeyList.
            return new PhoenixDestination(dbName, table, hiveSchema, hiveTableName,
                    columnList, primaryKeyList, progressWeight, entityId, entityType, parentEntityType, jobId, jobType, mongoTableObject,
                    additionalParamMap);
        } else if (databaseType.equalsIgnoreCase("MAPRDBJSON")) {
            // The MapR JSON destination needs no connection details, and its constructor rejects
            // an empty naturalKeyList.
            return new MapRDBJsonDestination(table, hiveSchema, hiveTableName,
                    columnList, naturalKeyList, progressWeight, entityId,
                    entityType,parentEntityType, jobId, jobType, mongoTableObject, additionalParamMap);
        } else if (databaseType.equalsIgnoreCase("POSTGRESQL")) {
            // Postgres takes mongoTableObject straight after the driver, which differs from the
            // argument order used by the other constructors.
            return new PostgresDestination(user, password, url, driver,mongoTableObject, dbName, table, hiveSchema, hiveTableName,
                    additionalParamMap, columnList,  partitionKeyList,primaryIndexList, naturalKeyList, numMappers,
                    progressWeight, entityId,  entityType, parentEntityType, jobId, jobType);
        }

        // Reached for any databaseType that matches none of the branches above.
        throw new IWException("The feature for " + databaseType + " has not been implemented yet");
    }
}
