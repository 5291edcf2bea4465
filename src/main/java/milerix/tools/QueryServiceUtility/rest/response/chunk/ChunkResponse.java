/*
 * Holds a chunk reply as an error paired with a result. Both come from the two-argument
 * constructor, or stay null after the empty one until the setters fill them. toString prints both
 * values.
 */
package milerix.tools.QueryServiceUtility.rest.response.chunk;

import milerix.tools.QueryServiceUtility.rest.response.Error;

public class ChunkResponse{
	private Error error;
	private Result result;
	public ChunkResponse(){
		
	}
	
	public ChunkResponse(Error error,Result result){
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
		return "ChunkResponse [error=" + error + ", result=" + result + "]";
	}
	
}
