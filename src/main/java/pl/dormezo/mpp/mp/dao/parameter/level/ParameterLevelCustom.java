package pl.dormezo.mpp.mp.dao.parameter.level;

import java.util.List;

import com.google.common.collect.Multimap;

import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

/**
 * Levels read by plain JDBC, grouped by parameter id.
 */
public interface ParameterLevelCustom {

    Multimap<Integer, ParameterLevelDto> getAllLevels();

    Multimap<Integer, ParameterLevelDto> getLevels(List<Integer> parametersIds, int batchSize);
}
