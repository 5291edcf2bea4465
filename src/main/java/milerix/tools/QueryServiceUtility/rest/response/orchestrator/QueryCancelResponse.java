/*
 * Reports the outcome of cancelling a query as a query id together with either a status or an
 * error. Each constructor fills only some of the fields and leaves the rest null. There is no
 * empty constructor, so every instance comes from one of the three shown.
 */
package milerix.tools.QueryServiceUtility.rest.response.orchestrator;

import milerix.tools.QueryServiceUtility.rest.response.Error;
import milerix.tools.config.QueryDriverConstants.QueryDataStatus;

public class QueryCancelResponse {

    private Error error;
    private String query_id;
    private QueryDataStatus status;

    /**
     * Takes the error only, so query_id and status stay null.
     */
    public QueryCancelResponse(Error error)
    {
        this.error = error;
    }

    /**
     * Ties an error to a known query id, and status stays null.
     */
    public QueryCancelResponse(String query_id, Error error)
    {
        this.query_id = query_id;
        this.error = error;
    }

    /**
     * Takes an id and a status with no error, so getError returns null.
     */
    public QueryCancelResponse(String query_id, QueryDataStatus status)
    {
        this.query_id = query_id;
        this.status = status;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public String getQuery_id() {
        return query_id;
    }

    public void setQuery_id(String query_id) {
        this.query_id = query_id;
    }

    public QueryDataStatus getStatus() {
        return status;
    }

    public void setStatus(QueryDataStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "QueryCancelResponse{" +
                "error=" + error +
                ", query_id='" + query_id + '\'' +
                ", status=" + status +
                '}';
    }

}
