/*
 * Reads and writes MongoDB documents by collection name: each call looks up the collection through
 * MongoDBUtil, builds the query or update document, and most run the driver call inside the shared
 * RetryingTaskRunner, rethrowing any failure as a RuntimeException. Instance methods that take
 * JSON objects add an "email" condition holding the constructor's user, while the DBObject
 * variants pass queries through as given. The static set, removeField and appendToArray helpers
 * wrap changes in $set, $unset or $addToSet and send them through the upserting update of a store
 * built with an empty user. Lookups by id go through findOne, which can reject results when
 * SQL-injection checking is switched on.
 */
package milerix.tools.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import milerix.tools.ExceptionHandling.IWException;
import milerix.tools.config.IWConstants;
import milerix.tools.config.MongoDBUtil;
import milerix.tools.utils.RetryableTask;
import milerix.tools.utils.RetryingTaskRunner;

import org.bson.types.ObjectId;

/**
 * Class to store objects in mongodb
 * 
 */
public class store {

	/**
	 * One runner shared by every instance and static method, so all retried calls here go through
	 * the same object.
	 */
	private static RetryingTaskRunner runner = new RetryingTaskRunner(5,2);
	/** Method to connect to the collection in mongodb and insert the object
	 * @param collectionName
	 * @param obj
	 * @return
	 */

	public ObjectId insert(final String collectionName, final org.json.simple.JSONObject obj){
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		// The JSON object is turned into text and parsed back into a driver document; the cast
		// expects the text to be a top-level object.
		BasicDBObject doc  = (BasicDBObject) com.mongodb.util.JSON.parse(obj.toString());
		if(null != mongocollection){
			mongocollection.insert(doc);
		}
		// Runs without retries; the driver writes the generated _id into doc during insert, so
		// that id is returned, and a missing collection skips the insert and returns whatever _id
		// the JSON already held.
		return (ObjectId) doc.get("_id");
	}

	public ObjectId insert(final String collectionName, final DBObject obj){
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		if(null != mongocollection){
			mongocollection.insert(obj);
		}
		return (ObjectId) obj.get("_id");
	} 

	public static String convertBSONtoJSON (ObjectId id) {
		return com.mongodb.util.JSON.serialize(id);
	}
	
	/**
	 * Becomes the "email" condition in the JSON-based update, find and findOne and in cleanup; the
	 * static helpers build a store with an empty user.
	 */
	private String user = "";
	public store(String auser)
	{
		this.user = auser;
	}
	
	/** Method to update the data in the mongo collection - if not exists then insert
	 * @param collectionName
	 * @param obj
	 * @param searchObj
	 */
	public void update(final String collectionName, final org.json.simple.JSONObject obj, final org.json.simple.JSONObject searchObj){
		try
		{
			// Parsing happens inside the task, so every retry fetches the collection and rebuilds
			// both documents from scratch.
			runner.runWithRetries(new RetryableTask(){
				   @Override
				   public Object run(){
					   DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
					   BasicDBObject doc  = (BasicDBObject) com.mongodb.util.JSON.parse(obj.toString());
					   // The email goes into both the replacement document and the filter, so an
					   // upsert creates a record owned by this user and only this user's records
					   // can match.
					   doc.append("email", user);
						BasicDBObject searchDoc  = (BasicDBObject) com.mongodb.util.JSON.parse(searchObj.toString());
					   searchDoc.append("email", user);
						if(null != mongocollection){
							// Upsert true, multi false: the whole first matching document is
							// replaced by doc, or doc is inserted when nothing matches.
							mongocollection.update(searchDoc, doc,true,false);
						}
						return null;
				   }
				});
		}
		catch (Exception e) {
			throw new RuntimeException(e)	;
		}
	}

	public void update(final String collectionName, final DBObject obj, final DBObject searchObj){
		// Defaults to upsert, so a filter that matches nothing inserts the update document.
		update(collectionName,obj,searchObj,true);
	}
	
