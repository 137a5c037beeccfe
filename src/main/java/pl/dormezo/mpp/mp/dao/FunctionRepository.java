/*
 * Declares the persistence operations for Function entities: lookup, last-update tracking and bulk
 * refresh, persisting, active-by-code counts and a name search.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import pl.dormezo.mpp.domain.mp.Function;
import pl.dormezo.mpp.domain.region.RegionVersion;
import pl.dormezo.mpp.mp.api.dto.Trackable;

public interface FunctionRepository {

    Function findOne(int id);

    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    void persist(Function function);

    long getCount();

    long countActiveByCode(String code);

    long countActiveByCodeIncludingSession(String code, int workSessionId);

    /**
     * Ids arrive as a set, so duplicates collapse before the call.
     */
    void setLastUpdateInFunctionWithGivenId(Set<Integer> ids);

    /**
     * The implementation compares lower-cased names among head rows; a null regionVersion searches
     * every region.
     */
    Optional<Function> findNameCaseInsensitive(String name, RegionVersion regionVersion);

}
