/*
 * Maps one SENTRY_PERM_CHANGE row for JPA: CHANGE_ID as the key, a Long creation time and the
 * change held as one String.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_PERM_CHANGE")
public class SentryPermChange {

    @Id
    @Column(name = "CHANGE_ID")
    public Long changeId;

    @Column(name = "CREATE_TIME_MS")
    public Long createTimeMs;

    @Column(name = "PERM_CHANGE")
    public String permChange;
}
