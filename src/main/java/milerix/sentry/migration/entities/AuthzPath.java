/*
 * JPA entity for the AUTHZ_PATH table: a path name keyed by PATH_ID, with an AUTHZ_OBJ_ID value
 * that is also AUTHZ_PATHS_MAPPING's key column.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "AUTHZ_PATH")
public class AuthzPath {

    @Id
    @Column(name = "PATH_ID")
    public Long pathId;

    @Column(name = "PATH_NAME")
    public String pathName;

    @Column(name = "AUTHZ_OBJ_ID")
    public Long authzObjId;
}
