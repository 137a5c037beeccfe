/*
 * Implements UserVersionDaoFacade by passing each call to one of two injected DAOs. The custom DAO
 * serves the UserVersionData reads. The region-version DAO serves the lookups, counts, saves and
 * deletes of UserRegionVersion rows and RegionVersion entries. Nothing is kept between calls
 * except the two DAO references set once by the constructor. The two resetSystemVersion overloads
 * are the only methods that chain two DAO calls, and they run them in a fixed order.
 */
package pl.dormezo.mpp.mp.service.region;

import io.oblevik.runtime.engine.util.Printer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.dao.region.UserRegionVersionDAO;
import pl.dormezo.mpp.dao.region.UserVersionCustomDao;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.domain.region.UserRegionVersion;
import pl.dormezo.mpp.mp.manager.model.UserVersionData;

@Component
public class UserVersionJdbcDaoFacadeImpl implements UserVersionDaoFacade {

  private static final Logger log = LoggerFactory.getLogger(UserVersionJdbcDaoFacadeImpl.class);

  private final UserVersionCustomDao userVersionCustomDao;
  private final UserRegionVersionDAO userRegionDAO;

  @Autowired
  public UserVersionJdbcDaoFacadeImpl(UserVersionCustomDao userVersionCustomDao,
      UserRegionVersionDAO userRegionDAO) {
    this.userVersionCustomDao = userVersionCustomDao;
    this.userRegionDAO = userRegionDAO;
  }

  @Override
  public List<UserVersionData> getUserVersions(String user) {
    List<UserVersionData> userVersions = userVersionCustomDao.getUserRegionVersions(user);
    // The guard keeps Printer.print from formatting the whole list when debug logging is off,
    // because Java builds the arguments before log.debug is entered.
    if (log.isDebugEnabled()) {
      log.debug("found user versions: {}", Printer.print(userVersions, ""));
    }
    return userVersions;
  }

  @Override
  public List<UserVersionData> getUserVersions(Integer regionVersionId) {
    // This is the same lookup as the user-name overload, but keyed by region version id, and the
    // list is returned as the DAO built it.
    List<UserVersionData> userVersions = userVersionCustomDao.getUserRegionVersions(regionVersionId);
    if (log.isDebugEnabled()) {
      log.debug("found user versions: {}", Printer.print(userVersions, ""));
    }
    return userVersions;
  }

  @Override
  public List<UserRegionVersion> findUserVersion(String userName, int regionId) {
    return userRegionDAO.findByUser(userName, regionId);
  }

  @Override
  public void deleteAll(List<UserRegionVersion> userVersions) {
    userRegionDAO.deleteAll(userVersions);
  }

  @Override
  public void save(UserRegionVersion userVersion) {
    userRegionDAO.save(userVersion);
  }

  @Override
  public List<RegionVersion> findNotArchivedVersions(String userName, String profileCode) {
    return userRegionDAO.findRegionVersionByUser(userName, profileCode);
  }

  @Override
  public RegionVersion findVersion(String userName, String profileCode, String regionCode) {
    return userRegionDAO.findRegionVersionByUser(userName, profileCode, regionCode);
  }

  @Override
  public long countByRegionVersion(int regionVersionId) {
    return userRegionDAO.countByRegionVersion(regionVersionId);
  }

  @Override
  public void deleteActiveSystem(int regionId) {
    userRegionDAO.deleteActiveSystem(regionId);
  }

  @Override
  public void resetSystemVersion(String userName) {
    // The last-update change runs first and the delete second. Nothing in this class groups the
    // two calls into one transaction, so whether both take effect together depends on the caller.
    userRegionDAO.updateLastUpdate(userName);
    userRegionDAO.deleteByCurrentUser(userName);
  }

  @Override
  public void resetSystemVersion(Integer regionVersionId) {
    // This mirrors the user-name reset for a single region version: the update runs first, then
    // the rows of that version are deleted.
    userRegionDAO.updateLastUpdateInfo(regionVersionId);
    userRegionDAO.deleteByRegionVersion(regionVersionId);
  }

  @Override
  public long count(String userName, String profileCode) {
    return userRegionDAO.countByUserAndProfile(userName, profileCode);
  }

  @Override
  public int count(Integer regionVersionId, String userName) {
    return userRegionDAO.countByRegionVersion(regionVersionId, userName);
  }
}
