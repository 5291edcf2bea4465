/*
 * Grants Sentry privileges and sets HDFS ownership for what a job touches (crawled source tables,
 * cubes, exports and batch paths), looking up sources and tables in the Mongo store by id. Each
 * public grant is built from ensure steps that first ask one SentryHiveClient, created per
 * instance for the job, whether the role already holds ALL on a URI, database or server, and grant
 * only when it does not. HDFS grants first create the user's /user folder, then grant on it and on
 * the configured temp home, then on the target path. Hive grants try server-wide ALL and fall back
 * to the single database when that step throws. The user comes from the job when impersonation is
 * on, otherwise from the current Hadoop user.
 */
package milerix.tools.security.authorization.sentry;

import com.google.common.base.Throwables;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.tools.config.IWConf;
import milerix.tools.hadoop.hdfs.HDFSUtils;
import milerix.tools.mongodb.store;
import milerix.tools.security.authentication.AuthenticationUtil;
import milerix.tools.security.authorization.api.PolicyUtilsAPI;
import milerix.tools.utils.IWPathUtil;
import milerix.tools.utils.IWUtil;
import milerix.tools.utils.IngestionFileSystemUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sentry-backed policy helper. Every grant goes to one shared role, mapped to one group, both read
 * once from config ("iw-role" and "milerix" when unset). Revokes never remove anything, so
 * grants build up on that role across jobs and sources.
 */
public class PolicyUtils implements PolicyUtilsAPI {

    private String jobId = "";
    private SentryHiveClient sentryHiveClient = null;
    /**
     * These settings are read once, when the class loads, so config changes made later are not
     * seen by this process.
     */
    private static final String IW_ROLENAME = IWConf.getConfig().getString("iw_security_sentry_default_role_name", "iw-role");
    private static final String IW_GROUP = IWConf.getConfig().getString("iw_security_sentry_default_group", "milerix");
    /**
     * Names the server object used by the server-level check and grant in ensureAllOnServer.
     */
    private static final String IW_HIVE_SERVER_NAME = IWConf.getConfig().getString("iw_security_sentry_default_hive_server_name", "server1");
    public static Logger logger = LoggerFactory.getLogger(PolicyUtils.class.getName());

    public PolicyUtils(String mongoJobId) throws IOException {
        this.jobId = mongoJobId;
        // One client per instance, bound to this job id; every Sentry call in this class goes
        // through it.
        sentryHiveClient = new SentryHiveClient(this.jobId, "SECURITY");
    }
    
    /**
     * With impersonation on, the user is the one recorded for the job; otherwise it is the
     * process's Hadoop login user. This name picks the /user folder and the owner set on paths.
     */
    private String getUserName() throws IOException {
        if (AuthenticationUtil.isImpersonationEnabled()) {
            return AuthenticationUtil.getJobUser(this.jobId);
        } else {
            return UserGroupInformation.getCurrentUser().getUserName();
        }
    }

    private String getRoleName() {
        return IW_ROLENAME;
    }

    private String getGroup() {
        return IW_GROUP;
    }

    private String getServerName() {
        return IW_HIVE_SERVER_NAME;
    }

    private String getSchemaName(String sourceId) {
        // sourceId must be a valid ObjectId hex string, or the ObjectId constructor throws
        // IllegalArgumentException before the store is queried.
        BasicDBObject sourceObj = (BasicDBObject) store.getObjectById("sources", new ObjectId(sourceId));
        return sourceObj.getString("hive_schema");
    }

    private void ensureRole() {
        logger.debug("Ensure sentry role exists");
        try {
            sentryHiveClient.createRoleIfNotExists(getRoleName());
            sentryHiveClient.addRoleToGroupIfNotAdded(getRoleName(), getGroup());
        } catch (SQLException e) {
            logger.error("Error while trying to add role `" + getRoleName() + "` to group `" + getGroup() + "`", e);
            // Throwables.propagate wraps the checked SQLException in a RuntimeException and throws
            // it, so callers need not declare it.
            Throwables.propagate(e);
        }
    }

