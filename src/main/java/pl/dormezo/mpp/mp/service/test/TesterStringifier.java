/*
 * Renders ParamValue inputs with ResultValueConverter using the column delimiter; any other input
 * goes through ResultUtil, which ignores the delimiter.
 */
package pl.dormezo.mpp.mp.service.test;

import io.oblevik.runtime.engine.core.output.ParamValue;

public class TesterStringifier {

    public static String stringify(Object input, ColumnDelimiter columnDelimiter) {
        if (input instanceof ParamValue) {
            return ResultValueConverter.convertToString(input, columnDelimiter);
        }
        return ResultUtil.valueToString(input);
    }
}
