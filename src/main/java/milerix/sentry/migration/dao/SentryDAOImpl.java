/*
 * Implements the DAO over two entity managers: reads use the source unit, while persists and
 * native updates use the target unit.
 */
package milerix.sentry.migration.dao;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;

@Repository
public class SentryDAOImpl implements SentryDAO {

    @PersistenceContext(unitName = "src_pu")
    private EntityManager ems;

    @PersistenceContext(unitName = "dst_pu")
    private EntityManager emd;

    @Override
    public List getAllFromTable(Class className) {
        // Clearing detaches entities from earlier reads; the JPQL names the entity by simple class
        // name, e.g. SentryRole gives Select s from SentryRole s.
        ems.clear();
        TypedQuery q = ems.createQuery("Select s from " + className.getSimpleName() + " s", className);
        return q.getResultList();
    }

    @Override
    public boolean persistAll(List privs) {
        // Clears the target context, then persists each object into it; returns true whenever no
        // exception is thrown.
        emd.clear();
        for (Object p : privs) {
            emd.persist(p);
        }
        return true;
    }

    @Override
    public void executeNativeUpdates(List<String> updateQueries) {
        emd.clear();
        for (String q : updateQueries) {
            Query query = emd.createNativeQuery(q);
            query.executeUpdate();
        }
    }

}
