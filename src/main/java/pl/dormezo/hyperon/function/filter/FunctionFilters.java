/*
 * Holds a function filter with two optional parts: a ManyParamFunFilter and a single function
 * code. It has only the implicit no-args constructor plus plain getters and setters.
 */
package pl.dormezo.hyperon.function.filter;

import pl.dormezo.hyperon.parameter.filter.ManyParamFunFilter;

public class FunctionFilters {

    private ManyParamFunFilter manyFunctions;
    /**
     * The JSON serializator here sets only this field, so manyFunctions stays null in what it
     * writes.
     */
    private String singleFunctionCode;

    public ManyParamFunFilter getManyFunctions() {
        return manyFunctions;
    }

    public String getSingleFunctionCode() {
        return singleFunctionCode;
    }

    public void setManyFunctions(ManyParamFunFilter manyFunctions) {
        this.manyFunctions = manyFunctions;
    }

    public void setSingleFunctionCode(String singleFunctionCode) {
        this.singleFunctionCode = singleFunctionCode;
    }
}
