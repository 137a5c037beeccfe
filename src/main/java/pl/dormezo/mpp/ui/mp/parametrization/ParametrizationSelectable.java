package pl.dormezo.mpp.ui.mp.parametrization;

import java.util.Collection;
import java.util.stream.Stream;

import pl.dormezo.mpp.ui.mp.parametrization.dto.ParametrizationListingDto;

/**
 * Listing of parameters or functions whose rows can be selected by code.
 */
public interface ParametrizationSelectable {

    Stream<ParametrizationListingDto> getAvailableData();

    void select(Collection<String> codes);
}
