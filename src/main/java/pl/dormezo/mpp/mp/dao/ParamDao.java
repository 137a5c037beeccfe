/*
 * Declares data-access operations for parameters: reading last-update timestamps, listing all
 * parameter entries, storing a digest by id, and counting active entries by code.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Date;
import java.util.List;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.Trackable;

public interface ParamDao {
    Date getMaxLastUpdate();

    List<Trackable> getAllLastUpdates();

    List<ParameterDto> getAll();

    boolean updateDigest(int pid, String digest);

    long countActiveByCode(String code);

    long countActiveByCodeIncludingSession(String code, int workSessionId);

    void setLastUpdateInParameterWithGivenId(int id);
}
