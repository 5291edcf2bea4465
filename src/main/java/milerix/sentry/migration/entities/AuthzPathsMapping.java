/*
 * JPA entity for AUTHZ_PATHS_MAPPING, keyed by AUTHZ_OBJ_ID. It carries the object name, a
 * creation time in milliseconds, and the AUTHZ_SNAPSHOT_ID column that keys
 * AUTHZ_PATHS_SNAPSHOT_ID.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "AUTHZ_PATHS_MAPPING")
public class AuthzPathsMapping {

    @Id
    @Column(name = "AUTHZ_OBJ_ID")
    public Long authzObjId;

    @Column(name = "AUTHZ_OBJ_NAME")
    public String authzObjName;

    @Column(name = "CREATE_TIME_MS")
    public Long createTimeMs;

    @Column(name = "AUTHZ_SNAPSHOT_ID")
    public Long authzSnapshotId;
}
