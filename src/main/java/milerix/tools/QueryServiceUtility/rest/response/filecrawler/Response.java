/*
 * Pairs an error with a file crawler result. Either may be left null by the empty constructor and
 * set later, and toString prints both to give a readable dump of the reply.
 */
package milerix.tools.QueryServiceUtility.rest.response.filecrawler;

import milerix.tools.QueryServiceUtility.rest.response.Error;

public class Response{
	private Error error;
	private Result result;
	public Response(){
		
	}
	
	public Response(Error error,Result result){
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
