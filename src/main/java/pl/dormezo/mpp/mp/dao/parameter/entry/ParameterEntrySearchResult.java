package pl.dormezo.mpp.mp.dao.parameter.entry;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import pl.dormezo.mpp.mp.api.dto.ParameterEntryDto;

/**
 * Entries found by a search, with the external storage ids their cells refer to.
 */
@Getter
@RequiredArgsConstructor
public class ParameterEntrySearchResult {

    private final List<ParameterEntryDto> entries;
    private final List<Integer> externalIds;
}
