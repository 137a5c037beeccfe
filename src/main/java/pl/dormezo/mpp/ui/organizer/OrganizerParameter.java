package pl.dormezo.mpp.ui.organizer;

import pl.dormezo.mpp.mp.api.dto.ParameterFilterDto;
import pl.dormezo.mpp.mp.service.parameter.ParameterFilterService;

/**
 * A filter to pin on the dashboard together with the service that stores it.
 */
public class OrganizerParameter {

    private final ParameterFilterDto filter;
    private final ParameterFilterService service;

    public OrganizerParameter(ParameterFilterDto filter, ParameterFilterService service) {
        this.filter = filter;
        this.service = service;
    }

    public ParameterFilterDto getFilter() {
        return filter;
    }

    public Integer save() {
        return service.save(filter);
    }
}
