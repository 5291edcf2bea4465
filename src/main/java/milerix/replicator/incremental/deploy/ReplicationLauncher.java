/*
 * Starts the incremental replication server from one of two inputs: a JSON job file, when the
 * first argument is -jobProperties, or a list of Hadoop configuration files. Both paths build a
 * Hadoop Configuration and pass it to launch. launch wires the audit-log reader, the state stores,
 * the clusters and the filters into a ReplicationServer and blocks while it runs. In the JSON
 * path, task properties and a list of advanced key/value entries become configuration keys.
 * preCheckAddKeys first appends an empty entry for each missing database key, so that each
 * matching handler runs and fills in a default taken from IWConf.
 */
package milerix.replicator.incremental.deploy;

import milerix.replicator.db.DbConnectionFactory;
import milerix.replicator.db.DbConnectionWatchdog;
import milerix.replicator.db.DbKeyValueStore;
import milerix.replicator.db.StaticDbConnectionFactory;
import milerix.replicator.incremental.ReplicationServer;
import milerix.replicator.incremental.StateUpdateException;
import milerix.replicator.incremental.auditlog.AuditLogEntryException;
import milerix.replicator.incremental.auditlog.AuditLogReader;
import milerix.replicator.incremental.auditlog.AuditLogReaderFactory;
import milerix.replicator.incremental.configuration.Cluster;
import milerix.replicator.incremental.configuration.ClusterFactory;
import milerix.replicator.incremental.configuration.ConfigurationException;
import milerix.replicator.incremental.configuration.ConfiguredClusterFactory;
import milerix.replicator.incremental.db.PersistedJobInfoStore;
import milerix.replicator.incremental.filter.ReplicationFilter;
import milerix.replicator.utils.DriverUtils;
import milerix.replicator.utils.ReplicatorAdminDefaults;
import milerix.tools.config.IWConf;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.utils.IWUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods, so there is no instance state; the single static logger is shared by
 * every step.
 */
public class ReplicationLauncher {
  private static final Logger LOG = LoggerFactory.getLogger(ReplicationLauncher.class);

  /**
   * Reads every key from conf with conf.get, which returns null when a key is unset, so callers
   * must have set them first. The JSON path sets them through the advanced-property handlers; the
   * file path expects them in the files. Blocks until the server's run returns, and propagates
   * every checked failure to the caller.
   */
  public static void launch(Configuration conf, Optional<Long> startAfterAuditLogId, boolean resetState)
          throws AuditLogEntryException, ConfigurationException, IOException,
          StateUpdateException, SQLException {

    String auditLogJdbcUrl = conf.get("milerix.replicator.audit_log.db.jdbc_url");
    String auditLogDbUser = conf.get("milerix.replicator.audit_log.db.username");
    String auditLogDbPassword = conf.get("milerix.replicator.audit_log.db.password");
    String metaStore = conf.get("milerix.replicator.metastore");
    // The audit-log and state stores get separate connection factories but share the metastore
    // value. With no overrides in the JSON path, both JDBC URLs receive the same default, so both
    // point at one database.
    DbConnectionFactory auditLogConnectionFactory = new StaticDbConnectionFactory(
            metaStore, auditLogJdbcUrl, auditLogDbUser, auditLogDbPassword);
    String auditLogTableName = conf.get("milerix.replicator.audit_log.db.table_name");
    String auditLogObjectsTableName = conf.get("milerix.replicator.audit_log.objects.db.table_name");
    String auditLogMapRedStatsTableName = conf.get("milerix.replicator.audit_log.mapred_stats.db.table_name");
    AuditLogReader auditLogReader = AuditLogReaderFactory.getAuditLogReader(conf, auditLogConnectionFactory,
            auditLogTableName, auditLogObjectsTableName, auditLogMapRedStatsTableName, 0L);
    String stateJdbcUrl = conf.get("milerix.replicator.state.db.jdbc_url");
    String stateDbUser = conf.get("milerix.replicator.state.db.username");
    String stateDbPassword = conf.get("milerix.replicator.state.db.password");
    String keyValueTableName = conf.get("milerix.replicator.state.kv.db.table_name");
    DbConnectionFactory stateConnectionFactory = new StaticDbConnectionFactory(
            metaStore, stateJdbcUrl, stateDbUser, stateDbPassword);
    // The key-value store and the job store share stateConnectionFactory, which is also the
    // factory the watchdog below is given.
    DbKeyValueStore dbKeyValueStore = new DbKeyValueStore(stateConnectionFactory, keyValueTableName);
    String stateTableName = conf.get("milerix.replicator.state.db.table_name");
    PersistedJobInfoStore persistedJobInfoStore =
            new PersistedJobInfoStore(conf, stateConnectionFactory, stateTableName);

    // Only the command-line path passes true, and only when --start-after-id is given. The JSON
    // path always passes false.
    if (resetState) {
      LOG.info("Resetting state by aborting non-completed jobs");
      // Runs before the server is built, so the server is created only after the stored
      // non-completed jobs have been aborted.
      persistedJobInfoStore.abortRunnableFromDb();
    }

    ClusterFactory clusterFactory = new ConfiguredClusterFactory();
    // setConf comes before the cluster getters and getDirectoryCopier, so that they are called on
    // a factory that already holds conf.
    clusterFactory.setConf(conf);

    Cluster srcCluster = clusterFactory.getSrcCluster();
    Cluster destCluster = clusterFactory.getDestCluster();

    String objectFilterClassNames = conf.get("milerix.replicator.object.filter");
    List<ReplicationFilter> replicationFilters = new ArrayList<>();
    // An unset filter key makes split throw a NullPointerException. The JSON path always has a
    // value because setDefaults writes a default filter class; the file path must supply one. A
    // comma list loads several filters, kept in the listed order.
    String[] classNames = objectFilterClassNames.split(",");
    for (String objectFilterClassName : classNames) {
      // trim removes the outer whitespace and replaceAll removes any CR or LF left inside, so a
      // value spread over lines in XML still resolves. For example, " a.B\n" becomes "a.B".
      objectFilterClassName = objectFilterClassName.trim().replaceAll("\\r|\\n", "");
      Object obj = null;

      try {
        Class<?> clazz = Class.forName(objectFilterClassName);
        // newInstance needs an accessible no-argument constructor. A missing class, an
        // inaccessible constructor or a failed instantiation is rethrown as
        // ConfigurationException.
        obj = clazz.newInstance();

        // A class that loads but does not implement ReplicationFilter fails here with a readable
        // message, not with a ClassCastException at the cast below.
        if (!(obj instanceof ReplicationFilter)) {
          throw new ConfigurationException(String.format("%s is not of type %s",
                  obj.getClass().getName(), ReplicationFilter.class.getName()));
        }
      } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
        throw new ConfigurationException(e);
      }

      ReplicationFilter filter = (ReplicationFilter) obj;
      // Every filter receives the same conf object before it is added, and the list keeps the
      // configured order.
      filter.setConf(conf);
      replicationFilters.add(filter);
    }

