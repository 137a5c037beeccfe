/*
 * Holds one function filter in either of two forms, a single function code or a
 * ManyParamFunFilter; each serialize overload in this package fills only one of them.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

public class FunctionFilters {

    private ManyParamFunFilter manyFunctions;

    private String singleFunctionCode;

    public  ManyParamFunFilter getManyFunctions() {
        return manyFunctions;
    }

    public String getSingleFunctionCode() {
        return singleFunctionCode;
    }

    public void setManyFunctions( ManyParamFunFilter manyFunctions) {
        this.manyFunctions = manyFunctions;
    }

    public void setSingleFunctionCode(String singleFunctionCode) {
        this.singleFunctionCode = singleFunctionCode;
    }
}
