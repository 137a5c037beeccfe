/*
 * Fixes which search elements belong to each category, e.g. FUNCTION covers FUNCTION_CODE,
 * FUNCTION_BODY and FUNCTION_TAG; each constant gets its array once at construction.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import static pl.dormezo.mpp.mp.search.global.configuration.GlobalSearchElement.*;

public enum GlobalSearchCategory {

    PARAMETER(new GlobalSearchElement[]{PARAMETER_CODE, PARAMETER_DESCRIPTION, PARAMETER_LEVEL_CODE, PARAMETER_LEVEL_SOURCE}),
    PARAMETER_MATRIX(new GlobalSearchElement[]{PARAMETER_MATRIX_CELL_VALUE}),
    FUNCTION(new GlobalSearchElement[]{FUNCTION_CODE, FUNCTION_BODY, FUNCTION_TAG}),
    FLOW(new GlobalSearchElement[]{FLOW_CODE, FLOW_BODY, FLOW_TAG}),
    DOMAIN(new GlobalSearchElement[]{DOMAIN_ELEMENT_CODE, DOMAIN_ATTRIBUTE_CODE, DOMAIN_ATTRIBUTE_VALUE, DOMAIN_ELEMENT_TAG}),
    CONTEXT(new GlobalSearchElement[]{CONTEXT_TYPE_NAME, CONTEXT_ATTRIBUTE_NAME});

    private final GlobalSearchElement[] searchElements;

    GlobalSearchCategory(GlobalSearchElement[] elements) {
        searchElements = elements;
    }

    /**
     * Returns the constant's own array rather than a copy, so every caller gets the same instance.
     */
    public GlobalSearchElement[] getSearchElements() {
        return searchElements;
    }
}
