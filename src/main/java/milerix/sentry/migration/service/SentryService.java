/*
 * Contract for reading whole tables, persisting entity lists and running native update statements.
 */
package milerix.sentry.migration.service;

import java.util.List;

public interface SentryService {

    List getAllFromTable(Class className);

    boolean persistAll(List objs);

    void executeNativeUpdates(List<String> updateQueries);

}
