/*
 * Reports a query's state by id, carrying the query text, a status, result data and an error. Five
 * constructors cover the cases from full data down to a bare error, and each leaves the fields it
 * does not take as null. There is no empty constructor. toString quotes the string fields and
 * prints status and error as they are.
 */
package milerix.tools.QueryServiceUtility.rest.response.orchestrator;

import milerix.tools.QueryServiceUtility.rest.response.Error;
import milerix.tools.config.QueryDriverConstants.QueryDataStatus;

public class QueryStatusResponse {

    private String data;

    private QueryDataStatus status;

    private String query;

    private String query_id;

    private Error error;


    /**
     * This is the full form with result data and no error. Note that the parameter order puts
     * status before data, while the fields declare data first.
     */
    public QueryStatusResponse(String query_id, String query, QueryDataStatus status, String data)
    {
        this.query_id = query_id;
        this.query = query;
        this.data = data;
        this.status = status;
    }

    /**
     * Takes a status without data or error, so getData and getError return null.
     */
    public QueryStatusResponse(String query_id, String query, QueryDataStatus status)
    {
        this.query_id = query_id;
        this.query = query;
        this.status = status;
    }

    /**
     * Takes a status together with an error, and data stays null.
     */
    public QueryStatusResponse(String query_id, String query, QueryDataStatus status, Error error)
    {
        this.query_id = query_id;
        this.query = query;
        this.status = status;
        this.error = error;
    }

    /**
     * Takes only an id and an error, so query, status and data stay null.
     */
    public QueryStatusResponse(String query_id, Error error)
    {
        this.query_id = query_id;
        this.error = error;
    }

    /**
     * Takes the error alone, so every other field stays null.
     */
    public QueryStatusResponse(Error error)
    {
        this.error = error;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public QueryDataStatus getStatus() {
        return status;
    }

    public void setStatus(QueryDataStatus status) {
        this.status = status;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQuery_id() {
        return query_id;
    }

    public void setQuery_id(String query_id) {
        this.query_id = query_id;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "QueryStatusResponse{" +
                "data='" + data + '\'' +
                ", status=" + status +
                ", query='" + query + '\'' +
                ", query_id='" + query_id + '\'' +
                ", error=" + error +
                '}';
    }
}
