/*
 * Declares no fields, so an instance carries no data beyond being present.
 */
package milerix.tools.QueryServiceUtility.rest.response.filecrawler;

public class Result{
	
	public Result(){
		
	}
	
}
