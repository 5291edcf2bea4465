/*
 * Reads all entities of a class, persists lists, runs native updates.
 */
package milerix.sentry.migration.dao;

import java.util.List;

public interface SentryDAO {
    List getAllFromTable(Class className);
    boolean persistAll(List privs);
    void executeNativeUpdates(List<String> updateQueries);
}
