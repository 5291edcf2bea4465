package milerix.tools.metadata.manager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.metadata.parser.Parser;
import milerix.tools.mongodb.store;

import io.milerix.metadata.iwmeta.job.export.bigquery.ExportJob;
import io.milerix.metadata.iwmeta.job.export.file.ExportTableConfiguration;
import io.milerix.metadata.iwmeta.pipeline.Pipeline;
import io.milerix.metadata.iwmeta.source.Source;
import io.milerix.metadata.iwmeta.table.Table;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and manages the jobs metadata for execution
 */
public class MetadataManager {

    private static Logger logger = LoggerFactory.getLogger(MetadataManager.class.getName());

    /**
     * Finds a document by ID
     */
    public static BasicDBObject findById(ObjectId id, String collectionName) {
        BasicDBObject q = new BasicDBObject();
        q.append("_id", id);
        // The found document's fields are rewrapped in a BasicDBObject, so both overloads return
        // the same concrete type.
        return new BasicDBObject(store.findOne(collectionName, q).toMap());
    }

    /**
     * Finds a document by ID
     */
    public static BasicDBObject findById(String id, String collectionName) {
        // new ObjectId(id) throws IllegalArgumentException for a string that is not a valid
        // ObjectId hex string, before any lookup is made.
        return findById(new ObjectId(id), collectionName);
    }

    /**
     * Returns the job metadata for the Job with the provided ID
     */
    public static ExportJob getBQExportJob(String objectId) throws IOException {
        logger.debug("Fetching metadata for job with id " + objectId);
        return Parser.parse(findById(objectId, "jobs"), ExportJob.class);
    }

    /**
     * Parses a job document the caller has already loaded; no lookup is made, and _id is read only
     * for the log line.
     */
    public static ExportJob getBQExportJob(DBObject exportJob) throws IOException {
        logger.debug("Fetching metadata for job with id " + exportJob.get("_id"));
        return Parser.parse(exportJob, ExportJob.class);
    }

    /**
     * Builds the export table configuration from the given job document itself, with no database
     * lookup.
     */
    public static ExportTableConfiguration getFileExportConfiguration(DBObject exportJob) throws IOException {
        logger.debug("Building export metadata for table with id " + exportJob.get("_id"));
        return Parser.parse(exportJob, ExportTableConfiguration.class);
    }

    /**
     * Returns the source metadata for the source with the provided ID
     */
    public static Source getSource(String objectId) throws IOException {
        logger.debug("Fetching source with id " + objectId);
        return Parser.parse(findById(objectId, "sources"), Source.class);
    }

    /**
     * Returns the table metadata for the table with the provided ID
     */
    public static Table getTable(String objectId) throws IOException {
        logger.debug("Fetching table with id " + objectId);
        return Parser.parse(findById(objectId, "tables"), Table.class);
    }

    /**
     * Returns the pipeline metadata for the pipeline with the provided ID
     */
    public static Pipeline getPipeline(String objectId) throws IOException {
        logger.debug("Fetching pipeline with id " + objectId);
        return Parser.parse(findById(objectId, "pipelines"), Pipeline.class);
    }

    public static void main(String[] args) {
    }
}
