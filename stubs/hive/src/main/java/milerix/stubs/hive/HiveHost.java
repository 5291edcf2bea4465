/*
 * Hive host stand-in for local runs and tests.
 *
 * Stands in for the HiveServer2 and the Hive metastore of a Hadoop cluster: it runs a real
 * HiveServer2 4.0.1 (JDBC, binary Thrift transport, no authentication) and a real Thrift
 * metastore in one JVM, over an embedded Derby database, a local-file-system warehouse and
 * in-process MapReduce (fs.defaultFS=file:///, mapreduce.framework.name=local). Nothing here
 * is a mock: queries are parsed, planned and run by Hive itself.
 *
 * The settings are in src/main/resources/hive-site.xml; this class only fills in the folder
 * and the ports (as system properties) and starts the services.
 * Started and stopped by stubs/hive-host.sh.
 *
 * Usage:
 *   HiveHost all <hs2Port> <metastorePort> <dir>   Thrift metastore + HiveServer2 using it (default)
 *   HiveHost metastore <metastorePort> <dir>       Thrift metastore only
 *   HiveHost sql <hs2Port> <statement>...          run statements against a running host, print rows
 */
package milerix.stubs.hive;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class HiveHost {
    private static final String HOST = "127.0.0.1";
    private static final long START_TIMEOUT_MS = 180_000;

    private HiveHost() {
    }

    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "all";
        switch (mode) {
            case "all":
                if (args.length != 4) {
                    usage();
                }
                runAll(Integer.parseInt(args[1]), Integer.parseInt(args[2]), new File(args[3]));
                break;
            case "metastore":
                if (args.length != 3) {
                    usage();
                }
                runMetastoreOnly(Integer.parseInt(args[1]), new File(args[2]));
                break;
            case "sql":
                if (args.length < 3) {
                    usage();
                }
                String[] statements = new String[args.length - 2];
                System.arraycopy(args, 2, statements, 0, statements.length);
                System.exit(runSql(Integer.parseInt(args[1]), statements, true) ? 0 : 1);
                break;
            default:
                usage();
        }
    }

    private static void usage() {
        System.err.println("usage: HiveHost all <hs2Port> <metastorePort> <dir>\n"
                + "       HiveHost metastore <metastorePort> <dir>\n"
                + "       HiveHost sql <hs2Port> <statement>...");
        System.exit(2);
    }

    /** Sets the system properties that hive-site.xml refers to; must run before any Hive class loads. */
    private static File prepare(File dir, int hs2Port, int metastorePort) throws IOException {
        File abs = dir.getAbsoluteFile();
        Files.createDirectories(abs.toPath());
        System.setProperty("milerix.hive.dir", abs.getPath());
        // HiveConf lets a system property override hive-site.xml's hive.server2.thrift.port
        if (hs2Port > 0) {
            System.setProperty("hive.server2.thrift.port", Integer.toString(hs2Port));
        }
        System.setProperty("milerix.hive.metastore.port", Integer.toString(metastorePort));
        // Derby writes derby.log into derby.system.home
        System.setProperty("derby.system.home", abs.getPath());
        // Hive's own log4j2 layout, to the console (the launcher script sends it to a file)
        setDefault("log4j.configurationFile", "hive-log4j2.properties");
        setDefault("hive.root.logger", "console");
        setDefault("hive.log.dir", abs.getPath());
        setDefault("hive.log.level", "INFO");
        return abs;
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private static void runAll(int hs2Port, int metastorePort, File dir) throws Exception {
        long t0 = System.currentTimeMillis();
        File abs = prepare(dir, hs2Port, metastorePort);
        File ready = new File(abs, "hive-host.ready");
        Files.deleteIfExists(ready.toPath());

        startMetastoreThread(metastorePort);
        awaitPort(metastorePort, "metastore");
        log("Thrift metastore listening on thrift://" + HOST + ":" + metastorePort
                + " after " + (System.currentTimeMillis() - t0) + " ms");

        // HiveConf reads hive-site.xml (with hive.metastore.uris pointing at the metastore above)
        org.apache.hadoop.hive.conf.HiveConf conf = new org.apache.hadoop.hive.conf.HiveConf();
        org.apache.hive.service.server.HiveServer2 hs2 = new org.apache.hive.service.server.HiveServer2();
        hs2.init(conf);
        hs2.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            ready.delete();
            try {
                hs2.stop();
            } catch (RuntimeException e) {
                // stopping anyway
            }
        }, "hive-host-shutdown"));
        awaitPort(hs2Port, "HiveServer2");

        // a first query through JDBC proves HiveServer2 and the metastore answer together
        if (!runSql(hs2Port, new String[] {"show databases"}, false)) {
            log("first query failed; stopping");
            System.exit(1);
        }
        Files.write(ready.toPath(), ("hs2=jdbc:hive2://" + HOST + ":" + hs2Port + "/default\n"
                + "metastore=thrift://" + HOST + ":" + metastorePort + "\n").getBytes(StandardCharsets.UTF_8));
        log("HIVE HOST READY: jdbc:hive2://" + HOST + ":" + hs2Port + "/default and thrift://" + HOST + ":"
                + metastorePort + " in " + (System.currentTimeMillis() - t0) + " ms, folder " + abs);
        // HiveServer2's threads keep the JVM alive until it is killed
    }

    private static void runMetastoreOnly(int metastorePort, File dir) throws Exception {
        long t0 = System.currentTimeMillis();
        // the HiveServer2 port is unused in this mode but hive-site.xml still names it
        File abs = prepare(dir, 0, metastorePort);
        File ready = new File(abs, "hive-host.ready");
        Files.deleteIfExists(ready.toPath());
        startMetastoreThread(metastorePort);
        awaitPort(metastorePort, "metastore");
        Runtime.getRuntime().addShutdownHook(new Thread(ready::delete, "hive-host-shutdown"));
        Files.write(ready.toPath(), ("metastore=thrift://" + HOST + ":" + metastorePort + "\n")
                .getBytes(StandardCharsets.UTF_8));
        log("HIVE METASTORE READY: thrift://" + HOST + ":" + metastorePort + " in "
                + (System.currentTimeMillis() - t0) + " ms, folder " + abs);
    }

    private static void startMetastoreThread(int port) {
        Thread t = new Thread(() -> {
            try {
                org.apache.hadoop.conf.Configuration conf =
                        org.apache.hadoop.hive.metastore.conf.MetastoreConf.newMetastoreConf();
                org.apache.hadoop.hive.metastore.HiveMetaStore.startMetaStore(port,
                        org.apache.hadoop.hive.metastore.security.HadoopThriftAuthBridge.getBridge(), conf);
            } catch (Throwable e) {
                log("metastore failed: " + e);
                e.printStackTrace();
                System.exit(1);
            }
        }, "hive-host-metastore");
        t.start();
    }

    private static void awaitPort(int port, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(HOST, port), 500);
                return;
            } catch (IOException e) {
                Thread.sleep(200);
            }
        }
        log(what + " did not open port " + port + " in " + START_TIMEOUT_MS + " ms; stopping");
        System.exit(1);
    }

    /** Runs statements over JDBC; prints result rows tab-separated when asked. */
    private static boolean runSql(int hs2Port, String[] statements, boolean print) {
        String url = "jdbc:hive2://" + HOST + ":" + hs2Port + "/default";
        try {
            Class.forName("org.apache.hive.jdbc.HiveDriver");
            try (Connection c = DriverManager.getConnection(url, System.getProperty("user.name"), "");
                 Statement st = c.createStatement()) {
                for (String sql : statements) {
                    if (print) {
                        System.out.println("> " + sql);
                    }
                    if (st.execute(sql)) {
                        try (ResultSet rs = st.getResultSet()) {
                            int n = rs.getMetaData().getColumnCount();
                            while (rs.next()) {
                                StringBuilder row = new StringBuilder();
                                for (int i = 1; i <= n; i++) {
                                    if (i > 1) {
                                        row.append('\t');
                                    }
                                    row.append(rs.getString(i));
                                }
                                if (print) {
                                    System.out.println(row);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        } catch (ClassNotFoundException | SQLException e) {
            log("query failed on " + url + ": " + e);
            return false;
        }
    }

    private static void log(String msg) {
        System.err.println("[hive-host] " + msg);
    }
}
