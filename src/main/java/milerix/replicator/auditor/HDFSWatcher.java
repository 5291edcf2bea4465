/*
 * Runs a long-lived HDFS inotify consumer that writes an audit record for each file create,
 * append, close, delete or rename under a configured cluster root. main reads a Hadoop config file
 * and a system-properties file, fills in defaults, compiles the path filters and loads a JDBC
 * driver, then calls run. run loops forever around monitorHdfs, which takes event batches, sends
 * each event to a per-type handler, and tracks the last fully handled transaction id so a
 * restarted stream can resume. Handlers filter paths through shouldNotify, then call the static
 * run, which writes a core row and object rows in one transaction over a shared static connection.
 */
package milerix.replicator.auditor;

import milerix.replicator.auditor.security.aes.ReplicationEncryptionUtil;
import milerix.replicator.common.FsUtils;
import milerix.replicator.utils.RetryableTask;
import milerix.replicator.utils.RetryingTaskRunner;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSInotifyEventInputStream;
import org.apache.hadoop.hdfs.client.HdfsAdmin;
import org.apache.hadoop.hdfs.inotify.Event;
import org.apache.hadoop.hdfs.inotify.EventBatch;
import org.apache.hadoop.hdfs.inotify.MissingEventsException;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaException;
import org.apache.hadoop.hive.ql.hooks.ReadEntity;
import org.apache.hadoop.hive.ql.hooks.WriteEntity;
import org.apache.hadoop.util.ToolRunner;

/**
 * HDFSWatcher listens to create, append, close, unlink and rename events of objects under hdfsRoot.
 * Whenever there is a new event HDFSWatcher logs the same into the audit log database.
 */
public class HDFSWatcher {



    /**
     * These keys are shared with MetastoreAuditLogListener, so the watcher and that listener read
     * the audit database URL, user and password from the same configuration names.
     */
    public static final String AUDIT_LOG_JDBC_URL = MetastoreAuditLogListener.JDBC_URL_KEY;
    public static final String AUDIT_LOG_DB_USER = MetastoreAuditLogListener.DB_USERNAME;
    public static final String AUDIT_LOG_DB_PASSWORD = MetastoreAuditLogListener.DB_PASSWORD;
    public static final String AUDIT_LOG_CORE_DB_TABLE = "milerix.replicator.audit_log.core.table_name";
    public static final String AUDIT_LOG_OBJECTS_DB_TABLE = "milerix.replicator.audit_log.objects.table_name";

    /**
     * Filter settings read by shouldNotify; addDefaults fills in any that the config file leaves
     * out.
     */
    public static final String HDFS_WATCHER_WHITELIST="milerix.replicator.hdfs.watcher.whitelist";
    public static final String HDFS_WATCHER_BLACKLIST ="milerix.replicator.hdfs.watcher.blacklist";
    public static final String HDFS_WATCHER_IGNORE_DOT_FILES="milerix.replicator.hdfs.watcher.ignore.dot.files";
    public static final String HDFS_WATCHER_IGNORE_UNDERSCORE_FILES="milerix.replicator.hdfs.watcher.ignore.underscore.files";

    public static final String USAGE_COMMAND_STR =
            "Usage: yarn jar <jar name> " + HDFSWatcher.class.getName();
    /**
     * This key serves two purposes: main parses it as the URI to watch, and each event handler
     * reads it again from the HiveConf as the root directory that event paths must fall under.
     */
    public static final String CLUSTER_HDFS_ROOT = "milerix.replicator.cluster.hdfs.root";

    public static String DB_PASSWORD_SALT = "milerix.replicator.metastore.audit_log.db.password.salt";

    /**
     * One connection shared by every audit write in the process; the retry task opens it lazily
     * and replaces it whenever it is null or closed.
     */
    public static Connection connection;
    public static PreparedStatement ps;


    /**
     * Patterns built from the blacklist and whitelist settings; a path is only logged when it
     * matches the whitelist and does not match the blacklist.
     */
    private static Pattern HDFS_WATCHER_BLACKLIST_PATTERN;
    private static Pattern HDFS_WATCHER_WHITELIST_PATTERN;
    /**
     * Passed to the RetryingTaskRunner that wraps each audit-log transaction in the static run
     * method.
     */
    private static final int NUM_ATTEMPTS =10;
    private static final int BASE_SLEEP = 1;
    // Transaction id after which a restarted event stream resumes; -1 starts at the current position.
    private static long lastReadTxid = -1;


    private static final Log LOG = LogFactory.getLog(HDFSWatcher.class);

