package pl.dormezo.mpp.mp.simulation;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import pl.dormezo.mpp.mp.api.picker.Pickable;

/**
 * A saved simulation setup, as listed for picking.
 */
@Getter
@AllArgsConstructor
public class SimulationDescriptorDto implements Pickable, Serializable {

    private final Integer id;
    private final String name;
    private final String modifiedBy;
    private final Date modifiedDate;
}
