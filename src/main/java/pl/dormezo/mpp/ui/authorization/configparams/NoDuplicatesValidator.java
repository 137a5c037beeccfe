package pl.dormezo.mpp.ui.authorization.configparams;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds rows that repeat the area and code of another row.
 */
class NoDuplicatesValidator {

    private final Collection<ConfigParamsGridDto> params;

    NoDuplicatesValidator(Collection<ConfigParamsGridDto> params) {
        this.params = params;
    }

    /**
     * For each row that has duplicates, the other rows with the same area and code.
     */
    Map<ConfigParamsGridDto, List<ConfigParamsGridDto>> getDuplicates() {
        Map<ConfigParamsGridDto, List<ConfigParamsGridDto>> duplicates = new HashMap<>();
        for (ConfigParamsGridDto param : params) {
            List<ConfigParamsGridDto> same = params.stream()
                    .filter(other -> other != param && StringUtils.equals(other.getArea(), param.getArea())
                            && StringUtils.equals(other.getParamCode(), param.getParamCode()))
                    .collect(Collectors.toList());
            if (!same.isEmpty()) {
                duplicates.put(param, same);
            }
        }
        return duplicates;
    }
}
