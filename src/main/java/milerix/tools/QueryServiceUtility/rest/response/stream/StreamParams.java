/*
 * Bundles the context of a stream job in MongoDB driver types: the job's ObjectId, the job
 * document, its parameter document and a list of tables. The fields have package access, so
 * classes in this package can read or change them without going through the accessors.
 */
package milerix.tools.QueryServiceUtility.rest.response.stream;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

import org.bson.types.ObjectId;

public class StreamParams {

    ObjectId jobId;
    DBObject jobObject;
    BasicDBList tables;
    DBObject jobParams;
    
    /**
     * Arguments arrive as id, job, params, tables, which differs from the field order. Swapping
     * the two DBObject arguments would still compile.
     */
    public StreamParams(ObjectId job_id, DBObject jobObject, DBObject jobParams, BasicDBList tables) {
        jobId = job_id;
        this.jobObject = jobObject;
        this.jobParams = jobParams;
        this.tables = tables;        
    }

    public void setJobId(ObjectId jobId) {
        this.jobId = jobId;
    }

    public void setJobObject(DBObject jobObject) {
        this.jobObject = jobObject;
    }

    public void setTables(BasicDBList tables) {
        this.tables = tables;
    }

    public void setJobParams(DBObject jobParams) {
        this.jobParams = jobParams;
    }

    public ObjectId getJobId() {
        return jobId;
    }

    public DBObject getJobObject() {
        return jobObject;
    }

    public BasicDBList getTables() {
        return tables;
    }

    public DBObject getJobParams() {
        return jobParams;
    }

}
