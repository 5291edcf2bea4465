/*
 * Orders table documents by connection_quota from largest to smallest, treating a missing quota as
 * zero. For example, quotas 4, absent and 2 sort as 4, 2, absent.
 */
package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.BasicDBObject;

import java.util.Comparator;

public abstract class WorkLoadComparator implements Comparator<Object> {
	@Override
	 public int compare(Object first, Object second) {
		BasicDBObject o1 = (BasicDBObject) first;
		BasicDBObject o2 = (BasicDBObject) second;
		Double quota1 = 00.00;
		Double quota2 = 00.00;
		// Each element must be a BasicDBObject, and any quota present must be an Integer;
		// otherwise the casts throw ClassCastException.
		if(o1.containsField("connection_quota"))
	         quota1 = new Double((Integer) o1.get("connection_quota"));
	         
		if(o2.containsField("connection_quota"))
	         quota2 = new Double((Integer) o2.get("connection_quota"));

        return quota2.compareTo(quota1);
	}
}
