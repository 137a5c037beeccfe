/*
 * Rejects a parameter whose input level takes its source from a reference to the parameter itself.
 * validate checks every input level. Blank sources are warned about and skipped, and non-reference
 * values are skipped. For references, the referenced name is compared with the parameter's name,
 * and equality throws RecursiveInputSourceDefinitionFoundException.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import io.oblevik.runtime.constants.ReferencePrefix;
import pl.dormezo.mpp.utils.Messages;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;

@Slf4j
@Component
class NoRecursiveInputSourceDefinitionValidator implements ParameterValidator {

    @Override
    public void validate(ParameterDto parameterDto) {
        String parameterName = parameterDto.getName();
        for (InputLevelDto inputLevelDto : parameterDto.getInputLevels()) {
            validateOne(inputLevelDto, parameterName);
        }
    }

    private void validateOne(InputLevelDto inputLevelDto, final String parameterName) {
        String code = inputLevelDto.getCode();
        String source = inputLevelDto.getSource();

        // Blank covers null, empty and whitespace-only sources; such levels are logged but never
        // rejected.
        if (StringUtils.isBlank(source)) {
            log.warn("Source property is blank for input level {} in a parameter {}, skipping validation.", code, parameterName);
            return;
        }

        boolean isNotReference = !ReferencePrefix.isReference(source);
        if (isNotReference) {
            if (log.isDebugEnabled()) {
                log.debug("{} is basic value for input level {} in a parameter {}, skipping validation.", source, code, parameterName);
            }
            return;
        }

        // Trims the source and drops its first three characters, which this code treats as the
        // reference prefix. The remaining name is then compared case-sensitively, so a reference
        // naming the parameter in different case passes.
        String sourceName = source.trim().substring(3);
        if (sourceName.equals(parameterName)) {
            throw new RecursiveInputSourceDefinitionFoundException(Messages.message("parameter.validation.error.input.source.recursive.definition",
                                                                                    source,
                                                                                    code,
                                                                                    parameterName));
        }

        if(log.isDebugEnabled()) {
            log.debug("{} is proper reference for input level {} in a parameter {}. Successfully validated", source, code, parameterName);
        }
    }
}