    private static final String REPLICATOR_METASTORE="milerix.replicator.metastore";


    private URI fileSystemToWatch;
    private Configuration conf;

    public HDFSWatcher(URI fileSystemToWatch, Configuration conf) {
        this.fileSystemToWatch = fileSystemToWatch;
        this.conf = conf;
    }

    /**
     * Prints a one-line usage summary wrapped at 80 columns; the writer is flushed rather than
     * closed so the underlying stream, such as System.out, stays open.
     */
    public static void printUsage(String applicationName, Options options,
                                  OutputStream out) {
        PrintWriter writer = new PrintWriter(out);
        HelpFormatter usageFormatter = new HelpFormatter();
        usageFormatter.printUsage(writer, 80, applicationName, options);
        writer.flush();
    }
    /**
     * Startup order matters: the config file and defaults must be loaded before the root URI,
     * patterns and metastore type are read from conf, and the JDBC driver must be loaded before
     * the first audit write opens a connection.
     */
    public static void main(String[] args) {

        Options options = new Options();

        // Both options are marked required, so leaving either out makes parse throw and the
        // process exit with status 1 after printing usage.
        OptionBuilder.withLongOpt("config-file");
        OptionBuilder.withDescription("Path to watcher config file");
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("PATH");
        options.addOption(OptionBuilder.create());


        OptionBuilder.withLongOpt("sys-file");
        OptionBuilder.withDescription("Path to watcher system properties file");
        OptionBuilder.isRequired();
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("SYS");
        options.addOption(OptionBuilder.create());

        CommandLineParser parser = new BasicParser();
        CommandLine cl = null;
        Configuration conf = new Configuration();
        try {
            cl = parser.parse(options, args);
        } catch (ParseException e) {
            System.err
                    .println("Encountered exception while parsing using GnuParser:\n"
                            + e.getMessage());
            printUsage(USAGE_COMMAND_STR, options, System.out);
            System.out.println();
            ToolRunner.printGenericCommandUsage(System.err);
            System.exit(1);
        }

        String configPath = null;
        String sysFile =null;

        // Defaults are applied only after the config file's resource is added, so a value the file
        // sets is kept and only absent keys get defaults.
        if (cl.hasOption("config-file")) {
            configPath = cl.getOptionValue("config-file");
            LOG.info("configPath=" + configPath);
            conf.addResource(new org.apache.hadoop.fs.Path(configPath));
            addDefaults(conf);
        } else {
            LOG.warn("Configuration files not specified. Running unit test?");
        }

        // Values from this file become JVM system properties, which Hadoop Configuration can
        // substitute into ${name} references in values read later with conf.get.
        if (cl.hasOption("sys-file")) {
            sysFile = cl.getOptionValue("sys-file");
            LOG.info("sysFile=" + sysFile);
            addSystemPropertiesFromFile(sysFile, conf);
        }

        URI hdfsRoot = null;
        try{
            // If the root URI is malformed, the error is printed and the watcher exits.
            hdfsRoot= new URI(conf.get(CLUSTER_HDFS_ROOT));
            LOG.info("Monitoring " + hdfsRoot);

        }catch (URISyntaxException e){
            System.err.println("Please check the hdfsRootURI param ");
            System.exit(1);
        }
        // Patterns are compiled once and shared by every shouldNotify call; matches() must cover
        // the whole path string, not just part of it.
        HDFS_WATCHER_WHITELIST_PATTERN =Pattern.compile(conf.get(HDFS_WATCHER_WHITELIST));
        HDFS_WATCHER_BLACKLIST_PATTERN =Pattern.compile(conf.get(HDFS_WATCHER_BLACKLIST));

        // Instantiating the driver class registers it with DriverManager. An unsupported metastore
        // value throws a RuntimeException that none of the catches below handle, so it ends main
        // before monitoring starts.
        try {
            if(conf.get(REPLICATOR_METASTORE).equalsIgnoreCase("mysql")){
                Class.forName("com.mysql.jdbc.Driver").newInstance();
            }else if (conf.get(REPLICATOR_METASTORE).equalsIgnoreCase("postgres")){
                Class.forName("org.postgresql.Driver").newInstance();
            }else{
                throw new RuntimeException("Replicator metastor is not supported  " + conf.get(REPLICATOR_METASTORE));
            }
        } catch (ClassNotFoundException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        } catch (IllegalAccessException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        } catch (InstantiationException e) {
            LOG.error(ExceptionUtils.getStackTrace(e));
        }
            /*run a single hdfswatcher*/
        new HDFSWatcher(hdfsRoot, conf).run();
    }

