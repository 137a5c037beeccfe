/*
 * Carries entry rows already held in memory, together with the parameter, a validation flag chosen
 * by the caller and a progress listener.
 */
package pl.dormezo.mpp.imports.parameter.configuration;

import java.util.Collection;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.service.IntegerProgressListener;

/**
 * Import of a parameter whose entry rows were already read (one String[] a row, in level order).
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "entries")
public class PreFetchedEntriesImportConfiguration extends ImportConfiguration {
    /**
     * Kept by reference, not copied. It is excluded from toString so that large row sets are not
     * printed, but it still counts in equals and hashCode.
     */
    private final Collection<String[]> entries;
    private final IntegerProgressListener progressListener;

    public PreFetchedEntriesImportConfiguration(ParameterDto parameter, boolean validateParameter, Collection<String[]> entries,
                                                IntegerProgressListener progressListener) {
        super(parameter, validateParameter);
        this.entries = entries;
        this.progressListener = progressListener;
    }
}
