package pl.dormezo.mpp.ui.mp.parameter.details;

import java.util.function.BooleanSupplier;

import lombok.Value;

/**
 * Holds suppliers of the edit mode, new element, archive mode and write access states.
 */
@Value
public class VisibilityInfoProvider {

    /**
     * Each state is read through its supplier at the time of the call, not stored as a value.
     */
    BooleanSupplier editModeSupp;
    BooleanSupplier newElementSupp;
    BooleanSupplier archiveModeSupp;
    BooleanSupplier writeAccessSupp;
}