    /**
     * Fills in each missing key with a default: whitelist ".*", blacklist "", both ignore flags
     * true, and metastore "postgres". It then logs the value that will actually be used.
     */
    private static void addDefaults(Configuration conf) {
        {
            if (conf.get(HDFS_WATCHER_WHITELIST)== null)
                conf.set(HDFS_WATCHER_WHITELIST, ".*");
            LOG.info(String.format("Setting %s as %s", HDFS_WATCHER_WHITELIST, conf.get(HDFS_WATCHER_WHITELIST)));
        }
        {
            // An empty blacklist pattern matches only the empty string, and event paths are never
            // empty, so by default nothing is blacklisted.
            if (conf.get(HDFS_WATCHER_BLACKLIST)== null)
                conf.set(HDFS_WATCHER_BLACKLIST, "");
            LOG.info(String.format("Setting %s as %s", HDFS_WATCHER_BLACKLIST, conf.get(HDFS_WATCHER_BLACKLIST)));
        }
        {
            // getTrimmed returns null only when the key is absent, so an explicit false from the
            // config file is kept.
            if (conf.getTrimmed(HDFS_WATCHER_IGNORE_DOT_FILES)== null)
                conf.setBoolean(HDFS_WATCHER_IGNORE_DOT_FILES, true);
            LOG.info(String.format("Setting %s as %s", HDFS_WATCHER_IGNORE_DOT_FILES, conf.get(HDFS_WATCHER_IGNORE_DOT_FILES)));
        }
        {
            if (conf.getTrimmed(HDFS_WATCHER_IGNORE_UNDERSCORE_FILES)== null)
                conf.setBoolean(HDFS_WATCHER_IGNORE_UNDERSCORE_FILES, true);
            LOG.info(String.format("Setting %s as %s", HDFS_WATCHER_IGNORE_UNDERSCORE_FILES, conf.get(HDFS_WATCHER_IGNORE_UNDERSCORE_FILES)));
        }
        {
            if (conf.get(REPLICATOR_METASTORE)== null)
                conf.set(REPLICATOR_METASTORE, "postgres");
            LOG.info(String.format("Setting %s as %s", REPLICATOR_METASTORE, conf.get(REPLICATOR_METASTORE)));
        }

    }

    /**
     * The catch clauses below only log, so the loop immediately calls monitorHdfs again. Because
     * lastReadTxid is static, each new stream resumes after the last batch that finished.
     */
    public void run() {

        // This loop never returns. Any exception from monitorHdfs, including a RuntimeException
        // thrown by an event handler, is logged and monitoring starts again with a new HdfsAdmin
        // and event stream, resuming after the last fully handled batch.
        while (true) {
            try {
                monitorHdfs(fileSystemToWatch, conf);
            } catch (IOException e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
            } catch (URISyntaxException e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
            } catch (InterruptedException e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
            } catch (MissingEventsException e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
                // The requested transaction range can no longer be read, so resuming is
                // impossible; resetting to -1 makes the next stream start at the current position,
                // and events in the gap are never audited.
                lastReadTxid = -1;
            } catch (Exception e) {
                LOG.error(ExceptionUtils.getStackTrace(e));
            }
        }
    }





