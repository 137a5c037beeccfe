/*
 * Rejects a parameter whose input or output level codes contain characters outside the allowed
 * pattern. Each level list is scanned on its own into a set of failing codes. When either set is
 * non-empty, one exception is thrown whose message names the parameter code and the offending
 * codes.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import static java.lang.String.format;
import static java.util.regex.Pattern.compile;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toSet;
import static pl.dormezo.mpp.utils.Messages.message;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

@Slf4j
@Component
class ParameterWithNotAllowedCharInLevelCodeValidator implements ParameterValidator {
    /**
     * Allows ASCII letters, digits, '-', '_' and '.'. The '*' lets an empty code pass, and
     * matches() requires the whole code to fit.
     */
    private static final Pattern PATTERN = compile("[a-zA-Z-_0-9.]*");

    @Override
    public void validate(ParameterDto parameterDto) {
        // The bad codes are collected into a set, so a code repeated within one list is reported
        // once; a code that is bad in both lists appears twice in the message.
        Set<String> invalidInputLevelCodes = getInvalidCodes(parameterDto.getInputLevels());
        Set<String> invalidOutputLevelCodes = getInvalidCodes(parameterDto.getOutputLevels());

        // Both sets are gathered before throwing, so one message lists every bad code.
        if (isNotEmpty(invalidInputLevelCodes, invalidOutputLevelCodes)) {
            String message = message(
                    "parameter.with.not.allowed.char.in.level.code.exception", parameterDto.getCode(),
                    getFormattedCodes(invalidInputLevelCodes, invalidOutputLevelCodes)
            );
            throw new ParameterWithNotAllowedCharInLevelCodeException(message);
        }
    }

    /**
     * Keeps only codes that the pattern fails to match in full, so "a b" is kept while "lvl_1.x"
     * is dropped.
     */
    private Set<String> getInvalidCodes(List<? extends ParameterLevelDto> parameterLevelDto) {
        return parameterLevelDto
                .stream()
                .map(ParameterLevelDto::getCode)
                .filter(code -> !PATTERN.matcher(code).matches())
                .collect(toSet());
    }

    private boolean isNotEmpty(Set<String> invalidInputLevelCodes, Set<String> invalidOutputLevelCodes) {
        return !invalidInputLevelCodes.isEmpty() || !invalidOutputLevelCodes.isEmpty();
    }

    /**
     * Within each group the order follows set iteration, which toSet does not fix.
     */
    private String getFormattedCodes(Set<String> invalidInputLevelCodes, Set<String> invalidOutputLevelCodes) {
        // Input codes come before output codes; for example {"a b"} and {"c#"} give "'a b','c#'".
        return Stream.of(invalidInputLevelCodes, invalidOutputLevelCodes)
                .flatMap(Collection::stream)
                .map(code -> format("'%s'", code))
                .collect(joining(","));
    }
}
