/*
 * Builds a map of the other rows' ids to names and runs ArgumentGridValidator on a two-entry
 * target map through a Spring MapBindingResult. Only the first error's default message is thrown.
 */
package pl.dormezo.mpp.ui.mp.function.arguments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import org.springframework.validation.MapBindingResult;

import pl.dormezo.mpp.utils.validation.ArgumentGridValidator;
import pl.dormezo.mpp.utils.validation.ValidationException;

/**
 * Checks an argument name against the other arguments of the grid.
 */
final class ArgumentGridValidationUtils {

    private ArgumentGridValidationUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Throws with the first error: blank, not unique or starting with a digit.
     */
    static void checkArgumentName(ArgumentGridDto argument, String name, List<ArgumentGridDto> allArguments)
            throws ValidationException {
        // The edited row is left out by id, so its old name does not count as a duplicate. Rows
        // with null names are skipped because Collectors.toMap throws on null values.
        Map<Integer, String> others = allArguments.stream()
                .filter(a -> !a.getId().equals(argument.getId()) && a.getName() != null)
                .collect(Collectors.toMap(ArgumentGridDto::getId, ArgumentGridDto::getName));
        // A null name becomes "" because ImmutableMap rejects null values.
        Map<String, String> target = ImmutableMap.of("argumentId", String.valueOf(argument.getId()),
                "argumentName", name == null ? "" : name);
        MapBindingResult errors = new MapBindingResult(new HashMap<>(target), "argument");
        new ArgumentGridValidator(others).validate(target, errors);
        if (errors.hasErrors()) {
            throw new ValidationException(errors.getAllErrors().get(0).getDefaultMessage());
        }
    }
}
