/*
 * Pairs an error with a stream result. The only constructor takes both, so the side that does not
 * apply must still be passed explicitly, for example as null. The setters can change either one
 * later.
 */
package milerix.tools.QueryServiceUtility.rest.response.stream;

import milerix.tools.QueryServiceUtility.rest.response.Error;

public class StreamResponse {
	private Error error;
	private Result result;
	
	
	public StreamResponse(Error error,Result result){
		this.error = error;
		this.result = result;
	}
	
	public Error getError() {
		return error;
	}
	public void setError(Error error) {
		this.error = error;
	}
	public Result getResult() {
		return result;
	}
	public void setResult(Result result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "Reponse [error=" + error + ", result=" + result + "]";
	}
	
}
