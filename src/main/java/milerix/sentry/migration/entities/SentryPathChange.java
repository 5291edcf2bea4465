/*
 * Maps one SENTRY_PATH_CHANGE row for JPA: CHANGE_ID as the key, a notification hash, a Long
 * creation time and the change itself held as a single String.
 */
package milerix.sentry.migration.entities;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SENTRY_PATH_CHANGE")
public class SentryPathChange {

    @Id
    @Column(name = "CHANGE_ID")
    public Long changeId;

    @Column(name = "NOTIFICATION_HASH")
    public String notificationHash;

    @Column(name = "CREATE_TIME_MS")
    public Long createTimeMs;

    @Column(name = "PATH_CHANGE")
    public String pathChange;
}
