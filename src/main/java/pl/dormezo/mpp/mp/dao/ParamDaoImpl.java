/*
 * Reads and updates Parameter rows for change tracking: the newest lastUpdate, per-parameter
 * timestamps, digests and counts of active rows by name. JPQL calls go through the injected
 * EntityManager. One count uses native SQL joined to work-session elements. The full parameter
 * list comes from LoaderJdbcDao. The two timestamp reads carry query-timeout hints, and the write
 * methods run in their own transactions.
 */
package pl.dormezo.mpp.mp.dao;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.TrackableImpl;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

@Component
public class ParamDaoImpl implements ParamDao {

    /**
     * Both values are passed as the JPA "javax.persistence.query.timeout" hint, which is measured
     * in milliseconds, so 8000 means eight seconds.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;
    private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;
    private static final String MAX_UPDATE_QUERY = "select max(lastUpdate) from Parameter";
    /**
     * getAllLastUpdates reads these four columns by position, so the select order must stay id,
     * name, lastUpdate, workSessionId.
     */
    private static final String GET_ALL_LAST_UPDATES_QUERY = "select id, name, lastUpdate, workSessionId from Parameter where archive=false";
    private static final String COUNT_ACTIVE_BY_CODE_QUERY = "select count(p) from Parameter p where p.name= :code  and p.archive=false and p.head=true";
    /**
     * Native SQL: a row counts only when the parameter is not archived and the given work session
     * holds an element with the same code whose operation differs from the delete value, so
     * elements pending deletion are left out.
     */
    private static final String COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY = "select count(*) from Parameter p" +
            "  inner join WorkSessionElement wse on wse.WORKSESSION_ID = :workSessionId" +
            "  where p.name= :code" +
            "   and p.archive=false" +
            "   and wse.code = :code" +
            "   and wse.operation != :operationStatus";
    private static final String UPDATE_DIGEST_QUERY = "update Parameter set digest = :digest where id = :id";
    private static final String SET_LAST_UPDATE_IN_PARAMETER_WITH_GIVEN_ID_QUERY =
            "update Parameter set lastUpdate = :now where id=:id";

    @PersistenceContext
    private EntityManager entityManager;

    private final LoaderJdbcDao loaderJdbcDao;

    @Autowired
    public ParamDaoImpl(LoaderJdbcDao loaderJdbcDao) {
        this.loaderJdbcDao = loaderJdbcDao;
    }

    @Override
    public Date getMaxLastUpdate() {
        return entityManager.createQuery(MAX_UPDATE_QUERY, Date.class).setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS).getSingleResult();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        // Each row is an Object[] in select order; the casts below expect an integer id, a String
        // name, a Date timestamp and an integer session id.
        List<Object[]> list = entityManager.createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class).setHint("javax.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS).getResultList();
        List<Trackable> result = new ArrayList<>(list.size());
        for (Object[] row : list) {
            int id = (Integer) row[0];
            String code = (String) row[1];
            Date lastUpdate = (Date) row[2];
            int sessionId = (Integer) row[3];
            result.add(new TrackableImpl(id, code, lastUpdate, sessionId));
        }
        return result;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ParameterDto> getAll() {
        return loaderJdbcDao.getAllParameters();
    }

    @Override
    @Transactional
    public boolean updateDigest(int pid, String digest) {
        int queryResult = entityManager.createQuery(UPDATE_DIGEST_QUERY)
                .setParameter("digest", digest)
                .setParameter("id", pid)
                .executeUpdate();
        // True only when exactly one row changed; zero means no parameter has that id.
        return queryResult == 1;
    }

    @Override
    public long countActiveByCode(String code) {
        // Counts head rows only and excludes archived ones; a name with no match gives 0.
        return entityManager.createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
                .setParameter("code", code)
                .getSingleResult();
    }

    @Override
    public long countActiveByCodeIncludingSession(String code, int workSessionId) {
        // A native count comes back as a driver-dependent numeric type, so it is read through
        // Number and widened to long.
        return ((Number)entityManager.createNativeQuery(COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY)
                .setParameter("code", code)
                .setParameter("workSessionId", workSessionId)
                .setParameter("operationStatus", MpOperation.DELETE.getValue())
                .getSingleResult()).longValue();
    }

    @Override
    @Transactional
    public void setLastUpdateInParameterWithGivenId(int id) {
        entityManager.createQuery(SET_LAST_UPDATE_IN_PARAMETER_WITH_GIVEN_ID_QUERY)
                .setParameter("id", id)
                .setParameter("now", new Date())
                .executeUpdate();
    }
}
