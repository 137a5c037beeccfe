package pl.dormezo.mpp.mp.manager;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.manager.group.CodeGroup;

/**
 * All cached versions of one parameter code.
 */
public class ParameterGroup extends CodeGroup<ParameterDto> {

    public ParameterGroup(String code) {
        super(code);
    }
}
