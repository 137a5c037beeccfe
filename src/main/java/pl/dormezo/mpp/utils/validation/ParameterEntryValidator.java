/*
 * Checks the cells of one parameter row against the parameter's levels, with cell index i matched
 * to level i of getAllLevels(). A cell type is either a simple type, decoded by
 * ValidationDecodeUtils, or the code of a dictionary whose allowed values come from the
 * constructor.
 */
package pl.dormezo.mpp.utils.validation;

import pl.dormezo.mpp.utils.Messages;
import io.oblevik.runtime.helper.ConstantsUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import pl.dormezo.mpp.mp.api.exception.HyperonException;
import pl.dormezo.mpp.dictionary.Dictionary;
import pl.dormezo.mpp.mp.api.dto.InputLevelDto;
import pl.dormezo.mpp.mp.api.dto.OutputLevelDto;
import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.ParameterLevelDto;

public class ParameterEntryValidator {

    private static final String DONT_CARE_LOGIC_SYMBOL = "*";
    private static final int MAX_INTEGER_LENGTH = 18;

    private final List<ParameterLevelDto> levels;
    private final Map<String, Set<String>> dictionaries;

    public ParameterEntryValidator(ParameterDto def, Map<String, Set<String>> inputDictionaries) {
        levels = def.getAllLevels();
        dictionaries = inputDictionaries;
    }

    public ParameterEntryValidator(ParameterDto def, Set<Dictionary> inputDictionaries) {
        levels = def.getAllLevels();
        // Collectors.toMap throws IllegalStateException if two dictionaries share a code.
        dictionaries = inputDictionaries.stream().collect(Collectors.toMap(Dictionary::getCode, Dictionary::getValues));
    }

    /**
     * A blank value is always accepted. Otherwise the result is true, false only for a value
     * missing from its dictionary, or a HyperonException. levels.get throws if index is past the
     * last level.
     */
    public boolean isValidType(String value, int index) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        ParameterLevelDto level = levels.get(index);

        // An input level with a matcher accepts any value, and any input level accepts the "*"
        // value unchecked.
        if (level instanceof InputLevelDto && ( StringUtils.isNotBlank(((InputLevelDto) level).getMatcher()) || StringUtils.equalsIgnoreCase(value, DONT_CARE_LOGIC_SYMBOL))) {
            return true;
        }
        if (level instanceof OutputLevelDto) {
            OutputLevelDto out = (OutputLevelDto) level;
            // check for arrays
            if (out.isArray()) {
                return true;
            }
            // check for bindings
            if (value.contains("$")) {
                return true;
            }
        }

        final String type = level.getType();
        // check for simple types first
        if ("integer".equals(type) && value.length() > MAX_INTEGER_LENGTH) {
            String errorMsg = Messages.message("parametrization.parameters.import.max.length.error.incorrectEntryType", new Object[]{type, MAX_INTEGER_LENGTH});
            throw new HyperonException(errorMsg);
        }

        boolean isSimpleType = ConstantsUtil.getTypes().contains(type);
        if (isSimpleType) {
            // For simple types this returns true or throws; it never returns false.
            return validateSimpleType(type, value);
        }

        // finally check with dictionary
        return validateDictionaryValue(type, value);
    }

    private boolean validateSimpleType(String type, String value) {
        boolean canDecode = ValidationDecodeUtils.isSimpleValueDecoded(type.toLowerCase(), value);
        if (!canDecode) {
            throw new HyperonException(Messages.message("parametrization.parameters.import.error.incorrectEntryType", new Object[]{value, type}));
        }
        return true;
    }

    private boolean validateDictionaryValue(String type, String value) {
        Set<String> dictionary = dictionaries.get(type);
        if (dictionary == null) {
            // A type that is neither simple nor a known dictionary code fails the whole check
            // rather than the single value.
            throw new HyperonException(Messages.message("parametrization.parameters.import.error.incorrectType", new Object[]{type}));
        }
        return dictionary.contains(value);
    }

    public boolean isValidNonMemoryIndexAttribute(String value, int index) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        ParameterLevelDto level = levels.get(index);

        if (level instanceof OutputLevelDto) {
            return true;
        } else if (level instanceof InputLevelDto) {
            // Only the exact value "*" is rejected; "a*" passes.
            return !containsDontCareSymbol(value);
        } else {
            // Levels that are neither input nor output are refused.
            return false;
        }
    }

    private boolean containsDontCareSymbol(String value) {
        return StringUtils.equals(value, DONT_CARE_LOGIC_SYMBOL);
    }

    public boolean hasCorrectValuesCount(String[] values) {
        // A row must have exactly one value per level, input and output together.
        return levels.size() == values.length;
    }

}
