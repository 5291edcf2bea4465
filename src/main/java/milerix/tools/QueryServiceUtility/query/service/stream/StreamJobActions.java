/*
 * Declares status and kill operations by application id, each returning JSON.
 */
package milerix.tools.QueryServiceUtility.query.service.stream;

import org.json.JSONObject;

public  abstract class StreamJobActions {
	
 public abstract  JSONObject getAppState(String appId);
 public abstract  JSONObject killApp(String appId);
}
