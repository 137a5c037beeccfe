/*
 * Spring Data repository for SimulationParameters entities keyed by Integer id. It adds a count
 * and a lookup by name, plus a query that returns every row as a small descriptor object rather
 * than a full entity.
 */
package pl.dormezo.mpp.dao.simulation;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.simulation.SimulationParameters;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface SimulationParametersDao extends CrudRepository<SimulationParameters, Integer> {
    /**
     * Returns zero when no entity has the given name, so it can test whether a name exists without
     * loading the entity.
     */
    @Query("SELECT count(d.id) FROM SimulationParameters d where d.name=:name")
    long countByName(@Param("name") String name);

    SimulationParameters findByName(String name);

    /**
     * The JPQL constructor expression builds each descriptor from id, name, modifiedBy and
     * modifiedDate, so only those columns are read, one descriptor for every stored row.
     */
    @Query("SELECT  new pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto(b.id, b.name, b.modifiedBy, b.modifiedDate) FROM SimulationParameters b")
    List<SimulationDescriptorDto> findAvailable();
}
