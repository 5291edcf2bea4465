/*
 * Answers a query submission with either a query id or an error. Each constructor sets one of the
 * two and leaves the other null, and the setters allow both to be filled later.
 */
package milerix.tools.QueryServiceUtility.rest.response.orchestrator;

import milerix.tools.QueryServiceUtility.rest.response.Error;

public class QuerySubmitResponse {


    private Error error;

    private String query_id;

    /**
     * Takes the id only, and error stays null.
     */
    public QuerySubmitResponse(String query_id)
    {
        this.query_id = query_id;
    }

    public QuerySubmitResponse(Error error)
    {
        this.error = error;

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

    @Override
    public String toString() {
        return "QueryStatusResponse [error=" + error +" query_id="+query_id+"]";
    }
}
