package milerix.tools.cloud;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Interface to handle calling specific authentication modules of 
 * different cloud services
 *
 */
interface Authenticator {
	
	/**
	 * Cloud Service authentication configuration method
	 * @param source dbobject
	 * @param jobId sub path jobId
	 */
	public void configure(DBObject source, String jobId);
	
	/**
	 * Cloud Service authentication configuration method
	 * for ECB job
	 * @param sourceId source id
	 * @param job job details which contains credentials
	 */
	public void configure(String sourceId, DBObject job);
	
	/**
	 * Cloud Service authentication configuration method
	 * for exporting the data
	 * @param connection connection details dbobject
	 */
	public void configure(BasicDBObject connection);

}
