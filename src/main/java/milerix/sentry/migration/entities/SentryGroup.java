/*
 * Maps one SENTRY_GROUP row for JPA with field access, since @Id sits on a field: the group id as
 * key, its name and a Long creation time.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_GROUP")
public class SentryGroup {

    @Id
    @Column(name = "GROUP_ID")
    public Long groupId;

    @Column(name = "GROUP_NAME")
    public String groupName;

    @Column(name = "CREATE_TIME")
    public Long createTime;
}
