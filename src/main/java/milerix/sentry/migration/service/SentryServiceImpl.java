/*
 * Passes each call straight to the injected DAO, running reads under the "forSrcTx" transaction
 * manager and writes under "forDstTx".
 */
package milerix.sentry.migration.service;

import milerix.sentry.migration.dao.SentryDAO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SentryServiceImpl implements SentryService {
    @Autowired
    private SentryDAO sentryDAO;
    @Override
    @Transactional("forSrcTx")
    public List getAllFromTable(Class className) {
        return sentryDAO.getAllFromTable(className);
    }

    @Override
    @Transactional("forDstTx")
    public boolean persistAll(List objs) {
        return sentryDAO.persistAll(objs);
    }

    /**
     * The whole list goes to the DAO in one call, so every query runs inside a single "forDstTx"
     * transaction.
     */
    @Override
    @Transactional("forDstTx")
    public void executeNativeUpdates(List<String> updateQueries) {
        sentryDAO.executeNativeUpdates(updateQueries);
    }
}
