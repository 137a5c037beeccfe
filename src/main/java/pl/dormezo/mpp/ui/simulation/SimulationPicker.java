/*
 * Specializes the generic picker popup for choosing a saved simulation, taking its data from the
 * given PickableDataManager and only adding a localized caption.
 */
package pl.dormezo.mpp.ui.simulation;

import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.ui.Messages;
import pl.dormezo.mpp.util.ui.popup.PickableDataManager;
import pl.dormezo.mpp.util.ui.popup.PickerPopup;

class SimulationPicker extends PickerPopup<SimulationDescriptorDto> {

    private static final long serialVersionUID = -2851538111405728978L;

    SimulationPicker(PickableDataManager<SimulationDescriptorDto> presenter) {
        super(presenter);
        setCaption(Messages.message("simulation.open.popup.title"));
    }

}
