/*
 * Declares function searches for a profile: count and paged find over the current view, and an
 * unpaged find against one region code and version.
 */
package pl.dormezo.mpp.mp.service.search;

import java.util.List;

import org.springframework.data.domain.Pageable;

import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.filter.FunctionFilter;

public interface FunctionSearchService {
    int count(FunctionFilter filter, String profileCode);

    List<FunctionDto> find(FunctionFilter filter, Pageable page, String profileCode);

    List<FunctionDto> findAllByVersion(String profileCode, String regionCode, String version, FunctionFilter filter);
}