    private void ensureAllOnURI(String uri) {
        logger.debug("Ensure sentry privileges exists for uri `" + uri + "`");
        try {
            // Check before grant, so a repeated call for the same URI issues no second grant.
            if (!sentryHiveClient.roleHasAllPrivilegesOnURI(getRoleName(), uri)) {
                sentryHiveClient.grantAllOnURIToRole(getRoleName(), uri);
            }
        } catch (SQLException e) {
            logger.error("Error while trying to ensuring privileges role `" + getRoleName() + "` on uri `" + uri + "`", e);
            Throwables.propagate(e);
        }
    }

    private void ensureAllOnDB(String dbName) {
        logger.debug("Ensure sentry privileges exists for db `" + dbName + "`");
        try {
            if (!sentryHiveClient.roleHasAllPrivilegesOnDB(getRoleName(), dbName)) {
                sentryHiveClient.grantAllOnDatabaseToRole(getRoleName(), dbName);
            }
        } catch (SQLException e) {
            logger.error("Error while trying to ensuring privileges role `" + getRoleName() + "` on db `" + dbName + "`", e);
            Throwables.propagate(e);
        }
    }

    /**
     * Unlike the URI and DB steps, this one rethrows the checked SQLException unchanged, which is
     * what lets ensureHivePrivileges catch it and fall back to a database grant.
     */
    private void ensureAllOnServer() throws SQLException {
        logger.debug("Ensure sentry privileges exists for server `" + getServerName() + "`");
        try {
            if (!sentryHiveClient.roleHasAllPrivilegesOnServer(getRoleName(), getServerName())) {
                sentryHiveClient.grantAllOnServerToRole(getRoleName(), getServerName());
            }
        } catch (SQLException e) {
            logger.error("Error while trying to ensuring privileges role `" + getRoleName() + "` on server", e);
            throw e;
        }
    }

    private void createUserFolderAndSetPermissions() throws IOException {
        // For user alice this is /user/alice. Permissions and owner are reset on every call, even
        // when the folder already exists.
        String folderPath = "/user/" + this.getUserName();
        Path path = new Path(folderPath);
        FileSystem fs = IngestionFileSystemUtil.getFileSystem(folderPath);
        if (!fs.exists(path)) {
            fs.mkdirs(path);
        }
        HDFSUtils.setMinimalPermissionsAndOwnership(folderPath, this.getUserName());
    }

    @Override
    public void setOwnerOnlyHDFSPermissionsForCrawl(String sourceId) throws IOException {
        setOwnerOnlyHDFSPermissionsForCrawl(sourceId, false);
    }


    /**
     * Each entry from the table list must be a DBObject holding an ObjectId under _id. A
     * ClassCastException is printed and then rethrown as is by propagate.
     */
    private ObjectId getTableId(Object tableIdObj) {
        ObjectId tableId = null;
        try {
            DBObject tableObj = (DBObject) tableIdObj;
            tableId = (ObjectId) tableObj.get("_id");
        } catch (ClassCastException e) {
            e.printStackTrace();
            Throwables.propagate(e);
        }
        return tableId;
    }

    private String getOwner(String tablePath, Boolean getCurrentOwner) throws IOException {
        FileSystem hdfs = IngestionFileSystemUtil.getFileSystem(tablePath);
        // The existing owner is kept only when asked for and the path exists; otherwise the path
        // goes to the job or current user. With useCurrentOwner false, every table goes to
        // getUserName().
        if (getCurrentOwner && hdfs.exists(new Path(tablePath))) {
            return hdfs.getFileStatus(new Path(tablePath)).getOwner();
        }
        return getUserName();
    }