    /**
     * Never returns normally: it blocks on the event stream and processes batches until an
     * exception escapes, either from the stream or as a RuntimeException wrapped by a handler.
     */
    public static void monitorHdfs(URI fileSystem, Configuration conf) throws IOException, URISyntaxException, InterruptedException, MissingEventsException {

        HdfsAdmin admin = new HdfsAdmin(fileSystem, conf);
        DFSInotifyEventInputStream notifyStream =  null;

            // With lastReadTxid at -1 the stream starts at the current position; otherwise it asks
            // for events after that transaction id.
            notifyStream = lastReadTxid < 0 ? admin.getInotifyEventStream()
                    : admin.getInotifyEventStream(lastReadTxid);

        FileSystem fs = FileSystem.get(fileSystem, conf);
        // shouldNotify reads the ignore-underscore and ignore-dot flags from fs.getConf(), so the
        // watcher's configuration must be set on the filesystem object here.
        fs.setConf(conf);
        // The handlers read CLUSTER_HDFS_ROOT and the audit database settings from this HiveConf,
        // which is built from the watcher's conf.
        HiveConf hiveConf = new HiveConf(conf, HiveMetaException.class);
        while (true) {
            // take() blocks until the NameNode delivers the next batch of events.
            EventBatch batch = notifyStream.take();
            // On the first batch of a fresh stream, the resume point is set just before it. For
            // example, if the first batch has txid 500, lastReadTxid becomes 499, so a failure
            // partway through causes the whole of batch 500 to be read again on restart.
            if (lastReadTxid < 0) {
                lastReadTxid = batch.getTxid() - 1;
            }
            Event[] events = batch.getEvents();
            for (Event event : events) {
                // Event types without a case here, such as metadata changes, fall through the
                // switch and are not audited.
                switch (event.getEventType()) {
                    case CREATE:
                        onCreateEvent(event, hiveConf, fs);
                        break;
                    case UNLINK:
                        onDeleteEvent(event, hiveConf, fs);
                        break;
                    case APPEND:
                        onAppendEvent(event, hiveConf, fs);
                        break;
                    case CLOSE:
                        onCloseEvent(event, hiveConf, fs);
                        break;
                    case RENAME:
                        onRenameEvent(event, hiveConf, fs);
                        break;
                }
            }
            // This is set only after every event in the batch has been handled. If a handler fails
            // midway, the batch is replayed, and its earlier events are audited a second time.
            lastReadTxid = batch.getTxid();
        }
    }

