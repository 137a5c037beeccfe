/*
 * Builds a GlobalSearchConfiguration for the given codes that covers domain attribute values,
 * function bodies, flow bodies and parameter code and source, with matrix cell search added only
 * when permitted. The three-argument overload fixes regex function-body search to true and hands
 * off to the four-argument one. Each call returns a new configuration.
 */
package pl.dormezo.mpp.mp.search.global.configuration;

import java.util.Set;

import pl.dormezo.mpp.mp.api.dto.worksession.WorkSession;
import pl.dormezo.mpp.mp.search.global.util.ParameterMatrixSearchMode;

public final class FullGlobalSearchConfigurationFactory {
    /**
     * The throwing constructor blocks instantiation, even through reflection, so the class is only
     * a holder of static factory methods.
     */
    private FullGlobalSearchConfigurationFactory() {
        throw new UnsupportedOperationException("Not allowed");
    }

    public static GlobalSearchConfiguration buildFullConfig(Set<String> codes,
                                                            boolean canSearchWithinMatrix,
                                                            WorkSession workSession) {
        // Regex search of function bodies is on by default here.
        return buildFullConfig(codes, canSearchWithinMatrix, true, workSession);
    }

    public static GlobalSearchConfiguration buildFullConfig(Set<String> codes,
                                                            boolean canSearchWithinMatrix,
                                                            boolean regexSearchFunctionBody,
                                                            WorkSession workSession) {
        // These flags hold for every category added below, whatever the caller passes.
        GlobalSearchConfiguration configuration = new GlobalSearchConfiguration(codes);
        configuration.setBreakOnFirstMatch(true);
        configuration.setLikeSearch(true);
        configuration.setConsiderAllPossiblePerspectives(true);

        configuration.addSearchElement(GlobalSearchCategory.DOMAIN, GlobalSearchElement.DOMAIN_ATTRIBUTE_VALUE);

        configuration.addSearchElement(GlobalSearchCategory.FUNCTION, GlobalSearchElement.FUNCTION_BODY);
        // The regex flag is attached to the function body element only, not to flow bodies.
        configuration.addAdditionalConfig(GlobalSearchCategory.FUNCTION,
                GlobalSearchElement.FUNCTION_BODY,
                CategoryConfiguration.AdditionalConfigKey.REGEX_SEARCH_FUNCTION_BODY,
                regexSearchFunctionBody);
        configuration.addSearchElement(GlobalSearchCategory.FLOW, GlobalSearchElement.FLOW_BODY);

        configuration.addSearchElement(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_LEVEL_CODE);
        configuration.addSearchElement(GlobalSearchCategory.PARAMETER, GlobalSearchElement.PARAMETER_LEVEL_SOURCE);

        // When false, no PARAMETER_MATRIX element or extra config is registered at all.
        if (canSearchWithinMatrix) {
            configuration.addSearchElement(GlobalSearchCategory.PARAMETER_MATRIX, GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE);
            // The matrix search mode is always CURRENT_VIEW here and cannot be changed by the
            // caller.
            configuration.addAdditionalConfig(GlobalSearchCategory.PARAMETER_MATRIX,
                    GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                    CategoryConfiguration.AdditionalConfigKey.PARAMETER_MATRIX_SEARCH_MODE,
                    ParameterMatrixSearchMode.CURRENT_VIEW);
            // A null work session still gives matrix search, just without a WORKSESSION_ID entry.
            if (workSession != null) {
                configuration.addAdditionalConfig(GlobalSearchCategory.PARAMETER_MATRIX,
                        GlobalSearchElement.PARAMETER_MATRIX_CELL_VALUE,
                        CategoryConfiguration.AdditionalConfigKey.WORKSESSION_ID, workSession.getId());
            }
        }
        return configuration;
    }
}
