/*
 * Manages role-based authorization by running Hive SQL statements. It lists roles, creates roles
 * and attaches them to groups, grants and revokes full privileges on servers, databases, tables
 * and URIs, and reads back grants to test whether a role already holds full access. Every method
 * builds one statement by concatenating escaped names and passes it to HiveUtils with the job id
 * and the fixed job type. Some methods send a single statement against the "default" database, and
 * others send a one-element list. Read methods walk the returned result set row by row, collect
 * strings or SentryPolicyEntry records, and then close the wrapper. The IfNotExists, IfNotAdded
 * and roleHasAll methods put a read before or in place of a write, so callers can apply changes
 * that are safe to repeat.
 */
package milerix.tools.security.authorization.sentry;

import milerix.tools.hive.HiveUtils;
import milerix.tools.hive.ResultSetWrapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentryHiveClient {
    /**
     * Set once in the constructor and passed unchanged as the first argument of every HiveUtils
     * call.
     */
    private String jobId = null;
    /**
     * Job type tag sent with every statement, so all statements from one instance share the same
     * tag.
     */
    private final String jobType = "SECURITY";
    private String username = null;

    /**
     * Shared by all instances: info is logged before each statement, error before each rethrow,
     * and debug for each policy row read.
     */
    private static Logger logger = LoggerFactory.getLogger(SentryHiveClient.class.getName());

    /**
     * One row of a grant listing. The ten string fields are filled in order from result columns 1
     * to 10, and any field is null where its column is SQL NULL.
     */
    private class SentryPolicyEntry {
        public String database;
        public String table;
        public String partition;
        public String column;
        public String principal_name;
        public String principal_type;
        public String privilege;
        public String grant_option;
        public String grant_time;
        public String grantor;

        /**
         * Delegates to init, so construction and later reassignment take the same ten arguments in
         * the same order.
         */
        public SentryPolicyEntry(String database, String table, String partition, String column, String principal_name,
            String principal_type, String privilege, String grant_option, String grant_time, String grantor) {
            init(database, table, partition, column, principal_name, principal_type, privilege, grant_option, grant_time,
                    grantor);
        }

        /**
         * Overwrites all ten fields in place. The argument order must match the column order that
         * the getGrants methods read, or the values land in the wrong fields.
         */
        public void init(String database, String table, String partition, String column, String principal_name,
                String principal_type, String privilege, String grant_option, String grant_time, String grantor) {
            this.database = database;
            this.table = table;
            this.partition = partition;
            this.column = column;
            this.principal_name = principal_name;
            this.principal_type = principal_type;
            this.privilege = privilege;
            this.grant_option = grant_option;
            this.grant_time = grant_time;
            this.grantor = grantor;
        }

        /**
         * Called only for the debug log line written for each row read.
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this).append("database", database)
                    .append("table", table)
                    .append("partition", partition)
                    .append("column", column)
                    .append("principal_name", principal_name)
                    .append("principal_type", principal_type)
                    .append("privilege", privilege)
                    .append("grant_option", grant_option)
                    .append("grant_time", grant_time)
                    .append("grantor", grantor)
                    .toString();
        }
    }

    /**
     * Only stores the two values; no statement is run until a method is called.
     */
    public SentryHiveClient(String jobId, String username) {
        this.jobId = jobId;
        this.username = username;
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so the name stays one
     * identifier: my`role becomes `my``role`. String.valueOf turns a null name into `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Backslashes are escaped before double quotes; in the reverse order, the backslash added
     * before each quote would be doubled again. For /a"b\c the first step gives /a"b\\c, the
     * second gives /a\"b\\c, and the result is "/a\"b\\c".
     */
    private static String quoteLiteral(String value) {
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Runs SHOW ROLES and collects column 1 of each row in the order the server returns them. The
     * list is empty when there are no rows, and duplicates are kept.
     */
    public List<String> getRoles() throws SQLException {
        logger.info("attempting to read existing roles");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW ROLES");

        // Checked only when the JVM runs with assertions enabled; otherwise a null wrapper fails
        // with a NullPointerException on the next line.
        assert null != rsw;
        ResultSet rs = rsw.getResultSet();

        List<String> result = new ArrayList<String>();

        while (rs.next()) {
            try {
                result.add(rs.getString(1));
            }
            catch (Exception e) {
                // The exception is logged and rethrown, which ends the loop; rows already
                // collected are lost along with the local list.
                logger.error("Error while attempting to read roles.");
                throw e;
            }
        }
        rsw.close();

        return result;
    }

    /**
     * Does no existence check, so creating a role that already exists passes on whatever error
     * Hive raises. The method declares no checked exceptions, so the precise rethrow means only
     * unchecked exceptions reach the caller.
     */
    public void createRole(String roleName) {
        logger.info("attempting to create role `" + roleName + "`");

        try {
            HiveUtils.execStmt(jobId, jobType, "default", "CREATE ROLE " + quoteIdentifier(roleName));
        }
        catch (Exception e) {
            logger.error("Error while attempting to create role `" + roleName + "`.");
            throw e;
        }
    }

    /**
     * Reads first and then writes. List.contains compares names exactly, including case, against
     * the names SHOW ROLES returns, so a name that differs only in case is not treated as existing
     * and createRole runs.
     */
    public void createRoleIfNotExists(String roleName) throws SQLException {
        try {
            List<String> existingRoles = getRoles();

            if (!existingRoles.contains(roleName)) {
                createRole(roleName);
            }
            else {
                logger.info("Role `" + roleName + "` already exists");
            }
        }
        catch (Exception e) {
            // Rethrows the exception unchanged, whether it is an SQLException from getRoles or an
            // unchecked one from createRole.
            throw e;
        }
    }

    /**
     * Sends the grant through execStmts as a one-element list with no database argument.
     * Arrays.asList is copied into an ArrayList, so execStmts receives a resizable list.
     */
    public void addRoleToGroup(String roleName, String groupName) throws SQLException {
        logger.info("attempting to attach role `" + roleName + "` to group `" + groupName + "`");

        try {
            HiveUtils.execStmts(jobId, jobType, new ArrayList<String>(Arrays.asList("GRANT ROLE " + quoteIdentifier(roleName)
                            + " TO GROUP " + quoteIdentifier(groupName))));
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to add role `" + roleName + "` to group `" + groupName + "`.");
            throw e;
        }
    }

    /**
     * Runs SHOW ROLE GRANT GROUP for the quoted group name and collects column 1 of each row.
     */
    public List<String> getRolesForGroup(String groupName) throws SQLException {
        logger.info("attempting to read existing roles");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW ROLE GRANT GROUP " + quoteIdentifier(groupName));

        assert null != rsw;
        ResultSet rs = rsw.getResultSet();

        List<String> result = new ArrayList<String>();

        while (rs.next()) {
            try {
                result.add(rs.getString(1));
            }
            catch (Exception e) {
                logger.error("Error while attempting to read roles.");
                throw e;
            }
        }
        rsw.close();

        return result;
    }

    /**
     * If reading the group's roles fails, the error is logged and swallowed, existingRoles stays
     * null, and the else branch attempts the grant anyway. If the list ["analyst"] is returned and
     * roleName is "analyst", no statement runs.
     */
    public void addRoleToGroupIfNotAdded(String roleName, String groupName) throws SQLException {
        List<String> existingRoles = null;

        try {
            existingRoles = getRolesForGroup(groupName);
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to read roles.");
        }

        try {
            if (null != existingRoles && existingRoles.contains(roleName)) {
                logger.info("Role `" + roleName + "` already has group `" + groupName + "`");
            }
            else {
                addRoleToGroup(roleName, groupName);
            }
        }
        catch (Exception e) {
            // Errors from the grant itself are not swallowed: they are logged and rethrown to the
            // caller.
            logger.error(
                    "Error while attempting to adding roles.");
            throw e;
        }
    }

    /**
     * Uses the same pattern as addRoleToGroup: one GRANT statement sent as a single-item list,
     * with both names quoted as identifiers.
     */
    public void grantAllOnServerToRole(String roleName, String serverName) throws SQLException {
        logger.info("attempting to grant all on server `" + serverName + "` to role `" + roleName + "`");

        try {
            HiveUtils.execStmts(jobId, jobType, new ArrayList<String>(Arrays.asList("GRANT ALL ON SERVER " + quoteIdentifier(serverName)
                            + " TO ROLE " + quoteIdentifier(roleName))));
        }
        catch (Exception e) {
            logger.error("Error while attempting to grant all on server `" + serverName + "` to role `"
                    + roleName + "`");
            throw e;
        }
    }

    /**
     * The database name is quoted as a whole identifier, so a name containing a backtick cannot
     * end the identifier early.
     */
    public void grantAllOnDatabaseToRole(String roleName, String dbName) throws SQLException {
        logger.info("attempting to grant all on db `" + dbName + "` to role `" + roleName + "`");

        try {
            HiveUtils.execStmts(jobId, jobType, new ArrayList<String>(Arrays.asList("GRANT ALL ON DATABASE " + quoteIdentifier(dbName)
                            + " TO ROLE " + quoteIdentifier(roleName))));
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to grant all on db `" + dbName + "` to role `" + roleName + "`");
            throw e;
        }
    }

    /**
     * The database and table are quoted separately and joined with a dot, so a dot inside a name
     * stays part of that name: database a.b with table t becomes `a.b`.`t`.
     */
    public void grantAllOnTableToRole(String roleName, String tableName, String dbName) throws SQLException {
        logger.info("attempting to grant all on table `" + dbName + "`.`" + tableName + "` to role `"
                + roleName + "`");

        try {
            HiveUtils.execStmts(jobId, jobType, new ArrayList<String>(Arrays.asList("GRANT ALL ON TABLE " + quoteIdentifier(dbName) + "."
                            + quoteIdentifier(tableName) + " TO ROLE " + quoteIdentifier(roleName))));
        }
        catch (Exception e) {
            logger.error("Error while attempting to grant all on table `" + dbName + "`.`" + tableName
                    + "` to role `" + roleName + "`");
            throw e;
        }
    }

    /**
     * A URI appears in the statement as a string literal rather than an identifier, so
     * quoteLiteral escapes it instead of quoteIdentifier.
     */
    public void grantAllOnURIToRole(String roleName, String uri) throws SQLException {
        logger.info("attempting to grant all on URI `" + uri + "` to role `" + roleName + "`");

        try {
            HiveUtils.execStmts(jobId, jobType, new ArrayList<String>(Arrays.asList("GRANT ALL ON URI " + quoteLiteral(uri) + " TO ROLE "
                            + quoteIdentifier(roleName))));
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to grant all on uri `" + uri + "` to role `" + roleName + "`");
            throw e;
        }
    }

    
    /**
     * The revoke methods run a single statement against "default" and ignore the returned wrapper.
     * They declare no checked exceptions, so their rethrows pass on only unchecked ones.
     */
    public void revokeAllOnServerFromRole(String roleName, String serverName) {
        logger.info("attempting to revoke all on server `" + serverName + "` from role `" + roleName + "`");

        try {
            HiveUtils.execStmt(jobId, jobType, "default", "REVOKE ALL ON SERVER " + quoteIdentifier(serverName)
                            + " FROM ROLE " + quoteIdentifier(roleName));
        }
        catch (Exception e) {
            logger.error("Error while attempting to revoke all on server `" + serverName + "` from role `"
                    + roleName + "`");
            throw e;
        }
    }

    /**
     * Revokes with the same quoting as the matching grant method, so a name that was granted
     * produces the same identifier when revoked.
     */
    public void revokeAllOnDatabaseFromRole(String roleName, String dbName) {
        logger.info("attempting to revoke all on db `" + dbName + "` from role `" + roleName + "`");

        try {
            HiveUtils.execStmt(jobId, jobType, "default", "REVOKE ALL ON DATABASE " + quoteIdentifier(dbName)
                            + " FROM ROLE " + quoteIdentifier(roleName));
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to revoke all on db `" + dbName + "` from role `" + roleName + "`");
            throw e;
        }
    }

    /**
     * Builds the qualified table name the same way as grantAllOnTableToRole: two separately quoted
     * parts joined by a dot.
     */
    public void revokeAllOnTableFromRole(String roleName, String tableName, String dbName) {
        logger.info("attempting to revoke all on table `" + dbName + "`.`" + tableName + "` from role `"
                + roleName + "`");
        try {
            HiveUtils.execStmt(jobId, jobType, "default", "REVOKE ALL ON TABLE " + quoteIdentifier(dbName) + "."
                            + quoteIdentifier(tableName) + " FROM ROLE " + quoteIdentifier(roleName));
        }
        catch (Exception e) {
            logger.error("Error while attempting to revoke all on table `" + dbName + "`.`" + tableName
                    + "` from role `" + roleName + "`");
            throw e;
        }
    }

    /**
     * The URI is escaped with quoteLiteral, matching grantAllOnURIToRole.
     */
    public void revokeAllOnURIFromRole(String roleName, String uri) {
        logger.info("attempting to revoke all on URI `" + uri + "` from role `" + roleName + "`");
        try {
            HiveUtils.execStmt(jobId, jobType, "default", "REVOKE ALL ON URI " + quoteLiteral(uri) + " FROM ROLE "
                            + quoteIdentifier(roleName));
        }
        catch (Exception e) {
            logger.error(
                    "Error while attempting to revoke all on uri `" + uri + "` from role `" + roleName + "`");
            throw e;
        }
    }

    /**
     * Lists the role's grants scoped to one database and copies each row into an entry, column by
     * column. If the result has fewer than ten columns and assertions are off, getString(10)
     * throws an SQLException, which is logged and rethrown.
     */
    public List<SentryPolicyEntry> getGrantsOnRoleOnDatabase(String roleName, String dbName)
            throws SQLException {
        logger.info("attempting to read grants on role `" + roleName + "` on `" + dbName + "`.`");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW GRANT ROLE " + quoteIdentifier(roleName)
                        + " ON DATABASE " + quoteIdentifier(dbName));

        assert null != rsw;
        ResultSet rs = rsw.getResultSet();

        List<SentryPolicyEntry> result = new ArrayList<SentryPolicyEntry>();

        // The metadata is read once before the loop and is used only by the column-count
        // assertion.
        ResultSetMetaData rsmd = rs.getMetaData();

        assert rsmd.getColumnCount() == 10;

        while (rs.next()) {
            SentryPolicyEntry entry = null;
            try {
                entry = new SentryPolicyEntry(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                        rs.getString(9), rs.getString(10));

                logger.debug("Got policy entry: " + entry.toString());

                result.add(entry);
            }
            catch (Exception e) {
                logger.error("Error while attempting to read grants on role " + roleName + " on `" + dbName
                        + "`.`");
                throw e;
            }
        }
        rsw.close();

        return result;
    }

    /**
     * Works the same way as the database variant, but the SHOW GRANT is scoped to one quoted,
     * dot-joined table.
     */
    public List<SentryPolicyEntry> getGrantsOnRoleOnTable(String roleName, String dbName, String tableName)
            throws SQLException {
        logger.info("attempting to read grants on role `" + roleName + "` on `" + dbName + "`.`" + tableName
                + "`");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW GRANT ROLE " + quoteIdentifier(roleName)
                        + " ON TABLE " + quoteIdentifier(dbName) + "." + quoteIdentifier(tableName));

        assert (null != rsw);
        ResultSet rs = rsw.getResultSet();

        List<SentryPolicyEntry> result = new ArrayList<SentryPolicyEntry>();

        ResultSetMetaData rsmd = rs.getMetaData();

        assert (rsmd.getColumnCount() == 10);

        while (rs.next()) {
            SentryPolicyEntry entry = null;
            try {
                entry = new SentryPolicyEntry(rs.getString(1), rs.getString(2), rs.getString(3),
                        rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                        rs.getString(9), rs.getString(10));

                logger.debug("Got policy entry: " + entry.toString());

                result.add(entry);
            }
            catch (Exception e) {
                logger.error("Error while attempting to read grants on role `" + roleName + "` on `" + dbName
                        + "`.`" + tableName + "`");
                throw e;
            }
        }
        rsw.close();

        return result;
    }

    /**
     * Works the same way as the database variant, but scoped to a server;
     * roleHasAllPrivilegesOnServer reads its result.
     */
    public List<SentryPolicyEntry> getGrantsOnRoleOnServer(String roleName, String serverName)
            throws SQLException {
        logger.info("attempting to read grants on role `" + roleName + "` on server `" + serverName + "`");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW GRANT ROLE " + quoteIdentifier(roleName)
                        + " ON SERVER " + quoteIdentifier(serverName));

        assert null != rsw;
        ResultSet rs = rsw.getResultSet();

        List<SentryPolicyEntry> result = new ArrayList<SentryPolicyEntry>();

        ResultSetMetaData rsmd = rs.getMetaData();

        assert rsmd.getColumnCount() == 10;

        while (rs.next()) {
            SentryPolicyEntry entry = null;

            try {
                entry = new SentryPolicyEntry(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                                rs.getString(9), rs.getString(10));

                logger.debug("Got policy entry: " + entry.toString());

                result.add(entry);
            }
            catch (Exception e) {
                logger.error("Error while attempting to read grants on role " + roleName + " on server `"
                        + serverName + "`");
                throw e;
            }
        }
        rsw.close();

        return result;
    }
    
    /**
     * Has no object scope, so every grant of the role is returned. roleHasAllPrivilegesOnURI
     * relies on this to see URI grants.
     */
    public List<SentryPolicyEntry> getGrantsOnRole(String roleName) throws SQLException {
        logger.info("attempting to read grants on role `" + roleName + "`");
        ResultSetWrapper rsw = HiveUtils.execStmt(jobId, jobType, "default", "SHOW GRANT ROLE " + quoteIdentifier(roleName));

        assert null != rsw;
        ResultSet rs = rsw.getResultSet();

        List<SentryPolicyEntry> result = new ArrayList<SentryPolicyEntry>();

        ResultSetMetaData rsmd = rs.getMetaData();

        assert rsmd.getColumnCount() == 10;

        while (rs.next()) {
            SentryPolicyEntry entry = null;

            try {
                entry = new SentryPolicyEntry(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8),
                                rs.getString(9), rs.getString(10));

                logger.debug("Got policy entry: " + entry.toString());

                result.add(entry);
            }
            catch (Exception e) {
                logger.error("Error while attempting to read grants on role " + roleName);
                throw e;
            }
        }
        rsw.close();

        return result;
    }

    /**
     * Returns true at the first entry whose database matches ignoring case, has no table, and has
     * privilege "*". For dbName SALES, the entry (sales, "", *) matches, while (sales, orders, *)
     * is skipped as a table-level grant.
     */
    public Boolean roleHasAllPrivilegesOnDB(String roleName, String dbName) throws SQLException {
        List<SentryPolicyEntry> entries = getGrantsOnRoleOnDatabase(roleName, dbName);

        for (SentryPolicyEntry entry: entries) {
            Boolean matchDBName = entry.database.equalsIgnoreCase(dbName);
            // Treats a null table and an empty table the same way, as a grant on the database
            // itself.
            Boolean hasTable = (null != entry.table) && !entry.table.equals("");
            Boolean hasAllPrivilege = entry.privilege.equals("*");

            if (matchDBName && !hasTable && hasAllPrivilege) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true when any row has "*" in both the database and privilege columns. The server
     * name shapes the query but is not compared against the rows.
     */
    public Boolean roleHasAllPrivilegesOnServer(String roleName, String serverName) throws SQLException {
        List<SentryPolicyEntry> entries = getGrantsOnRoleOnServer(roleName, serverName);

        for (SentryPolicyEntry entry: entries) {
            if (entry.database.equals("*") && entry.privilege.equals("*")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans all of the role's grants and keeps only rows whose database column holds a local path
     * or an hdfs or file URI.
     */
    public Boolean roleHasAllPrivilegesOnURI(String roleName, String uri) throws SQLException {
        List<SentryPolicyEntry> entries = getGrantsOnRole(roleName);

        for (SentryPolicyEntry entry: entries) {
            // URI grants are reported in the database column
            if (!entry.database.startsWith("/")
            && !entry.database.startsWith("hdfs://")
            && !entry.database.startsWith("file://")) {
                continue;
            }

            // strip scheme and authority so only the path is compared
            String path = entry.database;
            if (path.startsWith("hdfs://")) {
                path = path.replaceFirst("^hdfs://[^/]*", "");
            }
            else if (path.startsWith("file://")) {
                path = path.replaceFirst("^file://[^/]*", "");
            }

            // Compares the uri argument as given against the stripped path by prefix:
            // /data/raw/2020 matches a grant on /data/raw. A uri that still carries a scheme will
            // not match a stripped path.
            if (uri.startsWith(path)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a client and lists the grants of one role. The result is discarded, so the only
     * output is what the logger writes.
     */
    public static void main(String[] args) throws SQLException {
        SentryHiveClient shc = new SentryHiveClient("asd", "asd");

        shc.getGrantsOnRole("iw-role");
    }
}