    /**
     * Logs the event, then writes an HDFS_CREATE audit entry for the path, provided the path
     * passes shouldNotify and is a file at the moment it is checked.
     */
    private static void onCreateEvent( Event event, HiveConf conf, FileSystem fs) {
        Event.CreateEvent createEvent =  (Event.CreateEvent)event;
        boolean isInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(createEvent.getPath())), fs);
        if(isInHdfsRoot) {
            try {
                LOG.info(String.format("***************%s***************", event.getEventType()));
                LOG.info(" create path = " + createEvent.getPath());
                LOG.info(" owner = " + createEvent.getOwnerName());
                LOG.info(" created time = " + createEvent.getCtime());
                Set<ReadEntity> readEntities = new HashSet<>();
                Set<WriteEntity> writeEntities = new HashSet<>();
                // The event path is resolved against the filesystem URI, so the audit entity
                // carries a fully qualified path with scheme and authority.
                Path path = new Path(new Path(fs.getUri()), createEvent.getPath());
                writeEntities.add(new WriteEntity(path, false));
                // Create events also fire for directories; only files are logged. A file already
                // gone is skipped: its rename or unlink event follows.
                if(fs.isFile(path)) {
                    run(readEntities, writeEntities, HiveOperation.HDFS_CREATE, conf);
                }
            }catch (Exception e){
                // Wrapping the exception lets it escape the event loop, so run restarts the stream
                // and the batch is replayed.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Writes an HDFS_DELETE entry without checking whether the path exists, since the path is
     * already gone once it has been unlinked.
     */
    private static void onDeleteEvent(  Event event, HiveConf conf, FileSystem fs) {

        Event.UnlinkEvent unlinkEvent = (Event.UnlinkEvent)event;
        boolean isInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(unlinkEvent.getPath())), fs);

        if(isInHdfsRoot) {
            try {
                LOG.info(String.format("***************%s***************", event.getEventType()));
                LOG.info(" deleted path = " + unlinkEvent.getPath());
                LOG.info(" delete timestamp = " + unlinkEvent.getTimestamp());
                Set<ReadEntity> readEntities = new HashSet<>();
                Set<WriteEntity> writeEntities = new HashSet<>();
                writeEntities.add(new WriteEntity(new Path(new Path(fs.getUri()), unlinkEvent.getPath()), false));
                run(readEntities, writeEntities, HiveOperation.HDFS_DELETE, conf);
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Works like onCreateEvent but records HDFS_APPEND, and again only when the path is currently
     * a file.
     */
    private static void onAppendEvent(  Event event, HiveConf conf, FileSystem fs) {
        Event.AppendEvent appendEvent = (Event.AppendEvent)event;
        boolean isInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(appendEvent.getPath())), fs);
        if(isInHdfsRoot) {
            try {
                LOG.info(String.format("***************%s***************", event.getEventType()));
                LOG.info("append file path = " + appendEvent.getPath());
                Set<ReadEntity> readEntities = new HashSet<>();
                Set<WriteEntity> writeEntities = new HashSet<>();
                Path path = new Path(new Path(fs.getUri()), appendEvent.getPath());
                writeEntities.add(new WriteEntity(path, false));
                // Only files are audited; a file already gone is skipped.
                if(fs.isFile(path)) {
                    run(readEntities, writeEntities, HiveOperation.HDFS_APPEND, conf);
                }
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Records HDFS_CLOSE for any path that passes the filter. There is no isFile check, so the
     * entry is written even if the file has been removed in the meantime.
     */
    private static void onCloseEvent(  Event event, HiveConf conf, FileSystem fs) {

        Event.CloseEvent closeEvent = (Event.CloseEvent)event;
        boolean isInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(closeEvent.getPath())), fs);
        if(isInHdfsRoot) {
            try {
                LOG.info(String.format("***************%s***************", event.getEventType()));
                LOG.info(" closed file path = " + closeEvent.getPath());
                LOG.info(" close timestamp = " + closeEvent.getTimestamp());
                Set<ReadEntity> readEntities = new HashSet<>();
                Set<WriteEntity> writeEntities = new HashSet<>();
                writeEntities.add(new WriteEntity(new Path(new Path(fs.getUri()), closeEvent.getPath()), false));
                run(readEntities, writeEntities, HiveOperation.HDFS_CLOSE, conf);
            }catch (Exception e){
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Each side of the rename is filtered on its own, so a move into the root is logged only as a
     * create, and a move out of the root only as a delete. No isFile check is made, so directory
     * renames are logged too.
     */
    private static void onRenameEvent(   Event event, HiveConf conf, FileSystem fs) {
        Event.RenameEvent renameEvent = (Event.RenameEvent)event;

        boolean isSrcPathInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(renameEvent.getSrcPath())), fs);
        boolean isDstPathInHdfsRoot =shouldNotify(new Path(conf.get(CLUSTER_HDFS_ROOT)),(new Path(renameEvent.getDstPath())), fs);
        try {
            LOG.info(String.format("***************%s***************", event.getEventType()));
            LOG.info(" source path = " + renameEvent.getSrcPath());
            LOG.info(" destination path = " + renameEvent.getDstPath());
            LOG.info(" rename timestamp = " + renameEvent.getTimestamp());


            // The destination's create and the source's delete each go through run separately and
            // are committed as separate transactions. If the delete fails after the create has
            // committed, the replay writes the create again.
            if (isDstPathInHdfsRoot) {
                /*Rename is logged as two operations:
                * a create of the destination and a delete of the source.
                * */

                Set<ReadEntity> readEntitiesForCreate = new HashSet<>();
                Set<WriteEntity> writeEntitiesForCreate = new HashSet<>();
                writeEntitiesForCreate.add(new WriteEntity(new Path(new Path(fs.getUri()), renameEvent.getDstPath()),
                        false));

            run(readEntitiesForCreate, writeEntitiesForCreate, HiveOperation.HDFS_CREATE, conf);
            }

            if (isSrcPathInHdfsRoot) {
                Set<ReadEntity> readEntitiesForDelete = new HashSet<>();
                Set<WriteEntity> writeEntitiesForDelete = new HashSet<>();
                writeEntitiesForDelete.add(new WriteEntity(new Path(new Path(fs.getUri()), renameEvent.getSrcPath()),
                        false));

            run(readEntitiesForDelete, writeEntitiesForDelete, HiveOperation.HDFS_DELETE, conf);
            }
        }catch (Exception e){
                throw new RuntimeException(e);
        }


    }

    /**
     * Writes one audit event inside a retried task: the core log row is written first and returns
     * the id that the object log rows refer to. Both are committed together, so a failure leaves
     * neither in the database.
     */
    public static void run(
            Set<ReadEntity> readEntities, Set<WriteEntity> writeEntities, HiveOperation hiveOperation, final HiveConf conf) throws Exception {
        // The session label "HDFS EVENT" and the operation type are what set this audit entry
        // apart from metastore-originated entries written through the same log modules.
        SessionStateLite sessionStateLite = new SessionStateLite("HDFS EVENT", hiveOperation, conf);
        RetryingTaskRunner runner = new RetryingTaskRunner(NUM_ATTEMPTS,BASE_SLEEP);
        long startTime = System.currentTimeMillis();
        LOG.debug("Starting insert into metastore audit log");
        runner.runWithRetries(new RetryableTask() {
            @Override
            public void run() throws Exception {


                // The connection is reused across calls and retry attempts. It is reopened only
                // when missing or closed, and each reopen decrypts the configured password again
                // before connecting.
                if (connection == null || connection.isClosed()) {
                    String password = conf.get(AUDIT_LOG_DB_PASSWORD);
                    String passwordSalt = conf.get(DB_PASSWORD_SALT, "milerix");
                    password = ReplicationEncryptionUtil.decryptPassword(password, conf);
                    connection = DriverManager.getConnection(conf.get(AUDIT_LOG_JDBC_URL),
                            conf.get(AUDIT_LOG_DB_USER),
                            password);
                    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                }
                // Auto-commit is turned off on every attempt, not just when the connection is
                // opened, so the two log modules always share a single transaction.
                connection.setAutoCommit(false);
                try {
                    // The core module is passed null for the id it would otherwise receive. The id
                    // it returns links the object rows to this audit entry.
                    long auditLogId = new AuditCoreLogModule(connection, sessionStateLite, readEntities, writeEntities, null).run();
                    new ObjectLogModule(connection, sessionStateLite, readEntities, writeEntities, auditLogId).run();
                    connection.commit();
                } catch (Exception e) {
                    // Rolling back before rethrowing keeps a half-written entry out of the
                    // database, and the exception reaches RetryingTaskRunner as a failed attempt.
                    connection.rollback();
                    throw e;
                }
            }
        });
        LOG.debug(String.format("Applying log modules took %d ms", System.currentTimeMillis() - startTime));
    }


    /**
     * Only notify on objects in the root directory, and whose object name pass blacklist/whitelist
     * checks.
     */
    public static boolean shouldNotify(Path root, Path child, FileSystem fs) {

        try {
            // This is the configuration that monitorHdfs set on the filesystem; its defaults of
            // true match the ones addDefaults supplies.
            Configuration conf = fs.getConf();
            if (!isRelative(root, child, fs)) {
                return false;
            }

            // Both patterns are tested against the full child path string, not just its final
            // name.
            if (!HDFS_WATCHER_WHITELIST_PATTERN.matcher(child.toString()).matches()) {
                return false;
            }

            if (HDFS_WATCHER_BLACKLIST_PATTERN.matcher(child.toString()).matches()) {
                return false;
            }

            // Only the last path component is examined, so a file such as /data/_tmp/part-0 is not
            // rejected here even though one of its parent directories starts with "_".
            if (conf.getBoolean(HDFS_WATCHER_IGNORE_UNDERSCORE_FILES, true)) {
                if (child.getName().startsWith("_")) {
                    return false;
                }
            }

            if (conf.getBoolean(HDFS_WATCHER_IGNORE_DOT_FILES, true)) {
                if (child.getName().startsWith(".")) {
                    return false;
                }
            }
                /*Ignore temporary files of copies still in progress */
            if (child.getName().endsWith("._COPYING_")) {
                return false;
            }
            return true;
        } catch(Exception e) {
            // Any failure during the checks, such as an error while qualifying a path, is logged
            // and treated as "do not notify" rather than stopping the event loop.
            LOG.error(ExceptionUtils.getStackTrace(e));
            return false;
        }

    }

    /**
     * Makes sure the root (dir) path is an ancestor of the child path.
     */
    private static boolean isRelative(Path root, Path child, FileSystem fs) {
        Path qualifiedChild = fs.makeQualified(child);
        Path qulifiedRoot = fs.makeQualified(root);
        String prefix = FsUtils.getPathWithSlash(qulifiedRoot.toString());
        if (qualifiedChild.toString().startsWith(prefix)) {
            return true;
        }
        return false;
    }

    /**
     * Loads a properties file and copies each entry with a non-empty value into JVM system
     * properties. A missing or unreadable file becomes a RuntimeException that stops main.
     */
    public static void addSystemPropertiesFromFile(String propsFile, Configuration conf) {


        try (FileReader reader = new FileReader(propsFile)) {
            Properties p = new Properties();

            p.load(reader);
             /*
            We cannot read property which are defined inside property file using property
            file.Hence we add all the properties defined in property file to System.properties
            and then access them using System.getProperties
             */
            for(Map.Entry<Object, Object> entry : p.entrySet()){
                // Entries with empty values are skipped, so a blank entry in the file never
                // replaces a system property that is already set.
                if(StringUtils.isEmpty(entry.getValue().toString()))
                    continue;

                System.setProperty(entry.getKey().toString(),entry.getValue().toString());
                LOG.info(String.format("added %s:%s",entry.getKey(),entry.getValue()));
            }
        }catch(FileNotFoundException ex){
            // FileNotFoundException is handled separately but wrapped in the same way as other
            // IOExceptions, so callers see a RuntimeException in either case.
            throw new RuntimeException(ex);
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }


    }
}
