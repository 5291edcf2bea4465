/*
 * JPA entity for AUTHZ_PATHS_SNAPSHOT_ID, whose only column is its key, a snapshot id.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "AUTHZ_PATHS_SNAPSHOT_ID")
public class AuthzPathsSnapshotId {

    @Id
    @Column(name = "AUTHZ_SNAPSHOT_ID")
    public Long authzSnapshotId;
}
