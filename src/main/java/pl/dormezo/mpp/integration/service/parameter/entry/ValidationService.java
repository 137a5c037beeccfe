package pl.dormezo.mpp.integration.service.parameter.entry;

import java.util.Collection;

import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

/**
 * Checks API requests against the parameter they address; problems come back as error messages.
 */
public interface ValidationService {

    HyperonApiResult validateParameterEntries(ParameterDto parameter, Collection<String[]> entries);

    HyperonApiResult validateParameterIdentifier(ParameterDto parameter, ParameterIdentifier parameterIdentifier);

    HyperonApiResult validateEntryLevelCodes(ParameterDto parameter, Collection<String> levelCodes);
}
