/*
 * Declares the permission operations that AuthorizationUtil.getPolicyUtils hands out for a job.
 * They are grouped by crawl, CSV crawl, export, cube and batch job, for HDFS paths and Hive
 * tables.
 */
package milerix.tools.security.authorization.api;

import java.io.IOException;
import java.util.Set;

public interface PolicyUtilsAPI {

    void setOwnerOnlyHDFSPermissionsForCrawl(String sourceId) throws IOException;

    void setOwnerOnlyHDFSPermissionsForCrawl(String sourceId, Boolean useCurrentOwner) throws IOException;

    /**
     * The two crawl policy grants declare Exception rather than IOException, so callers must catch
     * the broader type.
     */
    void grantTableLevelHDFSPoliciesForCrawl(String sourceId) throws Exception;

    void grantSourceLevelHDFSPoliciesForCrawl(String sourceId) throws Exception;

    /**
     * This revoke, like the table-level Hive, export, cube and schema revokes, declares no checked
     * exception, so callers need not catch one.
     */
    void revokeTableLevelHDFSPoliciesForCrawl(String sourceId, String table);

    void grantHivePermissionForCSVCrawl(String sourceId) throws IOException;

    void grantHivePermissionForCrawl(String sourceId) throws IOException;

    void revokeHivePermissionForCrawl(String sourceId) throws IOException;

    void revokeHivePermissionForCSVCrawl(String sourceId) throws IOException;

    void grantHivePermissionForCrawl(String dbName, String table) throws IOException;

    void revokeTableLevelHivePermissionForCrawl(String dbName, String table);

    void grantHivePermissionForExport(String dbName, String table) throws IOException;

    void revokeHivePermissionForExport(String dbName, String table);

    void grantHDFSPermissionForCube(String cubeId, String cubeName) throws IOException;

    void revokeHDFSPermissionForCube(String cubeId);

    void grantHivePermissionForCube(String cubeId, String schemaName) throws IOException;

    void revokeHivePermissionForCube(String schemaName);

    void setOwnerOnlyHDFSPermissionsForCube(String cubeId) throws IOException;

    void grantHivePermissionForDFBatchJob(String dbName, Set<String> pathSet) throws IOException;
}
