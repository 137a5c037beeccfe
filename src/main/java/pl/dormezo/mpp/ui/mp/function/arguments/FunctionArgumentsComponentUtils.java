package pl.dormezo.mpp.ui.mp.function.arguments;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.dormezo.mpp.mp.api.dto.function.FunctionFormalArgumentDto;

/**
 * Helpers of the default argument names "arg_N".
 */
final class FunctionArgumentsComponentUtils {

    private static final Pattern TRAILING_NUMBER = Pattern.compile("(\\d+)$");

    private FunctionArgumentsComponentUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * The number that ends the argument's name, "0" when it ends with none; "arg_3" gives "3".
     */
    static String getArgumentNameNumber(FunctionFormalArgumentDto argument) {
        Matcher matcher = TRAILING_NUMBER.matcher(argument.getName() == null ? "" : argument.getName());
        return matcher.find() ? matcher.group(1) : "0";
    }
}
