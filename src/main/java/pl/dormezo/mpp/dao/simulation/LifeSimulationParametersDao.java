/*
 * Spring Data repository for LifeSimulationParameters, keyed by Integer id. It counts and loads
 * entries by name, and lists lightweight descriptors of the stored entries without loading the
 * full entities.
 */
package pl.dormezo.mpp.dao.simulation;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.mp.simulation.LifeSimulationParameters;
import pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto;

public interface LifeSimulationParametersDao extends CrudRepository<LifeSimulationParameters, Integer> {

  @Query("SELECT count(d.id) FROM LifeSimulationParameters d where d.name=:name")
  long countByName(@Param("name") String name);

  LifeSimulationParameters findByName(String name);

  /**
   * The constructor expression has no WHERE clause, so it builds one descriptor for every stored
   * row.
   */
  @Query("SELECT  new pl.dormezo.mpp.mp.simulation.SimulationDescriptorDto(b.id, b.name, b.modifiedBy, b.modifiedDate) FROM LifeSimulationParameters b")
  List<SimulationDescriptorDto> findAvailable();
}
