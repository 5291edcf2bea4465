package milerix.testsupport;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;

import milerix.stubs.MongoStandIn;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * The environment a job runs in, for tests: the MongoDB stand-in in-process on a free port, and an IW_HOME
 * (target/iw-home, which Surefire exports as IW_HOME) holding a copy of the shipped conf/ pointed at it.
 * Surefire gives each test class its own JVM, so each class calls start() once.
 */
public final class TestEnv {
    public static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/milerix_test";
    public static final String MARIADB_URL = "jdbc:mariadb://127.0.0.1:3306/milerix_test";
    public static final String DB_USER = "milerix", DB_PASSWORD = "milerix";

    private static MongoServer server;
    private static MongoClient client;

    private TestEnv() {
    }

    /** Starts the metadata store and writes IW_HOME/conf; extra "key=value" lines override the shipped conf. */
    public static synchronized void start(String... confOverrides) throws Exception {
        if (server != null) return;
        server = MongoStandIn.start("127.0.0.1", 0, null, DB_USER, DB_PASSWORD);
        int port = server.getLocalAddress().getPort();
        Path home = Paths.get(System.getenv().getOrDefault("IW_HOME", "target/iw-home")).toAbsolutePath();
        Path conf = home.resolve("conf");
        copy(Paths.get("conf"), conf);
        String props = new String(Files.readAllBytes(conf.resolve("conf.properties")), StandardCharsets.UTF_8);
        for (String line : concat("metadbip=127.0.0.1:" + port, confOverrides)) {
            String key = line.substring(0, line.indexOf('='));
            props = props.replaceAll("(?m)^" + java.util.regex.Pattern.quote(key) + "=.*\n", "") + line + "\n";
        }
        Files.write(conf.resolve("conf.properties"), props.getBytes(StandardCharsets.UTF_8));
        System.setProperty("IW_HOME", home.toString());
        client = new MongoClient(new MongoClientURI("mongodb://" + DB_USER + ":" + DB_PASSWORD + "@127.0.0.1:" + port + "/?authSource=milerix"));
    }

    /**
     * Starts a local responder on a free port for the platform's Governor (accepts every state change, else each
     * call retries for 15 s) and notification service; request bodies go to events unless it is null. Returns the port.
     */
    public static int platform(List<String> events) throws Exception {
        HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        platform.createContext("/", x -> {
            String request = IOUtils.toString(x.getRequestBody(), StandardCharsets.UTF_8);
            if (events != null) events.add(request);
            byte[] body = "{\"result\":{\"tables\":[{\"response\":{\"result\":\"ok\"}}]}}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        platform.start();
        return platform.getAddress().getPort();
    }

    /** The metadata database, as the jobs see it (conf metadbName). */
    public static DB db() {
        return client.getDB("milerix");
    }

    /** Loads a seed file (the stand-in's Extended JSON format), path relative to the project. */
    public static void seed(String path) throws Exception {
        MongoStandIn.seed(server, path);
    }

    /** Runs SQL statements (blank ones skipped) on a JDBC URL as the test user. */
    public static void exec(String url, String... statements) throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, DB_USER, DB_PASSWORD);
             java.sql.Statement s = c.createStatement()) {
            for (String sql : statements) {
                if (!sql.trim().isEmpty()) s.execute(sql);
            }
        }
    }

    /** A query's rows, each as its columns joined by tabs. */
    public static java.util.List<String> rows(String url, String sql) throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url, DB_USER, DB_PASSWORD);
             java.sql.ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(rs.getObject(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('\t').append(rs.getObject(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private static String[] concat(String first, String[] rest) {
        String[] all = new String[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }

    private static void copy(Path from, Path to) throws Exception {
        for (File f : from.toFile().listFiles()) {
            Path target = to.resolve(f.getName());
            if (f.isDirectory()) {
                Files.createDirectories(target);
                copy(f.toPath(), target);
            } else {
                Files.createDirectories(to);
                Files.copy(f.toPath(), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
