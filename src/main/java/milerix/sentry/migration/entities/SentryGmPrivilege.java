/*
 * JPA entity for SENTRY_GM_PRIVILEGE, keyed by GM_PRIVILEGE_ID. A privilege belongs to a component
 * and a service and covers up to four resources. It also stores an action, a scope, a creation
 * time and a grant-option string.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_GM_PRIVILEGE")
public class SentryGmPrivilege {

    @Id
    @Column(name = "GM_PRIVILEGE_ID")
    public Long gmPrivilegeId;

    @Column(name = "COMPONENT_NAME")
    public String componentName;

    @Column(name = "SERVICE_NAME")
    public String serviceName;

    /**
     * Resource columns come in four numbered pairs: RESOURCE_NAME_n sits beside RESOURCE_TYPE_n
     * for n from 0 to 3, and each maps to its own public field.
     */
    @Column(name = "RESOURCE_NAME_0")
    public String resourceName0;

    @Column(name = "RESOURCE_NAME_1")
    public String resourceName1;

    @Column(name = "RESOURCE_NAME_2")
    public String resourceName2;

    @Column(name = "RESOURCE_NAME_3")
    public String resourceName3;

    @Column(name = "RESOURCE_TYPE_0")
    public String resourceType0;

    @Column(name = "RESOURCE_TYPE_1")
    public String resourceType1;

    @Column(name = "RESOURCE_TYPE_2")
    public String resourceType2;

    @Column(name = "RESOURCE_TYPE_3")
    public String resourceType3;

    @Column(name = "ACTION")
    public String action;

    @Column(name = "SCOPE")
    public String scope;

    @Column(name = "CREATE_TIME")
    public Long createTime;

    @Column(name = "WITH_GRANT_OPTION")
    public String withGrantOption;
}
