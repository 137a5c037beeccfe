/*
 * Declares version listings built outside Spring Data's derived queries: every region version, and
 * user selections for all users, for one user or for one region version.
 */
package pl.dormezo.mpp.dao.region;

import java.util.List;

import pl.dormezo.mpp.mp.manager.model.UserVersionData;
import pl.dormezo.mpp.mp.manager.model.VersionData;

public interface UserVersionCustomDao {

  List<VersionData> getAllRegionVersions();

  List<UserVersionData> getUserRegionVersions();

  List<UserVersionData> getUserRegionVersions(String user);

  /**
   * Overloaded with the String form, so a bare null argument does not compile without a cast.
   */
  List<UserVersionData> getUserRegionVersions(Integer regionVersionId);
}
