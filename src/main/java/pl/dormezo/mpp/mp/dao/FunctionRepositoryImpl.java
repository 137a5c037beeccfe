/*
 * Stores and queries Function entities through a JPA EntityManager, using JPQL, one native count
 * query rewritten by the dialect template, and batched bulk updates. Before saving, persist looks
 * for an existing head function whose name matches ignoring case. When the new function has a
 * region version, that search is limited to the same region code and version number. The save is
 * rejected if the two names differ only in letter case. The two queries that scan the table carry
 * timeout hints, and lastUpdate stamps can be refreshed in batches for a set of ids.
 */
package pl.dormezo.mpp.mp.dao;

import com.google.common.collect.Iterables;

import io.oblevik.persistence.exception.OblevikPersistenceException;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.Trackable;
import pl.dormezo.mpp.mp.api.dto.TrackableImpl;
import pl.dormezo.mpp.mp.api.dto.worksession.MpOperation;

@Component
public class FunctionRepositoryImpl implements FunctionRepository {
    /**
     * Both values are milliseconds, passed through the standard javax.persistence.query.timeout
     * hint; the larger one is for the query that returns every non-archived row.
     */
    private static final int MAX_UPDATE_QUERY_TIMEOUT_MILLIS = 8000;
    private static final int ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS = 15000;

    private static final String GET_MAX_LAST_UPDATE_FROM_FUNCTION_QUERY =
            "select max(lastUpdate) from Function";
    /**
     * The column order here fixes the Object[] layout that getAllLastUpdates reads by position:
     * id, name, lastUpdate, workSessionId.
     */
    private static final String GET_ALL_LAST_UPDATES_QUERY =
            "select id, name, lastUpdate, workSessionId from Function where archive=false";

    private static final String COUNT_QUERY =
            "select count(*) from Function";
    private static final String COUNT_ACTIVE_BY_CODE_QUERY =
            "select count(*) from Function where name=:code and archive=false and head=true";
    /**
     * Native SQL rewritten by the dialect template before it runs; :code is bound in two places,
     * and join rows whose work session element carries the DELETE operation value are left out of
     * the count.
     */
    private static final String COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY =
            "select count(*) from HYP_FUNCTION f " +
                    " inner join WorkSessionElement wse on wse.WORKSESSION_ID = :workSessionId " +
                    " where f.name= :code " +
                    "  and f.archive=false " +
                    "  and wse.code = :code " +
                    "  and wse.operation != :operationStatus";

    private static final String SET_LAST_UPDATE_IN_FUNCTION_WITH_GIVEN_ID_QUERY =
            "update Function set lastUpdate = :now where id in (:ids)";

    /**
     * The region is matched by region code and version number, not by the region version id.
     */
    private static final String QUERY_BY_LOWER_CASE_NAME_WITH_REGION = "SELECT f FROM Function f " +
            " LEFT JOIN fetch RegionVersion rv ON f.regionVersion.id = rv.id " +
            " WHERE lower(f.name) = lower(:name) and f.head = true AND rv.region.code = :regionCode AND rv.number = :regionNumber";

    private static final String QUERY_BY_LOWER_CASE_NAME = "SELECT f FROM Function f" +
            " WHERE lower(f.name) = lower(:name) and f.head = true";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Function findOne(int id) {
        return entityManager.find(Function.class, id);
    }
    /**
     * This method returns null if there are no rows in database.
     */
    @Override
    public Date getMaxLastUpdate() {
        return entityManager
                .createQuery(
                        GET_MAX_LAST_UPDATE_FROM_FUNCTION_QUERY, Date.class)
                .setHint("javax.persistence.query.timeout", MAX_UPDATE_QUERY_TIMEOUT_MILLIS)
                .getSingleResult();
    }

