/*
 * Stores simulations by name. SimulationServiceImpl serializes the whole SimulationDto into one
 * record per name, and save overwrites any record that already has that name.
 */
package pl.dormezo.mpp.mp.service.simulation;

import java.util.List;

import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;

/**
 * Saved simulations (chart definitions) of the current user.
 */
public interface SimulationService {

    boolean checkIfExistsByName(String simulationName);

    void save(SimulationDto objectToSave);

    /**
     * Returns null when no record has the name.
     */
    SimulationDto findByName(String name);

    List<SimulationDescriptorDto> findAvailableSimulation();

    void removeById(Integer id);
}
