/*
 * Picks the stream job actions for a Spark master name; only yarn, in any letter case, is
 * supported, and anything else throws IWException.
 */
package milerix.tools.QueryServiceUtility.query.service.stream;

import milerix.tools.ExceptionHandling.IWException;

public class StreamJobActionsFactory {

	public static   StreamJobActions getJobActions(String SparkMaster) {
        if ( SparkMaster.equalsIgnoreCase("yarn")) {
            return   new YarnJobActions();
        }else{
        	throw new  IWException("This spark master type is not supported yet");
        }
    }


}
