/*
 * JPA entity for SENTRY_DB_PRIVILEGE, keyed by DB_PRIVILEGE_ID. Each row names a scope, a server,
 * and optionally a database, table, column or URI, together with an action. It also has a creation
 * time and a grant-option flag stored as a string.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_DB_PRIVILEGE")
public class SentryDbPrivilege {

    @Id
    @Column(name = "DB_PRIVILEGE_ID")
    public Long dbPrivilegeId;

    @Column(name = "PRIVILEGE_SCOPE")
    public String privilegeScope;

    @Column(name = "SERVER_NAME")
    public String serverName;

    @Column(name = "DB_NAME")
    public String dbName;

    @Column(name = "TABLE_NAME")
    public String tableName;

    @Column(name = "COLUMN_NAME")
    public String columnName;

    @Column(name = "URI")
    public String uri;

    @Column(name = "ACTION")
    public String action;

    @Column(name = "CREATE_TIME")
    public Long createTime;

    @Column(name = "WITH_GRANT_OPTION")
    public String withGrantOption;
}
