/*
 * Declares parameter searches for a profile: count and paged find over the current view, an
 * unpaged find for one region code and version, and a lookup of the slaves of a named master.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.dao.filter.ParamFilter;

public interface ParamSearchService {
    int count(ParamFilter filter, String profileCode);

    List<ParameterDto> find(ParamFilter filter, Pageable page, String profileCode);

    List<ParameterDto> findAllByVersion(String profileCode, String regionCode, String version, ParamFilter filter);

    List<ParameterDto> findAllSlaves(String masterName, String profileCode);
}
