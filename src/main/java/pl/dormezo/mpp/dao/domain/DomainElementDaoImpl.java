/*
 * Hand-written JPQL queries for DomainElement, assembled with StringBuilder so that optional
 * filters appear only when their input is present. Most of them share sessionCondition, which
 * decides what one work session sees. The region filter comes from three helpers that must be used
 * together: appendRegionJoin adds the alias rv, appendRegionCondition refers to rv and :regions,
 * and appendRegionParameter binds :regions once the query exists. The two collection queries take
 * their text from DomainElementsQueryBuilder and bind its numbered parameters in
 * buildDefaultQueryWithParametersFromStatement.
 */
package pl.dormezo.mpp.dao.domain;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import pl.dormezo.mpp.dao.query.DomainElementsQueryBuilder;
import pl.dormezo.mpp.domain.objects.DomainElement;
import pl.dormezo.mpp.domain.objects.TypeNature;
import pl.dormezo.mpp.domain.region.Region;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto;

@SuppressWarnings("java:S1192")
public class DomainElementDaoImpl implements DomainElementDaoCustom {

    @PersistenceContext
    private EntityManager em;

    /**
     * A non-archived element shows when it is a non-head copy in the session, or a head element
     * the session has not copied, so each element appears once, either as its head or as its
     * session copy. The session id is written into the text as a number rather than bound, so
     * callers set no parameter for it. The first argument supplies the joining keyword; without a
     * leading space it relies on the preceding text ending in one.
     */
    private String sessionCondition(String andOrWhere, Integer sessionId) {
        return andOrWhere + " de.archive=false and ((de.head=false and de.workSessionId = " + getCorrectSession(sessionId) + ")" +
                " or (de.head=true  and not exists (from DomainElement de2 where de2.copyFromId=de.id and de2.workSessionId=" + getCorrectSession(sessionId) + ") ) )";
    }

    /**
     * A null session becomes -1 so the statement stays valid; head elements are then filtered
     * against session -1.
     */
    private int getCorrectSession(Integer sessionId) {
        return sessionId == null ? -1 : sessionId;
    }