    @Override
    public List<Trackable> getAllLastUpdates() {
        List<Object[]> list = entityManager
                .createQuery(GET_ALL_LAST_UPDATES_QUERY, Object[].class)
                .setHint("javax.persistence.query.timeout", ALL_LAST_UPDATES_QUERY_TIMEOUT_MILLIS)
                .getResultList();

        List<Trackable> result = new ArrayList<>(list.size());
        for(Object[] row : list) {
            int id = (int) row[0];
            String code = (String) row[1];
            Date lastUpdate = (Date) row[2];
            int sessionId = (int) row[3];
            result.add(new TrackableImpl(id, code, lastUpdate, sessionId));
        }

        return result;
    }

    @Override
    public void persist(Function f) {
        // Example: if a head function "Sum" exists and f is named "SUM", checkIfFunctionChanged
        // throws and nothing is persisted; if f is named "Sum" exactly, the check passes and
        // persist runs.
        findNameCaseInsensitive(f.getName(), f.getRegionVersion())
                .ifPresent(oldFunction -> checkIfFunctionChanged(f, oldFunction));

        entityManager.persist(f);
    }

    @Override
    public long getCount() {
        return entityManager
                .createQuery(COUNT_QUERY, Long.class)
                .getSingleResult();
    }

    @Override
    public long countActiveByCode(String code) {
        return entityManager
                .createQuery(COUNT_ACTIVE_BY_CODE_QUERY, Long.class)
                .setParameter("code", code)
                .getSingleResult();
    }

    @Override
    public long countActiveByCodeIncludingSession(String code, int workSessionId) {
        DialectTemplate dialectTemplate = DialectRegistry.getDialectTemplate();
        String parsedQuery = dialectTemplate.parse(COUNT_ACTIVE_BY_CODE_WITH_SESSION_QUERY);
        // A native count comes back as whatever numeric type the driver returns, so it is read as
        // Number and widened to long.
        return ((Number) entityManager
                .createNativeQuery(parsedQuery)
                .setParameter("code", code)
                .setParameter("workSessionId", workSessionId)
                .setParameter("operationStatus", MpOperation.DELETE.getValue())
                .getSingleResult()
        ).longValue();
    }

    @Override
    public void setLastUpdateInFunctionWithGivenId(Set<Integer> functionIds) {

        // Guava splits the ids into lists of at most 1000 and runs one update per list; 2500 ids
        // give three updates of 1000, 1000 and 500. Each batch gets its own new Date(), and an
        // empty set runs no update.
        for (List<Integer> idsBatch : Iterables.partition(functionIds, 1000)) {
            entityManager.createQuery(SET_LAST_UPDATE_IN_FUNCTION_WITH_GIVEN_ID_QUERY)
                    .setParameter("ids", idsBatch)
                    .setParameter("now", new Date())
                    .executeUpdate();
        }
    }

    @Override
    public Optional<Function> findNameCaseInsensitive(String name, RegionVersion regionVersion) {
        Query query;
        // Without a region version, a head function with that name in any region counts as a
        // match.
        if (regionVersion != null) {
            query = entityManager.createQuery(QUERY_BY_LOWER_CASE_NAME_WITH_REGION);
            query.setParameter("name", name);
            query.setParameter("regionCode", regionVersion.getRegionCode());
            query.setParameter("regionNumber", regionVersion.getNumber());
        } else {
            query = entityManager.createQuery(QUERY_BY_LOWER_CASE_NAME);
            query.setParameter("name", name);
        }
        // The query has no ordering, so when several rows match, the one returned is whichever
        // comes first; null entries are skipped, and an empty result gives Optional.empty().
        return query
                .getResultList()
                .stream()
                .filter(Objects::nonNull)
                .findFirst();
    }

    /**
     * The lookup already matched the names ignoring case, so a failed case-sensitive equals here
     * means the two names differ only in letter case.
     */
    private static void checkIfFunctionChanged(Function f, Function oldFunction) {
        boolean caseChanged = !f.getName().equals(oldFunction.getName());
        if (caseChanged) {
            throw new OblevikPersistenceException("Function with name " + f.getName() +
                    " already exists in case " + oldFunction.getName());
        }
    }
}
