/*
 * main starts the server, hooks its shutdown into the JVM's exit and only then runs the seed
 * files, each through an ordinary driver client aimed at the address the server really bound.
 * Backend sends the two SASL commands to sasl, which keeps one conversation per connection
 * (client-first bare message, server-first reply, then the server signature once the proof
 * checks), and passes every other command to the H2 backend.
 */
package milerix.stubs;

/*
 * Stands in for the MongoDB metadata store (conf metadbip / metadbName), using mongo-java-server
 * with its file-backed H2 backend, so documents persist between runs.
 * Usage: MongoStandIn [--host H] [--port N] [--db-file F] [--user U --password P] [seed.json ...]
 *   defaults 127.0.0.1, 27017, ./metadb.mv, no user. The project always connects with metadbUserName and
 *   the metadb password in the URI, so a client sending credentials must match --user/--password
 *   (checked with SCRAM-SHA-1, which mongo-java-server lacks); clients without credentials are served too. Each seed file is Extended JSON of the form
 *   {"<database>": {"<collection>": [ {doc}, ... ], ...}, ...}; {"$oid": ...} ids become ObjectIds,
 *   {"$date": ...} Dates. A document with an _id replaces the stored one (upsert), others are inserted.
 * Tests: MongoServer s = MongoStandIn.start("127.0.0.1", 0, null, user, password) (port 0 = free port,
 *   null file = in memory); s.getLocalAddress().getPort(); conf metadbip=127.0.0.1:<port>.
 */
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.h2.H2Backend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.exception.MongoServerError;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bson.Document;
import org.h2.mvstore.MVStore;

public class MongoStandIn {

	/** H2 backend that also answers saslStart / saslContinue (SCRAM-SHA-1) for the one configured user. */
	static class Backend extends H2Backend {
		final String user, password;
		final Map<Channel, String[]> conversations = new ConcurrentHashMap<>();

		Backend(String dbFile, String user, String password) {
			super(MVStore.open(dbFile));
			this.user = user;
			this.password = password;
		}

		@Override
		public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String db, String command, de.bwaldvogel.mongo.bson.Document query) {
			if (command.equalsIgnoreCase("saslStart") || command.equalsIgnoreCase("saslContinue")) {
				try {
					return sasl(channel, command.equalsIgnoreCase("saslStart"), new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8));
				} catch (MongoServerError e) {
					throw e;
				} catch (Exception e) {
					throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
				}
			}
			return super.handleCommand(channel, db, command, query);
		}

		de.bwaldvogel.mongo.bson.Document sasl(Channel channel, boolean start, String msg) throws Exception {
			String reply = "";
			if (start) {
				String bare = msg.substring(msg.indexOf("n=")), name = bare.substring(2, bare.indexOf(','));
				// Only the single configured user can sign in, and with no --user every SASL
				// attempt fails, whereas a real MongoDB server looks the name up among the users
				// stored in its database.
				if (user == null || !user.equals(name))
					throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
				// A new random salt is drawn for each conversation and the iteration count is
				// fixed at 4096, unlike a real MongoDB server, which sends the salt and count
				// stored with the user's credentials.
				byte[] salt = new byte[16];
				new SecureRandom().nextBytes(salt);
				reply = "r=" + bare.substring(bare.indexOf("r=") + 2) + Long.toHexString(new SecureRandom().nextLong())
						+ ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=4096";
				conversations.put(channel, new String[] { bare, reply, null });
			} else {
				String[] conv = conversations.get(channel);
				if (conv[2] == null) {
					String withoutProof = msg.substring(0, msg.indexOf(",p="));
					String authMessage = conv[0] + "," + conv[1] + "," + withoutProof;
					byte[] salt = Base64.getDecoder().decode(conv[1].substring(conv[1].indexOf(",s=") + 3, conv[1].indexOf(",i=")));
					String pwd = hex(MessageDigest.getInstance("MD5").digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
					byte[] salted = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
							.generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, 4096, 160)).getEncoded();
					byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(salted, "Client Key"));
					byte[] signature = hmac(storedKey, authMessage), proof = Base64.getDecoder().decode(msg.substring(msg.indexOf(",p=") + 3));
					for (int i = 0; i < proof.length; i++)
						proof[i] ^= signature[i];
					if (!MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(proof), storedKey))
						throw new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
					reply = "v=" + Base64.getEncoder().encodeToString(hmac(hmac(salted, "Server Key"), authMessage));
					conv[2] = reply;
				}
			}
			de.bwaldvogel.mongo.bson.Document res = new de.bwaldvogel.mongo.bson.Document("conversationId", 1);
			res.put("done", !start && reply.isEmpty());
			res.put("payload", new BinData(reply.getBytes(StandardCharsets.UTF_8)));
			res.put("ok", 1.0);
			if (!start && reply.isEmpty())
				conversations.remove(channel);
			return res;
		}

		static byte[] hmac(byte[] key, String text) throws Exception {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		}

		static String hex(byte[] b) {
			StringBuilder sb = new StringBuilder();
			for (byte x : b)
				sb.append(String.format("%02x", x));
			return sb.toString();
		}
	}

	public static MongoServer start(String host, int port, String dbFile, String user, String password) {
		MongoServer server = new MongoServer(new Backend(dbFile, user, password));
		server.bind(host, port);
		return server;
	}

	public static void seed(MongoServer server, String seedFile) throws Exception {
		InetSocketAddress addr = server.getLocalAddress();
		Document root = Document.parse(new String(Files.readAllBytes(Paths.get(seedFile)), "UTF-8"));
		try (MongoClient client = new MongoClient(addr.getHostString(), addr.getPort())) {
			for (Map.Entry<String, Object> db : root.entrySet()) {
				for (Map.Entry<String, Object> coll : ((Document) db.getValue()).entrySet()) {
					MongoCollection<Document> c = client.getDatabase(db.getKey()).getCollection(coll.getKey());
					for (Object o : (List<?>) coll.getValue()) {
						Document doc = (Document) o;
						if (doc.containsKey("_id"))
							c.replaceOne(Filters.eq("_id", doc.get("_id")), doc, new ReplaceOptions().upsert(true));
						else
							c.insertOne(doc);
					}
					System.out.println("Seeded " + db.getKey() + "." + coll.getKey() + " from " + seedFile);
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String host = "127.0.0.1", dbFile = "metadb.mv", user = null, password = null;
		int port = 27017;
		List<String> seeds = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--host")) host = args[++i];
			else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
			else if (args[i].equals("--db-file")) dbFile = args[++i];
			else if (args[i].equals("--user")) user = args[++i];
			else if (args[i].equals("--password")) password = args[++i];
			else seeds.add(args[i]);
		}
		MongoServer server = start(host, port, dbFile, user, password);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		for (String s : seeds)
			seed(server, s);
		System.out.println("MongoDB stand-in listening on " + server.getLocalAddress() + ", data file " + dbFile);
	}
}
