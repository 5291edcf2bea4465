/*
 * Maps one SENTRY_ROLE row for JPA, keyed by ROLE_ID, with the role name and a Long creation time
 * in public fields.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_ROLE")
public class SentryRole {

    @Id
    @Column(name = "ROLE_ID")
    public Long roleId;

    @Column(name = "ROLE_NAME")
    public String roleName;

    @Column(name = "CREATE_TIME")
    public Long createTime;
}
