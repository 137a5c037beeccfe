/*
 * Rejects a parameter whose code equals a cached code when case is ignored, unless that exact code
 * already exists. The cache manager supplies the codes and existence checks. A case-insensitive
 * match fails validation only if the perspective provider also returns a parameter for it, and
 * then ParameterCodeNotUniqueException is thrown.
 */
package pl.dormezo.mpp.mp.service.parameter.validator;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.utils.Messages;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.ParamCacheManager;
import pl.dormezo.mpp.mp.service.perspective.PerspectiveProvider;

@Slf4j
@Component
@RequiredArgsConstructor
class ParameterUniqueNameIgnoreCaseValidator implements ParameterValidator {
    private final ParamCacheManager paramCacheManager;
    private final PerspectiveProvider perspectiveProvider;

    @Override
    public void validate(ParameterDto parameterDto) {
        // An existing exact code ends validation at once, e.g. "Rate" passes when "Rate" exists
        // even if "RATE" exists too.
        if (existsExactlySameCode(parameterDto)) {
            return;
        }

        getExistingCodeIgnoreCase(parameterDto)
                .filter(code -> perspectiveProvider.getParameter(code) != null)
                .ifPresent(code -> {
                    throw new ParameterCodeNotUniqueException(Messages.message("parameter.not.uniques.code.ignore.case.exception", code));
                });
    }

    private boolean existsExactlySameCode(ParameterDto parameterDto) {
        return paramCacheManager.exists(parameterDto.getCode());
    }

    private Optional<String> getExistingCodeIgnoreCase(ParameterDto parameterDto) {
        return paramCacheManager.getCodes()
                .stream()
                .filter(s -> s.equalsIgnoreCase(parameterDto.getCode()))
                .filter(paramCacheManager::exists)
                .findFirst();
    }
}
