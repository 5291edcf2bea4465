/*
 * Command-line entry point that copies Sentry tables from a source database into a target one.
 * main parses the options and loads both connection property files into PropertiesReader. It then
 * either only tests the two connections, or backs up the target, runs processMain and restores the
 * backup if migration throws. processMain starts a Spring context from AppConfig, so the
 * properties must be stored before it runs. It then reads every entity of each chosen table
 * through SentryService, persists them, and finally applies the optional native update statements
 * built from the change map.
 */
package milerix.sentry.migration;

import milerix.sentry.migration.config.AppConfig;
import milerix.sentry.migration.entities.AuthzPath;
import milerix.sentry.migration.entities.AuthzPathsMapping;
import milerix.sentry.migration.entities.AuthzPathsSnapshotId;
import milerix.sentry.migration.entities.SentryDbPrivilege;
import milerix.sentry.migration.entities.SentryGmPrivilege;
import milerix.sentry.migration.entities.SentryGroup;
import milerix.sentry.migration.entities.SentryPathChange;
import milerix.sentry.migration.entities.SentryPermChange;
import milerix.sentry.migration.entities.SentryRole;
import milerix.sentry.migration.entities.SentryRoleDbPrivilegeMap;
import milerix.sentry.migration.entities.SentryRoleGmPrivilegeMap;
import milerix.sentry.migration.entities.SentryRoleGroupMap;
import milerix.sentry.migration.service.SentryService;
import milerix.sentry.migration.utils.BackupUtil;
import milerix.sentry.migration.utils.ChangeProcessor;
import milerix.sentry.migration.utils.PropertiesReader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SentryCliParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(SentryCliParser.class.getName());

    /**
     * Standard JPA connection keys; the same property files feed the connection test here and,
     * through PropertiesReader, the entity manager factories.
     */
    private static final String DRIVER = "javax.persistence.jdbc.driver";
    private static final String URL = "javax.persistence.jdbc.url";
    private static final String USER = "javax.persistence.jdbc.user";
    private static final String PASS = "javax.persistence.jdbc.password";

    /**
     * Maps table names accepted by -t to entity classes; being a LinkedHashMap, a run without -t
     * migrates tables in the order of the puts below, from AUTHZ_PATHS_MAPPING to
     * SENTRY_ROLE_GROUP_MAP.
     */
    private static Map<String, Class> tableNameToClassMap = new LinkedHashMap<>();

    static {
        tableNameToClassMap.put("AUTHZ_PATHS_MAPPING", AuthzPathsMapping.class);
        tableNameToClassMap.put("AUTHZ_PATH", AuthzPath.class);
        tableNameToClassMap.put("AUTHZ_PATHS_SNAPSHOT_ID", AuthzPathsSnapshotId.class);
        tableNameToClassMap.put("SENTRY_DB_PRIVILEGE", SentryDbPrivilege.class);
        tableNameToClassMap.put("SENTRY_GM_PRIVILEGE", SentryGmPrivilege.class);
        tableNameToClassMap.put("SENTRY_GROUP", SentryGroup.class);
        tableNameToClassMap.put("SENTRY_PATH_CHANGE", SentryPathChange.class);
        tableNameToClassMap.put("SENTRY_PERM_CHANGE", SentryPermChange.class);
        tableNameToClassMap.put("SENTRY_ROLE", SentryRole.class);
        tableNameToClassMap.put("SENTRY_ROLE_DB_PRIVILEGE_MAP", SentryRoleDbPrivilegeMap.class);
        tableNameToClassMap.put("SENTRY_ROLE_GM_PRIVILEGE_MAP", SentryRoleGmPrivilegeMap.class);
        tableNameToClassMap.put("SENTRY_ROLE_GROUP_MAP", SentryRoleGroupMap.class);
    }

    public static void main(String[] args) {
        // Every option is optional; the six that take an argument fall back to defaults assigned
        // further down, and -v is a bare flag.
        CommandLineParser parser = new BasicParser();
        Options options = new Options();

        Option s = new Option("s", "src-db-props", true, "connection properties of source database, default: connection/source.properties");
        s.setRequired(false);

        Option d = new Option("d", "dst-db-props", true, "connection properties of target database, default: connection/target.properties");
        d.setRequired(false);

        Option c = new Option("c", "change-map", true, "changes in URI's as properties file");
        c.setRequired(false);

        Option t = new Option("t", "tables-list", true, "comma separated values of tables to be migrated, default: all tables");
        t.setRequired(false);

        Option b = new Option("b", "backup-cmd", true, "location to file with backup/dump command, default: backup/export.txt");
        b.setRequired(false);

        Option r = new Option("r", "restore-cmd", true, "location to file with restore/import command, default: backup/import.txt");
        r.setRequired(false);

        Option v = new Option("v", "validate-conn", false, "validate/test connection properties");
        v.setRequired(false);

        options.addOption(s);
        options.addOption(d);
        options.addOption(c);
        options.addOption(t);
        options.addOption(b);
        options.addOption(r);
        options.addOption(v);

        HelpFormatter formatter = new HelpFormatter();
        CommandLine line = null;

        try {
            line = parser.parse(options, args);
        } catch (ParseException e) {
            // On a parse error, such as an unknown option or -s with no value, help is printed and
            // the process exits with 1, so line is never null below.
            formatter.printHelp("milerix-sentry-migration", options);
            LOGGER.error(e.getMessage());
            System.exit(1);
        }

        // Defaults used when -s or -d is absent; a given value replaces them, e.g. -s
        // conf/a.properties makes spath conf/a.properties.
        String spath = "connection/source.properties";
        String tpath = "connection/target.properties";

        if (line.hasOption("s")) {
            spath = line.getOptionValue("s");
        }
        if (line.hasOption("d")) {
            tpath = line.getOptionValue("d");
        }

        Properties srcProps = PropertiesReader.read(spath);
        Properties tarProps = PropertiesReader.read(tpath);

        // Stored before processMain builds the Spring context, because AppConfig copies these
        // properties into static fields when it is first loaded; doing this later would give the
        // factories whatever PropertiesReader held before.
        PropertiesReader.setSourceProperties(srcProps);
        PropertiesReader.setTargetProperties(tarProps);

        // Validation mode: both connections are tested even if the first fails, no migration runs,
        // and the exit code is 0 only when both succeed.
        if (line.hasOption("v")) {

            LOGGER.info("Testing source connection...");
            boolean scon = TestConnection.test(srcProps.getProperty(DRIVER), srcProps.getProperty(URL),
                    srcProps.getProperty(USER), srcProps.getProperty(PASS));

            if (scon) {
                LOGGER.info("Successfully validated source connection!");
            } else {
                LOGGER.info("Failed to validate source connection!");
            }

            LOGGER.info("Testing target connection...");
            boolean tcon = TestConnection.test(tarProps.getProperty(DRIVER), tarProps.getProperty(URL),
                    tarProps.getProperty(USER), tarProps.getProperty(PASS));

            if (tcon) {
                LOGGER.info("Successfully validated target connection!");
            } else {
                LOGGER.info("Failed to validate target connection!");
            }

            System.exit(scon && tcon ? 0 : 1);
        }

        // Stays null without -c, which processMain treats like an empty list and skips the update
        // step.
        List<String> queries = null;

        if (line.hasOption("c")) {
            queries = ChangeProcessor.getChanges(line.getOptionValue("c"));
        }

        // Stays null without -t, telling processMain to migrate every mapped table.
        List<String> tables = null;
        if (line.hasOption("t")) {
            // Split on commas, ignoring spaces around each name, so "SENTRY_ROLE, SENTRY_GROUP"
            // yields "SENTRY_ROLE" and "SENTRY_GROUP".
            tables = Arrays.asList(line.getOptionValue("t").trim().split("\\s*,\\s*"));
        }

        String backup = "backup/export.txt";
        String restore = "backup/import.txt";

        if (line.hasOption("b")) {
            backup = line.getOptionValue("b");
        }
        if (line.hasOption("r")) {
            restore = line.getOptionValue("r");
        }

        LOGGER.info("Taking backup of target database...");

        // The backup is taken before any migration so that an exception inside processMain,
        // including an unknown table name, can be undone by restoring it, after which the exit
        // code 1 signals failure.
        BackupUtil.backup(backup);

        try {
            processMain(queries, tables);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            LOGGER.info("Restoring target database...");
            BackupUtil.restore(restore);
            System.exit(1);
        }

        System.exit(0);

    }

    /**
     * Tables are copied one at a time, each list read from the source being persisted to the
     * target before the next table is read; change-map updates run only after all chosen tables
     * are copied, so they act on migrated rows.
     */
    private static void processMain(List<String> updateQueries, List<String> tables) {

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AppConfig.class);
        SentryService sentryService = context.getBean(SentryService.class);

        LOGGER.info("Context loaded successfully.....");

        // With -t, tables go in the given order, and an unknown name throws after earlier tables
        // were already persisted; main catches it and restores the backup.
        if (tables != null && !tables.isEmpty()) {

            for (String key : tables) {
                Class clazz = tableNameToClassMap.get(key);
                if (clazz == null) {
                    throw new IllegalArgumentException("Unknown table name: '" + key + "'");
                }
                sentryService.persistAll(sentryService.getAllFromTable(clazz));
                LOGGER.info("Migrating table: " + key + " is successful...");
            }

        } else {

            for (Class clazz : tableNameToClassMap.values()) {
                sentryService.persistAll(sentryService.getAllFromTable(clazz));
                LOGGER.info("Migrating table for class: " + clazz.getSimpleName() + " is successful...");
            }

        }

        if (updateQueries != null && !updateQueries.isEmpty()) {
            LOGGER.info("Updating target with changes in map file...");
            sentryService.executeNativeUpdates(updateQueries);
        }

        LOGGER.info("Migration completed successfully.....");

    }
}