	public void update(final String collectionName, final DBObject obj, final DBObject searchObj,final boolean isUpsert){
		// The collection is looked up once outside the task, so retries reuse it, and a missing
		// collection skips the update without any error.
		final DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		if(null != mongocollection){
			try{
				runner.runWithRetries(new RetryableTask(){

					@Override
					public Object run(){
						mongocollection.update(searchObj,obj,isUpsert,false);
						return null;
					}

				});
			}catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	
	public void updateMulti(final String collectionName, final DBObject obj, final DBObject searchObj){
		final DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		if(null != mongocollection){
			try{
				runner.runWithRetries(new RetryableTask(){

					@Override
					public Object run(){
						// Changes every matching document and never inserts.
						mongocollection.updateMulti(searchObj, obj);
						return null;
					}

				});
			}catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	

	/**Function to search for the objects based on the condition
	 * @param collectionName
	 * @param searchObj
	 * @return
	 */
	public org.json.simple.JSONArray find(final String collectionName, final org.json.simple.JSONObject searchObj){
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		BasicDBObject q = new BasicDBObject();
		q.put("email", user);
		// putAll runs after the email is set, so an "email" key in searchObj replaces the user's
		// value; for example, user "a" with searchObj {"email":"b"} queries records of "b".
		q.putAll(searchObj);
		DBCursor cursor = null;
		if(null != mongocollection){
			try
			{
				cursor = (DBCursor) runner.runWithRetries(new RetryableTask(){
					   public Object run(){
							return mongocollection.find(q);
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Serializing walks the cursor into a JSON array; when the collection is missing the
		// cursor stays null, which serializes to "null" and parses back to a null array.
		return  (org.json.simple.JSONArray) org.json.simple.JSONValue.parse(com.mongodb.util.JSON.serialize(cursor));
	}
	
	

	public static final DBCursor find(final String collectionName, final int numberOfRecords){
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		DBCursor cursor = null;
		if(null != mongocollection){
			try
			{
				cursor = (DBCursor) runner.runWithRetries(new RetryableTask(){
					   public Object run(){
							// No filter is applied, so any documents may come back; in MongoDB a
							// limit of 0 means no limit.
							return mongocollection.find().limit(numberOfRecords);
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return  cursor;
	}
	
	
	public DBCursor find(final String collectionName, final DBObject query){
		final DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		try
		{
			return (DBCursor) runner.runWithRetries(new RetryableTask(){
				   public Object run(){
						// The returned cursor is lazy, so the query runs when the caller iterates
						// it, outside the retry loop.
						return mongocollection.find(query);
				   }
				});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/** Function to find the first object of the current user matching the condition
	 * @param collectionName
	 * @param searchObj
	 * @return
	 */
	public org.json.simple.JSONObject findOne(final String collectionName, final org.json.simple.JSONObject searchObj){
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		BasicDBObject q = new BasicDBObject();
		q.put("email", user);
		q.putAll(searchObj);
		com.mongodb.DBObject result = null;
		if(null != mongocollection){
			try
			{
				result = (com.mongodb.DBObject) runner.runWithRetries(new RetryableTask(){
					   public Object run(){
							return mongocollection.findOne(q);
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// A missing collection or no match leaves result null, which comes back as a null
		// JSONObject.
		return  (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(com.mongodb.util.JSON.serialize(result));
	}

	public void cleanup(final String collectionName)  {
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		BasicDBObject query = new BasicDBObject();
		// Deletes every document carrying this user's email; for a store built with "" that means
		// documents whose email is empty.
		query.append("email", user);
		if(null != mongocollection){
			try
			{
				runner.runWithRetries(new RetryableTask(){
					   public Object run(){
						   mongocollection.remove(query);
						   return null;
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public void removeObjectById(final String collectionName, final ObjectId objectId)  {
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		BasicDBObject query = new BasicDBObject();
		query.put("_id", objectId);
		if(null != mongocollection){
			try
			{
				runner.runWithRetries(new RetryableTask(){
					   public Object run(){
						   mongocollection.remove(query);
						   return null;
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public  void remove(final String collectionName, final DBObject query)  {
		final DBCollection collection = MongoDBUtil.instance().getCollection(collectionName);
		try
		{
			runner.runWithRetries(new RetryableTask(){
				   public Object run(){
					   collection.remove(query);
					   return null;
				   }
				});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the raw driver result with no injection check; findOne below adds the check.
	 */
	public static final DBObject findOneWithoutSqlValidation(final String collectionName, final DBObject query)  {
		final DBCollection collection = MongoDBUtil.instance().getCollection(collectionName);
		try
		{
			return  (DBObject) runner.runWithRetries(new RetryableTask(){
				   public Object run(){
					   return collection.findOne(query);
				   }
				});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static final DBObject findOne(final String collectionName, final DBObject query)  {
		DBObject res = findOneWithoutSqlValidation(collectionName, query);
		// Only runs when the IWConstants flag is on, and a null result from a failed match is
		// passed to the validator as well.
		if (IWConstants.CHECK_SQL_INJECTION_FROM_MONGO && !SqlInjectionValidationUtils.validate(res, "")){
			throw new IWException("Validating for Sql Injection failed");
		}
		return res;	
	}

	public static final  DBObject getObjectById(final String collectionName, final ObjectId objectId){
		BasicDBObject query = new BasicDBObject();
		query.put("_id", objectId);
		return findOne(collectionName, query);
	}

	/**
	 * Runs one findOne per id in list order, so an id with no document adds a null entry; elements
	 * that are not ObjectId fail with ClassCastException.
	 */
	public final BasicDBList getObjectsByIds(final String collectionName, final BasicDBList objectIds){
		BasicDBList objects = new BasicDBList();
		for(Object dbObject : objectIds){
			objects.add(getObjectById(collectionName, (ObjectId) dbObject));
		}
		return objects;
	}
	
	public static final  DBObject getObjectById(final String collectionName, final String objectId){
		BasicDBObject query = new BasicDBObject();
		// new ObjectId throws IllegalArgumentException when the string is not a valid hex id.
		query.put("_id", new ObjectId(objectId));
		return findOne(collectionName, query);
	}

	public static final long count(final String collectionName, final DBObject query){
		final DBCollection collection = MongoDBUtil.instance().getCollection(collectionName);
		try
		{
			// The driver's long count comes back boxed as an Object, hence the cast to Long.
			return  (Long) runner.runWithRetries(new RetryableTask(){
				   public Object run(){
					   return collection.count(query);
				   }
				});
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(String collectionName, DBObject update, ObjectId objectId){
		BasicDBObject query = new BasicDBObject();
		query.put("_id", objectId);
		set(collectionName, update, query);
	}

	public static void set(String collectionName, DBObject update,	DBObject query) {
		BasicDBObject set = new BasicDBObject();
		// Wrapping in $set changes only the listed fields; the upserting update inserts a new
		// document when the query matches nothing.
		set.put("$set", update);
		// The user is irrelevant here because the DBObject update path adds no email condition.
		new store("").update(collectionName, set, query);
	}
	public static void removeField(String collectionName, String col, ObjectId objectId){
		BasicDBObject query = new BasicDBObject();
		query.put("_id", objectId);
		BasicDBObject unset = new BasicDBObject();
		// $unset ignores the value, so the empty string only fills the required slot.
		unset.put("$unset", new BasicDBObject(col,""));
		new store("").update(collectionName,unset, query);
	}

	public static void appendToArray(String collectionName, String arrayField,
			BasicDBList appendElements, ObjectId objectId) {
		BasicDBObject query = new BasicDBObject();
		query.put("_id", objectId);
		appendToArray(collectionName, arrayField, appendElements, query);
	}

	public static void appendToArray(String collectionName, String arrayField,
			BasicDBList appendElements, DBObject query) {
		BasicDBObject each = new BasicDBObject();
		each.put("$each", appendElements);
		
		BasicDBObject arrayFieldObj = new BasicDBObject();
		arrayFieldObj.put(arrayField, each);
		
		
		BasicDBObject addtoSet = new BasicDBObject();
		// $addToSet with $each adds only elements not already in the array; [1,2] with
		// appendElements [2,3] becomes [1,2,3].
		addtoSet.put("$addToSet", arrayFieldObj);
		new store("").update(collectionName, addtoSet, query);
		
	}
	
	public static void set(String collectionName, DBObject update, String objectId) {
		set(collectionName, update, new ObjectId(objectId));
	}

	public void insertMany(final String collectionName, final BasicDBList pendingMerges) {
		DBCollection mongocollection = MongoDBUtil.instance().getCollection(collectionName);
		if(null != mongocollection){
			try
			{
				runner.runWithRetries(new RetryableTask(){
					   public Object run(){
						   // All documents go to the driver as one array insert; the list must
						   // hold only DBObject elements or toArray throws ArrayStoreException.
						   mongocollection.insert(pendingMerges.toArray(new DBObject[pendingMerges.size()]));
						   return null;
					   }
					});
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void update(String collectionName, BasicDBObject update, ObjectId sourceId) {
		DBObject query = new BasicDBObject();
		query.put("_id", sourceId);
		// Goes through the upserting DBObject update, so a missing id inserts the update document.
		update(collectionName, update, query);
	}
}
