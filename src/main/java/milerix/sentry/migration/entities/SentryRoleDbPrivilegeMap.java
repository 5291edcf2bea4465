/*
 * Maps one SENTRY_ROLE_DB_PRIVILEGE_MAP row, which links a role id to a DB privilege id and
 * records the grantor as a non-key column.
 */
package milerix.sentry.migration.entities;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

// Composite key: the entity is its own identifier, so it compares by its key columns.
@Entity
@Table(name = "SENTRY_ROLE_DB_PRIVILEGE_MAP")
public class SentryRoleDbPrivilegeMap implements Serializable {

    @Id
    @Column(name = "ROLE_ID")
    public Long roleId;

    @Id
    @Column(name = "DB_PRIVILEGE_ID")
    public Long dbPrivilegeId;

    @Column(name = "GRANTOR_PRINCIPAL")
    public String grantorPrincipal;

    @Override
    public boolean equals(Object o) {
        // Only the two key fields count, so rows that differ only in grantor are equal;
        // Objects.equals lets a null id match a null id, and hashCode uses the same two fields.
        return o instanceof SentryRoleDbPrivilegeMap && Objects.equals(roleId, ((SentryRoleDbPrivilegeMap) o).roleId) && Objects.equals(dbPrivilegeId, ((SentryRoleDbPrivilegeMap) o).dbPrivilegeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, dbPrivilegeId);
    }
}
