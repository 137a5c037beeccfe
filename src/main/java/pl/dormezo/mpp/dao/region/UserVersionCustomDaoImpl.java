/*
 * Reads region versions with native SQL: every non-archived version, and the versions users have
 * selected, for all users, one user or one version. Each SQL string goes through
 * dialectTemplate.parse before the entity manager runs it. Rows are mapped by the named result-set
 * mappings, so each select list must keep the column order its mapping expects. The three user
 * queries share one select list and differ only in their where clause.
 */
package pl.dormezo.mpp.dao.region;

import io.oblevik.runtime.sql.DialectTemplate;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import pl.dormezo.mpp.profiler.annotation.LogExecutionTime;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

@Component
public class UserVersionCustomDaoImpl implements UserVersionCustomDao {

  private static final Logger log = LoggerFactory.getLogger(UserVersionCustomDaoImpl.class);

  /**
   * Injected through the constructor and used by every query to prepare its SQL string.
   */
  private final DialectTemplate dialectTemplate;

  @PersistenceContext
  private EntityManager entityManger;

  @Autowired
  public UserVersionCustomDaoImpl(DialectTemplate dialectTemplate) {
    this.dialectTemplate = dialectTemplate;
  }

  @Override
  @Transactional
  @LogExecutionTime
  public List<VersionData> getAllRegionVersions() {
    log.trace("enter getAll, fetching all region versions");
    // The result list is unchecked. Selected columns must fit the "VersionDataMapping" result-set
    // mapping, and tables marked with @ go through dialectTemplate.parse.
    List<VersionData> result = entityManger.createNativeQuery(
            dialectTemplate.parse("select  rv.id, rv.region_id, r.code, rv.versionnumber, rv.active, rv.description, r" +
                    ".profile_code from @regionversion rv "
                    + "join @region r on r.id=rv.region_id where rv.archive = 0"),
        "VersionDataMapping").getResultList();
    // getResultList returns an empty list rather than null, so size() is safe to call here.
    log.trace("leave getAll, size={}", result.size());
    return result;
  }

  /**
   * One row per user selection, so a user who selected several versions appears once for each of
   * them.
   */
  @Override
  @Transactional
  @LogExecutionTime
  public List<UserVersionData> getUserRegionVersions() {
    log.trace("enter getUserRegionVersions, fetching user region versions");
    // The inner joins drop selections of archived versions. The region's archive flag is not
    // filtered.
    List<UserVersionData> result = entityManger.createNativeQuery(
        dialectTemplate.parse("select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, "
            + "rv.description from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id "
            + "join @region r on r.id=rv.region_id  where rv.archive = 0"),
        "UserVersionDataMapping").getResultList();
    log.trace("leave getUserRegionVersions, size={}", result.size());
    return result;
  }

  /**
   * A null user makes username = null, which SQL never treats as true, so the result is an empty
   * list.
   */
  @Override
  @Transactional
  public List<UserVersionData> getUserRegionVersions(String user) {
    // Same columns as the all-users query, restricted to one username.
    List<UserVersionData> result = entityManger.createNativeQuery(dialectTemplate.parse(
            "select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, "
                + "rv.description from @userregionversion urv join @regionversion rv on rv.id=urv.regionversion_id "
                + "join @region r on r.id=rv.region_id  where urv.username=:user and rv.archive = 0"),
        "UserVersionDataMapping")
        .setParameter("user", user).getResultList();
    return result;
  }

  /**
   * A null id matches no row either, giving an empty list, as with the user overload.
   */
  @Override
  @Transactional
  public List<UserVersionData> getUserRegionVersions(Integer regionVersionId) {
    // Same columns, restricted to one version id; it returns an empty list when that version is
    // archived.
    List<UserVersionData> result = entityManger.createNativeQuery(dialectTemplate.parse(
            "select  urv.username, rv.id, rv.region_id, r.code, r.profile_code, rv.versionnumber, rv.active, "
                + "rv.description " + "from @userregionversion urv  "
                + "join @regionversion rv on rv.id=urv.regionversion_id  "
                + "join @region r on r.id=rv.region_id  "
                + "where urv.regionversion_id=:regionVersionId and rv.archive = 0"),
        "UserVersionDataMapping")
        .setParameter("regionVersionId", regionVersionId).getResultList();
    return result;
  }
}
