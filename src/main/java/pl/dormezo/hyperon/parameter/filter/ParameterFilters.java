package pl.dormezo.hyperon.parameter.filter;

import lombok.Getter;
import lombok.Setter;

/**
 * Contains information of filters for parameters.
 */
@Getter
@Setter
public class ParameterFilters {

    /**
     * The serializer here sets only singleParameter and leaves manyParameters null.
     */
    private SingleParameterFilter singleParameter;
    private ManyParamFunFilter manyParameters;
}
