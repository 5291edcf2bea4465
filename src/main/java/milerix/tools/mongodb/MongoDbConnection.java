/*
 * Opens one MongoClient from a source document's connection settings and keeps the database name
 * from its schema field. testConnection and getCollection then work on that database until
 * closeConnection closes the client. getMongoURI builds the connection string and decrypts the
 * stored password through IWUtil.
 */
package milerix.tools.mongodb;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import milerix.tools.utils.IWUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bson.Document;

/**
 * Client for a MongoDB source. Its "sources" document holds connection: {host, port, username,
 * password (encrypted), schema (the database)}.
 */
public class MongoDbConnection {
	private static final Logger LOGGER = Logger.getLogger(MongoDbConnection.class);
	private final MongoClient client;
	private final String dbName;

	public MongoDbConnection(DBObject sourceObject) {
		dbName = (String) ((DBObject) sourceObject.get("connection")).get("schema");
		client = new MongoClient(new MongoClientURI(getMongoURI(sourceObject)));
	}

	public String getMongoURI(DBObject sourceObject) {
		DBObject connection = (DBObject) sourceObject.get("connection");
		String user = (String) connection.get("username");
		String password = (String) connection.get("password");
		StringBuilder uri = new StringBuilder("mongodb://");
		try {
			if (StringUtils.isNotBlank(user)) {
				// User and password are URL-encoded so characters such as ':' or '@' cannot end
				// the credentials early. A blank user leaves out the whole credentials part,
				// password included.
				uri.append(URLEncoder.encode(user, "UTF-8")).append(':');
				// A user with a blank password still yields "user:@".
				if (StringUtils.isNotBlank(password))
					uri.append(URLEncoder.encode(IWUtil.decryptPassword(password), "UTF-8"));
				uri.append('@');
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every JVM must support, so this wrap only satisfies the checked
			// exception.
			throw new RuntimeException(e);
		}
		uri.append(connection.get("host")).append(':').append(connection.get("port")).append('/').append(connection.get("schema"));
		return uri.toString();
	}

	public boolean testConnection() {
		try {
			client.getDatabase(dbName).runCommand(new Document("ping", 1));
			return true;
		} catch (Exception e) {
			LOGGER.error("Could not connect to MongoDB database " + dbName, e);
			return false;
		}
	}

	public DB getDB(String dbName) {
		// Uses the name passed in, not the database from the source document.
		return client.getDB(dbName);
	}

	public DBCollection getCollection(String collectionName) {
		return client.getDB(dbName).getCollection(collectionName);
	}

	public void closeConnection() {
		client.close();
	}
}
