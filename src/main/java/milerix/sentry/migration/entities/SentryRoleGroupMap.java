/*
 * Maps one SENTRY_ROLE_GROUP_MAP row assigning a role id to a group id, with the grantor kept as a
 * non-key column.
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
@Table(name = "SENTRY_ROLE_GROUP_MAP")
public class SentryRoleGroupMap implements Serializable {

    @Id
    @Column(name = "ROLE_ID")
    public Long roleId;

    @Id
    @Column(name = "GROUP_ID")
    public Long groupId;

    @Column(name = "GRANTOR_PRINCIPAL")
    public String grantorPrincipal;

    @Override
    public boolean equals(Object o) {
        // The grantor is left out of equality and hashing, so two instances with the same role and
        // group ids but different grantors are equal and hash alike.
        return o instanceof SentryRoleGroupMap && Objects.equals(roleId, ((SentryRoleGroupMap) o).roleId) && Objects.equals(groupId, ((SentryRoleGroupMap) o).groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId, groupId);
    }
}