    @Override
    public void setOwnerOnlyHDFSPermissionsForCrawl(String sourceId, Boolean useCurrentOwner) throws IOException {
        DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
        logger.info("Setting HDFS permissions for user.");
        // Sources without a tables field are left alone; the tables walked come from the job id,
        // not from this source.
        if (sourcesObj.containsField("tables")) {
            BasicDBList tablesList = IWUtil.getTableList(this.jobId);
            Iterator<Object> iter = tablesList.iterator();
            while (iter.hasNext()) {
                ObjectId tableId = getTableId(iter.next());
                String tablePath = IWPathUtil.getSourceTableBasePath(tableId);
                // Strips one trailing slash, so /data/src/t1/ becomes /data/src/t1; an empty path
                // is left as is.
                if (tablePath.length() > 0 && tablePath.endsWith("/")) {
                    tablePath = tablePath.substring(0, tablePath.length() - 1);
                }
                HDFSUtils.setMinimalPermissionsAndOwnership(tablePath, getOwner(tablePath, useCurrentOwner));
            }
        }
    }

    /**
     * Order matters: the user folder must exist before a URI grant on it. An IOException here is
     * logged and rethrown, so the remaining grants for this call are skipped and the caller sees it.
     * SQL failures from the role step escape unchecked.
     */
    private void ensureHDFSPrivileges(String path) throws Exception {
        try {
            createUserFolderAndSetPermissions();
            ensureRole();
            ensureAllOnURI("/user/" + this.getUserName());
            // The temp home is read from config on each call, not cached like the role settings.
            ensureAllOnURI(IWConf.getConfig().getString("iw_hdfs_temp_home"));
            ensureAllOnURI(path);
        } catch (IOException e) {
            logger.warn("Error when checking/granting permissions on uri!!", e);
            e.printStackTrace();
            throw e;
        }
    }

    private void ensureHivePrivileges(String dbName) {
        ensureRole();
        try {
            ensureAllOnServer();
        } catch (SQLException e) {
            // Fall back to database-level privileges when server-level grant is not possible
            logger.warn("User does not have all privileges on server");
            try {
                ensureAllOnDB(dbName);
            } catch (Exception e1) {
                logger.warn("User does not have sufficient privileges to grant permissions db !!", e1);
                Throwables.propagate(e1);
            }
        }
    }

    private void revokeAllOnDB(String dbName) {
        logger.debug("Skipping revoke for sentry");
    }

    @Override
	public void grantTableLevelHDFSPoliciesForCrawl(String sourceId) throws Exception {

        // The user folder is set up here and again for each table inside ensureHDFSPrivileges.
        createUserFolderAndSetPermissions();
        DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
        if (sourcesObj.containsField("tables")) {
            BasicDBList tablesList = IWUtil.getTableList(this.jobId);
            boolean policyUpdated = false;
            Iterator<Object> iter = tablesList.iterator();
            while (iter.hasNext()) {
                ObjectId tableId = getTableId(iter.next());
                // The table record is fetched only to read origTableName for the log line below.
                DBObject obj = store.getObjectById("tables", tableId);
                String tablePath = IWPathUtil.getSourceTableBasePath(tableId);
                String tableName = (String) obj.get("origTableName");
                // Runs the whole folder, role and URI chain for each table; the first failure
                // aborts the remaining tables, while grants already made stay in place.
                ensureHDFSPrivileges(tablePath);
                logger.info("Creating Sentry URI Policy for table " + tableName + " for path " + tablePath);
            }
        }
    }


    @Override
	public void grantSourceLevelHDFSPoliciesForCrawl(String sourceId) throws Exception {
        DBObject sourcesObj = store.getObjectById("sources", new ObjectId(sourceId));
        // The source's own hdfs_path is the target URI; tables under it are not visited one by
        // one.
        String sourcePath = (String) sourcesObj.get("hdfs_path");
        ensureHDFSPrivileges(sourcePath);
    }

    @Override
	public void revokeTableLevelHDFSPoliciesForCrawl(String sourceId, String table) {
    }


