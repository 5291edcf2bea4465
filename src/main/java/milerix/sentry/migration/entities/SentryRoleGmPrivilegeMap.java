/*
 * Maps one SENTRY_ROLE_GM_PRIVILEGE_MAP row linking a role id to a GM privilege id; the pair is
 * the whole row, with no other column.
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
@Table(name = "SENTRY_ROLE_GM_PRIVILEGE_MAP")
public class SentryRoleGmPrivilegeMap implements Serializable {

    @Id
    @Column(name = "ROLE_ID")
    public Long roleId;

    @Id
    @Column(name = "GM_PRIVILEGE_ID")
    public Long gmPrivilegeId;

    @Override
    public boolean equals(Object o) {
        return o instanceof SentryRoleGmPrivilegeMap && Objects.equals(roleId, ((SentryRoleGmPrivilegeMap) o).roleId) && Objects.equals(gmPrivilegeId, ((SentryRoleGmPrivilegeMap) o).gmPrivilegeId);
    }

    @Override
    public int hashCode() {
        // Objects.hash works out to 31*(31+h(roleId))+h(gmPrivilegeId), with 0 for a null; for ids
        // 1 and 2 that is 31*32+2 = 994.
        return Objects.hash(roleId, gmPrivilegeId);
    }
}
