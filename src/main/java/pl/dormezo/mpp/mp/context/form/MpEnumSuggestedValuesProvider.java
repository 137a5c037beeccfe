/*
 * Gets suggested values from MpService as the distinct values of one parameter level. It reads the
 * parameter code and level code from the provider settings map and passes the profile code through
 * unchanged.
 */
package pl.dormezo.mpp.mp.context.form;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

import pl.dormezo.mpp.mp.api.service.MpService;

/**
 * Implementation of {@link SuggestedValuesProvider}
 * which delivers suggested values from mp
 */
@Component("mpEnumSuggestedValuesProvider")
public class MpEnumSuggestedValuesProvider implements SuggestedValuesProvider {

    /**
     * Keys read from the provider settings map.
     */
    public final static String KEY_PARAM_CODE = "param.code";
    public final static String KEY_LEVEL_CODE = "param.level";

    private final MpService mpService;

    public MpEnumSuggestedValuesProvider(final MpService mpService) {
        this.mpService = mpService;
    }

    @Override
    public Collection<String> getSuggestedValues(final Map<String, String> paramValues, String profileCode) {
        // The settings map is not checked, so a null map throws NullPointerException, and a
        // missing key passes null to the service.
        return mpService.findDistinctLevelValues(paramValues.get(KEY_PARAM_CODE), paramValues.get(KEY_LEVEL_CODE), profileCode);
    }
}