    @Override
	public void grantHivePermissionForCSVCrawl(String sourceId) throws IOException {
        logger.debug("Grant hive permissions for source `" + sourceId + "`");
        // The role is also ensured inside ensureHivePrivileges, so its checks run twice per call.
        ensureRole();
        ensureHivePrivileges(getSchemaName(sourceId));
    }

    @Override
	public void grantHivePermissionForCrawl(String sourceId) throws IOException {
        logger.debug("Grant hive permissions for source `" + sourceId + "`");
        ensureRole();
        ensureHivePrivileges(getSchemaName(sourceId));
    }

    @Override
	public void revokeHivePermissionForCrawl(String sourceId) throws IOException {
        logger.debug("Revoke hive permissions for source `" + sourceId + "`");
        revokeAllOnDB(getSchemaName(sourceId));
    }


    @Override
	public void revokeHivePermissionForCSVCrawl(String sourceId) throws IOException {
        logger.debug("Revoke hive permissions for source `" + sourceId + "`");
        revokeAllOnDB(getSchemaName(sourceId));
    }

    @Override
	public void grantHivePermissionForCrawl(String dbName, String table) throws IOException {
        logger.debug("Grant hive permissions for db `" + dbName + "`");
        ensureRole();
        ensureHivePrivileges(dbName);
    }


    @Override
	public void revokeTableLevelHivePermissionForCrawl(String dbName, String table) {
        logger.debug("Revoke hive permissions for db `" + dbName + "`");
        revokeAllOnDB(dbName);
    }

    @Override
	public void grantHivePermissionForExport(String dbName, String table) throws IOException {
        logger.debug("Grant hive permissions for db `" + dbName + "`");
        ensureRole();
        ensureHivePrivileges(dbName);
    }

    @Override
	public void revokeHivePermissionForExport(String dbName, String table) {
        logger.debug("Revoke hive permissions for db `" + dbName + "`");
        revokeAllOnDB(dbName);
    }

    @Override
	public void grantHDFSPermissionForCube(String cubeId, String cubeName) throws IOException {
        // Three paths are handled in this order. For cubeName sales the temp path is /tmp/sales,
        // and /tmp/cardinality is shared by all cubes.
        String folderPath = IWPathUtil.getCubeBasePath(cubeId);
        String tmpPath = "/tmp/" + cubeName;
        String colCardinalityFolderPath = "/tmp/cardinality";
        try {
            ensureHDFSPrivileges(folderPath);
            ensureHDFSPrivileges(tmpPath);
            ensureHDFSPrivileges(colCardinalityFolderPath);
        } catch (Exception e) {
            // Any failure, checked or not, comes back as an IOException, and the paths after the
            // failing one are skipped.
            throw new IOException(e);
        }
    }

    @Override
	public void revokeHDFSPermissionForCube(String cubeId) {
    }

    @Override
	public void grantHivePermissionForCube(String cubeId, String schemaName) throws IOException {
        logger.debug("Grant hive permissions for db `" + schemaName + "`");
        ensureRole();
        ensureHivePrivileges(schemaName);
    }

    @Override
	public void revokeHivePermissionForCube(String schemaName) {
        logger.debug("Revoke hive permissions for db `" + schemaName + "`");
        revokeAllOnDB(schemaName);
    }

    @Override
	public void setOwnerOnlyHDFSPermissionsForCube(String cubeId) throws IOException {
        String cubeFolder = IWPathUtil.getCubeBasePath(cubeId);
        // Ownership goes to the job or current user, never the folder's current owner as in the
        // crawl variant.
        HDFSUtils.setMinimalPermissionsAndOwnership(cubeFolder, this.getUserName());
    }

    @Override
	public void grantHivePermissionForDFBatchJob(String dbName, Set<String> pathSet) throws IOException {
        ensureRole();
        // Hive privileges are granted before any path. A failing path stops the loop and leaves
        // the Hive grant and earlier path grants in place.
        ensureHivePrivileges(dbName);
        for(String path : pathSet) {
            try{
                ensureHDFSPrivileges(path);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }
}