    // Falls back to 1 when unset. The JSON path always sets this key from metastore_parallelism.
    int numWorkers = conf.getInt("milerix.replicator.worker.threads", 1);
    LOG.info("Number of workers is " + numWorkers);

    // Falls back to 100 when unset. The JSON path sets 600 in setDefaults, or the value of
    // MAX_JOBS_IN_MEMORY.
    int maxJobsInMemory = conf.getInt("milerix.replicator.jobs.in_memory_count", 100);

    LOG.debug("Running replication server");
    ReplicationServer replicationServer = new ReplicationServer(conf, srcCluster, destCluster, auditLogReader,
            dbKeyValueStore, persistedJobInfoStore, replicationFilters, clusterFactory.getDirectoryCopier(),
            numWorkers, maxJobsInMemory, startAfterAuditLogId);

    // Watches only the state connection factory, and is started before the server runs.
    DbConnectionWatchdog dbConnectionWatchdog = new DbConnectionWatchdog(stateConnectionFactory);
    dbConnectionWatchdog.start();

    // The finally block only logs. Any exception from run still propagates to the caller
    // unchanged.
    try {
      replicationServer.run(Long.MAX_VALUE);
    } finally {
      LOG.debug("Replication server stopped running");
    }
  }

  /**
   * If the first argument is -jobProperties, the JSON file path is read from argv[1]. Any other
   * argument list, including an empty one, is parsed as command-line options.
   */
  public static void main(String [] argv) throws Exception {
    if(argv.length > 0 && "-jobProperties".equals(argv[0])){
        runFromUI(argv);
    }
    else {
      runFromConfigurationFile(argv);
    }
  }

  /**
   * Logs in with Kerberos, when enabled, before reading the job file and building the
   * configuration. Every failure is wrapped in a RuntimeException, including a missing second
   * argument, bad JSON or a bad number. State is never reset on this path.
   */
  private static void runFromUI(String[] args) {
    try {

      IWUtil.registerForShutDown(10);
      String jsonPath = args[1];
      if (AuthenticationUtil.isKerberosEnabled()) {
        AuthenticationUtil.loginWithDefaultKerberosCredentials();
      }
      JSONObject jobJson =(JSONObject) new JSONParser().parse(FileUtils.readFileToString(new File(jsonPath)));
      LOG.debug("input json: "+jobJson);
      Configuration conf = loadConfigurationFromIWJob(jobJson);
      Optional<Long> startAfterId = Optional.empty();
      // The start id reaches here only through the START_AFTER_ID advanced property, which was
      // stored with setLong and is read back as a string. For example, a value of "12345" gives
      // Optional.of(12345L); an unset key leaves the Optional empty.
      if(StringUtils.isNotEmpty(conf.get("milerix.replication.audit.start.id"))){
        startAfterId = Optional.of(Long.parseLong(conf.get("milerix.replication.audit.start.id")));
      }
      boolean resetState = false;
      launch(conf, startAfterId, resetState);
    } catch (Exception ex){
      throw new RuntimeException(ex);
    }

  }

  /**
   * task_properties must be present, because its fields are read directly. The cluster settings
   * are written first, and the job properties are added on top of them in the same configuration.
   */
  private static Configuration loadConfigurationFromIWJob(JSONObject jsonObject) {
    JSONObject taskProperties = (JSONObject) jsonObject.get("task_properties");
    String sourceClusterId = (String) taskProperties.get("source_cluster_id");
    String destinationClusterId = (String) taskProperties.get("destination_cluster_id");
    Configuration configuration = new Configuration();
    DriverUtils.configureSrcCluster(sourceClusterId, configuration);
    DriverUtils.configureDestCluster(destinationClusterId, configuration);
    configureJobProperties(configuration, jsonObject);
    return configuration;
  }

  /**
   * run_id must be present, because toString is called on it. all_schemas_selected and overwrite
   * are cast to Boolean, so they must be JSON booleans; the string "true" would throw a
   * ClassCastException.
   */
  private static void configureJobProperties(Configuration configuration, JSONObject jsonObject) {
    String metaStore = ReplicatorAdminDefaults.REPLICATOR_METASTORE;
    if(StringUtils.isEmpty(metaStore)){
      metaStore = "postgres";
    }
    // The admin default is used when it is non-empty; otherwise the fallback "postgres" is used.
    configuration.set("milerix.replicator.metastore", metaStore);
    configuration.set("milerix.replicator.workflow.run.id", jsonObject.get("run_id").toString());
    JSONObject taskProperties = (JSONObject) jsonObject.get("task_properties");
    boolean allSchemasSelected = false;
    if (taskProperties.containsKey("all_schemas_selected")) {
      allSchemasSelected = (Boolean)taskProperties.get("all_schemas_selected");
    }

    boolean overwrite = false;
    if (taskProperties.containsKey("overwrite")) {
      overwrite = (Boolean)taskProperties.get("overwrite");
    }
    // Stored as the string "true" or "false".
    configuration.set("milerix.replicator.batch.overwrite.newer", ""+overwrite);

    // Must run before the table list below is loaded, because COPY_NEW_TABLES_DURING_INCREMENTAL
    // sets the replicate-new flag that the loader call reads.
    configureAdvancedProperties(configuration, taskProperties);

    List<String> dbQualifiedTableList =
            DriverUtils.loadDBQualifiedTableListIncremental(jsonObject,
                    configuration.getBoolean("milerix.replication.replicate.new", false));
    // metastore_parallelism is required. It is parsed through toString, so both the number 4 and
    // the string "4" give "4", which launch later reads as the worker count.
    int noOfWorkers = Integer.parseInt(taskProperties.get("metastore_parallelism").toString());
    configuration.set("milerix.replicator.worker.threads", noOfWorkers+ "");

    loadDuration(taskProperties, configuration);

    // A whitelist is written only when specific schemas were chosen and the list is non-empty. The
    // entries are joined into a regex alternation: ["db1.t1", "db2.t2"] becomes "db1.t1|db2.t2".
    if (!allSchemasSelected && !CollectionUtils.isEmpty(dbQualifiedTableList)) {
      configuration.set("milerix.replicator.whitelist.regex", StringUtils.join(dbQualifiedTableList, "|"));
    }
  }

  /**
   * Maps the termination fields days, hours and mins to three integer keys. Fields that are
   * missing leave their key unset.
   */
  private static void loadDuration(JSONObject taskProperties, Configuration configuration) {
    put(taskProperties, configuration, "milerix.replicator.incremental.job.days", "days");
    put(taskProperties, configuration, "milerix.replicator.incremental.job.hours", "hours");
    put(taskProperties, configuration, "milerix.replicator.incremental.job.minutes", "mins");
  }

  /**
   * Looks up termination again on each call. If it is absent, or lacks jsonKey, nothing is
   * written. The value goes through toString before parseInt, so 2 and "2" both give 2, while a
   * non-integer throws a NumberFormatException.
   */
  private static void put(JSONObject taskProperties, Configuration configuration, String confKey, String jsonKey){
    JSONObject termination = (JSONObject) taskProperties.get("termination");
    if(termination != null && termination.containsKey(jsonKey)){
      configuration.setInt(confKey, Integer.parseInt(termination.get(jsonKey).toString()));
    }
  }

  /**
   * Writes the defaults, then lets each entry override them. Every entry is offered to every
   * handler, and each handler acts only when the entry's key is its own.
   */
  private static void configureAdvancedProperties(Configuration configuration, JSONObject taskProperties) {
    setDefaults(configuration);
    JSONArray advancedProps = (JSONArray) taskProperties.get("cluster_advance_properties");
    // A missing array becomes an empty one, so preCheckAddKeys can iterate it. Afterwards the list
    // holds an entry for each of the eleven audit-log and state database keys.
    advancedProps = preCheckAddKeys(advancedProps != null ? advancedProps : new JSONArray());
    if (advancedProps!=null) {
      for (Object object : advancedProps) {
        JSONObject entry = (JSONObject) object;
        // Handlers are detected only by a change in the number of distinct keys. So when a handler
        // overwrites a key that already exists, the entry is also copied raw under its own name.
        // This happens with OBJECT_FILTER_CLASS or MAX_JOBS_IN_MEMORY after setDefaults, or with a
        // repeated entry. The same copy happens when a handler sets nothing, such as
        // SYSTEM_PROPERTIES_FILE or an empty TABLE_BLACKLIST.
        long oldSize = configuration.size();
        configureAuditDetails(configuration, entry);
        configureStateDetails(configuration, entry);
        configureObjectDetails(configuration, entry);
        configureMaxJobsInMem(configuration, entry);
        configureBlackListRegex(configuration, entry);
        configureDirectoryMapping(configuration, entry);
        configurePreserveSettings(configuration, entry);
        configureSkipChecksum(configuration, entry);
        configureBandwidthlimit(configuration, entry);
        configureSSL(configuration, entry);
        configureResource(configuration, entry);
        configureSystemProperties(entry);
        configureBringNewTables(configuration, entry);
        configureStartAfterId(configuration, entry);

        long newSize = configuration.size();

        // entries not handled by any of the known keys are passed through as raw settings
        if (oldSize == newSize) {
          String key = (String)entry.get("key");
          // Raw keys use '#' in place of '.', so "a#b#c" is set as "a.b.c". Both the key and the
          // value must be strings, or the cast throws.
          key = key.replace("#",".");
          LOG.info(String.format("Setting %s to %s.", key, (String)entry.get("value")));
          configuration.set(key,
                  (String) entry.get("value"));
        }
      }
    }
  }

  /**
   * Changes the given array in place and returns it. Entries whose key is null are not counted. An
   * existing entry is kept even if its value is empty, and each appended entry has an empty value,
   * which every database handler treats as "use the default".
   */
  private static JSONArray preCheckAddKeys(JSONArray advancedProps) {
    Set<String> keySet = new HashSet<>();
    JSONObject entry = null;
    for (Object object: advancedProps) {
      entry = (JSONObject) object;
      if (entry.get("key") != null) {
        keySet.add(entry.get("key").toString());
      }
    }

    if (!keySet.contains("AUDIT_LOG_JDBC_URL")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_JDBC_URL");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("STATE_JDBC_URL")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "STATE_JDBC_URL");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("AUDIT_LOG_DB_USER")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_DB_USER");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("STATE_DB_USER")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "STATE_DB_USER");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("AUDIT_LOG_DB_PASSWORD")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_DB_PASSWORD");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("STATE_DB_PASSWORD")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "STATE_DB_PASSWORD");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    // These three audit-log table entries, like the two state table entries below, end up with
    // fixed default table names when they are left empty.
    if (!keySet.contains("AUDIT_LOG_DB_TABLE")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_DB_TABLE");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("AUDIT_LOG_MAPRED_STATS_DB_TABLE")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_MAPRED_STATS_DB_TABLE");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("AUDIT_LOG_OBJECTS_DB_TABLE")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "AUDIT_LOG_OBJECTS_DB_TABLE");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("STATE_DB_TABLE")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "STATE_DB_TABLE");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    if (!keySet.contains("STATE_KV_DB_TABLE")) {
      JSONObject newEntry = new JSONObject();
      newEntry.put("key", "STATE_KV_DB_TABLE");
      newEntry.put("value", "");
      advancedProps.add(newEntry);
    }

    return advancedProps;
  }

  /**
   * The value is parsed at once, so a non-numeric id throws a NumberFormatException, which
   * runFromUI wraps.
   */
  private static void configureStartAfterId(Configuration configuration, JSONObject entry) {
    if("START_AFTER_ID".equals(entry.get("key"))){
      configuration.setLong("milerix.replication.audit.start.id", Long.parseLong((String)entry.get("value")));
    }
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any case; every other value, including an
   * empty one, gives false.
   */
  private static void configureBringNewTables(Configuration configuration, JSONObject entry) {
    if("COPY_NEW_TABLES_DURING_INCREMENTAL".equals(entry.get("key"))) {
      configuration.setBoolean("milerix.replication.replicate.new", Boolean.parseBoolean((String) entry.get("value")));
    }
  }

  /**
   * Java escapes in the path are undone before the file is read; for example, a value holding "\\"
   * becomes a single backslash. An empty value only logs, so the entry also falls through to the
   * raw copy.
   */
  private static void configureResource(Configuration configuration, JSONObject entry) {
    if ("MR_CONFIG_FILE".equals(entry.get("key"))) {
      String propsFile = (String) entry.get("value");
      if (!StringUtils.isEmpty(propsFile)) {
        DriverUtils.addMRConfigsFromFile(configuration, StringEscapeUtils.unescapeJava(propsFile));
      } else {
        LOG.info("advanced properties not specified for mr config file.");
      }
    }
  }

  /**
   * Sets JVM system properties rather than configuration keys, so the configuration size does not
   * change and the entry is also copied raw.
   */
  private static void configureSystemProperties(JSONObject entry) {
    if ("SYSTEM_PROPERTIES_FILE".equals(entry.get("key"))) {
      String propsFile = (String) entry.get("value");
      if (!StringUtils.isEmpty(propsFile)) {
        DriverUtils.addSystemPropertiesFromFile(StringEscapeUtils.unescapeJava(propsFile));
      } else {
        LOG.info("system properties not specified from file.");
      }
    }
  }


  private static void configureSSL(Configuration configuration, JSONObject entry) {
    if ("SSL_CONFIGURATION".equals(entry.get("key"))) {
      configuration.setBoolean("milerix.replicator.ssl.configuration",
              Boolean.parseBoolean((String) entry.get("value")));
    }
  }

  /**
   * The value must parse as a long; "100" is stored as 100, and a non-numeric value throws a
   * NumberFormatException.
   */
  private static void configureBandwidthlimit(Configuration configuration, JSONObject entry) {
    if ("BANDWIDTH".equals(entry.get("key"))) {
      configuration.setLong("milerix.replicator.map.bandwidth.mb",
              Long.parseLong((String) entry.get("value")));
    }
  }

  private static void configureSkipChecksum(Configuration configuration, JSONObject entry) {
    if ("SKIP_CRC".equals(entry.get("key"))) {
      configuration.setBoolean(
              "milerix.replicator.skip.crc",
              Boolean.parseBoolean((String) entry.get("value")));
    }
  }

  /**
   * PRESERVE_STATUS is copied as an unparsed string, while PRESERVE_RAWXATTRS is parsed as a
   * boolean.
   */
  private static void configurePreserveSettings(Configuration configuration, JSONObject entry) {
    if ("PRESERVE_STATUS".equals(entry.get("key"))) {
      configuration.set("milerix.replicator.distcp.preserve.status", (String) entry.get("value"));
    }

    if ("PRESERVE_RAWXATTRS".equals(entry.get("key"))) {
      configuration.setBoolean("milerix.replicator.preserve.rawxattrs", Boolean.parseBoolean((String) entry.get("value")));
    }
  }

  /**
   * Runs before any entry is handled, so OBJECT_FILTER_CLASS and MAX_JOBS_IN_MEMORY can override
   * these values. The SSL flag is only ever set to true here; it is left unset when SSL is off.
   */
  private static void setDefaults(Configuration configuration) {
    configuration.set(
            "milerix.replicator.object.filter",
            "milerix.replicator.incremental.filter.RegexReplicationFilter");
    configuration.set(
            "milerix.replicator.jobs.in_memory_count",
            "600");

    configuration.set("secured_cluster_properties", IWConf.getConfig().getString("secured_cluster_properties", ""));
    if (AuthenticationUtil.isSSLEnabled()){
      configuration.setBoolean("is.ssl.enabled", true);
    }
  }

  /**
   * Unlike the other file-based handlers, this one has no empty check: the unescaped value is
   * passed to DriverUtils as it is.
   */
  private static void configureDirectoryMapping(Configuration configuration, JSONObject entry) {
    if("DIR_MAPPING_FILE".equals(entry.get("key"))) {
      String propsFile = (String) entry.get("value");
      DriverUtils.addDirectoryMappings(configuration, StringEscapeUtils.unescapeJava(propsFile));
    }
  }

  /**
   * An empty value is rejected. Otherwise the value is parsed as an int, only to validate it, and
   * stored again as a string; "250" stays "250", and "2.5" throws a NumberFormatException.
   */
  private static void configureMaxJobsInMem(Configuration configuration, JSONObject entry) {
    if("MAX_JOBS_IN_MEMORY".equals(entry.get("key"))) {
      String maxJobs = (String) entry.get("value");
      if (StringUtils.isEmpty(maxJobs)) {
        throw new RuntimeException(String.format("%s can not be empty", "MAX_JOBS_IN_MEMORY"));
      }
      configuration.set(
              "milerix.replicator.jobs.in_memory_count",
              Integer.parseInt(maxJobs) + "");
    }
  }

  /**
   * The value may be a comma-separated list of class names, because launch splits this key on
   * commas.
   */
  private static void configureObjectDetails(Configuration configuration, JSONObject entry) {
    if("OBJECT_FILTER_CLASS".equals(entry.get("key"))) {
      String clazz = (String) entry.get("value");
      if(StringUtils.isEmpty(clazz)){
        throw new RuntimeException(String.format("%s can not be empty", "OBJECT_FILTER_CLASS"));
      }
      configuration.set("milerix.replicator.object.filter", clazz);
    }
  }

  /**
   * Turns a comma list into a regex alternation, so "a.*,b.*" becomes "a.*|b.*". An empty value
   * leaves the key unset.
   */
  private static void configureBlackListRegex(Configuration configuration, JSONObject entry) {
    if("TABLE_BLACKLIST".equals(entry.get("key"))) {
      String regexes = (String) entry.get("value");
      if (StringUtils.isNotEmpty(regexes)) {
        String blacklistRegex = StringUtils.join(regexes.split(","), "|");
        LOG.info("blacklist regex " + blacklistRegex);
        configuration.set("milerix.replicator.blacklist.regex", blacklistRegex);
      }
    }
  }

  /**
   * Each of the six audit-log handlers checks its own key, so at most one of them acts on a given
   * entry.
   */
  private static void configureAuditDetails(Configuration configuration, JSONObject entry) {
    configureAuditLogJdbcUrl(configuration, entry);
    configureAuditLogDbUser(configuration, entry);
    configureAuditLogDbPassword(configuration, entry);
    configureAuditLogDbTable(configuration, entry);
    configureAuditLogObjectsTable(configuration, entry);
    configureAuditLogMapredStateTable(configuration, entry);
  }

  /**
   * The placeholder that preCheckAddKeys appends makes this handler run even when the job omits
   * the key, so the table name is always set, defaulting to audit_objects.
   */
  private static void configureAuditLogObjectsTable(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_OBJECTS_DB_TABLE".equals(entry.get("key"))) {
      String tableName = (String) entry.get("value");
      if(StringUtils.isNotEmpty(tableName)){
        configuration.set("milerix.replicator.audit_log.objects.db.table_name", tableName);
        LOG.info("Using "+tableName+" as AUDIT_LOG_OBJECTS_DB_TABLE");
      } else {
        String defaultTableName = "audit_objects";
        configuration.set("milerix.replicator.audit_log.objects.db.table_name", defaultTableName);
        LOG.info("Using "+defaultTableName+" as  default AUDIT_LOG_OBJECTS_DB_TABLE");
      }
    }
  }

  /**
   * The host, port, user and password helpers each read one IWConf setting and fall back to a
   * literal default when it is absent. Together they build the default JDBC URLs and credentials.
   */
  private static String getDBPort(){
    return IWConf.getConfig().getString("postgres_port","3008") ;
  }

  private static String getDBHost() {
    return IWConf.getConfig().getString("postgres_host", "localhost") ;
  }

  /**
   * Both the configured password and the fallback password pass through IWUtil.decryptPassword
   * before use.
   */
  private static String getDBPassword() {
    return IWUtil.decryptPassword(IWConf.getConfig().getString("postgres_password","qCmHWjpuZ4qpFLo9PxGfsLqHho1NKHem3ttsaDayCUK=")) ;
  }

  private static String getDBUser() {
    return IWConf.getConfig().getString("postgres_user", "milerix-user");
  }

  /**
   * With SSL enabled, the default URL gets the suffix "?ssl=true&sslmode=require"; otherwise
   * nothing is appended.
   */
  private static String getSSLParams(){
    boolean sslConfig = IWConf.getConfig().getBoolean("postgres_ssl_enabled", false);
    if (sslConfig){
      return "?ssl=true&sslmode=require";
    }
    return "";
  }

  /**
   * Like the audit-log group, each of these five state handlers acts only on its own key.
   */
  private static void configureStateDetails(Configuration configuration, JSONObject entry) {
    configureStateJdbcUrl(configuration, entry);
    configureStateDbUser(configuration, entry);
    configureStateDbPassword(configuration, entry);
    configureStateDbTable(configuration, entry);
    configureStateKvTable(configuration, entry);
  }

  private static void configureStateKvTable(Configuration configuration, JSONObject entry) {
    if("STATE_KV_DB_TABLE".equals(entry.get("key"))) {
      String tableName = (String) entry.get("value");
      if(StringUtils.isNotEmpty(tableName)){
        configuration.set("milerix.replicator.state.kv.db.table_name", tableName);
        LOG.info("Using "+tableName+" as STATE_KV_DB_TABLE");
      } else {
        String defaultTableName = "key_value";
        configuration.set("milerix.replicator.state.kv.db.table_name", defaultTableName);
        LOG.info("Using "+defaultTableName+" as  default STATE_KV_DB_TABLE");
      }
    }
  }

  private static void configureStateDbTable(Configuration configuration, JSONObject entry) {
    if("STATE_DB_TABLE".equals(entry.get("key"))) {
      String tableName = (String) entry.get("value");
      if(StringUtils.isNotEmpty(tableName)){
        configuration.set("milerix.replicator.state.db.table_name", tableName);
        LOG.info("Using "+tableName+" as STATE_DB_TABLE");
      } else {
        String defaultTableName = "replication_jobs";
        configuration.set("milerix.replicator.state.db.table_name", defaultTableName);
        LOG.info("Using "+defaultTableName+" as  default STATE_DB_TABLE");
      }
    }
  }

  /**
   * A supplied password goes through IWUtil.decryptPassword, whereas supplied users and URLs are
   * used as given.
   */
  private static void configureStateDbPassword(Configuration configuration, JSONObject entry) {
    if("STATE_DB_PASSWORD".equals(entry.get("key"))) {
      String password = (String) entry.get("value");
      if(StringUtils.isNotEmpty(password)){
        configuration.set("milerix.replicator.state.db.password", IWUtil.decryptPassword(password));
        LOG.info("Using configured password as STATE_DB_PASSWORD");
      } else {
        String defaultPassword = getDBPassword();
        configuration.set("milerix.replicator.state.db.password", defaultPassword);
        LOG.info("Using default password as  default STATE_DB_PASSWORD");
      }
    }
  }

  private static void configureStateDbUser(Configuration configuration, JSONObject entry) {
    if("STATE_DB_USER".equals(entry.get("key"))) {
      String user = (String) entry.get("value");
      if(StringUtils.isNotEmpty(user)){
        configuration.set("milerix.replicator.state.db.username", user);
        LOG.info("Using "+user+" as STATE_DB_USER");
      } else {
        String defaultUser = getDBUser();
        configuration.set("milerix.replicator.state.db.username", defaultUser);
        LOG.info("Using "+defaultUser+" as  default STATE_DB_USER");
      }
    }
  }

  /**
   * With no IWConf overrides and SSL off, the default is a PostgreSQL URL on localhost, port 3008,
   * with the fixed database name. The audit-log default is built the same way, so both stores
   * share it.
   */
  private static void configureStateJdbcUrl(Configuration configuration, JSONObject entry) {
    if("STATE_JDBC_URL".equals(entry.get("key"))) {
      String jdbcUrl = (String) entry.get("value");
      if(StringUtils.isNotEmpty(jdbcUrl)){
        configuration.set("milerix.replicator.state.db.jdbc_url", jdbcUrl);
        LOG.info("Using "+jdbcUrl+" as STATE_JDBC_URL");
      } else {
        String defaultJdbcUrl = "jdbc:postgresql://" + getDBHost() + ":" + getDBPort() + "/milerix-replicator" + getSSLParams();
        configuration.set("milerix.replicator.state.db.jdbc_url", defaultJdbcUrl);
        LOG.info("Using "+defaultJdbcUrl+" as  default STATE_JDBC_URL");
      }
    }
  }

  /**
   * An empty value gives the default table name mapred_stats.
   */
  private static void configureAuditLogMapredStateTable(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_MAPRED_STATS_DB_TABLE".equals(entry.get("key"))) {
      String tableName = (String) entry.get("value");
      if(StringUtils.isNotEmpty(tableName)){
        configuration.set("milerix.replicator.audit_log.mapred_stats.db.table_name", tableName);
        LOG.info("Using "+tableName+" as AUDIT_LOG_MAPRED_STATS_DB_TABLE");
      } else {
        String defaultTableName = "mapred_stats";
        configuration.set("milerix.replicator.audit_log.mapred_stats.db.table_name", defaultTableName);
        LOG.info("Using "+defaultTableName+" as  default AUDIT_LOG_MAPRED_STATS_DB_TABLE");
      }
    }
  }

  /**
   * An empty value gives the default table name audit_log.
   */
  private static void configureAuditLogDbTable(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_DB_TABLE".equals(entry.get("key"))) {
      String tableName = (String) entry.get("value");
      if(StringUtils.isNotEmpty(tableName)){
        configuration.set("milerix.replicator.audit_log.db.table_name", tableName);
        LOG.info("Using "+tableName+" as AUDIT_LOG_DB_TABLE");
      } else {
        String defaultTableName = "audit_log";
        configuration.set("milerix.replicator.audit_log.db.table_name", defaultTableName);
        LOG.info("Using "+defaultTableName+" as  default AUDIT_LOG_DB_TABLE");
      }
    }
  }

  private static void configureAuditLogDbPassword(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_DB_PASSWORD".equals(entry.get("key"))) {
      String password = (String) entry.get("value");
      if(StringUtils.isNotEmpty(password)){
        configuration.set("milerix.replicator.audit_log.db.password", IWUtil.decryptPassword(password));
        LOG.info("Using configured password as AUDIT_LOG_DB_PASSWORD");
      } else {
        String defaultPassword = getDBPassword();
        configuration.set("milerix.replicator.audit_log.db.password", defaultPassword);
        LOG.info("Using default password as  default AUDIT_LOG_DB_PASSWORD");
      }
    }
  }

  /**
   * An empty value gives the user from getDBUser.
   */
  private static void configureAuditLogDbUser(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_DB_USER".equals(entry.get("key"))) {
      String user = (String) entry.get("value");
      if(StringUtils.isNotEmpty(user)){
        configuration.set("milerix.replicator.audit_log.db.username", user);
        LOG.info("Using "+user+" as AUDIT_LOG_DB_USER");
      } else {
        String defaultUser = getDBUser();
        configuration.set("milerix.replicator.audit_log.db.username", defaultUser);
        LOG.info("Using "+defaultUser+" as  default AUDIT_LOG_DB_USER");
      }
    }
  }

  private static void configureAuditLogJdbcUrl(Configuration configuration, JSONObject entry) {
    if("AUDIT_LOG_JDBC_URL".equals(entry.get("key"))) {
      String jdbcUrl = (String) entry.get("value");
      if(StringUtils.isNotEmpty(jdbcUrl)){
        configuration.set("milerix.replicator.audit_log.db.jdbc_url", jdbcUrl);
        LOG.info("Using "+jdbcUrl+" as AUDIT_LOG_JDBC_URL");
      } else {
        String defaultJdbcUrl = "jdbc:postgresql://" + getDBHost() + ":" + getDBPort() + "/milerix-replicator" + getSSLParams();
        configuration.set("milerix.replicator.audit_log.db.jdbc_url", defaultJdbcUrl);
        LOG.info("Using "+defaultJdbcUrl+" as  default AUDIT_LOG_JDBC_URL");
      }
    }
  }

  /**
   * OptionBuilder holds its settings in static state until create() is called. Each option's calls
   * must therefore be finished by create() before the next option begins, or the settings would
   * mix.
   */
  private static void runFromConfigurationFile(String[] argv) throws Exception {
    Options options = new Options();

    OptionBuilder.withLongOpt("config-files");
    OptionBuilder.withDescription("Comma separated list of paths to configuration files");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("PATH");
    options.addOption(OptionBuilder.create());

    OptionBuilder.withLongOpt("start-after-id");
    OptionBuilder.withDescription("Start processing entries from the audit log after this ID");
    OptionBuilder.hasArg();
    OptionBuilder.withArgName("ID");
    options.addOption(OptionBuilder.create());

    CommandLineParser parser = new BasicParser();
    CommandLine cl = parser.parse(options, argv);

    String configPaths = null;
    Optional<Long> startAfterId = Optional.empty();
    boolean resetState = false;

    if (cl.hasOption("config-files")) {
      configPaths = cl.getOptionValue("config-files");
      LOG.info("configPaths=" + configPaths);
    }

    // Giving a start id also sets resetState, so that non-completed jobs are aborted before
    // processing resumes after that id.
    if (cl.hasOption("start-after-id")) {
      startAfterId = Optional.of(Long.parseLong(cl.getOptionValue("start-after-id")));
      LOG.info("startAfterId=" + startAfterId);
      resetState = true;
    }

    // Installed before launch, so an uncaught exception in any thread, the server's worker threads
    // included, logs and then exits the JVM with status -1.
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      LOG.error(String.format("Exiting due to uncaught exception from thread %s!",
              thread), throwable);
      System.exit(-1);
    });

    Configuration conf = new Configuration();

    // Resources are added in the listed order, and a later file overrides an earlier one for the
    // same key. Without --config-files, launch sees only Hadoop's default resources.
    if (configPaths != null) {
      for (String configPath : configPaths.split(",")) {
        conf.addResource(new Path(configPath));
      }
    }

    // The exception is logged here and then rethrown, so main still fails with it.
    try {
      launch(conf, startAfterId, resetState);
    } catch (Exception e) {
      LOG.error("Got an exception!", e);
      throw e;
    }
  }
}
