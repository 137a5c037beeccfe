/*
 * Keeps simulation definitions as named SimulationParameters records whose content holds a
 * SimulationDto serialized by ObjectReaderWriter. Saving writes by name, reading deserializes the
 * content back, and listing and deletion go straight to the DAO.
 */
package pl.dormezo.mpp.mp.service.simulation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.hyperon.common.utils.LoginHelper;
import pl.dormezo.mpp.dao.simulation.SimulationParametersDao;
import pl.dormezo.mpp.domain.mp.simulation.SimulationParameters;
import pl.dormezo.mpp.mp.service.util.ObjectReaderWriter;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;
import pl.dormezo.mpp.mp.simulation.SimulationDto;

@Service
public class SimulationServiceImpl implements SimulationService {

    @Autowired
    private SimulationParametersDao simulationParametersDao;

    @Autowired
    private ObjectReaderWriter readerWriter;

    @Override
    public boolean checkIfExistsByName(String simulationName) {
        // A name counts as taken when the DAO counts at least one record with it.
        return simulationParametersDao.countByName(simulationName) > 0;
    }

    @Override
    public void save(SimulationDto objectToSave) {
        // Acts as an upsert keyed on the simulation name: an existing record with that name has
        // its content overwritten, and otherwise a new record is created.
        SimulationParameters newObject = simulationParametersDao.findByName(objectToSave.getSimulationName());
        if (null == newObject) {
            newObject = new SimulationParameters();
        }
        newObject.setName(objectToSave.getSimulationName());
        newObject.setContent(readerWriter.write(objectToSave));
        // The current user is stored as the modifier on every save, both for new and for updated
        // records.
        newObject.setModifiedBy(LoginHelper.getCurrentUserName());
        simulationParametersDao.save(newObject);
    }

    @Override
    public SimulationDto findByName(String name) {
        SimulationParameters simulation = simulationParametersDao.findByName(name);
        // An unknown name yields null rather than an exception, so callers must check for it.
        if (null == simulation) {
            return null;
        }
        return readerWriter.read(SimulationDto.class, simulation.getContent());
    }

    @Override
    public List<SimulationDescriptorDto> findAvailableSimulation() {
        // The descriptors come straight from the DAO without deserializing any stored content.
        return simulationParametersDao.findAvailable();
    }

    @Override
    public void removeById(Integer id) {
        simulationParametersDao.deleteById(id);
    }
}
