/*
 * Keeps a single eagerly created MongoClient for the metadata database and hands out databases and
 * collections through a retrying task runner. The connection URI is assembled from static
 * configuration, with the user and password URL-encoded. Setup tries to connect up to three times,
 * and a registered shutdown hook closes the client on JVM exit.
 */
package milerix.tools.config;

import com.google.common.base.Throwables;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import milerix.tools.security.aes.EncryptionUtil;
import milerix.tools.utils.RetryableTask;
import milerix.tools.utils.RetryingTaskRunner;
import milerix.tools.utils.ShutdownHookHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBUtil {
	private static Logger LOGGER = LoggerFactory.getLogger(MongoDBUtil.class);
	/**
	 * The fields are volatile so that state written during setup is visible to any thread calling
	 * the getters.
	 */
	private volatile MongoClient client = null;
	private volatile boolean initialized = false;
	private volatile String defaultDB;

	/**
	 * Built during class initialization. If every connection attempt fails, the first use of the
	 * class throws ExceptionInInitializerError, and later uses throw NoClassDefFoundError.
	 */
	private static final MongoDBUtil instance = new MongoDBUtil();

	private MongoDBUtil() {
		initialize();
	}

	private void initialize() {
		int retries = 2;
		// With retries = 2 and the <= test there are three attempts (i = 0, 1, 2), and the loop
		// stops early once initialized is true.
		for (int i = 0; i <= retries && !initialized; i++) {
			try {
				LOGGER.info("Initializing mongo client");
				defaultDB = IWConf.getStaticConf().getString("metadbName");
				MongoClientURI mongoURI = new MongoClientURI(getMongoURI());
				client = new MongoClient(mongoURI);
				LOGGER.info("Initialized mongo client " + client);
				Thread shutdownHook = new Thread() {
					public void run() {
						System.out.println("Closing client connection to MongoDB...");
						client.close();
					}
				};
				shutdownHook.setPriority(Thread.MIN_PRIORITY);
				// The client-closing thread is handed to ShutdownHookHandler, and a handler
				// instance is then registered with the JVM as the actual shutdown hook.
				ShutdownHookHandler.addHandler(shutdownHook);
				Runtime.getRuntime().addShutdownHook(new ShutdownHookHandler());
				initialized = true;
				System.out.println("Connected to MongoDB...");
			} catch (Exception ex) {
				System.out.println("Error occurred while trying to connect to MongoDB");
				try {
					System.out.println(Throwables.getStackTraceAsString(ex));
					System.out.println("Retrying...");
					// Each failed attempt pauses 5 seconds, including the last one, before the
					// exception below is thrown.
					Thread.sleep(5000l);
				} catch (InterruptedException iEx) {
					System.out.println("Interrupted...");
					System.out.println(Throwables.getStackTraceAsString(iEx));
				}
			}
		}
		if (!initialized) {
			throw new RuntimeException("Unable to instantiate MongoDB connection");
		}
	}

	/**
	 * Returns null if setup never completed. The collectionExists probe contacts the server, so a
	 * broken connection fails inside the task where the runner can retry it. A final failure is
	 * rethrown wrapped in RuntimeException.
	 */
	public final DB getDB(String dbName) {
		DB db = null;
		if (initialized) {
			try {
				db = (DB)new RetryingTaskRunner()
						.runWithRetries(new RetryableTask() {
							@Override
							public Object run() throws Exception {
								DB db = client.getDB(dbName);
								db.collectionExists("dummy");
								return db;
							}
						});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return db;
	}

	public final DBCollection getCollection(final String dbName, final String collectionName) {
		DBCollection collection = null;
		if (initialized) {
			try {
				collection = (DBCollection)new RetryingTaskRunner()
						.runWithRetries(new RetryableTask() {
							@Override
							public Object run() throws Exception {
								LOGGER.trace("Trying to get db " + dbName);
								// Reaching the client through the static instance gives the same
								// object as this, because the private constructor allows only one
								// instance.
								DB db = instance.client.getDB(dbName);
								db.collectionExists("dummy");
								return db.getCollection(collectionName);
							}
						});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return collection;
	}

	public final DBCollection getCollection(String collectionName) {
		// Reloads the database name from static configuration if the field is still unset.
		if (defaultDB == null) {
			defaultDB = IWConf.getStaticConf().getString("metadbName");
		}
		return getCollection(defaultDB, collectionName);
	}

	public static final MongoDBUtil instance() {
		return instance;
	}

	public static String getMongoURI() {
		List<Object> metaDBIP = IWConf.getStaticConf().getList("metadbip");
		String metaDBUserName = IWConf.getStaticConf().getString("metadbUserName");
		String metaDBPassword = EncryptionUtil.getMetadbPassword();
		String metaDBName = IWConf.getStaticConf().getString("metadbName");
		String metaDBConnectionOptions = IWConf.getStaticConf().getString("metadb_connection_options", "");
		StringBuilder mongoDBURI = new StringBuilder();
		mongoDBURI.append(String.format("mongodb://%s:%s@%s/?authSource=%s", encodeUserInfo(metaDBUserName),
				encodeUserInfo(metaDBPassword),
				StringUtils.join(metaDBIP, ","), metaDBName));
		if (!StringUtils.isEmpty(metaDBConnectionOptions)) {
			// The options are joined with "&" after authSource, so they must be plain key=value
			// pairs; "replicaSet=rs0" yields "...authSource=meta&replicaSet=rs0".
			mongoDBURI.append(String.format("&%s", metaDBConnectionOptions));
		}
		return mongoDBURI.toString();
	}

	private static String encodeUserInfo(String value) {
		if (value == null) {
			// A null user or password passes through as null, which String.format renders as the
			// text "null" in the URI.
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