    @Override
    public List<DomainElementBasicDto> findChildrenOf(int parentId, Integer sessionId, Collection<RegionVersion> activeRegionVersions) {
        // Projects the direct children of parentId into DTOs carrying the collection code, sorted
        // by code.
        StringBuilder statement = new StringBuilder("select new pl.dormezo.mpp.mp.api.dto.domain.DomainElementBasicDto");
        statement.append("(de.id, de.code, de.name, de.description, de.head, de.regionVersion.id, dtc.code)");
        statement.append(" from DomainElement de");
        statement.append(" join de.collection dtc");
        appendRegionJoin(activeRegionVersions, statement);
        statement.append(" where de.parent.id=:parentId");
        statement.append(sessionCondition(" and", sessionId));
        appendRegionCondition(activeRegionVersions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElementBasicDto> query = em.createQuery(statement.toString(), DomainElementBasicDto.class);
        query.setParameter("parentId", parentId);
        appendRegionParameter(activeRegionVersions, query);
        return query.getResultList();
    }

    private void appendRegionParameter(Collection<RegionVersion> activeRegionVersions, TypedQuery<?> query) {
        if (activeRegionVersions != null && !activeRegionVersions.isEmpty()) {
            query.setParameter("regions", activeRegionVersions);
        }
    }

    /**
     * Keeps elements with no region version as well as those in the given versions. Null or empty
     * input adds no filter at all rather than matching nothing.
     */
    private void appendRegionCondition(Collection<RegionVersion> activeRegionVersions, StringBuilder statement) {
        if (activeRegionVersions != null && !activeRegionVersions.isEmpty()) {
            statement.append(" and (rv is null or rv in (:regions))");
        }
    }

    private void appendRegionJoin(Collection<RegionVersion> activeRegionVersions, StringBuilder statement) {
        if (activeRegionVersions != null && !activeRegionVersions.isEmpty()) {
            statement.append("  left join de.regionVersion rv");
        }
    }


    @Override
    public void flush() {
        em.flush();
    }


    /**
     * Counts visible elements whose code starts with newCode, e.g. newCode "ABC" matches "ABC",
     * "ABC_1" and "ABCD". Any % or _ inside newCode also acts as a wildcard. A null parentId drops
     * the parent filter instead of selecting top-level elements.
     */
    @Override
    public long howManyClones(int collectionId, Integer parentId, String newCode, Integer sessionId, String profileCode) {
        StringBuilder statement = new StringBuilder("select count(de)");
        statement.append(" from DomainElement de");
        statement.append(" where de.profile.code=:profileCode ");
        statement.append(" and de.collection.id=:collectionId ");
        statement.append(" and de.code like :codePrefix ");
        if (parentId != null) {
            statement.append(" and de.parent.id=:parentId ");
        }
        statement.append(sessionCondition(" and", sessionId));
        TypedQuery<Long> query = em.createQuery(statement.toString(), Long.class);
        query.setParameter("profileCode", profileCode);
        query.setParameter("collectionId", collectionId);
        query.setParameter("codePrefix", newCode + "%");
        if (parentId != null) {
            query.setParameter("parentId", parentId);
        }
        return query.getSingleResult();
    }

    @Override
    public List<DomainElement> findAllByCodeAndRegion(String code, Region region, Integer collectionId, String profile, Integer sessionId) {
        // Navigating de.regionVersion.region leaves out elements without a region version.
        String statement = "from DomainElement de where " +
                "de.regionVersion.region=:region " +
                " and de.code=:code " +
                " and de.collection.id=:colId " +
                " and de.profile.code=:profileCode " + sessionCondition(" and", sessionId) + " order by de.code";
        TypedQuery<DomainElement> query = em.createQuery(statement, DomainElement.class);
        query.setParameter("code", code);
        query.setParameter("colId", collectionId);
        query.setParameter("region", region);
        query.setParameter("profileCode", profile);
        return query.getResultList();
    }

    @Override
    public List<DomainElement> findAllInProfile(String profileCode, Integer workSessionId, Collection<RegionVersion> activeRegionVersions) {
        StringBuilder statement = new StringBuilder("select de from DomainElement de");
        appendRegionJoin(activeRegionVersions, statement);
        statement.append(" where de.profile.code=:profile ");
        statement.append(sessionCondition(" and ", workSessionId));
        appendRegionCondition(activeRegionVersions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
        appendRegionParameter(activeRegionVersions, query);
        query.setParameter("profile", profileCode);
        return query.getResultList();
    }

    /**
     * Returns true when some parent has more than one visible element in the collection, e.g. two
     * elements under parent 7 give true, while one per parent gives false.
     */
    @Override
    public boolean countElementsInCollections(int collectionId, String profileCode, Integer sessionId) {
        String statement = "select de.parent.id from DomainElement de " +
                "where de.profile.code=:profile  " +
                "and de.collection.id=:collectionId" +
                sessionCondition(" and ", sessionId) +
                " group by de.parent.id having count(*)>1";
        TypedQuery<Integer> query = em.createQuery(statement, Integer.class);
        query.setParameter("profile", profileCode);
        query.setParameter("collectionId", collectionId);
        return !query.getResultList().isEmpty();
    }


    @Override
    public List<DomainElement> findChildrenEntityOf(String profile, Integer parentId, Integer sessionId, Collection<RegionVersion> activeRegionVersions) {

        StringBuilder statement = new StringBuilder("select de");
        statement.append(" from DomainElement de");
        appendRegionJoin(activeRegionVersions, statement);
        statement.append(" where de.profile.code=:profile");
        // Here a null parentId selects top-level elements, unlike howManyClones.
        if (parentId == null) {
            statement.append(" and de.parent is null");
        } else {
            statement.append(" and de.parent.id=:parentId");
        }
        statement.append(sessionCondition(" and", sessionId));
        appendRegionCondition(activeRegionVersions, statement);
        statement.append(" order by de.code");
        TypedQuery<DomainElement> query = em.createQuery(statement.toString(), DomainElement.class);
        query.setParameter("profile", profile);
        if (parentId != null) {
            query.setParameter("parentId", parentId);
        }
        appendRegionParameter(activeRegionVersions, query);
        return query.getResultList();
    }

    @Override
    public long countBy(int regionVersionId, int sessionId) {
        String statement = "select count(de) from DomainElement de " +
                " where de.regionVersion.id=:regionVersionId " +
                " and de.archive=false " +
                sessionCondition("and", sessionId);
        // The untyped Query returns count as Long, hence the cast.
        Query query = em.createQuery(statement);
        query.setParameter("regionVersionId", regionVersionId);
        return (Long) query.getSingleResult();
    }

    @Override
    public List<Integer> findDomainElementIdsForRegionVersionAndSession(Integer regionVersionId, Integer workSessionId) {
        // Returns only ids of elements whose collection type has the PRODUCT nature, ordered by
        // code.
        String statement = "select de.id from DomainElement de " +
                " join de.collection c " +
                " join c.collectionType ct " +
                " where " +
                " de.regionVersion.id=:regionVersionId " +
                sessionCondition("and", workSessionId) +
                " and ct.typeNature=:typeNature " +
                " order by de.code ";
        TypedQuery<Integer> query = em.createQuery(statement, Integer.class);
        query.setParameter("regionVersionId", regionVersionId);
        query.setParameter("typeNature", TypeNature.PRODUCT);
        return query.getResultList();
    }

    @Override
    public List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {

        // The builder receives the same map whose entries are bound below, so its placeholders and
        // this binding must follow one iteration order.
        DomainElementsQueryBuilder queryBuilder = new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
        String statement = queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionId();

        TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
        return query.getResultList();
    }

    @Override
    public List<DomainElement> findAllElementsWithCollWithoutUnassigned(Integer collectionId, Integer parentId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {

        DomainElementsQueryBuilder queryBuilder = new DomainElementsQueryBuilder(regionCodeAndExcludedVersion);
        String statement = queryBuilder.buildSelectQueryCurrentDomainElementsByCollectionIdAndParentId();

        TypedQuery<DomainElement> query = buildDefaultQueryWithParametersFromStatement(statement, collectionId, regionCodeAndExcludedVersion, workSessionId);
        // The builder's statement must declare :parentId, or binding fails.
        query.setParameter("parentId", parentId);

        return query.getResultList();
    }

    /**
     * Binds collectionId and workSessionId, then one keyN/valN pair per map entry, counting from
     * 0, e.g. a two-entry map binds key0, val0, key1 and val1. Versions are bound as strings, and
     * a null version throws NullPointerException.
     */
    private TypedQuery<DomainElement> buildDefaultQueryWithParametersFromStatement(String statement, Integer collectionId, Map<String, Integer> regionCodeAndExcludedVersion, int workSessionId) {
        TypedQuery<DomainElement> query = em.createQuery(statement, DomainElement.class);
        query.setParameter("collectionId", collectionId);
        query.setParameter("workSessionId", workSessionId);

        int index = 0;
        for (Map.Entry<String, Integer> entry : regionCodeAndExcludedVersion.entrySet()) {
            query.setParameter("key" + index, entry.getKey());
            query.setParameter("val" + index, entry.getValue().toString());
            index++;
        }
        return query;
    }
}
