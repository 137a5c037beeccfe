/*
 * Holds a parameter filter in one of two shapes: a SingleParameterFilter or the many-parameter
 * ManyParamFunFilter also used by function filters. Both fields start null, and nothing here
 * checks which one is set.
 */
package pl.dormezo.mpp.ui.mp.parameter.filter;

import pl.dormezo.hyperon.parameter.filter.SingleParameterFilter;

public class ParameterFilters {

    private SingleParameterFilter singleParameter;

    private ManyParamFunFilter manyParameters;

    public SingleParameterFilter getSingleParameter() {
        return singleParameter;
    }

    public ManyParamFunFilter getManyParameters() {
        return manyParameters;
    }

    public void setSingleParameter(SingleParameterFilter singleParameter) {
        this.singleParameter = singleParameter;
    }

    public void setManyParameters( ManyParamFunFilter manyParameters) {
        this.manyParameters = manyParameters;
    }
}
