/*
 * Each check builds a fresh result per call and adds one resolved message per problem it finds, so
 * a single call can report several problems together. validateParameterIdentifier differs: it
 * yields at most one message.
 */
package pl.dormezo.mpp.integration.service.parameter.entry;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import pl.dormezo.mpp.integration.model.objects.HyperonVersionIdentifier;
import pl.dormezo.mpp.integration.model.objects.result.HyperonApiResult;
import pl.dormezo.mpp.integration.model.parameter.ParameterIdentifier;
import pl.dormezo.mpp.integration.util.MessageUtil;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

public class ValidationServiceImpl implements ValidationService {

    private final MessageUtil messages;

    public ValidationServiceImpl(MessageUtil messages) {
        this.messages = messages;
    }

    /**
     * Every entry must give a value for each level of the parameter.
     */
    @Override
    public HyperonApiResult validateParameterEntries(ParameterDto parameter, Collection<String[]> entries) {
        HyperonApiResult result = new HyperonApiResult();
        int levelCount = parameter.getLevelCount();
        for (String[] entry : entries) {
            // A null row counts as zero values. A row of 3 values for a 2-level parameter reports
            // 3 against 2, and rows of the right length add nothing.
            if (entry == null || entry.length != levelCount) {
                result.addErrorMessage(messages.getDefaultMessage("validation.entry.incorrect.values.number",
                        Arrays.toString(entry), entry == null ? 0 : entry.length, levelCount));
            }
        }
        return result;
    }

    /**
     * The parameter found must carry the requested code and, when a version is given, its region
     * and version.
     */
    @Override
    public HyperonApiResult validateParameterIdentifier(ParameterDto parameter, ParameterIdentifier parameterIdentifier) {
        HyperonVersionIdentifier version = parameterIdentifier.getVersion();
        // Inside the parentheses, && binds tighter than ||. A null version therefore skips the
        // region and version checks; otherwise both must equal the parameter's own values.
        boolean matches = Objects.equals(parameter.getCode(), parameterIdentifier.getCode())
                && (version == null || Objects.equals(version.getRegion(), parameter.getRegionCode())
                && Objects.equals(version.getVersion(), parameter.getRegionVersionNumber()));
        return matches ? new HyperonApiResult() : new HyperonApiResult()
                .withErrorMessage(messages.getDefaultMessage("validation.parameter.identifier.mismatch", parameterIdentifier, parameter.getCode()));
    }

    @Override
    public HyperonApiResult validateEntryLevelCodes(ParameterDto parameter, Collection<String> levelCodes) {
        HyperonApiResult result = new HyperonApiResult();
        for (String levelCode : levelCodes) {
            // A code is unknown when getLevelNo returns null. Each unknown occurrence adds its own
            // message, so a code repeated in levelCodes is reported each time.
            if (parameter.getLevelNo(levelCode) == null) {
                result.addErrorMessage(messages.getDefaultMessage("validation.entry.unknown.level", levelCode, parameter.getCode()));
            }
        }
        return result;
    }
}
